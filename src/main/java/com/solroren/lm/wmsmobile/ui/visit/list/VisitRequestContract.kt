/*
 * Defines the contract between the visit list screen and its presenter: apiListing takes a
 * VisitPayload and a status tag, and fetchDataList returns that same tag.
 */
package com.solroren.lm.wmsmobile.ui.visit.list

import com.solroren.lm.wmsmobile.data.model_payload.VisitPayload
import com.solroren.lm.wmsmobile.data.model_response.DataVisit

interface VisitRequestContract {
    interface Presenter {
        fun onDestroy()
        fun apiListing(payload: VisitPayload, status: String) {}
    }

    interface View {
        fun fetchDataList(data: List<DataVisit>, status: String)
        fun refreshListVisit(status: String)
        fun showMesssageEmpty()
        fun hideMessageEmpty()
        /**
         * These have empty defaults, so a view may ignore progress and toast calls.
         */
        fun showProgress() {}
        fun hideProgress() {}
        fun showToast(message: String) {}
    }
}
