/*
 * Drives the feature screens through Robolectric against the backend set up by the base class, and
 * checks what each filter screen sends back and how the lists react to it. A test either signs in
 * or seeds the backend store, opens a screen, then reads its rows through the Rows helpers.
 * Because lists load asynchronously, it waits with waitUntil. A filter screen is never started for
 * real: the test takes the started-for-result intent from the caller's shadow, builds the filter
 * activity from it, taps Apply and hands the filter's result back with receiveResult. Many checks
 * rest on the arg_is_filter extra.
 */
package com.solroren.lm.wmsmobile.features

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.attendance.Device
import com.solroren.lm.wmsmobile.features.Rows.count
import com.solroren.lm.wmsmobile.features.Rows.row
import com.solroren.lm.wmsmobile.features.Rows.texts
import com.solroren.lm.wmsmobile.ui.team.TeamActivity
import com.solroren.lm.wmsmobile.ui.team.TeamAttendanceActivity
import com.solroren.lm.wmsmobile.ui.team.TeamLeaveFilterActivity
import com.solroren.lm.wmsmobile.features.Rows.pick
import com.solroren.lm.wmsmobile.features.Rows.text
import com.solroren.lm.wmsmobile.ui.team.TeamProfileFilterActivity
import com.solroren.lm.wmsmobile.ui.visit.VisitRequestActivity
import com.solroren.lm.wmsmobile.ui.visit.list.VisitRequestExpiredFragment
import com.solroren.lm.wmsmobile.ui.visit.list.VisitRequestFilterActivity
import com.solroren.lm.wmsmobile.ui.companydocument.CompanyDocumentActivity
import com.solroren.lm.wmsmobile.ui.team.TeamAttendanceFilterActivity
import android.os.Environment
import java.io.File
import java.time.LocalDate
import com.solroren.lm.wmsmobile.ui.visit.VisitDetailActivity
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The rules the small feature jobs rest on: filters and what they send back. */
class FeatureRulesTest : FeaturesTestBase() {

    @Test
    fun theExpiredVisitTabAppliesTheChosenDates() {
        signIn()
        val screen = open(VisitRequestActivity::class.java)
        // The expired tab's fragment is already attached before its tab is selected, so its view
        // can be taken here; first throws if no such fragment exists.
        val expired = screen.supportFragmentManager.fragments.first { it is VisitRequestExpiredFragment }.requireView()
        val list = expired.findViewById<RecyclerView>(R.id.recyclerView)
        // Selects the third tab, index 2; the !! fails the test outright if the tab layout has
        // fewer tabs.
        screen.findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.select()
        waitUntil { count(list) > 0 }
        assertTrue(texts(list).joinToString().contains("Audit support"))

        // the filter screen as the tab opens it; today is the preselected day of its range picker
        expired.findViewById<View>(R.id.inSortFilter).performClick()
        // This consumes the start the screen recorded, and its intent carries the screen's current
        // filter extras into the filter activity.
        val request = shadowOf(screen).nextStartedActivityForResult
        val filter = Robolectric.buildActivity(VisitRequestFilterActivity::class.java, request.intent).setup().get()
        filter.findViewById<View>(R.id.etStartDate).performClick()
        // Confirming without moving the picker keeps its preselected day, so the start date
        // becomes today.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.picker_choose).performClick()
        filter.findViewById<View>(R.id.btnApply).performClick()
        val result = shadowOf(filter).resultIntent
        // The date comes back as yyyy-MM-dd, the same form LocalDate.toString produces.
        assertEquals(LocalDate.now().toString(), result.getStringExtra("arg_date_start"))

        // Replaying the same request intent lets the shadow match the original request code, so
        // the fragment's result handling runs.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, result)
        // the visit of January 2024 does not start today
        waitUntil { count(list) == 0 }
    }

    @Test
    fun aTeamFilterAppliedWithNothingChosenIsNoFilter() {
        // One type exists but none is checked, and both cache lists are empty, so Apply has
        // nothing chosen to send.
        val profile = Robolectric.buildActivity(TeamProfileFilterActivity::class.java, Intent(app, TeamProfileFilterActivity::class.java)
            .putExtra("arg_is_filter", false)
            .putExtra("arg_type_names", arrayListOf("Finance"))
            .putExtra("arg_type_ids", arrayListOf("1"))
            .putStringArrayListExtra("arg_type_cache_names", arrayListOf())
            .putStringArrayListExtra("arg_type_cache_names_emp", arrayListOf())).setup().get()
        profile.findViewById<View>(R.id.btnApply).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(profile).resultCode)
        // The default is true, so a result with no flag at all fails the assertion instead of
        // passing.
        assertFalse(shadowOf(profile).resultIntent.getBooleanExtra("arg_is_filter", true))

