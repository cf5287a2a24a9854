/*
 * Tests the leave screens against the test backend while logged in as RINA. They cover the own
 * list split into waiting, approved and rejected tabs, a leave's detail opened by its id, and the
 * per-type balance summary, including when the backend cannot be reached. Other tests create one
 * LeaveAdapter view holder and bind several leaves into it in turn, so each check sees only what
 * the last bind left on the row. The last test checks that a LeaveListPresenter whose onDestroy
 * has run passes no list result to its view. A second, open presenter's answer is used as the sign
 * that the backend has replied.
 */
package com.solroren.lm.wmsmobile.leave

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Leave
import com.solroren.lm.wmsmobile.data.model.LeaveApprover
import com.solroren.lm.wmsmobile.data.model_payload.LeaveListPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.Approvers
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveData
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveListType
import com.solroren.lm.wmsmobile.ui.leave.LeaveActivity
import com.solroren.lm.wmsmobile.ui.leave.LeaveDetailActivity
import com.solroren.lm.wmsmobile.ui.leave.LeaveSummaryActivity
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveAdapter
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveContract
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveListPresenter
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveListApprovedFragment
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveListRejectedFragment
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveListWaitingFragment
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The leave screens that show what is stored: the own list, the detail by id, the balances. */
class LeaveViewJobsTest : LeaveTestBase() {

    /**
     * Returns the shown text of the TextView with the given id as a plain String, so it can be
     * compared with assertEquals.
     */
    private fun textOf(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun ownLeavesAreListedInThePendingApprovedAndRejectedTabs() {
        logIn(RINA, RINA_PASSWORD)
        connectivity()
        // With IS_APPROVAL set to false the screen lists the logged-in user's own leaves, as the
        // three descriptions asserted below show.
        val screen = open(LeaveActivity::class.java, Intent(app, LeaveActivity::class.java).putExtra("IS_APPROVAL", false))
        val waiting = list(tab(screen, LeaveListWaitingFragment::class.java))
        val approved = list(tab(screen, LeaveListApprovedFragment::class.java))
        val rejected = list(tab(screen, LeaveListRejectedFragment::class.java))
        waitUntil { count(waiting) == 1 }
        // Each later tab is made current before its count is awaited, so its list is checked only
        // after it has been shown.
        showTab(screen, 1)
        waitUntil { count(approved) == 1 }
        showTab(screen, 2)
        waitUntil { count(rejected) == 1 }

        assertEquals("Year-end holiday", text(row(waiting, 0), R.id.tvDescription))
        assertEquals("Family visit", text(row(approved, 0), R.id.tvDescription))
        assertEquals("Moving house", text(row(rejected, 0), R.id.tvDescription))
        // After connectivity() above, the relativeDisabled view is expected to stay hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.relativeDisabled).visibility)
        assertEquals("Leave", textOf(screen, R.id.tvTitleBar))
    }

    @Test
    fun aLeaveOpenedByItsIdShowsItsDetail() {
        logIn(RINA, RINA_PASSWORD)
        // The id goes as the String extra "leaveId". Leave "3" is the one with the description
        // Year-end holiday, the same one that leave() below builds.
        val detail = open(LeaveDetailActivity::class.java, Intent(app, LeaveDetailActivity::class.java).putExtra("leaveId", "3"))
        waitUntil { textOf(detail, R.id.detail_tvDescription) == "Year-end holiday" }
    }

    @Test
    fun theSummaryShowsEachTypesBalance() {
        logIn(RINA, RINA_PASSWORD)
        val summary = open(LeaveSummaryActivity::class.java)
        val rows = summary.findViewById<RecyclerView>(R.id.rv_leave_type)
        // Four rows are expected for Rina, one per leave type; the first one is Annual Leave.
        waitUntil { count(rows) == 4 }
        val annual = row(rows, 0)
        assertEquals("Annual Leave", text(annual, R.id.tv_leave_type))
        val entitled = text(annual, R.id.tv_leave_entitle).toDouble()
        val taken = text(annual, R.id.tv_leave_taken).toDouble()
        // The delta is 0.0, so the balance must equal entitled minus taken exactly: entitled 12
        // and taken 3 must show 9.
        assertEquals(entitled - taken, text(annual, R.id.tv_leave_balance).toDouble(), 0.0)
    }

    @Test
    fun theSummaryStopsLoadingWhenTheServerCannotBeReached() {
        logIn(RINA, RINA_PASSWORD)
        // the network is gone after signing in
        System.setProperty("wms.backend", "http://127.0.0.1:1")
        val summary = open(LeaveSummaryActivity::class.java)
        waitUntil { summary.findViewById<View>(R.id.loadProgress).visibility == View.GONE }
        // On failure the list must stay empty and the progress view must be hidden.
        assertEquals(0, count(summary.findViewById(R.id.rv_leave_type)))
    }

    /** A leave as the lists hold it, of the status, with the approvers given. */
    private fun leave(status: Int, approval: Boolean, vararg approvers: LeaveApprover) = Leave("3", 101, "Rina Wijaya", "3",
        "Year-end holiday", approvers.toList(), "2025-11-20 16:20:00", "Annual Leave", 1, 1, "Mon, 29 Dec 2025 - Wed, 31 Dec 2025",
        "Mon, 29 Dec 2025", "Wed, 31 Dec 2025", "seed-leave-3", status, "Y", 0, 0, "", "", false, approval, false)

    /** One row bound to each leave in turn, as a scrolled list reuses its rows. */
    private fun rowBoundInTurn(vararg leaves: Leave): View {
        val adapter = LeaveAdapter(leaves.toMutableList())
        // One holder is made with the view type of position 0, and every position is bound into
        // it. Anything an earlier bind set stays on the row unless binding the later leave sets it
        // again.
        val holder = adapter.onCreateViewHolder(android.widget.FrameLayout(app), adapter.getItemViewType(0))
        leaves.indices.forEach { adapter.onBindViewHolder(holder, it) }
        return holder.itemView
    }

    @Test
    fun anApprovalRowOfALeaveWithoutApproversIsShown() {
        // An approval row (approval true) with an empty approver list must still bind, showing "-"
        // as the first approver's date.
        val row = rowBoundInTurn(leave(1, true))
        assertEquals("-", text(row, R.id.tvApproveDateApprover1))
    }

    @Test
    fun aReusedRowShowsTheStatusOfItsNewLeave() {
        // A status-4 leave is bound first, then a status-0 leave. The row must end up with the
        // rejected label and with the more menu and the reject note hidden, even though the first
        // bind may have set them.
        val row = rowBoundInTurn(leave(4, false), leave(0, false))
        assertEquals(app.getString(R.string.tab_rejected), text(row, R.id.statusName))
        assertEquals(View.GONE, row.findViewById<View>(R.id.moreContainer).visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.noteReject).visibility)
    }

