/*
 * Drives the timesheet screens end to end against a backend whose store the tests read and change
 * directly: the requester's own tabbed list, the approver's list opened with IS_APPROVAL, the
 * detail screen opened by id, the detail pager, and the add and edit forms. Each test builds its
 * screen through timesheets(), or through logIn and connectivity, acts through the helpers in
 * Screens.kt, and polls with waitUntil because the backend answers asynchronously. The objects
 * that server.store().get returns are the stored ones. A test changes an entry by setting
 * properties on it and sees the backend's writes on that same object. The store starts with two
 * entries: entry 1 waits in the pending tab and entry 2 sits in the approved tab.
 */
package com.solroren.lm.wmsmobile.overtime

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.view.View
import android.widget.TextView
import com.solroren.lm.wmsmobile.BackendTestBase
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.exceptional.ExceptionalActivity
import com.solroren.lm.wmsmobile.ui.exceptional.ExceptionalDetailActivity
import com.solroren.lm.wmsmobile.ui.exceptional.list.ExceptionalListFilterActivity
import com.solroren.lm.wmsmobile.ui.exceptional.list.ExceptionalListWaitingFragment
import com.solroren.lm.wmsmobile.ui.requestdetail.ExceptionalDetailFragment
import com.solroren.lm.wmsmobile.ui.requestdetail.RequestDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf

/** Timesheet (exceptional attendance): the own list, the approver's list and the detail. */
class TimesheetTest : BackendTestBase() {

    /**
     * Two routes to the list. With approval, the test logs in and opens the screen directly with
     * IS_APPROVAL set, skipping the landing page. Otherwise it taps feature tile 0 and opens the
     * screen with the exact intent the landing page started, so any extras that page adds come
     * along. Both routes default to the requester's account.
     */
    private fun timesheets(approval: Boolean = false, email: String = RINA, password: String = RINA_PASSWORD): ExceptionalActivity {
        if (approval) {
            logIn(email, password)
            connectivity()
            return open(ExceptionalActivity::class.java, Intent(app, ExceptionalActivity::class.java).putExtra("IS_APPROVAL", true))
        }
        val page = landing(email, password)
        tapTile(page, 0)
        val intent = shadowOf(page).nextStartedActivity
        // Checking the target class first makes a tile wired to another screen fail here, rather
        // than later as a timeout.
        assertEquals(ExceptionalActivity::class.java.name, intent.component!!.className)
        return open(ExceptionalActivity::class.java, intent)
    }

    @Test
    fun theOwnListShowsEachEntryInTheTabOfItsStatus() {
        val screen = timesheets()
        waitUntil { screen.tab(0).rowCount() == 1 }
        // showTab rather than tab for the approved tab, because some tabs load only when first
        // shown; a plain tab(1) could keep an empty list.
        waitUntil { screen.showTab(1).rowCount() == 1 }
        assertEquals("No Attendance Record", screen.tab(0).row(0).findViewById<TextView>(R.id.tvExceptionalType).text.toString())
        assertEquals("Late Coming", screen.tab(1).row(0).findViewById<TextView>(R.id.tvExceptionalType).text.toString())
        // The rejected tab is empty, and rowCount is already 0 before it loads. Waiting on the
        // no-data view is what proves the load finished.
        waitUntil { screen.showTab(2).requireView().findViewById<View>(R.id.tvNoData).visibility == View.VISIBLE }
        assertEquals(0, screen.tab(2).rowCount())
    }

    @Test
    fun theApproverApprovesAWaitingEntryFromItsRow() {
        val screen = timesheets(approval = true, email = "budi@solroren.example", password = "Budi#2024")
        val pending = screen.tab(0)
        waitUntil { pending.rowCount() == 1 }
        // tap(), not performClick: the row buttons ignore a tap that comes within 300 ms of the
        // previous one.
        pending.row(0).findViewById<View>(R.id.approvedButtonExc).tap()
        dialogWith(R.id.btn_yes).findViewById<View>(R.id.btn_yes).performClick()
        val stored = server.store().get("exceptionals", 1)
        // The approval shows up in the store. The first approver's status becomes 3 and the
        // second's 2, the same pair other tests here set by hand for an entry that has moved on to
        // its next approver.
        waitUntil { stored.getAsJsonArray("approvers")[0].asJsonObject["status"].asInt == 3 }
        assertEquals(2, stored.getAsJsonArray("approvers")[1].asJsonObject["status"].asInt)
        // The row leaves the approver's pending tab only after the list reloads, so this waits
        // instead of asserting.
        waitUntil { pending.rowCount() == 0 }
    }

