/*
 * Requests the leave types for the stored token and customer id on an IO thread and delivers the
 * outcome to the attached view on the main thread. A response code of 200 goes to
 * fetchSuccessType, while any other code or a stream error becomes a toast. The subscription is
 * passed to addDisposable so the base presenter holds it.
 */
package com.solroren.lm.wmsmobile.ui.leave

import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model_payload.LeaveTypePayload
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveTypeData
import com.solroren.lm.wmsmobile.ui.BasePresenter
import com.solroren.lm.wmsmobile.ui.BaseView
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class LeavePresenter : BasePresenter<LeavePresenter.View>() {

    interface View : BaseView {
        /**
         * The empty default body lets a view ignore the result without overriding this method.
         */
        fun fetchSuccessType(types: List<LeaveTypeData>) {}
    }

    fun callApiLeaveType() {
        // The fourth argument is false here, whereas LeaveSummaryActivity passes true in the same
        // position.
        val payload = LeaveTypePayload(
            PrefsHelperB.token,
            true,
            PrefsHelperB.cusId,
            false,
            null
        )
        addDisposable(ApiClient().apiService.listLeaveType(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { view?.showToast("onError LeaveType Message: ${it.message}") },
                onNext = { response ->
                    if (response.responseCode == 200) {
                        // The ?. calls drop the result when no view is attached.
                        view?.fetchSuccessType(response.data)
                    } else {
                        view?.showToast("Response Code: ${response.responseCode}, Message: ${response.message}")
                    }
                }
            )
        )
    }
}
