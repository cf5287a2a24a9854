/*
 * Defines the two sides of loading one cancellation's detail: the presenter calls the API, and the
 * view receives either the response or a message to show as a toast.
 */
package com.solroren.lm.wmsmobile.ui.cancellation

import com.solroren.lm.wmsmobile.data.model.Cancellation
import com.solroren.lm.wmsmobile.data.model_response.cancellation.CancellationDetailResponse

interface CancellationContract {
    interface View{
        fun showToast(message: String)
        fun fetchDetailResponse(response: CancellationDetailResponse)
    }

    interface Presenter{
        fun apiDetail(model: Cancellation)
        fun onDestroy()
    }
}
