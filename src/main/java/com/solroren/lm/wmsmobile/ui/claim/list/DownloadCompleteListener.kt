/*
 * Reports how a file download ended, both in a notification and on a list item view. Each callback
 * rewrites the shared builder's text and reposts it under the same notificationId, so the new
 * notification replaces the earlier one. It then hides the item's loading spinner and shows either
 * the success or the error icon.
 */
package com.solroren.lm.wmsmobile.ui.claim.list

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.downloader.OnDownloadListener
import com.solroren.lm.wmsmobile.R

class DownloadCompleteListener(private val notificationBuilder: NotificationCompat.Builder,
                               private val activity: ClaimAddEditActivity,
                               private val notificationId: Int,
                               private val view: View?,
                               private val intent: Intent): OnDownloadListener {

    override fun onDownloadComplete() {
        notificationBuilder.setContentText("Download complete")
        with(NotificationManagerCompat.from(activity)){
            notify(notificationId, notificationBuilder.build())
        }
        // view may be null, and then only the notification is updated.
        view?.findViewById<ProgressBar>(R.id.fileDownloadLoading)?.visibility = View.GONE
        view?.findViewById<ImageView>(R.id.fileDownloadSuccess)?.visibility = View.VISIBLE

        // The intent is started only when the download completes, never on error.
        activity.startActivity(intent)
    }

    override fun onError(error: com.downloader.Error?) {
        notificationBuilder.setContentText("Download Error")
        with(NotificationManagerCompat.from(activity)){
            notify(notificationId, notificationBuilder.build())
        }
        view?.findViewById<ProgressBar>(R.id.fileDownloadLoading)?.visibility = View.GONE
        view?.findViewById<ImageView>(R.id.fileDownloadError)?.visibility = View.VISIBLE

    }

}
