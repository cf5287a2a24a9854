/*
 * Drives the overtime screens through Robolectric against a backend whose store the tests read and
 * change directly. Covered are the own list reached from the landing page, the approver list in
 * IS_APPROVAL mode and the detail by ovtId, plus add, edit, delete, reject, revise, bulk approve,
 * filter, paging and reload. ownOvertimes, approverOvertimes and addFormOnTheRequisitionDay build
 * the common starting points; the last one fills the add dialog on the day of Rina's approved
 * requisition. Requests answer asynchronously, so a test acts on a view and then waits until the
 * store record or the list shows the change. The seed holds one waiting overtime, id 1, which
 * several tests copy to build more.
 */
package com.solroren.lm.wmsmobile.overtime

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.solroren.lm.wmsmobile.BackendTestBase
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.overtime.OvertimeActivity
import com.solroren.lm.wmsmobile.ui.overtime.OvertimeDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf

/** Overtime: the own and approver lists and the detail. */
class OvertimeTest : BackendTestBase() {

    @Test
    fun theOwnListFromTheLandingPageAndTheApproversListShowTheWaitingOvertime() {
        val page = landing()
        // Tile 2 on the landing page starts OvertimeActivity, as the next assertion checks.
        tapTile(page, 2)
        val intent = shadowOf(page).nextStartedActivity
        assertEquals(OvertimeActivity::class.java.name, intent.component!!.className)
        val own = open(OvertimeActivity::class.java, intent)
        assertEquals("Overtime", own.findViewById<TextView>(R.id.tvTitleBar).text.toString())
        waitUntil { own.tab(0).rowCount() == 1 }
        assertEquals("Month-end closing", own.tab(0).row(0).findViewById<TextView>(R.id.tvDescription).text.toString())
        // The second tab shows its no-data view, so overtime 1 appears only in the pending tab.
        waitUntil { own.showTab(1).requireView().findViewById<View>(R.id.tvNoData).visibility == View.VISIBLE }

        val later = approverOvertimes("citra@solroren.example", "Citra#2024")
        // Citra is the second approver: nothing waits for her yet
        waitUntil { later.tab(0).requireView().findViewById<View>(R.id.tvNoData).visibility == View.VISIBLE }
        // With the default login, Budi is the first approver, so overtime 1 waits in his pending
        // tab.
        val first = approverOvertimes()
        waitUntil { first.tab(0).rowCount() == 1 }
    }

