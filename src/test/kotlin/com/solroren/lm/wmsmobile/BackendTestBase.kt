package com.solroren.lm.wmsmobile

import android.os.Looper
import android.provider.Settings
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.backend.StubServer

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
        server = StubServer.start(0)
        System.setProperty("wms.backend", server.url())
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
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

    companion object {
        // the device the seed binds to account 102 (stubs/server seed.json)
        const val DEVICE_ID = "9774d56d682e549c"
    }
}
