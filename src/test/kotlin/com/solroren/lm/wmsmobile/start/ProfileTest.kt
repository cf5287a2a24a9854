/*
 * Walks the personal detail screen against the stub backend. A helper opens the screen from the
 * landing page's profile card and waits for the profile to load. Each test then clicks one of its
 * buttons, follows the started activity and checks both the screen and the stub store. The change
 * log is measured and laid out by hand so its first row can be read. The language and log-out
 * tests check the move back to the login screen. Snackbar messages are found by walking the view
 * tree rather than through Snackbar itself.
 */
package com.solroren.lm.wmsmobile.start

import com.solroren.lm.wmsmobile.BackendTestBase
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.ChangeLogActivity
import com.solroren.lm.wmsmobile.ui.PersonalDetailActivity
import com.solroren.lm.wmsmobile.ui.SupportActivity
import com.solroren.lm.wmsmobile.ui.changepassword.ChangePasswordActivity
import com.solroren.lm.wmsmobile.ui.login.LoginActivity
import com.solroren.lm.wmsmobile.utilities.PrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The personal detail screen and what it opens: change password, need help, change log, log out. */
class ProfileTest : BackendTestBase() {

    /** The personal detail screen as the landing page's profile card opens it. */
    private fun personalDetail(): PersonalDetailActivity {
        val page = landing()
        // The click only records the intent. The detail screen is then built from that same
        // intent, so any extras the card sets reach it.
        page.findViewById<View>(R.id.card_personal_detail).performClick()
        val intent = shadowOf(page).nextStartedActivity
        connectivity()
        val detail = open(PersonalDetailActivity::class.java, intent)
        // The employee id showing in tv_id marks the profile as loaded; returning earlier would
        // let the tests read fields that are still empty.
        waitUntil { detail.findViewById<TextView>(R.id.tv_id).text.toString() == "EMP-0101" }
        return detail
    }

