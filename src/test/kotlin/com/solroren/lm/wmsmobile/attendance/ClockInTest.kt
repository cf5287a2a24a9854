/*
 * Drives clocking in against the stub server. clockScreen opens the landing page, waits for the
 * two stored offices, places the device and opens the clock screen from the clock card. checkIn
 * then presses check-in, answers the camera and returns the summary intent. Tests read that
 * intent's extras or open the summary to send it, then check the server store's attendance and
 * gps_violations lists. The device is placed before the clock screen is created, so Device's
 * pre-create callback gives the screen the fix.
 */
package com.solroren.lm.wmsmobile.attendance

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.RecordSummaryActivity
import com.solroren.lm.wmsmobile.ui.attendancerecord.RecordTimeActivity
import com.solroren.lm.wmsmobile.ui.offline.SqlDatabaseOpenHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 1 and 2: clocking in from the landing page's clock card, and the record summary that sends it. */
class ClockInTest : AttendanceTestBase() {

    /** Runs the main looper for a while (the offices load and the area check answer on it). */
    private fun settle(ms: Long = 1500) {
        // waitUntil's own deadline is a moment later than this one, but its last check can still
        // fall just short and time out. Either way the main looper has been idled for about ms, so
        // that AssertionError is swallowed.
        val end = System.currentTimeMillis() + ms
        try {
            waitUntil(ms) { System.currentTimeMillis() >= end }
        } catch (e: AssertionError) {
        }
    }

