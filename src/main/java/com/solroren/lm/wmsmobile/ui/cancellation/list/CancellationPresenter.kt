/*
 * Fetches cancellation lists from the API for three status groups and pushes the results to a
 * CancellationContract.View. apiListApproved, apiListRejected and apiListWaiting follow one
 * sequence. Each cancels the previous request and shows progress. It then clears the view's list,
 * posts a form map with the stored token and customer id, and reports back on the main thread.
 * They share a single disposable, so only the most recent request stays live. onDestroy must be
 * called when the view goes away to cancel that request.
 */
package com.solroren.lm.wmsmobile.ui.cancellation.list

import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model_response.cancellation.CancellationResponse
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Holds the view for its whole life; every callback below calls it directly, with no check that it
 * still exists.
 */
class CancellationPresenter(val view: CancellationContract.View) : CancellationContract.Presenter {

    /**
     * One slot shared by all three list methods and onDestroy; only the latest subscription is
     * kept.
     */
    private var disposable: Disposable? = null

    override fun apiListApproved() {
        // Cancels any earlier list request, so a late response from another status cannot be added
        // to the rows about to be loaded.
        disposable?.dispose()
        view.showProgress()
        view.clearList()

        // String concatenation gives the key "index_status[0]" with the value "3". The first 10
        // rows are requested from offset 0 in descending order.
        val json = hashMapOf<String, String?>(
                "token" to PrefsHelperB.token,
                "cus_id" to PrefsHelperB.cusId,
                "index_status[" + 0 + "]" to 3.toString(),
                "limit" to "10",
                "skip" to "0",
                "order" to "",
                "sortOrder" to "DESC"
        )

        // The request runs on the IO scheduler while callbacks are observed on the Android main
        // thread, so the view methods run on the UI thread.
        ApiClient().apiService
                .listCancellation(json)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<CancellationResponse> {
                    override fun onComplete() {
                        view.hideProgress()
                    }

                    override fun onError(e: Throwable) {
                        view.hideProgress()
                        view.showToast("ApiListClaim onError:  ${e.message}")
                    }

                    override fun onSubscribe(d: Disposable) {
                        // Stored so that the next list call or onDestroy can cancel this
                        // subscription.
                        disposable = d
                    }

                    override fun onNext(data: CancellationResponse) {
                        val code = data.responseCode
                        val datax = data.data

                        // Any code other than 200 shows nothing: no rows, no empty message and no
                        // toast. Progress is still hidden by onComplete.
                        if (code == 200) {

                            if (datax.isEmpty()) {
                                view.showMesssageEmpty()
                            } else {
                                view.hideMessageEmpty()
                                view.fetchData(datax)
                            }
                        }
                    }

                })
    }

    /**
     * Same flow as apiListApproved; only the status filter differs, with index_status[0] = "0".
     */
    override fun apiListRejected() {
        disposable?.dispose()
        view.showProgress()
        view.clearList()

        val json = hashMapOf<String, String?>(
                "token" to PrefsHelperB.token,
                "cus_id" to PrefsHelperB.cusId,
                "index_status[" + 0 + "]" to 0.toString(),
                "limit" to "10",
                "skip" to "0",
                "order" to "",
                "sortOrder" to "DESC"
        )

        ApiClient().apiService
                .listCancellation(json)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<CancellationResponse> {
                    override fun onComplete() {
                        view.hideProgress()
                    }

                    override fun onError(e: Throwable) {
                        view.hideProgress()
                        view.showToast("ApiListClaim onError:  ${e.message}")
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(data: CancellationResponse) {
                        val code = data.responseCode
                        val datax = data.data

                        if (code == 200) {

                            if (datax.isEmpty()) {
                                view.showMesssageEmpty()
                            } else {
                                view.hideMessageEmpty()
                                view.fetchData(datax)
                            }
                        }
                    }

                })
    }

    /**
     * Filters on three statuses at once: index_status[0..2] = "1", "2", "4". This is the call the
     * waiting fragment makes.
     */
    override fun apiListWaiting() {
        disposable?.dispose()
        view.showProgress()
        view.clearList()

        val json = hashMapOf<String, String?>(
                "token" to PrefsHelperB.token,
                "cus_id" to PrefsHelperB.cusId,
                "index_status[" + 0 + "]" to 1.toString(),
                "index_status[" + 1 + "]" to 2.toString(),
                "index_status[" + 2 + "]" to 4.toString(),
                "limit" to "10",
                "skip" to "0",
                "order" to "",
                "sortOrder" to "DESC"
        )

        ApiClient().apiService
                .listCancellation(json)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<CancellationResponse> {
                    override fun onComplete() {
                        view.hideProgress()
                    }

                    override fun onError(e: Throwable) {
                        view.hideProgress()
                        view.showToast("ApiListClaim onError:  ${e.message}")
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(data: CancellationResponse) {
                        val code = data.responseCode
                        val datax = data.data

                        // A successful but empty data list shows the empty label; otherwise the
                        // label is hidden before the rows are appended.
                        if (code == 200) {

                            if (datax.isEmpty()) {
                                view.showMesssageEmpty()
                            } else {
                                view.hideMessageEmpty()
                                view.fetchData(datax)
                            }
                        }
                    }

                })
    }

    /**
     * Cancels only the subscription held in the shared field, which is the latest one started.
     */
    override fun onDestroy() {
        disposable?.dispose()
    }
}
