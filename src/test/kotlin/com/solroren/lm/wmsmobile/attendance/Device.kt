package com.solroren.lm.wmsmobile.attendance

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The device under Robolectric: where LocationManager says it is, and what its camera gives. */
object Device {
    const val OFFICE_LAT = -6.2251   // Head Office Jakarta (seed site 1, radius 150 m)
    const val OFFICE_LNG = 106.8088

    fun placeAt(lat: Double, lng: Double, mock: Boolean = false) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val fix = Location(LocationManager.GPS_PROVIDER)
        fix.latitude = lat
        fix.longitude = lng
        fix.accuracy = 5f
        fix.time = System.currentTimeMillis()
        fix.isMock = mock
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    }

    /** Answers the camera intent the activity started: a JPEG in the app's pictures folder as record.jpg. */
    fun takePhoto(activity: Activity, capture: Intent) {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "record.jpg")
        file.parentFile!!.mkdirs()
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.BLUE)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, Intent())
    }
}
