/*
 * Runs the visit-request list call for the view: it shows progress, makes the request on the IO
 * scheduler and delivers the result on the main thread. A response with code 200 hides the empty
 * message and passes the data and the caller's status to fetchDataList. A failure hides progress,
 * reports the message through showToast and writes an error log with the payload. Each
 * subscription is recorded so onDestroy can dispose of outstanding requests.
 */
package com.solroren.lm.wmsmobile.ui.visit.list

import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model_payload.VisitPayload
import com.solroren.lm.wmsmobile.data.model_response.VisitRequestListResponse
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class VisitRequestPresenter(val view: VisitRequestContract.View) :
    VisitRequestContract.Presenter {

    /**
     * Holds only the most recent subscription; the composite holds all of them.
     */
    private var disposable: Disposable? = null
    private val disposables = CompositeDisposable()

    override fun apiListing(payload: VisitPayload, status: String) {
        view.showProgress()

        ApiClient().getApiService().visitRequestIndex(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object :
                Observer<VisitRequestListResponse> {
                override fun onComplete() {
                    view.hideProgress()
                }

                // Each call is also tracked in the composite, so onDestroy disposes every
                // request.
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                    disposables.add(d)
                }

                override fun onNext(response: VisitRequestListResponse) {
                    val code = response.response_code
                    val data = response.data
                    // Any other code neither updates the list nor reports an error; progress is
                    // then hidden only if onComplete follows.
                    if (code == 200) {
                        view.hideMessageEmpty()
                        view.fetchDataList(data, status)
                    }
                }

                override fun onError(e: Throwable) {
                    view.hideProgress()
                    view.showToast(e.message.toString())

                    // The log entry names the endpoint and includes the request payload serialised
                    // to JSON.
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: visit-request/index / Payload : ${Gson().toJson(payload)}")
                }

            })
    }

    override fun onDestroy() {
        disposable?.dispose()
        // clear disposes every tracked subscription and leaves the composite usable.
        disposables.clear()
    }
}
