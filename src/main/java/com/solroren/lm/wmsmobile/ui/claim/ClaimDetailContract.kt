/*
 * Defines the calls between the claim detail screen and its presenter. Every member has an empty
 * default body, so an implementer overrides only the calls it needs.
 */
package com.solroren.lm.wmsmobile.ui.claim

import com.solroren.lm.wmsmobile.data.model.Claim
import com.solroren.lm.wmsmobile.data.model_response.RevisionResponse
import com.solroren.lm.wmsmobile.data.model_response.claim.ClaimDetailResponse

interface ClaimDetailContract {
    interface View {
        fun fetchDetailResponse(response: ClaimDetailResponse) {}
        fun fetchRevisionResponse(response: RevisionResponse) {}
        fun showToast(message: String) {}
    }

    interface Presenter {
        fun apiDetail(model: Claim?, claimId: String?){}
        fun apiDetailRevision(claimId: String?){}
        fun onDestroy(){}
    }
}
