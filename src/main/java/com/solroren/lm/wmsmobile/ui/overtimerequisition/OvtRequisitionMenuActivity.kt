/*
 * Shows the overtime requisition menu, with a request button and an approval button, each visible
 * only when its PrefsHelperB menu flag is set, and badges showing pending warrant overtime counts.
 * Both buttons open OvtRequisitionActivity, and an extra tells it which mode to use. On creation
 * the badges are filled from counts cached in the "PREFS_APPROVAL" preferences. When the launched
 * screen returns, ApprovalPresenter is asked for fresh totals with the stored token. updateView
 * renders the badges and also writes the two warrant counts back into the same preferences, so the
 * next creation starts from what was last shown.
 */
package com.solroren.lm.wmsmobile.ui.overtimerequisition

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.approval.TotalData
import com.solroren.lm.wmsmobile.ui.approval.ApprovalContract
import com.solroren.lm.wmsmobile.ui.approval.ApprovalPresenter
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB

import kotlinx.android.synthetic.main.activity_overtime_requisition_menu.*

class OvtRequisitionMenuActivity : AppCompatActivity(), ApprovalContract.View {
    // Built when the activity object is constructed, before onCreate runs, with this activity as
    // its view; here it is only called from onActivityResult.
    private val presenter = ApprovalPresenter(this)

    // Both buttons open the same screen. The IS_APPROVAL extra is false for request and true for
    // approval, and it selects the mode. Request code 0 is the value onActivityResult matches to
    // refresh the counts.
    private fun gotoOvertimeRequisition(isApproval: Boolean) {
        val intent = Intent(
            applicationContext,
            OvtRequisitionActivity::class.java
        )
        intent.putExtra("IS_APPROVAL", isApproval)
        startActivityForResult(intent, 0)
    }

    // A hidden button never gets a click listener, so when its flag is off that entry point cannot
    // be reached from this menu.
    private fun setButtons() {
        iv_back.setOnClickListener { finish() }
        if (PrefsHelperB.menuOvtRequisitionRequest) {
            ovtRequestBtn.visibility = View.VISIBLE
            ovtRequestBtn.setOnClickListener { gotoOvertimeRequisition(false) }
        } else {
            ovtRequestBtn.visibility = View.GONE
        }
        if (PrefsHelperB.menuOvtRequisitionApproval) {
            ovtApprovalBtn.visibility = View.VISIBLE
            ovtApprovalBtn.setOnClickListener { gotoOvertimeRequisition(true) }
        } else {
            ovtApprovalBtn.visibility =
                View.GONE
        }
    }

    // Builds the badges from the cached counters so they appear without a network call. Any key
    // never written defaults to 0, which hides its badge.
    private fun setMenuCount() {
        val prefs = getSharedPreferences(
            "PREFS_APPROVAL",
            MODE_PRIVATE
        )
        // Only the stored approval counters are restored; the other totals start at zero
        val data = TotalData(
            0,
            0,
            prefs.getInt(
                "total_claim",
                0
            ),
            prefs.getInt(
                "total_timesheet",
                0
            ),
            prefs.getInt(
                "total_leave",
                0
            ),
            prefs.getInt(
                "total_overtime",
                0
            ),
            prefs.getInt(
                "total_approval",
                0
            ),
            0,
            0,
            0,
            0,
            0,
            prefs.getInt(
                "total_warrant_overtime_request",
                0
            ),
            prefs.getInt(
                "total_warrant_overtime_approval",
                0
            )
        )
        // Routing the cached data through updateView also rewrites the two warrant counts into the
        // cache. Since they were just read from that cache they stay the same, except that a
        // stored negative value is written back as 0.
        updateView(data)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any return from OvtRequisitionActivity triggers the refresh, including a cancelled one,
        // because resultCode is not checked.
        if (requestCode == 0) {
            presenter.apiTotalRequest(PrefsHelperB.token)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_overtime_requisition_menu)
        setButtons()
        setMenuCount()
    }

    override fun onLoading() {}
    override fun doneLoading() {}
    // The cache is written before any view changes. For example, a warrantOvertimeRequest of 5
    // shows its wrapper with the text "5", while a count of 0 or less hides the wrapper.
    override fun updateView(data: TotalData) {
        setNotifApproval(data)
        if (data.warrantOvertimeRequest > 0) {
            wrapper_ovt_req_request_total.visibility = View.VISIBLE
            ovt_req_request_total.text = data.warrantOvertimeRequest.toString()
        } else {
            wrapper_ovt_req_request_total.visibility = View.GONE
        }
        if (data.warrantOvertimeApproval > 0) {
            wrapper_ovt_req_approval_total.visibility = View.VISIBLE
            ovt_req_approval_total.text = data.warrantOvertimeApproval.toString()
        } else {
            wrapper_ovt_req_approval_total.visibility = View.GONE
        }
    }

    // Only the two warrant counts are touched; the other counters in "PREFS_APPROVAL" keep their
    // values. Zero or negative counts are stored as 0. apply() updates the in-memory preferences
    // at once and writes to disk in the background.
    private fun setNotifApproval(data: TotalData) {
        val editor = getSharedPreferences(
            "PREFS_APPROVAL",
            MODE_PRIVATE
        ).edit()
        if (data.warrantOvertimeRequest > 0) {
            editor.putInt(
                "total_warrant_overtime_request",
                data.warrantOvertimeRequest
            )
        } else {
            editor.putInt("total_warrant_overtime_request", 0)
        }
        if (data.warrantOvertimeApproval > 0) {
            editor.putInt(
                "total_warrant_overtime_approval",
                data.warrantOvertimeApproval
            )
        } else {
            editor.putInt("total_warrant_overtime_approval", 0)
        }
        editor.apply()
    }


}
