/*
 * Shows a paged list of company documents fetched from the API and lets the user open or download
 * each one, with a notification tracking each download. onCreate sets up the downloader and the
 * list, shows a blocking loading dialog and requests the first page of 10. Scrolling to the bottom
 * requests the next page at offset skip, and dataProcessing appends the results to
 * listCompanyDocument, which the adapter reads directly. Tapping an item downloads its file, opens
 * an image viewer for images, or asks the server for a zip URL before downloading. requestDownload
 * tracks each item's progress in its is_request_download field and opens the file when the
 * download finishes.
 */
package com.solroren.lm.wmsmobile.ui.companydocument

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model_payload.CompanyDocumentPayload
import com.solroren.lm.wmsmobile.data.model_payload.ZipArchivePayload
import com.solroren.lm.wmsmobile.data.model_response.CompanyDocumentResponse
import com.solroren.lm.wmsmobile.data.model_response.DataDocument
import com.solroren.lm.wmsmobile.data.model_response.ZipArchiveResponse
import com.solroren.lm.wmsmobile.ui.leave.LeaveAttachmentImage
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.snackbar.Snackbar
import com.wang.avi.AVLoadingIndicatorView

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlinx.android.synthetic.main.activity_company_document.*

import org.json.JSONObject

class CompanyDocumentActivity : AppCompatActivity() {
    /**
     * Modal loading dialog for the first page; stays null until showLoadingDialog runs and is
     * dismissed by hideLoadingDialog.
     */
    private var dialogAvi: AlertDialog? = null
    /**
     * Holds only the latest subscription, because the list and zip requests both overwrite it;
     * every subscription is also added to disposables, so all of them are released in onDestroy.
     */
    private lateinit var disposable: Disposable
    private val disposables = CompositeDisposable()
    /**
     * Offset sent with each list request; after each non-empty page it becomes the list size, e.g.
     * two full pages give skip = 20.
     */
    private var skip = 0
    /**
     * Size of the last page received; paging continues only while this is at least 10, the page
     * size requested. It stays 0 until the first response, so scrolling cannot page before then.
     */
    private var dataCounter = 0
    /**
     * Keeps repeated scroll events at the bottom from firing overlapping page requests; cleared
     * when any response or error arrives.
     */
    private var isLoading = false
    /**
     * The same list instance is handed to the adapter, so items are added in place and followed by
     * a notify call rather than the list being replaced.
     */
    private var listCompanyDocument: ArrayList<DataDocument> = arrayListOf()
    private var comDocListAdapter: CompanyDocumentAdapter? = null

