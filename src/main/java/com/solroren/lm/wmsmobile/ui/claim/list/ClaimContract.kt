/*
 * Declares the contract between the claim screens and their presenter. View holds the callbacks
 * that receive results and UI commands, and Presenter holds the requests and dialog actions that
 * produce them. Every method in both interfaces has a default body, so an implementer overrides
 * only the members its screen uses, and calls to the rest do nothing. The list and approval
 * requests take a status string, and the list callback receives one too.
 */
package com.solroren.lm.wmsmobile.ui.claim.list

import android.app.Activity
import com.solroren.lm.wmsmobile.data.model.Claim
import com.solroren.lm.wmsmobile.data.model_payload.ChangeStatusPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimApprovalPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimListPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimRevisePayload
import com.solroren.lm.wmsmobile.data.model_payload.GetRatePayload
import com.solroren.lm.wmsmobile.data.model_response.GeneratePdfResponse
import com.solroren.lm.wmsmobile.data.model_response.GetRateResponse
import com.solroren.lm.wmsmobile.data.model_response.claim.AddClaimMultiplePayload
import com.solroren.lm.wmsmobile.data.model_response.claim.ClaimData
import com.solroren.lm.wmsmobile.data.model_response.claim.ClaimDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.claim.DataClaimCategory
import com.solroren.lm.wmsmobile.data.model_response.claim.EditClaimMultiplePayload
import com.solroren.lm.wmsmobile.data.model_response.claim.LimitData
import com.solroren.lm.wmsmobile.data.model_response.exceptional.Approvers
import java.io.File

interface ClaimContract {

    /**
     * Calls to a callback that a view has not overridden return without effect, so a missing
     * override fails quietly instead of at compile time.
     */
    interface View {
        fun showMesssageEmpty() {}

        fun hideMessageEmpty() {}

        fun showProgress() {}

        fun hideProgress() {}

        /**
         * A single callback serves every list, and the status argument is what separates results
         * for different statuses; approvers may be null.
         */
        fun fetchDataList(data: List<ClaimData>, approvers: List<Approvers>?, status: String) {}

        fun fetchDetail(response: ClaimDetailResponse) {}

        fun refreshListClaim(status: String) {}

        fun refreshApprovalClaim(status: String) {}

        fun fetchDataCurrency(data: List<String>) {}

        fun saveLimitClaim(data: LimitData) {}

        fun saveDataCurrency(data: List<String>) {}

        fun saveDefaultCurrency(default: String) {}

        fun clearList() {}

        fun hideBottomSheet() {}

        fun hideDeleteDialog() {}

        fun hideSubDetailDialog() {}

        fun hideAddDialog() {}

        fun showFileName(name: String?) {}

        fun fetchDataCategory(data: List<DataClaimCategory>) {}

        /**
         * The response is nullable, so an override must handle a missing rate result.
         */
        fun resolveGetRate(response: GetRateResponse?) {}

        fun saveDataCategory(data: List<DataClaimCategory>) {}

        fun addEditResponseError() {}

        fun dialogOK(message: String) {}

        fun showToast(message: String) {}

        fun showLoadingDialog() {}

        fun hideLoadingDialog() {}

        fun dismissFirstClick(){}

        fun requestDownload(url: String, dirPath: String, fileName: String, ext: String, v: android.view.View?) {}

        fun openImageDialog(url: String) {}

        /**
         * Unless overridden, this returns an empty string instead of resolving the resource id, so
         * a view that skips it shows blank text.
         */
        fun getRString(message: Int): String {
            return ""
        }

        /**
         * Like resolveGetRate, the response may be null, so overrides must check it before reading
         * the generated document.
         */
        fun resolveGeneratePdf(response: GeneratePdfResponse?) {}

        fun finishActivityAdd() {}

        fun finishActivityDetail() {}
    }

    /**
     * A presenter that does not override an api method turns that request into a no-op, so the
     * view gets no callback and no error.
     */
    interface Presenter {
        /**
         * The waiting, rejected and approved list requests share one signature and differ only by
         * the method called, with status passed alongside the payload.
         */
        fun apiListWaiting(payload: ClaimListPayload, status: String) {}

        fun apiListRejected(payload: ClaimListPayload, status: String) {}

        fun apiListApproved(payload: ClaimListPayload, status: String) {}

        fun apiDetail(claimId: String) {}

        fun apiDelete(claimId: String) {}

        fun apiApproval(payload: ChangeStatusPayload) {}

        fun apiRevision(payload: ClaimRevisePayload) {}

        fun apiCurrency() {}

        fun apiCategory() {}

        fun apiUpload(file: File) {}

        fun apiGetRate(payload: GetRatePayload) {}

        fun apiAdd(payload: AddClaimMultiplePayload) {}

        fun apiEdit(payload: EditClaimMultiplePayload) {}

        /**
         * These approval list requests mirror the three list requests above but take a
         * ClaimApprovalPayload.
         */
        fun apiApprovalApproved(payload: ClaimApprovalPayload, status: String) {}

        fun apiApprovalRejected(payload: ClaimApprovalPayload, status: String) {}

        fun apiApprovalWaiting(payload: ClaimApprovalPayload, status: String) {}

        fun apiLimitClaim() {}

        fun hideDialogApprove() {}

        fun hideDialogReject() {}

        fun hideDialogRevise() {}

        fun showDialogRevise(mActivity: Activity?, claim: Claim?) {}

        /**
         * Both a single nullable claim and a list of claims are passed together with isMulti, so
         * callers must supply the list even for a single claim.
         */
        fun showDialogApprove(mActivity: Activity?, claim: Claim?, multiClaim: ArrayList<Claim>, isMulti: Boolean) {}

        fun showDialogReject(mActivity: Activity?, claim: Claim?, multiClaim: ArrayList<Claim>, isMulti: Boolean) {}

        fun apiGeneratePdf(id: Int) {}

        /**
         * This is a lifecycle hook for the presenter, and it does no work unless overridden.
         */
        fun onDestroy(){}
    }
}
