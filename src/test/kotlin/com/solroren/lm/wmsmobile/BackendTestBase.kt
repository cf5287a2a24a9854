package com.solroren.lm.wmsmobile

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.FirebaseApp
import com.google.firebase.database.FirebaseDatabase

import com.solroren.lm.wmsmobile.ui.LandingPageActivity
import com.solroren.lm.wmsmobile.ui.login.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.backend.StubServer
import stub.backend.TaskRoutes
import java.util.function.BiConsumer

/**
 * Runs the app under Robolectric against the local stub backend (stubs/server) on loopback: a fresh
 * server and store per test, and the app's wms.backend setting pointed at it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class BackendTestBase {

    lateinit var server: StubServer

    val app: MyApplication get() = RuntimeEnvironment.getApplication() as MyApplication

    @Before
    fun startBackend() {
        retrofitOnTheMainThread()
        server = StubServer.start(0)
        serverWritesToTheRealtimeDatabase()
        System.setProperty("wms.backend", server.url())
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
        // the user allowed what the app asks for (the login screen asks on every start otherwise)
        @Suppress("DEPRECATION")
        val asked = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        shadowOf(app).grantPermissions(*asked.orEmpty())
    }

    /** FileProvider keeps its roots in a static map; each test has a new files directory. */
    @Before
    fun forgetFileProviderRoots() {
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stopBackend() {
        server.stop()
        System.clearProperty("wms.backend")
    }

    /** Runs the main looper (where Rx and the stand-ins deliver) until the condition holds. */
    fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("condition not met within $timeoutMs ms")
    }

    /**
     * A short screen: the list is laid out 600 px high, and the user flings it to its end and,
     * before the next page has come, pulls back a little and flings to the end again.
     */
    fun bounceAtTheEnd(list: RecyclerView, back: Int = 50) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 600)
        assertTrue(list.canScrollVertically(1))
        list.scrollBy(0, 100_000)
        list.scrollBy(0, -back)
        list.scrollBy(0, 100_000)
    }

    /** MyApplication names a "secondary" FirebaseApp; the next test's application names it again. */
    @After
    fun forgetFirebaseApps() {
        FirebaseApp.clearInstancesForTest()
    }

    /** What a device does on start-up: the connectivity broadcast is sticky, so each receiver gets it. */
    fun connectivity() {
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
    }

    fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** The next activity the given one started, waiting for it (null when none came). */
    fun startedBy(activity: Activity, timeoutMs: Long = 15_000): Intent? {
        var next: Intent? = null
        try {
            waitUntil(timeoutMs) { next = shadowOf(activity).nextStartedActivity; next != null }
        } catch (e: AssertionError) {
            return null
        }
        return next
    }

    fun type(activity: Activity, id: Int, text: String) {
        activity.findViewById<EditText>(id).setText(text)
    }

    /** Logs in through the login screen and returns the intent it opens (the landing page). */
    fun logIn(email: String, password: String): Intent {
        val login = open(LoginActivity::class.java)
        type(login, R.id.etUsername, email)
        type(login, R.id.etPassword, password)
        login.findViewById<View>(R.id.buttonLogin).performClick()
        val next = startedBy(login)!!
        assertEquals(LandingPageActivity::class.java.name, next.component!!.className)
        return next
    }

    /** The landing page of a logged-in user, loaded (profile in, grids built). */
    fun landing(email: String = RINA, password: String = RINA_PASSWORD): LandingPageActivity {
        val intent = logIn(email, password)
        connectivity()
        val page = open(LandingPageActivity::class.java, intent)
        waitUntil { (page.findViewById<android.widget.GridView>(R.id.grid_request).adapter?.count ?: 0) > 0 }
        return page
    }

    /** The last message dialog still showing (the loading dialog has no message). */
    fun latestDialogOrNull(): Dialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.tvMessage) != null }

    fun latestDialog(): Dialog = latestDialogOrNull()!!

    fun dialogText(dialog: Dialog = latestDialog(), id: Int = R.id.tvMessage): String =
        dialog.findViewById<TextView>(id).text.toString()

    companion object {
        /**
         * Retrofit hands Call.enqueue callbacks to the main thread only on a VM named Dalvik; on the
         * JVM they would run on OkHttp's threads, where no dialog can be shown. Its platform is chosen
         * once, when first loaded: load it as on a device, then give the JVM its name back.
         */
        fun retrofitOnTheMainThread() {
            val vm = System.getProperty("java.vm.name")
            System.setProperty("java.vm.name", "Dalvik")
            try {
                Class.forName("retrofit2.Platform")
            } finally {
                System.setProperty("java.vm.name", vm)
            }
        }

        /** The stub server's firebase/store writes reach the app's realtime database, as the real server's do. */
        fun serverWritesToTheRealtimeDatabase() {
            TaskRoutes.realtimeDatabase = BiConsumer { path, data ->
                FirebaseDatabase.getInstance(FirebaseApp.getInstance("secondary")).getReference(path).push().setValue(data)
            }
        }

        const val RINA = "rina@solroren.example"
        const val RINA_PASSWORD = "Rina#2024"
        // the device the seed binds to account 102 (stubs/server seed.json)
        const val DEVICE_ID = "9774d56d682e549c"
    }
}
