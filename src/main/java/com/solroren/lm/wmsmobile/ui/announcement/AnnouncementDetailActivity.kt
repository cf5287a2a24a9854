/*
 * Shows one announcement fetched by id: author and date, title, an optional thumbnail, an HTML
 * body and a list of attachments. onCreate styles the status bar, sets the layout, initializes the
 * downloader, wires the back button and starts the fetch. A successful response goes to
 * setDetailAnn, which fills the views and routes attachment taps to downloadFile. downloadFile
 * opens image attachments in a viewer and hands other files to requestDownload, which saves them
 * under Documents/WMS, reports progress through a notification and then tries to open the file.
 * The fetch shares the loading dialog and the Rx subscription with onDestroy.
 */
package com.solroren.lm.wmsmobile.ui.announcement

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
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
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.AnnouncementDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.ui.adapter.AttachmentAdapter
import com.solroren.lm.wmsmobile.ui.leave.LeaveAttachmentImage
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_announcement_detail.*

import java.io.File

class AnnouncementDetailActivity : AppCompatActivity() {
    /**
     * One adapter instance for the activity's lifetime; setDetailAnn gives it the list and the
     * click listener.
     */
    private var attchAdapter: AttachmentAdapter = AttachmentAdapter()
    /**
     * Read from the launching intent on each call; a null here makes getAnnDetail return without
     * fetching.
     */
    private fun announcementId(): String? = intent.getStringExtra("announcement_id")
    /**
     * Replaced by every showLoadingDialog call; hideLoadingDialog dismisses whichever dialog was
     * stored last.
     */
    private var dialogAvi: AlertDialog? = null
    /**
     * Set in onSubscribe so onDestroy can dispose a request that is still pending and stop
     * callbacks on a destroyed activity.
     */
    private var disposable: Disposable? = null

