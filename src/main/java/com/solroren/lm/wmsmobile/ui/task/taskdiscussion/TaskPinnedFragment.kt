/*
 * Shows a project's pinned discussion messages in a RecyclerView and lets the user unpin them,
 * read their replies, view images and download attachments. onCreateView reads projectId.
 * onViewCreated sets up the list, and whenever the page is visible getDiscussion builds a payload
 * and passes it to TaskPresenter. resolveGetDiscussion, the TaskContract.View callback, then
 * replaces pinnedList and refills pinnedAdapter. Scrolling to the bottom raises the shared limit
 * by 10 and reloads. Unpinning goes through setDiscussionPin, and resolveSetDiscussionPin reloads
 * at the same limit. Replies open in a full-screen dialog backed by the single repliesAdapter.
 */
package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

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
import com.solroren.lm.wmsmobile.data.model.TaskDiscussion
import com.solroren.lm.wmsmobile.data.model_payload.GetDiscussionPayload
import com.solroren.lm.wmsmobile.data.model_payload.SetDiscussionPinPayload
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.task.DataDiscussion
import com.solroren.lm.wmsmobile.data.model_response.task.GetDiscussionResponse
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.leave.LeaveAttachmentImage
import com.solroren.lm.wmsmobile.ui.task.CustomFrameLayout
import com.solroren.lm.wmsmobile.ui.task.TaskContract
import com.solroren.lm.wmsmobile.ui.task.TaskPresenter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.wang.avi.AVLoadingIndicatorView

import java.io.File

/**
 * Implements TaskContract.View so that the TaskPresenter built with this fragment can drive the
 * progress dialog, toasts and the two resolve callbacks. mActivity must be set in onAttach before
 * any of these run.
 */
class TaskPinnedFragment : BaseFragment(), TaskContract.View {

    // main variables
    internal lateinit var mActivity: Activity
    /**
     * Set in onCreateView. The load callbacks and the scroll listener look up their views through
     * it, so none of them may run before onCreateView.
     */
    private lateinit var rootView: View
    private var hasLoadedOnce = false
    /**
     * Number of pinned messages asked for in each request. It starts at 10, grows by 10 on a
     * "scrolled" load, goes back to 10 on "cleared" and stays as it is on "current". After two
     * scroll loads it is 30, and the request asks for up to 30 items.
     */
    private var limit = 10
    /**
     * Recomputed on every onScrolled call from pinnedList.size and limit, so its earlier value
     * never carries over between scroll events.
     */
    private var canScroll = false
    /**
     * Holds the dialog from the latest showProgress call; dismissProgress closes only that one.
     */
    private var dialogAvi: AlertDialog? = null
    /**
     * The replies dialog and its view from the most recent openRepliesDialog call; each new call
     * replaces both.
     */
    private var dialogReplies: AlertDialog? = null
    private var viewReplies: View? = null

    // adapter
    private var replyList: ArrayList<TaskDiscussion> = ArrayList()
    /**
     * Rebuilt from scratch on each successful non-empty response and then handed to pinnedAdapter.
     */
    private var pinnedList: ArrayList<TaskDiscussion> = ArrayList()
    /**
     * One adapter is shared by every replies dialog; setReplyAdapter empties it before refilling
     * it for the tapped message.
     */
    private var repliesAdapter = TaskDiscussionAdapter()
    private var pinnedAdapter = TaskDiscussionAdapter()
    /**
     * Built at field initialisation with this fragment as its view.
     */
    val presenter: TaskPresenter = TaskPresenter(this)

    // bottom sheet
    private lateinit var bottomSheetDialog: BottomSheetDialog

    // type
    private var currentReplyId = 0
    /**
     * Read from the "projectId" argument. It stays 0 when there are no arguments, and
     * Bundle.getInt also returns 0 for a missing key.
     */
    private var projectId = 0


