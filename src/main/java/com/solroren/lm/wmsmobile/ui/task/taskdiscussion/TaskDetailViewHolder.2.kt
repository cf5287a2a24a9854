package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Point
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.data.model_payload.EditActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.FilterTag
import com.solroren.lm.wmsmobile.data.model_payload.GetActivityDetailPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetCommentPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetSuggestionTagsPayload
import com.solroren.lm.wmsmobile.data.model_response.task.AddEditActivityResponse
import com.solroren.lm.wmsmobile.ui.task.TaskContract
import com.solroren.lm.wmsmobile.ui.task.TaskPresenter
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hendraanggrian.appcompat.widget.SocialAutoCompleteTextView
import java.io.File
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent

class TaskDetailViewHolder constructor(itemView: View, val presenter: TaskPresenter) : RecyclerView.ViewHolder(
    itemView
), TaskContract.View, OnStartDragListener {

    var assignedId: Int? = null
    var assigedName: String? = null
    private var addFileCount = 0
    @SuppressLint("ClickableViewAccessibility")
    private fun initButtons(){
        // If mActivity is still null here, no listener is attached.
        itemView?.apply {
            mActivity?.let { activity ->
                findViewById<LinearLayout>(R.id.iv_back_vp).setOnClickListener {
                    (mActivity as TaskDetailActivity).backToHome()
                }
                findViewById<LinearLayout>(R.id.moreTask).setOnClickListener {
                    showPopupMenu()
                }
                findViewById<RelativeLayout>(R.id.completeTask).setOnClickListener {
                    showAlertCompleteTask()
                }
                findViewById<Button>(R.id.triggerAddFile).setOnClickListener {
                    // Drops any earlier single-file selection before the picker opens again.
                    if (PrefsHelperB.threadFile != null)
                        PrefsHelperB.threadFile = null
                    openAttachImage()

                }
                // addFileCount records how many uploads are started here, one per stored URI.
                // taskIdVal and projectId must be set, or the !! throws inside the loop.
                findViewById<Button>(R.id.triggerAddMulti).setOnClickListener {
                    if (PrefsHelperB.taskFileMulti != null){
                        addFileCount = PrefsHelperB.taskFileMulti?.size ?: 0
                        showProgress()
                        PrefsHelperB.taskFileMulti?.forEach { uri ->
                            run {
                                presenter.addFileActivity(File(uri), taskIdVal!!, projectId!!)
                            }
                        }
                    }
                }
                findViewById<Button>(R.id.triggerSubtask).setOnClickListener {
                    getActivityDetail()
                }
                KeyboardVisibilityEvent.setEventListener(activity) { isOpen ->
                    keyboardIsOpen = isOpen
                }

                findViewById<LinearLayout>(R.id.wrapperTitle).setOnClickListener {
                    openTaskTitleDialog()
                }
                findViewById<LinearLayout>(R.id.wrapperAssigned).setOnClickListener {
                    showMemberBottom()
                }
                findViewById<LinearLayout>(R.id.wrapperDueDate).setOnClickListener {
                    showRangeDateBottom()
                }
                findViewById<LinearLayout>(R.id.wrapperPriority).setOnClickListener {
                    showPriorityBottom()
                }
                findViewById<LinearLayout>(R.id.wrapperColumn).setOnClickListener {
                    showColumnBottom()
                }
                // Returning false leaves every touch to the WebView, so scrolling and links keep
                // working. The dialog opens on ACTION_UP only, after the gesture ends.
                findViewById<WebView>(R.id.wv_description).setOnTouchListener{v, event ->
                    if (event.action == MotionEvent.ACTION_UP)
                    {
                        showDescriptionDialog()
                    }
                    false
                }
                findViewById<TextView>(R.id.taskHistoryShowMore).setOnClickListener {
                    showMoreHistory()
                }
                findViewById<LinearLayout>(R.id.wrapperAddOtherProject).setOnClickListener {
                    openAddToOtherProjectDialog()
                }

                // The start button is hidden before the call, so it cannot be tapped twice.
                // Tracking always begins at a zero duration with status "ON".
                findViewById<RelativeLayout>(R.id.wrapperStarTracking).setOnClickListener {
                    findViewById<RelativeLayout>(R.id.wrapperStarTracking).visibility = View.GONE
                    startTracking(AppInfo.getGMTNow(activity), "0:00:00", "ON")
                }
                findViewById<RelativeLayout>(R.id.wrapperPlayPause).setOnClickListener {
                    val gmtNow = AppInfo.getGMTNow(activity)
                    // Any status other than "PAUSE", including the initial empty string, becomes
                    // "PAUSE". The toggled value is what gets sent.
                    currentStatusTask = if (currentStatusTask == "PAUSE") "PLAY" else "PAUSE"
                    startTracking(gmtNow, durationTask, currentStatusTask)
                    setPlayPause()
                }
                findViewById<LinearLayout>(R.id.wrapperProject).setOnClickListener {
                    showProjectBottom()
                }
                findViewById<LinearLayout>(R.id.wrapperStartedAt).setOnClickListener {
                    showStartedAt()
                }
                findViewById<LinearLayout>(R.id.task_activities_tab).setOnClickListener {
                    currentTab = "activities"
                    checkActiveTab()
                }
                findViewById<LinearLayout>(R.id.task_comments_tab).setOnClickListener {
                    currentTab = "comments"
                    checkActiveTab()
                }
                findViewById<TextView>(R.id.taskCode).setOnClickListener {
                    // Copies only when a task code is present.
                    taskCodeVal?.let { code ->
                        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText(null, code)
                        clipboard.setPrimaryClip(clip)
                        showToast(activity.getString(R.string.copied_to_clipboard))
                    }
                }

                findViewById<RelativeLayout>(R.id.btnCollaborator).setOnClickListener {
                    BottomSheetInviteMember(actualProjectId).show((mActivity as TaskDetailActivity).supportFragmentManager, this::class.java.simpleName )
                }
                findViewById<LinearLayout>(R.id.addSubtaskBtn).setOnClickListener {
                    // taskIdVal must be set, or the !! throws.
                    BottomSheetSubtask(taskCodeVal.toString(), taskIdVal!!).show((mActivity as TaskDetailActivity).supportFragmentManager, this::class.java.simpleName )
                }
                findViewById<TextView>(R.id.addTags).setOnClickListener {
                    showAddTagsDialog()
                }
                findViewById<SocialAutoCompleteTextView>(R.id.etEditor).apply {
                    // Losing focus hides the soft keyboard.
                    setOnFocusChangeListener { view, b ->
                        if (!b) activity.hideSoftKeyboard(itemView)
                    }
                    // Only links are highlighted in the comment editor. Hashtags and mentions are
                    // off.
                    setHashtagEnabled(false)
                    setMentionEnabled(false)
                    setHyperlinkEnabled(true)
                }

                // The null taskIdVal case only shows a toast. A missing token or cusId still
                // throws on the !! below.
                findViewById<ImageView>(R.id.ivSendComment).setOnClickListener {
                    if (taskIdVal == null){
                        showToast("Task not found")
                        return@setOnClickListener
                    }
                    val cusId = PrefsHelperB.cusId?.toInt()
                    val inputText = findViewById<SocialAutoCompleteTextView>(R.id.etEditor).text.toString()
                    val contentText = SmileUtil(context).getStringWithPhotoCode(inputText)
                    presenter.addComment(PostCommentPayload(
                        token = PrefsHelperB.token!!,
                        idCustomer = cusId!!,
                        id = taskIdVal!!, content = contentText))
                    // The editor is cleared as soon as the request is issued, not when it
                    // succeeds.
                    findViewById<SocialAutoCompleteTextView>(R.id.etEditor).setText("")
                }
                findViewById<ImageView>(R.id.cameraBtn).setOnClickListener { takePicture() }
                findViewById<ImageView>(R.id.pictureBtn).setOnClickListener { openGallery(mActivity!!) }
                findViewById<ImageView>(R.id.attachmentBtn).setOnClickListener { openAttachImage() }
                findViewById<ImageView>(R.id.linkMsgBtn).setOnClickListener { showAddLinkDialog() }
            }
        }

    }
    private var currentTab: String = ""
    private var keyboardIsOpen: Boolean = false
    var actualProjectId: Int? = null
    var assigedImage: String? = null
    private var titleSubtask: String = ""
    private var mActivity: Activity? = null
    var projectId: Int? = null
    private var projectCustomerId: Int? = null
    var taskIdVal: Int? = null
    private var durationTask: String = ""
    private var currentStatusTask: String = ""
    /**
     * The anonymous TypeToken subclass keeps the generic ArrayList<TaskMember> type at runtime, so
     * Gson builds TaskMember elements. The result is always ArrayList<TaskMember>, whatever T is.
     */
    private fun <T>fromJson(gson: Gson, json: String): ArrayList<TaskMember> =
        gson.fromJson(json, object : TypeToken<ArrayList<TaskMember>>() {}.type)
    private fun getProject(){
        presenter.getProject(false, null, 0, null, null)
    }
    private fun editActivity(response: AddEditActivityResponse) {
        // Does nothing if token or cusId is missing. Otherwise columnId, assignedId, assigedName,
        // assigedImage and projectId must all be non-null, or a !! throws. The response id is sent
        // as idBoard, and completed is always 0.
        PrefsHelperB.token?.let { token ->
            PrefsHelperB.cusId?.let { cusId ->
                presenter.editActivity(EditActivityPayload(
                    token = token,
                    idCustomer = cusId.toInt(),
                    idActivity = columnId!!,
                    idBoard = response.id,
                    title = titleSubtask,
                    completed = 0,
                    assignedTo = assignedId!!,
                    assignedName = assigedName!!,
                    assignedImage = assigedImage!!,
                    description = "",
                    content = "",
                    idTask = projectId!!,
                    isCallback = "N",
                    memberPermission = "",
                    calendarEvent = null
                ), true)
            }
        }
    }
    /**
     * token, projectCustomerId and taskIdVal must be set, or the !! throws.
     */
    private fun getActivityDetail(){
        presenter.getActivityDetail(GetActivityDetailPayload(token = PrefsHelperB.token!!,
        idTask = projectCustomerId!!,
        idEmployee = taskIdVal!!))
    }
    private fun initAssigedName(value: String) {
        assigedName = value
        // An empty name shows the no-assignee text and "N" as the avatar letter. Otherwise the
        // avatar shows the name's first character.
        if (value != "") {
            itemView.findViewById<TextView>(R.id.assignName).text = value
            itemView.findViewById<TextView>(R.id.noImageText).text = assigedName?.take(1)
        }
        else{
            itemView.findViewById<TextView>(R.id.assignName).text = mActivity?.getString(R.string.no_assignee)
            itemView.findViewById<TextView>(R.id.noImageText).text = "N"
        }
    }

    private fun initAssigedImage(value: String) {
        setImageAssigned(value)
    }
    var columnId: Int? = null
    /**
     * token, cusId and taskIdVal must be set, or the !! throws. cusId must also parse as an Int.
     */
    private fun getComment() {
            presenter.getComment(GetCommentPayload(
                token = PrefsHelperB.token!!,
                idCustomer = PrefsHelperB.cusId!!.toInt(),
                idActivity = taskIdVal!!
            ))
    }
    /**
     * Skipped when token or cusId is missing. actualProjectId must be set. The empty FilterTag id
     * is sent as given.
     */
    private fun getSuggestionTag(){
        PrefsHelperB.token?.let { token ->
            PrefsHelperB.cusId?.let { cusId ->
                presenter.getSuggestionTags(
                    GetSuggestionTagsPayload(
                        idCustomer = cusId.toInt(),
                        filterTagId = FilterTag(""),
                        idProject = actualProjectId!!,
                        token = token
                    )
                )
            }
        }
    }
    /**
     * Adds child's left/top and then each ancestor's left/top up to and including the direct child
     * of mainParent, giving child's position relative to mainParent. For example, child at left 10
     * inside a group at left 20 inside mainParent gives x += 30. The point is changed in place and
     * added to, so start it at (0, 0). mainParent must be an ancestor of child. If it is not, the
     * walk reaches a parent that is not a ViewGroup and the cast throws.
     */
    private fun getDeepChildOffset(
        mainParent: ViewGroup,
        parent: ViewParent,
        child: View,
        accumulatedOffset: Point
    ) {
        val parentGroup = parent as ViewGroup
        accumulatedOffset.x += child.left
        accumulatedOffset.y += child.top
        if (parentGroup == mainParent) {
            return
        }
        getDeepChildOffset(mainParent, parentGroup.parent, parentGroup, accumulatedOffset)
    }

}
