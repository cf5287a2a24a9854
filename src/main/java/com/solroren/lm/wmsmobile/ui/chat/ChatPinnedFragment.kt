/*
 * Shows the current customer's pinned chat messages in a swipe-refreshable list and routes taps on
 * each row to a chat room, a task, a submission, a link, an image viewer or a file download. Every
 * fetch goes through getPinnedList, which builds a GetPinnedPayload from the stored customer id,
 * the current limit and searchTerm and hands it to the presenter. The presenter answers through
 * resolveGetPinned, which refills the shared pinnedLists and passes it to the adapter. Paging
 * grows limit by 10 and re-requests from offset 0, so each answer holds the whole list up to the
 * new limit. Navigation and downloads use the Activity cached in onAttach and do nothing while it
 * is null.
 */
package com.solroren.lm.wmsmobile.ui.chat

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_payload.GetPinnedPayload
import com.solroren.lm.wmsmobile.data.model_response.chat.DataMessage
import com.solroren.lm.wmsmobile.data.model_response.chat.GetMessageResponse
import com.solroren.lm.wmsmobile.ui.chat.chatroom.ChatRoomActivity
import com.solroren.lm.wmsmobile.ui.requestdetail.SubmissionDetailActivity
import com.solroren.lm.wmsmobile.ui.task.TaskDetailActivity
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.hendraanggrian.appcompat.widget.SocialView
import com.jsibbold.zoomage.ZoomageView
import com.wang.avi.AVLoadingIndicatorView

import java.io.File

/**
 * Acts as the ChatContract.View for its own ChatPresenter, so pinned-message results arrive
 * through resolveGetPinned.
 */
class ChatPinnedFragment : Fragment(), ChatContract.View {
    private lateinit var rootView: View
    private var mActivity: Activity? = null
    /**
     * Set once the first visible load has run; after that, visibility changes trigger "current"
     * refreshes instead of a first "cleared" load.
     */
    private var hasLoadedOnce = false

    private var chatPinnedAdapter: ChatPinnedAdapter? = null
    /**
     * Built with this fragment as its view, so the presenter's callbacks come back to this
     * instance.
     */
    val presenter: ChatPresenter = ChatPresenter(this)
    private var dialogImage: AlertDialog? = null
    /**
     * The same list instance is given to the adapter; resolveGetPinned clears and refills it on
     * every response.
     */
    private val pinnedLists = ArrayList<DataMessage>()

    /**
     * Number of rows requested: starts at 10, grows by 10 at the end of the list and goes back to
     * 10 on swipe refresh; clearing or searching keeps the current value.
     */
    private var limit = 10
    /**
     * Records why the last fetch started ("cleared", "current" or "scrolled"); the code here only
     * writes it.
     */
    private var tagFetch = ""
    private var searchTerm = ""

    /**
     * Drops the search filter and reloads with the current limit.
     */
    fun clearPinnedList(){
        searchTerm = ""
        getPinnedList("cleared")
    }

    private fun getPinnedList(tag : String){
        this.tagFetch = tag

        // With no stored customer id, no request is sent, so resolveGetPinned is not called and
        // any shown loader stays visible.
        val cusId = PrefsHelperB.getCusId()
        if(cusId != null) {
            // An empty customer id is sent as 0. Offset is always 0, so with limit 30 the request
            // returns rows 1 to 30, not only the last 10.
            val pinned = GetPinnedPayload(
                cus_id = if(cusId != "")Integer.parseInt(cusId) else 0,
                limit = limit,
                offset = 0,
                search = searchTerm,
                room_id = null,
                message_response = null
            )
            // The null second argument is the viewDialog that the presenter passes back to
            // resolveGetPinned.
            presenter.getPinned(pinned, null)
        }
    }

    fun searchPinnedList(query : String){
        this.searchTerm = query
        getPinnedList("cleared")
    }

