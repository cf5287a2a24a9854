/*
 * Tests the sort and filter round trip on the requester's own pending list. The list opens the
 * filter activity, and because Robolectric does not pass that activity's result back, the test
 * delivers it to the list screen itself with receiveResult. The list then reloads in the new
 * order. The reset link on the list restores the default order, and it stays hidden when no filter
 * is active. Every assertion waits for the list's reload first.
 */
package com.solroren.lm.wmsmobile.leave

import android.app.Activity
import android.content.Intent
import android.view.View
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.leave.LeaveActivity
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveListWaitingFragment
import com.solroren.lm.wmsmobile.ui.leave.list.filter.LeaveListFilterActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Sorting the own list through the filter screen, and resetting it. */
class LeaveFilterJobTest : LeaveTestBase() {

    @Test
    fun theOldestFirstSortReordersTheListAndResetUndoesIt() {
        // A copy of seeded leave 3 with a new id, a single-day date and its own token gives the
        // list two rows to reorder.
        val second = server.store().get("leaves", 3).deepCopy()
        second.addProperty("id", 4); second.addProperty("start_date", "2026-01-12"); second.addProperty("end_date", "2026-01-12")
        second.addProperty("description", "Dentist"); second.addProperty("token", "seed-leave-4")
        server.store().insert("leaves", second)
        logIn(RINA, RINA_PASSWORD)
        connectivity()
        val screen = open(LeaveActivity::class.java, Intent(app, LeaveActivity::class.java).putExtra("IS_APPROVAL", false))
        val fragment = tab(screen, LeaveListWaitingFragment::class.java)
        val waiting = list(fragment)
        waitUntil { count(waiting) == 2 }
        // Before any sort, the copied leave is the first row.
        assertEquals("Dentist", text(row(waiting, 0), R.id.tvDescription))

        fragment.requireView().findViewById<View>(R.id.inSortFilter).performClick()
        val asked = startedBy(screen)!!
        assertEquals(LeaveListFilterActivity::class.java.name, asked.component!!.className)
        val filter = open(LeaveListFilterActivity::class.java, asked)
        filter.findViewById<View>(R.id.tvOldest).performClick()
        filter.findViewById<View>(R.id.btnApply).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
        // The filter screen only sets its result, so the same code and intent are handed to the
        // list screen's result callback here.
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, shadowOf(filter).resultIntent)

        // Oldest first puts the seeded leave on top, which reverses the two rows.
        waitUntil { count(waiting) == 2 && text(row(waiting, 0), R.id.tvDescription) == "Year-end holiday" }
        val reset = fragment.requireView().findViewById<View>(R.id.tvTextResetAll)
        // The reset link shows only while a sort or filter is applied, and tapping it brings back
        // the first order.
        assertEquals(View.VISIBLE, reset.visibility)
        reset.performClick()
        waitUntil { count(waiting) == 2 && text(row(waiting, 0), R.id.tvDescription) == "Dentist" }
    }

    @Test
    fun applyingTheFilterScreenAfterItsOwnResetLeavesTheListUnfiltered() {
        logIn(RINA, RINA_PASSWORD)
        connectivity()
        val screen = open(LeaveActivity::class.java, Intent(app, LeaveActivity::class.java).putExtra("IS_APPROVAL", false))
        val fragment = tab(screen, LeaveListWaitingFragment::class.java)
        waitUntil { count(list(fragment)) == 1 }
        // The filter screen is opened twice: the first time it is reset and returned, the second
        // time it is applied with nothing picked. The second result must not count as a filter.
        for (button in listOf(R.id.btnReset, R.id.btnApply)) {
            fragment.requireView().findViewById<View>(R.id.inSortFilter).performClick()
            val asked = startedBy(screen)!!
            val filter = open(LeaveListFilterActivity::class.java, asked)
            filter.findViewById<View>(button).performClick()
            shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, shadowOf(filter).resultIntent)
        }
        waitUntil { count(list(fragment)) == 1 }
        // With no filter active, the list keeps its one row and the reset link stays gone.
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.tvTextResetAll).visibility)
    }
}