    @Test
    fun aReusedApprovalRowOfALeaveTheUserApprovedHasNoAnswerButtons() {
        // Account 102 is Budi, the only approver of both leaves. In the first leave he has no date
        // and status 2; in the second he has a date and status 3. After the rebind his answer
        // buttons must be gone.
        PrefsHelperB.setAccountId("102")
        val row = rowBoundInTurn(leave(1, true, LeaveApprover("Budi", 102, "", 2, "")),
            leave(1, true, LeaveApprover("Budi", 102, "2025-11-21 09:00:00", 3, "")))
        assertEquals(View.GONE, row.findViewById<View>(R.id.approvalContainer).visibility)
    }

    private class Lists : LeaveContract.MyView {
        /**
         * Holds only the status string passed to each successful list callback, so an empty list
         * means the view heard nothing.
         */
        val heard = mutableListOf<String>()
        override fun onFetchSuccessList(datas: List<LeaveData>, approvers: List<Approvers>?, type: List<LeaveListType>?, status: String) {
            heard.add(status)
        }
    }

    @Test
    fun aClosedListHearsNothingOfTheLoadsItStarted() {
        logIn(RINA, RINA_PASSWORD)
        // The token and cusId are read after logIn, so the payload carries the session that call
        // stored.
        val payload = LeaveListPayload(PrefsHelperB.token, PrefsHelperB.cusId, listOf("1", "2", "4"), 10, 0, "id", "DESC", null)
        val closed = Lists()
        // Both loads are started and onDestroy runs at once, before either answer can come back.
        LeaveListPresenter(closed).apply { apiListWaiting(payload, "cleared"); apiListApproved(payload, "cleared"); onDestroy() }
        val open = Lists()
        LeaveListPresenter(open).apiListWaiting(payload, "cleared")
        // The open presenter's answer shows that the backend has replied. aMomentLater then gives
        // any late callback to the closed presenter time to arrive before the check.
        waitUntil { open.heard.isNotEmpty() }
        aMomentLater()
        assertEquals(listOf<String>(), closed.heard)
    }
}
