/*
 * Reports a file download's result in both a notification and the on-screen item that started it.
 * Each callback rewrites the notification text under the same id, hides the item's progress bar
 * and shows a success or error icon; only completion then opens the supplied intent from the
 * fragment.
 */
package com.solroren.lm.wmsmobile.ui.exceptional.list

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
 * The view must contain fileDownloadLoading and both result icons; findViewById results are
 * assigned to non-null types, so a missing id throws.
 */
class FileDownloadListener(private val builder: NotificationCompat.Builder,
                           private val fragment: ExceptionalListWaitingFragment,
                           private val notificationId: Int,
                           private val view: View,
                           private val intent: Intent) : OnDownloadListener {
    override fun onDownloadComplete() {
        builder.setContentText("Download complete")
        // Notifying with the same id replaces the earlier notification instead of adding another.
        NotificationManagerCompat.from(fragment.mActivity)
                .notify(notificationId, builder.build())
        //Hide progress bar
        val prog: ProgressBar = view.findViewById(R.id.fileDownloadLoading)
        prog.visibility = ProgressBar.GONE

        //Show success icon
        val icon: ImageView = view.findViewById(R.id.fileDownloadSuccess)
        icon.visibility = ImageView.VISIBLE

        //Start the given activity
        fragment.startActivity(intent)
    }

    override fun onError(error: Error?) {
        builder.setContentText("Download Error")
        NotificationManagerCompat.from(fragment.mActivity)
                .notify(notificationId, builder.build())
        //Hide progress bar
        val prog: ProgressBar = view.findViewById(R.id.fileDownloadLoading)
        prog.visibility = ProgressBar.GONE

        //Show error icon
        val icon: ImageView = view.findViewById(R.id.fileDownloadError)
        icon.visibility = ImageView.VISIBLE
    }
}
