/*
 * Tests the claim screens the same way as the business-trip tests. Own claims come from the
 * landing tile and the approver's list comes through the approval screen, followed by tab
 * switches, row taps and dialog confirmations checked against the records the store keeps. Besides
 * approve, reject, revise and delete, the tests cover the add/edit form: the item dialog, required
 * fields, currency choice, attachments, the monthly limit and amount formatting. They also cover
 * sorting and filtering results handed back with receiveResult, paging past ten rows, both detail
 * screens and PDF downloads. Tests that change seeded data do so in the store before opening a
 * screen, and some fix the store's clock so stored dates are predictable.
 */
package com.solroren.lm.wmsmobile.claim

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.approval.ApprovalActivity
import com.solroren.lm.wmsmobile.ui.claim.ClaimActivity
import com.solroren.lm.wmsmobile.ui.claim.ClaimDetailActivity
import com.solroren.lm.wmsmobile.ui.claim.list.ClaimAdapter
import com.solroren.lm.wmsmobile.ui.claim.list.ClaimAddEditActivity
import com.solroren.lm.wmsmobile.ui.claim.list.ClaimListApprovedFragment
import com.solroren.lm.wmsmobile.ui.claim.list.ClaimListFilterActivity
import com.solroren.lm.wmsmobile.ui.claim.list.ClaimListRejectedFragment
import com.solroren.lm.wmsmobile.ui.claim.list.ClaimListVerificationFragment
import com.solroren.lm.wmsmobile.ui.claim.list.ClaimListWaitingFragment
import com.solroren.lm.wmsmobile.ui.requestdetail.ClaimDetailFragment
import com.solroren.lm.wmsmobile.ui.requestdetail.RequestDetailActivity
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Claims: the own tabs, the approver's decisions, delete, detail (by id and in the pager) and the PDF. */
class ClaimTest : ClaimScreens() {

    /**
     * Opens the requester's list from the claim tile. IS_APPROVAL is read with a default of true,
     * so a missing extra fails as well as a true one.
     */
    private fun ownClaims(): ClaimActivity {
        val page = landing()
        val intent = tile(page, R.string.claim)
        assertFalse(intent.getBooleanExtra("IS_APPROVAL", true))
        return open(ClaimActivity::class.java, intent)
    }

    /**
     * Logs in as the approver account and goes through the approval screen's claim entry. The
     * started list must be in approval mode, with a default of false so a missing extra fails.
     */
    private fun approverClaims(): ClaimActivity {
        val page = landing(BUDI, BUDI_PASSWORD)
        click(page.window.decorView, R.id.button_approval)
        val approval = open(ApprovalActivity::class.java, started(page)!!)
        click(approval.window.decorView, R.id.claim_approval)
        val intent = started(approval)!!
        assertTrue(intent.getBooleanExtra("IS_APPROVAL", false))
        return open(ClaimActivity::class.java, intent)
    }

    /** The edit button of the pending tab's row (of four) at position: the edit screen, its items loaded. */
    private fun editFromRow(screen: ClaimActivity, pending: Fragment, position: Int, claimId: String): ClaimAddEditActivity {
        click(row(rows(pending, 4), position), R.id.editBtn)
        val asked = shadowOf(screen).nextStartedActivityForResult
        // CLAIM_ID travels as a string, so callers pass the expected id as text.
        assertEquals(claimId, asked.intent.getStringExtra("CLAIM_ID"))
        val edit = open(ClaimAddEditActivity::class.java, asked.intent)
        // Waiting for more than one entry in the item list lets the saved items load before the
        // caller submits or edits.
        waitUntil { (edit.findViewById<RecyclerView>(R.id.rv_claim_item).adapter?.itemCount ?: 0) > 1 }
        return edit
    }

    /**
     * The record is fetched again on every call, since tests poll it for server-side changes and
     * also write into it before screens load.
     */
    private fun claim(id: Long) = server.store().get("claims", id)

