/*
 * Drives the business-trip screens under Robolectric against the test backend's store. Each test
 * opens the list in one of two ways: from the landing page's request tile for the requester's own
 * trips, or through the approval screen for the approver account. It then switches the pager with
 * tab(), waits with rows() until the tab holds an exact row count, and taps rows and dialogs with
 * click(), which pauses and idles the main looper before each tap. Outcomes are read from the
 * store records returned by trip(), from toasts, from started intents and from files under the
 * app's Documents/WMS folder. Screens opened for a result have their result handed back by hand
 * with receiveResult.
 */
package com.solroren.lm.wmsmobile.claim

import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.approval.ApprovalActivity
import com.solroren.lm.wmsmobile.ui.businesstrip.BusinessTripActivity
import com.solroren.lm.wmsmobile.ui.businesstrip.BusinessTripDetailActivity
import com.solroren.lm.wmsmobile.ui.businesstrip.list.BusinessTripAdapter
import com.solroren.lm.wmsmobile.ui.businesstrip.list.BusinessTripAddEditActivity
import com.solroren.lm.wmsmobile.ui.businesstrip.list.BusinessTripListApprovedFragment
import com.solroren.lm.wmsmobile.ui.businesstrip.list.BusinessTripListFilterActivity
import com.solroren.lm.wmsmobile.ui.businesstrip.list.BusinessTripListRejectedFragment
import com.solroren.lm.wmsmobile.ui.businesstrip.list.BusinessTripListWaitingFragment
import java.io.File
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import android.widget.Spinner
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import androidx.recyclerview.widget.RecyclerView

/** Business trips: the own tabs, the approver's decision, delete, detail and the local PDF. */
class BusinessTripTest : ClaimScreens() {

    /**
     * Opens the list as the requester. The IS_APPROVAL check reads the extra with a default of
     * true, so the assert fails if the tile left the extra out, not only if it set it to true.
     */
    private fun ownTrips(): BusinessTripActivity {
        val intent = tile(landing(), R.string.business_trip)
        assertFalse(intent.getBooleanExtra("IS_APPROVAL", true))
        return open(BusinessTripActivity::class.java, intent)
    }

    /**
     * The record is fetched again on every call, because tests both poll it for changes made by
     * the app's requests and write into it to change what the server sees next.
     */
    private fun trip(id: Long) = server.store().get("business_trips", id)

    /**
     * Each tab of the default user's list must settle on an exact count: one waiting, two approved
     * and one rejected. rows() fails by timeout if a tab never reaches its count, so a tab showing
     * another tab's trips fails here.
     */
    @Test
    fun theOwnTripsAreListedByStatusPerTab() {
        val screen = ownTrips()
        rows(tab(screen, BusinessTripListWaitingFragment::class.java), 1)
        rows(tab(screen, BusinessTripListApprovedFragment::class.java), 2)
        rows(tab(screen, BusinessTripListRejectedFragment::class.java), 1)
    }

    /**
     * The approval-mode list is reached through the approval screen. That screen's intent must
     * carry IS_APPROVAL true, read with a default of false so a missing extra fails. Approving row
     * 0 and confirming the yes dialog must set the first approvers entry of trip 1 to status 3,
     * and the pending tab must then drop to zero rows.
     */
    @Test
    fun anApproverApprovesAPendingTrip() {
        val page = landing(BUDI, BUDI_PASSWORD)
        click(page.window.decorView, R.id.button_approval)
        val approval = open(ApprovalActivity::class.java, started(page)!!)
        click(approval.window.decorView, R.id.business_trip_approval)
        val intent = started(approval)!!
        assertTrue(intent.getBooleanExtra("IS_APPROVAL", false))
        val screen = open(BusinessTripActivity::class.java, intent)
        val pending = tab(screen, BusinessTripListWaitingFragment::class.java)
        click(row(rows(pending, 1), 0), R.id.approvedButton)
        click(dialogWith(R.id.btn_yes), R.id.btn_yes)
        // The record is polled rather than read once, because the confirmation tap only starts the
        // request and the store changes later.
        waitUntil { trip(1)["approvers"].asJsonArray[0].asJsonObject["status"].asInt == 3 }
        rows(pending, 0)
    }

