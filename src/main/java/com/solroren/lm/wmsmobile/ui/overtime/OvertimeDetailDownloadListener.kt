/*
 * Ends one file download by updating its notification and the row view that started it. On success
 * it posts "Download complete", swaps the row's progress bar for a success icon and starts the
 * stored intent. On error it posts "Download Error" and shows the error icon instead.
 */
package com.solroren.lm.wmsmobile.ui.overtime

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
 * Each notify call reuses notificationId, which replaces any notification already posted under
 * that id. The view must contain fileDownloadLoading, fileDownloadSuccess and fileDownloadError,
 * since the lookups here are not null-checked.
 */
class OvertimeDetailDownloadListener internal constructor(private val builder: NotificationCompat.Builder,
                                     private val activity: OvertimeDetailActivity,
                                     private val notificationId: Int,
                                     private val view : View,
                                     private val intent: Intent
) :
    OnDownloadListener {

    @Override
    override fun onDownloadComplete() {
        builder.setContentText("Download complete")
        NotificationManagerCompat.from(activity.applicationContext).notify(notificationId, builder.build())
        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE
        activity.startActivity(intent)
    }
    override fun onError(error: Error?) {
        builder.setContentText("Download Error")
        NotificationManagerCompat.from(activity.applicationContext).notify(notificationId, builder.build())
        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE
    }
}
