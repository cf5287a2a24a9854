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
import org.junit.Assert.assertEquals
import org.junit.Test
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf

/** Timesheet (exceptional attendance): the own list, the approver's list and the detail. */
class TimesheetTest : BackendTestBase() {

    private fun timesheets(approval: Boolean = false, email: String = RINA, password: String = RINA_PASSWORD): ExceptionalActivity {
        if (approval) {
            logIn(email, password)
            connectivity()
            return open(ExceptionalActivity::class.java, Intent(app, ExceptionalActivity::class.java).putExtra("IS_APPROVAL", true))
        }
        val page = landing(email, password)
        tapTile(page, 0)
        val intent = shadowOf(page).nextStartedActivity
        assertEquals(ExceptionalActivity::class.java.name, intent.component!!.className)
        return open(ExceptionalActivity::class.java, intent)
    }

    @Test
    fun theOwnListShowsEachEntryInTheTabOfItsStatus() {
        val screen = timesheets()
        waitUntil { screen.tab(0).rowCount() == 1 }
        waitUntil { screen.showTab(1).rowCount() == 1 }
        assertEquals("No Attendance Record", screen.tab(0).row(0).findViewById<TextView>(R.id.tvExceptionalType).text.toString())
        assertEquals("Late Coming", screen.tab(1).row(0).findViewById<TextView>(R.id.tvExceptionalType).text.toString())
        waitUntil { screen.showTab(2).requireView().findViewById<View>(R.id.tvNoData).visibility == View.VISIBLE }
        assertEquals(0, screen.tab(2).rowCount())
    }

    @Test
    fun theApproverApprovesAWaitingEntryFromItsRow() {
        val screen = timesheets(approval = true, email = "budi@solroren.example", password = "Budi#2024")
        val pending = screen.tab(0)
        waitUntil { pending.rowCount() == 1 }
        pending.row(0).findViewById<View>(R.id.approvedButtonExc).tap()
        dialogWith(R.id.btn_yes).findViewById<View>(R.id.btn_yes).performClick()
        val stored = server.store().get("exceptionals", 1)
        waitUntil { stored.getAsJsonArray("approvers")[0].asJsonObject["status"].asInt == 3 }
        assertEquals(2, stored.getAsJsonArray("approvers")[1].asJsonObject["status"].asInt)
        waitUntil { pending.rowCount() == 0 }
    }

    @Test
    fun theDetailByIdShowsTheEntryAndItsApprovers() {
        logIn(RINA, RINA_PASSWORD)
        connectivity()
        val detail = open(ExceptionalDetailActivity::class.java,
            Intent(app, ExceptionalDetailActivity::class.java).putExtra("expId", "1"))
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
        form.findViewById<View>(R.id.buttonRelativeAdd).performClick()
        assertEquals(app.getString(R.string.start_time_is_required), form.findViewById<EditText>(R.id.etStartTime).error.toString())
        assertEquals(app.getString(R.string.start_location_is_required), form.findViewById<EditText>(R.id.etStartLocation).error.toString())
        assertEquals(app.getString(R.string.description_is_required), form.findViewById<EditText>(R.id.etDescription).error.toString())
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
        notifySubmission("Timesheet", "Approved")
        waitUntil { pending.rowCount() == 0 }
    }

    @Test
    fun filteringByTypeNarrowsTheListUntilReset() {
        val screen = timesheets()
        val pending = screen.tab(0)
        waitUntil { pending.rowCount() == 1 }
        filter(screen, pending) { it.findViewById<android.widget.CompoundButton>(R.id.tbLateComing).performClick() }
        waitUntil { pending.rowCount() == 0 }
        val reset = pending.requireView().findViewById<View>(R.id.tvTextResetAll)
        assertEquals(View.VISIBLE, reset.visibility)
        reset.performClick()
        waitUntil { pending.rowCount() == 1 }
    }

    @Test
    fun theDetailBarIsTheWaitingApproversAndADeletedEntrySaysSo() {
        logIn("budi@solroren.example", "Budi#2024")
        connectivity()
        val detail = open(ExceptionalDetailActivity::class.java,
            Intent(app, ExceptionalDetailActivity::class.java).putExtra("expId", "1"))
        waitUntil { detail.findViewById<View>(R.id.approvalContainer).visibility == View.VISIBLE }

        server.store().get("exceptionals", 1).addProperty("deleted", true)
        val gone = open(ExceptionalDetailActivity::class.java,
            Intent(app, ExceptionalDetailActivity::class.java).putExtra("expId", "1"))
        waitUntil { latestDialogOrNull() != null }
        assertEquals(app.getString(R.string.already_deleted), dialogText())
        latestDialog().findViewById<View>(R.id.btn_yes).performClick()
        org.junit.Assert.assertTrue(gone.isFinishing)
    }
}
