/*
 * Reports the end of a file download in two places: it rewrites the text of one notification, and
 * it swaps a progress bar in a given view for a success or error icon. The builder, notification
 * id, view and intent all come from the caller, so both callbacks reuse that same notification and
 * view.
 */
package com.solroren.lm.wmsmobile.ui.exceptional

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.solroren.lm.wmsmobile.R

class DownloadNotificationListener(private val builder: NotificationCompat.Builder, private val activity: ExceptionalDetailActivity,
                                   private val notificationId: Int, private val view: View, private val intent: Intent) :
    OnDownloadListener {
    override fun onDownloadComplete() {
        builder.setContentText("Download complete")
        // Posting with the same notificationId updates the existing notification rather than
        // adding a new one.
        NotificationManagerCompat.from(activity.applicationContext).notify(
            notificationId,
            builder.build())
        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE
        // The intent is started only after a successful download; onError never starts it.
        activity.startActivity(intent)
    }

    override fun onError(error: Error?) {
        builder.setContentText("Download Error")
        NotificationManagerCompat.from(activity.applicationContext).notify(
            notificationId,
            builder.build())
        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE
    }
}
