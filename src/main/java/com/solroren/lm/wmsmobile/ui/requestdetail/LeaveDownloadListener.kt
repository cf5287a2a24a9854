/*
 * Reports the outcome of a leave request file download. Both callbacks rewrite the shared
 * builder's text and repost it under the same notificationId, so the result replaces the progress
 * notice. They then swap the row's spinner for a success or error icon. Success also starts the
 * supplied intent from the fragment.
 */
package com.solroren.lm.wmsmobile.ui.requestdetail

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.downloader.OnDownloadListener
import com.solroren.lm.wmsmobile.R

class LeaveDownloadListener(
    builder: NotificationCompat.Builder,
    fragment: LeaveDetailFragment,
    notificationId: Int,
    view: View,
    intent: Intent
) : OnDownloadListener {

    /**
     * Arguments are held unchanged; both callbacks mutate this one builder.
     */
    private val builder = builder
    private val fragment = fragment
    private val notificationId = notificationId
    private val view = view
    private val intent = intent

    override fun onDownloadComplete() {
        builder.setContentText("Download complete")
        // Show the notification

        with(NotificationManagerCompat.from(fragment.mActivity)) {
            // notificationId is a unique int for each notification that you must define
            notify(notificationId, builder.build())

        }

        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE

        // Requires the fragment to be attached and some app to handle the intent; otherwise
        // startActivity throws.
        fragment.startActivity(intent)
    }

    override fun onError(error: com.downloader.Error?) {
        builder.setContentText("Download Error")
        // Show the notification

        with(NotificationManagerCompat.from(fragment.mActivity)) {
            // notificationId is a unique int for each notification that you must define
            notify(notificationId, builder.build())
        }

        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE
    }
}
