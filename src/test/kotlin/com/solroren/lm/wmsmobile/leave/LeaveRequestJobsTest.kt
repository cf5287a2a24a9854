/*
 * Tests the requester's and approver's leave jobs through the screens, against the test server.
 * For the requester these are adding a leave through the add dialog, editing and deleting the
 * waiting leave, the revision edit on the leave's detail screen (including a rotation during the
 * save and how the date fields react), and attachments. For the approver it is approving from the
 * list. Each test acts on the UI, then polls the server's "leaves" records or the list until the
 * expected result shows. Several tests first move seeded leave 3 to a Monday three or more weeks
 * ahead so that its dates pass the form's checks. One test calls both presenters directly to check
 * the toast for a failed attachment delete.
 */
package com.solroren.lm.wmsmobile.leave

import android.content.Intent
import android.view.View
import android.widget.CalendarView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_payload.AttachmentFileDelete
import com.solroren.lm.wmsmobile.ui.leave.LeaveActivity
import com.solroren.lm.wmsmobile.ui.leave.LeaveDetailActivity
import com.solroren.lm.wmsmobile.ui.leave.LeaveDetailContract
import com.solroren.lm.wmsmobile.ui.leave.LeaveDetailPresenter
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveContract
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveListPresenter
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveListWaitingFragment
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.junit.Assert.assertEquals
import org.junit.Test

/** Adding, editing and deleting an own leave, and answering one as its approver, from the pending tab. */
class LeaveRequestJobsTest : LeaveTestBase() {

    /**
     * Logs in, opens the leave screen in requester or approver mode, and waits until the pending
     * list holds the given number of rows. It returns the screen and that list for the test's
     * taps.
     */
    private fun pendingTab(email: String, password: String, approval: Boolean, rows: Int): Pair<LeaveActivity, RecyclerView> {
        logIn(email, password)
        connectivity()
        val screen = open(LeaveActivity::class.java, Intent(app, LeaveActivity::class.java).putExtra("IS_APPROVAL", approval))
        val waiting = list(tab(screen, LeaveListWaitingFragment::class.java))
        waitUntil { count(waiting) == rows }
        return screen to waiting
    }

    /**
     * Reads the server's current record on each call, so it sees every change made since the last
     * read.
     */
    private fun leave(id: Long) = server.store().get("leaves", id)

