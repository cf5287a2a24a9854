/*
 * Loads a request total for the approval screen. apiTotalRequest checks the token and the stored
 * company id, then shows loading and sends the request on an IO thread. The reply comes back on
 * the main thread and is passed to the view. The subscription is kept in disposable so that
 * onDestroy can cancel it.
 */
package com.solroren.lm.wmsmobile.ui.approval

import com.solroren.lm.wmsmobile.data.api.ApiClientGolang
import com.solroren.lm.wmsmobile.data.model_payload.TotalRequestPayload
import com.solroren.lm.wmsmobile.data.model_response.approval.ApprovalResponse
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ApprovalPresenter(val view: ApprovalContract.View) : ApprovalContract.Presenter {
    /**
     * Set in onSubscribe. Each call overwrites it, so onDestroy cancels only the most recent
     * request.
     */
    var disposable: Disposable? = null

    override fun apiTotalRequest(token: String?) {
        // If the token is null, or the company id is null or empty, nothing happens: the view is
        // never told to show loading.
        if (token != null) {
            val company = PrefsHelperB.getCusId()
            if (company != null) {
                if (company != "") {
                    view.onLoading()
                    // company is converted with toInt here, so the stored id must be a decimal
                    // number string such as "12".
                    val payload = TotalRequestPayload(token, company.toInt(), 2)
                    ApiClientGolang().apiServiceGolang.totalRequest(payload)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<ApprovalResponse> {
                            // Loading ends only in onComplete or onError, never in onNext.
                            override fun onComplete() {
                                view.doneLoading()
                            }

                            override fun onSubscribe(d: Disposable) {
                                disposable = d
                            }

                            override fun onNext(t: ApprovalResponse) {
                                // Only a responseCode of 200 updates the view. Any other code is
                                // silently ignored, and loading still ends through onComplete.
                                when (t.responseCode) {
                                    200 -> {
                                        view.updateView(t.data)
                                    }
                                }
                            }

                            override fun onError(e: Throwable) {
                                view.doneLoading()
                            }

                        })
                }
            }
        }

    }

    override  fun onDestroy() {
        disposable?.dispose()
    }

}
