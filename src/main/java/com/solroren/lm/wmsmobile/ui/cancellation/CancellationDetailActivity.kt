/*
 * Shows the fields the list row already has, then asks CancellationDetailPresenter.apiDetail for
 * the full record. The answer fills every field and builds an approval history list. A non-200
 * code or empty data only hides the spinner and shows a toast, so the row's fields stay on screen.
 */
package com.solroren.lm.wmsmobile.ui.cancellation

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Cancellation
import com.solroren.lm.wmsmobile.data.model_response.cancellation.CancellationDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ApproverData
import com.solroren.lm.wmsmobile.ui.adapter.ApprovalHistoryAdapter
import kotlinx.android.synthetic.main.activity_cancellation_detail.*

/**
 * One cancellation request, opened from the cancellation lists with the row's model under "model".
 * The detail and its approvers come from cancellation-request/show; there is nothing to act on here.
 */
class CancellationDetailActivity : AppCompatActivity(), CancellationContract.View {

    // Built on first use, which is the apiDetail call in onCreate.
    private val presenter by lazy { CancellationDetailPresenter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancellation_detail)

        iv_back.setOnClickListener { finish() }

        // Without a model the screen closes before any request is made.
        val model = intent.getSerializableExtra("model") as Cancellation?
        if (model == null) {
            finish()
            return
        }
        // What the list row already knows shows at once; the response fills in the rest.
        tvCancelRequester.text = model.nameUser
        tvCancelType.text = model.type
        tvCancelDate.text = model.date
        cancelDetailLoading.visibility = View.VISIBLE
        presenter.apiDetail(model)
    }

    override fun fetchDetailResponse(response: CancellationDetailResponse) {
        cancelDetailLoading.visibility = View.GONE
        // Both conditions have to hold before any field is overwritten; otherwise the server
        // message, or no_data when there is none, is shown.
        if (response.responseCode != 200 || response.data == null) {
            showToast(response.message ?: getString(R.string.no_data))
            return
        }
        val data = response.data
        tvCancelRequester.text = data.uName
        tvCancelType.text = data.type
        tvCancelLeaveType.text = data.leaveType
        // Shown as a single "start - end" range.
        tvCancelLeaveDates.text = "${data.leaveStartTime} - ${data.leaveEndTime}"
        tvCancelDate.text = data.date
        tvCancelReason.text = data.reason
        // Status 0 reads as rejected and 3 as approved; any other code, including unknown ones,
        // reads as pending.
        tvCancelStatus.text = when (data.statusApproval) {
            0 -> getString(R.string.tab_rejected)
            3 -> getString(R.string.tab_approved)
            else -> getString(R.string.tab_pending)
        }
        // A null or empty note shows "-".
        tvCancelNote.text = if (data.approvedNote.isNullOrEmpty()) "-" else data.approvedNote

        // The requester heads the history, then every approver in the order the server gives.
        val history = arrayListOf(ApproverData(getString(R.string.title_cancellation), data.date, "", data.statusApproval, data.uName, data.accountId, false))
        response.approver?.forEach {
            // A missing approval date or note becomes an empty string; status, name and account id
            // are passed through as they are.
            history.add(ApproverData(it.position, it.approvedDate ?: "", it.approvedNote ?: "", it.approvedStatus, it.name, it.accountId, true))
        }
        rvCancelApprover.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val adapter = ApprovalHistoryAdapter(history, data.accountId, this)
        // An edit tap in the history is ignored on this screen.
        adapter.mClickListener = object : ApprovalHistoryAdapter.OnItemClickListener {
            override fun onTapEdit(view: View, item: ApproverData, position: Int) {}
        }
        rvCancelApprover.adapter = adapter
    }

    override fun showToast(message: String) {
        // The failure paths report here, so the spinner stops as well.
        cancelDetailLoading.visibility = View.GONE
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        // The presenter is released before the activity's own teardown.
        presenter.onDestroy()
        super.onDestroy()
    }
}
