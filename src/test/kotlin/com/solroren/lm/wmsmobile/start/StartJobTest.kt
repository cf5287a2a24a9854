/*
 * Covers what happens from the splash screen on. A shadow makes back stacks started through
 * TaskStackBuilder get recorded. Helpers build the splash and advance the looper past its wait,
 * and the tests check the next started activity. Splash tests set the splash values and the login
 * flag before building it. Notification tests put a tapped notification's data on the splash
 * intent and follow it through the login screen. The maintenance test writes the flag to the
 * secondary Firebase app's database and reads the app-wide started activities.
 */
package com.solroren.lm.wmsmobile.start

import com.solroren.lm.wmsmobile.BackendTestBase
import android.app.Activity
import android.app.Instrumentation
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.google.firebase.database.FirebaseDatabase
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.LandingPageActivity
import com.solroren.lm.wmsmobile.ui.MaintenanceActivity
import com.solroren.lm.wmsmobile.ui.SplashScreenActivity
import com.solroren.lm.wmsmobile.ui.leave.LeaveActivity
import com.solroren.lm.wmsmobile.ui.leave.LeaveDetailActivity
import com.solroren.lm.wmsmobile.ui.login.LoginActivity
import com.solroren.lm.wmsmobile.ui.offline.RecordOffline
import com.solroren.lm.wmsmobile.utilities.PrefsHelper
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInstrumentation

/**
 * Robolectric records Instrumentation.execStartActivities but not the per-user form that
 * TaskStackBuilder.startActivities reaches on API 35 (a notification's screen over its list).
 */
@Implements(Instrumentation::class)
class ShadowStackInstrumentation : ShadowInstrumentation() {
    /**
     * Hands the per-user call to the recorded form, dropping userId, so its intents show up among
     * the started activities; 0 is returned as the start result.
     */
    @Implementation
    protected fun execStartActivitiesAsUser(
        who: Context, contextThread: IBinder?, token: IBinder?, target: Activity?,
        intents: Array<Intent>, options: Bundle?, userId: Int
    ): Int {
        execStartActivities(who, contextThread, token, target, intents, options)
        return 0
    }
}

/** The start: the splash and where it leads, a notification opened while logged in, the maintenance flag. */
@Config(shadows = [ShadowStackInstrumentation::class])
class StartJobTest : BackendTestBase() {

    /**
     * setup runs the splash from create through visible, so its views exist and its posted work is
     * queued before a test reads anything.
     */
    private fun splash(intent: Intent = Intent(app, SplashScreenActivity::class.java)) =
        Robolectric.buildActivity(SplashScreenActivity::class.java, intent).setup().get()

    private fun afterSplash(splash: SplashScreenActivity): Intent? {
        // 1100 ms is what the tests give the splash before expecting it to move on. Returns the
        // activity it started, or null when it started none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun theSplashShowsTheQuoteThenOpensLoginOrTheLandingPage() {
        // These values are set before the splash is built, so it has them as it starts.
        PrefsHelperB.titleSplash = "Quote of the day"
        PrefsHelperB.quoteSplash = "Well begun is half done."
        // refSplash is the text "null", and with it the reference line is hidden, as asserted
        // below.
        PrefsHelperB.refSplash = "null"
        val first = splash()
        // The quote is shown wrapped in double quotes.
        assertEquals("\"Well begun is half done.\"", first.findViewById<TextView>(R.id.textView2).text.toString())
        assertEquals(View.GONE, first.findViewById<View>(R.id.textView3).visibility)
        assertEquals(LoginActivity::class.java.name, afterSplash(first)!!.component!!.className)
        assertTrue(first.isFinishing)

        // The same splash with logged set leads to the landing page instead of login.
        PrefsHelper(app).logged = true
        assertEquals(LandingPageActivity::class.java.name, afterSplash(splash())!!.component!!.className)
    }

    /** Holds the splash, then ends the hold with the given touch action: the splash waits, then goes on. */
    private fun holdThenEnd(action: Int) {
        val splash = splash()
        val root = splash.findViewById<View>(R.id.splashRoot)
        // ACTION_DOWN on the root holds the splash, and after 1100 ms nothing has started.
        root.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        assertNull(afterSplash(splash))
        // An up or a cancel ends the hold. After another 1100 ms the splash opens login, since no
        // one is logged in here.
        root.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10f, 10f, 0))
        assertEquals(LoginActivity::class.java.name, afterSplash(splash)!!.component!!.className)
    }

    @Test
    fun holdingTheSplashPausesIt() = holdThenEnd(MotionEvent.ACTION_UP)

    @Test
    fun aHoldThatEndsInACancelStillLeavesTheSplash() = holdThenEnd(MotionEvent.ACTION_CANCEL)

    @Test
    fun aNotificationOpenedWhileLoggedInOpensItsScreenOverItsList() {
        logIn(RINA, RINA_PASSWORD)
        val tapped = Intent(app, SplashScreenActivity::class.java)
            .putExtra("data", """{"submission_type":"Leave Request","request_id":"12","user_type":"Requester"}""")
        // Even when logged in, the tapped notification's splash leads to the login screen, and the
        // login screen then starts the notification's screens.
        val login = afterSplash(splash(tapped))!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)

        val screen = open(LoginActivity::class.java, login)
        // the latest start comes first: the detail, then the list below it
        val detail = shadowOf(screen).nextStartedActivity
        val list = shadowOf(screen).nextStartedActivity
        assertEquals(LeaveActivity::class.java.name, list.component!!.className)
        // Requester gives IS_APPROVAL false; with a default of true, a missing extra also fails.
        assertEquals(false, list.getBooleanExtra("IS_APPROVAL", true))
        assertEquals(LeaveDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("12", detail.getStringExtra("leaveId"))
    }

    @Test
    fun aNotificationThatNamesNoScreenOpensTheLandingPage() {
        logIn(RINA, RINA_PASSWORD)
        // the all-clear after a maintenance
        val tapped = Intent(app, SplashScreenActivity::class.java)
            .putExtra("data", """{"submission_type":"Maintenance","is_maintenance":false}""")
        // Maintenance with is_maintenance false names no screen, so the login screen starts only
        // the landing page.
        val screen = open(LoginActivity::class.java, afterSplash(splash(tapped))!!)
        assertEquals(LandingPageActivity::class.java.name, shadowOf(screen).nextStartedActivity?.component?.className)
    }

    @Test
    fun theMaintenanceFlagOpensTheMaintenanceScreenUntilItIsCleared() {
        // The flag is the "maintenance" reference in the database of the FirebaseApp named
        // secondary. Its effects are read from the application's started activities, not from any
        // one screen's.
        val flag = FirebaseDatabase.getInstance(FirebaseApp.getInstance("secondary")).getReference("maintenance")
        flag.setValue(true)
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val maintenance = shadowOf(app).nextStartedActivity
        assertEquals(MaintenanceActivity::class.java.name, maintenance.component!!.className)
        // The maintenance screen comes with CLEAR_TASK, so the screens open before it are dropped.
        assertTrue(maintenance.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        val screen = open(MaintenanceActivity::class.java, maintenance)
        screen.findViewById<View>(R.id.buttonRecordMaintenance).performClick()
        // The record button on the maintenance screen still leads to RecordOffline.
        assertEquals(RecordOffline::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        // Clearing the flag by setting it to null is what sends the app back to the landing page.
        flag.setValue(null)
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(LandingPageActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
