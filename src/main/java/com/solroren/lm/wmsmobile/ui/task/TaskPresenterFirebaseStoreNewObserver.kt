/*
 * Observes a firebase/store call and stores each subscription's Disposable in the presenter,
 * overwriting the previous one. On error it logs the exception and a payload made of value and
 * text joined by ", ", which Gson encodes as a quoted string.
 */
package com.solroren.lm.wmsmobile.ui.task

import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class TaskPresenterFirebaseStoreNewObserver(private val value: Any?, private val text: String,private val presenter: TaskPresenter) : Observer<CommonResponse> {

    override fun onSubscribe(d: Disposable) {
        presenter.disposable = d
    }

    override fun onNext(t: CommonResponse) {
        t.responseCode

    }

    override fun onError(e: Throwable) {
        PrefsHelperB.setErrorLogs("Error: $e / Endpoint: firebase/store / Payload : ${Gson().toJson("$value, $text")}")
    }

    override fun onComplete() {

    }
}
