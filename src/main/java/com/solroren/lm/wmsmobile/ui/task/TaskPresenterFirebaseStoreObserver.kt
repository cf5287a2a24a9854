/*
 * Observes a firebase/store call made with a DataFirebaseStore payload, keeping the subscription's
 * Disposable in the presenter's disposable field. On error it logs the exception together with
 * that payload serialized as JSON by Gson, so the failing request can be seen.
 */
package com.solroren.lm.wmsmobile.ui.task

import com.solroren.lm.wmsmobile.data.model_payload.DataFirebaseStore
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class TaskPresenterFirebaseStoreObserver(private val store: DataFirebaseStore,private val presenter: TaskPresenter) : Observer<CommonResponse> {

    override fun onSubscribe(d: Disposable) {
        presenter.disposable = d
    }

    override fun onNext(t: CommonResponse) {
        t.responseCode

    }

    override fun onError(e: Throwable) {
        PrefsHelperB.setErrorLogs("Error: $e / Endpoint: firebase/store / Payload : ${Gson().toJson(store)}")
    }

    override fun onComplete() {
    }
}
