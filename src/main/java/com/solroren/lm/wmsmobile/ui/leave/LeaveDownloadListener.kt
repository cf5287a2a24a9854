/*
 * Reports the end of one file download started from the leave detail screen. Each outcome replaces
 * the notification that has the given id, hides that row's loading spinner and shows a success or
 * error icon. Only success starts the passed intent, opening the file through the activity.
 */
package com.solroren.lm.wmsmobile.ui.leave

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.downloader.Error
import com.downloader.OnDownloadListener
import com.solroren.lm.wmsmobile.R

/**
 * view is the list row whose indicator views are switched, so one listener instance serves one
 * download.
 */
class LeaveDownloadListener( val builder: NotificationCompat.Builder, val activity: LeaveDetailActivity, val notificationId: Int, val view: View, val intent: Intent) : OnDownloadListener {
    override fun onDownloadComplete() {
        builder.setContentText("Download complete")
        // Reusing notificationId replaces the in-progress notification rather than adding another.
        NotificationManagerCompat.from(activity.applicationContext).notify(notificationId, builder.build())
        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE
        activity.startActivity(intent)
    }

    override fun onError(error: Error?) {
        builder.setContentText("Download Error")
        NotificationManagerCompat.from(activity.applicationContext).notify(notificationId, builder.build())
        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE
    }
}
