/*
 * Loads the leave types for the filter screen. The request carries the stored token and customer
 * id and runs on the io scheduler, with results delivered on the main thread. The data reaches the
 * view only when `responseCode` is 200; other codes and stream errors become toasts. Call
 * `onDestroy` when the screen goes away to dispose the request.
 */
package com.solroren.lm.wmsmobile.ui.leave.list.filter

import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model_payload.LeaveTypePayload
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveTypeData
import com.solroren.lm.wmsmobile.ui.BaseView
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveContract
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class LeaveListFilterPresenter(val view: FilterView) : LeaveContract.FilterPresenter {

    interface FilterView : BaseView {
        fun onSuccessTypeList(datas: List<LeaveTypeData>) {}
    }

    /**
     * Holds the latest subscription from `callApiLeaveType` so `onDestroy` can cancel it.
     */
    private var disposable: Disposable? = null

    fun callApiLeaveType() {

        val payload = LeaveTypePayload(
                PrefsHelperB.token,
                true,
                PrefsHelperB.cusId,
                false,
                null
        )

        // Each call replaces `disposable` with the new subscription.
        disposable = ApiClient().apiService
                .listLeaveType(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            view.showToast("onError LeaveType Message: ${it.message}")
                        },
                        onNext = {
                            if (it.responseCode == 200) {
                                view.onSuccessTypeList(it.data)
                            } else {
                                view.showToast("Response Code: ${it.responseCode}, Message: ${it.message}")
                            }
                        }
                )
    }

    fun onDestroy() {
        // The safe call is a no-op when `callApiLeaveType` was never run.
        disposable?.dispose()
    }
}
