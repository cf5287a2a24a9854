/*
 * Runs one conversation screen. It reads the room or thread from the intent extras, asks
 * ChatPresenter for the room detail and a first page, and keeps the rows in messageLists, which
 * chatRoomAdapter shows. Scrolling to either edge pages older or newer rows, and a Realtime
 * Database listener, attached only between onResume and onPause, pulls new messages or marks rows
 * deleted or pinned. The composer sends text with mentions, replies, uploads and submission
 * modules; a long press opens a selection bar. Room settings, members and the list dialogs share
 * dialog fields and are updated by the presenter's resolve callbacks.
 */
package com.solroren.lm.wmsmobile.ui.chat.chatroom

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.hendraanggrian.appcompat.widget.SocialView
import com.jsibbold.zoomage.ZoomageView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Exceptional
import com.solroren.lm.wmsmobile.data.model.Leave
import com.solroren.lm.wmsmobile.data.model.Overtime
import com.solroren.lm.wmsmobile.data.model.Claim
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.data.model_payload.AddGroupMemberPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimListPayload
import com.solroren.lm.wmsmobile.data.model_payload.CreateMessagePayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteAllMessagePayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteFileChatPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteGroupMemberPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteMessagePayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteRoomPayload
import com.solroren.lm.wmsmobile.data.model_payload.ExceptionalListPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetDirectMessagePayload
import com.solroren.lm.wmsmobile.data.model_payload.GetMemberPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetMessagePayload
import com.solroren.lm.wmsmobile.data.model_payload.GetPinnedPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetRoomDetailPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetRoomPayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveListPayload
import com.solroren.lm.wmsmobile.data.model_payload.MessageMedia
import com.solroren.lm.wmsmobile.data.model_payload.MessageModule
import com.solroren.lm.wmsmobile.data.model_payload.MessageModuleDetail
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeListPayload
import com.solroren.lm.wmsmobile.data.model_payload.OvtRequisitionListPayload
import com.solroren.lm.wmsmobile.data.model_payload.ReadLastMessagePayload
import com.solroren.lm.wmsmobile.data.model_payload.SearchMessagePayload
import com.solroren.lm.wmsmobile.data.model_payload.SetFavoriteRoomPayload
import com.solroren.lm.wmsmobile.data.model_payload.SetMemberRolePayload
import com.solroren.lm.wmsmobile.data.model_payload.SetNotificationRoomPayload
import com.solroren.lm.wmsmobile.data.model_payload.SetPinnedMessagePayload
import com.solroren.lm.wmsmobile.data.model_payload.UpdateRoomPayload
import com.solroren.lm.wmsmobile.data.model_payload.UpdateRoomWallpaperPayload
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.BusinessTripListPayload
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.MemberNotInReponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.BitData
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.BusinessTripListResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.AddGroupMemberResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.CreateMessageResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.DataGroupMember
import com.solroren.lm.wmsmobile.data.model_response.chat.DataMessage
import com.solroren.lm.wmsmobile.data.model_response.chat.DataRoom
import com.solroren.lm.wmsmobile.data.model_response.chat.DeleteAllMessageResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.DeleteGroupMemberResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.DeleteMessageResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.DeleteRoomResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.GetDirectMessageResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.GetMemberResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.GetMessageResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.GetRoomDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.GetRoomResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.MentionData
import com.solroren.lm.wmsmobile.data.model_response.chat.SetFavoriteRoomResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.SetMemberRoleResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.SetNotificationRoomResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.SetPinnedMessageResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.UpdateRoomResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.UpdateRoomWallpaperResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.UploadFileResponse
import com.solroren.lm.wmsmobile.data.model_response.claim.ClaimResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ExceptionalResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveResponse
import com.solroren.lm.wmsmobile.data.model_response.overtime.OvertimeResponse
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.DataOvtRequisition
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.OvtRequisitionResponse
import com.solroren.lm.wmsmobile.ui.businesstrip.BusinessTripActivity
import com.solroren.lm.wmsmobile.ui.chat.ChatContract
import com.solroren.lm.wmsmobile.ui.chat.ChatListAdapter
import com.solroren.lm.wmsmobile.ui.chat.ChatMemberAdapter
import com.solroren.lm.wmsmobile.ui.chat.ChatModuleAdapter
import com.solroren.lm.wmsmobile.ui.chat.ChatPinnedAdapter
import com.solroren.lm.wmsmobile.ui.chat.ChatPresenter
import com.solroren.lm.wmsmobile.ui.chat.chatfiles.ChatFilesActivity
import com.solroren.lm.wmsmobile.ui.claim.ClaimActivity
import com.solroren.lm.wmsmobile.ui.exceptional.ExceptionalActivity
import com.solroren.lm.wmsmobile.ui.leave.LeaveActivity
import com.solroren.lm.wmsmobile.ui.overtime.OvertimeActivity
import com.solroren.lm.wmsmobile.ui.overtimerequisition.OvtRequisitionActivity
import com.solroren.lm.wmsmobile.ui.requestdetail.SubmissionDetailActivity
import com.solroren.lm.wmsmobile.ui.task.TaskDetailActivity
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.FileUtils
import com.solroren.lm.wmsmobile.utilities.FilePathUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale

/**
 * The conversation of one room, or of one thread when is_thread is set. Messages are listed
 * newest first in a reversed list, so the newest sits at the bottom and older pages are appended
 * at the end. New messages arrive through the Realtime Database entry chat/<room_id> that every
 * send, delete and pin writes, and are then fetched with message/list.
 */
@SuppressLint("SetTextI18n", "InflateParams")
class ChatRoomActivity : AppCompatActivity(), ChatContract.View {

    companion object {
        /**
         * Request codes for startActivityForResult. onActivityResult switches on them, and 100 to
         * 102 also tell uploadPicked and resolveUploadFileRoom which upload this is.
         */
        const val CHAT_ATTACHMENT = 100
        const val CHAT_ROOM_PHOTO = 101
        const val CHAT_WALLPAPER = 102
        const val CHAT_FILES = 120
        const val CHAT_SUBMISSION = 130
        /**
         * Page size of every message request. A page shorter than this is taken to mean the end in
         * that direction was reached.
         */
        private const val PAGE = 20
        /**
         * Size ceiling in megabytes checked by uploadPicked before any upload starts.
         */
        private const val MAX_UPLOAD_MB = 5
    }

    private val presenter = ChatPresenter(this)
    private val chatRoomAdapter = ChatRoomAdapter()
    /**
     * The one list behind the adapter: index 0 holds the newest message. In a thread the parent
     * row, marked is_self "thread", is kept as the last entry.
     */
    private val messageLists = ArrayList<DataMessage>()

    // Extras
    private var roomId = ""
    /**
     * These fields start from the extras and, except roomId, are replaced by resolveGetRoomDetail
     * once the detail arrives; roomAccId is replaced only while it is still 0 in a personal room.
     */
    private var roomType = ""
    private var roomTitle = ""
    private var roomPhoto = ""
    private var roomDesc = ""
    private var roomFav = false
    /**
     * Defaults to true when the extra is absent.
     */
    private var roomNotif = true
    /**
     * The other person's account in a PERSONAL room. 0 means not yet known, and
     * listenStatusFirebase does nothing until it is set.
     */
    private var roomAccId = 0
    private var roomWallpaper: String? = null
    /**
     * One-shot: the first full page load scrolls to this message and then clears it.
     */
    private var lastReadMessageId: String? = null
    private var sharedText: String? = null
    /**
     * In a thread this is the parent message's id; with is_direct it is the message a direct load
     * centres on and the fallback scroll target.
     */
    private var targetMessageId: String? = null
    /**
     * Message that a direct load should scroll to, set just before each getDirectToMessage call
     * from a tap.
     */
    private var directTargetId: String? = null
    private var isThread = false
    private var isDirect = false

    private var dataRoom: DataRoom? = null
    /**
     * The user's role from the room detail. "ADMIN" unlocks editing, member options and adding
     * members.
     */
    private var myStatus = ""
    /**
     * Thread parent row, appended after the replies so it sits at the oldest end of the list.
     */
    private var threadParent: DataMessage? = null

    // Paging state
    private var loadingBefore = false
    private var hasMoreBefore = true
    private var loadingAfter = false
    private var hasMoreAfter = false

    // Composer state
    private var replyTo: DataMessage? = null
    /**
     * Row chosen by long press or checkbox. While it is set, the back key clears the selection
     * instead of leaving.
     */
    private var selected: DataMessage? = null
    /**
     * Uploaded file waiting to be sent. At most one of pendingDocument and pendingMedia is set,
     * because resolveUploadFileChat clears the other kind and clearAttachment clears both.
     */
    private var pendingDocument: MessageMedia? = null
    private var pendingMedia: MessageMedia? = null
    /**
     * Which picker started the latest upload; resolveUploadFileRoom reads it to tell a wallpaper
     * from a room photo.
     */
    private var uploadTarget = CHAT_ATTACHMENT
    private val mentions = ArrayList<MentionData>()
    /**
     * Members from the room detail or the member list. The mention popup is built from them, and
     * the add-member list leaves them out.
     */
    private val roomMembers = ArrayList<DataGroupMember>()
    private var mentionAdapter: ChatMemberAdapter? = null

    // Dialogs
    private var dialogAvi: AlertDialog? = null
    private var dialogList: AlertDialog? = null
    private var dialogDetail: AlertDialog? = null
    private var dialogRooms: AlertDialog? = null
    private var dialogEdit: AlertDialog? = null
    private var viewList: View? = null
    private var viewDetail: View? = null
    private var viewEdit: View? = null
    /**
     * Mode of the open list dialog. Answers that arrive after the mode changed are dropped by
     * checking it.
     */
    private var listMode = ""
    private var pinnedAdapter: ChatPinnedAdapter? = null
    private var moduleAdapter: ChatModuleAdapter? = null
    private var memberAdapter: ChatMemberAdapter? = null
    private var roomsAdapter: ChatListAdapter? = null
    /**
     * Account ids ticked in the add-member list; it is also handed to ChatMemberAdapter when that
     * list is built.
     */
    private val addMemberIds = ArrayList<Int>()
    /**
     * Submission type of the selected tab. showSubmissions drops answers for any other type.
     */
    private var submissionType = "LEAVE"
    /**
     * Photo url the edit dialog saves. It starts as the current photo and is replaced when a new
     * photo finishes uploading.
     */
    private var editPhotoUrl = ""

    // Firebase
    private var chatQuery: Query? = null
    private var chatListener: ValueEventListener? = null
    /**
     * Last value seen under the room's node. Null means nothing seen since the last resume, so the
     * next value is only recorded, not acted on.
     */
    private var currSnapshot: HashMap<String, *>? = null
    private var statusRef: DatabaseReference? = null
    private var statusListener: ValueEventListener? = null

