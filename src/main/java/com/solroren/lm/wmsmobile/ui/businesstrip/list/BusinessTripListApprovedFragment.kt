package com.solroren.lm.wmsmobile.ui.businesstrip.list

/** Approved tab: the requester's approved trips, or those this approver approved. */
class BusinessTripListApprovedFragment : BusinessTripListFragment() {
    override val detailTab = "approved"
    override fun indexStatus(): Any = listOf(3)
}