    // region FRAGMENT BASE FUNCTION
    override fun showProgress() {
        // Each call builds a fresh dialog from dialog_progress and stores it in dialogAvi.
        val builder = AlertDialog.Builder(mActivity)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_progress, null)
        val avi = view.findViewById<AVLoadingIndicatorView>(R.id.progressBar)
        builder.setView(view)
        dialogAvi = builder.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The user cannot close it with back or an outside tap; only dismissProgress closes it.
        dialogAvi?.setCancelable(false)
        dialogAvi?.show()
        avi.show()
    }

    override fun dismissProgress() {
        dialogAvi?.dismiss()
    }

    override fun showToast(message: String) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context is cast to Activity; a host that is not an Activity would make this
        // cast throw.
        mActivity = context as Activity
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {

        super.setUserVisibleHint(isVisibleToUser)

        // isVisible is false until the view is attached, so this never loads before onCreateView
        // has set rootView; onViewCreated starts the first load when the page is already visible.
        if (this.isVisible && isVisibleToUser) {
            // "current" keeps limit unchanged, so coming back to the page reloads as many items as
            // were last requested.
            getDiscussion("current")
        }

    }


    // region ANDROID FUNCTION

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_task_pinned, container, false)

        arguments?.let {
            // getInt returns 0 when the bundle has no "projectId" key.
            projectId = it.getInt("projectId")
        }

        // This spinner stays until the first resolveGetDiscussion hides it, whatever the response
        // code.
        rootView.findViewById<ProgressBar>(R.id.rv_pinned_load).visibility = View.VISIBLE

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter and scroll listener are attached before the first load, so the response
        // always has an adapter to fill.
        initRecyclerView()

        // Covers a page that is already visible when its view is created. A page that becomes
        // visible later loads through setUserVisibleHint.
        if (userVisibleHint) {
            getDiscussion("current")
        }

    }

    // end region


    // region BUSINESS LOGIC
    private fun getDiscussion(type: String) {

        // Only "cleared" and "scrolled" change limit; "current" or any other string leaves it
        // alone. Example: limit 20 with "scrolled" becomes 30, and with "cleared" becomes 10.
        when (type) {
            "cleared" -> {
                // RESET LIMIT
                limit = 10
            }
            "scrolled" -> {
                // ADD LIMIT
                limit += 10
            }
        }

        // The customer id and token come from PrefsHelperB. A null value makes !! throw, and a
        // non-numeric customer id makes toInt throw NumberFormatException. The empty list and the
        // "Y" literal are sent exactly as written.
        val payload = GetDiscussionPayload(
                PrefsHelperB.getCusId()!!.toInt(),
                projectId,
                listOf(),
                limit,
                "Y",
                PrefsHelperB.getToken()!!)

        // type is forwarded with the payload. resolveGetDiscussion receives a type but rebuilds
        // the list the same way for every value.
        presenter.getDiscussion(payload, type)

    }

    private fun initRecyclerView() {

        // pinned message recycler
        rootView.findViewById<RecyclerView>(R.id.rv_pinned).layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)

        // "More" opens the unpin sheet, "replies" opens the full-screen replies dialog, and a URL
        // tap is routed by the text after the URL's last dot.
        pinnedAdapter.setOnItemClickListener(object : TaskDiscussionAdapter.OnItemClickListener {

            override fun onClickMore(view: View, item: TaskDiscussion, position: Int) {
                openMoreDialog(item)
            }

            override fun onClickReplies(view: View, item: TaskDiscussion, position: Int) {
                openRepliesDialog(item)
            }

            override fun onClickUrl(view: View, item: TaskDiscussion, position: Int) {

                // substringAfterLast returns the whole string when there is no '.', which falls to
                // the browser branch. Matching ignores case, so "JPG" is treated as "jpg".
                val extension = item.url.substringAfterLast(".").lowercase()

                when (extension) {

                    "jpg", "png", "jpeg" -> {
                        // open image dialog
                        openImageDialog(item.url)
                    }

                    "doc", "pdf", "ppt", "xls", "zip", "docx", "pptx", "xlsx" -> {
                        // download file
                        requestDownload(item.url, view)
                    }

                    else -> {
                        // Any other URL is passed to an ACTION_VIEW intent.
                        openBrowser(item.url)
                    }
                }

            }

        })

        rootView.findViewById<RecyclerView>(R.id.rv_pinned).adapter = pinnedAdapter

        // Pages through the pinned list: reaching the bottom when the last response filled the
        // whole limit asks for 10 more.
        rootView.findViewById<RecyclerView>(R.id.rv_pinned).addOnScrollListener(object : RecyclerView.OnScrollListener() {

            // Example: with limit 10 and 10 items, canScroll is true, so reaching the bottom shows
            // the loader and raises limit to 20. If the reply holds 14 items, 14 < 20 makes
            // canScroll false, and the bottom branch only adjusts padding.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)


                // IF rv CAN SCROLL CHECK
                if(pinnedList.size >= limit){
                    // THIS VIEW CAN BE SCROLLED FURTHER, OKAY
                    canScroll = true
                }else{
                    // THIS VIEW ISNT SCROLLABLE, DON'T EVEN CHECK
                    canScroll = false
                }

                // DOWN
                if (!recyclerView.canScrollVertically(1) && canScroll) {
                    // getDiscussion raises limit at once, so until the response arrives
                    // pinnedList.size is below limit. Later onScrolled calls therefore compute
                    // canScroll as false and start no second request.
                    rootView.findViewById<RelativeLayout>(R.id.load_new_pinned).visibility = View.VISIBLE
                    canScroll = false
                    getDiscussion("scrolled")
                }

                // reached the bottom with nothing more to load
                else if (!recyclerView.canScrollVertically(1) && !canScroll) {
                    // Applied when the bottom is reached with nothing more to load: 13 dp left and
                    // right, 16 dp top and 6 dp bottom, converted by AppInfo.dpToPx.
                    rootView.findViewById<RecyclerView>(R.id.rv_pinned).setPadding(
                            AppInfo.dpToPx(rootView, 13f),
                            AppInfo.dpToPx(rootView, 16f),
                            AppInfo.dpToPx(rootView, 13f),
                            AppInfo.dpToPx(rootView, 6f))
                }
            }

        })

    }

    /**
     * startActivity throws ActivityNotFoundException if no app handles the URI; nothing catches it
     * here.
     */
    private fun openBrowser(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    internal fun openImageDialog(url: String) {
        // The image URL is passed to LeaveAttachmentImage under the "URL_IMAGE" key.
        // overridePendingTransition(0, 0) turns off the open animation.
        val i = Intent(mActivity, LeaveAttachmentImage::class.java)
        i.putExtra("URL_IMAGE", url)
        startActivity(i)
        activity?.overridePendingTransition(0, 0)
    }


    /**
     * Reuses the dialog_discussion_more layout: the pin button is relabelled with the unpin
     * string, and the reply, delete and message views are hidden, so unpin is the only action
     * left. bottomSheetDialog is replaced on each call.
     */
    @SuppressLint("InflateParams", "SetTextI18n")
    private fun openMoreDialog(item: TaskDiscussion) {

        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_discussion_more, null)
        bottomSheetDialog = BottomSheetDialog(dialogLayout.context)
        bottomSheetDialog.setContentView(dialogLayout)
        bottomSheetDialog.show()

        dialogLayout.findViewById<TextView>(R.id.tv_pin_message).text = getString(R.string.unpin_message)
        dialogLayout.findViewById<RelativeLayout>(R.id.reply_message_btn).visibility = View.GONE
        dialogLayout.findViewById<RelativeLayout>(R.id.delete_message_btn).visibility = View.GONE
        dialogLayout.findViewById<TextView>(R.id.tv_message).visibility = View.GONE

        // The sheet is closed before the request is sent; the list refreshes later through
        // resolveSetDiscussionPin.
        dialogLayout.findViewById<RelativeLayout>(R.id.pin_message_btn).setOnClickListener {
            bottomSheetDialog.dismiss()
            setDiscussionPin(item)
        }

    }

    @SuppressLint("InflateParams", "SetTextI18n")
    private fun openRepliesDialog(item: TaskDiscussion) {

        // Built on Theme_Light; it shows the tapped message's header, body and attachment above
        // its replies, with no way to compose a reply.
        val dialogBuilder = AlertDialog.Builder(mActivity, android.R.style.Theme_Light)
        viewReplies = mActivity.layoutInflater.inflate(R.layout.dialog_discussion_reply, null)

        currentReplyId = item.id
        dialogBuilder.setView(viewReplies)
        dialogReplies = dialogBuilder.create()

        // Runs before show, because a window feature has to be requested before the dialog sets up
        // its content.
        dialogReplies?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The keyboard stays hidden when the dialog opens, and the window pans rather than resizes
        // if the keyboard appears.
        dialogReplies?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        dialogReplies?.show()

        // dialogReplies was just assigned from create(), so !! holds here. The status bar setup
        // runs after show, once the dialog's window is on screen.
        setStatusBar(dialogReplies!!)

        viewReplies?.let { it ->


            it.findViewById<TextView>(R.id.rep_name).text = item.u_name
            // The first character of the name serves as the placeholder initial; an empty name
            // gives empty text.
            it.findViewById<TextView>(R.id.rep_no_image_text).text = item.u_name.take(1)

            val createdAt = DateUtils.parse(item.created_at, "yyyy-MM-dd'T'HH:mm:ss'Z'", "dd MMMM yyyy")
            val createdTime = DateUtils.parse(item.created_at, "yyyy-MM-dd'T'HH:mm:ss'Z'", "HH:mm")


            // "<br>" is removed ignoring case before the HTML is parsed, then whitespace is
            // trimmed. A message of only "<br><br>" ends up empty and its text view is hidden.
            val smsg = Html.fromHtml(item.message.replace("<br>", "", true))
            val smsgTrim = smsg.trim()
            if (smsgTrim.isNotEmpty()) {
                it.findViewById<TextView>(R.id.rep_desc).visibility = View.VISIBLE
                it.findViewById<TextView>(R.id.rep_desc).text = smsgTrim
            } else {
                it.findViewById<TextView>(R.id.rep_desc).visibility = View.GONE
            }


            // url file
            val extension = item.file_name.substringAfterLast(".")
            // True only when the text after the URL's last '=' is exactly "drive_web", e.g.
            // "...?usp=drive_web". Such links always go to showAttachment, even when the file name
            // ends in an image extension.
            val googleDrive = item.url.substringAfterLast("=") == "drive_web"

            // With an empty url, neither the image preview nor the attachment row is touched.
            if (item.url != "") {
                if ((extension == "jpg" || extension == "png" || extension == "jpeg") && !googleDrive) {

                    try {
                        if (item.url.isNotEmpty()) {
                            it.findViewById<RelativeLayout>(R.id.rep_url_image_wrapper).visibility = View.VISIBLE

                            // Loads the preview with the memory cache skipped, no animation and
                            // high priority. Both listener methods return false, so Glide still
                            // sets the image or handles the failure as it normally would.
                            Glide.with(it.context).load(item.url)
                                    .apply(RequestOptions().dontAnimate().skipMemoryCache(true).priority(Priority.HIGH))
                                    .listener(object : RequestListener<Drawable> {
                                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                            it.findViewById<ProgressBar>(R.id.rep_url_load_image).visibility = View.GONE
                                            it.findViewById<ImageView>(R.id.rep_url_no_image).visibility = View.GONE

                                            // The click-through is attached only after a
                                            // successful load, so a failed preview never opens the
                                            // image viewer.
                                            it.findViewById<ImageView>(R.id.rep_url_image).setOnClickListener {
                                                openImageDialog(item.url)
                                            }

                                            return false
                                        }

                                        // A failed load swaps the spinner for the no-image
                                        // placeholder.
                                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {

                                            it.findViewById<ProgressBar>(R.id.rep_url_load_image).visibility = View.GONE
                                            it.findViewById<ImageView>(R.id.rep_url_no_image).visibility = View.VISIBLE
                                            return false
                                        }
                                    })
                                    .into(it.findViewById<ImageView>(R.id.rep_url_image))

                        } else {
                            it.findViewById<RelativeLayout>(R.id.rep_url_image_wrapper).visibility = View.GONE
                        }
                    } catch (e: Exception) {
                        // Any exception while starting the load hides the whole preview block.
                        it.findViewById<RelativeLayout>(R.id.rep_url_image_wrapper).visibility = View.GONE
                    }

                } else {
                    // Here extension comes from file_name and is compared case-sensitively, unlike
                    // the URL routing in the click listeners. "photo.JPG" therefore lands here and
                    // gets the generic file icon.
                    showAttachment(it, item, extension, googleDrive)
                }
            }
            // end url file

            /// setting profile picture
            try {
                // The avatar is circle-cropped. An empty u_image skips loading and shows the
                // initial placeholder at once.
                if (item.u_image.isNotEmpty()) {
                    Glide.with(it.context).load(item.u_image)
                            .apply(RequestOptions().circleCrop().dontAnimate().skipMemoryCache(true).priority(Priority.HIGH)).listener(object : RequestListener<Drawable> {
                                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                    it.findViewById<AVLoadingIndicatorView>(R.id.rep_image_load).visibility = View.GONE
                                    it.findViewById<LinearLayout>(R.id.rep_no_image).visibility = View.VISIBLE
                                    return false
                                }

                                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                    it.findViewById<AVLoadingIndicatorView>(R.id.rep_image_load).visibility = View.GONE
                                    it.findViewById<LinearLayout>(R.id.rep_no_image).visibility = View.GONE
                                    return false
                                }
                            })
                            .into(it.findViewById<ImageView>(R.id.rep_image))
                } else {
                    it.findViewById<AVLoadingIndicatorView>(R.id.rep_image_load).visibility = View.GONE
                    it.findViewById<LinearLayout>(R.id.rep_no_image).visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                // Any exception while loading the avatar hides the avatar image view.
                it.findViewById<ImageView>(R.id.rep_image).visibility = View.GONE
            }
            // end region


            // region ON CLICK LISTENER
            it.findViewById<LinearLayout>(R.id.iv_back_reply).setOnClickListener {
                // Closes the replies dialog.
                dialogReplies?.dismiss()
            }

            // This dialog only lists replies, so et_discussion_wrapper_dialog stays hidden.
            it.findViewById<CustomFrameLayout>(R.id.et_discussion_wrapper_dialog).visibility = View.GONE


            // region REPLY RECYCLER
            // init recycler
            it.findViewById<RecyclerView>(R.id.rv_replies).layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
            // The shared repliesAdapter is attached to this dialog's RecyclerView, filled by
            // setReplyAdapter and scrolled to the last reply. With 5 replies it scrolls to
            // position 4.
            it.findViewById<RecyclerView>(R.id.rv_replies).adapter = repliesAdapter

            // set reply adapter
            setReplyAdapter(item.child)

            // scroll to last position of rv
            it.findViewById<RecyclerView>(R.id.rv_replies).scrollToPosition(replyList.size - 1)

            // end region
        }

    }

    /**
     * Names the saved file after the URL's last path segment, held in extension.
     * ".../files/report.pdf" is saved as "report.pdf" in the app's Documents/WMS directory. It
     * then swaps v's icons for a spinner, posts a notification, downloads with PRDownloader, and
     * on completion updates the notification and opens the file.
     */
    private fun requestDownload(url: String, v: View) {

        val extension = url.substringAfterLast("/")

        val sdCard = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        val creatingDir = File(sdCard, "WMS")

        // Both branches give the same <Documents>/WMS path; only the first creates the directory
        // first with mkdirs.
        val destinationDirectory: String = when {
            !creatingDir.exists() -> {
                creatingDir.mkdirs()
                mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/WMS"
            }
            else -> {
                mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/WMS"
            }
        }

        // SET ANIMATION
        v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.VISIBLE
        // v must contain fileDownloadLoading, fileDownloadSuccess, fileDownloadError and
        // fileAttachmentIcon. Only the spinner is visible until one of the download callbacks
        // runs.
        v.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
        v.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
        v.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE


        // set notification
        val notificationId = System.currentTimeMillis().toInt()

        // file to open after download
        val file = File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
        // Same directory and name the downloader writes to, so the view intent points at the
        // downloaded file. notificationId is the current time in milliseconds truncated to Int; it
        // serves as both the notification id and the PendingIntent request code.
        val x = File(file, extension)

        // The authority string must match a FileProvider declared for the app. The MIME type comes
        // from the content resolver for that content URI.
        val photoURI = FileProvider.getUriForFile(mActivity, "com.solroren.lm.wmsmobile_file", x)
        val mimeType = activity?.contentResolver?.getType(photoURI)

        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(photoURI, mimeType)
        // Lets the app that receives the intent read the content URI.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        // Each download uses its own request code, so earlier download notifications keep their
        // intents.
        val pendingIntent = PendingIntent.getActivity(mActivity, notificationId, intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)


        // Uses the same channel id as the channel created below. The builder is kept and reused by
        // the download callbacks, so every update keeps the same title, tap action and
        // auto-cancel.
        val builder = NotificationCompat.Builder(mActivity, "com.solroren.lm.wmsmobile")
                .setSmallIcon(R.mipmap.ic_axdif)
                .setContentTitle(extension)
                .setContentText("Download in progress")
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

        // Create the Notification Channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26. Creating a channel whose id already exists does not
            // add a second one.
            val name: CharSequence = getString(R.string.app_name)
            val description = getString(R.string.description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("com.solroren.lm.wmsmobile", name, importance)
            channel.description = description

            val notificationManager = activity?.getSystemService(NotificationManager::class.java)

            notificationManager?.createNotificationChannel(channel)
        }

        // Posts "Download in progress"; the callbacks repost under the same notificationId so the
        // text is replaced rather than stacked.
        NotificationManagerCompat.from(mActivity).notify(notificationId, builder.build())


        // The start, pause, cancel and progress listeners are empty; only completion and error
        // change the notification and icons.
        PRDownloader.download(url, destinationDirectory, extension)
                .build()
                .setOnStartOrResumeListener {}
                .setOnPauseListener {}
                .setOnCancelListener {}
                .setOnProgressListener {}
                .start(object : OnDownloadListener {
                    // Updates the notification and icons, then opens the file. This happens only
                    // while the fragment is still added, because startActivity on a detached
                    // fragment throws.
                    override fun onDownloadComplete() {
                        builder.setContentText("Download complete")

                        NotificationManagerCompat.from(mActivity).notify(notificationId, builder.build())

                        v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                        v.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE

                        if (isAdded) {
                            try {
                                startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                // no app can open this file type; the notification remains
                            }
                        }

                    }

                    // Updates the notification text and replaces the spinner with the error icon;
                    // the file is not opened.
                    override fun onError(error: com.downloader.Error?) {
                        builder.setContentText("Download Error")
                        NotificationManagerCompat.from(mActivity).notify(notificationId, builder.build())
                        v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                        v.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE

                    }
                })
    }


    /*****************************************************************************/

    private fun setDiscussionPin(item: TaskDiscussion) {
        // Sent from the unpin option with the message id, projectId, "N" and the stored token. A
        // null token makes !! throw before anything is sent.
        presenter.setDiscussionPin(SetDiscussionPinPayload(
                item.id,
                projectId,
                "N",
                PrefsHelperB.getToken()!!
        ))
    }

    /**
     * Empties replyList and the adapter first, so the previous dialog's replies never linger. A
     * null or empty child list leaves the adapter empty because setList is skipped. Each child is
     * copied into a TaskDiscussion tagged "reply", and the click listener is registered again on
     * every call.
     */
    private fun setReplyAdapter(theChild: List<DataDiscussion>?) {

        replyList.clear()
        repliesAdapter.resetList()

        if (theChild != null) {
            if (theChild.isNotEmpty()) {
                for (child in theChild) {
                    replyList.add(
                            TaskDiscussion(
                                    child.id,
                                    child.created_by,
                                    child.u_name,
                                    child.u_image,
                                    child.created_at,
                                    child.message,
                                    child.child,
                                    child.parent_id,
                                    child.pinned,
                                    child.pinned_at,
                                    child.task_id,
                                    child.url,
                                    child.filename,
                                    "reply"
                            )
                    )
                }

                repliesAdapter.setList(replyList)
            }
        }

        // Replies only react to URL taps; the more and replies callbacks do nothing.
        repliesAdapter.setOnItemClickListener(object : TaskDiscussionAdapter.OnItemClickListener {

            override fun onClickMore(view: View, item: TaskDiscussion, position: Int) {
                // replies have no more options
            }

            override fun onClickReplies(view: View, item: TaskDiscussion, position: Int) {
                // replies cannot be replied to
            }

            override fun onClickUrl(view: View, item: TaskDiscussion, position: Int) {

                // Routing matches the pinned list: image extensions open the viewer, document
                // types download, and everything else opens in the browser.
                val extension = item.url.substringAfterLast(".").lowercase()

                when (extension) {

                    "jpg", "png", "jpeg" -> {
                        // open image dialog
                        openImageDialog(item.url)

                    }

                    "doc", "pdf", "ppt", "xls", "zip", "docx", "pptx", "xlsx" -> {
                        // download file
                        requestDownload(item.url, view)
                    }

                    else -> {
                        openBrowser(item.url)
                    }
                }

            }

        })

    }

    /**
     * Example on API 28: the layout-stable and fullscreen flags are set, translucent status is
     * cleared with a transparent colour, then translucent status is added again. API 30 gets only
     * the layout flags and the transparent colour; API 19–20 gets translucent status plus the
     * layout flags.
     */
    private fun setStatusBar(dialog: AlertDialog) {

        val sdk = Build.VERSION.SDK_INT
        val KITKAT = 19

        if (sdk in KITKAT..20) {
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (sdk >= KITKAT) {
            dialog.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog.window?.statusBarColor = Color.TRANSPARENT
        }
        if (sdk in 27..28) {
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    // EXTENSION: PDF, DOC, PPT, ETC
    private fun showAttachment(view: View?, item: TaskDiscussion, extension: String, googleDrive: Boolean) {
        // A null view does nothing.
        if (view != null) {
            // file
            view.findViewById<LinearLayout>(R.id.rep_file_wrapper).visibility = View.VISIBLE
            // Drops the first 19 characters of file_name for display; a shorter file_name is
            // shown whole.
            view.findViewById<TextView>(R.id.rep_url).text = if (item.file_name.length > 19) item.file_name.subSequence(19, item.file_name.length) else item.file_name


            // The wrapper is passed as v, so the download spinner and the success and error icons
            // inside it are the ones updated.
            view.findViewById<LinearLayout>(R.id.rep_file_wrapper).setOnClickListener {
                requestDownload(item.url, view.findViewById<LinearLayout>(R.id.rep_file_wrapper))
            }


            // Exact, case-sensitive match on the extension taken from file_name. "svg" has its own
            // icon, and any value not listed gets the generic icon.
            when (extension) {
                "doc" -> {
                    view.findViewById<ImageView>(R.id.fileAttachmentIcon).setBackgroundResource(R.drawable.ic_file_doc)
                }

                "pdf" -> {
                    view.findViewById<ImageView>(R.id.fileAttachmentIcon).setBackgroundResource(R.drawable.ic_file_pdf)
                }

                "ppt" -> {
                    view.findViewById<ImageView>(R.id.fileAttachmentIcon).setBackgroundResource(R.drawable.ic_file_ppt)
                }

                "xls" -> {
                    view.findViewById<ImageView>(R.id.fileAttachmentIcon).setBackgroundResource(R.drawable.ic_file_xls)
                }

                "zip" -> {
                    view.findViewById<ImageView>(R.id.fileAttachmentIcon).setBackgroundResource(R.drawable.ic_file_zip)
                }

                "docx" -> {
                    view.findViewById<ImageView>(R.id.fileAttachmentIcon).setBackgroundResource(R.drawable.ic_file_doc)
                }

                "pptx" -> {
                    view.findViewById<ImageView>(R.id.fileAttachmentIcon).setBackgroundResource(R.drawable.ic_file_ppt)
                }

                "xlsx" -> {
                    view.findViewById<ImageView>(R.id.fileAttachmentIcon).setBackgroundResource(R.drawable.ic_file_xls)
                }

                "jpg" -> {
                    view.findViewById<ImageView>(R.id.fileAttachmentIcon).setBackgroundResource(R.drawable.ic_file_jpg)
                }

                "jpeg" -> {
                    view.findViewById<ImageView>(R.id.fileAttachmentIcon).setBackgroundResource(R.drawable.ic_file_jpg)
                }

                "svg" -> {
                    view.findViewById<ImageView>(R.id.fileAttachmentIcon).setBackgroundResource(R.drawable.ic_file_svg)
                }

                "png" -> {
                    view.findViewById<ImageView>(R.id.fileAttachmentIcon).setBackgroundResource(R.drawable.ic_file_png)

                }

                else -> {
                    view.findViewById<ImageView>(R.id.fileAttachmentIcon).setBackgroundResource(R.drawable.ic_file_other)
                }


            }

            // change google drive
            if (googleDrive) {
                try {
                    val type = item.url.split("/")[3]
                    when (type) {
                        "document" -> {
                            view.findViewById<ImageView>(R.id.fileAttachmentIcon).setBackgroundResource(R.drawable.ic_file_doc)
                        }
                        "spreadsheets" -> {
                            view.findViewById<ImageView>(R.id.fileAttachmentIcon).setBackgroundResource(R.drawable.ic_file_xls)
                        }
                        "presentation" -> {
                            view.findViewById<ImageView>(R.id.fileAttachmentIcon).setBackgroundResource(R.drawable.ic_file_ppt)
                        }

                    }
                } catch (e: Exception) {

                }

            }

        }


    }

    // end region


    // region CALLBACK FUNCTION

    override fun resolveGetDiscussion(response: GetDiscussionResponse, type: String) {
        // Both loaders are hidden whatever the response code, so a failed request also ends the
        // spinner.
        rootView.findViewById<ProgressBar>(R.id.rv_pinned_load).visibility = View.GONE
        rootView.findViewById<RelativeLayout>(R.id.load_new_pinned).visibility = View.GONE

        // With any code other than 200, the list and the no-data view are left exactly as they
        // were.
        if (response.response_code == 200) {
            // The list is replaced rather than appended, because each request asks for the first
            // limit items from the start.
            if (response.data.isNotEmpty()) {

                // init list
                pinnedList.clear()

                // reset adapter
                pinnedAdapter.resetList()

                rootView.findViewById<LinearLayout>(R.id.rv_no_data).visibility = View.GONE

                // loop data discussion
                for (dataMentioned in response.data) {
                    pinnedList.add(
                            TaskDiscussion(
                                    dataMentioned.id,
                                    dataMentioned.created_by,
                                    dataMentioned.u_name,
                                    dataMentioned.u_image,
                                    dataMentioned.created_at,
                                    dataMentioned.message,
                                    dataMentioned.child,
                                    dataMentioned.parent_id,
                                    dataMentioned.pinned,
                                    dataMentioned.pinned_at,
                                    dataMentioned.task_id,
                                    dataMentioned.url,
                                    dataMentioned.filename,
                                    "pinned"
                            )
                    )
                }

                // push list to adapter
                pinnedAdapter.setList(pinnedList)


            } else {
                // reset list
                pinnedList.clear()
                // An empty result clears the list and shows the no-data view.
                pinnedAdapter.resetList()

                // reset mention data
                rootView.findViewById<LinearLayout>(R.id.rv_no_data).visibility = View.VISIBLE

            }


        }
    }

    /**
     * Reloads with "current", keeping limit, so the same number of items is requested once the
     * unpinned message is gone.
     */
    override fun resolveSetDiscussionPin(response: CommonResponse) {
        if (response.responseCode == 200) {
            getDiscussion("current")
        }
    }
    // end region
}
