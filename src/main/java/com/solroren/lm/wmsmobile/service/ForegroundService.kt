/*
 * Turns one start command into one location upload. onStartCommand promotes the service to the
 * foreground, takes the freshest cached fix from lastLocation, packs it with the timezone extras
 * into a job bundle, then removes the notification and stops itself before returning. Nothing is
 * kept between starts, so each start works on its own.
 */
package com.solroren.lm.wmsmobile.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.solroren.lm.wmsmobile.MyApplication
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.utilities.NoteJobSync

/**
 * Live tracking run: shows the foreground notification on MyApplication's channel, hands the
 * last known position with the "gmt" and "timezone_id" extras to NoteJobSync (insert-livetracking)
 * and stops. The landing page's alarm starts it again every 30 minutes.
 */
class ForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationCompat.Builder(this, MyApplication.CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_axdif)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Updating your location")
            .build()
        // The notification goes up before the location lookup. Every run posts under id 1, so a
        // later run takes the place of an earlier one.
        startForeground(1, notification)

        val location = lastLocation()
        // With no cached fix, nothing is queued, but the service still stops below.
        if (location != null) {
            val extras = PersistableBundleCompat()
            extras.putString("lat", location.latitude.toString())
            extras.putString("long", location.longitude.toString())
            // A missing intent or a missing extra stores an empty string, not null.
            extras.putString("timezone", intent?.getStringExtra("gmt") ?: "")
            extras.putString("timezoneId", intent?.getStringExtra("timezone_id") ?: "")
            NoteJobSync.runJobImmediately(extras)
        }
        stopForeground(true)
        stopSelf(startId)
        // START_NOT_STICKY: if the system kills the process, this service is not recreated with a
        // pending start.
        return START_NOT_STICKY
    }

    @SuppressLint("MissingPermission")
    private fun lastLocation(): Location? {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return try {
            // Among enabled providers that hold a cached fix, the newest one wins. For example,
            // fixes stamped 1000 and 5000 ms give the 5000 one. With no providers or no fixes,
            // maxByOrNull gives null.
            lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            // Missing location permission ends here as null, the same result as having no fix.
            null
        }
    }
}
