/*
 * Reports the outcome of a claim file download through a notification and the UI that started it.
 * Both callbacks rewrite the shared builder's text and repost it under the same notificationId, so
 * the result replaces the progress notice. With a row view, its spinner becomes a success or error
 * icon. With a null view, the fragment's own download button gets its icon back and loses its
 * spinner. Success then opens the supplied intent if some app can handle it.
 */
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

class ClaimDownloadListener(
    builder: NotificationCompat.Builder,
    fragment: ClaimDetailFragment,
    notificationId: Int,
    view: View?,
    intent: Intent
) :
    OnDownloadListener {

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

        if (view != null) {
            view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
            view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE
        } else {
            // Without a row view, the fragment's download button is restored to its idle look; it
            // gets no success icon here.
            fragment.rootView.findViewById<ImageView>(R.id.btnDownloadIcon).visibility =
                View.VISIBLE
            fragment.rootView.findViewById<ProgressBar>(R.id.btnDownloadLoading).visibility =
                View.GONE
        }

        try {
            fragment.activity?.apply {
                // The intent is launched only when resolveActivity finds a handler and the
                // fragment still has an activity; an ActivityNotFoundException is swallowed.
                if (intent.resolveActivity(this.packageManager) != null) {
                    this.startActivity(intent)
                }
            }
        } catch (e: ActivityNotFoundException) {

        }

    }

    override fun onError(error: com.downloader.Error?) {
        builder.setContentText("Download Error")
        // Show the notification

        with(NotificationManagerCompat.from(fragment.mActivity)) {
            // notificationId is a unique int for each notification that you must define
            notify(notificationId, builder.build())
        }

        if (view != null) {
            view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
            view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE
        } else {
            // The same reset as on success; the button path gets no error icon.
            fragment.rootView.findViewById<ImageView>(R.id.btnDownloadIcon).visibility =
                View.VISIBLE
            fragment.rootView.findViewById<ProgressBar>(R.id.btnDownloadLoading).visibility =
                View.GONE
        }
    }
}
