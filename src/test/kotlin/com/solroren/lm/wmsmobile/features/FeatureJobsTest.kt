/*
 * Exercises the app's small feature screens under Robolectric against a stub backend whose rows
 * the tests read and edit through server.store(). Each test seeds or changes store rows, signs in
 * or enters from the landing screen, opens an activity and then polls with waitUntil until the
 * asynchronous load shows in the views. Rows are read through the Rows helpers, and tests check
 * both what the screen shows and what the server recorded. When a screen starts another activity,
 * the test takes the started intent from the shadow and opens it itself; results from filter
 * screens are passed back with receiveResult. Store edits come before the screen that loads them
 * is opened, so the first load already sees them.
 */
package com.solroren.lm.wmsmobile.features

import android.content.Context
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.solroren.lm.wmsmobile.R
import com.github.sundeepk.compactcalendarview.CompactCalendarView
import com.solroren.lm.wmsmobile.features.Rows.count
import com.solroren.lm.wmsmobile.features.Rows.tapRow
import com.solroren.lm.wmsmobile.features.Rows.row
import com.solroren.lm.wmsmobile.features.Rows.text
import com.solroren.lm.wmsmobile.features.Rows.texts
import com.solroren.lm.wmsmobile.ui.announcement.AnnouncementActivity
import com.solroren.lm.wmsmobile.ui.approval.ApprovalActivity
import com.solroren.lm.wmsmobile.ui.blog.BlogActivity
import com.solroren.lm.wmsmobile.ui.blog.BlogDetailActivity
import com.solroren.lm.wmsmobile.ui.calendar.CalendarActivity
import com.solroren.lm.wmsmobile.ui.team.TeamActivity
import com.solroren.lm.wmsmobile.ui.team.TeamAttendanceActivity
import com.solroren.lm.wmsmobile.ui.team.TeamLeaveActivity
import com.solroren.lm.wmsmobile.ui.team.TeamProfileActivity
import com.solroren.lm.wmsmobile.ui.workshift.WorkShiftActivity
import com.solroren.lm.wmsmobile.ui.RecordSummaryActivity
import com.solroren.lm.wmsmobile.attendance.Device
import androidx.viewpager2.widget.ViewPager2
import android.app.Activity
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import com.solroren.lm.wmsmobile.ui.companydocument.CompanyDocumentActivity
import com.solroren.lm.wmsmobile.ui.goal.GoalActivity
import com.solroren.lm.wmsmobile.ui.goal.GoalDetailActivity
import com.solroren.lm.wmsmobile.ui.leave.LeaveActivity
import com.solroren.lm.wmsmobile.ui.visit.VisitDetailActivity
import com.solroren.lm.wmsmobile.ui.visit.VisitRequestActivity
import com.solroren.lm.wmsmobile.ui.visit.list.VisitRequestExpiredFragment
import com.solroren.lm.wmsmobile.ui.visit.list.VisitRequestPendingFragment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** One test per job of the small feature screens, each against the stub backend. */
class FeatureJobsTest : FeaturesTestBase() {

    /**
     * Looks the list up by id again on each call, so a caller always reads the view the activity
     * holds now.
     */
    private fun list(activity: AppCompatActivity, id: Int) = activity.findViewById<RecyclerView>(id)

