/*
 * Shows a project's discussion thread as a chat-style list and lets the user post messages, links
 * and files, reply in a full-screen thread, and pin, delete or download items. Loads start in
 * getDiscussion, pass through TaskPresenter, and come back in the resolve callbacks, which rebuild
 * discussList and its adapter from the server data. A Firebase Realtime Database listener on the
 * project's node triggers a "current" reload whenever its newest child changes. Posting inserts a
 * local placeholder first, so the list updates before the server replies; the next reload replaces
 * it. Attachments come from the camera (request 0, then compress, rotate and crop) or the file
 * picker (request 1), and isReply with parentIdUpload decides whether the upload becomes a reply.
 */
package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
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
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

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
import com.downloader.Progress
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskDiscussion
import com.solroren.lm.wmsmobile.data.model_payload.DeleteDiscussionPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetDiscussionPayload
import com.solroren.lm.wmsmobile.data.model_payload.SetDiscussionPayload
import com.solroren.lm.wmsmobile.data.model_payload.SetDiscussionPinPayload
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.task.DataDiscussion
import com.solroren.lm.wmsmobile.data.model_response.task.GetDiscussionResponse
import com.solroren.lm.wmsmobile.data.model_response.task.SetDiscussionResponse
import com.solroren.lm.wmsmobile.data.model_response.task.UploadFileDiscussionResponse
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.leave.LeaveAttachmentImage
import com.solroren.lm.wmsmobile.ui.task.CustomFrameLayout
import com.solroren.lm.wmsmobile.ui.task.TaskContract
import com.solroren.lm.wmsmobile.ui.task.TaskPresenter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.FileUtils
import com.solroren.lm.wmsmobile.utilities.FilePathUtils
import com.solroren.lm.wmsmobile.utilities.ImageUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.theartofdev.edmodo.cropper.CropImage
import com.wang.avi.AVLoadingIndicatorView

import id.zelory.compressor.Compressor

import java.io.File
import java.io.InputStream

import jp.wasabeef.richeditor.RichEditor

import kotlinx.android.synthetic.main.fragment_task_discussion.view.*

import org.jetbrains.anko.find
import org.json.JSONArray

/**
 * Acts as the View side of TaskContract, so TaskPresenter delivers results through the resolve
 * callbacks and the toast and progress methods below.
 */
class TaskDiscussionFragment : BaseFragment(), TaskContract.View {

    /**
     * Assigned in onAttach and used as the Context for dialogs, intents, files and notifications,
     * so nothing here may run before the fragment is attached.
     */
    lateinit var mActivity: Activity
    /**
     * Built with this fragment as its view when the fragment is constructed, so every request made
     * through it reports back to the override methods here.
     */
    val presenter = TaskPresenter(this)
    /**
     * Holds the page size sent to the server. "cleared" resets it to 50, "scrolled" adds 50 and
     * "current" keeps it, so a clear followed by two scrolls requests 150 items.
     */
    private var limit : Int = 0
    /**
     * Recomputed on every scroll event. It is true when the list already holds at least `limit`
     * items, which means the server may have older ones left.
     */
    private var canScroll : Boolean = false
    private var hasLoadedOnce = true
    /**
     * Inflated in onCreateView; all synthetic view lookups such as rootView.editor resolve through
     * it.
     */
    private lateinit var rootView : View
    /**
     * Rebuilt each time openMoreDialog runs, so it always refers to the latest options sheet.
     */
    private lateinit var bottomSheetDialog: BottomSheetDialog
    /**
     * Feeds the main list; repliesAdapter below feeds the reply thread, and both take their items
     * from the lists that follow.
     */
    private var discussAdapter: TaskDiscussionAdapter = TaskDiscussionAdapter()
    private var repliesAdapter: TaskDiscussionAdapter = TaskDiscussionAdapter()
    /**
     * Cleared and rebuilt on every successful load, and changed in place when a placeholder post
     * is added at index 0.
     */
    private var discussList = ArrayList<TaskDiscussion>()
    /**
     * Holds the children of the discussion whose reply dialog was opened last; setReplyAdapter
     * rebuilds it and reply placeholders are appended to it.
     */
    private var replyList = ArrayList<TaskDiscussion>()
    /**
     * Holds the string form of the last Firebase child that triggered a reload, so the same
     * content does not trigger a second reload.
     */
    private var objTemp: String = ""
    /**
     * Read from the fragment arguments. It is used in every payload and in the Firebase path, and
     * a missing argument leaves it at 0.
     */
    private var projectId: Int = 0
    /**
     * Id of the discussion whose reply dialog started an upload. onActivityResult reads it only
     * when isReply is true.
     */
    private var parentIdUpload: Int = 0
    /**
     * Set to "discuss" after a top-level post succeeds, so the next "current" reload scrolls to
     * the newest item; the reload then resets it to an empty string.
     */
    private var setDiscussionType: String = ""
    /**
     * Together with parentId, read from the arguments. When both are non-zero, the first non-empty
     * load opens that discussion's replies, and both are then zeroed so this happens only once.
     */
    private var requestId: Int = 0
    private var parentId: Int = 0
    /**
     * Id of the discussion whose reply dialog was opened last. "current" reloads use it to refresh
     * replyList from that item's fresh children.
     */
    private var currentReplyId: Int = 0
    /**
     * Set to false by the main attachment button and to true by the reply dialog's button. The
     * upload paths in onActivityResult read it to choose the parent id.
     */
    private var isReply : Boolean = false

    //Dialog
    private var dialogAvi: AlertDialog? = null
    /**
     * The dialog fields are kept so that later callbacks, such as upload results or reply
     * refreshes, can dismiss them or find views inside them.
     */
    private var dialogDelete: AlertDialog? = null
    private var dialogFile: AlertDialog? = null
    private var dialogReplies: AlertDialog? = null
    /**
     * Replaced on every openRepliesDialog call. The Glide and focus callbacks read this field when
     * they fire, so they act on whichever reply view is current at that moment.
     */
    private var viewReplies: View? = null
    private var dialogLink: AlertDialog? = null

    //Firebase
    private var taskQuery: Query? = null
    /**
     * Assigned in listenDiscussionFirebase and registered on taskQuery there.
     */
    private lateinit var taskListener : ValueEventListener
    /**
     * The last child map seen from Firebase. It stays null until the first event, which is stored
     * only as a baseline and does not trigger a reload.
     */
    private var currSnapshots : HashMap<String?, Any?>? = null

    //Callback
    override fun showToast(message: String) {
        // Short toast shown through the attached activity; the presenter uses it for its messages
        // too.
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
    }

