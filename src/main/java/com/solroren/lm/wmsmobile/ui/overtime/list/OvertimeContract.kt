/*
 * Declares the view and presenter contract for the overtime list screens, covering list fetches by
 * status, approval, revision, deletion, adding, and detail or description lookups. Every member in
 * both interfaces has a default body, so an implementer overrides only the calls it uses. Calls it
 * doesn't override do nothing, and getMessage returns null. Presenter calls take request payloads.
 * Results come back through the view's fetch and refresh callbacks, and the hide and dismiss
 * callbacks close the matching dialogs.
 */
package com.solroren.lm.wmsmobile.ui.overtime.list

import com.solroren.lm.wmsmobile.data.model_payload.AddOvertimePayload
import com.solroren.lm.wmsmobile.data.model_payload.AttachmentFileDelete
import com.solroren.lm.wmsmobile.data.model_payload.ChangeStatusPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteOvertimePayload
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeListPayload
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeRevisePayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.Approvers
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.data.model_response.overtime.OvertimeData
import com.solroren.lm.wmsmobile.data.model_response.overtime.OvertimeDescResponse
import com.solroren.lm.wmsmobile.data.model_response.overtime.OvertimeDetailResponse
import com.solroren.lm.wmsmobile.ui.BaseView

interface OvertimeContract {

    /**
     * Because every callback has an empty default, a call the screen didn't override is ignored
     * silently rather than failing, so check the implementing class before relying on a callback.
     */
    interface View : BaseView {
        /**
         * The approvers list is nullable, so implementations must handle a null list as well as an
         * empty data list.
         */
        fun onFetchListSuccessOvt(data: List<OvertimeData>, approvers: List<Approvers>?, status: String) {}
        fun showMesssageEmpty() {}
        fun hideMessageEmpty() {}
        fun hideEditDialog() {}
        fun hideDialogApprove() {}
        fun hideDialogReject() {}
        fun refreshList() {}
        /**
         * The overloads with and without status are separate members, so overriding one leaves the
         * other a no-op.
         */
        fun refreshList(status: String) {}
        fun clearList() {}
        fun callApiList() {}
        fun callApiList(status: String) {}
        fun callApiApproval(status: String) {}
        fun refreshApproval(status: String) {}
        fun dismissFirstClick() {}
        fun dismissBottom() {}
        fun sendNotif(payload: NotifPayload) {}
        fun sendEmail(payload: EmailPayload) {}
        fun fetchOvtDescription(response: OvertimeDescResponse?) {}
        fun hideAddDialog() {}
        fun fetchDetailResponse(response: OvertimeDetailResponse) {}
        /**
         * Returns null unless overridden, so callers must handle a missing string.
         */
        fun getMessage(resId: Int): String? {return null}
        fun hideDeleteDialog() {}
        fun hideDialogRevise(){}


    }

    interface Presenter {
        fun onDestroy() {}
        /**
         * All six list and approval fetches share this payload plus status signature and differ
         * only by name, so the caller picks the method that matches the tab's status.
         */
        fun apiListWaiting(payload: OvertimeListPayload, status: String) {}
        fun apiListApproved(payload: OvertimeListPayload, status: String) {}
        fun apiListRejected(payload: OvertimeListPayload, status: String) {}
        fun apiApprovalApproved(payload: OvertimeListPayload, status: String) {}
        fun apiApprovalRejected(payload: OvertimeListPayload, status: String) {}
        fun apiApprovalWaiting(payload: OvertimeListPayload, status: String) {}
        fun apiApproval(payload: ChangeStatusPayload) {}
        fun apiRevision(payload: OvertimeRevisePayload) {}
        fun apiDelete(payload: DeleteOvertimePayload) {}
        fun apiDeleteAttachment(payload: AttachmentFileDelete) {}
        fun apiAddOvertime(payload: AddOvertimePayload) {}
        fun apiOvtDescription(otDate: String) {}
        /**
         * The id is nullable, so an implementation must decide what to do when it is null.
         */
        fun apiDetail(ovtId: String?) {}
    }
}