        val leave = Robolectric.buildActivity(TeamLeaveFilterActivity::class.java, Intent(app, TeamLeaveFilterActivity::class.java)
            .putExtra("arg_is_filter", false)
            .putExtra("arg_date_start", "2025-03-05")).setup().get()
        leave.findViewById<View>(R.id.btnApply).performClick()
        assertFalse(shadowOf(leave).resultIntent.getBooleanExtra("arg_is_filter", true))
        // The start date given in the intent must come back unchanged even though no filter is
        // active.
        assertEquals("2025-03-05", shadowOf(leave).resultIntent.getStringExtra("arg_date_start"))
    }

    @Test
    fun aCompanyDocumentFolderDownloadsAsAZipOfItsFiles() {
        signIn()
        val screen = open(CompanyDocumentActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.rv_companydocument)
        waitUntil { count(list) > 0 }
        waitUntil { texts(list).any { it.contains(screen.getString(R.string.zip_file)) } }

        // Only the first zip row is used; indexOfFirst cannot return -1 here because the wait
        // above found such a row.
        val position = texts(list).indexOfFirst { it.contains(screen.getString(R.string.zip_file)) }
        // The click goes to the row's file wrapper, the view that starts the download, not to the
        // row itself.
        row(list, position).findViewById<View>(R.id.wrapper_file).performClick()
        val folder = File(screen.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
        // listFiles is null while the folder does not exist, so the == true check keeps waiting;
        // the length check skips a zip that was created but not yet written.
        waitUntil { folder.listFiles()?.any { it.name.endsWith(".zip") && it.length() > 0 } == true }
        val zip = folder.listFiles()!!.first { it.name.endsWith(".zip") }
        // use closes the archive after its entry names are read.
        val entries = ZipFile(zip).use { z -> z.entries().toList().map { it.name } }
        // The entry list is the failure message, so a failed check prints what the archive held.
        assertTrue(entries.toString(), entries.isNotEmpty())
    }

    /** A clock-in of the account at the head office, as attCheckin stores it. */
    private fun clockIn(account: Int, datetime: String) {
        // Writes the record straight into the backend store, skipping the app. The account number
        // and datetime are interpolated into the JSON, so datetime must already be in "yyyy-MM-dd
        // HH:mm:ss" form.
        server.store().insert("attendance", json("""{"account_id": $account, "cus_id": 1, "datetime": "$datetime",
            "category": "CLOCK_IN", "location": "Head Office Jakarta", "remark": "", "image": "", "attachments": []}"""))
    }

    /** The team's attendance tab list, once its three active members are listed. */
    private fun teamAttendance(team: TeamActivity): RecyclerView {
        // The class named TeamAttendanceActivity is matched among the fragments, so here it is a
        // fragment hosted by the team screen.
        val list = team.supportFragmentManager.fragments.first { it is TeamAttendanceActivity }.requireView()
            .findViewById<RecyclerView>(R.id.rvTeam)
        // Waiting for exactly three rows gives every later count a known starting point before a
        // filter narrows it.
        waitUntil { count(list) == 3 }
        return list
    }

    /** Opens the attendance filter from the sort/filter bar, makes the choices, applies them and hands the result back. */
    private fun filterTeamAttendance(team: TeamActivity, choose: (TeamAttendanceFilterActivity) -> Unit): TeamAttendanceFilterActivity {
        team.findViewById<View>(R.id.tvTextSortFilter).performClick()
        val request = shadowOf(team).nextStartedActivityForResult
        val filter = Robolectric.buildActivity(TeamAttendanceFilterActivity::class.java, request.intent).setup().get()
        choose(filter)
        filter.findViewById<View>(R.id.btnApply).performClick()
        // Forwards whatever result code the filter set, so a cancelled filter would reach the team
        // screen as cancelled.
        shadowOf(team).receiveResult(request.intent, shadowOf(filter).resultCode, shadowOf(filter).resultIntent)
        return filter
    }

    @Test
    fun theTeamAttendanceFilterSendsTheChosenDayAndKeepsTheLateMembers() {
        // a single-digit day: the server reads only yyyy-MM-dd
        val day = LocalDate.now().withDayOfMonth(5)
        // For example, with day 5 this clocks one member in at 08:45 and another at 09:50; set
        // against the shifts named below, only the first is late.
        clockIn(102, "$day 08:45:00")
        clockIn(103, "$day 09:50:00")
        // The team screen is opened with the intent that the landing page's tile 9 starts, so it
        // gets the same extras as in the app.
        val team = open(TeamActivity::class.java, fromLanding(9))
        val list = teamAttendance(team)

        val filter = filterTeamAttendance(team) {
            it.findViewById<View>(R.id.tvStartDate).performClick()
            // The day is reported through the calendar's own change listener, the path a real tap
            // on a date takes.
            pick(ShadowDialog.getLatestDialog().findViewById(R.id.calendarLeave), day)
            it.findViewById<View>(R.id.etTypeLate).performClick()
        }
        // For day 5 the extra must be zero-padded, for example "2025-03-05", matching
        // LocalDate.toString.
        assertEquals(day.toString(), shadowOf(filter).resultIntent.getStringExtra("arg_date_start"))

        // Budi (shift from 08:00) and Citra (from 10:00) clocked in that day: only Budi came late
        waitUntil { count(list) == 1 }
        assertTrue(text(row(list, 0)), text(row(list, 0)).contains("Budi Santoso"))
        // The reset-all control becomes visible once a filter is active on the team screen.
        assertEquals(View.VISIBLE, team.findViewById<View>(R.id.tvTextResetAll).visibility)
    }

    @Test
    fun aMemberWithoutARecordSaysSoInsteadOfOpeningTheDaysCards() {
        val today = LocalDate.now()
        // Only one member has a record today, so the No Record filter should drop that member
        // alone.
        clockIn(102, "$today 07:55:00")
        val team = open(TeamActivity::class.java, fromLanding(9))
        val list = teamAttendance(team)

        // the No Record filter keeps the members who have not clocked in
        filterTeamAttendance(team) { it.findViewById<View>(R.id.etTypeNoRecord).performClick() }
        // Three listed members minus the one who clocked in leaves two.
        waitUntil { count(list) == 2 }
        assertFalse(texts(list).joinToString().contains("Budi Santoso"))

        val rina = texts(list).indexOfFirst { it.contains("Rina Wijaya") }
        // The list reads clicks from touch events, so a down and an up are sent instead of calling
        // performClick.
        Rows.tapRow(list, rina)
        // java.sql.Date.valueOf turns the LocalDate into a Date, and the default-locale format
        // gives text such as "05 Mar 2025".
        val day = java.text.SimpleDateFormat("dd MMM yyyy").format(java.sql.Date.valueOf(today))
        assertEquals(team.getString(R.string.no_attendance_record) + " for Rina Wijaya on $day", dialogText())
    }

    @Test
    fun aVisitCheckInOutsideTheSitesRadiusIsRefused() {
        signIn()
        // the visit is at the Bandung branch; the device is at the Jakarta head office
        Device.placeAt(Device.OFFICE_LAT, Device.OFFICE_LNG)
        val detail = Robolectric.buildActivity(VisitDetailActivity::class.java, Intent(app, VisitDetailActivity::class.java)
            .putExtra("visit_id", "1").putExtra("visit_status", "pending")).setup().get()
        // The title appears only once the visit's details have loaded, so the check-in tap acts on
        // a loaded visit.
        waitUntil { detail.findViewById<android.widget.TextView>(R.id.tvVisitTitle).text.toString() == "Quarterly stock count" }
        detail.findViewById<View>(R.id.buttonCheckin).performClick()
        assertEquals("You are outside radius area", dialogText())
        // A refused check-in must not move on to another screen.
        assertEquals(null, shadowOf(detail).nextStartedActivity)
        // The ?. covers stored records that carry no visit_id at all.
        assertTrue(server.store().list("attendance").none { it.get("visit_id")?.asString == "1" })
    }

    /** Opens the filter screen of an applied filter whose choices the user has all unchecked, and taps Apply: the flag it returns. */
    private fun <T : Activity> appliedAsActiveWithNothingChosen(cls: Class<T>, dateStart: String? = null): Boolean {
        // The filter is marked as applied, but no choice extras are added, which stands for
        // choices that were all unchecked.
        val intent = Intent(app, cls).putExtra("arg_is_filter", true)
        if (dateStart != null) intent.putExtra("arg_date_start", dateStart)
        val filter = Robolectric.buildActivity(cls, intent).setup().get()
        filter.findViewById<View>(R.id.btnApply).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
        // The default is true, so only an explicit false counts as "no longer a filter".
        return shadowOf(filter).resultIntent.getBooleanExtra("arg_is_filter", true)
    }

    @Test
    fun aFilterWhoseChoicesWereAllClearedIsNoLongerAFilter() {
        // The work-shift filter needs no date; the leave filter below must also be given a start
        // date.
        assertFalse(appliedAsActiveWithNothingChosen(com.solroren.lm.wmsmobile.ui.workshift.WorkShiftFilterActivity::class.java))
        assertFalse(appliedAsActiveWithNothingChosen(TeamProfileFilterActivity::class.java))
        assertFalse(appliedAsActiveWithNothingChosen(TeamLeaveFilterActivity::class.java, "2025-03-05"))
        // the visit filter's dates cleared with its own close button
        val filter = Robolectric.buildActivity(VisitRequestFilterActivity::class.java, Intent(app, VisitRequestFilterActivity::class.java)
            .putExtra("arg_sorting_status", "DESC")
            .putExtra("arg_is_sorting", false)
            .putExtra("arg_is_filter", true)
            .putExtra("arg_date_start", "2025-03-03")
            .putExtra("arg_date_end", "2025-03-07")).setup().get()
        // The close button clears both dates set in the intent, leaving the filter with nothing
        // chosen.
        filter.findViewById<View>(R.id.ivCloseRedWrapper).performClick()
        filter.findViewById<View>(R.id.btnApply).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
        assertFalse(shadowOf(filter).resultIntent.getBooleanExtra("arg_is_filter", true))
    }
}
