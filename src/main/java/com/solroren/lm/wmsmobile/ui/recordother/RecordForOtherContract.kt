/*
 * Defines the view and presenter contract for recording on behalf of others. The presenter takes
 * requests and answers through the view's resolve callbacks. Every View method has an empty
 * default, so an implementer overrides only what it needs. Presenter leaves only getTimezone and
 * submitRecordForOther abstract. The per-account success and error callbacks carry accountId so
 * the view can find the affected row.
 */
package com.solroren.lm.wmsmobile.ui.recordother

import com.solroren.lm.wmsmobile.data.model_payload.RecordOtherPayload
import com.solroren.lm.wmsmobile.data.model_response.AttachmentSummary
import com.solroren.lm.wmsmobile.data.model_response.DepartmentData
import com.solroren.lm.wmsmobile.data.model_response.RecordOtherResponse
import com.solroren.lm.wmsmobile.data.model_response.TimezoneResponse
import okhttp3.ResponseBody
import retrofit2.Response

interface RecordForOtherContract {
    interface View {
        fun showProgress() {}
        fun dismissProgress() {}
        fun showToast(message: String) {}

        fun resolveListSuccess(accountId: String, message: String) {}
        fun resolveListError(accountId: String, message: String) {}
        fun resolveGetListForOther(list: RecordOtherResponse) {}
        fun resolveGetDepartment(list: List<DepartmentData>) {}
        fun resolveGetTimezone(response: TimezoneResponse) {}
        /**
         * The raw Retrofit response is passed through unparsed, so reading the body is left to the
         * view.
         */
        fun resolveGetLocation(response: Response<ResponseBody>) {}
    }

    interface Presenter {
        fun getTimezone(lat: Float, lng: Float)
        /**
         * Coordinates and datetime are passed as strings, and image may be null.
         */
        fun submitRecordForOther(token: String, sitename: String, timzoneGMT : String, timezoneID : String,
                                 inArea: String, remark: String, lat: String, lng: String, datetime: String,
                                 category: String, other_id: String, attachment: ArrayList<AttachmentSummary>, image: String?)
        fun getListForOther(payload: RecordOtherPayload) {}
        fun getDepartment() {}
        fun getLocation(lat: Double?, lng: Double?, apiKey: String) {}
        fun onDestroy() {
        }
    }
}
