/*
 * Consumes the leave-type summary response from an RxJava stream and fills the fragment's
 * leaveTypes list and summary adapter. The subscription goes to the fragment's addDisposable
 * alongside its others, and the loader is hidden on either completion or error.
 */
package com.solroren.lm.wmsmobile.ui.leave.list

import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import android.widget.RelativeLayout
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveTypeResponse
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class LeaveSummaryObserver internal constructor(private val view: View, private val fragment: LeaveListWaitingFragment): Observer<LeaveTypeResponse> {
    override fun onComplete() {
        view.findViewById<RelativeLayout>(R.id.load_leave_summary).visibility = View.GONE
    }

    override fun onSubscribe(d: Disposable) {
        fragment.addDisposable(d)
    }

    override fun onNext(t: LeaveTypeResponse) {
        // Any other response code is ignored, so the list, adapter and empty view keep their
        // previous state.
        if (t.responseCode == 200) {
            fragment.leaveTypes.clear()
            if (t.data.isNotEmpty()) {
                for (leaveType in t.data) {
                    fragment.leaveTypes.add(leaveType)
                }
            } else {
                // The no-data view is only ever made visible here; this observer never hides it
                // again.
                view.findViewById<LinearLayout>(R.id.no_data_leave_summary).visibility = View.VISIBLE
            }
            fragment.leaveSummaryAdapter.setList(fragment.leaveTypes)
        }
    }

    override fun onError(e: Throwable) {
        view.findViewById<RelativeLayout>(R.id.load_leave_summary).visibility = View.GONE
        e.localizedMessage?.let { Toast.makeText(view.context, it, Toast.LENGTH_SHORT).show() }
    }

}
