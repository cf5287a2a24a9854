/*
 * Splits the approval screen into a view that receives TotalData and loading signals, and a
 * presenter that takes token requests.
 */
package com.solroren.lm.wmsmobile.ui.approval

import com.solroren.lm.wmsmobile.data.model_response.approval.TotalData

interface ApprovalContract {
    interface View {
        fun updateView(data: TotalData)

        fun onLoading()

        fun doneLoading()
    }

    interface Presenter {
        fun apiTotalRequest(token: String?)

        fun onDestroy()
    }
}