    @Test
    fun anApprovalTheServerRefusesIsReported() {
        val page = landing(BUDI, BUDI_PASSWORD)
        click(page.window.decorView, R.id.button_approval)
        val approval = open(ApprovalActivity::class.java, started(page)!!)
        click(approval.window.decorView, R.id.business_trip_approval)
        val screen = open(BusinessTripActivity::class.java, started(approval)!!)
        click(row(rows(tab(screen, BusinessTripListWaitingFragment::class.java), 1), 0), R.id.approvedButton)
        // the requester deletes the trip while the approver's dialog is open
        trip(1).addProperty("claim_status", "N")
        click(dialogWith(R.id.btn_yes), R.id.btn_yes)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Not found" }
    }

    @Test
    fun theTripPdfsAskedForAreNotBuiltOnceTheListIsClosed() {
        // The activity is built through a controller rather than open(), so the test can destroy
        // it while the PDF requests are still outstanding.
        val screen = Robolectric.buildActivity(BusinessTripActivity::class.java, tile(landing(), R.string.business_trip)).setup()
        val rv = rows(tab(screen.get(), BusinessTripListApprovedFragment::class.java), 2)
        val wms = File(screen.get().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
        wms.deleteRecursively()
        // the PDFs of both approved trips are asked for, and the screen is left before the trips come
        synchronized(server.store()) {
            click(row(rv, 0), R.id.btnDownloadPdf)
            click(row(rv, 1), R.id.btnDownloadPdf)
            screen.destroy()
        }
        // The wait is expected to time out, and runCatching swallows that failure. The three
        // seconds only give late answers time to write a file before the folder is checked to be
        // still absent.
        runCatching { waitUntil(3_000) { wms.exists() } }
        assertFalse(wms.exists())
    }

    @Test
    fun anApprovedTripShowsNoDecisionButtonsAfterTheListChanges() {
        val page = landing(BUDI, BUDI_PASSWORD)
        click(page.window.decorView, R.id.button_approval)
        val approval = open(ApprovalActivity::class.java, started(page)!!)
        click(approval.window.decorView, R.id.business_trip_approval)
        val screen = open(BusinessTripActivity::class.java, started(approval)!!)
        val pending = tab(screen, BusinessTripListWaitingFragment::class.java)
        click(row(rows(pending, 1), 0), R.id.approvedButton)
        click(dialogWith(R.id.btn_yes), R.id.btn_yes)
        waitUntil { trip(1)["approvers"].asJsonArray[0].asJsonObject["status"].asInt == 3 }
        // trip 1 now waits for its second approver, above the two approved trips
        val approved = tab(screen, BusinessTripListApprovedFragment::class.java)
        rows(approved, 3)
        // Filtering reloads the approved tab from three rows to the single Surabaya route. The row
        // shown afterwards must hide approvalContainer, whatever the list held before the filter.
        filterByRoute(screen, approved, "Surabaya")
        val shown = row(rows(approved, 1), 0)
        assertEquals("Jakarta - Surabaya", shown.findViewById<TextView>(R.id.tvRouteApproval).text.toString())
        assertEquals(View.GONE, shown.findViewById<View>(R.id.approvalContainer).visibility)
    }

    @Test
    fun theNextPageIsAddedOnceWhenTheEndIsReachedAgainWhileItLoads() {
        // Rina has eleven more pending trips: twelve in all, a page of ten and two more
        for (n in 1..11) {
            // Each copy drops trip 1's id and gets its own code, bit_token and creation day from
            // n, so the store holds twelve distinct pending trips.
            val copy = trip(1).deepCopy()
            copy.remove("id")
            copy.addProperty("code", "BIT/2025/01/01%02d".format(n))
            copy.addProperty("bit_token", "pagetrip%02d".format(n))
            copy.addProperty("created_at", "2025-01-%02d 09:00:00".format(n))
            server.store().insert("business_trips", copy)
        }
        val rv = list(tab(ownTrips(), BusinessTripListWaitingFragment::class.java))
        // Ten is the first page's size, so this wait confirms paging is in effect before the
        // scroll starts.
        waitUntil { rv.adapter?.itemCount == 10 }
        // a phone screen shows a few of them; the user scrolls to the end, and back to it once more
        // before the next page came
        bounceAtTheEnd(rv, back = 100)
        // At least twelve is waited for first. The half-second sleep and idle then let a second
        // answer for the same page land, and the exact count of 12 fails if that page was appended
        // twice.
        waitUntil { (rv.adapter?.itemCount ?: 0) >= 12 }
        Thread.sleep(500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(12, rv.adapter?.itemCount)
    }

    /** The tab's filter screen, with only a route typed, applied. */
    private fun filterByRoute(screen: BusinessTripActivity, tab: androidx.fragment.app.Fragment, route: String) {
        // The tab's sort/filter control starts the filter screen for a result. Only the route
        // field is filled before Apply, and the filter's result code and intent are delivered back
        // to the list activity, which is what makes the tab reload.
        click(tab.requireView(), R.id.inSortFilter)
        val asked = shadowOf(screen).nextStartedActivityForResult
        val filter = open(BusinessTripListFilterActivity::class.java, asked.intent)
        filter.findViewById<EditText>(R.id.etRoute).setText(route)
        click(filter.window.decorView, R.id.btnApply)
        shadowOf(screen).receiveResult(asked.intent, shadowOf(filter).resultCode, shadowOf(filter).resultIntent)
    }

    @Test
    fun theRouteFilterNarrowsATab() {
        // Of the two approved trips only one matches the route Surabaya, so the tab must shrink
        // from two rows to one with that route in tvRoute.
        val screen = ownTrips()
        val approved = tab(screen, BusinessTripListApprovedFragment::class.java)
        rows(approved, 2)
        filterByRoute(screen, approved, "Surabaya")
        val rv = rows(approved, 1)
        assertEquals("Jakarta - Surabaya", row(rv, 0).findViewById<TextView>(R.id.tvRoute).text.toString())
    }

    @Test
    fun aNewTripWithAnAttachmentIsSentAndListed() {
        // A new trip is started from the add control with no BIT_ID extra, unlike an edit. The
        // item dialog takes departure, destination, travel and return days picked on the calendar
        // sheet, a transport, domestic scope and a picked PNG. The remark dialog's text then
        // becomes the description.
        val screen = ownTrips()
        val pending = tab(screen, BusinessTripListWaitingFragment::class.java)
        rows(pending, 1)
        click(pending.requireView(), R.id.rl_add_business_trip)
        val asked = shadowOf(screen).nextStartedActivityForResult
        assertEquals(null, asked.intent.getStringExtra("BIT_ID"))
        val add = open(BusinessTripAddEditActivity::class.java, asked.intent)
        val item = dialogWith(R.id.bit_item_add_btn)
        item.findViewById<EditText>(R.id.dialog_et_departure).setText("Jakarta")
        item.findViewById<EditText>(R.id.dialog_et_destination).setText("Semarang")
        click(item, R.id.dialog_et_travel_date)
        pickDay(LocalDate.now().plusDays(3))
        click(item, R.id.dialog_et_return_date)
        pickDay(LocalDate.now().plusDays(5))
        val spinner = item.findViewById<Spinner>(R.id.dialog_spinner_transportation)
        // The transport spinner is filled after the dialog opens, so the test waits for an adapter
        // holding "Train" before selecting its position.
        waitUntil { spinner.adapter != null && (0 until spinner.adapter.count).any { spinner.adapter.getItem(it) == "Train" } }
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == "Train" })
        click(item, R.id.radio_domestic)
        click(item, R.id.rl_support_document)
        val ticket = pickFile(add, "ticket.png")
        click(item, R.id.bit_item_add_btn)
        click(add.window.decorView, R.id.add_bit_btn)
        val remark = dialogWith(R.id.et_remark)
        remark.findViewById<EditText>(R.id.et_remark).setText("Distributor visit in Semarang")
        click(remark, R.id.btnUpdate)
        finished(add)
        shadowOf(screen).receiveResult(asked.intent, shadowOf(add).resultCode, shadowOf(add).resultIntent)

        // The new record is id 5 in this store. It must hold the travel day picked three days
        // ahead, transport 2 for the "Train" choice and the attachment's exact bytes. The pending
        // tab must grow to two rows with the new route first.
        val stored = trip(5)
        assertEquals("Distributor visit in Semarang", stored["bit_description"].asString)
        val firstItem = stored["items"].asJsonArray[0].asJsonObject
        assertEquals(LocalDate.now().plusDays(3).toString(), firstItem["bit_travel_date"].asString)
        assertEquals(2, firstItem["bit_transportation"].asInt)
        val path = firstItem["attachments"].asJsonArray[0].asJsonObject["path"].asString
        assertEquals(ticket.toList(), server.store().file(path)!!.bytes.toList())
        assertEquals("Jakarta - Semarang", row(rows(pending, 2), 0).findViewById<TextView>(R.id.tvRoute).text.toString())
    }