    @Test
    fun theOwnClaimsAreListedByStatusPerTabWithTheTypesCached() {
        // Besides the per-tab counts, the list caches the claim types in the PREFS_TYPES
        // preferences. Both keys are polled until present, and the category list must include
        // Client Entertainment, which the item tests later choose.
        val screen = ownClaims()
        assertEquals("Claim", screen.findViewById<TextView>(R.id.tvTitleBar).text.toString())
        // waiting 1, partly approved 2, revision 4 and draft 5; approved 3 (one still being verified); rejected 0
        rows(tab(screen, ClaimListWaitingFragment::class.java), 4)
        rows(tab(screen, ClaimListApprovedFragment::class.java), 2)
        rows(tab(screen, ClaimListVerificationFragment::class.java), 1)
        rows(tab(screen, ClaimListRejectedFragment::class.java), 1)
        val types = screen.getSharedPreferences("PREFS_TYPES", Context.MODE_PRIVATE)
        waitUntil { types.getString("claim_category", null) != null && types.getString("default_claim_currency", null) != null }
        assertTrue(types.getString("claim_category", "")!!.contains("Client Entertainment"))
    }

    @Test
    fun anApproverApprovesAPendingClaim() {
        // Claim 3 is the only claim waiting for this approver, so the pending tab holds one row.
        // The approval changes two entries: the approver's own entry becomes 3, and the next entry
        // becomes 2.
        val screen = approverClaims()
        val pending = tab(screen, ClaimListWaitingFragment::class.java)
        click(row(rows(pending, 1), 0), R.id.approvedButton)
        click(dialogWith(R.id.btn_yes), R.id.btn_yes)
        waitUntil { claim(3)["approvers"].asJsonArray[0].asJsonObject["status"].asInt == 3 }
        // the next level now decides, and the row leaves Budi's pending tab
        assertEquals(2, claim(3)["approvers"].asJsonArray[1].asJsonObject["status"].asInt)
        rows(pending, 0)
    }

    @Test
    fun aMailReplyThatIsNotTheExpectedJsonIsReported() {
        val screen = approverClaims()
        click(row(rows(tab(screen, ClaimListWaitingFragment::class.java), 1), 0), R.id.approvedButton)
        // a host that answers every request with an empty JSON object
        val empty = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        empty.createContext("/") { it.sendResponseHeaders(200, 2); it.responseBody.use { out -> out.write("{}".toByteArray()) } }
        empty.start()
        try {
            dialogWith(R.id.btn_yes).findViewById<View>(R.id.btn_yes).performClick()
            // once the approval is stored, the mails and pushes it asks for go to that host
            val end = System.currentTimeMillis() + 15_000
            // This loop polls every 10 ms for at most 15 seconds and does not idle the looper. If
            // the status never reaches 3, the property is set anyway and the toast wait decides
            // the outcome.
            while (claim(3)["approvers"].asJsonArray[0].asJsonObject["status"].asInt != 3 && System.currentTimeMillis() < end) Thread.sleep(10)
            // Only the requests made after this point go to the local host. The approval itself
            // already reached the normal backend, so the failure shows up in the follow-up reply
            // as a toast ending with the missing response_code.
            System.setProperty("wms.backend", "http://127.0.0.1:" + empty.address.port)
            waitUntil { ShadowToast.getTextOfLatestToast().orEmpty().endsWith(": No value for response_code") }
        } finally {
            // The server is stopped in finally, so its port is released even when the toast wait
            // fails.
            empty.stop(0)
        }
    }

    @Test
    fun rejectAndReviseNeedARemark() {
        val screen = approverClaims()
        val pending = tab(screen, ClaimListWaitingFragment::class.java)
        // Confirming a rejection with an empty remark must only show the toast, so index_status
        // stays 1. The reject dialog is then cancelled by finding it among the shown dialogs
        // before the revise path is tried.
        click(row(rows(pending, 1), 0), R.id.rejectButton)
        val reject = dialogWith(R.id.remark_reject)
        click(reject, R.id.btn_yes)
        assertEquals("Remark can't be empty", ShadowToast.getTextOfLatestToast())
        assertEquals(1, claim(3)["index_status"].asInt)
        ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<android.view.View>(R.id.remark_reject) != null }.cancel()

