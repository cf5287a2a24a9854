/*
 * Reports the end of a file download both in a system notification and in an optional list row,
 * then opens the downloaded item on success. Each outcome rewrites the text on the builder it was
 * given and reposts it under the same notificationId, so it replaces any notification already
 * shown with that id. rowView may be null, in which case only the notification changes.
 */
package com.solroren.lm.wmsmobile.ui.businesstrip.list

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
 * OnDownloadListener Implementation
 */
class DownloadResultListener(
    private val notificationBuilder: NotificationCompat.Builder,
    private val activity: BusinessTripAddEditActivity,
    private val notificationId: Int,
    private val rowView: View?,
    private val intent: Intent
) : OnDownloadListener {
    override fun onDownloadComplete() {
        notificationBuilder.setContentText("Download complete")
        NotificationManagerCompat
            .from(activity)
            .notify(notificationId, notificationBuilder.build())
        rowView?.findViewById<ProgressBar>(R.id.fileDownloadLoading)?.visibility = View.GONE
        rowView?.findViewById<ImageView>(R.id.fileDownloadSuccess)?.visibility = View.VISIBLE
        activity.startActivity(intent)
    }

    /**
     * The error detail is ignored, and no intent is launched on failure.
     */
    override fun onError(error: Error?) {
        notificationBuilder.setContentText("Download Error")
        NotificationManagerCompat
            .from(activity)
            .notify(notificationId, notificationBuilder.build())
        rowView?.findViewById<ProgressBar>(R.id.fileDownloadLoading)?.visibility = View.GONE
        rowView?.findViewById<ImageView>(R.id.fileDownloadError)?.visibility = View.VISIBLE
    }

}
