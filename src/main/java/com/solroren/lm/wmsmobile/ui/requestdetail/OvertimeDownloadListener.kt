package com.solroren.lm.wmsmobile.ui.requestdetail

import android.content.ActivityNotFoundException
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.downloader.OnDownloadListener
import com.solroren.lm.wmsmobile.R

/**
 * Download callbacks for an overtime attachment. They update the notification, swap the row's
 * spinner for a result icon, and on success open the file.
 */
class OvertimeDownloadListener(
    builder: NotificationCompat.Builder,
    fragment: OvertimeDetailFragment,
    notificationId: Int,
    view: View,
    intent: Intent
) : OnDownloadListener {

    private val builder = builder
    private val fragment = fragment
    private val notificationId = notificationId
    private val view = view
    private val intent = intent

    override fun onDownloadComplete() {

        // Reposting under notificationId updates an existing notification with that id instead of
        // stacking a new one.
        builder.setContentText("Download complete")
        // Show the notification
        with(NotificationManagerCompat.from(fragment.mActivity)) {
            // notificationId is a unique int for each notification that you must define
            notify(notificationId, builder.build())
        }

        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE

        // Runs only after success. Skipped if the fragment is detached or no app handles the
        // intent.
        if (fragment.isAdded) {
            try {
                fragment.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
            }
        }
    }

    override fun onError(error: com.downloader.Error?) {
        // The error value is ignored; the user sees only this text and the error icon.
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
