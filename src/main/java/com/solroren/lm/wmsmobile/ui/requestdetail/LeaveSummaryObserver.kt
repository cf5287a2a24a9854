/*
 * Receives leave types from an RxJava stream on behalf of LeaveDetailFragment, writing them into
 * the fragment's leaveTypes list and pushing that list to its leaveSummaryAdapter. The
 * subscription is handed to the fragment at subscribe time. The view passed in must hold the
 * loader and no-data layouts.
 */
package com.solroren.lm.wmsmobile.ui.requestdetail

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveTypeResponse
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * Fills the leave summary list from one LeaveTypeResponse. The loader hides on completion
 * and on error.
 */
class LeaveSummaryObserver(view: View, fragment: LeaveDetailFragment) :
    Observer<LeaveTypeResponse> {

    private val view = view
    private val fragment = fragment

    override fun onComplete() {
        view.findViewById<RelativeLayout>(R.id.load_leave_summary).visibility = View.GONE
    }

    override fun onSubscribe(d: Disposable) {
        fragment.setCurrentDisposable(d)
    }

    override fun onNext(t: LeaveTypeResponse) {
        // Other response codes leave the list, the adapter and the no-data view unchanged.
        if (t.responseCode == 200) {
            // Cleared first, so repeated emissions replace the list rather than append to it.
            fragment.leaveTypes.clear()
            if (!t.data.isEmpty()) {
                for (i in t.data) {
                    fragment.leaveTypes.add(i)
                }
            } else {
                view.findViewById<LinearLayout>(R.id.no_data_leave_summary).visibility = View.VISIBLE
            }

            fragment.leaveSummaryAdapter.setList(fragment.leaveTypes)
        }
    }

    override fun onError(e: Throwable) {
        view.findViewById<RelativeLayout>(R.id.load_leave_summary).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.no_data_leave_summary).visibility = View.VISIBLE
    }

}