    @Test
    fun theDetailByIdShowsTheEntryAndItsApprovers() {
        logIn(RINA, RINA_PASSWORD)
        connectivity()
        val detail = open(ExceptionalDetailActivity::class.java,
            Intent(app, ExceptionalDetailActivity::class.java).putExtra("expId", "1"))
        // The type text appearing is the sign the entry loaded. The description is asserted right
        // after without waiting, so it must be bound no later than the type.
        waitUntil { detail.findViewById<TextView>(R.id.tvTypeExceptional).text.toString() == "No Attendance Record" }
        assertEquals("Client visit in Bandung, no clock-in", detail.findViewById<TextView>(R.id.detail_tvDescription).text.toString())
        waitUntil { (detail.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_approval).adapter?.itemCount ?: 0) == 3 }  // the request, then its two approvers
        // the requester sees no approve bar
        assertEquals(View.GONE, detail.findViewById<View>(R.id.approvalContainer).visibility)
    }

    @Test
    fun anEmptyAddFormShowsTheCodesMessagesAndSendsNothing() {
        val screen = timesheets()
        val pending = screen.tab(0)
        waitUntil { pending.rowCount() == 1 }
        pending.requireView().findViewById<View>(R.id.tvAddExceptional).performClick()
        val form = dialogWith(R.id.buttonRelativeAdd)
        // Sending with nothing filled in sets each required field's error text synchronously, so
        // the assertions follow the click without waiting.
        form.findViewById<View>(R.id.buttonRelativeAdd).performClick()
        assertEquals(app.getString(R.string.start_time_is_required), form.findViewById<EditText>(R.id.etStartTime).error.toString())
        assertEquals(app.getString(R.string.start_location_is_required), form.findViewById<EditText>(R.id.etStartLocation).error.toString())
        assertEquals(app.getString(R.string.description_is_required), form.findViewById<EditText>(R.id.etDescription).error.toString())
        // Idling the main looper lets any request the click posted run before the store is
        // counted. 2 is the seed count, so nothing was stored.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(2, server.store().list("exceptionals").size)
    }

    @Test
    fun aTimesheetNotificationReloadsTheOwnList() {
        val screen = timesheets()
        val pending = screen.tab(0)
        waitUntil { pending.rowCount() == 1 }
        // approved elsewhere; the backend then adds a notification
        server.store().get("exceptionals", 1).addProperty("index_status", 3)
        // notifySubmission pushes a child under the user's notifications path in the secondary
        // Firebase app. Nothing else tells the list that entry 1 changed, so only a reload
        // triggered by this push can empty the tab.
        notifySubmission("Timesheet", "Approved")
        // index_status 3 takes entry 1 out of the pending tab, so an empty tab shows the reload
        // happened.
        waitUntil { pending.rowCount() == 0 }
    }

    @Test
    fun filteringByTypeNarrowsTheListUntilReset() {
        val screen = timesheets()
        val pending = screen.tab(0)
        waitUntil { pending.rowCount() == 1 }
        // filter() opens the filter screen, toggles the Late Coming type, applies it and feeds the
        // result back to the list. The only pending entry is of another type, so the tab empties.
        filter(screen, pending) { it.findViewById<android.widget.CompoundButton>(R.id.tbLateComing).performClick() }
        waitUntil { pending.rowCount() == 0 }
        // The reset link shows only while a filter is set. Tapping it reloads the unfiltered list,
        // which brings entry 1 back.
        val reset = pending.requireView().findViewById<View>(R.id.tvTextResetAll)
        assertEquals(View.VISIBLE, reset.visibility)
        reset.performClick()
        waitUntil { pending.rowCount() == 1 }
    }

    @Test
    fun theDetailBarIsTheWaitingApproversUntilTheyApproveAndADeletedEntrySaysSo() {
        logIn("budi@solroren.example", "Budi#2024")
        connectivity()
        val detail = open(ExceptionalDetailActivity::class.java,
            Intent(app, ExceptionalDetailActivity::class.java).putExtra("expId", "1"))
        // The approve bar shows only to an approver whose turn it is. For the requester it stays
        // GONE, as the detail-by-id test checks.
        waitUntil { detail.findViewById<View>(R.id.approvalContainer).visibility == View.VISIBLE }
        detail.findViewById<View>(R.id.approvedButton).tap()
        dialogWith(R.id.btn_yes).findViewById<View>(R.id.btn_yes).performClick()
        val stored = server.store().get("exceptionals", 1)
        waitUntil { stored.getAsJsonArray("approvers")[0].asJsonObject["status"].asInt == 3 }
        // now it waits for the next approver: the bar goes and the caller is told to reload
        waitUntil { detail.findViewById<View>(R.id.approvalContainer).visibility == View.GONE }
        // The activity's result is set to RESULT_OK after the approval, so whatever opened the
        // detail can reload its list when the detail closes.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)

        // Entry 1 is marked deleted in the store and then opened again by id. The new detail shows
        // the already-deleted message in a dialog, and that dialog's yes button finishes the
        // screen.
        server.store().get("exceptionals", 1).addProperty("deleted", true)
        val gone = open(ExceptionalDetailActivity::class.java,
            Intent(app, ExceptionalDetailActivity::class.java).putExtra("expId", "1"))
        // This waits for any dialog to appear and only then compares its text, because the message
        // arrives after the detail's load returns.
        waitUntil { latestDialogOrNull() != null }
        assertEquals(app.getString(R.string.already_deleted), dialogText())
        latestDialog().findViewById<View>(R.id.btn_yes).performClick()
        org.junit.Assert.assertTrue(gone.isFinishing)
    }

    /** The pending tab's add form, filled in from [startHour] to [endHour] (12-hour clock, PM where told) at office 1. */
    private fun filledAddForm(pending: androidx.fragment.app.Fragment, startHour: Int, startPm: Boolean, endHour: Int, endPm: Boolean): android.app.Dialog {
        // The form is opened from the pending tab once its seed row is listed, so the list's own
        // load is done before the form starts loading.
        waitUntil { pending.rowCount() == 1 }
        pending.requireView().findViewById<View>(R.id.tvAddExceptional).performClick()
        val form = dialogWith(R.id.buttonRelativeAdd)
        // Fields are set only once the type chips show and no loading dialog is up, the state the
        // form reaches after its first load.
        waitUntil { form.findViewById<View>(R.id.typeRecycler).visibility == View.VISIBLE && !loading() }
        // Each time field opens a 12-hour picker sheet. pickTime sets the hour, minute 0 and AM or
        // PM on it, then presses choose.
        form.findViewById<View>(R.id.etStartTime).performClick()
        pickTime(startHour, 0, pm = startPm)
        form.findViewById<View>(R.id.etEndTime).performClick()
        pickTime(endHour, 0, pm = endPm)
        // Both locations take position 1 on the location sheet, the first office, because position
        // 0 is the select-from-map entry.
        form.findViewById<View>(R.id.etStartLocation).performClick()
        pickOffice(1)
        form.findViewById<View>(R.id.etEndLocation).performClick()
        pickOffice(1)
        form.findViewById<EditText>(R.id.etDescription).setText("Site survey, no clock-in")
        return form
    }

    @Test
    fun anEntryFilledInTheAddFormIsStoredAndListed() {
        val screen = timesheets()
        val pending = screen.tab(0)
        // 8 AM to 5 PM. The store keeps 24-hour strings, so this shows up below as 08:00 and
        // 17:00.
        val form = filledAddForm(pending, 8, false, 5, true)
        // a document picked from the files the gallery button offers
        form.findViewById<View>(R.id.buttonAttachmentSupport).performClick()
        // A 4-byte file named survey.png answers the file picker that the gallery button started.
        // Its byte count is checked again on the server side.
        pickDocument(screen, "survey.png", 4)
        form.findViewById<View>(R.id.buttonRelativeAdd).performClick()

        // 3 is the two seed entries plus the new one, and last() is the new entry.
        waitUntil { server.store().list("exceptionals").size == 3 }
        val stored = server.store().list("exceptionals").last()
        assertEquals("No Attendance Record", stored["type_name"].asString)
        assertEquals("08:00", stored["start"].asString)
        assertEquals("17:00", stored["end"].asString)
        assertEquals("Site survey, no clock-in", stored["description"].asString)
        val attachment = stored.getAsJsonArray("attachments")[0].asJsonObject
        assertEquals("survey.png", attachment["file_name"].asString)
        // The file stored under the attachment's path must hold exactly the 4 bytes that were
        // picked, so the upload carried the whole content.
        assertEquals(4, server.store().file(attachment["path"].asString).bytes.size)
        // the first approver is told by e-mail
        waitUntil { server.store().list("outbox").any { it["to"].toString().contains("budi@solroren.example") } }
        // The pending tab grows from 1 row to 2 once the list reloads after the send.
        waitUntil { pending.rowCount() == 2 }
    }

    @Test
    fun anEntryFromTwelveNoonIsStoredFromTwelve() {
        // 12 with PM is noon on a 12-hour clock. The form must show it as 12:00, not 00:00 or
        // 24:00, and the store must keep 12:00. The 2 PM end becomes 14:00 the same way.
        val form = filledAddForm(timesheets().tab(0), 12, true, 2, true)
        assertEquals("12:00", form.findViewById<EditText>(R.id.etStartTime).text.toString())
        form.findViewById<View>(R.id.buttonRelativeAdd).performClick()

        waitUntil { server.store().list("exceptionals").size == 3 }
        assertEquals("12:00", server.store().list("exceptionals").last()["start"].asString)
    }

    @Test
    fun aDocumentThePickerAlsoSendsAsClipIsAttachedOnce() {
        val screen = timesheets()
        val form = filledAddForm(screen.tab(0), 8, false, 5, true)
        form.findViewById<View>(R.id.buttonAttachmentSupport).performClick()
        // The same uri arrives both as the result's data and as its one clip item. Expecting
        // exactly one attachment checks that the two are not both added.
        pickDocument(screen, "survey.png", 4, alsoAsClip = true)
        form.findViewById<View>(R.id.buttonRelativeAdd).performClick()

        waitUntil { server.store().list("exceptionals").size == 3 }
        assertEquals(1, server.store().list("exceptionals").last().getAsJsonArray("attachments").size())
    }

    @Test
    fun anEntryWithoutTimesOpensInItsEditForm() {
        // Start and end are set to empty strings in the store. The row's edit form must still open
        // with them and leave the start time field empty.
        server.store().get("exceptionals", 1).apply { addProperty("start", ""); addProperty("end", "") }
        val pending = timesheets().tab(0)
        waitUntil { pending.rowCount() == 1 }
        pending.row(0).findViewById<View>(R.id.editBtn).tap()
        val form = dialogWith(R.id.rl_update_exceptional)
        assertEquals("", form.findViewById<EditText>(R.id.edit_exc_etStartTime).text.toString())
    }

    @Test
    fun aClosedTimesheetScreenNoLongerListensForNotifications() {
        val page = landing(RINA, RINA_PASSWORD)
        tapTile(page, 0)
        // buildActivity is used instead of open so the test keeps the controller and can call
        // destroy, taking the activity through the end of its life.
        val controller = org.robolectric.Robolectric.buildActivity(ExceptionalActivity::class.java, shadowOf(page).nextStartedActivity).setup()
        waitUntil { controller.get().tab(0).rowCount() == 1 }
        controller.destroy()
        // the realtime database stand-in's listeners, by the class that registered them
        val database = com.google.firebase.database.FirebaseDatabase.getInstance(com.google.firebase.FirebaseApp.getInstance("secondary"))
        // The secondary database's private registrations list is read by reflection. Each entry's
        // listener field gives the class of the object that registered it.
        val registrations = database.javaClass.getDeclaredField("registrations").apply { isAccessible = true }.get(database) as List<*>
        val listeners = registrations.map { r -> r!!.javaClass.getDeclaredField("listener").apply { isAccessible = true }.get(r)!!.javaClass.name }
        // No listener whose class name starts with the waiting fragment's name may remain.
        // startsWith also catches that fragment's nested and anonymous classes, whose JVM names
        // extend the outer name after a $.
        assertEquals(0, listeners.count { it.startsWith(ExceptionalListWaitingFragment::class.java.name) })
    }

    /** Entry 1 with a letter attached, open in its row's edit form, the letter removed there. */
    private fun editFormWithoutItsLetter(): Triple<androidx.fragment.app.Fragment, android.app.Dialog, com.google.gson.JsonObject> {
        val stored = server.store().get("exceptionals", 1)
        // A stored file and a matching attachment record with id 50 are added to entry 1 before
        // the list loads, so the edit form lists one attachment.
        val letter = "/wms-api-ktm/public/documents/exceptional/visit-letter.pdf"
        server.store().putFile(letter, byteArrayOf(1, 2, 3), "application/pdf")
        stored.getAsJsonArray("attachments").add(com.google.gson.JsonObject().apply {
            addProperty("id", 50); addProperty("file_name", "visit-letter.pdf"); addProperty("path", letter)
        })
        val screen = timesheets()
        val pending = screen.tab(0)
        waitUntil { pending.rowCount() == 1 }
        pending.row(0).findViewById<View>(R.id.editBtn).tap()
        val form = dialogWith(R.id.rl_update_exceptional)
        val files = form.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.attachment_edit_except)
        // Besides the form's first load, this waits for the attachment list to hold the letter, so
        // there is a row to remove.
        waitUntil { form.findViewById<View>(R.id.typeRecyclerEdit).visibility == View.VISIBLE && !loading() && files.adapter?.itemCount == 1 }
        // The list is measured and laid out by hand because a RecyclerView creates view holders
        // only during layout. Without this, the holder at position 0 would be null.
        files.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        files.layout(0, 0, 1080, 300)
        // Removing the letter changes only the form. The store keeps the attachment until the edit
        // is sent, which the refused-edit test relies on.
        files.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.attchRemove).performClick()
        return Triple(pending, form, stored)
    }

    @Test
    fun anOwnEntryIsEditedThenDeletedFromItsRow() {
        val (pending, form, stored) = editFormWithoutItsLetter()
        form.findViewById<EditText>(R.id.edit_exc_etDescription).setText("Client visit in Bogor, no clock-in")
        // In the edit form, the send button is rl_update_exceptional itself.
        form.findViewById<View>(R.id.rl_update_exceptional).performClick()
        // Both changes land in the same update: the new description, and an empty attachments
        // array because the letter was removed in the form.
        waitUntil { stored["description"].asString == "Client visit in Bogor, no clock-in" && stored.getAsJsonArray("attachments").size() == 0 }
        waitUntil { pending.row(0).findViewById<TextView>(R.id.tvDescription).text.toString() == "Client visit in Bogor, no clock-in" }

        // The remove button asks through an AlertDialog, whose positive button confirms. The store
        // then marks the entry deleted rather than dropping it.
        pending.row(0).findViewById<View>(R.id.removeBtn).tap()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { stored["deleted"].asBoolean }
        waitUntil { pending.rowCount() == 0 }
    }

    @Test
    fun theApproverApprovesTwoSelectedEntriesAtOnce() {
        // A deep copy of entry 1 with its own id, token and date makes a second entry waiting for
        // the same approver. Copying deeply keeps the new properties off entry 1.
        val second = server.store().get("exceptionals", 1).deepCopy()
        second.addProperty("id", 3)
        second.addProperty("token", "exc-seed-0003")
        second.addProperty("date", "2026-12-04")
        server.store().insert("exceptionals", second)
        val screen = timesheets(approval = true, email = "budi@solroren.example", password = "Budi#2024")
        val pending = screen.tab(0)
        waitUntil { pending.rowCount() == 2 }
        pending.approveFirstTwoRows()
        // Entry 2 is left out because it is not in this pending list. Every other entry must have
        // its first approver at status 3.
        waitUntil { server.store().list("exceptionals").filter { it["id"].asInt != 2 }.all { it.getAsJsonArray("approvers")[0].asJsonObject["status"].asInt == 3 } }
        waitUntil { pending.rowCount() == 0 }
    }

    @Test
    fun theApproverSendsAWaitingEntryBackForRevisionWithANote() {
        val screen = timesheets(approval = true, email = "budi@solroren.example", password = "Budi#2024")
        val pending = screen.tab(0)
        waitUntil { pending.rowCount() == 1 }
        pending.row(0).findViewById<View>(R.id.reviseButtonExc).tap()
        val revise = dialogWith(R.id.remark_revise)
        // Sending with an empty remark is refused with a toast, and the same dialog's field then
        // takes the note.
        revise.findViewById<View>(R.id.btn_yes).performClick()
        assertEquals("Remark can't be empty", ShadowToast.getTextOfLatestToast())
        revise.findViewById<EditText>(R.id.remark_revise).setText("Add the client's name")
        revise.findViewById<View>(R.id.btn_yes).performClick()
        val stored = server.store().get("exceptionals", 1)
        // 4 is the index_status that sentBack also sets for an entry returned for revision. The
        // note is stored as the first revision.
        waitUntil { stored["index_status"].asInt == 4 }
        assertEquals("Add the client's name", stored.getAsJsonArray("revisions")[0].asJsonObject["note"].asString)
        waitUntil { pending.rowCount() == 0 }
    }

    @Test
    fun lateComingTakesTheDaysAttendanceAndIsRefusedWithoutIt() {
        val screen = timesheets()
        val pending = screen.tab(0)
        waitUntil { pending.rowCount() == 1 }
        pending.requireView().findViewById<View>(R.id.tvAddExceptional).performClick()
        val form = dialogWith(R.id.buttonRelativeAdd)
        waitUntil { form.findViewById<View>(R.id.typeRecycler).visibility == View.VISIBLE && !loading() }
        // no attendance today: the times and locations are locked empty and the form can't be sent
        tapChip(form.findViewById(R.id.typeRecycler), "Late Coming")
        waitUntil { !loading() && !form.findViewById<View>(R.id.buttonRelativeAdd).isEnabled }
        assertEquals(false, form.findViewById<View>(R.id.etStartTime).isEnabled)
        assertEquals("", form.findViewById<EditText>(R.id.etStartTime).text.toString())

        // Attendance is seeded for LocalDate.now(), the day the form asks about: a clock-in at
        // 09:20:00 and a clock-out at 17:05:00 at one office.
        val today = java.time.LocalDate.now()
        for ((time, category) in listOf("09:20:00" to "CLOCK_IN", "17:05:00" to "CLOCK_OUT")) {
            server.store().insert("attendance", com.google.gson.JsonObject().apply {
                addProperty("account_id", 101); addProperty("cus_id", 1); addProperty("datetime", "$today $time")
                addProperty("category", category); addProperty("location", "Head Office Jakarta")
            })
        }
        // Tapping the chip again looks up the attendance again. The times show without seconds
        // (09:20:00 becomes 09:20) and stay disabled, while the send button becomes enabled.
        tapChip(form.findViewById(R.id.typeRecycler), "Late Coming")
        waitUntil { !loading() && form.findViewById<EditText>(R.id.etStartTime).text.toString() == "09:20" }
        assertEquals("17:05", form.findViewById<EditText>(R.id.etEndTime).text.toString())
        assertEquals("Head Office Jakarta", form.findViewById<EditText>(R.id.etEndLocation).text.toString())
        assertEquals(false, form.findViewById<View>(R.id.etEndTime).isEnabled)
        assertEquals(true, form.findViewById<View>(R.id.buttonRelativeAdd).isEnabled)
        form.findViewById<EditText>(R.id.etDescription).setText("Train delay")
        form.findViewById<View>(R.id.buttonRelativeAdd).performClick()
        waitUntil { server.store().list("exceptionals").size == 3 }
        assertEquals("Late Coming", server.store().list("exceptionals").last()["type_name"].asString)
    }

    @Test
    fun thePendingTabOffersEditAtStatus1And4OnlyAndAnEditAt4GoesToTheApproversAgain() {
        // entry() copies entry 1 under a new id, token and date and sets its list status and its
        // first approver's status and note. A first approver at 3 also puts the second at 2. For
        // example, entry(3, 2, …, 3, "") gives index_status 2 with approvers at 3 and 2.
        fun entry(id: Int, status: Int, description: String, first: Int, note: String) =
            server.store().insert("exceptionals", server.store().get("exceptionals", 1).deepCopy().apply {
                addProperty("id", id); addProperty("token", "exc-seed-000$id"); addProperty("date", "2026-12-0${id + 1}")
                addProperty("index_status", status); addProperty("description", description)
                getAsJsonArray("approvers")[0].asJsonObject.apply { addProperty("status", first); addProperty("note", note) }
                if (first == 3) getAsJsonArray("approvers")[1].asJsonObject.addProperty("status", 2)
            })
        // Status 2, first approver done: the entry is in the pending tab but has no edit button.
        entry(3, 2, "Stocktaking at the warehouse", 3, "")
        // Status 4, sent back by the first approver with a note: it shows as needing revision with
        // that note, and it can be edited.
        val revised = entry(4, 4, "Client visit in Bogor", 4, "Add the client's name")
        val screen = timesheets()
        val pending = screen.tab(0)
        waitUntil { pending.rowCount() == 3 }
        // the row showing a description, or null while the list doesn't hold it yet
        val row = { text: String -> (0 until pending.rowCount()).map { pending.row(it) }.firstOrNull { it.findViewById<TextView>(R.id.tvDescription).text.toString() == text } }
        // Entry 1 at status 1 shows the edit button, and status 2 hides it.
        assertEquals(View.VISIBLE, row("Client visit in Bandung, no clock-in")!!.findViewById<View>(R.id.editBtn).visibility)
        assertEquals(View.GONE, row("Stocktaking at the warehouse")!!.findViewById<View>(R.id.editBtn).visibility)
        val back = row("Client visit in Bogor")!!
        assertEquals(app.getString(R.string.need_revision), back.findViewById<TextView>(R.id.statusName).text.toString())
        assertEquals("Add the client's name", back.findViewById<TextView>(R.id.noteReject).text.toString())

        back.findViewById<View>(R.id.editBtn).tap()
        val form = dialogWith(R.id.rl_update_exceptional)
        waitUntil { form.findViewById<View>(R.id.typeRecyclerEdit).visibility == View.VISIBLE && !loading() }
        form.findViewById<EditText>(R.id.edit_exc_etDescription).setText("Client visit in Bogor for PT Maju")
        // Saving an edit of a sent-back entry returns it to status 1 and resets its first approver
        // to 2, so the approvers see it again.
        form.findViewById<View>(R.id.rl_update_exceptional).performClick()
        waitUntil { revised["index_status"].asInt == 1 }
        assertEquals(2, revised.getAsJsonArray("approvers")[0].asJsonObject["status"].asInt)
        // The row is looked up by its new text with ?. because it is null until the list reloads.
        // Calling toString on null gives "null", which simply fails the comparison until then.
        waitUntil { row("Client visit in Bogor for PT Maju")?.findViewById<TextView>(R.id.statusName)?.text.toString() == app.getString(R.string.tab_pending) }
    }

    @Test
    fun oldestFirstTurnsTheOrderOfTheTab() {
        // This copy has a later created_at, which makes it the newer entry, so the default order
        // lists it first.
        server.store().insert("exceptionals", server.store().get("exceptionals", 1).deepCopy().apply {
            addProperty("id", 3); addProperty("token", "exc-seed-0003"); addProperty("date", "2026-12-04")
            addProperty("description", "Stocktaking at the warehouse"); addProperty("created_at", "2026-12-04 18:00:00")
        })
        val screen = timesheets()
        val pending = screen.tab(0)
        val order = { (0 until pending.rowCount()).map { pending.row(it).findViewById<TextView>(R.id.tvDescription).text.toString() } }
        waitUntil { pending.rowCount() == 2 }
        assertEquals(listOf("Stocktaking at the warehouse", "Client visit in Bandung, no clock-in"), order())
        // tvOldest on the filter screen sorts oldest first, so the same two rows come back in
        // reverse order.
        filter(screen, pending) { it.findViewById<View>(R.id.tvOldest).performClick() }
        waitUntil { order() == listOf("Client visit in Bandung, no clock-in", "Stocktaking at the warehouse") }
    }

    @Test
    fun theApproversTabsHoldWhatWaitsForThemAndWhatTheyApproved() {
        val screen = timesheets(approval = true, email = "budi@solroren.example", password = "Budi#2024")
        // This is the same three-tab check as the own list, seen from the approver's account: one
        // entry waiting, one approved, none rejected.
        waitUntil { screen.tab(0).rowCount() == 1 }
        assertEquals("No Attendance Record", screen.tab(0).row(0).findViewById<TextView>(R.id.tvExceptionalType).text.toString())
        waitUntil { screen.showTab(1).rowCount() == 1 }
        assertEquals("Late Coming", screen.tab(1).row(0).findViewById<TextView>(R.id.tvExceptionalType).text.toString())
        waitUntil { screen.showTab(2).requireView().findViewById<View>(R.id.tvNoData).visibility == View.VISIBLE }
        assertEquals(0, screen.tab(2).rowCount())
    }

    @Test
    fun aPendingTimesheetNotificationReloadsTheApproversList() {
        val screen = timesheets(approval = true, email = "budi@solroren.example", password = "Budi#2024")
        val pending = screen.tab(0)
        waitUntil { pending.rowCount() == 1 }
        // Rina files another one; the backend then tells Budi
        server.store().insert("exceptionals", server.store().get("exceptionals", 1).deepCopy().apply {
            addProperty("id", 3); addProperty("token", "exc-seed-0003"); addProperty("date", "2026-12-04")
        })
        // A notification of type Pending must reload the approver's list. The copy inserted above
        // brings it to 2 rows.
        notifySubmission("Timesheet", "Pending")
        waitUntil { pending.rowCount() == 2 }
    }

    /** Eleven more entries like the given seed one: with it, a page of 10 and a page of 2. */
    private fun elevenMoreLike(id: Long) {
        // n from 3 to 13 gives 11 copies with distinct ids, tokens, dates and creation times; n =
        // 3 gives the token exc-seed-0003. With the seed entry that makes 12 entries: a first page
        // of 10 and a second of 2.
        for (n in 3..13) server.store().insert("exceptionals", server.store().get("exceptionals", id).deepCopy().apply {
            addProperty("id", n); addProperty("token", String.format("exc-seed-%04d", n))
            addProperty("date", String.format("2026-11-%02d", n)); addProperty("created_at", String.format("2026-11-%02d 18:00:00", n))
        })
    }

    @Test
    fun theApprovedTabLoadsItsNextPageOnceThoughTheBottomIsReachedTwiceBeforeItArrives() {
        // Copies of entry 2 fill the approved tab. The next test uses copies of entry 1 to fill
        // the pending tab.
        elevenMoreLike(2)
        val screen = timesheets()
        // showTab, because the approved tab loads only when first shown.
        val approved = screen.showTab(1)
        nextPageAddedOnce(approved)
    }

    @Test
    fun thePendingTabLoadsItsNextPageOnceThoughTheBottomIsReachedTwiceBeforeItArrives() {
        elevenMoreLike(1)
        val screen = timesheets()
        val pending = screen.tab(0)
        nextPageAddedOnce(pending)
    }

    @Test
    fun anEditRefusedBecauseTheEntryWentOnToApprovalKeepsTheAttachmentRemovedInTheForm() {
        val (pending, form, stored) = editFormWithoutItsLetter()
        // meanwhile the first approver approves it, so it can no longer be changed
        stored.addProperty("index_status", 2)
        // The first approver at 3 and the second at 2 make the entry one the backend refuses to
        // change. The refusal comes back as a toast.
        stored.getAsJsonArray("approvers")[0].asJsonObject.addProperty("status", 3)
        stored.getAsJsonArray("approvers")[1].asJsonObject.addProperty("status", 2)
        form.findViewById<View>(R.id.rl_update_exceptional).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast()?.contains("cannot be changed any more") == true }
        // After the refusal, the test sleeps and idles so any late request would have run. The
        // store must still hold the letter that was removed in the form.
        Thread.sleep(500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(1, stored.getAsJsonArray("attachments").size())
    }

    @Test
    fun aTypeFilterAppliedAfterAResetLeavesTheDateUnsetWhenTheFilterIsOpenedAgain() {
        val screen = timesheets()
        val pending = screen.tab(0)
        waitUntil { pending.rowCount() == 1 }
        // reset on the filter screen answers at once, without Apply
        pending.requireView().findViewById<View>(R.id.inSortFilter).performClick()
        val first = shadowOf(screen).nextStartedActivityForResult
        val reset = open(ExceptionalListFilterActivity::class.java, first.intent)
        reset.findViewById<View>(R.id.btnReset).performClick()
        // The reset's result is fed back to the list by hand, just as filter() does after Apply.
        shadowOf(screen).receiveResult(first.intent, shadowOf(reset).resultCode, shadowOf(reset).resultIntent)
        waitUntil { pending.rowCount() == 1 }
        filter(screen, pending) { it.findViewById<android.widget.CompoundButton>(R.id.tbLateComing).performClick() }
        waitUntil { pending.rowCount() == 0 }
        pending.requireView().findViewById<View>(R.id.inSortFilter).performClick()
        // Opened again, the filter screen must show no start date and hide the date's clear
        // button: a type filter applied after a reset must not bring a date back.
        val again = open(ExceptionalListFilterActivity::class.java, shadowOf(screen).nextStartedActivityForResult.intent)
        assertEquals("", again.findViewById<TextView>(R.id.etStartDate).text.toString())
        assertEquals(View.GONE, again.findViewById<View>(R.id.ivCloseRedWrapper).visibility)
    }

    @Test
    fun anEditRefusedInTheDetailPagerKeepsTheAttachmentRemovedInTheForm() {
        val stored = server.store().get("exceptionals", 1)
        val letter = "/wms-api-ktm/public/documents/exceptional/visit-letter.pdf"
        server.store().putFile(letter, byteArrayOf(1, 2, 3), "application/pdf")
        stored.getAsJsonArray("attachments").add(com.google.gson.JsonObject().apply {
            addProperty("id", 50); addProperty("file_name", "visit-letter.pdf"); addProperty("path", letter)
        })
        // sentBack makes entry 1 wait for revision, so its approval history offers the revise
        // link.
        sentBack()
        val form = reviseEditFormInThePager()
        val files = form.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.attachment_edit_except)
        waitUntil { form.findViewById<View>(R.id.typeRecyclerEdit).visibility == View.VISIBLE && !loading() && files.adapter?.itemCount == 1 }
        files.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        files.layout(0, 0, 1080, 300)
        // In the pager's edit form the remove button is btnAttachmentDelete, not attchRemove as in
        // the row's form.
        files.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnAttachmentDelete).performClick()
        // meanwhile it went on to approval again, so it can no longer be changed
        stored.addProperty("index_status", 2)
        form.findViewById<View>(R.id.rl_update_exceptional).performClick()
        // The wait ends when the loading dialog goes. The store must keep status 2 and its one
        // attachment, so the refused edit changed nothing there.
        waitUntil { !loading() }
        Thread.sleep(500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(2, stored["index_status"].asInt)
        assertEquals(1, stored.getAsJsonArray("attachments").size())
    }

    @Test
    fun aPendingRowBoundAgainToARejectedEntryShowsItRejectedWithoutTheMenu() {
        // This copy with index_status 0 is the only entry the rejected tab then holds.
        server.store().insert("exceptionals", server.store().get("exceptionals", 1).deepCopy().apply {
            addProperty("id", 3); addProperty("token", "exc-seed-0003"); addProperty("index_status", 0)
        })
        // pendingRowReboundAsRejected binds the pending tab's view holder to the rejected tab's
        // item through the rejected adapter, as recycling can.
        val row = pendingRowReboundAsRejected(timesheets())
        // The rebound row must show the rejected status and hide its menu. A view still showing
        // what the pending binding set would fail here.
        assertEquals(app.getString(R.string.tab_rejected), row.findViewById<TextView>(R.id.statusName).text.toString())
        assertEquals(View.GONE, row.findViewById<View>(R.id.moreContainer).visibility)
    }

    /** Entry 1, sent back for revision by its second approver. */
    private fun sentBack() = server.store().get("exceptionals", 1).apply {
        // Status 4 on the entry and on the second approver, with a note; the first approver stays
        // at 3.
        addProperty("index_status", 4)
        getAsJsonArray("approvers")[0].asJsonObject.addProperty("status", 3)
        getAsJsonArray("approvers")[1].asJsonObject.apply { addProperty("status", 4); addProperty("note", "Add the client's name") }
    }

    /** Entry 1 without start and end time, sent back for revision. */
    private fun sentBackWithoutTimes() = sentBack().apply { addProperty("start", ""); addProperty("end", "") }

    /** Taps the revise link of the last row of the approval history [approvers] and gives the edit form it opens. */
    private fun reviseEditForm(approvers: androidx.recyclerview.widget.RecyclerView): android.app.Dialog {
        // The history is laid out by hand so the holder at position 2 exists. That is the last
        // row: the request first, then its two approvers, the second of whom sent it back.
        approvers.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        approvers.layout(0, 0, 1080, 3000)
        approvers.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.tvReviseEdit).performClick()
        return dialogWith(R.id.rl_update_exceptional)
    }

    /** Opens the pending entry in the detail pager and gives the edit form of its approval history's revise link. */
    private fun reviseEditFormInThePager(): android.app.Dialog {
        val screen = timesheets()
        val pending = screen.tab(0)
        waitUntil { pending.rowCount() == 1 }
        // Tapping a row's data area starts the detail pager, which is opened with the intent the
        // list started.
        pending.row(0).findViewById<View>(R.id.dataLayout).tap()
        val detail = open(RequestDetailActivity::class.java, startedBy(screen)!!)
        // The history is looked up through the resumed detail fragment each time it is needed,
        // because the pager can hold more than one and only the shown one is resumed.
        val history = { detail.supportFragmentManager.fragments.filterIsInstance<ExceptionalDetailFragment>().firstOrNull { it.isResumed }
            ?.view?.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_approval) }
        waitUntil { history()?.adapter?.itemCount == 3 && !loading() }
        return reviseEditForm(history()!!)
    }

    @Test
    fun anEntryWithoutTimesOpensInTheEditFormOfItsDetail() {
        // Entry 1, sent back with empty times, is opened by id in the single detail screen rather
        // than in the pager.
        sentBackWithoutTimes()
        logIn(RINA, RINA_PASSWORD)
        connectivity()
        val detail = open(ExceptionalDetailActivity::class.java,
            Intent(app, ExceptionalDetailActivity::class.java).putExtra("expId", "1"))
        val approvers = detail.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_approval)
        waitUntil { approvers.adapter?.itemCount == 3 && !loading() }
        val form = reviseEditForm(approvers)
        assertEquals("", form.findViewById<EditText>(R.id.edit_exc_etStartTime).text.toString())
    }

    @Test
    fun anEntryWithoutTimesOpensInTheEditFormOfTheDetailPager() {
        // The same entry with empty times is reached through the pager's revise link. Both routes
        // must open the form with an empty start time.
        sentBackWithoutTimes()
        val form = reviseEditFormInThePager()
        assertEquals("", form.findViewById<EditText>(R.id.edit_exc_etStartTime).text.toString())
    }
}
