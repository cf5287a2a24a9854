/*
 * Reports the end of one file download for the waiting overtime list. On success or failure it
 * changes the shared notification's text and posts it again under the same id, which replaces the
 * earlier notification. It also swaps the row's progress bar for a success or error icon. Only on
 * success does it start the supplied intent through the fragment.
 */
package com.solroren.lm.wmsmobile.ui.overtime.list

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.solroren.lm.wmsmobile.R

class OvertimeDownloadListener(
        private val builder: NotificationCompat.Builder,
        private val fragment: OvertimeListWaitingFragment,
        private val notificationId: Int,
        private val view: View,
        private val intent: Intent
) : OnDownloadListener {

    override fun onDownloadComplete() {
        // The builder is shared with whoever built the first notification, so this text change
        // carries over to that notification's other settings.
        builder.setContentText("Download complete")

        val notificationManager = NotificationManagerCompat.from(fragment.mActivity)
        notificationManager.notify(notificationId, builder.build())

        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE

        // Starts the activity from the fragment, so the fragment must still be attached when the
        // download ends.
        fragment.startActivity(intent)
    }

    override fun onError(error: Error?) {
        builder.setContentText("Download Error")

        val notificationManager = NotificationManagerCompat.from(fragment.mActivity)
        notificationManager.notify(notificationId, builder.build())

        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
        // On error the intent is never launched and the success icon keeps whatever visibility it
        // already had.
        view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE
    }
}
