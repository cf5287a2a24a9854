/*
 * Reports the end of one PRDownloader download in two places: it rewrites the text of the
 * notification the caller already posted, and it swaps the spinner in the tapped attachment row
 * for a success or error icon. The same builder and notification id are reused, so each notify
 * call replaces the earlier notification instead of adding another. Only on success is the
 * supplied intent started, which opens the downloaded file.
 */
package com.solroren.lm.wmsmobile.ui.announcement

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.downloader.OnDownloadListener
import com.solroren.lm.wmsmobile.R

class AnnDetailDownloadListener(
    private val builder: NotificationCompat.Builder,
    private val activity: Activity,
    private val notificationId: Int,
    private val view: View,
    private val intent: Intent
    ): OnDownloadListener {

    override fun onDownloadComplete() {
        builder.setContentText("Download complete")
        NotificationManagerCompat.from(activity).notify(notificationId, builder.build())
        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE
        activity.startActivity(intent)
    }

    override fun onError(error: com.downloader.Error?) {
        builder.setContentText("Download Error")
        NotificationManagerCompat.from(activity).notify(notificationId, builder.build())
        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE
    }
}
