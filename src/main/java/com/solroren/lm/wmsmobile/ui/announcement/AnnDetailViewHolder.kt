/*
 * Binds one announcement detail page. It fetches the detail for the bound id and the current
 * employee, then fills the submitter line, title, thumbnail, HTML body and attachment list of the
 * item view. bindItems must run first: it stores the item and derives mActivity, and every later
 * step is skipped while mActivity is null. Image attachments open in the image viewer activity.
 * Other files pass a path check, are downloaded by PRDownloader into a WMS folder with a progress
 * notification, and are then finished off by AnnDetailDownloadListener.
 */
package com.solroren.lm.wmsmobile.ui.announcement

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StrictMode
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model_response.AnnouncementDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.DataAnnouncement
import com.solroren.lm.wmsmobile.ui.adapter.AttachmentAdapter
import com.solroren.lm.wmsmobile.ui.leave.LeaveAttachmentImage
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

/**
 * The context must be an Activity because bindItems casts it; mClickListener receives back taps
 * together with the bound item and position.
 */
class AnnDetailViewHolder (itemView: View, val context: Context, val mClickListener: AnnDetailAdapter.OnItemClickListener): RecyclerView.ViewHolder(itemView) {
    private var mActivity: Activity? = null
    /**
     * Holds the latest detail request. It is lateinit, so getAnnDetail checks isInitialized before
     * disposing it.
     */
    private lateinit var disposable: Disposable
    private var dialogAvi: AlertDialog? = null
    private var attchAdapter = AttachmentAdapter()
    var theItem: DataAnnouncement? = null
    var thePosition: Int? = null
    private var announcementId: Int? = null

    /**
     * The order matters: mActivity is set before setPRDownloader reads it, and the downloader is
     * initialised before any attachment can be tapped.
     */
    fun bindItems(item: DataAnnouncement, positionItem: Int) {
        theItem = item
        thePosition = positionItem
        announcementId = item.id
        // This is an unchecked cast, so a context that is not an Activity throws
        // ClassCastException here.
        mActivity = context as Activity

        setPRDownloader()
        initButtons()
        getAnnDetail()
    }

    private fun initButtons() {
        itemView.findViewById<LinearLayout>(R.id.back_ann_detail).setOnClickListener { mClickListener.onTapBack(itemView, theItem, thePosition) }
    }

    private fun hideLoadingDialog() {
        itemView.findViewById<RelativeLayout>(R.id.load_ann_detail).visibility = View.GONE
    }

    @SuppressLint("InflateParams")
    private fun showLoadingDialog() {
        itemView.findViewById<RelativeLayout>(R.id.load_ann_detail).visibility = View.VISIBLE
    }

