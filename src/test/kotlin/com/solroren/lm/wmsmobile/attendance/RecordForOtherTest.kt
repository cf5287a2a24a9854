/*
 * Drives the record-for-others job in Robolectric from the landing page through the clock screen
 * to the record-for-other screen. The colleague picker opens as a separate activity, and its
 * result is handed back to the record screen by hand. The test then sends and checks three things:
 * the screen's final buttons, the per-row progress text, and the attendance rows stored by the
 * stub backend. The login is expected to be account 102, because the stored records are filtered
 * on recorded_by 102.
 */
package com.solroren.lm.wmsmobile.attendance

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.attendancerecord.RecordTimeActivity
import com.solroren.lm.wmsmobile.ui.recordother.ListForOtherActivity
import com.solroren.lm.wmsmobile.ui.recordother.RecordForOtherActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 3: an approver allowed to record for others clocks in two colleagues picked from the list. */
class RecordForOtherTest : AttendanceTestBase() {

    /**
     * Lays the list out at a fixed 1080 by 8000 pixels so each adapter position gets a bound view
     * holder, then returns the item views in adapter order. The `!!` throws if a position was not
     * laid out, for example when the rows need more than 8000 pixels.
     */
    private fun rows(list: RecyclerView): List<View> {
        // EXACTLY specs force this size whatever the list's layout params say.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    @Test
    fun eachPickedColleagueGetsARecordAndTheScreenOffersDone() {
        val page = landing("budi@solroren.example", "Budi#2024")
        // Places the simulated device at the office coordinates before the clock screen is built.
        Device.placeAt(Device.OFFICE_LAT, Device.OFFICE_LNG)
        page.findViewById<View>(R.id.card_clock_info).performClick()
        // setup() takes the activity through create, start and resume, using the intent the
        // landing page started.
        val clock = Robolectric.buildActivity(RecordTimeActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
        clock.findViewById<View>(R.id.fabRecordOther).performClick()
        val screen = open(RecordForOtherActivity::class.java, shadowOf(clock).nextStartedActivity)

        screen.findViewById<View>(R.id.tvSelectEmployee).performClick()
        // Kept in a variable because receiveResult below must be given the same intent that
        // started the picker.
        val pickIntent = shadowOf(screen).nextStartedActivity
        assertEquals(ListForOtherActivity::class.java.name, pickIntent.component!!.className)
        val pick = open(ListForOtherActivity::class.java, pickIntent)
        val people = pick.findViewById<RecyclerView>(R.id.rvListForOther)
        // The colleague list fills asynchronously, so the count is only checked once the adapter
        // has items.
        waitUntil { (people.adapter?.itemCount ?: 0) > 0 }
        // the active colleagues of the customer: Rina and Citra (Dedi is inactive)
        assertEquals(2, people.adapter!!.itemCount)
        // rows() lays the list out again on each pass; each click toggles one colleague into the
        // selection.
        for (i in 0 until 2) rows(people)[i].performClick()
        pick.findViewById<View>(R.id.buttonSave).performClick()
        // Hands the picker's own result intent back to the record screen as a RESULT_OK answer to
        // pickIntent.
        shadowOf(screen).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).resultIntent)

        val selected = screen.findViewById<RecyclerView>(R.id.rvListEmployee)
        assertEquals(2, selected.adapter!!.itemCount)
        screen.findViewById<View>(R.id.buttonSend).performClick()
        // Done appears once sending has finished, and a hidden Resend means no row failed.
        waitUntil { screen.findViewById<View>(R.id.buttonDone).visibility == View.VISIBLE }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.buttonResend).visibility)
        assertEquals(listOf("Success", "Success"), rows(selected).map { it.findViewById<TextView>(R.id.tvProgress).text.toString() })

        // The takeIf skips records whose recorded_by is missing or JSON null, since Gson's asLong
        // throws on JsonNull.
        val records = server.store().list("attendance").filter { it.get("recorded_by")?.takeIf { b -> !b.isJsonNull }?.asLong == 102L }
        // Compared as sets, so the order the records were stored in does not matter.
        assertEquals(setOf(101L, 103L), records.map { it.get("account_id").asLong }.toSet())
        records.forEach { assertEquals("CLOCK_IN", it.get("category").asString) }
    }
}
