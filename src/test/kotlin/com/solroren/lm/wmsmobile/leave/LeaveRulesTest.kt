/*
 * Tests the rules the leave screens enforce against the test server. These are: rejecting and
 * revising need a remark, an approver sees only the leaves waiting on their own turn, only a
 * waiting own leave can be edited, the add form refuses empty input, and the lists load ten rows a
 * page. The helpers log in and open the leave screen, read an approver entry straight from the
 * store, or add copies of a seeded leave so that paging has rows to load.
 */
package com.solroren.lm.wmsmobile.leave

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.leave.LeaveActivity
import com.solroren.lm.wmsmobile.overtime.nextPageAddedOnce
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveListApprovedFragment
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveListRejectedFragment
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveListWaitingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** The rules the leave jobs rest on: remarks, required fields, whose turn it is, editable statuses, paging. */
class LeaveRulesTest : LeaveTestBase() {

    /**
     * Logs in and opens the leave screen in approver or requester mode; the caller does the
     * waiting for rows.
     */
    private fun leaves(email: String, password: String, approval: Boolean): LeaveActivity {
        logIn(email, password)
        connectivity()
        return open(LeaveActivity::class.java, Intent(app, LeaveActivity::class.java).putExtra("IS_APPROVAL", approval))
    }

    /**
     * The entry at that position in the leave's approvers array, read from the store as it is now.
     */
    private fun approver(id: Long, index: Int) =
        server.store().get("leaves", id).getAsJsonArray("approvers")[index].asJsonObject

    @Test
    fun rejectingAndRevisingNeedARemark() {
        val screen = leaves("budi@solroren.example", "Budi#2024", true)
        val waiting = list(tab(screen, LeaveListWaitingFragment::class.java))
        waitUntil { count(waiting) == 1 }

        aMomentLater()
        // Revise with an empty remark only raises a toast; btn_no then closes the dialog.
        row(waiting, 0).findViewById<View>(R.id.reviseButton).performClick()
        val revise = dialogWith(R.id.remark_revise)
        revise.findViewById<View>(R.id.btn_yes).performClick()
        assertEquals("Remark can't be empty", ShadowToast.getTextOfLatestToast())
        revise.findViewById<View>(R.id.btn_no).performClick()

        aMomentLater()
        row(waiting, 0).findViewById<View>(R.id.rejectButton).performClick()
        val reject = dialogWith(R.id.remark_reject)
        reject.findViewById<View>(R.id.btn_yes).performClick()
        assertEquals("Remark can't be empty", ShadowToast.getTextOfLatestToast())
        // The refused reject sent nothing: the first approver's status is still 2.
        assertEquals(2L, approver(3, 0).get("status").asLong)

        reject.findViewById<EditText>(R.id.remark_reject).setText("Team is short that week")
        reject.findViewById<View>(R.id.btn_yes).performClick()
        // With a remark the reject goes through: the status becomes 0, the remark is stored as
        // approved_note, and the leave drops out of this pending list.
        waitUntil { approver(3, 0).get("status").asLong == 0L }
        assertEquals("Team is short that week", approver(3, 0).get("approved_note").asString)
        waitUntil { count(waiting) == 0 }
    }

    @Test
    fun anApproverOnlySeesTheLeavesWhoseTurnIsTheirs() {
        val screen = leaves("citra@solroren.example", "Citra#2024", true)
        val waiting = list(tab(screen, LeaveListWaitingFragment::class.java))
        // Both tab fragments can be looked up before showTab because the pager keeps the shown tab
        // and its neighbour.
        val approved = list(tab(screen, LeaveListApprovedFragment::class.java))
        // Citra approved Rina's February leave; the December one waits for Budi first
        showTab(screen, 1)
        waitUntil { count(approved) == 1 }
        // The pending list stays empty, and its no-data notice shows.
        assertEquals(0, count(waiting))
        assertEquals(View.VISIBLE, tab(screen, LeaveListWaitingFragment::class.java).requireView().findViewById<View>(R.id.tvNoData).visibility)
    }

    @Test
    fun onlyAWaitingOwnLeaveCanBeEditedAndAnEmptyFormIsRefused() {
        val screen = leaves(RINA, RINA_PASSWORD, false)
        val waitingTab = tab(screen, LeaveListWaitingFragment::class.java)
        val waiting = list(waitingTab)
        val approved = list(tab(screen, LeaveListApprovedFragment::class.java))
        waitUntil { count(waiting) == 1 }
        showTab(screen, 1)
        waitUntil { count(approved) == 1 }
        showTab(screen, 0)
        // isShown is true only when the view and all its ancestors are visible, so a hidden row
        // button fails it.
        assertTrue(row(waiting, 0).findViewById<View>(R.id.editBtn).isShown)
        assertFalse(row(approved, 0).findViewById<View>(R.id.editBtn).isShown)

        waitingTab.requireView().findViewById<View>(R.id.rl_add_leave).performClick()
        val form = dialogWith(R.id.dialog_rl_add_leave)
        // Waiting for the leave types keeps the submit tap from landing before the form is ready.
        waitUntil { form.findViewById<android.widget.Spinner>(R.id.spinnerLeaveType).adapter.count > 1 }
        form.findViewById<View>(R.id.dialog_rl_add_leave).performClick()
        // An empty submit flags the description field and shows the leave-type error icon; the
        // store still holds only the three seeded leaves.
        assertEquals(app.getString(R.string.description_is_required), form.findViewById<EditText>(R.id.etDescription).error.toString())
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.iv_error_type).visibility)
        assertEquals(3, server.store().list("leaves").size)
    }

    /** Eleven more leaves like the seeded one [id], numbered in their description and token. */
    private fun elevenMoreLike(id: Long, description: String, token: String) {
        // The copies take ids 10 to 20 and tokens ending -0 to -10; with the seed, that gives
        // twelve leaves in the same tab.
        val seed = server.store().get("leaves", id)
        for (i in 0 until 11) {
            val copy = seed.deepCopy()
            copy.addProperty("id", 10 + i); copy.addProperty("description", "$description $i"); copy.addProperty("token", "$token-$i")
            server.store().insert("leaves", copy)
        }
    }

    @Test
    fun theListLoadsTenAtATimeAndTheNextPageAtTheBottom() {
        elevenMoreLike(3, "Trip", "page")
        val screen = leaves(RINA, RINA_PASSWORD, false)
        val waiting: RecyclerView = list(tab(screen, LeaveListWaitingFragment::class.java))
        // The first page holds ten of the twelve leaves.
        waitUntil { count(waiting) == 10 }
        // the bottom comes into view: the list asks for the next page
        row(waiting, 9)
        // Laying out row 9 brings the bottom into view, and the list then asks for the second
        // page, which holds the remaining two.
        waitUntil { count(waiting) == 12 }
    }

    @Test
    fun theRejectedTabAddsItsNextPageOnceThoughTheBottomIsReachedTwiceBeforeItArrives() {
        // Twelve rejected leaves: ten fill the first page, so a second page exists.
        elevenMoreLike(2, "Refused", "refused")
        val screen = leaves(RINA, RINA_PASSWORD, false)
        showTab(screen, 2)
        // The shared helper reaches the bottom twice before the second page arrives and checks
        // that its rows are added once.
        nextPageAddedOnce(tab(screen, LeaveListRejectedFragment::class.java))
    }
}
