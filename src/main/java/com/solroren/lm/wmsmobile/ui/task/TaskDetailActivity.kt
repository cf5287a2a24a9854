/*
 * Shows one task in full and lets the user edit it: title, assignee, priority, date range,
 * description, column, project, tags, subtasks, collaborators, attachments, comments and a time
 * tracker. onCreate reads the intent extras into the var fields, wires the views, then sends the
 * detail, members, comment and project requests through TaskPresenter. Each answer comes back in a
 * matching resolve* override, which refills the lists and views. An edit updates the fields first,
 * then sends either the whole task through submitEditActivity or a narrower request; most
 * successful answers call getActivityDetail again, so the screen is redrawn from the server. Dates
 * are held twice, a local copy for display and a server copy for requests. When the intent carries
 * no position, the fields come from the detail response instead of the extras, and onBackPressed
 * hands the edited values back to the caller as the activity result.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskComment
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
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Point
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.ViewParent
import android.webkit.WebView
import com.solroren.lm.wmsmobile.data.model_payload.EditActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.FilterTag
import com.solroren.lm.wmsmobile.data.model_payload.GetActivityDetailPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetCommentPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetMembersPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetSuggestionTagsPayload
import com.solroren.lm.wmsmobile.data.model_response.task.AddEditActivityResponse
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hendraanggrian.appcompat.widget.SocialAutoCompleteTextView
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import androidx.core.content.FileProvider
import com.solroren.lm.wmsmobile.data.model_payload.DeleteActivityFile
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.solroren.lm.wmsmobile.data.model_payload.DeleteActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.LikeDeleteCommentPayload
import com.solroren.lm.wmsmobile.ui.leave.LeaveAttachmentImage
import com.solroren.lm.wmsmobile.data.model_payload.AddCommentPayload
import com.solroren.lm.wmsmobile.utilities.CustomAutoCompleteAdapter
import com.solroren.lm.wmsmobile.utilities.InstantAutoComplete
import java.util.Date
import android.graphics.drawable.Drawable
import android.os.StrictMode
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.downloader.PRDownloaderConfig
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.solroren.lm.wmsmobile.ui.adapter.StackMemberCollabAdapter
import com.solroren.lm.wmsmobile.utilities.RoundedBackgroundSpan
import com.wang.avi.AVLoadingIndicatorView
import android.view.WindowManager
import android.widget.ArrayAdapter
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.data.model_payload.ActivitySubtask
import com.solroren.lm.wmsmobile.data.model_payload.MoveSubtaskPayload
import com.solroren.lm.wmsmobile.ui.adapter.SubTaskAdapter
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.SimpleItemTouchHelperCallback
import android.widget.CalendarView
import com.savvi.rangedatepicker.CalendarPickerView
import com.shawnlin.numberpicker.NumberPicker
import java.util.Calendar
import jp.wasabeef.richeditor.RichEditor
import kotlinx.android.synthetic.main.dialog_description.view.*
import kotlinx.android.synthetic.main.dialog_list_search.view.*
import androidx.constraintlayout.widget.ConstraintLayout
import com.solroren.lm.wmsmobile.utilities.DateUtils
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import com.solroren.lm.wmsmobile.data.model_payload.CollaboratorPayload
import com.solroren.lm.wmsmobile.data.model_payload.MoveActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.StartActivityPayload
import java.util.TimeZone
import kotlin.math.floor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import androidx.exifinterface.media.ExifInterface
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveUploadResponse
import com.solroren.lm.wmsmobile.data.model_response.task.StoreCommentResponse
import com.solroren.lm.wmsmobile.utilities.FileUtils
import com.solroren.lm.wmsmobile.utilities.FilePathUtils
import com.solroren.lm.wmsmobile.utilities.ImageUtils
import com.theartofdev.edmodo.cropper.CropImage
import id.zelory.compressor.Compressor
import kotlinx.android.synthetic.main.activity_task_detail.*
import java.io.InputStream
import com.solroren.lm.wmsmobile.data.model_response.MemberNotInReponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetActivityDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetCommentResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetMembersResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetProjectResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetSuggestionTagResponse
import android.content.res.ColorStateList
import com.solroren.lm.wmsmobile.data.model_response.task.GetTaskColumnResponse
import com.solroren.lm.wmsmobile.data.model_response.task.StartActivityResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TaskCommonResponse

/**
 * Acts as the presenter's view: requests go out through presenter, and answers arrive in the
 * resolve* overrides, showProgress, dismissProgress and showToast. It also implements
 * OnStartDragListener, so a subtask row can start a drag through mItemTouchHelper.
 */
class TaskDetailActivity : AppCompatActivity(), TaskContract.View, OnStartDragListener {
    /**
     * While true, the copy button in the other-project dialog shows a wait toast instead of
     * copying. resolveGetTaskColumns sets it back to false once the column list has arrived.
     */
    var isLoadingSpinner = false

    /**
     * Rebuilt on every setRecyclerSubtasks call. The previous helper is detached first, so only
     * one helper drives drag and swipe on rvSubtask. onStartDrag forwards to whichever helper is
     * current.
     */
    private var mItemTouchHelper: ItemTouchHelper? = null

    /**
     * The single layout listener on the root view that pads the content above the keyboard. It is
     * kept in a field so the editor's focus handler can remove it before adding a fresh one.
     */
    private var keyboardLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * First step of adding a subtask, called from the add-subtask dialog. It sends the current
     * column, project and taskIdVal. It needs a stored token and cusId and silently does nothing
     * without them; columnId and projectId must be set, or the !! throws. The progress dialog
     * shown here is closed by resolveAddActivity on failure, or later by resolveEditActivity once
     * editActivity has named the new record.
     */
    private fun addActivity() {

        PrefsHelperB.token?.let { token ->
            PrefsHelperB.cusId?.let { user ->

                showProgress()

                presenter.addActivity(
                    AddActivityPayload(
                        token, user.toInt(),
                        columnId!!,
                        projectId!!,
                        taskIdVal
                    ),
                    true
                )
            }
        }

    }

    /**
     * Set to true after a successful complete toggle. From then on onBackPressed returns result
     * code 9 without any task extras, instead of TASK_DETAIL_BACK with the edited fields.
     */
    private var currentChange = false

    /**
     * True when the project chosen in the project sheet differs from the one the screen was opened
     * with. resolveMoveTaskProject computes it and onBackPressed returns it.
     */
    private var isMoved = false

    /**
     * Shown on the taskProject label. It is also passed to moveTaskProject, so it must be set
     * before a project is picked in the sheet, or the !! throws.
     */
    var projectNameVal: String? = null

    /**
     * The projectId extra exactly as received in onCreate. It never changes. getMembers falls back
     * to it when projectId is null, and resolveMoveTaskProject compares against it.
     */
    var actualProjectId: Int? = null

    /**
     * A missing extra gives 0, which the collaborator button treats like null: it refuses to open
     * the collaborator sheet until an assignee exists.
     */
    var assignedId: Int? = null

    /**
     * Must be non-null whenever submitEditActivity runs, because it is sent with !!. An empty
     * string makes initAssigedName show the no-assignee text.
     */
    var assigedName: String? = null

    /**
     * Set by setImageAssigned; an empty string means the initials placeholder is shown.
     * submitEditActivity sends it with !!, so it must not be null.
     */
    var assigedImage: String? = null

    /**
     * Replaced from the detail response on every successful load, and by the column sheet when the
     * user moves the task.
     */
    var columnId: Int? = null

    /**
     * A missing taskId extra gives 0. Nearly every request unwraps this with !!.
     */
    var taskIdVal: Int? =null

    /**
     * Filled only from the detail response. Tapping the code label copies it to the clipboard and
     * does nothing while it is null.
     */
    var taskCodeVal: String? =null

    /**
     * Edited in the title dialog and sent by submitEditActivity and completeTaskUpdate, both of
     * which require it to be non-null.
     */
    var taskNameVal: String? = null

    /**
     * Description HTML after initTaskDesc has removed the paragraph tags. An empty string means
     * there is no description and the WebView shows the tap-to-edit hint.
     */
    var taskDesc: String? = null

    /**
     * "Y" means completed; any other value shows the grey check. completeTaskUpdate flips it
     * before sending.
     */
    var taskStatusVal: String? = null

    /**
     * 1 is High, 2 is Medium and 3 is Low. Any other value, including the intent default 0, leaves
     * the priority label as the layout set it.
     */
    var taskPriorityVal: Int? = null

    /**
     * Local-time copy used for display and to preset the range picker. Its format depends on the
     * path that set it: an ISO string with a literal Z after a load or the range sheet, or
     * "yyyy-MM-dd HH:mm:ss" after onRangeConfirmed.
     */
    var taskStartDateVal: String? = null

    /**
     * Local-time due date, kept in step with taskStartDateVal by the same code paths.
     */
    var taskDueDateVal: String? = null

    // Start and due dates as the server sent them (GMT), for requests.
    private var serverStartDateVal: String? = null

    private var serverDueDateVal: String? = null

    /**
     * The tag whose chip was tapped last. tagChip sets it, and the "delete_tag" confirmation
     * passes it to addTag for removal.
     */
    private var tagFind: Tag? = null

    /**
     * Formatted first day of the range, kept only to compare with displayEndDate in
     * onRangeConfirmed.
     */
    private var displayStartDate: String? = null

    /**
     * Formatted last day of the range; when it equals displayStartDate, only one date is shown.
     */
    private var displayEndDate: String? = null

    /**
     * Column title on screen. In the no-position case resolveGetActivityDetail sets it from the
     * column list without updating the label.
     */
    var columnName: String? = null

    /**
     * Replaced by response.task_id on every successful detail load, so after the first load it
     * follows the server rather than the intent.
     */
    var projectId: Int? = null

    /**
     * Each bottom sheet below is created anew every time it opens. The field only holds the latest
     * instance, so click handlers can dismiss it.
     */
    private lateinit var bottomMemberDialog    : BottomSheetDialog

    // Bottom Collab
    private lateinit var bottomCollabDialog: BottomSheetDialog

    private lateinit var bottomProjectDialog: BottomSheetDialog

    // Bottom column
    private lateinit var bottomColumnDialog: BottomSheetDialog

    private lateinit var bottomDateDialog      : BottomSheetDialog

    private lateinit var bottomPriorityDialog: BottomSheetDialog

    private lateinit var bottomMoreDialog: BottomSheetDialog

    /**
     * Each dialog field holds the latest instance, so button handlers and later calls can dismiss
     * it.
     */
    private var dialogDesc: AlertDialog? = null

    /**
     * Holds the dialog most recently built by showProgress; dismissProgress closes only that one.
     */
    private var dialogAvi: AlertDialog? = null

    private var dialogDelete: AlertDialog? = null

    private var dialogAddSubTask: AlertDialog? = null

    private var dialogAddTag: AlertDialog? = null

    private var dialogEditBoard: AlertDialog? = null

    private var dialogLink: AlertDialog? = null

    private var dialogOK: AlertDialog? = null

    /**
     * Read from the intent in onCreate. When true, checkIsSubtask hides the subtask, tag,
     * collaborator, column and copy sections and shows the parent's name.
     */
    private var isSubtask = false

    /**
     * Name of the parent task, shown in the dependency line when this screen shows a subtask.
     */
    private var parentName = ""

    /**
     * Created with this activity as its view. Every request below goes through it, its answers
     * come back through the resolve* overrides, and onDestroy passes the teardown on to it.
     */
    val presenter =
        TaskPresenter(this)

    /**
     * Either "comments" or "activities"; checkActiveTab highlights the matching tab and shows its
     * list.
     */
    private var currentTab = "comments"

    private var completeSubTaskTag = false

    /**
     * The assignee sheet and the collaborator sheet each use their own TaskMemberAdapter instance,
     * so selection and filter state in one does not show in the other.
     */
    private var memberAdapter = TaskMemberAdapter()

    private var collabAdapter = TaskMemberAdapter()

    /**
     * First filled from the projectMember JSON extra. It is then replaced by resolveGetMembers,
     * with admins first and each group sorted by name, or by resolveGetListEmployee in the
     * no-position case. The member and collaborator sheets also re-sort it in place.
     */
    private var members: ArrayList<TaskMember> = arrayListOf()

    /**
     * Mirrors the task's collaborators. The collaborator sheet edits it locally before the server
     * answers, and each detail load replaces it.
     */
    private var collaborators: ArrayList<Collaborator> = arrayListOf()

    private var priorityAdapter = TaskPriorityAdapter()

    private var projectAdapter = TaskProjectListAdapter()

    /**
     * Rebuilt with the same three entries each time the priority sheet opens, so it never
     * accumulates.
     */
    private var priorities: ArrayList<TaskPriority> = arrayListOf()

    /**
     * Comment rows shown in the comments tab. sendComment appends an optimistic local row, and
     * resolveGetComment replaces the whole list.
     */
    private var comments: ArrayList<TaskComment> = arrayListOf()

    private var commentAdapter = TaskCommentAdapter()

    /**
     * The first ten history rows, shown until "show more" switches the adapter to the full
     * histories list.
     */
    private var historiesBefore: ArrayList<TaskComment> = arrayListOf()

    /**
     * Every history row from the last detail load.
     */
    private var histories: ArrayList<TaskComment> = arrayListOf()

    private var historyAdapter = TaskCommentAdapter()

    /**
     * Id of the attachment picked in the files grid, read when the "delete_file" confirmation
     * runs.
     */
    var sendFileId: Int? = null

    /**
     * Id of the comment picked for deletion. confirmDeleteComment sends it as a comment id, and
     * confirmDeleteFile sends it as a file id.
     */
    var sendCommentId: Int? = null

    /**
     * Type of the comment picked for deletion. "MESSAGE" deletes a text comment; any other type is
     * deleted as a file.
     */
    var sendCommentType: String? = null

    /**
     * Attachment list for the grid. URLs are percent-encoded when resolveGetActivityDetail
     * rebuilds it.
     */
    private var files: ArrayList<AttachmentAnnouncement> = arrayListOf()

    private var columnsAdapter = TaskColumnAdapter()

    /**
     * Board columns of the task's project, taken from the detail response and offered in the
     * column sheet.
     */
    private var columns: ArrayList<Column> = arrayListOf()

    private var attchAdapter = TaskFileAttchAdapter()

    /**
     * Every project from resolveGetProject. It feeds the project sheet and, minus the current
     * project, the copy dialog's project spinner.
     */
    private var projectList: ArrayList<DataProject> = arrayListOf()

    /**
     * Columns of the project chosen in the copy dialog, filled by resolveGetTaskColumns and shown
     * by setSpinnerColumn.
     */
    var columnList: ArrayList<DataSingleColumn> = arrayListOf()

    /**
     * Set after a successful column move and returned to the caller on back.
     */
    private var isMovedActivity = false

    /**
     * Number of uploads still waiting for an answer. onActivityResult sets it to the number of
     * files picked, skipped oversize files and each resolveAddFileActivity lower it, and the
     * progress dialog closes when it reaches 0.
     */
    private var addFileCount = 0

    /**
     * The spinners belong to the copy dialog, which assigns them each time it opens.
     * copyTaskProject reads their selected titles.
     */
    private var spinnerProject: Spinner? = null

    private var spinnerColumn: Spinner? = null

    private var dialogOtherProject: AlertDialog? = null

    /**
     * Sent as the group id for the detail and member requests, and passed on to subtask screens.
     */
    var projectCusId: Int? = null

    /**
     * The row position in the caller's list, returned on back, duplicate and delete. It is 9999
     * when the intent had no position; onCreate then loads employees instead of reading extras,
     * and the detail response fills the header fields.
     */
    var position: Int? = null

    /**
     * Comment the screen was opened for. scrollToBottom returns at once while it is 0 and sets it
     * to 0 after arming its listeners.
     */
    var commentId: Int? = null

    /**
     * Both flags must be true before checkScrollBottom scrolls. Each is set once its RecyclerView
     * has had a layout pass.
     */
    private var isCommentDone = false

    private var isHistoryDone = false

    /**
     * Set by resolveAddComment, so the next resolveGetComment scrolls to the newest comment, then
     * cleared.
     */
    private var afterAddComment = false

    /**
     * Set when the last upload succeeds, so the next detail load scrolls the files grid to its
     * last item, then cleared.
     */
    private var afterAddFile = false

    /**
     * Kept current by KeyboardVisibilityEvent in initButtons.
     */
    private var keyboardIsOpen = false

    private var tags: ArrayList<Tag> = arrayListOf()

    private var subtasks: ArrayList<DataActivity> = arrayListOf()

    /**
     * Name typed for a new subtask. editActivity sends it as the title after the add succeeds, and
     * resolveEditActivity clears it.
     */
    private var titleSubtask = ""

    private var titleTag = ""

    /**
     * Tag suggestions for the project, reloaded after every successful detail load. setAddTag
     * leaves out the ones already on the task.
     */
    private var suggestionTags: ArrayList<Tag> = arrayListOf()

    /**
     * Tags staged in the add-tag dialog but not yet sent. setAddTag clears it when the dialog
     * opens, and addTag(null) moves it into tags.
     */
    private var tempTags: ArrayList<Tag> = arrayListOf()

    /**
     * Tracked time in the form "H:MM:SS" as the server sent it. It resets to "0:00:00" when the
     * response has none.
     */
    private var durationTask: String = "0:00:00"

    /**
     * "PAUSE" shows the green play button, any other value the grey pause button. The play/pause
     * tap switches between "PAUSE" and "PLAY", and a detail load sets whatever status the server
     * reports.
     */
    private var currentStatusTask: String = "ON"

    /**
     * Counts successful project moves since the last column move. While it is above 0, each detail
     * load shows the first column's title.
     */
    private var isMovedCount = 0

    /**
     * Sends the task's whole tag list, not a single change. With null, the staged tempTags are
     * drawn as chips and added to tags, with the action chip re-added last. With a tag, that tag
     * is removed from tags, and its chip disappears only when resolveAddTag reloads the detail and
     * setTagsChip redraws. It needs a token, and taskIdVal and projectId must be set.
     */
    private fun addTag(tag: Tag?) {

        PrefsHelperB.token?.let { token ->
            if (tag == null) {
                // Drop the trailing "add tags" chip; it is added again after the new tags
                if (findViewById<ChipGroup>(R.id.listTagsRv).childCount > 0){
                    findViewById<ChipGroup>(R.id.listTagsRv)
                        .removeViewAt(findViewById<ChipGroup>(R.id.listTagsRv).childCount - 1)
                }
                // tempTags is not cleared here; setAddTag clears it the next time the dialog
                // opens.
                if (tempTags.isNotEmpty()){
                    for (i in tempTags){
                        tagChip(i.tag, i.color)
                        tags.add(i)
                    }
                }

                // Re-added after the new chips so the action chip stays last, which the removal
                // above relies on next time.
                addTagChip()

            }else{
                tags.remove(tag)
            }

            presenter.addTag(
                AddTagPayload(
                    taskIdVal!!,
                    projectId!!,
                    tags,
                    token
                )
            )
        }


    }

