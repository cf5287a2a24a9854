/*
 * Reports the outcome of a business trip file download. Each callback rewrites the shared
 * builder's text and reposts it under the same notificationId, so the result replaces the earlier
 * notice. It then swaps the row's spinner for a success or error icon. Success also starts the
 * supplied intent from the host activity, which is skipped when the fragment has no activity.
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

class BusinessTripDownloadListener(
    builder: NotificationCompat.Builder,
    fragment: BusinessTripDetailFragment,
    notificationId: Int,
    view: View?,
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

        with(NotificationManagerCompat.from(fragment.mActivity)) {
            notify(notificationId, builder.build())
        }

        // If the view is null or an id is missing, these safe calls skip the icon swap.
        view?.findViewById<ProgressBar>(R.id.fileDownloadLoading)?.visibility = View.GONE
        view?.findViewById<ImageView>(R.id.fileDownloadSuccess)?.visibility = View.VISIBLE

        fragment.activity?.startActivity(intent)
    }

    override fun onError(error: com.downloader.Error?) {
        builder.setContentText("Download Error")

        with(NotificationManagerCompat.from(fragment.mActivity)) {
            notify(notificationId, builder.build())
        }

        view?.findViewById<ProgressBar>(R.id.fileDownloadLoading)?.visibility = View.GONE
        view?.findViewById<ImageView>(R.id.fileDownloadError)?.visibility = View.VISIBLE
    }
}
