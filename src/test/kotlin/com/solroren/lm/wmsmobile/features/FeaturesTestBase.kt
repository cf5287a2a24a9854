package com.solroren.lm.wmsmobile.features

import android.content.Intent
import android.content.pm.PackageManager
import com.solroren.lm.wmsmobile.BackendTestBase
import org.robolectric.Shadows.shadowOf

/** The small feature screens' tests: a user who has granted the app's permissions, logged in. */
abstract class FeaturesTestBase : BackendTestBase() {

    /** Logs in on the login screen (BackendTestBase has granted what the manifest asks for). */
    fun signIn(email: String = RINA, password: String = RINA_PASSWORD): Intent {
        return logIn(email, password)
    }
}