    @Test
    fun aPendingTripIsEditedWithADescription() {
        val screen = ownTrips()
        val pending = tab(screen, BusinessTripListWaitingFragment::class.java)
        // The store's clock is fixed before the edit so that anything the server stamps on save is
        // predictable. The edit intent must carry the trip id as the string "1".
        server.store().setClock(Clock.fixed(Instant.parse("2025-03-10T03:00:00Z"), ZoneOffset.UTC))
        click(row(rows(pending, 1), 0), R.id.editBtn)
        val asked = shadowOf(screen).nextStartedActivityForResult
        assertEquals("1", asked.intent.getStringExtra("BIT_ID"))
        val edit = open(BusinessTripAddEditActivity::class.java, asked.intent)
        val items = edit.findViewById<RecyclerView>(R.id.rv_bit_item)
        // Waiting for more than one entry in the item list ensures the saved trip has loaded
        // before submit is pressed.
        waitUntil { (items.adapter?.itemCount ?: 0) > 1 }
        click(edit.window.decorView, R.id.add_bit_btn)
        val remark = dialogWith(R.id.et_remark)
        // A remark of one space counts as empty and is refused with the toast. The second remark
        // is then stored as bit_description, and the edit screen must close itself.
        remark.findViewById<EditText>(R.id.et_remark).setText(" ")
        click(remark, R.id.btnUpdate)
        assertEquals("Description can't be empty", ShadowToast.getTextOfLatestToast())
        remark.findViewById<EditText>(R.id.et_remark).setText("Stock audit and stock count in Bandung")
        click(remark, R.id.btnUpdate)
        finished(edit)
        assertEquals("Stock audit and stock count in Bandung", trip(1)["bit_description"].asString)
    }