    override fun attachBaseContext(newBase: Context) {
        // Resources for this activity resolve through the context returned by
        // AppInfo.getBaseContextLanguage instead of newBase itself.
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_announcement_detail)
        // Runs before any attachment can be tapped, so the downloader is configured before
        // requestDownload uses it.
        setPRDownloader()
        initButtons()
        getAnnDetail()
    }

    override fun onDestroy() {
        // Dispose before super so no onNext or onError touches views after teardown.
        disposable?.dispose()
        super.onDestroy()
    }

    /**
     * Chooses between the image viewer and a file download from the extension in the attachment's
     * file_name; a null file_name does nothing.
     */
    private fun downloadFile(view: View, item: AttachmentAnnouncement) {
        val url: String = item.url
        val fileName: String? = item.file_name

        // App-specific external Documents directory; the WMS subfolder is created on first use,
        // and both branches below yield the same path string.
        val sdCardDir: File? = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        val folder = File(sdCardDir, "WMS")
        val dirPath: String = if (!folder.exists()){
            folder.mkdirs()
            getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/WMS"
        } else {
            getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/WMS"
        }

        if (fileName != null) {
            // With no dot the whole name comes back, for example "report" gives ext "report",
            // which falls through to the download check.
            val ext = fileName.substringAfterLast(".")
            // Case-sensitive match, so "photo.JPG" yields "JPG" and is downloaded rather than
            // shown in the viewer.
            if (ext == "jpg" || ext == "png" || ext == "jpeg"){
                openImageDialog(url)
            } else if (isInsideFolder(folder, fileName)) {
                requestDownload(url, dirPath, fileName, ext, view)
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first.
     */
    private fun isInsideFolder(folder: File, fileName: String): Boolean {
        val base = folder.canonicalFile
        val target = File(base, fileName).canonicalFile
        // For a folder of /x/WMS, "a.pdf" gives /x/WMS/a.pdf and passes, while "../a.pdf" gives
        // /x/a.pdf and fails. The added separator also stops a sibling such as /x/WMS2 from
        // matching.
        return target.path.startsWith(base.path + File.separator)
    }

    @SuppressLint("SetTextI18n")
    private fun getAnnDetail() {
        // Both guards return before the dialog is shown, so a missing id or customer id leaves the
        // screen empty with no spinner.
        val id = announcementId() ?: return
        val cusId = PrefsHelperB.getCusId() ?: return
        showLoadingDialog()
        // The network call runs on the io scheduler and results are delivered on the main thread,
        // where the views are updated.
        ApiClient().getApiService().announcementDetail(id, cusId)
            .subscribeOn(
                Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<AnnouncementDetailResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }
                override fun onNext(value: AnnouncementDetailResponse) {
                    hideLoadingDialog()
                    // Only response_code 200 fills the screen; any other code shows the server's
                    // message and leaves the detail views untouched.
                    if (value.response_code == 200){
                        setDetailAnn(value)
                    } else {
                        Snackbar.make(rootViewAnnDetail, value.message, Snackbar.LENGTH_LONG).show()
                    }
                }
                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    Snackbar.make(rootViewAnnDetail, e.message.toString(), Snackbar.LENGTH_LONG).show()
                    // The payload is one string serialized by Gson, so id "5" and customer id "9"
                    // are logged as the quoted JSON string "5, 9".
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: announcement/show-single / Payload : ${Gson().toJson("$id, $cusId")}")
                }
                override fun onComplete() {}
            })
    }

    private fun hideLoadingDialog() {
        // Skips the dismiss when no dialog was ever created or it is already hidden.
        if (dialogAvi!= null && dialogAvi!!.isShowing) {
            dialogAvi!!.dismiss()
        }
    }

    private fun initButtons() {
        back_ann_detail.setOnClickListener { finish() }
    }

    private fun openImageDialog(theUrl: String) {
        val intent = Intent(this, LeaveAttachmentImage::class.java)
        intent.putExtra("URL_IMAGE", theUrl)
        startActivity(intent)
        // Passing 0 for both animations makes the viewer appear without a transition.
        overridePendingTransition(0, 0)
    }

    private fun requestDownload(
        url: String,
        dirPath: String,
        fileName: String,
        ext: String,
        rootView: View
    ) {
        // Puts the tapped row into its loading state: only the progress bar stays visible until a
        // download callback swaps it for the success or error icon.
        rootView.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.VISIBLE
        rootView.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
        rootView.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
        rootView.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE

        // Truncating the millisecond clock to Int gives an id per download. The same id is reused
        // for the in-progress, complete and error notifications, so each update replaces the
        // previous one.
        val notificationId = System.currentTimeMillis().toInt()
        val configPath =
            File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")

        //OPEN FILE TO VIEW
        val path: Uri = FileProvider.getUriForFile(this, "com.solroren.lm.wmsmobile_file", File(configPath, fileName))
        val resolver: ContentResolver = contentResolver
        // The MIME type is resolved from the URI ahead of the download and may be null.
        val mimeType: String? = resolver.getType(path)
        val openIntent = Intent()
        openIntent.action = Intent.ACTION_VIEW
        openIntent.setDataAndType(path, mimeType)
        // The read grant lets the app that handles the intent open the file through the content
        // URI.
        openIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        // FLAG_IMMUTABLE exists only from API 23, so older versions use FLAG_UPDATE_CURRENT alone.
        val contentIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // The channel id here must equal the one created below, or the notification has no channel
        // on API 26 and later.
        val builder = NotificationCompat.Builder(applicationContext, "com.solroren.lm.wmsmobile")
            .setSmallIcon(R.mipmap.ic_axdif)
            .setContentTitle(fileName)
            .setContentText("Download in progress")
            .setAutoCancel(true)
            .setContentIntent(contentIntent)

        // The file is written to dirPath/fileName. Pause, cancel and progress callbacks are left
        // empty, so only completion and error change the row and the notification.
        val downloadId = PRDownloader.download(url, dirPath, fileName)
            .build()
            .setOnStartOrResumeListener {}
            .setOnPauseListener {}
            .setOnCancelListener {}
            .setOnProgressListener { }
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                    builder.setContentText("Download complete")
                    NotificationManagerCompat.from(applicationContext).notify(notificationId, builder.build())
                    rootView.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                    rootView.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE

                    try {
                        // If no installed app handles the MIME type, the exception is swallowed
                        // and the file stays in the WMS folder with the success icon shown.
                        startActivity(openIntent)
                    } catch (e: ActivityNotFoundException) {
                    }
                }

                override fun onError(error: com.downloader.Error?) {
                    builder.setContentText("Download Error")
                    NotificationManagerCompat.from(applicationContext).notify(notificationId, builder.build())
                    rootView.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                    rootView.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE
                }
            })

        //CREATE NOTIFICATION CHANNEL
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val description = getString(R.string.description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("com.solroren.lm.wmsmobile", name, importance)
            channel.description = description
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }

        // Posts the initial "Download in progress" notification under the same id that the
        // completion or error callback later overwrites.
        NotificationManagerCompat.from(applicationContext).notify(notificationId, builder.build())
    }

    @SuppressLint("SetTextI18n")
    private fun setDetailAnn(announcementDetailResponse: AnnouncementDetailResponse) {
        val data = announcementDetailResponse.data
        val attachments = announcementDetailResponse.attachment
        // Converts the "yyyy-MM-dd HH:mm:ss" timestamp into a weekday followed by day, month name
        // and year.
        val date = DateUtils.parse(data.created_at, "yyyy-MM-dd HH:mm:ss", "EEEE, dd MMMM yyyy")
        tvDetailNameSubmit.text = "${data.u_name} - $date"
        tvAnnTitle.text = data.title

        try {
            // An empty thumbnail URL hides the image section entirely, and no Glide request is
            // made.
            if (data.thumbnail_image_url.isNotEmpty()) {
                // Skips the memory cache but stores the transformed result on disk: center-cropped
                // first, then given 20-pixel rounded corners.
                val requestBuilder: RequestBuilder<Drawable> = Glide.with(applicationContext).load(data.thumbnail_image_url)
                    .apply(
                        RequestOptions()
                            .dontAnimate()
                            .skipMemoryCache(true)
                            .transforms(CenterCrop(), RoundedCorners(20))
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .priority(Priority.HIGH)
                    )
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
                            loadImageAnnouncement.visibility = View.GONE
                            noImageAnnouncement.visibility = View.VISIBLE
                            imageAnnouncementWrapper.visibility = View.GONE
                            // Returning false lets Glide still apply its own failure handling to
                            // the target after the views are switched.
                            return false
                        }

                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            loadImageAnnouncement.visibility = View.GONE
                            fullImageAnnouncement.visibility = View.VISIBLE
                            return false
                        }
                    })
                requestBuilder.into(imageAnnouncement)
                // The wrapper is shown as soon as the load starts; onLoadFailed hides it again if
                // the image cannot load.
                imageAnnouncementWrapper.visibility = View.VISIBLE

                // Both the thumbnail and its full-image control open the same URL in the viewer.
                imageAnnouncement.setOnClickListener {
                    openImageDialog(data.thumbnail_image_url)
                }
                fullImageAnnouncement.setOnClickListener {
                    openImageDialog(data.thumbnail_image_url)
                }
            } else {
                imageAnnouncementWrapper.visibility = View.GONE
            }
        } catch (e: Exception) {
            // Any exception while setting up the image hides the section instead of crashing the
            // screen.
            imageAnnouncementWrapper.visibility = View.GONE
        }

        try {
            // Wraps the body in a page that loads a font from the app's assets, removes the body
            // margin and sets the line height.
            val first: String = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/Varela-Round-Regular.ttf\")}body {font-family: MyFont; margin:0px; padding:0px 1px; line-height: 1.6;}</style></head><body>"
            val second = "</body></html>"
            // Removes only the exact "<br>" tag, ignoring case; forms such as "<br/>" are kept.
            val replaced = data.detail.replace("<br>", "", true)
            val htmlDocument = first + replaced + second
            // With a null base URL the page's relative links have no origin to resolve against.
            wv_announcement.loadDataWithBaseURL(null, htmlDocument, "text/html", "utf-8", null)
            wv_announcement.settings
            // A transparent WebView background lets the screen's own background show behind the
            // text.
            wv_announcement.setBackgroundColor(
                layoutInflater.context.resources.getColor(
                    R.color.transparent
                )
            )
            wv_announcement.visibility = View.VISIBLE
        } catch (e: java.lang.Exception) {
            wv_announcement.visibility = View.GONE
        }

        // An empty attachment list hides the whole attachment section.
        if (attachments.isNotEmpty()) {
            attachment_wrapper.visibility = View.VISIBLE
            attachment_rv.layoutManager =  LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            attachment_rv.adapter = attchAdapter
            // The list is set before the listener, and both come from this single response.
            attchAdapter.setList(attachments)
            attchAdapter?.notifyDataSetChanged()
            attchAdapter?.setOnItemClickListener(object : AttachmentAdapter.OnItemClickListener {
                // Delete callbacks are ignored on this screen; only taps on an item start
                // downloadFile.
                override fun onClickDelete(view: View, item: AttachmentAnnouncement, pos: Int) {}
                override fun onClickItem(view: View, item: AttachmentAnnouncement, pos: Int) {
                    downloadFile(view, item)
                }
            })
        } else {
            attachment_wrapper.visibility = View.GONE
        }
    }

    private fun setPRDownloader() {
        // Read and connect timeouts are each 30000 ms, that is 30 seconds.
        val config: PRDownloaderConfig = PRDownloaderConfig.newBuilder()
            .setReadTimeout(30000)
            .setConnectTimeout(30000)
            .build()
        // Runs on every onCreate with this activity as the context.
        PRDownloader.initialize(this, config)

        val builder: StrictMode.VmPolicy.Builder = StrictMode.VmPolicy.Builder()
        // Installs a VM policy built with no checks enabled, replacing whatever VM policy was set
        // before.
        StrictMode.setVmPolicy(builder.build())
    }

    private fun setStatusBar() {
        // On API 19 and 20 the status bar is made translucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From API 19, content is laid out behind the status bar with stable insets.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later the translucent flag is cleared again and the bar is colored
            // transparent instead.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Builds a new dialog on every call and stores it in dialogAvi, so hideLoadingDialog dismisses
     * only the latest one.
     */
    private fun showLoadingDialog() {
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_progress, null)
        val avi = dialogView.findViewById<AVLoadingIndicatorView>(R.id.progressBar)
        builder.setView(dialogView)
        dialogAvi = builder.create()
        // A transparent window background leaves only the indicator visible.
        if (dialogAvi!= null && dialogAvi!!.window != null) {
            dialogAvi!!.window!!.setBackgroundDrawable(
                ColorDrawable( Color.TRANSPARENT)
            )
        }
        // Not cancelable, so the spinner stays until onNext or onError hides it.
        dialogAvi!!.setCancelable(false)
        // Not shown if the activity is already finishing, since a dialog cannot be attached to a
        // window that is going away.
        if (!isFinishing) dialogAvi!!.show()
        // Starts the indicator's animation.
        avi.show()
    }
}
