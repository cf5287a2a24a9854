/*
 * Tests the overtime requisition screens against the test backend. Covered are the menu reached
 * from landing tile 16, Budi's own list (IS_APPROVAL false), Citra's approval list, the detail by
 * ovtReqId, the OvtRequisitionAddEdit form and the RequestDetailActivity pager. The seed holds
 * requisition 1, approved, made by Budi for Rina. pendingRequisition copies it as id 2 waiting for
 * Citra, and approvedRequisitionsUpTo copies it as more approved ones. Some tests hold the store's
 * monitor with synchronized so backend answers wait while the screen acts, which fixes the order
 * in which answers arrive.
 */
package com.solroren.lm.wmsmobile.overtime

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.Spinner
import com.solroren.lm.wmsmobile.ui.overtimerequisition.OvtRequisitionAddEdit
import android.view.View
import android.widget.TextView
import com.solroren.lm.wmsmobile.BackendTestBase
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.overtimerequisition.OvtRequisitionActivity
import com.solroren.lm.wmsmobile.ui.overtimerequisition.OvtRequisitionDetailActivity
import com.solroren.lm.wmsmobile.ui.overtimerequisition.OvtRequisitionMenuActivity
import com.solroren.lm.wmsmobile.ui.requestdetail.RequestDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf

/** Overtime requisition: the menu, the lists and the detail. */
class OvtRequisitionTest : BackendTestBase() {

    @Test
    fun theMenuFromTheLandingPageOpensTheRequestList() {
        val page = landing("budi@solroren.example", "Budi#2024")
        // Tile 16 on the landing page starts OvtRequisitionMenuActivity.
        tapTile(page, 16)
        val intent = shadowOf(page).nextStartedActivity
        assertEquals(OvtRequisitionMenuActivity::class.java.name, intent.component!!.className)
        val menu = open(OvtRequisitionMenuActivity::class.java, intent)
        val request = menu.findViewById<View>(R.id.ovtRequestBtn)
        assertEquals(View.VISIBLE, request.visibility)
        request.performClick()
        val list = shadowOf(menu).nextStartedActivity
        assertEquals(OvtRequisitionActivity::class.java.name, list.component!!.className)
        // The default of true makes the check strict: the extra must be present and set to false.
        assertEquals(false, list.getBooleanExtra("IS_APPROVAL", true))
    }

    /** Budi, logged in and online, on his own requisition list. */
    private fun budisRequisitions(): OvtRequisitionActivity {
        logIn("budi@solroren.example", "Budi#2024")
        connectivity()
        return open(OvtRequisitionActivity::class.java, Intent(app, OvtRequisitionActivity::class.java).putExtra("IS_APPROVAL", false))
    }

    /** Copies of approved requisition 1 as ids 2 up to [last], made on the days of November that their ids name. */
    private fun approvedRequisitionsUpTo(last: Int) {
        // n = 5 gives id 5, token req-seed-0005 and created_at 2026-11-05 08:30:00.
        for (n in 2..last) server.store().insert("ovt_requisitions", server.store().get("ovt_requisitions", 1).deepCopy().apply {
            addProperty("id", n); addProperty("token", String.format("req-seed-%04d", n))
            addProperty("created_at", String.format("2026-11-%02d 08:30:00", n))
        })
    }

    @Test
    fun theApprovedRequisitionIsListedInTheApprovedTab() {
        val screen = budisRequisitions()
        // showTab(1) opens the approved tab, where the seeded requisition sits; the pending tab
        // shows its no-data view.
        waitUntil { screen.showTab(1).rowCount() == 1 }
        assertEquals("Month-end closing", screen.tab(1).row(0).findViewById<TextView>(R.id.tvDescription).text.toString())
        waitUntil { screen.tab(0).requireView().findViewById<View>(R.id.tvNoData).visibility == View.VISIBLE }
    }

