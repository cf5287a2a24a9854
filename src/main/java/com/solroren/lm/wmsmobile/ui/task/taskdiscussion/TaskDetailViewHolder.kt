/*
 * Renders the detail page of one task inside a RecyclerView item and acts as the presenter's view
 * for every request that page makes. bindItems stores the ids from the bound TaskItem, wires the
 * buttons and lists, and fires the detail, tag suggestion, comment and project requests. Each
 * resolve callback copies its response into the holder's fields and lists and redraws the matching
 * views. Most successful changes end by calling getActivityDetail, so resolveGetActivityDetail
 * repaints the page. The nullable task fields (taskIdVal, projectId, columnId, assignedId, dates,
 * description) are shared by all edit requests and unwrapped with !!, so they must be loaded
 * before any edit is sent. The login token and customer id always come from PrefsHelperB.
 */
package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskComment
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.data.model.TaskPriority
import com.solroren.lm.wmsmobile.data.model_payload.AddActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.AddTagPayload
import com.solroren.lm.wmsmobile.data.model_payload.CompleteActivityPayload
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.task.Collaborator
import com.solroren.lm.wmsmobile.data.model_response.task.Column
import com.solroren.lm.wmsmobile.data.model_response.task.DataActivity
import com.solroren.lm.wmsmobile.data.model_response.task.DataProject
import com.solroren.lm.wmsmobile.data.model_response.task.DataSingleColumn
import com.solroren.lm.wmsmobile.data.model_response.task.Tag
import com.solroren.lm.wmsmobile.ui.task.TaskBoardActivity
import com.solroren.lm.wmsmobile.ui.task.TaskFileAttchAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskColumnAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskCommentAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskContract
import com.solroren.lm.wmsmobile.ui.task.TaskDetailAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskMemberAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskPresenter
import com.solroren.lm.wmsmobile.ui.task.TaskPriorityAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskProjectListAdapter
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Point
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.ViewParent
import android.webkit.WebView
import android.widget.Button
import android.widget.RelativeLayout
import com.solroren.lm.wmsmobile.data.model_payload.EditActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.FilterTag
import com.solroren.lm.wmsmobile.data.model_payload.GetActivityDetailPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetCommentPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetSuggestionTagsPayload
import com.solroren.lm.wmsmobile.data.model_response.task.AddEditActivityResponse
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hendraanggrian.appcompat.widget.SocialAutoCompleteTextView
import java.io.File
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.provider.MediaStore
import android.view.inputmethod.InputMethodManager
import androidx.core.content.FileProvider
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import android.os.Build
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Toast
import com.solroren.lm.wmsmobile.data.model_payload.DeleteActivityFile
import com.solroren.lm.wmsmobile.data.model_payload.DeleteActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.LikeDeleteCommentPayload
import com.solroren.lm.wmsmobile.ui.leave.LeaveAttachmentImage
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.widget.AdapterView
import android.widget.ProgressBar
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.downloader.OnCancelListener
import com.downloader.OnPauseListener
import com.downloader.OnProgressListener
import com.downloader.OnStartOrResumeListener
import com.downloader.PRDownloader
import com.downloader.Progress
import com.solroren.lm.wmsmobile.data.model_payload.AddCommentPayload
import com.solroren.lm.wmsmobile.utilities.CustomAutoCompleteAdapter
import com.solroren.lm.wmsmobile.utilities.InstantAutoComplete
import java.util.Date
import android.graphics.drawable.Drawable
import android.os.StrictMode
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.downloader.PRDownloaderConfig
import com.solroren.lm.wmsmobile.ui.adapter.StackMemberCollabAdapter
import com.solroren.lm.wmsmobile.utilities.RoundedBackgroundSpan
import com.wang.avi.AVLoadingIndicatorView
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import androidx.recyclerview.widget.GridLayoutManager
import com.solroren.lm.wmsmobile.data.model_payload.ActivitySubtask
import com.solroren.lm.wmsmobile.data.model_payload.MoveSubtaskPayload
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.solroren.lm.wmsmobile.ui.adapter.SubTaskAdapter
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.SimpleItemTouchHelperCallback
import android.graphics.Typeface
import com.savvi.rangedatepicker.CalendarPickerView
import com.shawnlin.numberpicker.NumberPicker
import jp.wasabeef.richeditor.RichEditor
import java.util.Calendar
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.solroren.lm.wmsmobile.ui.task.TaskDetailActivity
import com.solroren.lm.wmsmobile.utilities.DateUtils
import java.util.TimeZone
import com.solroren.lm.wmsmobile.data.model_payload.CollaboratorPayload
import com.solroren.lm.wmsmobile.data.model_payload.MoveActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.StartActivityPayload
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveUploadResponse
import com.solroren.lm.wmsmobile.data.model_response.task.StoreCommentResponse
import com.solroren.lm.wmsmobile.data.model_response.MemberNotInReponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetActivityDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetCommentResponse
import android.content.res.ColorStateList
import android.util.Log
import android.view.View.GONE
import androidx.annotation.ColorInt
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.solroren.lm.wmsmobile.data.model_response.task.GetProjectResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetSuggestionTagResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetTaskColumnResponse
import com.solroren.lm.wmsmobile.data.model_response.task.StartActivityResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TaskCommonResponse

/**
 * The holder is the presenter's TaskContract.View and the drag starter for its subtask list.
 * context must be an Activity, because bindItems casts it into mActivity and every dialog, intent
 * and toast goes through that Activity. Until bindItems runs, mActivity is null and most helpers
 * return without doing anything.
 */