    /**
     * Does nothing unless the fragment is currently visible. The first call with isVisibleToUser
     * true runs a "cleared" load; after that every call, shown or hidden, reloads with "current".
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if(isVisible) {
            if (isVisibleToUser && !hasLoadedOnce){
                hasLoadedOnce = true
                getPinnedList("cleared")
            }else if(hasLoadedOnce){
                getPinnedList("current")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No arguments are read.
        arguments?.let { }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Cached here so the navigation and download methods can check it for null before using
        // it.
        mActivity = activity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_chat_pinned, container, false)

        // Must run after rootView is inflated, because it looks up the RecyclerView inside it.
        initRecyclerView()

        rootView.findViewById<SwipeRefreshLayout>(R.id.chat_pinned_refresh)
            .setOnRefreshListener {
                limit = 10
                getPinnedList("cleared")
            }

        return rootView
    }

    /**
     * Opens the chat room for the message's room_id and passes the message, its thread parent and,
     * when set, the recipient as extras.
     */
    private fun goToChatRoom(item: DataMessage){
        if(mActivity != null){
            val intent = Intent(mActivity, ChatRoomActivity::class.java)
            intent.putExtra("chat_id", item.room_id)
            // A null or empty parent_id marks a top-level message, which opens directly on itself.
            // Otherwise the room opens on the thread of the parent message.
            if(item.parent_id.isNullOrEmpty()){
                intent.putExtra("chat_message_id", item.message_id)
                intent.putExtra("is_direct", true)
            }else{
                intent.putExtra("chat_message_id", item.parent_id)
                intent.putExtra("is_thread", true)
            }

            // The extra is only added when the message names a recipient.
            item.to?.let { intent.putExtra("chat_acc_id", it) }

            mActivity!!.startActivity(intent)
        }
    }

    /**
     * Only the first module is checked. CASH_ADVANCE and MONTHLY_APPROVAL show a toast and open
     * nothing. Any other name opens SubmissionDetailActivity with the module id as a string.
     */
    private fun goToSubmission(item: DataMessage){
        if(mActivity != null){
            val modules = item.modules
            if(modules != null && modules.isNotEmpty()) {
                val type = modules[0].module_name
                if(type == "CASH_ADVANCE"){
                    showToast("You can open Cash Advance on website app.workspace.example!")
                }
                else if(type == "MONTHLY_APPROVAL"){
                    showToast("You can open Monthly Approval on website app.workspace.example!")
                }
                else{
                    val intent = Intent(mActivity, SubmissionDetailActivity::class.java)
                    intent.putExtra("id", modules[0].module_id.toString())
                    // Maps the module name to a localized type label; an unknown name still opens
                    // the screen, but without a "type" extra.
                    when(modules[0].module_name){
                        "BUSINESS_TRIP" ->{
                            intent.putExtra("type", getString(R.string.business_trip))
                        }
                        "CLAIM" ->{
                            intent.putExtra("type", getString(R.string.claim))
                        }
                        "EXCEPTIONAL" ->{
                            intent.putExtra("type", getString(R.string.timesheet))
                        }
                        "LEAVE" ->{
                            intent.putExtra("type", getString(R.string.leave))
                        }
                        "OVERTIME" ->{
                            intent.putExtra("type", getString(R.string.overtime))
                        }
                        "OVERTIME_REQ" ->{
                            intent.putExtra("type", getString(R.string.overtime_requisition))
                        }
                        else ->{ }
                    }
                    mActivity!!.startActivity(intent)
                    // Passing 0 for both animations turns off the screen transition.
                    mActivity!!.overridePendingTransition(0, 0)

                }
            }
        }
    }

    /**
     * Acts only when the first module is a TASK; a module_id of 0 or less shows a toast instead of
     * opening the task.
     */
    private fun goToTask(item: DataMessage){
        if(mActivity != null){
            val modules = item.modules
            if(modules != null && modules.isNotEmpty() && modules[0].module_name == "TASK") {
                if (modules[0].module_id > 0) {
                    val intent = Intent(mActivity, TaskDetailActivity::class.java)
                    intent.putExtra("taskId", modules[0].module_id)
                    // Reads the customer id again and expects it to be stored; an empty string is
                    // sent as 0.
                    intent.putExtra("projectCusId", PrefsHelperB.getCusId()!!.let { if (it != "") it.toInt() else 0 })
                    intent.putExtra("commentId", 0)

                    mActivity!!.startActivity(intent)
                } else {
                    showToast("Module ID is empty")
                }
            }
        }
    }

