package com.solroren.lm.wmsmobile.features

import android.content.Intent
import android.content.pm.PackageManager
import com.solroren.lm.wmsmobile.BackendTestBase
import org.robolectric.Shadows.shadowOf

/** The small feature screens' tests: a user who has granted the app's permissions, logged in. */
abstract class FeaturesTestBase : BackendTestBase() {

    /** Grants what the manifest asks for (as a user does on first start), then logs in on the login screen. */
    fun signIn(email: String = RINA, password: String = RINA_PASSWORD): Intent {
        grantPermissions()
        return logIn(email, password)
    }

    fun grantPermissions() {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*(info.requestedPermissions ?: emptyArray()))
    }
}
