/*
 * Defines the view and presenter roles for the overtime detail screen. The presenter runs the
 * detail, revision, update, approval and attachment-delete calls, and answers through view
 * callbacks such as loading, toasts, refresh, notifications, email and dialog hiding.
 */
package com.solroren.lm.wmsmobile.ui.overtime

import com.solroren.lm.wmsmobile.data.model.Overtime
import com.solroren.lm.wmsmobile.data.model_payload.AttachmentFileDelete
import com.solroren.lm.wmsmobile.data.model_payload.ChangeStatusPayload
import com.solroren.lm.wmsmobile.data.model_payload.EditOvertimePayload
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeRevisePayload
import com.solroren.lm.wmsmobile.data.model_response.RevisionResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.data.model_response.overtime.OvertimeDetailResponse

interface OvertimeDetailContract {

    interface View {

        /**
         * Every View method has an empty default body, so an implementer overrides only the
         * callbacks it uses and the rest do nothing.
         */
        fun showLoadingDialog() { }

        fun hideLoadingDialog() { }

        fun fetchDetailResponse(response: OvertimeDetailResponse) { }

        fun fetchRevisionResponse(response: RevisionResponse) { }

        fun refreshDetail() { }

        fun hideEditDialog() {}

        fun sendNotif(payload: NotifPayload) { }

        fun sendEmail(payload: EmailPayload) { }

        fun showToast(message: String) { }

        fun hideDialogApprove() { }

        fun hideDialogReject() { }

        fun hideDialogRevise() { }

        fun finishApprovalOvertime() { }

    }

    interface Presenter {

        /**
         * Both the model and the id are nullable, so the presenter must handle either one being
         * absent.
         */
        fun apiDetail(model: Overtime?, ovtId: String?)

        fun apiDetailRevision(ovtId: String?)

        fun apiUpdate(payload: EditOvertimePayload)

        fun apiRevision(payload: OvertimeRevisePayload)

        fun apiApproval(payload: ChangeStatusPayload)

        fun apiDeleteAttachment(payload: AttachmentFileDelete)

        fun onDestroy()

    }
}
