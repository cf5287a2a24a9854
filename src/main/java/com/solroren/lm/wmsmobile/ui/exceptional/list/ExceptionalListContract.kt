/*
 * Declares the roles of the exceptional list screen as three interfaces: a view that shows lists,
 * dialogs and messages, a presenter that issues the list, detail, approval, revision and delete
 * requests, and a repository that supplies request parameters. Every method in MyView and
 * Presenter has an empty default body, so an implementation compiles while overriding only the
 * calls it needs; Repository's single method has no default and must be implemented.
 */
package com.solroren.lm.wmsmobile.ui.exceptional.list

import android.view.View
import com.solroren.lm.wmsmobile.data.model.Exceptional
import com.solroren.lm.wmsmobile.data.model_payload.AttachmentFileDelete
import com.solroren.lm.wmsmobile.data.model_payload.ChangeStatusPayload
import com.solroren.lm.wmsmobile.data.model_payload.ExceptionalListPayload
import com.solroren.lm.wmsmobile.data.model_payload.TimesheetRevisePayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.Approvers
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ExceptionalData
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ExceptionalDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.ui.BaseView

interface ExceptionalListContract {

    /**
     * Extends BaseView, so any implementation must also satisfy that interface.
     */
    interface MyView : BaseView {

        fun updateList(){}

        /**
         * The approvers list is nullable, so implementations must handle its absence; status
         * arrives with the data as a separate string.
         */
        fun onFetchListSuccess(datas: List<ExceptionalData>, approvers: List<Approvers>?, status: String){}

        fun clearList(){}

        fun showMesssageEmpty(){}

        fun hideMessageEmpty(){}

        fun fetchDetailResponse(response: ExceptionalDetailResponse){}

        fun showDetailDialog(model: Exceptional){}

        fun refreshList(status: String){}

        fun refreshApproval(status: String){}

        fun sendNotif(payload: NotifPayload){}

        fun sendEmail(payload: EmailPayload){}

        fun hideDialogApprove(){}

        fun hideDialogRevise(){}

        fun hideDialogReject(){}

        fun hideDialogDelete(){}

    }

    interface Presenter {

        fun apiDetail(expId: String?){}

        fun apiShowExceptional(viewDialog: View, model: Exceptional){}

        fun apiEdit(){}

        fun apiListWaiting(payload: ExceptionalListPayload, status: String){}

        fun apiListApproved(payload: ExceptionalListPayload, status: String){}

        fun apiListRejected(payload: ExceptionalListPayload, status: String){}

        fun apiApproval(payload: ChangeStatusPayload){}

        fun apiApprovalWaiting(payload: ExceptionalListPayload, status: String){}

        fun apiApprovalApproved(payload: ExceptionalListPayload, status: String){}

        fun apiApprovalRejected(payload: ExceptionalListPayload, status: String){}

        fun apiRevision(payload: TimesheetRevisePayload){}

        fun apiDelete(excId: String){}

        fun apiDeleteAttachment(payload: AttachmentFileDelete){}

        fun onDestroy(){}
    }

    interface Repository {
        /**
         * The only member here without a default body; it returns the parameters as a mutable map
         * keyed by name.
         */
        fun getParamShowExceptional(): HashMap<String, String>
    }
}
