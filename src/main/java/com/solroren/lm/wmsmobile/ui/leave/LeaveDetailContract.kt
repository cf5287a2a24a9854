/*
 * Declares the leave-detail screen's view and presenter pair. The presenter performs the leave
 * operations: fetching detail and revision detail, editing, revising, approving and deleting
 * attachments. It answers through the View callbacks, such as the loading, toast, response and
 * dialog-closing methods.
 */
package com.solroren.lm.wmsmobile.ui.leave

import com.solroren.lm.wmsmobile.data.model.Leave
import com.solroren.lm.wmsmobile.data.model_payload.AttachmentFileDelete
import com.solroren.lm.wmsmobile.data.model_payload.ChangeStatusPayload
import com.solroren.lm.wmsmobile.data.model_payload.EditLeavePayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveRevisePayload
import com.solroren.lm.wmsmobile.data.model_response.RevisionResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveDetailResponse

interface LeaveDetailContract {
    /**
     * Every View method has an empty default body, so an implementer overrides only the callbacks
     * it uses.
     */
    interface View {
        fun showLoadingDialog() {}

        fun showToast(message: String) {}

        fun fetchDetailResponse(response: LeaveDetailResponse) {}

        fun sendEmail(payload: EmailPayload) {}

        fun sendNotif(payload: NotifPayload) {}

        fun fetchRevisionResponse(response: RevisionResponse) {}

        fun hideLoadingDialog() {}

        fun refreshDetail() {}

        fun finishApprovalLeave() {}

        fun hideEditDialog(){}
        fun hideDialogApprove(){}
        fun hideDialogReject(){}
        fun hideDialogRevise(){}
    }

    interface Presenter {
        /**
         * Takes either a model or just an id, since both are nullable.
         */
        fun apiDetailOfLeave(model: Leave?, leaveId: String?)
        fun apiUpdateLeave(payload: EditLeavePayload)
        fun apiRevision(payload: LeaveRevisePayload)
        fun apiApproval(payload: ChangeStatusPayload)
        fun apiDeleteAttachment(payload: AttachmentFileDelete)
        fun apiDetailRevision(leaveId: String?)
        /**
         * Called when the screen goes away.
         */
        fun onDestroy()
    }
}
