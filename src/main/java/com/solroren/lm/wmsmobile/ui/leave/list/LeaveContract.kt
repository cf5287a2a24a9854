/*
 * Declares the view and presenter interfaces for the leave list screen in a model-view-presenter
 * split. Every member has an empty default body, so an implementer overrides only the calls it
 * uses and the rest do nothing. The presenter takes request payloads plus a status string and
 * answers through view callbacks such as onFetchSuccessList, the empty-message toggles and the
 * dialog hide calls.
 */
package com.solroren.lm.wmsmobile.ui.leave.list

import android.content.Context
import android.view.View
import com.solroren.lm.wmsmobile.data.model_payload.AttachmentFileDelete
import com.solroren.lm.wmsmobile.data.model_payload.ChangeStatusPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteLeavePayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveListPayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveRevisePayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.Approvers
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.data.model_response.leave.Data
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveData
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveListType
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveTypeData
import com.solroren.lm.wmsmobile.ui.BaseView

interface LeaveContract {

    /**
     * Screen callbacks driven by the presenter; refresh and callApi methods come as overloads with
     * and without a status string, and each overload stays a no-op unless overridden.
     */
    interface MyView: BaseView {
        fun refreshList() {}

        fun refreshList(status: String) {}

        /**
         * Delivers the leave rows with approver and list-type data, either of which may be null,
         * plus the status the request was made for.
         */
        fun onFetchSuccessList(datas: List<LeaveData>, approvers: List<Approvers>?, type: List<LeaveListType>?, status: String) {}

        fun fetchDetailLeaveResponse(data: Data){}

        fun sendEmail(payload: EmailPayload) {}

        fun sendNotif(payload: NotifPayload) {}
        fun refreshApproval(status: String){}

        fun onFetchSuccessType(datas: List<LeaveTypeData>) {}
        fun showMesssageEmpty(){}
        fun clearList(){}
        fun hideMessageEmpty(){}
        fun hideDialogReject() {}
        fun hideDialogApprove() {}
        fun callApiList() {}
        fun callApiList(status: String){}
        fun callApiApproval(status: String) {}
        fun onScrolled(){}
        fun dismissFirstClick(){}
        fun dismissBottom(){}
        fun hideDialogDelete(){}
        fun hideDialogRevise() {}
        fun hideEditDialog() {}
    }

    /**
     * List requests are split by status into waiting, approved and rejected variants, once for
     * leave lists and once for approval lists, each passing the status string along.
     */
    interface Presenter {
        fun onDestroy() {}
        fun apiListWaiting(payload: LeaveListPayload, status: String){}
        fun apiListApproved(payload: LeaveListPayload, status: String){}
        fun apiListRejected(payload: LeaveListPayload, status: String){}
        fun apiAdd(){}
        fun apiPersonalSetting(){}
        fun apiApproval(payload: ChangeStatusPayload){}
        fun apiApprovalWaiting(payload: LeaveListPayload, status: String){}
        fun apiApprovalApproved(payload: LeaveListPayload, status: String){}
        fun apiApprovalRejected(payload: LeaveListPayload, status: String){}
        fun apiDelete(payload: DeleteLeavePayload){}
        fun apiRevision(payload: LeaveRevisePayload){}
        fun apiDeleteAttachment(payload: AttachmentFileDelete){}

        fun setPRDownloader(context: Context) {}
        /**
         * The URL, target directory, file name and extension arrive as separate strings, together
         * with a View and a Context from the caller.
         */
        fun requestDownload(url: String, dirPath: String, fileName: String, ext: String, v: View, context: Context){}
    }

    /**
     * Marker interface with no members.
     */
    interface FilterPresenter{}
}
