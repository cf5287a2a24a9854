package com.solroren.lm.wmsmobile.features

import android.content.Intent
import android.widget.GridView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.solroren.lm.wmsmobile.BackendTestBase
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Feature
import org.robolectric.Shadows.shadowOf

/** The small feature screens' tests: a user who has granted the app's permissions, logged in. */
abstract class FeaturesTestBase : BackendTestBase() {

    /** Logs in on the login screen (BackendTestBase has granted what the manifest asks for). */
    fun signIn(email: String = RINA, password: String = RINA_PASSWORD): Intent {
        return logIn(email, password)
    }

    /** Taps the landing page's information tile of the feature (the number featureClick reads): the screen it starts. */
    fun fromLanding(featNum: Int): Intent {
        val page = landing()
        val grid = page.findViewById<GridView>(R.id.grid_information)
        val position = (0 until grid.adapter.count).first { (grid.adapter.getItem(it) as Feature).featNum == featNum }
        grid.adapter.getView(position, null, grid).performClick()
        return shadowOf(page).nextStartedActivity
    }

    /** A record for the backend's store. */
    fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject
}