    private fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        val next = shadowOf(from).nextStartedActivity
        // Checks the class before building anything, so a button that opens the wrong screen shows
        // up as a class-name mismatch.
        assertEquals(cls.name, next.component!!.className)
        return open(cls, next)
    }

    /** The texts of the snackbars on the screen. */
    private fun snackbars(activity: Activity): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            // A snackbar's message is the TextView with the Material library's snackbar_text id.
            // The walk collects each one under the decor view, so several snackbars give several
            // entries.
            if (v.id == com.google.android.material.R.id.snackbar_text && v is TextView) out.add(v.text.toString())
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    @Test
    fun thePersonalDetailShowsTheProfileAndChangesThePassword() {
        val detail = personalDetail()
        assertEquals("Rina Wijaya", detail.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals("Staff Accountant", detail.findViewById<TextView>(R.id.tv_position).text.toString())
        assertEquals(RINA, detail.findViewById<TextView>(R.id.tv_email).text.toString())

        detail.findViewById<View>(R.id.btn_change_password).performClick()
        val change = follow(detail, ChangePasswordActivity::class.java)
        type(change, R.id.etOld, RINA_PASSWORD)
        type(change, R.id.etNew, "Rina#2025")
        type(change, R.id.etConfirm, "Rina#2025")
        change.findViewById<View>(R.id.buttonSubmit).performClick()
        // The confirmation dialog is recognised by its btn_yes view. The stored password is only
        // asserted once this dialog shows.
        waitUntil { org.robolectric.shadows.ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(R.id.btn_yes) != null } }

        assertEquals("Rina#2025", server.store().user(101).get("password").asString)
        // Confirming the dialog comes before the checks on RESULT_OK and finishing, which are
        // asserted only after this click.
        org.robolectric.shadows.ShadowDialog.getShownDialogs().last { it.isShowing }.findViewById<View>(R.id.btn_yes).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(change).resultCode)
        assertTrue(change.isFinishing)
    }

    @Test
    fun aPasswordChangeIsRefusedWhenTheFormOrTheOldPasswordIsWrong() {
        logIn(RINA, RINA_PASSWORD)
        val change = open(ChangePasswordActivity::class.java)
        type(change, R.id.etOld, RINA_PASSWORD)
        type(change, R.id.etNew, "one")
        type(change, R.id.etConfirm, "two")
        change.findViewById<View>(R.id.buttonSubmit).performClick()
        // New and confirm differ, so the form is refused whatever the old password is.
        waitUntil { "Your password doesn't match" in snackbars(change) }

        // etNew still holds "one", so setting confirm to "one" leaves the wrong old password as
        // the only fault.
        type(change, R.id.etOld, "not-mine")
        type(change, R.id.etConfirm, "one")
        change.findViewById<View>(R.id.buttonSubmit).performClick()
        waitUntil { "Your old password is incorrect" in snackbars(change) }
        // After both refusals the stored password is unchanged and the screen stays open.
        assertEquals(RINA_PASSWORD, server.store().user(101).get("password").asString)
        assertFalse(change.isFinishing)
    }

    @Test
    fun needHelpSendsTheMessageToSupport() {
        val detail = personalDetail()
        detail.findViewById<View>(R.id.btn_need_help).performClick()
        val support = follow(detail, SupportActivity::class.java)

        support.findViewById<View>(R.id.buttonSend).performClick()
        // An empty subject is caught on the screen: the field error is set and no ticket reaches
        // the store.
        assertEquals("subject is required", support.findViewById<EditText>(R.id.etSubject).error)
        assertTrue(server.store().list("support_tickets").isEmpty())

        type(support, R.id.etSubject, "Clock in fails")
        type(support, R.id.etMessage, "The clock-in button does nothing at the main office.")
        support.findViewById<View>(R.id.buttonSend).performClick()
        // The outbox entry is what the test waits for; the ticket and the mail are both read after
        // it appears.
        waitUntil { server.store().list("outbox").isNotEmpty() }

        val ticket = server.store().list("support_tickets").single()
        // 101 is the stub store's id for the logged-in user. The mail goes to a single recipient,
        // the first entry of its "to" array.
        assertEquals(101L, ticket.get("account_id").asLong)
        assertEquals("Clock in fails", ticket.get("subject").asString)
        assertEquals("hr.admin@solroren.example", server.store().list("outbox").single().getAsJsonArray("to")[0].asString)
        // Pressing yes on the success dialog is what leaves RESULT_OK on the support screen.
        latestDialog().findViewById<View>(R.id.btn_yes).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(support).resultCode)
    }

    @Test
    fun theChangeLogListsTheVersionsTenAPage() {
        val detail = personalDetail()
        detail.findViewById<View>(R.id.btn_change_log).performClick()
        val log = follow(detail, ChangeLogActivity::class.java)
        val list = log.findViewById<RecyclerView>(R.id.rv_change_log)
        // Counts the stored versions whose type is android in any letter case. The first page
        // holds ten of them, or all of them when there are fewer: 14 stored gives 10 rows, 6 gives
        // 6.
        val versions = server.store().where("versions") { it.get("type")?.asString.equals("android", true) }.size
        waitUntil { (list.adapter?.itemCount ?: 0) == minOf(10, versions) }
        // newest first, with its date
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        // Measuring and laying out at a fixed 1080×2000 px makes the RecyclerView bind its visible
        // rows, so position 0 has a view holder to read.
        list.layout(0, 0, 1080, 2000)
        val newest = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("2.6.5", newest.findViewById<TextView>(R.id.change_log_version).text.toString())
        // The date shows as day, full month name and year, then a 24-hour time after a comma.
        assertEquals("20 January 2025, 09:30", newest.findViewById<TextView>(R.id.change_log_date).text.toString())
    }

    @Test
    fun choosingThaiRestartsTheAppAndTheProfileIsInThai() {
        val detail = personalDetail()
        detail.findViewById<View>(R.id.btn_change_language).performClick()
        (ShadowDialog.getShownDialogs().last { it.isShowing } as AlertDialog).listView.performItemClick(null, 2, 2)
        assertEquals(LoginActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)

        val thai = open(PersonalDetailActivity::class.java)
        // A fresh detail screen shows the Thai texts, so the choice outlives the restarted
        // activity.
        assertEquals("เปลี่ยนรูป", thai.findViewById<TextView>(R.id.change_photo).text.toString())
        // The change-password button is a ViewGroup whose first child holds its label.
        assertEquals("เปลี่ยนรหัสผ่าน", (thai.findViewById<ViewGroup>(R.id.btn_change_password).getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun logOutAsksFirstThenClearsTheSession() {
        val detail = personalDetail()
        detail.findViewById<View>(R.id.btn_log_out).performClick()
        val confirm = org.robolectric.shadows.ShadowDialog.getShownDialogs().last { it.isShowing }
        // The dialog's message must equal the app's alert_logout string.
        assertEquals(detail.getString(R.string.alert_logout), dialogText(confirm))
        // The user is still logged in while the dialog is open; asking alone clears nothing.
        assertTrue(PrefsHelper(app).logged)

        confirm.findViewById<View>(R.id.btn_yes).performClick()
        val login = shadowOf(detail).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // CLEAR_TASK on the login intent drops the screens behind it, and logged turns false only
        // after yes.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertFalse(PrefsHelper(app).logged)
    }
}
