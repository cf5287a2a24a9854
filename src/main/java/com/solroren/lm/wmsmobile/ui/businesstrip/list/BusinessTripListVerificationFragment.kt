package com.solroren.lm.wmsmobile.ui.businesstrip.list

/** Verification tab (requester only): approved trips whose verification is still open. */
class BusinessTripListVerificationFragment : BusinessTripListFragment() {
    override val detailTab = "approved"
    override val isWaitingVerification = true
    override fun indexStatus(): Any = listOf(3)
}
