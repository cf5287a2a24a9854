package com.solroren.lm.wmsmobile.ui.task

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Point
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.data.model_payload.EditActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.FilterTag
import com.solroren.lm.wmsmobile.data.model_payload.GetActivityDetailPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetCommentPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetMembersPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetSuggestionTagsPayload
import com.solroren.lm.wmsmobile.data.model_response.task.AddEditActivityResponse
import com.solroren.lm.wmsmobile.data.model_response.task.DataProject
import com.solroren.lm.wmsmobile.data.model_response.task.DataSingleColumn
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hendraanggrian.appcompat.widget.SocialAutoCompleteTextView
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent

class TaskDetailActivity : AppCompatActivity(), TaskContract.View,
    OnStartDragListener {

    private var taskIdVal: Int? = null
    private var projectCusId: Int? = null
    private var actualProjectId: Int? = null
    private var assignedId: Int? = null
    private var assigedName: String? = null
    private var assigedImage: String? = null
    private var columnId: Int? = null
    private var projectId: Int? = null
    private var dialogOtherProject: AlertDialog? = null
    private var spinnerProject: Spinner? = null
    private var spinnerColumn: Spinner? = null



    // presenter
    private val presenter = TaskPresenter(this)

    // global variables
    private var projectList = ArrayList<DataProject>()
    internal var columnList = ArrayList<DataSingleColumn>()
    /**
     * Holds "comments" or "activities", as set by the tab listeners.
     */
    private var currentTab = "comments"
    private var titleSubtask = ""
    /**
     * Duration text in H:MM:SS form. It starts at zero until tracking data sets it.
     */
    private var durationTask = "0:00:00"
    private var currentStatusTask = "ON"

    // PRIVATE FUNCTION
    private fun <T> fromJson(gson: Gson, json: String): ArrayList<TaskMember> {
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // TaskMember objects and not plain maps. The result is always ArrayList<TaskMember>,
        // whatever T is.
        return gson.fromJson(
            json, object : TypeToken<ArrayList<TaskMember>>() {}.type
        )
    }

    private fun editActivity(response: AddEditActivityResponse) {
        val token = PrefsHelperB.token
        // With no token or no customer id, nothing is sent and no message is shown. The !! getters
        // below throw if any value is unset.
        if (token != null) {
            val cusIdString = PrefsHelperB.cusId
            if (cusIdString != null) {
                // Throws NumberFormatException if the stored customer id is not numeric.
                val cusId = cusIdString.toInt()
                val columnId_ = getColumnId()!!
                val taskId = response.id
                val title = titleSubtask
                val positionTitle = getAssignedId()!!
                val assignName = getAssigedName()!!
                val assignImage = getAssigedImage()!!
                val fileType = ""
                val type = ""
                val groupId = getProjectId()!!
                val jsonForInsertAttachment = ""
                val param = EditActivityPayload(
                    token,
                    cusId,
                    columnId_,
                    taskId,
                    title,
                    0,
                    positionTitle,
                    assignName,
                    assignImage,
                    fileType,
                    type,
                    groupId,
                    "N",
                    jsonForInsertAttachment,
                    null
                )
                getPresenter().editActivity(param, true)
            }
        }
    }

    private fun copyTaskProject() {
        if (spinnerProject != null && spinnerColumn != null) {
            // Matches by title against the spinner's selection. If titles repeat, the first entry
            // wins.
            val dataProject = projectList.find { it.title == spinnerProject?.selectedItem }
            if (dataProject != null) {
                val dataColumn = columnList.find { it.title == spinnerColumn?.selectedItem }
                if (dataColumn != null) {
                    val token = PrefsHelperB.token!!
                    val cusId = PrefsHelperB.cusId!!.toInt()
                    val activityId = taskIdVal!!
                    val groupId = dataProject.id
                    val columnId = dataColumn.id
                    presenter.copyTaskProject(token, cusId, activityId, groupId, columnId)
                } else {
                    showToast("Column is not found, try again")
                    dialogOtherProject?.dismiss()
                }
            } else {
                showToast("Project is not found, try again")
                dialogOtherProject?.dismiss()
            }
        } else {
            showToast("Spinner is not found, try again")
            dialogOtherProject?.dismiss()
        }
    }

    /**
     * Sums each view's left and top, relative to its own parent, while climbing toward mainParent.
     * The caller should pass a zeroed Point, since values are added to it. mainParent must be an
     * ancestor of child; otherwise the climb reaches a parent that is not a ViewGroup and the cast
     * throws. Example: child at top 20 inside a group at top 100 inside mainParent gives y = 120.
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
        // Checked after adding, so the offset of the direct child of mainParent is still counted.
        if (parentGroup == mainParent) {
            return
        }
        getDeepChildOffset(mainParent, parentGroup.parent, parentGroup, accumulatedOffset)
    }

    // REQUEST
    private fun getProject() {
        presenter.getProject(false, null, 0, null, null)
    }

    private fun getSuggestionTag() {
        val token = PrefsHelperB.token
        val cusId = PrefsHelperB.cusId
        if (token != null && cusId != null) {
            val intCusId = cusId.toInt()
            val payload = GetSuggestionTagsPayload(intCusId, FilterTag(""), getProjectId()!!, token)
            getPresenter().getSuggestionTags(payload)
        }
    }

    private fun getMembers() {
        // projectId, when set, takes priority over actualProjectId. projectCusId must be set in
        // both cases.
        val payload = if (projectId != null) {
            GetMembersPayload(
                projectCusId!!,
                projectId!!,
                PrefsHelperB.token!!
            )
        } else {
            GetMembersPayload(
                projectCusId!!,
                actualProjectId!!,
                PrefsHelperB.token!!
            )
        }

        presenter.getMembers(payload)
    }

    private fun getActivityDetail() {
        val token = PrefsHelperB.token!!
        // The group id sent here is projectCusId, not projectId.
        val groupId = projectCusId!!
        val activityId = taskIdVal!!
        val payload = GetActivityDetailPayload(token, groupId, activityId)
        presenter.getActivityDetail(payload)
    }

    private fun getComment() {
        val token = PrefsHelperB.token!!
        val cusId = PrefsHelperB.cusId!!.toInt()
        val activityId = taskIdVal!!
        val payload = GetCommentPayload(token, cusId, activityId)
        presenter.getComment(payload)
    }

    // CALLBACK
    private fun initAssigedImage(value: String?) {
        setImageAssigned(value)
    }

    private fun initAssigedName(value: String?) {
        assigedName = value
        // Only an empty string falls back to the no-assignee text. A null name takes this branch
        // and leaves both views with null text.
        if (assigedName != "") {
            findViewById<TextView>(R.id.assignName).text = assigedName
            findViewById<TextView>(R.id.noImageText).text = assigedName?.take(1)
        } else {
            findViewById<TextView>(R.id.assignName).text = getString(R.string.no_assignee)
            findViewById<TextView>(R.id.noImageText).text = "N"
        }
    }

    private fun initButtons() {
        findViewById<LinearLayout>(R.id.iv_back).setOnClickListener { onBackClick(it) }
        findViewById<LinearLayout>(R.id.moreTask).setOnClickListener { onMoreTaskClick(it) }

        findViewById<RelativeLayout>(R.id.completeTask).setOnClickListener { onCompleteTaskClick(it) }
        KeyboardVisibilityEvent.setEventListener(this) { onKeyboardVisibilityChanged(it) }

        // clictable
        findViewById<LinearLayout>(R.id.wrapperTitle).setOnClickListener { onTitleClick(it) }

        findViewById<LinearLayout>(R.id.wrapperAssigned).setOnClickListener { onAssignedClick(it) }
        findViewById<LinearLayout>(R.id.wrapperDueDate).setOnClickListener { onDueDateClick(it) }
        findViewById<LinearLayout>(R.id.wrapperPriority).setOnClickListener { showPriorityBottom() }
        findViewById<LinearLayout>(R.id.wrapperColumn).setOnClickListener { showColumnBottom() }

        findViewById<WebView>(R.id.wv_description).setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                showDescriptionDialog()
            }
            // Returning false leaves the touch to the WebView, so scrolling still works. The
            // dialog opens on every ACTION_UP, including the one that ends a scroll.
            return@setOnTouchListener false
        }
        findViewById<TextView>(R.id.taskHistoryShowMore).setOnClickListener { showMoreHistory() }
        findViewById<LinearLayout>(R.id.wrapperAddOtherProject).setOnClickListener { openAddToOtherProjectDialog() }

        findViewById<RelativeLayout>(R.id.wrapperStarTracking).setOnClickListener {
            // The start button is hidden before the request, so a second tap cannot start tracking
            // twice.
            findViewById<RelativeLayout>(R.id.wrapperStarTracking).visibility = View.GONE
            startTracking(AppInfo.getGMTNow(this), "0:00:00", "ON")
        }

        findViewById<RelativeLayout>(R.id.wrapperPlayPause).setOnClickListener {
            // Only "PAUSE" becomes "PLAY". Every other status, including the starting "ON",
            // becomes "PAUSE".
            currentStatusTask = if (currentStatusTask == "PAUSE") {
                "PLAY"
            } else {
                "PAUSE"
            }
            // Resumes or pauses from the stored duration, not from zero.
            startTracking(AppInfo.getGMTNow(this), durationTask, currentStatusTask)
            setPlayPause()
        }

        findViewById<LinearLayout>(R.id.wrapperProject).setOnClickListener { showProjectBottom() }
        findViewById<LinearLayout>(R.id.wrapperStartedAt).setOnClickListener { showStartedAt() }

        findViewById<LinearLayout>(R.id.task_activities_tab).setOnClickListener {
            currentTab = "activities"
            checkActiveTab()
        }

        findViewById<LinearLayout>(R.id.task_comments_tab).setOnClickListener {
            currentTab = "comments"
            checkActiveTab()
        }

        findViewById<TextView>(R.id.taskCode).setOnClickListener { _ ->
            val taskCodeVal = getTaskCodeVal()
            if (taskCodeVal != null) {
                val clipboard: ClipboardManager =
                    getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The clip label is null, and only the task code text is copied.
                val clip = ClipData.newPlainText(null, taskCodeVal)
                clipboard.setPrimaryClip(clip)
                showToast(getString(R.string.copied_to_clipboard))
            }
        }

        findViewById<RelativeLayout>(R.id.btnCollaborator).setOnClickListener {
            // An assignee id of 0 counts as unassigned, the same as null.
            if (getAssignedId() == null || getAssignedId() == 0) {
                showToast("Please assign member before add new collaborators")
            } else {
                showCollaboratorBottom()
            }
        }

        findViewById<LinearLayout>(R.id.addSubtaskBtn).setOnClickListener { openAddSubtask() }
        findViewById<TextView>(R.id.addTags).setOnClickListener { showAddTags() }
        // keyboard
        findViewById<SocialAutoCompleteTextView>(R.id.etEditor)
            .setOnFocusChangeListener { _, hasFoucus ->
                if (hasFoucus) {
                    requestFocusEditor()
                    val window = window
                    val rootView = findViewById<LinearLayout>(R.id.rootTaskDetail)
                    // Each time the editor gains focus, another global layout listener is added to
                    // the root view.
                    rootView.viewTreeObserver.addOnGlobalLayoutListener {
                        onEditorLayoutChanged(window, rootView)
                    }
                }
            }
        // Only hyperlinks are detected in the comment editor. Hashtags and mentions are off.
        findViewById<SocialAutoCompleteTextView>(R.id.etEditor).setHashtagEnabled(false)
        findViewById<SocialAutoCompleteTextView>(R.id.etEditor).setMentionEnabled(false)
        findViewById<SocialAutoCompleteTextView>(R.id.etEditor).setHyperlinkEnabled(true)
        findViewById<ImageView>(R.id.ivSendComment).setOnClickListener { onSendCommentClick(it) }
        findViewById<ImageView>(R.id.cameraBtn).setOnClickListener { onCameraClick(it) }
        findViewById<ImageView>(R.id.pictureBtn).setOnClickListener { onPictureClick(it) }
        findViewById<ImageView>(R.id.attachmentBtn).setOnClickListener { onAttachmentClick(it) }
        findViewById<ImageView>(R.id.linkMsgBtn).setOnClickListener { onLinkMsgClick(it) }
    }

}