    @Test
    fun theDetailByIdShowsTheRequisition() {
        logIn("budi@solroren.example", "Budi#2024")
        connectivity()
        val detail = open(OvtRequisitionDetailActivity::class.java,
            Intent(app, OvtRequisitionDetailActivity::class.java).putExtra("ovtReqId", "1"))
        waitUntil { detail.findViewById<TextView>(R.id.tvDescription).text.toString() == "Month-end closing" }
        assertEquals("Reports due on the 6th", detail.findViewById<TextView>(R.id.tvReason).text.toString())
        // For an approved requisition the approve and reject bar stays hidden.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.approvalContainer).visibility)

        // a pending one shows the approve / reject bar to its approver
        pendingRequisition()
        logIn("citra@solroren.example", "Citra#2024")
        connectivity()
        val waiting = open(OvtRequisitionDetailActivity::class.java,
            Intent(app, OvtRequisitionDetailActivity::class.java).putExtra("ovtReqId", "2"))
        waitUntil { waiting.findViewById<TextView>(R.id.tvDescription).text.toString() == "Stock count" }
        assertEquals(View.VISIBLE, waiting.findViewById<View>(R.id.approvalContainer).visibility)
    }

    /** Budi's request list and the add screen its add button opens. */
    private fun addScreen(): OvtRequisitionAddEdit {
        val list = budisRequisitions()
        waitUntil { list.showTab(1).rowCount() == 1 }
        // The add button sits in the pending tab; the approved tab is awaited first so the list
        // has finished loading.
        list.tab(0).requireView().findViewById<View>(R.id.tvAddOvtRequisition).performClick()
        val intent = shadowOf(list).nextStartedActivity
        assertEquals(OvtRequisitionAddEdit::class.java.name, intent.component!!.className)
        val screen = open(OvtRequisitionAddEdit::class.java, intent)
        val employees = screen.findViewById<Spinner>(R.id.spinnerRequestedFor)
        // Waits until the employee spinner holds more than one entry, then selects Rina Wijaya by
        // its label.
        waitUntil { (employees.adapter?.count ?: 0) > 1 }
        employees.setSelection((0 until employees.adapter.count).first { employees.adapter.getItem(it) == "Rina Wijaya" })
        // Runs the main looper so the spinner's selection is handled before the date and text
        // fields are filled.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        screen.findViewById<View>(R.id.et_date).performClick()
        // The month counts from zero, so this date is stored as 2026-12-10.
        pickDate(2026, 11, 10, R.id.calendarLeave)
        type(screen, R.id.et_description, "Stock count")
        type(screen, R.id.et_reason, "Year-end audit")
        type(screen, R.id.et_impact, "Audit delayed")
        return screen
    }

    @Test
    fun anEditScreenClosedBeforeItsLoadsAnswerIsNotFilledByThem() {
        pendingRequisition()
        logIn("budi@solroren.example", "Budi#2024")
        connectivity()
        val intent = Intent(app, OvtRequisitionAddEdit::class.java).putExtra("ovtReqId", 2)
        // the employees and the requisition are asked for at once, and the screen is left before either comes
        val edit = synchronized(server.store()) { org.robolectric.Robolectric.buildActivity(OvtRequisitionAddEdit::class.java, intent).setup().destroy().get() }
        val employees = edit.findViewById<Spinner>(R.id.spinnerRequestedFor)
        // runCatching lets the three-second wait time out. It only gives late answers a chance to
        // arrive, and the spinner must still have no adapter.
        runCatching { waitUntil(3_000) { employees.adapter != null } }
        assertEquals(null, employees.adapter)
    }