    @Test
    fun theDetailByIdShowsTheOvertime() {
        logIn(RINA, RINA_PASSWORD)
        connectivity()
        val detail = open(OvertimeDetailActivity::class.java,
            Intent(app, OvertimeDetailActivity::class.java).putExtra("ovtId", "1"))
        waitUntil { detail.findViewById<TextView>(R.id.detail_tvDescription).text.toString() == "Month-end closing" }
        waitUntil { (detail.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_approval).adapter?.itemCount ?: 0) == 3 }  // the request, then its two approvers
    }

    /** The approver's overtime list (OvertimeActivity in approval mode), logged in as the approver. */
    private fun approverOvertimes(email: String = "budi@solroren.example", password: String = "Budi#2024"): OvertimeActivity {
        logIn(email, password)
        connectivity()
        return open(OvertimeActivity::class.java, Intent(app, OvertimeActivity::class.java).putExtra("IS_APPROVAL", true))
    }

    private fun ownOvertimes(): OvertimeActivity {
        val page = landing()
        tapTile(page, 2)
        // The list is opened with the Intent that the landing tile started, so it gets the extras
        // the landing page sets.
        return open(OvertimeActivity::class.java, shadowOf(page).nextStartedActivity)
    }

    /** The pending tab's add form on 5 December, the day of Rina's approved requisition, from [startHour] to [end] (hour, minute), PM. */
    private fun addFormOnTheRequisitionDay(pending: androidx.fragment.app.Fragment, startHour: Int, end: Pair<Int, Int>): android.app.Dialog {
        // Waits for the first load, so the add button is pressed on a list that has already shown
        // overtime 1.
        waitUntil { pending.rowCount() == 1 }
        pending.requireView().findViewById<View>(R.id.rl_add_overtime).performClick()
        val form = dialogWith(R.id.dialog_add_rl_add_overtime)
        form.findViewById<View>(R.id.dialog_add_rl_date).performClick()
        // The month argument counts from zero: (2026, 11, 5) is stored below as 2026-12-05.
        pickDate(2026, 11, 5)
        // the requisition approved for Rina on that day gives the description
        waitUntil { form.findViewById<EditText>(R.id.dialog_add_et_description).text.toString() == "Month-end closing" }
        form.findViewById<View>(R.id.dialog_add_et_start_time).performClick()
        // With pm set, hours count from noon: startHour 5 becomes 17:00, and an end of 7 to 30
        // becomes 19:30, as the store assertions below expect.
        pickTime(startHour, 0, pm = true)
        form.findViewById<View>(R.id.dialog_add_et_end_time).performClick()
        pickTime(end.first, end.second, pm = true)
        return form
    }

    @Test
    fun anOvertimeAddedOnAnApprovedRequisitionDayTakesItsDescriptionAndIsStored() {
        val own = ownOvertimes()
        val pending = own.tab(0)
        val form = addFormOnTheRequisitionDay(pending, 5, 7 to 30)
        // a document over 5 MB is refused, a smaller one goes with the overtime
        form.findViewById<View>(R.id.btn_attachment_add).performClick()
        // 6 × 1024 × 1024 bytes is over the limit, so the file is refused with a toast. The
        // 2048-byte file after it is the only attachment stored.
        pickDocument(own, "ledger-scan.pdf", 6 * 1024 * 1024)
        assertEquals("Maksimum file upload is 5 MB", ShadowToast.getTextOfLatestToast())
        pickDocument(own, "closing-list.pdf", 2048)
        form.findViewById<View>(R.id.dialog_add_rl_add_overtime).performClick()

        // A size of 2 means the seeded overtime plus the new one; last() is the new record.
        waitUntil { server.store().list("overtimes").size == 2 }
        val stored = server.store().list("overtimes").last()
        assertEquals("2026-12-05", stored["date"].asString)
        assertEquals("17:00", stored["start"].asString)
        assertEquals("19:30", stored["end"].asString)
        assertEquals("Month-end closing", stored["reason"].asString)
        assertEquals(listOf("closing-list.pdf"), stored.getAsJsonArray("attachments").map { it.asJsonObject["file_name"].asString })
        waitUntil { pending.rowCount() == 2 }
    }

    @Test
    fun anOvertimeFromTwelveNoonIsStoredFromTwelve() {
        // 12 with pm set is noon. It must show and be stored as 12:00; the end is 2:00 PM.
        val form = addFormOnTheRequisitionDay(ownOvertimes().tab(0), 12, 2 to 0)
        assertEquals("12:00", form.findViewById<EditText>(R.id.dialog_add_et_start_time).text.toString())
        form.findViewById<View>(R.id.dialog_add_rl_add_overtime).performClick()

        waitUntil { server.store().list("overtimes").size == 2 }
        assertEquals("12:00", server.store().list("overtimes").last()["start"].asString)
    }

    @Test
    fun afterADeleteTheAddFormsBackArrowStillAsksBeforeDiscarding() {
        val own = ownOvertimes()
        val pending = own.tab(0)
        waitUntil { pending.rowCount() == 1 }
        pending.row(0).findViewById<View>(R.id.removeBtn).tap()
        // The confirm dialog's yes button removes overtime 1, which leaves the pending tab empty
        // before the add form opens.
        dialogWith(R.id.tvMessage).findViewById<View>(R.id.btn_yes).performClick()
        waitUntil { pending.rowCount() == 0 }
        pending.requireView().findViewById<View>(R.id.rl_add_overtime).performClick()
        // Leaving the add form must still ask for the lose_all_data confirmation, even though the
        // list is empty after the delete.
        dialogWith(R.id.dialog_add_rl_add_overtime).findViewById<View>(R.id.dialog_add_iv_back).performClick()
        assertEquals(app.getString(R.string.lose_all_data), dialogWith(R.id.tvMessage).findViewById<TextView>(R.id.tvMessage).text.toString())
    }

    @Test
    fun anEmptyAddFormShowsTheRequiredMessagesAndSendsNothing() {
        val own = ownOvertimes()
        waitUntil { own.tab(0).rowCount() == 1 }
        own.tab(0).requireView().findViewById<View>(R.id.rl_add_overtime).performClick()
        val form = dialogWith(R.id.dialog_add_rl_add_overtime)
        // Submitting the empty form sets an error on each of the three fields and shows the date
        // error icon. The store count stays at the single seeded overtime.
        form.findViewById<View>(R.id.dialog_add_rl_add_overtime).performClick()
        assertEquals(app.getString(R.string.start_time_is_required), form.findViewById<EditText>(R.id.dialog_add_et_start_time).error.toString())
        assertEquals(app.getString(R.string.end_time_is_required), form.findViewById<EditText>(R.id.dialog_add_et_end_time).error.toString())
        assertEquals(app.getString(R.string.description_is_required), form.findViewById<EditText>(R.id.dialog_add_et_description).error.toString())
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.dialog_add_iv_error_date).visibility)
        assertEquals(1, server.store().list("overtimes").size)
    }

    @Test
    fun anOwnOvertimeIsEditedThenDeletedFromItsRow() {
        val own = ownOvertimes()
        val pending = own.tab(0)
        waitUntil { pending.rowCount() == 1 }
        pending.row(0).findViewById<View>(R.id.editBtn).tap()
        val form = dialogWith(R.id.dialog_add_rl_edit_overtime)
        waitUntil { form.findViewById<EditText>(R.id.dialog_edit_et_description).text.toString() == "Month-end closing" }
        form.findViewById<EditText>(R.id.dialog_edit_et_description).setText("Quarter-end closing")
        form.findViewById<View>(R.id.dialog_add_rl_edit_overtime).performClick()
        // stored is read again on each poll, so the wait ends once the backend has changed that
        // record's reason.
        val stored = server.store().get("overtimes", 1)
        waitUntil { stored["reason"].asString == "Quarter-end closing" }

        pending.row(0).findViewById<View>(R.id.removeBtn).tap()
        dialogWith(R.id.tvMessage).findViewById<View>(R.id.btn_yes).performClick()
        // A delete marks the record with deleted instead of removing it from the store, and the
        // row then leaves the list.
        waitUntil { stored["deleted"].asBoolean }
        waitUntil { pending.rowCount() == 0 }
    }

    @Test
    fun anOvertimeNotificationReloadsTheOwnList() {
        val own = ownOvertimes()
        val pending = own.tab(0)
        waitUntil { pending.rowCount() == 1 }
        // Status 0 (rejected, as the reject test below shows) is set directly in the store. Only
        // the reload that the notification triggers can remove the row from the pending tab.
        server.store().get("overtimes", 1).addProperty("index_status", 0)
        notifySubmission("Overtime", "Rejected")
        waitUntil { pending.rowCount() == 0 }
    }

    @Test
    fun theApproverFiltersByEmployeeName() {
        val screen = approverOvertimes()
        val pending = screen.tab(0)
        waitUntil { pending.rowCount() == 1 }
        filter(screen, pending) { it.findViewById<EditText>(R.id.etEmployee).setText("Citra") }
        waitUntil { pending.rowCount() == 0 }
        // "rina" in lower case still matches Rina's overtime, so the name filter ignores case.
        filter(screen, pending) { it.findViewById<EditText>(R.id.etEmployee).setText("rina") }
        waitUntil { pending.rowCount() == 1 }
    }

    @Test
    fun theApproverApprovesTwoSelectedOvertimesAtOnce() {
        // deepCopy keeps the copy separate from record 1 before its id, token and date are
        // changed.
        val second = server.store().get("overtimes", 1).deepCopy()
        second.addProperty("id", 2)
        second.addProperty("token", "ot-seed-0002")
        second.addProperty("date", "2026-12-04")
        server.store().insert("overtimes", second)
        val screen = approverOvertimes()
        val pending = screen.tab(0)
        waitUntil { pending.rowCount() == 2 }
        pending.approveFirstTwoRows()
        // Approver 0 at status 3 on every overtime shows that the one action answered both
        // selected rows.
        waitUntil { server.store().list("overtimes").all { it.getAsJsonArray("approvers")[0].asJsonObject["status"].asInt == 3 } }
        waitUntil { pending.rowCount() == 0 }
    }

    @Test
    fun pullingTheOwnListDownReloadsIt() {
        val own = ownOvertimes()
        val pending = own.tab(0)
        waitUntil { pending.rowCount() == 1 }
        // Status 3 moves the overtime to the approved tab, but the list changes only once the
        // pull-down reloads it.
        server.store().get("overtimes", 1).addProperty("index_status", 3)
        val swipe = pending.requireView().findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeLayout)
        pullDown(swipe)
        // Also waits for the refresh spinner to stop, so the reload is known to have finished.
        waitUntil { pending.rowCount() == 0 && !swipe.isRefreshing }
        waitUntil { own.showTab(1).rowCount() == 1 }
    }

    @Test
    fun theApproverRejectsFromTheRowOnlyWithAReason() {
        val screen = approverOvertimes()
        val pending = screen.tab(0)
        waitUntil { pending.rowCount() == 1 }
        pending.row(0).findViewById<View>(R.id.rejectButton).tap()
        val reject = dialogWith(R.id.remark_reject)
        reject.findViewById<View>(R.id.btn_yes).performClick()
        // An empty remark is refused locally with a toast, and the record keeps status 1
        // (waiting).
        assertEquals("Remark can't be empty", ShadowToast.getTextOfLatestToast())
        val stored = server.store().get("overtimes", 1)
        assertEquals(1, stored["index_status"].asInt)
        reject.findViewById<EditText>(R.id.remark_reject).setText("Closing was done by the 3rd")
        reject.findViewById<View>(R.id.btn_yes).performClick()
        waitUntil { stored["index_status"].asInt == 0 }
        assertEquals("Closing was done by the 3rd", stored.getAsJsonArray("approvers")[0].asJsonObject["note"].asString)
        waitUntil { pending.rowCount() == 0 }
    }

    @Test
    fun theWaitingApproverSendsAnOvertimeBackForRevisionFromTheDetail() {
        logIn("budi@solroren.example", "Budi#2024")
        connectivity()
        val detail = open(OvertimeDetailActivity::class.java,
            Intent(app, OvertimeDetailActivity::class.java).putExtra("ovtId", "1"))
        waitUntil { detail.findViewById<View>(R.id.approvalContainer).visibility == View.VISIBLE }
        detail.findViewById<View>(R.id.reviseButton).tap()
        val revise = dialogWith(R.id.remark_revise)
        revise.findViewById<EditText>(R.id.remark_revise).setText("Split the hours per task")
        revise.findViewById<View>(R.id.btn_yes).performClick()
        val stored = server.store().get("overtimes", 1)
        // Status 4 marks the overtime sent back for revision; the note is stored in its first
        // revisions entry.
        waitUntil { stored["index_status"].asInt == 4 }
        assertEquals("Split the hours per task", stored.getAsJsonArray("revisions")[0].asJsonObject["note"].asString)
        waitUntil { detail.findViewById<View>(R.id.approvalContainer).visibility == View.GONE }
        // The detail sets RESULT_OK after the revision, so whoever opened it can tell it changed.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(detail).resultCode)
    }

    @Test
    fun thePendingTabLoadsItsNextPageOnceThoughTheBottomIsReachedTwiceBeforeItArrives() {
        // Adds copies with ids 2 to 12, 12 overtimes in all. n = 7 gives token ot-seed-0007, date
        // 2026-11-07 and created_at 2026-11-07 20:10:00.
        for (n in 2..12) server.store().insert("overtimes", server.store().get("overtimes", 1).deepCopy().apply {
            addProperty("id", n); addProperty("token", String.format("ot-seed-%04d", n))
            addProperty("date", String.format("2026-11-%02d", n)); addProperty("created_at", String.format("2026-11-%02d 20:10:00", n))
        })
        val pending = ownOvertimes().tab(0)
        nextPageAddedOnce(pending)
    }

    @Test
    fun aPendingRowBoundAgainToARejectedOvertimeShowsItRejectedWithoutTheMenu() {
        // A copy at status 0 is a rejected overtime; pendingRowReboundAsRejected binds a pending
        // row to it.
        server.store().insert("overtimes", server.store().get("overtimes", 1).deepCopy().apply {
            addProperty("id", 2); addProperty("token", "ot-seed-0002"); addProperty("index_status", 0)
        })
        val row = pendingRowReboundAsRejected(ownOvertimes())
        assertEquals(app.getString(R.string.tab_rejected), row.findViewById<TextView>(R.id.statusName).text.toString())
        assertEquals(View.GONE, row.findViewById<View>(R.id.moreContainer).visibility)
    }

    @Test
    fun aDocumentThePickerAlsoSendsAsClipIsAttachedOnce() {
        val own = ownOvertimes()
        val form = addFormOnTheRequisitionDay(own.tab(0), 5, 7 to 30)
        form.findViewById<View>(R.id.btn_attachment_add).performClick()
        // With alsoAsClip the picker returns the same file both as the data Uri and as a clip
        // item. Only one attachment may be stored.
        pickDocument(own, "closing-list.pdf", 2048, alsoAsClip = true)
        form.findViewById<View>(R.id.dialog_add_rl_add_overtime).performClick()

        waitUntil { server.store().list("overtimes").size == 2 }
        assertEquals(1, server.store().list("overtimes").last().getAsJsonArray("attachments").size())
    }
}