    /**
     * Appends the grey action chip that opens the add-tag dialog. Callers add it after the tag
     * chips, so it is always the last child of listTagsRv.
     */
    private fun addTagChip() {
        val inflater = LayoutInflater.from(this)
        val chip = inflater.inflate(R.layout.row_chip_item_action, null, false) as Chip
        chip.isCheckable = false
        chip.text = getString(R.string.add_tags)
        chip.setTextColor(resources.getColor(R.color.black))
        chip.setChipBackgroundColorResource(R.color.grey)
        chip.setOnClickListener {
            showAddTags()
        }

        findViewById<ChipGroup>(R.id.listTagsRv).addView(chip)
    }

    /**
     * Greys both tab labels and hides both underlines, then highlights the tab named by currentTab
     * and shows only its list wrapper. Any other value leaves both tabs grey and the wrappers as
     * they were.
     */
    private fun checkActiveTab(){
        findViewById<TextView>(R.id.task_activities_tv).setTextColor(resources.getColor(R.color.grey2))
        findViewById<ImageView>(R.id.task_activities_iv).visibility = View.GONE

        findViewById<TextView>(R.id.task_comments_tv).setTextColor(resources.getColor(R.color.grey2))
        findViewById<ImageView >(R.id.task_comments_iv).visibility = View.GONE

        when(currentTab){
            "activities" -> {
                findViewById<TextView>(R.id.task_activities_tv).setTextColor(resources.getColor(R.color.mainSolroren))
                findViewById<ImageView>(R.id.task_activities_iv).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.rvTaskHistoryWrapper).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.rvTaskCommentWrapper).visibility = View.GONE
            }
            "comments" ->{
                findViewById<TextView>(R.id.task_comments_tv).setTextColor(resources.getColor(R.color.mainSolroren))
                findViewById<ImageView >(R.id.task_comments_iv).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.rvTaskCommentWrapper).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.rvTaskHistoryWrapper).visibility = View.GONE
            }
        }
    }

    /**
     * The staged-tag chip group is visible only while tempTags has entries. A null view makes this
     * a no-op.
     */
    private fun checkChipGroup(view: View?){
        if (tempTags.isNotEmpty()){
            view?.findViewById<ChipGroup>(R.id.chipGroupTag)?.visibility = View.VISIBLE
        }else{
            view?.findViewById<ChipGroup>(R.id.chipGroupTag)?.visibility = View.GONE
        }
    }

    // Returns the top-level MIME type (such as "image") for the URL's file extension
    private fun checkFileType(url: String?): String? {
        val fileExtension = MimeTypeMap.getFileExtensionFromUrl(url)
        val mimeType = if (fileExtension != null) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
        } else {
            null
        }
        // For a URL ending in photo.jpg, the extension is "jpg", the MIME type "image/jpeg" and
        // the result "image". Unknown or missing extensions give null.
        return mimeType?.substringBefore("/")
    }

    /**
     * Does nothing for a top-level task, which keeps the layout's defaults. For a subtask, the
     * empty click listener on the project row stops the project sheet from opening.
     */
    private fun checkIsSubtask() {
        if (isSubtask) {
            findViewById<TextView>(R.id.subTaskTitleTv).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rvSubtask).visibility = View.GONE
            findViewById<LinearLayout>(R.id.addSubtaskBtn).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.wrapperTag).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.wrapperCollaborator).visibility = View.GONE
            findViewById<LinearLayout>(R.id.wrapperColumn).visibility = View.GONE
            findViewById<LinearLayout>(R.id.wrapperAddOtherProject).visibility = View.GONE
            findViewById<LinearLayout>(R.id.wrapperProject).setOnClickListener { }
            findViewById<LinearLayout>(R.id.dependencyWrapper).visibility = View.VISIBLE

            // Parent task name is shown bold and coloured after the label
            val dependencyFrom = getString(R.string.dependency_from)
            // With label L and parent name P, the text is "L P". Both spans start at L.length, so
            // the space and P are bold and orange, and text typed at the end would keep the style.
            val string = SpannableString("$dependencyFrom $parentName")
            string.setSpan(
                StyleSpan(Typeface.BOLD), dependencyFrom.length, string.length,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
            string.setSpan(
                ForegroundColorSpan(resources.getColor(R.color.orangeSubtask)),
                dependencyFrom.length, string.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
            findViewById<TextView>(R.id.dependencyTv).text = string
        }
    }

    /**
     * Runs only when both lists have reported a layout. It then waits for a layout in which the
     * scroll view has a non-zero height, removes its own listener so the scroll happens once, and
     * scrolls to the bottom.
     */
    private fun checkScrollBottom(){

        // Scroll to the bottom once both histories and comments have loaded
        if (isHistoryDone && isCommentDone) {
            findViewById<NestedScrollView>(R.id.detail_wrapper).viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val y = findViewById<NestedScrollView>(R.id.detail_wrapper).height
                    if (y > 0) {
                        findViewById<NestedScrollView>(R.id.detail_wrapper).viewTreeObserver.removeOnGlobalLayoutListener(
                            this
                        )
                        val child: View = findViewById<NestedScrollView>(R.id.detail_wrapper).getChildAt(
                            findViewById<NestedScrollView>(R.id.detail_wrapper).childCount - 1
                        )
                        val l: Int= findViewById<NestedScrollView>(R.id.detail_wrapper).scrollY
                        val x = child.bottom+child.paddingBottom
                        // Distance still to scroll: the content bottom minus the viewport height
                        // minus the current scroll. For example, bottom 3000, height 1200 and
                        // scrollY 500 give 1300 px.
                        val d0 = x - y - l

                        findViewById<NestedScrollView>(R.id.detail_wrapper).smoothScrollBy(0, d0);
                    }
                }
            })
        }


    }

    /**
     * Toggles one subtask: "Y" becomes "N", and any other value becomes "Y". The last five payload
     * arguments are null, so only the completion flag is sent. The local list is flipped and
     * redrawn right away, without waiting for the server.
     */
    private fun completeSubTaskUpdate(item: DataActivity){
        PrefsHelperB.token?.let { token ->
            PrefsHelperB.cusId?.let { id ->
                val cusId = id.toInt()

                var check = ""
                check = if (item.complete == "Y"){
                    "N"
                }else{
                    "Y"
                }


                presenter.completeActivity(
                    CompleteActivityPayload(
                        token,
                        cusId,
                        item.column_id,
                        item.id,
                        check,
                        item.project_id,
                        null,
                        null,
                        null,
                        null,
                        null
                    )
                )
                completeSubTaskTag = true
                updateSubtaskList(item.id)
            }
        }
    }

    /**
     * Flips taskStatusVal before sending, so the request carries the new state; the icon changes
     * only in resolveCompleteActivity. Every field is unwrapped with !!, so name, priority,
     * assignee, description and the server due date must all be set.
     */
    private fun completeTaskUpdate() {
        PrefsHelperB.token?.let {token ->
            PrefsHelperB.cusId?.let {cusId ->

                taskStatusVal = if (taskStatusVal == "Y") "N" else "Y"

                presenter.completeActivity(
                    CompleteActivityPayload(
                        token,
                        cusId.toInt(),
                        columnId!!,
                        taskIdVal!!,
                        taskStatusVal!!,
                        projectId!!,
                        taskNameVal!!,
                        taskPriorityVal!!,
                        assignedId!!,
                        taskDesc!!,
                        serverDueDateVal!!
                    )
                )
            }
        }
    }

    // PRIVATE FUNCTION
    private fun <T> fromJson(gson: Gson, json: String): ArrayList<TaskMember> {
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // TaskMember objects rather than maps.
        return gson.fromJson(
            json, object : TypeToken<ArrayList<TaskMember>>() {}.type
        )
    }

    /**
     * Second step of adding a subtask: names the record that addActivity created (response.id)
     * with titleSubtask, and keeps the current column, project and assignee. Matched against
     * submitEditActivity's argument order, the priority is 0, the description and due date are
     * empty, the status is "N" and the start date is empty. assignedId, assigedName and
     * assigedImage must be non-null.
     */
    private fun editActivity(response: AddEditActivityResponse) {
        val token = PrefsHelperB.token
        if (token != null) {
            val cusIdString = PrefsHelperB.cusId
            if (cusIdString != null) {
                val cusId = cusIdString.toInt()
                val columnId_ = columnId!!
                val taskId = response.id
                val title = titleSubtask
                val positionTitle = assignedId!!
                val assignName = assigedName!!
                val assignImage = assigedImage!!
                val fileType = ""
                val type = ""
                val groupId = projectId!!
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
                presenter.editActivity(param, true)
            }
        }
    }

    /**
     * Maps the spinner texts back to a DataProject and a DataSingleColumn by title, so duplicate
     * titles resolve to the first match. Any failed lookup shows a toast and dismisses the dialog,
     * which the share button has already closed. The answer arrives in resolveCopyTaskProject.
     */
    private fun copyTaskProject() {
        if (spinnerProject != null && spinnerColumn != null) {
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
     * Walks up from child, adding each view's left and top, until it reaches mainParent; the total
     * is the child's position inside mainParent's content. For example, a view at top 40 inside a
     * layout at top 900 gives y = 940. The cast requires every ancestor up to mainParent to be a
     * ViewGroup.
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

    // REQUEST
    private fun getProject() {
        // The answer fills projectList and the project label in resolveGetProject.
        presenter.getProject(false, null, 0, null, null)
    }

    /**
     * Sends an empty filter text for the current project. It is called at the end of every
     * successful detail load, and resolveGetSuggestionTag stores the result for the add-tag
     * dialog.
     */
    private fun getSuggestionTag() {
        val token = PrefsHelperB.token
        val cusId = PrefsHelperB.cusId
        if (token != null && cusId != null) {
            val intCusId = cusId.toInt()
            val payload = GetSuggestionTagsPayload(intCusId, FilterTag(""), projectId!!, token)
            presenter.getSuggestionTags(payload)
        }
    }

    /**
     * Uses projectId when it is set and otherwise actualProjectId; in the no-position case
     * initSetData never runs, so projectId is still null here. projectCusId and the token must be
     * set.
     */
    private fun getMembers() {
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

    /**
     * The central refresh. Most successful edits call it, and resolveGetActivityDetail redraws the
     * whole screen from the answer.
     */
    private fun getActivityDetail() {
        val token = PrefsHelperB.token!!
        val groupId = projectCusId!!
        val activityId = taskIdVal!!
        val payload = GetActivityDetailPayload(token, groupId, activityId)
        presenter.getActivityDetail(payload)
    }

    /**
     * The answer replaces the comment list in resolveGetComment.
     */
    private fun getComment() {
        val token = PrefsHelperB.token!!
        val cusId = PrefsHelperB.cusId!!.toInt()
        val activityId = taskIdVal!!
        val payload = GetCommentPayload(token, cusId, activityId)
        presenter.getComment(payload)
    }

    // CALLBACK
    private fun initAssigedImage(value: String?) {
        // A null URL becomes an empty string, which shows the initials placeholder instead of
        // loading an image.
        setImageAssigned(value ?: "")
    }

    /**
     * A non-empty name also sets the placeholder initial from its first character, so "Ops Team"
     * shows "O". An empty name shows the no-assignee text with "N".
     */
    private fun initAssigedName(value: String?) {
        assigedName = value
        if (assigedName != "") {
            findViewById<TextView>(R.id.assignName).text = assigedName
            findViewById<TextView>(R.id.noImageText).text = assigedName?.take(1)
        } else {
            findViewById<TextView>(R.id.assignName).text = getString(R.string.no_assignee)
            findViewById<TextView>(R.id.noImageText).text = "N"
        }
    }

    /**
     * Wires every tap target once from onCreate. The handlers read and write the shared fields, so
     * what they send depends on what the loads have filled in by then.
     */
    private fun initButtons() {
        findViewById<LinearLayout>(R.id.iv_back).setOnClickListener { onBackPressed() }
        findViewById<LinearLayout>(R.id.moreTask).setOnClickListener { openMoreDialog() }

        findViewById<RelativeLayout>(R.id.completeTask).setOnClickListener { completeTaskUpdate() }
        KeyboardVisibilityEvent.setEventListener(this) { keyboardIsOpen = it }

        // clictable
        findViewById<LinearLayout>(R.id.wrapperTitle).setOnClickListener { openTaskTitleDialog() }

        findViewById<LinearLayout>(R.id.wrapperAssigned).setOnClickListener { showMemberBottom() }
        findViewById<LinearLayout>(R.id.wrapperDueDate).setOnClickListener { showRangeDateBottom() }
        findViewById<LinearLayout>(R.id.wrapperPriority).setOnClickListener { showPriorityBottom() }
        findViewById<LinearLayout>(R.id.wrapperColumn).setOnClickListener { showColumnBottom() }

        // Returns false so the WebView still handles scrolling. Any touch that ends with a finger
        // lift, including the end of a scroll, opens the description editor.
        findViewById<WebView>(R.id.wv_description).setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                showDescriptionDialog()
            }
            return@setOnTouchListener false
        }
        findViewById<TextView>(R.id.taskHistoryShowMore).setOnClickListener { showMoreHistory() }
        findViewById<LinearLayout>(R.id.wrapperAddOtherProject).setOnClickListener { openAddToOtherProjectDialog() }

        // Hides the start button at once and sends the current GMT time with zero duration and
        // status "ON". resolveStartActivity reloads the detail, which shows the timer widgets.
        findViewById<RelativeLayout>(R.id.wrapperStarTracking).setOnClickListener {
            findViewById<RelativeLayout>(R.id.wrapperStarTracking).visibility = View.GONE
            startTracking(AppInfo.getGMTNow(this), "0:00:00", "ON")
        }

        // Any status other than "PAUSE", such as "ON", becomes "PAUSE". The icon changes before
        // the server answers, and the last loaded duration is sent with the new status.
        findViewById<RelativeLayout>(R.id.wrapperPlayPause).setOnClickListener {
            currentStatusTask = if (currentStatusTask == "PAUSE") {
                "PLAY"
            } else {
                "PAUSE"
            }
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
            val taskCodeVal = taskCodeVal
            if (taskCodeVal != null) {
                val clipboard: ClipboardManager =
                    getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText(null, taskCodeVal)
                clipboard.setPrimaryClip(clip)
                showToast(getString(R.string.copied_to_clipboard))
            }
        }

        // Collaborators can only be added once the task has an assignee, because the sheet leaves
        // the assignee out of the choices.
        findViewById<RelativeLayout>(R.id.btnCollaborator).setOnClickListener {
            if (assignedId == null || assignedId == 0) {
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
                    // Focusing the comment editor also asks for the soft keyboard, then hooks the
                    // padding adjustment to layout changes.
                    requestFocusEditor()
                    val window = window
                    val rootView = findViewById<LinearLayout>(R.id.rootTaskDetail)
                    // Each time the editor gains focus, the global layout listener on the root
                    // view is replaced, so only one stays registered.
                    keyboardLayoutListener?.let { rootView.viewTreeObserver.removeOnGlobalLayoutListener(it) }
                    val listener = ViewTreeObserver.OnGlobalLayoutListener {
                        adjustPaddingForKeyboard(window, rootView)
                    }
                    keyboardLayoutListener = listener
                    rootView.viewTreeObserver.addOnGlobalLayoutListener(listener)
                }
            }
        // Only hyperlinks are detected in the comment editor; sendComment reads
        // etEditor.hyperlinks to turn them into anchors.
        findViewById<SocialAutoCompleteTextView>(R.id.etEditor).setHashtagEnabled(false)
        findViewById<SocialAutoCompleteTextView>(R.id.etEditor).setMentionEnabled(false)
        findViewById<SocialAutoCompleteTextView>(R.id.etEditor).setHyperlinkEnabled(true)
        findViewById<ImageView>(R.id.ivSendComment).setOnClickListener { sendComment() }
        findViewById<ImageView>(R.id.cameraBtn).setOnClickListener { openCamera() }
        // Argument 0 asks the picker for images, and any other value asks for documents.
        findViewById<ImageView>(R.id.pictureBtn).setOnClickListener { openFilePicker(0) }
        findViewById<ImageView>(R.id.attachmentBtn).setOnClickListener { openFilePicker(1) }
        findViewById<ImageView>(R.id.linkMsgBtn).setOnClickListener { openLinkDialog() }
    }

    // Pads the detail wrapper so its content stays above the soft keyboard.
    private fun adjustPaddingForKeyboard(window: Window?, root: LinearLayout) {
        val r = Rect()
        window?.decorView?.getWindowVisibleDisplayFrame(r)

        // The part of the root hidden below the visible frame. For example, root 2000, frame top
        // 60 and bottom 1200 give 740, so the bottom padding becomes 740 px plus 220 dp. A value
        // of exactly 0 leaves the padding unchanged.
        val dh = root.height - (r.bottom + r.top)

        when {
            dh > 0 -> findViewById<LinearLayout>(R.id.detail_wrapper_2).setPadding(0, 0, 0, dh + AppInfo.dpToPx(this, 220f))
            dh < 0 -> findViewById<LinearLayout>(R.id.detail_wrapper_2).setPadding(0, 0, 0, AppInfo.dpToPx(this, 200f))
        }
    }

    // The picked dates are local time, as after a load; the server values are sent in GMT.
    private fun setTaskDateVal(startDate: String?, dueDate: String?) {
        taskStartDateVal = startDate
        taskDueDateVal = dueDate
        serverStartDateVal = AppInfo.getGMTTime(startDate!!, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")
        serverDueDateVal = AppInfo.getGMTTime(dueDate!!, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")
    }

    // Shows the dates the range sheet has just set, as "start - due", or one date when they match.
    private fun setProjectDate() {
        // Neither format sets a zone, so the strings are read and shown as device-local time. The
        // quoted Z is matched as plain text, in the same way showRangeDateBottom wrote it.
        val parse = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        val show = SimpleDateFormat("dd MMMM yyyy HH:mm", Locale(AppInfo.getLanguage(this)))
        val start = show.format(parse.parse(taskStartDateVal!!)!!)
        val due = show.format(parse.parse(taskDueDateVal!!)!!)
        findViewById<TextView>(R.id.taskDueDate).text = if (start != due) "$start - $due" else due
    }

    /**
     * Stores the title and shows it on the column label; a null title clears the label.
     */
    private fun initColumnName(value: String?) {
        columnName = value
        findViewById<TextView>(R.id.taskColumn).text = columnName
    }

    /**
     * Rebuilds members from the projectMember JSON extra and resets the three boolean flags to
     * false. The value must be non-null, or the !! throws.
     */
    private fun initMembers(value: String?) {
        members.clear()
        val gson = Gson()
        val jsonTask = value!!

        val taskList = gson.fromJson<ArrayList<TaskMember>>(jsonTask, object : TypeToken<ArrayList<TaskMember>>() {}.type)

        taskList.forEach {
            members.add(TaskMember(it.memberId, it.memberName, it.memberEmail, it.memberPhoto, it.memberType, false, false, false))
        }
    }

    private fun initProjectNameVal(value: String?) {
        projectNameVal = value
        findViewById<TextView>(R.id.taskProject).text = projectNameVal
    }

    /**
     * Runs only when the caller sent a position other than 9999. It seeds the fields and views
     * from the extras, so the screen has content before the detail request answers. Int extras
     * default to 0, so missing ids become 0 rather than null.
     */
    private fun initSetData() {
        projectId = intent?.getIntExtra("projectId", 0)
        columnId = intent?.getIntExtra("columnId", 0)
        assignedId = intent?.getIntExtra("assignedId", 0)
        initColumnName(intent?.getStringExtra("columnName"))
        initTaskNameVal(intent?.getStringExtra("taskName"))
        initTaskStatusVal(intent?.getStringExtra("taskStatus"))
        initTaskPriorityVal(intent?.getIntExtra("taskPriority", 0))
        initAssigedImage(intent?.getStringExtra("assigedImage"))
        initTaskDueDateVal(intent?.getStringExtra("taskDueDate"), intent?.getStringExtra("taskStartDate"))
        initAssigedName(intent?.getStringExtra("assigedName"))
        initTaskDesc(intent?.getStringExtra("taskDesc"))
        initMembers(intent?.getStringExtra("projectMember"))
    }

    private fun initTaskCodeVal(value: String?) {
        taskCodeVal = value
        findViewById<TextView>(R.id.taskCode).text = taskCodeVal
    }

    /**
     * Flattens paragraphs into line breaks, so "<p>a</p><p>b</p>" becomes "a<br>b". A null value
     * leaves taskDesc and the WebView untouched.
     */
    private fun initTaskDesc(value: String?) {
        if (value != null) {
            taskDesc = if (value != "") {
                value.replace("</p><p>", "<br>").replace("<p>", "").replace("</p>", "")
            } else ""
            setDescriptionTask()
        }
    }

    /**
     * Keeps the raw values as the server copies and converts both to local time for display. If
     * either date is "0001-01-01", its timestamp form or empty, the raw strings stay and the label
     * reads "No Due Date". ISO strings with a literal Z are tried first; if parsing throws, the
     * catch retries both dates as "yyyy-MM-dd HH:mm:ss".
     */
    private fun initTaskDueDateVal(valuedueDate: String?, valuestartDate: String?) {
        taskDueDateVal = valuedueDate
        taskStartDateVal = valuestartDate
        serverDueDateVal = valuedueDate
        serverStartDateVal = valuestartDate
        if ((taskStartDateVal != "0001-01-01") && (taskStartDateVal != "0001-01-01T00:00:00Z") && (taskStartDateVal != "") && (taskDueDateVal != "0001-01-01") && (taskDueDateVal != "0001-01-01T00:00:00Z") && (taskDueDateVal != "")) {
            try {
                taskStartDateVal = AppInfo.getLocalTime(taskStartDateVal!!, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")
                val defStart = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale(AppInfo.getLanguage(this)))
                val dateStartDefault = defStart.parse(taskStartDateVal)

                taskDueDateVal = AppInfo.getLocalTime(taskDueDateVal!!, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")
                val defEnd = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale(AppInfo.getLanguage(this)))
                val dateEndDefault = defEnd.parse(taskDueDateVal)

                val displayMonthStart = SimpleDateFormat("dd MMMM yyyy HH:mm", Locale(AppInfo.getLanguage(this))).format(dateStartDefault)
                val displayMonthEnd = SimpleDateFormat("dd MMMM yyyy HH:mm", Locale(AppInfo.getLanguage(this))).format(dateEndDefault)

                // Two dates that format the same to the minute show as one, so a task starting and
                // ending at the same minute shows a single date.
                findViewById<TextView>(R.id.taskDueDate).text = if (displayMonthStart != displayMonthEnd) "$displayMonthStart - $displayMonthEnd" else displayMonthEnd
            } catch (e: Exception) {
                taskStartDateVal = AppInfo.getLocalTime(taskStartDateVal!!, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss")
                val defStart = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale(AppInfo.getLanguage(this)))
                val dateStartDefault = defStart.parse(taskStartDateVal)

                taskDueDateVal = AppInfo.getLocalTime(taskDueDateVal!!, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss")
                val defEnd = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale(AppInfo.getLanguage(this)))
                val dateEndDefault = defEnd.parse(taskDueDateVal)

                val displayMonthStart = SimpleDateFormat("dd MMMM yyyy HH:mm", Locale(AppInfo.getLanguage(this))).format(dateStartDefault)
                val displayMonthEnd = SimpleDateFormat("dd MMMM yyyy HH:mm", Locale(AppInfo.getLanguage(this))).format(dateEndDefault)

                findViewById<TextView>(R.id.taskDueDate).text = if (displayMonthStart != displayMonthEnd) "$displayMonthStart - $displayMonthEnd" else displayMonthEnd
            }
        } else {
            // The text is fixed English, unlike the string resources used for the other labels.
            findViewById<TextView>(R.id.taskDueDate).text = "No Due Date"
        }
    }

    private fun initTaskNameVal(value: String?) {
        taskNameVal = value
        findViewById<TextView>(R.id.taskTitle).text = taskNameVal
    }

    /**
     * The priority label is only changed for 1, 2 or 3.
     */
    private fun initTaskPriorityVal(value: Int?) {
        taskPriorityVal = value
        setPriorityTask()
    }

    private fun initTaskStatusVal(value: String?) {
        taskStatusVal = value
        setCompleteTask()
    }

    private fun keyboardHandle() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (keyboardIsOpen) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        } else {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        }
    }

    /**
     * Clears titleSubtask so an earlier entry is not reused. The dialog cannot be cancelled, so
     * only its buttons close it.
     */
    @SuppressLint("RestrictedApi")
    private fun openAddSubtask() {
        titleSubtask = ""
        val alertDialogBuilder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_task_add, null)

        setAddSubtask(view)

        alertDialogBuilder.setView(view, 30, 20, 30, 20)
        dialogAddSubTask = alertDialogBuilder.create()
        dialogAddSubTask?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAddSubTask?.setCancelable(false)
        dialogAddSubTask?.show()
    }

    /**
     * The spinners are stored in fields so copyTaskProject and setSpinnerColumn can reach them
     * after this method returns. The project spinner lists every loaded project except the current
     * one, and its ProjectSpinnerListener receives that filtered list. The task name is shown for
     * context only.
     */
    @SuppressLint("RestrictedApi", "InflateParams")
    private fun openAddToOtherProjectDialog() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_copy_task_to_other_project, null)

        val relativeShare = view.findViewById<Button>(R.id.relative_share)
        val taskName = view.findViewById<TextView>(R.id.tv_task_name)
        spinnerProject = view.findViewById(R.id.spinnerProject)
        spinnerColumn = view.findViewById(R.id.spinnerColumn)

        alertDialogBuilder.setView(view, 30, 20, 30, 20)
        dialogOtherProject = alertDialogBuilder.create()
        dialogOtherProject?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogOtherProject?.show()

        setSpinnerProject()

        taskName.text = taskNameVal

        relativeShare.setOnClickListener { v ->
            dialogOtherProject?.dismiss()

            // The dialog closes first either way. While the column list for the chosen project is
            // still loading, only a toast appears and nothing is copied.
            if (!isLoadingSpinner) {
                copyTaskProject()
            } else {
                showToast("Data fetching, please wait...")
            }
        }
    }

    /**
     * The camera writes into temp.jpg under the app's pictures directory through a FileProvider
     * URI. onActivityResult request 0 finds that file by name, and each capture overwrites the
     * previous one.
     */
    private fun openCamera() {
        val i = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val f = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg")
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        i.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this.applicationContext, "com.solroren.lm.wmsmobile_file", f))
        startActivityForResult(i, 0)
    }

    /**
     * One confirmation dialog serves four actions chosen by options. After Yes, the task, file and
     * comment deletions run 100 ms after the dialog is dismissed, while a tag removal runs at
     * once.
     */
    @SuppressLint("RestrictedApi")
    private fun openDeleteDialog(options: String) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_delete, null)
        val firstButton = view.findViewById<Button>(R.id.btn_no)
        val secondButton = view.findViewById<Button>(R.id.btn_yes)

        alertDialogBuilder.setView(view, 30, 20, 30, 20)
        dialogDelete = alertDialogBuilder.create()
        dialogDelete?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogDelete?.show()

        firstButton.setOnClickListener { v -> cancelDeleteDialog(this, v) }

        secondButton.setOnClickListener { v ->
            dialogDelete?.dismiss()

            when (options) {
                "delete_task" -> {
                    // The result is set before the delete request is sent, so the board receives
                    // TASK_DETAIL_DELETE with the row position. The activity finishes only when
                    // the user accepts the OK dialog from resolveDeleteActivity.
                    val intent = Intent()
                    intent.putExtra("position", position)
                    setResult(TaskBoardActivity.TASK_DETAIL_DELETE, intent)
                    Handler().postDelayed({ confirmDeleteActivity(this) }, 100)
                }

                "delete_file" -> {
                    Handler().postDelayed({
                        val payload = DeleteActivityFile(PrefsHelperB.token!!, PrefsHelperB.cusId!!.toInt(), sendFileId!!, taskIdVal!!, projectId!!)
                        presenter.deleteFileActivity(payload)
                    }, 100)
                }

                "delete_comment" -> {
                    // sendCommentType must be set. "MESSAGE" comments are deleted as comments; any
                    // other type is deleted as an attachment using the comment id.
                    if (sendCommentType!! == "MESSAGE") {
                        Handler().postDelayed({ confirmDeleteComment(this) }, 100)
                    } else {
                        Handler().postDelayed({ confirmDeleteFile(this) }, 100)
                    }
                }

                "delete_tag" -> {
                    // tagFind is null when no tag matched the chip text, and then nothing is sent.
                    if (tagFind != null)
                        addTag(tagFind!!)
                }
            }
        }
    }

    /**
     * Request code for the document picker, matched in onActivityResult.
     */
    private val FILE_PICKER_REQUEST_CODE = 126

    private val DELETE_TASK_DIALOG = "delete_task"

    private fun cancelDeleteDialog(taskDetailActivity: TaskDetailActivity, view: View) {
        dialogDelete?.cancel()
    }

    /**
     * Deletes an attachment that was posted as a comment, sending the comment id in the file-id
     * position. resolveDeleteFileActivity reloads the detail and the comments.
     */
    private fun confirmDeleteFile(taskDetailActivity: TaskDetailActivity) {

        val token = PrefsHelperB.token!!
        val cusId = PrefsHelperB.cusId!!
        val id = sendCommentId
        val taskId = taskIdVal
        val projectId = projectId

        val taskActionId = com.solroren.lm.wmsmobile.data.model_payload.DeleteActivityFile(token,cusId.toInt(),id!!,taskId!!,projectId!!)
        presenter.deleteFileActivity(taskActionId)

    }

    /**
     * resolveDeleteComment reloads the comments on success.
     */
    private fun confirmDeleteComment(taskDetailActivity: TaskDetailActivity) {

        val token = PrefsHelperB.token!!
        val cusId = PrefsHelperB.cusId!!
        val id = sendCommentId
        val projectId = projectId

        val taskActionId = LikeDeleteCommentPayload(token,cusId.toInt(),id!!,projectId!!)
        presenter.deleteComment(taskActionId)

    }

    /**
     * resolveDeleteActivity shows the server message, and accepting it finishes the activity.
     */
    private fun confirmDeleteActivity(taskDetailActivity: TaskDetailActivity) {

        val token = PrefsHelperB.token!!
        val cusId = PrefsHelperB.cusId!!
        val projectId = projectId
        val taskId = taskIdVal
        val columnId = columnId

        val taskActionId = DeleteActivityPayload(token,cusId.toInt(),projectId!!,taskId!!,columnId!!)
        presenter.deleteActivity(taskActionId)

    }

    /**
     * Argument 0 limits the picker to PNG and JPEG images; anything else allows PDF, Office files,
     * zip and plain text. Multiple selection is allowed, so onActivityResult may get clipData as
     * well as a single data URI.
     */
    private fun openFilePicker(tag: Int) {

        var mimeTypes: Array<String>
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT, MediaStore.Files.getContentUri("internal"))
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        if (tag == 0) { // Image
            mimeTypes = arrayOf("image/png","image/jpg", "image/jpeg")
        } else { // All files
            mimeTypes = arrayOf("application/pdf",
                "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // .doc & .docx
                "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // .xls & .xlsx
                "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation", // .ppt & .pptx
                "application/zip", "text/plain")
        }

        // From KitKat the list goes in EXTRA_MIME_TYPES with a broad base type. Below that the
        // list is joined into the type itself, e.g. "image/png|image/jpg|image/jpeg".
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
            var mimeTypesStr = ""
            for (mimeType in mimeTypes) {
                mimeTypesStr += "$mimeType|"
            }
            // Drops the trailing "|" left by the loop.
            intent.type = mimeTypesStr.substring(0,mimeTypesStr.length - 1)
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(intent, FILE_PICKER_REQUEST_CODE)

    }

    /**
     * Shows one image full screen in LeaveAttachmentImage with no transition animation.
     */
    private fun openImageDialog(url:String) {

        val act = Intent(applicationContext, LeaveAttachmentImage::class.java)
        act.putExtra("URL_IMAGE", url)
        this.startActivity(act)
        this.overridePendingTransition(0, 0)

    }

    @SuppressLint("RestrictedApi", "InflateParams")
    private fun openLinkDialog() {

        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_add_link, null)
        val saveLink = dialogView.findViewById<View>(R.id.btn_add_link) as Button
        val editTextName = dialogView.findViewById<EditText>(R.id.et_link_name)
        val editTextLink = dialogView.findViewById<EditText>(R.id.et_link_url)
        dialogBuilder.setView(dialogView,30, 20,30, 20)

        dialogLink = dialogBuilder.create()
        dialogLink?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogLink?.show()

        // On any focus change of the URL field, asks for the keyboard on the next frame, after the
        // dialog window can take input.
        editTextLink.onFocusChangeListener = View.OnFocusChangeListener { _, _ ->
            editTextLink.post {
                run {
                    val imm = this
                        .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(editTextLink, InputMethodManager.SHOW_IMPLICIT)
                }

            }

        }

        editTextLink.requestFocus()

        saveLink.setOnClickListener {
            val link = editTextLink.text.toString()
                .trim()
            val linkName = editTextName.text.toString()
                .trim()
            // A blank URL keeps the dialog open and shows a toast.
            if (link != "") {
                // The editor marks the link as a hyperlink; sendComment makes it an anchor.
                findViewById<SocialAutoCompleteTextView>(R.id.etEditor).append(" $link")
                dialogLink?.dismiss()
                dialogLink = null

            } else {

                val tel = getString(R.string.link_cant_empty)
                showToast(tel)

            }

        }

    }

    /**
     * Duplicate only works when a real row position exists. With position 9999 the tap just closes
     * the sheet, because the board needs the row to copy. Delete opens the shared confirmation 100
     * ms after the sheet is dismissed.
     */
    private fun openMoreDialog() {

        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_task_more, null)
        bottomMoreDialog = BottomSheetDialog(dialogView.context)
        bottomMoreDialog.setContentView(dialogView)
        bottomMoreDialog.show()
        val duplicateCard = dialogView.findViewById<View>(R.id.btnDuplicate) as RelativeLayout
        val deleteCard = dialogView.findViewById<View>(R.id.btnDelete) as RelativeLayout
        duplicateCard.setOnClickListener {
            bottomMoreDialog.dismiss()
            if (position != 9999) {
                Handler().postDelayed({
                    val data = Intent()
                    data.putExtra("position", position)
                    setResult(TaskBoardActivity.TASK_DETAIL_DUPLICATE, data)
                    finish()
                }, 100)
            }
        }
        deleteCard.setOnClickListener {
            bottomMoreDialog.dismiss()
            Handler().postDelayed({ openDeleteDialog(DELETE_TASK_DIALOG) }, 100)
        }

    }

    @SuppressLint("RestrictedApi", "InflateParams")
    private fun openTaskTitleDialog() {

        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_task_board_edit, null)
        val noEdit = dialogView.findViewById<Button>(R.id.boardNo)
        val yesEdit = dialogView.findViewById<Button>(R.id.boardYes)
        val titleEdit = dialogView.findViewById<EditText>(R.id.boardEditText)
        val boardClickRemove = dialogView.findViewById<LinearLayout>(R.id.boardRemove)
        val boardTitle = dialogView.findViewById<TextView>(R.id.boardDialogTitle)
        val remaining = dialogView.findViewById<TextView>(R.id.boardDialogRemaining)
        boardTitle.text = getString(R.string.task_title)
        titleEdit.setText(this.findViewById<TextView>(R.id.taskTitle).text)
        // The counter starts at 255 minus the current title length, so a 40-character title shows
        // 215 remaining; the watcher keeps it up to date while typing.
        val maxCount = (255 -
                this.findViewById<TextView>(R.id.taskTitle).text.length)
        remaining.text = "Maximum 255 characters ( $maxCount remaining )"
        titleEdit.setSelection(this.findViewById<TextView>(R.id.taskTitle).text.length)
        boardClickRemove.visibility = View.GONE
        // Keeps the remaining-characters label in sync with the input
        titleEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                remaining.text = "Maximum 255 characters ( ${255 - (s?.length ?: 0)} remaining )"
            }
        })

        dialogBuilder.setView(dialogView,30, 20,30, 20)
        dialogEditBoard = dialogBuilder.create()
        dialogEditBoard?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogEditBoard?.show()

        yesEdit.setOnClickListener {

            val titleTask = titleEdit.text.toString()
                .trim()
            // A non-blank trimmed title updates the header and taskNameVal, then submits the whole
            // task through submitEditActivity.
            if (titleTask != "") {

                this@TaskDetailActivity.findViewById<TextView>(R.id.taskTitle).text = titleTask
                taskNameVal = titleTask
                submitEditActivity()
                dialogEditBoard?.dismiss()
                keyboardHandle()

            } else {

                Toast.makeText(
                    this,
                    "Text can not be empty",
                    Toast.LENGTH_SHORT
                ).show()

            }

        }

        noEdit.setOnClickListener {

            dialogEditBoard?.dismiss()

        }

    }

    /**
     * Downloads url into a WMS folder under the app's external Documents directory, named after
     * the last path segment. A notification opens the file when tapped. The row view v swaps
     * icons: a spinner while running, then a success or error mark. The notification id comes from
     * the current time, so downloads started at different moments get separate notifications.
     */
    private fun requestDownload(url: String, v: View) {

        val fileName = url.substringAfterLast("/")
        val file = File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
        val allPathHasBeenCreated: String
        // Both branches give the same path; mkdirs only runs when the folder is missing.
        allPathHasBeenCreated = if (!file.exists()) {
            file.mkdirs()
            "${getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()}/WMS"
        } else {
            "${getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()}/WMS"
        }

        // Loading
        v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.VISIBLE
        v.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
        v.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
        v.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE

        val notificationId = System.currentTimeMillis().toInt()

        // Get file after downloaded
        val fileDownloaded = File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
        // The URI is built before the file exists, so the notification's PendingIntent already
        // points at the place the download will land.
        val uri = FileProvider.getUriForFile(this, "com.solroren.lm.wmsmobile_file", File(fileDownloaded, fileName))
        val mime = contentResolver.getType(uri)

        // Open file with user selected app
        val pendingIntent: PendingIntent?
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(uri, mime)
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        // From API 23 the PendingIntent is marked immutable; Android 12 and later require a
        // mutability flag.
        pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // Create Notification Builder
        val builder = NotificationCompat.Builder(applicationContext, "com.solroren.lm.wmsmobile")
            .setSmallIcon(R.mipmap.ic_axdif)
            .setContentTitle(fileName)
            .setContentText("Download in progress")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        // From Android O, notifications need a channel; creating an existing channel again only
        // updates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val name = getString(R.string.app_name)
            val info = getString(R.string.description)

            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("com.solroren.lm.wmsmobile", name, importance).apply {
                description = info
            }

            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)

        }

        // Posted at the start as "Download in progress"; completion replaces it under the same id.
        NotificationManagerCompat.from(applicationContext).notify(notificationId, builder.build())

        PRDownloader.download(url, allPathHasBeenCreated, fileName)
            .build()
            .setOnStartOrResumeListener { }
            .setOnPauseListener { }
            .setOnCancelListener { }
            .setOnProgressListener { }
            .start(
                object : OnDownloadListener {
                    // Notification downloaded file
                    override fun onDownloadComplete() {

                        with(NotificationManagerCompat.from(applicationContext)) {

                            // Notify success
                            builder.setContentText("Download Complete").setProgress(0,0,false)
                            notify(notificationId, builder.build()) // Replace notification

                            // Change icon downloaded -> Success icon
                            v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                            v.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE

                            // Send Broadcast File downloaded
                            Thread{
                                Thread.sleep(500L)
                                Intent().also {
                                    it.action = "FILE_DOWNLOADED"
                                    sendBroadcast(it)
                                }
                            }.start()

                        }

                    }

                    // The notification is left showing "Download in progress" on failure; only the
                    // row icon changes.
                    override fun onError(error: Error) {

                        // Change icon downloaded -> Error icon
                        v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                        v.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE

                    }

                }

            )

    }

    /**
     * Focuses the comment editor and asks for the soft keyboard for its window.
     */
    private fun requestFocusEditor() {

        findViewById<SocialAutoCompleteTextView>(R.id.etEditor).requestFocus()
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .toggleSoftInputFromWindow(
                findViewById<SocialAutoCompleteTextView>(R.id.etEditor).windowToken,
                InputMethodManager.SHOW_IMPLICIT, 0)

    }

    /**
     * Returns a new bitmap rotated by angle degrees, with filtering on; the source bitmap is left
     * unchanged.
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height,
            matrix, true)

    }

    /**
     * Used when the screen was opened for a specific comment. It arms one-shot listeners on both
     * lists, and checkScrollBottom scrolls to the end once both have laid out. commentId is set to
     * 0 right away, so later calls return early.
     */
    private fun scrollToBottom(){
        if (commentId == 0){
            return;
        }

        val rvTaskHistory = findViewById<RecyclerView>(R.id.rvTaskHistory)
        rvTaskHistory.viewTreeObserver.addOnGlobalLayoutListener (object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                rvTaskHistory.viewTreeObserver.removeOnGlobalLayoutListener(this)
                isHistoryDone = true
                checkScrollBottom()
            }
        })

        val rvTaskComment = findViewById<RecyclerView>(R.id.rvTaskComment)
        rvTaskComment.viewTreeObserver.addOnGlobalLayoutListener (object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                rvTaskComment.viewTreeObserver.removeOnGlobalLayoutListener(this)
                isCommentDone = true
                checkScrollBottom()
            }
        })
        commentId = 0
    }

    private fun scrollToView(scrollViewParent: NestedScrollView, view: View) {
        var childOffset = Point();
        val parent: ViewParent = view.getParent()
        getDeepChildOffset(scrollViewParent, parent, view, childOffset)
        // Puts the view 300 px below the top of the visible area: a view at y 1500 scrolls the
        // parent to 1200.
        scrollViewParent.smoothScrollTo(0, childOffset.y - 300);
    }

    @SuppressLint("SimpleDateFormat")
    private fun sendComment() {
        val etEditor = findViewById<SocialAutoCompleteTextView>(R.id.etEditor)
        var txtContent : String? = ""
        var message = ""
        if (etEditor.text != null){
            if (etEditor.text!!.trim() != ""){
                txtContent =  etEditor.text.toString()
                message += txtContent.trim()
                    .replace("<br>", "</p><p>")
                    .replace("<a", "<a rel=\"noopener noreferrer\" target=\"_blank\"")
                    .replace("href=\"http://", "href=\"")
                    .replace("href=\"https://", "href=\"")
                    .replace("href=\"", "href=\"http://")

            val hyperlinks = etEditor.hyperlinks
                if (hyperlinks.isNotEmpty()) {
                    for (link in etEditor.hyperlinks) {
                        val index = link.indexOf("http://")
                        val index2 = link.indexOf("https://")
                        message = message.replace(
                            link,
                            "<a href=\"" + (if (index != -1 || index2 != -1) "" else "http://") + link + "\" target=\"_blank\" class=\"text-detail\">" + link + "</a>"
                        )
                    }
                }

                txtContent = "<p>$message</p>"
                if (txtContent == "" || txtContent == "<p></p>") {
                    Toast.makeText(this, getString(R.string.comment_cant_empty), Toast.LENGTH_SHORT).show()
                    return
                }

                val token = PrefsHelperB.token!!
                val cusId = PrefsHelperB.cusId!!

                presenter.addComment(
                    AddCommentPayload(
                        token,
                        cusId.toInt(),
                        taskIdVal!!,
                        txtContent!!,
                        projectId!!
                    )
                )

                // Appends a local row with id 0 while addComment is in flight, so the comment
                // shows at once; resolveAddComment reloads the list from the server. The timestamp
                // is device-local time written with a literal Z.
                comments.add(
                    TaskComment(
                        0,
                        txtContent,
                        "",
                        "MESSAGE",
                        PrefsHelperB.accountId!!.toInt(),
                        PrefsHelperB.userFullname!!,
                        PrefsHelperB.email!!,
                        PrefsHelperB.userImage!!,
                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(Date()),
                        false,
                        false,
                        0
                    )
                )

                commentAdapter.setList(comments)
                etEditor.setText("")
                val detail_wrapper = findViewById<NestedScrollView>(R.id.detail_wrapper)
                // Waits for a layout with a non-zero height, then scrolls once to the bottom so
                // the new comment is visible.
                detail_wrapper.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
                    override fun onGlobalLayout() {
                        val height = detail_wrapper.height

                        if (height > 0){
                            detail_wrapper.viewTreeObserver.removeOnGlobalLayoutListener(this)

                            val child = detail_wrapper.getChildAt(detail_wrapper.childCount - 1)
                            val diff = child.bottom + child.paddingBottom - height - detail_wrapper.scrollY
                            detail_wrapper.smoothScrollBy(0, diff)
                        }
                    }
                })

                return
            }
        }
        // Reached when the editor text is null or blank.
        showToast("Message can't be empty")
    }

    private fun setAddSubtask(view: View?) {
        if (view != null) {
            view.findViewById<TextView>(R.id.taskDialogTitle).text = getString(R.string.add_subtask)
            view.findViewById<LinearLayout>(R.id.attributeWrapper).visibility = View.GONE
            // The trimmed text is stored in titleSubtask before addActivity, because editActivity
            // reads it only after the add succeeds.
            view.findViewById<Button>(R.id.taskYes).setOnClickListener {
                titleSubtask = view.findViewById<InstantAutoComplete>(R.id.taskEditText).text.trim().toString()
                if (titleSubtask.isNotEmpty()){
                    addActivity()
                    dialogAddSubTask?.dismiss()
                } else {
                    showToast("Text can not be empty")
                }
            }
            view.findViewById<Button>(R.id.taskNo).setOnClickListener { dialogAddSubTask?.dismiss() }
        }
    }

    /**
     * Builds the add-tag dialog. Suggestions already on the task are left out of the dropdown,
     * picked or typed tags are staged in tempTags and shown as chips, and the confirm button
     * passes the stage to addTag(null). tempTags is cleared here, so every opening starts empty.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setAddTag(view: View?) {
        if (view != null) {
            tempTags.clear()
            view.findViewById<TextView>(R.id.taskDialogTitle).text = getString(R.string.add_tag)
            var popupTag = arrayListOf<Tag>()
            if (suggestionTags.isNotEmpty()){
                for (sugges in suggestionTags){
                    // A suggestion is hidden when a tag with exactly the same text is already on
                    // the task; the match is case-sensitive.
                    if (tags.isNotEmpty()){
                        val match = tags.firstOrNull { it.tag == sugges.tag }
                        if ( match == null) popupTag.add(sugges)
                    } else {
                        popupTag.add(sugges)
                    }
                }
            }

            val adaptersB = CustomAutoCompleteAdapter(view.context,popupTag)
            val taskEditText = view.findViewById<InstantAutoComplete>(R.id.taskEditText)
            taskEditText.setAdapter(adaptersB)
            // Any touch opens the full dropdown even with no text typed; returning false lets the
            // field handle the touch as usual.
            taskEditText.setOnTouchListener { v, event ->
                taskEditText.showDropDown()
                false
            }
            taskEditText.setOnItemClickListener { parent, _, position, _ ->
                val itemSelected = parent.getItemAtPosition(position) as Tag
                // A suggestion already staged is not added twice, but it is removed from the
                // dropdown either way.
                if (tempTags.isNotEmpty()){
                    val match = tempTags.firstOrNull { it.tag == itemSelected.tag }
                    if ( match == null) {
                        tempTags.add(itemSelected)
                        setChipGroup(view,itemSelected.tag,itemSelected.color,itemSelected,adaptersB)
                    }
                } else {
                    tempTags.add(itemSelected)
                    setChipGroup(view,itemSelected.tag,itemSelected.color,itemSelected,adaptersB)
                }
                adaptersB.removeList(itemSelected)
                taskEditText.setText("")
                checkChipGroup(view)
            }

            view.findViewById<Button>(R.id.taskYes).setOnClickListener {
                // An empty stage keeps the dialog open with a toast. Otherwise the tags are sent,
                // the dialog closes and the text link is hidden, since the chip group now holds
                // the action chip.
                if (tempTags.isNotEmpty()){
                    addTag(null)
                    dialogAddTag?.dismiss()
                    setAddTagsGone()
                    keyboardHandle()
                } else {
                    showToast("Tags can not be empty")
                }
            }
            view.findViewById<Button>(R.id.taskNo).setOnClickListener { dialogAddTag?.dismiss() }
            view.findViewById<TextView>(R.id.chipGroupAdd).setOnClickListener {
                // Text that matches no suggestion becomes a new Tag with a random colour and a
                // null id, unless the same text is already staged. Text that matches a suggestion
                // reuses it, so its colour and id are kept.
                val text: String = taskEditText.text.trim().toString()
                if (text.isNotEmpty()){
                    val match = popupTag.firstOrNull { it.tag == text }
                    if (match == null){
                        val tempMatch = tempTags.firstOrNull { it.tag == text }
                        if (tempMatch == null){
                            val tag = Tag(text,AppInfo.getRandomColor(),null,null,null,null)
                            tempTags.add(tag)
                            setChipGroup(view,tag.tag,tag.color,tag,adaptersB)
                        }
                    } else {
                        if (tempTags.isNotEmpty()){
                            val matchTemp = tempTags.firstOrNull { it.tag == match.tag }
                            if (matchTemp == null){
                                tempTags.add(match)
                                setChipGroup(view,match.tag,match.color,match,adaptersB)
                            }
                        } else {
                            tempTags.add(match)
                            setChipGroup(view,match.tag,match.color,match,adaptersB)
                        }
                        adaptersB.removeList(match)
                    }
                    taskEditText.setText("")
                    checkChipGroup(view)
                    return@setOnClickListener
                }
                showToast("Text can not be empty")
            }
        }
    }

    private fun setAddTagsGone() {
        findViewById<TextView>(R.id.addTags).visibility = View.GONE
    }

    /**
     * Adds one closable chip for a staged tag. Closing it returns the tag to the dropdown only
     * when it has an id, so typed new tags are not offered as suggestions, then unstages it and
     * hides the group if the stage is empty.
     */
    private fun setChipGroup(v: View?, tag: String, tagColor: String, taskTag: Tag, adapter: CustomAutoCompleteAdapter) {
        if (v != null) {
            val mychip = LayoutInflater.from(this).inflate(R.layout.row_chip_item_entry, null, false) as Chip
            mychip.isCheckable = false

            fun addChipToGroup(person: String, chip: Chip, chipGroup: ChipGroup, color: String) {
                chip.text = person
                chip.setTextColor(Color.parseColor(color))

                // Adds an alpha byte for Color.parseColor's #AARRGGBB form: "#FF8040" becomes
                // "#55FF8040", a translucent tint of the text colour. It expects a six-digit
                // colour with or without "#".
                val bgColor = "#55" + color.replace("#", "")
                chip.chipBackgroundColor = setChipBackgroundColor(Color.parseColor(bgColor), Color.parseColor(bgColor))
                chip.setOnCloseIconClickListener {
                    // Handle the removal of the chip
                    // Remember to remove the chip view from the chip group
                    if (taskTag.id != null) {
                        adapter.addList(taskTag)
                    }
                    v.findViewById<ChipGroup>(R.id.chipGroupTag).removeView(chip)

                    tempTags.remove(taskTag)
                    checkChipGroup(v)

                    v.findViewById<InstantAutoComplete>(R.id.taskEditText).clearFocus()
                    v.findViewById<InstantAutoComplete>(R.id.taskEditText).requestFocus()

                }

                chipGroup.addView(chip as View)
            }

            addChipToGroup(tag, mychip, v.findViewById(R.id.chipGroupTag), tagColor)
        }

    }

    private fun setCommentCount(count: Int) {
        if (count > 0) {
            // For a label n characters long, the red rounded badge spans from index n+2 and the
            // 0.88 size from index n+1, both to the end. With an 8-character label and count 3,
            // the text is the label, four spaces, "3" and two spaces; the badge starts at 10.
            val str = SpannableString(getString(R.string.comments)+"    "+count+"  ")
            str.setSpan(RoundedBackgroundSpan(this,R.color.red),
                getString(R.string.comments).length + 2, str.length,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE
            );
            str.setSpan(RelativeSizeSpan(0.88f), getString(R.string.comments).length + 1, str.length,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE
            );
            findViewById<TextView>(R.id.task_comments_tv).text = str
        } else {
            val str = SpannableString(getString(R.string.comments))
            findViewById<TextView>(R.id.task_comments_tv).text = str
        }

    }

    private fun setCompleteTask() {
        if (taskStatusVal == "Y") {
            findViewById<ImageView>(R.id.completeTaskIcon).setBackgroundResource(R.drawable.ic_check_green)
        } else {
            findViewById<ImageView>(R.id.completeTaskIcon).setBackgroundResource(R.drawable.ic_check_grey)
        }
    }

    /**
     * Wraps the description in a small HTML page that uses the bundled OpenSans font with no
     * margin, and shows the tap-to-edit hint when it is empty. Any exception is swallowed, so the
     * WebView keeps its previous content.
     */
    private fun setDescriptionTask() {

        try {

            val description = if (taskDesc != "") {
                taskDesc!!
            } else {
                getString(R.string.no_description_tap_edit)
            }

            val text = ("<html><head>"
                    + "<style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/OpenSans-Regular.ttf\")}body {font-family: MyFont; font-size: 14px; margin:0px; padding:0px 1px;}"
                    + "</style></head>"
                    + "<body>"
                    + description
                    + "</body></html>")


            findViewById<WebView>(R.id.wv_description).loadDataWithBaseURL(null, text, "text/html", "utf-8", null)
            findViewById<WebView>(R.id.wv_description).settings
            findViewById<WebView>(R.id.wv_description).setBackgroundColor(layoutInflater.context.resources.getColor(R.color.transparent))
        } catch (e: Exception) {
        }
    }

    /**
     * Shows when tracking started, in local time, and the elapsed time up to now, worked out once
     * per load. The start string and the current GMT time are both parsed with the device zone, so
     * the offset cancels and the difference is correct.
     */
    @SuppressLint("SetTextI18n")
    private fun setDurationTask(dueDate: String) {
        findViewById<LinearLayout>(R.id.wrapperStartedAt).visibility = View.VISIBLE
        findViewById<TextView>(R.id.taskStartedAt).text = AppInfo.getLocalTime(dueDate, "yyyy-MM-dd'T'HH:mm:ss'Z'", "dd MMM yyyy HH:mm")

        // Elapsed time from the start time to the current GMT time
        var tglMasuk: Date? = null

        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale(AppInfo.getLanguage(this)))
        tglMasuk = sdf.parse(dueDate)

        if (tglMasuk != null) {
            var tglNow: Date? = null
            val sdfNow = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale(AppInfo.getLanguage(this)))
            tglNow = sdfNow.parse(AppInfo.getGMTNow(this))

            if (tglNow != null) {
                findViewById<RelativeLayout>(R.id.wrapperDuration).visibility = View.VISIBLE
                findViewById<TextView>(R.id.taskDuration).text = AppInfo.getDiffTime(tglMasuk, tglNow)
            }

        }
    }

    /**
     * Loads the avatar as a circle at high priority, without the memory cache. Success hides the
     * initials and the spinner; failure or an empty URL shows the initials. Returning false lets
     * Glide still set the image on the view.
     */
    private fun setImageAssigned(url: String) {
        try {
            assigedImage = url
            if (assigedImage!!.isNotEmpty()) {
                Glide.with(this)
                    .load(assigedImage) // image url
                    .apply(
                        RequestOptions()
                            .circleCrop()
                            .dontAnimate()
                            .skipMemoryCache(true)
                            .priority(Priority.HIGH)
                    )
                    .listener(object : RequestListener<Drawable?> {

                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable?>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.VISIBLE
                            findViewById<AVLoadingIndicatorView>(R.id.loadImageTaskDetail).visibility = View.GONE
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable?>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.GONE
                            findViewById<AVLoadingIndicatorView>(R.id.loadImageTaskDetail).visibility = View.GONE
                            return false
                        }
                    })
                    .into(findViewById<ImageView>(R.id.imageAssign))

            } else {
                findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.VISIBLE
                findViewById<AVLoadingIndicatorView>(R.id.loadImageTaskDetail).visibility = View.GONE
            }
        } catch (ex: Exception) {
            findViewById<ImageView>(R.id.imageAssign).visibility = View.GONE
            findViewById<AVLoadingIndicatorView>(R.id.loadImageTaskDetail).visibility = View.GONE
        }
    }

    /**
     * Sets 30-second read and connect timeouts for PRDownloader. It also replaces the process
     * StrictMode VM policy with one that has no checks.
     */
    private fun setPRDownloader() {
        val config = PRDownloaderConfig.newBuilder()
            .setReadTimeout(30000)
            .setConnectTimeout(30000)
            .build()
        PRDownloader.initialize(applicationContext, config)
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
    }

    private fun setPlayPause() {

        if (currentStatusTask == "PAUSE") {
            findViewById<RelativeLayout>(R.id.wrapperPlayPause).setBackgroundResource(R.drawable.cornerfull_green_5dp)
            findViewById<ImageView>(R.id.iv_play_pause).setImageResource(R.drawable.ic_play)
        } else {
            findViewById<RelativeLayout>(R.id.wrapperPlayPause).setBackgroundResource(R.drawable.cornerfull_grey4)
            findViewById<ImageView>(R.id.iv_play_pause).setImageResource(R.drawable.ic_pause)
        }
    }

    /**
     * Sets the label and its background for 1, 2 or 3; the English texts match the entries in
     * showPriorityBottom.
     */
    private fun setPriorityTask() {
        when (taskPriorityVal) {
            1 -> {

                findViewById<TextView>(R.id.taskPriority).setBackgroundResource(R.drawable.bg_status_high)
                findViewById<TextView>(R.id.taskPriority).text = "High"
            }
            2 -> {
                findViewById<TextView>(R.id.taskPriority).setBackgroundResource(R.drawable.bg_status_medium)
                findViewById<TextView>(R.id.taskPriority).text = "Medium"
            }
            3 -> {
                findViewById<TextView>(R.id.taskPriority).setBackgroundResource(R.drawable.bg_status_low)
                findViewById<TextView>(R.id.taskPriority).text = "Low"
            }
        }
    }

    /**
     * A new StackMemberCollabAdapter is built from the whole list on every call. With no
     * collaborators, the "add" text replaces the avatar row.
     */
    private fun setRecyclerCollaborator() {

        if (collaborators.isNotEmpty()) {
            findViewById<RecyclerView>(R.id.listCollaboratorRv).visibility = View.VISIBLE
            findViewById<TextView>(R.id.addCollaborator).visibility = View.GONE
            val dataAdapter =
                StackMemberCollabAdapter(collaborators, collaborators.size)
            val linearLayoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            linearLayoutManager.reverseLayout = true
            linearLayoutManager.stackFromEnd = true
            findViewById<RecyclerView>(R.id.listCollaboratorRv).layoutManager = linearLayoutManager
            findViewById<RecyclerView>(R.id.listCollaboratorRv).adapter = dataAdapter

        } else {
            findViewById<TextView>(R.id.addCollaborator).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.listCollaboratorRv).visibility = View.GONE
        }
    }

    /**
     * The adapter keeps a reference to comments through setList, and later updates pass the same
     * list again.
     */
    private fun setRecyclerComments() {
        findViewById<RecyclerView>(R.id.rvTaskComment).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rvTaskComment).adapter = commentAdapter
        commentAdapter.setList(comments)
        commentAdapter.setOnItemClickListener(object : TaskCommentAdapter.OnItemClickListener {
            override fun onClickMember(v: View, taskComment: TaskComment, position: Int) {
            }

            override fun onClickAttachment(v: View, taskComment: TaskComment, position: Int) {
                requestDownload(taskComment.commentAttachment, v)
            }

            override fun onClickImage(v: View, taskComment: TaskComment, position: Int) {
                openImageDialog(taskComment.commentAttachment)
            }

            // The like is shown at once with setLikedMessage. resolveLikeComment then reloads the
            // comments, which replaces it with the server's count.
            override fun onClickLike(v: View, taskComment: TaskComment, commentPosition: Int) {

                val likeComment = LikeDeleteCommentPayload(
                    PrefsHelperB.token!!,
                    PrefsHelperB.cusId!!.toInt(),
                    taskComment.commentId,
                    projectId!!.toInt()
                )
                presenter.likeComment(likeComment)
                commentAdapter.setLikedMessage(commentPosition)
            }

            override fun onClickComment(v: View, taskComment: TaskComment, position: Int) {
            }

            // The id and type are stored before confirming, because the "delete_comment" branch
            // reads them after the dialog closes.
            override fun onClickDelete(v: View, taskComment: TaskComment, position: Int) {
                sendCommentId = taskComment.commentId
                sendCommentType = taskComment.type
                openDeleteDialog("delete_comment")
            }

        })
        commentAdapter.setOnLongClickListener(CommentLongClickListener())

    }

    /**
     * Attachments appear in a two-column grid. Remove goes through the shared confirmation, a
     * document tap downloads it, and an image tap opens the slider.
     */
    private fun setRecyclerFiles() {
        findViewById<RecyclerView>(R.id.rvTaskFiles).layoutManager = GridLayoutManager(this, 2, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rvTaskFiles).adapter = attchAdapter
        attchAdapter.setList(files)
        attchAdapter?.setOnItemClickListener(object : TaskFileAttchAdapter.OnItemClickListener {
            override fun onClickRemove(v: View, taskAttachment: AttachmentAnnouncement, position: Int) {
                sendFileId = taskAttachment.id
                openDeleteDialog("delete_file")
            }

            override fun onClickAttachment(v: View, taskAttachment: AttachmentAnnouncement, position: Int) {
                requestDownload(taskAttachment.url, v)
            }

            override fun onClickImage(v: View, taskAttachment: AttachmentAnnouncement, position: Int) {
                val intent = Intent(applicationContext, ImageSliderActivity::class.java)

                val images = ArrayList<String>()

                // The slider only gets image files; index is the tapped URL's place among them,
                // and -1 when it is not found.
                files.map {
                    if (checkFileType(it.url) == "image") {
                        images.add(it.url)
                    }
                }
                val index = images.indexOf(taskAttachment.url)
                intent.putExtra("images", Gson().toJson(images))
                intent.putExtra("index", index)
                startActivity(intent)
                overridePendingTransition(0,  0)
            }


        })
    }

    // Set recyclerview
    private fun setRecyclerHistory() {
        val rvTaskHistory = findViewById<RecyclerView>(R.id.rvTaskHistory)
        rvTaskHistory.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvTaskHistory.adapter = historyAdapter
        historyAdapter.setList(histories)
    }

    /**
     * Builds a new SubTaskAdapter on every call. Drag, complete and row taps all go through its
     * listener, and the touch helper is re-attached so dragging uses the new adapter.
     */
    private fun setRecyclerSubtasks() {
        val rvSubtask = findViewById<RecyclerView>(R.id.rvSubtask)
        rvSubtask.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val subTaskAdapter = SubTaskAdapter(subtasks, this)
        rvSubtask.adapter = subTaskAdapter

        subTaskAdapter.setOnItemClickListener(object : SubTaskAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: DataActivity, position: Int) {
                showSubtaskDetail(
                    TaskItem(
                        item.code, item.id, item.title, item.complete, item.due_date, item.start_date, item.priority,
                        item.description, item.assignee_photo, item.assignee_name, item.assignee, projectCusId!!, projectId!!,
                        item.project_name, item.column_id, item.column_name, item.total_comment, item.total_file,
                        members.sortedWith(compareBy { it.memberName }), null, item.childs?.size, item.tags?.size, item.collaborators?.size,
                        false, true, item.created_at
                    ), position
                )
            }

            // Sends the complete new order as a list of ids, with the parent id taken from the
            // first item, which must be non-null. An empty list or missing credentials sends
            // nothing.
            override fun onDrag(lists: ArrayList<DataActivity>) {
                val user_token = PrefsHelperB.token
                val cus_id = PrefsHelperB.cusId
                if (user_token != null && cus_id != null) {
                    if (lists.isNotEmpty()) {
                        val listItems = arrayListOf<ActivitySubtask>()
                        for (item in lists) { listItems.add(ActivitySubtask(item.id)) }
                        presenter.moveSubtask(
                            MoveSubtaskPayload(
                                listItems, cus_id.toInt(), lists[0].parent_id!!, user_token
                            )
                        )
                    }
                }
            }

            override fun onClickComplete(view: View, item: DataActivity, position: Int) {
                completeSubTaskUpdate(item)
            }

        })

        val callback: ItemTouchHelper.Callback = SimpleItemTouchHelperCallback(subTaskAdapter)
        mItemTouchHelper?.attachToRecyclerView(null)
        mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper?.attachToRecyclerView(rvSubtask)
    }

    /**
     * Only titles reach the spinner; copyTaskProject maps the chosen title back to a column.
     * Called by resolveGetTaskColumns after each column load.
     */
    internal fun setSpinnerColumn(){
        val categoryCollection = ArrayList<String>()
        columnList.mapTo(categoryCollection) { it.title }
        val filterAdapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, categoryCollection)
        spinnerColumn?.adapter = filterAdapter
    }

    private fun setSpinnerProject(){
        val projectCollection = arrayListOf<String>()
        val listProject : ArrayList<DataProject> = arrayListOf()

        // Every project except the one the task already belongs to
        for (project in projectList){
            if (projectId == null || project.id != projectId) {
                projectCollection.add(project.title)
                listProject.add(project)
            }
        }

        val filterAdapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, projectCollection)
        spinnerProject?.adapter = filterAdapter
        spinnerProject?.onItemSelectedListener = ProjectSpinnerListener(listProject, this)
    }

    /**
     * Lets the content draw behind a transparent status bar; API 19 and 20 use the translucent
     * flag, and from 21 the flag is cleared and the bar colour set transparent.
     */
    private fun setStatusBar() {
        if (Build.VERSION.SDK_INT in 19..20) { window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) }
        if (Build.VERSION.SDK_INT >= 19) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Redraws the tag chips from tags. With tags present, the text link is hidden and the action
     * chip is appended last; with none, only the text link shows.
     */
    private fun setTagsChip() {
        findViewById<ChipGroup>(R.id.listTagsRv).removeAllViews()
        if (tags.isNotEmpty()) {
            findViewById<TextView>(R.id.addTags).visibility = View.GONE
            for (element in tags) { tagChip(element.tag, element.color) }
            addTagChip()
        } else {
            findViewById<TextView>(R.id.addTags).visibility = View.VISIBLE
        }
    }

    @SuppressLint("RestrictedApi")
    private fun showAddTags() {
        titleSubtask = ""
        val builder = AlertDialog.Builder(this)
        // The dialog cannot be cancelled, so only its buttons close it. Suggestions come from the
        // list loaded after the last detail refresh.
        val view = layoutInflater.inflate(R.layout.dialog_tag_add, null)
        setAddTag(view)
        builder.setView(view, 30, 20, 30, 20)
        dialogAddTag = builder.create()
        dialogAddTag?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAddTag?.setCancelable(false)
        dialogAddTag?.show()
    }

    /**
     * Each tap toggles one member as a collaborator, updates the avatar row at once and sends
     * updateCollaborator for that member. resolveUpdateCollaborator then reloads the detail.
     */
    private fun showCollaboratorBottom() {
        val layoutDialog = layoutInflater.inflate(R.layout.dialog_list_search, null)
        bottomCollabDialog = BottomSheetDialog(layoutDialog.context)
        bottomCollabDialog.setContentView(layoutDialog)
        bottomCollabDialog.show()
        bottomCollabDialog.setCancelable(true)
        bottomCollabDialog.setCanceledOnTouchOutside(true)

        val rvList = layoutDialog.findViewById<RecyclerView>(R.id.rv_list)
        rvList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvList.adapter = collabAdapter

        // The assignee is left out of the collaborator choices
        val list = arrayListOf<TaskMember>()
        // Sorts members in place, so the assignee sheet sees the same order afterwards.
        if (members.size > 1) { members.sortWith(compareBy { it.memberName }) }
        for (element in members) {
            element.isMore = false
            if (assignedId != null) {
                if (element.memberId != assignedId) {
                    list.add(element)
                }
            } else {
                list.add(element)
            }
        }
        collabAdapter.setListMultiple(list, collaborators)

        collabAdapter.setOnItemClickListener(object : TaskMemberAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: TaskMember, position: Int) {
                // The same request is sent whether the member was added or removed; only the local
                // list and the row's selection differ.
                val collab = collaborators.find { it.account_id == item.memberId }
                if (collab != null) {
                    collaborators.remove(collab)
                    collabAdapter.setSelected(position, false)
                } else {
                    collaborators.add(Collaborator(
                        item.memberId, taskIdVal!!, "", 0, 0,
                        item.memberPhoto, item.memberName))
                    collabAdapter.setSelected(position, true)
                }
                setRecyclerCollaborator()
                updateCollaborator(item)
            }

            override fun onClickMore(view: View, item: TaskMember, position: Int) { return }
        })

        layoutDialog.findViewById<EditText>(R.id.search_text).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                collabAdapter.getFilter(text.toString())
            }
            override fun afterTextChanged(text: Editable?) {}
        })
    }

    /**
     * Picking a column moves the task at once through submitMoveActivity. The adapter marks the
     * current column by comparing titles with the label text, and the list scrolls to it.
     */
    private fun showColumnBottom() {
        val layoutDialog = layoutInflater.inflate(R.layout.dialog_list_search, null)
        bottomColumnDialog = BottomSheetDialog(layoutDialog.context)
        bottomColumnDialog.setContentView(layoutDialog)
        bottomColumnDialog.show()
        bottomColumnDialog.setCancelable(false)
        bottomColumnDialog.setCanceledOnTouchOutside(true)

        layoutDialog.findViewById<EditText>(R.id.search_text).visibility = View.GONE
        val rvList = layoutDialog.findViewById<RecyclerView>(R.id.rv_list)
        rvList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvList.adapter = columnsAdapter
        columnsAdapter.setList(columns, findViewById<TextView>(R.id.taskColumn).text.toString())

        columnsAdapter.setOnItemClickListener(object : TaskColumnAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: Column, position: Int) {
                columnId = item.id
                initColumnName(item.title)
                submitMoveActivity()
                bottomColumnDialog.dismiss()
            }

        })
        rvList.scrollToPosition(columnsAdapter.getPositionSelected())
    }

    /**
     * Single-day picker that sets only the due date. Both the local and the server value become a
     * plain "y-MM-d" string, in which the day is not padded, and the whole task is then submitted.
     */
    @SuppressLint("SimpleDateFormat")
    private fun showDateBottom() {
        val view = layoutInflater.inflate(R.layout.dialog_date_leave, null)
        bottomDateDialog = BottomSheetDialog(view.context)
        bottomDateDialog.setContentView(view)
        bottomDateDialog.show()
        val sdf = SimpleDateFormat("dd MMMM yyyy", Locale(AppInfo.getLanguage(this)))
        val sdf2 = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(this)))
        val dateSelect = if (taskDueDateVal != "0001-01-01" && taskDueDateVal != "") {
            taskDueDateVal
        } else {
            val sdfBase = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(this)))
            sdfBase.format(Date()).toString()
        }
        // Splits the stored date on "-" into year, month and day. Calendar months are zero-based,
        // hence the -1.
        val date = dateSelect!!.split("-")
        val year    = Integer.parseInt(date[0])
        val month   = Integer.parseInt(date[1]) - 1
        val day     = Integer.parseInt(date[2])
        val cal     = Calendar.getInstance()
        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, month)
        cal.set(Calendar.DAY_OF_MONTH, day)

        val calendar = cal.timeInMillis
        view.findViewById<CalendarView>(R.id.calendarLeave).setDate(calendar, true, true)

        view.findViewById<CalendarView>(R.id.calendarLeave).setOnDateChangeListener { calendarView, y, m, d ->
            val month2 = m + 1
            var textMonth = month2.toString()

            if(month2 < 10) {
                textMonth = "0${month2}"
            }

            val startDate = "$y-${textMonth}-$d"
            taskDueDateVal = startDate
            serverDueDateVal = startDate
            val myDate    = sdf2.parse(taskDueDateVal!!)
            var textStart = sdf.format(myDate!!)

            findViewById<TextView>(R.id.taskDueDate).text = textStart

            submitEditActivity()
            bottomDateDialog.dismiss()
        }
    }

    /**
     * Full-screen rich-text editor for the description. sendDesc follows every text change, so
     * saving without edits keeps the current text. Saving trims it, stores it in taskDesc, submits
     * the task and redraws the WebView.
     */
    private fun showDescriptionDialog() {
        var sendDesc = taskDesc ?: ""
        var firstLoad = true
        val builder = AlertDialog.Builder(this, android.R.style.Theme_Light)
        val view = layoutInflater.inflate(R.layout.dialog_description , null)

        view.description_text.setHtml(taskDesc)
        view.description_text.setOnTextChangeListener { text ->
            sendDesc = text.toString()
        }

        // After the view is attached, clears the dialog's no-focus and alternate input-method
        // flags so the editor can take keyboard input.
        view.post {
            dialogDesc?.getWindow()?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        }

        view.mEditorBold.setOnClickListener {
            view.description_text.setBold()
        }

        view.mEditorItalic.setOnClickListener {
            view.description_text.setItalic()
        }

        view.mEditorUnderline.setOnClickListener {
            view.description_text.setUnderline()
        }

        view.mEditorStrike.setOnClickListener {
            view.description_text.setStrikeThrough()
        }

        view.mEditorBullet.setOnClickListener {
            view.description_text.setBullets()
        }

        view.mEditorNumber.setOnClickListener {
            view.description_text.setNumbers()
        }

        view.save_desc_btn.setOnClickListener {
            val desc = if (sendDesc != "") sendDesc.trim() else ""
            taskDesc  = desc
            submitEditActivity()
            setDescriptionTask()
            dialogDesc?.dismiss()
            keyboardHandle()
        }

        view.iv_back.setOnClickListener {
            dialogDesc?.dismiss()
        }

        // Shows the keyboard only after the editor has finished its first load, and only once.
        view.description_text.setOnInitialLoadListener { p0 ->
            if (p0 && firstLoad) {
                firstLoad = false

                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
            }
        }

        view.description_text.focusEditor()

        builder.setView(view)
        dialogDesc = builder.create()
        dialogDesc?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogDesc?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        dialogDesc?.show()
        setStatusBar(dialogDesc)

    }

    /**
     * Picking a member sets the name, photo and id and submits the whole task at once. The adapter
     * marks the current assignee by name.
     */
    private fun showMemberBottom() {
        val view = layoutInflater.inflate(R.layout.dialog_list_search, null)
        bottomMemberDialog = BottomSheetDialog(view.context)
        bottomMemberDialog.setContentView(view)
        bottomMemberDialog.show()
        bottomMemberDialog.setCancelable(false);
        bottomMemberDialog.setCanceledOnTouchOutside(true)

        view.rv_list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        view.rv_list.adapter  = memberAdapter
        members.forEachIndexed {
            _, taskMember ->  taskMember.isMore = false
        }
        if (members.size > 1) {
            members.sortBy { it.memberName}
        }

        memberAdapter.setList(members, assigedName)
        memberAdapter.setOnItemClickListener(object: TaskMemberAdapter.OnItemClickListener {
            override fun onClickItem(v: View, obj: TaskMember, pos: Int) {
                assigedName = obj.memberName
                findViewById<TextView>(R.id.assignName).text = assigedName
                setImageAssigned(obj.memberPhoto)
                assignedId = obj.memberId
                submitEditActivity()
                bottomMemberDialog.dismiss()
            }

            override fun onClickMore(v: View, obj: TaskMember, pos: Int) {

            }
        })

        view.rv_list.scrollToPosition(memberAdapter.getPositionSelected())

        view.search_text.addTextChangedListener(object :TextWatcher {
            override fun afterTextChanged(p0: Editable?) {

            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(text: CharSequence?, p1: Int, p2: Int, p3: Int) {
                memberAdapter.getFilter(text.toString())
            }
        })
    }

    /**
     * Month and year picker used to jump the range calendar. Months are 0 to 11 in English, years
     * run from startCount to endCount, and choosing scrolls the calendar to day 28 of that month.
     */
    private fun showMonthYearDialog(
        startCount: Int,
        endCount: Int,
        viewCalendar: View,
        month: Int,
        year: Int
    ) {
        val dialogBuilder = AlertDialog.Builder(this, R.style.ActionThemeDialog)

        val dialogView = layoutInflater.inflate(R.layout.dialog_month_picker, null)

        val monthPicker: NumberPicker = dialogView.findViewById(R.id.picker_month)
        val yearPicker: NumberPicker = dialogView.findViewById(R.id.picker_year)
        val cancelView: RelativeLayout = dialogView.findViewById(R.id.relative_cancel)
        val chooseView: RelativeLayout = dialogView.findViewById(R.id.relative_choose)

        Calendar.getInstance()

        val fontPath = "fonts/OpenSans-Regular.ttf"
        val typeface = Typeface.createFromAsset(assets, fontPath)
        monthPicker.typeface = typeface
        yearPicker.typeface  = typeface

        monthPicker.minValue = 0
        monthPicker.maxValue = Months.size -1
        monthPicker.wrapSelectorWheel = true
        monthPicker.displayedValues = Months
        monthPicker.value = month
        monthPicker.setFormatter { value -> Months[value] }

        yearPicker.minValue = startCount
        yearPicker.maxValue = endCount
        yearPicker.value = year

        dialogBuilder.setView(dialogView)
        val alertDialog = dialogBuilder.create()

        alertDialog.show()

        chooseView.setOnClickListener {
            val monthz = monthPicker.value
            val yearz  = yearPicker.value
            val calMonth = Calendar.getInstance()
            calMonth.set(yearz, monthz, 28)

            var viewLocation  = (viewCalendar.findViewById(R.id.calendar_view) as CalendarPickerView)
            viewLocation.scrollToDate(calMonth.time)

            alertDialog.dismiss()
        }

        cancelView.setOnClickListener { alertDialog.dismiss() }
    }

    /**
     * Switches the history list from the first ten rows to all rows and hides the link.
     */
    private fun showMoreHistory() {
        findViewById<TextView>(R.id.taskHistoryShowMore).visibility = View.GONE
        historyAdapter.setList(histories)
    }

    /**
     * Only the "delete_activity" tag finishes the activity when OK is tapped; other tags just
     * close the dialog. The dialog is not shown while the activity is finishing.
     */
    @SuppressLint("RestrictedApi", "InflateParams")
    private fun showOK(msg: String, tag: String) {
        val builder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val inflater = layoutInflater
        val dialogWarning: View = inflater.inflate(R.layout.dialog_ok, null)
        builder.setView(
            dialogWarning, 25, 20, 25, 20
        )

        dialogOK = builder.create()
        dialogOK?.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        if (!isFinishing) {
            dialogOK?.show()
        }

        val tvMessage = dialogWarning.findViewById<View>(R.id.tvMessage) as TextView
        tvMessage.text = msg
        val btnYes = dialogWarning.findViewById<View>(R.id.btn_yes) as Button
        btnYes.setOnClickListener { _: View? ->
            dialogOK?.dismiss()
            if (tag == "delete_activity") {
                finish()
            }
        }
    }

    private fun showPriorityBottom() {
        priorities.clear()
        // Listed as Low, Medium, High with ids 3, 2 and 1; the adapter marks the current one by
        // comparing with the label text.
        priorities.add(
            TaskPriority(
                3,
                "Low",
                "#5CB85C",
                false
            )
        )
        priorities.add(
            TaskPriority(
                2,
                "Medium",
                "#FF8040",
                false
            )
        )
        priorities.add(
            TaskPriority(
                1,
                "High",
                "#F44336",
                false
            )
        )
        val view = layoutInflater.inflate(R.layout.dialog_list_search, null)
        bottomPriorityDialog = BottomSheetDialog(view.context)
        bottomPriorityDialog.setContentView(view)
        bottomPriorityDialog.show()
        bottomPriorityDialog.setCancelable(false)
        bottomPriorityDialog.setCanceledOnTouchOutside(true)

        view.findViewById<EditText>(R.id.search_text).visibility = View.GONE

        val listAdapter = priorityAdapter
        view.findViewById<RecyclerView>(R.id.rv_list).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.rv_list).adapter = listAdapter
        priorityAdapter.setList(priorities, findViewById<TextView>(R.id.taskPriority).text.toString())
        priorityAdapter.setOnItemClickListener(object :
            TaskPriorityAdapter.OnItemClickListener {
            override fun onClickItem(
                v: View,
                item_os: TaskPriority,
                position: Int
            ) {
                // The priority is sent before the label changes; setPriorityTask only reads the
                // new value.
                taskPriorityVal = item_os.priorityId
                submitEditActivity()
                setPriorityTask()
                bottomPriorityDialog.dismiss()
            }
        })

        val listView = view.findViewById<RecyclerView>(R.id.rv_list)
        listView.scrollToPosition(priorityAdapter.getPositionSelected())

        view.findViewById<EditText>(R.id.search_text).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                priorityAdapter.getFilter(p0.toString())
            }

        })
    }

    /**
     * Picking a project sends moveTaskProject and updates projectId and the label before the
     * server answers. resolveMoveTaskProject then marks the move and reloads the detail.
     */
    private fun showProjectBottom() {

        val view = layoutInflater.inflate(R.layout.dialog_list_search, null)
        bottomProjectDialog = BottomSheetDialog(view.context)
        bottomProjectDialog.setContentView(view)
        bottomProjectDialog.show()
        bottomProjectDialog.setCancelable(false)
        bottomProjectDialog.setCanceledOnTouchOutside(true)
        view.findViewById<EditText>(R.id.search_text).visibility = View.GONE

        val listAdapter = projectAdapter
        view.findViewById<RecyclerView>(R.id.rv_list).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.rv_list).adapter = listAdapter
        projectAdapter.setList(projectList, findViewById<TextView>(R.id.taskProject).text.toString())
        projectAdapter.setOnItemClickListener(object :
            TaskProjectListAdapter.OnItemClickListener {
            override fun onClickItem(
                v: View,
                item_os: DataProject,
                position: Int
            ) {
                presenter.moveTaskProject(
                    PrefsHelperB.getToken()!!,
                    PrefsHelperB.cusId!!.toInt(),
                    taskIdVal!!,
                    projectNameVal!!,
                    item_os.id
                )
                projectId = item_os.id
                initProjectNameVal(item_os.title)

                bottomProjectDialog.dismiss()
            }
        })

        val listView = view.findViewById<RecyclerView>(R.id.rv_list)
        listView.scrollToPosition(projectAdapter.getPositionSelected())

        view.findViewById<EditText>(R.id.search_text).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                projectAdapter.getFilter(p0.toString())
            }

        })
    }

    /**
     * Date-range sheet with start and end times. The selection is preset from the stored dates,
     * and applying it writes both dates as local strings with a literal Z, converts them for the
     * server and submits the whole task.
     */
    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    private fun showRangeDateBottom() {
        val view = layoutInflater.inflate(R.layout.dialog_calendar_range, null)
        view.findViewById<ConstraintLayout>(R.id.time_calendar_wrapper).visibility =
            View.VISIBLE

        view.findViewById<EditText>(R.id.et_start_date_time).setOnClickListener {
            val btnTimePicker = view.findViewById<EditText>(R.id.et_start_date_time)
            showTimePicker(btnTimePicker)
        }

        view.findViewById<EditText>(R.id.et_end_date_time).setOnClickListener {
            val toDoTimePicker = view.findViewById<EditText>(R.id.et_end_date_time)
            showTimePicker(toDoTimePicker)
        }

        bottomDateDialog = BottomSheetDialog(view.context)
        bottomDateDialog.setContentView(view)
        bottomDateDialog.show()

        val rangeYear = 15
        // Date.year counts from 1900, so for current year Y the calendar runs from 1 January of
        // Y-15 up to 1 January of (Y+15)+1.
        val intYear = (Date().year - rangeYear) + 1900
        val top_year = Date().year
        val bottom_year = (Date().year + rangeYear) + 1900

        val nextYear = Calendar.getInstance()
        nextYear.set(intYear, 0, 1)
        val lastYear = Calendar.getInstance()
        lastYear.set(bottom_year + 1, 0, 1)
        val tName = Typeface.createFromAsset(
            assets,
            "fonts/OpenSans-Regular.ttf"
        )
        view.findViewById<CalendarPickerView>(R.id.calendar_view).setTypeface(tName)
        view.findViewById<CalendarPickerView>(R.id.calendar_view).setDateTypeface(tName)
        view.findViewById<CalendarPickerView>(R.id.calendar_view).setTitleTypeface(tName)

        if (taskStartDateVal != null) {
            if (taskStartDateVal != "0001-01-01" && taskStartDateVal != "") {
                var d: List<Date>
                try {
                    // Both time fields are filled from the stored dates as HH:mm; the day part is
                    // read with a plain day pattern, and the catch retries with the full timestamp
                    // pattern.
                    view.findViewById<EditText>(R.id.et_start_date_time)
                        .setText(DateUtils.parse(taskStartDateVal,
                            "yyyy-MM-dd'T'HH:mm:ss'Z'", "HH:mm"))
                    view.findViewById<EditText>(R.id.et_end_date_time)
                        .setText(DateUtils.parse(taskDueDateVal,
                            "yyyy-MM-dd'T'HH:mm:ss'Z'", "HH:mm"))

                    d = listOf(
                        SimpleDateFormat("yyyy-MM-dd").parse(taskStartDateVal),
                        SimpleDateFormat("yyyy-MM-dd").parse(taskDueDateVal)
                    )
                } catch (ex: Exception) {
                    // Dates that are not plain days are read as full timestamps
                    view.findViewById<EditText>(R.id.et_start_date_time)
                        .setText(DateUtils.parse(taskStartDateVal,
                            "yyyy-MM-dd'T'HH:mm:ss'Z'", "HH:mm"))
                    view.findViewById<EditText>(R.id.et_end_date_time)
                        .setText(DateUtils.parse(taskDueDateVal,
                            "yyyy-MM-dd'T'HH:mm:ss'Z'", "HH:mm"))

                    d = listOf(
                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(taskStartDateVal),
                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(taskDueDateVal)
                    )
                }

                // If the stored dates cannot be selected in the calendar, today is selected
                // instead.
                try {
                    view.findViewById<CalendarPickerView>(R.id.calendar_view).init(
                        nextYear.time,
                        lastYear.time, SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(
                            this))))
                        .inMode(CalendarPickerView.SelectionMode.RANGE)
                        .withSelectedDates(d)
                } catch (ex: Exception) {
                    view.findViewById<CalendarPickerView>(R.id.calendar_view).init(
                        nextYear.time,
                        lastYear.time, SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(
                            this))))
                        .inMode(CalendarPickerView.SelectionMode.RANGE)
                        .withSelectedDate(Date())
                }
            } else {
                view.findViewById<CalendarPickerView>(R.id.calendar_view).init(
                    nextYear.time,
                    lastYear.time, SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(
                        this))))
                    .inMode(CalendarPickerView.SelectionMode.RANGE)
                    .withSelectedDate(Date())
            }
        } else {
            view.findViewById<CalendarPickerView>(R.id.calendar_view).init(
                nextYear.time,
                lastYear.time, SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(
                    this))))
                .inMode(CalendarPickerView.SelectionMode.RANGE)
                .withSelectedDate(Date())
        }

        view.findViewById<Button>(R.id.picker_choose).setOnClickListener {
            val btnTimePicker = view.findViewById<EditText>(R.id.et_start_date_time)
            val toDoTimePicker = view.findViewById<EditText>(R.id.et_end_date_time)
            val btnTimePickerText = btnTimePicker.text.toString()
            val toDoTimePickerText = toDoTimePicker.text.toString()

            val date = view.findViewById<CalendarPickerView>(R.id.calendar_view).selectedDates


            // Uses the first and last selected days with the typed times. Times that
            // DateUtils.mTimestamp cannot read leave 00:00. With nothing selected, the sheet just
            // closes.
            if (date != null && date.isNotEmpty()) {
                val startDate = Calendar.getInstance()
                startDate.time = date[0]
                val endDate = Calendar.getInstance()
                endDate.time = date[date.size - 1]
                startDate.set(
                    Calendar.HOUR_OF_DAY,
                    DateUtils.mTimestamp(btnTimePickerText, null)?.hours ?: 0
                )
                startDate.set(
                    Calendar.MINUTE,
                    DateUtils.mTimestamp(btnTimePickerText, null)?.minutes ?: 0
                )

                endDate.set(
                    Calendar.HOUR_OF_DAY,
                    DateUtils.mTimestamp(toDoTimePickerText, null)?.hours ?: 0
                )
                endDate.set(
                    Calendar.MINUTE,
                    DateUtils.mTimestamp(toDoTimePickerText, null)?.minutes ?: 0
                )

                val d = startDate.time
                // SimpleDateFormat formats in the device's default time zone. The "Z" is added as
                // plain text, not worked out from the zone; setTaskDateVal sends these in GMT.
                taskStartDateVal = SimpleDateFormat(FORMAT_DATE_T).format(d) + "Z"

                val f = endDate.time
                taskDueDateVal = SimpleDateFormat(FORMAT_DATE_T).format(f) + "Z"

                setTaskDateVal(taskStartDateVal, taskDueDateVal)
                submitEditActivity()
                setProjectDate()
            }
            bottomDateDialog.dismiss()
        }

        // Applies the selected range using the current time of day for both ends, not the typed
        // times. The sheet closes first, and a selection must exist because date[0] is read.
        view.findViewById<LinearLayout>(R.id.picker_date).setOnClickListener {
            bottomDateDialog.dismiss()
            val nextYear = Calendar.getInstance()
            nextYear.set(intYear, 0, 1)
            val lastYear = Calendar.getInstance()
            lastYear.set(bottom_year + 1, 0, 1)

            val date = view.findViewById<CalendarPickerView>(R.id.calendar_view).selectedDates
            val startDate = Calendar.getInstance()

            var starthour = 0
            var startMinute = 0
            var endhour = 0
            var endMinute = 0

            val btnTimePickerText = SimpleDateFormat(FORMAT_TIME).format(Date())
            val toDoTimePickerText = SimpleDateFormat(FORMAT_TIME).format(Date())


            startDate.time = date[0]
            if (starthour == 0) {
                starthour = startDate.get(Calendar.HOUR_OF_DAY)
            }

            if (startMinute == 0) {
                startMinute = startDate.get(Calendar.MINUTE)
            }

            startDate.set(
                Calendar.HOUR_OF_DAY,
                DateUtils.mTimestamp(btnTimePickerText, null)?.hours ?: starthour
            )
            startDate.set(
                Calendar.MINUTE,
                DateUtils.mTimestamp(btnTimePickerText, null)?.minutes ?: startMinute
            )

            val d = startDate.time
            taskStartDateVal = SimpleDateFormat(FORMAT_DATE_T).format(d) + "Z"

            val endDate = Calendar.getInstance()
            endDate.time = date[date.lastIndex]
            if (endhour == 0) {
                endhour = endDate.get(Calendar.HOUR_OF_DAY)
            }
            if (endMinute == 0) {
                endMinute = endDate.get(Calendar.MINUTE)
            }
            endDate.set(
                Calendar.HOUR_OF_DAY,
                DateUtils.mTimestamp(toDoTimePickerText, null)?.hours ?: endhour
            )
            endDate.set(
                Calendar.MINUTE,
                DateUtils.mTimestamp(toDoTimePickerText, null)?.minutes ?: endMinute
            )

            val f = endDate.time
            taskDueDateVal = SimpleDateFormat(FORMAT_DATE_T).format(f) + "Z"

            setTaskDateVal(taskStartDateVal, taskDueDateVal)
            submitEditActivity()
            setProjectDate()
        }
    }

    /**
     * Opens another TaskDetailActivity for the subtask with its fields as extras. isSubtask hides
     * its subtask-only sections and parentName shows this task's name; a delete or back result
     * reloads this screen's detail.
     */
    private fun showSubtaskDetail(item: TaskItem, position: Int) {
        val mIntent = Intent(this, TaskDetailActivity::class.java)
        mIntent.putExtra("taskId", item.taskId)
        mIntent.putExtra("taskName", item.taskName)
        mIntent.putExtra("taskPriority", item.taskPriority)
        mIntent.putExtra("taskDueDate", item.taskDueDate)
        mIntent.putExtra("taskStartDate", item.taskStartDate)
        mIntent.putExtra("taskDesc", item.taskDesc)
        mIntent.putExtra("taskStatus", item.taskStatus)
        mIntent.putExtra("assigedName", item.assignedName)
        mIntent.putExtra("assigedImage", item.assignedImage)
        mIntent.putExtra("assignedId", item.assignedId)
        mIntent.putExtra("position", position)
        mIntent.putExtra("projectCusId", item.projectCusId)
        mIntent.putExtra("projectId", item.projectId)
        mIntent.putExtra("columnId", item.columnId)
        mIntent.putExtra("columnName", item.columnName)

        val projectMembers = Gson().toJson(item.members)
        mIntent.putExtra("projectMember", projectMembers)
        mIntent.putExtra("isSubtask", true)
        mIntent.putExtra("parentName", taskNameVal)

        startActivityForResult(mIntent, TaskBoardActivity.TASK_DETAIL)
        overridePendingTransition(0, 0)
    }

    /**
     * Reads the shown started-at text back as the picker's first date, so it must match "dd MMM
     * yyyy HH:mm" in the app language.
     */
    private fun showStartedAt() {
        val simpleDateFormat = SimpleDateFormat("dd MMM yyyy HH:mm", Locale(AppInfo.getLanguage(this)))
        val date = simpleDateFormat.parse(findViewById<TextView>(R.id.taskStartedAt).text.toString())

        val calendar = Calendar.getInstance()
        calendar.time = date

        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(this, { view, dateYear, dateMonth, dateDay ->
            showStartedAtTime(dateYear, dateMonth + 1, dateDay)
        }, year, month, day)
        datePickerDialog.show()
    }

    /**
     * Builds an unpadded "y-M-d H:m" string and lets DateUtils.parse reformat it for the label.
     * The local time is then converted to GMT "yyyy-MM-dd HH:mm:ss" and sent with the current
     * duration and status.
     */
    private fun showStartedAtTime(year: Int, month: Int, day: Int) {
        val simpleDateFormat = SimpleDateFormat("dd MMM yyyy HH:mm", Locale(AppInfo.getLanguage(this)))
        val date = simpleDateFormat.parse(findViewById<TextView>(R.id.taskStartedAt).text.toString())
        val calendar = Calendar.getInstance()
        calendar.time = date
        val hours = calendar.get(Calendar.HOUR_OF_DAY)
        val minutes = calendar.get(Calendar.MINUTE)
        val timePickerDialog = TimePickerDialog(this, { view, hour, minute ->
            val formattedDate = DateUtils.parse(
                "$year-$month-$day $hour:$minute",
                "yyyy-MM-dd HH:mm",
                "dd MMM yyyy HH:mm"
            )
            if (formattedDate != null) {
                findViewById<TextView>(R.id.taskStartedAt).text = formattedDate
                val simpleDateFormat = SimpleDateFormat("dd MMM yyyy HH:mm", Locale(AppInfo.getLanguage(this)))
                val date: Date = simpleDateFormat.parse(formattedDate) ?: return@TimePickerDialog
                val simpleDateFormat2 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale(AppInfo.getLanguage(this)))
                simpleDateFormat2.timeZone = TimeZone.getTimeZone("gmt")
                val dateSendFormat = simpleDateFormat2.format(date)
                startTracking(dateSendFormat,durationTask,currentStatusTask)
            }
        }, hours, minutes, true)

        timePickerDialog.show()
    }

    /**
     * Applies a range as "yyyy-MM-dd HH:mm:ss" strings made from the first and last selected days
     * and the typed times, with 00:00:00 when a field is empty. Each is converted to GMT and the
     * same value goes into both the local and the server field before the task is submitted.
     */
    private fun onRangeConfirmed(
        viewDateRange: View,
        manager: TaskDetailActivity,
        viewDate: View
    ) {
        var allSelectedDates = viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).selectedDates
        val fmt = SimpleDateFormat("dd MMMM yyyy HH:mm")
        displayStartDate = fmt.format(allSelectedDates[0])

        val timeInput = viewDateRange.findViewById<EditText>(R.id.et_start_date_time).text.toString().trim()
        if (timeInput.isNotEmpty()) {
            val fullFmt = SimpleDateFormat("yyyy-MM-dd")
            taskStartDateVal = "${fullFmt.format(allSelectedDates[0])} $timeInput:00"
        } else {
            val fullFmt = SimpleDateFormat("yyyy-MM-dd")
            taskStartDateVal = "${fullFmt.format(allSelectedDates[0])} 00:00:00"
        }
        taskStartDateVal = AppInfo.getGMTTime(
            taskStartDateVal!!,
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss"
        )
        serverStartDateVal = taskStartDateVal

        displayEndDate = fmt.format(allSelectedDates[allSelectedDates.size - 1])

        val timeEndInput = viewDateRange.findViewById<EditText>(R.id.et_end_date_time).text.toString().trim()
        if (timeEndInput.isNotEmpty()) {
            val fullFmt = SimpleDateFormat("yyyy-MM-dd")
            taskDueDateVal = "${fullFmt.format(allSelectedDates[allSelectedDates.size - 1])} $timeEndInput:00"
        } else {
            val fullFmt = SimpleDateFormat("yyyy-MM-dd")
            taskDueDateVal = "${fullFmt.format(allSelectedDates[allSelectedDates.size - 1])} 00:00:00"
        }
        taskDueDateVal = AppInfo.getGMTTime(
            taskDueDateVal!!,
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss"
        )
        serverDueDateVal = taskDueDateVal

        val txtDate = if (displayStartDate != displayEndDate) {
            "$displayStartDate - $displayEndDate"
        } else {
            displayEndDate
        }
        findViewById<TextView>(R.id.taskDueDate).text = txtDate
        manager.submitEditActivity()

        bottomDateDialog.dismiss()
    }

    private fun onRangeMonthClick(
        viewDateRange: View,
        startYear: Int,
        manager: TaskDetailActivity,
        endYear: Int,
        viewDate: View
    ) {
        // Month and year come from the first visible month row: position 27 with start year Y
        // gives month 3, which is April because months are zero-based, and year Y+2.
        var currMonthPos = (viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition();
        var currMonth = currMonthPos % 12
        var currYear = floor((currMonthPos / 12).toDouble()).toInt() + startYear
        manager.showMonthYearDialog(startYear, endYear, viewDateRange, currMonth, currYear)
    }

    /**
     * Pads single digits, so 7 and 5 give "07:05".
     */
    private fun showTimePicker(editText: EditText) {
        // Start from the entered time, or from the current time when the field is empty
        val d = kotlin.run {
            val stDue = editText.text.toString()
            if (stDue != "")
                SimpleDateFormat("HH:mm", Locale(AppInfo.getLanguage(this))).parse(editText.text.toString())
            else
                Date()
        }
        val cal = Calendar.getInstance()
        cal.time = d
        val hours = cal.get(Calendar.HOUR_OF_DAY)
        val minutes = cal.get(Calendar.MINUTE)

        val timePickerDialog = TimePickerDialog(this, { _, hour, minute ->
            val hourText = if (hour <= 9) "0$hour" else hour
            val minuteText = if (minute <= 9) "0$minute" else minute
            editText.setText("$hourText:$minuteText")
        }, hours, minutes, true)

        timePickerDialog.show()
    }

    /**
     * The start time is sent in two payload positions, along with the duration and the status.
     */
    private fun startTracking(timestart: String, duration: String, type: String) {
        val startData = StartActivityPayload(
            taskIdVal!!,
            PrefsHelperB.cusId!!.toInt(),
            timestart,
            timestart,
            duration,
            type,
            PrefsHelperB.token!!
        )
        presenter.startActivity(startData)
    }

    /**
     * Sends the whole task from the fields, with the dates taken from the server copies. Every
     * value is unwrapped with !!, so all must be set. resolveEditActivity closes progress and
     * reloads the detail.
     */
    private fun submitEditActivity() {
        val submitEditData = EditActivityPayload(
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
        presenter.editActivity(submitEditData, true)
    }

    /**
     * Moves the task to columnId inside projectId with an empty list argument; resolveMoveActivity
     * records the move.
     */
    private fun submitMoveActivity() {
        val submitMoveData = MoveActivityPayload(
            PrefsHelperB.token!!,
            PrefsHelperB.cusId!!.toInt(),
            columnId!!,
            taskIdVal!!,
            emptyList(),
            projectId!!
        )
        presenter.moveActivity(submitMoveData)
    }

    /**
     * Draws one tag chip on the task. Tapping it finds the tag by its text, so duplicate names
     * resolve to the first, and asks to confirm removal.
     */
    private fun tagChip(tagName: String, colorItem: String) {
        val view = LayoutInflater.from(this).inflate(R.layout.row_chip_item_action, null,false)
        val chipItem = view as Chip
        chipItem.isCheckable = false
        chipItem.text = tagName
        chipItem.setTextColor(Color.parseColor(colorItem))
        val colorBackground = "#55${colorItem.replace("#", "")
        }"
        chipItem.chipBackgroundColor = setChipBackgroundColor(Color.parseColor(colorBackground), Color.parseColor(colorBackground))
        chipItem.setOnClickListener {
            tagFind = tags.firstOrNull { it.tag == chipItem.text }
            openDeleteDialog("delete_tag")
        }
        findViewById<ChipGroup>(R.id.listTagsRv).addView(chipItem)
    }

    /**
     * Sends the member id with the task and project; returns quietly when the token or task id is
     * missing.
     */
    private fun updateCollaborator(item: TaskMember) {
        val token = PrefsHelperB.token ?: return
        val taskId = taskIdVal ?: return

        val submitCollaboratorData = CollaboratorPayload(
            item.memberId,
            taskId,
            token,
            projectId
        )
        presenter.updateCollaborator(submitCollaboratorData)
    }

    /**
     * Flips the complete flag of the subtask with this id and redraws the list; an empty list
     * leaves the view as it is.
     */
    private fun updateSubtaskList(itemId : Int) {
        if (subtasks.isNotEmpty()) {
            for (item in subtasks) {
                if (item.id == itemId)
                    item.complete = if (item.complete == "Y") "N" else "Y"
            }
            setRecyclerSubtasks()
        }
    }

    override fun dismissProgress() {
        dialogAvi?.dismiss()
    }

    /**
     * Handles the camera (0), the subtask screen, the document picker and the cropper. Both camera
     * and picker uploads go through presenter.addFileActivity, and addFileCount tracks how many
     * answers are still due.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            0 -> {
                if (resultCode == RESULT_OK) {
                    val faviconsPath =
                        "${getExternalFilesDir(Environment.DIRECTORY_PICTURES)}"
                    val dir = File(faviconsPath)
                    var myfile = dir
                    // Looks for temp.jpg by name in the pictures directory that openCamera wrote
                    // to.
                    dir.listFiles().forEach {
                        if (it.name == "temp.jpg") {
                            myfile = it
                        }
                    }
                    if (myfile.exists()) {
                        val fileUpload = myfile.absolutePath
                        try {
                            val compressedFile: File = Compressor(this).compressToFile(File(fileUpload))
                            val uriF = Uri.fromFile(compressedFile)
                            val inputStream: InputStream? = contentResolver.openInputStream(uriF)
                            var bitmap_viking: Bitmap
                            // Above API 23 the compressed bitmap is used as decoded, without
                            // rotation. On API 23 and below, its EXIF orientation rotates it by
                            // 90, 180 or 270 degrees. Either result is saved to a temporary URI
                            // and passed to the cropper, whose result is uploaded.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                val BitmapOrg = BitmapFactory.decodeFile(compressedFile.absolutePath)
                                val exif = ExifInterface.BITS_PER_SAMPLE_RGB
                                val ei = ExifInterface(inputStream!!)
                                val orientation = ei.getAttributeInt(
                                    ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_UNDEFINED
                                )
                                bitmap_viking = BitmapOrg
                            } else {
                                val BitmapOrg = Compressor(this).compressToBitmap(File(fileUpload))
                                val angle = 90f
                                val angle180 = 180f
                                val rotation = 270f

                                // Setting pre rotate
                                val orientations: Int
                                orientations = ExifInterface(fileUpload).getAttributeInt(
                                    ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_UNDEFINED
                                )
                                bitmap_viking = BitmapOrg
                                when (orientations) {
                                    ExifInterface.ORIENTATION_ROTATE_90 -> bitmap_viking =
                                        rotateImage(BitmapOrg, angle)
                                    ExifInterface.ORIENTATION_ROTATE_180 -> bitmap_viking =
                                        rotateImage(BitmapOrg, angle180)
                                    ExifInterface.ORIENTATION_ROTATE_270 -> bitmap_viking =
                                        rotateImage(BitmapOrg, rotation)
                                }
                            }
                            inputStream?.close()
                            val tempUri = ImageUtils.getImageUri(this, bitmap_viking)

                            CropImage.activity(tempUri)
                                .start(this)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            showToast("Error while capturing image")
                        }
                    } else {
                        showToast("Error while capturing image")
                    }
                }
            }
            TaskBoardActivity.TASK_DETAIL -> {
                // A subtask screen closed by back or delete may have changed the subtask list, so
                // the detail is reloaded.
                if (resultCode == TaskBoardActivity.TASK_DETAIL_DELETE || resultCode == TaskBoardActivity.TASK_DETAIL_BACK) {
                    getActivityDetail()
                }
            }
            FILE_PICKER_REQUEST_CODE -> {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        val uriArray = data.clipData
                        if (uriArray != null) {
                            // Each picked file is checked separately; files over 5 MB are skipped
                            // with a toast and lower the count. If every file is skipped, the
                            // progress dialog closes here.
                            addFileCount = uriArray.itemCount
                            if (uriArray.itemCount > 0) {
                                showProgress()
                                repeat(uriArray.itemCount) { t ->
                                    val uriFile = uriArray.getItemAt(t).uri
                                    // From API level R the path comes from AppInfo.getFilePath; on
                                    // earlier levels it comes from FilePathUtils.getPath.
                                    val filePath =
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) AppInfo.getFilePath(
                                            this, uriFile
                                        ) else com.solroren.lm.wmsmobile.utilities.FilePathUtils.getPath(
                                            this,
                                            uriFile
                                        )
                                    val size = File(filePath)
                                    if (FileUtils.getFileSizeInMB(size) > 5) {
                                        showToast("Maksimum file upload is 5 MB")
                                        addFileCount -= 1
                                        if (addFileCount == 0) dismissProgress()
                                    } else {
                                        presenter.addFileActivity(File(filePath), taskIdVal!!, projectId!!)
                                    }
                                }
                            }
                        }
                        // Read only without clip data, as some pickers send one file in both.
                        val uri = if (uriArray == null) data.data else null
                        if (uri != null) {
                            addFileCount = 1
                            showProgress()
                            val filePath: String
                            filePath =
                                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) AppInfo.getFilePath(
                                    this, uri
                                ) else com.solroren.lm.wmsmobile.utilities.FilePathUtils.getPath(this, uri)) ?: ""
                            val size = File(filePath)
                            if (FileUtils.getFileSizeInMB(size) > 5) {
                                showToast("Maksimum file upload is 5 MB")
                                addFileCount -= 1
                                if (addFileCount == 0) dismissProgress()
                            } else {
                                presenter.addFileActivity(File(filePath), taskIdVal!!, projectId!!)
                            }
                        }
                    } else {
                        showOK("NO DATA RETURN", "")
                    }
                }
            }
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                if (data != null) {
                    val result = CropImage.getActivityResult(data)
                    if (resultCode == RESULT_OK) {
                        val resultUri: Uri = result.uri
                        val filePath = resultUri.path
                        // send a data to API upload 'filePath'
                        addFileCount = 1
                        presenter.addFileActivity(File(filePath!!), taskIdVal!!, projectId!!)
                    } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                        val error: Exception = result.error
                        showToast("Cropped error: $error")
                    }
                }
            }
            else -> {
                // Only request codes not matched above reach this branch.
                showToast("Something went wrong with the file, please try again")
            }
        }
    }

    /**
     * Returns the edited fields, counts and move flags with TASK_DETAIL_BACK so the board can
     * update the row without reloading. After a complete toggle it returns code 9 with no data
     * instead.
     */
    override fun onBackPressed() {
        if (!currentChange) {
            val returnIntent = Intent()
            returnIntent.putExtra("position", position)
            returnIntent.putExtra("taskName", taskNameVal)
            returnIntent.putExtra("taskPriority", taskPriorityVal)
            returnIntent.putExtra("taskDueDate", taskDueDateVal)
            returnIntent.putExtra("taskStartDate", taskStartDateVal)
            returnIntent.putExtra("taskDesc", taskDesc)
            returnIntent.putExtra("taskStatus", taskStatusVal)
            returnIntent.putExtra("assigedName", assigedName)
            returnIntent.putExtra("assigedImage", assigedImage)
            returnIntent.putExtra("assignedId", assignedId)
            returnIntent.putExtra("totalFile", files.size)
            returnIntent.putExtra("totalComment", comments.size)

            returnIntent.putExtra("isMoved", isMoved)
            returnIntent.putExtra("isMovedCount", isMovedCount)
            returnIntent.putExtra("isMovedActivity", isMovedActivity)
            setResult(TaskBoardActivity.TASK_DETAIL_BACK, returnIntent)
        } else {
            setResult(9)
        }
        super.onBackPressed()
        overridePendingTransition(0, 0)
    }

    /**
     * setContentView must run before any view lookup. The ids come from the intent before
     * initButtons and the RecyclerView setup, and the four loads at the end run in parallel, each
     * answered by its own resolve* override.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_task_detail)
        setPRDownloader()
        taskIdVal = intent?.getIntExtra("taskId", 0)
        projectCusId = intent?.getIntExtra("projectCusId", 0)
        position = intent?.getIntExtra("position", 9999)
        actualProjectId = intent?.getIntExtra("projectId", 0)
        commentId = intent?.getIntExtra("commentId", 0)
        isSubtask = intent?.getBooleanExtra("isSubtask", false) ?: false
        parentName = intent?.getStringExtra("parentName") ?: ""
        // Position 9999 means no row position was passed: employees are loaded for the assignee
        // sheet and the detail response fills the fields instead of the extras.
        if (position != null && position == 9999) {
            presenter.getListEmployee()
        } else {
            initSetData()
        }
        initButtons()
        checkActiveTab()
        setRecyclerFiles()
        setRecyclerHistory()
        setRecyclerComments()
        setRecyclerSubtasks()
        detail_wrapper.parent.requestChildFocus(detail_wrapper, detail_wrapper)
        getActivityDetail()
        getMembers()
        getComment()
        getProject()
        checkIsSubtask()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    /**
     * Called by the subtask adapter to start a drag on a row; a null holder is ignored.
     */
    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder?) {
        viewHolder?.let { mItemTouchHelper?.startDrag(it) }
    }

    /**
     * A successful add goes straight on to editActivity with the same response. The progress
     * dialog stays up until resolveEditActivity answers.
     */
    override fun resolveAddActivity(response: AddEditActivityResponse) {
        if (response.response_code == 200) {
            editActivity(response)
        } else {
            dismissProgress()
            response.message_detail?.let { showOK(it, "error") }
        }
    }

    /**
     * On success the editor is cleared, afterAddComment makes the reload scroll to the newest
     * comment, and the comments tab is selected.
     */
    override fun resolveAddComment(response: StoreCommentResponse) {
        if (response.responseCode == 200) {
            etEditor.setText("")
            afterAddComment = true
            getComment()
            currentTab = "comments"
            checkActiveTab()
        } else {
            response.messageDetail?.let { showOK(it, "error") }
        }
    }

    /**
     * Every answer, including a null one, lowers addFileCount. The final answer to arrive decides
     * the outcome: on success it reloads the files and comments and scrolls to the grid; otherwise
     * it only closes progress.
     */
    override fun resolveAddFileActivity(response: LeaveUploadResponse?) {
        addFileCount -= 1
        if (response != null) {
            if (response.responseCode == 200) {
                if (addFileCount == 0) {
                    afterAddFile = true
                    getActivityDetail()
                    getComment()
                    scrollToView(detail_wrapper, rvTaskFiles)
                    dismissProgress()
                }
            } else {
                if (addFileCount == 0) {
                    dismissProgress()
                }
            }
        } else {
            if (addFileCount == 0) {
                dismissProgress()
            }
        }
    }

    /**
     * On success the detail reload redraws the tag chips from the server's list.
     */
    override fun resolveAddTag(response: CommonResponse) {
        if (response.responseCode == 200) {
            dismissProgress()
            getActivityDetail()
        } else {
            dismissProgress()
            response.messageDetail?.let { showOK(it, "error") }
        }
    }

    /**
     * currentChange makes the back button return code 9 instead of the task fields.
     */
    override fun resolveCompleteActivity(response: AddEditActivityResponse) {
        if (response.response_code == 200) {
            setCompleteTask()
            currentChange = true
        } else {
            response.message_detail?.let { showOK(it, "error") }
        }
    }

    override fun resolveCopyTaskProject(response: CommonResponse) {
        if (response.responseCode == 200) {
            response.messageDetail?.let { showOK(it, "fine") }
        } else {
            response.messageDetail?.let { showOK(it, "error") }
        }
    }

    override fun resolveDeleteActivity(response: AddEditActivityResponse) {
        if (response.response_code == 200) {
            response.message_detail?.let { showOK(it, "delete_activity") }
        } else {
            response.message_detail?.let { showOK(it, "error") }
        }
    }

    override fun resolveDeleteComment(response: CommonResponse) {
        if (response.responseCode == 200) {
            getComment()
        } else {
            response.messageDetail?.let { showOK(it, "error") }
        }
    }

    override fun resolveDeleteFileActivity(response: CommonResponse) {
        if (response.responseCode == 200) {
            getActivityDetail()
            getComment()
        } else {
            response.message?.let { showOK(it, "error") }
        }
    }

    /**
     * The reload shows the saved values and, after a subtask add, the new subtask.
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

    override fun resolveGetActivityDetail(response: GetActivityDetailResponse) {
        if (response.response_code == 200) {
            // Both branches take the project, column and assignee from the server. Only the
            // no-position case also fills the header fields, which initSetData filled from the
            // extras otherwise.
            if(position == null || position != 9999){   //req detail
                projectId = response.task_id
                columnId = response.data.column_id
                assignedId = response.data.assignee
            }else{ //unassign
                projectId = response.task_id
                columnId = response.data.column_id
                assignedId = response.data.assignee

                initTaskNameVal(response.data.title)
                initTaskStatusVal(response.data.complete)
                initTaskPriorityVal(response.data.priority)
                initAssigedImage(response.data.assignee_photo)
                initTaskDueDateVal(response.data.due_date, response.data.start_date)
                initAssigedName(response.data.assignee_name)
                initTaskDesc(response.data.description)
                initColumnName(response.data.column_name)
                initProjectNameVal(response.data.project_name)
            }

            initTaskCodeVal(response.data.code)

            // A null tag list leaves the current tags and chips untouched, while an empty one
            // clears them.
            response.data.tags?.let {
                if(it.isNotEmpty()){
                    tags.clear()
                    it.map {tag->
                        tags.add(tag)
                    }
                    setTagsChip()
                }else{
                    tags.clear()
                    setTagsChip()
                }
            }

            // Null children leave the subtask list as it is; an empty list clears it and redraws.
            response.data.childs?.let {
                if(it.isNotEmpty()){
                    subtasks.clear()
                    it.map { sub->
                        subtasks.add(sub)
                    }
                    setRecyclerSubtasks()
                }else{
                    subtasks.clear()
                    setRecyclerSubtasks()
                }
            }

            if(response.data.collaborators != null && !response.data.collaborators.isNullOrEmpty()){
                collaborators.clear()
                response.data.collaborators.map {
                    collaborators.add(it)
                }
                setRecyclerCollaborator()
            }else{
                collaborators.clear()
                setRecyclerCollaborator()
            }

            if(!response.data.files.isNullOrEmpty()){
                files.clear()
                response.data.files.map {
                    // Only spaces and square brackets are percent-encoded: "a b[1].pdf" becomes
                    // "a%20b%5B1%5D.pdf".
                    val url = it.url.replace(" ", "%20").replace("[", "%5B").replace("]","%5D")
                    val file = AttachmentAnnouncement(it.file_name,it.file_name, it.id, url, true)
                    files.add(file)

                }
                attchAdapter.setList(files)
                if (afterAddFile) {
                    afterAddFile = false
                    findViewById<RecyclerView>(R.id.rvTaskFiles).scrollToPosition(files.size-1)
                }
            }else{
                files.clear()
                attchAdapter.setList(files)
            }

            if(!response.columns.isNullOrEmpty()){
                columns.clear()

                response.columns.map {
                    columns.add(it)
                }
                // After a project move, the column label shows the first column of the new
                // project.
                if(isMovedCount > 0){
                    initColumnName(columns[0].title)
                }
                // In the no-position case the column title is looked up by columnId from the new
                // list.
                if(position == 9999){
                    // Requires a column whose id equals columnId; if none matches, [0] throws
                    // IndexOutOfBoundsException.
                    columnName = columns.filter { it.id == columnId }[0].title
                }
            }else{
                columns.clear()
            }

            /**Tracking Task */

            findViewById<ConstraintLayout>(R.id.wrapperTaskTime).visibility = View.VISIBLE
             // A null, empty or placeholder start time shows only the start button. Any other
             // value shows the start time, the elapsed time and the play/pause button.
             if(response.data.started_at == null){
                findViewById<RelativeLayout>(R.id.wrapperStarTracking).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.wrapperStartedAt).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.wrapperDuration).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.wrapperPlayPause).visibility = View.GONE
            }else if(response.data.started_at == "" || response.data.started_at == "0001-01-01T00:00:00Z"){
                 findViewById<RelativeLayout>(R.id.wrapperStarTracking).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.wrapperStartedAt).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.wrapperDuration).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.wrapperPlayPause).visibility = View.GONE
            }else{
                response.data.duration?.let {
                    durationTask = it
                }?: run {
                    durationTask = "0:00:00"
                }
                findViewById<RelativeLayout>(R.id.wrapperStarTracking).visibility = View.GONE
                 findViewById<RelativeLayout>(R.id.wrapperPlayPause).visibility = View.VISIBLE

                setDurationTask(response.data.started_at)

            }

            response.data.current_status?.let {
                currentStatusTask = it
                setPlayPause()
            }



            /** END REGION TRACKING TASK */

            if(!response.data.histories.isNullOrEmpty()){
                histories.clear()
                historiesBefore.clear()

                response.data.histories.mapIndexed {idx, it ->
                    val history = TaskComment(
                        it.id,
                        it.message,
                        "",
                        "",
                        0,
                        it.u_name,
                        "",
                        it.u_image,
                        it.created_at,
                        true,
                        false,
                        0
                    )
                    // The first ten rows (indexes 0 to 9) are shown at first; the link appears
                    // only when there are more than ten.
                    if(idx <= 9) {
                        historiesBefore.add(history)
                    }
                    histories.add(history)
                }
                historyAdapter.setList(historiesBefore)
                if(histories.size > 10){
                    findViewById<TextView>(R.id.taskHistoryShowMore).visibility = View.VISIBLE
                }
            }else{
                histories.clear()
                historyAdapter.setList(histories)
            }

            getSuggestionTag()

        } else {
            response.message_detail?.let {
                showOK(it, "error")
            }
        }
    }

    /**
     * Shows the count badge and the list, or the empty-state text when there are no comments. Each
     * row records whether the signed-in account has reacted and how many reactions there are.
     */
    override fun resolveGetComment(response: GetCommentResponse) {

        if (response.response_code == 200) {
            if (response.data_with_files == null) {
                setCommentCount(0)
                findViewById<RecyclerView>(R.id.rvTaskComment).visibility = View.GONE
                findViewById<TextView>(R.id.rvTaskCommentNoData).visibility = View.VISIBLE
            } else {
                if(response.data_with_files.isNotEmpty()) {
                    setCommentCount(response.data_with_files.size)
                    findViewById<RecyclerView>(R.id.rvTaskComment).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.rvTaskCommentNoData).visibility = View.GONE
                    comments.clear()

                    response.data_with_files.map {
                        // The account id must be stored, since it is unwrapped with !! for each
                        // reaction.
                        val myEmo = it.expressions?.filter {emotional ->
                            emotional.created_by == PrefsHelperB.getAccountId()!!.toInt()
                        }?.isNotEmpty() ?: false

                        val com = TaskComment(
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
                            myEmo,
                            it.expressions?.size ?: 0
                        )
                        comments.add(com)
                    }

                    commentAdapter.setList(comments)
                    if(afterAddComment){
                        findViewById<NestedScrollView>(R.id.detail_wrapper).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
                            override fun onGlobalLayout() {
                                val height = findViewById<NestedScrollView>(R.id.detail_wrapper).height
                                if(height > 0){
                                    findViewById<NestedScrollView>(R.id.detail_wrapper).viewTreeObserver.removeOnGlobalLayoutListener(this)
                                    val lastChild: View? = findViewById<NestedScrollView>(R.id.detail_wrapper).getChildAt(findViewById<NestedScrollView>(R.id.detail_wrapper).childCount - 1)
                                    val bottom: Int = lastChild!!.bottom + lastChild.paddingBottom
                                    val sy: Int = findViewById<NestedScrollView>(R.id.detail_wrapper).scrollY
                                    val delta = bottom - height - sy
                                    findViewById<NestedScrollView>(R.id.detail_wrapper).smoothScrollBy(0,delta)
                                }
                            }
                        })
                        afterAddComment = false
                    }
                }else{
                    comments.clear()
                    setCommentCount(response.data_with_files.size)
                    findViewById<RecyclerView>(R.id.rvTaskComment).visibility = View.GONE
                    findViewById<TextView>(R.id.rvTaskCommentNoData).visibility = View.VISIBLE
                }
            }
        }else{
            showOK(response.response_code.toString() + ": " + response.message, "error")
        }
    }

    /**
     * Used only in the no-position case. An empty answer keeps the previous members; the email and
     * type are left empty.
     */
    override fun resolveGetListEmployee(response: MemberNotInReponse) {
        if (response.response_code == 200) {
            if(response.data.isNotEmpty()){
                members.clear()
                response.data.map {
                    val member = TaskMember(it.account_id, it.u_name,"", it.u_image, "", false,
                        isOwner = false,
                        isMore = false
                    )
                    members.add(member)
                }
            }
        }else{
            response.message?.let {
                showOK(it, "error")
            }
        }
    }

    /**
     * Admins come first, then everyone else, each group sorted by name ignoring case. An empty or
     * failed answer leaves members unchanged.
     */
    override fun resolveGetMembers(response: GetMembersResponse) {
        super.resolveGetMembers(response)

        if (response.response_code == 200) {
            if(response.member_detail.isNotEmpty()){
                members.clear()

                val admins = ArrayList<TaskMember>()
                val others = ArrayList<TaskMember>()
                response.member_detail.map {
                    val member = TaskMember(it.account_id, it.u_name, it.u_email, it.u_image, it.type, false, isOwner = false, isMore = false)
                    if(it.type == "ADMIN"){
                        admins.add(member)
                    }else{
                        others.add(member)
                    }
                }

                if (admins.isNotEmpty()){
                    if(admins.size > 1){
                        admins.sortWith(AdminNameComparator())
                    }
                    admins.map {
                        members.add(it)
                    }
                }

                if (others.isNotEmpty()){
                    if(others.size > 1){
                        others.sortWith(NonAdminNameComparator())
                    }
                    others.map {
                        members.add(it)
                    }
                }
            }
        } else {
        }
    }

    /**
     * Also sets the project label when a project's id matches projectId; an empty answer keeps the
     * previous list.
     */
    override fun resolveGetProject(response: GetProjectResponse, favorite: Int) {
        if(response.response_code == 200){
            if(response.data.isNotEmpty()){
                projectList.clear()

                response.data.map {
                    // Shows the title of the project whose id matches projectId; the list is
                    // replaced only when data is non-empty.
                    if(it.id == projectId ){
                        initProjectNameVal(it.title)
                    }
                    projectList.add(it)
                }

            }
        }

    }

    /**
     * A failed answer keeps the previous suggestions; a successful one replaces them, possibly
     * with none.
     */
    override fun resolveGetSuggestionTag(response: GetSuggestionTagResponse) {
        if(response.response_code == 200){
            suggestionTags.clear()
            if(!response.data.isNullOrEmpty()){
                response.data.map {
                    suggestionTags.add(it)
                }
            }

        }else {
            response.message?.let {
                showOK(it, "error")
            }
        }
    }

    /**
     * Clears the loading flag first, even on failure, so the copy button works again. The spinner
     * is refilled even when the list is empty.
     */
    override fun resolveGetTaskColumns(response: GetTaskColumnResponse) {
        isLoadingSpinner = false
        if (response.response_code == 200){
            columnList.clear()
            if (response.data.isNotEmpty()){
                for (s in response.data){
                    columnList.add(s)
                }
            }
            setSpinnerColumn()
        }else{
            response.message?.let {
                showOK(it, "error")
            }
        }
    }

    override fun resolveLikeComment(response: CommonResponse) {
        if (response.responseCode == 200) {
            getComment()
        }else{
            response.messageDetail?.let {
                showOK(it, "error")
            }
        }
    }

    /**
     * Resets the project-move count, so later loads stop overriding the column label.
     */
    override fun resolveMoveActivity(response: TaskCommonResponse) {
        if (response.responseCode == 200){
            isMovedCount = 0
            isMovedActivity = true
        }else{
            response.messageDetail?.let {
                showOK(it, "error")
            }
        }
    }

    override fun resolveMoveSubtask(response: CommonResponse) {
        response.responseCode
    }

    /**
     * isMoved compares the new project with the one the screen opened with, so moving back to it
     * clears the flag.
     */
    override fun resolveMoveTaskProject(response: CommonResponse) {
        if (response.responseCode == 200){
            isMovedCount++
            isMoved = (projectId != actualProjectId)
            getActivityDetail()
        }else{
            response.messageDetail?.let {
                showOK(it, "error")
            }
        }
    }

    /**
     * A start time in the future is accepted without reloading the detail.
     */
    override fun resolveStartActivity(response: StartActivityResponse) {
        if(response.response_code == 200){
            if (!response.date_future) {
                getActivityDetail()
            }
        }else{
            showOK(response.message_detail, "error")
        }
    }

    override fun resolveUpdateCollaborator(response: CommonResponse) {
        if (response.responseCode == 200){
            getActivityDetail()
        }else{
            response.messageDetail?.let {
                showOK(it, "error")
            }
        }
    }

    /**
     * Builds a two-state list for checked and unchecked chips; every caller passes the same colour
     * for both.
     */
    fun setChipBackgroundColor(checkedColor: Int, unCheckedColor:Int): ColorStateList {
        val checkedState = intArrayOf(android.R.attr.state_checked)
        val uncheckedState: IntArray = intArrayOf(-android.R.attr.state_checked)
        val stateList = arrayOf(checkedState, uncheckedState)

        val colorList = intArrayOf(
            checkedColor,
            unCheckedColor
        )

        return ColorStateList(stateList, colorList)
    }

    /**
     * Builds a new non-cancelable progress dialog each call and keeps only the latest in
     * dialogAvi. It is not shown while the activity is finishing, though the indicator is still
     * started.
     */
    override fun showProgress() {
        val dialogBuilder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(com.solroren.lm.wmsmobile.R.layout.dialog_progress, null)
        val avi = dialogView.findViewById<AVLoadingIndicatorView>(com.solroren.lm.wmsmobile.R.id.progressBar)
        dialogBuilder.setView(dialogView)
        dialogAvi = dialogBuilder.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        if (!isFinishing){
            dialogAvi?.show()
        }
        avi.show()
    }

    /**
     * Short toast with the given text.
     */
    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    // Lets the dialog draw behind a transparent status bar, depending on the API level.
    private fun setStatusBar(dialog: AlertDialog?) {
        if (Build.VERSION.SDK_INT in 19..20) {
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= 19) {
            dialog?.window?.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (Build.VERSION.SDK_INT >= 21) {
            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog?.window?.statusBarColor = Color.TRANSPARENT
        }
        // On API 27 and 28 the translucent flag is added again after the step above cleared it.
        if (Build.VERSION.SDK_INT in 27..28) {
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    private fun setImageOrAttachment(url: String?, uri: Uri?) {}

    companion object {
        // Formats the date-range sheet writes the task's dates and picker times in.
        private const val FORMAT_DATE_T = "yyyy-MM-dd'T'HH:mm:ss"
        private const val FORMAT_TIME = "HH:mm"
        /**
         * English month names for the month picker, whatever the app language.
         */
        private val Months = arrayOf(
            "January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"
        )

        const val TASK_ATTCH_IMAGE = 126
    }
}

/**
 * Orders members by name ignoring case, by comparing lowercased names. sortWith is stable, so
 * equal names keep their order.
 */
class AdminNameComparator : Comparator<TaskMember>
{
    override fun compare(a: TaskMember, b: TaskMember): Int = compareValues(a.memberName.lowercase(), b.memberName.lowercase())
}

/**
 * Same ordering as AdminNameComparator, used for non-admin members.
 */
class NonAdminNameComparator : Comparator<TaskMember>
{
    override fun compare(a: TaskMember, b: TaskMember): Int = compareValues(a.memberName.lowercase(), b.memberName.lowercase())
}
