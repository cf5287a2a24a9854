package com.solroren.lm.wmsmobile.ui.businesstrip.list

/**
 * Pending tab: the requester's open trips (pending, partly approved, sent back for revision) with
 * the add button, or the trips waiting for this approver.
 */
class BusinessTripListWaitingFragment : BusinessTripListFragment() {
    override val detailTab = "waiting"
    override val canAdd = true
    override fun indexStatus(): Any = if (isApproval) listOf(2) else listOf(1, 2, 4)
}