@Suppress("NAME_SHADOWING", "DEPRECATION")
class TaskDetailViewHolder(
    itemView: View,
    private val context: Context,
    private val mClickListener: TaskDetailAdapter.OnItemClickListener
) : RecyclerView.ViewHolder(itemView), TaskContract.View, OnStartDragListener {
    /**
     * Built with this holder as its view, so every resolve method below is called back by this
     * presenter.
     */
    internal val presenter: TaskPresenter = TaskPresenter(this)

    // attribute declaration
    private var theItem: TaskItem? = null

    // dropdown
    private var memberAdapter: TaskMemberAdapter = TaskMemberAdapter()

    /**
     * A second member adapter, used in multiple-selection mode by the collaborator sheet, so its
     * selection state stays apart from memberAdapter's single assignee.
     */
    private var collabAdapter: TaskMemberAdapter = TaskMemberAdapter()

    /**
     * Project members. initMembers fills it from the bound TaskItem and resolveGetListEmployee
     * replaces it. Both member sheets sort this list in place by name before showing it.
     */
    private var members: ArrayList<TaskMember> = ArrayList()

    /**
     * Collaborators of this task. Every detail response replaces it, and taps in the collaborator
     * sheet change it locally before the server has answered.
     */
    private var collaborators: ArrayList<Collaborator> = ArrayList()

    /**
     * Tags currently on the task. addTag sends this whole list, so what is added to or removed
     * from it here is exactly what the server receives.
     */
    private var tags: ArrayList<Tag> = ArrayList()

    private var priorityAdapter: TaskPriorityAdapter = TaskPriorityAdapter()

    private var projectAdapter: TaskProjectListAdapter = TaskProjectListAdapter()

    /**
     * Rebuilt each time the priority sheet opens, in the order Low, Medium, High with ids 3, 2 and
     * 1.
     */
    private var priorities: ArrayList<TaskPriority> = ArrayList()

    // info dialog
    private var dialogEditBoard: AlertDialog? = null

    /**
     * A single confirm dialog shared by all four deletions. confirmDelete uses the tag given to
     * openDeleteDialog to tell which one to run.
     */
    private var dialogDelete: AlertDialog? = null

    private var dialogDesc: AlertDialog? = null

    private var dialogOK: AlertDialog? = null

    private var dialogLink: AlertDialog? = null

    /**
     * The add subtask dialog is not cancelable, so setAddSubtaskYes and setAddSubtaskNo dismiss it
     * through this field.
     */
    private var dialogAddSubTask: AlertDialog? = null

    private var dialogAddTag: AlertDialog? = null

    /**
     * showProgress replaces this with a new dialog on each call, so dismissProgress closes only
     * the newest one.
     */
    private var dialogAvi: AlertDialog? = null

    /**
     * The copy-to-other-project dialog; copyTaskProject dismisses it when a lookup fails.
     */
    private var dialogOtherProject: AlertDialog? = null

    /**
     * Comments and file posts shown under the comments tab. resolveGetComment rebuilds it from the
     * server, and sendComment appends a local copy before the server confirms.
     */
    private var comments: ArrayList<TaskComment> = ArrayList()

    private var commentAdapter: TaskCommentAdapter = TaskCommentAdapter()

    /**
     * Child tasks from the detail response. updateSubtaskList flips their complete flag locally so
     * the list reacts before the server does.
     */
    private var subtasks: ArrayList<DataActivity> = ArrayList()

    /**
     * The first ten history entries, shown until the user taps show more.
     */
    private var historiesBefore: ArrayList<TaskComment> = ArrayList()

    /**
     * The full history list; showMoreHistory switches the adapter to it.
     */
    private var histories: ArrayList<TaskComment> = ArrayList()

    private var historyAdapter: TaskCommentAdapter = TaskCommentAdapter()

    /**
     * Set when a completion request is for a subtask, so resolveCompleteActivity knows to reload
     * the detail. That method clears it on success and on error.
     */
    private var completeSubTaskTag = false;

    /**
     * Set once the last pending upload succeeds. The next detail response scrolls the file grid to
     * its last item and then clears the flag.
     */
    private var afterAddFile = false;

    /**
     * Set after the server stores a comment. The next comment list scrolls the page to the bottom
     * and then clears the flag.
     */
    private var afterAddComment = false;

    private var files: ArrayList<AttachmentAnnouncement> = ArrayList()

    /**
     * Position of this item in the adapter. It is passed back through the click listener and the
     * delete result. The value 9999 makes resolveGetActivityDetail look the column label up by id.
     */
    private var position: Int? = null

    /**
     * Number of uploads still waiting for an answer. Each resolveAddFileActivity lowers it by one,
     * and only the answer that brings it to zero acts. Example: three picked files set it to 3, so
     * only the third answer reloads the page and hides the progress dialog.
     */
    private var addFileCount = 0

    private var columnsAdapter: TaskColumnAdapter = TaskColumnAdapter()

    /**
     * Columns of the task's current project, taken from the detail response and listed by the
     * column sheet.
     */
    private var columns: ArrayList<Column> = ArrayList()

    private var attchAdapter: TaskFileAttchAdapter = TaskFileAttchAdapter()

    /**
     * Id of the attachment chosen for deletion. confirmDelete reads it once the user confirms.
     */
    private var sendFileId: Int? = null

    /**
     * Id of the comment chosen for deletion, read by confirmDelete together with sendCommentType.
     */
    private var sendCommentId: Int? = null

    /**
     * MESSAGE deletes the entry as a comment; any other type deletes it as a file.
     */
    private var sendCommentType: String? = null

    // move to project
    private var spinnerProject: Spinner? = null

    /**
     * Project the task belongs to. resolveGetActivityDetail sets it from the response's task_id
     * field, and moving the task to another project updates it before the server answers.
     */
    private var projectId: Int? = null

    /**
     * Project the task was bound with. Tag suggestions are loaded for it, and after a project move
     * it is compared with projectId.
     */
    private var actualProjectId: Int? = null

    /**
     * Sent with detail requests; getActivityDetail unwraps it with !!, so it must be set by
     * bindItems first.
     */
    private var projectCustomerId: Int? = null

    /**
     * True while column data for the copy dialog is loading; the copy button then only shows a
     * wait toast. In this class only resolveGetTaskColumns sets it back to false.
     */
    var isLoadingSpinner = false

    /**
     * Projects from getProject, listed by the project sheet and the copy dialog.
     */
    private var projectList: ArrayList<DataProject> = ArrayList()

    /**
     * Columns of the project chosen in the copy dialog, filled by resolveGetTaskColumns and shown
     * by setSpinnerColumn.
     */
    var columnList: ArrayList<DataSingleColumn> = ArrayList()

    private var spinnerColumn: Spinner? = null

    /**
     * Column the task sits in. Edits, moves, completion and deletion all unwrap it with !!.
     */
    private var columnId: Int? = null

    private var columnName: String? = null

    private var projectNameVal: String? = null

    /**
     * Each bottom sheet field below is created anew whenever its sheet opens. Item listeners
     * dismiss through the field, so they always close the newest sheet.
     */
    private lateinit var bottomMoreDialog: BottomSheetDialog

    private lateinit var bottomDateDialog: BottomSheetDialog

    private lateinit var bottomColumnDialog: BottomSheetDialog

    private lateinit var bottomProjectDialog: BottomSheetDialog

    private lateinit var bottomMemberDialog: BottomSheetDialog

    private lateinit var bottomCollabDialog: BottomSheetDialog

    private lateinit var bottomPriorityDialog: BottomSheetDialog

    /**
     * Server id of the task. Nearly every request unwraps it with !!, so the holder cannot send
     * anything before it is set.
     */
    private var taskIdVal: Int? = null

    /**
     * Y when the task is complete and N otherwise. completeTaskUpdate flips it before sending the
     * request.
     */
    private var taskStatusVal: String? = null

    private var taskNameVal: String? = null

    /**
     * Start date in local time, used for display and to preselect the date picker. After a pick it
     * holds the GMT text instead, the same as serverStartDateVal.
     */
    private var taskStartDateVal: String? = null

    /**
     * Due date, kept the same way as taskStartDateVal: local time after a load, GMT text after a
     * pick.
     */
    private var taskDueDateVal: String? = null

    // Start and due dates as the server sent them (GMT), for requests.
    private var serverStartDateVal: String? = null

    private var serverDueDateVal: String? = null

    /**
     * Description HTML after initTaskDesc has flattened its paragraph tags into line breaks.
     * submitEditActivity unwraps it with !!.
     */
    private var taskDesc: String? = null

    /**
     * Tapping the code label copies this value to the clipboard.
     */
    private var taskCodeVal: String? = null

    /**
     * 1 is High, 2 Medium and 3 Low, matching setPriorityTask.
     */
    private var taskPriorityVal: Int? = null

    /**
     * Assignee account id. The collaborator sheet leaves this member out of its choices, and
     * addCollaboratorClick refuses when it is null or 0.
     */
    private var assignedId: Int? = null

    private var taskCreatedAtVal: String? = null

    /**
     * Assignee display name. An empty name shows the no assignee text instead.
     */
    private var assigedName: String? = null

    /**
     * Assignee photo URL, set by setImageAssigned right before it is loaded.
     */
    private var assigedImage: String? = null

    /**
     * checkScrollBottom scrolls only when this flag and isCommentDone are both true.
     */
    internal var isHistoryDone = false

    internal var isCommentDone = false

    /**
     * Either comments or activities. checkActiveTab shows the list that matches; any other value
     * greys both tabs and leaves the wrappers as they were.
     */
    private var currentTab: String = "comments"

    /**
     * Formatted text of the first picked day, shown in the due date label.
     */
    private var displayStartDate: String? = null

    /**
     * Formatted text of the last picked day; when it equals displayStartDate, only one date is
     * shown.
     */
    private var displayEndDate: String? = null

    /**
     * scrollToBottom acts only when this is not 0 (null also passes that check) and then sets it
     * to 0, so its listeners are added once per nonzero id.
     */
    private var commentId: Int? = null;

    /**
     * Title typed in the add subtask dialog. editActivity sends it as the new subtask's name, and
     * resolveEditActivity empties it again.
     */
    private var titleSubtask: String = ""

    /**
     * Recreated by every setRecyclerSubtasks call; onStartDrag starts drags through the newest
     * one.
     */
    private var mItemTouchHelper: ItemTouchHelper? = null

    /**
     * The bound Activity, cast from context in bindItems; null before binding.
     */
    private var mActivity: Activity? = null

    private var titleTag: String = ""

    /**
     * Project tags from the suggestion request. setAddTag offers only those whose name is not
     * already on the task.
     */
    private var suggestionTags: ArrayList<Tag> = ArrayList()

    /**
     * Tags picked in the open add tag dialog and not yet saved. setAddTag clears it each time the
     * dialog opens, and addTag(null) moves it onto the task.
     */
    private var tempTags: ArrayList<Tag> = ArrayList()

    /**
     * Tag whose chip was tapped. confirmDelete removes it through addTag once the user agrees.
     */
    private var tagFind: Tag? = null

    // keyboard visibility
    private var keyboardIsOpen = false

    // tracker
    private var durationTask: String = "0:00:00"

    /**
     * Tracker state. The play/pause button flips between PAUSE and PLAY, and PAUSE shows the play
     * icon.
     */
    private var currentStatusTask: String = "ON"

    private var isMovedActivity = false

    private var isMoved = false

    /**
     * Counts successful project moves. While it is above zero, each detail response shows the
     * first column's title as the column label; a successful column move resets it to zero.
     */
    private var isMovedCount = 0

    /**
     * Creates the subtask with the current column and project and passes taskIdVal last.
     * resolveAddActivity then names it through editActivity, and the progress dialog stays open
     * until resolveEditActivity or an error answer closes it.
     */
    private fun addActivity() {
        val token = PrefsHelperB.token
        val cusId = PrefsHelperB.cusId
        // Does nothing without a saved login. columnId and the project id must already be loaded,
        // or the !! throws.
        if (token != null && cusId != null) {
            showProgress()
            val param = AddActivityPayload(
                token,
                Integer.parseInt(cusId),
                columnId!!,
                getProjectId()!!,
                taskIdVal
            )
            presenter.addActivity(param, true);
        }
    }

    /**
     * Saves the task's tag list. With null it moves every pending tag from tempTags onto the task:
     * the trailing add tags chip is removed, a chip is drawn and the tag appended for each pending
     * tag, and the add chip is put back at the end. With a tag it only removes that tag from tags;
     * the chips are redrawn by the reload that follows a successful resolveAddTag.
     */
    private fun addTag(theTag: Tag?) {
        val itemView = this.itemView

        if (itemView != null) {
            if (mActivity != null) {
                val token = PrefsHelperB.token
                if (token != null) {

                    if (theTag == null) {
                        val listTagsRv = itemView.findViewById<ChipGroup>(R.id.listTagsRv)

                        // drop the trailing "add tags" chip before appending the new tags
                        if (listTagsRv.childCount > 0)
                            listTagsRv.removeViewAt(listTagsRv.childCount - 1)

                        // Example: two pending tags produce two chips, tags grows by two, and the
                        // add chip goes back after them as the last child.
                        if (!tempTags.isEmpty()) {
                            for (item in tempTags) {
                                tagChip(item.tag, item.color)
                                tags.add(item)
                            }
                        }

                        addTagChip()
                    } else {
                        // The chip of the removed tag stays on screen until the detail reload
                        // redraws the group.
                        tags.remove(theTag)
                    }

                    // The request carries the whole list, not just the change, so the server's
                    // list becomes exactly this one.
                    val param = AddTagPayload(
                        taskIdVal!!,
                        getProjectId()!!,
                        tags,
                        token
                    )

                    presenter.addTag(param)
                }
            }
        }
    }

    /**
     * Appends the grey add tags chip, which opens the add tag dialog. Callers keep it as the last
     * child of the group, which addTag relies on when it removes the last child.
     */
    private fun addTagChip() {
        val itemView = this.itemView

        if (itemView != null) {
            if (mActivity != null) {
                val addTagChip =
                    LayoutInflater.from(mActivity).inflate(R.layout.row_chip_item_action, null, false) as Chip

                with(addTagChip) {
                    isCheckable = false
                    text = mActivity!!.getString(R.string.add_tags)
                    setTextColor(mActivity!!.resources.getColor(R.color.black))
                    this.setChipBackgroundColorResource(R.color.grey)
                    setOnClickListener {
                        showAddTags()
                    }
                }

                itemView.findViewById<ChipGroup>(R.id.listTagsRv).addView(addTagChip);
            }
        }

    }

    // check tab
    private fun checkActiveTab() {
        val itemView = this.itemView

        if (itemView != null) {
            if (mActivity != null) {
                itemView.findViewById<TextView>(R.id.task_activities_tv)
                    .setTextColor(mActivity!!.resources.getColor(R.color.grey2))
                itemView.findViewById<ImageView>(R.id.task_activities_iv).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.task_comments_tv)
                    .setTextColor(mActivity!!.resources.getColor(R.color.grey2))
                itemView.findViewById<ImageView>(R.id.task_comments_iv).visibility = View.GONE

                // Both tabs are greyed and their markers hidden first, then only the current tab
                // is highlighted and its list wrapper shown.
                when {
                    currentTab == "activities" -> {
                        itemView.findViewById<TextView>(R.id.task_activities_tv)
                            .setTextColor(mActivity!!.resources.getColor(R.color.mainSolroren))
                        itemView.findViewById<ImageView>(R.id.task_activities_iv).visibility = View.VISIBLE
                        itemView.findViewById<LinearLayout>(R.id.rvTaskHistoryWrapper).visibility = View.VISIBLE
                        itemView.findViewById<LinearLayout>(R.id.rvTaskCommentWrapper).visibility = View.GONE
                    }
                    currentTab == "comments" -> {
                        itemView.findViewById<TextView>(R.id.task_comments_tv)
                            .setTextColor(mActivity!!.resources.getColor(R.color.mainSolroren))
                        itemView.findViewById<ImageView>(R.id.task_comments_iv).visibility = View.VISIBLE
                        itemView.findViewById<LinearLayout>(R.id.rvTaskCommentWrapper).visibility = View.VISIBLE
                        itemView.findViewById<LinearLayout>(R.id.rvTaskHistoryWrapper).visibility = View.GONE
                    }
                    else -> {

                    }
                }
            }
        }
    }

    /**
     * Shows the pending tag chips only while tempTags has entries.
     */
    private fun checkChipGroup(itemView: View?) {

        if (!tempTags.isEmpty()) {
            itemView?.findViewById<ChipGroup>(R.id.chipGroupTag)?.visibility = View.VISIBLE
        } else {
            itemView?.findViewById<ChipGroup>(R.id.chipGroupTag)?.visibility = View.GONE
        }
    }

    /**
     * Returns the top-level MIME type of a URL's extension. Example: a URL ending in photo.png
     * gives png, then image/png, then image. It returns null when no extension is found or the
     * extension is unknown to MimeTypeMap. setRecyclerFiles uses it to pick the image attachments
     * for the slider.
     */
    private fun checkFileType(theUrl: String?): String? {
        var fileType: String? = null

        val fileExtension = MimeTypeMap.getFileExtensionFromUrl(theUrl)

        if (fileExtension != null) {
            val fileName = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
            fileType = fileName?.substringBefore("/")
        }

        return fileType

    }

    /**
     * The layout listener removes itself on its first call, so the page scrolls to the bottom once
     * per checkScrollBottom call.
     */
    internal fun checkScrollBottom() {
        val itemView = this.itemView

        if (mActivity != null) {
            if (isHistoryDone && isCommentDone) {
                // scroll the detail view to the bottom once its layout is done
                itemView.findViewById<NestedScrollView>(R.id.detail_wrapper).viewTreeObserver.addOnGlobalLayoutListener(
                    object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            val detailWrapper = itemView.findViewById<NestedScrollView>(R.id.detail_wrapper)
                            detailWrapper.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            detailWrapper.fullScroll(View.FOCUS_DOWN)
                        }
                    })
            }
        }
    }

    /**
     * Toggles one subtask. It sends the opposite of item.complete, then flips the local copy
     * through updateSubtaskList before the answer arrives. The trailing payload fields are passed
     * as null.
     */
    private fun completeSubTaskUpdate(item: DataActivity) {

        val token = PrefsHelperB.token
        val cusId = PrefsHelperB.cusId
        if (token != null && cusId != null) {
            // Example: a subtask with complete Y is sent as N, and any other value is sent as Y.
            val completeStatus = if (item.complete == "Y") "N" else "Y"

            val param = CompleteActivityPayload(
                token,
                Integer.parseInt(cusId),
                item.column_id,
                item.id,
                completeStatus,
                item.project_id,
                null,
                null,
                null,
                null,
                null
            )
            presenter.completeActivity(param);
            // Tells resolveCompleteActivity that this answer belongs to a subtask, so it reloads
            // the detail and clears the flag.
            completeSubTaskTag = true

            updateSubtaskList(item.id)
        }
    }

    /**
     * Toggles the main task. It flips taskStatusVal before sending and sends the whole task state,
     * so every field listed must already be loaded or its !! throws. Example: status N becomes Y
     * and the payload carries Y. The tick icon is redrawn only when the server answers 200.
     */
    private fun completeTaskUpdate() {
        val token = PrefsHelperB.token
        val cusId = PrefsHelperB.cusId
        if (token != null && cusId != null) {
            // toggle the completion status
            taskStatusVal = if (taskStatusVal == "Y") "N" else "Y"
            val param = CompleteActivityPayload(
                token,
                Integer.parseInt(cusId),
                columnId!!,
                taskIdVal!!,
                taskStatusVal!!,
                getProjectId()!!,
                taskNameVal!!,
                taskPriorityVal!!,
                assignedId!!,
                taskDesc!!,
                serverDueDateVal!!
            )

            presenter.completeActivity(param)
        }
    }

    /**
     * Copies the task to the project and column chosen in the copy dialog. Both are found by their
     * title text, so when two titles are the same the first match wins. A missing spinner, project
     * or column shows a toast and closes the dialog.
     */
    private fun copyTaskProject() {
        if (spinnerProject != null && spinnerColumn != null) {
            val item = projectList.find { it.title == spinnerProject?.selectedItem }

            if (item != null) {
                val column = columnList.find { it.title == spinnerColumn?.selectedItem };

                if (column != null) presenter.copyTaskProject(
                    PrefsHelperB.token!!,
                    Integer.parseInt(PrefsHelperB.cusId!!),
                    taskIdVal!!,
                    item.id,
                    column.id
                )
                else {
                    showToast("Column is not found, try again")

                    if (dialogOtherProject != null)
                        dialogOtherProject?.dismiss()
                }
            } else {
                showToast("Project is not found, try again")

                if (dialogOtherProject != null)
                    dialogOtherProject?.dismiss()
            }
        } else {
            showToast("Spinner is not found, try again")

            if (dialogOtherProject != null)
                dialogOtherProject?.dismiss()
        }
    }

    /**
     * Wires every tap target of the detail layout, once per bind; without mActivity nothing is
     * wired. Each listener calls back into the holder, so the fields its requests need must be
     * loaded before the user taps.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initButtons(){
        itemView?.apply {
            mActivity?.let { activity ->
                findViewById<LinearLayout>(R.id.iv_back_vp).setOnClickListener {
                    mClickListener.onTapBack(itemView, theItem, position)
                }
                findViewById<LinearLayout>(R.id.moreTask).setOnClickListener {
                    openMoreDialog()
                }
                findViewById<RelativeLayout>(R.id.completeTask).setOnClickListener {
                    completeTaskUpdate()
                }
                // Example: one stored path sets addFileCount to 1, so the single answer closes the
                // progress dialog and reloads the page.
                findViewById<Button>(R.id.triggerAddFile).setOnClickListener {
                    // Drops any earlier thread file, then uploads the file the board has just
                    // stored for this task.
                    if (PrefsHelperB.threadFile != null)
                        PrefsHelperB.threadFile = null
                    val path = PrefsHelperB.taskFileTemp
                    if (!path.isNullOrEmpty()) {
                        addFileCount = 1
                        showProgress()
                        presenter.addFileActivity(File(path), taskIdVal!!, projectId!!)
                    }
                }
                // Sends one upload request per stored path. addFileCount starts at the list size,
                // so only the answer for the last one closes the progress dialog.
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
                // Reloads the task detail from the server.
                findViewById<Button>(R.id.triggerSubtask).setOnClickListener {
                    getActivityDetail()
                }
                // Tracks keyboard visibility so keyboardHandle hides the keyboard only while it is
                // shown.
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
                // Opens the description editor when the finger lifts, and returns false so the
                // WebView still handles the touch itself, for example to scroll.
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

                // Starts the tracker from the current GMT time with zero duration in state ON, and
                // hides the start button at once.
                findViewById<RelativeLayout>(R.id.wrapperStarTracking).setOnClickListener {
                    findViewById<RelativeLayout>(R.id.wrapperStarTracking).visibility = View.GONE
                    startTracking(AppInfo.getGMTNow(activity), "0:00:00", "ON")
                }
                // Flips the state before sending, so the request carries the new state along with
                // the current duration, and the icon updates without waiting for the answer.
                findViewById<RelativeLayout>(R.id.wrapperPlayPause).setOnClickListener {
                    val gmtNow = AppInfo.getGMTNow(activity)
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
                // Copies the task code as plain text and confirms with a toast; nothing happens
                // while the code is null.
                findViewById<TextView>(R.id.taskCode).setOnClickListener {
                    taskCodeVal?.let { code ->
                        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText(null, code)
                        clipboard.setPrimaryClip(clip)
                        showToast(activity.getString(R.string.copied_to_clipboard))
                    }
                }

                findViewById<RelativeLayout>(R.id.btnCollaborator).setOnClickListener {
                    showCollaboratorBottom()
                }
                findViewById<LinearLayout>(R.id.addSubtaskBtn).setOnClickListener {
                    openAddSubtask()
                }
                findViewById<TextView>(R.id.addTags).setOnClickListener {
                    showAddTags()
                }
                // Hides the keyboard when the comment editor loses focus. Only hyperlink detection
                // is on, so sendComment can wrap the links it finds in anchors.
                findViewById<SocialAutoCompleteTextView>(R.id.etEditor).apply {
                    setOnFocusChangeListener { view, b ->
                        if (!b) (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                            .hideSoftInputFromWindow(itemView.windowToken, 0)
                    }
                    setHashtagEnabled(false)
                    setMentionEnabled(false)
                    setHyperlinkEnabled(true)
                }

                // The null taskIdVal case only shows a toast. A missing token or cusId still
                // throws on the !! below.
                // The null taskIdVal case only shows a toast.
                findViewById<ImageView>(R.id.ivSendComment).setOnClickListener {
                    if (taskIdVal == null){
                        showToast("Task not found")
                        return@setOnClickListener
                    }
                    sendComment()
                }
                // The camera photo comes back to the Activity with request code 0.
                findViewById<ImageView>(R.id.cameraBtn).setOnClickListener { openCamera() }
                // 0 limits the picker to PNG and JPEG images.
                findViewById<ImageView>(R.id.pictureBtn).setOnClickListener { openFilePicker(0) }
                // 1 opens the picker for documents, archives and plain text.
                findViewById<ImageView>(R.id.attachmentBtn).setOnClickListener { openFilePicker(1) }
                findViewById<ImageView>(R.id.linkMsgBtn).setOnClickListener { openLinkDialog() }
            }
        }

    }

    /**
     * Parses a JSON array into TaskMember objects; the anonymous TypeToken keeps the generic list
     * type available at run time.
     */
    private fun <T>fromJson(gson: Gson, json: String): ArrayList<TaskMember> =
        gson.fromJson(json, object : TypeToken<ArrayList<TaskMember>>() {}.type)

    /**
     * Asks for the project list; the answer arrives in resolveGetProject.
     */
    private fun getProject(){
        presenter.getProject(false, null, 0, null, null)
    }

    /**
     * Second step of adding a subtask. It names the activity that was just created (response.id)
     * with titleSubtask and gives it this task's assignee, column and project, with priority 0,
     * status N and empty description and dates. The assignee name and image must be non-null, or
     * the !! throws.
     */
    private fun editActivity(response: AddEditActivityResponse) {
        PrefsHelperB.token?.let { token ->
            PrefsHelperB.cusId?.let { cusId ->
                presenter.editActivity(EditActivityPayload(
                    token,
                    cusId.toInt(),
                    columnId!!,
                    response.id,
                    titleSubtask,
                    0,
                    assignedId!!,
                    assigedName!!,
                    assigedImage!!,
                    "",
                    "",
                    projectId!!,
                    "N",
                    "",
                    null
                ), true)
            }
        }
    }

    /**
     * The central reload. Many successful changes end here, and resolveGetActivityDetail then
     * repaints the whole page. It needs the token, projectCustomerId and taskIdVal.
     */
    private fun getActivityDetail(){
        presenter.getActivityDetail(GetActivityDetailPayload(PrefsHelperB.token!!,
        projectCustomerId!!,
        taskIdVal!!))
    }

    /**
     * An empty name shows the no assignee text with N as the avatar letter. Otherwise the name is
     * shown with its first letter as the avatar, for example a name starting with R shows R.
     */
    private fun initAssigedName(value: String) {
        assigedName = value
        if (value != "") {
            itemView.findViewById<TextView>(R.id.assignName).text = value
            itemView.findViewById<TextView>(R.id.noImageText).text = assigedName?.take(1)
        }
        else{
            itemView.findViewById<TextView>(R.id.assignName).text = mActivity?.getString(R.string.no_assignee)
            itemView.findViewById<TextView>(R.id.noImageText).text = "N"
        }
    }

    /**
     * setImageAssigned stores the URL in assigedImage and starts loading it.
     */
    private fun initAssigedImage(value: String) {
        setImageAssigned(value)
    }

    /**
     * Loads the comment list for this task; the answer arrives in resolveGetComment.
     */
    private fun getComment() {
            presenter.getComment(GetCommentPayload(
                PrefsHelperB.token!!,
                PrefsHelperB.cusId!!.toInt(),
                taskIdVal!!
            ))
    }

    /**
     * Loads tag suggestions for actualProjectId with an empty filter. It is skipped without a
     * login and throws if actualProjectId is null.
     */
    private fun getSuggestionTag(){
        PrefsHelperB.token?.let { token ->
            PrefsHelperB.cusId?.let { cusId ->
                presenter.getSuggestionTags(
                    GetSuggestionTagsPayload(
                        cusId.toInt(),
                        FilterTag(""),
                        actualProjectId!!,
                        token
                    )
                )
            }
        }
    }

    /**
     * Adds up the left and top of the child and of each ancestor until mainParent is reached,
     * which gives the child's position inside mainParent. Example: a view at top 40 in a group at
     * top 200 that sits directly in the scroll view gives y 240.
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

    private fun initTaskNameVal(value: String) {
        taskNameVal = value
        itemView.findViewById<TextView>(R.id.taskTitle).text = taskNameVal
    }

    /**
     * Empties titleSubtask and shows the add dialog. setAddSubtask wires its yes and no buttons,
     * and the dialog is not cancelable, so those buttons are the only way to close it.
     */
    @SuppressLint("RestrictedApi")
    private fun openAddSubtask(){
        itemView.let { view ->
            mActivity?.let { activity ->
                titleSubtask = ""
                val builder = AlertDialog.Builder(activity)
                val inflater = activity.layoutInflater
                val customView = inflater.inflate(R.layout.dialog_task_add, null)
                setAddSubtask(customView)
                builder.setView(customView, 30, 20, 30, 20)
                dialogAddSubTask = builder.create()
                dialogAddSubTask?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialogAddSubTask?.setCancelable(false)
                dialogAddSubTask?.show()
            }
        }
    }

    /**
     * toggleSoftInput flips the keyboard either way, so the keyboardIsOpen check stops it from
     * opening a keyboard that was closed.
     */
    private fun keyboardHandle(){
        mActivity?.let { activity ->
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if(keyboardIsOpen)
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0)
        }
    }

    private fun initColumnName(value: String) {
        columnName = value
        itemView.findViewById<TextView>(R.id.taskColumn).text = columnName
    }

    /**
     * Replaces the contents of members in place instead of swapping the list.
     */
    private fun initMembers(value: List<TaskMember>) {
        members.clear()
        for(item in value){
            members.add(item)
        }
    }

    private fun initProjectNameVal(value: String) {
        projectNameVal = value
        itemView.findViewById<TextView>(R.id.taskProject).text = projectNameVal
    }

    private fun initTaskPriorityVal(value: Int?) {
        taskPriorityVal = value
        setPriorityTask()
    }

    private fun initTaskStatusVal(value: String) {
        taskStatusVal = value
        setCompleteTask()
    }

    private fun initTaskCodeVal(value: String) {
        taskCodeVal = value
        itemView.findViewById<TextView>(R.id.taskCode).text = taskCodeVal
    }

    // Dates come either in ISO form or space-separated; the second form is tried when the first one fails
    private fun initTaskDueDateVal(valueDueDate: String, valueStartDate: String) {
        // Nothing is shown or stored while mActivity is null.
        mActivity?.let { activity ->
            taskDueDateVal = valueDueDate
            taskStartDateVal = valueStartDate
            // The server fields keep the raw text that edit requests send back, while the task
            // fields are converted to local time below.
            serverDueDateVal = valueDueDate
            serverStartDateVal = valueStartDate
            // Both dates must be set. The zero date in either form, or an empty string, in either
            // field shows No Due Date instead.
            if (taskStartDateVal != "0001-01-01" && taskStartDateVal != "0001-01-01T00:00:00Z" && taskStartDateVal != "" && taskDueDateVal != "0001-01-01" && taskDueDateVal != "0001-01-01T00:00:00Z" && taskDueDateVal != "") {
                try {
                    // Each date is converted from GMT to local time in the same pattern, then
                    // parsed and formatted as dd MMMM yyyy HH:mm with month names in the app's
                    // language.
                    taskStartDateVal = AppInfo.getLocalTime(taskStartDateVal!!, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")
                    val startDateObj = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale(AppInfo.getLanguage(activity))).parse(taskStartDateVal)
                    taskDueDateVal = AppInfo.getLocalTime(taskDueDateVal!!, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")
                    val dueDateObj = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale(AppInfo.getLanguage(activity))).parse(taskDueDateVal)

                    val startDateFormated = SimpleDateFormat("dd MMMM yyyy HH:mm", Locale(AppInfo.getLanguage(activity))).format(startDateObj)
                    val dueDateFormated = SimpleDateFormat("dd MMMM yyyy HH:mm", Locale(AppInfo.getLanguage(activity))).format(dueDateObj)
                    // When start and due format to the same text only one is shown; otherwise the
                    // label reads start - due.
                    itemView.findViewById<TextView>(R.id.taskDueDate).text = if (startDateFormated != dueDateFormated) "$startDateFormated - $dueDateFormated" else dueDateFormated
                } catch (e: Exception) {
                    // Second pattern: the same steps for dates written with a space instead of T
                    // and without the Z.
                    taskStartDateVal = AppInfo.getLocalTime(taskStartDateVal!!, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss")
                    val startDateObj = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale(AppInfo.getLanguage(activity))).parse(taskStartDateVal)
                    taskDueDateVal = AppInfo.getLocalTime(taskDueDateVal!!, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss")
                    val dueDateObj = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale(AppInfo.getLanguage(activity))).parse(taskDueDateVal)

                    val startDateFormated = SimpleDateFormat("dd MMMM yyyy HH:mm", Locale(AppInfo.getLanguage(activity))).format(startDateObj)
                    val dueDateFormated = SimpleDateFormat("dd MMMM yyyy HH:mm", Locale(AppInfo.getLanguage(activity))).format(dueDateObj)
                    itemView.findViewById<TextView>(R.id.taskDueDate).text = if (startDateFormated != dueDateFormated) "$startDateFormated - $dueDateFormated" else dueDateFormated
                }
            } else {
                itemView.findViewById<TextView>(R.id.taskDueDate).text = "No Due Date"
            }

        }
    }

    /**
     * Turns paragraph markup into line breaks: <p>a</p><p>b</p> becomes <p>a<br>b</p>, and then
     * both remaining tags are removed, giving a<br>b. Null leaves taskDesc and the view unchanged;
     * an empty string is stored as it is.
     */
    private fun initTaskDesc(value: String?){
        value?.let {
            taskDesc = if(it != "") it.replace("</p><p>","<br>").replace("<p>","").replace("</p>","") else it
            setDescriptionTask()
        }
    }

    /**
     * Shows the copy dialog with the task name. The spinners are stored in fields so
     * copyTaskProject and setSpinnerColumn can reach them.
     */
    @SuppressLint("RestrictedApi", "InflateParams")
    private fun openAddToOtherProjectDialog(){
        itemView.let { view ->
            mActivity?.let { activity ->
                val layoutInflater = activity.layoutInflater

                val builder = AlertDialog.Builder(activity)
                val dialogLayout = layoutInflater.inflate(R.layout.dialog_copy_task_to_other_project, null)
                val btnCopy = dialogLayout.findViewById<Button>(R.id.relative_share)
                val taskName = dialogLayout.findViewById<TextView>(R.id.tv_task_name)
                spinnerProject = dialogLayout.findViewById(R.id.spinnerProject)
                spinnerColumn = dialogLayout.findViewById(R.id.spinnerColumn)

                builder.setView(dialogLayout, 30, 20, 30, 20)
                dialogOtherProject = builder.create()
                dialogOtherProject?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialogOtherProject?.show()

                // Filled after show, from projectList, which getProject loaded at bind time.
                setSpinnerProject()

                taskName.text = taskNameVal

                // The dialog closes before the copy. While columns are still loading, the user
                // only gets a wait toast.
                btnCopy.setOnClickListener {
                    dialogOtherProject?.dismiss()
                    if(!isLoadingSpinner)
                        copyTaskProject()
                    else
                        showToast("Data fetching, please wait...")
                }
            }
        }
    }

    /**
     * One confirm dialog for four deletions, chosen by tag: delete_file, delete_task,
     * delete_comment or delete_tag. The target must already be stored in its field (sendFileId,
     * sendCommentId with its type, or tagFind) before this is called.
     */
    @SuppressLint("RestrictedApi")
    private fun openDeleteDialog(tag: String){
        mActivity?.let { activity ->
            val layoutInflater = activity.layoutInflater

            val builder = AlertDialog.Builder(activity)
            val dialogLayout = layoutInflater?.inflate(R.layout.dialog_delete, null)
            val no = dialogLayout?.findViewById<Button>(R.id.btn_no)
            val yes = dialogLayout?.findViewById<Button>(R.id.btn_yes)

            builder.setView(dialogLayout, 30, 20, 30, 20)
            dialogDelete = builder.create()
            dialogDelete?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogDelete?.show()

            // No cancels the dialog.
            no?.setOnClickListener { cancelDeleteDialog(this, it) }

            // Yes runs the deletion that matches the tag.
            yes?.setOnClickListener { confirmDelete(this, tag, it) }
        }
    }

    /**
     * Asks the camera app to write to temp.jpg in the app's Pictures folder through the app's
     * FileProvider, so each new photo overwrites the last one. The result goes to the Activity's
     * onActivityResult with request code 0.
     */
    private fun openCamera(){
        itemView?.let { view ->
            mActivity?.let { activity ->
                val theIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                val file = File(view.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                        "temp.jpg")

                theIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The FileProvider URI, with read permission granted, lets the camera app write
                // into app-private storage.
                theIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity,
                        "com.solroren.lm.wmsmobile_file", file))
                activity.startActivityForResult(theIntent,0)
            }
        }
    }

    private fun cancelDeleteDialog(holder: TaskDetailViewHolder, view: View) {
        holder.dialogDelete?.cancel()
    }

    /**
     * Runs the deletion chosen by tag after the confirm dialog is dismissed, posting each request
     * 100 ms later. The values are read from the holder inside the delayed block, so it uses
     * whatever they hold when the block runs.
     */
    private fun confirmDelete(holder: TaskDetailViewHolder, tag: String, view: View) {
        holder.dialogDelete?.dismiss()
        when (tag) {
            "delete_file" -> {
                Handler().postDelayed({
                    val payload = DeleteActivityFile(PrefsHelperB.token!!, PrefsHelperB.cusId!!.toInt(), holder.sendFileId!!, holder.taskIdVal!!, holder.projectId!!)
                    holder.presenter.deleteFileActivity(payload)
                }, 100L)
            }
            "delete_task" -> {
                // The Activity result carries this item's position with the TASK_DETAIL_DELETE
                // code for the board.
                val returnIntent = Intent()
                returnIntent.putExtra("position", holder.position)
                holder.mActivity?.setResult(TaskBoardActivity.TASK_DETAIL_DELETE, returnIntent)
                Handler().postDelayed({
                    val payload = DeleteActivityPayload(PrefsHelperB.token!!, PrefsHelperB.cusId!!.toInt(), holder.projectId!!, holder.taskIdVal!!, holder.columnId!!)
                    holder.presenter.deleteActivity(payload)
                }, 100L)
            }
            "delete_comment" -> {
                // MESSAGE comments go through deleteComment. Any other type is an uploaded file,
                // deleted through deleteFileActivity with the comment id as its file id.
                val sendCommentType = holder.sendCommentType!!
                if (sendCommentType == "MESSAGE") {
                    Handler().postDelayed({
                        val payload = LikeDeleteCommentPayload(PrefsHelperB.token!!, PrefsHelperB.cusId!!.toInt(), holder.sendCommentId!!, holder.projectId!!)
                        holder.presenter.deleteComment(payload)
                    }, 100L)
                } else {
                    Handler().postDelayed({
                        val payload = DeleteActivityFile(PrefsHelperB.token!!, PrefsHelperB.cusId!!.toInt(), holder.sendCommentId!!, holder.taskIdVal!!, holder.projectId!!)
                        holder.presenter.deleteFileActivity(payload)
                    }, 100L)
                }
            }
            "delete_tag" -> {
                // Removing a tag sends the shorter list through addTag instead of a separate
                // delete request.
                holder.tagFind?.let { holder.addTag(it) }
            }
        }
    }

    /**
     * Opens the document picker. Tag 0 allows PNG and JPEG images; any other tag allows PDF, Word,
     * Excel, PowerPoint, zip and plain text. Multiple selection is on, and the result returns to
     * the Activity with TASK_ATTCH_IMAGE (126).
     */
    private fun openFilePicker(tag: Int) {
        if (itemView != null) {
            val mActivity = mActivity
            if (mActivity != null) {
                val intent: Intent

                intent = Intent(Intent.ACTION_OPEN_DOCUMENT, MediaStore.Files.getContentUri("internal"))
                intent.addCategory(Intent.CATEGORY_OPENABLE)

                val mimeTypes = if (tag == 0) {
                    arrayOf("image/png", "image/jpg", "image/jpeg")
                } else {
                    arrayOf("application/pdf",
                        "application/msword",
                        "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // .doc & .docx
                        "application/vnd.ms-excel",
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // .xls & .xlsx
                        "application/vnd.ms-powerpoint",
                        "application/vnd.openxmlformats-officedocument.presentationml.presentation", // .ppt & .pptx
                        "application/zip",
                        "text/plain")
                }

                // On KitKat and later the broad type plus EXTRA_MIME_TYPES narrows the choices.
                // Older versions get the types joined with a pipe instead, for example
                // image/png|image/jpg|image/jpeg.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (tag == 0) {
                        intent.type = "image/*"
                    } else {
                        intent.type = "application/octet-stream"
                    }
                    if (mimeTypes.isNotEmpty()) {
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                    }
                } else {
                    val mimeTypesStr = StringBuilder()
                    for (mimeType in mimeTypes) {
                        mimeTypesStr.append(mimeType).append("|")
                    }
                    // Drops the trailing pipe added by the loop.
                    intent.type = mimeTypesStr.substring(0, mimeTypesStr.length - 1)
                }
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                mActivity.startActivityForResult(intent, TASK_ATTCH_IMAGE)
            }
        }
    }

    /**
     * Opens the image viewer screen without a transition animation.
     */
    private fun openImageDialog(url: String) {
        val mActivity = mActivity
        if (mActivity != null) {
            val intent = Intent(mActivity, LeaveAttachmentImage::class.java)
            intent.putExtra("URL_IMAGE", url)
            mActivity.startActivity(intent)
            mActivity.overridePendingTransition(0, 0)
        }
    }

    /**
     * Opens a small dialog whose button appends the URL to the comment editor. An empty URL keeps
     * the dialog open and shows a toast.
     */
    @SuppressLint("RestrictedApi", "InflateParams")
    @Suppress("UNUSED_ANONYMOUS_PARAMETER")
    private fun openLinkDialog() {
        if (itemView != null) {
            val mActivity = mActivity
            if (mActivity != null) {
                val builder = AlertDialog.Builder(mActivity)

                val inflater: LayoutInflater = mActivity.layoutInflater
                val dialogLayout: View = inflater.inflate(R.layout.dialog_add_link, null)
                val btnLink = dialogLayout.findViewById<Button>(R.id.btn_add_link)
                val linkName = dialogLayout.findViewById<EditText>(R.id.et_link_name)
                val linkUrl = dialogLayout.findViewById<EditText>(R.id.et_link_url)

                with(builder) {
                    setView(dialogLayout, 30, 20, 30, 20)
                }

                dialogLink = builder.create()
                dialogLink?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialogLink?.show()

                // Shows the keyboard when the URL field gains focus. post delays this until the
                // dialog window can take input, and the requestFocus call below sets it off.
                linkUrl.onFocusChangeListener = View.OnFocusChangeListener { view, b ->
                    linkUrl.post {
                        val imm = mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.showSoftInput(linkUrl, InputMethodManager.SHOW_IMPLICIT)
                    }
                }

                linkUrl.requestFocus()

                btnLink.setOnClickListener {
                    val url: String = linkUrl.text.toString().trim()
                    val name: String = linkName.text.toString().trim()
                    if (url != "") {
                        // if link is filled, it goes into the comment, where the editor marks it as a hyperlink
                        itemView.findViewById<SocialAutoCompleteTextView>(R.id.etEditor).append(" $url")
                        dialogLink?.dismiss()
                        dialogLink = null
                    } else {
                        // if empty just show toast
                        val msg = mActivity.getString(R.string.link_cant_empty)
                        showToast(msg)
                    }

                }
            }
        }
    }

    /**
     * Bottom sheet with two actions. Duplicate is passed to the adapter's listener; delete opens
     * the delete confirm 100 ms after the sheet closes.
     */
    private fun openMoreDialog() {
        val mActivity = mActivity
        if (mActivity != null) {
            val view = mActivity.layoutInflater.inflate(R.layout.dialog_task_more, null)

            bottomMoreDialog = BottomSheetDialog(view.context)
            bottomMoreDialog.setContentView(view)

            bottomMoreDialog.show()

            view.findViewById<RelativeLayout>(R.id.btnDuplicate).setOnClickListener {
                bottomMoreDialog.dismiss()
                mClickListener.onTapDuplicate(itemView, theItem, position)
            }

            view.findViewById<RelativeLayout>(R.id.btnDelete).setOnClickListener {
                bottomMoreDialog.dismiss()
                Handler().postDelayed({
                    openDeleteDialog("delete_task")
                }, 100)
            }
        }
    }

    /**
     * Edits the title. It prefills the current title with the cursor at its end and shows a live
     * count out of 255. Saving a non-blank trimmed title updates the label and taskNameVal, then
     * sends the full edit. Example: a 250-character title shows 5 remaining.
     */
    @SuppressLint("RestrictedApi", "InflateParams")
    @Suppress("UNUSED_ANONYMOUS_PARAMETER")
    private fun openTaskTitleDialog() {
        val itemView = itemView
        if (itemView != null) {
            val mActivity = mActivity
            if (mActivity != null) {
                val builder = AlertDialog.Builder(mActivity)

                val inflater: LayoutInflater = mActivity.layoutInflater
                val dialogLayout: View = inflater.inflate(R.layout.dialog_task_board_edit, null)
                val btnNo = dialogLayout.findViewById<Button>(R.id.boardNo)
                val btnYes = dialogLayout.findViewById<Button>(R.id.boardYes)
                val editText = dialogLayout.findViewById<EditText>(R.id.boardEditText)
                val linearLayoutRemove = dialogLayout.findViewById<LinearLayout>(R.id.boardRemove)

                val title = dialogLayout.findViewById<TextView>(R.id.boardDialogTitle)
                val remaining = dialogLayout.findViewById<TextView>(R.id.boardDialogRemaining)

                title.text = mActivity.getString(R.string.task_title)
                editText.setText(itemView.findViewById<TextView>(R.id.taskTitle).text)
                remaining.text = "Maximum 255 characters ( ${255 - itemView.findViewById<TextView>(R.id.taskTitle).text.length} remaining )"
                editText.setSelection(itemView.findViewById<TextView>(R.id.taskTitle).text.length)

                linearLayoutRemove.visibility = View.GONE

                // keeps the remaining character count in sync with the input
                editText.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }

                    override fun afterTextChanged(s: Editable?) {
                        remaining.text = "Maximum 255 characters ( ${255 - (s?.length ?: 0)} remaining )"
                    }
                })

                with(builder) {
                    setView(dialogLayout, 30, 20, 30, 20)
                }

                dialogEditBoard = builder.create()
                dialogEditBoard?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialogEditBoard?.show()

                // A blank title keeps the dialog open with a toast.
                btnYes.setOnClickListener {
                    if (editText.text.toString().trim() != "") {
                        itemView.findViewById<TextView>(R.id.taskTitle).text = editText.text.toString().trim()
                        taskNameVal = editText.text.toString().trim()
                        submitEditActivity()
                        dialogEditBoard?.dismiss()
                        keyboardHandle()
                    } else {
                        Toast.makeText(mActivity, "Text can not be empty", Toast.LENGTH_SHORT).show()
                    }
                }

                btnNo.setOnClickListener {
                    dialogEditBoard?.dismiss()
                }
            }
        }
    }

  // endregion
  // region ----------------------------- FUNCTIONS -------------------------------------
  private fun requestDownload(
      url: String,
      v: View
  ) {
      // Downloads url into the app's Documents/WMS folder, using the last path segment of the URL
      // as the file name (the variable named extension holds that whole name). It shows a
      // notification whose tap opens the file, and switches the tapped row to its spinner until
      // TaskDownloadListener reports. Example: a URL ending in /report.pdf is saved as report.pdf.
      mActivity?.let {
          val extension: String = url.substringAfterLast("/")
          val dirPath =
                  File(
                          context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                          "WMS"
                  )
          // mkdirs runs only when the folder is missing; both branches give the same path.
          val filePath: String =
                  if (!dirPath.exists()) {
              dirPath.mkdirs()
              context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() +
                      "/WMS"
          } else {
              context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() +
                      "/WMS"
          }

          // Only the spinner stays visible on the tapped row while the download runs.
          v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.VISIBLE
          v.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
          v.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
          v.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE

          // Notification
          val notificationID = System.currentTimeMillis().toInt()
          // The content URI points at the file the download will create, so the notification can
          // open it once it exists. Its MIME type is looked up from that URI.
          val tempFilePath =
                  File(
                          context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                          "WMS"
                  )
          val contentUri =
                  FileProvider.getUriForFile(
                          it,
                          "com.solroren.lm.wmsmobile_file",
                          File(tempFilePath, extension)
                  )
          val mimeType = it.contentResolver.getType(contentUri)

          val toLaunch = Intent()
          toLaunch.action = Intent.ACTION_VIEW
          toLaunch.setDataAndType(contentUri, mimeType)
          toLaunch.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

          // On Android M and later the PendingIntent is also marked immutable.
          val intentAction: PendingIntent =
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                          PendingIntent.getActivity(it, 0, toLaunch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                  else PendingIntent.getActivity(it, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT)

          // Create Notification Builder
          val builder: NotificationCompat.Builder =
                  NotificationCompat.Builder(
                          it,
                          "com.solroren.lm.wmsmobile"
                  )
                          .setSmallIcon(R.mipmap.ic_axdif)
                          .setContentTitle(extension)
                          .setContentText("Download in progress")
                          .setAutoCancel(true)
                          .setContentIntent(intentAction)

          // Create the NotificationChannel, but only on API 26+ because
          // the NotificationChannel class is new and not in the support library
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              // On API 26 and later a channel with the same id as the builder's must exist before
              // the notification can be shown; creating it again is harmless.
              val nameRes = R.string.app_name
              val descriptionRes = R.string.description
              val name = it.getString(nameRes)
              val descriptionText: String = it.getString(descriptionRes)
              val importance = NotificationManager.IMPORTANCE_DEFAULT
              val channel =
                      NotificationChannel(
                              "com.solroren.lm.wmsmobile",
                              name,
                              importance
                      )
              channel.description = descriptionText

              // Register the channel with the system; you can't change the importance
              // or other notification behaviors after this.
              val notificationManagerAd: NotificationManager? =
                      it.getSystemService(NotificationManager::class.java)
              notificationManagerAd?.createNotificationChannel(channel)
          }

          // The notification id comes from the millisecond clock cut down to Int, so each download
          // gets its own notification.
          val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(it)
          notificationManager.notify(notificationID, builder.build())

          // PRDownloader writes to filePath with extension as the file name. TaskDownloadListener
          // receives the builder, notification id, row view and launch intent so it can update
          // them when the download ends.
          val downloadId: Int =
                  PRDownloader.download(url, filePath, extension)
                          .build()
                          .setOnStartOrResumeListener {}
                          .setOnPauseListener {}
                          .setOnCancelListener {}
                          .setOnProgressListener {}
                          .start(
                                  TaskDownloadListener(
                                          builder,
                                          it,
                                          notificationID,
                                          v,
                                          toLaunch
                                  )
                          )
      }
  }

  /**
   * Focuses the comment editor and asks for the keyboard through its window token.
   */
  private fun requestFocusEditor() {
    val v = itemView
    mActivity?.let {
        v.findViewById<SocialAutoCompleteTextView>(R.id.etEditor).requestFocus()
        val keyboard = it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        keyboard.toggleSoftInputFromWindow(
                v.findViewById<SocialAutoCompleteTextView>(R.id.etEditor).windowToken, InputMethodManager.SHOW_IMPLICIT, 0)
    }
  }

  /**
   * Returns a new bitmap rotated by angle degrees. createBitmap with the matrix sizes it to the
   * rotated bounds, for example a 400x300 source turned 90 degrees gives 300x400, with filtering
   * on.
   */
  private fun rotateImage(
      source: Bitmap,
      angle: Float
  ): Bitmap {
    val matrix = Matrix()
    matrix.postRotate(angle)
    return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
  }

  /**
   * Adds layout listeners to the history and comment lists, then sets commentId to 0 so that a
   * second call adds none.
   */
  private fun scrollToBottom() {
    val v = itemView
    mActivity?.let {
        if (commentId != 0) {
            v.findViewById<RecyclerView>(R.id.rvTaskHistory).viewTreeObserver.addOnGlobalLayoutListener(
                            HistoryLayoutListener(v, this)
            )
            val vto = v.findViewById<RecyclerView>(R.id.rvTaskComment).viewTreeObserver
            vto.addOnGlobalLayoutListener(CommentLayoutListener(v, this))
            setCommentId(0)
        }
    }
  }

  /**
   * Scrolls so the view sits 300 px below the top of the scroll view. Example: a view at y 1200
   * inside the scroll view makes it scroll to 900.
   */
  private fun scrollToView(
      scrollViewParent: NestedScrollView,
      view: View
  ) {
    // Get deep child offset.
    val o = Point()
    getDeepChildOffset(scrollViewParent, view.parent, view, o)

    // Scroll to child.
    scrollViewParent.smoothScrollTo(0, o.y - 300)
  }

  /**
   * Builds HTML from the editor text, sends it, and shows a local copy at once. When the server
   * confirms, resolveAddComment reloads the real list. Blank text only shows a toast.
   */
  private fun sendComment() {
    val v = itemView
    mActivity?.let {
      if (v.findViewById<SocialAutoCompleteTextView>(R.id.etEditor).text != null) {
        val text: Editable = v.findViewById<SocialAutoCompleteTextView>(R.id.etEditor).text
        val trimmedText: CharSequence = text.trim()
        if (trimmedText != "") {
            val rawComment: String = v.findViewById<SocialAutoCompleteTextView>(R.id.etEditor).text.toString()
            // Existing <br> become paragraph breaks, and every anchor gets rel and target
            // attributes.
            var postedComment = rawComment.trim().replace("<br>", "</p><p>")
            postedComment =
                    postedComment
                            .replace(
                                    "<a",
                                    "<a rel=\"noopener noreferrer\" target=\"_blank\""
                            )
                            .replace("href=\"http://", "href=\"")
                            .replace("href=\"https://", "href=\"")
                            .replace("href=\"", "href=\"http://")

            if (v.findViewById<SocialAutoCompleteTextView>(R.id.etEditor).hyperlinks.isNotEmpty()) {
                for (link in
                        v.findViewById<SocialAutoCompleteTextView>(R.id.etEditor).hyperlinks) {
                    val linkHttp = link.indexOf("http://")
                    val linkHttps = link.indexOf("https://")
                    val replaceWith =
                            if (linkHttp == -1 && linkHttps == -1) {
                                "http://"
                            } else {
                                ""
                            }

                    postedComment =
                            postedComment.replace(
                                    link,
                                    "<a href=\"" +
                                            replaceWith +
                                            link +
                                            "\" " +
                                            "target=\"_blank\" class=\"text-detail\">" +
                                            link +
                                            "</a>"
                            )
                }
            }

            // The whole comment is wrapped in one paragraph.
            val updatedComment = "<p>" + postedComment + "</p>"

            if (updatedComment == "" || updatedComment == "<p></p>") {
                Toast.makeText(it, it.getString(R.string.comment_cant_empty), Toast.LENGTH_SHORT)
                        .show()
            } else {
                // Token, customer id and project id are unwrapped with !!, so a missing one throws
                // before anything is sent.
                val payload: AddCommentPayload =
                        AddCommentPayload(
                                PrefsHelperB.getToken()!!,
                                PrefsHelperB.getCusId()!!.toInt(),
                                taskIdVal!!,
                                updatedComment,
                                getProjectId()!!)
                presenter.addComment(payload)

                // Local placeholder with id 0 and the current time formatted in the device's
                // default zone with a literal Z. The user fields come from saved preferences and
                // throw if any is missing. resolveAddComment replaces it when it reloads the list.
                comments.add(
                        TaskComment(
                                0,
                                updatedComment,
                                "",
                                "MESSAGE",
                                PrefsHelperB.getAccountId()!!.toInt(),
                                PrefsHelperB.getUserFullname()!!,
                                PrefsHelperB.getEmail()!!,
                                PrefsHelperB.getUserImage()!!,
                                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(Date()),
                                false,
                                false,
                                0
                        )
                )

                // Redraws the list with the placeholder and clears the editor right away.
                commentAdapter.setList(comments)
                v.findViewById<SocialAutoCompleteTextView>(R.id.etEditor).setText("")

                val vto =
                        v.findViewById<NestedScrollView>(R.id.detail_wrapper).viewTreeObserver
                // After the next layout the listener can scroll the page so the new comment is
                // visible.
                vto.addOnGlobalLayoutListener(SendCommentScrollListener(v))
            }
        } else showToast("Message can't be empty")
      } else showToast("Message can't be empty")
    }
  }

  // endregion
  // region ---------------------------- SET ADAPTER ------------------------------------
  private fun setAddSubtask(v: View?) {
    // Wires the add dialog: sets its title to add subtask, hides the attribute section, and hands
    // the yes and no buttons to the helpers below.
    if (itemView != null && mActivity != null && v != null) {
        v
                .findViewById<TextView>(R.id.taskDialogTitle)
                .setText( mActivity!!.getString(R.string.add_subtask))

        v.findViewById<LinearLayout>(R.id.attributeWrapper).visibility = View.GONE

        v.findViewById<Button>(R.id.taskYes).setOnClickListener {
            setAddSubtaskYes(this, v, it)
        }

        v.findViewById<Button>(R.id.taskNo).setOnClickListener {
            setAddSubtaskNo(this, it)
        }
    }
  }

  /**
   * Trims the typed title. A blank title keeps the dialog open with a toast; otherwise addActivity
   * starts the create-then-name sequence and the dialog closes.
   */
  private fun setAddSubtaskYes(holder: TaskDetailViewHolder, thisApply: View, view: View) {
      with (thisApply) {
          holder.titleSubtask =
                  findViewById<InstantAutoComplete>(R.id.taskEditText)
                          .text
                          .trim()
                          .toString()

          if (holder.titleSubtask.isNotEmpty()) {
              holder.addActivity()
              holder.dialogAddSubTask?.dismiss()
          } else {
              holder.showToast("Text can not be empty")
          }
      }
  }

  private fun setAddSubtaskNo(holder: TaskDetailViewHolder, view: View) {
      holder.dialogAddSubTask?.dismiss()
  }

  /**
   * Prepares the tag dialog. It clears the pending tags, offers suggestions not yet on the task,
   * opens the dropdown on touch, and wires picking a suggestion, typing a new tag, saving and
   * cancelling.
   */
  @SuppressLint("ClickableViewAccessibility")
  private fun setAddTag(v: View?) {
    if (itemView != null && mActivity != null && v != null) {
        tempTags.clear()

        v
                .findViewById<TextView>(R.id.taskDialogTitle)
                .setText(mActivity!!.getString(R.string.add_tag))

        var tagTemp = ArrayList<Tag>()
        // Example: with suggestions A, B and C and tag A already on the task, only B and C are
        // offered.
        if (suggestionTags.isNotEmpty()) {
            for (tag in suggestionTags) {
                if (tags.isNotEmpty()) {
                    if (tags.find { it.tag == tag.tag } == null) {
                        tagTemp.add(tag)
                    }
                } else {
                    tagTemp.add(tag)
                }
            }
        }

        val tagAdapter = CustomAutoCompleteAdapter(v.context, tagTemp)
        v.findViewById<InstantAutoComplete>(R.id.taskEditText)
                .setAdapter(tagAdapter)
        // Returns false so the field still takes focus and handles the touch after the dropdown
        // opens.
        v.findViewById<InstantAutoComplete>(R.id.taskEditText).setOnTouchListener { _, _ ->
            v.findViewById<InstantAutoComplete>(R.id.taskEditText).showDropDown()
            false
        }
        v.findViewById<InstantAutoComplete>(R.id.taskEditText).setOnItemClickListener {
            parent,
            view,
            position,
            id ->
            setAddTagItemClick(this, v, tagAdapter, v, parent, view, position, id)
        }

        v.findViewById<Button>(R.id.taskYes).setOnClickListener { setAddTagYes(this, it) }

        v.findViewById<Button>(R.id.taskNo).setOnClickListener { setAddTagNo(this, it) }

        // Adds the typed text as a pending tag without leaving the dialog.
        v.findViewById<TextView>(R.id.chipGroupAdd).setOnClickListener {
            handleAddTagClick(v, tagTemp, this, v, tagAdapter, it)
        }
    }
  }

    /**
     * Adds the picked suggestion to tempTags with a chip, unless a pending tag with the same name
     * exists. It removes the suggestion from the dropdown either way and clears the input.
     */
    private fun setAddTagItemClick(
        holder: TaskDetailViewHolder,
        v: View,
        tagAdapter: CustomAutoCompleteAdapter,
        thisApply: View,
        parent: AdapterView<*>,
        view: View,
        position: Int,
        id: Long,
    ) {
        val tagItem = (parent.getItemAtPosition(position) as Tag)

        if (holder.tempTags.isNotEmpty()) {
            if (holder.tempTags.find { it.tag == tagItem.tag } == null) {
                holder.tempTags.add(tagItem)
                holder.setChipGroup(v, tagItem.tag, tagItem.color, tagItem, tagAdapter)
            }
        } else {
            holder.tempTags.add(tagItem)
            holder.setChipGroup(v, tagItem.tag, tagItem.color, tagItem, tagAdapter)
        }

        tagAdapter.removeList(tagItem)

        with (thisApply) {
            findViewById<InstantAutoComplete>(R.id.taskEditText)
                .setText("")
        }

        holder.checkChipGroup(v)
    }

  /**
   * Needs at least one pending tag. Saving appends them through addTag(null), closes the dialog,
   * hides the add tags label and hides the keyboard if it is open.
   */
  private fun setAddTagYes(holder: TaskDetailViewHolder, view: View) {
      with (view) {
          if (holder.tempTags.isNotEmpty()) {
              holder.addTag(null)
              holder.dialogAddTag?.dismiss()
              holder.setAddTagsGone()
              holder.keyboardHandle()
          } else {
              holder.showToast("Tags can not be empty")
          }
      }
  }

  private fun setAddTagNo(holder: TaskDetailViewHolder, view: View) {
      holder.dialogAddTag?.dismiss()
  }

  // endregion

    private fun handleAddTagClick(
        applyView: View,
        arrayValue: ArrayList<Tag>,
        holder: TaskDetailViewHolder,
        view: View,
        adapter: CustomAutoCompleteAdapter,
        getTaskTag: View
    ) {
        // Text that matches a suggestion by exact name reuses it and removes it from the dropdown.
        // Other text becomes a new Tag with a random color and null for the remaining fields. A
        // name already pending is ignored, and the input clears whenever the text is not blank.
        val trim = applyView.findViewById<InstantAutoComplete>(R.id.taskEditText).text.trim().toString()
        if (trim != "") {
            val tag = arrayValue.find { it.tag == trim }
            if (tag == null) {
                val find = tempTags.find { it.tag == trim }
                if (find == null) {
                    val randomColor = AppInfo.randomColor
                    Tag(trim, randomColor, null, null, null, null, false).apply {
                        tempTags.add(this)
                        holder.setChipGroup(view, this.tag, this.color, this, adapter)
                    }
                }
            } else {
                if (tempTags.isNotEmpty()){
                    val findEl = tempTags.find { it.tag == tag.tag }
                    if (findEl == null) {
                        tempTags.add(tag)
                        holder.setChipGroup(view, tag.tag, tag.color, tag, adapter)
                    }
                } else {
                    tempTags.add(tag)
                    holder.setChipGroup(view, tag.tag, tag.color, tag, adapter)
                }
                adapter.removeList(tag!!)
            }
            //resetEditText
            applyView.findViewById<InstantAutoComplete>(R.id.taskEditText).setText("")
            holder.checkChipGroup(applyView)
        } else {
            showToast("Text can not be empty")
        }
    }

    private fun setAddTagsGone() {
        if (itemView != null && mActivity != null){
            itemView.findViewById<TextView>(R.id.addTags).visibility = View.GONE
        }
    }

    /**
     * Adds a closable chip for a pending tag. The text uses the tag color and the background the
     * same color at 0x55 alpha, for example #3366CC becomes #553366CC. Closing the chip goes to
     * handleChipCloseClick.
     */
    private fun setChipGroup(view: View?, title: String,
                             color: String, item: Tag,
                             adapter: CustomAutoCompleteAdapter){
        if (itemView != null){
            val mActivity = this.mActivity
            if (mActivity != null && view != null){
               val createChip = LayoutInflater.from(mActivity).inflate(R.layout.row_chip_item_entry, null, false) as Chip
                createChip.apply {
                    isCheckable = false
                    text = title
                    setTextColor(Color.parseColor(color))
                    val replace = "#55"+(color.replace("#",""))
                    val parsedColor = Color.parseColor(replace)
                    val colorState = setChipBackgroundColor(parsedColor, parsedColor)
                    chipBackgroundColor = colorState
                    setOnCloseIconClickListener {
                        handleChipCloseClick(item, adapter, view, createChip, this@TaskDetailViewHolder, it)
                    }
                }
                view.findViewById<ChipGroup>(R.id.chipGroupTag).addView(createChip)
            }
        }
    }

    /**
     * Removes a pending chip. A tag with an id, which means it came from the suggestions, goes
     * back into the dropdown. The tag leaves tempTags, the group's visibility is refreshed, and
     * the input is focused again.
     */
    private fun handleChipCloseClick(
        item: Tag,
        adapter: CustomAutoCompleteAdapter,
        v: View,
        chip: Chip,
        holder: TaskDetailViewHolder,
        view: View
    ) {
        if (item.id != null) {
            adapter.addList(item)
        }
        v.findViewById<ChipGroup>(R.id.chipGroupTag).removeView(chip)
        holder.tempTags.remove(item)
        holder.checkChipGroup(v)
        val taskEditText = v.findViewById<InstantAutoComplete>(R.id.taskEditText)
        taskEditText.clearFocus()
        taskEditText.requestFocus()
    }

    /**
     * Shows the comment count as a red rounded badge after the label. Example: a label of 8
     * characters plus "    5  " gives the size span from index 9 and the badge from index 10 to
     * the end. A count of zero or less shows the label alone.
     */
    private fun setCommentCount(count : Int){
        if (itemView != null){
            val mActivity = this.mActivity
            if (mActivity != null){
                if (count > 0){
                    val textComments = SpannableString(
                        mActivity!!.getString(R.string.comments)+"    $count  "
                    )

                    textComments.setSpan(
                        RoundedBackgroundSpan(mActivity!!, R.color.red),
                        mActivity!!.getString(R.string.comments).length+2,
                        textComments.length,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                    textComments.setSpan(RelativeSizeSpan(0.88f),
                        mActivity!!.getString(R.string.comments).length+1,
                        textComments.length,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                    itemView.findViewById<TextView>(R.id.task_comments_tv).text = textComments
                } else {
                    val textComments = SpannableString(
                        mActivity!!.getString(R.string.comments)
                    )
                    itemView.findViewById<TextView>(R.id.task_comments_tv).text = textComments
                }
            }
        }
    }

    /**
     * Green tick for Y, grey tick for any other status.
     */
    private fun setCompleteTask() {
        if (taskStatusVal == "Y") {
            itemView.findViewById<ImageView>(R.id.completeTaskIcon).setBackgroundResource(R.drawable.ic_check_green)
        } else {
            itemView.findViewById<ImageView>(R.id.completeTaskIcon).setBackgroundResource(R.drawable.ic_check_grey)
        }
    }

    /**
     * Set desc code function to webview
     */
    private fun setDescriptionTask() {
        // Wraps the description, or the tap-to-edit hint when it is empty, in a page that uses the
        // bundled OpenSans font at 14px, then loads it with a null base URL on a transparent
        // background. A null taskDesc makes the !! throw, and the catch then leaves the WebView as
        // it was.
        val mActivity = this.mActivity
        if (mActivity != null){
            try {
                val descriptionMain = if (taskDesc != "") {
                    taskDesc!!
                } else {
                    mActivity!!.getString(R.string.no_description_tap_edit)
                }

                val descBuild = buildString {
                    append("<html><head><style type=\"text/css\">")
                    append("@font-face {")
                    append("font-family: MyFont;")
                    append("src: url(\"file:///android_asset/fonts/OpenSans-Regular.ttf\")")
                    append("}body {")
                    append("font-family: MyFont; font-size: 14px; margin:0px; padding:0px 1px;}")
                    append("</style></head><body>")
                    append("$descriptionMain</body></html>")
                }

                val descriptionTask: String = descBuild
                itemView.findViewById<WebView>(R.id.wv_description).loadDataWithBaseURL(null, descriptionTask,
                    "text/html", "utf-8", null)
                itemView.findViewById<WebView>(R.id.wv_description).settings
                itemView.findViewById<WebView>(R.id.wv_description).setBackgroundColor(
                    mActivity!!.layoutInflater.context.resources
                        .getColor(R.color.transparent)
                )
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Shows the tracker start time converted to local dd MMM yyyy HH:mm, and the time passed from
     * endTime (the tracker start in GMT) to the current GMT time through AppInfo.getDiffTime.
     */
    @SuppressLint("SetTextI18n")
    private fun setDurationTask(endTime: String) {
        val mActivity = this.mActivity
        if (mActivity != null) {
            itemView.findViewById<LinearLayout>(R.id.wrapperStartedAt).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.taskStartedAt).text = AppInfo.getLocalTime(endTime,
                "yyyy-MM-dd'T'HH:mm:ss'Z'", "dd MMM yyyy HH:mm")

            val d1 = SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                Locale(AppInfo.getLanguage(mActivity))
            ).parse(endTime)

            d1?.let {
                val d2 = SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    Locale(AppInfo.getLanguage(mActivity))
                ).parse(AppInfo.getGMTNow(mActivity!!))
                d2?.let {
                    itemView.findViewById<RelativeLayout>(R.id.wrapperDuration).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.taskDuration).text = AppInfo.getDiffTime(d1, d2)
                }
            }
        }
    }

    /**
     * Stores the URL in assigedImage, then loads it with Glide as a circle without using the
     * memory cache. Both callbacks hide the spinner, and a failure also shows the letter avatar.
     * Returning false lets Glide still set the image or its error drawable. An empty URL shows the
     * letter avatar; a null URL makes the !! throw, and the catch hides the image and spinner.
     */
    private fun setImageAssigned(name : String?) {
        val parent = itemView
        try {
            setAssigedImage(name)
            if (assigedImage!!.isNotEmpty()) {
                Glide.with(parent).load(assigedImage).apply(RequestOptions()
                    .circleCrop()
                    .dontAnimate()
                    .skipMemoryCache(true)
                    .priority(Priority.HIGH)
                ).listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        parent.findViewById<AVLoadingIndicatorView>(R.id.loadImageTaskDetail).visibility = View.GONE
                        parent.findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.VISIBLE
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        parent.findViewById<AVLoadingIndicatorView>(R.id.loadImageTaskDetail).visibility = View.GONE
                        return false
                    }
                }).into(parent.findViewById<ImageView>(R.id.imageAssign))

            } else {
                parent.findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.VISIBLE
                parent.findViewById<AVLoadingIndicatorView>(R.id.loadImageTaskDetail).visibility = View.GONE
            }
        } catch (e: Exception) {
            parent.findViewById<ImageView>(R.id.imageAssign).visibility = View.GONE
            parent.findViewById<AVLoadingIndicatorView>(R.id.loadImageTaskDetail).visibility = View.GONE
        }
    }

    /**
     * Sets up PRDownloader with 30-second read and connect timeouts on every bind, then sets a VM
     * StrictMode policy with no checks enabled.
     */
    private fun setPRDownloader(){
        val mActivity = this.mActivity
        if (mActivity != null) {
            //setup download manager
            val config = PRDownloaderConfig.newBuilder()
                .setReadTimeout(30000)
                .setConnectTimeout(30000)
                .build()
            PRDownloader.initialize(mActivity, config)
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
        }
    }

    /**
     * PAUSE shows a green play button; any other state shows a grey pause button.
     */
    private fun setPlayPause() {
        if (currentStatusTask == "PAUSE") {
            itemView.findViewById<RelativeLayout>(R.id.wrapperPlayPause).setBackgroundResource(R.drawable.cornerfull_green_5dp)
            itemView.findViewById<ImageView>(R.id.iv_play_pause).setImageResource(R.drawable.ic_play)
        } else {
            itemView.findViewById<RelativeLayout>(R.id.wrapperPlayPause).setBackgroundResource(R.drawable.cornerfull_grey4)
            itemView.findViewById<ImageView>(R.id.iv_play_pause).setImageResource(R.drawable.ic_pause)
        }
    }

    /**
     * Any other value, null included, leaves the label as it was.
     */
    private fun setPriorityTask() {
        when (taskPriorityVal) {
            1 -> {
                itemView.findViewById<TextView>(R.id.taskPriority).setBackgroundResource(R.drawable.bg_status_high)
                itemView.findViewById<TextView>(R.id.taskPriority).text = "High"
            }
            2 -> {
                itemView.findViewById<TextView>(R.id.taskPriority).setBackgroundResource(R.drawable.bg_status_medium)
                itemView.findViewById<TextView>(R.id.taskPriority).text = "Medium"
            }
            3 -> {
                itemView.findViewById<TextView>(R.id.taskPriority).setBackgroundResource(R.drawable.bg_status_low)
                itemView.findViewById<TextView>(R.id.taskPriority).text = "Low"
            }
        }
    }

    /**
     * Rebuilds the avatar stack with a new adapter on every call. The horizontal list is reversed
     * and stacked from the end. An empty list shows the add collaborator prompt instead.
     */
    private fun setRecyclerCollaborator() {
        val parent = itemView
        if (parent != null && mActivity != null){
            if (collaborators.isNotEmpty()){
                parent.findViewById<RecyclerView>(R.id.listCollaboratorRv).visibility = View.VISIBLE
                parent.findViewById<TextView>(R.id.addCollaborator).visibility = View.GONE
                val adapter = StackMemberCollabAdapter(collaborators,
                    collaborators.size)
                val mLayoutManager = LinearLayoutManager(itemView.context,
                    LinearLayoutManager.HORIZONTAL, false)
                mLayoutManager.apply {
                    reverseLayout = true
                    stackFromEnd = true
                }
                parent.findViewById<RecyclerView>(R.id.listCollaboratorRv).layoutManager = mLayoutManager
                parent.findViewById<RecyclerView>(R.id.listCollaboratorRv).adapter = adapter
            } else {
                //show add collaborator text
                parent.findViewById<TextView>(R.id.addCollaborator).visibility = View.VISIBLE
                parent.findViewById<RecyclerView>(R.id.listCollaboratorRv).visibility = View.GONE
            }
        }
    }

    /**
     * Attaches commentAdapter to the comment list and handles its taps: delete asks for
     * confirmation, attachments download, images open the viewer, and likes are sent.
     */
    private fun setRecyclerComments() {
        if (itemView != null){
            val mActivity = this.mActivity
            if (mActivity != null){
                val mLayoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
                itemView.findViewById<RecyclerView>(R.id.rvTaskComment).layoutManager = mLayoutManager
                itemView.findViewById<RecyclerView>(R.id.rvTaskComment).adapter = commentAdapter
                commentAdapter.setList(comments)
                commentAdapter.setOnItemClickListener(object : TaskCommentAdapter.OnItemClickListener {
                    override fun onClickComment(view: View, item: TaskComment, position: Int) {}
                    // Deletion waits for the confirm dialog, so the id and type are stored first
                    // for confirmDelete.
                    override fun onClickDelete(view: View, item: TaskComment, position: Int) {
                        //delete commend dialog
                        setSendCommentId(item.commentId)
                        setSendCommentType(item.type)
                        openDeleteDialog("delete_comment")
                    }

                    override fun onClickMember(view: View, item: TaskComment, position: Int) {
                    }

                    // The tapped row view is passed on so requestDownload can show its spinner and
                    // icons.
                    override fun onClickAttachment(view: View, item: TaskComment, position: Int) {
                        requestDownload(item.commentAttachment, view)
                    }
                    override fun onClickImage(view: View, item: TaskComment, position: Int) {
                        openImageDialog(item.commentAttachment)
                    }

                    // The like is marked on screen right away; a successful resolveLikeComment
                    // then reloads the comments.
                    override fun onClickLike(view: View, item: TaskComment, position: Int) {
                        val payloadLike = LikeDeleteCommentPayload(
                            PrefsHelperB.getToken()!!,
                            PrefsHelperB.getCusId()!!.toInt(),
                            item.commentId,
                            getProjectId()!!
                        )
                        presenter.likeComment(payloadLike)
                        commentAdapter.setLikedMessage(position)
                    }
                })
                commentAdapter.setOnLongClickListener(object : TaskCommentAdapter.OnItemLongClickListener {
                    override fun onLongClickItem(view: View, item: TaskComment, position: Int) {}
                })
            }
        }
    }

    /**
     * Two-column grid of attachments. Tapping a file downloads it, tapping an image opens a slider
     * of every image attachment, and remove asks for confirmation first.
     */
    private fun setRecyclerFiles(){
        itemView.findViewById<RecyclerView>(R.id.rvTaskFiles).layoutManager = GridLayoutManager(mActivity, 2,
            GridLayoutManager.VERTICAL, false)
        itemView.findViewById<RecyclerView>(R.id.rvTaskFiles).adapter = attchAdapter

        // Refresh
        attchAdapter.setList(files)

        attchAdapter.setOnItemClickListener(object : TaskFileAttchAdapter.OnItemClickListener{
            override fun onClickAttachment(view: View, item: AttachmentAnnouncement, position: Int) {
                requestDownload(item.url, view)
            }

            // The slider gets only image URLs in file order as JSON, plus the index of the tapped
            // one. Example: files doc, img1, img2 with img2 tapped give index 1.
            override fun onClickImage(view: View, item: AttachmentAnnouncement, position: Int) {
                val newIntent = Intent(mActivity, ImageSliderActivity::class.java)
                var allImages : ArrayList<String> = arrayListOf()
                files.forEach {
                    if(checkFileType(it.url) == "image"){
                        allImages.add(it.url)
                    }
                }
                val index = allImages.indexOf(item.url)
                newIntent.putExtra("images", Gson().toJson(allImages))
                newIntent.putExtra("index", index)
                mActivity?.startActivity(newIntent)
                mActivity?.overridePendingTransition(0, 0)
            }

            override fun onClickRemove(view: View, item: AttachmentAnnouncement, position: Int) {
                setSendFileId(item.id)
                openDeleteDialog("delete_file")
            }

        })
    }

    /**
     * Shows the full history list; resolveGetActivityDetail later narrows it to the first ten
     * entries.
     */
    private fun setRecyclerHistory(){
        itemView.findViewById<RecyclerView>(R.id.rvTaskHistory).layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        itemView.findViewById<RecyclerView>(R.id.rvTaskHistory).adapter = historyAdapter

        historyAdapter.apply {
            // Refresh
            setList(histories)
        }
    }

    /**
     * Called after each detail reload and each local subtask toggle. It builds a fresh adapter
     * over subtasks and a fresh ItemTouchHelper for drag reordering; the adapter gets this holder
     * as its drag starter.
     */
    private fun setRecyclerSubtasks(){
        if (mActivity != null){

            itemView.findViewById<RecyclerView>(R.id.rvSubtask).layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)

            val subtaskAdapter = SubTaskAdapter(subtasks, this)
            itemView.findViewById<RecyclerView>(R.id.rvSubtask).adapter = subtaskAdapter

            subtaskAdapter.setOnItemClickListener(object : SubTaskAdapter.OnItemClickListener{
                override fun onClickComplete(view: View, item: DataActivity, position: Int) {
                    completeSubTaskUpdate(item)
                }

                // Opens the subtask in its own detail screen with this task's project ids and the
                // members sorted by name. The TaskItem is built from positional arguments, so
                // their order must match its constructor.
                override fun onClickItem(view: View, item: DataActivity, position: Int) {
                    mClickListener.onTapSubtask(itemView, theItem, position)
                    showSubtaskDetail(TaskItem(item.code, item.id, item.title, item.complete,
                        item.due_date, item.start_date,item.priority, item.description,
                        item.assignee_photo, item.assignee_name, item.assignee,
                        projectCustomerId!!, getProjectId()!!, item.project_name, item.column_id,
                        item.column_name, item.total_comment, item.total_file,
                        members.sortedWith(compareBy { it.memberName }), null, item.childs?.size,
                        item.tags?.size, item.collaborators?.size, false, true, item.created_at), position)
                }

                // Sends the new subtask order to the server
                override fun onDrag(lists: ArrayList<DataActivity>) {
                    // The new order is the order of the list. Every item is sent under the
                    // parent_id of the first one, which is unwrapped with !!. An empty list or a
                    // missing login sends nothing.
                    val mToken = PrefsHelperB.token
                    val mCus = PrefsHelperB.cusId
                    if(mToken != null && mCus != null){
                        if(lists.isNotEmpty()){
                            val itemIds = arrayListOf<ActivitySubtask>()
                            lists.forEach {
                                itemIds.add(ActivitySubtask(it.id))
                            }
                            presenter.moveSubtask(MoveSubtaskPayload(itemIds, mCus.toInt(),
                                lists[0].parent_id!!,
                                mToken))
                        }
                    }
                }

            })

            val mCallback = SimpleItemTouchHelperCallback(subtaskAdapter)
            mItemTouchHelper = ItemTouchHelper(mCallback)
            mItemTouchHelper?.attachToRecyclerView(itemView.findViewById<RecyclerView>(R.id.rvSubtask))
        }
    }

    /**
     * Fills the copy dialog's column spinner with the titles in columnList order; copyTaskProject
     * looks the chosen title up again.
     */
    fun setSpinnerColumn(){
        if (itemView != null && mActivity != null){
            val showCol = ArrayList<String>()
            columnList.forEach{
                showCol.add(it.title)
            }

            val adapter = ArrayAdapter(mActivity!!, android.R.layout.simple_spinner_dropdown_item, showCol)
            spinnerColumn?.adapter = adapter
        }
    }

    /**
     * Lists every project except the task's current one, or all of them when projectId is null.
     * The same filtered list goes to ProjectSpinnerListener, so its positions line up with the
     * spinner.
     */
    private fun setSpinnerProject(){
        if (itemView != null && mActivity != null){
            val showProject = ArrayList<String>()
            val defaultProject = ArrayList<DataProject>()
            projectList.forEach {
                val pid = it.id
                if(getProjectId() == null){
                    showProject.add(it.title)
                    defaultProject.add(it)
                } else if(pid != getProjectId()){
                    showProject.add(it.title)
                    defaultProject.add(it)
                }
            }

            val adapter = ArrayAdapter(mActivity!!, android.R.layout.simple_spinner_dropdown_item, showProject)
            spinnerProject?.adapter = adapter
            spinnerProject?.onItemSelectedListener = ProjectSpinnerListener(defaultProject, this)
        }
    }

    /**
     * API 19 and 20 use a translucent status bar. On 21 and later that flag is cleared and the bar
     * painted transparent, with layout flags that let the content draw under it. A call with no
     * argument resolves to this overload, not to the dialog version below.
     */
    private fun setStatusBar(){
        if (itemView != null && mActivity != null){
            val window: Window = mActivity!!.getWindow()
            if (Build.VERSION.SDK_INT in 19..20) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
            if (Build.VERSION.SDK_INT >= 19) {
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
            //make fully Android Transparent Status bar
            if (Build.VERSION.SDK_INT >= 21) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.statusBarColor = Color.TRANSPARENT
            }
        }
    }

    /**
     * Redraws every tag chip followed by the add chip. With no tags the group stays empty and the
     * add tags label is shown instead.
     */
    private fun setTagsChip(){
        if (itemView != null && mActivity != null){
            itemView.findViewById<ChipGroup>(R.id.listTagsRv).removeAllViews()
            if(tags.isNotEmpty()){
                itemView.findViewById<TextView>(R.id.addTags).visibility = View.GONE
                tags.forEach {
                    tagChip(it.tag, it.color)
                }
                addTagChip()
            } else {
                itemView.findViewById<TextView>(R.id.addTags).visibility = View.VISIBLE
            }
        }
    }

    /**
     * The tag dialog is not cancelable, so its yes and no buttons are the only way to close it.
     */
    @SuppressLint("RestrictedApi")
    private fun showAddTags(){
        if (itemView != null && mActivity != null){
            titleSubtask = ""
            val dialogBuilder = AlertDialog.Builder(mActivity!!)
            val inflater = mActivity!!.layoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_tag_add, null)
            setAddTag(dialogView)

            dialogBuilder.setView(dialogView, 30, 20, 30, 20)

            dialogAddTag = dialogBuilder.create()
            dialogAddTag?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            dialogAddTag?.setCancelable(false)
            dialogAddTag?.show()
        }
    }

    /**
     * Lists every member except the assignee, sorted by name, with the current collaborators
     * marked. Each tap toggles one collaborator locally, redraws the avatar stack and sends the
     * change. Typing in the search box filters the list.
     */
    private fun showCollaboratorBottom() {
        if (itemView != null && mActivity != null){
            val inflater = mActivity!!.layoutInflater
            val view = inflater.inflate(R.layout.dialog_list_search, null)

            bottomCollabDialog = BottomSheetDialog(view.context)
            bottomCollabDialog.setContentView(view)
            bottomCollabDialog.show()
            bottomCollabDialog.setCancelable(true)
            bottomCollabDialog.setCanceledOnTouchOutside(true)

            view.findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
            view.findViewById<RecyclerView>(R.id.rv_list).adapter = collabAdapter

            var selectedCol = ArrayList<TaskMember>()
            // Sorting changes members itself, so the assignee sheet sees the same order
            // afterwards.
            if (members.size > 1) members.sortWith(compareBy { it.memberName })

            members.forEach {
                it.isMore = false
                if (assignedId != null){
                    if (it.memberId != assignedId){
                        selectedCol.add(it)
                    }
                } else {
                    selectedCol.add(it)
                }
            }

            collabAdapter.setListMultiple(selectedCol, collaborators)
            collabAdapter.setOnItemClickListener(object : TaskMemberAdapter.OnItemClickListener{
                override fun onClickItem(view: View, item: TaskMember, position: Int) {
                    // A tap toggles membership: a member already in collaborators is removed,
                    // otherwise a Collaborator is added for this task. The taskIdVal!! throws
                    // if no task id is set.
                    val findSelectedId = collaborators.find { it.account_id == item.memberId }
                    if (findSelectedId != null){
                        collaborators.remove(findSelectedId)
                        collabAdapter.setSelected(position, false)
                    } else {
                        collaborators.add(Collaborator(item.memberId, taskIdVal!!, "", 0,
                            0, item.memberPhoto, item.memberName))
                        collabAdapter.setSelected(position, true)
                    }
                    // The avatar stack is redrawn before the server answers.
                    setRecyclerCollaborator()

                    updateCollaborator(item)
                }

                override fun onClickMore(view: View, item: TaskMember, position: Int) {

                }
            })

            view.findViewById<EditText>(R.id.search_text).addTextChangedListener(object : TextWatcher{
                override fun afterTextChanged(p0: Editable?) {}

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    collabAdapter.getFilter(s.toString())
                }
            })
        }
    }

    /**
     * Column picker. Tapping a column sets columnId and the label locally, sends the move, and
     * closes the sheet. The list opens scrolled to the current column, found by its label text.
     */
    private fun showColumnBottom() {
        val mActivity = this.mActivity ?: return

        var view: View = mActivity.layoutInflater.inflate(R.layout.dialog_list_search, null)
        bottomColumnDialog = BottomSheetDialog(view.context)
        bottomColumnDialog.setContentView(view)
        bottomColumnDialog.show()
        bottomColumnDialog.setCancelable(false)
        bottomColumnDialog.setCanceledOnTouchOutside(true)

        view.findViewById<EditText>(R.id.search_text).visibility = View.GONE
        view.findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.rv_list).adapter = columnsAdapter
        columnsAdapter.setList(columns, itemView.findViewById<TextView>(R.id.taskColumn).text.toString())
        columnsAdapter.setOnItemClickListener(object:TaskColumnAdapter.OnItemClickListener{
            override fun onClickItem(view: View, item: Column, position: Int) {
                columnId = item.id
                initColumnName(item.title)
                submitMoveActivity()
                bottomColumnDialog.dismiss()
            }
        })
        view.findViewById<RecyclerView>(R.id.rv_list).scrollToPosition(columnsAdapter.getPositionSelected())
    }

    /**
     * Full-screen rich text editor for the description. sendDesc starts as the current text and
     * follows every change. Saving trims it, sends the full edit and redraws the WebView.
     * firstLoad makes the keyboard toggle happen only on the editor's first ready load.
     */
    private fun showDescriptionDialog() {
        if (itemView == null) return
        val mActivity = mActivity ?: return
        var firstLoad = true
        val builder = AlertDialog.Builder(mActivity, android.R.style.Theme_Light)
        val view: View = mActivity.layoutInflater.inflate(R.layout.dialog_description, null)
        var sendDesc = taskDesc ?: ""

        view.findViewById<RichEditor>(R.id.description_text).html = taskDesc
        view.findViewById<RichEditor>(R.id.description_text).setOnTextChangeListener(RichEditor.OnTextChangeListener {
            sendDesc = it.toString()
        })
        view.findViewById<RichEditor>(R.id.description_text).setOnInitialLoadListener{ isReady ->
            if (isReady && firstLoad) {
                firstLoad = false
                val inputManager: InputMethodManager = mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
            }
        }
        // Requests focus inside the editor so typing starts there.
        view.findViewById<RichEditor>(R.id.description_text).focusEditor()

        // Let the dialog window take focus so the keyboard can reach the editor
        view.post(Runnable {
            dialogDesc?.window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        })

        view.findViewById<LinearLayout>(R.id.mEditorBold).setOnClickListener {
            view.findViewById<RichEditor>(R.id.description_text).setBold()
        }
        view.findViewById<LinearLayout>(R.id.mEditorItalic).setOnClickListener {
            view.findViewById<RichEditor>(R.id.description_text).setItalic()
        }
        view.findViewById<LinearLayout>(R.id.mEditorUnderline).setOnClickListener {
            view.findViewById<RichEditor>(R.id.description_text).setUnderline()
        }
        view.findViewById<LinearLayout>(R.id.mEditorStrike).setOnClickListener {
            view.findViewById<RichEditor>(R.id.description_text).setStrikeThrough()
        }
        view.findViewById<LinearLayout>(R.id.mEditorBullet).setOnClickListener {
            view.findViewById<RichEditor>(R.id.description_text).setBullets()
        }
        view.findViewById<LinearLayout>(R.id.mEditorNumber).setOnClickListener {
            view.findViewById<RichEditor>(R.id.description_text).setNumbers()
        }

        // The description is stored and sent before the WebView is redrawn from it.
        view.findViewById<TextView>(R.id.save_desc_btn).setOnClickListener {
            taskDesc = sendDesc.trim()
            submitEditActivity()
            setDescriptionTask()
            dialogDesc?.dismiss()
            keyboardHandle()
        }
        view.findViewById<LinearLayout>(R.id.iv_back).setOnClickListener {
            dialogDesc?.dismiss()
        }
        builder.setView(view)
        dialogDesc = builder.create()

        dialogDesc?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The resize mode shrinks the dialog when the keyboard opens, so the editor stays visible.
        dialogDesc?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        dialogDesc?.show()
        // Calls the overload that takes the dialog, so the status bar steps apply to the dialog's
        // window.
        setStatusBar(dialogDesc)
    }

    /**
     * Assignee picker. A tap sets the name, photo and id locally and sends the full edit. The list
     * opens scrolled to the current assignee.
     */
    private fun showMemberBottom() {
        val mActivity = this.mActivity ?: return
        var view: View = mActivity.layoutInflater.inflate(R.layout.dialog_list_search, null)
        bottomMemberDialog = BottomSheetDialog(view.context)
        bottomMemberDialog.setContentView(view)
        bottomMemberDialog.show()
        bottomMemberDialog.setCancelable(false)
        bottomMemberDialog.setCanceledOnTouchOutside(true)
        view.findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.rv_list).adapter = memberAdapter
        members.forEach {
            it.isMore = false
        }
        if (members.size > 1) members.sortWith(MemberNameComparator())
        memberAdapter.setList(members, assigedName)
        memberAdapter.setOnItemClickListener(object : TaskMemberAdapter.OnItemClickListener{
            override fun onClickItem(view: View, item: TaskMember, position: Int) {
                assigedName = item.memberName
                itemView.findViewById<TextView>(R.id.assignName).text = assigedName
                setImageAssigned(item.memberPhoto)
                assignedId = item.memberId
                submitEditActivity()
                bottomMemberDialog.dismiss()
            }
            override fun onClickMore(view: View, item: TaskMember, position: Int) {}
        })
        view.findViewById<RecyclerView>(R.id.rv_list).scrollToPosition(memberAdapter.getPositionSelected())
        view.findViewById<EditText>(R.id.search_text).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                memberAdapter.getFilter(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })
    }

    /**
     * Month and year jump for the range calendar. Choose scrolls the calendar to the 28th of the
     * picked month, a day that exists in every month.
     */
    private fun showMonthYearDialog(startYear: Int, endYear: Int, viewDateRange: View, currMonth: Int, currYear: Int) {
        if (itemView == null) return
        val mActivity = this.mActivity ?: return
        val builder = AlertDialog.Builder(mActivity, R.style.ActionThemeDialog)
        val view = mActivity.layoutInflater.inflate(R.layout.dialog_month_picker, null)

        val picker_month = view.findViewById<NumberPicker>(R.id.picker_month)
        val picker_year = view.findViewById<NumberPicker>(R.id.picker_year)
        val btnCancel = view.findViewById<RelativeLayout>(R.id.relative_cancel)
        val btnChoose = view.findViewById<RelativeLayout>(R.id.relative_choose)

        var calendar = Calendar.getInstance()

        val font = Typeface.createFromAsset(mActivity.assets, "fonts/OpenSans-Regular.ttf")
        picker_month.typeface = font
        picker_year.typeface = font
        // Months has 12 entries, so the wheel runs from 0 to 11 like Calendar's months.
        picker_month.minValue = 0
        picker_month.maxValue = Months.size - 1
        picker_month.wrapSelectorWheel = true
        picker_month.displayedValues = Months
        picker_month.value = currMonth
        picker_month.setFormatter { index -> Months[index] }
        picker_year.minValue = startYear
        picker_year.maxValue = endYear
        picker_year.value = currYear

        builder.setView(view)
        val dialog = builder.create()
        dialog.show()

        btnChoose.setOnClickListener {
            calendar = Calendar.getInstance()
            calendar.set(picker_year.value, picker_month.value, 28)
            val date = calendar.time
            viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).scrollToDate(date)
            dialog.dismiss()
        }
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * Hides the link and switches the adapter from the first ten entries to the full list.
     */
    private fun showMoreHistory() {
        val mActivity = this.mActivity ?: return
        itemView.findViewById<TextView>(R.id.taskHistoryShowMore).visibility = View.GONE
        historyAdapter.setList(histories)
    }

    /**
     * Message dialog. Only the delete_activity tag does more than close it, taking the user back
     * through onTapBack. It is not shown while the Activity is finishing.
     */
    @SuppressLint("RestrictedApi")
    private fun showOK(message: String, tag: String) {
        if (mActivity != null) {
            val builder = AlertDialog.Builder(mActivity!!, R.style.ActionThemeDialog)
            val inflater: LayoutInflater = mActivity!!.layoutInflater
            val dialogLayout = inflater.inflate(R.layout.dialog_ok, null)

            builder.setView(dialogLayout, 25, 20, 25, 20)
            dialogOK = builder.create()
            dialogOK?.window?.setBackgroundDrawable(
                ColorDrawable(
                    Color.TRANSPARENT
                )
            )

            if (!mActivity!!.isFinishing) {
                dialogOK?.show()
            }

            val tv_message = dialogLayout.findViewById<View>(R.id.tvMessage) as TextView

            tv_message.text = message

            val btn_yes = dialogLayout.findViewById<View>(R.id.btn_yes) as Button
            btn_yes.setOnClickListener {
                dialogOK?.dismiss()
                when (tag) {
                    "delete_activity" -> {
                        // click OK after delete activity
                        mClickListener.onTapBack(itemView, theItem, position)
                    }
                }
            }
        }
    }

    /**
     * Priority picker listing Low, Medium and High with their colors. The current label text marks
     * the selection. A tap stores the id, sends the full edit and redraws the label.
     */
    private fun showPriorityBottom() {
        itemView?.let {
            mActivity?.let { activity ->
                priorities.clear()
                priorities.add(TaskPriority(3, "Low", "#5CB85C", false))
                priorities.add(TaskPriority(2, "Medium", "#FF8040", false))
                priorities.add(TaskPriority(1, "High", "#F44336", false))

                val inflater: LayoutInflater = activity.layoutInflater
                val dialogLayout = inflater.inflate(R.layout.dialog_list_search, null)
                bottomPriorityDialog = BottomSheetDialog(dialogLayout.context)
                bottomPriorityDialog.setContentView(dialogLayout)
                bottomPriorityDialog.show()
                bottomPriorityDialog.setCancelable(false)
                bottomPriorityDialog.setCanceledOnTouchOutside(true)

                dialogLayout.findViewById<EditText>(R.id.search_text).visibility = View.GONE

                dialogLayout.findViewById<RecyclerView>(R.id.rv_list).layoutManager =
                    LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                dialogLayout.findViewById<RecyclerView>(R.id.rv_list).adapter = priorityAdapter

                priorityAdapter.setList(priorities, it.findViewById<TextView>(R.id.taskPriority).text.toString())

                priorityAdapter.setOnItemClickListener(object :
                    TaskPriorityAdapter.OnItemClickListener {
                    override fun onClickItem(view: View, item: TaskPriority, position: Int) {
                        setTaskPriorityVal(item.priorityId)
                        submitEditActivity()

                        setPriorityTask()

                        bottomPriorityDialog.dismiss()

                    }
                })

                // Scroll to active position
                dialogLayout.findViewById<RecyclerView>(R.id.rv_list)
                    .scrollToPosition(priorityAdapter.getPositionSelected())

                // search
                dialogLayout.findViewById<EditText>(R.id.search_text).addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        priorityAdapter.getFilter(s.toString())
                    }
                })
            }
        }
    }

    /**
     * Project picker. A tap sends the move with the old project name and the new id, then sets
     * projectId and the label before the answer arrives; a successful resolveMoveTaskProject
     * reloads the detail.
     */
    private fun showProjectBottom() {
        itemView?.let {
            mActivity?.let { activity ->
                val inflater: LayoutInflater = activity.layoutInflater
                val dialogLayout = inflater.inflate(R.layout.dialog_list_search, null)
                bottomProjectDialog = BottomSheetDialog(dialogLayout.context)
                bottomProjectDialog.setContentView(dialogLayout)
                bottomProjectDialog.show()
                bottomProjectDialog.setCancelable(false)
                bottomProjectDialog.setCanceledOnTouchOutside(true)

                dialogLayout.findViewById<EditText>(R.id.search_text).visibility = View.GONE

                dialogLayout.findViewById<RecyclerView>(R.id.rv_list).layoutManager =
                    LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                dialogLayout.findViewById<RecyclerView>(R.id.rv_list).adapter = projectAdapter

                projectAdapter.setList(projectList, it.findViewById<TextView>(R.id.taskProject).text.toString())

                projectAdapter.setOnItemClickListener(object : TaskProjectListAdapter.OnItemClickListener {
                    override fun onClickItem(view: View, item: DataProject, position: Int) {
                        presenter.moveTaskProject(
                            PrefsHelperB.token!!,
                            PrefsHelperB.cusId!!.toInt(),
                            taskIdVal!!,
                            projectNameVal!!,
                            item.id
                        )
                        setProjectId(item.id)
                        initProjectNameVal(item.title)
                        bottomProjectDialog.dismiss()
                    }
                })

                // Scroll to active position
                dialogLayout.findViewById<RecyclerView>(R.id.rv_list)
                    .scrollToPosition(projectAdapter.getPositionSelected())

                // search
                dialogLayout.findViewById<EditText>(R.id.search_text).addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        projectAdapter.getFilter(s.toString())
                    }
                })
            }
        }
    }

    /**
     * Range calendar with start and end time fields, from 1 January fifteen years back to 1
     * January sixteen years ahead. It preselects the stored dates or today. Choose turns the
     * picked range into GMT strings, redraws the label and sends the full edit.
     */
    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    private fun showRangeDateBottom() {
        itemView?.let { itemView ->
            mActivity?.let {activity ->
                val inflater = activity.layoutInflater
                val viewDateRange = inflater.inflate(R.layout.dialog_calendar_range, null)
                viewDateRange.findViewById<ConstraintLayout>(R.id.time_calendar_wrapper).visibility = View.VISIBLE
                viewDateRange.findViewById<EditText>(R.id.et_start_date_time).setOnClickListener {
                    showTimePicker(viewDateRange.findViewById(R.id.et_start_date_time))
                }

                viewDateRange.findViewById<EditText>(R.id.et_end_date_time).setOnClickListener {
                    showTimePicker(viewDateRange.findViewById(R.id.et_end_date_time))
                }

                bottomDateDialog = BottomSheetDialog(viewDateRange.context)
                bottomDateDialog.setContentView(viewDateRange)
                bottomDateDialog.show()

                val today = Date()
                // Date.year counts from 1900, so adding 1900 gives the calendar year.
                val startYear = 1900 + today.year - 15
                val endYear = 1900 + today.year + 15

                val minDate = Calendar.getInstance().apply {
                    set(startYear, 0, 1)
                }
                val maxDate = Calendar.getInstance().apply {
                    set(1 + endYear, 0, 1)
                }

                val fontName = Typeface.createFromAsset(activity.assets, "fonts/OpenSans-Regular.ttf")
                viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).setTypeface(fontName)
                viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).setDateTypeface(fontName)
                viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).setTitleTypeface(fontName)

                // With no stored start date, both times default to the current time and today is
                // selected.
                if (taskStartDateVal == null || taskStartDateVal == "0001-01-01" || taskStartDateVal == "") {
                    viewDateRange.findViewById<EditText>(R.id.et_start_date_time).setText(SimpleDateFormat("HH:mm").format(Date()))
                    viewDateRange.findViewById<EditText>(R.id.et_end_date_time).setText(SimpleDateFormat("HH:mm").format(Date()))
                    viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view)
                        .init(minDate.time, maxDate.time, SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(activity))))
                        .inMode(CalendarPickerView.SelectionMode.RANGE)
                        .withSelectedDate(Date())
                } else {
                    // The times come from DateUtils.parse reading the stored text as HH:mm, and
                    // 00:00 counts as no time and is replaced by the current time. The date-only
                    // pattern reads just the leading day of the stored text; if that throws, the
                    // full timestamp pattern is tried.
                    val dates: List<Date> = try {
                        val times = DateUtils.parse(taskStartDateVal, "yyyy-MM-dd'T'HH:mm:ss'Z'", "HH:mm")
                        val timesEnd = DateUtils.parse(taskDueDateVal, "yyyy-MM-dd'T'HH:mm:ss'Z'", "HH:mm")
                        if (times != "00:00") {
                            viewDateRange.findViewById<EditText>(R.id.et_start_date_time).setText(times)
                        } else {
                            viewDateRange.findViewById<EditText>(R.id.et_start_date_time).setText(SimpleDateFormat("HH:mm").format(Date()))
                        }
                        if (timesEnd != "00:00") {
                            viewDateRange.findViewById<EditText>(R.id.et_end_date_time).setText(timesEnd)
                        } else {
                            viewDateRange.findViewById<EditText>(R.id.et_end_date_time).setText(SimpleDateFormat("HH:mm").format(Date()))
                        }
                        val startDate = SimpleDateFormat("yyyy-MM-dd").parse(taskStartDateVal)
                        val endDate = SimpleDateFormat("yyyy-MM-dd").parse(taskDueDateVal)
                        listOf(startDate, endDate)
                    } catch (e: Exception) {
                        // fall back to the full timestamp format
                        val times = DateUtils.parse(taskStartDateVal, "yyyy-MM-dd'T'HH:mm:ss'Z'", "HH:mm")
                        val timesEnd = DateUtils.parse(taskDueDateVal, "yyyy-MM-dd'T'HH:mm:ss'Z'", "HH:mm")
                        if (times != "00:00") {
                            viewDateRange.findViewById<EditText>(R.id.et_start_date_time).setText(times)
                        } else {
                            viewDateRange.findViewById<EditText>(R.id.et_start_date_time).setText(SimpleDateFormat("HH:mm").format(Date()))
                        }
                        if (timesEnd != "00:00") {
                            viewDateRange.findViewById<EditText>(R.id.et_end_date_time).setText(timesEnd)
                        } else {
                            viewDateRange.findViewById<EditText>(R.id.et_end_date_time).setText(SimpleDateFormat("HH:mm").format(Date()))
                        }
                        val startDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(taskStartDateVal)
                        val endDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(taskDueDateVal)
                        listOf(startDate, endDate)
                    }
                    // If selecting the stored dates throws, today is selected instead.
                    try {
                        viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view)
                            .init(minDate.time, maxDate.time, SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(activity))))
                            .inMode(CalendarPickerView.SelectionMode.RANGE)
                            .withSelectedDates(dates)
                    } catch (e: Exception) {
                        viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view)
                            .init(minDate.time, maxDate.time, SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(activity))))
                            .inMode(CalendarPickerView.SelectionMode.RANGE)
                            .withSelectedDate(Date())
                    }
                }

                // Uses the first and last selected days, so a single tap gives the same day for
                // both. Each day gets its HH:mm field plus :00, or midnight when the field is
                // empty, and is converted from local time to GMT. Example: a day with start 09:30
                // becomes that day's 09:30:00 local before the conversion.
                viewDateRange.findViewById<Button>(R.id.picker_choose).setOnClickListener {
                    val selectedDate: List<Date> = viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).selectedDates
                    val df = SimpleDateFormat("dd MMMM yyyy HH:mm")
                    displayStartDate = df.format(selectedDate[0])
                    var dp = viewDateRange.findViewById<EditText>(R.id.et_start_date_time).text.toString().trim()
                    taskStartDateVal = if (dp.isNotEmpty()) {
                        "${SimpleDateFormat("yyyy-MM-dd").format(selectedDate[0])} $dp:00"
                    } else {
                        "${SimpleDateFormat("yyyy-MM-dd").format(selectedDate[0])} 00:00:00"
                    }

                    taskStartDateVal = AppInfo.getGMTTime(taskStartDateVal!!, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss")
                    serverStartDateVal = taskStartDateVal
                    // Both the task and server fields get the GMT text, so the next edit sends
                    // exactly this value.
                    displayEndDate = df.format(selectedDate[selectedDate.size - 1])
                    dp = viewDateRange.findViewById<EditText>(R.id.et_end_date_time).text.toString().trim()
                    taskDueDateVal = if (dp.isNotEmpty()) {
                        "${SimpleDateFormat("yyyy-MM-dd").format(selectedDate[selectedDate.size - 1])} $dp:00"
                    } else {
                        "${SimpleDateFormat("yyyy-MM-dd").format(selectedDate[selectedDate.size - 1])} 00:00:00"
                    }
                    taskDueDateVal = AppInfo.getGMTTime(taskDueDateVal!!, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss")
                    serverDueDateVal = taskDueDateVal
                    itemView.findViewById<TextView>(R.id.taskDueDate).text = if (displayStartDate != displayEndDate) {
                        "$displayStartDate - $displayEndDate"
                    } else {
                        displayEndDate
                    }
                    submitEditActivity()
                    bottomDateDialog.dismiss()
                }

                viewDateRange.findViewById<LinearLayout>(R.id.picker_date).setOnClickListener {
                    val calManager = viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).layoutManager as LinearLayoutManager
                    val position: Int = calManager.findFirstVisibleItemPosition()
                    // the calendar lists one row per month, starting in January of startYear
                    val currMonth = position % 12
                    // Example: with first visible row 27, the month is 27 % 12 = 3, which is
                    // April, and the year is startYear + 2.
                    val currYear = startYear + Math.floor((position / 12).toDouble()).toInt()

                    showMonthYearDialog(
                        startYear,
                        endYear,
                        viewDateRange,
                        currMonth,
                        currYear
                    )
                }
            }
        }
    }

    /**
     * Reads the shown start time back, lets the user pick a date and then a time, and restarts
     * tracking from the new start. The picker's zero-based month is passed on plus one.
     */
    private fun showStartedAt() {
        itemView?.let { view ->
            mActivity?.let {activity ->
                val startedSdf = SimpleDateFormat("dd MMM yyyy HH:mm", Locale(AppInfo.getLanguage(activity)))
                val startedAt = startedSdf.parse(view.findViewById<TextView>(R.id.taskStartedAt).text.toString())

                val cal: Calendar = Calendar.getInstance()
                cal.setTime(startedAt)

                val currentYear = cal.get(Calendar.YEAR)
                val currentMonth = cal.get(Calendar.MONTH)
                val currentDay = cal.get(Calendar.DAY_OF_MONTH)

                DatePickerDialog(activity, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                    showStartedAtTime(year, month + 1, dayOfMonth)
                }, currentYear, currentMonth, currentDay).show()
            }
        }
    }

    private fun showStartedAtTime(year: Int, month: Int, day: Int) {
        itemView?.let { view ->
            mActivity?.let { activity ->
                val startedSdf = SimpleDateFormat("dd MMM yyyy HH:mm", Locale(AppInfo.getLanguage(activity)))
                val startedAt = startedSdf.parse(view.findViewById<TextView>(R.id.taskStartedAt).text.toString())

                val cal: Calendar = Calendar.getInstance()
                cal.setTime(startedAt)

                val currentHour = cal.get(Calendar.HOUR_OF_DAY)
                val currentMinute = cal.get(Calendar.MINUTE)

                TimePickerDialog(activity, TimePickerDialog.OnTimeSetListener { _, hour, minute ->
                    val s = "$year-$month-$day $hour:$minute"
                    // The text is built as year-month-day hour:minute without zero padding, and
                    // DateUtils.parse turns it into the display pattern. A null result leaves
                    // everything unchanged.
                    val d = DateUtils.parse(s, "yyyy-MM-dd HH:mm", "dd MMM yyyy HH:mm")
                    if (d != null) {
                        view.findViewById<TextView>(R.id.taskStartedAt).text = d
                        val sdFormat = SimpleDateFormat("dd MMM yyyy HH:mm", Locale(AppInfo.getLanguage(activity)))
                        // The picked local time is formatted in GMT and sent as the new tracker
                        // start with the current duration and state.
                        sdFormat.parse(d)?.let { mDetailResultDate ->
                            val formatDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale(AppInfo.getLanguage(activity)))
                            formatDate.timeZone = TimeZone.getTimeZone("gmt")
                            val gmtTime = formatDate.format(mDetailResultDate)
                            startTracking(gmtTime, durationTask, currentStatusTask)
                        }
                    }
                }, currentHour, currentMinute, true).show()
            }
        }
    }

    /**
     * Opens the subtask in its own detail Activity, passing its fields as extras and the members
     * as JSON. The result returns to the Activity with TaskBoardActivity.TASK_DETAIL.
     */
    private fun showSubtaskDetail(obj: TaskItem, position: Int) {
        mActivity?.let {activity ->
            val iTaskDetail = Intent(activity, TaskDetailActivity::class.java)

            iTaskDetail.putExtra("taskId", obj.taskId)
            iTaskDetail.putExtra("taskName", obj.taskName)
            iTaskDetail.putExtra("taskPriority", obj.taskPriority)
            iTaskDetail.putExtra("taskDueDate", obj.taskDueDate)
            iTaskDetail.putExtra("taskStartDate", obj.taskStartDate)
            iTaskDetail.putExtra("taskDesc", obj.taskDesc)
            iTaskDetail.putExtra("taskStatus", obj.taskStatus)
            iTaskDetail.putExtra("assigedName", obj.assignedName)
            iTaskDetail.putExtra("assigedImage", obj.assignedImage)
            iTaskDetail.putExtra("assignedId", obj.assignedId)
            iTaskDetail.putExtra("position", position)
            iTaskDetail.putExtra("projectCusId", obj.projectCusId)
            iTaskDetail.putExtra("projectId", obj.projectId)
            iTaskDetail.putExtra("columnId", obj.columnId)
            iTaskDetail.putExtra("columnName", obj.columnName)
            iTaskDetail.putExtra("projectMember", Gson().toJson(obj.members))
            iTaskDetail.putExtra("isSubtask", true)
            iTaskDetail.putExtra("parentName", taskNameVal)

            activity.startActivityForResult(iTaskDetail, TaskBoardActivity.TASK_DETAIL)
            activity.overridePendingTransition(0, 0)
        }
    }

    /**
     * Starts at the field's HH:mm, or at the current time when the field is empty, and writes the
     * pick back zero-padded, for example hour 7 and minute 5 become 07:05.
     */
    private fun showTimePicker(editText: EditText) {
        if(itemView != null){
            val ctx = mActivity
            if (ctx != null) {
                var time = Date()
                val prevString = editText.text.toString()
                if(prevString != ""){
                    val formatTime = SimpleDateFormat("HH:mm", Locale(AppInfo.getLanguage(ctx)))
                    time = formatTime.parse(prevString)
                }
                val calendar = Calendar.getInstance()
                calendar.time = time
                val hInitialTime = calendar.get(Calendar.HOUR_OF_DAY)
                val wInitialTime = calendar.get(Calendar.MINUTE)
                val tpd = TimePickerDialog(ctx,
                    TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
                        editText.setText("${if(hourOfDay <= 9){
                            "0"+hourOfDay
                        }else{
                            hourOfDay
                        }}:${if(minute <= 9){
                            "0"+minute
                        }else{
                            minute
                        }}")

                    }, hInitialTime, wInitialTime,true)
                tpd.show()
            }
        }
    }

    /**
     * Sends the tracker state with timerStart in both start slots and timerEnd after them.
     * resolveStartActivity reloads the detail unless the response reports the date as future.
     */
    private fun startTracking(timerStart: String, timerEnd:String, state: String){
        val startActivityPayload = StartActivityPayload(
            taskIdVal!!,
            PrefsHelperB.cusId!!.toInt(),
            timerStart,
            timerStart,
            timerEnd,
            state,
            PrefsHelperB.token!!
        )
        presenter.startActivity(startActivityPayload)
    }

    /**
     * Sends the whole task state for every single-field edit (title, assignee, priority, dates,
     * description). Every field is unwrapped, so a null one throws before anything is sent. The
     * dates come from the server fields, which hold GMT text.
     */
    private fun submitEditActivity(){
        val editActivityPayload = EditActivityPayload(
            PrefsHelperB.token!!,
            PrefsHelperB.cusId!!.toInt(),
            columnId!!,
            taskIdVal!!,
            taskNameVal!!,
            taskPriorityVal!!,
            assignedId!!,
            assigedName!!,
            assigedImage!!,
            taskDesc!!,
            serverDueDateVal!!,
            projectId!!,
            taskStatusVal!!,
            serverStartDateVal!!,
            null
        )
        presenter.editActivity(editActivityPayload, true)
    }

    /**
     * Moves the task to columnId, with an empty list in the fifth slot. A successful
     * resolveMoveActivity only records the move.
     */
    private fun submitMoveActivity(){
        val moveActivityPayload = MoveActivityPayload(
            PrefsHelperB.token!!,
            PrefsHelperB.cusId!!.toInt(),
            columnId!!,
            taskIdVal!!,
            listOf(),
            projectId!!
        )
        presenter.moveActivity(moveActivityPayload)
    }

    /**
     * Draws a saved tag's chip in the same color scheme as setChipGroup. Tapping it looks the tag
     * up by its text and asks to delete it.
     */
    private fun tagChip(text: String, color: String){
        val ctx = mActivity
        if(itemView != null && ctx != null){
            val chip = LayoutInflater.from(ctx).inflate(R.layout.row_chip_item_action, null, false) as Chip
            chip.isCheckable = false
            chip.text = text
            chip.setTextColor(Color.parseColor(color))
            val colorBackground = "#55${color.replace("#","")}"
            chip.chipBackgroundColor = setChipBackgroundColor(
                Color.parseColor(colorBackground),
                Color.parseColor(colorBackground)
            )
            // tagFind is null when no tag has that text; confirmDelete then does nothing for
            // delete_tag.
            chip.setOnClickListener {
                val chipName = chip.text
                tagFind = tags.firstOrNull { it.tag == chipName }
                openDeleteDialog("delete_tag")
            }
            itemView.findViewById<ChipGroup>(R.id.listTagsRv).addView(chip)
        }
    }

    /**
     * Sends one member toggle with the task and projectId; the payload does not say whether the
     * member was added or removed. Nothing is sent without a token or task id.
     */
    private fun updateCollaborator(item: TaskMember){
        PrefsHelperB.token?.let { token ->
            taskIdVal?.let { taskId ->
                val taskCollabPayload = CollaboratorPayload(
                    item.memberId,
                    taskId,
                    token,
                    projectId
                )
                presenter.updateCollaborator(taskCollabPayload)
            }
        }
    }

    /**
     * Flips complete on the subtask whose id matches and rebuilds the list. Nothing happens when
     * there are no subtasks.
     */
    private fun updateSubtaskList(activityId: Int){
        if(subtasks.isNotEmpty()){
            subtasks.forEach {
                if(it.id == activityId){
                    it.complete = if(it.complete == "Y") "N" else "Y"
                }
            }
            setRecyclerSubtasks()
        }
    }

    /**
     * Entry point from the adapter. It stores the ids from the item, sets mActivity (which must
     * happen before the helpers that check it), wires the buttons and lists, and fires the four
     * loading requests whose answers fill the page.
     */
    fun bindItems(item: TaskItem, positionItem: Int) {
        theItem = item
        taskIdVal = item.taskId
        projectCustomerId = item.projectCusId
        position = positionItem
        actualProjectId = item.projectId
        commentId = commentId
        taskCreatedAtVal = item.taskCreatedAt
        initMembers(item.members)
        // Throws ClassCastException if the holder was built with a context that is not an
        // Activity.
        mActivity = context as Activity
        setPRDownloader()
        initButtons()
        checkActiveTab()
        setRecyclerFiles()
        setRecyclerHistory()
        setRecyclerComments()
        setRecyclerSubtasks()
        // Reports the scroll view to its parent as the focused child.
        itemView.findViewById<NestedScrollView>(R.id.detail_wrapper).parent.requestChildFocus(
            itemView.findViewById<NestedScrollView>(R.id.detail_wrapper),
            itemView.findViewById<NestedScrollView>(R.id.detail_wrapper)
        )
        getActivityDetail()
        getSuggestionTag()
        getComment()
        getProject()
    }

    /**
     * Closes only the newest progress dialog.
     */
    override fun dismissProgress() {
        dialogAvi?.dismiss()
    }

    /**
     * ----------------------------
     * presenter view response
     * ----------------------------
     * */
    override fun resolveAddTag(response: CommonResponse) {
        // On success the detail reload redraws the chips from the server's list.
        if (response.responseCode == 200){
            dismissProgress()
            getActivityDetail()
        }else{
            dismissProgress()
            response.messageDetail?.let { showOK(it, "error") }
        }
    }

    /**
     * On success the OK dialog's button takes the user back to the board through onTapBack.
     */
    override fun resolveDeleteActivity(response: AddEditActivityResponse) {
        if(mActivity != null){
            if (response.response_code == 200){
                response.message_detail?.let { showOK(it, "delete_activity") }
            }else{
                response.message_detail?.let { showOK(it, "error") }
            }
        }
    }

    /**
     * On success the main tick is redrawn from taskStatusVal. A subtask toggle reloads the detail
     * on any answer and clears its flag.
     */
    override fun resolveCompleteActivity(response: AddEditActivityResponse) {
        if (response.response_code == 200){
            setCompleteTask()
            if(completeSubTaskTag){
                completeSubTaskTag = false
                getActivityDetail()
            }
        }else{
            response.message_detail?.let { showOK(it, "error") }
            if(completeSubTaskTag){
                completeSubTaskTag = false
                getActivityDetail()
            }
        }
    }

    override fun resolveAddActivity(response: AddEditActivityResponse) {
        if (response.response_code == 200){
            // The new activity is named in a second request; progress stays open until
            // resolveEditActivity.
            editActivity(response)
        }else{
            dismissProgress()
            response.message_detail?.let { showOK(it, "error") }
        }
    }

    override fun resolveCopyTaskProject(response: CommonResponse) {
        if (response.responseCode == 200){
            response.messageDetail?.let { showOK(it, "fine") }
        }else{
            response.messageDetail?.let { showOK(it, "error") }
        }
    }

    /**
     * Counts down the pending uploads, and only the answer that reaches zero acts. If that answer
     * succeeds, the detail and comments reload, the page scrolls to the file grid and progress
     * hides; if it fails or is null, progress just hides. Example: with two uploads, the first
     * answer brings the count to 1 and does nothing else.
     */
    override fun resolveAddFileActivity(response: LeaveUploadResponse?) {
        if (itemView != null && mActivity != null){
            addFileCount--
            if (response != null) {
                if (response.responseCode == 200){
                    if(addFileCount == 0){
                        afterAddFile = true
                        getActivityDetail()
                        getComment()
                        scrollToView(
                            itemView.findViewById<NestedScrollView>(R.id.detail_wrapper),
                            itemView.findViewById<RecyclerView>(R.id.rvTaskFiles)
                        )
                        dismissProgress()
                    }
                }else{
                    if(addFileCount == 0){
                        dismissProgress()
                    }
                }
            }else{
                if(addFileCount == 0){
                    dismissProgress()
                }
            }
        }
    }

    /**
     * On success the editor is cleared, the comments reload with afterAddComment set, and the
     * comments tab is shown.
     */
    override fun resolveAddComment(response: StoreCommentResponse) {
        if (response.responseCode == 200){
            itemView.findViewById<SocialAutoCompleteTextView>(R.id.etEditor).setText("")
            afterAddComment = true
            getComment()
            currentTab = "comments"
            checkActiveTab()
        }else{
            response.messageDetail?.let { showOK(it, "error") }
        }
    }

    /**
     * Called by the subtask adapter's drag handle; it uses the touch helper made by
     * setRecyclerSubtasks.
     */
    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder?) {
        if (viewHolder != null) {
            mItemTouchHelper?.startDrag(viewHolder)
        }
    }

    /**
     * A successful comment deletion reloads the comments.
     */
    override fun resolveDeleteComment(response: CommonResponse) {
        mActivity?.let {
            if (response.responseCode == 200) {
                getComment()
            } else {
                response.messageDetail?.let { it1 -> showOK(it1, "error") }
            }
        }
    }

    /**
     * A successful file deletion reloads both the detail and the comments, since files show in
     * both.
     */
    override fun resolveDeleteFileActivity(response: CommonResponse) {
        mActivity?.let {
            if (response.responseCode == 200) {
                getActivityDetail()
                getComment()
            } else {
                response.message?.let { it1 -> showOK(it1, "error") }
            }
        }
    }

    /**
     * Closes the progress dialog left by addActivity and empties titleSubtask, then reloads the
     * detail.
     */
    override fun resolveEditActivity(response: AddEditActivityResponse) {
        if (response.response_code == 200) {
            dismissProgress()
            if (titleSubtask.isNotEmpty()) {
                titleSubtask = ""
            }
            getActivityDetail()
        } else {
            dismissProgress()
            response.message_detail?.let { showOK(it, "error") }
        }
    }

    /**
     * Repaints the page from one detail response: ids and labels first, then tags, collaborators,
     * subtasks, files, columns, the time tracker and history, and last it reloads tag suggestions.
     * Null tags or childs leave the existing lists as they are.
     */
    override fun resolveGetActivityDetail(response: GetActivityDetailResponse) {
        if (response.response_code == 200) {
            // projectId is taken from the response's task_id field.
            setProjectId(projectId = response.task_id)
            columnId = response.data.column_id
            setAssignedId(response.data.assignee)

            initTaskCodeVal(value = response.data.code)
            initTaskNameVal(value = response.data.title)
            initTaskStatusVal(value = response.data.complete)
            initTaskPriorityVal(value = response.data.priority)
            initAssigedImage(value = response.data.assignee_photo)
            initTaskDueDateVal(
                valueDueDate = response.data.due_date,
                valueStartDate = response.data.start_date
            )
            initAssigedName(value = response.data.assignee_name)
            initTaskDesc(value = response.data.description)
            initColumnName(value = response.data.column_name)
            initProjectNameVal(value = response.data.project_name)

            // The count is copied into theItem so the item reflects the new totals.
            val mTags = response.data.tags
            if (mTags != null) {
                if (mTags.isNotEmpty()) {
                    tags.clear()
                    mTags.forEach {
                        tags.add(it)
                    }
                    theItem?.totalTag = tags.size
                    setTagsChip()
                } else {
                    tags.clear()
                    theItem?.totalTag = tags.size
                    setTagsChip()
                }
            }

            // A null or empty collaborator list clears the local one.
            if (response.data.collaborators != null && response.data.collaborators?.isNotEmpty()!!) {
                collaborators.clear()
                response.data.collaborators?.forEach {
                    collaborators.add(it)
                }
                setRecyclerCollaborator()
            } else {
                collaborators.clear()
                setRecyclerCollaborator()
            }

            if (response.data.childs != null) {
                if (response.data.childs?.isNotEmpty()!!) {
                    subtasks.clear()
                    response.data.childs?.forEach {
                        subtasks.add(it)
                    }
                    theItem?.totalSubtask = subtasks.size
                    setRecyclerSubtasks()
                } else {
                    subtasks.clear()
                    theItem?.totalSubtask = subtasks.size
                    setRecyclerSubtasks()
                }
            }

            if (response.data.files.isNotEmpty()) {
                files.clear()

                // Spaces and square brackets in each URL are percent-encoded, for example a
                // b[1].png becomes a%20b%5B1%5D.png. file_name fills both name slots.
                response.data.files.forEach {
                    files.add(
                        AttachmentAnnouncement(
                            it.file_name,
                            it.file_name,
                            it.id,
                            it.url.replace(" ", "%20")
                                .replace("[", "%5B")
                                .replace("]", "%5D"),
                            true
                        )
                    )
                }
                attchAdapter.setList(files)
                theItem?.totalFile = files.size

                if (afterAddFile) {
                    afterAddFile = false
                    itemView.findViewById<RecyclerView>(R.id.rvTaskFiles).scrollToPosition(files.size - 1)
                }
            } else {
                files.clear()
                attchAdapter.setList(files)
            }

            if (response.columns.isNotEmpty()) {
                columns.clear()
                response.columns.forEach {
                    columns.add(it)
                }

                // After a project move, the column label shows the first column of the new
                // project's list.
                if (isMovedCount > 0) {
                    initColumnName(value = columns[0].title)
                }

                // Position 9999 makes the stored column name follow the column whose id equals
                // columnId; setColumnName updates only the field, not the label.
                if (position != null && position == 9999) {
                    var mColumnTwo = arrayListOf<Column>()
                    run loop@{
                        columns.forEach {
                            if (it.id == columnId) {
                                mColumnTwo.add(it)
                                return@loop
                            }
                        }
                    }
                    setColumnName(columnName = mColumnTwo[0].title)
                }
            } else {
                columns.clear()
            }

            // Tracker block. With no start time, or an empty or zero one, only the start button
            // shows. Otherwise the play/pause button and the started-at and duration rows show,
            // with the server's duration or 0:00:00.
            itemView.findViewById<ConstraintLayout>(R.id.wrapperTaskTime).visibility = View.VISIBLE
            /*Time*/
            if (response.data.started_at == null) {
                itemView.findViewById<RelativeLayout>(R.id.wrapperStarTracking).visibility = View.VISIBLE
                itemView.findViewById<LinearLayout>(R.id.wrapperStartedAt).visibility = View.GONE
                itemView.findViewById<RelativeLayout>(R.id.wrapperDuration).visibility = View.GONE
                itemView.findViewById<RelativeLayout>(R.id.wrapperPlayPause).visibility = View.GONE

            } else {
                if (response.data.started_at == "" || response.data.started_at == "0001-01-01T00:00:00Z") {
                    itemView.findViewById<RelativeLayout>(R.id.wrapperStarTracking).visibility = View.VISIBLE
                    itemView.findViewById<LinearLayout>(R.id.wrapperStartedAt).visibility = View.GONE
                    itemView.findViewById<RelativeLayout>(R.id.wrapperDuration).visibility = View.GONE
                    itemView.findViewById<RelativeLayout>(R.id.wrapperPlayPause).visibility = View.GONE
                } else {
                    durationTask = if (response.data.duration != null) {
                        response.data.duration!!
                    } else {
                        "0:00:00"
                    }
                    itemView.findViewById<RelativeLayout>(R.id.wrapperStarTracking).visibility = View.GONE
                    itemView.findViewById<RelativeLayout>(R.id.wrapperPlayPause).visibility = View.VISIBLE
                    setDurationTask(response.data.started_at)
                }
            }

            // A null status keeps the previous state and icon.
            response.data.current_status?.let {
                currentStatusTask = it
                setPlayPause()
            }

            if (response.data.histories.isNotEmpty()) {
                histories.clear()
                historiesBefore.clear()
                response.data.histories.forEachIndexed { index, taskComment ->
                    val newDataHistory = TaskComment(
                        taskComment.id,
                        taskComment.message,
                        "",
                        "",
                        0,
                        taskComment.u_name,
                        "",
                        taskComment.u_image,
                        taskComment.created_at,
                        true,
                        false,
                        0
                    )
                    // Entries 0 to 9 also go to the short list, and show more appears only when
                    // there are more than ten. Example: 12 entries show 10 with the link.
                    if (index <= 9) {
                        historiesBefore.add(newDataHistory)
                    }
                    histories.add(newDataHistory)
                }

                historyAdapter.setList(historiesBefore)
                if (histories.size > 10) {
                    itemView.findViewById<TextView>(R.id.taskHistoryShowMore).visibility = View.VISIBLE
                }

            } else {
                histories.clear()
                historyAdapter.setList(histories)
            }

            // Tag suggestions are refreshed after every successful detail load.
            getSuggestionTag()
        } else {
            response.message_detail?.let { showOK(it, "error") }
        }
    }

    /**
     * Rebuilds comments from data_with_files, which mixes messages and files. The tab badge counts
     * every entry, while theItem.totalComment counts only MESSAGE ones. A null or empty list shows
     * the no-data text.
     */
    override fun resolveGetComment(response: GetCommentResponse) {
        if (response.response_code == 200) {
            response.data_with_files?.let {
                if (response.data_with_files.isNotEmpty()) {
                    setCommentCount(count = response.data_with_files.size)

                    itemView.findViewById<RecyclerView>(R.id.rvTaskComment).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.rvTaskCommentNoData).visibility = View.GONE
                    comments.clear()
                    response.data_with_files.forEach {
                        var isOwnComment = false
                        // A comment counts as the user's own when any expression was created by
                        // the saved account id; the number of expressions is passed as the last
                        // field.
                        it.expressions?.let {
                            isOwnComment = it.filter { dataExpression ->
                                return@filter dataExpression.created_by == PrefsHelperB.getAccountId()!!.toInt()
                            }.isNotEmpty()
                        }

                        val newComment =
                            TaskComment(
                                it.id,
                                it.message,
                                it.url,
                                it.type,
                                it.created_by,
                                it.u_name,
                                "",
                                it.u_image,
                                it.created_at,
                                false,
                                isOwnComment,
                                it.expressions?.size ?: 0
                            )

                        comments.add(newComment)
                    }

                    commentAdapter.setList(comments)
                    val newMessage: MutableList<TaskComment> = mutableListOf()
                    comments.forEach {
                        if (it.type == "MESSAGE") {
                            newMessage.add(it)
                        }
                    }
                    theItem?.totalComment = newMessage.size

                    // After the user's own comment was stored, scroll to the bottom once the new
                    // list is laid out.
                    if (afterAddComment) {
                        itemView.findViewById<NestedScrollView>(R.id.detail_wrapper).viewTreeObserver.addOnGlobalLayoutListener(
                            object : ViewTreeObserver.OnGlobalLayoutListener {
                                override fun onGlobalLayout() {
                                    val scrollView = itemView.findViewById<NestedScrollView>(R.id.detail_wrapper)
                                    scrollView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                    scrollView.fullScroll(View.FOCUS_DOWN)
                                }
                            }
                        )
                        afterAddComment = false
                    }
                } else {
                    comments.clear()
                    theItem?.totalComment = comments.size
                    setCommentCount(count = response.data_with_files.size)
                    itemView.findViewById<RecyclerView>(R.id.rvTaskComment).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.rvTaskCommentNoData).visibility = View.VISIBLE
                }
            } ?: kotlin.run {
                comments.clear()
                theItem?.totalComment = comments.size
                setCommentCount(count = 0)
                itemView.findViewById<RecyclerView>(R.id.rvTaskComment).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.rvTaskCommentNoData).visibility = View.VISIBLE
            }
        } else {
            showOK("${response.response_code}: ${response.message}", "error")
        }
    }

    /**
     * Replaces members with the response's accounts; an empty list keeps the old members.
     */
    override fun resolveGetListEmployee(response: MemberNotInReponse) {
        if (itemView != null) {
            if (mActivity != null) {
                if (response.response_code == 200) {
                    if (response.data.isNotEmpty()) {
                        members.clear()
                        response.data.forEach {
                            members.add(
                                TaskMember(
                                    it.account_id,
                                    it.u_name,
                                    "",
                                    it.u_image,
                                    "",
                                    false,
                                    false,
                                    false
                                )
                            )

                        }
                    }
                } else {
                    response.message?.let { showOK(it, "error") }
                }
            }
        }
    }

    // Download status
    private var status :String? = null

    fun setPosition(position: Int?){
        this.position = position
    }

    fun setActualProjectId(actualProjectId : Int?){
        this.actualProjectId = actualProjectId
    }

    fun getProjectId(): Int? {
        return projectId
    }

    fun setProjectId(projectId : Int?) {
        this.projectId = projectId
    }

    fun setProjectNameVal(projectNameVal: String?){
        this.projectNameVal = projectNameVal
    }

    /**
     * Sets the display copy and the server copy to the same text.
     */
    fun setTaskStartDateVal(taskStartDateVal: String?){
        this.taskStartDateVal = taskStartDateVal
        this.serverStartDateVal = taskStartDateVal
    }

    /**
     * Sets the display copy and the server copy to the same text.
     */
    fun setTaskDueDateVal(taskDueDateVal: String?){
        this.taskDueDateVal = taskDueDateVal
        this.serverDueDateVal = taskDueDateVal
    }

    fun setTaskIdVal(taskIdVal: Int?){
        this.taskIdVal = taskIdVal
    }

    fun setTaskCodeVal(taskCodeVal: String?){
        this.taskCodeVal = taskCodeVal
    }

    fun setTaskNameVal(taskNameVal: String?){
        this.taskNameVal = taskNameVal
    }

    fun setTaskCreatedAtVal(taskCreatedAtVal : String?){
        this.taskCreatedAtVal = taskCreatedAtVal
    }

    fun setTaskPriorityVal(taskPriorityVal: Int?){
        this.taskPriorityVal = taskPriorityVal
    }

    fun setTaskStatusVal(taskStatusVal : String?){
        this.taskStatusVal =  taskStatusVal
    }

    fun setTaskDesc(taskDesc : String? ){
        this.taskDesc = taskDesc
    }

    fun setTheItem(theItem : TaskItem? ){
        this.theItem = theItem
    }

    fun setColumnId(columnId: Int?){
        this.columnId = columnId
    }

    fun setColumnName(columnName: String?){
        this.columnName = columnName
    }

    fun setProjectCustomerId(projectCustomerId : Int?){
        this.projectCustomerId = projectCustomerId
    }

    private var itemActivity : Fragment? = null

    private var fragmentManager : FragmentManager? = null

    fun setSendFileId(sendFileId : Int?){
        this.sendFileId = sendFileId
    }

    fun setSendCommentId(sendCommentId : Int?){
        this.sendCommentId = sendCommentId
    }

    fun setSendCommentType(sendCommentType : String?){
        this.sendCommentType = sendCommentType
    }

    fun setAssigedImage(assigedImage : String?){
        this.assigedImage = assigedImage
    }

    fun setAssigedName(assigedName : String?){
        this.assigedName = assigedName
    }

    fun setAssignedId(assignedId : Int?){
        this.assignedId = assignedId
    }

    fun setCommentId(commentId : Int? ){
        this.commentId = commentId
    }

    /**
     * Builds a two-state list, checked and unchecked. Both callers pass the same color for each
     * state, so a chip looks the same either way.
     */
    fun setChipBackgroundColor(
        @ColorInt checkedColor: Int,
        @ColorInt unCheckedColor: Int
    ): ColorStateList {
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf(-android.R.attr.state_checked)
        )

        val colors = intArrayOf(checkedColor, unCheckedColor)

        return ColorStateList(states, colors)
    }

    /**
     * Each call builds and shows a new non-cancelable spinner dialog and keeps only the newest in
     * dialogAvi. The dialog is not shown while the Activity is finishing.
     */
    override fun showProgress() {
        if (this@TaskDetailViewHolder.itemView != null && this@TaskDetailViewHolder.mActivity != null) {
            val dialogBuilder = AlertDialog.Builder(mActivity!!)
            val layoutView = mActivity!!.layoutInflater.inflate(R.layout.dialog_progress, null)
            val dialogButtonAvi =
                layoutView.findViewById<View>(R.id.progressBar) as AVLoadingIndicatorView
            dialogBuilder.setView(layoutView)
            dialogAvi = dialogBuilder.create()
            dialogAvi?.window?.setBackgroundDrawable(
                ColorDrawable(
                    Color.TRANSPARENT
                )
            )

            dialogAvi?.setCancelable(false)

            if(!mActivity!!.isFinishing)
            dialogAvi?.show()

            dialogButtonAvi.show()
        }
    }

    /**
     * Clears the loading flag on any answer. On success it replaces columnList, even with an empty
     * list, and refills the column spinner.
     */
    override fun resolveGetTaskColumns(response: GetTaskColumnResponse) {

        isLoadingSpinner = false

        if (response.response_code == 200) {

            columnList.clear()

            if(!response?.data.isNullOrEmpty() ){
                response.data.forEach { column ->
                    columnList.add(column)
                }

            }

            setSpinnerColumn()
        } else if (response.message != null) {
            showOK(message = response.message, "error")
        }

    }

    /**
     * Replaces projectList and sets the project label from the entry that matches projectId. A
     * null or empty list keeps the old one.
     */
    override fun resolveGetProject(response: GetProjectResponse, favorite: Int) {
        if (response?.response_code == 200) {

            if (!response?.data.isNullOrEmpty()) {

                projectList.clear()

                response?.data?.forEach { project ->
                    if(project.id ==  getProjectId()){
                        initProjectNameVal(project.title)
                    }

                    projectList.add(project)
                }
            }

        }

    }

    /**
     * On success the suggestions are cleared even when the new list is empty.
     */
    override fun resolveGetSuggestionTag(response: GetSuggestionTagResponse) {


        if (response?.response_code == 200) {
            suggestionTags.clear()
            if (!response?.data.isNullOrEmpty()) {

                response?.data?.forEach { tag ->
                    suggestionTags.add(tag)
                }

            }
        } else {
            if (response.message != null)
                showOK(message = response.message, "error")
        }
    }

    /**
     * isMoved records whether the task now sits in a project other than the one it was bound with.
     */
    override fun resolveMoveTaskProject(response: CommonResponse) {

        if (response.responseCode == 200) {

            isMovedCount += 1
            isMoved = projectId != actualProjectId
            getActivityDetail()

        } else {
            if (response?.messageDetail != null) {
                showOK(message = response?.messageDetail, "error")
            }
        }
    }

    override fun resolveMoveSubtask(response: CommonResponse) {

        if (response.responseCode == 200) {

        } else {
        }
    }

    /**
     * A response flagged as a future date does not reload the detail.
     */
    override fun resolveStartActivity(response: StartActivityResponse) {
        if (response?.response_code == 200) {
            if (response?.date_future == false) {
                getActivityDetail()
            }

        } else {
            showOK(message = response.message_detail, "error")
        }
    }

    override fun resolveLikeComment(response: CommonResponse) {
        if (response.responseCode == 200) {

            getComment()

        } else {

            if (response?.messageDetail != null) {
                showOK(message = response?.messageDetail, "error")
            }
        }
    }

    /**
     * Resets isMovedCount so detail responses stop overriding the column label after the user has
     * picked a column.
     */
    override fun resolveMoveActivity(response: TaskCommonResponse) {

        if (response.responseCode == 200) {

            isMovedCount = 0
            isMovedActivity = true

        } else {
            if (response?.messageDetail != null) {
                showOK(message = response?.messageDetail, "error")
            }
        }
    }

    /**
     * On success the reload brings the collaborator list in line with the server.
     */
    override fun resolveUpdateCollaborator(response: CommonResponse) {
        if (response.responseCode == 200) {

            getActivityDetail()

        } else {

            if (response?.messageDetail != null) {
                showOK(message = response?.messageDetail, "error")
            }
        }
    }

    override fun showToast(message: String) {
        if (mActivity != null) {
            Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Applies the same status bar steps to a dialog's window. On API 27 and 28 the translucent
     * flag cleared above is added back. A null dialog changes nothing.
     */
    private fun setStatusBar(dialogActivity: AlertDialog? = null) {
        // do your ops below API 21
        if (Build.VERSION.SDK_INT in 19..20) {
            if (dialogActivity != null)
                dialogActivity?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val decorView = dialogActivity?.window?.decorView
            // Lay the dialog content out behind the status bar
            if (decorView != null) {
                val uiOption =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                decorView.systemUiVisibility = uiOption
            }
        }

//        do ur ops above Api 21
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (dialogActivity != null)
                dialogActivity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (dialogActivity != null)
                dialogActivity?.window?.statusBarColor = Color.TRANSPARENT
        }

        if (Build.VERSION.SDK_INT in 27..28) {
            if (dialogActivity != null)
                dialogActivity?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    /**
     * Only logs the download id.
     */
    private fun pauseOrResumeDownload(downloadId: Int, progressBar: ProgressBar) {
        Log.d("Status : ", downloadId.toString())

    }

    /**
     * create builds a holder for the adapter, TASK_ATTCH_IMAGE is the picker's request code, and
     * Months feeds the month picker. The click helpers take the holder as a parameter and reach
     * its private members through it.
     */
    companion object {
        fun create(view: View, ctx: Context, listener: TaskDetailAdapter.OnItemClickListener): TaskDetailViewHolder =
            TaskDetailViewHolder(view, ctx, listener)

        /**
         * Request code that openFilePicker's results come back with in the Activity.
         */
        const val TASK_ATTCH_IMAGE = 126

        /**
         * English month names with indexes 0 to 11, matching Calendar's zero-based months.
         */
        private val Months = arrayOf(
            "January",
            "February",
            "March",
            "April",
            "May",
            "June",
            "July",
            "August",
            "September",
            "October",
            "November",
            "December"
        )

        private fun addSubtaskClick(taskDetailViewHolder: TaskDetailViewHolder, view: View) {
            taskDetailViewHolder.openAddSubtask()
        }

        private fun addTagsClick(taskDetailViewHolder: TaskDetailViewHolder, view: View) {
            taskDetailViewHolder.showAddTags()
        }

        // While the editor has focus, the detail wrapper is padded by the height the keyboard covers
        private fun editorFocusChange(taskDetailViewHolder: TaskDetailViewHolder, activity: Activity, view: View, v: View, hasFocus: Boolean) {
            // On focus the editor gets the keyboard, and each layout pass pads the wrapper by how
            // much of the root is hidden. Example: root height 2000 with visible frame top 80 and
            // bottom 1200 gives 720 of padding. A negative difference sets 140 dp instead, and
            // zero changes nothing.
            if(hasFocus){
                taskDetailViewHolder.requestFocusEditor()
                val window = activity.window
                val rootView = view.findViewById<RelativeLayout>(R.id.rootTaskDetail)
                rootView.viewTreeObserver.addOnGlobalLayoutListener {
                    val rect = Rect()
                    window?.decorView?.getWindowVisibleDisplayFrame(rect)
                    val heightDifference = rootView.height - (rect.bottom + rect.top)
                    if (heightDifference > 0) {
                        view.findViewById<LinearLayout>(R.id.detail_wrapper_2).setPadding(0,0,0,heightDifference)
                    }else if(heightDifference < 0){
                        view.findViewById<LinearLayout>(R.id.detail_wrapper_2).setPadding(0,0,0, AppInfo.dpToPx(activity,140f))
                    }
                }
            }
        }

        /**
         * Collaborators can be added only when an assignee id other than 0 is set.
         */
        private fun addCollaboratorClick(taskDetailViewHolder: TaskDetailViewHolder, view: View) {
            if (taskDetailViewHolder.assignedId!=null && taskDetailViewHolder.assignedId != 0) {
                taskDetailViewHolder.showCollaboratorBottom()
            } else {
                taskDetailViewHolder.showToast("Please assign member before add new collaborators")
            }
        }

        private fun sendCommentClick(taskDetailViewHolder: TaskDetailViewHolder, view: View) {
            taskDetailViewHolder.sendComment()
        }

        /**
         * The listener is told before the camera opens.
         */
        private fun cameraClick(taskDetailViewHolder: TaskDetailViewHolder, view: View) {
            taskDetailViewHolder.mClickListener.onTapCamera(taskDetailViewHolder.itemView, taskDetailViewHolder.theItem, taskDetailViewHolder.position)
            taskDetailViewHolder.openCamera()
        }

        /**
         * The same listener call comes first, then the image picker opens.
         */
        private fun attachPhotoClick(taskDetailViewHolder: TaskDetailViewHolder, view: View) {
            taskDetailViewHolder.mClickListener.onTapCamera(taskDetailViewHolder.itemView, taskDetailViewHolder.theItem, taskDetailViewHolder.position)
            taskDetailViewHolder.openFilePicker(0)
        }

        /**
         * The same listener call comes first, then the document picker opens.
         */
        private fun attachFileClick(taskDetailViewHolder: TaskDetailViewHolder, view: View) {
            taskDetailViewHolder.mClickListener.onTapCamera(taskDetailViewHolder.itemView, taskDetailViewHolder.theItem, taskDetailViewHolder.position)
            taskDetailViewHolder.openFilePicker(1)
        }

        /**
         * Focuses the comment editor first so the appended URL lands in it.
         */
        private fun linkClick(view: View, taskDetailViewHolder: TaskDetailViewHolder, v: View) {
            view.findViewById<SocialAutoCompleteTextView>(R.id.etEditor).requestFocus()
            taskDetailViewHolder.openLinkDialog()
        }

        private fun backClick(taskDetailViewHolder: TaskDetailViewHolder, view: View) {
            taskDetailViewHolder.mClickListener.onTapBack(taskDetailViewHolder.itemView,taskDetailViewHolder.theItem, taskDetailViewHolder.position)
        }

        private fun moreClick(taskDetailViewHolder: TaskDetailViewHolder, view: View) {
            taskDetailViewHolder.openMoreDialog()
        }

        private fun completeClick(taskDetailViewHolder: TaskDetailViewHolder, view: View) {
            taskDetailViewHolder.completeTaskUpdate()
        }

        /**
         * Uploads the single stored file with a count of 1, so its one answer closes the progress
         * dialog.
         */
        private fun sendFileClick(taskDetailViewHolder: TaskDetailViewHolder, view: View) {
            if(PrefsHelperB.taskFileTemp != ""){
                taskDetailViewHolder.addFileCount = 1
                taskDetailViewHolder.showProgress()
                taskDetailViewHolder.presenter.addFileActivity(File(PrefsHelperB.taskFileTemp),taskDetailViewHolder.taskIdVal!!,taskDetailViewHolder.projectId!!)
            }
        }
    }
}
