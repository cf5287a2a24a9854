package com.solroren.lm.wmsmobile.ui.businesstrip.list

/**
 * Rejected tab. The approver's list is asked with a bare 0, as RequestDetailActivity pages it.
 */
class BusinessTripListRejectedFragment : BusinessTripListFragment() {
    override val detailTab = "rejected"
    override fun indexStatus(): Any = if (isApproval) 0 else listOf(0)
}