    /**
     * The request is made only when both the id and PrefsHelperB.cusId are non-null; otherwise
     * nothing happens and no overlay is shown. The request runs on the IO scheduler and its
     * callbacks on the main thread, so they can touch views.
     */
    @SuppressLint("SetTextI18n")
    private fun getAnnDetail() {
        val id = announcementId
        val empId = PrefsHelperB.cusId
        // Disposes the previous request, so a late response from an earlier bind is not delivered.
        if (::disposable.isInitialized) disposable.dispose()

        if (id != null && empId != null){
            showLoadingDialog()
            ApiClient().apiService.announcementDetail(id.toString(), empId).subscribeOn(
                Schedulers.io()
            ).observeOn(AndroidSchedulers.mainThread()).subscribe(object :
                Observer<AnnouncementDetailResponse> {
                override fun onComplete() {}

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(value: AnnouncementDetailResponse) {
                    hideLoadingDialog()
                    // A delivered response can still fail. Only code 200 fills the page; any other
                    // code shows the server's message in a Snackbar.
                    if (value.response_code == 200) {
                        setDetailAnn(value)
                                        } else {
                        Snackbar.make(
                            itemView.findViewById<RelativeLayout>(R.id.rootViewAnnDetail),
                            value.message,
                            Snackbar.LENGTH_LONG
                        ).show()
                    }
                }

                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    Snackbar.make(
                        itemView.findViewById<RelativeLayout>(R.id.rootViewAnnDetail),
                        e.message.toString(),
                        Snackbar.LENGTH_LONG
                    ).show()
                    // Overwrites the stored error text with this failure. Gson encodes the joined
                    // ids as a JSON string, so id 5 and employee 7 give "\"5, 7\"".
                    PrefsHelperB.errorLogs =
                        "Error: $e / Endpoint: announcement/show-single / Payload : ${Gson().toJson("$id, $empId")}"
                }
            })
        }
    }

    /**
     * The thumbnail and the body each sit in their own try, so an exception hides only that
     * section and the attachments are still set up.
     */
    @SuppressLint("SetTextI18n")
    private fun setDetailAnn(data: AnnouncementDetailResponse) {
        mActivity?.let{ activity ->
            var listAttch: List<AttachmentAnnouncement>
            data.let{
                // created_at is reformatted from the yyyy-MM-dd HH:mm:ss pattern into a
                // weekday-and-date form.
                itemView.findViewById<TextView>(R.id.tvDetailNameSubmit).text = it.data.u_name + " - " + DateUtils.parse(it.data.created_at, "yyyy-MM-dd HH:mm:ss", "EEEE, dd MMMM yyyy")
                itemView.findViewById<TextView>(R.id.tvAnnTitle).text = it.data.title
                try {
                    // An empty URL hides the image block. Otherwise the indicator stays visible
                    // until AnnDetailImageListener hides it.
                    if(it.data.thumbnail_image_url.isNotEmpty()) {
                        itemView.findViewById<AVLoadingIndicatorView>(R.id.loadImageAnnouncement).visibility = View.VISIBLE
                        itemView.findViewById<ImageView>(R.id.noImageAnnouncement).visibility = View.GONE
                        // The thumbnail skips the memory cache but keeps the transformed result on
                        // disk; the corners are rounded after CenterCrop, on the cropped image.
                        Glide.with(activity).load(it.data.thumbnail_image_url)
                            .apply(RequestOptions().dontAnimate().skipMemoryCache(true).transforms(CenterCrop(), RoundedCorners(20)).diskCacheStrategy(
                                DiskCacheStrategy.RESOURCE).priority(Priority.HIGH))
                            .listener(AnnDetailImageListener(itemView))
                            .into(itemView.findViewById<ImageView>(R.id.imageAnnouncement))
                        itemView.findViewById<RelativeLayout>(R.id.imageAnnouncementWrapper).visibility = View.VISIBLE
                        itemView.findViewById<ImageView>(R.id.imageAnnouncement).setOnClickListener { _ ->
                            openImageDialog(it.data.thumbnail_image_url)
                        }

                        itemView.findViewById<ImageView>(R.id.fullImageAnnouncement).setOnClickListener { _ ->
                            openImageDialog(it.data.thumbnail_image_url)
                        }

                    } else {
                        itemView.findViewById<RelativeLayout>(R.id.imageAnnouncementWrapper).visibility = View.GONE
                    }
                } catch (e: Exception) {
                    itemView.findViewById<RelativeLayout>(R.id.imageAnnouncementWrapper).visibility = View.GONE
                }

                try {
                    // Wraps the detail in a page that uses a bundled asset font and zero margins.
                    // Every <br> is removed first, matched regardless of case.
                    val wrappedData: String = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/Varela-Round-Regular.ttf\")}body {font-family: MyFont; margin:0px; padding:0px 1px; line-height: 1.6;}</style></head><body>" + it.data.detail.replace("<br>", "", true) + "</body></html>"
                    itemView.findViewById<WebView>(R.id.wv_announcement).loadDataWithBaseURL(null, wrappedData, "text/html", "utf-8", null)
                    itemView.findViewById<WebView>(R.id.wv_announcement).settings
                    // A transparent background lets the item's own background show behind the
                    // text.
                    itemView.findViewById<WebView>(R.id.wv_announcement).setBackgroundColor(activity.layoutInflater.context.resources.getColor(R.color.transparent))
                    itemView.findViewById<WebView>(R.id.wv_announcement).visibility = View.VISIBLE
                } catch (e: Exception) {
                    itemView.findViewById<WebView>(R.id.wv_announcement).visibility = View.GONE
                }

                // The attachments come from the response's top-level attachment list, not from
                // data.
                listAttch = it.attachment

                if (listAttch.isNotEmpty()) {
                    itemView.findViewById<LinearLayout>(R.id.attachment_wrapper).visibility = View.VISIBLE
                    itemView.findViewById<RecyclerView>(R.id.attachment_rv).layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
                    itemView.findViewById<RecyclerView>(R.id.attachment_rv).adapter = attchAdapter
                    // Each bind replaces the adapter's list and redraws it as a whole.
                    attchAdapter.setList(listAttch)
                    attchAdapter.notifyDataSetChanged()
                    attchAdapter.setOnItemClickListener(object : AttachmentAdapter.OnItemClickListener {
                        override fun onClickItem(view: View, item: AttachmentAnnouncement, position: Int) {
                            // A tap either opens the attachment as an image or downloads it;
                            // delete taps are ignored.
                            downloadFile(view, item)
                        }

                        override fun onClickDelete(view: View, item: AttachmentAnnouncement, position: Int){
                            // do nothing
                        }
                    })
                } else {
                    itemView.findViewById<LinearLayout>(R.id.attachment_wrapper).visibility = View.GONE
                }
            }
        }
    }

    /* Initialise PRDownloader and reset the StrictMode VM policy */
    private fun setPRDownloader() {
        mActivity?.let{activity ->
            val config = PRDownloaderConfig.newBuilder()
                .setReadTimeout(30000)
                .setConnectTimeout(30000)
                .build()
            // Connect and read timeouts are both 30 seconds, and initialisation repeats on every
            // bind.
            PRDownloader.initialize(activity, config)

            val builder = StrictMode.VmPolicy.Builder()
            // A VmPolicy built with no detections replaces any earlier VM policy, so StrictMode
            // reports no VM violations afterwards.
            StrictMode.setVmPolicy(builder.build())
        }
    }

    private fun openImageDialog(url: String) {
        mActivity?.let{activity ->
            val intent = Intent(activity, LeaveAttachmentImage::class.java)
            intent.putExtra("URL_IMAGE", url)
            activity.startActivity(intent)
            activity.overridePendingTransition(0, 0)
        }
    }

    /**
     * Images open straight from their URL, while any other file is downloaded only if its name
     * resolves inside the WMS directory.
     */
    private fun downloadFile(view: View, item: AttachmentAnnouncement) {
        mActivity?.let{activity ->
            val fileUrl = item.url
            val fileName = item.file_name

            // Creates the WMS folder under the external documents directory when it is missing;
            // both branches yield the same path string.
            val dirPath = if(!File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                        "WMS").exists()){
                File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS").mkdirs()
                "${activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
            } else {
                "${activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
            }

            fileName?.let{
                // The match uses the text after the last dot and is case-sensitive: photo.jpg
                // opens in the viewer, but photo.JPG, or a name with no dot, goes to download.
                when(it.substringAfterLast(".")) {
                    "jpg", "png", "jpeg" -> {
                        openImageDialog(fileUrl)
                    }
                    else -> {
                        if (isInsideDir(dirPath, fileName)) {
                            requestDownload(fileUrl, dirPath, fileName, it.substringAfterLast("."), view)
                        }
                    }
                }
            }
        }
    }

    /**
     * Both paths are resolved canonically, so .. segments and symlinks are followed before the
     * comparison. With base /x/WMS, report.pdf passes and ../report.pdf fails. The trailing
     * separator stops a sibling such as /x/WMS2 from matching.
     */
    private fun isInsideDir(dirPath: String, fileName: String): Boolean {
        val base = File(dirPath).canonicalFile
        val target = File(base, fileName).canonicalFile
        return target.path.startsWith(base.path + File.separator)
    }

    /* Shows a progress notification, downloads the file and opens it once complete */
    private fun requestDownload(fileUrl: String, dirPath: String, fileName: String, fileExt: String, v: View) {
        mActivity?.let{ activity ->
            val notificationId = System.currentTimeMillis().toInt()
            var downloadId: Int? = null

            val debugInfo = "$fileUrl, $dirPath, $fileName, $fileExt"

            // Only the spinner stays visible until the listener shows the success or error icon;
            // the listener never restores the attachment icon.
            v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.VISIBLE
            v.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
            v.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
            v.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE


            val opnFile = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
            // The URI is built before the file exists, from the same directory and name the
            // download writes to. getUriForFile throws unless this authority names a provider
            // whose paths cover that directory.
            val uri: Uri = FileProvider.getUriForFile(activity, "com.solroren.lm.wmsmobile_file", File(opnFile, fileName))
            val openIntent = Intent()
            openIntent.action = Intent.ACTION_VIEW
            // The provider derives the MIME type from the file extension, which decides which
            // viewer opens the file.
            openIntent.setDataAndType(uri, activity.contentResolver.getType(uri))
            openIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            val pendingIntent = PendingIntent.getActivity(activity, 0, openIntent, PendingIntent.FLAG_CANCEL_CURRENT)
            // This channel id must match the channel created below, or the notification is not
            // shown on Android 8 and later.
            val builder = NotificationCompat.Builder(activity, "com.solroren.lm.wmsmobile")
                .setSmallIcon(R.mipmap.ic_axdif)
                .setContentTitle(fileName)
                .setContentText("Download in progress")
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                val name = activity.getString(R.string.app_name)
                val description = activity.getString(R.string.description)
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val channel = NotificationChannel("com.solroren.lm.wmsmobile", name, importance)
                channel.description = description

                val notificationManager: NotificationManager = activity.getSystemService(NotificationManager::class.java)
                // Creating a channel that already exists adds no second channel; it only updates
                // the channel's name and description.
                notificationManager.createNotificationChannel(channel)
            }
            NotificationManagerCompat.from(activity).notify(notificationId, builder.build())

            // The empty callbacks leave progress unreported. Completion and errors reach the
            // listener given to start, which reuses notificationId and openIntent.
            downloadId = PRDownloader.download(
                fileUrl,
                dirPath,
                fileName
            )
                .build()
                .setOnStartOrResumeListener { }
                .setOnPauseListener { }
                .setOnCancelListener { }
                .setOnProgressListener { }
                .start(AnnDetailDownloadListener(builder, activity, notificationId, v, openIntent))
        }
    }
}
