/*
 * Shows a remote document inside an embedded viewer page and lets the user save it to the app's
 * external Documents/WMS folder. onCreate reads the URL_FILE and TEXT_TITLE extras into urlFile
 * and titleFile. The download button later reuses both: titleFile is the saved file name, the
 * notification title and the last part of the path. requestDownload posts a notification, runs the
 * download, then updates that same notification and opens the saved file through a FileProvider
 * content URI. A blocking progress dialog stays open from the start of the download until it
 * finishes or fails.
 */
package com.solroren.lm.wmsmobile.ui

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider

import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.wang.avi.AVLoadingIndicatorView

import kotlinx.android.synthetic.main.dialog_web_view.*

import java.io.File

class WebViewActivity : AppCompatActivity() {
    private var dialogLoad: AlertDialog? = null
    private var urlFile: String? = null
    private var titleFile: String? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.dialog_web_view)

        setPRDownloader()

        // The URL is wrapped as a query parameter of the viewer page, so Uri.encode escapes its
        // own '?', '&' and '/' and keeps them from mixing with the viewer's parameters. JavaScript
        // is turned on for the viewer page.
        try {
            urlFile = intent.getStringExtra("URL_FILE")
            urlFile?.let {
                val url = "https://docs.google.com/gview?embedded=true&url=${Uri.encode(urlFile)}"
                web_view.settings.javaScriptEnabled = true
                web_view.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
                PdfWebViewClient(this, web_view).loadPdfUrl(url)
            }
        } catch (e: Exception) {
        }

        // titleFile is also the file name for the download, so a missing TEXT_TITLE extra later
        // makes requestDownload refuse to start.
        try {
            titleFile = intent.getStringExtra("TEXT_TITLE")
            titleFile?.let {
                titleName.text = it
            }
        } catch (e: Exception) {
        }

        downloadBtn.setOnClickListener {
            requestDownload()
        }

        iv_back.setOnClickListener {
            finish()
        }
    }

    /**
     * Sets 30-second connect and read timeouts for every PRDownloader request. It must run before
     * requestDownload calls PRDownloader.download.
     */
    private fun setPRDownloader() {
        val config = PRDownloaderConfig.newBuilder()
                .setReadTimeout(30000)
                .setConnectTimeout(30000)
                .build()

        PRDownloader.initialize(applicationContext, config)

        // Installs a VM policy built with no checks enabled, replacing whatever process-wide VM
        // policy was set before.
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
    }

    /**
     * Uses the context from AppInfo.getBaseContextLanguage as this activity's base, so resources
     * and strings resolve through it.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    /**
     * The file name must resolve to a direct or nested entry inside WMS. A null or empty title
     * resolves to WMS itself and is refused because it has no trailing separator. "../x.pdf"
     * resolves to Documents/x.pdf and is refused too. "report.pdf" passes.
     */
    private fun requestDownload() {
        val baseDir = File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
        val targetFile = File(baseDir, titleFile ?: "")
        if (!targetFile.canonicalPath.startsWith(baseDir.canonicalPath + File.separator)) {
            Toast.makeText(this@WebViewActivity, "Error download, please try again", Toast.LENGTH_SHORT).show()
            return
        }

        showProgress()

        // Creates the WMS folder on first use. The downloader gets the same path whether or not
        // the folder already existed.
        val file = File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
        val dirPath = if (!file.exists()) {
            file.mkdirs()
            "${getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
        } else {
            "${getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
        }

        // The millisecond clock is cut to its low 32 bits. Each download gets its own id unless
        // two start in the same millisecond. The builder and id are kept so the completion and
        // error callbacks replace this notification instead of adding a new one.
        val notificationId = System.currentTimeMillis().toInt()
        val builder = NotificationCompat.Builder(applicationContext, "com.solroren.lm.wmsmobile")
                .setSmallIcon(R.mipmap.ic_axdif)
                .setContentTitle(titleFile)
                .setContentText("Download in progress")
                .setAutoCancel(true)

        val path = File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS").toString() + "/" + titleFile
        // The viewer gets a content URI of the app's FileProvider with a read grant; it cannot open
        // a raw path in this app's private folder.
        val uri = FileProvider.getUriForFile(this, "com.solroren.lm.wmsmobile_file", File(path))

        val openFileIntent = Intent().apply {
            action = Intent.ACTION_VIEW
            setDataAndType(uri, "application/pdf")
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }

        // FLAG_IMMUTABLE is only added from API 23, the first level that defines it.
        val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getActivity(this, 0, openFileIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            PendingIntent.getActivity(this, 0, openFileIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        builder.setContentIntent(pendingIntent)
        // On API 26+ the channel must exist before notify, and its id must match the one given to
        // the builder.
        createNotificationChannel()

        with(NotificationManagerCompat.from(applicationContext)) {
            notify(notificationId, builder.build())
        }

        // The listeners for start, pause, cancel and progress do nothing. Only completion and
        // error change the dialog or the notification.
        PRDownloader.download(urlFile, dirPath, titleFile)
                .build()
                .setOnStartOrResumeListener {}
                .setOnPauseListener {}
                .setOnCancelListener { }
                .setOnProgressListener {}
                .start(object : OnDownloadListener {
                    override fun onDownloadComplete() {
                        dismissProgress()
                        builder.setContentText("Download complete")
                        with(NotificationManagerCompat.from(applicationContext)) {
                            notify(notificationId, builder.build())
                        }
                        // With no installed app that handles PDFs, the activity start is skipped.
                        // The file and the "Download complete" notification remain.
                        try {
                            startActivity(openFileIntent)
                        } catch (e: ActivityNotFoundException) {
                        }
                    }

                    override fun onError(error: com.downloader.Error?) {
                        dismissProgress()
                        builder.setContentText("Download Error")
                        with(NotificationManagerCompat.from(applicationContext)) {
                            notify(notificationId, builder.build())
                        }
                        Toast.makeText(this@WebViewActivity, "Error download, please try again", Toast.LENGTH_SHORT).show()
                    }
                })
    }

    /**
     * Creating a channel that already exists keeps the existing one, so calling this before every
     * download is harmless.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val descriptionText = getString(R.string.description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("com.solroren.lm.wmsmobile", name, importance).apply {
                description = descriptionText
            }

            val notificationManager: NotificationManager = getSystemService(NotificationManager::class.java) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Each call builds a new dialog and overwrites dialogLoad, so dismissProgress closes only the
     * newest one. The dialog cannot be cancelled by back or outside taps. It is not shown if the
     * activity is finishing, to avoid showing a window for a closing activity.
     */
    private fun showProgress() {
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_progress, null)
        builder.setView(dialogView)
        dialogLoad = builder.create()
        dialogLoad?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogLoad?.setCancelable(false)

        if (!this.isFinishing) {
            dialogLoad?.show()
        }
        val progressBar = dialogView.findViewById<AVLoadingIndicatorView>(R.id.progressBar)
        progressBar.show()
    }

    private fun dismissProgress() {
        dialogLoad?.dismiss()
    }

    /**
     * KitKat and KitKat-watch only offer the translucent flag. From Lollipop the flag is cleared
     * again and the status bar colour itself is made transparent. The layout flags apply from
     * KitKat on.
     */
    private fun setStatusBar() {
        // Transparent status bar with the layout drawn behind it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }
}
