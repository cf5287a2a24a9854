/*
 * Fetches one cancellation's detail from the cancellation-request/show service, sending the stored
 * token, the stored customer id and the model's id. The request runs on the IO scheduler and its
 * result is delivered on the main thread to the view. Failures appear as a toast and are written
 * to the error log. onDestroy cancels the request and drops the view, so a late reply does
 * nothing.
 */
package com.solroren.lm.wmsmobile.ui.cancellation

import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model.Cancellation
import com.solroren.lm.wmsmobile.data.model_response.cancellation.CancellationDetailResponse
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class CancellationDetailPresenter(var view: CancellationContract.View?) : CancellationContract.Presenter {
    /**
     * Holds only the latest subscription. A second apiDetail call replaces it, and onDestroy then
     * disposes only that newer one.
     */
    var disposable: Disposable? = null
    override fun apiDetail(model: Cancellation) {
        val hashMap = HashMap<String, String?>()
        hashMap["token"] = PrefsHelperB.token
        hashMap["id"] = model.id
        // If no customer id is stored, this throws before any request is sent.
        hashMap["cus_id"] = PrefsHelperB.cusId!!

        ApiClient().getApiService().showCancellation(hashMap)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CancellationDetailResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError apiDetailOfLeave: ${e.message}")
                    // The log entry records the exception, the endpoint and the request map as
                    // JSON.
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: cancellation-request/show / Payload : ${Gson().toJson(hashMap)}")
                }

                override fun onComplete() {}
                override fun onNext(t: CancellationDetailResponse) {
                    view?.fetchDetailResponse(t)
                }
            })
    }

    override fun onDestroy() {
        disposable?.dispose()
        // Once the view is cleared, the callbacks' view?. calls do nothing.
        view = null
    }
}
