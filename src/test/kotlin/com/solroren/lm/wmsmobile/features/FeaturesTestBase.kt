package com.solroren.lm.wmsmobile.features

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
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

    /** The device's last known GPS fix, as the screen's LocationManager reports it. */
    fun placeAt(screen: Context, lat: Double, lng: Double) {
        val manager = shadowOf(screen.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val fix = Location(LocationManager.GPS_PROVIDER)
        fix.latitude = lat
        fix.longitude = lng
        fix.accuracy = 5f
        fix.time = System.currentTimeMillis()
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    }

    /** The device's media store, where the screen saves a picture (insertImage) and reads it back. */
    fun mediaStore(screen: Context) {
        val resolver = shadowOf(screen.contentResolver)
        for (id in 1..20) {
            val uri = Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/$id")
            val saved = ByteArrayOutputStream()
            resolver.registerOutputStream(uri, saved)
            resolver.registerInputStreamSupplier(uri) { ByteArrayInputStream(saved.toByteArray()) }
        }
    }

    /** A record for the backend's store. */
    fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject
}