    @Test
    fun anAddedLeaveIsStoredAndListed() {
        val (screen, waiting) = pendingTab(RINA, RINA_PASSWORD, false, 1)
        tab(screen, LeaveListWaitingFragment::class.java).requireView().findViewById<View>(R.id.rl_add_leave).performClick()
        val form = dialogWith(R.id.dialog_rl_add_leave)
        val spinner = form.findViewById<Spinner>(R.id.spinnerLeaveType)
        // The leave types come from the server, and the count grows past one only once they are
        // added.
        waitUntil { spinner.adapter.count > 1 }
        // Picking the entry by its label finds the right position in any order; the stored
        // leave_type_id checked at 276 is 4 for this label.
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == "Unpaid Leave" }, false)
        // nextOrSame keeps a date that is already a Monday; otherwise it moves on. For example, if
        // three weeks from today is a Thursday, the date moves four days later to the next Monday.
        val monday = LocalDate.now().plusWeeks(3).with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY))

        // The start field opens its calendar only once the form is ready, so the tap is repeated
        // until a dialog holding calendarLeave is showing.
        waitUntil { form.findViewById<View>(R.id.addEtStartDate).performClick(); 
            org.robolectric.shadows.ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(R.id.calendarLeave) != null } }
        // pick reports the day to the calendar's listener, as a tap would; the end date picked at
        // 266 is the next day, a Tuesday.
        pick(dialogWith(R.id.calendarLeave).findViewById(R.id.calendarLeave), monday)
        form.findViewById<View>(R.id.addEtEndDate).performClick()
        pick(dialogWith(R.id.calendarLeave).findViewById(R.id.calendarLeave), monday.plusDays(1))
        // Monday to Tuesday makes a total that starts with 2.
        waitUntil { form.findViewById<TextView>(R.id.tv_total_day).text.startsWith("2") }
        form.findViewById<EditText>(R.id.etDescription).setText("Cousin's wedding")
        // The view that identifies this form is also its submit control.
        form.findViewById<View>(R.id.dialog_rl_add_leave).performClick()

        // A second row appears once the add call succeeds and the list reloads; the new leave is
        // the last record in the store.
        waitUntil { count(waiting) == 2 }
        val stored = server.store().list("leaves").last()
        assertEquals("Cousin's wedding", stored.get("description").asString)
        assertEquals(monday.toString(), stored.get("start_date").asString)
        assertEquals(monday.plusDays(1).toString(), stored.get("end_date").asString)
        assertEquals(4L, stored.get("leave_type_id").asLong)
        assertEquals(false, form.isShowing)
    }

    @Test
    fun anEditedLeaveIsStored() {
        // the waiting leave moved to a coming Monday to Wednesday, within the back-date limit
        val monday = LocalDate.now().plusWeeks(3).with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY))
        // The stored record is changed before logging in, so the screen loads the new dates.
        leave(3).addProperty("start_date", monday.toString())
        leave(3).addProperty("end_date", monday.plusDays(2).toString())
        val (_, waiting) = pendingTab(RINA, RINA_PASSWORD, false, 1)
        row(waiting, 0).findViewById<View>(R.id.editBtn).performClick()
        waitUntil { org.robolectric.shadows.ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(R.id.dialog_edit_rl_update_leave) != null } }
        val form = dialogWith(R.id.dialog_edit_rl_update_leave)
        // The form fills itself from the leave after it opens; waiting for the old description
        // keeps that fill from overwriting the new text.
        waitUntil { form.findViewById<EditText>(R.id.dialog_edit_etDescription).text.toString() == "Year-end holiday" }
        form.findViewById<EditText>(R.id.dialog_edit_etDescription).setText("Year-end trip")
        form.findViewById<View>(R.id.dialog_edit_rl_update_leave).performClick()

        // If the save never reaches the store, the failure message adds the latest toast, which is
        // where the app reports a refused save.
        try { waitUntil { leave(3).get("description").asString == "Year-end trip" } } catch (e: AssertionError) {
            throw AssertionError("not stored; toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()) }
        waitUntil { text(row(waiting, 0), R.id.tvDescription) == "Year-end trip" }
    }

    /** Budi approved the waiting leave, set on Monday three weeks on, and Citra, the last approver, sent it back for a revision; Rina is logged in. Returns that Monday. */
    private fun sentBackForRevision(): LocalDate {
        // All four changes are written to the store before logging in; no screen is opened here,
        // so each caller opens its own.
        val monday = LocalDate.now().plusWeeks(3).with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY))
        leave(3).addProperty("start_date", monday.toString())
        leave(3).addProperty("end_date", monday.plusDays(2).toString())
        leave(3).addProperty("index_status", 4)
        leave(3).getAsJsonArray("approvers")[0].asJsonObject.addProperty("status", 3)
        leave(3).getAsJsonArray("approvers")[1].asJsonObject.apply { addProperty("status", 4); addProperty("approved_note", "Add the trip") }
        logIn(RINA, RINA_PASSWORD)
        return monday
    }

    @Test
    fun aRevisedLeaveSavedOnItsDetailSurvivesTurningTheDevice() {
        sentBackForRevision()
        // buildActivity keeps the controller, which configurationChange at 334 needs to rebuild
        // the activity.
        val screen = org.robolectric.Robolectric.buildActivity(LeaveDetailActivity::class.java,
            Intent(app, LeaveDetailActivity::class.java).putExtra("leaveId", "3")).setup()
        val approvals = screen.get().findViewById<RecyclerView>(R.id.rv_approval)
        // Three approval rows are listed, and the revise edit link sits on the third one.
        waitUntil { count(approvals) == 3 }
        row(approvals, 2).findViewById<View>(R.id.tvReviseEdit).performClick()
        val form = dialogWith(R.id.dialog_edit_rl_update_leave)
        waitUntil { form.findViewById<EditText>(R.id.dialog_edit_etDescription).text.toString() == "Year-end holiday" }
        form.findViewById<EditText>(R.id.dialog_edit_etDescription).setText("Year-end trip")
        form.findViewById<View>(R.id.dialog_edit_rl_update_leave).performClick()

        // the device is turned while the change is saved: the screen is made again. What would
        // stop the app on a device (an exception nobody catches on the main thread) is kept here.
        val crashes = mutableListOf<Throwable>()
        val main = Thread.currentThread()
        val before = main.uncaughtExceptionHandler
        // Exceptions that escape on the main thread are collected instead of ending the run, so
        // the check at 342 can list them.
        main.setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            // The store is polled for up to 15 seconds without waitUntil; if the save never lands,
            // the loop just ends and the checks after it fail.
            val end = System.currentTimeMillis() + 15_000
            while (leave(3).get("description").asString != "Year-end trip" && System.currentTimeMillis() < end) Thread.sleep(20)
            Thread.sleep(300)
            // A copy of the current configuration, set to landscape; the controller destroys the
            // activity and makes it again with this copy.
            screen.configurationChange(android.content.res.Configuration(screen.get().resources.configuration)
                .apply { orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE })
            // The rebuilt screen must load the leave again and show the saved description.
            waitUntil { screen.get().findViewById<TextView>(R.id.detail_tvDescription).text.toString() == "Year-end trip" }
            Thread.sleep(300)
            waitUntil { true }
        } finally {
            // The earlier handler is put back even when a wait fails.
            main.uncaughtExceptionHandler = before
        }
        assertEquals(listOf<Throwable>(), crashes)
        assertEquals("Year-end trip", leave(3).get("description").asString)
    }

    @Test
    fun anAttachmentThatCannotBeDeletedIsReported() {
        logIn(RINA, RINA_PASSWORD)
        // the attachment is already gone from the waiting leave
        val gone = AttachmentFileDelete(1, 99, 3, PrefsHelperB.token)
        val shown = mutableListOf<String>()
        // Each presenter gets a view that only records that a toast was shown; the message text is
        // not checked.
        LeaveListPresenter(object : LeaveContract.MyView { override fun showToast(message: String) { shown.add("list") } }).apiDeleteAttachment(gone)
        LeaveDetailPresenter(object : LeaveDetailContract.View { override fun showToast(message: String) { shown.add("detail") } }).apiDeleteAttachment(gone)
        // Both calls finish in either order, so the recorded names are sorted before the
        // comparison.
        waitUntil { shown.sorted() == listOf("detail", "list") }
    }

    @Test
    fun aDeletedLeaveLeavesTheList() {
        val (_, waiting) = pendingTab(RINA, RINA_PASSWORD, false, 1)
        row(waiting, 0).findViewById<View>(R.id.removeBtn).performClick()
        dialogWith(R.id.yes_attention).findViewById<View>(R.id.yes_attention).performClick()

        waitUntil { count(waiting) == 0 }
        // The record stays in the store with status "N", and the pending list drops it.
        assertEquals("N", leave(3).get("status").asString)
    }

    @Test
    fun anApproverApprovesFromTheList() {
        val (_, waiting) = pendingTab("budi@solroren.example", "Budi#2024", true, 1)
        // Waits out the 300 ms in which approval rows ignore taps.
        aMomentLater()
        row(waiting, 0).findViewById<View>(R.id.approvedButton).performClick()
        dialogWith(R.id.btn_yes).findViewById<View>(R.id.btn_yes).performClick()

        waitUntil { count(waiting) == 0 }
        val approvers = leave(3).getAsJsonArray("approvers")
        assertEquals(3L, approvers[0].asJsonObject.get("status").asLong)
        // The second approver entry now holds 2, the value the first entry held while it waited
        // (see LeaveRulesTest).
        assertEquals(2L, approvers[1].asJsonObject.get("status").asLong)
    }

    @Test
    fun anEndDatePickedFirstAfterTheDayTypeClearedTheDatesSetsTheStartToo() {
        // the leave sent back for a revision, so its detail offers the edit form
        val monday = sentBackForRevision()
        val screen = open(LeaveDetailActivity::class.java, Intent(app, LeaveDetailActivity::class.java).putExtra("leaveId", "3"))
        val approvals = screen.findViewById<RecyclerView>(R.id.rv_approval)
        waitUntil { count(approvals) == 3 }
        row(approvals, 2).findViewById<View>(R.id.tvReviseEdit).performClick()
        val form = dialogWith(R.id.dialog_edit_rl_update_leave)
        // the date fields open once the leave's balance is in
        waitUntil { form.findViewById<View>(R.id.dialog_edit_et_start_date).performClick()
            org.robolectric.shadows.ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(R.id.calendarLeave) != null } }
        dialogWith(R.id.calendarLeave).dismiss()

        // a half day and back to a full day: both dates are cleared
        form.findViewById<View>(R.id.radio_first_half).performClick()
        form.findViewById<View>(R.id.radio_full).performClick()
        // Switching the day type clears the dates, so the start field is empty here.
        assertEquals("", form.findViewById<EditText>(R.id.dialog_edit_et_start_date).text.toString())
        form.findViewById<View>(R.id.dialog_edit_et_end_date).performClick()
        pick(dialogWith(R.id.calendarLeave).findViewById(R.id.calendarLeave), monday.plusDays(1))
        val end = form.findViewById<EditText>(R.id.dialog_edit_et_end_date).text.toString()
        assertEquals(true, end.isNotEmpty())
        // The end date, picked while the start was empty, was also written into the start field.
        assertEquals(end, form.findViewById<EditText>(R.id.dialog_edit_et_start_date).text.toString())
    }

    @Test
    fun aDocumentThePickerAlsoSendsAsClipIsAttachedOnce() {
        val (screen, _) = pendingTab(RINA, RINA_PASSWORD, false, 1)
        tab(screen, LeaveListWaitingFragment::class.java).requireView().findViewById<View>(R.id.rl_add_leave).performClick()
        val form = dialogWith(R.id.dialog_rl_add_leave)
        // Opens the document picker; pickDocument answers it with one file given both as the data
        // and as a clip item.
        form.findViewById<View>(R.id.rl_support_document).performClick()
        com.solroren.lm.wmsmobile.overtime.pickDocument(screen, "doctor-note.pdf", 2048, alsoAsClip = true)
        // The attachment list counts that file once, though it arrived both ways.
        assertEquals(1, count(form.findViewById(R.id.attachment_add_leave)))
    }
}