        click(row(rows(pending, 1), 0), R.id.reviseButton)
        val revise = dialogWith(R.id.remark_revise)
        // Revise also refuses an empty remark. With "Add the receipt" typed, the claim's
        // index_status and the approver's entry both become 4.
        click(revise, R.id.btn_yes)
        assertEquals("Remark can't be empty", ShadowToast.getTextOfLatestToast())
        revise.findViewById<EditText>(R.id.remark_revise).setText("Add the receipt")
        click(revise, R.id.btn_yes)
        waitUntil { claim(3)["index_status"].asInt == 4 }
        assertEquals(4, claim(3)["approvers"].asJsonArray[0].asJsonObject["status"].asInt)
    }

    @Test
    fun oldestFirstSortsTheTabByClaimDate() {
        val screen = ownClaims()
        val pending = tab(screen, ClaimListWaitingFragment::class.java)
        // The lambda re-reads the four rows' submit dates on every call, so the final wait sees
        // the list after the sorted reload.
        val dates = { (0 until 4).map { row(rows(pending, 4), it).findViewById<TextView>(R.id.tvDateSubmit).text.toString() } }
        val latest = dates()
        click(pending.requireView(), R.id.inSortFilter)
        val asked = shadowOf(screen).nextStartedActivityForResult
        val filter = open(ClaimListFilterActivity::class.java, asked.intent)
        click(filter.window.decorView, R.id.tvOldest)
        click(filter.window.decorView, R.id.btnApply)
        // Choosing oldest first must put claim_date into arg_order_value. Once that result is
        // delivered, the tab must list the same four dates in exactly reverse order.
        assertEquals("claim_date", shadowOf(filter).resultIntent.getStringExtra("arg_order_value"))
        shadowOf(screen).receiveResult(asked.intent, shadowOf(filter).resultCode, shadowOf(filter).resultIntent)
        waitUntil { dates() == latest.reversed() }
    }

    @Test
    fun theAddButtonOpensAnItemThatNeedsEachRequiredField() {
        val screen = ownClaims()
        val pending = tab(screen, ClaimListWaitingFragment::class.java)
        rows(pending, 4)
        // The item dialog shows the monthly limit only if claim_limit is cached, so the test waits
        // for that key before adding.
        waitUntil { screen.getSharedPreferences("PREFS_TYPES", Context.MODE_PRIVATE).contains("claim_limit") }
        click(pending.requireView(), R.id.rl_add_claim)
        val asked = shadowOf(screen).nextStartedActivityForResult
        assertEquals(null, asked.intent.getStringExtra("CLAIM_ID"))
        val add = open(ClaimAddEditActivity::class.java, asked.intent)
        val item = dialogWith(R.id.claim_item_add_btn)
        // the month's claims against the monthly limit
        assertEquals(View.VISIBLE, item.findViewById<View>(R.id.limitWrapper).visibility)
        assertTrue(item.findViewById<TextView>(R.id.textLimit).text.toString().endsWith("/ 10,000,000"))
        val category = item.findViewById<Spinner>(R.id.dialog_spinner_category)
        waitUntil { (0 until category.adapter.count).any { category.adapter.getItem(it) == "Client Entertainment" } }
        category.setSelection((0 until category.adapter.count).first { category.adapter.getItem(it) == "Client Entertainment" })
        // Choosing Client Entertainment reveals venue and company fields after the choice is
        // handled, hence the wait for venueWrapper.
        waitUntil { item.findViewById<View>(R.id.venueWrapper).visibility == View.VISIBLE }
        // Adding with nothing filled must flag the date, value and description with their own
        // messages, the category's fields with cant_empty and the missing attachment with its
        // icon.
        click(item, R.id.claim_item_add_btn)
        val error = { id: Int -> item.findViewById<TextView>(id).error?.toString() }
        assertEquals(add.getString(R.string.date_is_required), error(R.id.dialog_et_date))
        assertEquals(add.getString(R.string.value_is_required), error(R.id.dialog_et_value))
        assertEquals(add.getString(R.string.description_is_required), error(R.id.dialog_et_description))
        // the category's own fields say they can't be empty (not "date is required")
        assertEquals(add.getString(R.string.cant_empty), error(R.id.dialog_et_venue))
        assertEquals(add.getString(R.string.cant_empty), error(R.id.dialog_et_company))
        assertEquals(View.VISIBLE, item.findViewById<View>(R.id.iv_error_support_document).visibility)
        // Seven is the seeded claim count, so nothing was sent to the server by the refused add.
        assertTrue(server.store().list("claims").size == 7)
    }

    /** Fills the item dialog now showing, attaches a picked file and adds the item; returns the file's bytes. */
    private fun addItem(add: ClaimAddEditActivity, category: String, currency: String?, amount: String, description: String, file: String): ByteArray {
        // A null currency keeps the dialog's default. Otherwise the currency list dialog is laid
        // out and the row whose name matches is tapped. The date is always yesterday. The final
        // wait lets the item dialog close, so the next dialogWith() cannot find the old one.
        val item = dialogWith(R.id.claim_item_add_btn)
        val spinner = item.findViewById<Spinner>(R.id.dialog_spinner_category)
        waitUntil { (0 until spinner.adapter.count).any { spinner.adapter.getItem(it) == category } }
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == category })
        click(item, R.id.dialog_et_date)
        pickDay(LocalDate.now().minusDays(1))
        if (currency != null) {
            click(item, R.id.dialog_et_currency)
            val list = dialogWith(R.id.rv_list).findViewById<RecyclerView>(R.id.rv_list)
            waitUntil { (list.adapter?.itemCount ?: 0) > 1 }
            laidOut(list)
            val row = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
                .first { it.findViewById<TextView>(R.id.claim_currency_name).text.toString() == currency }
            click(row, R.id.dataLayout)
        }
        item.findViewById<EditText>(R.id.dialog_et_value).setText(amount)
        item.findViewById<EditText>(R.id.dialog_et_description).setText(description)
        click(item, R.id.rl_support_document)
        val bytes = pickFile(add, file)
        click(item, R.id.claim_item_add_btn)
        waitUntil { ShadowDialog.getShownDialogs().none { it.isShowing && it.findViewById<View>(R.id.claim_item_add_btn) != null } }
        return bytes
    }

    @Test
    fun aNewClaimOfTwoItemsIsSentWithItsAttachments() {
        val screen = ownClaims()
        val pending = tab(screen, ClaimListWaitingFragment::class.java)
        rows(pending, 4)
        click(pending.requireView(), R.id.rl_add_claim)
        val asked = shadowOf(screen).nextStartedActivityForResult
        val add = open(ClaimAddEditActivity::class.java, asked.intent)
        // The first item keeps the default currency. The second is opened with add_item, chosen in
        // USD and given an amount of 5.
        val taxi = addItem(add, "Transport", null, "150000", "Taxi to the warehouse", "taxi.png")
        click(add.window.decorView, R.id.add_item)
        val lunch = addItem(add, "Meal", "USD", "5", "Lunch with the auditor", "lunch.png")
        // After two items the list counts three entries, so it holds one more entry than the items
        // added.
        assertEquals(3, add.findViewById<RecyclerView>(R.id.rv_claim_item).adapter!!.itemCount)
        click(add.window.decorView, R.id.add_claim_btn)
        finished(add)
        shadowOf(screen).receiveResult(asked.intent, shadowOf(add).resultCode, shadowOf(add).resultIntent)

        val stored = claim(8)
        assertEquals(1, stored["index_status"].asInt)
        val items = stored["items"].asJsonArray.map { it.asJsonObject }
        assertEquals(listOf("IDR", "USD"), items.map { it["currency_code"].asString })
        // The expected total is 150000 + 5 × 16200 = 231000. The 0.01 tolerance absorbs
        // floating-point error in the stored double.
        assertEquals(150000 + 5 * 16200.0, stored["total_amount"].asDouble, 0.01)
        // Each item's first attachment path must lead to a stored file whose bytes equal the PNG
        // picked for it, in item order.
        val kept = items.map { server.store().file(it["attachments"].asJsonArray[0].asJsonObject["path"].asString)!!.bytes.toList() }
        assertEquals(listOf(taxi.toList(), lunch.toList()), kept)
        // the new claim heads the pending tab
        val amount = row(rows(pending, 5), 0).findViewById<TextView>(R.id.tvAmount).text.toString()
        // Only the digits are compared, so grouping separators and the currency label do not
        // matter. startsWith lets a decimal part follow 231000.
        assertTrue(amount, amount.filter { it.isDigit() }.startsWith("231000"))
    }

    @Test
    fun aClaimSentBackForRevisionIsMendedAndSentAgain() {
        val screen = ownClaims()
        val pending = tab(screen, ClaimListWaitingFragment::class.java)
        // rows newest first: 7 (draft), 6 (revision: "Please add the guest's company"), 4, 3
        val edit = editFromRow(screen, pending, 1, "6")
        val items = edit.findViewById<RecyclerView>(R.id.rv_claim_item)
        // sent back unchanged, the category's required company is still missing
        click(edit.window.decorView, R.id.add_claim_btn)
        waitUntil { latestDialogOrNull() != null }
        // The refused send shows the first item's missing company in a dialog. Confirming it
        // leaves the claim at index_status 4, so nothing was stored.
        assertEquals("Item 1: Company is required", dialogText())
        click(latestDialog().window!!.decorView, R.id.btn_yes)
        assertEquals(4, claim(6)["index_status"].asInt)
        // Editing the first item shows companyWrapper only once the category's fields are set up.
        // After the company is filled and the claim sent again, the claim returns to index_status
        // 1, and the stored venue must survive the edit.
        click(laidOut(items).findViewHolderForAdapterPosition(0)!!.itemView, R.id.edit_claim_item)
        val item = dialogWith(R.id.claim_item_add_btn)
        waitUntil { item.findViewById<View>(R.id.companyWrapper).visibility == View.VISIBLE }
        item.findViewById<EditText>(R.id.dialog_et_company).setText("PT Sumber Niaga")
        click(item, R.id.claim_item_add_btn)
        click(edit.window.decorView, R.id.add_claim_btn)
        finished(edit)
        assertEquals(1, claim(6)["index_status"].asInt)
        assertEquals("PT Sumber Niaga", claim(6)["items"].asJsonArray[0].asJsonObject["additional_company"].asString)
        assertEquals("Plaza Senayan", claim(6)["items"].asJsonArray[0].asJsonObject["additional_venue"].asString)
    }

    @Test
    fun anApproverApprovesSeveralSelectedClaimsAtOnce() {
        // a second claim of Rina waiting for Budi
        server.store().insert("claims", claim(3).deepCopy().apply {
            // The copy of claim 3 drops its id and gets a new token and code. The store then holds
            // an eighth claim, which the later wait reads as id 8.
            remove("id"); addProperty("claim_token", "seedclaim0008"); addProperty("claim_code", "CLM/2025/03/0008")
        })
        val screen = approverClaims()
        val pending = tab(screen, ClaimListWaitingFragment::class.java)
        val rv = rows(pending, 2)
        // A long press on the first row starts selection mode. The second row is then selected
        // with an ordinary tap after a fresh layout, and the approvalSelected bar must be visible
        // before the multi-approve button is pressed.
        row(rv, 0).findViewById<View>(R.id.dataLayout).performLongClick()
        click(row(laidOut(rv), 1), R.id.dataLayout)
        assertEquals(View.VISIBLE, pending.requireView().findViewById<View>(R.id.approvalSelected).visibility)
        click(pending.requireView(), R.id.approvedMultiButton)
        click(dialogWith(R.id.btn_yes), R.id.btn_yes)
        waitUntil { listOf(3L, 8L).all { claim(it)["approvers"].asJsonArray[0].asJsonObject["status"].asInt == 3 } }
        rows(pending, 0)
    }

    @Test
    fun aPendingClaimIsEditedAndSentAgain() {
        val screen = ownClaims()
        val pending = tab(screen, ClaimListWaitingFragment::class.java)
        // The store clock is fixed before editing. Sending claim 3 unchanged must end with
        // RESULT_OK, set submit_date to the fixed instant's UTC day and keep index_status 1.
        server.store().setClock(Clock.fixed(Instant.parse("2025-03-10T03:00:00Z"), ZoneOffset.UTC))
        // rows newest first: 7 (draft), 6 (revision), 4, 3 (waiting)
        val edit = editFromRow(screen, pending, 3, "3")
        click(edit.window.decorView, R.id.add_claim_btn)
        finished(edit)
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(edit).resultCode)
        assertEquals("2025-03-10", claim(3)["submit_date"].asString)
        assertEquals(1, claim(3)["index_status"].asInt)
    }

    @Test
    fun aPendingRowOpensItsOwnClaimInTheDetailPager() {
        val screen = ownClaims()
        val pending = tab(screen, ClaimListWaitingFragment::class.java)
        // rows newest first: 7 (draft), 6 (revision), 4, 3
        click(row(rows(pending, 4), 1), R.id.dataLayout)
        val pager = open(RequestDetailActivity::class.java, started(screen)!!)
        waitUntil { pager.supportFragmentManager.fragments.filterIsInstance<ClaimDetailFragment>().firstOrNull { it.isResumed }
            ?.view?.findViewById<TextView>(R.id.tvClaimCode)?.text?.toString() == "CLM/2025/03/0006" }
    }

    @Test
    fun theRequesterDeletesAPendingClaim() {
        val screen = ownClaims()
        val pending = tab(screen, ClaimListWaitingFragment::class.java)
        // Deletion marks exactly one claim with claim_status "N" instead of removing it, and the
        // pending tab drops from four rows to three.
        click(row(rows(pending, 4), 0), R.id.removeBtn)
        click(dialogWith(R.id.btn_yes), R.id.btn_yes)
        waitUntil { server.store().list("claims").count { it["claim_status"].asString == "N" } == 1 }
        rows(pending, 3)
    }

    @Test
    fun theDetailShowsAClaimById() {
        ownClaims()
        // Here claimId is a string extra, unlike the trip detail's number. Claim 7 is then marked
        // deleted before its detail opens; the screen must show a dialog with btn_yes, and
        // confirming it finishes the activity.
        val detail = open(ClaimDetailActivity::class.java, Intent(app, ClaimDetailActivity::class.java).putExtra("claimId", "1"))
        waitUntil { detail.findViewById<TextView>(R.id.tvClaimCode).text.toString() == "CLM/2025/02/0001" }
        // a claim deleted meanwhile says so and closes
        server.store().get("claims", 7).addProperty("claim_status", "N")
        val gone = open(ClaimDetailActivity::class.java, Intent(app, ClaimDetailActivity::class.java).putExtra("claimId", "7"))
        waitUntil { latestDialogOrNull()?.let { it.findViewById<android.view.View>(R.id.btn_yes) != null } == true }
        click(latestDialog().window!!.decorView, R.id.btn_yes)
        assertTrue(gone.isFinishing)
    }

    @Test
    fun theRowPdfIsDownloadedNotifiedAndOpened() {
        val screen = ownClaims()
        val pending = tab(screen, ClaimListWaitingFragment::class.java)
        click(row(rows(pending, 4), 0), R.id.btnDownloadPdf)
        val dir = File(screen.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
        var view: Intent? = null
        waitUntil { view = started(screen); view != null }
        assertEquals(Intent.ACTION_VIEW, view!!.action)
        // single() fails unless the WMS folder holds exactly one .pdf. The file must start with
        // %PDF, an ACTION_VIEW intent must have started and exactly one notification must have
        // been posted.
        val pdf = dir.listFiles()!!.single { it.name.endsWith(".pdf") }
        assertEquals("%PDF", pdf.readBytes().copyOf(4).toString(Charsets.US_ASCII))
        val notes = shadowOf(screen.getSystemService(android.app.NotificationManager::class.java)).allNotifications
        assertNotNull(notes.singleOrNull())
    }

    @Test
    fun rowPdfsAskedForJustBeforeLeavingStopNothingAfterwards() {
        val controller = org.robolectric.Robolectric.buildActivity(ClaimActivity::class.java, tile(landing(), R.string.claim)).setup()
        val rv = rows(tab(controller.get(), ClaimListWaitingFragment::class.java), 4)
        // rows newest first: 7, 6, 4, 3; the server has made 6's PDF when the user asks for 7's and
        // leaves. What would stop the app on a device (an exception nobody catches on the main
        // thread) is kept here.
        click(row(rv, 1), R.id.btnDownloadPdf)
        val end = System.currentTimeMillis() + 15_000
        // The store is polled for up to 15 seconds, in 20 ms steps, until claim 6's PDF exists at
        // that path. Only then is row 0's button pressed, with performClick directly rather than
        // click(), so there is no pause before destroy.
        while (server.store().file("/wms-api-ktm/public/documents/1/claim/pdf/CLM-2025-03-0006.pdf") == null && System.currentTimeMillis() < end) Thread.sleep(20)
        row(rv, 0).findViewById<View>(R.id.btnDownloadPdf).performClick()
        val crashes = mutableListOf<Throwable>()
        val main = Thread.currentThread()
        val before = main.uncaughtExceptionHandler
        // The main thread's uncaught-exception handler is swapped so anything thrown while the
        // looper is idled twenty times, over about a second, is collected rather than lost. The
        // old handler is restored in finally, and the collected list must be empty.
        main.setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            controller.destroy()
            repeat(20) {
                Thread.sleep(50)
                shadowOf(android.os.Looper.getMainLooper()).idle()
            }
        } finally {
            main.uncaughtExceptionHandler = before
        }
        assertEquals(listOf<Throwable>(), crashes)
    }

    // ---- the list tabs' paging and the filter screen after a reset ----

    /** Thirteen more claims of Rina like the seeded one, so that its tabs hold more than a page. */
    private fun moreLike(id: Long) = repeat(13) { server.store().insert("claims", claim(id).deepCopy().apply { remove("id") }) }

    /**
     * The tab's first page on a short screen: the user flings to its end and, before the next page
     * has come, pulls back a little and down to the end again. Returns the rows held once the
     * answers are in.
     */
    private fun rowsAfterABounceAtTheEnd(tab: Fragment): Int {
        // Ten is the first page's size. After more than ten rows arrive, twenty idle rounds over
        // about a second let a duplicate page land before the rows are counted.
        val rv = list(tab)
        waitUntil { rv.adapter?.itemCount == 10 }
        bounceAtTheEnd(rv)
        waitUntil { rv.adapter!!.itemCount > 10 }
        repeat(20) {
            Thread.sleep(50)
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        return rv.adapter!!.itemCount
    }

    @Test
    fun scrollingOnAtTheEndBeforeTheNextPageComesAddsThatPageOnce() {
        // Thirteen copies each of claims 2, 5 and 3 are added. The expected counts are waiting 4 +
        // 13 = 17, approved 2 + 13 = 15, verification 1 + 13 = 14 and rejected 1 + 13 = 14. Each
        // exceeds a page of ten, so a second page is needed, and a page added twice would
        // overshoot.
        moreLike(2) // approved, still to be verified
        moreLike(5) // rejected
        moreLike(3) // waiting for the first approver
        val screen = ownClaims()
        val tabs = listOf(ClaimListWaitingFragment::class.java, ClaimListApprovedFragment::class.java,
            ClaimListVerificationFragment::class.java, ClaimListRejectedFragment::class.java)
        val held = tabs.associate { it.simpleName to rowsAfterABounceAtTheEnd(tab(screen, it)) }
        assertEquals(mapOf("ClaimListWaitingFragment" to 17, "ClaimListApprovedFragment" to 15,
            "ClaimListVerificationFragment" to 14, "ClaimListRejectedFragment" to 14), held)
    }

    @Test
    fun afterAResetAFilterWithoutADateReopensWithNoDateRange() {
        val screen = ownClaims()
        val pending = tab(screen, ClaimListWaitingFragment::class.java)
        rows(pending, 4)
        // Each call taps the tab's filter control and opens a new filter screen, returning the
        // request intent together with that screen.
        fun filterScreen(): Pair<Intent, ClaimListFilterActivity> {
            click(pending.requireView(), R.id.inSortFilter)
            val asked = shadowOf(screen).nextStartedActivityForResult
            return asked.intent to open(ClaimListFilterActivity::class.java, asked.intent)
        }
        fun answer(asked: Intent, filter: ClaimListFilterActivity) =
            shadowOf(screen).receiveResult(asked, shadowOf(filter).resultCode, shadowOf(filter).resultIntent)

        // The sequence is a reset, then a filter with only verified chosen, then a third screen
        // opened just to inspect its state. Its start date must read tap_to_set and the clear icon
        // must stay hidden, so no date range carries over.
        val (reset, first) = filterScreen()
        click(first.window.decorView, R.id.btnReset)
        answer(reset, first)
        val (verified, second) = filterScreen()
        click(second.window.decorView, R.id.etVerifiedYes)
        click(second.window.decorView, R.id.btnApply)
        answer(verified, second)

        val (_, third) = filterScreen()
        assertEquals(third.getString(R.string.tap_to_set), third.findViewById<TextView>(R.id.etStartDate).text.toString())
        assertEquals(View.GONE, third.findViewById<View>(R.id.ivCloseRedWrapper).visibility)
    }

    // The claim item form: the monthly limit it shows and the item amount typed and edited.

    @Test
    fun withoutAMonthlyLimitTheItemShowsNoLimit() {
        // Every claim_settings record gets a monthly_claim_limit of 0 before the screen loads. The
        // wait for claim_limit ensures the item dialog opens with that value known, and
        // limitWrapper must then be gone.
        server.store().list("claim_settings").forEach { it.addProperty("monthly_claim_limit", 0) }
        val screen = ownClaims()
        val pending = tab(screen, ClaimListWaitingFragment::class.java)
        rows(pending, 4)
        waitUntil { screen.getSharedPreferences("PREFS_TYPES", Context.MODE_PRIVATE).contains("claim_limit") }
        click(pending.requireView(), R.id.rl_add_claim)
        open(ClaimAddEditActivity::class.java, shadowOf(screen).nextStartedActivityForResult.intent)
        assertEquals(View.GONE, dialogWith(R.id.claim_item_add_btn).findViewById<View>(R.id.limitWrapper).visibility)
    }

    @Test
    fun anAmountWhoseFractionStartsWithZeroIsTyped() {
        val screen = ownClaims()
        val pending = tab(screen, ClaimListWaitingFragment::class.java)
        rows(pending, 4)
        click(pending.requireView(), R.id.rl_add_claim)
        open(ClaimAddEditActivity::class.java, shadowOf(screen).nextStartedActivityForResult.intent)
        val value = dialogWith(R.id.claim_item_add_btn).findViewById<EditText>(R.id.dialog_et_value)
        "1500.05".forEach { value.append(it.toString()) }
        assertEquals("1,500.05", value.text.toString())
    }

    @Test
    fun anItemOfTenMillionOrMoreIsEditedAsAPlainAmount() {
        // Claim 3's first item is raised to 12,500,000 in the store before the list loads. Editing
        // that item must show the value with plain digit grouping.
        claim(3)["items"].asJsonArray[0].asJsonObject.addProperty("detail_value", 12500000)
        val screen = ownClaims()
        val pending = tab(screen, ClaimListWaitingFragment::class.java)
        // rows newest first: 7 (draft), 6 (revision), 4, 3 (waiting)
        val edit = editFromRow(screen, pending, 3, "3")
        click(laidOut(edit.findViewById(R.id.rv_claim_item)).findViewHolderForAdapterPosition(0)!!.itemView, R.id.edit_claim_item)
        assertEquals("12,500,000", dialogWith(R.id.claim_item_add_btn).findViewById<EditText>(R.id.dialog_et_value).text.toString())
    }

    @Test
    fun aDraftRowBoundAgainToARejectedClaimShowsItRejectedWithoutTheMenu() {
        val screen = ownClaims()
        // rows newest first: 7 (draft), 6 (revision), 4, 3
        val holder = rows(tab(screen, ClaimListWaitingFragment::class.java), 4).findViewHolderForAdapterPosition(0)!!
        (rows(tab(screen, ClaimListRejectedFragment::class.java), 1).adapter as ClaimAdapter).onBindViewHolder(holder, 0)
        assertEquals(app.getString(R.string.tab_rejected), holder.itemView.findViewById<TextView>(R.id.statusName).text.toString())
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.moreContainer).visibility)
    }
}
