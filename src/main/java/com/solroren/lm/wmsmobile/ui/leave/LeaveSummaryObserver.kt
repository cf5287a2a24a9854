package com.solroren.lm.wmsmobile.ui.leave

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveTypeResponse

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * Fills the activity's leave-type list from the summary response. The loader is hidden in
 * onComplete or onError.
 */
class LeaveSummaryObserver( val view: View, private val activity: LeaveDetailActivity): Observer<LeaveTypeResponse> {
    override fun onComplete() {
        view.findViewById<RelativeLayout>(R.id.load_leave_summary).visibility = View.GONE
    }

    override fun onSubscribe(d: Disposable) {
        // Stored on the activity so that it can dispose the subscription.
        activity.disposable = d
    }

    override fun onNext(t: LeaveTypeResponse) {
        // Any other response code leaves both the list and the adapter untouched.
        if (t.responseCode == 200) {
            // The list is cleared first, so a repeated response replaces the items instead of
            // appending to them.
            activity.leaveTypes.clear()
            if(t.data.isNotEmpty()){
                t.data.forEach {
                    activity.leaveTypes.add(it)
                }
            } else {
                view.findViewById<LinearLayout>(R.id.no_data_leave_summary).visibility = View.VISIBLE
            }
            activity.leaveSummaryAdapter.setList(activity.leaveTypes)
        }
    }

    /**
     * Errors are shown as a message. RxJava never calls onComplete after onError, so the
     * loader is hidden here as well.
     */
    override fun onError(e: Throwable) {
        view.findViewById<RelativeLayout>(R.id.load_leave_summary).visibility = View.GONE
        Toast.makeText(view.context, e.localizedMessage ?: e.toString(), Toast.LENGTH_SHORT).show()
    }

}
