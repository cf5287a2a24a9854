/*
 * Robolectric tests drive the landing activity against a backend seeded through server.store(),
 * then check views, started intents, toasts, dialogs and the rows the server stored. tiles and tap
 * read and click grid tiles through the GridView adapter. row forces a RecyclerView layout so that
 * its view holders exist. findSatisfaction and ShadowDialogs find the last showing dialog by a
 * view id inside it. Every test opens its page first and calls waitUntil before it reads anything
 * that arrives later.
 */
package com.solroren.lm.wmsmobile.start

import com.solroren.lm.wmsmobile.BackendTestBase
import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.JsonObject
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Feature
import com.solroren.lm.wmsmobile.ui.LandingPageActivity
import com.solroren.lm.wmsmobile.ui.PersonalDetailActivity
import com.solroren.lm.wmsmobile.ui.approval.ApprovalActivity
import com.solroren.lm.wmsmobile.ui.attendance.AttendanceRecordActivity
import com.solroren.lm.wmsmobile.ui.attendancerecord.RecordTimeActivity
import com.solroren.lm.wmsmobile.ui.calendar.CalendarActivity
import com.solroren.lm.wmsmobile.ui.chat.ChatActivity
import com.solroren.lm.wmsmobile.ui.leave.LeaveActivity
import com.solroren.lm.wmsmobile.ui.login.LoginActivity
import com.solroren.lm.wmsmobile.ui.task.TaskProjectActivity
import com.solroren.lm.wmsmobile.ui.task.TaskSummaryActivity
import com.solroren.lm.wmsmobile.utilities.PrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

/** The landing page: its load, its tiles and cards, the bottom navigation, the rating and the device check. */
class LandingPageTest : BackendTestBase() {

    /**
     * Reads the items from the grid's adapter instead of its child views, so the result does not
     * depend on the grid having been laid out; each item is cast to Feature.
     */
    private fun tiles(page: LandingPageActivity, grid: Int): List<Feature> {
        val adapter = page.findViewById<GridView>(grid).adapter
        return (0 until adapter.count).map { adapter.getItem(it) as Feature }
    }

    /**
     * The name must match a tile's featName, because indexOfFirst gives -1 when none does; the
     * click goes to a new item view that the adapter builds for that position.
     */
    private fun tap(page: LandingPageActivity, grid: Int, name: String) {
        val view = page.findViewById<GridView>(grid)
        val position = tiles(page, grid).indexOfFirst { it.featName == name }
        view.adapter.getView(position, null, view).performClick()
    }

    /** Lays a list out at a phone's size and returns the row at a position. */
    private fun row(list: RecyclerView, position: Int): View {
        // Measuring and laying out at exactly 1080 by 2000 pixels binds the visible view holders;
        // without it findViewHolderForAdapterPosition can return null and the !! throws, and only
        // positions that fit in that height get a holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 2000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun theLandingPageLoadsTheProfileAndOpensARequestScreen() {
        // The event is dated today as an ISO string and is stored for cus_id 1 before the page
        // opens, so it is already on the server when the page loads.
        server.store().insert("events", JsonObject().apply {
            addProperty("cus_id", 1)
            addProperty("event_type", "holiday")
            addProperty("event_type_name", "Public Holiday")
            addProperty("event_name", "Office Closed")
            addProperty("event_date", LocalDate.now().toString())
        })
        val page = landing()

        assertEquals("Hi, Rina Wijaya!", page.findViewById<TextView>(R.id.name_tv).text.toString())
        assertEquals(View.GONE, page.findViewById<View>(R.id.relativeDisabled).visibility)
        // the request grid shows the modules the server's menu access allows, in the app's order
        val request = tiles(page, R.id.grid_request).map { it.featNum }
        assertTrue(request.isNotEmpty())
        // sortedBy is stable, so the list equals its sorted copy only when the tiles already
        // follow the order of the listed numbers, and a number missing from the list maps to -1
        // and must come first; for example, [2, 0] maps to [3, 0], sorts to [0, 2], and the check
        // fails.
        assertEquals(request.sortedBy { listOf(0, 1, 16, 2, 3, 17, 5, 12).indexOf(it) }, request)
        assertTrue(tiles(page, R.id.grid_information).any { it.featName == page.getString(R.string.blog) })
        // the calendar card's first day names today's event
        val days = page.findViewById<ViewPager2>(R.id.calendar_view_pager).getChildAt(0) as RecyclerView
        // The pager's first child is its inner RecyclerView; the test polls until its adapter
        // holds seven days before it reads any row.
        waitUntil { days.adapter?.itemCount == 7 }
        val today = row(days, 0).findViewById<RecyclerView>(R.id.rv_calendar_event_list)
        // The inner event list is laid out through row() as well, once for each event position,
        // before its text is read.
        val names = (0 until today.adapter!!.itemCount).map { row(today, it).findViewById<TextView>(R.id.tv_calendar_event).text.toString() }
        // The names are passed as the failure message, so a failing run shows which events did
        // arrive.
        assertTrue(names.toString(), "Office Closed" in names)

        tap(page, R.id.grid_request, page.getString(R.string.leave))
        // nextStartedActivity takes the oldest started intent off the shadow's queue and removes
        // it, so each click is checked against its own intent.
        val leave = shadowOf(page).nextStartedActivity
        assertEquals(LeaveActivity::class.java.name, leave.component!!.className)
        // The default is true, so this passes only when the extra is present and false.
        assertFalse(leave.getBooleanExtra("IS_APPROVAL", true))
    }