    @Test
    fun announcementsArePagedAndOpenInThePager() {
        // Signs in before opening, since the screen's requests need a signed-in account.
        signIn()
        val screen = open(AnnouncementActivity::class.java)
        // The list fills asynchronously, so the page-size assertion can only run once at least one
        // row has arrived.
        waitUntil { count(list(screen, R.id.rv_announcement)) > 0 }

        // ten a page, newest first
        assertEquals(10, count(list(screen, R.id.rv_announcement)))
        // The row's text is captured before the click because it joins several fields; the dialog
        // title must then be a substring of it.
        val first = text(row(list(screen, R.id.rv_announcement), 0))
        row(list(screen, R.id.rv_announcement), 0).performClick()
        // Polls the newest dialog, which may not exist yet; the null-safe chain keeps the check
        // false until a dialog with a non-empty title is showing.
        waitUntil {
            val title = ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvAnnTitle)?.text?.toString()
            !title.isNullOrEmpty() && first.contains(title)
        }
    }

    @Test
    fun aRefusedAnnouncementListClosesTheLoadingDialog() {
        signIn()
        // the account is deactivated after signing in: the server refuses with its own response code
        server.store().user(101).addProperty("active", false)
        open(AnnouncementActivity::class.java)
        // Taken straight after opening, while the request is still pending; the test passes only
        // once this same dialog stops showing after the refusal.
        val loading = ShadowDialog.getLatestDialog()
        waitUntil { !loading.isShowing }
    }

    @Test
    fun theBlogListsACategoryAndTheDetailIsLogged() {
        signIn()
        val blog = open(BlogActivity::class.java)
        waitUntil { count(list(blog, R.id.rv_blog_list)) > 0 }
        // The seed data gives three blog categories, each shown as one chip row.
        assertEquals(3, count(list(blog, R.id.rv_blog_category)))
        // Every listed post mentions the same category, so the list is filtered to one category
        // rather than showing all posts.
        assertTrue(texts(list(blog, R.id.rv_blog_list)).all { it.contains("Wellbeing") })

        // Opens the detail directly with an Int blogId extra instead of clicking through the list.
        val detail = open(BlogDetailActivity::class.java, android.content.Intent(app, BlogDetailActivity::class.java).putExtra("blogId", 1))
        waitUntil { detail.findViewById<TextView>(R.id.blog_detail_title).text.toString() == "Wellbeing tip 1" }
        // The open is logged by a separate request, so the test waits for the log row instead of
        // checking it straight away.
        waitUntil { server.store().list("blog_logs").isNotEmpty() }
        // single() also fails if the one open wrote more than one log row; open_by must be the
        // account that signIn uses, which the other tests edit as user 101.
        val log = server.store().list("blog_logs").single()
        assertEquals(1L, log.get("blog_id").asLong)
        assertEquals(101L, log.get("open_by").asLong)
    }

    @Test
    fun aCompanyDocumentDownloadsWithTheServersBytes() {
        signIn()
        val screen = open(CompanyDocumentActivity::class.java)
        waitUntil { count(list(screen, R.id.rv_companydocument)) > 0 }

        // Picks the first row whose text mentions .txt, so the download is a single file and not a
        // folder.
        val position = texts(list(screen, R.id.rv_companydocument)).indexOfFirst { it.contains(".txt") }
        val name = row(list(screen, R.id.rv_companydocument), position).findViewById<TextView>(R.id.tvFilename).text.toString()
        row(list(screen, R.id.rv_companydocument), position).findViewById<View>(R.id.wrapper_file).performClick()
        // The expected target is the app's external Documents directory, then a WMS folder, then
        // the file name shown in the row.
        val file = File(File(screen.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS"), name)
        // The file counts as downloaded once it has any bytes.
        waitUntil { file.length() > 0 }
        // Looks up the store record with the same file name and checks that the file it names is
        // held by the server.
        val stored = server.store().first("company_documents") { it.get("file_name").asString == name }
        assertTrue(server.store().file(stored.get("file").asString) != null)
    }

    @Test
    fun aGoalOpensItsDetailWithTargets() {
        signIn()
        val goals = open(GoalActivity::class.java)
        waitUntil { count(list(goals, R.id.rv_goals)) > 0 }
        // The row index is found by title because the list order is not fixed by this test.
        val position = texts(list(goals, R.id.rv_goals)).indexOfFirst { it.contains("Close the books faster") }
        // a private goal of others is not listed
        assertFalse(texts(list(goals, R.id.rv_goals)).joinToString().contains("Hire five engineers"))

        // The click goes to the goal_list_root view inside the row.
        row(list(goals, R.id.rv_goals), position).findViewById<View>(R.id.goal_list_root).performClick()
        // Robolectric only records started activities and does not launch them, so the test reads
        // the intent and opens it itself on the next lines.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(GoalDetailActivity::class.java.name, intent.component!!.className)
        assertEquals("goal-1", intent.getStringExtra("goalId"))
        val detail = open(GoalDetailActivity::class.java, intent)
        waitUntil { detail.findViewById<TextView>(R.id.goal_title).text.toString() == "Close the books faster" }
        waitUntil { count(detail.findViewById(R.id.targets_rv)) > 0 }
    }

    /** Goal 1's activities tab, opened after an increase of [value] was logged; gives the newest change as shown. */
    private fun newestActivityShownFor(value: String): String {
        // The value is inserted into the JSON unquoted, so callers must pass valid JSON number
        // text; the INCREASE change is what should make the app show a leading plus.
        server.store().insert("goal_timelines", json("""{"id": "tl-9", "goal_id": "goal-1", "target_id": "target-1",
            "changes": "INCREASE", "value": $value, "note": "", "target_first_history": 0, "created_by": 101,
            "created_at": "2025-03-01T08:00:00Z"}"""))
        // Signs in after the insert so the detail's first load already includes the new timeline
        // entry.
        signIn()
        val detail = open(GoalDetailActivity::class.java, android.content.Intent(app, GoalDetailActivity::class.java).putExtra("goalId", "goal-1"))
        detail.findViewById<View>(R.id.goal_activities_tab).performClick()
        // Four rows means goal 1's existing entries plus this one; row 0 is read as the newest
        // change.
        waitUntil { count(list(detail, R.id.activities_rv)) == 4 }
        return text(row(list(detail, R.id.activities_rv), 0).findViewById<View>(R.id.timeline_value))
    }

    @Test
    fun aGoalsActivitiesShowALargeChangeInGroupedDigits() {
        // 15000000 is grouped by thousands and given a plus sign for an increase, so it should
        // read +15,000,000.
        val value = newestActivityShownFor("15000000")
        assertTrue(value, value.contains("+15,000,000"))
    }

    @Test
    fun aNewGoalWithOnlyItsOwnerShowsTheOwner() {
        // The goal has one owner and an empty members list, and no start or end date.
        server.store().insert("goals", json("""{"id": "goal-9", "cus_id": 1, "title": "Tidy the archive", "description": "",
            "color": "#1E88E5", "type": "PUBLIC", "start_date": null, "end_date": null, "owners": [101], "members": [],
            "created_by": 101, "created_at": "2025-03-01T08:00:00Z", "updated_at": "2025-03-01T08:00:00Z"}"""))
        signIn()
        val goals = open(GoalActivity::class.java)
        waitUntil { texts(list(goals, R.id.rv_goals)).any { it.contains("Tidy the archive") } }
        val position = texts(list(goals, R.id.rv_goals)).indexOfFirst { it.contains("Tidy the archive") }
        val goalRow = row(list(goals, R.id.rv_goals), position)
        // An owner alone is enough for the member list to show, both in the list row and on the
        // detail screen.
        assertEquals(View.VISIBLE, goalRow.findViewById<View>(R.id.goal_member_rv).visibility)
        assertEquals(View.GONE, goalRow.findViewById<View>(R.id.goal_no_member).visibility)

        goalRow.findViewById<View>(R.id.goal_list_root).performClick()
        // Opens the detail from the intent the row click started, not from a hand-built intent.
        val detail = open(GoalDetailActivity::class.java, shadowOf(app).nextStartedActivity)
        waitUntil { detail.findViewById<TextView>(R.id.goal_title).text.toString() == "Tidy the archive" }
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.goal_member_rv).visibility)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.goal_no_member).visibility)
    }

    @Test
    fun theApprovalHubShowsTheWaitingCountsAndOpensTheModule() {
        // a deleted leave still names Budi as its waiting approver; the hub doesn't count it
        server.store().insert("leaves", server.store().get("leaves", 3).deepCopy().apply { remove("id"); addProperty("status", "N") })
        // Signs in through the landing screen with another account's credentials and returns that
        // landing activity.
        val page = landing("budi@solroren.example", "Budi#2024")
        page.findViewById<View>(R.id.button_approval).performClick()
        // The hub is started from the landing page, so its intent is taken from that activity's
        // shadow.
        val intent = shadowOf(page).nextStartedActivity
        val hub = open(ApprovalActivity::class.java, intent)
        // The leave-total wrapper becomes visible only after the counts arrive.
        waitUntil { hub.findViewById<View>(R.id.wrapper_leave_total).visibility == View.VISIBLE }

        // Two leaves name this approver, but the copy with status N is left out, so the total is
        // 1.
        assertEquals("1", hub.findViewById<TextView>(R.id.leave_total).text.toString())
        // The same count is also stored in the PREFS_APPROVAL shared preferences under
        // total_leave.
        assertEquals(1, hub.getSharedPreferences("PREFS_APPROVAL", Context.MODE_PRIVATE).getInt("total_leave", 0))
        hub.findViewById<View>(R.id.leave_approval).performClick()
        val leave = shadowOf(hub).nextStartedActivity
        assertEquals(LeaveActivity::class.java.name, leave.component!!.className)
        // IS_APPROVAL tells LeaveActivity to open in approval mode instead of showing the user's
        // own leaves.
        assertTrue(leave.getBooleanExtra("IS_APPROVAL", false))
    }

    @Test
    fun visitRequestsAreSortedIntoTabsAndOpenTheirDetail() {
        signIn()
        val screen = open(VisitRequestActivity::class.java)
        // Finds the tab's fragment by class on each call because tab fragments are attached
        // lazily; first and requireView throw if the fragment or its view does not exist yet.
        fun tab(cls: Class<*>) = screen.supportFragmentManager.fragments.first { cls.isInstance(it) }.requireView()
            .findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { count(tab(VisitRequestPendingFragment::class.java)) > 0 }
        val pending = texts(tab(VisitRequestPendingFragment::class.java))
        // The joined text is the failure message, so a failing run shows what the tab held.
        assertTrue(pending.joinToString(), pending.joinToString().contains("Quarterly stock count"))
        assertFalse(pending.joinToString(), pending.joinToString().contains("Audit support"))

        val position = pending.indexOfFirst { it.contains("Quarterly stock count") }
        row(tab(VisitRequestPendingFragment::class.java), position).performClick()
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(VisitDetailActivity::class.java.name, intent.component!!.className)
        // The visit id goes through the intent as the String "1", not a number.
        assertEquals("1", intent.getStringExtra("visit_id"))

        // Tab index 2 holds the expired fragment; selecting it creates that fragment so tab() can
        // find it.
        screen.findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.select()
        waitUntil { count(tab(VisitRequestExpiredFragment::class.java)) > 0 }
        // Mapping to booleans checks two things at once: the expired tab has exactly one row, and
        // that row is the expired visit.
        assertEquals(listOf(true), texts(tab(VisitRequestExpiredFragment::class.java)).map { it.contains("Audit support") })
    }

    @Test
    fun aVisitsDetailShowsTheRequest() {
        signIn()
        val detail = open(VisitDetailActivity::class.java, android.content.Intent(app, VisitDetailActivity::class.java)
            .putExtra("visit_id", "1").putExtra("visit_status", "pending"))
        waitUntil { detail.findViewById<TextView>(R.id.tvVisitTitle).text.toString() == "Quarterly stock count" }
        assertEquals("Count the stock with the branch supervisor.", detail.findViewById<TextView>(R.id.tvWorkInstruction).text.toString())
    }

    /**
     * Converts a date to midnight in the system zone, the Date form the calendar's getEvents is
     * queried with below.
     */
    private fun day(date: LocalDate): Date = Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant())

    /**
     * Finds a tab's fragment by class and returns one of its views typed as the caller asks; the
     * cast is not checked.
     */
    private fun <T : View> tabView(team: TeamActivity, cls: Class<*>, id: Int): T =
        team.supportFragmentManager.fragments.first { cls.isInstance(it) }.requireView().findViewById(id)

    @Test
    fun theTeamShowsTheDaysAttendanceTheMonthsLeavesAndTheProfiles() {
        val today = LocalDate.now()
        // Adds a clock-in for today at 08:30 for account 102, with a location and remark that the
        // detail card must show.
        server.store().insert("attendance", json("""{"account_id": 102, "cus_id": 1, "datetime": "$today 08:30:00",
            "category": "CLOCK_IN", "location": "Head Office Jakarta", "remark": "Early start", "image": "", "attachments": [],
            "in_area": "Y", "timezone": "GMT+7"}"""))
        // Inserts one approved, one-day leave for today for each pair of account and leave type.
        for ((account, type) in listOf(103 to 1, 102 to 2)) {
            server.store().insert("leaves", json("""{"cus_id": 1, "account_id": $account, "leave_type_id": $type,
                "start_date": "$today", "end_date": "$today", "days": 1, "index_status": 3, "approvers": []}"""))
        }
        // Opens the team screen with the intent fromLanding builds.
        val team = open(TeamActivity::class.java, fromLanding(9))

        // Attendance: one row a member of the customer for today, Budi's with his clock-in
        val attendance = tabView<RecyclerView>(team, TeamAttendanceActivity::class.java, R.id.rvTeam)
        // Three rows, one for each member of the customer, whether or not they clocked in.
        waitUntil { count(attendance) == 3 }
        val rows = texts(attendance)
        val budi = rows.indexOfFirst { it.contains("Budi Santoso") }
        // The time shown is taken from the clock-in's datetime field.
        assertTrue(rows.joinToString(), rows[budi].contains("08:30"))
        tapRow(attendance, budi)
        // Tapping the member opens a dialog whose list has one card for the one clock-in.
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.recyclerView)?.let { count(it) } == 1 }
        val card = row(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView), 0)
        assertTrue(text(card), text(card).contains("Head Office Jakarta") && text(card).contains("Early start"))
        // Dismissed so that later getLatestDialog calls do not find this dialog again.
        ShadowDialog.getLatestDialog().dismiss()

        // Leave: the approved leaves of the month, one dot on today; the filter keeps a department
        team.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        val leaves = tabView<RecyclerView>(team, TeamLeaveActivity::class.java, R.id.rvTeamLeave)
        waitUntil { count(leaves) == 2 }
        val calendar = tabView<CompactCalendarView>(team, TeamLeaveActivity::class.java, R.id.compactcalendar_view)
        // Both leaves fall on today, so today's date carries two calendar events.
        assertEquals(2, calendar.getEvents(day(today)).size)
        team.findViewById<View>(R.id.tvTextSortFilter).performClick()
        // The filter is started for a result, so the test keeps the request so it can send the
        // result back.
        val request = shadowOf(team).nextStartedActivityForResult
        // The filter class is known only by name from the intent, so it is loaded by reflection
        // and cast to Activity.
        val filter = @Suppress("UNCHECKED_CAST") open(Class.forName(request.intent.component!!.className) as Class<Activity>, request.intent)
        val departments = filter.findViewById<RecyclerView>(R.id.rvType)
        val hr = texts(departments).indexOfFirst { it.contains("Human Resources") }
        // Ticks the department's checkbox; Apply then finishes the filter with the choice in its
        // result intent.
        row(departments, hr).findViewById<View>(R.id.cbType).performClick()
        filter.findViewById<View>(R.id.btnApply).performClick()
        // Robolectric does not pass results back on its own, so the filter's result code and
        // intent are given to the team screen by hand.
        shadowOf(team).receiveResult(request.intent, shadowOf(filter).resultCode, shadowOf(filter).resultIntent)
        // Only the leave from the chosen department remains.
        waitUntil { count(leaves) == 1 }
        assertTrue(texts(leaves).single().contains("Citra Lestari"))

        // Profile: the active members; a row opens the pager on that member
        team.findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.select()
        val profiles = tabView<RecyclerView>(team, TeamProfileActivity::class.java, R.id.rvTeamProfile)
        waitUntil { count(profiles) == 3 }
        // The expected profiles are the active users sorted by name.
        val active = server.store().where("users") { it.get("active").asBoolean }.map { it.get("name").asString }.sorted()
        // Maps each row to the active name it contains; first throws if a row contains none, and
        // the list comparison checks the order.
        assertEquals(active, texts(profiles).map { t -> active.first { t.contains(it) } })
        // Taps the second profile, index 1, so the pager should open on page 1.
        tapRow(profiles, 1)
        val dialog = ShadowDialog.getLatestDialog()
        val pager = dialog.findViewById<ViewPager2>(R.id.vp_profile)
        assertEquals(3, pager.adapter!!.itemCount)
        assertEquals(1, pager.currentItem)
        // the dialog is laid out as a display does, and the page shows the member
        dialog.window!!.decorView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        dialog.window!!.decorView.layout(0, 0, 1080, 1920)
        // Child 0 of a ViewPager2 is its inner RecyclerView; the view holder for position 1 exists
        // only after the layout above.
        val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(active[1], page.findViewById<TextView>(R.id.tv_name).text.toString())
    }

    @Test
    fun workShiftsListTheMonthAndFilterByShift() {
        val today = LocalDate.now()
        // Puts a shift-2 day on the 2nd of this month for account 101.
        val changed = today.withDayOfMonth(2)
        server.store().insert("work_shifts", json("""{"account_id": 101, "cus_id": 1, "date": "$changed", "shift_id": 2}"""))
        val screen = open(WorkShiftActivity::class.java, fromLanding(7))
        val list = screen.findViewById<RecyclerView>(R.id.rv_work_shift)

        // Rina's regular shift on weekdays, the middle shift on the changed day
        val month = (1..today.lengthOfMonth()).map { today.withDayOfMonth(it) }
        // Counts the weekdays plus the changed day; for example, in a month with 22 weekdays whose
        // 2nd is a Saturday, 23 rows are expected, while a weekday 2nd keeps 22 because it
        // replaces that day's regular shift.
        val expected = month.count { it == changed || (it.dayOfWeek != DayOfWeek.SATURDAY && it.dayOfWeek != DayOfWeek.SUNDAY) }
        waitUntil { count(list) == expected }
        // Exactly one row mentions MID; mapping each match to "MID" compares only the count.
        assertEquals(listOf("MID"), texts(list).filter { it.contains("MID") }.map { "MID" })
        // Only the changed day carries an event on the calendar.
        assertEquals(1, screen.findViewById<CompactCalendarView>(R.id.compactcalendar_view).getEvents(day(changed)).size)

        // the filter lists the customer's shifts; choosing the middle one keeps its day
        screen.findViewById<View>(R.id.inSortFilter).performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        val filter = @Suppress("UNCHECKED_CAST") open(Class.forName(request.intent.component!!.className) as Class<Activity>, request.intent)
        val shifts = filter.findViewById<RecyclerView>(R.id.rvType)
        // The filter lists as many shifts as the store holds for the customer.
        assertEquals(server.store().list("shifts").size, count(shifts))
        val mid = texts(shifts).indexOfFirst { it.contains("(MID)") }
        // The middle shift's row shows its hours.
        assertTrue(texts(shifts)[mid].contains("10:00 - 19:00"))
        row(shifts, mid).findViewById<View>(R.id.cbType).performClick()
        filter.findViewById<View>(R.id.btnApply).performClick()
        shadowOf(screen).receiveResult(request.intent, shadowOf(filter).resultCode, shadowOf(filter).resultIntent)
        waitUntil { count(list) == 1 }
        assertTrue(text(row(list, 0)).contains("MID"))
        // With a filter active, the reset-all control is shown.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvTextResetAll).visibility)
    }

    @Test
    fun theCalendarShowsTheMonthsEventsByChip() {
        val today = LocalDate.now()
        // Gives the given day of the current month, so the seeded events always fall in the month
        // shown.
        fun on(d: Int) = today.withDayOfMonth(d)
        server.store().insert("events", json("""{"cus_id": 1, "event_type": "holiday", "event_name": "Founders Day", "event_date": "${on(10)}"}"""))
        server.store().insert("events", json("""{"cus_id": 1, "event_type": "public_leave", "event_name": "Company Retreat", "event_date": "${on(11)}"}"""))
        server.store().insert("leaves", json("""{"cus_id": 1, "account_id": 102, "leave_type_id": 1, "start_date": "${on(12)}",
            "end_date": "${on(12)}", "days": 1, "index_status": 3, "approvers": []}"""))
        // Sets a birthday on the 13th of this month; the year does not matter, and the month is
        // padded to two digits, so March gives 03.
        server.store().user(103).addProperty("birth_date", "1983-${"%02d".format(today.monthValue)}-13")
        val screen = open(CalendarActivity::class.java, fromLanding(8))
        val events = screen.findViewById<RecyclerView>(R.id.rv_events)
        val chips = screen.findViewById<RecyclerView>(R.id.rv_category)
        // Chips come in this order; the texts are trimmed because the row text may carry padding.
        assertEquals(listOf("Public Holiday", "Public Leave", "Birthday", "Leave"), texts(chips).map { it.trim() })

        // Public Holiday is chosen first; each chip lists only its kind of event
        waitUntil { texts(events).any { it.contains("Founders Day") } }
        // The holiday on the 10th puts one event on that calendar day.
        assertEquals(1, screen.findViewById<CompactCalendarView>(R.id.compactcalendar_view).getEvents(day(on(10))).size)
        // labels and mine are parallel lists indexed by chip: the label each row should show and
        // the event the chip should list.
        val labels = listOf("PUBLIC HOLIDAY", "PUBLIC LEAVE", "BIRTHDAY", "ANNUAL LEAVE")
        val mine = listOf("Founders Day", "Company Retreat", "Citra Lestari's Birthday", "Budi Santoso")
        for (chip in 0..3) {
            // Chip 0 is already selected when the screen opens, so only chips 1 to 3 are clicked.
            if (chip > 0) row(chips, chip).findViewById<View>(R.id.rootItemHorizontal).performClick()
            waitUntil { texts(events).any { it.contains(mine[chip]) } }
            assertTrue(texts(events).first { it.contains(mine[chip]) }.contains(labels[chip]))
            // Only the first three labels are compared, so for the leave chip all three non-leave
            // labels must be absent, and for chip 0 the public leave and birthday labels.
            val others = labels.take(3).filterIndexed { i, _ -> i != chip }
            assertTrue(texts(events).joinToString(), texts(events).none { row -> others.any { row.contains(it) } })
        }
    }

    @Test
    fun aMonthThatFailsToLoadDoesNotLeaveTheCalendarLoading() {
        val screen = open(CalendarActivity::class.java, fromLanding(8))
        val loading = screen.findViewById<View>(R.id.load_events)
        // Waits for the first month's load to finish before the connection is cut.
        waitUntil { loading.visibility == View.GONE }
        // the connection drops, and the user goes on to the next month
        System.setProperty("wms.backend", "http://127.0.0.1:1")
        // Moving to the next month starts a new load that cannot connect.
        screen.findViewById<View>(R.id.right_calendar).performClick()
        // The snackbar's text view appears once the error is reported.
        waitUntil { screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        // The loading view must still be hidden after the failed load.
        assertEquals(View.GONE, loading.visibility)
    }

    @Test
    fun aCheckInWithinTheVisitsRadiusTakesAPhotoAndIsRecordedForTheVisit() {
        signIn()
        // the visit's site is the Bandung branch (radius 200 m): the device stands 11 m away
        Device.placeAt(-6.9218, 107.6072)
        val detail = open(VisitDetailActivity::class.java, android.content.Intent(app, VisitDetailActivity::class.java)
            .putExtra("visit_id", "1").putExtra("visit_status", "pending"))
        // The no-check-in view shows once the visit's check-ins have loaded and there are none.
        waitUntil { detail.findViewById<View>(R.id.rv_visit_no_atd).visibility == View.VISIBLE }
        waitUntil { detail.findViewById<TextView>(R.id.tvVisitTitle).text.toString() == "Quarterly stock count" }

        detail.findViewById<View>(R.id.buttonCheckin).performClick()
        // Answers the photo request the check-in started; after that the detail starts the summary
        // screen.
        Device.takePhoto(detail, startedBy(detail)!!)
        val intent = startedBy(detail)!!
        assertEquals(RecordSummaryActivity::class.java.name, intent.component!!.className)
        // Y marks the check-in as inside the site's radius.
        assertEquals("Y", intent.getStringExtra("inArea"))
        assertEquals("Bandung Branch", intent.getStringExtra("siteName"))
        val summary = open(RecordSummaryActivity::class.java, intent)
        type(summary, R.id.etRemark, "Stock counted")
        summary.findViewById<View>(R.id.buttonSubmit).performClick()
        // Waits for the dialog whose text is the record-successful string, so the record has been
        // accepted by then.
        waitUntil { latestDialogOrNull()?.let { dialogText(it) } == summary.getString(R.string.record_successful) }
        // Finds the record by its remark and requires exactly one; it must be linked to visit 1,
        // marked in area and carry a stored photo with bytes.
        val record = server.store().list("attendance").single { it.get("remark")?.asString == "Stock counted" }
        assertEquals("1", record.get("visit_id").asString)
        assertEquals("Y", record.get("in_area").asString)
        assertTrue(server.store().file(record.get("image").asString)!!.bytes.isNotEmpty())

        // Confirming the dialog finishes the summary with RESULT_OK.
        latestDialog().findViewById<View>(R.id.btn_yes).performClick()
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(summary).resultCode)
        // The result is passed back by hand so the detail reloads its check-ins and now lists one.
        shadowOf(detail).receiveResult(intent, shadowOf(summary).resultCode, shadowOf(summary).resultIntent)
        waitUntil { count(detail.findViewById(R.id.rv_visit_atd)) == 1 }
    }

    /** Runs the main looper for about a second, for answers that may still come. */
    private fun settle() = repeat(20) {
        // Twenty rounds of 50 ms: the sleep gives background work time to post its answer, and
        // idle runs what has been posted to the main looper.
        Thread.sleep(50)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    // ---- company documents: the list's paging and a refused list ----

    @Test
    fun scrollingOnAtTheEndOfTheDocumentsAddsTheNextPageOnce() {
        signIn()
        val screen = open(CompanyDocumentActivity::class.java)
        val list = list(screen, R.id.rv_companydocument)
        // The first page holds ten documents.
        waitUntil { count(list) == 10 }
        // Scrolling past the end requests the next page; settle then lets any repeated request
        // answer too.
        bounceAtTheEnd(list)
        waitUntil { count(list) > 10 }
        settle()
        // The two pages together must list every stored document, and the distinct check fails if
        // a page was added twice.
        assertEquals(server.store().list("company_documents").size, count(list))
        val rows = texts(list)
        assertEquals(rows.distinct(), rows)
    }

    @Test
    fun aFolderTappedTwiceAndLeftBeforeItsZipCameDownloadsNothing() {
        signIn()
        // Built through a controller instead of open so the test can destroy the activity itself.
        val controller = org.robolectric.Robolectric.buildActivity(CompanyDocumentActivity::class.java).setup()
        val list = list(controller.get(), R.id.rv_companydocument)
        waitUntil { count(list) == 10 }
        val position = texts(list).indexOfFirst { it.contains("HR forms") }
        // Taps the folder twice, starting two zip requests.
        repeat(2) { row(list, position).findViewById<View>(R.id.wrapper_file).performClick() }
        // Destroyed before either zip arrives; settle then lets late answers come in.
        controller.destroy()
        settle()
        // controller.get() still returns the destroyed instance, whose external files directory
        // the test checks.
        val dir = File(controller.get().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
        // listFiles returns null if the directory was never made, so orEmpty treats that case as
        // no zip.
        assertFalse(dir.listFiles().orEmpty().any { it.name.endsWith(".zip") })
    }

    @Test
    fun aRefusedDocumentListClosesTheLoadingDialogAndSaysWhy() {
        signIn()
        // the account has meanwhile been moved to another customer, so the server refuses the list
        server.store().user(101).addProperty("cus_id", 2)
        val screen = open(CompanyDocumentActivity::class.java)
        // Searches all the window's text for the server's refusal message.
        waitUntil { text(screen.window.decorView).contains("Forbidden") }
        // No loading dialog, recognised by its progressBar, may still be showing.
        assertFalse(ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(R.id.progressBar) != null })
    }

    @Test
    fun aMonthLeftBeforeItCameAddsNoRowsToTheMonthShown() {
        val today = LocalDate.now()
        val screen = open(WorkShiftActivity::class.java, fromLanding(7))
        val list = screen.findViewById<RecyclerView>(R.id.rv_work_shift)
        // Only weekdays, since no shift change is seeded in this test.
        val expected = (1..today.lengthOfMonth()).map { today.withDayOfMonth(it) }
            .count { it.dayOfWeek != DayOfWeek.SATURDAY && it.dayOfWeek != DayOfWeek.SUNDAY }
        waitUntil { count(list) == expected }

        // the user goes on to the next month and back before the next month's shifts have come
        screen.findViewById<View>(R.id.right_calendar).performClick()
        screen.findViewById<View>(R.id.left_calendar).performClick()
        // Waits for at least the month's rows; settle lets a late answer for the next month
        // arrive, and the exact count fails if it added rows to this month.
        waitUntil { count(list) >= expected }
        settle()
        assertEquals(expected, count(list))
    }

    // ---- visit requests: the tabs' paging and the detail screen ----

    @Test
    fun scrollingOnAtTheEndOfTheVisitTabsAddsTheNextPageOnce() {
        // the user's pending visit and expired one get 19 more each
        fun visit(title: String, end: String) = server.store().insert("visit_requests", json("""{"cus_id": 1, "account_id": 101,
            "requester_id": 102, "title": "$title", "work_instruction": "", "location_id": 2, "start_date": "2024-01-02",
            "end_date": "$end", "created_at": "2023-12-20 09:00:00", "index_status": 1}"""))
        // With the one visit already in each tab, 19 more make 20 rows, two full pages of ten.
        for (i in 1..19) visit("Pending visit $i", "2099-12-31")
        for (i in 1..19) visit("Expired visit $i", "2024-01-05")
        signIn()
        val screen = open(VisitRequestActivity::class.java)
        fun tab(cls: Class<*>) = screen.supportFragmentManager.fragments.first { cls.isInstance(it) }.requireView()
            .findViewById<RecyclerView>(R.id.recyclerView)
        // Expects one page of ten, scrolls to the end once, then exactly twenty distinct rows once
        // late answers have had time to arrive.
        fun scrollTwiceToTheEnd(list: RecyclerView) {
            waitUntil { count(list) == 10 }
            settle()
            bounceAtTheEnd(list)
            waitUntil { count(list) > 10 }
            settle()
            assertEquals(20, count(list))
            val rows = texts(list)
            assertEquals(rows.distinct(), rows)
        }
        scrollTwiceToTheEnd(tab(VisitRequestPendingFragment::class.java))
        // Selecting tab 2 creates the expired fragment before its list is looked up.
        screen.findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.select()
        scrollTwiceToTheEnd(tab(VisitRequestExpiredFragment::class.java))
    }

    @Test
    fun aVisitsDetailOpenedWithoutAVisitCloses() {
        // Opens the detail with no visit extras; the test passes if setup and destroy throw
        // nothing.
        org.robolectric.Robolectric.buildActivity(VisitDetailActivity::class.java).setup().destroy()
    }

    @Test
    fun aVisitsDetailWithoutAConnectionLeavesTheLoadingOfItsCheckIns() {
        signIn()
        // Points wms.backend at a port where nothing listens before the detail opens, so its
        // requests fail to connect.
        System.setProperty("wms.backend", "http://127.0.0.1:1")
        val detail = open(VisitDetailActivity::class.java, android.content.Intent(app, VisitDetailActivity::class.java)
            .putExtra("visit_id", "1").putExtra("visit_status", "pending"))
        // The check-ins' loading view must be hidden even when the request fails.
        waitUntil { detail.findViewById<View>(R.id.rv_visit_loading).visibility == View.GONE }
    }

    @Test
    fun aTargetPastTheIntRangeShowsItsAmounts() {
        server.store().first("goal_targets") { it.get("id").asString == "target-1" }.apply {
            // 10,000,000,000 exceeds the Int maximum of 2,147,483,647, and the current value is
            // also past it, with a fraction.
            addProperty("target", 10_000_000_000L)
            addProperty("current", 2_500_000_000.5)
        }
        signIn()
        val detail = open(GoalDetailActivity::class.java, android.content.Intent(app, GoalDetailActivity::class.java).putExtra("goalId", "goal-1"))
        waitUntil { count(list(detail, R.id.targets_rv)) > 0 }
        val target = texts(list(detail, R.id.targets_rv)).first { it.contains("Closing days") }
        // Both amounts must be shown whole, grouped by thousands, with the fraction kept.
        assertTrue(target, target.contains("2,500,000,000.5") && target.contains("10,000,000,000"))
    }

    @Test
    fun aGoalsActivitiesShowAChangePastTheIntRangeWithItsFraction() {
        // 2500000000.5 is past the Int range; it should show as +2,500,000,000.5 with its
        // fraction.
        val value = newestActivityShownFor("2500000000.5")
        assertTrue(value, value.contains("+2,500,000,000.5"))
    }

    @Test
    fun theTeamsProfilesPastTheFirstTenAreListedAndOfferedToTheFilter() {
        // eight more active members: Rina Wijaya is the eleventh by name
        for (i in 1..8) server.store().insert("users", json("""{"account_id": ${200 + i}, "cus_id": 1, "name": "Member $i",
            "active": true, "department_id": 1, "approver_ids": []}"""))
        val team = open(TeamActivity::class.java, fromLanding(9))
        team.findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.select()
        val profiles = tabView<RecyclerView>(team, TeamProfileActivity::class.java, R.id.rvTeamProfile)
        // Three active members from the seed plus eight gives eleven, more than one page of ten.
        waitUntil { count(profiles) == 11 }
        // Index 10 is the eleventh profile by name, which the list shows only after loading its
        // second page.
        assertTrue(texts(profiles)[10].contains("Rina Wijaya"))
        team.findViewById<View>(R.id.tvTextSortFilter).performClick()
        // The filter receives the employee names as a string-list extra; the eleventh member must
        // be among them.
        val employees = shadowOf(team).nextStartedActivityForResult.intent.getStringArrayListExtra("arg_type_names_emp")!!
        waitUntil { employees.contains("Rina Wijaya") }
    }
}
