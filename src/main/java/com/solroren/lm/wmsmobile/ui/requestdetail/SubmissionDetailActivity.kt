/*
 * Shows the detail of one submission. It reads a type label and an id from the launching intent,
 * picks the detail fragment whose string resource equals that label, and places the fragment in
 * the container with the id in its arguments. The type is compared with localized string
 * resources, so the caller must pass the same resource text. The back button closes the screen
 * with a cancelled result.
 */
package com.solroren.lm.wmsmobile.ui.requestdetail

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.overtimerequisition.OvtRequisitionDetailFragment
import kotlinx.android.synthetic.main.activity_submission_detail.*

class SubmissionDetailActivity : AppCompatActivity() {

    private var fragment: Fragment? = null
    private var type = ""
    private var submissionId = ""
    private var bundle = Bundle()

    private fun getBack() {
        setResult(RESULT_CANCELED)
        finish()
        // Passing 0 for both animations makes the activity close without a transition.
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_submission_detail)

        iv_back_submission.setOnClickListener { getBack() }

        // Get data from extra
        intent?.apply {
            if (extras != null) {
                this@SubmissionDetailActivity.type = extras?.getString("type")?:""
                submissionId = extras?.getString("id")?:""
            }
        }

        // Returns before any fragment is added, leaving an empty screen, when the id is missing or
        // "0" or no type was given.
        if (submissionId == "" || submissionId == "0" || type == "") {
            return
        }

        // Set title
        detail_submission_title.text = type

        // Manipulate fragment
        val ft = supportFragmentManager.beginTransaction()
        if (type == getString(R.string.timesheet)) {
            fragment = ExceptionalDetailFragment()
            bundle.putString("excId", submissionId)
            bundle.putBoolean("isFirst", true)
        } else if (type == getString(R.string.leave)) {
            fragment = LeaveDetailFragment()
            bundle.putString("leaveId", submissionId)
            bundle.putBoolean("isFirst", true)
        } else if (type == getString(R.string.overtime_requisition)) {
            fragment = OvtRequisitionDetailFragment()
            // submissionId must be numeric for this branch and the business trip branch, because
            // toInt throws on any other text.
            bundle.putInt("ovtReqId", submissionId.toInt())
            bundle.putBoolean("isFirst", true)
        } else if (type == getString(R.string.overtime)) {
            fragment = OvertimeDetailFragment()
            bundle.putString("ovtId", submissionId)
            bundle.putBoolean("isFirst", true)
        } else if (type == getString(R.string.claim)) {
            fragment = ClaimDetailFragment()
            bundle.putString("claimId", submissionId)
            bundle.putBoolean("isApproval", false)
            bundle.putBoolean("isFirst", true)
        } else if (type == getString(R.string.business_trip)) {
            fragment = BusinessTripDetailFragment()
            bundle.putInt("bitId", submissionId.toInt())
            bundle.putBoolean("isApproval", false)
            bundle.putBoolean("isFirst", true)
        }

        // Runs only on a fresh start. After recreation the fragment manager restores the fragment
        // it already holds, so it is kept instead of being replaced by a new copy.
        if (savedInstanceState == null) fragment?.apply {
            arguments = bundle
            ft.replace(R.id.detail_submission_fragment, this)
            ft.commit()
        }
    }
}
