/*
 * Opens the attendance month from the landing page's summary card. It checks that the list has one
 * row per day of the current month, that today's row shows the first clock-in, and that tapping
 * the row loads that day's cards. The second test picks two months in quick succession and checks
 * that the late answer for the first adds no rows to the second.
 */
package com.solroren.lm.wmsmobile.attendance

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.shawnlin.numberpicker.NumberPicker
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.attendance.AttendanceRecordActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate

/** Job 5: the user's own month, from the landing page's attendance summary card, and a day's cards. */
class MonthlyRecordTest : AttendanceTestBase() {

    @Test
    fun theMonthShowsTheDaysRecordsAndTheirCards() {
        val today = LocalDate.now()
        // Inserted before logging in, so today's record is already in the store when the screen
        // loads the month.
        server.store().insert("attendance", JsonObject().apply {
            addProperty("account_id", 101); addProperty("cus_id", 1)
            addProperty("datetime", "$today 08:05:00"); addProperty("category", "CLOCK_IN")
            addProperty("location", "Head Office Jakarta"); addProperty("remark", "Morning shift")
            addProperty("image", ""); addProperty("in_area", "Y")
        })
        val page = landing()
        page.findViewById<View>(R.id.card_attendance_summary).performClick()
        val intent = shadowOf(page).nextStartedActivity
        assertEquals(AttendanceRecordActivity::class.java.name, intent.component!!.className)
        val screen = open(AttendanceRecordActivity::class.java, intent)

        val list = screen.findViewById<RecyclerView>(R.id.rvAttendance)
        waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        // One row per day, whatever records exist: a 31-day month gives 31 rows.
        assertEquals(today.lengthOfMonth(), list.adapter!!.itemCount)
        // A 20000 px tall list binds every day's row, so the view holder for today exists. For
        // example, day 5 is position 4.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        val row = list.findViewHolderForAdapterPosition(today.dayOfMonth - 1)!!.itemView
        assertEquals("08:05", row.findViewById<TextView>(R.id.first_clock).text.toString())
        assertEquals("Head Office Jakarta", row.findViewById<TextView>(R.id.first_location).text.toString())

        // a tap on the day opens its cards (attendance/history)
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        val down = SystemClock.uptimeMillis()
        // A down and an up at the row's centre, 50 ms apart, go through the list's touch handling
        // as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0))
        // The day's cards dialog is the last shown dialog that has the progress view.
        val cards = ShadowDialog.getShownDialogs().last { it.findViewById<View>(R.id.atdProgress) != null }
            .findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { (cards.adapter?.itemCount ?: 0) > 0 }
        assertEquals(1, cards.adapter!!.itemCount)
        // The store holds exactly one record for today, so one card means none is missing or
        // duplicated.
        assertEquals(1, server.store().list("attendance").count { it.get("datetime").asString.startsWith("$today") })
    }

    /** Picks a month on the month picker sheet. */
    private fun pickMonth(screen: AttendanceRecordActivity, date: LocalDate) {
        screen.findViewById<View>(R.id.changeMonth).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<NumberPicker>(R.id.picker_year).value = date.year
        // The picker's month is zero-based: May, month 5, is set as 4.
        sheet.findViewById<NumberPicker>(R.id.picker_month).value = date.monthValue - 1
        sheet.findViewById<View>(R.id.picker_choose).performClick()
    }

    @Test
    fun aMonthPickedBeforeTheLastOneAnsweredShowsOnlyItsOwnDays() {
        val today = LocalDate.now()
        val page = landing()
        page.findViewById<View>(R.id.card_attendance_summary).performClick()
        val screen = open(AttendanceRecordActivity::class.java, shadowOf(page).nextStartedActivity)
        val list = screen.findViewById<RecyclerView>(R.id.rvAttendance)
        waitUntil { (list.adapter?.itemCount ?: 0) > 0 }

        // last month, then this month again before last month's answer is in
        pickMonth(screen, today.minusMonths(1))
        pickMonth(screen, today)
        waitUntil { screen.findViewById<View>(R.id.progressBar).visibility == View.GONE && list.adapter!!.itemCount > 0 }
        // Gives a late answer for last month 1500 ms to add rows. The expected outcome is the
        // timeout, which is swallowed before the count is checked.
        try {
            waitUntil(1500) { list.adapter!!.itemCount > today.lengthOfMonth() }
        } catch (e: AssertionError) {
        }
        assertEquals(today.lengthOfMonth(), list.adapter!!.itemCount)
    }
}