    /**
     * Wraps the context with the language chosen by AppInfo so resources load in that language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    /**
     * The adapter must exist before getCompanyDocument, since dataProcessing notifies it; the
     * loading dialog is shown before the request so the response path can dismiss it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_company_document)
        setPRDownloader()
        initButtons()
        initRecyclerView()
        showLoadingDialog()
        getCompanyDocument()
        onScrolled()
    }

    private fun onScrolled() {
        rv_companydocument.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int,
                dy: Int
            ) {
                super.onScrolled(recyclerView, dx, dy)
                // canScrollVertically(1) is false once the list cannot move further down, i.e. the
                // last row is visible.
                if (!recyclerView.canScrollVertically(1)) {
                    // A full page of 10 suggests more data remains; a shorter page stops paging.
                    // The bottom progress bar is used for later pages, the dialog only for the
                    // first.
                    if (dataCounter >= 10 && !isLoading) {
                        isLoading = true
                        showProgressBar()
                        getCompanyDocument()
                    }
                }
            }
        })
    }

    private fun initButtons() {
        back_companydocument.setOnClickListener {
            finish()
        }
    }

    /**
     * Builds the request from the stored token and cusId; if either is null, no request is sent.
     * The arguments are a page size of 10, the current skip offset, sort by "id" in "DESC" order,
     * the numeric customer id and an empty JSONObject.
     */
    @SuppressLint("SetTextI18n")
    private fun getCompanyDocument() {
        // An empty cusId becomes 0; any other non-numeric value makes toInt throw
        // NumberFormatException.
        val payload = PrefsHelperB.token?.let {
            PrefsHelperB.cusId?.let { cusId ->
                CompanyDocumentPayload(
                    it,
                    10,
                    skip,
                    "id",
                    "DESC",
                    cusId.let { if (it == "") 0 else it.toInt() },
                    JSONObject()
                )
            }
        }
        payload?.let {
            ApiClient()
                .apiService
                .listCompanyDocument(
                    it
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<CompanyDocumentResponse> {
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                        disposables.add(d)
                    }

                    override fun onNext(t: CompanyDocumentResponse) {
                        // Reset on every response, not just a successful one, so the next scroll
                        // to the bottom can retry.
                        isLoading = false
                        if (t.response_code == 200) {
                            // Only a response_code of 200 is treated as data; any other code shows
                            // the server's message.
                            dataProcessing(t.data)
                        } else {
                            hideLoadingDialog()
                            Snackbar.make(
                                rootCompanyDocument,
                                t.message,
                                Snackbar.LENGTH_LONG
                            ).show()
                        }
                    }

                    @SuppressLint("CheckResult")
                    override fun onError(e: Throwable) {
                        // Clears both indicators because the failed request may have been either
                        // the first page or a later one.
                        isLoading = false
                        hideLoadingDialog()
                        hideProgressBar()
                        Snackbar.make(
                            rootCompanyDocument,
                            e.message.toString(),
                            Snackbar.LENGTH_LONG
                        ).show()
                    }

                    override fun onComplete() {
                    }
                })
        }
    }

    /**
     * skip > 0 marks a later page: the bottom progress bar is hidden, and an empty page leaves the
     * list as it is, while dataCounter = 0 stops further paging. With skip = 0 it is the first
     * page: the dialog is hidden, and an empty result shows tvNoData instead of the list. Example:
     * a first page of 10 gives skip 10 and dataCounter 10; a second page of 4 gives skip 14 and
     * dataCounter 4, so paging ends.
     */
    private fun dataProcessing(data: List<DataDocument>) {
        if (skip > 0) {
            hideProgressBar()
            dataCounter = data.size
            if (data.isNotEmpty()) {
                data.forEach {
                    // Empty string marks the item as idle; requestDownload later sets "loading",
                    // "success" or "failed" for the adapter to display.
                    it.is_request_download = ""
                    listCompanyDocument.add(it)
                }
                comDocListAdapter?.notifyDataSetChanged()
                skip = listCompanyDocument.size
                tvNoData.visibility = View.GONE
                rv_companydocument.visibility = View.VISIBLE
            }
        } else {
            hideLoadingDialog()
            dataCounter = data.size
            if (data.isNotEmpty()) {
                data.forEach {
                    it.is_request_download = ""
                    listCompanyDocument.add(it)
                }
                comDocListAdapter?.notifyDataSetChanged()
                skip = listCompanyDocument.size
                tvNoData.visibility = View.GONE
                rv_companydocument.visibility = View.VISIBLE
            } else {
                rv_companydocument.visibility = View.GONE
                tvNoData.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Vertical, non-reversed list bound to listCompanyDocument.
     */
    private fun initRecyclerView() {
        rv_companydocument.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL,
            false
        )
        comDocListAdapter =
            CompanyDocumentAdapter(
                listCompanyDocument
            )
        comDocListAdapter?.setOnItemClickListener(object :
            CompanyDocumentAdapter.OnItemClickListener {
            override fun onClickFile(view: View, item: DataDocument, position: Int) {
                // An item with a file_url is fetched directly; an item without one is treated as a
                // directory and fetched as a zip built by the server.
                if (item.file_url != "") {
                    downloadFile(view, item, position)
                } else {
                    getZipFile(view, item, position)
                }
            }
        })
        rv_companydocument.adapter = comDocListAdapter
        comDocListAdapter?.notifyDataSetChanged()
    }

    /**
     * Asks the server to archive item.directory_name for this customer, then downloads the
     * returned URL. An empty cusId is sent as 0.
     */
    private fun getZipFile(
        view: View,
        item: DataDocument,
        position: Int
    ) {
        val payload = PrefsHelperB.token?.let {
            PrefsHelperB.cusId?.let { cusId ->
                ZipArchivePayload(
                    it,
                    if (cusId == "") 0 else cusId.toInt(),
                    item.directory_name
                )
            }
        }
        payload?.let {
            ApiClient()
                .apiService
                .getZipArchive(it)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object :
                    Observer<ZipArchiveResponse> {
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                        disposables.add(d)
                    }

                    // A non-200 code only shows the message; the item's download state is left
                    // unchanged.
                    override fun onNext(t: ZipArchiveResponse) {
                        if (t.response_code == 200) {
                            downloadFileZip(view, t.url, item, position)
                        } else {
                            Snackbar.make(
                                rootCompanyDocument,
                                t.message,
                                Snackbar.LENGTH_LONG
                            ).show()
                        }
                    }

                    @SuppressLint("CheckResult")
                    override fun onError(e: Throwable) {
                        hideLoadingDialog()
                        Snackbar.make(
                            rootCompanyDocument,
                            e.message.toString(),
                            Snackbar.LENGTH_LONG
                        ).show()
                    }

                    override fun onComplete() {
                    }
                })
        }
    }

    /**
     * The file name is the last path segment of the returned URL and ext is the text after its
     * last dot, e.g. ".../files/report.zip" gives "report.zip" and "zip". A name without a dot
     * yields the whole name as ext.
     */
    private fun downloadFileZip(
        view: View,
        url: String,
        item: DataDocument,
        position: Int
    ) {
        val fileName = url.substringAfterLast("/")
        val ext = fileName.substringAfterLast(".")
        var filePath = ""
        val destFile =
            File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
        // mkdirs creates the WMS folder under the app-specific documents directory on first use;
        // both branches produce the same path string.
        if (!destFile.exists()) {
            destFile.mkdirs()
            filePath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                .toString() + "/WMS"
        } else {
            filePath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                .toString() + "/WMS"
        }

        requestDownload(
            url,
            filePath,
            fileName,
            ext,
            view,
            position
        )
    }

    /**
     * Uses the item's own file_name as the saved name rather than the name in the URL.
     */
    private fun downloadFile(
        view: View,
        item: DataDocument,
        position: Int
    ) {
        val url = item.file_url
        val fileName = item.file_name
        var filePath = ""
        val destFile =
            File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
        if (!destFile.exists()) {
            destFile.mkdirs()
            filePath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                .toString() + "/WMS"
        } else {
            filePath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                .toString() + "/WMS"
        }

        // The extension match is case-sensitive, so only lowercase jpg, png and jpeg open in the
        // viewer; those are shown from the URL without being saved.
        when (val ext =
            fileName.substringAfterLast(".")) {
            "jpg", "png", "jpeg" -> {
                openImageDialog(url)
            }
            else -> {
                requestDownload(
                    url,
                    filePath,
                    fileName,
                    ext,
                    view,
                    position
                )
            }
        }
    }

    /**
     * Passes the image URL under the "URL_IMAGE" extra; overridePendingTransition(0, 0) removes
     * the opening animation.
     */
    private fun openImageDialog(url: String) {
        val i = Intent(
            this,
            LeaveAttachmentImage::class.java
        )
        i.putExtra(
            "URL_IMAGE",
            url
        )
        startActivity(i)
        overridePendingTransition(0, 0)
    }

    /**
     * Marks the row as loading, posts a progress notification, then starts the download. On
     * completion it updates the same notification and opens the file; on failure it marks the row
     * failed. position indexes listCompanyDocument directly.
     */
    private fun requestDownload(
        url: String,
        filePath: String,
        fileName: String,
        ext: String,
        view: View,
        position: Int
    ) {
        listCompanyDocument[position].is_request_download = "loading"
        comDocListAdapter?.notifyItemChanged(position)

        // The current time in milliseconds, truncated to Int, serves as the notification id, so
        // each download gets its own notification, and later updates reuse the id to replace it.
        val notificationId = System.currentTimeMillis().toInt()
        val path =
            File(
                getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                "WMS"
            )
        val file = File(
            path,
            fileName
        )
        // The content URI and MIME type are resolved from the target path before the file exists;
        // the same intent is used for the notification tap and for opening the file after
        // download.
        val fileUri = FileProvider.getUriForFile(
            this,
            "com.solroren.lm.wmsmobile_file",
            file
        )
        val mimeType = contentResolver.getType(
            fileUri
        )
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(
            fileUri,
            mimeType
        )
        // Grants read access to the content URI so the receiving viewer can open a file in the
        // app's private storage.
        intent.setFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
        // FLAG_IMMUTABLE exists only from API 23, so older versions use FLAG_UPDATE_CURRENT alone.
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getActivity(
                this,
                0,
                intent,
                FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getActivity(
                this,
                0,
                intent,
                FLAG_UPDATE_CURRENT
            )
        }
        // The channel id here must match the one registered below, or the notification is not
        // shown on API 26 and later.
        val builder =
            NotificationCompat.Builder(
                applicationContext,
                "com.solroren.lm.wmsmobile"
            )
                .setSmallIcon(R.mipmap.ic_axdif)
                .setContentTitle(fileName)
                .setContentText("Download in progress")
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

        // Creating a channel that already exists does not create a duplicate, so registering it on
        // every download is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val description = getString(R.string.description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel =
                NotificationChannel(
                    "com.solroren.lm.wmsmobile",
                    name,
                    importance
                )
            channel.description = description
            val notificationManager = getSystemService(
                NotificationManager::class.java
            )
            notificationManager.createNotificationChannel(
                channel
            )
        }
        NotificationManagerCompat.from(applicationContext)
            .notify(
                notificationId,
                builder.build()
            )
        // The empty listeners leave start, pause, cancel and progress events unhandled; only
        // completion and error change state.
        PRDownloader
            .download(
            url,
            filePath,
            fileName
        )
            .build()
            .setOnStartOrResumeListener { }
            .setOnPauseListener { }
            .setOnCancelListener { }
            .setOnProgressListener { }
            .start(object : OnDownloadListener {
                // Re-notifying with the same id replaces the "in progress" text instead of adding
                // a second notification.
                override fun onDownloadComplete() {
                    listCompanyDocument[position].is_request_download =
                        "success"
                    comDocListAdapter?.notifyItemChanged(position)
                    builder.setContentText(
                        "Download complete"
                    )
                    NotificationManagerCompat.from(
                        applicationContext
                    )
                        .notify(
                            notificationId,
                            builder.build()
                        )
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Snackbar.make(
                            rootCompanyDocument,
                            e.message.toString(),
                            Snackbar.LENGTH_LONG
                        ).show()
                    }
                }

                override fun onError(error: Error?) {
                    listCompanyDocument[position].is_request_download =
                        "failed"
                    comDocListAdapter?.notifyItemChanged(position)
                    builder.setContentText(
                        "Download Error"
                    )
                    NotificationManagerCompat.from(
                        applicationContext
                    )
                        .notify(
                            notificationId,
                            builder.build()
                        )
                }
            })
    }

    /**
     * Both timeouts are 30000 ms. initialize runs on every onCreate, before any download can
     * start.
     */
    private fun setPRDownloader() {
        val config = PRDownloaderConfig.newBuilder()
            .setReadTimeout(30000)
            .setConnectTimeout(30000)
            .build()
        PRDownloader.initialize(
            this,
            config
        )
        // Installs a VM policy built with no checks, replacing any VM policy set earlier in the
        // process.
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
    }

    private fun showProgressBar() {
        progressBar.visibility = View.VISIBLE
    }

    /**
     * On API 19–20 the status bar is made translucent. From API 19 the layout extends under the
     * status bar, and from API 21 the translucent flag is cleared in favour of a transparent
     * status bar colour.
     */
    private fun setStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE.or(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            )
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Non-cancelable so the user cannot dismiss it before the first page arrives; the transparent
     * background leaves only the indicator visible.
     */
    private fun showLoadingDialog() {
        val dialogBuilder =
            AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val progressView = inflater.inflate(
            R.layout.dialog_progress,
            null
        )
        val vAddressLoader =
            progressView.findViewById(R.id.progressBar) as AVLoadingIndicatorView
        dialogBuilder.setView(progressView)
        dialogAvi = dialogBuilder.create()
        dialogAvi?.window?.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
        dialogAvi?.setCancelable(false)
        // Showing a dialog while the activity is finishing would attach it to a window that is
        // going away, so it is skipped then.
        if (!this.isFinishing)
            dialogAvi?.show()
        vAddressLoader.show()
    }

    private fun hideProgressBar() {
        progressBar.visibility = View.GONE
    }

    private fun hideLoadingDialog() {
        // Dismisses only a dialog that is currently showing, so repeated calls or calls before the
        // dialog was created do nothing.
        if (dialogAvi != null && dialogAvi!!.isShowing) {
            dialogAvi!!.dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reading the lateinit property fails if no request was ever subscribed, so it is checked
        if (::disposable.isInitialized) disposable.dispose()
        // Disposing every tracked subscription stops pending responses from touching views after
        // the activity is destroyed.
        disposables.dispose()
    }
}
