/*
 * Builds notifications whose tap opens the given intent through a PendingIntent, with an optional
 * time and an optional downloaded image, and posts them on one high-importance channel that is
 * registered on each post. The short overload passes no image to the full one.
 * playNotificationSound and isAppIsInBackground stand apart as helpers for callers deciding how to
 * alert.
 */
package com.solroren.lm.wmsmobile.service.firebase

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.os.Build
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.bumptech.glide.Glide
import com.solroren.lm.wmsmobile.R

/**
 * Posts the push notifications that open a given screen, plays the notification sound and tells
 * whether the app is in the foreground.
 */
class NotificationUtils(private val mContext: Context) {

    companion object {
        /**
         * Id of the only channel used here, both when registering the channel and when building
         * every notification.
         */
        private const val CHANNEL_ID = "Solroren"

        /** True when none of this app's processes is in the foreground. */
        fun isAppIsInBackground(context: Context): Boolean {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // A null process list counts as background.
            val processes = am.runningAppProcesses ?: return true
            for (process in processes) {
                // A process counts only when it is foreground and its package list names this app.
                // A null pkgList fails the check.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    process.pkgList?.contains(context.packageName) == true) {
                    return false
                }
            }
            return true
        }
    }

    fun showNotificationMessage(title: String, message: String, timeStamp: String, intent: Intent) {
        showNotificationMessage(title, message, timeStamp, intent, null)
    }

    /**
     * An image URL makes a big-picture notification when the image loads; otherwise the message is
     * shown as big text. An empty message posts nothing.
     */
    fun showNotificationMessage(title: String, message: String, timeStamp: String, intent: Intent, imageUrl: String?) {
        if (TextUtils.isEmpty(message)) return
        // FLAG_IMMUTABLE exists only from API 23, so older devices get FLAG_UPDATE_CURRENT alone.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        // The current milliseconds, cut to an Int, serve as both the request code and the
        // notification id. Each call therefore posts a separate notification with its own
        // PendingIntent, unless two calls land in the same millisecond.
        val id = System.currentTimeMillis().toInt()
        val pendingIntent = PendingIntent.getActivity(mContext, id, intent, flags)
        val builder = NotificationCompat.Builder(mContext, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_axdif)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(pendingIntent)
        // Only a plain number of epoch milliseconds such as "12345" sets the shown time. Text or
        // an empty string keeps the default.
        timeStamp.toLongOrNull()?.let { builder.setWhen(it).setShowWhen(true) }
        // getBitmapFromURL blocks the calling thread until Glide loads the image or fails. A
        // failure gives null, which falls back to big text.
        val bitmap = imageUrl?.let { getBitmapFromURL(it) }
        if (bitmap != null) {
            builder.setLargeIcon(bitmap).setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(message))
        } else {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(message))
        }
        // Channels exist from Android O. Registering the same id again does not change the
        // importance the channel was first created with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH)
            channel.description = mContext.getString(R.string.description)
            mContext.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        NotificationManagerCompat.from(mContext).notify(id, builder.build())
    }

    /** Plays the default notification sound once. */
    fun playNotificationSound() {
        try {
            // A null ringtone, meaning no default sound, is skipped; any exception from playing is
            // only printed.
            RingtoneManager.getRingtone(mContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))?.play()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Glide throws when a blocking get runs on the main thread. The catch turns that, like any
     * load failure, into null.
     */
    private fun getBitmapFromURL(url: String): Bitmap? = try {
        Glide.with(mContext).asBitmap().load(url).submit().get()
    } catch (e: Exception) {
        null
    }
}
