/*
 * Reports the outcome of a file download in two places: it updates the notification builder's text
 * and reposts it under the given id, and swaps the row's progress bar for a success or an error
 * icon. On success it also launches the supplied intent.
 */
package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.downloader.OnDownloadListener
import com.solroren.lm.wmsmobile.R

class TaskDownloadListener(
    private val builder: NotificationCompat.Builder,
    private val activity: Activity,
    private val notificationId: Int,
    private val view: View,
    private val intent: Intent
) : OnDownloadListener {
    override fun onDownloadComplete() {
        builder.setContentText("Download complete")
        // Reusing notificationId replaces the notification already shown rather than adding a new
        // one.
        NotificationManagerCompat.from(activity).notify(notificationId, builder.build())
        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE
        // If no installed app can handle the intent, ActivityNotFoundException is caught and
        // ignored, leaving only the success icon and notification.
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    override fun onError(error: com.downloader.Error?) {
        builder.setContentText("Download Error")
        NotificationManagerCompat.from(activity).notify(notificationId, builder.build())
        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE
    }

}
