/*
 * Shows one project's tasks in four switchable views (board, list, calendar and dashboard) and
 * keeps them in step with the server and with a realtime database feed. Every request goes through
 * the presenter, and each answer comes back through a resolve... override that rewrites activity
 * state and redraws views. getProjectDetail is the main entry point: its result rebuilds the
 * shared boards list, which the board columns, the list view and the task detail pager all read.
 * Column i of boards is column i of the BoardView, and the BoardView always ends with one extra
 * pseudo-column used for adding columns. Drags, filter choices, dialogs and realtime messages all
 * change boards first and then push the change to the views or send it to the server. onCreate
 * must set up the views before the first project load, because the load's handler rebuilds views
 * that must already exist.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.graphics.Color
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import android.content.pm.PackageManager
import android.Manifest
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskBoard
import com.solroren.lm.wmsmobile.data.model.TaskCalendarPerDate
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.data.model.TaskPriority
import com.solroren.lm.wmsmobile.data.model.TaskProjectInfo
import com.solroren.lm.wmsmobile.data.model_payload.AddActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.ProjectDetailFilter
import com.solroren.lm.wmsmobile.data.model_response.task.Collaborator
import com.solroren.lm.wmsmobile.data.model_response.task.Tag
import com.solroren.lm.wmsmobile.data.model_response.task.TaskComparisonData
import com.solroren.lm.wmsmobile.data.model_response.task.TaskMilestoneData
import com.solroren.lm.wmsmobile.data.model_response.task.TaskWorkloadData
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.woxthebox.draglistview.BoardView
import com.woxthebox.draglistview.ColumnProperties
import java.util.Date
import android.annotation.SuppressLint
import android.os.Build
import android.view.ViewTreeObserver
import android.widget.EditText
import androidx.core.widget.NestedScrollView
import com.solroren.lm.wmsmobile.utilities.AppInfo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import com.solroren.lm.wmsmobile.data.model_payload.CompleteMessagePayload
import com.solroren.lm.wmsmobile.data.model_payload.GetActivitiesPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetDiscussionCountPayload
import com.solroren.lm.wmsmobile.data.model_payload.TaskWorkloadPayload
import com.solroren.lm.wmsmobile.data.model_response.task.DataActivityFirebase
import com.solroren.lm.wmsmobile.data.model_response.task.DataFirebaseChange
import com.solroren.lm.wmsmobile.data.model_response.task.DataFirebaseNew
import com.solroren.lm.wmsmobile.data.model_response.task.DataMovementFirebase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.ArrayList
import android.content.Intent
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.data.model_payload.FilterTag
import com.solroren.lm.wmsmobile.data.model_payload.GetProjectDetailPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetRoomIdPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetSuggestionTagsPayload
import com.solroren.lm.wmsmobile.data.model_payload.TaskDashboardPayload
import com.solroren.lm.wmsmobile.ui.chat.chatroom.ChatRoomActivity
import com.github.sundeepk.compactcalendarview.CompactCalendarView
import com.github.sundeepk.compactcalendarview.domain.Event
import java.util.TimeZone
import android.graphics.drawable.Drawable
import androidx.cardview.widget.CardView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.solroren.lm.wmsmobile.data.model_payload.DataActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.DataColumn
import com.solroren.lm.wmsmobile.data.model_payload.MoveActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.MoveColumnPayload
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.SimpleItemTouchHelperCallback
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.wang.avi.AVLoadingIndicatorView
import org.json.JSONArray
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.widget.Button
import com.solroren.lm.wmsmobile.data.model_payload.AddColumnPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteColumnPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteImageProjectPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteProjectPayload
import com.solroren.lm.wmsmobile.data.model_payload.EditColumnPayload
import com.solroren.lm.wmsmobile.ui.task.taskdiscussion.TaskDiscussionActivity
import com.solroren.lm.wmsmobile.ui.task.taskdiscussion.TaskDetailViewHolder
import com.solroren.lm.wmsmobile.utilities.InstantAutoComplete
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.Window
import android.view.WindowManager
import android.widget.CalendarView
import com.solroren.lm.wmsmobile.data.model_payload.DuplicatePayload
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.data.model_payload.EditProjectPayload
import kotlinx.android.synthetic.main.dialog_task_filter.view.*
import org.json.JSONObject
import android.graphics.Bitmap
import android.graphics.Matrix
import com.solroren.lm.wmsmobile.data.model_payload.CompleteActivityPayload
import com.solroren.lm.wmsmobile.data.model_response.task.CompleteMessageResponse
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.FitCenter
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.graphics.Typeface
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.toColorInt
import com.savvi.rangedatepicker.CalendarPickerView
import com.shawnlin.numberpicker.NumberPicker
import kotlinx.android.synthetic.main.dialog_list_search.view.*
import kotlinx.android.synthetic.main.dialog_ok.view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.view.KeyEvent
import android.app.Activity
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.solroren.lm.wmsmobile.utilities.FileUtils
import com.solroren.lm.wmsmobile.utilities.FilePathUtils
import com.solroren.lm.wmsmobile.utilities.ImageUtils
import com.theartofdev.edmodo.cropper.CropImage
import id.zelory.compressor.Compressor
import java.io.File
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import android.text.Spanned
import android.text.style.StyleSpan
import android.widget.HorizontalScrollView
import com.solroren.lm.wmsmobile.data.model_payload.EditActivityPayload
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveUploadResponse
import com.solroren.lm.wmsmobile.data.model_response.task.AddEditActivityResponse
import com.solroren.lm.wmsmobile.data.model_response.task.StoreCommentResponse
import com.solroren.lm.wmsmobile.data.model_response.task.UploadImageProjectResponse
import com.solroren.lm.wmsmobile.utilities.Utility
import com.solroren.lm.wmsmobile.data.model_response.MemberNotInReponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetActivitiesResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetDiscussionCountResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetProjectDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetRoomIdResponse
import android.content.Context
import com.solroren.lm.wmsmobile.data.model.TaskComparisonMilestone
import com.solroren.lm.wmsmobile.data.model_response.task.GetSuggestionTagResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TaskCommonResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TaskComparisonResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TaskMilestoneResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TaskSummaryResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TaskWorkloadResponse
import com.woxthebox.draglistview.DragItem
import android.animation.ObjectAnimator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.core.view.ViewCompat

class TaskBoardActivity : AppCompatActivity(), TaskContract.View, OnStartDragListener {
    /**
     * Every server call goes through this presenter. It reports back by calling the resolve...
     * overrides of this activity, which is passed to it as the view.
     */
    val presenter : TaskPresenter = TaskPresenter(this)

    /**
     * Assigned anew each time showMemberBottom opens the member picker, so it always refers to the
     * latest sheet.
     */
    internal lateinit var bottomMemberDialog: BottomSheetDialog

    /**
     * The view chooser sheet. The buttons wired in setTaskView dismiss it after switching the
     * view.
     */
    private lateinit var bottomViewDialog: BottomSheetDialog

    /**
     * Tag picker sheet. It is replaced on every showTagBottom call and dismissed after a single
     * tag is toggled.
     */
    private lateinit var bottomTagDialog: BottomSheetDialog

    /**
     * Assigned anew each time showPriorityBottom opens the priority picker.
     */
    internal lateinit var bottomPriorityDialog: BottomSheetDialog

    /**
     * Shared by the project actions sheet, the task actions sheet and the range date picker. Each
     * opening overwrites it, so a dismiss acts on whichever of them was opened last.
     */
    private lateinit var bottomSheetDialog: BottomSheetDialog

    /**
     * Collaborator picker sheet, dismissed after each toggle.
     */
    private lateinit var bottomCollabDialog: BottomSheetDialog

    /**
     * Single-date picker sheet, used both by showDateBottom and by the deadline field of the
     * project dialog. The date listener closes whichever sheet was assigned last.
     */
    private lateinit var bottomDateDialog: BottomSheetDialog

    /**
     * The full screen task detail pager. It is dismissed by its back key, by its back tap and by a
     * duplicate tap.
     */
    private var dialogTaskDetail: AlertDialog? = null

    private var dialogDelete: AlertDialog? = null

    /**
     * Message dialog created by showOK. onBackPressed closes it before anything else.
     */
    private var dialogOK: AlertDialog? = null

    private var dialogDuplicate: AlertDialog? = null

    /**
     * Add/edit column dialog. The column delete path dismisses it once the delete request has been
     * posted.
     */
    private var dialogEditBoard: AlertDialog? = null

    /**
     * Project detail dialog. onBackPressed and the edit_project confirmation close it.
     */
    private var dialogEditProject: AlertDialog? = null

    /**
     * Filter dialog. Cancel, reset and a successful apply close it.
     */
    private var dialogFilterProject: AlertDialog? = null

    private var dialogAddTask : AlertDialog? = null

    /**
     * Camera / file chooser. It closes when the needed permission is already granted, and again
     * after a cover pick or crop finishes.
     */
    private var dialogChangePhoto : AlertDialog? = null

    /**
     * Progress dialog. Each showProgress call builds a new one and keeps only the latest here,
     * which is the one dismissProgress closes.
     */
    private var dialogAvi : AlertDialog? = null

    /**
     * Task typed into the add dialog. It is kept until resolveAddActivity sends its title,
     * priority, assignee and description as an edit of the newly created task.
     */
    private var sendAddItem : TaskItem? = null

    /**
     * Task picked from an actions sheet or from the detail pager for duplicating or deleting. The
     * delete confirmation and setDuplicateItem read it.
     */
    private var sendDuplicateItem : TaskItem? = null

    /**
     * Inner adapter of the list view group that was last tapped or paged. resolveGetActivities
     * appends the fetched tasks through it.
     */
    var tempAdapterList : TaskExpandableItemAdapter? = null

    /**
     * Drives row dragging in the list view. onStartDrag hands it the view holder to drag.
     */
    private var mItemTouchHelper: ItemTouchHelper? = null

    /**
     * Realtime listener. It is removed before a new one is added and again in onDestroy, so
     * repeated onResume calls do not stack listeners.
     */
    private lateinit var taskListener : ValueEventListener

    /**
     * Query on the newest child of task/<projectId>. It stays null until listenTaskFirebase first
     * runs.
     */
    private var taskQuery : Query? = null

    var mBoardView: BoardView? = null

    /**
     * Column index at the start of a column drag. It is paired with newBoardPos, taken at the
     * drag's end, to reorder boards.
     */
    private var oldBoardPos: Int = 0

    private var newBoardPos: Int = 0

    /**
     * Whether the focused column may fetch another page. It is true only while the column holds
     * fewer tasks than its server total and no page request is running.
     */
    private var canScroll: Boolean = false

    /**
     * Milestone result. It is held together with the comparison result so both can be shown as one
     * dashboard page.
     */
    private var taskMilestoneData : TaskMilestoneData? = null

    /**
     * Comparison result, stored first. The milestone request is sent once it arrives.
     */
    private var taskComparisonData : TaskComparisonData? = null

    /**
     * The current account's row of the workload response, or null when the account has no row.
     */
    private var selfWorkloadData : TaskWorkloadData? = null

    /**
     * Range chosen in the add/duplicate task dialog, stored as yyyy-MM-dd. resolveAddActivity
     * sends these as the start and due dates, and resolveEditActivity and the dialog's cancel
     * clear them.
     */
    private var dateStart : String? = null

    private var dateEnd : String? = null

    /**
     * The same range as dateStart/dateEnd, formatted as dd MMM yyyy for the dialog text.
     */
    private var displayStartDate : String? = null

    private var displayEndDate : String? = null

    private var theDate : Date?=null

    /**
     * Column being paged by getActivities. resolveGetActivities stamps each fetched task with this
     * column's name and id.
     */
    private var currColumnName : String? = null

    private var currColumnId : Int? = null

    /**
     * Board index the edit dialog was opened for. The delayed column delete reads it.
     */
    private var deleteBoardPosition : Int = 0

    /**
     * Target of the next cropped image. Null sends the image to the project cover; any other value
     * sends it to the task detail page that asked for it.
     */
    var taskPositionTemp : Int?=null

    /**
     * Toggled by the my-task button. checkMyTask turns it into an assignee filter on the current
     * account.
     */
    internal var isMyTask : Boolean = false

    /**
     * Title filter text. It is null rather than empty when the field is cleared.
     */
    private var filterTitle : String? = null

    private var filterSummary : String? = null

    private var projectOwnerId : Int? = null

    private var projectOwnerName : String? = null

    private var projectId : String? = null

    private var projectCusId : Int? = null

    private var roomId : String? = null

    /**
     * True in calendar view. Project loads then cover the shown month, the due date filters are
     * disabled, and tasks fill calendarItems instead of boards.
     */
    private var isCalendarView : Boolean = false

    /**
     * Completion filter: "Y" for complete, "N" for incomplete, or null for none.
     */
    private var filterStatus : String? = null

    /**
     * Project totals from the last project detail response, shown in the project dialog when
     * present.
     */
    private var summaryAll : Int? = null

    private var summaryComplete : Int? = null

    private var summaryOverdue : Int? = null

    private var summaryIncomplete : Int? = null

    /**
     * Priority filter, held as the name shown in the field and its id (1 High, 2 Medium, 3 Low).
     */
    internal var filterPriorityName : String? = null

    internal var filterPriorityId : Int? = null

    /**
     * Assignee filter photo. checkMyTask fills the assignee fields from the theFilterAssign...
     * fields and clears them again.
     */
    private var filterAssignImage : String? = null

    /**
     * The current account's own member entry, saved from each project detail response.
     */
    private var theFilterAssignImage : String? = null

    internal var filterAssignName : String? = null

    private var theFilterAssignName : String? = null

    internal var filterAssignId : Int? = null

    internal var theFilterAssignId : Int? = null

    /**
     * Date filters as yyyy-MM-dd, each a from/to pair. Outside calendar view, getProjectDetail
     * sends a pair only when both ends are set.
     */
    private var filterCreatedDateFrom : String? = null

    private var filterCreatedDateTo : String? = null

    private var filterDateFrom : String? = null

    private var filterDateTo : String? = null

    private var filterCompleteDateFrom : String? = null

    private var filterCompleteDateTo : String? = null

    /**
     * Two-element [from, to] lists built from the pairs above in getProjectDetail. Each is null
     * when its pair is incomplete.
     */
    private var filterCreatedDate : List<String>? = null

    private var filterDate : List<String>? = null

    private var filterCompleteDate : List<String>? = null

    /**
     * Last realtime snapshot. It is null until the first snapshot arrives, and that first one is
     * only recorded, so only later changes reach refreshData.
     */
    private var currSnapshots : HashMap<String, *>? = null

    /**
     * Set by checkIsFiltered. It drives the filter badge and decides whether the filter dialog
     * reopens with the saved values.
     */
    private var isFiltered : Boolean = false

    /**
     * Last filter sent with a project load. getActivities sends the same filter so that later
     * pages match the first one.
     */
    private var filterDetail : ProjectDetailFilter? = null

    /**
     * Quick filter switches. When on, each fills its date pair: due soon covers today to seven
     * days ahead, and created today and completed today cover today only.
     */
    private var isDueSoon : Boolean = false

    private var isCreatedToday : Boolean = false

    private var isCompletedToday : Boolean = false

    /**
     * Server file name of the cover, sent with project edits. Uploads update it and a delete
     * clears it.
     */
    private var projectImageName : String? = null

    /**
     * Views of the project dialog's cover area. They are bound every time openEditProject builds
     * the dialog, and setImageCover needs them bound first.
     */
    lateinit var coverImageWrapper : LinearLayout

    private lateinit var coverImage : ImageView

    private lateinit var coverImageFill: RelativeLayout

    private lateinit var coverImageBtn: RelativeLayout

    private lateinit var coverImageChange: LinearLayout

    private lateinit var coverImageRemove: LinearLayout

    /**
     * Title string of the current view: one of the localized board, list, calendar or dashboard
     * strings, compared with getString results.
     */
    private var tempView : String = ""

    /**
     * Row view of the list view that was last tapped or paged. It is passed back to the list
     * adapter when a page arrives.
     */
    var tempListView : View? = null

    private var memberAdapter = TaskMemberAdapter()

    /**
     * Assignee id for the task being added; 0 means no assignee.
     */
    internal var sendTaskMember : Int = 0

    /**
     * Project members, with admins first and then everyone else, each group sorted by its
     * comparator. Rebuilt on each project load that returns members.
     */
    private var members = ArrayList<TaskMember>()

    /**
     * Accounts offered when adding members. The list is first parsed from the intent and then
     * replaced by the employee list response.
     */
    private var membersTemp = ArrayList<TaskMember>()

    private var priorityAdapter = TaskPriorityAdapter()

    /**
     * Priority of the task being added: 1 High, 2 Medium, 3 Low, 0 none.
     */
    internal var sendTaskPriority : Int = 0

    private var priorities = ArrayList<TaskPriority>()

    /**
     * The central model: one TaskBoard per column, in board order. Board column i, list group i
     * and the detail pager for column i all read boards[i], so every change to tasks must also be
     * made here.
     */
    private var boards = ArrayList<TaskBoard>()

    /**
     * Every task of the project in one flat list. It is filled instead of boards in calendar view.
     */
    private var calendarItems = ArrayList<TaskItem>()

    /**
     * One entry per day of the shown due range, each holding the tasks due on that day.
     */
    private var calendarListItems = ArrayList<TaskCalendarPerDate>()

    /**
     * "PUBLIC" or "PRIVATE". checkPrivacy highlights the matching option, and any other value
     * highlights neither.
     */
    private var sendPrivacy : String = ""

    private var sendProjectName : String = ""

    private var sendProjectCover : String = ""

    private var sendProjectDesc : String = ""

    /**
     * Project due date as yyyy-MM-dd, or empty. The server's 0001-01-01T00:00:00Z value is turned
     * into empty when the project dialog opens.
     */
    private var sendProjectDueDate : String = ""

    internal var sendTaskMemberName : String = ""

    internal var sendTaskMemberPhoto : String = ""

    private var sendTaskDesc : String = ""

    /**
     * Where the last add went. "end" means the pseudo-column was focused, so the task went to the
     * first column; "notEnd" means it went to the focused column. The value is empty again after a
     * reload.
     */
    private var isEndAdd : String = ""

    /**
     * Page size sent with loads: 10 in most views and 0 in calendar view.
     */
    private var isLimit : Int = 10

    /**
     * False while a page request is running. This blocks further page requests until the response
     * arrives, whether it succeeds or fails.
     */
    private var fetchScroll : Boolean = true

    /**
     * Paging scroll listener for each column index, kept so setRecyclerView can remove the old
     * listener before adding a new one.
     */
    private val scrollListeners = HashMap<Int, RecyclerView.OnScrollListener>()

    /**
     * Adapter of the collaborator picker. It is separate from memberAdapter so the two pickers
     * keep their own selection.
     */
    private var collabAdapter = TaskMemberAdapter()

    /**
     * Collaborator filter entries. checkMyTask also adds the current account here.
     */
    private var collaborators = ArrayList<Collaborator>()

    private var tagAdapter = TaskTagAdapter()

    /**
     * Selected tag filter entries, matched by tag text in the picker.
     */
    private var tags = ArrayList<Tag>()

    /**
     * Tags offered in the tag picker, refreshed after each successful project load.
     */
    private var suggestionTags = ArrayList<Tag>()

    /**
     * Ids of the tasks already loaded in the column being paged, sent with the page request.
     */
    private var currActivitiesId = ArrayList<Int>()

    /**
     * Id lists built from collaborators and tags just before each project load.
     */
    private var filterCollaborators = ArrayList<Int>()

    private var filterTags = ArrayList<Int>()

    /**
     * Sort field (title, assignee, due_date, created_date, complete_date, priority, complete or
     * collaborator) paired with sortOrder ("", "asc" or "desc"). The sort counts as active only
     * when both are set.
     */
    private var orderBy : String = ""

    private var sortOrder : String = ""

    private var adapterTaskDetail = TaskDetailAdapter(this)

    private var adapterExpandTask = TaskExpandableAdapter(this,this)

    /**
     * Shown calendar month as "yyyy" and "MM" strings. getProjectDetail turns them into a month
     * range.
     */
    private var theYear : String = ""

    private var theMonth : String = ""

    /**
     * Month title last shown above the calendar.
     */
    private var theMonthYearCalendar : String = ""

    var adapterCalendar = TaskCalendarAdapter()

    /**
     * Layout manager of the calendar day list, kept so the list can be scrolled to a given day.
     */
    private var linearLayoutCalendar = LinearLayoutManager(this)

    private var projectInfoAdapter = TaskProjectInfoAdapter()

    /**
     * Dashboard pages in arrival order: workload, then summary, then the merged comparison and
     * milestone page.
     */
    private var taskDasboardData = ArrayList<TaskProjectInfo>()

    private var taskWorkloadData = ArrayList<TaskWorkloadData>()

    /**
     * Adds one BoardView column for a board. The column adapter gets its own copy of the board's
     * tasks, so the adapter list and boards[i].boardItem are two separate lists that later changes
     * must both update; refreshData and resolveGetActivities do so. The header shows the name and
     * total, opens the edit dialog for admins, and is also set as the column's drag view.
     */
    private fun addColumn(taskBoard: TaskBoard) {
        val dummyItems = ArrayList<TaskItem>()
        if (taskBoard.boardItem.isNotEmpty()) {
            taskBoard.boardItem.forEach {
                dummyItems.add(it)
            }
        }

        val listAdapter = ItemAdapter(dummyItems, R.layout.column_item, R.id.item_layout, true, this)
        // A tap opens the detail pager only when the focused column's board id equals the task's
        // column id. When focus and task disagree, the tap is ignored.
        listAdapter.setOnItemClickListener(object : ItemAdapter.OnItemClickListener {
            override fun onTapItem(view: View, item: TaskItem, position: Int) {
                mBoardView?.run {
                    val currCol = focusedColumn
                    if (boards[currCol].boardId == item.columnId){
                        showTaskDetailDialog(item, currCol, position)
                    }

                }
            }

            override fun onTapMore(view: View, item: TaskItem, position: Int) {
                openMoreTask(view, item, position, mBoardView?.focusedColumn)
            }

        })


        val header = View.inflate(applicationContext, R.layout.column_header, null)
        header.findViewById<TextView>(R.id.boardTitle).text = taskBoard.boardName
        header.findViewById<TextView>(R.id.boardTotal).text = taskBoard.boardTotal.toString()
        header.setOnClickListener {
            // Only admins of this project may rename or delete a column. resolveGetProjectDetail
            // saves the role to preferences.
            val role = PrefsHelperB.taskProjectRoleTemp
            if (role == "ADMIN") openAddEditBoardDialog(taskBoard.boardName, taskBoard.boardTotal, it, "edit", mBoardView?.focusedColumn!!)
        }

        val lytMngr = LinearLayoutManager(applicationContext)

        val listPropsBuilder = ColumnProperties.Builder.newBuilder(listAdapter)
            .setLayoutManager(lytMngr)
            .setHasFixedItemSize(false)
            .setColumnBackgroundColor(Color.TRANSPARENT)
            .setItemsSectionBackgroundColor(Color.TRANSPARENT)
            .setHeader(header)
            .setColumnDragView(header)

        val listProps = listPropsBuilder.build()

        mBoardView?.addColumn(listProps)


        // Attaches the bottom padding and the paging listener to whichever column is focused at
        // this moment.
        setRecyclerView(mBoardView?.focusedColumn!!)

    }

    /**
     * Creates a blank task on the server in the focused column, or in the first column when the
     * pseudo-column is focused. The task's fields follow in resolveAddActivity, which picks the
     * same column through isEndAdd. Example: with three boards the BoardView has four columns;
     * when column 3, the last, is focused, the task goes to boards[0].
     */
    private fun addItem() {

        val currColumn = mBoardView?.focusedColumn!!

        if (mBoardView == null || currColumn != mBoardView?.columnCount?.minus(1)){

            isEndAdd = "notEnd"

            // Only the column and the project are sent here. The last argument stays null, and the
            // details go out as an edit once the new id is known.
            val payload = AddActivityPayload(PrefsHelperB.token!!, PrefsHelperB.cusId!!.toInt(),
                boards[currColumn].boardId, projectId!!.toInt(), null)
            presenter.addActivity(payload, true)

        } else {

            isEndAdd = "end"

            val payload = AddActivityPayload(PrefsHelperB.token!!, PrefsHelperB.cusId!!.toInt(),
                boards[0].boardId, projectId!!.toInt(), null)
            presenter.addActivity(payload, true)

        }

    }

    /**
     * Adds the trailing pseudo-column, which holds no tasks. Its header hides the total and the
     * icon, it gets no column drag view, and for admins a tap opens the add column dialog.
     * canDropItemAtPosition recognises this column by its header text, so the text passed here
     * must match the literal checked there.
     */
    private fun addNewColumn(boardName:String?) {


        val dummyItems = ArrayList<TaskItem>()

        val listAdapter = ItemAdapter(dummyItems, R.layout.column_item, R.id.item_layout, true, this)

        listAdapter.setOnItemClickListener(object : ItemAdapter.OnItemClickListener {
            override fun onTapItem(view: View, item: TaskItem, position: Int) {
                mBoardView?.run {
                    val currCol = focusedColumn
                    if (boards[currCol].boardId == item.columnId){
                        showTaskDetailDialog(item, currCol, position)
                    }
                }
            }

            override fun onTapMore(view: View, item: TaskItem, position: Int) {
                openMoreTask(view, item, position, mBoardView?.focusedColumn)
            }

        })


        val header = View.inflate(applicationContext, R.layout.column_header, null)
        header.findViewById<TextView>(R.id.boardTitle).text = boardName
        header.findViewById<TextView>(R.id.boardTitle).setTextColor(resources.getColor(R.color.mainSolroren))
        header.findViewById<TextView>(R.id.boardTotal).visibility = View.GONE
        header.findViewById<ImageView>(R.id.boardTitleIcon).visibility = View.GONE

        header.setOnClickListener {
            val role = PrefsHelperB.taskProjectRoleTemp
            if (role == "ADMIN") {
                val currCol = mBoardView?.focusedColumn!!
                openAddEditBoardDialog(null, null, it, "add", currCol)
            }
        }

        val lytMngr = LinearLayoutManager(applicationContext)

        val listPropsBuilder = ColumnProperties.Builder.newBuilder(listAdapter)
            .setLayoutManager(lytMngr)
            .setHasFixedItemSize(false)
            .setColumnBackgroundColor(Color.TRANSPARENT)
            .setItemsSectionBackgroundColor(Color.TRANSPARENT)
            .setHeader(header)
            .setColumnDragView(null)

        val listProps = listPropsBuilder.build()

        mBoardView?.addColumn(listProps)

        setRecyclerView(mBoardView?.focusedColumn!!)

    }

    /**
     * Mirrors a finished move in boards. A copy of the task (detail list null, needHandle true) is
     * built; the source board drops the element equal to that copy and loses one from its total,
     * and the copy is inserted at toRow in the target board, which gains one. Both headers are
     * then redrawn. Example: moving row 2 of column 0 to row 0 of column 1, with totals 5 and 3,
     * gives totals 4 and 4 and puts the copy first in column 1.
     */
    private fun changeArray(fromColumn : Int, fromRow : Int, toColumn : Int, toRow : Int){
        val dropInfo = "fromColumn:$fromColumn, fromRow:$fromRow, toColumn:$toColumn, toRow:$toRow"

        val taskItem = boards[fromColumn].boardItem[fromRow]

        val taskTemp = TaskItem(
            taskItem.taskCode, taskItem.taskId, taskItem.taskName, taskItem.taskStatus,
            taskItem.taskDueDate, taskItem.taskStartDate, taskItem.taskPriority,
            taskItem.taskDesc, taskItem.assignedImage, taskItem.assignedName,
            taskItem.assignedId, taskItem.projectCusId, taskItem.projectId,
            taskItem.projectName, taskItem.columnId, taskItem.columnName,
            taskItem.totalComment, taskItem.totalFile,
            taskItem.members, null,
            taskItem.totalSubtask, taskItem.totalTag,
            taskItem.totalCollaborator, isLoadItem = false, needHandle = true,
            taskCreatedAt = taskItem.taskCreatedAt
        )
        boards[fromColumn].boardItem.remove(taskTemp)
        boards[fromColumn].boardTotal -= 1
        mBoardView?.getHeaderView(fromColumn)?.findViewById<TextView>(R.id.boardTitle)?.text = boards[fromColumn].boardName
        mBoardView?.getHeaderView(fromColumn)?.findViewById<TextView>(R.id.boardTotal)?.text =
            boards[fromColumn].boardTotal.toString()

        // The copy takes the target column's name. The adapter's item gets the new column id from
        // changeItemAdapterUI.
        taskTemp.columnName = boards[toColumn].boardName
        boards[toColumn].boardItem.add(toRow, taskTemp)
        boards[toColumn].boardTotal += 1

        mBoardView?.getHeaderView(toColumn)?.findViewById<TextView>(R.id.boardTitle)?.text = boards[toColumn].boardName
        mBoardView?.getHeaderView(toColumn)?.findViewById<TextView>(R.id.boardTotal)?.text =
            boards[toColumn].boardTotal.toString()


    }

    // Moves the dropped item into the column it landed in and refreshes that row
    private fun changeItemAdapterUI(toColumn: Int, toRow: Int) {
        // This edits the adapter's own item, not the one in boards, so later taps and moves of
        // this card report the new column.
        val task = mBoardView?.getAdapter(toColumn)?.itemList?.get(toRow) as TaskItem
        task.columnName = boards[toColumn].boardName
        task.columnId = boards[toColumn].boardId
        mBoardView?.getAdapter(toColumn)?.notifyItemChanged(toRow)
    }

    /**
     * Shortens a column title once it has been laid out. If the title wraps and any line holds a
     * space, it is cut to one line; otherwise it is cut to one line fewer than it took. Example: a
     * title with no spaces that spans three lines gets maxLines 2. The layout listener removes
     * itself after its first run.
     */
    private fun checkBoardTitle(bt: TextView) {
        val vto = bt.viewTreeObserver
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val lineCount = bt.lineCount
                val lines = ArrayList<String>()
                for (i in 0 until lineCount) {
                    val start = bt.layout.getLineStart(i)
                    val end = bt.layout.getLineEnd(i)
                    val line = bt.text.substring(start, end)
                    lines.add(line)
                }

                if (lineCount > 1) {
                    var hasSpace = false
                    for (i in 0 until lineCount) {
                        if (hasSpace) {
                            break
                        }
                        if (lines[i].contains(" ")) {
                            hasSpace = true
                            break
                        }
                    }
                    if (hasSpace) {
                        bt.maxLines = 1
                    } else {
                        bt.maxLines = lines.size - 1
                    }
                }
                // Before Jelly Bean only the older removal method exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    vto.removeOnGlobalLayoutListener(this)
                } else {
                    vto.removeGlobalOnLayoutListener(this)
                }

            }
        })
    }

    /**
     * Applies the completed-today switch to the filter dialog. When on, both completion fields
     * show today (dd MMM yyyy in the app language), the filter pair holds today as yyyy-MM-dd, and
     * the button turns blue. When off, the fields and the pair are cleared only if notFirst, so
     * opening the dialog with the switch off keeps dates picked by hand.
     */
    private fun checkCompleteToday(view: View, notFirst: Boolean) {
        if (isCompletedToday) {
            val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(this@TaskBoardActivity)))
            val dateFormat2 = SimpleDateFormat("yyyy-MM-dd")
            val c  = Calendar.getInstance()
            val today = c.time.time
            view.findViewById<EditText>(R.id.etCompleteDateFilterFrom).setText(dateFormat.format(today))
            filterCompleteDateFrom = dateFormat2.format(today)
            view.findViewById<EditText>(R.id.etCompleteDateFilterTo).setText(dateFormat.format(today))
            filterCompleteDateTo = dateFormat2.format(today)
            view.findViewById<TextView>(R.id.ivCompleteTodayBtn).setBackgroundResource(R.drawable.cornerfull_blue)
            view.findViewById<TextView>(R.id.ivCompleteTodayBtn).setTextColor(resources.getColor(R.color.white))
            view.findViewById<TextView>(R.id.ivCompleteTodayBtn).setPaddingRelative(AppInfo.dpToPx(this@TaskBoardActivity, 12.0f), AppInfo.dpToPx(this@TaskBoardActivity, 6.0f), AppInfo.dpToPx(this@TaskBoardActivity, 12.0f), AppInfo.dpToPx(this@TaskBoardActivity, 6.0f))
        } else {
            if (notFirst) {
                view.findViewById<EditText>(R.id.etCompleteDateFilterFrom).setText(null)
                view.findViewById<EditText>(R.id.etCompleteDateFilterTo).setText(null)
                filterCompleteDateFrom = null
                filterCompleteDateTo = null
            }
            view.findViewById<TextView>(R.id.ivCompleteTodayBtn).setBackgroundResource(R.drawable.cornerfull_grey6)
            view.findViewById<TextView>(R.id.ivCompleteTodayBtn).setTextColor(resources.getColor(R.color.black))
            view.findViewById<TextView>(R.id.ivCompleteTodayBtn).setPaddingRelative(AppInfo.dpToPx(this@TaskBoardActivity, 12.0f), AppInfo.dpToPx(this@TaskBoardActivity, 6.0f), AppInfo.dpToPx(this@TaskBoardActivity, 12.0f), AppInfo.dpToPx(this@TaskBoardActivity, 6.0f))
        }
    }

    /**
     * Same as checkCompleteToday, for the created-date fields and the created-today switch.
     */
    private fun checkCreatedToday(view: View, notFirst: Boolean) {
        if (isCreatedToday) {
            val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(this@TaskBoardActivity)))
            val dateFormat2 = SimpleDateFormat("yyyy-MM-dd")
            val c  = Calendar.getInstance()
            val today = c.time.time
            view.findViewById<EditText>(R.id.etCreatedDateFilterFrom).setText(dateFormat.format(today))
            filterCreatedDateFrom = dateFormat2.format(today)
            view.findViewById<EditText>(R.id.etCreatedDateFilterTo).setText(dateFormat.format(today))
            filterCreatedDateTo = dateFormat2.format(today)
            view.findViewById<TextView>(R.id.ivCreatedTodayBtn).setBackgroundResource(R.drawable.cornerfull_blue)
            view.findViewById<TextView>(R.id.ivCreatedTodayBtn).setTextColor(resources.getColor(R.color.white))
            view.findViewById<TextView>(R.id.ivCreatedTodayBtn).setPaddingRelative(AppInfo.dpToPx(this@TaskBoardActivity, 12.0f), AppInfo.dpToPx(this@TaskBoardActivity, 6.0f), AppInfo.dpToPx(this@TaskBoardActivity, 12.0f), AppInfo.dpToPx(this@TaskBoardActivity, 6.0f))
        } else {
            if (notFirst) {
                view.findViewById<EditText>(R.id.etCreatedDateFilterFrom).setText(null)
                view.findViewById<EditText>(R.id.etCreatedDateFilterTo).setText(null)
                filterCreatedDateFrom = null
                filterCreatedDateTo = null
            }
            view.findViewById<TextView>(R.id.ivCreatedTodayBtn).setBackgroundResource(R.drawable.cornerfull_grey6)
            view.findViewById<TextView>(R.id.ivCreatedTodayBtn).setTextColor(resources.getColor(R.color.black))
            view.findViewById<TextView>(R.id.ivCreatedTodayBtn).setPaddingRelative(AppInfo.dpToPx(this@TaskBoardActivity, 12.0f), AppInfo.dpToPx(this@TaskBoardActivity, 6.0f), AppInfo.dpToPx(this@TaskBoardActivity, 12.0f), AppInfo.dpToPx(this@TaskBoardActivity, 6.0f))
        }
    }

    /**
     * Hides all four view containers and shows the one named by tempView. Every branch clears the
     * filters and sets the page size (0 only for calendar) and the calendar flag. The add-task
     * button shows only in board and list views. No reload happens here; callers follow with
     * refreshBoard where one is needed.
     */
    @SuppressLint("SetTextI18n")
    private fun checkCurrentView() {
        findViewById<LinearLayout>(R.id.list_view).visibility = View.GONE
        findViewById<NestedScrollView>(R.id.dashboard_view).visibility = View.GONE
        findViewById<LinearLayout>(R.id.board_view_wrapper).visibility = View.GONE
        findViewById<LinearLayout>(R.id.calendar_view).visibility = View.GONE
        when (tempView) {
            this@TaskBoardActivity.getString(R.string.board) -> {
                isLimit = 10
                findViewById<RelativeLayout>(R.id.addTaskOnBoard).visibility = View.VISIBLE
                resetFilter()
                isCalendarView = false
                findViewById<LinearLayout>(R.id.board_view_wrapper).visibility = View.VISIBLE
                findViewById<TextView>(R.id.viewBoardTitle).text = this@TaskBoardActivity.getString(R.string.board)
            }
            this@TaskBoardActivity.getString(R.string.list) -> {
                isLimit = 10
                findViewById<RelativeLayout>(R.id.addTaskOnBoard).visibility = View.VISIBLE
                resetFilter()
                isCalendarView = false
                findViewById<LinearLayout>(R.id.list_view).visibility = View.VISIBLE
                findViewById<TextView>(R.id.viewBoardTitle).text = this@TaskBoardActivity.getString(R.string.list)
            }
            this@TaskBoardActivity.getString(R.string.calendar) -> {
                isLimit = 0
                findViewById<RelativeLayout>(R.id.addTaskOnBoard).visibility = View.GONE
                resetFilter()
                isCalendarView = true
                findViewById<LinearLayout>(R.id.calendar_view).visibility = View.VISIBLE
                findViewById<TextView>(R.id.viewBoardTitle).text = this@TaskBoardActivity.getString(R.string.calendar)
            }
            this@TaskBoardActivity.getString(R.string.dashboard) -> {
                isLimit = 10
                findViewById<RelativeLayout>(R.id.addTaskOnBoard).visibility = View.GONE
                resetFilter()
                isCalendarView = false
                findViewById<NestedScrollView>(R.id.dashboard_view).visibility = View.VISIBLE
                findViewById<TextView>(R.id.viewBoardTitle).text = this@TaskBoardActivity.getString(R.string.dashboard)
            }
        }
    }

    /**
     * Due-soon switch. When on, the due range runs from today to seven days later; Calendar.add
     * carries over into the next month or year, so day 28 of a 30-day month runs to day 5 of the
     * next. When off and notFirst, the range is cleared.
     */
    private fun checkDueSoon(view: View, notFirst: Boolean) {
        if (isDueSoon) {
            val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(this@TaskBoardActivity)))
            val dateFormat2 = SimpleDateFormat("yyyy-MM-dd")
            val c  = Calendar.getInstance()
            val today = c.time.time
            c.add(Calendar.DAY_OF_YEAR, 7)
            val q7days = c.time.time
            view.findViewById<EditText>(R.id.etDueDateFilterFrom).setText(dateFormat.format(today))
            filterDateFrom = dateFormat2.format(today)
            view.findViewById<EditText>(R.id.etDueDateFilterTo).setText(dateFormat.format(q7days))
            filterDateTo = dateFormat2.format(q7days)
            view.findViewById<TextView>(R.id.ivDueSoonBtn).setBackgroundResource(R.drawable.cornerfull_blue)
            view.findViewById<TextView>(R.id.ivDueSoonBtn).setTextColor(resources.getColor(R.color.white))
            view.findViewById<TextView>(R.id.ivDueSoonBtn).setPaddingRelative(AppInfo.dpToPx(this@TaskBoardActivity, 12.0f), AppInfo.dpToPx(this@TaskBoardActivity, 6.0f), AppInfo.dpToPx(this@TaskBoardActivity, 12.0f), AppInfo.dpToPx(this@TaskBoardActivity, 6.0f))
        } else {
            if (notFirst) {
                view.findViewById<EditText>(R.id.etDueDateFilterFrom).setText(null)
                view.findViewById<EditText>(R.id.etDueDateFilterTo).setText(null)
                filterDateFrom = null
                filterDateTo = null
            }
            view.findViewById<TextView>(R.id.ivDueSoonBtn).setBackgroundResource(R.drawable.cornerfull_grey6)
            view.findViewById<TextView>(R.id.ivDueSoonBtn).setTextColor(resources.getColor(R.color.black))
            view.findViewById<TextView>(R.id.ivDueSoonBtn).setPaddingRelative(AppInfo.dpToPx(this@TaskBoardActivity, 12.0f), AppInfo.dpToPx(this@TaskBoardActivity, 6.0f), AppInfo.dpToPx(this@TaskBoardActivity, 12.0f), AppInfo.dpToPx(this@TaskBoardActivity, 6.0f))
        }
    }

    /**
     * Shows each filter's remove icon only while that filter holds a value. A date pair counts as
     * empty only when both ends are null or both are empty strings, so a single set end keeps both
     * of its icons visible.
     */
    internal fun checkFilterRemove(view: View) {
        if (filterTitle != null && filterTitle != "") {
            view.findViewById<ImageView>(R.id.etTitleFilterRemove).visibility = View.VISIBLE
        } else {
            view.findViewById<ImageView>(R.id.etTitleFilterRemove).visibility = View.GONE
        }
        if (filterAssignName != null && filterAssignName != "") {
            view.findViewById<ImageView>(R.id.etAssignFilterRemove).visibility = View.VISIBLE
        } else {
            view.findViewById<ImageView>(R.id.etAssignFilterRemove).visibility = View.GONE
        }
        if ((filterDateFrom == null && filterDateTo == null) || (filterDateFrom == "" && filterDateTo == "")) {
            view.findViewById<ImageView>(R.id.etDueDateFilterFromRemove).visibility = View.GONE
            view.findViewById<ImageView>(R.id.etDueDateFilterToRemove).visibility = View.GONE
        } else {
            view.findViewById<ImageView>(R.id.etDueDateFilterFromRemove).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.etDueDateFilterToRemove).visibility = View.VISIBLE
        }
        if ((filterCreatedDateFrom == null && filterCreatedDateTo == null) || (filterCreatedDateFrom == "" && filterCreatedDateTo == "")) {
            view.findViewById<ImageView>(R.id.etCreatedDateFilterFromRemove).visibility = View.GONE
            view.findViewById<ImageView>(R.id.etCreatedDateFilterToRemove).visibility = View.GONE
        } else {
            view.findViewById<ImageView>(R.id.etCreatedDateFilterFromRemove).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.etCreatedDateFilterToRemove).visibility = View.VISIBLE
        }
        if ((filterCompleteDateFrom == null && filterCompleteDateTo == null) || (filterCompleteDateFrom == "" && filterCompleteDateTo == "")) {
            view.findViewById<ImageView>(R.id.etCompleteDateFilterFromRemove).visibility = View.GONE
            view.findViewById<ImageView>(R.id.etCompleteDateFilterToRemove).visibility = View.GONE
        } else {
            view.findViewById<ImageView>(R.id.etCompleteDateFilterFromRemove).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.etCompleteDateFilterToRemove).visibility = View.VISIBLE
        }
        if (filterPriorityName != null && filterPriorityName != "") {
            view.findViewById<ImageView>(R.id.etPriorityFilterRemove).visibility = View.VISIBLE
        } else {
            view.findViewById<ImageView>(R.id.etPriorityFilterRemove).visibility = View.GONE
        }
        if (filterStatus != null && filterStatus != "") {
            view.findViewById<ImageView>(R.id.etStsFilterRemove).visibility = View.VISIBLE
        } else {
            view.findViewById<ImageView>(R.id.etStsFilterRemove).visibility = View.GONE
        }
        if (collaborators.isNotEmpty()) {
            view.findViewById<ImageView>(R.id.etCollaboratorFilterRemove).visibility = View.VISIBLE
        } else {
            view.findViewById<ImageView>(R.id.etCollaboratorFilterRemove).visibility = View.GONE
        }
        if (tags.isNotEmpty()) {
            view.findViewById<ImageView>(R.id.etTagFilterRemove).visibility = View.VISIBLE
        } else {
            view.findViewById<ImageView>(R.id.etTagFilterRemove).visibility = View.GONE
        }
        if (filterSummary != null && filterSummary != "") {
            view.findViewById<ImageView>(R.id.etSummaryFilterRemove).visibility = View.VISIBLE
        } else {
            view.findViewById<ImageView>(R.id.etSummaryFilterRemove).visibility = View.GONE
        }
    }

    private fun checkFilterSign() {
        if (isFiltered) {
            findViewById<View>(R.id.filterSign).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.filterSign).visibility = View.GONE
        }
    }

    /**
     * Recomputes isFiltered from scratch. Date filters count only outside calendar view, because
     * there getProjectDetail fills the due range with the shown month itself. Sorting counts only
     * when both the field and the order are set.
     */
    private fun checkIsFiltered() {
        isFiltered = false
        if(filterTitle != null) {
            if(filterTitle!="") {
                isFiltered = true
            }
        }
        if(filterAssignName != null) {
            if(filterAssignName!="") {
                isFiltered = true
            }
        }
        if(filterDateFrom != null || filterDateTo != null){
            if((filterDateFrom!="" || filterDateTo!="") && !isCalendarView) {
                isFiltered = true
            }
        }
        if(filterCreatedDateFrom != null || filterCreatedDateTo != null){
            if((filterCreatedDateFrom!="" || filterCreatedDateTo!="") && !isCalendarView) {
                isFiltered = true
            }
        }
        if(filterCompleteDateFrom != null || filterCompleteDateTo != null){
            if((filterCompleteDateFrom!="" || filterCompleteDateTo!="") && !isCalendarView) {
                isFiltered = true
            }
        }
        if(filterPriorityName != null) {
            if(filterPriorityName!="") {
                isFiltered = true
            }
        }
        if(filterStatus != null) {
            if(filterStatus!="") {
                isFiltered = true
            }
        }
        if(collaborators.isNotEmpty()) {
            isFiltered = true
        }
        if(tags.isNotEmpty()) {
            isFiltered = true
        }
        if(orderBy.isNotEmpty() && sortOrder.isNotEmpty()) {
            isFiltered = true
        }
        if(filterSummary != null) {
            if(filterSummary!="") {
                isFiltered = true
            }
        }
    }

    /**
     * Applies isMyTask. When on, the current account becomes the assignee filter and is also added
     * as a collaborator entry, with its other fields zero or empty. When off, the assignee filter
     * is cleared together with every collaborator entry, including ones picked by hand.
     */
    private fun checkMyTask() {
        if(isMyTask) {
            findViewById<RelativeLayout>(R.id.filterMyTask).setBackgroundResource(R.drawable.bg_status_atd_red)
            filterAssignId = theFilterAssignId
            filterAssignName = theFilterAssignName
            filterAssignImage = theFilterAssignImage
            val collaborator = Collaborator(theFilterAssignId ?: 0, 0, "", 0, 0,
                filterAssignImage ?: "", filterAssignName ?: "")
            collaborators.add(collaborator)
        }else{
            findViewById<RelativeLayout>(R.id.filterMyTask).setBackgroundResource(R.drawable.cornerfull_grey3)
            filterAssignId = null
            filterAssignName = null
            filterAssignImage = null
            collaborators.clear()
        }
    }

    /**
     * Colours the public and private buttons of the project dialog according to sendPrivacy. The
     * chosen button gets the filled background and white text, the other the light background.
     */
    private fun checkPrivacy(v: View) {
        if(sendPrivacy == "PUBLIC") {
            v.findViewById<LinearLayout>(R.id.public_wrapper).
                setPadding(AppInfo.dpToPx(this, 10f), AppInfo.dpToPx(this, 10f),
                    AppInfo.dpToPx(this, 10f), AppInfo.dpToPx(this, 10f))
            v.findViewById<LinearLayout>(R.id.public_wrapper).setBackgroundResource(R.drawable.cornerfull_blue_5dp)
            v.findViewById<ImageView>(R.id.public_icon).setBackgroundResource(R.drawable.ic_globe_white)
            v.findViewById<TextView>(R.id.public_text).setTextColor(resources.getColor(R.color.white))

            v.findViewById<LinearLayout>(R.id.private_wrapper).
                setPadding(AppInfo.dpToPx(this, 10f), AppInfo.dpToPx(this, 10f),
                    AppInfo.dpToPx(this, 10f), AppInfo.dpToPx(this, 10f))
            v.findViewById<LinearLayout>(R.id.private_wrapper).setBackgroundResource(R.drawable.cornerfull_blue_secondary2)
            v.findViewById<ImageView>(R.id.private_icon).setBackgroundResource(R.drawable.ic_lock_blue)
            v.findViewById<TextView>(R.id.private_text).setTextColor(resources.getColor(R.color.mainSolroren))
        }else if(sendPrivacy=="PRIVATE") {
            v.findViewById<LinearLayout>(R.id.public_wrapper).
                setPadding(AppInfo.dpToPx(this, 10f), AppInfo.dpToPx(this, 10f),
                    AppInfo.dpToPx(this, 10f), AppInfo.dpToPx(this, 10f))
            v.findViewById<LinearLayout>(R.id.public_wrapper).setBackgroundResource(R.drawable.cornerfull_blue_secondary2)
            v.findViewById<ImageView>(R.id.public_icon).setBackgroundResource(R.drawable.ic_globe_blue)
            v.findViewById<TextView>(R.id.public_text).setTextColor(resources.getColor(R.color.mainSolroren))

            v.findViewById<LinearLayout>(R.id.private_wrapper).
                setPadding(AppInfo.dpToPx(this, 10f), AppInfo.dpToPx(this, 10f),
                    AppInfo.dpToPx(this, 10f), AppInfo.dpToPx(this, 10f))
            v.findViewById<LinearLayout>(R.id.private_wrapper).setBackgroundResource(R.drawable.cornerfull_blue_5dp)
            v.findViewById<ImageView>(R.id.private_icon).setBackgroundResource(R.drawable.ic_lock_white)
            v.findViewById<TextView>(R.id.private_text).setTextColor(resources.getColor(R.color.white))
        }
    }

    /**
     * Ticks the current view in the chooser sheet. The dashboard's tick is the checkBox image.
     */
    private fun checkSelectedView(view: View?) {
        view?.findViewById<ImageView>(R.id.checkList)?.visibility = View.GONE
        view?.findViewById<ImageView>(R.id.checkBox)?.visibility = View.GONE
        view?.findViewById<ImageView>(R.id.checkBoard)?.visibility = View.GONE
        view?.findViewById<ImageView>(R.id.checkCalendar)?.visibility = View.GONE
        if(tempView == getString(R.string.list)) {
            view?.findViewById<ImageView>(R.id.checkList)?.visibility = View.VISIBLE
        }else if(tempView == getString(R.string.dashboard)) {
            view?.findViewById<ImageView>(R.id.checkBox)?.visibility = View.VISIBLE
        }else if(tempView == getString(R.string.board)) {
            view?.findViewById<ImageView>(R.id.checkBoard)?.visibility = View.VISIBLE
        }else if(tempView == getString(R.string.calendar)) {
            view?.findViewById<ImageView>(R.id.checkCalendar)?.visibility = View.VISIBLE
        }
    }

    /**
     * Restores the arrow of the saved sort field when the filter dialog reopens. Fields without a
     * branch here, such as created_date and complete_date, leave every arrow as inflated.
     */
    private fun checkSorting(v: View) {
        val sortIcon = when(orderBy) {
            "collaborator" -> {
                v.findViewById<ImageView>(R.id.ivCollaboratorSort)
            }
            "priority" -> {
                v.findViewById<ImageView>(R.id.ivPrioritySort)
            }
            "complete" -> {
                v.findViewById<ImageView>(R.id.ivStatusSort)
            }
            "assignee" -> {
                v.findViewById<ImageView>(R.id.ivAssignSort)
            }
            "title" -> {
                v.findViewById<ImageView>(R.id.ivTitleSort)
            }
            "due_date" -> {
                v.findViewById<ImageView>(R.id.ivDueDateSort)
            }
            else ->  null
        }

        when(sortOrder) {
            "" -> sortIcon?.setBackgroundResource(R.drawable.ic_arrow_filter_not_active)
            "asc" -> sortIcon?.setBackgroundResource(R.drawable.ic_arrow_filter_up)
            "desc" -> sortIcon?.setBackgroundResource(R.drawable.ic_arrow_filter_down)
        }
    }

    /**
     * Each helper parses JSON into the fixed type named in its return type. The type parameter has
     * no effect on the result.
     */
    private inline fun <reified T> Gson.fromJson(json: String): ArrayList<TaskMember>  = this.fromJson(json, object: TypeToken<ArrayList<TaskMember>>(){}.type)

    private inline fun <reified T> Gson.fromNew(json: String): DataFirebaseNew  = this.fromJson(json, object: TypeToken<DataFirebaseNew>(){}.type)

    private inline fun <reified T> Gson.fromMovement(json: String): DataMovementFirebase  = this.fromJson(json, object: TypeToken<DataMovementFirebase>(){}.type)

    private inline fun <reified T> Gson.fromActivity(json: String): DataActivityFirebase  = this.fromJson(json, object: TypeToken<DataActivityFirebase>(){}.type)

    private inline fun <reified T> Gson.fromChange(json: String): DataFirebaseChange  = this.fromJson(json, object: TypeToken<DataFirebaseChange>(){}.type)

    /**
     * Requests the next page of one column, sending the ids already shown, the column, the page
     * size and the last filter. resolveGetActivities appends the answer to this column index,
     * using the currColumnId and currColumnName set here.
     */
    private fun getActivities(column: Int) {
        currActivitiesId = ArrayList()
        for(i in boards[column].boardItem) {
            currActivitiesId.add(i.taskId)
        }
        currColumnId = boards[column].boardId
        currColumnName = boards[column].boardName
        val p = GetActivitiesPayload(PrefsHelperB.token!!, PrefsHelperB.cusId!!.toInt(),
            currColumnId!!, isLimit, currActivitiesId, filterDetail)
        presenter.getActivities(p, column)
    }

    /**
     * Starts the dashboard chain. The workload response asks for the summary, the summary asks for
     * the comparison, and the comparison asks for the milestone; each step adds a page to the
     * dashboard pager.
     */
    private fun getDashboardTask() {
        PrefsHelperB.token?.let {
            PrefsHelperB.cusId?.let { it1 ->
                val p = TaskWorkloadPayload(cus_id = it1.toInt(), filters = null, id = projectId!!.toInt(),
                    ids = null, limit = isLimit, token = it)
                presenter.getTaskWorkload(p)
            }
        }
    }

    /**
     * Requests the completion banners. Nothing is sent while the token, customer id or project id
     * is missing.
     */
    private fun getCompleteMessage() {
        PrefsHelperB.token?.let {
            PrefsHelperB.cusId?.let {it1 ->
                projectId?.let {it2 ->
                    val p = CompleteMessagePayload(token = it, cus_id = it1.toInt(), id = it2.toInt(),
                        timezone_id = AppInfo.getTimezoneIdOffset()["timezone_id"] ?: "")
                    presenter.completeMessage(p)
                }
            }
        }
    }

    /**
     * Requests the unread discussion count shown on the discussion button.
     */
    private fun getDiscussionCount() {
        PrefsHelperB.token?.let {
            projectId?.let {it1 ->
                val p = GetDiscussionCountPayload(token = it, id = it1.toInt())
                presenter.getDiscussionCount(p)
            }
        }
    }

    /**
     * Loads the project with the current filters and sort. In calendar view the due filter becomes
     * the whole shown month; otherwise each date pair is sent only when both of its ends exist.
     * The room id and the completion banners are requested as well, and status is passed through
     * unchanged to resolveGetProjectDetail. The load runs only when the activity title and the
     * intent's projectId are both present.
     */
    @SuppressLint("SimpleDateFormat")
    private fun getProjectDetail(status: String) {
        projectId = intent.getStringExtra("projectId")
        // title here is the activity's own title, not a filter value.
        if (title != "" && title != null && projectId != null) {
            if (isCalendarView) {
                // Example: month "02" of a leap year gives a range from day 01 to day 29 of that
                // month, both as yyyy-MM-dd.
                val inputDate = "$theMonth $theYear"
                val outputDateId = "yyyy-MM-dd"
                // A month that fails to parse leaves the previous due range in place, because the
                // exception is dropped.
                try {
                    val currDate = SimpleDateFormat("MM yyyy").parse(inputDate)
                    if (currDate != null) {
                        val sdf = SimpleDateFormat(outputDateId)
                        val cal = Calendar.getInstance()
                        cal.time = currDate
                        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH))
                        val firstDayOfMonth: String = sdf.format(cal.time)
                        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH))
                        val lastDayOfMonth: String = sdf.format(cal.time)
                        filterDateFrom = firstDayOfMonth
                        filterDateTo = lastDayOfMonth
                        filterDate = listOfNotNull(filterDateFrom, filterDateTo)
                    }
                } catch (e: Exception) {
                }
            } else {
                filterDate =
                    if (filterDateFrom != null && filterDateTo != null) listOfNotNull(
                        filterDateFrom,
                        filterDateTo
                    ) else null
                filterCreatedDate =
                    if (filterCreatedDateFrom != null && filterCreatedDateTo != null) listOfNotNull(
                        filterCreatedDateFrom,
                        filterCreatedDateTo
                    ) else null
                filterCompleteDate =
                    if (filterCompleteDateFrom != null && filterCompleteDateTo != null) listOfNotNull(
                        filterCompleteDateFrom,
                        filterCompleteDateTo
                    ) else null
            }
            // The collaborator and tag id lists are rebuilt from the picker selections before each
            // load. Tags without an id are left out.
            filterCollaborators.clear()
            for (i in collaborators.indices) {
                filterCollaborators.add(collaborators[i].account_id)
            }
            filterTags.clear()
            for (i in tags.indices) {
                if (tags[i].id != null) {
                    filterTags.add(tags[i].id!!)
                }
            }
            filterDetail = ProjectDetailFilter(
                title = filterTitle,
                assignee = filterAssignId,
                complete = filterStatus,
                priority = filterPriorityId,
                due_date = filterDate?.toMutableList(),
                created_at = filterCreatedDate?.toMutableList(),
                complete_date = filterCompleteDate?.toMutableList(),
                collaborators = filterCollaborators,
                tags = filterTags,
                timezone_id = AppInfo.getTimezoneIdOffset()["timezone_id"] ?: "",
                is_type = filterSummary,
                is_types = null
            )
            // The project request and the room id request are sent only when both the token and
            // the customer id are stored.
            val token = PrefsHelperB.token
            val cId = PrefsHelperB.cusId
            if (token != null && cId != null) {
                presenter.getProjectDetail(
                    GetProjectDetailPayload(
                        cus_id = cId.toInt(),
                        id = projectId!!.toInt(),
                        limit = isLimit,
                        filters = filterDetail,
                        order_by = orderBy,
                        sort_order = sortOrder,
                        token = token
                    ),
                    status
                )
                presenter.getRoomId(GetRoomIdPayload(id = projectId!!.toInt()))
            }
            // The banners are refreshed on every call, even when the project request above was
            // skipped.
            getCompleteMessage()
        } else {
            showToast(getString(R.string.something_wrong))
        }
    }

    /**
     * Fetches the tags offered in the tag picker, sending an empty tag text. Skipped without a
     * token or customer id.
     */
    private fun getSuggestionTag() {
        val token = PrefsHelperB.token
        val cId = PrefsHelperB.cusId
        if (token == null || cId == null) {
            return
        }
        presenter.getSuggestionTags(
            GetSuggestionTagsPayload(
                cus_id = cId.toInt(),
                filters = FilterTag(tag = ""),
                id = projectId!!.toInt(),
                token = token
            )
        )
    }

    /**
     * Requests the dashboard summary. It is called from resolveGetTaskWorkload, and its payload is
     * passed on to the comparison and milestone requests.
     */
    private fun getSummaryTask() {
        val token = PrefsHelperB.token
        val cId = PrefsHelperB.cusId
        if (token == null || cId == null) {
            return
        }
        presenter.getTaskSummary(
            TaskDashboardPayload(
                cus_id = cId.toInt(),
                filters = null,
                id = projectId!!.toInt(),
                token = token
            )
        )
    }

    /**
     * Converts dp to pixels using the screen density, truncating the result: 16 dp at density 2.75
     * gives 44.
     */
    private fun getToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    // 1-based month number to its name, e.g. 3 gives "March".
    private fun getMonth(month: Int): String = Months[month - 1]

    /**
     * Parses using the app language's locale. A null result throws through !!.
     */
    private fun String.toDate(format: String): Date =
        SimpleDateFormat(format, Locale(AppInfo.getLanguage(this@TaskBoardActivity))).parse(this)!!

    // A task that starts later needs a due date as well.
    private fun showAlertDialogLimit(context: Context) {
        showOK(context.getString(R.string.task_set_due_date), "error")
    }

    // The camera and the picker are opened once their permission is granted; otherwise it is
    // asked for, and the next tap opens them.
    private fun verifyCameraPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            dialogChangePhoto?.dismiss()
            onCameraOptionClick(this, window.decorView)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), TASK_COVER_IMAGE)
        }
    }

    /**
     * Opens the file picker when storage reading is already allowed; otherwise asks for that
     * permission under the cover request code.
     */
    private fun verifyStoragePermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            dialogChangePhoto?.dismiss()
            onFilePickOptionClick(this, window.decorView)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), TASK_COVER_IMAGE)
        }
    }

    /**
     * Configures board snapping and ties drags to the model. Item drags are mirrored in boards and
     * sent as a new order, column drags reorder boards and send new ranks, and focus changes move
     * the paging listener to the new column.
     */
    private fun initBoardView() {
        mBoardView = findViewById(R.id.board_view)
        mBoardView?.setSnapToColumnsWhenScrolling(true)
        mBoardView?.setSnapToColumnWhenDragging(true)
        mBoardView?.setSnapDragItemToTouch(true)
        mBoardView?.setSnapToColumnInLandscape(false)
        mBoardView?.setColumnSnapPosition(BoardView.ColumnSnapPosition.CENTER)
        mBoardView?.setBoardListener(object : BoardView.BoardListener {
            override fun onItemDragStarted(column: Int, row: Int) {

            }

            // boards must be updated before moveActivity runs, because the ranks are read from
            // boards[toColumn] in its new order.
            override fun onItemDragEnded(fromColumn: Int, fromRow: Int, toColumn: Int, toRow: Int) {
                changeArray(fromColumn, fromRow, toColumn, toRow)
                moveActivity(toRow, toColumn)
            }

            override fun onItemChangedColumn(oldColumn: Int, newColumn: Int) {
            }

            override fun onColumnDragChangedPosition(oldPosition: Int, newPosition: Int) {

            }

            override fun onColumnDragStarted(position: Int) {
                oldBoardPos = position
            }

            // A column dropped on the last position, where the pseudo-column sits, is not kept:
            // the board is rebuilt from boards and scrolled to the end. Any other drop moves the
            // board inside boards and sends all ranks. Example: dragging column 0 to position 2
            // makes the old second and third boards first and second.
            override fun onColumnDragEnded(position: Int) {
                newBoardPos = position
                if (mBoardView != null && position == mBoardView?.columnCount!! - 1) {
                    resetBoard()
                    mBoardView?.scrollToColumn(boards.size, true)
                } else {
                    if (oldBoardPos != newBoardPos) {
                        val board = boards[oldBoardPos]
                        boards.remove(board)
                        boards.add(newBoardPos, board)
                        moveColumn()
                    }
                }
            }

            override fun onItemChangedPosition(
                oldColumn: Int,
                oldRow: Int,
                newColumn: Int,
                newRow: Int
            ) {
            }

            // Each newly focused column gets the padding and the paging listener.
            override fun onFocusedColumnChanged(oldColumn: Int, newColumn: Int) {
                setRecyclerView(newColumn)
            }

        })
        mBoardView?.setBoardCallback(object : BoardView.BoardCallback {
            // Items may not be dropped on the pseudo-column. It is recognised by comparing its
            // header text with the same literal that addNewColumn sets.
            override fun canDropItemAtPosition(
                oldColumn: Int,
                oldRow: Int,
                newColumn: Int,
                newRow: Int
            ): Boolean {
                val text = mBoardView?.getHeaderView(newColumn)?.findViewById<TextView>(R.id.boardTitle)?.text
                val leBoolean = java.lang.String.valueOf(text) == "Add New Column.."
                return !leBoolean
            }

            override fun canDragItemAtPosition(column: Int, dragPosition: Int): Boolean {
                return true
            }
        })
    }

    /**
     * Wires the header buttons. Adding a task needs at least one real column; a column count of 1
     * means only the pseudo-column exists.
     */
    private fun initButtons() {
        findViewById<RelativeLayout>(R.id.addTaskOnBoard).setOnClickListener {
            if (mBoardView?.columnCount == 1) Toast.makeText(this, "At Least create 1 board", Toast.LENGTH_SHORT).show()
            else openAddTaskDialog("new")
        }
        findViewById<RelativeLayout>(R.id.imageTaskWrapper).setOnClickListener {
            openEditProject()
        }
        findViewById<TextView>(R.id.textProjectName).setOnClickListener {
            openEditProject()
        }

        findViewById<LinearLayout>(R.id.moreBoard).setOnClickListener {
            openMoreDialog()
        }

        findViewById<RelativeLayout>(R.id.filterBoard).setOnClickListener {
            openFilterProject()
        }

        // The discussion button shows only when chat is enabled, and it opens the chat room only
        // after resolveGetRoomId has stored a room id.
        if (PrefsHelperB.menuChat) {
            findViewById<RelativeLayout>(R.id.discussionBoard).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.discussionBoard).setOnClickListener {
                if (roomId != null) {
                    Intent(this, ChatRoomActivity::class.java).apply {
                        putExtra("chat_id", roomId)
                        putExtra("chat_type", "PROJECT")
                    }.also {
                        startActivity(it)
                    }
                }
            }
        }

        findViewById<LinearLayout>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<RelativeLayout>(R.id.refreshBoard).setOnClickListener {
            refreshBoard()
        }
        // Toggles the my-task filter, restores the page size for the current view, updates the
        // badge and reloads the project.
        findViewById<RelativeLayout>(R.id.filterMyTask).setOnClickListener {
            isMyTask = !isMyTask
            checkMyTask()
            isLimit = if (isCalendarView) 0 else 10
            checkIsFiltered()
            checkFilterSign()
            getProjectDetail("cleared")
        }
        findViewById<LinearLayout>(R.id.viewBoard).setOnClickListener {
            showTaskViewDialog()
        }
    }

    /**
     * Sets the calendar to today's month, wires its arrows and listeners, and binds the day list,
     * whose taps open the task detail screen.
     */
    @SuppressLint("SimpleDateFormat")
    private fun initCalendar() {
        val currDate = Date()
        val formatDate = SimpleDateFormat("yyyy")
        val calendar = Calendar.getInstance()
        calendar.time = currDate
        theYear = formatDate.format(calendar.time)
        val formatMonth = SimpleDateFormat("MM")
        theMonth = formatMonth.format(calendar.time)

        findViewById<CompactCalendarView>(R.id.compactcalendar_view).apply {
            shouldDrawIndicatorsBelowSelectedDays(true)
            setLocale(TimeZone.getDefault(), Locale(AppInfo.getLanguage(this@TaskBoardActivity)))
            setUseThreeLetterAbbreviation(true)
        }
        setMonthYear()
        setCalendarListener()

        findViewById<RecyclerView>(R.id.rv_events).apply {
            layoutManager = linearLayoutCalendar
            adapter = adapterCalendar
        }

        adapterCalendar.apply {
            setList(calendarListItems)

            setOnItemClickListener(object : TaskCalendarAdapter.OnItemClickListener {
                override fun onClickItemList(
                    view: View,
                    item: TaskItem,
                    position: Int,
                    column: Int,
                    adapter: TaskExpandableItemAdapter?
                ) {
                    showTaskDetailActivity(item, 0)
                }
            })
        }
    }

    /**
     * Puts one marker per task on its due day, coloured by priority: 1, 2 and 3 each have their
     * own colour, and any other value gets a neutral one. Existing markers are removed first, so a
     * reload does not duplicate them.
     */
    @SuppressLint("SimpleDateFormat")
    private fun initCalendarEvents() {
        val inputDate = "yyyy-MM-dd"
        val sdf = SimpleDateFormat(inputDate)
        findViewById<CompactCalendarView>(R.id.compactcalendar_view).apply {
            removeAllEvents()
            if (calendarListItems.isNotEmpty()) {
                calendarListItems.forEach { calendarPerDate ->
                    if (calendarPerDate.tasks.isNotEmpty()) {
                        calendarPerDate.tasks.forEach { task ->
                            val currDate: Date = sdf.parse(calendarPerDate.date)
                            val color = when (task.taskPriority) {
                                1 -> {
                                    Color.parseColor("#dc3545")
                                }
                                2 -> {
                                    Color.parseColor("#5cb85c")
                                }
                                3 -> {
                                    Color.parseColor("#25aae6")
                                }
                                else -> {
                                    Color.parseColor("#BDBDBD")
                                }
                            }
                            // Each marker carries the task as its data, at the start of the
                            // entry's yyyy-MM-dd day in local time.
                            val event = Event(color, currDate.time, task)
                            addEvent(event)
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds the dashboard pager to taskDasboardData and keeps the three indicator dots in step
     * with the selected page; pages beyond the third light no dot.
     */
    private fun initDashboard() {
        val projectInfoViewPager = findViewById<ViewPager2>(R.id.project_info_view_pager)
        projectInfoViewPager.clipToPadding = false
        projectInfoViewPager.clipChildren = false
        projectInfoViewPager.offscreenPageLimit = 1
        projectInfoViewPager.adapter = projectInfoAdapter
        projectInfoViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                val pagerOne = findViewById<View>(R.id.pager_one)
                val pagerTwo = findViewById<View>(R.id.pager_two)
                val pagerThree = findViewById<View>(R.id.pager_three)
                pagerOne.setBackgroundResource(R.drawable.cornerfull_grey6)
                pagerTwo.setBackgroundResource(R.drawable.cornerfull_grey6)
                pagerThree.setBackgroundResource(R.drawable.cornerfull_grey6)

                when(position){
                    0 -> pagerOne.setBackgroundResource(R.drawable.cornerfull_blue_10dp)
                    1 -> pagerTwo.setBackgroundResource(R.drawable.cornerfull_blue_10dp)
                    2 -> pagerThree.setBackgroundResource(R.drawable.cornerfull_blue_10dp)
                }
            }
        })

        projectInfoAdapter.setOnItemClickListener(object: TaskProjectInfoAdapter.OnItemClickListener{
            override fun onClickSeeAll(view: View, item: TaskProjectInfo, position: Int) {
                // See all opens the summary for the whole project (no account id) with the page's
                // overdue and untracked counts, or 0 when they are missing.
                openTaskSummary(null, sendProjectName, item.summary_item?.total_overdue ?: 0, item.summary_item?.total_untracked ?: 0)
            }
        })

        projectInfoAdapter.setList(taskDasboardData)
    }

    /**
     * Fills the header from the intent: the name and its first letter, the background colour (a
     * default when absent), the cover image, and the member JSON into membersTemp. The employee
     * list is then requested. A failure while parsing members is dropped, which leaves membersTemp
     * empty.
     */
    private fun initHeaderName(){
        val textProjectName = findViewById<TextView>(R.id.textProjectName)
        val noImageText = findViewById<TextView>(R.id.noImageText)

        sendProjectName = intent.getStringExtra("projectTitle") ?: ""

        if (title == "" || title == null) {
            // Without an activity title, the initial comes from the name already in the layout.
            noImageText.text = textProjectName.text.take(1).toString().toUpperCase()

        } else {
            textProjectName.text = sendProjectName
            noImageText.text = sendProjectName?.take(1)?.toUpperCase()
        }

        val dateTrial =  intent.getStringExtra("projectColor") ?: ""

        if (dateTrial != "") {
            findViewById<ImageView>(R.id.noImageTaskBg).setBackgroundColor(Color.parseColor(dateTrial))
        } else {
            findViewById<ImageView>(R.id.noImageTaskBg).setBackgroundColor(Color.parseColor("#F9A825"))
        }

        sendProjectCover = intent.getStringExtra("projectImage") ?: ""

        initImageHeader()

        try {
            membersTemp.clear()
            var memberStringFromIntent = intent.getStringExtra("projectMember")
            if (memberStringFromIntent != null) {
                val gson = Gson()
                val listType = object : TypeToken<ArrayList<TaskMember?>?>() {}.type
                var membersTempAtInit: ArrayList<TaskMember> = gson.fromJson(memberStringFromIntent, listType)
                membersTemp = membersTempAtInit
            }

            presenter.getListEmployee()
        }catch (e: Exception) {
        }

    }

    /**
     * Loads the cover into the header with centre crop and rounded corners. Either outcome hides
     * the loader, and a failed or missing image shows the letter placeholder instead. Skipping
     * Glide's memory cache makes a changed cover at the same URL load fresh.
     */
    private fun initImageHeader() {
        try {
            if (sendProjectCover.isNotEmpty()) {

                val thumbnail = Glide.with(this@TaskBoardActivity).load(sendProjectCover)
                    .apply(RequestOptions()
                        .dontAnimate()
                        .skipMemoryCache(true)
                        .transforms(CenterCrop(), RoundedCorners(16))
                        .priority(Priority.HIGH)
                    )
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            findViewById<AVLoadingIndicatorView>(R.id.loadImageTask).visibility = View.GONE
                            findViewById<CardView>(R.id.noImageTask).visibility = View.VISIBLE
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            findViewById<AVLoadingIndicatorView>(R.id.loadImageTask).visibility = View.GONE
                            findViewById<CardView>(R.id.noImageTask).visibility = View.GONE
                            return false
                        }

                    }).into(findViewById<ImageView>(R.id.imageTask))

            } else {
                findViewById<AVLoadingIndicatorView>(R.id.loadImageTask).visibility = View.GONE
                findViewById<CardView>(R.id.noImageTask).visibility = View.VISIBLE
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Binds the list view to the same boards list the board uses, with handlers that match the
     * board's: column edit for admins, the detail pager, the next page, the actions sheet, and
     * drag reordering of groups and of tasks within a group.
     */
    private fun initRVListView() {
        val listItemRv = findViewById<RecyclerView>(R.id.list_item_rv)
        listItemRv.layoutManager = LinearLayoutManager(applicationContext)
        listItemRv.adapter = adapterExpandTask
        adapterExpandTask.setList(boards)

        adapterExpandTask.setOnItemClickListener(object:
            TaskExpandableAdapter.OnItemClickListener {
            override fun onClickEdit(view: View, item: TaskBoard, position: Int) {
                if(PrefsHelperB.taskProjectRoleTemp == "ADMIN"){
                    openAddEditBoardDialog(item.boardName, item.boardTotal, null, "edit", position)

                } else {
                    showToast(getString(R.string.you_re_not_a_project_admin))

                }

            }

            override fun onClickItemList(
                view: View,
                item: TaskItem,
                position: Int,
                column: Int,
                adapter: TaskExpandableItemAdapter?,
            ) {
                tempListView = view
                tempAdapterList = adapter
                showTaskDetailDialog(item, column, position)


            }

            override fun onClickLoadList(
                view: View,
                item: TaskItem,
                position: Int,
                column: Int,
                adapter: TaskExpandableItemAdapter?,
            ) {

                tempListView = view
                tempAdapterList = adapter

                // Paging stays blocked until resolveGetActivities sets fetchScroll back.
                canScroll = false
                fetchScroll = false

                getActivities(column)

            }

            override fun onClickMoreList(
                view: View,
                item: TaskItem,
                position: Int,
                column: Int,
                adapter: TaskExpandableItemAdapter?,
            ) {

                openMoreTask(view, item, position, column)
            }


            // Groups are ranked from 1 upward in their new order: groups A, B, C send ranks 1, 2
            // and 3 with their board ids.
            override fun onDragEnd(view: View, items: List<TaskBoard>, position: Int) {
                var rank = 0
                val payload = ArrayList<DataColumn>()

                items.forEach {
                    rank++
                    payload.add(DataColumn(it.boardId, rank))
                }

                presenter.moveColumn(MoveColumnPayload(
                    PrefsHelperB.token!!,
                    Integer.parseInt(PrefsHelperB.cusId!!),
                    Integer.parseInt(projectId!!),
                    payload
                ))


            }

            // Handles a task moved within one group. Its old index in boards and its new index in
            // the adapter list are looked up; when both are found, boards is updated to match. The
            // whole group's order is then sent as ranks from 1 upward.
            override fun onDragEndList(
                item: TaskItem,
                items: List<TaskItem>,
                position: Int,
                column: Int,
            ) {
                val from = boards[column].boardItem.indexOf(item)
                val to = items.indexOf(item)

                if(to >= 0 && from >= 0){
                    changeArray(column, from, column, to)
                    changeItemAdapterUI(column, to)

                }

                var rank = 0
                val payload = ArrayList<DataActivityPayload>()
                items.forEach {
                    rank++
                    payload.add(DataActivityPayload(it.taskId, rank))
                }

                presenter.moveActivity(
                    MoveActivityPayload(
                        PrefsHelperB.token!!,
                        Integer.parseInt(PrefsHelperB.cusId!!),
                        boards[column].boardId,
                        item.taskId,
                        payload,
                        Integer.parseInt(projectId!!)
                    )
                )
            }

        })

        val callback = SimpleItemTouchHelperCallback(adapterExpandTask)
        mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper?.attachToRecyclerView(listItemRv)
    }

    /**
     * Listens to the newest child of task/<projectId> on the secondary Firebase app. Any earlier
     * listener is removed first, so repeated onResume calls keep a single listener.
     */
    private fun listenTaskFirebase(){
        if (::taskListener.isInitialized) taskQuery?.removeEventListener(taskListener)
        val firebaseDB = FirebaseApp.getInstance("secondary")

        val taskPath = FirebaseDatabase.getInstance(firebaseDB).getReference("task/$projectId")
        taskQuery = taskPath.orderByKey().limitToLast(1)

        taskListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The first snapshot is only stored. Later snapshots that differ from the stored
                // one are applied through refreshData. A missing snapshot is stored as an empty
                // map, so the next real one counts as a change.
                if(dataSnapshot.value != null){
                    val value = dataSnapshot.value as HashMap<String, *>

                    if (currSnapshots == null) {
                        currSnapshots = value
                    } else if (currSnapshots != null && currSnapshots != value) {
                        // a changed snapshot triggers a refresh from its first entry
                        currSnapshots = value
                        // With limitToLast(1) the map holds at most one child, and that child's
                        // object is the one applied.
                        val objSnap = JSONArray(currSnapshots?.values).getJSONObject(0)

                        // A malformed message is dropped, so one bad update does not stop the
                        // listener.
                        try {
                            refreshData(objSnap)
                        } catch (e: Exception) {
                        }
                    }

                } else {
                    currSnapshots = HashMap<String, Any>()
                }

            }

            override fun onCancelled(error: DatabaseError) {
                error.toException()
            }
        }
        taskQuery?.addValueEventListener(taskListener)

    }

    /**
     * Sends the order of the target column after a board drop. Ranks run from 1 upward over
     * boards[toColumn], and the moved task is the one now at toRow. Example: a column holding A,
     * the moved B and C sends ranks 1, 2 and 3 together with B's id.
     */
    private fun moveActivity(toRow: Int, toColumn: Int) {
        changeItemAdapterUI(toColumn, toRow)

        var rank = 0
        val payload = ArrayList<DataActivityPayload>()
        boards[toColumn].boardItem.forEach {
            rank++
            payload.add(DataActivityPayload(it.taskId, rank))
        }

        presenter.moveActivity(
            MoveActivityPayload(
                PrefsHelperB.token!!,
                Integer.parseInt(PrefsHelperB.cusId!!),
                boards[toColumn].boardId,
                boards[toColumn].boardItem[toRow].taskId,
                payload,
                Integer.parseInt(projectId!!)
            )
        )
    }

    /**
     * Sends every board with its 1-based position, for use after a column drag.
     */
    private fun moveColumn() {
        val dataColumn = arrayListOf<DataColumn>()
        for ((i, dataBoard) in boards.withIndex()) {
            val boardId = dataBoard.boardId
            val row = i + 1
            dataColumn.add(DataColumn(boardId, row))
        }
        val token = PrefsHelperB.getToken()!!
        val cusId = PrefsHelperB.getCusId()!!.toInt()
        val projectId = projectId!!.toInt()
        presenter.moveColumn(MoveColumnPayload(token, cusId, projectId, dataColumn))
    }

    /**
     * One dialog handles both adding and editing a column, chosen by tag. Editing renames the
     * header view v when one is given (the list view passes null), renames the board and sends the
     * edit. Adding sends the new name, and the reload comes from resolveAddColumn. Names are
     * trimmed, and an empty name is refused. The remove link stores position for the delayed
     * delete.
     */
    @SuppressLint("RestrictedApi", "InflateParams")
    private fun openAddEditBoardDialog(name: String?, total: Int?, v: View?, tag: String, position: Int) {
        val dialogBuilder = androidx.appcompat.app.AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_task_board_edit, null)
        val cancelButton = dialogView.findViewById(R.id.boardNo) as Button
        val okButton = dialogView.findViewById(R.id.boardYes) as Button
        val editText = dialogView.findViewById(R.id.boardEditText) as EditText
        val remove = dialogView.findViewById(R.id.boardRemove) as LinearLayout
        val title = dialogView.findViewById(R.id.boardDialogTitle) as TextView
        if (tag == "edit") {
            title.text = getString(R.string.edit_column)
            if (name != null) {
                editText.setText(name)
                editText.setSelection(name.length)
            }
            remove.visibility = View.VISIBLE

        } else {
            title.text = getString(R.string.add_column)
            remove.visibility = View.GONE
            okButton.text = getString(R.string.ok)
        }
        dialogBuilder.setView(dialogView, 30, 20, 30, 20)
        dialogEditBoard = dialogBuilder.create()
        dialogEditBoard?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogEditBoard?.setCancelable(false)
        dialogEditBoard?.show()

        okButton.setOnClickListener {
            val text = editText.text.toString().trim()
            if (text != "") {
                if (tag == "edit") {
                    v?.findViewById<TextView?>(R.id.boardTitle)?.text = text
                    v?.findViewById<TextView?>(R.id.boardTotal)?.text = "$total"
                    boards[position].boardName = text
                    val boardID = boards[position].boardId
                    val token = PrefsHelperB.getToken()!!
                    val cusId = PrefsHelperB.getCusId()!!.toInt()
                    val projectId = projectId!!.toInt()
                    presenter.editColumn(EditColumnPayload(token, cusId, projectId, text, boardID))

                } else {
                    val token = PrefsHelperB.getToken()!!
                    val cusId = PrefsHelperB.getCusId()!!.toInt()
                    val projectId = projectId!!.toInt()
                    presenter.addColumn(AddColumnPayload(token, cusId, projectId, text))
                }
                dialogEditBoard?.dismiss()
            } else {
                Toast.makeText(this, "Text can not be empty", Toast.LENGTH_SHORT).show()
            }
        }

        remove.setOnClickListener {
            deleteBoardPosition = position
            openDeleteDialog("board")
        }
        cancelButton.setOnClickListener {
            dialogEditBoard?.dismiss()
        }
    }

    /**
     * Add or duplicate dialog. Tag "new" clears the priority, assignee and description; any other
     * tag fills the fields from sendDuplicateItem. OK builds a local TaskItem and calls addItem.
     * The due date shown here goes only into that local item; the server receives dateStart and
     * dateEnd later, from resolveAddActivity.
     */
    @SuppressLint("RestrictedApi", "InflateParams")
    private fun openAddTaskDialog(tag: String) {
        val dialogBuilder = androidx.appcompat.app.AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_task_add, null)
        val cancelButton = dialogView.findViewById(R.id.taskNo) as Button
        val okButton = dialogView.findViewById(R.id.taskYes) as Button
        val editText = dialogView.findViewById(R.id.taskEditText) as InstantAutoComplete
        val wrapperTaskDate = dialogView.findViewById(R.id.wrapperTaskDueDate) as LinearLayout
        val tvDate = dialogView.findViewById(R.id.tvDueDate) as TextView

        val wrapperTaskAssign = dialogView.findViewById(R.id.wrapperTaskAssign) as LinearLayout

        val wrapperTaskPriority = dialogView.findViewById(R.id.wrapperTaskPriority) as LinearLayout

        dialogBuilder.setView(dialogView, 30, 20, 30, 20)
        dialogAddTask = dialogBuilder.create()
        dialogAddTask?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAddTask?.setCancelable(false)
        dialogAddTask?.show()

        if (tag == "new") {
            sendTaskPriority = 0
            sendTaskMember = 0
            sendTaskDesc = ""
        } else {
            setDuplicateItem(dialogView)
        }
        wrapperTaskDate.setOnClickListener {
            showRangeDateBottom(dialogView, tag)
        }
        wrapperTaskAssign.setOnClickListener {
            showMemberBottom(dialogView, false)
        }
        wrapperTaskPriority.setOnClickListener {
            showPriorityBottom(dialogView, false)
        }

        okButton.setOnClickListener {
            val text = editText.text.toString().trim()
            val tvDateValue = tvDate.text.toString()
            if (text != "") {
                var dueDateFormat = ""
                // The placeholder text means no date was chosen. parse reads only the leading
                // date, so a two-line range yields its start day.
                if (tvDateValue != getString(R.string.due_date)) {
                    dueDateFormat = ": ${tvDate.text}"
                    // Convert the displayed due date to a GMT timestamp
                    val res = SimpleDateFormat("dd MMM yyyy").parse(tvDate.text.toString())
                    val language = AppInfo.getLanguage(this@TaskBoardActivity)
                    dueDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale(language)).format(res)
                    dueDateFormat = AppInfo.getGMTTime(
                            "$dueDateFormat 00:00:00", "yyyy-MM-dd HH:mm:ss",
                            "yyyy-MM-dd HH:mm:ss"
                    )
                }

                // Positional fields: empty code, id 0, the typed title, status "N", and the
                // converted due text as both due and start. The chosen priority, description,
                // photo, name and assignee id follow.
                val taskItem = TaskItem("",0,text,"N",
                        "$dueDateFormat","$dueDateFormat", sendTaskPriority, sendTaskDesc, sendTaskMemberPhoto,
                        sendTaskMemberName,sendTaskMember,0,0,"""""",0,
                """""",0,0,arrayListOf(),null,0,0,0,false,true,"")
                sendAddItem = taskItem
                addItem()

                dialogAddTask?.dismiss()
            } else {
                Toast.makeText(this, "Text can not be empty", Toast.LENGTH_SHORT).show()
            }
        }
        // Cancel drops the chosen range so the next dialog starts empty.
        cancelButton.setOnClickListener {
            displayStartDate = null
            dateStart = null
            displayEndDate = null
            dateEnd = null
            dialogAddTask?.dismiss()
        }
    }

    /**
     * Confirmation shared by four deletes, chosen by tag. The project and column deletes run after
     * a short delay once this dialog is dismissed. The task delete takes its ids from
     * sendDuplicateItem and does nothing when that is null.
     */
    @SuppressLint("RestrictedApi")
    private fun openDeleteDialog(tag: String) {
        val dialogBuilder = androidx.appcompat.app.AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_delete, null)
        val cancelButton = dialogView.findViewById(R.id.btn_no) as Button
        val okButton = dialogView.findViewById(R.id.btn_yes) as Button
        dialogBuilder.setView(dialogView, 30, 20, 30, 20)
        dialogDelete = dialogBuilder.create()
        dialogDelete?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogDelete?.setCancelable(false)
        dialogDelete?.show()

        cancelButton.setOnClickListener {
            dialogDelete?.cancel()
        }

        okButton.setOnClickListener {
            dialogDelete?.dismiss()
            when (tag) {
                "project" -> {
                    // The short delays let the confirmation close before the request starts.
                    Handler().postDelayed({
                        val token = PrefsHelperB.getToken()!!
                        val cusId = PrefsHelperB.getCusId()!!.toInt()
                        val projectId = projectId!!.toInt()
                        presenter.deleteProject(DeleteProjectPayload(token, cusId, projectId))
                    }, 200)

                }
                "board" -> {
                    Handler().postDelayed({
                        // Looks up the column the edit dialog was opened for, then closes the
                        // edit dialog behind it.
                        val columnId = boards[deleteBoardPosition].boardId
                        val token = PrefsHelperB.getToken()!!
                        val cusId = PrefsHelperB.getCusId()!!.toInt()
                        val projectId = projectId!!.toInt()
                        presenter.deleteColumn(DeleteColumnPayload(token, cusId, projectId, columnId))
                        // The edit dialog that opened this confirmation is closed once the column
                        // delete has been sent.
                        dialogEditBoard?.dismiss()
                    }, 100)
                }
                "delete_activity" -> {

                    sendDuplicateItem?.let {
                        val token = PrefsHelperB.getToken()!!
                        val cusId = PrefsHelperB.getCusId()!!.toInt()
                        val projectId = it.projectId
                        val taskId = it.taskId
                        val boardId = it.columnId
                        presenter.deleteActivity(DeleteActivityPayload(token, cusId, projectId, taskId, boardId))
                    }

                }
                "delete_project_image" -> {
                    val token = PrefsHelperB.getToken()!!
                    val cusId = PrefsHelperB.getCusId()!!.toInt()
                    val projectId = projectId!!.toInt()
                    // Cover removal. On success, resolveDeleteImageProject resets the cover views.
                    presenter.deleteImageProject(DeleteImageProjectPayload(token, cusId, projectId))
                }
            }
        }
    }

    private fun openDiscussion() {
        val intent = Intent(this@TaskBoardActivity, TaskDiscussionActivity::class.java)
        intent.putExtra("projectId", projectId)
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    /**
     * Asks for confirmation, then sends a duplicate request for the item's task.
     * resolveDuplicateActivity changes nothing on screen.
     */
    @SuppressLint("RestrictedApi")
    private fun openDuplicateTask(item: TaskItem) {

        val dialogBuilder = AlertDialog.Builder(this)

        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_approve, null)

        val cancelButton = dialogView.findViewById<Button>(R.id.btn_no)
        val approveButton = dialogView.findViewById<Button>(R.id.btn_yes)
        val content = dialogView.findViewById<TextView>(R.id.tvMessage)

        content.text = getString(R.string.alert_duplicate)


        dialogBuilder.setView(dialogView, 30, 20, 30, 20)
        dialogDuplicate = dialogBuilder.create()
        dialogDuplicate?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialogDuplicate?.setCancelable(false)
        dialogDuplicate?.show()

        cancelButton.setOnClickListener {
            dialogDuplicate?.cancel()
        }

        approveButton.setOnClickListener{
            dialogDuplicate?.dismiss()

            val token = PrefsHelperB.token

            token?.let { tokenNonNull ->
                PrefsHelperB.cusId?.let { cusIdNonNull ->
                    val duplicatePayload = DuplicatePayload(
                        Integer.parseInt(cusIdNonNull),
                        item.taskId,
                        tokenNonNull,
                        projectId
                    )
                    presenter.duplicateActivity(duplicatePayload)
                }
            }

        }
    }

    /**
     * Full screen project dialog, filled from the fields of the last project load. Admins can edit
     * the name, description, privacy, cover and deadline, and Update calls saveEditedProject;
     * everyone else sees it read-only. The cover views are bound here, which setImageCover and
     * resolveDeleteImageProject rely on.
     */
    @SuppressLint("RestrictedApi", "InflateParams", "SetTextI18n")
    private fun openEditProject() {
        val dialogBuilder = AlertDialog.Builder(this, android.R.style.Theme_Light)
        val inflater = layoutInflater
        val v = inflater.inflate(R.layout.dialog_add_project, null)

        val headerTitle = v.findViewById<TextView>(R.id.tv_detail_title)
        val publicBtn = v.findViewById<LinearLayout>(R.id.public_wrapper)
        val privateBtn = v.findViewById<LinearLayout>(R.id.private_wrapper)
        val projectName = v.findViewById<EditText>(R.id.etProjectName)
        val projectDesc = v.findViewById<EditText>(R.id.etDescription)
        val projectOwnerWrapper = v.findViewById<LinearLayout>(R.id.ownerWrapper)
        val projectOwner = v.findViewById<TextView>(R.id.tvProjectOwner)
        val addProjectSubmit = v.findViewById<Button>(R.id.add_project_submit)
        val summaryCompleteTxt = v.findViewById<TextView>(R.id.ivComplete)
        val summaryIncompleteTxt = v.findViewById<TextView>(R.id.ivInComplete)
        val summaryOverdueTxt = v.findViewById<TextView>(R.id.ivOverdue)
        val summaryAllTxt = v.findViewById<TextView>(R.id.ivTotal)

        coverImageBtn = v.findViewById(R.id.cover_image_wrapper)
        coverImageFill = v.findViewById(R.id.cover_image_fill_wrapper)
        coverImage = v.findViewById(R.id.cover_image_fill)
        coverImageChange = v.findViewById(R.id.cover_image_change)
        coverImageRemove = v.findViewById(R.id.cover_image_remove)
        coverImageWrapper = v.findViewById(R.id.cover_image_wrapper_all)


        dialogBuilder.setView(v)
        dialogEditProject = dialogBuilder.create()
        dialogEditProject?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogEditProject?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        dialogEditProject?.show()

        // Applies the transparent status bar set-up to this dialog's window.
        setStatusBar(dialogEditProject)

        headerTitle.text = getString(R.string.project_detail)
        addProjectSubmit.text = getString(R.string.update)

        checkPrivacy(v)

        // set name
        sendProjectName = sendProjectName
        projectName.setText(sendProjectName)
        projectName.setSelection(sendProjectName.length)

        // cover image
        sendProjectCover = sendProjectCover
        setImageCover(sendProjectCover)

        // set project desc
        sendProjectDesc = sendProjectDesc

        // The stored description is HTML. Newlines become <br> before rendering, and the rendered
        // plain text replaces sendProjectDesc.
        val text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(
                sendProjectDesc.trim().replace("\n", "<br>"),
                Html.FROM_HTML_MODE_COMPACT or Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM
            ).trim()
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(sendProjectDesc.trim().replace("\n", "<br>")).trim()
        }

        projectDesc.setText(text)
        sendProjectDesc = text.toString()

        // set duedate
        sendProjectDueDate = sendProjectDueDate

        // The server's zero date counts as no deadline.
        if (sendProjectDueDate.isNotEmpty() && sendProjectDueDate != "0001-01-01T00:00:00Z") {

            val dateTime =
                DateUtils.parse(sendProjectDueDate, "yyyy-MM-dd", "dd MMMM yyyy")
            v.findViewById<EditText>(R.id.et_deadline).setText(dateTime, TextView.BufferType.EDITABLE)
            sendProjectDueDate = sendProjectDueDate
        } else {
            sendProjectDueDate = ""
        }

        projectOwner.text = projectOwnerName
        // Totals are shown only when the last load supplied them.
        summaryAll?.let { item -> summaryAllTxt.text = item.toString() }
        summaryComplete?.let { item -> summaryCompleteTxt.text = item.toString() }
        summaryIncomplete?.let { item -> summaryIncompleteTxt.text = item.toString() }
        summaryOverdue?.let { item -> summaryOverdueTxt.text = item.toString() }



        v.findViewById<TextView>(R.id.iv_deadline).visibility = View.VISIBLE
        v.findViewById<LinearLayout>(R.id.ll_deadline_wrapper).visibility = View.VISIBLE
        projectOwnerWrapper.visibility = View.VISIBLE

        coverImageWrapper.visibility = View.VISIBLE


        v.findViewById<LinearLayout>(R.id.iv_back).setOnClickListener {
            dialogEditProject?.dismiss()
        }

        v.findViewById<EditText>(R.id.et_deadline).setOnClickListener {
            val dialogView = layoutInflater.inflate(R.layout.dialog_date_leave, null)
            val dialog = BottomSheetDialog(dialogView.context)
            bottomDateDialog = dialog

            dialog.setContentView(dialogView)
            dialog.show()


            val lang = AppInfo.getLanguage(this)
            val initDateInfo = SimpleDateFormat("dd MMMM yyyy", Locale(lang))
            val initNormalDate = SimpleDateFormat("yyyy-MM-dd", Locale(lang))

            val date = v.findViewById<EditText>(R.id.et_deadline).text.toString()

            // preselect the calendar with the deadline already shown
            if (date.trim().isNotEmpty() && date.trim() != "0001-01-01T00:00:00Z") {
                val convertInitialDate = DateUtils.parse(date.trim(), "dd MMMM yyyy", "yyyy-MM-dd")

                var calendarSet: Calendar
                if (convertInitialDate != null) {
                    val explodeDate = convertInitialDate.split("-")
                    val yearExplode = Integer.parseInt(explodeDate[0])
                    val monthExplode = Integer.parseInt(explodeDate[1])
                    val dayExplode = Integer.parseInt(explodeDate[2])

                    calendarSet = Calendar.getInstance()
                    calendarSet.set(Calendar.YEAR, yearExplode)
                    calendarSet.set(Calendar.MONTH, monthExplode - 1)
                    calendarSet.set(Calendar.DAY_OF_MONTH, dayExplode)
                    val milliTime = calendarSet.timeInMillis

                    dialogView.findViewById<CalendarView>(R.id.calendarLeave).setDate(
                        milliTime,
                        true,
                        true
                    )
                }
            }

            // The pick is kept as yyyy-MM-dd with the month padded to two digits but the day not,
            // so month 3, day 5 gives ...-03-5. The field shows the date as dd MMMM yyyy.
            dialogView.findViewById<CalendarView>(R.id.calendarLeave).setOnDateChangeListener { view, year, monthOfYear, dayOfMonth ->

                val pickedDate =
                    year.toString() + "-" + (if (monthOfYear + 1 < 10) "0" + (monthOfYear + 1) else (monthOfYear + 1).toString()) + "-" + dayOfMonth

                sendProjectDueDate = pickedDate

                val dateFind =
                    initNormalDate.parse(pickedDate)

                if (dateFind != null) {
                    v.findViewById<EditText>(R.id.et_deadline).setText(
                        initDateInfo.format(dateFind),
                        TextView.BufferType.EDITABLE
                    )
                }

                bottomDateDialog.dismiss()

            }
        }

        // Editing is allowed only for admins of this project.
        val getProjectTemp = PrefsHelperB.taskProjectRoleTemp
        if(getProjectTemp == "ADMIN") {

            addProjectSubmit.visibility = View.VISIBLE
            projectName.isFocusable = true
            projectName.isFocusableInTouchMode = true
            projectDesc.isFocusable = true
            projectDesc.isFocusableInTouchMode = true

            coverImageChange.visibility = View.VISIBLE
            coverImageRemove.visibility = View.VISIBLE


            // Clearing taskPositionTemp routes the cropped image to the project cover.
            coverImageBtn.setOnClickListener {
                taskPositionTemp = null
                startDialogGalleryCamera()
            }

            coverImageChange.setOnClickListener {
                taskPositionTemp = null
                startDialogGalleryCamera()
            }

            coverImageRemove.setOnClickListener {
                openDeleteDialog("delete_project_image")
            }


            // Name and description are copied on every keystroke, so saveEditedProject sends
            // whatever was typed last.
            projectName.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val searchText = s.toString()
                    sendProjectName = searchText

                }
            })

            projectDesc.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val searchText = s.toString()
                    sendProjectDesc = searchText

                }
            })


            publicBtn.setOnClickListener {
                sendPrivacy = "PUBLIC"
                checkPrivacy(v)

            }

            privateBtn.setOnClickListener {
                sendPrivacy = "PRIVATE"
                checkPrivacy(v)
            }

            addProjectSubmit.setOnClickListener {
                saveEditedProject()
            }

        } else {
            addProjectSubmit.visibility = View.GONE
            projectName.isFocusable = false
            projectName.isFocusableInTouchMode = false
            projectDesc.isFocusable = false
            projectDesc.isFocusableInTouchMode = false
            // Non-admins also cannot open the deadline picker.
            v.findViewById<EditText>(R.id.et_deadline).isEnabled = false

            coverImageChange.visibility = View.GONE
            coverImageRemove.visibility = View.GONE
        }

    }

    /**
     * Refuses an empty name. Otherwise sends the project with the description wrapped in <p> and
     * newlines turned into <br>: two lines a and b become <p>a<br>b</p>. The header image is
     * redrawn at once; the header name follows when the edit_project message is confirmed.
     */
    private fun saveEditedProject() {
        if (sendProjectName == "") {
            Toast.makeText(this, "Please fill project name", Toast.LENGTH_SHORT).show()
        } else {
            // The description is sent as HTML, with line breaks turned into <br>
            val projectDesc = "<p>$sendProjectDesc</p>".replace("\n", "<br>")
            val payload = EditProjectPayload(
                PrefsHelperB.getCusId()!!.toInt(),
                projectDesc,
                sendPrivacy,
                sendProjectName,
                PrefsHelperB.getToken()!!,
                projectId!!.toInt(),
                projectImageName,
                sendProjectDueDate
            )
            presenter.editProject(payload)
            initImageHeader()
        }
    }

    /**
     * Lets the user pick a PNG or JPEG. From API 19 the types go in EXTRA_MIME_TYPES; before that
     * they are joined with | as "image/png|image/jpg|image/jpeg". The result arrives under
     * TASK_COVER_IMAGE.
     */
    private fun openFilePicker() {
        val mimeTypes = arrayOf("image/png", "image/jpg", "image/jpeg")
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        if (Build.VERSION.SDK_INT >= 19) {
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        } else {
            var mimeTypesStr = ""
            for (mimeType in mimeTypes) {
                mimeTypesStr += "$mimeType|"
            }
            intent.type = mimeTypesStr.substring(0, mimeTypesStr.length - 1)
        }
        startActivityForResult(intent, TASK_COVER_IMAGE)
    }

    /**
     * Full screen filter dialog. When a filter is active it reopens with the saved values, with
     * dates turned back from yyyy-MM-dd to dd MMM yyyy; otherwise every filter is reset first. The
     * quick switches and remove icons are then brought in line with the state.
     */
    @SuppressLint("InflateParams", "SimpleDateFormat")
    private fun openFilterProject() {
        val dialogBuilder = AlertDialog.Builder(this, android.R.style.Theme_Light)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_task_filter, null)
        dialogBuilder.setView(dialogView)

        dialogFilterProject = dialogBuilder.create()
        dialogFilterProject?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogFilterProject?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )
        dialogFilterProject?.show()
        setStatusBar(dialogFilterProject)

        if (isFiltered) {
            dialogView.etTitleFilter.setText(filterTitle)
            dialogView.etAssignFilter.setText(filterAssignName)
            dialogView.etPriorityFilter.setText(filterPriorityName)

            // The saved status and summary redraw their chips.
            filterStatus?.let { showStatusAble(it, dialogView) }

            val outFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(this)))
            val originalFormat = SimpleDateFormat("yyyy-MM-dd")

            // Saved dates are yyyy-MM-dd and are shown as dd MMM yyyy.
            if (filterDateFrom != null) {
                val dateFilterFrom = outFormat.format(originalFormat.parse(filterDateFrom))
                dialogView.etDueDateFilterFrom.setText(dateFilterFrom)
            } else {
                dialogView.etDueDateFilterFrom.setText(null)
            }

            if (filterDateTo != null) {
                val dateFilterTo = outFormat.format(originalFormat.parse(filterDateTo))
                dialogView.etDueDateFilterTo.setText(dateFilterTo)
            } else {
                dialogView.etDueDateFilterTo.setText(null)
            }

            if (filterCreatedDateFrom != null) {
                val dateFilterFrom = outFormat.format(originalFormat.parse(filterCreatedDateFrom))
                dialogView.etCreatedDateFilterFrom.setText(dateFilterFrom)
            } else {
                dialogView.etCreatedDateFilterFrom.setText(null)
            }

            if (filterCreatedDateTo != null) {
                val dateFilterTo = outFormat.format(originalFormat.parse(filterCreatedDateTo))
                dialogView.etCreatedDateFilterTo.setText(dateFilterTo)
            } else {
                dialogView.etCreatedDateFilterTo.setText(null)
            }

            if (filterCompleteDateFrom != null) {
                val dateFilterFrom = outFormat.format(originalFormat.parse(filterCompleteDateFrom))
                dialogView.etCompleteDateFilterFrom.setText(dateFilterFrom)
            } else {
                dialogView.etCompleteDateFilterFrom.setText(null)
            }

            if (filterCompleteDateTo != null) {
                val dateFilterTo = outFormat.format(originalFormat.parse(filterCompleteDateTo))
                dialogView.etCompleteDateFilterTo.setText(dateFilterTo)
            } else {
                dialogView.etCompleteDateFilterTo.setText(null)
            }

            // Names are joined by stripping the list brackets, so [A, B] becomes A, B.
            if (!collaborators.isEmpty()) {
                val collaboratorList: ArrayList<String?> = ArrayList()
                for (collaborator in collaborators) {
                    collaboratorList.add(collaborator.u_name)
                }

                dialogView.etCollaboratorFilter.setText(
                    collaboratorList.toString().replace("[", "").replace("]", "")
                )
            }

            if (!tags.isEmpty()) {
                val tagList: ArrayList<String?> = ArrayList()
                for (tag in tags) {
                    tagList.add(tag.tag)
                }

                dialogView.etTagFilter.setText(
                    tagList.toString().replace("[", "").replace("]", "")
                )
            }
            filterSummary?.let { showSummaryAble(it, dialogView) }

            checkSorting(dialogView)

        } else {
            // resetFilter also switches off my-task and clears the collaborators.
            resetFilter()
        }

        // notFirst is false here, so switches that are off do not wipe the dates just restored.
        checkDueSoon(dialogView, false)
        checkCreatedToday(dialogView, false)
        checkCompleteToday(dialogView, false)
        checkFilterRemove(dialogView)

        // An emptied title field sets the filter back to null rather than an empty string.
        dialogView.etTitleFilter.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {}
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                filterTitle = if (s.toString() == "") {
                    null
                } else {
                    s.toString()
                }
                checkFilterRemove(dialogView)
            }

        })

        dialogView.etAssignFilter.setOnClickListener { showMemberBottom(dialogView, true) }

        // The due date fields are disabled in calendar view, where the shown month is the due
        // range. A quick switch that is on blocks its hand-picked fields with a toast.
        if (!isCalendarView) {
            dialogView.etDueDateFilterFrom.isEnabled = true
            dialogView.etDueDateFilterTo.isEnabled = true

            dialogView.etDueDateFilterFrom.setOnClickListener {
                if (isDueSoon) {
                    showToast("Please uncheck due soon filter.")
                } else {
                    showDateBottom(dialogView, "from", true)
                }
            }

            dialogView.etDueDateFilterTo.setOnClickListener {
                if (isDueSoon) {
                    showToast("Please uncheck due soon filter.")
                } else {
                    showDateBottom(dialogView, "to", true)
                }
            }

            dialogView.etCreatedDateFilterFrom.setOnClickListener {
                if (isCreatedToday) {
                    showToast("Please uncheck today filter.")
                } else {
                    showDateBottom(dialogView, "created_from", true)
                }
            }

            dialogView.etCreatedDateFilterTo.setOnClickListener {
                if (isCreatedToday) {
                    showToast("Please uncheck today filter.")
                } else {
                    showDateBottom(dialogView, "created_to", true)
                }
            }

            dialogView.etCompleteDateFilterFrom.setOnClickListener {
                showDateBottom(dialogView, "complete_from", true)
            }

            dialogView.etCompleteDateFilterTo.setOnClickListener {
                showDateBottom(dialogView, "complete_to", true)
            }
        } else {
            dialogView.etDueDateFilterFrom.isEnabled = false
            dialogView.etDueDateFilterTo.isEnabled = false
        }

        dialogView.etPriorityFilter.setOnClickListener { showPriorityBottom(dialogView, true) }

        // The other controls run the on...Click handlers below: the status
        // and summary chips in the values the board sends ("Y"/"N", "OVERDUE"/"UNTRACKED"), the
        // remove icons, sorting into orderBy / sortOrder, the quick filters (today to a week
        // ahead for due soon, as checkDueSoon shows on reopening), and cancel / reset / apply,
        // reset and apply reloading the board. In calendar view the date controls stay idle.
        val handlers: MutableList<Pair<Int, (TaskBoardActivity, View, View) -> Unit>> = mutableListOf(
            R.id.etStsComplete to this::onStatusCompleteClick,
            R.id.etStsIncomplete to this::onStatusIncompleteClick,
            R.id.etCollaboratorFilter to this::onCollaboratorFilterClick,
            R.id.etTagFilter to this::onTagFilterClick,
            R.id.etSummaryOverdue to this::onSummaryOverdueClick,
            R.id.etSummaryUnscheduled to this::onSummaryUnscheduledClick,
            R.id.etTitleFilterRemove to this::onTitleFilterRemoveClick,
            R.id.etAssignFilterRemove to this::onAssignFilterRemoveClick,
            R.id.etPriorityFilterRemove to this::onPriorityFilterRemoveClick,
            R.id.etStsFilterRemove to this::onStatusFilterRemoveClick,
            R.id.etCollaboratorFilterRemove to this::onCollaboratorFilterRemoveClick,
            R.id.etTagFilterRemove to this::onTagFilterRemoveClick,
            R.id.etSummaryFilterRemove to this::onSummaryFilterRemoveClick,
            R.id.ivTitleSort to this::onTitleSortClick,
            R.id.ivAssignSort to this::onAssignSortClick,
            R.id.ivDueDateSort to this::onDueDateSortClick,
            R.id.ivCreatedDateSort to this::onCreatedDateSortClick,
            R.id.ivCompleteDateSort to this::onCompleteDateSortClick,
            R.id.ivPrioritySort to this::onPrioritySortClick,
            R.id.ivStatusSort to this::onStatusSortClick,
            R.id.ivCollaboratorSort to this::onCollaboratorSortClick,
            R.id.filterReset to this::onFilterResetClick
        )
        // The date pickers, date remove icons and quick switches are wired only outside calendar
        // view.
        if (!isCalendarView) {
            handlers += listOf(
                R.id.etDueDateFilterFromRemove to this::onDueDateFromRemoveClick,
                R.id.etDueDateFilterToRemove to this::onDueDateToRemoveClick,
                R.id.etCreatedDateFilterFromRemove to this::onCreatedDateFromRemoveClick,
                R.id.etCreatedDateFilterToRemove to this::onCreatedDateToRemoveClick,
                R.id.etCompleteDateFilterFromRemove to this::onCompleteDateFromRemoveClick,
                R.id.etCompleteDateFilterToRemove to this::onCompleteDateToRemoveClick,
                R.id.ivDueSoonBtn to this::onDueSoonClick,
                R.id.ivCreatedTodayBtn to this::onCreatedTodayClick,
                R.id.ivCompleteTodayBtn to this::onCompleteTodayClick
            )
        }
        // Each handler receives the activity, the dialog view and the clicked view.
        handlers.forEach { (id, handler) ->
            dialogView.findViewById<View>(id).setOnClickListener { handler(this, dialogView, it) }
        }
        // Cancel closes without reloading. Changes already made in the dialog stay in the
        // activity's fields, since the handlers write them directly.
        dialogView.findViewById<LinearLayout>(R.id.filterNo).setOnClickListener { onFilterCancelClick(this, it) }

        // The date fields show the picked dates as text; the filters are sent as yyyy-MM-dd.
        dialogView.filterYes.setOnClickListener {
            // Outside calendar view the date filters are taken from the field text, so a blank or
            // unreadable field clears that end.
            if (!isCalendarView) {
                filterDateFrom = filterDateOf(dialogView.etDueDateFilterFrom.text.toString())
                filterDateTo = filterDateOf(dialogView.etDueDateFilterTo.text.toString())
                filterCreatedDateFrom = filterDateOf(dialogView.etCreatedDateFilterFrom.text.toString())
                filterCreatedDateTo = filterDateOf(dialogView.etCreatedDateFilterTo.text.toString())
                filterCompleteDateFrom = filterDateOf(dialogView.etCompleteDateFilterFrom.text.toString())
                filterCompleteDateTo = filterDateOf(dialogView.etCompleteDateFilterTo.text.toString())
            }
            onFilterApplyClick(this, it)
        }
    }

    // A filter date field's text (the picker's "d MMMM yyyy", the quick filters' "dd MMM yyyy")
    // as yyyy-MM-dd; null when empty or unreadable.
    private fun filterDateOf(text: String): String? {
        // Tries each pattern, first in the app language and then in English, with strict parsing;
        // the first one that parses wins. Example: the text "5 March" followed by a year becomes
        // that year followed by -03-05.
        if (text.isBlank()) return null
        for (pattern in listOf("yyyy-MM-dd", "d MMMM yyyy", "d MMM yyyy", "d MM yyyy")) {
            for (locale in listOf(Locale(AppInfo.getLanguage(this)), Locale.ENGLISH)) {
                try {
                    val date = SimpleDateFormat(pattern, locale).apply { isLenient = false }.parse(text.trim())
                    if (date != null) return SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date)
                } catch (e: java.text.ParseException) {
                }
            }
        }
        return null
    }

    private fun onCompleteDateFromClick(activity: TaskBoardActivity, view: View, clicked: View) {
        if (activity.isCreatedToday) {
            activity.showToast("Please uncheck today filter.")
        } else {
            activity.showDateBottom(view, "complete_from", true)
        }

    }

    private fun onCompleteDateToClick(activity: TaskBoardActivity, view: View, clicked: View) {
        if (activity.isCreatedToday) {
            activity.showToast("Please uncheck today filter.")
        } else {
            activity.showDateBottom(view, "complete_to", true)
        }

    }

    private fun onPriorityFilterClick(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.showPriorityBottom(view, true)
    }

    /**
     * Choosing complete clears the overdue/untracked chip, since those chips always set the status
     * to "N".
     */
    private fun onStatusCompleteClick(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.showStatusAble("Y", view)
        activity.resetSummaryAble(view)
    }

    private fun onStatusIncompleteClick(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.showStatusAble("N", view)
    }

    private fun onCollaboratorFilterClick(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.showCollaboratorBottom(view)
    }

    private fun onTagFilterClick(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.showTagBottom(view)
    }

    /**
     * Overdue and untracked both force the incomplete status.
     */
    private fun onSummaryOverdueClick(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.showSummaryAble("OVERDUE", view)
        activity.showStatusAble("N", view)
    }

    private fun onSummaryUnscheduledClick(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.showSummaryAble("UNTRACKED", view)
        activity.showStatusAble("N", view)
    }

    /**
     * Each remove handler clears its state and its field, then refreshes the remove icons.
     */
    private fun onTitleFilterRemoveClick(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.filterTitle = null
        view.findViewById<EditText>(R.id.etTitleFilter).setText(null)
        activity.checkFilterRemove(view)
    }

    /**
     * Clearing the assignee also switches off the my-task button but leaves the collaborator
     * entries in place.
     */
    private fun onAssignFilterRemoveClick(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.isMyTask = false
        activity.filterAssignName = null
        activity.filterAssignId = null
        activity.findViewById<RelativeLayout>(R.id.filterMyTask).setBackgroundResource(R.drawable.cornerfull_grey3)
        view.findViewById<EditText>(R.id.etAssignFilter).setText(null)
        activity.checkFilterRemove(view)
    }

    /**
     * Either due date icon clears both ends and turns the due-soon switch off.
     */
    private fun onDueDateFromRemoveClick(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.filterDateFrom = null
        activity.filterDateTo = null
        view.findViewById<EditText>(R.id.etDueDateFilterFrom).setText(null)
        view.findViewById<EditText>(R.id.etDueDateFilterTo).setText(null)
        if (activity.isDueSoon) {
            activity.isDueSoon = activity.isDueSoon.not()
        }

        activity.checkDueSoon(view, true)
        activity.checkFilterRemove(view)
    }

    private fun onDueDateToRemoveClick(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.filterDateFrom = null
        activity.filterDateTo = null
        view.findViewById<EditText>(R.id.etDueDateFilterFrom).setText(null)
        view.findViewById<EditText>(R.id.etDueDateFilterTo).setText(null)
        if (activity.isDueSoon) {
            activity.isDueSoon = activity.isDueSoon.not()
        }

        activity.checkDueSoon(view, true)
        activity.checkFilterRemove(view)
    }

    /**
     * Same as the due date pair, for the created dates and the created-today switch.
     */
    private fun onCreatedDateFromRemoveClick(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.filterCreatedDateFrom = null
        activity.filterCreatedDateTo = null
        view.findViewById<EditText>(R.id.etCreatedDateFilterFrom).setText(null)
        view.findViewById<EditText>(R.id.etCreatedDateFilterTo).setText(null)
        if (activity.isCreatedToday) {
            activity.isCreatedToday = activity.isCreatedToday.not()
        }

        activity.checkCreatedToday(view, true)
        activity.checkFilterRemove(view)
    }

    private fun onCreatedDateToRemoveClick(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.filterCreatedDateFrom = null
        activity.filterCreatedDateTo = null
        view.findViewById<EditText>(R.id.etCreatedDateFilterFrom).setText(null)
        view.findViewById<EditText>(R.id.etCreatedDateFilterTo).setText(null)
        if (activity.isCreatedToday) {
            activity.isCreatedToday = activity.isCreatedToday.not()
        }

        activity.checkCreatedToday(view, true)
        activity.checkFilterRemove(view)
    }

    /**
     * Same as the due date pair, for the completion dates and the completed-today switch.
     */
    private fun onCompleteDateFromRemoveClick(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.filterCompleteDateFrom = null
        activity.filterCompleteDateTo = null
        view.findViewById<EditText>(R.id.etCompleteDateFilterFrom).setText(null)
        view.findViewById<EditText>(R.id.etCompleteDateFilterTo).setText(null)
        if (activity.isCompletedToday) {
            activity.isCompletedToday = activity.isCompletedToday.not()
        }

        activity.checkCompleteToday(view, true)
        activity.checkFilterRemove(view)
    }

    private fun onCompleteDateToRemoveClick(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.filterCompleteDateFrom = null
        activity.filterCompleteDateTo = null
        view.findViewById<EditText>(R.id.etCompleteDateFilterFrom).setText(null)
        view.findViewById<EditText>(R.id.etCompleteDateFilterTo).setText(null)
        if (activity.isCompletedToday) {
            activity.isCompletedToday = activity.isCompletedToday.not()
        }

        activity.checkCompleteToday(view, true)
        activity.checkFilterRemove(view)
    }

    private fun onPriorityFilterRemoveClick(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.filterPriorityName = null
        activity.filterPriorityId = null
        view.findViewById<EditText>(R.id.etPriorityFilter).setText("")
        activity.checkFilterRemove(view)
    }

    /**
     * Clearing the status also clears the summary chip, which sets a status of its own.
     */
    private fun onStatusFilterRemoveClick(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.resetStatusAble(view)
        activity.resetSummaryAble(view)
    }

    private fun onCollaboratorFilterRemoveClick(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.collaborators.clear()
        activity.filterCollaborators.clear()
        view.findViewById<EditText>(R.id.etCollaboratorFilter).setText("")
        activity.checkFilterRemove(view)
    }

    private fun onTagFilterRemoveClick(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.tags.clear()
        activity.filterTags.clear()
        view.findViewById<EditText>(R.id.etTagFilter).setText("")
        activity.checkFilterRemove(view)
    }

    private fun onSummaryFilterRemoveClick(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.resetSummaryAble(view)
    }

    /**
     * Each sort arrow passes its field name to setSorting, which cycles that field through asc,
     * desc and off.
     */
    private fun onTitleSortClick(activity: TaskBoardActivity, view: View, clicked: View) {
        val sortIcon: ImageView = view.findViewById<ImageView>(R.id.ivTitleSort)
        activity.setSorting("title", sortIcon, view)
    }

    private fun onAssignSortClick(activity: TaskBoardActivity, view: View, clicked: View) {
        val sortIcon: ImageView = view.findViewById<ImageView>(R.id.ivAssignSort)
        activity.setSorting("assignee", sortIcon, view)
    }

    private fun onDueDateSortClick(activity: TaskBoardActivity, view: View, clicked: View) {
        val sortIcon: ImageView = view.findViewById<ImageView>(R.id.ivDueDateSort)
        activity.setSorting("due_date", sortIcon, view)
    }

    private fun onCreatedDateSortClick(activity: TaskBoardActivity, view: View, clicked: View) {
        val sortIcon: ImageView = view.findViewById<ImageView>(R.id.ivCreatedDateSort)
        activity.setSorting("created_date", sortIcon, view)
    }

    private fun onCompleteDateSortClick(activity: TaskBoardActivity, view: View, clicked: View) {
        val sortIcon: ImageView = view.findViewById<ImageView>(R.id.ivCompleteDateSort)
        activity.setSorting("complete_date", sortIcon, view)
    }

    private fun onPrioritySortClick(activity: TaskBoardActivity, view: View, clicked: View) {
        val sortIcon: ImageView = view.findViewById<ImageView>(R.id.ivPrioritySort)
        activity.setSorting("priority", sortIcon, view)
    }

    private fun onStatusSortClick(activity: TaskBoardActivity, view: View, clicked: View) {
        val sortIcon: ImageView = view.findViewById<ImageView>(R.id.ivStatusSort)
        activity.setSorting("complete", sortIcon, view)
    }

    private fun onCollaboratorSortClick(activity: TaskBoardActivity, view: View, clicked: View) {
        val sortIcon: ImageView = view.findViewById<ImageView>(R.id.ivCollaboratorSort)
        activity.setSorting("collaborator", sortIcon, view)
    }

    /**
     * Quick switches flip and reapply; the matching check method fills or clears their dates.
     */
    private fun onDueSoonClick(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.isDueSoon = activity.isDueSoon.not()
        activity.checkDueSoon(view, true)
        activity.checkFilterRemove(view)
    }

    private fun onCreatedTodayClick(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.isCreatedToday = activity.isCreatedToday.not()
        activity.checkCreatedToday(view, true)
        activity.checkFilterRemove(view)
    }

    private fun onCompleteTodayClick(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.isCompletedToday = activity.isCompletedToday.not()
        activity.checkCompleteToday(view, true)
        activity.checkFilterRemove(view)
    }

    private fun onFilterCancelClick(activity: TaskBoardActivity, clicked: View) {
        activity.dialogFilterProject?.cancel()
    }

    /**
     * Reset clears every filter, hides the badge, closes the dialog and reloads without filters.
     */
    private fun onFilterResetClick(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.isFiltered = false
        activity.isLimit = if (activity.isCalendarView) 0 else 10
        activity.resetFilter()
        activity.checkFilterRemove(view)
        activity.checkFilterSign()
        activity.dialogFilterProject?.dismiss()
        activity.getProjectDetail("cleared")
    }

    // Applies the filter; a due date range is only accepted when its end is not before its start.
    private fun onFilterApplyClick(activity: TaskBoardActivity, clicked: View) {
        // Example: a due range from day 10 to day 5 of one month is refused and the dialog stays
        // open. The page size is reset only on the path without a full due range.
        if (activity.filterDateFrom != null && activity.filterDateTo != null) {
            val fromFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(activity)))
            val startDate: Date = fromFormat.parse(activity.filterDateFrom)
            val toFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(activity)))
            val endDate: Date = toFormat.parse(activity.filterDateTo)
            // compareTo below zero means the end falls before the start; equal days are accepted.
            if (endDate.compareTo(startDate) < 0) {
                activity.showToast("End Date can not larger Start Date")
            } else {
                activity.checkIsFiltered()
                activity.checkFilterSign()
                activity.dialogFilterProject?.dismiss()
                activity.getProjectDetail("cleared")
            }
        } else {
            if (activity.isCalendarView) {
                activity.isLimit = 0
            } else {
                activity.isLimit = 10
            }

            activity.checkIsFiltered()
            activity.checkFilterSign()
            activity.dialogFilterProject?.dismiss()
            activity.getProjectDetail("cleared")
        }
    }

    /**
     * Project actions sheet: delete (admins only), edit and add member. Each action waits briefly
     * after dismissing the sheet before opening its dialog or screen.
     */
    @SuppressLint("InflateParams")
    private fun openMoreDialog() {
        val mLayoutInflater = layoutInflater
        val sheetView: View = mLayoutInflater.inflate(R.layout.dialog_board_more, null)
        bottomSheetDialog = BottomSheetDialog(sheetView.context)
        bottomSheetDialog.setContentView(sheetView)
        bottomSheetDialog.show()

        val activity = this
        if(PrefsHelperB.getTaskProjectRoleTemp() == "ADMIN"){
            sheetView.findViewById<RelativeLayout>(R.id.btnDelete).visibility = View.VISIBLE
            sheetView.findViewById<RelativeLayout>(R.id.btnDelete).setOnClickListener {
                bottomSheetDialog.dismiss()

                Handler().postDelayed( {
                    openDeleteDialog("project")
                } , 100)
            }
        }else{
            sheetView.findViewById<RelativeLayout>(R.id.btnDelete).visibility = View.GONE
            // Deleting a project is reserved for admins; the hidden button does nothing
            sheetView.findViewById<RelativeLayout>(R.id.btnDelete).setOnClickListener { }
        }

        sheetView.findViewById<RelativeLayout>(R.id.btnEdit).setOnClickListener {
            bottomSheetDialog.dismiss()

            Handler().postDelayed( {
                openEditProject()
            } , 100)
        }

        sheetView.findViewById<RelativeLayout>(R.id.btnAddMember).setOnClickListener {
            bottomSheetDialog.dismiss()

            Handler().postDelayed( {
                // The member screen receives the members sorted by name and the candidate list,
                // both as JSON. Its result comes back under TASK_MEMBER.
                val addIntent = Intent(activity, TaskMemberActivity::class.java)
                addIntent.putExtra("projectId", projectId)
                addIntent.putExtra("projectCusId", projectCusId)
                addIntent.putExtra("projectMember", Gson().toJson(members.sortedBy { it.memberName }))
                addIntent.putExtra("projectMemberTemp", Gson().toJson(membersTemp))
                startActivityForResult(addIntent, TASK_MEMBER)
                overridePendingTransition(0, 0)
            } , 150)
        }
    }

    /**
     * Task actions sheet, showing a card for the item. Marking flips the status locally, redraws
     * the board column and the list group when a column is known, and sends the new status.
     * Duplicate and delete go through sendDuplicateItem.
     */
    private fun openMoreTask(view: View?, item: TaskItem, position: Int, focusedCol: Int?) {
        val mLayoutInflater = layoutInflater
        val sheetView: View = mLayoutInflater.inflate(R.layout.dialog_task_item_more, null)
        setItemTaskMore(sheetView, item)
        bottomSheetDialog = BottomSheetDialog(sheetView.context)
        bottomSheetDialog.setContentView(sheetView)
        bottomSheetDialog.show()

        sheetView.findViewById<RelativeLayout>(R.id.btnMark).setOnClickListener {

            val status = item.taskStatus
            // The status flips between "Y" and "N" before the request is sent, so the card changes
            // at once.
            item.taskStatus = if (status == "Y") {
                "N"
            } else {
                "Y"
            }

            if(focusedCol != null) {
                mBoardView?.getAdapter(focusedCol)?.notifyItemChanged(position)
                adapterExpandTask.updateListItem(focusedCol.toInt())
            }
            setCompleteActivity(item)
            bottomSheetDialog.dismiss()
        }
        sheetView.findViewById<RelativeLayout>(R.id.btnDuplicate).setOnClickListener {
            sendDuplicateItem = item
            openDuplicateTask(item)
            bottomSheetDialog.dismiss()
        }

        sheetView.findViewById<RelativeLayout>(R.id.btnDelete).setOnClickListener {
            sendDuplicateItem = item
            openDeleteDialog("delete_activity")
            bottomSheetDialog.dismiss()
        }
    }

    /**
     * Opens the task summary screen; an accountId of 0 means the whole project.
     */
    private fun openTaskSummary(accountId: Int?, title: String, overdue: Int, unscheduled: Int) {
        val summaryIntent = Intent(this, TaskSummaryActivity::class.java)
        summaryIntent.putExtra("accountId", accountId?:0)
        summaryIntent.putExtra("projectId", projectId?.toInt()?: 0)
        summaryIntent.putExtra("isDashboard", true)
        summaryIntent.putExtra("theTitle", title)
        summaryIntent.putExtra("overdue", overdue)
        summaryIntent.putExtra("unscheduled", unscheduled)
        startActivity(summaryIntent)
    }

    /**
     * Shows the progress dialog and reloads the project; resolveGetProjectDetail hides the dialog
     * again.
     */
    private fun refreshBoard() {
        showProgress()
        getProjectDetail("cleared")
    }

    // Applies a realtime change message (new, changed, moved or deleted task)
    // to the board data, the column headers and the board views.
    private fun refreshData(objSnap: JSONObject) {
        // The message type selects the handler; any other type is ignored.
        when (objSnap.getString("type")) {
            "NEW" -> {
                // Each type is read with Gson into its own model, using an explicit TypeToken.
                val model = Gson().fromJson<DataFirebaseNew>(objSnap.toString(), object : TypeToken<DataFirebaseNew>() {}.type)

                // Only top-level tasks (parent_id 0) are added. The card starts with just the id,
                // code and creation time, and the rest follows in later change messages. It goes
                // first in both the board list and the adapter list.
                if (model.parent_id == 0) {
                    val list = boards.find { it.boardId.toString() == model.column_id.toString() }

                    if (list != null) {
                        val pos = boards.indexOf(list)

                        if (pos != -1) {
                            val item = TaskItem(
                                model.code ?: "",
                                model.id,
                                "",
                                "N",
                                "",
                                "",
                                0,
                                "",
                                "",
                                "",
                                0,
                                projectCusId!!,
                                projectId!!.toInt(),
                                "",
                                list.boardId,
                                list.boardName,
                                0,
                                0,
                                members.sortedWith(TaskBoardActivityNewTaskMemberComparator<TaskMember>()),
                                null,
                                0,
                                0,
                                0,
                                isLoadItem = false,
                                needHandle = true,
                                taskCreatedAt = model.created_at ?: ""
                            )

                            boards[pos].boardItem.add(0, item)
                            boards[pos].boardTotal++

                            mBoardView?.getHeaderView(pos)?.findViewById<TextView>(R.id.boardTitle)?.text = boards[pos].boardName
                            mBoardView?.getHeaderView(pos)?.findViewById<TextView>(R.id.boardTotal)?.text = boards[pos].boardTotal.toString()
                            mBoardView?.getAdapter(pos)?.getItemList()?.add(0, item)
                            mBoardView?.getAdapter(pos)?.notifyDataSetChanged()
                            mBoardView?.getRecyclerView(pos)?.scrollToPosition(0)

                            adapterExpandTask.addListItem(0)
                        }
                    }
                }
            }
            "CHANGE_DATA" -> {
                val model = Gson().fromJson<DataFirebaseChange>(objSnap.toString(), object : TypeToken<DataFirebaseChange>() {}.type)
                val list = boards.find { it.boardId.toString() == model.column_id.toString() }

                if (list != null) {
                    val pos = boards.indexOf(list)

                    if (pos != -1) {
                        // A subtask change (parent_id above 0) updates its parent's card instead
                        // of the subtask itself.
                        val item = if (model.parent_id > 0) {
                            list.boardItem.find { it.taskId.toString() == model.parent_id.toString() }
                        } else {
                            list.boardItem.find { it.taskId.toString() == model.id.toString() }
                        }

                        if (item != null) {
                            val index = list.boardItem.indexOf(item)

                            if (index != -1) {
                                // The card is taken from the adapter list at the index found in
                                // the board list, which assumes both lists hold the tasks in the
                                // same order.
                                val card = mBoardView?.getAdapter(pos)?.itemList?.get(index) as TaskItem

                                if (model.parent_id > 0) {
                                    card.totalSubtask = card.totalSubtask?.plus(1)
                                } else {
                                    if (model.title != null) {
                                        card.taskName = model.title
                                    }

                                    if (model.created_at != null) {
                                        card.taskCreatedAt = model.created_at
                                    }

                                    if (model.priority != null) {
                                        // Priority names map to the numbers used everywhere else:
                                        // High 1, Medium 2, Low 3, anything else 0.
                                        card.taskPriority =
                                            when (model.priority) {
                                                "Medium" -> 2
                                                "High" -> 1
                                                "Low" -> 3
                                                else -> 0
                                            }
                                    }

                                    if (model.dueDate != null) {
                                        if (model.dueDate.toString() != "" && !model.dueDate.isEmpty()) {
                                            try {
                                                // dueDate holds [start, due]. Each end is read on
                                                // its own, so a one-element list still sets the
                                                // start.
                                                card.taskStartDate = model.dueDate[0].toString()
                                            } catch (e: Exception) {
                                            }
                                        }
                                    }

                                    if (model.dueDate != null) {
                                        if (model.dueDate.toString() != "" && !model.dueDate.isEmpty()) {
                                            try {
                                                card.taskDueDate = model.dueDate[1].toString()
                                            } catch (e: Exception) {
                                            }
                                        }
                                    }

                                    if (model.desc != null) {
                                        card.taskDesc = model.desc
                                    }

                                    if (model.complete != null) {
                                        // "1" becomes "Y", "0" and the empty string become "N",
                                        // and any other value is kept as it is.
                                        card.taskStatus =
                                            when(model.complete) {
                                                "0" -> "N"
                                                "1" -> "Y"
                                                "" -> "N"
                                                else -> model.complete
                                            }
                                    }

                                    if (model.assignee_name != null) {
                                        card.assignedName = model.assignee_name
                                    }

                                    if (model.assignee_photo != null) {
                                        card.assignedImage = model.assignee_photo
                                    }

                                    // The assignee id and the file and comment counts are copied
                                    // even when the message leaves them out.
                                    card.assignedId = model.assignee

                                    card.totalFile = model.total_file

                                    card.totalComment = model.total_comment

                                    if (model.childs != null) {
                                        card.totalSubtask = model.childs!!.size
                                    }

                                    if (model.tags != null) {
                                        card.totalTag = model.tags.size
                                    }
                                }

                                mBoardView?.getAdapter(pos)?.notifyDataSetChanged()

                                adapterExpandTask.updateListItem(pos)
                            }
                        }
                    }
                }
            }
            "MOVEMENT" -> {
                val model = Gson().fromJson<DataMovementFirebase>(objSnap.toString(), object : TypeToken<DataMovementFirebase>() {}.type)
                // Searches every board for the moved task; when an id appears twice, the last
                // match wins.
                var indexOfColumnFrom: Int? = null
                var indexOfItemFrom: Int? = null

                boards.forEachIndexed { key, it ->
                    it.boardItem.forEachIndexed { index, item ->
                        if (item.taskId.toString() == model.id) {
                            indexOfColumnFrom = key
                            indexOfItemFrom = index
                        }
                    }
                }

                // Nothing happens when the task is not loaded on this device.
                if (indexOfColumnFrom != null && indexOfItemFrom != null) {
                    // The target row is the task's place in the message's activity list, or 0 when
                    // that list is missing or empty.
                    val indexofColumnTo = boards.indexOfFirst { it.boardId.toString() == model.column_id }
                    var indexOfItemTo = 0

                    model.activities?.let { activities ->
                        if (activities.isNotEmpty()) {
                            indexOfItemTo = activities.indexOfFirst { it.id.toString() == model.id }
                        }
                    }

                    // The view moves first, without animation, and boards is then brought in line.
                    mBoardView?.moveItem(indexOfColumnFrom!!, indexOfItemFrom!!, indexofColumnTo, indexOfItemTo, false)
                    changeArray(indexOfColumnFrom!!, indexOfItemFrom!!, indexofColumnTo, indexOfItemTo)
                    changeItemAdapterUI(indexofColumnTo, indexOfItemTo)
                }
            }
            "DELETE" -> {
                val model = Gson().fromJson<DataActivityFirebase>(objSnap.toString(), object : TypeToken<DataActivityFirebase>() {}.type)

                // Ids in the delete message are converted to Int before matching.
                val list = boards.find { it.boardId.toString() == model.column_id!!.toInt().toString() }

                if (list != null) {
                    val pos = boards.indexOf(list)

                    if (pos != -1) {
                        val item = list.boardItem.find { it.taskId.toString() == model.id!!.toInt().toString() }

                        if (item != null) {
                            val index = list.boardItem.indexOf(item)

                            if (index != -1) {
                                // The task is removed from boards by value and from the adapter
                                // list by index.
                                boards[pos].boardItem.remove(item)
                                boards[pos].boardTotal--

                                mBoardView?.getHeaderView(pos)?.findViewById<TextView>(R.id.boardTitle)?.text = boards[pos].boardName
                                mBoardView?.getHeaderView(pos)?.findViewById<TextView>(R.id.boardTotal)?.text = boards[pos].boardTotal.toString()
                                mBoardView?.getAdapter(pos)?.getItemList()?.removeAt(index)
                                mBoardView?.getAdapter(pos)?.notifyDataSetChanged()

                                adapterExpandTask.updateListItem(pos)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the board view from boards: clears it, sets the card and column drag views, adds
     * one column per board with the pseudo-column last, and attaches the paging listener to column
     * 0.
     */
    @SuppressLint("SimpleDateFormat")
    private fun resetBoard() {
        mBoardView?.clearBoard()
        mBoardView?.setCustomDragItem(MyDragItem(applicationContext, R.layout.column_item))
        mBoardView?.setCustomColumnDragItem(MyColumnDragItem(applicationContext, R.layout.column_drag_layout))

        boards.forEach {
            addColumn(it)
        }

        // The pseudo-column is always last, so its index equals boards.size.
        addNewColumn("Add New Column..")

        setRecyclerView(0)
    }

    /**
     * Clears every filter and the sort back to none. The final checkMyTask runs with isMyTask
     * false, so it also clears the assignee filter and the collaborators again and greys the
     * my-task button.
     */
    private fun resetFilter() {
        filterTitle = null
        filterAssignId = null
        filterAssignName = null
        filterDateFrom = null
        filterDateTo = null
        filterCreatedDateFrom = null
        filterCreatedDateTo = null
        filterCompleteDateFrom = null
        filterCompleteDateTo = null
        filterPriorityId = null
        filterPriorityName = null
        filterStatus = null
        isDueSoon = false
        isFiltered = false
        isCreatedToday = false
        isCompletedToday = false
        isMyTask = false
        orderBy = ""
        sortOrder = ""
        filterCollaborators.clear()
        filterTags.clear()
        collaborators.clear()
        tags.clear()
        filterSummary = null
        checkMyTask()
    }

    /**
     * Clears the completion filter and draws both status chips unselected.
     */
    private fun resetStatusAble(view: View) {
        filterStatus = null
        view.findViewById<TextView>(R.id.etStsComplete)
            .setBackgroundResource(R.drawable.cornerfull_blue_secondary2)
        view.findViewById<TextView>(R.id.etStsComplete)
            .setTextColor(resources.getColor(R.color.mainSolroren))
        view.findViewById<TextView>(R.id.etStsIncomplete)
            .setBackgroundResource(R.drawable.cornerfull_blue_secondary2)
        view.findViewById<TextView>(R.id.etStsIncomplete)
            .setTextColor(resources.getColor(R.color.mainSolroren))
        checkFilterRemove(view)
    }

    /**
     * Clears the summary filter and draws both summary chips unselected.
     */
    private fun resetSummaryAble(view: View) {
        filterSummary = null
        view.findViewById<TextView>(R.id.etSummaryOverdue)
            .setBackgroundResource(R.drawable.cornerfull_blue_secondary2)
        view.findViewById<TextView>(R.id.etSummaryOverdue)
            .setTextColor(resources.getColor(R.color.mainSolroren))
        view.findViewById<TextView>(R.id.etSummaryUnscheduled)
            .setBackgroundResource(R.drawable.cornerfull_blue_secondary2)
        view.findViewById<TextView>(R.id.etSummaryUnscheduled)
            .setTextColor(resources.getColor(R.color.mainSolroren))
        checkFilterRemove(view)
    }

    // ---------------------------// Filter Action //----------------------------------------------

    private fun filterCreatedClick(
        mainAct: TaskBoardActivity,
        someView: View
    ) {
        // Filters to tasks created today.
        mainAct.setFilterFromInformation("created")
    }

    private fun filterOtherClick(
        activity: TaskBoardActivity,
        someView: View
    ) {
        // Filters to tasks completed today.
        activity.setFilterFromInformation("other")
    }

    private fun filterOtherAltClick(
        mainAct: TaskBoardActivity,
        someView: View
    ) {
        // Filters to tasks completed today, the same preset as filterOtherClick.
        mainAct.setFilterFromInformation("other")
    }

    private fun filterSelfClick(
        mainAct: TaskBoardActivity,
        someView: View
    ) {
        // Filters to tasks completed today and assigned to the current account.
        mainAct.setFilterFromInformation("self")
    }

    @Suppress("UNUSED_PARAMETER")
    private fun filterOtherCompleteDateClick(
        mainAct: TaskBoardActivity,
        response: CompleteMessageResponse,
        someView: View
    ) {
        // Filters to the day of the others' last completion in the response.
        mainAct.setFilterFromInformation(response.data.other_complete_date)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun filterSelfCompleteDateClick(
        mainAct: TaskBoardActivity,
        response: CompleteMessageResponse,
        someView: View?
    ) {
        // Filters to the day of the current account's last completion in the response.
        mainAct.setFilterFromInformation(response.data.self_complete_date)
    }

    //--------------------------// End Filter Action//----------------------------------------------

    private fun rotateImage(
        source: Bitmap,
        angle: Float
    ): Bitmap {
        // Returns a rotated copy of the bitmap; turning a 400 by 300 bitmap by 90 degrees gives
        // one of 300 by 400.
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * The arrows page the calendar by one month. A day tap scrolls the day list to that day's
     * entry when one exists. A month change updates the title and theYear/theMonth and then
     * reloads, which in calendar view fetches the new month's tasks.
     */
    @SuppressLint("SimpleDateFormat")
    private fun setCalendarListener() {
        findViewById<LinearLayout>(R.id.left_calendar).setOnClickListener {
            with(findViewById<CompactCalendarView>(R.id.compactcalendar_view)) {
                scrollLeft()
            }
        }

        findViewById<LinearLayout>(R.id.right_calendar).setOnClickListener {
            with(findViewById<CompactCalendarView>(R.id.compactcalendar_view)) {
                scrollRight()
            }
        }
        findViewById<CompactCalendarView>(R.id.compactcalendar_view).setListener(object : CompactCalendarView.CompactCalendarViewListener {
            override fun onDayClick(dateClicked: Date) {
                val calDate = getCalDate(dateClicked)
                val number = setScrollCalendar(calDate)
                number?.let {
                    linearLayoutCalendar.scrollToPositionWithOffset(it, 0)
                }
            }

            override fun onMonthScroll(firstDayOfNewMonth: Date?) {
                setMonthYear()
                firstDayOfNewMonth?.let {
                    val someCal = Calendar.getInstance()
                    someCal.time = firstDayOfNewMonth
                    theYear = SimpleDateFormat("yyyy").format(someCal.time)
                    theMonth = SimpleDateFormat("MM").format(someCal.time)
                }
                refreshBoard()
            }
        })
    }

    /**
     * Sends the task's current status, so callers flip taskStatus before calling this.
     */
    private fun setCompleteActivity(taskItem: TaskItem) {
        val completeActivityPayload =
            CompleteActivityPayload(
                PrefsHelperB.token!!, PrefsHelperB.cusId!!.toInt(), taskItem.columnId,
                taskItem.taskId, taskItem.taskStatus, projectId!!.toInt(), null, null,
                null, null, null
            )
        presenter.completeActivity(completeActivityPayload)
    }

    // Edit Duplicate Item
    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    private fun setDuplicateItem(v: View) {
        // Fills the add dialog from sendDuplicateItem: title, description, assignee, priority
        // label and badge, and the date range. Dates are read as yyyy-MM-dd, so any time part
        // after the day is ignored. The zero date, an empty due date or a parse failure shows the
        // placeholder instead.
        if (sendDuplicateItem != null) {
            v.findViewById<TextView>(R.id.taskDialogTitle).text =
                getString(R.string.duplicate_task)

            v.findViewById<InstantAutoComplete>(R.id.taskEditText).setText(
                sendDuplicateItem!!.taskName
            )

            v.findViewById<InstantAutoComplete>(R.id.taskEditText)
                .setSelection(sendDuplicateItem!!.taskName.length)

            sendTaskDesc = sendDuplicateItem!!.taskDesc
            sendTaskMemberName = sendDuplicateItem!!.assignedName
            sendTaskMemberPhoto = sendDuplicateItem!!.assignedImage
            sendTaskPriority = sendDuplicateItem!!.taskPriority

            v.findViewById<TextView>(R.id.tvPriority).text =
                when (sendDuplicateItem!!.taskPriority) {
                    1 -> "High"
                    2 -> "Medium"
                    3 -> "Low"
                    else -> "None"
                }
            v.findViewById<ImageView>(R.id.tvPriorityIcon).setBackgroundResource(
                when (sendDuplicateItem!!.taskPriority) {
                    1 -> R.drawable.bg_status_high
                    2 -> R.drawable.bg_status_medium
                    3 -> R.drawable.bg_status_low
                    else -> R.drawable.bg_status_atd_grey
                }
            )

            v.findViewById<TextView>(R.id.tvAssign).text =
                if (sendDuplicateItem!!.assignedName != "") sendDuplicateItem!!.assignedName else getString(R.string.assign)

            sendTaskMember = sendDuplicateItem!!.assignedId

            try {
                // The zero date and an empty due date both mean no date.
                if (sendDuplicateItem!!.taskDueDate != "0001-01-01T00:00:00Z" && sendDuplicateItem!!.taskDueDate != "") {
                    val startDate =
                        SimpleDateFormat("yyyy-MM-dd").parse(sendDuplicateItem!!.taskStartDate)
                    val endDate =
                        SimpleDateFormat("yyyy-MM-dd").parse(sendDuplicateItem!!.taskDueDate)
                    displayStartDate = SimpleDateFormat("dd MMM yyyy").format(startDate!!)
                    dateStart = SimpleDateFormat("yyyy-MM-dd").format(startDate)
                    displayEndDate = SimpleDateFormat("dd MMM yyyy").format(endDate!!)
                    dateEnd = SimpleDateFormat("yyyy-MM-dd").format(endDate)

                    // One line when start and due fall on the same day; otherwise the start and
                    // due dates on two lines.
                    v.findViewById<TextView>(R.id.tvDueDate).text =
                        if (displayStartDate != displayEndDate) "$displayStartDate\n$displayEndDate" else displayEndDate
                } else {
                    v.findViewById<TextView>(R.id.tvDueDate).text = getString(R.string.due_date)
                }
            } catch (_: Exception) {
                v.findViewById<TextView>(R.id.tvDueDate).text = getString(R.string.due_date)
            }
        }
    }

    /**
     * Applies a preset from the completion banners after clearing every filter: "other",
     * "created", "self", or a completion timestamp. Every branch updates the badge and reloads.
     */
    @SuppressLint("SimpleDateFormat")
    private fun setFilterFromInformation(information: String) {
        resetFilter()

        when (information) {
            "other" -> { // Completed today
                filterCompleteDateFrom = SimpleDateFormat("yyyy-MM-dd").format(Date())
                filterCompleteDateTo = filterCompleteDateFrom
                filterStatus = "Y"

                checkIsFiltered()

                checkFilterSign()
                getProjectDetail("cleared")
            }

            "created" -> { // Created today
                filterCreatedDateFrom = SimpleDateFormat("yyyy-MM-dd").format(Date())
                filterCreatedDateTo = filterCreatedDateFrom

                checkIsFiltered()

                checkFilterSign()
                getProjectDetail("cleared")
            }

            "self" -> { // Completed today and assigned to the current account
                // When the current account is not among the members, only the dates and the status
                // are set. The my-task button lights up only when the match is the stored own
                // membership.
                members.find { it.memberId.toString() == PrefsHelperB.accountId.toString() }?.let {
                    filterAssignId = it.memberId
                    filterAssignName = it.memberName
                    if (filterAssignId == theFilterAssignId) {
                        isMyTask = true
                        findViewById<RelativeLayout>(R.id.filterMyTask).setBackgroundResource(R.drawable.bg_status_atd_red)
                    } else {
                        isMyTask = false
                        findViewById<RelativeLayout>(R.id.filterMyTask).setBackgroundResource(R.drawable.cornerfull_grey3)
                    }
                }
                filterCompleteDateFrom = SimpleDateFormat("yyyy-MM-dd").format(Date())
                filterCompleteDateTo = filterCompleteDateFrom
                filterStatus = "Y"

                checkIsFiltered()

                checkFilterSign()
                getProjectDetail("cleared")
            }
            else -> { // A completion date; its first 10 characters are the day
                // An empty value just reloads without filters. Example: a timestamp of the form
                // yyyy-MM-ddTHH:mm:ss keeps only its yyyy-MM-dd part.
                if (information != "") {
                    filterCompleteDateFrom = information.take(10)
                    filterCompleteDateTo = information.take(10)
                    filterStatus = "Y"
                }

                checkIsFiltered()

                checkFilterSign()
                getProjectDetail("cleared")
            }
        }
    }

    /**
     * Shows the chosen assignee in the add dialog: the name's first letter as a placeholder and,
     * when a photo URL is set, the circle-cropped photo. The photo's listener hides the
     * placeholder once the image has loaded.
     */
    internal fun setImageAddTask(v: View) {
        try {
            if (sendTaskMemberName.isNotEmpty()) {
                v.findViewById<TextView>(R.id.noAddImageAssignText).text =
                    sendTaskMemberName.take(1).uppercase(Locale.getDefault())
            }
            if (sendTaskMemberPhoto.isNotEmpty()) {
                Glide.with(this).load(sendTaskMemberPhoto)
                    .apply(
                        RequestOptions()
                            .circleCrop()
                            .dontAnimate()
                            .skipMemoryCache(true)
                            .priority(Priority.HIGH)
                    )
                    .listener(AddImageListener(v))
                    .into(v.findViewById<ImageView>(R.id.addImageAssign))
            } else {
                v.findViewById<LinearLayout>(R.id.noAddImageAssign).visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            v.findViewById<ImageView>(R.id.addImageAssign).visibility = View.GONE
        }
    }

    //Add Item Image
    inner class AddImageListener(private val view: View) : RequestListener<Drawable> {
        /**
         * Returning false lets Glide go on with its own failure handling; the letter placeholder
         * simply stays visible.
         */
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>?,
            isFirstResource: Boolean
        ): Boolean {
            return false
        }

        override fun onResourceReady(
            resource: Drawable?,
            model: Any?,
            target: Target<Drawable>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {
            view.findViewById<LinearLayout>(R.id.noAddImageAssign).visibility = View.GONE
            return false
        }
    }

    /**
     * Stores the cover URL and shows it in the project dialog, or shows the add-cover button when
     * it is empty. Before the dialog has bound its views, the lateinit access throws and the catch
     * drops the error.
     */
    private fun setImageCover(string: String) {
        sendProjectCover = string

        try {
            if (string.isNotEmpty()) {
                val glideBuilder = Glide.with(this)
                    .load(sendProjectCover)
                    .apply(
                        RequestOptions()
                            .dontAnimate()
                            .skipMemoryCache(true)
                            .transforms(
                                FitCenter(),
                                RoundedCorners(20)
                            )
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .priority(Priority.HIGH)
                    )

                glideBuilder.into(coverImage)

                /*SetUI*/
                coverImageBtn.visibility = View.GONE
                coverImageFill.visibility = View.VISIBLE
            } else {
                coverImageBtn.visibility = View.VISIBLE
                coverImageFill.visibility = View.GONE
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Rebuilds the board lists after an item move. Across columns, the task leaves the old list
     * and is inserted at newRow in the new one; within a column, the focused column's list takes
     * it out and reinserts it. Both cases then send the new order. Example: within [A, B, C],
     * moving row 0 to row 2 gives [B, C, A].
     */
    private fun setItemChangePosition(oldColumn: Int, oldRow: Int, newColumn: Int, newRow: Int) {

        if (oldColumn != newColumn) {
            val listaLeftItem = boards[oldColumn].boardItem
            val listaRightItem = boards[newColumn].boardItem
            var getItem = boards[oldColumn].boardItem[oldRow]

            val leftItem: ArrayList<TaskItem> = ArrayList()
            boards[oldColumn].boardItem = leftItem
            listaLeftItem.forEachIndexed { index, outputText ->
                if (index != oldRow) {
                    leftItem.add(outputText)
                }
            }
            boards[oldColumn].boardItem = leftItem

            val rightItem: ArrayList<TaskItem> = ArrayList()
            boards[newColumn].boardItem = rightItem
            listaRightItem.forEach {
                rightItem.add(it)
            }
            rightItem.add(newRow, getItem)
            boards[newColumn].boardItem = rightItem

            moveActivity(
                toRow = newRow,
                toColumn = newColumn
            )

        } else if (oldRow != newRow) {
            val lista = boards[mBoardView!!.focusedColumn].boardItem
            var getItem = boards[mBoardView!!.focusedColumn].boardItem[oldRow]
            val removeModel: ArrayList<TaskItem> = ArrayList()
            boards[mBoardView!!.focusedColumn].boardItem = removeModel

            lista.forEachIndexed { index, outputText ->
                if (index != oldRow) {
                    removeModel.add(outputText)
                }
            }
            removeModel.add(newRow, getItem)
            boards[mBoardView!!.focusedColumn].boardItem = removeModel

            moveActivity(
                toRow = newRow,
                toColumn = newColumn
            )
        }
    }

    /**
     * Fills the card at the top of the task actions sheet. Dates are read as an ISO timestamp with
     * a trailing Z or as plain yyyy-MM-dd. Zero or empty dates hide the date line, and a single
     * line is shown when start and due fall on the same day.
     */
    private fun setItemTaskMore(itemView: View, activity: TaskItem) {
        itemView.findViewById<RelativeLayout>(R.id.taskMore).visibility = View.GONE

        //Startdate
        if (activity.taskDueDate.isNotEmpty() && activity.taskDueDate != "0001-01-01T00:00:00Z" && activity.taskDueDate != "0001-01-01" &&
            activity.taskStartDate.isNotEmpty() && activity.taskStartDate != "0001-01-01T00:00:00Z" && activity.taskStartDate != "0001-01-01"
        ) {
            // Both the timestamp form and the plain yyyy-MM-dd form are accepted.
            val startDate = try {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(activity.taskStartDate)
            } catch (e: Exception) {
                SimpleDateFormat("yyyy-MM-dd").parse(activity.taskStartDate)
            }
            val getStartDate: String = SimpleDateFormat(
                "dd MMM yyyy",
                Locale(AppInfo.getLanguage(this).toString())
            ).format(startDate)

            val endDate = try {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(activity.taskDueDate)
            } catch (e: Exception) {
                SimpleDateFormat("yyyy-MM-dd").parse(activity.taskDueDate)
            }
            val getFinishDate: String = SimpleDateFormat(
                "dd MMM yyyy",
                Locale(AppInfo.getLanguage(this).toString())
            ).format(endDate)

            val mergeDate = if (getStartDate != getFinishDate) "$getStartDate" + "\n" + "$getFinishDate" else "$getFinishDate"
            itemView.findViewById<TextView>(R.id.taskDueDate).text = mergeDate
            itemView.findViewById<TextView>(R.id.taskDueDate).visibility = View.VISIBLE
        } else {
            itemView.findViewById<TextView>(R.id.taskDueDate).text = ""
            itemView.findViewById<TextView>(R.id.taskDueDate).visibility = View.GONE
        }

        itemView.findViewById<TextView>(R.id.tvTaskCode).text = activity.taskCode
        itemView.findViewById<TextView>(R.id.taskTitle).text = activity.taskName

        // With no assignee name, the placeholder letter is N.
        if (activity.assignedName != "") itemView.findViewById<TextView>(R.id.noImageText).text = activity.assignedName.take(1).uppercase(Locale.getDefault())
        else itemView.findViewById<TextView>(R.id.noImageText).text = "N"


        //Status
        if (activity.taskStatus == "Y") {
            itemView.findViewById<ImageView>(R.id.taskStatus).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.textMark).text = this.getString(R.string.mark_incomplete)
        } else {
            itemView.findViewById<ImageView>(R.id.taskStatus).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.textMark).text = this.getString(R.string.mark_complete)
        }

        //Important
        when (activity.taskPriority) {
            1 -> {
                itemView.findViewById<TextView>(R.id.taskPriority).text = "High"
                itemView.findViewById<TextView>(R.id.taskPriority).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.taskPriority).setBackgroundResource(R.drawable.bg_status_high)
            }
            2 -> {
                itemView.findViewById<TextView>(R.id.taskPriority).text = "Medium"
                itemView.findViewById<TextView>(R.id.taskPriority).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.taskPriority).setBackgroundResource(R.drawable.bg_status_medium)
            }
            3 -> {
                itemView.findViewById<TextView>(R.id.taskPriority).text = "Low"
                itemView.findViewById<TextView>(R.id.taskPriority).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.taskPriority).setBackgroundResource(R.drawable.bg_status_low)
            }
            else -> {
                itemView.findViewById<TextView>(R.id.taskPriority).visibility = View.GONE
            }
        }

        /*SetImage*/
        if (activity.assignedId != 0) itemView.findViewById<RelativeLayout>(R.id.imageTaskWrapper).visibility = View.VISIBLE
        else itemView.findViewById<RelativeLayout>(R.id.imageTaskWrapper).visibility = View.GONE

        /*Total*/
        itemView.findViewById<TextView>(R.id.tvTotalFile).text = activity.totalFile.toString()

        // Each counter shows only when it is non-zero; subtasks, tags and collaborators also stay
        // hidden when null.
        if (activity.totalFile != 0) itemView.findViewById<LinearLayout>(R.id.tvTotalFileWrapper).visibility = View.VISIBLE
        else itemView.findViewById<LinearLayout>(R.id.tvTotalFileWrapper).visibility = View.GONE

        itemView.findViewById<TextView>(R.id.tvTotalComment).text = activity.totalComment.toString()

        if (activity.totalComment != 0) itemView.findViewById<LinearLayout>(R.id.tvTotalCommentWrapper).visibility = View.VISIBLE
        else itemView.findViewById<LinearLayout>(R.id.tvTotalCommentWrapper).visibility = View.GONE

        itemView.findViewById<TextView>(R.id.tvTotalSubtask).text = activity.totalSubtask.toString()

        if (activity.totalSubtask != 0 && activity.totalSubtask != null) itemView.findViewById<LinearLayout>(R.id.tvTotalSubtaskWrapper).visibility =
            View.VISIBLE
        else itemView.findViewById<LinearLayout>(R.id.tvTotalSubtaskWrapper).visibility = View.GONE

        itemView.findViewById<TextView>(R.id.tvTotalTag).text = activity.totalTag.toString()

        if (activity.totalTag != 0 && activity.totalTag != null) itemView.findViewById<LinearLayout>(R.id.tvTotalTagWrapper).visibility = View.VISIBLE
        else itemView.findViewById<LinearLayout>(R.id.tvTotalTagWrapper).visibility = View.GONE

        itemView.findViewById<TextView>(R.id.tvTotalCollab).text = activity.totalCollaborator.toString()

        if (activity.totalCollaborator != 0 && activity.totalCollaborator != null) itemView.findViewById<LinearLayout>(R.id.tvTotalCollabWrapper).visibility =
            View.VISIBLE
        else itemView.findViewById<LinearLayout>(R.id.tvTotalCollabWrapper).visibility = View.GONE


        /*Assign*/
        try {
            // A null image throws at !!, and the catch then hides the photo view.
            if (activity.assignedImage!!.isNotEmpty()) {
                Glide.with(itemView.context)
                    .load(activity.assignedImage)
                    .apply(
                        RequestOptions()
                            .circleCrop()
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
                            itemView.findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.VISIBLE
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            itemView.findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.GONE
                            return false
                        }
                    })
                    .into(itemView.findViewById(R.id.imageAssign))
            } else {
                itemView.findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            itemView.findViewById<ImageView>(R.id.imageAssign).visibility = View.GONE
        }

    }

    /*Calendar interactive*/
    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    private fun setMonthYear() {
        // Titles the calendar with its shown month. Date.month is 0-based and Date.year counts
        // from 1900, hence the +1 and +1900. The pair is reparsed as day 01 and formatted as the
        // full month name and year in the app language.
        val date: Date = findViewById<CompactCalendarView>(R.id.compactcalendar_view).firstDayOfCurrentMonth
        val serverFormatDate = "${(date.month + 1)} " + "${date.year + 1900}"
        val dialogsmallDateParser = SimpleDateFormat("dd M yyyy", Locale(AppInfo.getLanguage(this)))
        val mDateSmallDate: Long = dialogsmallDateParser.parse("01 $serverFormatDate").time
        val monthYear = SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(this))).format(Date(mDateSmallDate))
        findViewById<TextView>(R.id.month_year_calendar).text = monthYear

        theMonthYearCalendar = monthYear
    }

    /**
     * Prepares one column for paging. It adds 300 px of bottom padding that items can scroll into,
     * and a scroll listener that replaces any earlier one for this column. At the bottom, it loads
     * the next page when the column holds fewer tasks than its total and no request is running.
     * Example: with 10 of 25 tasks loaded and no request running, one request goes out; further
     * scrolls wait for fetchScroll.
     */
    private fun setRecyclerView(column: Int) {
        this.mBoardView?.getRecyclerView(column)?.clipToPadding = false
        this.mBoardView?.getRecyclerView(column)?.setPadding(0, 0, 0, 300)
        scrollListeners[column]?.let { this.mBoardView?.getRecyclerView(column)?.removeOnScrollListener(it) }
        this.mBoardView?.getRecyclerView(column)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val getTotalItem = boards[column].boardItem.size
                val backendTotalItem = boards[column].boardTotal
                canScroll = getTotalItem < backendTotalItem && fetchScroll

                // Reached the bottom of the column and more items remain on the server
                if (!recyclerView.canScrollVertically(1) && canScroll) {
                    findViewById<RelativeLayout>(R.id.load_new_task).visibility = View.VISIBLE

                    canScroll = false
                    fetchScroll = false

                    getActivities(column)
                }
            }
        }.also { scrollListeners[column] = it })
    }

    /**
     * Index of the day entry whose date equals the yyyy-MM-dd text, or null when there are no
     * entries or none matches.
     */
    private fun setScrollCalendar(date: String): Int? {
        if (calendarListItems.isNotEmpty()) {
            return calendarListItems.find { it.date == date }?.let { calendarListItems.indexOf(it) }
        }
        return null
    }

    /**
     * Fills the your-task card from the workload row whose account id matches the current
     * account's. Without such a row, or without a stored account id, the card is hidden. Both the
     * closed and the opened states are filled, and taps switch between them.
     */
    @SuppressLint("SetTextI18n", "DefaultLocale")
    private fun setSelfWorkload(data: List<TaskWorkloadData>) {
        selfWorkloadData = null
        PrefsHelperB.accountId?.let { accountId ->
            findViewById<LinearLayout>(R.id.your_task_wrapper).visibility = View.VISIBLE
            data.find { workload -> workload.account_id == accountId.toInt() }?.let {
                findViewById<LinearLayout>(R.id.your_task_wrapper).visibility = View.VISIBLE
                selfWorkloadData = it
                selfWorkloadData?.let { selfWorkloadData ->
                    findViewById<CardView>(R.id.your_task_wrapper_closed).setOnClickListener {
                        findViewById<CardView>(R.id.your_task_wrapper_opened).visibility =
                            View.VISIBLE
                        findViewById<CardView>(R.id.your_task_wrapper_closed).visibility =
                            View.GONE
                    }
                    findViewById<LinearLayout>(R.id.your_task_wrapper_toggle).setOnClickListener {
                        findViewById<CardView>(R.id.your_task_wrapper_closed).visibility =
                            View.VISIBLE
                        findViewById<CardView>(R.id.your_task_wrapper_opened).visibility = View.GONE
                    }

                    // Image assign
                    if (selfWorkloadData.name != "") {
                        findViewById<TextView>(R.id.noImageAssignText).text =
                            selfWorkloadData.name.take(1).uppercase(Locale.getDefault())
                        findViewById<TextView>(R.id.noImageAssignTextOpened).text =
                            selfWorkloadData.name.take(1).uppercase(Locale.getDefault())
                    } else {
                        findViewById<TextView>(R.id.noImageAssignText).text = "N"
                        findViewById<TextView>(R.id.noImageAssignTextOpened).text = "N"
                    }
                    try {
                        if (selfWorkloadData.image.isNotEmpty()) {
                            Glide.with(this)
                                .load(selfWorkloadData.image)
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

                                        findViewById<LinearLayout>(R.id.noImageAssign).visibility =
                                            View.VISIBLE
                                        return false
                                    }

                                    override fun onResourceReady(
                                        resource: Drawable?,
                                        model: Any?,
                                        target: Target<Drawable?>?,
                                        dataSource: DataSource?,
                                        isFirstResource: Boolean
                                    ): Boolean {

                                        findViewById<LinearLayout>(R.id.noImageAssign).visibility =
                                            View.GONE
                                        return false
                                    }
                                })
                                .into(findViewById<ImageView>(R.id.imageAssign))

                            // The opened card's photo is loaded separately, with its own
                            // placeholder.
                            Glide.with(this)
                                .load(selfWorkloadData.image)
                                .apply(
                                    RequestOptions()
                                        .circleCrop()
                                        .dontAnimate()
                                        .skipMemoryCache(true)
                                        .priority(Priority.NORMAL)
                                )
                                .listener(object : RequestListener<Drawable?> {
                                    override fun onLoadFailed(
                                        e: GlideException?,
                                        model: Any?,
                                        target: Target<Drawable?>?,
                                        isFirstResource: Boolean
                                    ): Boolean {

                                        findViewById<LinearLayout>(R.id.noImageAssignOpened).visibility =
                                            View.VISIBLE
                                        return false
                                    }

                                    override fun onResourceReady(
                                        resource: Drawable?,
                                        model: Any?,
                                        target: Target<Drawable?>?,
                                        dataSource: DataSource?,
                                        isFirstResource: Boolean
                                    ): Boolean {

                                        findViewById<LinearLayout>(R.id.noImageAssignOpened).visibility =
                                            View.GONE
                                        return false
                                    }
                                })
                                .into(findViewById<ImageView>(R.id.imageAssignOpened))
                        } else {
                            findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.noImageAssignOpened).visibility =
                                View.VISIBLE
                        }
                    } catch (e: Exception) {
                        findViewById<ImageView>(R.id.imageAssign).visibility = View.GONE
                        findViewById<ImageView>(R.id.imageAssignOpened).visibility = View.GONE
                    }
                    findViewById<TextView>(R.id.your_task_name).text = selfWorkloadData.name
                    // Completed over total, with the completed number coloured: completed 3 and
                    // incomplete 5 show "3 / 8" with "3" highlighted.
                    val string = SpannableString(
                        selfWorkloadData.completed.toString() + " / " +
                                (selfWorkloadData.completed + selfWorkloadData.incomplete).toString()
                    )
                    string.setSpan(
                        ForegroundColorSpan(resources.getColor(R.color.green_3)), 0,
                        selfWorkloadData.completed.toString().length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                    findViewById<TextView>(R.id.your_task_value).text =
                        string
                    // Progress is truncated, so 66.7 is shown as 66%.
                    findViewById<TextView>(R.id.your_task_percentage).text =
                        selfWorkloadData.progress.toInt().toString() + "%"
                    findViewById<TextView>(R.id.your_task_name_opened).text =
                        selfWorkloadData.name
                    findViewById<TextView>(R.id.your_task_position_opened).text =
                        selfWorkloadData.position
                    findViewById<TextView>(R.id.your_task_complete_value).text =
                        selfWorkloadData.completed.toString()
                    findViewById<TextView>(R.id.your_task_total_value).text =
                        (selfWorkloadData.completed + selfWorkloadData.incomplete).toString()
                    findViewById<TextView>(R.id.your_task_percentage_value).text =
                        selfWorkloadData.progress.toInt().toString() + "%"

                    // Setup recyclerview
                    val adapter = TaskWorkloadColumnAdapter()
                    findViewById<RecyclerView>(R.id.your_task_column_rv).apply {
                        layoutManager =
                            LinearLayoutManager(
                                this@TaskBoardActivity,
                                RecyclerView.VERTICAL,
                                false
                            )
                        this.adapter = adapter
                    }
                    adapter.setList(selfWorkloadData.columns)
                    adapter.setOnItemClickListener(TaskBoardActivityWorkloadClickListener())

                    findViewById<LinearLayout>(R.id.your_task_see_more).apply {
                        setOnClickListener {
                            openTaskSummary(
                                selfWorkloadData.account_id,
                                selfWorkloadData.name,
                                selfWorkloadData.overdue,
                                selfWorkloadData.unschedule
                            )
                        }
                        // With no overdue and no unscheduled tasks, the see more button is greyed
                        // and disabled, so its click listener never fires. Otherwise it is red and
                        // opens the member's summary.
                        if (selfWorkloadData.overdue == 0 && selfWorkloadData.unschedule == 0) {
                            this@TaskBoardActivity.findViewById<TextView>(R.id.your_task_see_more_text).apply {
                                text =
                                    "${getString(R.string.no)} ${getString(R.string.overdue)} (${selfWorkloadData.overdue}) & ${
                                        getString(
                                            R.string.unscheduled
                                        )
                                    } (${selfWorkloadData.unschedule})"
                                setTextColor(resources.getColor(R.color.grey4))
                            }
                            setBackgroundResource(R.drawable.cornerfull_grey2)
                            this@TaskBoardActivity.findViewById<ImageView>(R.id.your_task_see_more_icon)
                                .setBackgroundResource(R.drawable.ic_next_arrow_grey)

                            isEnabled = false
                            setPadding(
                                getToPx(16),
                                getToPx(16),
                                getToPx(16),
                                getToPx(16),
                            )
                        } else {
                            this@TaskBoardActivity.findViewById<TextView>(R.id.your_task_see_more_text).apply {
                                text =
                                    "${getString(R.string.see)} ${getString(R.string.overdue)} (${selfWorkloadData.overdue}) & ${
                                        getString(
                                            R.string.unscheduled
                                        )
                                    } (${selfWorkloadData.unschedule})"
                                setTextColor(resources.getColor(R.color.red_3))
                            }
                            setBackgroundResource(R.drawable.cornerfull_red3)
                            this@TaskBoardActivity.findViewById<ImageView>(R.id.your_task_see_more_icon)
                                .setBackgroundResource(R.drawable.ic_next_arrow_red)

                            isEnabled = true
                            setPadding(
                                getToPx(16),
                                getToPx(16),
                                getToPx(16),
                                getToPx(16),
                            )
                        }
                    }
                }
            } ?: run {
                findViewById<LinearLayout>(R.id.your_task_wrapper).visibility = View.GONE
            }
        } ?: run {
            findViewById<LinearLayout>(R.id.your_task_wrapper).visibility = View.GONE
        }
    }

    /**
     * Cycles a field through none, asc, desc and back to none, after resetting every arrow.
     * Picking a different field starts it at asc: title desc followed by a tap on due date gives
     * due_date asc.
     */
    private fun setSorting(title: String, iv: ImageView, v: View) {
        setSortingOff(v)
        if (orderBy != title) {
            sortOrder = ""
        }
        when (sortOrder) {
            "" -> {
                orderBy = title
                sortOrder = "asc"
                iv.setBackgroundResource(R.drawable.ic_arrow_filter_up)
                return
            }
            "asc" -> {
                orderBy = title
                sortOrder = "desc"
                iv.setBackgroundResource(R.drawable.ic_arrow_filter_down)
                return
            }
            "desc" -> {
                orderBy = ""
                sortOrder = ""
                iv.setBackgroundResource(R.drawable.ic_arrow_filter_not_active)
                return
            }
        }
    }

    /**
     * Resets all eight sort arrows to inactive.
     */
    private fun setSortingOff(v: View) {
        v.findViewById<ImageView>(R.id.ivTitleSort)
            .setBackgroundResource(R.drawable.ic_arrow_filter_not_active)
        v.findViewById<ImageView>(R.id.ivAssignSort)
            .setBackgroundResource(R.drawable.ic_arrow_filter_not_active)
        v.findViewById<ImageView>(R.id.ivDueDateSort)
            .setBackgroundResource(R.drawable.ic_arrow_filter_not_active)
        v.findViewById<ImageView>(R.id.ivPrioritySort)
            .setBackgroundResource(R.drawable.ic_arrow_filter_not_active)
        v.findViewById<ImageView>(R.id.ivStatusSort)
            .setBackgroundResource(R.drawable.ic_arrow_filter_not_active)
        v.findViewById<ImageView>(R.id.ivCollaboratorSort)
            .setBackgroundResource(R.drawable.ic_arrow_filter_not_active)
        v.findViewById<ImageView>(R.id.ivCreatedDateSort)
            .setBackgroundResource(R.drawable.ic_arrow_filter_not_active)
        v.findViewById<ImageView>(R.id.ivCompleteDateSort)
            .setBackgroundResource(R.drawable.ic_arrow_filter_not_active)
    }

    /**
     * Makes the activity's status bar transparent. It is set translucent on API 19 and 20; from
     * API 21 the translucent flag is cleared and a transparent colour is used instead.
     */
    private fun setStatusBar() {
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (sdkInt >= 19) {
            window.decorView.systemUiVisibility = 1280
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Binds the detail pager to boards[column], opened at position. Reaching the last page loads
     * the next page when more tasks remain, and opening at the last task loads one at once. The
     * tap listeners store the page view and position so onActivityResult can reach the page that
     * started a camera or subtask screen.
     */
    private fun setTaskDetail(viewDetail: View?, column: Int?, position: Int) {
        if (viewDetail != null && column != null) {
            viewDetail.findViewById<ViewPager2>(R.id.vp_task_detail).apply {
                clipToPadding = false
                clipChildren = false
                offscreenPageLimit = 1
                adapter = adapterTaskDetail
            }
            adapterTaskDetail.setList(boards[column].boardItem)
            viewDetail.findViewById<ViewPager2>(R.id.vp_task_detail)
                .setCurrentItem(position, false)

            viewDetail.findViewById<ViewPager2>(R.id.vp_task_detail).apply {
                registerOnPageChangeCallback(object :
                    ViewPager2.OnPageChangeCallback() {
                    override fun onPageSelected(position: Int) {
                        super.onPageSelected(position)

                        // Landing on the last loaded page of a column that has more tasks on the
                        // server fetches the next page.
                        if (boards[column].boardItem.size - 1 == position) {
                            canScroll = boards[column].boardItem.size < boards[column].boardTotal && fetchScroll
                            if (canScroll) {
                                getActivities(column)
                            }
                        }
                    }
                })
                fitsSystemWindows = true
                // The redraw is posted so it runs after the pager has been laid out.
                post { adapterTaskDetail.notifyDataSetChanged() }

                adapterTaskDetail.setOnItemClickListener(object :
                    TaskDetailAdapter.OnItemClickListener {
                    override fun onTapSubtask(view: View, item: TaskItem?, position: Int?) {
                        // Subtask and camera taps remember the page and its position for the
                        // result handlers.
                        taskDetailView = view
                        taskPositionTemp = position
                    }

                    // Back closes the pager and redraws the column, so edits made in the pager
                    // show on the board.
                    override fun onTapBack(view: View, item: TaskItem?, position: Int?) {
                        dialogTaskDetail?.dismiss()
                        mBoardView?.run {
                            getAdapter(column)?.notifyDataSetChanged()
                        }
                    }

                    override fun onTapCamera(view: View, item: TaskItem?, position: Int?) {
                        taskDetailView = view
                        taskPositionTemp = position
                    }

                    override fun onTapDuplicate(view: View, item: TaskItem?, position: Int?) {
                        dialogTaskDetail?.dismiss()

                        if (item != null) {
                            sendDuplicateItem = item
                            sendDuplicateItem?.let {
                                openDuplicateTask(it)
                            }
                        }
                    }
                })
            }
            if (boards[column].boardItem.size - 1 == position) {
                getActivities(column)
            }
        }
    }

    /**
     * Clears the focus-blocking flags of the detail dialog's window and drops its current focus.
     */
    private fun clearDetailFocus(activity: TaskBoardActivity) {
        activity.dialogTaskDetail?.window?.
            clearFlags(WindowManager.LayoutParams.
                FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.
                    FLAG_ALT_FOCUSABLE_IM)
        activity.dialogTaskDetail?.currentFocus?.clearFocus()
    }

    /**
     * Wires the view chooser. Each choice sets tempView, switches the container and closes the
     * sheet. Board, list and calendar also reload; the dashboard shows what it has already loaded.
     */
    private fun setTaskView(viewTask: View?) {
        viewTask?.let {
            // set selected view
            checkSelectedView(it)
            // box board
            viewTask.findViewById<RelativeLayout>(R.id.btnBoard).setOnClickListener {
                tempView = getString(R.string.board)
                checkCurrentView()
                bottomViewDialog.dismiss()
                // refresh board
                refreshBoard()
            }
            // box list
            viewTask.findViewById<RelativeLayout>(R.id.btnList).setOnClickListener {
                tempView = getString(R.string.list)
                checkCurrentView()
                bottomViewDialog.dismiss()
                // refresh board
                refreshBoard()
            }
            // box calendar
            viewTask.findViewById<RelativeLayout>(R.id.btnCalendar).setOnClickListener {
                tempView = getString(R.string.calendar)
                checkCurrentView()
                bottomViewDialog.dismiss()
                // refresh board
                refreshBoard()
            }
            // box dashboard
            viewTask.findViewById<RelativeLayout>(R.id.btnDashboard).setOnClickListener {
                tempView = getString(R.string.dashboard)
                checkCurrentView()
                bottomViewDialog.dismiss()
            }
        }
    }

    /**
     * Fills the team workload list with every row except the current account's. With no account
     * id, or no other rows, the section is hidden.
     */
    private fun setTeamWorkload(data: List<TaskWorkloadData>) {
        taskWorkloadData.clear()
        if (PrefsHelperB.accountId != null) {
            findViewById<LinearLayout>(R.id.team_task_wrapper).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.team_task_wrapper).visibility = View.GONE
            return
        }

        // filter account
        val accountId = PrefsHelperB.accountId ?: return
        var newData = arrayListOf<TaskWorkloadData>()
        accountId.let {
            // Rows of the current account are left out, since they appear in the your-task card.
            newData = data.filter { it2 -> it2.account_id != it.toInt() } as ArrayList<TaskWorkloadData>
            // check and set visibility
            if (!newData.isNullOrEmpty()) {
                findViewById<LinearLayout>(R.id.team_task_wrapper).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.team_task_wrapper).visibility = View.GONE
                return
            }
        }

        // copy filtered data
        newData.forEach {
            taskWorkloadData.add(it)
        }

        val adapter = TaskWorkloadAdapter()
        findViewById<RecyclerView>(R.id.team_workload_rv).
            layoutManager =
            LinearLayoutManager(
                this,
                LinearLayoutManager.VERTICAL,
                false
            )
        findViewById<RecyclerView>(R.id.team_workload_rv).adapter = adapter
        adapter.setList(taskWorkloadData)
        adapter.setOnItemClickListener(object: TaskWorkloadAdapter.OnItemClickListener {
            override fun onClickSeeAll(view: View, item: TaskWorkloadData, position: Int) {
                openTaskSummary(
                    item.account_id,
                    item.name,
                    item.overdue,
                    item.unschedule
                )
            }
        })
    }

    /**
     * Collaborator picker over all members. A tap adds the member, or removes it when already
     * chosen (matched by account id), rewrites the field as a comma-separated list and closes the
     * sheet. Typing filters the list.
     */
    private fun showCollaboratorBottom(b: View) {
        val view = layoutInflater.inflate(R.layout.dialog_list_search, null)
        // bottom sheet
        bottomCollabDialog = BottomSheetDialog(view.context)
        bottomCollabDialog.setContentView(view)

        bottomCollabDialog.show()
        bottomCollabDialog.setCancelable(false)
        bottomCollabDialog.setCanceledOnTouchOutside(true)

        view.findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL,
            false
        )
        view.findViewById<RecyclerView>(R.id.rv_list).adapter = collabAdapter

        // isMore is reset on every member before the list is shown.
        var newMembers = arrayListOf<TaskMember>()
        for (m in members) {
            m.isMore = false
            newMembers.add(m)
        }

        collabAdapter.setListMultiple(newMembers, collaborators)
        collabAdapter.setOnItemClickListener(object : TaskMemberAdapter.OnItemClickListener {
            override fun onClickMore(view: View, item: TaskMember, position: Int) {

            }

            override fun onClickItem(view: View, item: TaskMember, position: Int) {
                // check duplicate
                val checkCollab = collaborators.find {
                    it.account_id == item.memberId }

                    // remove if already exist
                    if (checkCollab != null) {
                        collaborators.remove(checkCollab)
                    } else {
                        collaborators.add(Collaborator(
                            item.memberId,
                            0,
                            "",
                            0,
                            0,
                            item.memberPhoto,
                            item.memberName))
                    }

                // collaborator name
                val newCollaboratorName: ArrayList<String> = arrayListOf()
                collaborators.forEach {
                    newCollaboratorName.add(it.u_name)
                }
                b.findViewById<EditText>(R.id.etCollaboratorFilter).setText(newCollaboratorName.toString().
                replace("[","").replace("]",""))

                checkFilterRemove(b)

                // dismiss dialog
                bottomCollabDialog.dismiss()

            }
        })

        view.findViewById<EditText>(R.id.search_text).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                collabAdapter.getFilter(value.toString())
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            override fun afterTextChanged(value: Editable?) {

            }
        })

    }

    /**
     * Single-date sheet for filter fields (isFilter) and task dialog fields. It opens on the
     * field's date, or on today when the field is empty or the tag is "new". Filter picks are
     * written back as d MMMM yyyy with English month names; task picks are written as dd MMM yyyy
     * in the app language.
     */
    @SuppressLint("SimpleDateFormat", "InflateParams")
    private fun showDateBottom(v: View, tag: String, isFilter: Boolean) {

        val view = layoutInflater.inflate(R.layout.dialog_date_leave, null)

        // bottom sheet
        bottomDateDialog = BottomSheetDialog(view.context)
        bottomDateDialog.setContentView(view)

        bottomDateDialog.show()

        // text formatter
        val format = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(this)))
        val formatSave = SimpleDateFormat("yyyy-MM-dd")

        // Filter tags not listed here fall through to the completion-to field.
        var currentDate = if (isFilter) {
            var currentDateStr = when (tag) {
                "to"-> {
                    v.findViewById<EditText>(R.id.etDueDateFilterTo).text.toString()
                }
                "from"-> {
                    v.findViewById<EditText>(R.id.etDueDateFilterFrom).text.toString()
                }
                "complete_from"-> {
                    v.findViewById<EditText>(R.id.etCompleteDateFilterFrom).text.toString()
                }
                "created_to"-> {
                    v.findViewById<EditText>(R.id.etCreatedDateFilterTo).text.toString()
                }
                "created_from"-> {
                    v.findViewById<EditText>(R.id.etCreatedDateFilterFrom).text.toString()
                }
                else -> {
                    v.findViewById<EditText>(R.id.etCompleteDateFilterTo).text.toString()
                }
            }
            if (currentDateStr == "") {
                currentDateStr = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(
                    this))).
                format(Date())
            }
            currentDateStr
        } else {
            // tag "new" starts from today
            when (tag) {
                "new"-> {
                    SimpleDateFormat("dd MMM yyyy",
                        Locale(AppInfo.getLanguage(this))).format(Date())
                }
                else -> {
                    v.findViewById<TextView>(R.id.tvDueDate).text.toString()
                }
            }
        }

        // accept either the stored or the displayed date format
        var date = try {
            formatSave.parse(currentDate)
        } catch (e: Exception) {
            // Display texts go through filterDateOf first, and the dd MMM yyyy format is tried
            // last.
            filterDateOf(currentDate)?.let { formatSave.parse(it) } ?: format.parse(currentDate)
        }
        currentDate = formatSave.format(date)
        // date default
        val dateArr = currentDate.split("-")
        val year = dateArr[0].toInt()
        val month = dateArr[1].toInt()
        val day = dateArr[2].toInt()
        val cal = Calendar.getInstance().apply{
            set(Calendar.YEAR, year)
            set(Calendar.MONTH, month - 1)
            set(Calendar.DAY_OF_MONTH, day)
        }
        val defaultTime = cal.timeInMillis
        view.findViewById<CalendarView>(R.id.calendarLeave).setDate(defaultTime, true, true)

        view.findViewById<CalendarView>(R.id.calendarLeave).setOnDateChangeListener { _, y, m, d ->
            if (isFilter) {
                when (tag) {
                    "to"-> {
                        // Example: month index 2 and day 5 give "5 March" followed by the year;
                        // filterDateOf turns this back into yyyy-MM-dd when the filter is applied.
                        v.findViewById<EditText>(R.id.etDueDateFilterTo).setText("$d ${getMonth(m+1)} $y")
                    }
                    "from"-> {
                        v.findViewById<EditText>(R.id.etDueDateFilterFrom).setText("$d ${getMonth(m+1)} $y")
                    }
                    "complete_from"-> {
                        v.findViewById<EditText>(R.id.etCompleteDateFilterFrom).setText("$d ${getMonth(m+1)} $y")
                    }
                    "created_to"-> {
                        v.findViewById<EditText>(R.id.etCreatedDateFilterTo).setText("$d ${getMonth(m+1)} $y")
                    }
                    "created_from"-> {
                        v.findViewById<EditText>(R.id.etCreatedDateFilterFrom).setText("$d ${getMonth(m+1)} $y")
                    }
                    else -> {
                        v.findViewById<EditText>(R.id.etCompleteDateFilterTo).setText("$d ${getMonth(m+1)} $y")
                    }
                }
            } else {
                when (tag) {
                    "due" -> {
                        v.findViewById<View>(R.id.llDueDetailWrapperAltTask).visibility = View.VISIBLE
                        v.findViewById<View>(R.id.llDueDetailMessageAltTask).visibility = View.GONE
                    }
                    "plan" -> {
                        v.findViewById<View>(R.id.llPlanDetailWrapperAltTask).visibility = View.VISIBLE
                        v.findViewById<View>(R.id.llPlanDetailMessageAltTask).visibility = View.GONE
                    }
                    "start" -> {
                        v.findViewById<View>(R.id.llStartDetailWrapperAltTask).visibility = View.VISIBLE
                        v.findViewById<View>(R.id.llStartDetailMessageAltTask).visibility = View.GONE
                    }
                    "remind" -> {
                        v.findViewById<View>(R.id.llRemindDetailWrapperAltTask).visibility = View.VISIBLE
                        v.findViewById<View>(R.id.llRemindDetailMessageAltTask).visibility = View.GONE
                    }
                }
                // Day and month are not padded here; the default lenient parsing still reads them.
                val tempDate = formatSave.parse("$y-${m+1}-$d")
                val datePerform = format.format(tempDate)

                when (tag) {
                    "due"-> {
                        v.findViewById<TextView>(R.id.tvDueDate).text = datePerform
                    }
                    "plan"-> {
                        v.findViewById<TextView>(R.id.tvPlanDate).text = datePerform
                    }
                    "remind"-> {
                        v.findViewById<TextView>(R.id.tvRemindDate).text = datePerform
                    }
                    else -> {
                        v.findViewById<TextView>(R.id.tvStartDate).text =
                            datePerform + " - " + v.findViewById<TextView>(R.id.tvStartTime).text
                        try {
                            // Counts minutes from now to the start time. When the start is at
                            // least a minute ahead (up to the bound in the check) and no due date
                            // is set, the user is told to set one.
                            if ((
                                        SimpleDateFormat("yyyy-MM-dd HH:mm",
                                            Locale(AppInfo.getLanguage(this))).
                                        parse(v.findViewById<TextView>(R.id.tvStartTime).text.toString()).
                                        time - SimpleDateFormat("yyyy-MM-dd HH:mm",
                                            Locale(AppInfo.getLanguage(this))).
                                        format(Date()).
                                        toDate("yyyy-MM-dd HH:mm").
                                        time) / 60000
                                                in 1..1500000 &&
                                v.findViewById<TextView>(R.id.tvDueDate).text == getString(R.string.still_unassign)
                            ) {
                                showAlertDialogLimit(this)
                            }
                        } catch (error: Exception) {
                            // A start time that does not parse skips the check.
                            print(error)
                        }
                    }
                }

                // Only task field picks close the sheet; in filter mode it stays open after a
                // pick.
                bottomDateDialog.dismiss()
            }
        }

    }

    /**
     * Member picker for the assignee filter (isFilter) or for the add dialog. The field's current
     * text is passed so the adapter can mark that member and scroll to it. Taps are handled by
     * TaskBoardActivityMemberClickListener.
     */
    @SuppressLint("InflateParams")
    internal fun showMemberBottom(v: View, isFilter : Boolean) {
        val view = layoutInflater.inflate(R.layout.dialog_list_search, null)

        bottomMemberDialog = BottomSheetDialog(view.context)
        bottomMemberDialog.setContentView(view)
        bottomMemberDialog.show()
        bottomMemberDialog.setCancelable(false)
        bottomMemberDialog.setCanceledOnTouchOutside(true)

        view.rv_list.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        view.rv_list.adapter = memberAdapter

        // The assignee text currently in the field is passed as the preselected value.
        val somePreviousValue = if(isFilter) v.findViewById<EditText>(R.id.etAssignFilter).text.toString()
            else v.findViewById<TextView>(R.id.tvAssign).text.toString()

        for(i in members){
            i.isMore = false
        }

        memberAdapter.setList(members,somePreviousValue)
        memberAdapter.setOnItemClickListener(TaskBoardActivityMemberClickListener(isFilter, v, this))

        memberAdapter.notifyDataSetChanged()
        view.rv_list.scrollToPosition(memberAdapter.getPositionSelected())

        view.search_text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                memberAdapter.getFilter(s.toString())
            }

        })
    }

    /**
     * Back closes the message dialog or the project dialog first, and leaves the activity only
     * when neither is showing.
     */
    override fun onBackPressed() {
        if (dialogOK != null) {
            if (dialogOK!!.isShowing) {
                dialogOK!!.dismiss()
                return
            }
        }
        if (dialogEditProject != null) {
            if (dialogEditProject!!.isShowing) {
                dialogEditProject!!.dismiss()
                return
            }
        }
        super.onBackPressed()
    }

    /**
     * Month and year wheels for the range picker. Choose scrolls the range picker to day 28 of the
     * chosen month, a day every month has. The month wheel's value is 0-based, as Calendar
     * expects.
     */
    private fun showMonthYearDialog(startYear: Int, endYear: Int, viewDateRange: View, currMonth: Int, currYear: Int) {
        val builder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val view = layoutInflater.inflate(R.layout.dialog_month_picker, null)
        val numberPickerMonth = view.findViewById<NumberPicker>(R.id.picker_month)
        val numberPickerYear = view.findViewById<NumberPicker>(R.id.picker_year)
        val relativeCancel = view.findViewById<RelativeLayout>(R.id.relative_cancel)
        val relativeChoose = view.findViewById<RelativeLayout>(R.id.relative_choose)
        val cal = Calendar.getInstance()

        val face = Typeface.createFromAsset(assets, "fonts/OpenSans-Regular.ttf")
        numberPickerMonth.setTypeface(face)
        numberPickerYear.setTypeface(face)

        numberPickerMonth.minValue = 0
        numberPickerMonth.maxValue = Months.size-1
        numberPickerMonth.wrapSelectorWheel = true
        numberPickerMonth.displayedValues = Months
        numberPickerMonth.value = currMonth
        numberPickerMonth.setFormatter { value -> Months[value] }

        numberPickerYear.minValue = startYear
        numberPickerYear.maxValue = endYear
        numberPickerYear.value = currYear

        builder.setView(view)

        val dialog = builder.create()
        dialog.show()

        relativeChoose.setOnClickListener {
            val gc = Calendar.getInstance()
            gc.set(numberPickerYear.value, numberPickerMonth.value, 28)
            viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).scrollToDate(gc.time)
            dialog.dismiss()
        }
        relativeCancel.setOnClickListener{ dialog.dismiss() }
    }

    /**
     * Message dialog whose OK acts by type: "error_400" and "delete_project" close the activity,
     * "edit_project" updates the header name and closes the project dialog, and any other type
     * only closes the message. It is not shown while the activity is finishing.
     */
    @SuppressLint("RestrictedApi","InflateParams")
    private fun showOK(message : String, type : String){
        val builder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val view = this.layoutInflater.inflate(R.layout.dialog_ok, null)
        builder.setView(view,25,20,25,20)

        dialogOK = builder.create()
        dialogOK?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (!this.isFinishing) {
            dialogOK?.show()
        }
        view.tvMessage.text = message

        view.btn_yes.setOnClickListener {
            dialogOK?.dismiss()
            when (type) {
                "error_400" -> {
                    finish()
                }
                "delete_project" -> {
                    finish()
                }
                "edit_project" -> {
                    findViewById<TextView>(R.id.textProjectName).text = sendProjectName
                    findViewById<TextView>(R.id.noImageText).text = sendProjectName.take(1).toUpperCase()
                    dialogEditProject?.dismiss()
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    internal fun showPriorityBottom(v: View, isFilter: Boolean) {
        // Rebuilt on every opening. The ids run opposite to rank (High 1, Low 3).
        priorities.clear()
        // The sheet lists the priorities in the order Low, Medium, High.
        priorities.add(TaskPriority(3, "Low", "#5CB85C", false))
        priorities.add(TaskPriority(2, "Medium", "#FF8040", false))
        priorities.add(TaskPriority(1, "High", "#F44336", false))

        val view = layoutInflater.inflate(R.layout.dialog_list_search, null)
        bottomPriorityDialog = BottomSheetDialog(view.context)
        bottomPriorityDialog.setContentView(view)
        bottomPriorityDialog.show()
        bottomPriorityDialog.setCancelable(false)
        bottomPriorityDialog.setCanceledOnTouchOutside(true)

        // The priority list has no search field.
        view.search_text.visibility = View.GONE
        view.rv_list.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        view.rv_list.adapter = priorityAdapter

        val somePreviousValue = if(isFilter) v.findViewById<EditText>(R.id.etPriorityFilter).text.toString()
            else v.findViewById<TextView>(R.id.tvPriority).text.toString()
        priorityAdapter.setList(priorities,somePreviousValue)
        priorityAdapter.setOnItemClickListener(TaskBoardActivityPriorityClickListener(isFilter, v, this))
        view.rv_list.scrollToPosition(priorityAdapter.getPositionSelected())
    }

    // ************************* STATUS & SUMMARY ***********************/
    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    private fun showRangeDateBottom(v: View, tag: String) {
        // Range sheet spanning from 15 years back to 15 years ahead, preselecting the saved range
        // or today. Choose stores the first and last selected days in both formats and writes one
        // line, or two when they differ. Tapping the title opens the month/year wheels at the
        // first visible month.
        val viewDateRange = layoutInflater.inflate(R.layout.dialog_calendar_range, null)
        bottomSheetDialog = BottomSheetDialog(viewDateRange.context)
        bottomSheetDialog.setContentView(viewDateRange)
        bottomSheetDialog.show()

        // Years come from the deprecated Date.year, which counts from 1900.
        val startYear = Date().year - 15 + 1900
        val currentYear = Date().year
        val nextYear = Date().year +15 + 1900
        val startCalendar = Calendar.getInstance()
        val nextYearCalendar = Calendar.getInstance()
        startCalendar.set(startYear, 0, 1)
        nextYearCalendar.set(nextYear + 1, 0, 1)
        val fontLight = Typeface.createFromAsset(assets, "fonts/OpenSans-Regular.ttf")
        viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).apply {
            this.setTypeface(fontLight)
            this.setDateTypeface(fontLight)
            this.setTitleTypeface(fontLight)
        }
        if (dateStart != null) {
            val date1 = SimpleDateFormat("yyyy-MM-dd").parse(dateStart)
            val date2 = SimpleDateFormat("yyyy-MM-dd").parse(dateEnd)
            val dates = listOf(date1, date2)
            viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).init(
                    startCalendar.time, nextYearCalendar.time, SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(this))))
                    .inMode(CalendarPickerView.SelectionMode.RANGE).withSelectedDates(dates)
        } else {
            viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).init(
                    startCalendar.time, nextYearCalendar.time, SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(this))))
                    .inMode(CalendarPickerView.SelectionMode.RANGE)
                    .withSelectedDate(Date())
        }
        viewDateRange.findViewById<Button>(R.id.picker_choose).setOnClickListener {
            val selectedDate = viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).selectedDates
            displayStartDate = SimpleDateFormat("dd MMM yyyy").format(selectedDate[0])
            dateStart = SimpleDateFormat("yyyy-MM-dd").format(selectedDate[0])
            // The last selected day is taken as the end, so a single pick gives equal start and
            // end and a one-line text.
            displayEndDate = SimpleDateFormat("dd MMM yyyy").format(selectedDate[selectedDate.size - 1])
            dateEnd = SimpleDateFormat("yyyy-MM-dd").format(selectedDate[selectedDate.size - 1])
            v.findViewById<TextView>(R.id.tvDueDate).text = if (displayStartDate == displayEndDate) displayEndDate else "$displayStartDate\n$displayEndDate"
            bottomSheetDialog.dismiss()
        }

        viewDateRange.findViewById<LinearLayout>(R.id.picker_date).setOnClickListener {
            val title = viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).layoutManager
            val firstItem = (title as LinearLayoutManager).findFirstVisibleItemPosition()
            // The picker lists months starting from January of startYear, so item 14 is month
            // index 2 of startYear + 1.
            val currMonth = (firstItem%12)
            val currYear = (firstItem/12).toDouble().let { it1 -> kotlin.math.floor(it1).toInt()+startYear }

            showMonthYearDialog(startYear, nextYear, viewDateRange, currMonth, currYear)
        }
    }

    /**
     * Sets the completion filter and highlights only its chip: "Y" the complete chip, "N" the
     * incomplete one.
     */
    private fun showStatusAble(value: String, v: View) {
        filterStatus = value
        v.findViewById<TextView>(R.id.etStsComplete).setBackgroundResource(R.drawable.cornerfull_blue_secondary2)
        v.findViewById<TextView>(R.id.etStsComplete).setTextColor(resources.getColor(R.color.mainSolroren))
        v.findViewById<TextView>(R.id.etStsIncomplete).setBackgroundResource(R.drawable.cornerfull_blue_secondary2)
        v.findViewById<TextView>(R.id.etStsIncomplete).setTextColor(resources.getColor(R.color.mainSolroren))
        if (value == "Y") {
            v.findViewById<TextView>(R.id.etStsComplete).setBackgroundResource(R.drawable.cornerfull_blue_5dp)
            v.findViewById<TextView>(R.id.etStsComplete).setTextColor(resources.getColor(R.color.white))
        } else if (value == "N") {
            v.findViewById<TextView>(R.id.etStsIncomplete).setBackgroundResource(R.drawable.cornerfull_blue_5dp)
            v.findViewById<TextView>(R.id.etStsIncomplete).setTextColor(resources.getColor(R.color.white))
        }
        checkFilterRemove(v)
    }

    /**
     * Sets the summary filter and highlights the "OVERDUE" or the "UNTRACKED" chip.
     */
    private fun showSummaryAble(value: String, v: View) {
        filterSummary = value
        v.findViewById<TextView>(R.id.etSummaryOverdue).setBackgroundResource(R.drawable.cornerfull_blue_secondary2)
        v.findViewById<TextView>(R.id.etSummaryOverdue).setTextColor(resources.getColor(R.color.mainSolroren))
        v.findViewById<TextView>(R.id.etSummaryUnscheduled).setBackgroundResource(R.drawable.cornerfull_blue_secondary2)
        v.findViewById<TextView>(R.id.etSummaryUnscheduled).setTextColor(resources.getColor(R.color.mainSolroren))
        if (value == "OVERDUE") {
            v.findViewById<TextView>(R.id.etSummaryOverdue).setBackgroundResource(R.drawable.cornerfull_blue_5dp)
            v.findViewById<TextView>(R.id.etSummaryOverdue).setTextColor(resources.getColor(R.color.white))
        } else if (value == "UNTRACKED") {
            v.findViewById<TextView>(R.id.etSummaryUnscheduled).setBackgroundResource(R.drawable.cornerfull_blue_5dp)
            v.findViewById<TextView>(R.id.etSummaryUnscheduled).setTextColor(resources.getColor(R.color.white))
        }
        checkFilterRemove(v)
    }

    /**
     * Tag picker over the suggestions. A tap toggles the tag by its text, rewrites the field as a
     * comma-separated list and closes the sheet.
     */
    private fun showTagBottom(b: View) {
        val viewList = layoutInflater.inflate(R.layout.dialog_list_search, null)
        bottomTagDialog = BottomSheetDialog(viewList.context)
        bottomTagDialog.setContentView(viewList)
        bottomTagDialog.show()
        bottomTagDialog.setCancelable(false)
        bottomTagDialog.setCanceledOnTouchOutside(true)

        viewList.findViewById<RecyclerView>(R.id.rv_list).apply {
            layoutManager = LinearLayoutManager(this@TaskBoardActivity,RecyclerView.VERTICAL, false)
            adapter = tagAdapter
        }

        val listString = ArrayList<Tag>()
        suggestionTags.forEach {
            listString.add(it)
        }

        tagAdapter.setListMultiple(listString,tags)
        tagAdapter.setOnItemClickListener(object : TaskTagAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: Tag, position: Int) {
                val tag = tags.find { it.tag == item.tag }
                if(tag != null){
                    tags.remove(tag)
                } else {
                    tags.add(item)
                }

                val listString = ArrayList<String?>()
                tags.forEach {
                    listString.add(it.tag)
                }
                b.findViewById<EditText>(R.id.etTagFilter).setText(listString.toString().replace("[", "").replace("]", ""))
                checkFilterRemove(b)
                bottomTagDialog.dismiss()
            }
        })

        viewList.findViewById<EditText>(R.id.search_text).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                tagAdapter.getFilter(s.toString())
            }
        })
    }

    //**************************** MAIN MENU *********************************/
    private fun showTaskDetailActivity(item: TaskItem, position: Int) {
        // Opens the task detail screen with the task's fields as extras. Its results arrive under
        // TASK_DETAIL.
        val intent = Intent(this, TaskDetailActivity::class.java)
        intent.putExtra("taskId", item.taskId)
        intent.putExtra("taskName", item.taskName)
        intent.putExtra("taskPriority", item.taskPriority)
        intent.putExtra("taskDueDate", item.taskDueDate)
        intent.putExtra("taskStartDate", item.taskStartDate)
        intent.putExtra("taskDesc", item.taskDesc)
        intent.putExtra("taskStatus", item.taskStatus)
        intent.putExtra("assigedName", item.assignedName)
        intent.putExtra("assigedImage", item.assignedImage)
        intent.putExtra("assignedId", item.assignedId)
        intent.putExtra("position", position)
        intent.putExtra("projectCusId", item.projectCusId)
        intent.putExtra("projectId", item.projectId)
        intent.putExtra("columnId", item.columnId)
        intent.putExtra("columnName", item.columnName)
        intent.putExtra("projectMember", Gson().toJson(item.members))
        startActivityForResult(intent, TASK_DETAIL)
        overridePendingTransition(0, 0)
    }

    /**
     * Full screen detail pager for a task. The back key closes it, redraws the task's column when
     * the column is known, and refreshes the banners.
     */
    private fun showTaskDetailDialog(item: TaskItem, column: Int?, position: Int) {
        val dialogBuilder = AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault)
        val viewDetail = layoutInflater.inflate(R.layout.dialog_task_detail, null)
        setTaskDetail(viewDetail, column, position)
        dialogBuilder.setView(viewDetail)
        dialogTaskDetail = dialogBuilder.create()
        dialogTaskDetail?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogTaskDetail?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        dialogTaskDetail?.show()
        dialogTaskDetail?.setOnKeyListener { dialog, keyCode, event ->
            if ((event.action == KeyEvent.ACTION_DOWN)) {
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        dialogTaskDetail?.dismiss()
                        if (column != null)
                            mBoardView?.getAdapter(column)?.notifyDataSetChanged()
                        getCompleteMessage()
                        true
                    }
                    else -> false
                }
            } else {
                false
            }
        }

        setStatusBar(dialogTaskDetail)
    }

    /**
     * The chooser is wired before bottomViewDialog is assigned; its buttons read the field only
     * when tapped, by which time it is set.
     */
    private fun showTaskViewDialog() {
        val viewTask = layoutInflater.inflate(R.layout.dialog_task_view, null)
        setTaskView(viewTask)
        bottomViewDialog = BottomSheetDialog(viewTask.context)
        bottomViewDialog.setContentView(viewTask)
        bottomViewDialog.show()
    }

    /**
     * Chooser between the camera and the file explorer. Each path checks its permission first.
     */
    @SuppressLint("RestrictedApi", "SetTextI18n")
    private fun startDialogGalleryCamera() {
        val dialogBuilder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_change_photo, null)
        view.findViewById<TextView>(R.id.title_header).text = "Upload File Option"
        view.findViewById<TextView>(R.id.title_detail).text = "How do you want to upload your file?"
        val cameraImage = view.findViewById<Button>(R.id.btnCamera)
        val galleryImage = view.findViewById<Button>(R.id.btnGallery)
        galleryImage.text = "Explore"
        dialogBuilder.setView(view, 25, 20, 25, 20)

        dialogChangePhoto = dialogBuilder.create()
        dialogChangePhoto!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogChangePhoto!!.show()

        cameraImage.setOnClickListener { verifyCameraPermissions() }
        galleryImage.setOnClickListener { verifyStoragePermissions() }
    }

    /**
     * Page view of the detail pager that last started a subtask or camera flow. onActivityResult
     * clicks its hidden trigger buttons.
     */
    var taskDetailView : View? = null

    /**
     * Formats a Date as yyyy-MM-dd from its deprecated fields: month index 2 and day 5 give
     * ...-03-05 after the year.
     */
    fun getCalDate(d: Date): String {
        return "${d.year + 1900}-${if (d.month + 1 <= 9) "0" else ""}${d.month + 1}-${if (d.date > 9) "" else "0"}${d.date}"
    }

    /**
     * Lists every day from start to end as yyyy-MM-dd, with the end included unless isFirst is
     * set. Example: day 1 to day 3 gives three strings, or two with isFirst. The list is empty
     * when either end is null.
     */
    @SuppressLint("SimpleDateFormat")
    fun getDates(start: String?, end: String?, isFirst : Boolean):ArrayList<String> {
        val dates = ArrayList<String>()

        if (start != null && end != null) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")

            val startDate: Date = dateFormat.parse(start)!!
            val diff = dateFormat.parse(end)!!.time - startDate.time

            // on the first call the end day itself is left out
            val lastDay = if (isFirst) {
                TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) - 1L
            } else {
                TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)
            }

            for (day in 0L..lastDay) {
                val calendar = Calendar.getInstance()
                calendar.time = startDate
                calendar.add(Calendar.DAY_OF_YEAR, day.toInt())
                dates.add(dateFormat.format(calendar.time))
            }
        }

        return dates
    }

    override fun dismissLoading() {
        super.dismissLoading()
    }

    /**
     * Closes only the latest progress dialog.
     */
    override fun dismissProgress() {
        if (dialogAvi != null) {
            dialogAvi!!.dismiss()
        }
    }

    /**
     * Routes results by request code: detail screen outcomes, the camera, the member screen, the
     * cover picker, detail attachments and the crop step. Any other request code shows a generic
     * error.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == TASK_DETAIL) {
            // Both delete and back click the hidden subtask trigger of the stored detail page.
            if (resultCode == TASK_DETAIL_DELETE) {
                if (taskDetailView != null) {
                    taskDetailView!!.findViewById<Button>(R.id.triggerSubtask)?.performClick()
                }
            } else if (resultCode == TASK_DETAIL_DUPLICATE) {
                if (data != null) {

                    val dataResult = data.getIntExtra(
                        "position", 0
                    )
                    // The duplicate uses the task at the returned position in the focused column.
                    sendDuplicateItem = boards[mBoardView?.focusedColumn!!].boardItem[dataResult]
                    if (sendDuplicateItem != null) {
                        openDuplicateTask(sendDuplicateItem!!)
                    }
                }
            } else if (resultCode == TASK_DETAIL_BACK) {
                if (taskDetailView != null) {
                    taskDetailView!!.findViewById<Button>(R.id.triggerSubtask)?.performClick()
                }
            }
        } else if (requestCode == 0) {
            // Camera result: the photo saved as temp.jpg is compressed, rotated from its EXIF
            // orientation on older systems, saved as an image Uri and passed to the cropper. The
            // cropper's result comes back under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            if (resultCode == Activity.RESULT_OK) {
                val path =
                    getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
                var f = File(path)

                f.listFiles().forEach {
                    if (it.name == "temp.jpg") {
                        f = it
                    }
                }


                if (!f.exists()) {
                    showToast("Error while capturing image")
                    return
                }

                val imageUrl = f.absolutePath
                val curFile = File(imageUrl)

                try {
                    val compressedImageFile: File = Compressor(this).compressToFile(curFile)

                    val selectedOutputPath: Uri = Uri.fromFile(compressedImageFile)
                    val `is`: InputStream? =
                        contentResolver.openInputStream(selectedOutputPath)
                    val imgParams: ExifInterface?
                    var orientation = 1
                    var compressedImage: Bitmap

                    // for devices running Android 7.0+
                    if (Build.VERSION.SDK_INT > 23) {

                        // A container of image information
                        imgParams = `is`!!.use { ExifInterface(it) }
                        // Extract orientation information
                        orientation = imgParams.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED
                        )

                        compressedImage =
                            BitmapFactory.decodeFile(compressedImageFile.absolutePath)

                    } else {

                        // Extract orientation information
                        `is`?.close()
                        compressedImage =
                            Compressor(this).compressToBitmap(curFile)
                        val exif = ExifInterface(imageUrl)

                        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)

                        when (orientation) {
                            ExifInterface.ORIENTATION_ROTATE_90 -> compressedImage = rotateImage(compressedImage, 90f)
                            ExifInterface.ORIENTATION_ROTATE_180 -> compressedImage = rotateImage(compressedImage, 180f)
                            ExifInterface.ORIENTATION_ROTATE_270 -> compressedImage = rotateImage(compressedImage, 270f)

                            else -> {
                            }
                        }
                    }


                    // The processed bitmap is saved as an image Uri for the cropper.
                    val resizedUri = ImageUtils.getImageUri(this, compressedImage)


                    CropImage.activity(resizedUri).start(this)

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        } else if (requestCode == TASK_MEMBER) {
            // A member change reloads the project.
            if (resultCode == TASK_MEMBER_UPDATE && data != null) {
                try {
                    getProjectDetail("cleared")
                } catch (e: Exception) {
                    // a failed refresh leaves the current board as it is
                }
            }
        } else if (requestCode == TASK_COVER_IMAGE) {
            // Cover from the file picker: the path is resolved, files over 5 MB are refused, and
            // anything else is uploaded for this project.
            if (resultCode == Activity.RESULT_OK) {

                if (data != null) {
                    val dataUri: Uri? = data.data

                    if (dataUri != null) {

                        val file: File
                        // From Android 11 (API 30) the path is resolved through AppInfo, earlier
                        // through FilePathUtils.
                        val path = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            AppInfo.getFilePath(this, dataUri)
                        }
                        else {
                            FilePathUtils.getPath(this, dataUri)
                        }

                        if (path != null) {
                            file = File(path)
                            if (FileUtils.getFileSizeInMB(file) > 5L) {
                                showToast("Maksimum file upload is 5 MB")
                            }
                            else {
                                if (projectId != null) {
                                    presenter.editImageProject(path, projectId!!.toInt())
                                }
                            }
                        }
                    }

                }

                // The chooser closes after any successful pick, even when the file was refused.
                dialogChangePhoto!!.dismiss()

            }
        } else if (requestCode == TaskDetailViewHolder.TASK_ATTCH_IMAGE) {
            // Attachments for the open task page. Several files come in clipData and are collected
            // into a set, with files over 5 MB dropped; a single file arrives in data.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    val allSupportPath = HashSet<String>()
                    if (data.clipData != null) {
                        val mClipData = data.clipData
                        if (mClipData?.itemCount!! > 0) {

                            for (i in 0 until mClipData!!.itemCount) {
                                val uri = mClipData.getItemAt(i).uri
                                val path = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    AppInfo.getFilePath(this, uri)
                                }
                                else {
                                    FilePathUtils.getPath(this, uri)
                                }
                                if (path != null) {
                                    val file = File(path)
                                    if (FileUtils.getFileSizeInMB(file) > 5L) {
                                        showToast("Maksimum file upload is 5 MB")
                                    }
                                    else {
                                        allSupportPath.add(path)
                                    }
                                }
                            }

                            if (allSupportPath.isNotEmpty()) {

                                // The paths are handed over through preferences, and clicking the
                                // hidden trigger makes the detail page read them.
                                PrefsHelperB.setTaskFileMulti(allSupportPath)
                                taskDetailView?.findViewById<Button>(R.id.triggerAddMulti)?.performClick()
                            }
                        }
                        else {
                            showToast("NO DATA RETURN")
                        }


                    }

                    // Read only without clip data, as some pickers send one file in both.
                    val dataUri: Uri? = if (data.clipData == null) data.data else null


                    if (dataUri != null) {
                        val file: File
                        val path = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            AppInfo.getFilePath(this, dataUri)
                        }
                        else {
                            FilePathUtils.getPath(this, dataUri)
                        }

                        if (path != null) {
                            file = File(path)
                            if (FileUtils.getFileSizeInMB(file) > 5L) {
                                showToast("Maksimum file upload is 5 MB")
                            }
                            else {
                                PrefsHelperB.setTaskFileTemp(path)
                                taskDetailView?.findViewById<Button>(R.id.triggerAddFile)?.performClick()
                            }
                        }


                    }
                } else {
                    showToast("NO DATA RETURN")
                }
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Cropped image: with taskPositionTemp null it becomes the project cover; otherwise it
            // goes to the stored detail page as a file.
            if (data != null) {
                val result = CropImage.getActivityResult(data)

                if (resultCode == Activity.RESULT_OK) {
                    val resultUri = result.uri
                    if (taskPositionTemp == null) {
                        if (projectId != null) {
                            presenter.editImageProject(resultUri.path!!, projectId!!.toInt())
                        }
                        dialogChangePhoto?.dismiss()

                    }
                    else {
                        val dataResult = taskPositionTemp!!.toInt()
                        PrefsHelperB.setTaskFileTemp(resultUri.path)
                        taskDetailView?.findViewById<Button>(R.id.triggerAddFile)?.performClick()
                    }


                }
                else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    val error = result.error
                    showToast("Cropped error: $error")

                    if (dialogChangePhoto != null) {
                        dialogChangePhoto!!.dismiss()
                    }
                }
            }
        }
        else {
            showToast(getString(R.string.something_wrong))
        }

    }

    /**
     * Removes the realtime listener and lets the presenter release its work.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::taskListener.isInitialized) taskQuery?.removeEventListener(taskListener)
        presenter.onDestroy()
    }

    /**
     * The realtime listener is set up again on each resume, replacing the previous one, and the
     * discussion badge is refreshed.
     */
    override fun onResume() {
        super.onResume()
        listenTaskFirebase()
        getDiscussionCount()
    }

    /**
     * Initialisation order matters: the header, buttons, list and board views are prepared before
     * the first project load, whose handler rebuilds them. The dashboard chain and the tag
     * suggestions start at the same time. A notification can pass requestId, parentId and type to
     * open a task or a discussion straight away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_task_board)
        initHeaderName()
        initButtons()


        tempView = getString(R.string.board)
        checkCurrentView()
        initRVListView()
        initBoardView()
        initCalendar()
        initDashboard()
        getProjectDetail("cleared")
        getSuggestionTag()
        getDashboardTask()
        val requestId = intent.getStringExtra("requestId")
        // A requestId of "0", or a missing parentId or type, opens nothing extra.
        if (requestId != null) {
            if (requestId != "0") {
                val parentId = intent.getStringExtra("parentId")
                if (parentId != null) {
                    val type = intent.getStringExtra("type")
                    if (type != null) {
                        when (type) {
                            "Task Management" -> {
                                val detailIntent = Intent(this, TaskDetailActivity::class.java)
                                // Task notifications open the detail screen with the task, project
                                // and comment ids taken from this intent.
                                detailIntent.putExtra("taskId", getIntent().getIntExtra("taskId", 0))
                                detailIntent.putExtra("projectCusId", getIntent().getIntExtra("projectCusId", 0))
                                detailIntent.putExtra("commentId", getIntent().getIntExtra("commentId", 0))
                                startActivity(detailIntent)
                                overridePendingTransition(0, 0)
                            }
                            "Task Comment" -> {
                                val detailIntent = Intent(this, TaskDetailActivity::class.java)
                                detailIntent.putExtra("taskId", getIntent().getIntExtra("taskId", 0))
                                detailIntent.putExtra("projectCusId", getIntent().getIntExtra("projectCusId", 0))
                                detailIntent.putExtra("commentId", getIntent().getIntExtra("commentId", 0))
                                startActivity(detailIntent)
                                overridePendingTransition(0, 0)
                            }
                            else -> {
                                // Any other type opens the project discussion.
                                val discussionIntent = Intent(this, TaskDiscussionActivity::class.java)
                                discussionIntent.putExtra("projectId", projectId)
                                discussionIntent.putExtra("requestId", requestId)
                                discussionIntent.putExtra("parentId", parentId)
                                discussionIntent.putExtra("type", type)

                                startActivity(discussionIntent)
                                overridePendingTransition(0, 0)
                            }
                        }
                    }
                }
            }
        }

        // Keeps the first non-zero board width seen in a layout pass.
        val widthBoard = Ref.IntRef()
        val scrollViewTreeObserver = mBoardView?.getViewTreeObserver()
        scrollViewTreeObserver?.addOnGlobalLayoutListener {
            // keep the board width from its first layout pass
            if (widthBoard.element == 0) {
                widthBoard.element = mBoardView?.width ?: 0
            }
        }


    }

    /**
     * Starts a list row drag when the adapter asks for one.
     */
    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder?) {
        if (viewHolder != null) {
            mItemTouchHelper?.startDrag(viewHolder)
        }

    }

    /**
     * The blank task now exists. Its details are sent as an edit to the column chosen the same way
     * as in addItem, with status "N", the saved range, and the current device time formatted with
     * a literal Z.
     */
    @SuppressLint("SimpleDateFormat")
    override fun resolveAddActivity(response: AddEditActivityResponse) {
        if (response.response_code == 200) {
            var it = if (isEndAdd == "end") {
                boards[0].boardId
            } else boards[mBoardView?.focusedColumn!!].boardId
            var editAct = EditActivityPayload(
                PrefsHelperB.token!!,
                PrefsHelperB.cusId!!.toInt(),
                it,
                response.id,
                sendAddItem!!.taskName,
                sendAddItem!!.taskPriority,
                sendAddItem!!.assignedId,
                sendAddItem!!.assignedName,
                sendAddItem!!.assignedImage,
                sendAddItem!!.taskDesc,
                dateEnd,
                projectId!!.toInt(),
                "N",
                dateStart,
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(Date())
            )

            presenter.editActivity(editAct, true)
        } else if (response.message_detail != null) {
            showOK(response.message_detail, "error")
        }
    }

    /**
     * Adding, editing or deleting a column reloads the whole project on success.
     */
    override fun resolveAddColumn(response: CommonResponse) {
        if (response.responseCode == 200) {
            getProjectDetail("cleared")
        } else if (response.messageDetail != null) {
            showOK(response.messageDetail, "error")
        }
    }

    override fun resolveAddComment(response: StoreCommentResponse) {
        super.resolveAddComment(response)
    }

    override fun resolveAddFileActivity(response: LeaveUploadResponse?) {
        super.resolveAddFileActivity(response)
    }

    override fun resolveAddImageProject(response: UploadImageProjectResponse, fileName: String) {
        super.resolveAddImageProject(response, fileName)
    }

    override fun resolveAddMember(response: CommonResponse) {
        super.resolveAddMember(response)
    }

    override fun resolveAddProject(response: CommonResponse) {
        super.resolveAddProject(response)
    }

    override fun resolveAddTag(response: CommonResponse) {
        super.resolveAddTag(response)
    }

    /**
     * A status change refreshes only the banners; the card was already flipped.
     */
    override fun resolveCompleteActivity(response: AddEditActivityResponse) {
        if (response.response_code == 200) {
            getCompleteMessage()
        } else if (response.message_detail != null) {
            showOK(response.message_detail, "error")
        }
    }

    /**
     * Fills three banners from the completion response. Each highlights part of a text, either a
     * count or a last completion date, found with indexOf. Example: "We have created 3 tasks
     * today" colours and bolds the "3". Tapping a banner shows its text in an alert.
     */
    @SuppressLint("SetTextI18n")
    override fun resolveCompleteMessage(response: CompleteMessageResponse) {
        if (response.response_code == 200) {
            if (response.data.created_task_today > 0) {
                findViewById<TextView>(R.id.created_task_text).visibility = View.VISIBLE
                var wordtoSpan = SpannableString("We have created ${response.data.created_task_today} tasks today")

                val start =
                    wordtoSpan.indexOf(response.data.created_task_today.toString(), 0, false)
                val end = start + response.data.created_task_today.toString().length

                wordtoSpan.setSpan(
                    ForegroundColorSpan(resources.getColor(R.color.orange)),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                )
                wordtoSpan.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                findViewById<TextView>(R.id.created_task_text).text = wordtoSpan
                findViewById<TextView>(R.id.created_task_text).setOnClickListener {
                    Utility().alert(this, (it as TextView).text.toString())
                }
            } else {
                findViewById<TextView>(R.id.created_task_text).visibility = View.GONE
            }

            if (response.data.other_complete_today > 0) {
                findViewById<TextView>(R.id.other_complete_text).visibility = View.VISIBLE
                // The count is highlighted where it first appears in the server message.
                var wordtoSpan = SpannableString(response.data.other_message)

                val start =
                    wordtoSpan.indexOf(response.data.other_complete_today.toString(), 0, false)
                val end = start + response.data.other_complete_today.toString().length

                wordtoSpan.setSpan(
                    ForegroundColorSpan(resources.getColor(R.color.green)),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                )
                wordtoSpan.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

                findViewById<TextView>(R.id.other_complete_text).text = wordtoSpan
                findViewById<TextView>(R.id.other_complete_text).setOnClickListener {
                    Utility().alert(this, (it as TextView).text.toString())
                }
            } else if (response.data.self_message == "") {
                // With no completions by others today and no own message, the others' last
                // completion date is shown when there is one.
                if (response.data.other_complete_date != "") {
                    findViewById<TextView>(R.id.other_complete_text).visibility = View.VISIBLE

                    var otherDateEndMessage = DateUtils.parse(
                        response.data.other_complete_date,
                        "yyyy-MM-dd", "EEE, dd MMM yyyy"
                    )?:""

                    var wordtoSpan =
                        SpannableString(response.data.other_message + otherDateEndMessage)

                    val start =
                        wordtoSpan.indexOf(otherDateEndMessage, 0, false)
                    val end = start + otherDateEndMessage.length

                    wordtoSpan.setSpan(
                        ForegroundColorSpan(resources.getColor(R.color.yellow_stroke)),
                        start,
                        end,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                    wordtoSpan.setSpan(
                        StyleSpan(Typeface.BOLD),
                        start,
                        end,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                    )

                    findViewById<TextView>(R.id.other_complete_text).text = wordtoSpan
                    findViewById<TextView>(R.id.other_complete_text).setOnClickListener {
                        Utility().alert(this, (it as TextView).text.toString())
                    }
                } else {
                    findViewById<TextView>(R.id.other_complete_text).visibility = View.GONE
                }
            } else {
                findViewById<TextView>(R.id.other_complete_text).visibility = View.GONE
            }

            if (response.data.self_complete_today > 0) {
                findViewById<TextView>(R.id.self_complete_text).visibility = View.VISIBLE
                var wordtoSpan = SpannableString(response.data.self_message)

                val start =
                    wordtoSpan.indexOf(response.data.self_complete_today.toString(), 0, false)
                val end = start + response.data.self_complete_today.toString().length

                wordtoSpan.setSpan(
                    ForegroundColorSpan(resources.getColor(R.color.green)),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                )
                wordtoSpan.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

                findViewById<TextView>(R.id.self_complete_text).text = wordtoSpan
                findViewById<TextView>(R.id.self_complete_text).setOnClickListener {
                    Utility().alert(this, (it as TextView).text.toString())
                }
            } else if (response.data.self_message != "") {
                // This exact server text signals that the date to show is other_complete_date.
                if (response.data.other_message == "Last task completed on ") {
                    if (response.data.other_complete_date != "") {
                        findViewById<TextView>(R.id.self_complete_text).visibility = View.VISIBLE

                        var selfDateEndMessage = DateUtils.parse(
                            response.data.other_complete_date,
                            "yyyy-MM-dd", "EEE, dd MMM yyyy"
                        )?:""

                        var wordtoSpan =
                            SpannableString(response.data.other_message + selfDateEndMessage)

                        val start =
                            wordtoSpan.indexOf(selfDateEndMessage, 0, false)
                        val end = start + selfDateEndMessage.length

                        wordtoSpan.setSpan(
                            ForegroundColorSpan(resources.getColor(R.color.yellow_stroke)),
                            start,
                            end,
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                        )
                        wordtoSpan.setSpan(
                            StyleSpan(Typeface.BOLD),
                            start,
                            end,
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                        )

                        findViewById<TextView>(R.id.self_complete_text).text = wordtoSpan
                        findViewById<TextView>(R.id.self_complete_text).setOnClickListener {
                            Utility().alert(this, response.data.other_message)
                        }
                    } else {
                        // Without a date, the whole self banner row is hidden.
                        findViewById<HorizontalScrollView>(R.id.self_complete_wrapper).visibility = View.GONE
                    }
                } else {
                    findViewById<TextView>(R.id.self_complete_text).visibility = View.VISIBLE
                    var selfDateEndMessage = DateUtils.parse(
                        response.data.self_complete_date,
                        "yyyy-MM-dd", "EEE, dd MMM yyyy"
                    )?:""

                    var wordtoSpan =
                        SpannableString(response.data.self_message + selfDateEndMessage)

                    val start =
                        wordtoSpan.indexOf(selfDateEndMessage, 0, false)
                    val end = start + selfDateEndMessage.length

                    wordtoSpan.setSpan(
                        ForegroundColorSpan(resources.getColor(R.color.yellow_stroke)),
                        start,
                        end,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                    wordtoSpan.setSpan(
                        StyleSpan(Typeface.BOLD),
                        start,
                        end,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                    )

                    findViewById<TextView>(R.id.self_complete_text).text = wordtoSpan
                    findViewById<TextView>(R.id.self_complete_text).setOnClickListener {
                        Utility().alert(this, response.data.self_message)
                    }
                }
            } else findViewById<TextView>(R.id.self_complete_text).visibility = View.GONE
        } else {
            showOK("${response.response_code}: ${response.message}", "error")
        }
    }

    override fun resolveCopyTaskProject(response: CommonResponse) {
        super.resolveCopyTaskProject(response)
    }

    override fun resolveDeleteActivity(response: AddEditActivityResponse) {
        if (response.response_code == 200) {
            getCompleteMessage()
        } else if (response.message_detail != null) {
            showOK(response.message_detail, "error")
        }
    }

    override fun resolveDeleteColumn(response: CommonResponse) {
        if (response.responseCode == 200) {
            getProjectDetail("cleared")
        } else if (response.messageDetail != null) {
            showOK(response.messageDetail, "error")
        }
    }

    override fun resolveDeleteComment(response: CommonResponse) {
        super.resolveDeleteComment(response)
    }

    override fun resolveDeleteDiscussion(response: CommonResponse) {
        super.resolveDeleteDiscussion(response)
    }

    override fun resolveDeleteFileActivity(response: CommonResponse) {
        super.resolveDeleteFileActivity(response)
    }

    override fun resolveDeleteFileDiscussion(response: CommonResponse) {
        super.resolveDeleteFileDiscussion(response)
    }

    /**
     * After a delete, the cover area and the header return to their empty state and the file name
     * is cleared.
     */
    override fun resolveDeleteImageProject(response: CommonResponse) {
        if (response.responseCode == 200) {
            coverImageBtn.visibility = View.VISIBLE
            coverImageFill.visibility = View.GONE

            sendProjectCover = ""
            projectImageName = ""

            initImageHeader()
        }
    }

    override fun resolveDeleteMember(response: CommonResponse) {
        super.resolveDeleteMember(response)
    }

    /**
     * A successful delete shows the server message, and confirming it closes the activity.
     */
    override fun resolveDeleteProject(response: CommonResponse) {
        if (response.responseCode == 200) {
            if (response.messageDetail != null) {
                showOK(response.messageDetail!!, "delete_project")
            }
        } else if (response.messageDetail != null) {
            showOK(response.messageDetail, "error")
        }
    }

    override fun resolveDuplicateActivity(response: CommonResponse) {
        when (response.responseCode) {
            200 -> {

            }
            else -> {
            }
        }
    }

    /**
     * The saved range is cleared whatever the outcome.
     */
    override fun resolveEditActivity(response: AddEditActivityResponse) {
        displayStartDate = null
        dateStart = null
        displayEndDate = null
        dateEnd = null

        if (response.response_code == 200) {
            getCompleteMessage()
        } else if (response.message_detail != null) {
            showOK(response.message_detail, "error")
        }
    }

    override fun resolveEditColumn(response: CommonResponse) {
        if (response.responseCode == 200) {
            getProjectDetail("cleared")
        } else if (response.messageDetail != null) {
            showOK(response.messageDetail, "error")
        }
    }

    /**
     * A successful upload shows the image from the local path and keeps the server's file name for
     * later edits.
     */
    override fun resolveEditImageProject(response: UploadImageProjectResponse, path: String) {
        if (response.response_code == 200) {
            setImageCover(path)
            initImageHeader()
            projectImageName = response.file_name
        }
    }

    override fun resolveEditMember(response: CommonResponse) {
        super.resolveEditMember(response)
    }

    override fun resolveEditProject(response: CommonResponse) {
        if (response.responseCode == 200) {
            if (response.messageDetail != null) {
                showOK(response.messageDetail!!, "edit_project")
            }
        } else if (response.messageDetail != null) {
            showOK(response.messageDetail, "error")
        }
    }

    override fun resolveFavoriteProject(response: CommonResponse) {
        super.resolveFavoriteProject(response)
    }

    /**
     * Stores the chat room id that the discussion button needs.
     */
    override fun resolveGetRoomId(response: GetRoomIdResponse) {
        if (response.response_code == 200) {
            roomId = response.data
        }
    }

    /**
     * Applies a project load: header, project fields, summary totals and members, then either the
     * calendar list (in calendar view) or boards, with the first page of each column. The list
     * view and the board are then rebuilt from boards. A 400 response shows the message, and
     * confirming it leaves the activity.
     */
    override fun resolveGetProjectDetail(response: GetProjectDetailResponse, status: String) {
        dismissProgress()
        when (response.response_code) {
            200 -> {
                projectOwnerName = response.data.created_by_name
                projectOwnerId = response.data.created_by
                projectCusId = response.data.cus_id
                projectImageName = response.data.image_name

                summaryAll = response.total_all
                summaryComplete = response.total_complete
                summaryIncomplete = response.total_incomplete
                summaryOverdue = response.total_overdue

                // The title from the server replaces the name taken from the intent.
                if (response.data.title.isNotEmpty()) {
                    sendProjectName = response.data.title
                    if (title != "" && title != null) {
                        findViewById<TextView>(R.id.textProjectName).text = sendProjectName
                        findViewById<TextView>(R.id.noImageText).text =
                            sendProjectName?.take(1)?.uppercase(Locale.getDefault())
                    } else {
                        findViewById<TextView>(R.id.noImageText).text =
                            findViewById<TextView>(R.id.textProjectName).text.take(1).toString()
                                .uppercase(Locale.getDefault())
                    }
                }
                if (response.data.description.isNotEmpty()) {
                    sendProjectDesc = response.data.description
                }
                // due_date is kept in its string form.
                response.data.due_date?.let {
                    sendProjectDueDate = response.data.due_date.toString()
                }
                if (response.data.privacy.isNotEmpty()) {
                    sendPrivacy = response.data.privacy
                }
                // A cover from the server replaces the intent's and reloads the header.
                if (response.data.image.isNotEmpty()) {
                    sendProjectCover = response.data.image
                    initImageHeader()
                }
                // An empty colour falls back to the default header colour.
                if (response.data.color != "") {
                    findViewById<ImageView>(R.id.noImageTaskBg).setBackgroundColor(Color.parseColor(response.data.color))
                } else {
                    findViewById<ImageView>(R.id.noImageTaskBg).setBackgroundColor(Color.parseColor("#F9A825"))
                }
                if (response.data.members.isNotEmpty()) {
                    members.clear()

                    val admins = arrayListOf<TaskMember>()
                    val others = arrayListOf<TaskMember>()
                    // Members are split into admins and others. The current account's role is
                    // saved to preferences, and its entry is kept as the my-task assignee.
                    response.data.members.forEach {
                        if(it.type == "ADMIN"){
                            admins.add(TaskMember(it.account_id, it.u_name, "", it.u_image, it.type, false, it.account_id == response.data.created_by, true))
                        }else{
                            others.add(TaskMember(it.account_id, it.u_name, "", it.u_image, it.type, false, it.account_id == response.data.created_by, true))
                        }
                        PrefsHelperB.getAccountId()?.let {accountId ->
                            if(it.account_id.toString() == accountId){
                                PrefsHelperB.setTaskProjectRoleTemp(it.type)
                                theFilterAssignId  = it.account_id
                                theFilterAssignName = it.u_name
                                theFilterAssignImage = it.u_image
                            }
                        }
                    }

                    // Admins and others are each sorted when they hold more than one member, and
                    // admins are placed first.
                    if (admins.isNotEmpty()) {
                        if (admins.size > 1) {
                            admins.sortWith(AdminNameComparator())
                        }
                        admins.forEach {
                            members.add(it)
                        }
                    }

                    if (others.isNotEmpty()) {
                        if (others.size > 1) {
                            others.sortWith(NonAdminNameComparator())
                        }
                        others.forEach {
                            members.add(it)
                        }
                    }
                }
                // When the response has no columns, boards is left as it was.
                if (response.data.column.isNotEmpty()) {
                    boards.clear()
                    // boards has just been emptied, so in calendar view the board and list show no
                    // columns; tasks go to calendarItems instead.
                    if (isCalendarView) {
                        calendarItems.clear()
                        response.data.column.forEach { column ->
                            column.activity.forEach {
                                calendarItems.add(
                                    TaskItem(
                                        it.code,
                                        it.id,
                                        it.title,
                                        it.complete,
                                        it.due_date,
                                        it.start_date,
                                        it.priority,
                                        it.description,
                                        it.assignee_photo,
                                        it.assignee_name,
                                        it.assignee,
                                        projectCusId!!,
                                        projectId!!.toInt(),
                                        it.project_name,
                                        column.id,
                                        column.title,
                                        it.total_comment,
                                        it.total_file,
                                        members.sortedWith(TaskBoardActivityCalendarMemberComparator<TaskMember>()),
                                        null,
                                        it.childs?.size,
                                        it.tags.size,
                                        it.collaborators?.size,
                                        false,
                                        false,
                                        it.created_at
                                    )
                                )
                            }
                        }
                        // The calendar groups the tasks by day over the due range taken from the
                        // shown month.
                        setCalendarPerDate()
                    } else {
                        response.data.column.forEach { column ->
                            val listItems = arrayListOf<TaskItem>()
                            if (!column.activity.isNullOrEmpty()) {
                                column.activity.forEach {
                                    listItems.add(
                                        TaskItem(
                                            it.code,
                                            it.id,
                                            it.title,
                                            it.complete,
                                            it.due_date,
                                            it.start_date,
                                            it.priority,
                                            it.description,
                                            it.assignee_photo,
                                            it.assignee_name,
                                            it.assignee,
                                            projectCusId!!,
                                            projectId!!.toInt(),
                                            it.project_name,
                                            column.id,
                                            column.title,
                                            it.total_comment,
                                            it.total_file,
                                            members.sortedWith(TaskBoardActivityColumnMemberComparator<TaskMember>()),
                                            null,
                                            it.childs?.size,
                                            it.tags.size,
                                            it.collaborators?.size,
                                            false,
                                            true,
                                            it.created_at
                                        )
                                    )
                                }
                            }
                            // Each board starts with its first page of tasks, a page size of 10
                            // and the server total, which paging compares with the loaded count.
                            boards.add(
                                TaskBoard(
                                    column.id,
                                    column.title,
                                    listItems,
                                    10,
                                    column.total_activity,
                                    false
                                )
                            )
                        }
                    }
                }
                // The list view and the board are rebuilt from boards on every successful load.
                adapterExpandTask.setList(boards)
                findViewById<AVLoadingIndicatorView>(R.id.load_data_task).visibility = View.GONE

                resetBoard()

                // isEndAdd is cleared once the load has rebuilt the board.
                isEndAdd = ""
                getSuggestionTag()
            }
            400 -> {
                showOK(response.message_detail, "error_400")
            }
            else -> {
                showOK("${response.response_code}: ${response.message}", "error")
            }
        }
    }

    /**
     * Replaces the candidates for adding members; an empty answer keeps the earlier list.
     */
    override fun resolveGetListEmployee(response: MemberNotInReponse) {
        if (response.response_code == 200) {
            if (response.data.isNotEmpty()) {
                membersTemp.clear()
                response.data.forEach {
                    membersTemp.add(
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
        }
    }

    /**
     * Appends a page to the column it was requested for: to boards, to the board adapter's own
     * list, to the detail pager and to the list view group. It then hides the loaders and redraws
     * the column.
     */
    override fun resolveGetActivities(response: GetActivitiesResponse, column: Int) {
        if (response.response_code == 200) {

            findViewById<RelativeLayout>(R.id.load_new_task).visibility = View.GONE
            if (response.data.isNotEmpty()) {
                response.data.forEach {
                    // Each fetched task takes the column saved by getActivities, not one from the
                    // response.
                    TaskItem(
                        it.code,
                        it.id,
                        it.title,
                        it.complete,
                        it.due_date,
                        it.start_date,
                        it.priority,
                        it.description,
                        it.assignee_photo,
                        it.assignee_name,
                        it.assignee,
                        projectCusId!!,
                        projectId!!.toInt(),
                        it.project_name,
                        currColumnId!!,
                        currColumnName!!,
                        it.total_comment,
                        it.total_file,
                        members.sortedWith(TaskBoardActivityNextPageMemberComparator<TaskMember>()),
                        null,
                        it.childs?.size,
                        it.tags?.size,
                        it.collaborators?.size,
                        isLoadItem = false,
                        needHandle = true,
                        taskCreatedAt = it.created_at
                    ).apply {
                        // Added to boards and, separately, to the adapter's own list.
                        boards.get(column).boardItem.add(this)
                        if(mBoardView != null){
                            if(mBoardView!!.getAdapter(column) != null){
                                if(mBoardView!!.getAdapter(column).itemList != null){
                                    mBoardView!!.getAdapter(column).itemList.add(this)
                                }
                            }
                        }
                        // The detail pager gets the task too, so swiping past the former last page
                        // continues into the new tasks.
                        adapterTaskDetail.updateList(this)

                        adapterTaskDetail.notifyItemChanged(adapterTaskDetail.itemCount)

                        // The list view group receives the task through the row and adapter saved
                        // when it was tapped.
                        adapterExpandTask.updateListItem(
                            tempListView,
                            tempAdapterList,
                            this
                        )
                    }
                }
                // The list loader is dismissed only when the page held tasks.
                adapterExpandTask.dismissLoad(tempListView, tempAdapterList)

            }
            if(mBoardView != null){
                mBoardView!!.getAdapter(column)?.notifyDataSetChanged()
            }
            // This is set back to true once the page answers, whether it succeeded or failed.
            fetchScroll = true
        } else {
            fetchScroll = true
            findViewById<RelativeLayout>(R.id.load_new_task).visibility = View.GONE
            response.message?.let {
                showOK(it, "error")
            }
        }
    }

    /**
     * Shows the badge only for a count above zero.
     */
    override fun resolveGetDiscussionCount(response: GetDiscussionCountResponse) {
        if (response.response_code == 200) {
            if (response.data > 0) {
                findViewById<TextView>(R.id.discussionCount).text = response.data.toString()
                findViewById<LinearLayout>(R.id.discussionSign).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.discussionSign).visibility = View.GONE
            }
        } else {
            showOK("${response.response_code}: ${response.message}", "error")
        }
    }

    override fun resolveGetSuggestionTag(response: GetSuggestionTagResponse) {
        when (response.response_code) {
            200 -> {
                // The suggestions are replaced as a whole.
                suggestionTags.clear()
                if (response.data.isNotEmpty()) {
                    response.data.forEach {
                        suggestionTags.add(it)
                    }
                }
            }
            else -> {
                response.message?.let { showOK(it, "error") }
            }
        }
    }

    /**
     * The dashboard chain continues only on 200; any other code ends it without a message.
     */
    override fun resolveGetTaskComparison(response: TaskComparisonResponse, payload: TaskDashboardPayload) {
        when (response.response_code) {
            200 -> {
                taskComparisonData = response.data
                presenter.getTaskMilestone(payload)
            }
        }
    }

    /**
     * Comparison and milestone are shown together as one page.
     */
    override fun resolveGetTaskMilestone(response: TaskMilestoneResponse, payload: TaskDashboardPayload) {
        when (response.response_code) {
            200 -> {
                taskMilestoneData = response.data

                val comparisonMilestone = TaskComparisonMilestone(taskComparisonData, taskMilestoneData)
                taskDasboardData.add(TaskProjectInfo("comparison_milestone", null, null, comparisonMilestone))
                projectInfoAdapter.setList(taskDasboardData)
            }
        }
    }

    override fun resolveGetTaskSummary(response: TaskSummaryResponse, payload: TaskDashboardPayload) {
        when (response.response_code) {
            200 -> {
                taskDasboardData.add(TaskProjectInfo("summary", null, response.data, null))
                projectInfoAdapter.setList(taskDasboardData)

                presenter.getTaskComparison(payload)
            }
        }
    }

    /**
     * Shows the dashboard section, plus the your-task and team cards when rows exist. It adds the
     * workload page and asks for the summary; any other response code hides the section.
     */
    override fun resolveGetTaskWorkload(response: TaskWorkloadResponse) {
        when (response.response_code) {
            200 -> {
                findViewById<LinearLayout>(R.id.project_info_wrapper).visibility = View.VISIBLE

                when {
                    !response.data.isEmpty() -> {
                        findViewById<LinearLayout>(R.id.your_task_wrapper).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.team_task_wrapper).visibility = View.VISIBLE

                        setSelfWorkload(response.data)
                        setTeamWorkload(response.data)
                    }
                    else -> {
                        findViewById<LinearLayout>(R.id.your_task_wrapper).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.team_task_wrapper).visibility = View.GONE
                    }
                }

                taskDasboardData.add(TaskProjectInfo("workload", workload_item = response.data, summary_item = null, comparison_milestone_item = null))
                projectInfoAdapter.setList(taskDasboardData)

                getSummaryTask()
            }
            else -> {
                findViewById<LinearLayout>(R.id.project_info_wrapper).visibility = View.GONE
            }
        }
    }

    /**
     * A successful move needs no redraw, since the views have already moved.
     */
    override fun resolveMoveActivity(response: TaskCommonResponse) {
        when (response.responseCode) {
            200 -> {

            }
            else -> {
                if (response.messageDetail != null) {
                    showOK(response.messageDetail, "error")
                }
            }
        }
    }

    /**
     * Reloads after every column move, successful or not, so the board matches the server.
     */
    override fun resolveMoveColumn(response: CommonResponse) {
        getProjectDetail("cleared")

        when (response.responseCode) {
            200 -> {

            }
            else -> {
                if (response.messageDetail != null) {
                    showOK(response.messageDetail, "error")
                }
            }
        }
    }

    /**
     * Builds one day entry per date of the due range, both ends included, each holding the tasks
     * due that day; tasks are matched after converting each due timestamp to yyyy-MM-dd. The list
     * scrolls to today when today is in range, otherwise to the top, and the markers are redrawn.
     */
    fun setCalendarPerDate() {
        calendarListItems.clear()
        val dateList = getDates(filterDateFrom, filterDateTo, false)
        dateList.forEach { item ->
            val itemsPerDate = arrayListOf<TaskItem>()
            if (calendarItems.isNotEmpty()) {
                val filterList = calendarItems.filter { item == DateUtils.parse(it.taskDueDate, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd") }
                if (filterList.isNotEmpty()) {
                    filterList.forEach {
                        itemsPerDate.add(it)
                    }
                }
            }
            calendarListItems.add(TaskCalendarPerDate(date = item, tasks = itemsPerDate))
        }
        adapterCalendar.setList(calendarListItems)
        val todayPosition = setScrollCalendar(getCalDate(Date()))
        if (todayPosition != null) {
            linearLayoutCalendar.scrollToPositionWithOffset(
                todayPosition,
                0
            )
        } else {
            findViewById<RecyclerView>(R.id.rv_events).scrollToPosition(0)
        }
        initCalendarEvents()
    }

    // Copies a whole column (header and visible task cards) into the drag view.
    inner class MyColumnDragItem(context: Context, layoutId: Int) : DragItem(context, layoutId) {

        /**
         * Snap to touch is turned off for the column drag view.
         */
        init {
            setSnapToTouch(false)
        }

        /**
         * Copies the column: child 0 of the layout is the header and child 1 is the task list.
         * Only the cards currently attached to the list are copied, and the copy is scrolled so
         * the first card sits where it was. The pivot is the top centre, so the shrink animation
         * keeps the header in place.
         */
        override fun onBindDragView(clickedView: View, dragView: View) {
            val headerLayout = clickedView as LinearLayout
            val title = headerLayout.getChildAt(0)
            val list = headerLayout.getChildAt(1) as RecyclerView

            val dragHeader = dragView.findViewById<View>(R.id.drag_header)
            val scrollView = dragView.findViewById<ScrollView>(R.id.drag_scroll_view)
            val layout = dragView.findViewById<LinearLayout>(R.id.drag_list)

            // The column's background and the list's background carry over to the copy when they
            // are set.
            val background = headerLayout.getBackground()
            if (background != null) {
                ViewCompat.setBackground(dragView, background)
            }

            val listBg = list.getBackground()
            if (listBg != null) {
                ViewCompat.setBackground(layout, listBg)
            }
            // Earlier card copies are removed before the new ones are added.
            layout.removeAllViews()

            (dragHeader.findViewById<View>(R.id.boardTitle) as TextView).text = (title.findViewById<View>(R.id.boardTitle) as TextView).text
            (dragHeader.findViewById<View>(R.id.boardTitle) as TextView).setTextColor((title.findViewById<View>(R.id.boardTitle) as TextView).currentTextColor)
            (dragHeader.findViewById<View>(R.id.boardTitleIcon) as ImageView).visibility = (title.findViewById<View>(R.id.boardTitleIcon) as ImageView).visibility

            // childCount counts only attached cards, so tasks scrolled out of view are not copied.
            val itemCount = list.childCount

            run {
                var i = 0
                while (i < itemCount) {
                    val item = View.inflate(dragView.context, R.layout.column_item, null)
                    (item.findViewById<View>(R.id.taskTitle) as TextView).text = (list.getChildAt(i).findViewById<View>(R.id.taskTitle) as TextView).text
                    (item.findViewById<View>(R.id.tvTaskCode) as TextView).text = (list.getChildAt(i).findViewById<View>(R.id.tvTaskCode) as TextView).text
                    (item.findViewById<View>(R.id.taskDueDate) as TextView).text = (list.getChildAt(i).findViewById<View>(R.id.taskDueDate) as TextView).text
                    (item.findViewById<View>(R.id.noImageText) as TextView).text = (list.getChildAt(i).findViewById<View>(R.id.noImageText) as TextView).text
                    (item.findViewById<View>(R.id.taskTitle) as TextView).typeface = (list.getChildAt(i).findViewById<View>(R.id.taskTitle) as TextView).typeface
                    (item.findViewById<View>(R.id.taskDueDate) as TextView).typeface = (list.getChildAt(i).findViewById<View>(R.id.taskDueDate) as TextView).typeface
                    (item.findViewById<View>(R.id.noImageText) as TextView).typeface = (list.getChildAt(i).findViewById<View>(R.id.noImageText) as TextView).typeface
                    (item.findViewById<View>(R.id.taskStatus) as ImageView).visibility = (list.getChildAt(i).findViewById<View>(R.id.taskStatus) as ImageView).visibility
                    (item.findViewById<View>(R.id.taskDueDate) as TextView).visibility = (list.getChildAt(i).findViewById<View>(R.id.taskDueDate) as TextView).visibility
                    (item.findViewById<View>(R.id.taskPriority) as TextView).text = (list.getChildAt(i).findViewById<View>(R.id.taskPriority) as TextView).text
                    (item.findViewById<View>(R.id.taskPriority) as TextView).typeface = (list.getChildAt(i).findViewById<View>(R.id.taskPriority) as TextView).typeface
                    (item.findViewById<View>(R.id.taskPriority) as TextView).visibility = (list.getChildAt(i).findViewById<View>(R.id.taskPriority) as TextView).visibility
                    (item.findViewById<View>(R.id.taskPriority) as TextView).background = (list.getChildAt(i).findViewById<View>(R.id.taskPriority) as TextView).background
                    (item.findViewById<View>(R.id.imageAssign) as ImageView).setImageDrawable((list.getChildAt(i).findViewById<View>(R.id.imageAssign) as ImageView).drawable)
                    (item.findViewById<View>(R.id.imageTaskWrapper) as RelativeLayout).visibility = (list.getChildAt(i).findViewById<View>(R.id.imageTaskWrapper) as RelativeLayout).visibility
                    (item.findViewById<View>(R.id.tvTotalFileWrapper) as LinearLayout).visibility = (list.getChildAt(i).findViewById<View>(R.id.tvTotalFileWrapper) as LinearLayout).visibility
                    (item.findViewById<View>(R.id.tvTotalCommentWrapper) as LinearLayout).visibility = (list.getChildAt(i).findViewById<View>(R.id.tvTotalCommentWrapper) as LinearLayout).visibility
                    (item.findViewById<View>(R.id.tvTotalFile) as TextView).text = (list.getChildAt(i).findViewById<View>(R.id.tvTotalFile) as TextView).text
                    (item.findViewById<View>(R.id.tvTotalComment) as TextView).text = (list.getChildAt(i).findViewById<View>(R.id.tvTotalComment) as TextView).text
                    (item.findViewById<View>(R.id.tvTotalFile) as TextView).typeface = (list.getChildAt(i).findViewById<View>(R.id.tvTotalFile) as TextView).typeface
                    (item.findViewById<View>(R.id.tvTotalComment) as TextView).typeface = (list.getChildAt(i).findViewById<View>(R.id.tvTotalComment) as TextView).typeface
                    (item.findViewById<View>(R.id.taskStatusDim) as RelativeLayout).visibility = (list.getChildAt(i).findViewById<View>(R.id.taskStatusDim) as RelativeLayout).visibility

                    (item.findViewById<View>(R.id.tvTotalSubtaskWrapper) as LinearLayout).visibility = (list.getChildAt(i).findViewById<View>(R.id.tvTotalSubtaskWrapper) as LinearLayout).visibility
                    (item.findViewById<View>(R.id.tvTotalTagWrapper) as LinearLayout).visibility = (list.getChildAt(i).findViewById<View>(R.id.tvTotalTagWrapper) as LinearLayout).visibility
                    (item.findViewById<View>(R.id.tvTotalCollabWrapper) as LinearLayout).visibility = (list.getChildAt(i).findViewById<View>(R.id.tvTotalCollabWrapper) as LinearLayout).visibility

                    (item.findViewById<View>(R.id.tvTotalSubtask) as TextView).text = (list.getChildAt(i).findViewById<View>(R.id.tvTotalSubtask) as TextView).text
                    (item.findViewById<View>(R.id.tvTotalTag) as TextView).text = (list.getChildAt(i).findViewById<View>(R.id.tvTotalTag) as TextView).text
                    (item.findViewById<View>(R.id.tvTotalCollab) as TextView).text = (list.getChildAt(i).findViewById<View>(R.id.tvTotalCollab) as TextView).text
                    (item.findViewById<View>(R.id.tvTaskNew) as TextView).visibility = (list.getChildAt(i).findViewById<View>(R.id.tvTaskNew) as TextView).visibility

                    layout.addView(item)

                    if (i == 0) {
                        // A first card partly scrolled out of view has a negative top; scrolling
                        // by its negation lines the copy up with it.
                        scrollView.scrollY = -list.getChildAt(i).top
                    }
                    i++
                }
            }

            dragView.pivotY = 0f
            dragView.pivotX = (clickedView.getMeasuredWidth() / 2).toFloat()
        }

        /**
         * The column shrinks to 90 percent while dragged and grows back on drop.
         */
        override fun onStartDragAnimation(dragView: View?) {
            super.onStartDragAnimation(dragView)
            dragView!!.animate().scaleX(0.9f).scaleY(0.9f).start()
        }

        override fun onEndDragAnimation(dragView: View?) {
            super.onEndDragAnimation(dragView)
            dragView!!.animate().scaleX(1f).scaleY(1f).start()
        }
    }

    /**
     * Builds and shows a new progress dialog that cannot be cancelled; dismissProgress closes it.
     */
    override fun showProgress() {
        val dialogBuilder = AlertDialog.Builder(this)
        val layoutView = layoutInflater.inflate(R.layout.dialog_progress, null)
        val progressAvi = layoutView.findViewById<AVLoadingIndicatorView>(R.id.progressBar)

        dialogBuilder.setView(layoutView)
        dialogAvi = dialogBuilder.create()

        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)

        if (!isFinishing)
            dialogAvi?.show()

        progressAvi.show()
    }

    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Status bar set-up for a dialog window: transparent on most versions, but a solid app colour
     * on API 27 and 28.
     */
    private fun setStatusBar(dialog: AlertDialog?) {
        if (Build.VERSION.SDK_INT in (Build.VERSION_CODES.KITKAT..Build.VERSION_CODES.KITKAT_WATCH)) {
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //make fully Android Transparent Status bar
            dialog?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog?.window?.statusBarColor = Color.TRANSPARENT
        }
        when (Build.VERSION.SDK_INT) {
            in Build.VERSION_CODES.O_MR1..Build.VERSION_CODES.P -> dialog?.window?.statusBarColor = resources.getColor(R.color.mainSolroren)
        }
    }

    // Copies a task card from the clicked view into the drag view and animates the card's elevation.
    inner class MyDragItem(context: Context, layoutId: Int) : DragItem(context, layoutId) {

        /**
         * Copies the text, fonts, visibility and badge of every part of the card so the dragged
         * copy looks like the original, and starts its elevation from the card's own value.
         */
        override fun onBindDragView(clickedView: View, dragView: View) {
            (dragView.findViewById<View>(R.id.taskTitle) as TextView).text = (clickedView.findViewById<View>(R.id.taskTitle) as TextView).text
            (dragView.findViewById<View>(R.id.tvTaskCode) as TextView).text = (clickedView.findViewById<View>(R.id.tvTaskCode) as TextView).text
            (dragView.findViewById<View>(R.id.taskTitle) as TextView).typeface = (clickedView.findViewById<View>(R.id.taskTitle) as TextView).typeface
            (dragView.findViewById<View>(R.id.taskDueDate) as TextView).text = (clickedView.findViewById<View>(R.id.taskDueDate) as TextView).text
            (dragView.findViewById<View>(R.id.taskDueDate) as TextView).typeface = (clickedView.findViewById<View>(R.id.taskDueDate) as TextView).typeface
            (dragView.findViewById<View>(R.id.taskDueDate) as TextView).visibility = (clickedView.findViewById<View>(R.id.taskDueDate) as TextView).visibility
            (dragView.findViewById<View>(R.id.noImageText) as TextView).text = (clickedView.findViewById<View>(R.id.noImageText) as TextView).text
            (dragView.findViewById<View>(R.id.noImageText) as TextView).typeface = (clickedView.findViewById<View>(R.id.noImageText) as TextView).typeface
            (dragView.findViewById<View>(R.id.taskStatus) as ImageView).visibility = (clickedView.findViewById<View>(R.id.taskStatus) as ImageView).visibility
            (dragView.findViewById<View>(R.id.taskPriority) as TextView).text = (clickedView.findViewById<View>(R.id.taskPriority) as TextView).text
            (dragView.findViewById<View>(R.id.taskPriority) as TextView).typeface = (clickedView.findViewById<View>(R.id.taskPriority) as TextView).typeface
            (dragView.findViewById<View>(R.id.taskPriority) as TextView).visibility = (clickedView.findViewById<View>(R.id.taskPriority) as TextView).visibility
            (dragView.findViewById<View>(R.id.taskPriority) as TextView).background = (clickedView.findViewById<View>(R.id.taskPriority) as TextView).background
            (dragView.findViewById<View>(R.id.imageTaskWrapper) as RelativeLayout).visibility = (clickedView.findViewById<View>(R.id.imageTaskWrapper) as RelativeLayout).visibility
            (dragView.findViewById<View>(R.id.tvTotalFileWrapper) as LinearLayout).visibility = (clickedView.findViewById<View>(R.id.tvTotalFileWrapper) as LinearLayout).visibility
            (dragView.findViewById<View>(R.id.tvTotalCommentWrapper) as LinearLayout).visibility = (clickedView.findViewById<View>(R.id.tvTotalCommentWrapper) as LinearLayout).visibility
            (dragView.findViewById<View>(R.id.tvTotalFile) as TextView).text = (clickedView.findViewById<View>(R.id.tvTotalFile) as TextView).text
            (dragView.findViewById<View>(R.id.tvTotalComment) as TextView).text = (clickedView.findViewById<View>(R.id.tvTotalComment) as TextView).text
            (dragView.findViewById<View>(R.id.tvTotalFile) as TextView).typeface = (clickedView.findViewById<View>(R.id.tvTotalFile) as TextView).typeface
            (dragView.findViewById<View>(R.id.tvTotalComment) as TextView).typeface = (clickedView.findViewById<View>(R.id.tvTotalComment) as TextView).typeface
            (dragView.findViewById<View>(R.id.taskStatusDim) as RelativeLayout).visibility = (clickedView.findViewById<View>(R.id.taskStatusDim) as RelativeLayout).visibility

            (dragView.findViewById<View>(R.id.tvTotalSubtaskWrapper) as LinearLayout).visibility = (clickedView.findViewById<View>(R.id.tvTotalSubtaskWrapper) as LinearLayout).visibility
            (dragView.findViewById<View>(R.id.tvTotalTagWrapper) as LinearLayout).visibility = (clickedView.findViewById<View>(R.id.tvTotalTagWrapper) as LinearLayout).visibility
            (dragView.findViewById<View>(R.id.tvTotalCollabWrapper) as LinearLayout).visibility = (clickedView.findViewById<View>(R.id.tvTotalCollabWrapper) as LinearLayout).visibility

            (dragView.findViewById<View>(R.id.tvTotalSubtask) as TextView).text = (clickedView.findViewById<View>(R.id.tvTotalSubtask) as TextView).text
            (dragView.findViewById<View>(R.id.tvTotalTag) as TextView).text = (clickedView.findViewById<View>(R.id.tvTotalTag) as TextView).text
            (dragView.findViewById<View>(R.id.tvTotalCollab) as TextView).text = (clickedView.findViewById<View>(R.id.tvTotalCollab) as TextView).text
            (dragView.findViewById<View>(R.id.tvTaskNew) as TextView).visibility = (clickedView.findViewById<View>(R.id.tvTaskNew) as TextView).visibility

            val dragCard = dragView.findViewById<View>(R.id.card) as CardView
            val clickedCard = clickedView.findViewById<View>(R.id.card) as CardView

            // The elevation may rise up to 40, the value onStartDragAnimation animates to.
            dragCard.maxCardElevation = 40f
            dragCard.cardElevation = clickedCard.cardElevation
            dragCard.foreground = clickedView.getResources().getDrawable(R.drawable.card_view_drag_foreground)
        }

        /**
         * Sizes the drag copy to the clicked card plus any padding difference: a drag card padding
         * of 8 per side against 4 gives a width 8 larger.
         */
        override fun onMeasureDragView(clickedView: View, dragView: View) {
            val dragCard = dragView.findViewById<View>(R.id.card) as CardView
            val clickedCard = clickedView.findViewById<View>(R.id.card) as CardView
            val widthDiff = dragCard.paddingLeft - clickedCard.paddingLeft + dragCard.paddingRight - clickedCard.paddingRight
            val heightDiff = dragCard.paddingTop - clickedCard.paddingTop + dragCard.paddingBottom - clickedCard.paddingBottom
            val width = clickedView.getMeasuredWidth() + widthDiff
            val height = clickedView.getMeasuredHeight() + heightDiff
            dragView.layoutParams = FrameLayout.LayoutParams(width, height)

            val widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            dragView.measure(widthSpec, heightSpec)
        }

        /**
         * Raises the card to an elevation of 40 over 250 ms when the drag starts; the end
         * animation lowers it to 6.
         */
        override fun onStartDragAnimation(dragView: View?) {
            val dragCard = dragView!!.findViewById<View>(R.id.card) as CardView
            val cardElevation = ObjectAnimator.ofFloat(dragCard, "CardElevation", dragCard.cardElevation, 40f)
            cardElevation.interpolator = DecelerateInterpolator()
            cardElevation.duration = 250
            cardElevation.start()
        }

        override fun onEndDragAnimation(dragView: View?) {
            val dragCard = dragView!!.findViewById<View>(R.id.card) as CardView
            val cardElevation = ObjectAnimator.ofFloat(dragCard, "CardElevation", dragCard.cardElevation, 6f)
            cardElevation.interpolator = DecelerateInterpolator()
            cardElevation.duration = 250
            cardElevation.start()
        }
    }

    /**
     * Request and result codes for the screens started here: 9, 11 and 12 are results of
     * TASK_DETAIL (10), 14 is the result of TASK_MEMBER (13), and 15 is the cover request. The
     * camera uses request code 0.
     */
    companion object {
        const val TASK_DETAIL_DELETE = 9

        const val TASK_DETAIL = 10

        const val TASK_DETAIL_DUPLICATE = 11

        const val TASK_DETAIL_BACK = 12

        const val TASK_MEMBER = 13

        const val TASK_MEMBER_UPDATE = 14

        const val TASK_COVER_IMAGE = 15

        /**
         * English month names used for the date filter text and the month wheel; index 0 is
         * January.
         */
        private val Months = arrayOf("January", "February", "March", "April", "May", "June", "July",
                "August", "September", "October", "November", "December")

        // Click handlers of the camera / gallery chooser dialog
        private fun onCameraOptionClick(activity: TaskBoardActivity, view: View) {
            // Asks a camera app to save its photo as temp.jpg in the app's pictures folder through
            // the FileProvider. Request code 0 is handled by onActivityResult's camera branch.
            val intent = Intent("android.media.action.IMAGE_CAPTURE")
            val file = File(
                activity.getExternalFilesDir(
                    Environment.DIRECTORY_PICTURES
                ), "temp.jpg"
            )
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.putExtra(
                MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                    activity.applicationContext,
                    "com.solroren.lm.wmsmobile_file", file
                )
            )
            activity.startActivityForResult(intent, 0)
        }

        /**
         * The explorer button opens the file picker.
         */
        private fun onFilePickOptionClick(activity: TaskBoardActivity, view: View) {
            activity.openFilePicker()
        }
    }
}