    override fun showProgress() {
        // Each call builds and shows a new dialog and replaces dialogAvi with it, so
        // dismissProgress dismisses only the dialog stored there at that moment.
        val dialogBuilder = AlertDialog.Builder(mActivity)
        val layoutView = layoutInflater.inflate(R.layout.dialog_progress, null)
        val aviView = layoutView.findViewById<AVLoadingIndicatorView>(R.id.progressBar)
        with(dialogBuilder) {
            setView(layoutView)
        }
        dialogAvi = dialogBuilder.create()
        // The transparent window background lets only the layout's loading indicator show.
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog cannot be cancelled, so back presses cannot close it while a request runs;
        // only dismissProgress closes it.
        dialogAvi?.setCancelable(false)
        dialogAvi?.show()
        aviView.show()
    }

    override fun dismissProgress() {
        dialogAvi?.dismiss()
    }

    /**
     * Requests a page of discussions; type selects how `limit` changes. If the stored token or
     * customer id is null, nothing is sent and the loading indicators stay as they are.
     */
    private fun getDiscussion(type: String){
        val token = PrefsHelperB.getToken()
        val cusId = PrefsHelperB.getCusId()
        if (token != null && cusId != null) {
            when (type) {
                "cleared" -> this.limit = 50
                "scrolled" -> {
                    this.limit += 50
                }
            }
            // An empty customer id is sent as 0. Any other value must parse as an Int, otherwise
            // toInt throws NumberFormatException. The list argument, "N" and the token are passed
            // as given.
            val getDiscussion = GetDiscussionPayload(if (cusId == "") 0 else cusId.toInt(), this.projectId, emptyList(), this.limit, "N", token)
            // The type travels through the presenter and comes back in resolveGetDiscussion, which
            // decides on it whether to scroll and whether to refresh the reply thread.
            presenter.getDiscussion(getDiscussion, type)
        }
    }