    /** Rina's landing page with her two offices stored (none kept when not [stored]), then the clock card's screen at the given place. */
    private fun clockScreen(lat: Double = Device.OFFICE_LAT, lng: Double = Device.OFFICE_LNG, mock: Boolean = false, stored: Boolean = true): RecordTimeActivity {
        val page = landing()
        // The landing page stores the offices asynchronously, so the count of two is awaited
        // first. Deleting them only after this keeps the load from refilling the table behind the
        // test.
        waitUntil { SqlDatabaseOpenHelper(app, null).getAllOffice()!!.count == 2 }
        if (!stored) SqlDatabaseOpenHelper(app, null).deleteAllOffice()
        Device.placeAt(lat, lng, mock)
        page.findViewById<View>(R.id.card_clock_info).performClick()
        val intent = shadowOf(page).nextStartedActivity
        assertEquals(RecordTimeActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(RecordTimeActivity::class.java, intent).setup().get()
        settle()
        return screen
    }

    /** Check-in at the place, the photo taken: the summary intent the clock screen starts. */
    private fun checkIn(screen: RecordTimeActivity): Intent {
        // The click starts the camera intent first: startedBy takes it and takePhoto answers it.
        // Only then does the screen start the summary, which the second startedBy takes off the
        // queue.
        screen.findViewById<View>(R.id.buttonCheckin).performClick()
        Device.takePhoto(screen, startedBy(screen)!!)
        val summary = startedBy(screen)!!
        assertEquals(RecordSummaryActivity::class.java.name, summary.component!!.className)
        return summary
    }

    @Test
    fun clockingInAtTheOfficeTakesAPhotoAndOpensTheSummary() {
        val summary = checkIn(clockScreen())

        assertEquals("Head Office Jakarta", summary.getStringExtra("siteName"))
        assertEquals("1", summary.getStringExtra("siteId"))
        assertEquals("Y", summary.getStringExtra("inArea"))
        // the photo is kept in the media store, and within an office the remark is optional
        assertTrue(summary.getStringExtra("imageURI")!!.startsWith("content://media/"))
        assertEquals(app.getString(R.string.optional), summary.getStringExtra("remarkStatus"))
        assertNotEquals("", summary.getStringExtra("serverTime"))
        // The default is true, so a missing offline extra fails this check instead of passing it.
        assertEquals(false, summary.getBooleanExtra("offline", true))
    }

    @Test
    fun theSummarySendsTheRecordAndClosesTheClockScreen() {
        val screen = clockScreen()
        val intent = checkIn(screen)
        val summary = open(RecordSummaryActivity::class.java, intent)
        assertEquals("Head Office Jakarta", summary.findViewById<TextView>(R.id.tvLocation).text.toString())

        // Counted before submitting, so the wait below sees the new row whatever the seed already
        // holds.
        val before = server.store().list("attendance").size
        type(summary, R.id.etRemark, "Morning shift")
        summary.findViewById<View>(R.id.buttonSubmit).performClick()
        waitUntil { server.store().list("attendance").size > before }
        // The store can grow before the app has handled the answer, so the success dialog is
        // awaited on its own.
        waitUntil { latestDialogOrNull()?.let { dialogText(it) } == summary.getString(R.string.record_successful) }

        val record = server.store().list("attendance").single { it.get("remark")?.asString == "Morning shift" }
        assertEquals(101L, record.get("account_id").asLong)
        assertEquals("CLOCK_IN", record.get("category").asString)
        assertEquals("Y", record.get("in_area").asString)
        assertEquals("Head Office Jakarta", record.get("location").asString)
        assertEquals("Asia/Jakarta", record.get("timezone_id").asString)
        assertNotEquals("", record.get("image").asString)
        // the landing page's clock card reads the record's time
        val clock = app.getSharedPreferences("PREFS_PROFILE", Context.MODE_PRIVATE).getString("firstLastClock", "")
        // In a datetime such as "2024-05-02 08:05:00", characters 11 to 15 are "08:05", the hour
        // and minute the clock card keeps.
        assertEquals(record.get("datetime").asString.substring(11, 16), clock)

        latestDialog().findViewById<View>(R.id.btn_yes).performClick()
        assertTrue(summary.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(summary).resultCode)
        // The summary's RESULT_OK is handed to the clock screen by hand; the screen finishes on
        // receiving it.
        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aMockLocationIsReportedAndHidesTheRecordButtons() {
        val screen = clockScreen(mock = true)
        waitUntil { server.store().list("gps_violations").isNotEmpty() }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.buttonCheckin).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.buttonOutRadius).visibility)
    }

    @Test
    fun aMockLocationIsReportedWhileNoOfficeIsStored() {
        // Same as the previous test but with the offices table emptied, so the mock report must
        // not depend on a stored office.
        val screen = clockScreen(mock = true, stored = false)
        waitUntil { server.store().list("gps_violations").isNotEmpty() }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.buttonCheckin).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.buttonOutRadius).visibility)
    }

    @Test
    fun withoutAttendanceInTheMenuTheScreenIsClosed() {
        val page = landing()
        // Menu row 30 is removed only after the landing page has loaded. The page still opens the
        // clock screen, and only the screen's own menu check sees the change.
        server.store().delete("menus", 30)
        page.findViewById<View>(R.id.card_clock_info).performClick()
        val screen = open(RecordTimeActivity::class.java, shadowOf(page).nextStartedActivity)
        waitUntil { latestDialogOrNull() != null }
        assertEquals("Your attendance access has changed!", dialogText())
        latestDialog().findViewById<View>(R.id.btn_yes).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun outsideTheOfficesAnAccountNotAllowedOutsideIsRefused() {
        // about 3 km from the head office: no office within its radius
        val intent = checkIn(clockScreen(lat = -6.2000, lng = 106.8300))
        assertEquals("N", intent.getStringExtra("inArea"))
        val summary = open(RecordSummaryActivity::class.java, intent)
        // outside an office the remark is required
        summary.findViewById<View>(R.id.buttonSubmit).performClick()
        assertEquals(summary.getString(R.string.att_remark_required), dialogText())
        latestDialog().findViewById<View>(R.id.btn_yes).performClick()
        type(summary, R.id.etRemark, "Client visit")
        summary.findViewById<View>(R.id.buttonSubmit).performClick()
        // The refusal comes back from the server after the submit, so it is awaited by prefix and
        // then checked in full.
        waitUntil { latestDialogOrNull()?.let { dialogText(it) }?.startsWith("Recording outside") == true }
        assertEquals("Recording outside the office area is not allowed for this account", dialogText())
        assertTrue(server.store().list("attendance").none { it.get("remark")?.asString == "Client visit" })
        assertTrue(!summary.isFinishing)
    }
}
