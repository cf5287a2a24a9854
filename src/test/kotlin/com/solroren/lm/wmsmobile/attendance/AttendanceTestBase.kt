package com.solroren.lm.wmsmobile.attendance

import android.content.pm.PackageManager
import com.solroren.lm.wmsmobile.BackendTestBase
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** The backend base, with the permissions the app asks for already allowed (the login screen asks for them). */
abstract class AttendanceTestBase : BackendTestBase() {

    @Before
    fun allowWhatTheAppAsks() {
        @Suppress("DEPRECATION")
        val asked = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        shadowOf(app).grantPermissions(*asked.orEmpty())
        // FileProvider keeps the roots it read for an authority; each test has its own files folder
        val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
        cache.isAccessible = true
        (cache.get(null) as MutableMap<*, *>).clear()
    }
}
