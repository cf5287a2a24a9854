/*
 * Reports the end of a download in both a notification and a row view. Both callbacks reuse the
 * same builder and notificationId, so the new status text replaces the earlier notification rather
 * than adding a second one. Each callback hides the fileDownloadLoading spinner before it shows
 * its own result icon.
 */
package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.downloader.OnDownloadListener
import com.solroren.lm.wmsmobile.R

class DownloadCompleteListener(
    private val builder: NotificationCompat.Builder,
    private val fragment: TaskDiscussionFragment,
    private val notificationId: Int,
    private val view: View,
    private val intent: Intent
) : OnDownloadListener {
    override fun onDownloadComplete() {
        builder.setContentText("Download complete")
        NotificationManagerCompat.from(fragment.mActivity).notify(notificationId, builder.build())
        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE
        // Only a successful download launches the intent that the caller supplied.
        fragment.startActivity(intent)
    }

    /**
     * The error detail is not read, so the user sees only the error text and icon.
     */
    override fun onError(error: com.downloader.Error?) {
        builder.setContentText("Download Error")
        NotificationManagerCompat.from(fragment.mActivity).notify(notificationId, builder.build())
        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE
    }
}
