/*
 * Declares the view and presenter sides of the business-trip screens as two nested interfaces with
 * no behavior of their own. Every View member has an empty default body, so an implementing screen
 * overrides only the callbacks it needs and the rest do nothing. Presenter leaves all but one
 * method abstract, so each presenter must supply every request operation. Several members on both
 * sides take a status string next to the payload or response, so a caller can pass that value
 * through from request to refresh.
 */
package com.solroren.lm.wmsmobile.ui.businesstrip.list

import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.BusinessTripListPayload
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.ChangeStatusBusinessTripPayload
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.DeleteBusinessTripPayload
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.GetTransportationPayload
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.RevisionBusinessTripPayload
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.StoreBusinessTripPayload
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.BusinessTripListResponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.GetAllowanceResponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.GetTransportationResponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.HistoryBusinessTripResponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.ShowBusinessTripResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveUploadResponse
import java.io.File

interface BusinessTripContract {

    /**
     * Because every member here is a no-op by default, adding a member cannot break existing
     * implementers, but a forgotten override fails silently instead of at compile time.
     */
    interface View {
        fun showDialogApprove() {}
        fun showDialogReject() {}
        fun showDialogRevise() {}
        fun hideDialogApprove() {}
        fun hideDialogReject() {}
        fun hideDialogRevise() {}
        fun refreshListBusinessTrip(status: String) {}
        fun openImageDialog(url: String) {}
        fun refreshApprovalBusinessTrip(status: String) {}
        fun hideLoadingProgress() {}
        fun showLoadingProgress() {}
        fun finishActivityAdd() {}
        fun clearList() {}
        fun showToast(message: String) {}
        fun showMesssageEmpty() {}
        fun hideMessageEmpty() {}
        fun showDeleteDialog() {}
        fun hideDeleteDialog() {}
        /**
         * Both the download target and the anchoring view are passed in; v is nullable, so
         * implementations must handle a call without a view.
         */
        fun requestDownload(url: String, dirPath: String, fileName: String, ext: String, v: android.view.View?) {}
        fun resolveApiList(response: BusinessTripListResponse, status: String) {}
        fun resolveApiAllowance(response: GetAllowanceResponse) {}
        fun resolveApiShow(response: ShowBusinessTripResponse) {}
        fun resolveApiEdit(response: CommonResponse) {}
        fun resolveApiHistory(response: HistoryBusinessTripResponse) {}
        /**
         * The only result callback whose response is nullable, so overrides must handle a null
         * upload response.
         */
        fun resolveApiUpload(response: LeaveUploadResponse?) {}
        fun resolveApiStore(response: CommonResponse) {}
        fun resolveApiRevision(response: CommonResponse) {}
        fun resolveApiTransportation(response: GetTransportationResponse) {}
        fun resolveApiChangeStatus(response: CommonResponse) {}
        fun resolveApiDelete(response: CommonResponse) {}
    }

    interface Presenter {
        /**
         * The sole Presenter member with a default body, so presenters with nothing to release
         * need not override it.
         */
        fun onDestroy() {}
        fun apiApproval(payload: BusinessTripListPayload, status: String)
        fun apiList(payload: BusinessTripListPayload, status: String)
        fun getAllowance()
        fun apiShow(bitId: String)
        fun apiEdit(payload: StoreBusinessTripPayload)
        fun apiUpload(file: File)
        fun apiHistory(bitId: String)
        fun apiStore(payload: StoreBusinessTripPayload)
        fun apiRevision(payload: RevisionBusinessTripPayload)
        fun getTransportation(payload: GetTransportationPayload)
        fun apiChangeStatus(payload: ChangeStatusBusinessTripPayload)
        fun apiDelete(payload: DeleteBusinessTripPayload)
    }
}