    override fun resolveGetDiscussion(response: GetDiscussionResponse, type: String){
        // Both loaders are hidden whatever the response code. A non-200 response leaves the
        // current list and the no-data view unchanged.
        rootView.rv_discussion_load.visibility = View.GONE
        rootView.load_new_discuss.visibility = View.GONE
        if (response.response_code == 200) {
            if (response.data.isNotEmpty()) {
                // The list is cleared and rebuilt, not merged, so placeholder posts from
                // setDiscussion disappear here and are replaced by the server's copies.
                this.discussList.clear()
                this.discussAdapter.resetList()
                rootView.rv_no_data.visibility = View.GONE
                // Each server item is tagged "discussion" and keeps its child list, which
                // openRepliesDialog and setReplyAdapter later turn into the reply thread.
                response.data.forEachIndexed { index, dataDiscussion ->
                    val discuss = TaskDiscussion(dataDiscussion.id, dataDiscussion.created_by, dataDiscussion.u_name, dataDiscussion.u_image, dataDiscussion.created_at, dataDiscussion.message, dataDiscussion.child, dataDiscussion.parent_id, dataDiscussion.pinned, dataDiscussion.pinned_at, dataDiscussion.task_id, dataDiscussion.url, dataDiscussion.filename, "discussion")

                    this.discussList.add(discuss)
                }
                this.discussAdapter.setList(this.discussList)
                // Only "current" reloads do the extra work below; "cleared" and "scrolled" just
                // replace the list.
                when (type) {
                    "current" -> {
                        // Scrolls only right after this user posted a top-level message. Position
                        // 0 is the newest item, which the reversed layout draws at the bottom.
                        if (setDiscussionType == "discuss") {
                            rootView.rv_discussion.scrollToPosition(0)
                        }
                        setDiscussionType = ""
                        // Searches the fresh server data for the thread that was opened last and
                        // rebuilds replyList from its children. If that id no longer exists, the
                        // thread is left as it was.
                        val discussItem = response.data.find { it.id == this.currentReplyId }
                        if (discussItem != null) {
                            setReplyAdapter(discussItem.child)
                            val dialogBottom = this.dialogReplies
                            dialogBottom?.findViewById<RecyclerView>(R.id.rv_replies)?.scrollToPosition(this.replyList.size - 1)
                        }
                    }
                }

                // A deep-link target from the arguments opens its reply dialog once, and only if
                // the discussion is in the loaded page.
                if (requestId != 0 && parentId != 0) {
                    val discussion = discussList.find { it.id == parentId }
                    if (discussion != null) {
                        openRepliesDialog(discussion)
                    }
                    parentId = 0
                    requestId = 0
                }
            } else {
                // An empty successful response clears everything and shows the no-data view
                // instead of an empty list.
                this.discussList.clear()
                this.discussAdapter.resetList()
                rootView.rv_no_data.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Acts only on a 200 response. A failed post leaves its placeholder in the list until the next
     * reload rebuilds it from the server.
     */
    override fun resolveSetDiscussion(response: SetDiscussionResponse, type: String) {
        if (response.response_code == 200) {
            when (type) {
                "discuss" -> {
                    // Remembers the post type, so the reload that Firebase triggers after this
                    // post scrolls to the newest item.
                    this.setDiscussionType = type
                    rootView.editor.setHtml("")
                }
                "reply" -> {
                    // The reply input lives in the reply dialog, so it is found through
                    // dialogReplies; if that dialog was never created, nothing is cleared.
                    val dialogBottom = this.dialogReplies
                    dialogBottom?.findViewById<EditText>(R.id.et_discussion_dialog)?.setText("")
                }
            }
        }
    }

    /**
     * Posts a message or reply in two steps: it first inserts a placeholder into the matching list
     * so it shows at once, then sends the real request. Only an exactly empty message is rejected.
     * The callers trim reply text, and the send button only calls this with non-blank editor HTML.
     */
    private fun setDiscussion(message: String, parentId: Int?, type: String) {
        if (message != "") {
            // The current GMT time is converted from "yyyy-MM-dd HH:mm:ss" to the
            // "yyyy-MM-dd'T'HH:mm:ss'Z'" form that server items carry. That lets the placeholder's
            // created_at be parsed the same way as real items.
            var convertedTime = DateUtils.parse(AppInfo.getGMTNow(mActivity), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss'Z'")
            // The placeholder has id 0 and is built from the stored account id, name and image.
            // Each of these must be present, because `!!` throws if one is null, and the account
            // id must also parse as an Int.
            val tempDataDiscussion = TaskDiscussion(0, PrefsHelperB.getAccountId()!!.toInt(), PrefsHelperB.getUserFullname()!!, PrefsHelperB.getUserImage()!!, convertedTime!!, message, emptyList(), 0, "N", "", 0, "", "", if (type == "discuss") "discussion" else "reply")
            when (type) {
                "discuss" -> {
                    // New top-level posts go to index 0, which the reversed layout shows at the
                    // bottom as the newest entry.
                    this.discussList.add(0, tempDataDiscussion)
                    this.discussAdapter.setList(discussList)
                    rootView.rv_discussion.scrollToPosition(0)
                    rootView.editor.setHtml("")
                    rootView.rv_no_data.visibility = View.GONE
                }
                "reply" -> {
                    // Replies are appended at the end, because the reply list is not reversed and
                    // shows the oldest reply first.
                    this.replyList.add(tempDataDiscussion)
                    this.repliesAdapter.setList(replyList)
                    val dialogBottom = this.dialogReplies
                    dialogBottom?.findViewById<RecyclerView>(R.id.rv_replies)?.scrollToPosition(this.replyList.size - 1)
                    dialogBottom?.findViewById<EditText>(R.id.et_discussion_dialog)?.setText("")
                }
            }

            // parentId is null for a top-level post and the parent discussion's id for a reply.
            val setDiscussionPayload = SetDiscussionPayload(projectId, message, parentId, PrefsHelperB.getToken()!!)
            // The type is passed along so that resolveSetDiscussion knows which input to clear.
            presenter.setDiscussion(setDiscussionPayload, type, this.projectId.toString())
        } else {
            showToast("Message can't be empty!")
        }
    }

    private fun setDiscussionPin(item: TaskDiscussion){
        // Always sends "Y". The options sheet hides the pin button for items already pinned, so
        // only unpinned items reach this call.
        val setDiscussionPinPayload = SetDiscussionPinPayload(item.id, projectId, "Y", PrefsHelperB.getToken()!!)
        presenter.setDiscussionPin(setDiscussionPinPayload)
    }

    override fun resolveSetDiscussionPin(response: CommonResponse) {
        if (response.responseCode == 200) {
            // After a successful pin, the host ViewPager moves to page index 1 with animation, and
            // the list reloads without changing the page size.
            val pager = activity?.findViewById<ViewPager>(R.id.viewPager)
            pager?.setCurrentItem(1, true)
            getDiscussion("current")
        }
    }

    private fun deleteDiscussion(item: TaskDiscussion){
        // Deletion goes through the confirmation in openDeleteDialog; this only builds the payload
        // and calls the presenter.
        val deleteDiscussionPayload = DeleteDiscussionPayload(item.id, this.projectId, PrefsHelperB.getToken()!!)
        presenter.deleteDiscussion(deleteDiscussionPayload)
    }

    override fun resolveDeleteDiscussion(response: CommonResponse) {
        if (response.responseCode == 200) {
            // The list reloads whatever the response code, so it matches the server after both
            // success and failure.
            getDiscussion("current")
        } else {
            getDiscussion("current")
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast fails with ClassCastException if the context is not an Activity.
        mActivity = context as Activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_task_discussion, container, false)

        val bundle = this.arguments
        if (bundle != null) {
            // Bundle.getInt returns 0 for missing keys, which leaves the deep-link check off and
            // sends project id 0.
            this.projectId = bundle.getInt("projectId")
            this.requestId = bundle.getInt("requestId")
            this.parentId = bundle.getInt("parentId")
        }
        // The loading indicator stays visible until the first resolveGetDiscussion hides it.
        rootView.rv_discussion_load.visibility = View.VISIBLE
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup order: editor and buttons, then the first full load, then the list and its paging
        // listener, then the Firebase listener that triggers later reloads.
        initButtons()
        getDiscussion("cleared")
        initRecyclerView()
        listenDiscussionFirebase()
    }

    private fun initButtons() {
        // The rich-text editor gets a placeholder, font size, transparent background and padding;
        // its HTML is what the send button posts.
        rootView.editor.setPlaceholder(getString(R.string.send_a_message))
        rootView.editor.setEditorFontSize(16)
        rootView.editor.setEditorBackgroundColor(Color.TRANSPARENT)
        rootView.editor.setPadding(16, 20, 16, 20)

        rootView.file_msg_btn.setOnClickListener {
            // Resets isReply so that an upload started here becomes a top-level post, even if the
            // reply dialog set it earlier.
            isReply = false
            startDialogGalleryCamera()
        }

        rootView.link_msg_btn.setOnClickListener {
            // Focuses the editor first, so the link that openLinkDialog inserts goes into it.
            rootView.editor.focusEditor()
            openLinkDialog()
        }

        rootView.send_msg_btn.setOnClickListener {
            // Sends only when the editor's HTML is neither null nor blank after trimming.
            if (rootView.editor.html != null && rootView.editor.html.trim().toString() != "") {
                val discussionString = "<p>" + rootView.editor.html.trim().toString()
                    .replace("<br>", "</p><p>")
                    .replace("<a", "<a rel=\"noopener noreferrer\" target=\"_blank\"")
                    .replace("href=\"http://", "href=\"")
                    .replace("href=\"https://", "href=\"")
                    .replace("href=\"", "href=\"http://")+"</p>"

                setDiscussion(discussionString, null, "discuss")
            } else {
                showToast("Message can't be empty")
            }
        }
    }

    private fun initRecyclerView(){
        // reverseLayout puts position 0, the newest item, at the bottom, so older items appear
        // above it as the user scrolls up.
        val layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        layoutManager.reverseLayout = true

        rootView.rv_discussion.layoutManager = layoutManager

        // Item taps open the options sheet, the reply thread, or a handler chosen by the URL's
        // extension.
        this.discussAdapter.setOnItemClickListener(object : TaskDiscussionAdapter.OnItemClickListener {
            override fun onClickMore(view: View, item: TaskDiscussion, position: Int) {
                openMoreDialog(item)
            }

            override fun onClickReplies(view: View, item: TaskDiscussion, position: Int) {
                openRepliesDialog(item)
            }

            override fun onClickUrl(view: View, item: TaskDiscussion, position: Int) {
                // The extension is the lowercased text after the last dot. For ".../report.PDF"
                // this gives "pdf", which starts a download; a URL with no matching extension
                // opens in the browser.
                val idx = item.url.substringAfterLast(".").lowercase()
                when (idx) {
                    "jpg", "png", "jpeg" -> {
                        openImageDialog(item.url)
                    }
                    "doc", "pdf", "ppt", "xls", "zip", "docx", "pptx", "xlsx" -> {
                        requestDownload(item.url, view)
                    }
                    else -> {
                        openBrowser(item.url)
                    }
                }
            }
        })
        rootView.rv_discussion.adapter = this.discussAdapter
        rootView.rv_discussion.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // For example, 50 items with a limit of 50 means more may exist, while 37 items
                // with a limit of 50 means the last page has already arrived.
                canScroll = discussList.size >= limit

                val canScrollUp = recyclerView.canScrollVertically(-1) // false once the oldest message is reached

                // At the oldest end, with more items possibly left, the loader is shown and the
                // limit grows by 50. canScroll is recomputed at the start of the next scroll
                // event.
                if (!canScrollUp && canScroll) {
                    rootView.findViewById<RelativeLayout>(R.id.load_new_discuss).visibility = View.VISIBLE
                    canScroll = false
                    // Load more here
                    getDiscussion("scrolled")
                } else if (!recyclerView.canScrollVertically(-1) && !canScroll) {
                    // At the oldest end with nothing left to load, the list gets padding of 13,
                    // 16, 13 and 3 dp for left, top, right and bottom.
                    val recyclerView: ViewGroup = rootView.findViewById(R.id.rv_discussion)
                    recyclerView.setPadding(AppInfo.dpToPx(rootView, 13F), AppInfo.dpToPx(rootView, 16F), AppInfo.dpToPx(rootView, 13F), AppInfo.dpToPx(rootView, 3F))
                }
            }
        })
    }

    private fun listenDiscussionFirebase(){
        // Uses the FirebaseApp registered under the name "secondary" and listens on the
        // "discussion/<projectId>" node.
        val secondApp = FirebaseApp.getInstance("secondary")
        val key = FirebaseDatabase.getInstance(secondApp)
        val myRef = key.getReference("discussion/$projectId")
        // Ordering by key and keeping only the last entry makes every snapshot a single-entry map
        // of the newest child, so any new or edited latest child fires onDataChange.
        taskQuery = myRef.orderByKey().limitToLast(1)
        taskListener = object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                error.toException()
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                if(snapshot.value != null) {
                    // The node's value is expected to be a map of children; any other shape makes
                    // this cast throw.
                    var mObjects = snapshot.value as HashMap<String?, Any?>

                    // The first event only records a baseline, because onViewCreated has already
                    // loaded the list.
                    if (currSnapshots == null) {
                        currSnapshots = mObjects
                    } else {
                        // When the map differs from the previous one, its single value is turned
                        // into JSON. The list reloads only if that JSON text differs from objTemp.
                        if(currSnapshots != null && currSnapshots != mObjects){
                            currSnapshots = mObjects

                            val jsonArr = JSONArray(currSnapshots?.values)
                            val mObj = jsonArr.getJSONObject(0)
                            try {
                                if(objTemp != mObj.toString()) {
                                    objTemp = mObj.toString()
                                    getDiscussion("current")
                                }
                            } catch (e: Exception) {
                            }
                        }
                    }
                }else{
                    // A node with no children stores an empty map as the baseline, so the first
                    // child added later compares as a change and triggers a reload.
                    currSnapshots = HashMap<String?, Any?>()
                }
            }
        }
        // From here on, every change to the newest child of this project's node reaches the
        // listener above.
        taskQuery?.addValueEventListener(taskListener)
    }

    @SuppressLint("RestrictedApi")
    private fun openDeleteDialog(item: TaskDiscussion) {
        // Confirmation before deleting: "no" cancels, and only "yes" dismisses the dialog and
        // sends the delete request.
        val dialogBuilder = AlertDialog.Builder(mActivity)
        val layoutView = layoutInflater.inflate(R.layout.dialog_delete, null)
        val cancelButton = layoutView.findViewById<Button>(R.id.btn_no)
        val deleteButton = layoutView.findViewById<Button>(R.id.btn_yes)
        with(dialogBuilder) {
            setView(layoutView, 30, 20, 30, 20)
        }
        dialogDelete = dialogBuilder.create()
        dialogDelete?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogDelete?.show()
        cancelButton.setOnClickListener {
            dialogDelete?.cancel()
        }
        deleteButton.setOnClickListener {
            dialogDelete?.dismiss()
            deleteDiscussion(item)
        }
    }

    @SuppressLint("RestrictedApi", "InflateParams")
    private fun openLinkDialog(){
        // Collects a URL and an optional label and inserts them into the editor as a link. An
        // empty label falls back to the address itself. An empty address keeps the dialog open and
        // shows a toast.
        val dialogBuilder = AlertDialog.Builder(mActivity)
        val layoutView = layoutInflater.inflate(R.layout.dialog_add_link, null)
        val addLinkButton = layoutView.findViewById<Button>(R.id.btn_add_link)
        val etLinkName = layoutView.findViewById<EditText>(R.id.et_link_name)
        val etLinkAddress = layoutView.findViewById<EditText>(R.id.et_link_url)
        with(dialogBuilder){
            setView(layoutView, 30, 20, 30, 20)
        }
        dialogLink = dialogBuilder.create()
        dialogLink?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogLink?.show()

        // Showing the keyboard is posted to the field's queue, so it runs after the dialog has
        // attached the view; the requestFocus call below fires this listener.
        etLinkAddress.onFocusChangeListener = View.OnFocusChangeListener { view, b ->
            etLinkAddress.post {
                val inputMethodManager = mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.showSoftInput(etLinkAddress, InputMethodManager.SHOW_IMPLICIT)
            }
        }
        etLinkAddress.requestFocus()
        addLinkButton.setOnClickListener {
            val linkAddress = etLinkAddress.text.toString().trim()
            val linkName = etLinkName.text.toString().trim()
            if (linkAddress != ""){
                rootView.editor.insertLink(linkAddress, if(linkName == "") linkAddress else linkName)
                dialogLink?.dismiss()
                dialogLink = null
            } else {
                showToast(getString(R.string.link_cant_empty))
            }
        }
    }

    @SuppressLint("InflateParams", "SetTextI18n")
    private fun openRepliesDialog(item: TaskDiscussion) {
        // Opens a full-screen reply thread for one discussion. The header shows the author, date
        // and message, then any attachment preview, the avatar, the input controls and the list of
        // child replies.
        val repliesBuilder = AlertDialog.Builder(mActivity, android.R.style.Theme_Light)
        val factory = mActivity.layoutInflater
        viewReplies = factory.inflate(R.layout.dialog_discussion_reply, null)

        // Recording the id here lets later "current" reloads refresh this thread from fresh server
        // data.
        currentReplyId = item.id
        repliesBuilder.setView(viewReplies)
        dialogReplies = repliesBuilder.create()

        // full-screen dialog without a title bar
        dialogReplies?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The keyboard starts hidden, and the window pans instead of resizing; the focus listener
        // below handles the bottom padding.
        dialogReplies?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        dialogReplies?.show()
        // Called after show(), once the dialog's window exists.
        setStatusBar(dialogReplies!!)

        if (viewReplies != null) {
            viewReplies!!.findViewById<TextView>(R.id.rep_name).text = item.u_name
            // The first character of the name is used for the placeholder avatar; an empty name
            // gives empty text.
            viewReplies!!.findViewById<TextView>(R.id.rep_no_image_text).text = item.u_name.take(1)
            // created_at is parsed from the ISO pattern twice, once as "dd MMMM yyyy" and once as
            // "HH:mm", and the two are joined with " at ".
            val repDate = DateUtils.parse(item.created_at, "yyyy-MM-dd'T'HH:mm:ss'Z'", "dd MMMM yyyy")
            val repTime = DateUtils.parse(item.created_at, "yyyy-MM-dd'T'HH:mm:ss'Z'", "HH:mm")
            viewReplies!!.findViewById<TextView>(R.id.rep_date).text = "$repDate at $repTime"

            // The message's <br> tags are removed without regard to case, the HTML is rendered and
            // trimmed, and the text view is hidden if nothing is left.
            val repDesc = Html.fromHtml(item.message.replace("<br>", "", true)).trim()

            if(repDesc.isNotEmpty()){
                viewReplies!!.find<TextView>(R.id.rep_desc).visibility = View.VISIBLE
                viewReplies!!.find<TextView>(R.id.rep_desc).text = repDesc
            } else {
                viewReplies!!.find<TextView>(R.id.rep_desc).visibility = View.GONE
            }
            // type is the text after the last dot of file_name, matched with its case as is,
            // unlike the lowercased checks in the click handlers. x is the text after the last "="
            // in the URL.
            val type = item.file_name.substringAfterLast(".")
            val x = item.url.substringAfterLast("=")

            // A URL whose text after its last "=" is exactly "drive_web" is treated as a drive
            // link. Such links get a file row instead of an image preview.
            val isDriveUrl = x == "drive_web"

            if(item.url != ""){
                // Image files that are not drive links get an inline Glide preview. If the load
                // fails, the preview wrapper is hidden, and once it loads, a tap opens the full
                // image viewer.
                when(type){
                    "jpg", "png", "jpeg" -> {
                        if (!isDriveUrl) {
                            try {
                                if (item.url.isNotEmpty()) {
                                    viewReplies!!.findViewById<RelativeLayout>(R.id.rep_url_image_wrapper).visibility = View.VISIBLE
                                    Glide.with(viewReplies!!.context).load(item.url)
                                        .apply(RequestOptions().dontAnimate().skipMemoryCache(true).priority(Priority.HIGH))
                                        .listener(object : RequestListener<Drawable> {
                                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                                viewReplies?.findViewById<RelativeLayout>(R.id.rep_url_image_wrapper)?.visibility = View.GONE
                                                return false
                                            }

                                            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                                viewReplies?.findViewById<ImageView>(R.id.rep_url_image)?.setOnClickListener {
                                                    openImageDialog(item.url)
                                                }
                                                return false
                                            }
                                        }).into(viewReplies!!.findViewById(R.id.rep_url_image) as ImageView)
                                } else {
                                    viewReplies!!.findViewById<RelativeLayout>(R.id.rep_url_image_wrapper).visibility = View.GONE
                                }
                            } catch (e: java.lang.Exception) {
                                viewReplies!!.findViewById<RelativeLayout>(R.id.rep_url_image_wrapper).visibility = View.GONE
                            }
                        } else {
                            showAttachment(viewReplies, item, type, true)
                        }
                    }
                    else -> {
                        // All other attachment types are shown as a downloadable file row.
                        showAttachment(viewReplies, item, type, isDriveUrl)
                    }
                }
            }

            // Loads the author's avatar with a circle crop. The spinner hides on either outcome,
            // and the initials view appears when the load fails or the image URL is empty.
            try {
                if (item.u_image.isNotEmpty()) {
                    Glide.with(viewReplies!!.context).load(item.u_image)
                        .apply(RequestOptions().circleCrop().dontAnimate().skipMemoryCache(true).priority(Priority.HIGH))
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                viewReplies?.findViewById<AVLoadingIndicatorView>(R.id.rep_image_load)?.visibility = View.GONE
                                viewReplies?.findViewById<LinearLayout>(R.id.rep_no_image)?.visibility = View.VISIBLE
                                return false
                            }

                            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                viewReplies?.findViewById<AVLoadingIndicatorView>(R.id.rep_image_load)?.visibility = View.GONE
                                return false
                            }
                        }).into(viewReplies!!.find<ImageView>(R.id.rep_image))
                } else {
                    viewReplies!!.find<AVLoadingIndicatorView>(R.id.rep_image_load).visibility = View.GONE
                    viewReplies!!.find<LinearLayout>(R.id.rep_no_image).visibility = View.VISIBLE
                }
            } catch (e: java.lang.Exception) {
                viewReplies!!.find<ImageView>(R.id.rep_image).visibility = View.GONE
            }

            viewReplies!!.find<LinearLayout>(R.id.iv_back_reply).setOnClickListener {
                dialogReplies?.dismiss()
            }
            
            // Marks the next upload as a reply to this discussion, so onActivityResult sends
            // item.id as its parent.
            viewReplies!!.find<RelativeLayout>(R.id.file_msg_btn_dialog).setOnClickListener {
                isReply = true
                parentIdUpload = item.id
                startDialogGalleryCamera()
            }

            // Sends the trimmed input as a reply with this discussion as parent; setDiscussion
            // rejects an empty result.
            viewReplies!!.find<RelativeLayout>(R.id.send_msg_btn_dialog).setOnClickListener {
                val message = viewReplies!!.find<EditText>(R.id.et_discussion_dialog).text.toString()
                setDiscussion(message.trim().toString(), item.id, "reply")
            }

            // On focus, a layout listener compares the dialog's height with the visible window
            // frame to make room for the keyboard. For a 2000 px root and a frame with top 0 and
            // bottom 1200, heightDif is 800, and the input wrapper gets 800 px plus 25 dp of
            // bottom padding. A negative difference resets the padding to zero.
            viewReplies!!.find<EditText>(R.id.et_discussion_dialog).setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    val window = mActivity.window
                    val replyElement = viewReplies!!.find<RelativeLayout>(R.id.reply_dialog_root)
                    val listener = ViewTreeObserver.OnGlobalLayoutListener {
                        val r = Rect()
                        window?.decorView?.getWindowVisibleDisplayFrame(r)
                        val heightDif: Int = replyElement.height - (r.bottom + r.top)
                        if (heightDif > 0){
                            viewReplies!!.find<CustomFrameLayout>(R.id.et_discussion_wrapper_dialog).setPadding(AppInfo.dpToPx(viewReplies!!.rootView, 0F), AppInfo.dpToPx(viewReplies!!.rootView, 0F), AppInfo.dpToPx(viewReplies!!.rootView, 0F), heightDif + AppInfo.dpToPx(viewReplies!!.rootView, 25F))
                        } else if (heightDif < 0) {
                            viewReplies!!.find<CustomFrameLayout>(R.id.et_discussion_wrapper_dialog).setPadding(AppInfo.dpToPx(viewReplies!!.rootView, 0F), AppInfo.dpToPx(viewReplies!!.rootView, 0F), AppInfo.dpToPx(viewReplies!!.rootView, 0F), AppInfo.dpToPx(viewReplies!!.rootView, 0F))
                        }
                    }
                    replyElement.viewTreeObserver.addOnGlobalLayoutListener(listener)
                }
            }

            // Focusing the input runs the listener above straight away, so the padding is applied
            // as soon as the dialog opens.
            viewReplies!!.find<EditText>(R.id.et_discussion_dialog).requestFocus()
            // The reply list is not reversed, so replies run from oldest to newest and the scroll
            // moves to the last one.
            val repliesLayoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
            viewReplies!!.find<RecyclerView>(R.id.rv_replies).layoutManager = repliesLayoutManager
            viewReplies!!.find<RecyclerView>(R.id.rv_replies).adapter = repliesAdapter
            setReplyAdapter(item.child)
            viewReplies!!.find<RecyclerView>(R.id.rv_replies).scrollToPosition(this.replyList.size - 1)
        }
    }

    /**
     * Shows an attachment as a tappable file row: the name, an icon chosen by extension, and a tap
     * that downloads into the row's own progress views. Nothing happens if the view is null.
     */
    private fun showAttachment(view: View?, item: TaskDiscussion, type: String?, isDriveUrl: Boolean){
        if (view != null){
            view.find<LinearLayout>(R.id.rep_file_wrapper).visibility = View.VISIBLE
            // Names longer than 19 characters lose their first 19 characters, so a 25-character
            // file_name shows its last 6; shorter names show in full.
            view.find<TextView>(R.id.rep_url).text = if (item.file_name.length > 19) item.file_name.subSequence(19, item.file_name.length).toString() else item.file_name
            view.find<LinearLayout>(R.id.rep_file_wrapper).setOnClickListener {
                requestDownload(item.url, view.find(R.id.rep_file_wrapper))
            }
            view.find<ImageView>(R.id.fileAttachmentIcon).setBackgroundResource(
                when (type) {
                    "jpg", "jpeg" -> R.drawable.ic_file_jpg
                    "png" -> R.drawable.ic_file_png
                    "svg" -> R.drawable.ic_file_svg
                    "ppt", "pptx" -> R.drawable.ic_file_ppt
                    "xls", "xlsx" -> R.drawable.ic_file_xls
                    "pdf" -> R.drawable.ic_file_pdf
                    "doc", "docx" -> R.drawable.ic_file_doc
                    "zip" -> R.drawable.ic_file_zip
                    else -> R.drawable.ic_file_other
                }
            )
            if (isDriveUrl) {
                try {
                    when(item.url.split("/")[3]) {
                        "presentation" -> view.find<ImageView>(R.id.fileAttachmentIcon).setBackgroundResource(R.drawable.ic_file_ppt)
                        "spreadsheets" -> view.find<ImageView>(R.id.fileAttachmentIcon).setBackgroundResource(R.drawable.ic_file_xls)
                        "document" -> view.find<ImageView>(R.id.fileAttachmentIcon).setBackgroundResource(R.drawable.ic_file_doc)
                    }
                } catch (e: java.lang.Exception) {}
            }
        }
    }

    /**
     * Rebuilds the reply thread from a discussion's children, each tagged "reply". A null or empty
     * list leaves the thread empty. The click listener is set again on every call.
     */
    private fun setReplyAdapter(theChild: List<DataDiscussion>?) {
        replyList.clear()
        repliesAdapter.resetList()
        if (theChild != null && theChild.isNotEmpty()) {
            theChild.forEach {
                val replyItem = TaskDiscussion(it.id, it.created_by, it.u_name, it.u_image, it.created_at, it.message, it.child, it.parent_id, it.pinned, it.pinned_at, it.task_id, it.url, it.filename, "reply")
                replyList.add(replyItem)
            }
            repliesAdapter.setList(replyList)
        }

        repliesAdapter.setOnItemClickListener(object : TaskDiscussionAdapter.OnItemClickListener {
            override fun onClickMore(view: View, item: TaskDiscussion, position: Int) {
                openMoreDialog(item)
            }

            // Replies have no nested thread, so tapping their reply count does nothing.
            override fun onClickReplies(view: View, item: TaskDiscussion, position: Int) {

            }

            override fun onClickUrl(view: View, item: TaskDiscussion, position: Int) {
                // Uses the same extension rules as the main list: images open in the viewer,
                // office, PDF and zip files download, and everything else opens in the browser.
                val idx = item.url.substringAfterLast(".").lowercase()
                when (idx) {
                    "jpg", "png", "jpeg" -> {
                        openImageDialog(item.url)
                    }
                    "doc", "pdf", "ppt", "xls", "zip", "docx", "pptx", "xlsx" -> {
                        requestDownload(item.url, view)
                    }
                    else -> {
                        openBrowser(item.url)
                    }
                }
            }
        })
    }

    fun openImageDialog(url: String) {
        // The full-size image is shown by LeaveAttachmentImage, which gets the URL under the
        // "URL_IMAGE" extra; the transition animation is turned off.
        val intent = Intent(mActivity, LeaveAttachmentImage::class.java)
        val image_url = url
        intent.putExtra("URL_IMAGE", image_url)
        startActivity(intent)
        this.activity?.overridePendingTransition(0, 0)
    }

    private fun openBrowser(url: String) {
        // Hands the URL to any app that handles ACTION_VIEW. If no app matches, startActivity
        // throws ActivityNotFoundException.
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(browserIntent)
    }

    /**
     * Downloads a file into the app's external Documents/WMS folder and reports progress in two
     * places: a notification, and the progress, success and error icons inside the tapped view v.
     * The file name is the last path segment of the URL.
     */
    private fun requestDownload(url: String, v: View) {
        val fileName = url.substringAfterLast("/")
        // The folder is created when it is missing; either branch yields the same path string.
        val downloadFolder: String = if (!File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS").exists()) {
            File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS").mkdirs()
            "${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
        } else {
            "${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
        }

        //Update View
        v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.VISIBLE
        // Only the spinner stays visible while the download runs; the result icons and the file
        // icon are hidden.
        v.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
        v.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
        v.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE

        // The current time in milliseconds, truncated to an Int, serves as both the notification
        // id and the PendingIntent request code. Downloads started in different milliseconds
        // therefore keep separate notifications and intents.
        val notifyID = System.currentTimeMillis().toInt()
        val openFile = File(File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS"), fileName)

        // The content URI is made through the FileProvider before the file exists, so the
        // notification and a later tap can open the finished file. The MIME type comes from the
        // content resolver.
        val uriFile = FileProvider.getUriForFile(mActivity, "com.solroren.lm.wmsmobile_file", openFile)
        val mimeType = activity?.contentResolver?.getType(uriFile)

        val openFileIntent = Intent()
        openFileIntent.action = Intent.ACTION_VIEW
        openFileIntent.setDataAndType(uriFile, mimeType)
        // Grants read access to the viewer app, which cannot otherwise read the app's private
        // folder.
        openFileIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        // Marked immutable on API 23 and up; older versions use no flags.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(mActivity, notifyID, openFileIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)

        // On API 26 and up, notifications need a channel. Creating one with an existing id again
        // is allowed, so this runs on every download.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val descriptionText = getString(R.string.description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("com.solroren.lm.wmsmobile", name, importance).apply {
                description = descriptionText
            }

            val notificationManager: NotificationManager? = activity?.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }

        // The builder posts "Download in progress" right away. It is kept so that the completion
        // and error callbacks can repost under the same id with new text.
        val notificationBuilder = NotificationCompat.Builder(mActivity, "com.solroren.lm.wmsmobile")
            .setSmallIcon(R.mipmap.ic_axdif)
            .setContentTitle(fileName)
            .setContentText("Download in progress")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .also {
                NotificationManagerCompat.from(mActivity).notify(notifyID, it.build())
            }

        // The start, pause, cancel and progress listeners are empty; only the completion and error
        // callbacks update the notification and the view.
        PRDownloader.download(url, downloadFolder, fileName)
            .build()
            .setOnStartOrResumeListener {}
            .setOnPauseListener {}
            .setOnCancelListener {}
            .setOnProgressListener { progress: Progress -> }
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                    notificationBuilder.setContentText("Download complete")
                    NotificationManagerCompat.from(mActivity).notify(notifyID, notificationBuilder.build())

                    v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                    v.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE
                    v.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.VISIBLE

                    // After success, a tap on the view opens the downloaded file instead of
                    // downloading it again; this replaces the listener that showAttachment set.
                    v.setOnClickListener {
                        mActivity.startActivity(openFileIntent)
                    }
                }

                override fun onError(error: Error?) {
                    notificationBuilder.setContentText("Download failed")
                    NotificationManagerCompat.from(mActivity).notify(notifyID, notificationBuilder.build())

                    v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                    v.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
                    v.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE
                    v.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.VISIBLE

                    // After a failure, a tap only shows a toast and does not retry the download.
                    v.setOnClickListener {
                        Toast.makeText(mActivity, "error downloading image", Toast.LENGTH_SHORT).show()
                    }
                }
            })
    }

    @SuppressLint("InflateParams", "SetTextI18n")
    private fun openMoreDialog(item: TaskDiscussion) {
        val inflater: LayoutInflater = layoutInflater
        val viewOptions: View = inflater.inflate(R.layout.dialog_discussion_more, null)
        bottomSheetDialog = BottomSheetDialog(viewOptions.context)
        bottomSheetDialog.setContentView(viewOptions)
        bottomSheetDialog.show()

        val isReply = item.type == "reply"
        if (isReply){
            viewOptions.find<RelativeLayout>(R.id.reply_message_btn).visibility = View.GONE
            viewOptions.find<RelativeLayout>(R.id.pin_message_btn).visibility = View.GONE
            viewOptions.find<TextView>(R.id.tv_message).visibility = View.GONE
        } else{
            viewOptions.find<TextView>(R.id.tv_message).text = Html.fromHtml(item.message.replace("<br>", "", true))
            viewOptions.find<RelativeLayout>(R.id.pin_message_btn).visibility = if (item.pinned == "Y") View.GONE else View.VISIBLE
            // The author check compares the item's u_id with the stored account id. That id must
            // be present and numeric, because `!!` and toInt throw otherwise.
            viewOptions.find<RelativeLayout>(R.id.delete_message_btn).visibility = if (item.u_id == PrefsHelperB.getAccountId()!!.toInt()) View.VISIBLE else View.GONE
        }

        viewOptions.find<RelativeLayout>(R.id.reply_message_btn).setOnClickListener {
            bottomSheetDialog.dismiss()
            // The replies dialog opens 100 ms after the sheet is dismissed instead of on top of
            // it.
            Handler().postDelayed({
                openRepliesDialog(item)
            }, 100)
        }

        viewOptions.find<RelativeLayout>(R.id.pin_message_btn).setOnClickListener {
            bottomSheetDialog.dismiss()
            setDiscussionPin(item)
        }

        viewOptions.find<RelativeLayout>(R.id.delete_message_btn).setOnClickListener {
            bottomSheetDialog.dismiss()
            openDeleteDialog(item)
        }
    }

    @SuppressLint("RestrictedApi", "SetTextI18n")
    private fun startDialogGalleryCamera() {
        // Lets the user choose between the camera and the file picker. The dialog stays open and
        // is dismissed only once an upload is sent.
        val dialogBuilder = AlertDialog.Builder(mActivity)
        val layoutView = layoutInflater.inflate(R.layout.dialog_change_photo, null)
        val header = layoutView.findViewById<TextView>(R.id.title_header)
        val detail = layoutView.findViewById<TextView>(R.id.title_detail)
        val cameraButton = layoutView.findViewById<Button>(R.id.btnCamera)
        val explorerButton = layoutView.findViewById<Button>(R.id.btnGallery)
        header.text = "Upload File Option"
        detail.text = "How do you want to upload your file?"
        explorerButton.text = "Explore"
        with(dialogBuilder) {
            setView(layoutView, 25, 20, 25, 20)
        }
        dialogFile = dialogBuilder.create()
        dialogFile?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogFile?.show()

        cameraButton.setOnClickListener {
            openCamera()
        }
        explorerButton.setOnClickListener {
            openFilePicker()
        }
    }

    private fun openCamera() {
        // The photo is always written to the same temp.jpg in the app's Pictures folder, so each
        // capture overwrites the last. The result arrives in onActivityResult with request code 0.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val imagesFolder = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File(imagesFolder, "temp.jpg")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val uriFile = FileProvider.getUriForFile(mActivity, "com.solroren.lm.wmsmobile_file", image)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriFile)
        startActivityForResult(intent, 0)
    }

    private fun openFilePicker() {
        // The picker accepts only images, PDF, Word, Excel, PowerPoint and zip. The action is
        // replaced by ACTION_GET_CONTENT further down, and the result arrives with request code 1.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Files.getContentUri("internal"))
        val mimeTypes = arrayOf(
            "image/png", "image/jpg", "image/jpeg",
            "application/pdf",
            "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/zip"
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and newer, the wildcard type together with EXTRA_MIME_TYPES filters the
            // choices; older versions get the types joined with "|".
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        } else {
            var mimeTypesStr = ""
            for (mimeType in mimeTypes) {
                mimeTypesStr += "$mimeType|"
            }
            // Removes the trailing "|" that the loop leaves.
            intent.type = mimeTypesStr.substring(0, mimeTypesStr.length - 1)
        }

        intent.action = Intent.ACTION_GET_CONTENT
        intent.putExtra("return-data", true)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivityForResult(intent, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Routes each result: 0 is a camera capture, 1 is a picked file, and the crop code is the
        // cropper's return.
        when (requestCode) {
            // Camera path: find temp.jpg, compress it, get a bitmap, save it through ImageUtils,
            // then start the cropper. The cropped file comes back under
            // CROP_IMAGE_ACTIVITY_REQUEST_CODE and is uploaded there.
            0 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val imagesFolder = File(mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString())
                    var image = File(imagesFolder, "temp.jpg")
                    val listFile = imagesFolder.listFiles()

                    for (file in listFile) {
                        if (file.name == "temp.jpg") {
                            image = file
                            break
                        }
                    }

                    if (image.exists()) {
                        val path = image.absolutePath
                        var bitmap: Bitmap
                        val fileUri: File

                        val original = File(path)

                        try {
                            fileUri = Compressor(mActivity).compressToFile(original)
                            val imageStream: InputStream?  = activity?.contentResolver?.openInputStream(Uri.fromFile(fileUri))
                            // Above API 23, the bitmap is decoded from the compressed file without
                            // any rotation. On API 23 and below, it is rotated to match the
                            // original file's EXIF orientation.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                ExifInterface(imageStream!!).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
                                bitmap = BitmapFactory.decodeFile(fileUri.absolutePath)
                            } else {
                                bitmap = Compressor(mActivity).compressToBitmap(original)
                                val ei = ExifInterface(path)
                                val orientation: Int = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                                // Only the 90, 180 and 270 degree orientations rotate the bitmap;
                                // any other value keeps it as decoded.
                                when (orientation) {
                                    ExifInterface.ORIENTATION_ROTATE_90 -> {
                                        bitmap = rotateImage(bitmap, 90f)
                                    }
                                    ExifInterface.ORIENTATION_ROTATE_180 -> {
                                        bitmap = rotateImage(bitmap, 180f)
                                    }
                                    ExifInterface.ORIENTATION_ROTATE_270 -> {
                                        bitmap = rotateImage(bitmap, 270f)
                                    }
                                }
                            }
                            val uri = ImageUtils.getImageUri(mActivity, bitmap)
                            val result = CropImage.activity(uri)
                            result.start(mActivity, this)
                            // Returns here because the upload happens after cropping, not in this
                            // step. Any exception along the way is printed and stops the upload.
                            return
                        } catch (e: Exception) {
                            e.printStackTrace()
                            return
                        }
                    } else {
                        showToast("Error while capturing image")
                    }
                }
            }

            // Picked-file path: the content URI is resolved to a file path, its size is checked,
            // and the file is uploaded as is, with the parent set when the upload started in a
            // reply dialog.
            1 -> {
                if (resultCode == Activity.RESULT_OK){
                    if (data != null){
                        val uri = data.data
                        if (uri != null) {
                            val uriString = FilePathUtils.getPath(mActivity, uri)

                            val leaveFile = File(uriString)
                            val size = FileUtils.getFileSizeInMB(leaveFile)

                            // A file over 5 MB is rejected with a toast, and the option dialog
                            // stays open; a file of exactly 5 MB is uploaded.
                            if (size > 5) {
                                showToast("Maksimum file upload is 5 MB")
                            } else {
                                val parentId = if (isReply) parentIdUpload else null
                                presenter.uploadFileDiscussion(File(uriString), projectId, parentId)
                                dialogFile?.dismiss()
                            }
                        }
                    } else {
                        showToast("NO DATA RETURN")
                    }
                }
            }

            // A successful crop uploads the cropped file with the same parent rule. A crop error
            // shows a toast, and any other result code, such as a cancel, does nothing.
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                if (data != null) {
                    val result = CropImage.getActivityResult(data)
                    when {
                        resultCode == Activity.RESULT_OK -> {
                            val resultUri = result.uri.path
                            val parentId = if (isReply) parentIdUpload else null
                            presenter.uploadFileDiscussion(File(resultUri!!), projectId, parentId)
                            dialogFile?.dismiss()
                        }
                        resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> {
                            val error = result.error
                            showToast("Cropped error: $error")
                        }
                    }
                }
            }
        }
    }
    
    /**
     * After a successful upload, the list reloads without changing the page size, so the new
     * attachment appears.
     */
    override fun resolveUploadFileDiscussion(response: UploadFileDiscussionResponse) {
        super.resolveUploadFileDiscussion(response)
        if (response.response_code == 200) getDiscussion("current")
    }

    /**
     * Returns a new bitmap rotated by angle degrees around its origin, with filtering on; the
     * source bitmap is not changed.
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * When the pager makes this page visible and the fragment is already shown, the list reloads
     * from a page size of 50.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if(isVisible && isVisibleToUser) getDiscussion("cleared")
    }

    /**
     * Makes the reply dialog draw behind a transparent status bar. API 19–20 use the translucent
     * flag. API 19 and up lay out full screen. API 21 and up clear the flag and set a transparent
     * color. API 27–28 add the translucent flag again.
     */
    private fun setStatusBar(dialog: AlertDialog) {

        val currentAPIVersion = Build.VERSION.SDK_INT
        if (currentAPIVersion in 19..20) {
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (currentAPIVersion >= 19) {
            dialog.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (currentAPIVersion >= 21) {
            dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog.window?.statusBarColor = Color.TRANSPARENT
        }
        if (currentAPIVersion in 27..28){
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }
}
