/*
 * Reports the end of a download started with the com.downloader library: on success or error it
 * rewrites the same notification's text and swaps the row's progress bar for a result icon, and on
 * success only it opens the prepared intent.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.solroren.lm.wmsmobile.R

class TaskDownloadListener(
    private val notificationBuilder: NotificationCompat.Builder,
    private val activity: TaskDetailActivity,
    private val notificationId: Int,
    private val view: View,
    private val intent: Intent
): OnDownloadListener {

    override fun onDownloadComplete() {
        notificationBuilder.setContentText("Download complete")
        with(NotificationManagerCompat.from(activity.applicationContext)) {
            // Reusing notificationId replaces the notification shown under that id instead of
            // adding another.
            notify(notificationId, notificationBuilder.build())
        }
        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE
        // Started only after the row shows success; the error path never launches it.
        activity.startActivity(intent)
    }

    override fun onError(error: Error?) {
        notificationBuilder.setContentText("Download Error")
        with(NotificationManagerCompat.from(activity.applicationContext)) {
            notify(notificationId, notificationBuilder.build())
        }
        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE
    }

}