    @Test
    fun aRequisitionWithinTheLimitIsStoredForTheChosenEmployee() {
        val screen = addScreen()
        type(screen, R.id.et_hours, "2")
        type(screen, R.id.et_minutes, "30")
        // 2 hours and 30 minutes are stored as maximum_hour 02:30:00. The record is for Rina,
        // employee 101.
        screen.findViewById<View>(R.id.dialog_rl_add_ovt_requisition).performClick()
        waitUntil { server.store().list("ovt_requisitions").size == 2 }
        val stored = server.store().list("ovt_requisitions").last()
        assertEquals(101, stored["employee_id"].asInt)
        assertEquals("2026-12-10", stored["overtime_date"].asString)
        assertEquals("02:30:00", stored["maximum_hour"].asString)
        assertEquals("Year-end audit", stored["reason"].asString)
        // The success dialog is confirmed, and the form ends with RESULT_OK.
        waitUntil { latestDialogOrNull()?.findViewById<View>(R.id.btn_yes) != null }
        dialogWith(R.id.btn_yes).findViewById<View>(R.id.btn_yes).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun theLimitAndTheFormRulesStopARequisitionWithTheirMessages() {
        val screen = addScreen()
        type(screen, R.id.et_hours, "2")
        type(screen, R.id.et_minutes, "60")
        screen.findViewById<View>(R.id.dialog_rl_add_ovt_requisition).performClick()
        // A minutes value of 60 is refused on the field itself before any request is sent.
        assertEquals("Sorry, Minutes can't more than 60", screen.findViewById<EditText>(R.id.et_minutes).error.toString())

        type(screen, R.id.et_hours, "5")
        type(screen, R.id.et_minutes, "0")
        screen.findViewById<View>(R.id.dialog_rl_add_ovt_requisition).performClick()
        waitUntil { latestDialogOrNull() != null }
        // 5:00 passes the form rules but is over the 4-hour daily limit for 2026-12-10. The
        // backend's message is shown in a dialog and nothing is stored.
        assertEquals("The overtime on 2026-12-10 exceeds the daily limit of 4 hours", dialogText())
        assertEquals(1, server.store().list("ovt_requisitions").size)
    }

    /** A second requisition by Budi for Rina, waiting for Citra (his approver). */
    private fun pendingRequisition(): com.google.gson.JsonObject {
        // The copy gets id 2, index_status 1 (waiting) and first approver status 2, and its
        // history is emptied. insert returns the stored record that the tests later poll.
        val rec = server.store().get("ovt_requisitions", 1).deepCopy()
        rec.addProperty("id", 2)
        rec.addProperty("index_status", 1)
        rec.addProperty("overtime_date", "2026-12-12")
        rec.addProperty("description", "Stock count")
        rec.getAsJsonArray("approvers")[0].asJsonObject.addProperty("status", 2)
        rec.add("history", com.google.gson.JsonArray())
        return server.store().insert("ovt_requisitions", rec)
    }

    private fun approverPending(): androidx.fragment.app.Fragment {
        // Citra is the approver of the pending copy, so her pending tab shows exactly that one
        // row.
        logIn("citra@solroren.example", "Citra#2024")
        connectivity()
        val screen = open(OvtRequisitionActivity::class.java, Intent(app, OvtRequisitionActivity::class.java).putExtra("IS_APPROVAL", true))
        val pending = screen.tab(0)
        waitUntil { pending.rowCount() == 1 }
        return pending
    }

    @Test
    fun theApproverApprovesAWaitingRequisitionFromItsRow() {
        val stored = pendingRequisition()
        val pending = approverPending()
        assertEquals("Stock count", pending.row(0).findViewById<TextView>(R.id.tvDescriptionApproval).text.toString())
        pending.row(0).findViewById<View>(R.id.approvedButtonExc).tap()
        dialogWith(R.id.btn_yes).findViewById<View>(R.id.btn_yes).performClick()
        // Status 3 means approved. Also checked is members[0] status 2 as the stored result.
        waitUntil { stored["index_status"].asInt == 3 }
        assertEquals(2, stored.getAsJsonArray("members")[0].asJsonObject["status"].asInt)
    }

    @Test
    fun aRejectNeedsAReasonAndKeepsIt() {
        val stored = pendingRequisition()
        val pending = approverPending()
        pending.row(0).findViewById<View>(R.id.rejectButtonExc).tap()
        val reject = dialogWith(R.id.remark_reject)
        reject.findViewById<View>(R.id.btn_yes).performClick()
        assertEquals("Remark can't be empty", ShadowToast.getTextOfLatestToast())
        // An empty remark is refused with a toast, and the record stays at status 1.
        assertEquals(1, stored["index_status"].asInt)
        reject.findViewById<EditText>(R.id.remark_reject).setText("Budget is used up")
        reject.findViewById<View>(R.id.btn_yes).performClick()
        waitUntil { stored["index_status"].asInt == 0 }
        // The reject reason is stored in approval_reason.
        assertEquals("Budget is used up", stored["approval_reason"].asString)
    }

    @Test
    fun theApproverFiltersTheApprovedTabByCreator() {
        logIn("citra@solroren.example", "Citra#2024")
        connectivity()
        val screen = open(OvtRequisitionActivity::class.java, Intent(app, OvtRequisitionActivity::class.java).putExtra("IS_APPROVAL", true))
        val approved = screen.showTab(1)
        waitUntil { approved.rowCount() == 1 }
        // "Rina" hides the row and "Budi" shows it, so this filter matches the requisition's
        // creator, not the employee it is for.
        filter(screen, approved) { it.findViewById<EditText>(R.id.etEmployee).setText("Rina") }
        waitUntil { approved.rowCount() == 0 }
        filter(screen, approved) { it.findViewById<EditText>(R.id.etEmployee).setText("Budi") }
        waitUntil { approved.rowCount() == 1 }
    }

    @Test
    fun theApprovalBadgeCountsWhatWaitsForTheUserAfterReturning() {
        // a deleted copy still names Citra as its waiting approver; the badge doesn't count it
        server.store().insert("ovt_requisitions", pendingRequisition().deepCopy().apply { addProperty("id", 3); addProperty("deleted", true) })
        val page = landing("citra@solroren.example", "Citra#2024")
        tapTile(page, 16)
        val menu = open(OvtRequisitionMenuActivity::class.java, shadowOf(page).nextStartedActivity)
        menu.findViewById<View>(R.id.ovtApprovalBtn).performClick()
        // The approval list is started for a result and opened with IS_APPROVAL true.
        val list = shadowOf(menu).nextStartedActivityForResult
        assertEquals(true, list.intent.getBooleanExtra("IS_APPROVAL", false))
        // Even a cancelled return must make the menu load the badge again.
        shadowOf(menu).receiveResult(list.intent, Activity.RESULT_CANCELED, null)
        waitUntil { menu.findViewById<View>(R.id.wrapper_ovt_req_approval_total).visibility == View.VISIBLE }
        // The badge shows 1: only id 2 counts, and the deleted id 3 does not.
        assertEquals("1", menu.findViewById<TextView>(R.id.ovt_req_approval_total).text.toString())
    }

    @Test
    fun anOwnPendingRequisitionIsDeletedFromItsRow() {
        val stored = pendingRequisition()
        val screen = budisRequisitions()
        val pending = screen.tab(0)
        waitUntil { pending.rowCount() == 1 }
        pending.row(0).findViewById<View>(R.id.removeBtn).tap()
        // After the confirm, the delete marks the record deleted and a second dialog appears; it
        // is dismissed before the row leaves.
        dialogWith(R.id.btn_yes).findViewById<View>(R.id.btn_yes).performClick()
        waitUntil { stored["deleted"].asBoolean }
        waitUntil { latestDialogOrNull() != null }
        latestDialog().findViewById<View>(R.id.btn_yes).performClick()
        waitUntil { pending.rowCount() == 0 }
    }

    @Test
    fun anOwnRequisitionIsEditedFromItsRowAndTheListShowsTheChange() {
        val stored = pendingRequisition()
        // Puts the file at its document path and lists it as attachment 70, so the edit screen has
        // one stored attachment to remove.
        server.store().putFile("/wms-api-ktm/public/documents/warrant-overtime/count-sheet.pdf", byteArrayOf(1, 2, 3), "application/pdf")
        stored.getAsJsonArray("attachments").add(com.google.gson.JsonObject().apply { addProperty("id", 70); addProperty("file_name", "count-sheet.pdf") })
        val screen = budisRequisitions()
        val pending = screen.tab(0)
        waitUntil { pending.rowCount() == 1 }
        pending.row(0).findViewById<View>(R.id.editBtn).tap()
        val asked = shadowOf(screen).nextStartedActivityForResult
        // The screen loads the employees and the requisition at once. Robolectric's spinner calls its
        // listener as soon as a selection is set, before any layout (a device does it after one), so
        // the backend is held while the screen opens and the loads are let in one at a time, with
        // the spinner laid out after each.
        val edit = synchronized(server.store()) { open(OvtRequisitionAddEdit::class.java, asked.intent) }
        val employees = edit.findViewById<Spinner>(R.id.spinnerRequestedFor)
        val looper = shadowOf(android.os.Looper.getMainLooper())
        // The loop gives up after 15 seconds if the description and the selected employee never
        // both arrive.
        val end = System.currentTimeMillis() + 15_000
        while (edit.findViewById<EditText>(R.id.et_description).text.toString() != "Stock count" || employees.selectedItem != "Rina Wijaya") {
            org.junit.Assert.assertTrue(System.currentTimeMillis() < end)
            // Runs one main-looper task at a time, or sleeps briefly while the backend has not
            // answered yet.
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
            // The spinner is measured and laid out after each task, which lets it report its
            // selection the way it does on a device.
            employees.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY))
            employees.layout(0, 0, 1080, 120)
        }
        // The hours field is filled from the stored requisition's limit.
        assertEquals("3", edit.findViewById<EditText>(R.id.et_hours).text.toString())
        type(edit, R.id.et_description, "Stock count, second warehouse")
        type(edit, R.id.et_hours, "1")
        type(edit, R.id.et_minutes, "45")
        // the stored sheet is removed and a new plan attached
        val files = edit.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.attachment_add_ovt_requisition)
        waitUntil { files.adapter?.itemCount == 1 }
        // The list is laid out so that position 0 has a view holder whose remove button can be
        // clicked.
        files.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        files.layout(0, 0, 1080, 300)
        files.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.attchRemove).performClick()
        edit.findViewById<View>(R.id.rl_support_document).performClick()
        pickDocument(edit, "count-plan.pdf", 1024)
        edit.findViewById<View>(R.id.dialog_rl_add_ovt_requisition).performClick()
        waitUntil { stored["maximum_hour"].asString == "01:45:00" }
        // The new file is stored under a name ending in _count-plan.pdf, and the removed sheet is
        // gone, leaving one attachment.
        waitUntil { stored.getAsJsonArray("attachments").map { it.asJsonObject["file_name"].asString }.let { it.size == 1 && it[0].endsWith("_count-plan.pdf") } }
        assertEquals("Stock count, second warehouse", stored["description"].asString)
        assertEquals(101, stored["employee_id"].asInt)
        // Still two requisitions: the edit changed record 2 and did not add a new one.
        assertEquals(2, server.store().list("ovt_requisitions").size)
        waitUntil { latestDialogOrNull()?.findViewById<View>(R.id.btn_yes) != null }
        dialogWith(R.id.btn_yes).findViewById<View>(R.id.btn_yes).performClick()
        // The edit screen's result is handed to the list by hand, which makes the list reload and
        // show the new description.
        shadowOf(screen).receiveResult(asked.intent, shadowOf(edit).resultCode, null)
        waitUntil { pending.rowCount() == 1 && pending.row(0).findViewById<TextView>(R.id.tvDescription).text.toString() == "Stock count, second warehouse" }
    }

    @Test
    fun aRequesterWithoutTheApprovalMenuSeesOnlyRequest() {
        val page = landing()
        tapTile(page, 16)
        val menu = open(OvtRequisitionMenuActivity::class.java, shadowOf(page).nextStartedActivity)
        // The default landing user gets the request button only.
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.ovtRequestBtn).visibility)
        assertEquals(View.GONE, menu.findViewById<View>(R.id.ovtApprovalBtn).visibility)
    }

    @Test
    fun theApprovedTabLoadsItsNextPageOnceThoughTheBottomIsReachedTwiceBeforeItArrives() {
        approvedRequisitionsUpTo(12)
        val screen = budisRequisitions()
        val approved = screen.showTab(1)
        nextPageAddedOnce(approved)
    }

    @Test
    fun aPullDownThatFailsStopsTheSpinnerInEachTab() {
        val screen = budisRequisitions()
        // All three tabs are shown, so each one has a swipe layout in place before the backend is
        // made unreachable.
        val tabs = (0..2).map { screen.showTab(it) }
        waitUntil { tabs[1].rowCount() == 1 }
        val swipes = tabs.map { it.requireView().findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeLayout) }
        System.setProperty("wms.backend", "http://127.0.0.1:1")
        swipes.forEach { pullDown(it) }
        // The timeout is swallowed; the assertion then requires all three spinners to have
        // stopped.
        runCatching { waitUntil(3_000) { swipes.none { it.isRefreshing } } }
        assertEquals(listOf(false, false, false), swipes.map { it.isRefreshing })
    }

    /** Budi's approved tab with six requisitions, its first row open in the detail pager (its window of three). */
    private fun approvedPager(): androidx.viewpager2.widget.ViewPager2 {
        approvedRequisitionsUpTo(6)
        val screen = budisRequisitions()
        val approved = screen.showTab(1)
        waitUntil { approved.rowCount() == 6 }
        // Tapping the first approved row opens the detail pager, which starts with a window of
        // three requisitions.
        approved.row(0).findViewById<View>(R.id.dataLayout).performClick()
        val detail = open(RequestDetailActivity::class.java, shadowOf(screen).nextStartedActivityForResult.intent)
        val pager = detail.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.request_view_pager)
        waitUntil { pager.adapter?.itemCount == 3 }
        return pager
    }

    @Test
    fun theDetailPagerAddsTheNextRequisitionOnceThoughItsLastPageIsReachedTwiceBeforeItArrives() {
        val pager = approvedPager()
        // With the backend held, the last page is reached twice before the fetch for the next
        // requisition can be answered.
        synchronized(server.store()) {
            pager.setCurrentItem(2, false)
            pager.setCurrentItem(1, false)
            pager.setCurrentItem(2, false)
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        waitUntil { pager.adapter!!.itemCount >= 4 }
        // The extra wait lets a duplicate fetch arrive if one was made. The count must stay at
        // exactly four.
        Thread.sleep(500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(4, pager.adapter!!.itemCount)
    }

    @Test
    fun theDetailPagerFetchesTheNextRequisitionAgainAfterAFailedTry() {
        val pager = approvedPager()
        System.setProperty("wms.backend", "http://127.0.0.1:1")
        // The fetch for the next requisition fails, because port 1 refuses the connection.
        pager.setCurrentItem(2, false)
        Thread.sleep(500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        System.setProperty("wms.backend", server.url())
        // Once the backend is reachable again, leaving the last page and coming back must fetch
        // the fourth requisition.
        pager.setCurrentItem(1, false)
        pager.setCurrentItem(2, false)
        waitUntil { pager.adapter!!.itemCount == 4 }
    }

    @Test
    fun aFilePickedOnceIsAttachedOnceThoughThePickerAlsoListsItAsAClip() {
        val screen = addScreen()
        screen.findViewById<View>(R.id.rl_support_document).performClick()
        pickDocument(screen, "count-plan.pdf", 1024, alsoAsClip = true)
        val files = screen.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.attachment_add_ovt_requisition)
        waitUntil { (files.adapter?.itemCount ?: 0) > 0 }
        // The short wait and idle let a second add land if one was made, so a count of 1 shows the
        // file was added once.
        Thread.sleep(200)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(1, files.adapter!!.itemCount)
    }

    @Test
    fun aPendingRowBoundAgainToARejectedRequisitionShowsItRejectedWithoutTheMenu() {
        // A copy of the pending requisition with status 0 is a rejected one.
        // pendingRowReboundAsRejected binds a pending row to it.
        server.store().insert("ovt_requisitions", pendingRequisition().deepCopy().apply {
            addProperty("id", 3); addProperty("token", "req-seed-0003"); addProperty("index_status", 0)
        })
        val row = pendingRowReboundAsRejected(budisRequisitions())
        assertEquals(app.getString(R.string.tab_rejected), row.findViewById<TextView>(R.id.statusName).text.toString())
        assertEquals(View.GONE, row.findViewById<View>(R.id.moreContainer).visibility)
    }
}
