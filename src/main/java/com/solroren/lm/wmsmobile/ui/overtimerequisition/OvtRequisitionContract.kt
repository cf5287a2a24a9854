/*
 * Declares the contract between the overtime requisition screen and its presenter: the presenter
 * starts requests for the list, detail, employee data, history, approval, file deletion and
 * overtime-limit validation, and the view receives the results through callbacks. Both the list
 * request and its callback carry a status string.
 */
package com.solroren.lm.wmsmobile.ui.overtimerequisition

import com.solroren.lm.wmsmobile.data.model_payload.DeleteFileOvtRequisitionPayload
import com.solroren.lm.wmsmobile.data.model_payload.OvtRequisitionListPayload
import com.solroren.lm.wmsmobile.data.model_payload.ValidateOTLimitPayload
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.DataHistoryOvtRequisition
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.DataOvtRequisition
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.DetailOvtRequisitionResponse
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.EmpOvtRequisitionResponse
import com.solroren.lm.wmsmobile.ui.BaseView

interface OvtRequisitionContract {
    /**
     * Every callback has an empty default, so a view overrides only the responses it handles.
     */
    interface View : BaseView {
        /**
         * Unlike the detail, employee and history callbacks, this list is non-null; the status
         * string is passed alongside it.
         */
        fun fetchIndexResponse(data: List<DataOvtRequisition>, status: String) {}
        fun fetchDetailResponse(dataOvt: DetailOvtRequisitionResponse?) {}
        fun fetchEmployeeResponse(dataEmployee: EmpOvtRequisitionResponse?) {}
        fun fetchHistoryResponse(dataHistory: List<DataHistoryOvtRequisition>?) {}
        /**
         * The result is typed Any, so an implementing view must check its runtime type before
         * using it.
         */
        fun fetchValidateOTLimit(data: Any) {}
        fun dialogOK(message: String, tag: Boolean) {}
    }
    interface Presenter {
        /**
         * The default does nothing, so presenters without cleanup need not override it.
         */
        fun onDestroy() {}
        fun getOvtRequisitionIndex(payload: OvtRequisitionListPayload, status: String)
        /**
         * The id is nullable here, and the remark is optional.
         */
        fun getOvtRequisitionApproval(ovtReqId: Int?, approvalStatus: Int, remark: String?)
        fun getOvtRequisitionDetail(ovtReqId: Int?)
        /**
         * This is the only request that takes no arguments.
         */
        fun getOvtRequisitionEmployee()
        fun getOvtRequisitionHistory(ovtReqId: Int?)
        fun deleteFileOvtRequisition(payload: DeleteFileOvtRequisitionPayload)
        fun validateOTLimit(payload: ValidateOTLimitPayload)
    }
}
