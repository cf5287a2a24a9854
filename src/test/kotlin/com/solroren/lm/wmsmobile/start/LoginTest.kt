/*
 * Robolectric tests of the login and forgot-password screens against the seeded backend. Each test
 * fills fields with type(), clicks a button, waits for a dialog or a server row, and then checks
 * the dialog text, the stored preferences, the server's rows and whether another screen was
 * started. Login success, wrong password, a device bound elsewhere, empty fields, the language
 * switch and the reset link each get one test.
 */
package com.solroren.lm.wmsmobile.start

import com.solroren.lm.wmsmobile.BackendTestBase
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.login.ForgotPasswordActivity
import com.solroren.lm.wmsmobile.ui.login.LoginActivity
import com.solroren.lm.wmsmobile.utilities.PrefsHelper
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Log in, the refusals the server can give, the device reset request, forgot password. */
class LoginTest : BackendTestBase() {

    @Test
    fun logInStoresTheSessionSendsTheFcmTokenAndOpensTheLandingPage() {
        logIn(RINA, RINA_PASSWORD)

        val prefs = PrefsHelper(app)
        val user = server.store().user(101)
        assertTrue(prefs.logged)
        // PrefsHelperB keeps the ids as strings, so they are compared with the seeded account 101
        // and customer 1 as text.
        assertEquals("101", PrefsHelperB.accountId)
        assertEquals("1", PrefsHelperB.cusId)
        // accountOf maps the saved authorization back to an account on the server, which shows
        // that the stored token is one the server issued for account 101.
        assertEquals(101L, server.store().accountOf("bearer", prefs.authorization))
        // the first login binds this device, and the FCM token reaches the server before the landing page
        assertEquals(DEVICE_ID, user.get("device_id").asString)
        assertTrue(user.get("firebase_token").asString.isNotEmpty())
    }

    @Test
    fun logInKeepsNoPasswordOnTheDevice() {
        logIn(RINA, RINA_PASSWORD)
        // Mode 0 opens the login preferences privately; the check only requires that no "password"
        // key exists there.
        assertFalse(app.getSharedPreferences(PrefsHelper.PREFS_LOGIN, 0).contains("password"))
    }

    @Test
    fun aRefusedLoginShowsTheServersMessageAndStays() {
        val login = open(LoginActivity::class.java)
        type(login, R.id.etUsername, RINA)
        type(login, R.id.etPassword, "wrong")
        login.findViewById<View>(R.id.buttonLogin).performClick()
        waitUntil { latestDialogOrNull() != null }

        assertEquals("The password is incorrect", dialogText())
        // A plain refusal hides the close button; the device-bound refusal in the next test shows
        // it.
        assertEquals(View.GONE, latestDialog().findViewById<View>(R.id.btn_close).visibility)
        assertFalse(PrefsHelper(app).logged)
        assertNull(startedBy(login, 1_000))
        // A failed login must not send the FCM token, unlike the successful login above.
        assertFalse(server.store().user(101).has("firebase_token"))
    }

    @Test
    fun aDeviceBoundElsewhereCanAskForAReset() {
        // Giving the device a new ANDROID_ID makes the second seeded account look bound to another
        // phone when it logs in.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a-new-phone")
        val login = open(LoginActivity::class.java)
        type(login, R.id.etUsername, "budi@solroren.example")
        type(login, R.id.etPassword, "Budi#2024")
        login.findViewById<View>(R.id.buttonLogin).performClick()
        waitUntil { latestDialogOrNull() != null }

        val refused = latestDialog()
        assertEquals("This account is registered on another device.", dialogText(refused))
        assertEquals(View.VISIBLE, refused.findViewById<View>(R.id.btn_close).visibility)
        refused.findViewById<Button>(R.id.btn_yes).performClick()
        // The wait ends at the first outbox row; after that, exactly one reset request must exist
        // for account 102, still pending.
        waitUntil { server.store().list("outbox").isNotEmpty() }

        val request = server.store().list("imei_reset_requests").single()
        assertEquals(102L, request.get("account_id").asLong)
        assertEquals("pending", request.get("status").asString)
        assertTrue(dialogText().isNotEmpty())
        assertNull(startedBy(login, 500))
    }

    @Test
    fun emptyFieldsAreRefusedBeforeAnyRequest() {
        val login = open(LoginActivity::class.java)
        login.findViewById<View>(R.id.buttonLogin).performClick()
        // One click sets errors on both empty fields, and no dialog shows.
        assertEquals("email is required", login.findViewById<EditText>(R.id.etUsername).error)
        assertEquals("password is required", login.findViewById<EditText>(R.id.etPassword).error)
        assertNull(latestDialogOrNull())
    }

    @Test
    fun choosingBahasaIndonesiaRestartsTheLoginScreenInIndonesian() {
        val login = open(LoginActivity::class.java)
        login.findViewById<View>(R.id.btn_change_language).performClick()
        (ShadowDialog.getShownDialogs().last { it.isShowing } as AlertDialog).listView.performItemClick(null, 1, 1)

        val restarted = open(LoginActivity::class.java, shadowOf(login).nextStartedActivity)
        assertEquals("Masuk", restarted.findViewById<Button>(R.id.buttonLogin).text.toString())
        assertEquals("Lupa kata sandi?", restarted.findViewById<TextView>(R.id.tvForgotPassword).text.toString())
        assertEquals("Kata sandi Anda", restarted.findViewById<EditText>(R.id.etPassword).hint.toString())
    }

    @Test
    fun forgotPasswordShowsTheServersAnswer() {
        val login = open(LoginActivity::class.java)
        login.findViewById<View>(R.id.tvForgotPassword).performClick()
        val forgot = open(ForgotPasswordActivity::class.java, shadowOf(login).nextStartedActivity)
        type(forgot, R.id.etEmailForgot, RINA)
        forgot.findViewById<View>(R.id.buttonSend).performClick()
        waitUntil { latestDialogOrNull() != null }

        assertEquals("We have sent a link to reset your password to $RINA", dialogText())
        assertEquals(101L, server.store().list("password_resets").single().get("account_id").asLong)
        latestDialog().findViewById<View>(R.id.btn_yes).performClick()
        // Confirming the answer dialog must close the forgot-password screen.
        assertTrue(forgot.isFinishing)
    }
}
