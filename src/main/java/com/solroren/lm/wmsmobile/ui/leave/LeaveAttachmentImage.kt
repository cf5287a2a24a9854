/*
 * Shows a full-screen zoomable image whose URL and title come from the launching intent, and lets
 * the user download that file. onCreate reads the extras, sets up the downloader, wires the
 * buttons and starts the Glide load that switches the loading and no-image views. A download tap
 * runs requestDownload: it shows a blocking progress dialog and posts a notification. It then
 * fetches the file into the app's external Documents/WMS folder. When the download ends, it closes
 * the dialog, updates that same notification and, on success, opens the file in a viewer app.
 */
package com.solroren.lm.wmsmobile.ui.leave

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.jsibbold.zoomage.ZoomageView
import com.wang.avi.AVLoadingIndicatorView

import java.io.File

class LeaveAttachmentImage : AppCompatActivity() {
    /**
     * Progress dialog built by showProgress; it stays null until the first download request.
     */
    private var dialogLoad: AlertDialog? = null
    /**
     * Only dismisses the dialog currently held in dialogLoad, which each showProgress call
     * replaces.
     */
    private fun dismissProgress() {
        if (dialogLoad != null) {
            dialogLoad!!.dismiss()
        }
    }

    private fun requestDownload(urlFile: String, fileName: String) {
        showProgress()
        val dir = File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val dirPath = "${getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
        // One id is used for the start, complete and error notifications, so each later notify
        // replaces the earlier one instead of adding a new entry.
        val NOTIFICATION_ID = System.currentTimeMillis().toInt()
        var fileUri: Uri? = null

        // The authority must match a FileProvider declared in the manifest, and the file must sit
        // under one of its configured paths, or getUriForFile throws. The URI can be built before
        // the file exists because it is derived from the path only.
        fileUri = FileProvider.getUriForFile(this, "com.solroren.lm.wmsmobile_file", File(File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS"), fileName))

        // FileProvider takes the MIME type from the file name's extension, so it is known before
        // any bytes are downloaded, and unknown extensions get a generic binary type.
        val mimeType = contentResolver.getType(fileUri!!)

        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(fileUri, mimeType)
        // Gives the app that receives the view intent read access to the content URI.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        var pendingIntent: PendingIntent? = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists only from API 23, so older devices get the mutable form.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // This channel id must match the NotificationChannel registered below.
        val builder = NotificationCompat.Builder(applicationContext, "com.solroren.lm.wmsmobile")
            .setSmallIcon(R.mipmap.ic_axdif)
            .setContentTitle(fileName)
            .setContentText("Download in progress")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)


        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is registered on every request; registering an existing id again does
            // not create a duplicate channel.
            val name = getString(R.string.app_name)
            val description = getString(R.string.description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("com.solroren.lm.wmsmobile", name, importance)
            channel.description = description
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager!!.createNotificationChannel(channel)
        }

        // Issue the launch notification
        NotificationManagerCompat.from(applicationContext).notify(NOTIFICATION_ID, builder.build())
        // dirPath names the same Documents/WMS folder prepared above, so the saved file matches
        // the FileProvider URI in the view intent.
        PRDownloader.download(urlFile, dirPath, fileName).build()
            .setOnStartOrResumeListener { }
            .setOnPauseListener { }
            .setOnCancelListener { }
            .setOnProgressListener { }
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                    dismissProgress()
                    builder.setContentText("Download complete")
                    NotificationManagerCompat.from(applicationContext).notify(NOTIFICATION_ID, builder.build())
                    // Opens the downloaded file with an app that handles its MIME type, using the
                    // read grant set on the intent.
                    startActivity(intent)
                }

                // On failure the notification stays, marked as an error, and the file viewer is
                // not launched.
                override fun onError(error: Error?) {
                    dismissProgress()
                    builder.setContentText("Download Error")
                    NotificationManagerCompat.from(applicationContext).notify(NOTIFICATION_ID, builder.build())
                    Toast.makeText(this@LeaveAttachmentImage, "Error download, please try again", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Must run before any download starts; onCreate calls it before the download button can be
     * tapped. Both timeouts are 30000 ms, that is 30 seconds.
     */
    private fun setPRDownloader() {
        val config = PRDownloaderConfig.newBuilder()
            .setReadTimeout(30000)
            .setConnectTimeout(30000)
            .build()
        PRDownloader.initialize(applicationContext, config)

        // A VmPolicy built with no detect options replaces any VM policy set earlier, so no
        // VM-level violations are reported for this process.
        val builder: StrictMode.VmPolicy.Builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
    }

    private fun setStatusBar() {
        // API 19 and 20 have no statusBarColor, so a translucent status bar is the only way to see
        // through it there.
        if (Build.VERSION.SDK_INT in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= 19) {
            // Lets the layout extend under the status bar while keeping insets stable.
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (Build.VERSION.SDK_INT >= 21) {
            // From API 21 the translucent flag is removed, and the bar is made fully transparent
            // through statusBarColor instead.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    private fun showProgress()  {
        val builder = AlertDialog.Builder(this@LeaveAttachmentImage)
        val inflater = layoutInflater
        // Inflated with a null parent because the dialog supplies its own window as the container.
        val dialogView = inflater.inflate(R.layout.dialog_progress, null)
        builder.setView(dialogView)

        dialogLoad = builder.create()
        dialogLoad?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogLoad?.setCancelable(false)
        // Showing a dialog on an activity that is finishing would fail to attach its window, so it
        // is skipped then.
        if (!isFinishing) {
            dialogLoad?.show()
        }

        val progressBar = dialogView.findViewById<AVLoadingIndicatorView>(R.id.progressBar)
        progressBar.show()

    }


    override fun attachBaseContext(newBase: Context) {
        // The context returned by AppInfo.getBaseContextLanguage becomes the base, so resources
        // for this screen resolve through it.
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window flags are set before the content view is attached.
        setStatusBar()
        setContentView(R.layout.dialog_image_attachment)
        setPRDownloader()
        val urlImg = intent.getStringExtra("URL_IMAGE");
        // Keeps the text after the last slash as the saved file name, for example
        // "path/to/photo.jpg" gives "photo.jpg". A URL with no slash is used whole, and a missing
        // extra gives null.
        val urlFileName = urlImg?.substringAfterLast("/")
        try{
            val titleName = intent.getStringExtra("TEXT_TITLE");
            titleName?.let {
                findViewById<TextView>(R.id.titleName).setText(it);
            }
        } catch (e: Exception){
        }
        findViewById<LinearLayout>(R.id.downloadBtn).setOnClickListener {
            // urlFileName is null only when urlImg is null, so the download runs whenever the
            // extra was present.
            if (urlImg != null) {
                urlFileName?.let {
                    requestDownload(urlImg, it)
                }
            }
        }
        findViewById<LinearLayout>(R.id.iv_back).setOnClickListener {
            finish()
        }
        // This first load has no listener, so it never changes the loading or no-image views.
        Glide.with(applicationContext)
            .load(urlImg)
            .apply(RequestOptions().dontAnimate().skipMemoryCache(true)
                .priority(Priority.HIGH)
            ).into(findViewById<ZoomageView>(R.id.imageZoom))
        if (urlImg != null) {
            try{
                // An empty URL skips Glide and goes straight to the no-image state.
                if(urlImg.length > 0){
                    Glide.with(applicationContext)
                        .load(urlImg)
                        .apply(RequestOptions().dontAnimate().skipMemoryCache(true)
                            .priority(Priority.HIGH)
                        ).listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                findViewById<AVLoadingIndicatorView>(R.id.loadImageAttachment).visibility = View.GONE
                                findViewById<ImageView>(R.id.noImageAttachment).visibility = View.VISIBLE
                                // Returning false lets Glide go on with its default failure
                                // handling on the target.
                                return false
                            }
                            override fun onResourceReady(
                                resource: Drawable?,
                                model: Any?,
                                target: Target<Drawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                findViewById<AVLoadingIndicatorView>(R.id.loadImageAttachment).visibility = View.GONE
                                // Returning false lets Glide set the drawable on the ZoomageView
                                // itself.
                                return false
                            }
                        }
                        )
                        .into(findViewById<ZoomageView>(R.id.imageZoom))
                } else {
                    findViewById<AVLoadingIndicatorView>(R.id.loadImageAttachment).visibility = View.GONE
                    findViewById<ImageView>(R.id.noImageAttachment).visibility = View.VISIBLE
                }
            } catch (e: Exception){
                findViewById<AVLoadingIndicatorView>(R.id.loadImageAttachment).visibility = View.GONE
                findViewById<ImageView>(R.id.noImageAttachment).visibility = View.VISIBLE
            }
        }
    }
}
