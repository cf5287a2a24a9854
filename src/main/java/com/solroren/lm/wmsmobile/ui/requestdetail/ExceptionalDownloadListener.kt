/*
 * Reports the outcome of an exceptional-request file download. Both callbacks rewrite the shared
 * builder's text and repost it under the same notificationId, so the result replaces the progress
 * notice. They then turn the row's spinner into a success or error icon. The row view is non-null
 * here, but the layout must contain all three ids, or the visibility writes throw.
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

class ExceptionalDownloadListener(
    builder: NotificationCompat.Builder,
    fragment: ExceptionalDetailFragment,
    notificationId: Int,
    view: View,
    intent: Intent
) : OnDownloadListener {

    /**
     * Arguments are held unchanged; the builder is shared state mutated by both callbacks.
     */
    private val builder = builder
    private val fragment = fragment
    private val notificationId = notificationId
    private val view = view
    private val intent = intent

    override fun onDownloadComplete() {

        builder.setContentText("Download complete")
        with(NotificationManagerCompat.from(fragment.mActivity)) {
            notify(notificationId, builder.build())
        }

        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE

        // Skipped if the fragment is detached. Throws if no app handles the intent.
        if (fragment.isAdded) fragment.startActivity(intent)
    }

    override fun onError(error: com.downloader.Error?) {
        builder.setContentText("Download Error")
        with(NotificationManagerCompat.from(fragment.mActivity)) {
            notify(notificationId, builder.build())
        }

        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE
    }
}