    private fun initRecyclerView(){
        chatPinnedAdapter = ChatPinnedAdapter()
        // Each row action is handed to one of the navigation helpers below; the position arguments
        // are not used.
        chatPinnedAdapter?.setOnItemClickListener(object: ChatPinnedAdapter.OnItemClickListener {
            override fun onClickShow(view: View, item: DataMessage, position: Int) {
                goToChatRoom(item)
            }

            override fun onClickLink(view: View, item: DataMessage, position: Int) {
                openLink(item, null)
            }

            override fun onClickUrl(view: SocialView, url: String, position: Int) {
                openLink(null, url)
            }

            override fun onClickTask(view: View, item: DataMessage, position: Int) {
                goToTask(item)
            }

            override fun onClickMedia(view: View, item: DataMessage, position: Int) {
                // Media whose is_gdrive is exactly 0 opens in the in-app zoom dialog. Media that
                // is null, or whose flag is null or any other value, opens its url in a browser.
                if(item.media != null && item.media?.is_gdrive != null && item.media?.is_gdrive == 0){
                    showImage(item, null)
                }else{
                    openBrowser(item.media?.url)
                }
            }

            override fun onClickSubmission(view: View, item: DataMessage, position: Int) {
                goToSubmission(item)
            }

            override fun onClickDocument(view: View, item: DataMessage, position: Int) {
                // Documents follow the same rule: is_gdrive 0 downloads into app storage and shows
                // progress on the tapped row; anything else opens in a browser. A null url is
                // passed as "".
                if(item.document != null && item.document?.is_gdrive != null && item.document?.is_gdrive == 0){
                    requestDownload(item.document?.url ?: "", view)
                }else{
                    openBrowser(item.document?.url)
                }
            }

        })
        rootView.findViewById<RecyclerView>(R.id.chat_pinned_rv).layoutManager =
            LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
        rootView.findViewById<RecyclerView>(R.id.chat_pinned_rv).adapter = chatPinnedAdapter
        // Binds the shared list, which is empty until the first response arrives.
        chatPinnedAdapter?.setList(pinnedLists)

        // Loads a larger page once the end of the list is reached
        rootView.findViewById<RecyclerView>(R.id.chat_pinned_rv).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // canScrollVertically(1) is false at the bottom. More rows are asked for only when
                // the last answer filled the limit: 10 rows with limit 10 raise it to 20, but 7
                // rows stop paging.
                if (!recyclerView.canScrollVertically(1)) {
                    if(pinnedLists.size >= limit) {
                        limit += 10

                        // This footer loader stays visible until resolveGetPinned hides it.
                        rootView.findViewById<RelativeLayout>(R.id.load_new_pinned).visibility = View.VISIBLE
                        getPinnedList("scrolled")
                    }
                }
            }
        })
    }

    /**
     * Passes the url to ACTION_VIEW as given; unlike openLink, no scheme is added and no exception
     * is caught.
     */
    private fun openBrowser(url: String?){
        if(mActivity != null){
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            mActivity!!.startActivity(intent)
        }
    }

    private fun openLink(item: DataMessage? = null, url: String? = null){
        if(mActivity != null) {
            try {
                if(url != null){
                    val indexOfHttp = url.indexOf("http://", ignoreCase = true)
                    val indexOfHttps = url.indexOf("https://", ignoreCase = true)

                    var intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

                    if (indexOfHttp != 0 && indexOfHttps != 0) {
                        intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://$url"))
                    }
                    mActivity!!.startActivity(intent)
                } else if(item != null){
                    val linkItem = item.link
                    if(linkItem != null) {
                        // Only the first entry of the message's link list is opened.
                        if(linkItem[0] != null) {
                            val indexOfHttp = linkItem[0]!!.indexOf("http://", ignoreCase = true)
                            val indexOfHttps = linkItem[0]!!.indexOf("https://", ignoreCase = true)

                            var intent = Intent(Intent.ACTION_VIEW, Uri.parse(linkItem[0]))

                            if (indexOfHttp != 0 && indexOfHttps != 0) {
                                intent = Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("http://" + linkItem[0])
                                )
                            }
                            mActivity!!.startActivity(intent)
                        }
                    }
                }
            } catch(e: Exception) {
                showToast("$e")
            }
        }
    }

    /**
     * Saves the file into the app's external Documents/WMS folder under the url's last path
     * segment, so ".../files/report.pdf" becomes "report.pdf". It shows progress on the tapped
     * row, posts a notification, downloads with PRDownloader and opens the file when the download
     * finishes.
     */
    private fun requestDownload(url: String, v: View)
    {
        if(mActivity != null) {
            val fileName = url.substringAfterLast("/")
            val dirPath = File(
                mActivity!!.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                "WMS"
            )

            // Both branches give the same path; the folder is only created with mkdirs when it is
            // missing.
            val destinationPath: String?
            if (!dirPath.exists()) {
                dirPath.mkdirs()
                destinationPath = mActivity!!.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                    .toString() + "/" + "WMS"
            } else {
                destinationPath = mActivity!!.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                    .toString() + "/" + "WMS"
            }

            // Swaps the row's attachment icon for a spinner and hides any earlier success or error
            // marker.
            v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.VISIBLE
            v.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
            v.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
            v.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE

            // Uses the current time cut to Int as the notification id, so separate downloads
            // usually get separate notifications; the same id is reused later to update this one.
            val notificationId: Int = System.currentTimeMillis().toInt()

            // The content URI is built before the file exists. The authority string must match a
            // FileProvider declared in the manifest, and the MIME type is taken from that provider
            // for this URI.
            val uri = FileProvider.getUriForFile(
                mActivity!!,
                "com.solroren.lm.wmsmobile_file",
                File(dirPath, fileName)
            )

            val mimeType = mActivity!!.contentResolver.getType(uri)
            val intent = Intent().apply {
                action = Intent.ACTION_VIEW
                setDataAndType(uri, mimeType)
                // Lets the viewing app read the FileProvider URI.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            }

            // FLAG_IMMUTABLE is only used from API 23, the level that added it.
            val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.getActivity(
                    mActivity!!,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getActivity(
                    mActivity!!,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }


            // The channel id here must equal the id of the channel created below, or Android 8+
            // will not show the notification.
            val builder =
                NotificationCompat.Builder(mActivity!!.applicationContext, "com.solroren.lm.wmsmobile")
                    .setSmallIcon(R.mipmap.ic_axdif)
                    .setContentTitle(fileName)
                    .setContentText("Download in progress")
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)

            // Android 8+ needs a channel before posting; creating one that already exists again is
            // allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = mActivity!!.getString(R.string.app_name)
                val descriptionText = mActivity!!.getString(R.string.description)
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val channel = NotificationChannel("com.solroren.lm.wmsmobile", name, importance).apply {
                    description = descriptionText
                }
                val notificationManager: NotificationManager =
                    mActivity!!.getSystemService(NotificationManager::class.java)
                notificationManager.createNotificationChannel(channel)
            }

            with(NotificationManagerCompat.from(mActivity!!.applicationContext)) {
                // Posts "Download in progress" before the transfer starts; the completion and
                // error callbacks repost under the same id.
                notify(notificationId, builder.build())
            }

            // The start, pause, cancel and progress listeners are left empty; only completion and
            // error update the UI.
            PRDownloader.download(url, destinationPath, fileName)
                .build()
                .setOnStartOrResumeListener {

                }
                .setOnPauseListener {

                }
                .setOnCancelListener {

                }
                .setOnProgressListener {
                }
                .start(object: OnDownloadListener{
                    // Changes the notification text, swaps the row spinner for the success icon
                    // and opens the saved file with the ACTION_VIEW intent built above.
                    override fun onDownloadComplete() {
                        builder.setContentText("Download complete")
                        with(NotificationManagerCompat.from(mActivity!!.applicationContext)) {
                            notify(notificationId, builder.build())
                        }

                        v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                        v.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE

                        mActivity!!.startActivity(intent)
                    }

                    // Changes the notification text and swaps the row spinner for the error icon;
                    // the attachment icon stays hidden.
                    override fun onError(error: com.downloader.Error?) {
                        builder.setContentText("Download Error")
                        with(NotificationManagerCompat.from(mActivity!!.applicationContext)) {
                            notify(notificationId, builder.build())
                        }
                        v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                        v.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE
                    }
                })

        }
    }

    /**
     * Fills the inflated image dialog: it hides the detail and more sections and lets the back
     * control dismiss dialogImage. An item's media url is used when an item is given, otherwise
     * initialUrl is used.
     */
    private fun setDialogImage(
        view: View?,
        item: DataMessage?,
        initialUrl: String?
    ){
        if (view != null) {
            view.findViewById<LinearLayout>(R.id.detail_chat_image).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.moreBtn).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.iv_back).setOnClickListener {
                dialogImage?.dismiss()
            }

            var url = ""

            if (item != null) {
                if(item.media?.url != null){
                    url = item.media?.url ?: ""
                }
            }else{
                url = initialUrl ?: ""
            }

            try {
                // An empty url starts no load, so the loading indicator keeps spinning and no
                // image appears.
                if(url.isNotEmpty()) {
                    // Skips the memory cache and loads at high priority. Both listener methods
                    // return false, so Glide still puts the image or the error state into the view
                    // after the loader is hidden.
                    Glide.with(this)
                        .load(url)
                        .apply(
                            RequestOptions()
                                .dontAnimate()
                                .skipMemoryCache(true)
                                .priority(Priority.HIGH)
                        )
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                view.findViewById<AVLoadingIndicatorView>(R.id.loadImageAttachment).visibility =
                                    View.GONE
                                view.findViewById<ImageView>(R.id.noImageAttachment).visibility =
                                    View.VISIBLE
                                return false
                            }

                            override fun onResourceReady(
                                resource: Drawable?,
                                model: Any?,
                                target: Target<Drawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                view.findViewById<AVLoadingIndicatorView>(R.id.loadImageAttachment).visibility =
                                    View.GONE
                                return false
                            }

                        })
                        .into(view.findViewById<ZoomageView>(R.id.imageZoom))
                }
            }catch (e: Exception){
                // If starting the load throws, the zoom view is hidden.
                view.findViewById<ZoomageView>(R.id.imageZoom).visibility = View.GONE
            }

        }
    }
    /**
     * Each version check runs in turn and later ones override earlier ones. On API 19–20 the
     * status bar is translucent, from 19 content is laid out under it, from 21 it is transparent,
     * and on 27–28 it is colored with the main color.
     */
    private fun setStatusBar(dialog: AlertDialog?) {
        val currentSDK = Build.VERSION.SDK_INT
        if (currentSDK >= Build.VERSION_CODES.KITKAT && currentSDK <= Build.VERSION_CODES.KITKAT_WATCH) {
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (currentSDK >= Build.VERSION_CODES.KITKAT) {
            val decorView = dialog?.window?.decorView
            decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        if (currentSDK >= Build.VERSION_CODES.LOLLIPOP) {
            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog?.window?.statusBarColor = Color.TRANSPARENT
        }

        if (currentSDK in Build.VERSION_CODES.O_MR1..Build.VERSION_CODES.P) {
            dialog?.window?.statusBarColor = resources.getColor(R.color.mainSolroren)
        }
    }
    /**
     * Opens the image in a full-screen dialog and keeps it in dialogImage so the dialog's back
     * control can dismiss it.
     */
    private fun showImage(item: DataMessage? = null,
                          url: String? = null){
        if(mActivity != null) {
            val builder =
                AlertDialog.Builder(mActivity!!, android.R.style.Theme_DeviceDefault)
            val viewDialog: View
            val inflater: LayoutInflater = mActivity!!.layoutInflater

            viewDialog = inflater.inflate(
                R.layout.dialog_chat_image,
                null
            )

            setDialogImage(viewDialog, item, url)

            builder.setView(viewDialog)

            dialogImage = builder.create()

            // Window features must be requested before the dialog sets its content, so this call
            // comes before show.
            dialogImage?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialogImage?.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
            )
            dialogImage?.show()

            // Status bar styling is applied after show, once the dialog is on screen.
            setStatusBar(dialogImage)
        }

    }

    /**
     * Called by the presenter with the result of getPinned. It hides both loaders and stops the
     * refresh spinner whatever the result, then replaces the list contents on success.
     */
    override fun resolveGetPinned(response: GetMessageResponse, viewDialog: View?) {
        rootView.findViewById<RelativeLayout>(R.id.chat_pinned_load).visibility = View.GONE
        rootView.findViewById<RelativeLayout>(R.id.load_new_pinned).visibility = View.GONE

        if(rootView.findViewById<SwipeRefreshLayout>(R.id.chat_pinned_refresh).isRefreshing){
            rootView.findViewById<SwipeRefreshLayout>(R.id.chat_pinned_refresh).isRefreshing = false
        }

        // Cleared before the response code is checked, so a failed response leaves pinnedLists
        // empty; the adapter is only given the list again on success.
        pinnedLists.clear()

        if(response.response_code == 200) {

            // On success with no rows, the list is emptied and the no-data view is shown.
            if(response.data.isNotEmpty()){
                rootView.findViewById<LinearLayout>(R.id.chat_pinned_no_data).visibility = View.GONE

                for(pinned in response.data){
                    pinnedLists.add(pinned)
                }
            }else{
                rootView.findViewById<LinearLayout>(R.id.chat_pinned_no_data).visibility = View.VISIBLE
            }

            chatPinnedAdapter?.setList(pinnedLists)

        }else{
            // On any code other than 200, the server message and code are shown as a toast.
            showToast("msg: ${response.message}, code: ${response.response_code}")
        }
    }
}