    @Test
    fun eachCardOpensItsScreen() {
        val page = landing()
        val expected = mapOf(
            R.id.card_personal_detail to PersonalDetailActivity::class.java,
            R.id.card_attendance_summary to AttendanceRecordActivity::class.java,
            R.id.button_approval to ApprovalActivity::class.java,
            R.id.card_clock_info to RecordTimeActivity::class.java,
            R.id.all_due_soon to TaskSummaryActivity::class.java,
            R.id.all_calendar_event to CalendarActivity::class.java)
        // If a click starts nothing, nextStartedActivity returns null and the !! on component
        // throws, which fails the test on that card.
        for ((id, screen) in expected) {
            page.findViewById<View>(id).performClick()
            assertEquals(screen.name, shadowOf(page).nextStartedActivity.component!!.className)
        }
        // "all due soon" opens the task summary and keeps the landing page
        assertFalse(page.isFinishing)
    }

    @Test
    fun theBottomNavigationOpensProfileTaskAndChat() {
        val page = landing()
        val nav = page.findViewById<BottomNavigationView>(R.id.landing_navigation)
        val expected = mapOf(
            R.id.nav_profile to PersonalDetailActivity::class.java,
            R.id.nav_task to TaskProjectActivity::class.java,
            R.id.nav_chat to ChatActivity::class.java)
        for ((item, screen) in expected) {
            // Setting selectedItemId runs the same selection listener that a tap runs, so each
            // item must start its own screen.
            nav.selectedItemId = item
            assertEquals(screen.name, shadowOf(page).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun theSatisfactionRatingNeedsAStarAndIsStored() {
        val page = landing()
        // The rating dialog appears some time after the page opens, so the test waits for it
        // before clicking.
        waitUntil { findSatisfaction() != null }
        val dialog = findSatisfaction()!!
        // Submitting before any star is chosen must show the toast and store no rating.
        dialog.findViewById<View>(R.id.satisfaction_submit_btn).performClick()
        assertEquals("Please rate your experience first.", ShadowToast.getTextOfLatestToast())
        assertTrue(ratings().isEmpty())

        dialog.findViewById<View>(R.id.satisfaction_star_4).performClick()
        // Spaces around the remark check that it is stored trimmed, as "Handy".
        dialog.findViewById<android.widget.EditText>(R.id.satisfaction_remark).setText("  Handy  ")
        dialog.findViewById<View>(R.id.satisfaction_submit_btn).performClick()
        waitUntil { ratings().isNotEmpty() }

        // single() fails if the submit stored more than one row.
        val rating = ratings().single()
        assertEquals(4L, rating.get("score").asLong)
        assertEquals("Handy", rating.get("remark").asString)
        assertEquals(1L, rating.get("status").asLong)
        assertFalse(page.isFinishing)
    }

    @Test
    fun aDeviceTheServerDoesNotKnowIsLoggedOut() {
        val intent = logIn(RINA, RINA_PASSWORD)
        // After logIn has bound this device, the server's device_id is changed to another value,
        // so the landing page opens on a device the server no longer holds.
        server.store().user(101).addProperty("device_id", "another-phone")
        connectivity()
        val page = open(LandingPageActivity::class.java, intent)
        waitUntil { ShadowDialogs.deactivated() != null }

        ShadowDialogs.deactivated()!!.findViewById<View>(R.id.btn_logout).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        // Logging out from the dialog must clear the logged flag as well as open the login screen.
        assertFalse(PrefsHelper(app).logged)
    }

    @Test
    fun aUserWithoutAWorkShiftIsToldSoAndStaysLoggedIn() {
        val intent = logIn(RINA, RINA_PASSWORD)
        server.store().user(101).remove("shift_id")
        connectivity()
        val page = open(LandingPageActivity::class.java, intent)
        waitUntil { latestDialogOrNull()?.let { "work shift" in dialogText(it) } == true }
        // Idling the main looper runs the tasks still queued, so a deactivation dialog or a finish
        // that would come after the shift message can happen before the checks that assert neither
        // did.
        shadowOf(android.os.Looper.getMainLooper()).idle()

        assertEquals(null, ShadowDialogs.deactivated())
        assertTrue(PrefsHelper(app).logged)
        assertFalse(page.isFinishing)
    }

    /** Rina's ratings (the seed holds another account's). */
    private fun ratings() = server.store().list("satisfaction_ratings").filter { it.get("account_id").asLong == 101L }

    /**
     * Takes the last dialog that is still showing and contains the submit button, so dialogs shown
     * earlier or already dismissed do not match.
     */
    private fun findSatisfaction() = org.robolectric.shadows.ShadowDialog.getShownDialogs()
        .lastOrNull { it.isShowing && it.findViewById<View>(R.id.satisfaction_submit_btn) != null }

    /**
     * Same lookup keyed by the logout button; it returns null while no such dialog shows, which
     * tests use both to wait for it and to assert it never came.
     */
    private object ShadowDialogs {
        fun deactivated() = org.robolectric.shadows.ShadowDialog.getShownDialogs()
            .lastOrNull { it.isShowing && it.findViewById<View>(R.id.btn_logout) != null }
    }
}