    @Test
    fun theRequesterDeletesAPendingTrip() {
        val pending = tab(ownTrips(), BusinessTripListWaitingFragment::class.java)
        click(row(rows(pending, 1), 0), R.id.removeBtn)
        click(dialogWith(R.id.btn_yes), R.id.btn_yes)
        // Deleting keeps the record in the store with claim_status "N" rather than removing it,
        // and the pending tab then shows no rows.
        waitUntil { trip(1)["claim_status"].asString == "N" }
        rows(pending, 0)
    }

    @Test
    fun theDetailBuildsTheTripPdfIntoDocumentsWms() {
        ownTrips()
        // The detail is opened directly by a numeric bitId extra, and the test waits until its
        // code shows so the trip has loaded before the PDF button is tapped.
        val detail = open(BusinessTripDetailActivity::class.java, Intent(app, BusinessTripDetailActivity::class.java).putExtra("bitId", 2))
        waitUntil { detail.findViewById<TextView>(R.id.tvBitCode).text.toString() == "BIT/2025/02/0002" }
        val wms = File(detail.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
        wms.deleteRecursively()
        click(detail.window.decorView, R.id.btnDownloadPdfDetail)
        var view: Intent? = null
        // The assignment inside the lambda keeps the last intent polled, so after the wait view
        // holds the ACTION_VIEW intent that opens the file.
        waitUntil { view = started(detail); view != null }
        assertEquals(Intent.ACTION_VIEW, view!!.action)
        // The file name follows the trip code, so its slashes become nested folders under WMS. The
        // file must begin with the %PDF signature, and exactly one notification must have been
        // posted.
        val pdf = File(wms, "BIT/2025/02/0002.pdf")
        assertEquals("%PDF", pdf.readBytes().copyOf(4).toString(Charsets.US_ASCII))
        assertNotNull(shadowOf(detail.getSystemService(android.app.NotificationManager::class.java)).allNotifications.singleOrNull())
    }

    @Test
    fun aPendingRowBoundAgainToARejectedTripShowsItRejectedWithoutTheMenu() {
        val screen = ownTrips()
        // The holder is created and bound by the waiting tab, then bound again by the rejected
        // tab's adapter at position 0. The second bind must overwrite every status-dependent view:
        // the status text becomes the rejected label and the more menu is hidden.
        val holder = rows(tab(screen, BusinessTripListWaitingFragment::class.java), 1).findViewHolderForAdapterPosition(0)!!
        (rows(tab(screen, BusinessTripListRejectedFragment::class.java), 1).adapter as BusinessTripAdapter).onBindViewHolder(holder, 0)
        assertEquals(app.getString(R.string.tab_rejected), holder.itemView.findViewById<TextView>(R.id.statusName).text.toString())
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.moreContainer).visibility)
    }
}
