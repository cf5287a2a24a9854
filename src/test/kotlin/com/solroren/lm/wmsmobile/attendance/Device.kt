package com.solroren.lm.wmsmobile.attendance

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The device under Robolectric: where LocationManager says it is, and what its camera gives. */
object Device {
    const val OFFICE_LAT = -6.2251   // Head Office Jakarta (seed site 1, radius 150 m)
    const val OFFICE_LNG = 106.8088

    /**
     * The device's position: GPS on, with this last fix. On a device every LocationManager reads the
     * one system location service; under Robolectric each context (an activity whose base context
     * is wrapped for its language has its own) keeps its own provider state, so the fix is also
     * given to each activity's LocationManager before its onCreate.
     */
    fun placeAt(lat: Double, lng: Double, mock: Boolean = false) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val fix = Location(LocationManager.GPS_PROVIDER)
        fix.latitude = lat
        fix.longitude = lng
        fix.accuracy = 5f
        fix.time = System.currentTimeMillis()
        fix.isMock = mock
        if (located !== app) {
            located = app
            app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
                    position?.let { locate(activity, it) }
                }
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityResumed(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            })
        }
        position = fix
        locate(app, fix)
    }

    private var located: Application? = null
    private var position: Location? = null

    private fun locate(context: Context, fix: Location) {
        val manager = shadowOf(context.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    }

    /** The media provider a device has (MediaStore.Images.Media.insertImage and its path lookups). */
    fun mediaStore() {
        Robolectric.setupContentProvider(MediaStandIn::class.java, MediaStore.AUTHORITY)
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
