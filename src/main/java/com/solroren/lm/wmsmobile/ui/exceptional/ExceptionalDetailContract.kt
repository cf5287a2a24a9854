/*
 * Defines the two sides of the exceptional detail screen: a View that the presenter calls back
 * with results, toasts and dialog changes, and a Presenter that the screen calls to start network
 * requests.
 */
package com.solroren.lm.wmsmobile.ui.exceptional

import com.solroren.lm.wmsmobile.data.model.Exceptional
import com.solroren.lm.wmsmobile.data.model_payload.AttachmentFileDelete
import com.solroren.lm.wmsmobile.data.model_payload.ChangeStatusPayload
import com.solroren.lm.wmsmobile.data.model_payload.TimesheetRevisePayload
import com.solroren.lm.wmsmobile.data.model_response.RevisionResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ExceptionalDetailResponse

interface ExceptionalDetailContract {
    
    /**
     * Every View method except showToast has an empty default body, so an implementer must
     * override only showToast and the callbacks it needs.
     */
    interface View {
        
        fun showToast(message: String)
        
        fun fetchDetailResponse(response: ExceptionalDetailResponse){}
        
        fun fetchRevisionResponse(response: RevisionResponse) {}
        
        fun hideDialogApprove() {}

        fun hideDialogReject() {}

        fun finishApprovalTimesheet() {}

        fun hideDialogRevise() {}
    }

    interface Presenter {

        fun apiApproval(payload: ChangeStatusPayload)

        fun apiRevision(payload: TimesheetRevisePayload)

        fun apiDetail(model: Exceptional?, expId: String?)
        
        fun apiDetailRevision(excId: String?)

        fun apiDeleteAttachment(payload: AttachmentFileDelete)
        
        fun onDestroy()
    }
}