    /********************* Override fun *********************/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_room)
        // Extras are read first, because the header, the composer and the requests below depend on
        // roomId, isThread and sharedText.
        readExtras()
        initHeader()
        initRecyclerView()
        initComposer()

        // The detail request and the message request are both started here, one after the other,
        // without waiting for each other.
        getRoomDetail()
        when {
            // A thread fetches its parent row and its newest page. A direct open loads the page
            // around targetMessageId, and resolveGetDirectToMessage scrolls to it.
            isThread && targetMessageId != null -> {
                presenter.getMessageDetail(SetPinnedMessagePayload(targetMessageId!!, roomId))
                getMessages("thread")
            }
            isDirect && targetMessageId != null -> presenter.getDirectToMessage(GetDirectMessagePayload(targetMessageId!!, roomId), "direct")
            // A notification opens the room at the newest message.
            else -> getMessages("current")
        }
    }

    override fun onResume() {
        super.onResume()
        // Attached on every resume and removed on every pause, so a paused screen receives no
        // Realtime Database callbacks.
        listenChatFirebase()
        listenStatusFirebase()
    }

    override fun onPause() {
        super.onPause()
        chatListener?.let { chatQuery?.removeEventListener(it) }
        statusListener?.let { statusRef?.removeEventListener(it) }
        // Reset so that the first snapshot after the next resume is taken as the baseline and not
        // as a new message.
        currSnapshot = null
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    override fun onBackPressed() {
        // Back first ends an open selection; only the next press leaves the screen.
        if (selected != null) {
            clearSelection()
        } else {
            super.onBackPressed()
        }
    }

    private fun readExtras() {
        // Without extras every field keeps its default, including an empty roomId, which makes
        // getRoomDetail and listenChatFirebase return early.
        intent.extras?.let {
            roomId = it.getString("chat_id") ?: ""
            roomType = it.getString("chat_type") ?: ""
            roomTitle = it.getString("chat_title") ?: ""
            roomPhoto = it.getString("chat_photo") ?: ""
            roomDesc = it.getString("chat_desc") ?: ""
            roomFav = it.getBoolean("chat_fav", false)
            roomNotif = it.getBoolean("chat_notif", true)
            roomAccId = it.getInt("chat_acc_id", 0)
            roomWallpaper = it.getString("chat_wallpaper")
            lastReadMessageId = it.getString("last_read_message_id")
            sharedText = it.getString("shared_text")
            targetMessageId = it.getString("chat_message_id")
            isThread = it.getBoolean("is_thread", false)
            isDirect = it.getBoolean("is_direct", false)
        }
    }

    /**
     * Both id helpers turn an empty stored value into 0 and pass any other value to toInt.
     */
    private fun cusId(): Int {
        val cusId = PrefsHelperB.cusId
        return if (cusId != "") cusId.toInt() else 0
    }

    private fun myAccountId(): Int {
        val accountId = PrefsHelperB.accountId
        return if (accountId != "") accountId.toInt() else 0
    }

    /********************* Header *********************/
    private fun initHeader() {
        findViewById<LinearLayout>(R.id.iv_back_chat_room).setOnClickListener { onBackPressed() }
        // The room detail opens only in a room; in a thread the header tap does nothing.
        findViewById<LinearLayout>(R.id.chat_room_header).setOnClickListener { if (!isThread) showRoomDetail() }
        findViewById<LinearLayout>(R.id.chat_room_search_btn).setOnClickListener { showList("search") }
        // In a thread this button asks to unfollow it, and resolveUnfollowThread closes the
        // screen; in a room it opens the detail dialog, like the header.
        findViewById<LinearLayout>(R.id.chat_room_more_btn).setOnClickListener {
            if (isThread) confirm(getString(R.string.chat_unfollow_thread_confirm)) {
                presenter.unfollowThread(SetPinnedMessagePayload(targetMessageId ?: "", roomId))
            } else showRoomDetail()
        }
        findViewById<ImageView>(R.id.chat_room_more_ic).setBackgroundResource(if (isThread) R.drawable.ic_close_white else R.drawable.ic_more_feature)
        showHeader()
    }

    private fun showHeader() {
        findViewById<TextView>(R.id.chat_room_title).text = if (isThread) getString(R.string.chat_thread_title) else roomTitle
        findViewById<TextView>(R.id.chat_room_no_image_text).text = roomTitle.take(1).uppercase(Locale.getDefault())
        val subtitle = findViewById<TextView>(R.id.chat_room_subtitle)
        // Group and project rooms show a member count, from the detail once loaded, else from
        // roomMembers. Personal rooms keep the current text, which the status listener sets to
        // online or offline.
        subtitle.text = when {
            isThread -> roomTitle
            roomType == "GROUP" || roomType == "PROJECT" -> "${dataRoom?.member_total ?: roomMembers.size} ${getString(R.string.chat_members)}"
            else -> subtitle.text
        }
        loadCircle(roomPhoto, findViewById(R.id.chat_room_image), findViewById(R.id.chat_room_no_image))
        val wallpaper = findViewById<ImageView>(R.id.chat_room_wallpaper)
        // The wallpaper from the extras shows until the detail provides one; an empty value hides
        // the view.
        if (!roomWallpaper.isNullOrEmpty()) {
            wallpaper.visibility = View.VISIBLE
            Glide.with(this).load(roomWallpaper).apply(RequestOptions().centerCrop().dontAnimate()).into(wallpaper)
        } else {
            wallpaper.visibility = View.GONE
        }
    }

    /**
     * Used by the header, the detail dialog and the edit dialog. A url shows the round image and
     * hides the initial view; no url does the opposite. A null image view, e.g. before the edit
     * dialog exists, makes it return at once.
     */
    private fun loadCircle(url: String?, image: ImageView?, noImage: View?) {
        if (image == null) return
        if (!url.isNullOrEmpty()) {
            image.visibility = View.VISIBLE
            noImage?.visibility = View.GONE
            Glide.with(this).load(url)
                .apply(RequestOptions().circleCrop().dontAnimate().priority(Priority.HIGH))
                .into(image)
        } else {
            image.visibility = View.GONE
            noImage?.visibility = View.VISIBLE
        }
    }

    /********************* Messages *********************/
    private fun initRecyclerView() {
        chatRoomAdapter.setOnItemClickListener(object : ChatRoomAdapter.OnItemClickListener {
            // A checkbox tap selects the row through select, which also flags it and switches the
            // adapter into selection mode.
            override fun onClickCheckBox(cb: CheckBox, item: DataMessage, position: Int) {
                select(item, position)
            }

            override fun onClickDocument(view: View, item: DataMessage, position: Int) {
                openUrl(item.document?.url)
            }

            override fun onClickItem(view: View, item: DataMessage, position: Int) {
                // A plain tap on any row ends the selection.
                clearSelection()
            }

            override fun onClickLink(view: View, item: DataMessage, position: Int) {
                openUrl(item.link?.firstOrNull())
            }

            override fun onClickMedia(view: View, item: DataMessage, position: Int) {
                // Pictures with is_gdrive 0 open in the zoom dialog; others open their url outside
                // the app through openUrl.
                if (item.media?.is_gdrive == 0) showImage(item.media?.url ?: "") else openUrl(item.media?.url)
            }

            override fun onClickMention(view: SocialView, url: String, position: Int) {
                showToast("@$url")
            }

            override fun onClickReply(view: View, item: DataMessage, position: Int) {
                // A reply row scrolls to the quoted message when it is loaded. Otherwise the page
                // around it is fetched, and resolveGetDirectToMessage scrolls to directTargetId.
                val referId = item.refer_id ?: return
                directTargetId = referId
                if (!jumpTo(referId)) presenter.getDirectToMessage(GetDirectMessagePayload(referId, roomId), "direct")
            }

            override fun onClickShow(view: View, item: DataMessage, position: Int) {
                clearSelection()
            }

            override fun onClickSubmission(view: View, item: DataMessage, position: Int) {
                item.modules?.firstOrNull()?.let { goToSubmission(it) }
            }

            override fun onClickTask(view: View, item: DataMessage, position: Int) {
                item.modules?.firstOrNull()?.let { goToTask(it) }
            }

            override fun onClickThread(view: View, item: DataMessage, position: Int) {
                openThread(item)
            }

            override fun onClickUrl(view: SocialView, url: String, position: Int) {
                openUrl(url)
            }
        })
        chatRoomAdapter.setOnLongClickListener(object : ChatRoomAdapter.OnItemLongClickListener {
            override fun onLongClickItem(cb: CheckBox, item: DataMessage, position: Int) {
                // Deleted rows and the thread's parent row cannot be selected, so the adapter's
                // selection mode is switched off again.
                if (item.status == "DELETED" || item.is_self == "thread") {
                    chatRoomAdapter.selectionMode(false, null)
                    return
                }
                // Remembers the row and shows the selection bar in place of the composer.
                selected = item
                showSelectionBar()
            }
        })

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // Reversed: index 0 (the newest message) sits at the bottom, older pages grow upwards.
        layoutManager.reverseLayout = true
        findViewById<RecyclerView>(R.id.chat_room_rv).apply {
            this.layoutManager = layoutManager
            adapter = chatRoomAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // The top of the list holds the oldest rows, the bottom the newest.
                    if (!recyclerView.canScrollVertically(-1) && hasMoreBefore && !loadingBefore) getMessages("before")
                    if (!recyclerView.canScrollVertically(1) && hasMoreAfter && !loadingAfter) getMessages("after")
                }
            })
        }
        // The adapter is given the same list object. Later code changes messageLists in place and
        // then calls setList or an adapter update method to redraw.
        chatRoomAdapter.setList(messageLists)
    }

    /**
     * "current" and "thread" load the newest page, "before" the page older than the oldest row
     * shown, "after" the messages newer than the newest row shown.
     */
    private fun getMessages(type: String) {
        // Thread requests carry the parent's id; room requests send null.
        val parentId = if (isThread) targetMessageId else null
        // The thread parent row is left out when picking the paging anchors, so it never serves as
        // the oldest or newest message.
        val plain = messageLists.filter { it.is_self != "thread" }
        when (type) {
            "before" -> {
                // With nothing loaded there is no anchor, so no older page is asked for.
                val oldest = plain.lastOrNull()?.id ?: return
                loadingBefore = true
                showLoadBefore(true)
                presenter.getMessageBefore(GetMessagePayload(cusId(), PAGE, oldest, roomId, "before", parentId), type)
            }
            "after" -> {
                // With no newest row, e.g. when a database event arrives in an empty room, the
                // request turns into a fresh first page instead.
                val newest = plain.firstOrNull()?.id
                if (newest == null) {
                    getMessages(if (isThread) "thread" else "current")
                    return
                }
                loadingAfter = true
                presenter.getMessageAfter(GetMessagePayload(cusId(), PAGE, newest, roomId, "after", parentId), type)
            }
            "thread" -> presenter.getMessageThread(GetMessagePayload(cusId(), PAGE, "", roomId, "", parentId), type)
            else -> presenter.getMessage(GetMessagePayload(cusId(), PAGE, "", roomId, "", parentId), type)
        }
    }

    private fun showLoadBefore(show: Boolean) {
        findViewById<RelativeLayout>(R.id.chat_room_load_before).visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun replaceMessages(data: List<DataMessage>) {
        // Full replace, then the thread parent goes back at the end. The empty view shows only
        // when even the parent is missing.
        messageLists.clear()
        messageLists.addAll(data)
        threadParent?.let { messageLists.add(it) }
        chatRoomAdapter.setList(messageLists)
        findViewById<LinearLayout>(R.id.chat_room_no_data).visibility =
            if (messageLists.isEmpty()) View.VISIBLE else View.GONE
    }

    /** Adds a newer message at the bottom unless it is shown already. */
    private fun addNewest(message: DataMessage) {
        // An id already listed is replaced in place. This keeps the same message from being listed
        // twice when both the send answer and a later page deliver it.
        val index = messageLists.indexOfFirst { it.id == message.id }
        if (index >= 0) {
            messageLists[index] = message
            chatRoomAdapter.setList(messageLists)
            return
        }
        // New rows go to index 0, the newest end, and the list scrolls there.
        messageLists.add(0, message)
        chatRoomAdapter.updateLastList(message)
        findViewById<LinearLayout>(R.id.chat_room_no_data).visibility = View.GONE
        findViewById<RecyclerView>(R.id.chat_room_rv).scrollToPosition(0)
    }

    private fun readLast() {
        // Reports the newest real message as read, skipping the thread parent; nothing is sent
        // when the list holds none.
        val newest = messageLists.firstOrNull { it.is_self != "thread" } ?: return
        presenter.readLastMessage(ReadLastMessagePayload(roomId, newest.id))
    }

    private fun jumpTo(messageId: String): Boolean {
        // Matches id or message_id. Returns false when the message is not loaded, so callers fall
        // back to fetching the page around it.
        val index = messageLists.indexOfFirst { it.id == messageId || it.message_id == messageId }
        if (index < 0) return false
        findViewById<RecyclerView>(R.id.chat_room_rv).scrollToPosition(index)
        return true
    }

    private fun openThread(item: DataMessage) {
        clearSelection()
        // A thread opens as a new instance of this activity with is_thread set; the parent's id
        // becomes its chat_message_id.
        val intent = Intent(this, ChatRoomActivity::class.java)
        intent.putExtra("chat_id", roomId)
        intent.putExtra("chat_type", roomType)
        intent.putExtra("chat_title", roomTitle)
        intent.putExtra("chat_photo", roomPhoto)
        intent.putExtra("chat_message_id", item.id)
        intent.putExtra("is_thread", true)
        // chat_acc_id is passed only when known; otherwise the thread screen reads 0.
        if (roomAccId != 0) intent.putExtra("chat_acc_id", roomAccId)
        startActivity(intent)
    }

    /********************* Realtime Database *********************/
    private fun listenChatFirebase() {
        // Without a room id there is no node to listen to.
        if (roomId == "") return
        // Uses the Firebase app named "secondary"; getInstance throws if no app of that name was
        // initialised. orderByKey().limitToLast(1) keeps only the newest child, so each snapshot
        // is a map with one entry.
        chatQuery = FirebaseDatabase.getInstance(FirebaseApp.getInstance("secondary"))
            .getReference("chat/$roomId")
            .orderByKey().limitToLast(1)
        val listener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val value = dataSnapshot.value
                // An empty node counts as seen, so the first entry written later is handled as
                // new.
                if (value == null) {
                    currSnapshot = HashMap<String, Any>()
                    return
                }
                @Suppress("UNCHECKED_CAST")
                val snapData = value as HashMap<String, *>
                // The first snapshot is what was there before this screen opened.
                if (currSnapshot == null) {
                    currSnapshot = snapData
                } else if (currSnapshot != snapData) {
                    // Reached only when the newest entry differs from the one last seen, compared
                    // as maps; an equal snapshot does nothing.
                    currSnapshot = snapData
                    try {
                        // The single entry's value is turned into a JSONObject. Any parse or cast
                        // error is written to the error log through PrefsHelperB, and nothing else
                        // happens.
                        onChatEvent(JSONArray(snapData.values).getJSONObject(0))
                    } catch (e: Exception) {
                        PrefsHelperB.setErrorLogs("Error: $e / Firebase chat/$roomId")
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        chatListener = listener
        chatQuery?.addValueEventListener(listener)
    }

    private fun onChatEvent(data: JSONObject) {
        val id = data.optString("id")
        val parentId = data.optString("parent_id", "")
        // In a thread, events for the parent or its replies belong here. In a room only top-level
        // messages do: parent_id empty or the text "null".
        val inThisList = if (isThread) parentId == targetMessageId || id == targetMessageId
        else parentId == "" || parentId == "null"
        // Checked in order: a deletion marks the row; a change to a loaded row copies its pin
        // flag; a new message for this list fetches the newer page.
        when {
            data.optString("status") == "DELETED" -> {
                messageLists.find { it.id == id }?.status = "DELETED"
                chatRoomAdapter.updateDeleted(id)
            }
            messageLists.any { it.id == id } -> {
                val message = messageLists.find { it.id == id }
                // Any pinned value other than "Y" is stored as "N".
                message?.pinned = if (data.optString("pinned") == "Y") "Y" else "N"
                chatRoomAdapter.setList(messageLists)
            }
            inThisList -> getMessages("after")
            // A reply in a thread of this room changes its parent's count.
            !isThread && messageLists.any { it.id == parentId } -> getMessages("current")
        }
    }

    private fun listenStatusFirebase() {
        // Only personal rooms with a known other account listen for online status, and never in a
        // thread.
        if (roomType != "PERSONAL" || roomAccId == 0 || isThread) return
        // An earlier status listener is removed first, because this also runs again from
        // resolveGetRoomDetail.
        statusListener?.let { statusRef?.removeEventListener(it) }
        statusRef = FirebaseDatabase.getInstance(FirebaseApp.getInstance("secondary")).getReference("status/$roomAccId")
        val listener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Values that are not maps are ignored. Status "online" shows the online text;
                // anything else shows offline.
                val value = dataSnapshot.value as? Map<*, *> ?: return
                findViewById<TextView>(R.id.chat_room_subtitle).text =
                    if (value["status"] == "online") getString(R.string.chat_online) else getString(R.string.chat_offline)
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        statusListener = listener
        statusRef?.addValueEventListener(listener)
    }

    /********************* Composer *********************/
    private fun initComposer() {
        val messageEt = findViewById<EditText>(R.id.chat_room_message_et)
        // Text shared into the app is only placed in the field; the user still has to send it.
        sharedText?.let { messageEt.setText(it) }
        findViewById<LinearLayout>(R.id.chat_room_send_btn).setOnClickListener { sendMessage() }
        findViewById<LinearLayout>(R.id.chat_room_attach_btn).setOnClickListener { showAttachMenu() }
        findViewById<LinearLayout>(R.id.chat_room_reply_close).setOnClickListener { setReply(null) }
        findViewById<LinearLayout>(R.id.chat_room_attachment_close).setOnClickListener { removeAttachment() }

        // The mention popup is filled by resolveGetRoomDetail with every member except the user.
        mentionAdapter = ChatMemberAdapter(null)
        findViewById<RecyclerView>(R.id.chat_room_mention_rv).apply {
            layoutManager = LinearLayoutManager(this@ChatRoomActivity)
            adapter = mentionAdapter
        }
        mentionAdapter?.setOnItemClickListener(object : ChatMemberAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: TaskMember, position: Int) {
                insertMention(item)
            }
        })
        messageEt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Recomputed on every edit at the cursor. The popup stays hidden until the room
                // members have loaded.
                val query = mentionQuery(s?.toString() ?: "", messageEt.selectionStart)
                if (query != null && roomMembers.isNotEmpty()) {
                    mentionAdapter?.getFilter(query)
                    findViewById<RecyclerView>(R.id.chat_room_mention_rv).visibility = View.VISIBLE
                } else {
                    findViewById<RecyclerView>(R.id.chat_room_mention_rv).visibility = View.GONE
                }
            }
        })
    }

    /** The word being typed after an "@", or null when the cursor is not in one. */
    private fun mentionQuery(text: String, cursor: Int): String? {
        // Looks back from the cursor to the last '@'. For "hi @an" with the cursor at the end it
        // returns "an". "a@b" gives null because the '@' does not start a word, and a space or
        // newline after the '@' also gives null.
        if (cursor <= 0 || cursor > text.length) return null
        val start = text.lastIndexOf('@', cursor - 1)
        if (start < 0) return null
        val word = text.substring(start + 1, cursor)
        if (word.contains(' ') || word.contains('\n')) return null
        if (start > 0 && !text[start - 1].isWhitespace()) return null
        return word.lowercase(Locale.getDefault())
    }

    private fun insertMention(member: TaskMember) {
        val messageEt = findViewById<EditText>(R.id.chat_room_message_et)
        val text = messageEt.text.toString()
        val cursor = messageEt.selectionStart
        // Same search as mentionQuery, so the '@' found is the one being typed.
        val start = text.lastIndexOf('@', cursor - 1)
        if (start < 0) return
        // Spaces are removed so the tag stays one word; buildMessage later looks for the same
        // spaceless form.
        val name = member.memberName.replace(" ", "")
        val newText = text.substring(0, start) + "@$name " + text.substring(cursor)
        messageEt.setText(newText)
        // The cursor goes after "@", the name and the trailing space. For '@' at index 3 and name
        // "Abc" it lands at 3 + 3 + 2 = 8.
        messageEt.setSelection(start + name.length + 2)
        // Each account is kept once, however often it is mentioned.
        if (mentions.none { it.account_id == member.memberId }) mentions.add(MentionData(member.memberId, member.memberName))
        findViewById<RecyclerView>(R.id.chat_room_mention_rv).visibility = View.GONE
    }

    private fun setReply(message: DataMessage?) {
        replyTo = message
        val wrapper = findViewById<LinearLayout>(R.id.chat_room_reply_bar)
        if (message == null) {
            wrapper.visibility = View.GONE
            return
        }
        wrapper.visibility = View.VISIBLE
        findViewById<TextView>(R.id.chat_room_reply_name).text = message.name
        findViewById<TextView>(R.id.chat_room_reply_text).text = previewText(message)
    }

    /**
     * Plain text of the message with mentions applied, used for the reply bar and for copying.
     * When it is empty, the attachment decides: the photo label, the file name, the first module
     * title or the first link.
     */
    private fun previewText(message: DataMessage): String {
        var text = android.text.Html.fromHtml(message.message ?: "").toString().trim()
        message.mention_data?.forEach { text = it.shownIn(text) }
        if (text.isNotEmpty()) return text
        return when {
            message.media != null -> getString(R.string.chat_photo)
            message.document != null -> message.document?.file_name ?: ""
            !message.modules.isNullOrEmpty() -> message.modules?.get(0)?.title ?: ""
            else -> message.link?.firstOrNull() ?: ""
        }
    }

    /**
     * Turns the typed text into the message body: HTML paragraphs, "@Name" of each picked member
     * stored as "@<account_id>" (rows put the name back from mention_data).
     */
    private fun buildMessage(text: String): Pair<String, List<Int>> {
        // The text is HTML-escaped first, so typed characters stay literal inside the paragraph.
        // With a picked member "Abc Def" of id 12, "hi @AbcDef" becomes "<p>hi @12</p>" with ids
        // [12].
        var body = TextUtils.htmlEncode(text)
        val ids = ArrayList<Int>()
        mentions.forEach {
            val tag = "@${it.name.replace(" ", "")}"
            // A member who was picked but whose tag was later deleted from the text is not sent as
            // a mention.
            if (body.contains(tag)) {
                body = body.replace(tag, "@${it.account_id}")
                ids.add(it.account_id)
            }
        }
        // Line breaks become <br> inside a single paragraph.
        return Pair("<p>${body.replace("\n", "<br>")}</p>", ids)
    }

    private fun linksOf(text: String): List<String> {
        return Regex("""(https?://\S+|www\.\S+)""").findAll(text).map { it.value }.toList()
    }

    private fun sendMessage() {
        val messageEt = findViewById<EditText>(R.id.chat_room_message_et)
        val text = messageEt.text.toString().trim()
        // A message needs text or a pending attachment.
        if (text.isEmpty() && pendingDocument == null && pendingMedia == null) {
            showToast(getString(R.string.chat_empty_message))
            return
        }
        // An attachment-only message is sent with an empty body and no mentions.
        val (body, mentionIds) = if (text.isEmpty()) Pair("", emptyList()) else buildMessage(text)
        val links = linksOf(text)
        // The parent id is filled only in a thread and the reply id only when a reply is set; an
        // empty link or mention list is sent as null.
        val payload = CreateMessagePayload(
            cusId(),
            "",
            body,
            if (isThread) targetMessageId ?: "" else "",
            replyTo?.id ?: "",
            roomId,
            pendingDocument,
            pendingMedia,
            if (links.isEmpty()) null else links,
            null,
            null,
            if (mentionIds.isEmpty()) null else mentionIds
        )
        presenter.createMessage(payload, dataRoom, false)
        // The composer, mentions, reply and attachment are reset without waiting for the answer.
        messageEt.setText("")
        mentions.clear()
        setReply(null)
        clearAttachment()
    }

    private fun sendModule(module: MessageModule) {
        // A module message carries no text, only the module, and goes to this room or to the open
        // thread.
        val payload = CreateMessagePayload(
            cusId(), "", "", if (isThread) targetMessageId ?: "" else "", "", roomId,
            null, null, null, listOf(module), null, null
        )
        presenter.createMessage(payload, dataRoom, true)
    }

    private fun forwardTo(room: DataRoom, message: DataMessage) {
        // The forwarded message's id and this room's id are sent to the chosen room.
        // resolveCreateMessage sees another room_id and only shows a toast.
        val payload = CreateMessagePayload(
            cusId(), message.id ?: "", "", "", "", room.id,
            null, null, null, null, roomId, null
        )
        presenter.createMessage(payload, room, true)
    }

    /********************* Attachments *********************/
    private fun showAttachMenu() {
        val sheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.dialog_chat_attach, null)
        view.findViewById<LinearLayout>(R.id.chat_attach_image).setOnClickListener {
            sheet.dismiss()
            openFilePicker(CHAT_ATTACHMENT, true)
        }
        view.findViewById<LinearLayout>(R.id.chat_attach_document).setOnClickListener {
            sheet.dismiss()
            openFilePicker(CHAT_ATTACHMENT, false)
        }
        view.findViewById<LinearLayout>(R.id.chat_attach_submission).setOnClickListener {
            sheet.dismiss()
            showList("submission")
        }
        sheet.setContentView(view)
        sheet.show()
    }

    private fun openFilePicker(requestCode: Int, image: Boolean) {
        // Opens the system document picker. Images are limited to PNG and JPEG; documents to PDF,
        // Office and zip types, through EXTRA_MIME_TYPES.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT, MediaStore.Files.getContentUri("internal"))
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        val mimeTypes = if (image) arrayOf("image/png", "image/jpg", "image/jpeg") else arrayOf(
            "application/pdf",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/zip"
        )
        // The broad type lets EXTRA_MIME_TYPES narrow the choice.
        intent.type = if (image) "image/*" else "application/octet-stream"
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        startActivityForResult(intent, requestCode)
    }

    private fun uploadPicked(data: Intent?, requestCode: Int) {
        val uri = data?.data
        if (uri == null) {
            showToast("Data is null, please try again")
            return
        }
        // The content uri has to resolve to a file path; a uri without one is rejected with the
        // same toast as a missing uri.
        val path = FilePathUtils.getPath(this, uri)
        if (path == null) {
            showToast("Data is null, please try again")
            return
        }
        val file = File(path)
        // A file measuring more than MAX_UPLOAD_MB is refused before any upload starts.
        if (FileUtils.getFileSizeInMB(file) > MAX_UPLOAD_MB) {
            showToast("Maksimum file upload is 5 MB")
            return
        }
        // Remembered so that resolveUploadFileRoom knows whether a wallpaper or a room photo
        // finished.
        uploadTarget = requestCode
        // Attachments use the chat upload for this room; the room photo and the wallpaper use the
        // room upload.
        if (requestCode == CHAT_ATTACHMENT) presenter.uploadFileChat(file, roomId)
        else presenter.uploadFileRoom(file)
    }

    private fun removeAttachment() {
        // The pending attachment is deleted on the server by file name and cleared locally; with
        // none pending nothing happens.
        val media = pendingDocument ?: pendingMedia ?: return
        presenter.deleteFileChat(DeleteFileChatPayload(media.file_name, roomId, PrefsHelperB.token))
        clearAttachment()
    }

    private fun clearAttachment() {
        // Local only. sendMessage uses it too, so the file that was just sent stays on the server.
        pendingDocument = null
        pendingMedia = null
        findViewById<LinearLayout>(R.id.chat_room_attachment_bar).visibility = View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Cancelled pickers are ignored.
            CHAT_ATTACHMENT, CHAT_ROOM_PHOTO, CHAT_WALLPAPER -> if (resultCode == Activity.RESULT_OK) uploadPicked(data, requestCode)
            CHAT_FILES -> if (resultCode == Activity.RESULT_OK && data != null) {
                val messageId = data.getStringExtra("message_id") ?: return
                // A file from a thread opens that thread. A file in the room scrolls to its
                // message, fetching the page around it when it is not loaded.
                val parentId = data.getStringExtra("parent_id") ?: ""
                dialogDetail?.dismiss()
                if (parentId != "") {
                    // When the parent row is not loaded, a thread screen is started from its id
                    // alone, and the return leaves onActivityResult, so openThread is not called.
                    openThread(messageLists.find { it.id == parentId } ?: return run {
                        startActivity(Intent(this, ChatRoomActivity::class.java).apply {
                            putExtra("chat_id", roomId)
                            putExtra("chat_title", roomTitle)
                            putExtra("chat_message_id", parentId)
                            putExtra("is_thread", true)
                        })
                    })
                } else if (!jumpTo(messageId)) {
                    directTargetId = messageId
                    presenter.getDirectToMessage(GetDirectMessagePayload(messageId, roomId), "direct")
                }
            }
            // The submission screens opened with IS_CHAT hand back the chosen item.
            CHAT_SUBMISSION -> submissionResult(resultCode, data)?.let { sendModule(it) }
        }
    }

    /********************* Selection *********************/
    private fun select(item: DataMessage, position: Int) {
        // Deleted rows cannot be selected.
        if (item.status == "DELETED") return
        selected = item
        chatRoomAdapter.selectionMode(true, position)
        // Only the chosen row is flagged selected.
        messageLists.forEach { it.selected = it.id == item.id }
        showSelectionBar()
    }

    private fun showSelectionBar() {
        // Called on each new selection; the listeners are set again so they capture the current
        // item.
        val item = selected ?: return
        findViewById<LinearLayout>(R.id.chat_room_select_bar).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.chat_room_composer).visibility = View.GONE
        // Delete is offered only for the user's own messages; thread only in a room.
        findViewById<TextView>(R.id.chat_room_select_delete).visibility = if (item.is_self == "self") View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.chat_room_select_thread).visibility = if (isThread) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.chat_room_select_pin).text =
            getString(if (item.pinned == "Y") R.string.chat_unpin else R.string.chat_pin)

        findViewById<TextView>(R.id.chat_room_select_reply).setOnClickListener {
            setReply(item)
            clearSelection()
        }
        findViewById<TextView>(R.id.chat_room_select_copy).setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("message", previewText(item)))
            showToast(getString(R.string.chat_copied))
            clearSelection()
        }
        findViewById<TextView>(R.id.chat_room_select_pin).setOnClickListener {
            presenter.setPinnedMessage(SetPinnedMessagePayload(item.id ?: "", roomId))
            clearSelection()
        }
        findViewById<TextView>(R.id.chat_room_select_forward).setOnClickListener {
            showForward(item)
            clearSelection()
        }
        findViewById<TextView>(R.id.chat_room_select_thread).setOnClickListener { openThread(item) }
        // The selection ends at once, while the delete itself waits for the confirmation.
        findViewById<TextView>(R.id.chat_room_select_delete).setOnClickListener {
            confirm(getString(R.string.chat_delete_message_confirm)) {
                presenter.deleteMessage(DeleteMessagePayload(item.id ?: "", roomId), dataRoom)
            }
            clearSelection()
        }
        findViewById<LinearLayout>(R.id.chat_room_select_close).setOnClickListener { clearSelection() }
    }

    private fun clearSelection() {
        selected = null
        messageLists.forEach {
            // Both flags are cleared on every row before the adapter leaves selection mode.
            it.select_mode = false
            it.selected = false
        }
        chatRoomAdapter.selectionMode(false, null)
        findViewById<LinearLayout>(R.id.chat_room_select_bar).visibility = View.GONE
        findViewById<LinearLayout>(R.id.chat_room_composer).visibility = View.VISIBLE
    }

    /********************* Navigation *********************/
    private fun openUrl(url: String?) {
        if (url.isNullOrEmpty()) return
        try {
            val link = if (url.indexOf("http://", ignoreCase = true) != 0 && url.indexOf("https://", ignoreCase = true) != 0) "http://$url" else url
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (e: Exception) {
            showToast(e.toString())
        }
    }

    private fun goToTask(module: MessageModule) {
        // Only TASK modules open a task, and only when the id is positive.
        if (module.module_name != "TASK") return
        if (module.module_id > 0) {
            val i = Intent(this, TaskDetailActivity::class.java)
            i.putExtra("taskId", module.module_id)
            i.putExtra("projectCusId", cusId())
            i.putExtra("commentId", 0)
            startActivity(i)
        } else {
            showToast("Module ID is empty")
        }
    }

    private fun goToSubmission(module: MessageModule) {
        // Cash advance and monthly approval only show a toast. Other names open the generic detail
        // screen, with a type label when typeName knows the name.
        when (module.module_name) {
            "TASK" -> goToTask(module)
            "CASH_ADVANCE" -> showToast("You can open Cash Advance on website app.portal.example!")
            "MONTHLY_APPROVAL" -> showToast("You can open Monthly Approval on website app.portal.example!")
            else -> {
                val intent = Intent(this, SubmissionDetailActivity::class.java)
                intent.putExtra("id", module.module_id.toString())
                typeName(module.module_name)?.let { intent.putExtra("type", it) }
                startActivity(intent)
                overridePendingTransition(0, 0)
            }
        }
    }

    /**
     * Maps a module name to its label; an unknown name gives null, so no type extra is sent.
     */
    private fun typeName(moduleName: String): String? = when (moduleName) {
        "BUSINESS_TRIP" -> getString(R.string.business_trip)
        "CLAIM" -> getString(R.string.claim)
        "EXCEPTIONAL" -> getString(R.string.timesheet)
        "LEAVE" -> getString(R.string.leave)
        "OVERTIME" -> getString(R.string.overtime)
        "OVERTIME_REQ" -> getString(R.string.overtime_requisition)
        else -> null
    }

    private fun showImage(url: String) {
        // Full-screen zoom dialog. The loader hides when Glide finishes and the fallback image
        // shows on failure; returning false lets Glide still handle the result as usual.
        val builder = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault)
        val view = layoutInflater.inflate(R.layout.dialog_chat_image, null)
        view.findViewById<LinearLayout>(R.id.detail_chat_image).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.moreBtn).visibility = View.GONE
        builder.setView(view)
        val dialog = builder.create()
        view.findViewById<LinearLayout>(R.id.iv_back).setOnClickListener { dialog.dismiss() }
        Glide.with(this).load(url)
            .apply(RequestOptions().dontAnimate().priority(Priority.HIGH))
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    view.findViewById<View>(R.id.loadImageAttachment).visibility = View.GONE
                    view.findViewById<ImageView>(R.id.noImageAttachment).visibility = View.VISIBLE
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    view.findViewById<View>(R.id.loadImageAttachment).visibility = View.GONE
                    return false
                }
            })
            .into(view.findViewById<ZoomageView>(R.id.imageZoom))
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.show()
    }

    /**
     * The action runs only on Yes; No just closes the dialog.
     */
    private fun confirm(message: String, onYes: () -> Unit) {
        AlertDialog.Builder(this, R.style.ActionThemeDialog)
            .setMessage(message)
            .setPositiveButton(R.string.chat_yes) { _, _ -> onYes() }
            .setNegativeButton(R.string.chat_no, null)
            .show()
    }

    /********************* Room detail *********************/
    private fun getRoomDetail() {
        if (roomId == "") return
        // The other account id is sent when known, otherwise null.
        presenter.getRoomDetail(GetRoomDetailPayload(if (roomAccId != 0) roomAccId else null, roomId))
    }

    private fun showRoomDetail() {
        val builder = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault)
        val view = layoutInflater.inflate(R.layout.dialog_chat_room_detail, null)
        // Kept so bindRoomDetail can refresh this dialog when later answers arrive.
        viewDetail = view
        builder.setView(view)
        dialogDetail = builder.create()
        dialogDetail?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogDetail?.show()
        // Filled now with the current values, and again when detail, favourite or notification
        // answers come back.
        bindRoomDetail()

        view.findViewById<LinearLayout>(R.id.iv_back_room_detail).setOnClickListener { dialogDetail?.dismiss() }
        // The switch sends the opposite of the stored value. The stored value changes only when
        // the server answers, and bindRoomDetail then sets the switch to match.
        view.findViewById<SwitchCompat>(R.id.room_detail_favorite).setOnClickListener {
            presenter.setFavoriteRoom(SetFavoriteRoomPayload(!roomFav, roomId))
        }
        view.findViewById<SwitchCompat>(R.id.room_detail_notification).setOnClickListener {
            presenter.setNotificationRoom(SetNotificationRoomPayload(!roomNotif, roomId))
        }
        view.findViewById<LinearLayout>(R.id.room_detail_files).setOnClickListener {
            val intent = Intent(this, ChatFilesActivity::class.java)
            intent.putExtra("room_id", roomId)
            startActivityForResult(intent, CHAT_FILES)
            overridePendingTransition(0, 0)
        }
        view.findViewById<LinearLayout>(R.id.room_detail_pinned).setOnClickListener { showList("pinned") }
        view.findViewById<LinearLayout>(R.id.room_detail_submission).setOnClickListener { showList("module") }
        view.findViewById<LinearLayout>(R.id.room_detail_members).setOnClickListener { showList("member") }
        view.findViewById<LinearLayout>(R.id.room_detail_edit).setOnClickListener { showEditRoom() }
        view.findViewById<LinearLayout>(R.id.room_detail_wallpaper).setOnClickListener { openFilePicker(CHAT_WALLPAPER, true) }
        view.findViewById<LinearLayout>(R.id.room_detail_clear).setOnClickListener {
            confirm(getString(R.string.chat_delete_all_confirm)) {
                presenter.deleteAllMessage(DeleteAllMessagePayload(roomId))
            }
        }
        view.findViewById<LinearLayout>(R.id.room_detail_leave).setOnClickListener {
            confirm(getString(R.string.chat_leave_confirm)) {
                // Leaving removes the user's own account id; resolveDeleteGroupMember then closes
                // the screen.
                presenter.deleteGroupMember(DeleteGroupMemberPayload(listOf(myAccountId()), roomId))
            }
        }
        view.findViewById<LinearLayout>(R.id.room_detail_delete).setOnClickListener {
            confirm(getString(R.string.chat_delete_room_confirm)) {
                presenter.deleteRoom(DeleteRoomPayload(roomId))
            }
        }
    }

    private fun bindRoomDetail() {
        val view = viewDetail ?: return
        // Members show for group and project rooms; edit only for a group admin; leave only in
        // groups; delete outside groups or for an admin.
        val group = roomType == "GROUP"
        val admin = myStatus == "ADMIN"
        view.findViewById<TextView>(R.id.room_detail_title).text = roomTitle
        view.findViewById<TextView>(R.id.room_detail_desc).text = roomDesc
        view.findViewById<TextView>(R.id.room_detail_no_image_text).text = roomTitle.take(1).uppercase(Locale.getDefault())
        loadCircle(roomPhoto, view.findViewById(R.id.room_detail_image), view.findViewById(R.id.room_detail_no_image))
        view.findViewById<SwitchCompat>(R.id.room_detail_favorite).isChecked = roomFav
        view.findViewById<SwitchCompat>(R.id.room_detail_notification).isChecked = roomNotif
        dataRoom?.let {
            view.findViewById<TextView>(R.id.room_detail_files_total).text = it.file_total.toString()
            view.findViewById<TextView>(R.id.room_detail_pinned_total).text = it.pin_total.toString()
            view.findViewById<TextView>(R.id.room_detail_submission_total).text = it.submission_total.toString()
            view.findViewById<TextView>(R.id.room_detail_members_total).text = it.member_total.toString()
        }
        view.findViewById<LinearLayout>(R.id.room_detail_members).visibility = if (group || roomType == "PROJECT") View.VISIBLE else View.GONE
        view.findViewById<LinearLayout>(R.id.room_detail_edit).visibility = if (group && admin) View.VISIBLE else View.GONE
        view.findViewById<LinearLayout>(R.id.room_detail_leave).visibility = if (group) View.VISIBLE else View.GONE
        view.findViewById<LinearLayout>(R.id.room_detail_delete).visibility = if (!group || admin) View.VISIBLE else View.GONE
    }

    private fun showEditRoom() {
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_chat_group_detail, null)
        viewEdit = view
        editPhotoUrl = roomPhoto
        builder.setView(view, 30, 20, 30, 20)
        dialogEdit = builder.create()
        dialogEdit?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogEdit?.show()
        view.findViewById<EditText>(R.id.et_group_title).setText(roomTitle)
        view.findViewById<EditText>(R.id.et_group_desc).setText(roomDesc)
        loadCircle(roomPhoto, view.findViewById(R.id.et_group_photo), view.findViewById(R.id.et_group_photo_no_image))
        view.findViewById<LinearLayout>(R.id.et_group_photo_wrapper).setOnClickListener { openFilePicker(CHAT_ROOM_PHOTO, true) }
        view.findViewById<TextView>(R.id.relative_no).setOnClickListener { dialogEdit?.dismiss() }
        view.findViewById<TextView>(R.id.relative_add).setOnClickListener {
            val title = view.findViewById<EditText>(R.id.et_group_title).text.toString().trim()
            val desc = view.findViewById<EditText>(R.id.et_group_desc).text.toString().trim()
            // Only the title is checked; the description may be empty.
            if (title.isEmpty()) {
                showToast("Please enter title and description group.")
                return@setOnClickListener
            }
            // editPhotoUrl is the old photo unless a new one was uploaded from this dialog. On
            // success resolveUpdateRoom closes the dialog and reloads the detail.
            presenter.updateRoom(
                UpdateRoomPayload(cusId(), desc, roomId, editPhotoUrl, dataRoom?.opposite_id ?: "", title, roomType, "detail"),
                view
            )
        }
    }

    /********************* List dialogs *********************/
    /**
     * One dialog shape for the room's pinned messages, search results, members, submissions and
     * the submission picker; mode tells them apart.
     */
    private fun showList(mode: String) {
        // Set first, so late answers for the previous mode are ignored.
        listMode = mode
        val builder = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault)
        val view = layoutInflater.inflate(R.layout.dialog_chat_room_list, null)
        viewList = view
        builder.setView(view)
        dialogList = builder.create()
        dialogList?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The keyboard starts hidden, and the dialog resizes when it appears.
        dialogList?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        dialogList?.show()

        view.findViewById<LinearLayout>(R.id.iv_back_room_list).setOnClickListener { dialogList?.dismiss() }
        val title = view.findViewById<TextView>(R.id.room_list_title)
        val searchWrapper = view.findViewById<LinearLayout>(R.id.room_list_search_wrapper)
        val searchEt = view.findViewById<TextInputEditText>(R.id.room_list_search_et)
        val action = view.findViewById<Button>(R.id.room_list_action)
        val tabs = view.findViewById<TabLayout>(R.id.room_list_tabs)
        val rv = view.findViewById<RecyclerView>(R.id.room_list_rv)
        rv.layoutManager = LinearLayoutManager(this)
        // Search box, action button and tabs start hidden; each mode below shows what it needs.
        searchWrapper.visibility = View.GONE
        action.visibility = View.GONE
        tabs.visibility = View.GONE

        when (mode) {
            "pinned", "search" -> {
                pinnedAdapter = ChatPinnedAdapter()
                pinnedAdapter?.setOnItemClickListener(pinnedListener)
                rv.adapter = pinnedAdapter
                if (mode == "pinned") {
                    title.text = getString(R.string.chat_pinned_messages)
                    presenter.getPinned(GetPinnedPayload(cusId(), 50, 0, "", roomId, null), view)
                } else {
                    title.text = getString(R.string.chat_search_messages)
                    searchWrapper.visibility = View.VISIBLE
                    setListLoading(false)
                    searchEt.requestFocus()
                    // Search runs on the keyboard's action key. A blank query does nothing, and
                    // returning true consumes the action either way.
                    searchEt.setOnEditorActionListener { _, _, _ ->
                        val query = searchEt.text.toString().trim()
                        if (query.isNotEmpty()) {
                            setListLoading(true)
                            presenter.searchMessage(SearchMessagePayload(50, 0, roomId, query), view)
                        }
                        true
                    }
                }
            }
            "module" -> {
                title.text = getString(R.string.chat_submissions)
                moduleAdapter = ChatModuleAdapter()
                moduleAdapter?.setOnItemClickListener(object : ChatModuleAdapter.OnItemClickListener {
                    override fun onClickTask(view: View, item: MessageModule, position: Int) = goToTask(item)
                    override fun onClickSubmission(view: View, item: MessageModule, position: Int) = goToSubmission(item)
                    override fun onClickShow(view: View, item: MessageModule, position: Int) {
                        dialogList?.dismiss()
                        dialogDetail?.dismiss()
                        // A module without a message id only closes the dialogs.
                        val messageId = item.message_id ?: return
                        directTargetId = messageId
                        if (!jumpTo(messageId)) presenter.getDirectToMessage(GetDirectMessagePayload(messageId, roomId), "direct")
                    }
                })
                rv.adapter = moduleAdapter
                presenter.getModule(GetPinnedPayload(cusId(), 50, 0, "", roomId, null), view)
            }
            "submission" -> {
                title.text = getString(R.string.chat_send_submission)
                moduleAdapter = ChatModuleAdapter()
                moduleAdapter?.setOnItemClickListener(object : ChatModuleAdapter.OnItemClickListener {
                    override fun onClickSubmission(view: View, item: MessageModule, position: Int) {
                        dialogList?.dismiss()
                        sendModule(item)
                    }
                })
                rv.adapter = moduleAdapter
                action.visibility = View.VISIBLE
                action.text = getString(R.string.chat_see_all)
                action.setOnClickListener { openSubmissionScreen() }
                tabs.visibility = View.VISIBLE
                // One tab per type, tagged with its code. The first tab added is selected before
                // the listener exists, so it fires no callback, and the first list is requested
                // directly below.
                SUBMISSION_TYPES.forEach { tabs.addTab(tabs.newTab().setText(typeName(it)).setTag(it)) }
                tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab) {
                        submissionType = tab.tag as String
                        getSubmissions()
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab) {}
                    override fun onTabReselected(tab: TabLayout.Tab) {}
                })
                submissionType = SUBMISSION_TYPES[0]
                getSubmissions()
            }
            "member" -> {
                title.text = getString(R.string.chat_members)
                memberAdapter = ChatMemberAdapter(null)
                memberAdapter?.setOnItemClickListener(object : ChatMemberAdapter.OnItemClickListener {
                    override fun onClickItem(view: View, item: TaskMember, position: Int) = showMemberOptions(item)
                })
                rv.adapter = memberAdapter
                // Only a group admin gets the add-member button.
                if (myStatus == "ADMIN" && roomType == "GROUP") {
                    action.visibility = View.VISIBLE
                    action.text = getString(R.string.chat_add_member)
                    action.setOnClickListener { showList("add_member") }
                }
                presenter.getGroupMember(GetMemberPayload(roomId), view)
            }
            "add_member" -> {
                title.text = getString(R.string.chat_add_member)
                // The tick list starts empty for each opening.
                addMemberIds.clear()
                memberAdapter = ChatMemberAdapter(addMemberIds)
                memberAdapter?.setOnItemClickListener(object : ChatMemberAdapter.OnItemClickListener {
                    override fun onClickCheckBox(view: View, item: TaskMember, position: Int) {
                        // Ticking toggles the id, and the button shows the count, so two ticks
                        // give "<select label> (2)".
                        if (addMemberIds.contains(item.memberId)) addMemberIds.remove(item.memberId) else addMemberIds.add(item.memberId)
                        action.text = "${getString(R.string.select)} (${addMemberIds.size})"
                    }
                })
                rv.adapter = memberAdapter
                searchWrapper.visibility = View.VISIBLE
                searchEt.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {}
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        memberAdapter?.getFilter(s.toString())
                    }
                })
                action.visibility = View.VISIBLE
                action.text = getString(R.string.select)
                action.setOnClickListener {
                    if (addMemberIds.isEmpty()) showToast("Please select member to add.")
                    else presenter.addGroupMember(AddGroupMemberPayload(ArrayList(addMemberIds), roomId, "MEMBER"))
                }
                // The employees come back in resolveGetListEmployee, which leaves out current
                // members.
                presenter.getListEmployee(false, emptyList(), emptyList())
            }
        }
    }

    private val pinnedListener = object : ChatPinnedAdapter.OnItemClickListener {
        // A row tap and its show button both go to the message.
        override fun onClickItem(view: View, item: DataMessage, position: Int) = show(item)
        override fun onClickShow(view: View, item: DataMessage, position: Int) = show(item)
        override fun onClickMedia(view: View, item: DataMessage, position: Int) {
            if (item.media?.is_gdrive == 0) showImage(item.media?.url ?: "") else openUrl(item.media?.url)
        }

        override fun onClickLink(view: View, item: DataMessage, position: Int) = openUrl(item.link?.firstOrNull())
        override fun onClickDocument(view: View, item: DataMessage, position: Int) = openUrl(item.document?.url)
        override fun onClickUrl(view: SocialView, url: String, position: Int) = openUrl(url)
        override fun onClickTask(view: View, item: DataMessage, position: Int) {
            item.modules?.firstOrNull()?.let { goToTask(it) }
        }

        override fun onClickSubmission(view: View, item: DataMessage, position: Int) {
            item.modules?.firstOrNull()?.let { goToSubmission(it) }
        }

        private fun show(item: DataMessage) {
            dialogList?.dismiss()
            dialogDetail?.dismiss()
            val parentId = item.parent_id ?: ""
            // In a room, a pinned reply opens its thread, using a copy of the reply with the
            // parent's id when the parent is not loaded. Otherwise the message is scrolled to, or
            // the page around it is fetched.
            if (parentId != "" && !isThread) {
                openThread(messageLists.find { it.id == parentId } ?: item.copy(id = parentId))
            } else if (!jumpTo(item.id ?: "")) {
                directTargetId = item.id
                presenter.getDirectToMessage(GetDirectMessagePayload(item.id ?: "", roomId), "direct")
            }
        }
    }

    private fun setListLoading(loading: Boolean) {
        viewList?.findViewById<RelativeLayout>(R.id.room_list_load)?.visibility = if (loading) View.VISIBLE else View.GONE
    }

    private fun setListEmpty(empty: Boolean) {
        viewList?.findViewById<LinearLayout>(R.id.room_list_no_data)?.visibility = if (empty) View.VISIBLE else View.GONE
    }

    private fun showMemberOptions(member: TaskMember) {
        // Options are offered only to a group admin and never for the user's own row.
        if (myStatus != "ADMIN" || roomType != "GROUP" || member.memberId == myAccountId()) return
        val admin = member.memberType == "ADMIN"
        val options = arrayOf(
            getString(if (admin) R.string.chat_remove_admin else R.string.chat_make_admin),
            getString(R.string.chat_remove_member)
        )
        // The first option switches the member between ADMIN and MEMBER; the second removes the
        // member after a confirmation.
        AlertDialog.Builder(this, R.style.ActionThemeDialog)
            .setTitle(member.memberName)
            .setItems(options) { _, which ->
                if (which == 0) presenter.setMemberRole(SetMemberRolePayload(listOf(member.memberId), roomId, if (admin) "MEMBER" else "ADMIN"))
                else confirm(getString(R.string.chat_remove_member_confirm)) {
                    presenter.deleteGroupMember(DeleteGroupMemberPayload(listOf(member.memberId), roomId))
                }
            }
            .show()
    }

    private fun showForward(message: DataMessage) {
        val builder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val view = layoutInflater.inflate(R.layout.dialog_chat_list_rooms, null)
        builder.setView(view)
        dialogRooms = builder.create()
        dialogRooms?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogRooms?.show()
        view.findViewById<TextView>(R.id.chat_rooms_title).text = getString(R.string.chat_forward_to)
        // The room list adapter is reused here; resolveGetRoom fills it without the current room.
        roomsAdapter = ChatListAdapter()
        roomsAdapter?.setOnItemClickListener(object : ChatListAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: DataRoom, position: Int) {
                dialogRooms?.dismiss()
                forwardTo(item, message)
            }
        })
        view.findViewById<RecyclerView>(R.id.rooms_chat_rv).apply {
            layoutManager = LinearLayoutManager(this@ChatRoomActivity)
            adapter = roomsAdapter
        }
        view.findViewById<LinearLayout>(R.id.iv_back_rooms).setOnClickListener { dialogRooms?.dismiss() }
        view.findViewById<LinearLayout>(R.id.chat_rooms_search_btn).setOnClickListener {
            val wrapper = view.findViewById<LinearLayout>(R.id.chat_rooms_search_wrapper)
            wrapper.visibility = if (wrapper.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        view.findViewById<TextInputEditText>(R.id.chat_rooms_search_et).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                roomsAdapter?.getFilter(s.toString())
            }
        })
        // The dialog view is passed along so resolveGetRoom can hide its loader.
        presenter.getRoom(GetRoomPayload(cusId()), view)
    }

    /********************* Submissions *********************/
    private val SUBMISSION_TYPES = listOf("LEAVE", "OVERTIME", "OVERTIME_REQ", "EXCEPTIONAL", "BUSINESS_TRIP", "CLAIM")
    /**
     * The same five status codes go with every submission list request below.
     */
    private val ALL_STATUS = listOf("0", "1", "2", "3", "4")

    /**
     * Asks for 20 items of the selected type, sorted DESC by a date field. The type is passed with
     * the request and comes back to showSubmissions, which compares it with the current tab.
     */
    private fun getSubmissions() {
        setListLoading(true)
        val token = PrefsHelperB.token
        val cusId = PrefsHelperB.cusId
        when (submissionType) {
            "LEAVE" -> presenter.getDataLeave(LeaveListPayload(token, cusId, ALL_STATUS, 20, 0, "DESC", "leave_created", null), submissionType)
            "OVERTIME" -> presenter.getDataOvertime(OvertimeListPayload(token, cusId, ALL_STATUS, 20, 0, "DESC", "created_at", null), submissionType)
            "OVERTIME_REQ" -> presenter.getDataOvertimeReq(OvtRequisitionListPayload(token, cusId(), null, mutableListOf(0, 1, 2, 3, 4), 20, 0, "created_at", "DESC", 0), submissionType)
            "EXCEPTIONAL" -> presenter.getDataExceptional(ExceptionalListPayload(token, cusId, ALL_STATUS, "20", 0, "DESC", "exc_date", null), submissionType)
            "BUSINESS_TRIP" -> presenter.getDataBusinessTrip(BusinessTripListPayload(cusId(), null, ALL_STATUS, false, 20, "DESC", 0, "submit_date", token), submissionType)
            "CLAIM" -> presenter.getDataClaim(ClaimListPayload(cusId, null, ALL_STATUS.toMutableList(), 20, "DESC", 0, "created_at", token, false), submissionType)
        }
    }

    private fun showSubmissions(modules: List<MessageModule>, type: String) {
        // Answers for a tab that is no longer selected, or arriving after the dialog changed mode,
        // are dropped.
        if (type != submissionType || listMode != "submission") return
        setListLoading(false)
        setListEmpty(modules.isEmpty())
        moduleAdapter?.setList(modules)
    }

    /**
     * Builds a module with the current user as its author.
     */
    private fun module(id: Int, name: String, title: String, created: String?, detail: MessageModuleDetail?) =
        MessageModule(id, name, title, created, myAccountId(), null, null, PrefsHelperB.userFullname, null, detail)

    /**
     * amount fills two positions of MessageModuleDetail.
     */
    private fun detail(status: Int?, date: String? = null, start: String? = null, end: String? = null, type: String? = null,
                       amount: Double? = null, travel: String? = null, currency: String? = null) =
        MessageModuleDetail(null, null, start, status, null, date, type, null, end, amount, travel, null, currency, amount, null, null)

    private fun openSubmissionScreen() {
        // Any type without a case of its own opens the claim screen.
        val target = when (submissionType) {
            "LEAVE" -> LeaveActivity::class.java
            "OVERTIME" -> OvertimeActivity::class.java
            "OVERTIME_REQ" -> OvtRequisitionActivity::class.java
            "EXCEPTIONAL" -> ExceptionalActivity::class.java
            "BUSINESS_TRIP" -> BusinessTripActivity::class.java
            else -> ClaimActivity::class.java
        }
        dialogList?.dismiss()
        val intent = Intent(this, target)
        intent.putExtra("IS_APPROVAL", false)
        intent.putExtra("IS_CHAT", true)
        startActivityForResult(intent, CHAT_SUBMISSION)
    }

    /**
     * The submission screens answer with their own result code and the chosen item: 201
     * exceptional, 202 leave, 203 overtime, 204 overtime requisition, 205 claim, 206 business trip.
     */
    @Suppress("DEPRECATION")
    private fun submissionResult(resultCode: Int, data: Intent?): MessageModule? {
        // Missing extras or an unknown result code give null, so nothing is sent.
        val extras = data?.extras ?: return null
        return when (resultCode) {
            201 -> (extras.getParcelable<Exceptional>("exceptional"))?.let {
                // Ids that are not numbers become 0.
                module(it.excId?.toIntOrNull() ?: 0, "EXCEPTIONAL", it.type ?: "", it.createdAt, detail(it.excStatusApproval, date = it.date, type = it.type))
            }
            202 -> (extras.getSerializable("leave") as? Leave)?.let {
                module(it.leaveId.toIntOrNull() ?: 0, "LEAVE", it.leaveType, it.dateSubmit, detail(it.leaveStatus, start = it.leaveStartDate, end = it.leaveEndDate, type = it.leaveType))
            }
            203 -> (extras.getSerializable("overtime") as? Overtime)?.let {
                module(it.id.toIntOrNull() ?: 0, "OVERTIME", getString(R.string.overtime), it.createdAt, detail(it.approvalStatus.toIntOrNull(), date = it.date))
            }
            204 -> (extras.getSerializable("ovt_req") as? DataOvtRequisition)?.let {
                module(it.id, "OVERTIME_REQ", getString(R.string.overtime_requisition), it.created_at, detail(it.approval_status, date = it.overtime_date))
            }
            205 -> (extras.getSerializable("claim") as? Claim)?.let {
                module(it.id.toIntOrNull() ?: 0, "CLAIM", it.claimCode, it.date, detail(it.approvalStatus, amount = it.totalAmountIDR))
            }
            206 -> (extras.getSerializable("business_trip") as? BitData)?.let {
                module(it.id, "BUSINESS_TRIP", it.code, it.submit_date, detail(it.bit_status, travel = it.bit_start))
            }
            else -> null
        }
    }

    /**
     * Each list callback maps its items into modules and hands them to showSubmissions with the
     * type of the request.
     */
    override fun resolveGetDataLeave(data: LeaveResponse, type: String) {
        showSubmissions(data.data.map {
            module(it.leaveId, "LEAVE", it.leaveType, it.leaveCreated, detail(it.leaveStatus, start = it.leaveStartTime, end = it.leaveEndTime, type = it.leaveType))
        }, type)
    }

    override fun resolveGetDataOvertime(data: OvertimeResponse, type: String) {
        showSubmissions(data.data.map {
            module(it.otId, "OVERTIME", getString(R.string.overtime), it.createdAt, detail(it.otStatus, date = it.otDate))
        }, type)
    }

    override fun resolveGetDataOvertimeReq(data: OvtRequisitionResponse, type: String) {
        showSubmissions(data.data.map {
            module(it.id, "OVERTIME_REQ", getString(R.string.overtime_requisition), it.created_at, detail(it.approval_status, date = it.overtime_date))
        }, type)
    }

    override fun resolveGetDataExceptional(data: ExceptionalResponse, type: String) {
        showSubmissions(data.datas.map {
            module(it.excId, "EXCEPTIONAL", it.excTypeName, it.excDate, detail(it.excApprovalStatus, date = it.excDate, type = it.excTypeName))
        }, type)
    }

    override fun resolveGetDataBusinessTrip(data: BusinessTripListResponse, type: String) {
        showSubmissions(data.data.map {
            module(it.id, "BUSINESS_TRIP", it.code, it.submit_date, detail(it.bit_status, travel = it.bit_start))
        }, type)
    }

    override fun resolveGetDataClaim(data: ClaimResponse, type: String) {
        showSubmissions(data.data.map {
            // claimValue is parsed through its text; a value that is not a number gives a null
            // amount.
            module(it.id, "CLAIM", it.claimCode, it.createdAt, detail(it.approvalStatus, amount = it.claimValue.toString().toDoubleOrNull()))
        }, type)
    }

    /********************* Response fun *********************/
    override fun resolveGetRoomDetail(response: GetRoomDetailResponse) {
        // A failed answer shows its message and code and leaves all room state as it was.
        if (response.response_code != 200) {
            showToast("msg: ${response.message}, code: ${response.response_code}")
            return
        }
        val room = response.data
        dataRoom = room
        roomType = room.type
        roomTitle = room.title
        roomPhoto = room.image_url
        roomDesc = room.description
        roomFav = room.is_favorite
        roomNotif = room.allow_notification
        // The old wallpaper stays when the detail has no mobile one.
        roomWallpaper = room.wallpaper_url?.Mobile ?: roomWallpaper
        myStatus = room.my_status
        // The other account is taken from the detail only when the extras did not give it.
        if (roomAccId == 0 && room.type == "PERSONAL") roomAccId = room.account_id
        roomMembers.clear()
        room.member_list?.forEach {
            // Detail members become DataGroupMember rows, with blanks for the fields the detail
            // lacks.
            roomMembers.add(DataGroupMember(it.AccountID, 0, "", "", "", it.image_url, "", it.LastReadMessageID, it.name, "", "", roomId, it.Status))
        }
        // The user is left out of the mention popup.
        mentionAdapter?.setList(roomMembers.filter { it.account_id != myAccountId() }.map { toTaskMember(it, false) }, null)
        showHeader()
        bindRoomDetail()
        // Run again because roomType and roomAccId may have just become known.
        listenStatusFirebase()
    }

    /**
     * isOwner marks admins, and the checkable flag goes into isMore.
     */
    private fun toTaskMember(member: DataGroupMember, checkable: Boolean) =
        TaskMember(member.account_id, member.name, member.position, member.image_url, member.status, isSelected = false, isOwner = member.status == "ADMIN", isMore = checkable)

    override fun resolveGetMessage(response: GetMessageResponse, type: String) {
        if (response.response_code == 200) {
            // A page of 20 or more keeps older paging on; 13 rows, say, turn it off. hasMoreAfter
            // is false because this page is the newest.
            replaceMessages(response.data)
            hasMoreBefore = response.data.size >= PAGE
            hasMoreAfter = false
            // Scrolls to the last read message only on the first load, then forgets it.
            lastReadMessageId?.let { jumpTo(it) }
            lastReadMessageId = null
            readLast()
        } else {
            showToast("msg: ${response.message}, code: ${response.response_code}")
        }
    }

    override fun resolveGetMessageThread(response: GetMessageResponse, type: String) {
        // Thread pages use the same handling; replaceMessages puts the parent row back at the end.
        resolveGetMessage(response, type)
    }

    override fun resolveGetMessageBefore(response: GetMessageResponse, type: String) {
        // The flag and the loader are cleared even on failure, so the next scroll can retry.
        loadingBefore = false
        showLoadBefore(false)
        if (response.response_code != 200) return
        hasMoreBefore = response.data.size >= PAGE
        // Older rows go to the end, before the thread's parent row.
        val parent = threadParent
        if (parent != null) messageLists.remove(parent)
        // Rows already present are skipped.
        response.data.filter { m -> messageLists.none { it.id == m.id } }.forEach { messageLists.add(it) }
        if (parent != null) messageLists.add(parent)
        chatRoomAdapter.setList(messageLists)
    }

    override fun resolveGetMessageAfter(response: GetMessageResponse, type: String) {
        loadingAfter = false
        if (response.response_code != 200) return
        hasMoreAfter = response.data.size >= PAGE
        // The answer is newest first, so the oldest is added first.
        response.data.reversed().forEach { addNewest(it) }
        // The newest message is reported as read after the new rows are in.
        readLast()
    }

    override fun resolveGetDirectToMessage(response: GetDirectMessageResponse, type: String) {
        if (response.response_code != 200) {
            showToast("msg: ${response.message}, code: ${response.response_code}")
            return
        }
        replaceMessages(response.data)
        // A page around a message may have more rows on both sides, so both edges can page.
        hasMoreBefore = true
        hasMoreAfter = true
        // directTargetId from a tap wins; otherwise the message from the intent is used.
        val target = directTargetId ?: targetMessageId
        val index = response.data.indexOfFirst { it.id == target }
        if (index >= 0) {
            findViewById<RecyclerView>(R.id.chat_room_rv).scrollToPosition(index)
            chatRoomAdapter.selectionMode(false, null)
        } else response.data.firstOrNull()?.let { jumpTo(it.id ?: "") }
    }

    override fun resolveGetMessageDetail(response: SetPinnedMessageResponse) {
        if (response.response_code != 200) return
        val parent = response.data
        // Marked so selection, paging anchors and readLast skip it.
        parent.is_self = "thread"
        // A previous parent row is removed first, so only one is listed.
        threadParent?.let { messageLists.remove(it) }
        threadParent = parent
        messageLists.add(parent)
        chatRoomAdapter.setList(messageLists)
    }

    override fun resolveReadLastMessage(response: GetMessageResponse) {}

    override fun resolveCreateMessage(response: CreateMessageResponse) {
        if (response.response_code == 200) {
            // RESULT_OK is set for whichever screen started this one.
            setResult(Activity.RESULT_OK)
            // A forwarded message lives in another room and is not listed here.
            if (response.data.room_id == roomId) {
                // Marked is_self "self" so the row counts as the user's own, which for example
                // offers delete in the selection bar.
                addNewest(response.data.copy(is_self = "self"))
                readLast()
            } else {
                showToast(getString(R.string.chat_forwarded))
            }
        } else {
            showToast("msg: ${response.message}, code: ${response.response_code}")
        }
    }

    override fun resolveDeleteMessage(response: DeleteMessageResponse) {
        if (response.response_code == 200) {
            setResult(Activity.RESULT_OK)
            // The row is marked deleted by the id the server returns.
            messageLists.find { it.id == response.data.id }?.status = "DELETED"
            chatRoomAdapter.updateDeleted(response.data.id)
        } else showToast("msg: ${response.message}, code: ${response.response_code}")
    }

    override fun resolveDeleteAllMessage(response: DeleteAllMessageResponse) {
        if (response.response_code == 200) {
            setResult(Activity.RESULT_OK)
            dialogDetail?.dismiss()
            // The list is emptied at once, then the detail is reloaded for the new counts.
            replaceMessages(emptyList())
            getRoomDetail()
        } else showToast("msg: ${response.message}, code: ${response.response_code}")
    }

    override fun resolveSetPinnedMessage(response: SetPinnedMessageResponse) {
        if (response.response_code == 200) {
            val message = messageLists.find { it.id == response.data.id }
            // The pin flag is copied from the answer, and the detail is reloaded for the pin
            // count.
            message?.pinned = response.data.pinned
            chatRoomAdapter.setList(messageLists)
            getRoomDetail()
        }
        // The server message is shown whatever the result.
        showToast(response.message)
    }

    override fun resolveUnfollowThread(response: SetPinnedMessageResponse) {
        if (response.response_code == 200) {
            setResult(Activity.RESULT_OK)
            finish()
        } else showToast("msg: ${response.message}, code: ${response.response_code}")
    }

    override fun resolveSetFavoriteRoom(response: SetFavoriteRoomResponse) {
        if (response.response_code == 200) roomFav = response.data.favorite
        else showToast("msg: ${response.message}, code: ${response.response_code}")
        // Runs on failure too, which puts the switch back to the stored value.
        bindRoomDetail()
    }

    override fun resolveSetNotificationRoom(response: SetNotificationRoomResponse) {
        // The flag is flipped locally, not read from the answer.
        if (response.response_code == 200) roomNotif = !roomNotif
        else showToast("msg: ${response.message}, code: ${response.response_code}")
        bindRoomDetail()
    }

    override fun resolveUpdateRoom(response: UpdateRoomResponse, viewDialog: View?) {
        if (response.response_code == 200) {
            dialogEdit?.dismiss()
            getRoomDetail()
        } else showToast("msg: ${response.message}, code: ${response.response_code}")
    }

    override fun resolveUpdateRoomWallpaper(response: UpdateRoomWallpaperResponse) {
        if (response.response_code == 200) {
            roomWallpaper = response.data
            showHeader()
        } else showToast("msg: ${response.message}, code: ${response.response_code}")
    }

    override fun resolveUploadFileChat(response: UploadFileResponse) {
        if (response.response_code != 200) {
            showToast(response.message)
            return
        }
        val media = MessageMedia(response.extension, response.file_name, response.url, response.size, null, null, 0)
        // The extension decides: png, jpg or jpeg become media, anything else a document, and the
        // other kind is cleared.
        val image = response.extension.lowercase(Locale.getDefault()) in listOf("png", "jpg", "jpeg")
        if (image) {
            pendingMedia = media
            pendingDocument = null
        } else {
            pendingDocument = media
            pendingMedia = null
        }
        findViewById<LinearLayout>(R.id.chat_room_attachment_bar).visibility = View.VISIBLE
        findViewById<TextView>(R.id.chat_room_attachment_name).text = response.file_name
    }

    override fun resolveUploadFileRoom(response: UploadFileResponse) {
        if (response.response_code != 200) {
            showToast(response.message)
            return
        }
        // A wallpaper is saved at once through updateRoomWallpaper; a room photo only updates the
        // edit dialog until it is saved.
        if (uploadTarget == CHAT_WALLPAPER) {
            presenter.updateRoomWallpaper(UpdateRoomWallpaperPayload(roomId, "mobile", response.url))
        } else {
            editPhotoUrl = response.url
            loadCircle(response.url, viewEdit?.findViewById(R.id.et_group_photo), viewEdit?.findViewById(R.id.et_group_photo_no_image))
        }
    }

    override fun resolveDeleteFileChat(response: CommonResponse) {}

    override fun resolveGetPinned(response: GetMessageResponse, viewDialog: View?) {
        setListLoading(false)
        // Pinned and search results share this display path.
        setListEmpty(response.data.isEmpty())
        pinnedAdapter?.setList(response.data)
    }

    override fun resolveSearchMessage(response: GetMessageResponse, viewDialog: View?) {
        resolveGetPinned(response, viewDialog)
    }

    override fun resolveGetModule(response: GetMessageResponse, viewDialog: View?) {
        setListLoading(false)
        // Flattens every module of every message, filling a missing created_at and name from the
        // message and linking each module to its message id for the show action.
        val modules = response.data.flatMap { message ->
            (message.modules ?: emptyList()).map { it.copy(created_at = it.created_at ?: message.created_at, message_id = message.id, name = it.name ?: message.name) }
        }
        setListEmpty(modules.isEmpty())
        moduleAdapter?.setList(modules)
    }

    override fun resolveGetGroupMember(response: GetMemberResponse, viewDialog: View?) {
        setListLoading(false)
        if (response.response_code != 200) return
        roomMembers.clear()
        // roomMembers is refreshed too, and later filters the add-member list.
        roomMembers.addAll(response.data)
        setListEmpty(response.data.isEmpty())
        memberAdapter?.setList(response.data.map { toTaskMember(it, false) }, null)
    }

    override fun resolveGetListEmployee(response: MemberNotInReponse) {
        setListLoading(false)
        // Ignored unless the add-member list is still open. Current members are left out by
        // account id.
        if (response.response_code != 200 || listMode != "add_member") return
        val members = response.data
            .filter { m -> roomMembers.none { it.account_id == m.account_id } }
            .map { TaskMember(it.account_id, it.u_name, "", it.u_image, "", isSelected = false, isOwner = false, isMore = true) }
        setListEmpty(members.isEmpty())
        memberAdapter?.setList(members, null)
    }

    override fun resolveAddGroupMember(response: AddGroupMemberResponse) {
        if (response.response_code == 200) {
            dialogList?.dismiss()
            getRoomDetail()
            // Any newer messages are fetched as well.
            getMessages("after")
        }
        showToast(response.message)
    }

    override fun resolveDeleteGroupMember(response: DeleteGroupMemberResponse) {
        if (response.response_code != 200) {
            showToast(response.message)
            return
        }
        // If the user removed themselves, the screen closes with RESULT_OK.
        if (response.data.contains(myAccountId())) {
            setResult(Activity.RESULT_OK)
            finish()
            return
        }
        dialogList?.dismiss()
        getRoomDetail()
        getMessages("after")
    }

    override fun resolveSetMemberRole(response: SetMemberRoleResponse) {
        // The member list reloads only while it is still the open list.
        if (response.response_code == 200 && listMode == "member") {
            presenter.getGroupMember(GetMemberPayload(roomId), viewList)
        }
        showToast(response.message)
    }

    override fun resolveDeleteRoom(response: DeleteRoomResponse) {
        if (response.response_code == 200) {
            setResult(Activity.RESULT_OK)
            finish()
        } else showToast("msg: ${response.message}, code: ${response.response_code}")
    }

    override fun resolveGetRoom(response: GetRoomResponse, viewDialog: View?) {
        viewDialog?.findViewById<RelativeLayout>(R.id.rooms_chat_load)?.visibility = View.GONE
        when (response.response_code) {
            // The current room is left out of the forward targets; code 999 goes to
            // AppInfo.showUserDeactive.
            200 -> roomsAdapter?.setList(response.data.filter { it.id != roomId })
            999 -> AppInfo.showUserDeactive(this)
        }
    }

    /********************* Mandatory fun *********************/
    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun showProgress(message: String) {
        val builder = AlertDialog.Builder(this)
        val view: View = LayoutInflater.from(this).inflate(R.layout.dialog_progress_text, null)
        view.findViewById<TextView>(R.id.progressBarText).text = message
        builder.setView(view)
        // An earlier progress dialog is dismissed first, so only one shows, and the user cannot
        // cancel it.
        dialogAvi?.dismiss()
        dialogAvi = builder.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        dialogAvi?.show()
    }

    override fun dismissProgress() {
        dialogAvi?.dismiss()
    }
}
