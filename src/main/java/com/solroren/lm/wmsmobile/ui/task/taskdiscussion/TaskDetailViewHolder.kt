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
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter2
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

/**
 * The local itemView copies shadow the property of the same name, and getColor(int) without a
 * theme is deprecated, so both warnings are silenced for the whole class.
 */
@Suppress("NAME_SHADOWING", "DEPRECATION")
class TaskDetailViewHolder(
    itemView: View,
    private val context: Context,
    private val mClickListener: TaskDetailAdapter.OnItemClickListener
) : RecyclerView.ViewHolder(itemView), TaskContract.View, OnStartDragListener {
    /**
     * The presenter reports back through TaskContract.View, and this holder is that view.
     */
    private val presenter: TaskPresenter = TaskPresenter(this)

    // attribute declaration
    private var theItem: TaskItem? = null

    // dropdown
    private var memberAdapter: TaskMemberAdapter = TaskMemberAdapter()
    private var collabAdapter: TaskMemberAdapter = TaskMemberAdapter()
    private var members: ArrayList<TaskMember> = ArrayList()
    private var collaborators: ArrayList<Collaborator> = ArrayList()

    private var tags: ArrayList<Tag> = ArrayList()

    private var priorityAdapter: TaskPriorityAdapter = TaskPriorityAdapter()
    private var projectAdapter: TaskProjectListAdapter = TaskProjectListAdapter()
    private var priorities: ArrayList<TaskPriority> = ArrayList()

    // info dialog
    private var dialogEditBoard: AlertDialog? = null
    private var dialogDelete: AlertDialog? = null
    private var dialogDesc: AlertDialog? = null
    private var dialogOK: AlertDialog? = null
    private var dialogLink: AlertDialog? = null
    private var dialogAddSubTask: AlertDialog? = null
    private var dialogAddTag: AlertDialog? = null
    private var dialogAvi: AlertDialog? = null
    private var dialogOtherProject: AlertDialog? = null


    private var comments: ArrayList<TaskComment> = ArrayList()
    private var commentAdapter: TaskCommentAdapter = TaskCommentAdapter()
    private var subtasks: ArrayList<DataActivity> = ArrayList()

    private var historiesBefore: ArrayList<TaskComment> = ArrayList()
    private var histories: ArrayList<TaskComment> = ArrayList()
    private var historyAdapter: TaskCommentAdapter = TaskCommentAdapter()

    private var completeSubTaskTag = false;
    private var afterAddFile = false;
    private var afterAddComment = false;

    private var files: ArrayList<AttachmentAnnouncement> = ArrayList()

    private var position: Int? = null

    private var addFileCount = 0

    private var columnsAdapter: TaskColumnAdapter = TaskColumnAdapter()
    private var columns: ArrayList<Column> = ArrayList()

    private var attchAdapter: TaskAttchAdapter2 = TaskAttchAdapter2()

    private var sendFileId: Int? = null
    private var sendCommentId: Int? = null
    private var sendCommentType: String? = null

    // move to project
    private var spinnerProject: Spinner? = null
    private var projectId: Int? = null
    private var actualProjectId: Int? = null
    private var projectCustomerId: Int? = null

    internal var isLoadingSpinner = false

    private var projectList: ArrayList<DataProject> = ArrayList()
    internal var columnList: ArrayList<DataSingleColumn> = ArrayList()

    private var spinnerColumn: Spinner? = null
    private var columnId: Int? = null
    private var columnName: String? = null
    private var projectNameVal: String? = null
    private lateinit var bottomMoreDialog: BottomSheetDialog
    private lateinit var bottomDateDialog: BottomSheetDialog
    private lateinit var bottomColumnDialog: BottomSheetDialog
    private lateinit var bottomProjectDialog: BottomSheetDialog
    private lateinit var bottomMemberDialog: BottomSheetDialog
    private lateinit var bottomCollabDialog: BottomSheetDialog
    private lateinit var bottomPriorityDialog: BottomSheetDialog

    private var taskIdVal: Int? = null
    private var taskStatusVal: String? = null
    private var taskNameVal: String? = null
    private var taskStartDateVal: String? = null
    private var taskDueDateVal: String? = null
    private var taskDesc: String? = null
    private var taskCodeVal: String? = null
    private var taskPriorityVal: Int? = null
    private var assignedId: Int? = null
    private var taskCreatedAtVal: String? = null
    private var assigedName: String? = null
    private var assigedImage: String? = null

    /**
     * Both this and isCommentDone must be true before checkScrollBottom does anything.
     */
    internal var isHistoryDone = false
    internal var isCommentDone = false

    /**
     * Only "comments" and "activities" are recognised by checkActiveTab. Any other value leaves
     * both tabs grey.
     */
    private var currentTab: String = "comments"

    private var displayStartDate: String? = null
    private var displayEndDate: String? = null

    private var commentId: Int? = null;

    private var titleSubtask: String = ""

    private var mItemTouchHelper: ItemTouchHelper? = null

    private var mActivity: Activity? = null

    private var titleTag: String = ""
    private var suggestionTags: ArrayList<Tag> = ArrayList()
    private var tempTags: ArrayList<Tag> = ArrayList()
    private var tagFind: Tag? = null

    // keyboard visibility
    private var keyboardIsOpen = false

    // tracker
    private var durationTask: String = "0:00:00"
    private var currentStatusTask: String = "ON"
    private var isMovedActivity = false
    private var isMoved = false
    private var isMovedCount = 0

    /**
     * Does nothing, not even the progress indicator, when the token or customer id is missing. The
     * customer id must parse as an Int, and the column and project ids must already be set, or
     * this throws.
     */
    private fun addActivity() {
        val token = PrefsHelperB.token
        val cusId = PrefsHelperB.cusId
        if (token != null && cusId != null) {
            showProgress()
            val param = AddActivityPayload(
                token,
                Integer.parseInt(cusId),
                getColumnId()!!,
                getProjectId()!!,
                getTaskIdVal()
            )
            presenter.addActivity(param, true);
        }
    }

    /**
     * A null tag means "commit tempTags": they are shown as chips and appended to tags. A non-null
     * tag is removed from tags instead. Either way the full resulting list is sent, not just the
     * change.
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

                        if (!tempTags.isEmpty()) {
                            for (item in tempTags) {
                                tagChip(item.tag, item.color)
                                // tempTags is not cleared here, so calling this again with null
                                // would add the same tags a second time.
                                tags.add(item)
                            }
                        }

                        // The action chip is re-added last so it stays the final child, which is
                        // the chip the removal above takes off next time.
                        addTagChip()
                    } else {
                        // Removal depends on Tag equality. If no equal instance is in the list,
                        // nothing is removed, but the request is still sent.
                        tags.remove(theTag)
                    }

                    val param = AddTagPayload(
                        getTaskIdVal()!!,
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
     * The chip is inflated without a parent, so its layout params come from the ChipGroup when it
     * is added. Nothing is added while mActivity is null.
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
        // Both tabs are first reset to grey with their indicators hidden, then only the current
        // one is highlighted.
        val itemView = this.itemView

        if (itemView != null) {
            if (mActivity != null) {
                itemView.findViewById<TextView>(R.id.task_activities_tv)
                    .setTextColor(mActivity!!.resources.getColor(R.color.grey2))
                itemView.findViewById<ImageView>(R.id.task_activities_iv).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.task_comments_tv)
                    .setTextColor(mActivity!!.resources.getColor(R.color.grey2))
                itemView.findViewById<ImageView>(R.id.task_comments_iv).visibility = View.GONE

                // The two content wrappers are switched only for the known tab names. An unknown
                // name leaves them as they were.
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
     * The suggestion chips are visible only while there are pending tempTags.
     */
    private fun checkChipGroup(itemView: View?) {

        if (!tempTags.isEmpty()) {
            itemView?.findViewById<ChipGroup>(R.id.chipGroupTag)?.visibility = View.VISIBLE
        } else {
            itemView?.findViewById<ChipGroup>(R.id.chipGroupTag)?.visibility = View.GONE
        }
    }

    /**
     * Returns only the top-level MIME type. For example, "report.pdf" gives "application/pdf",
     * which gives "application". It returns null when the extension has no known MIME type.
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

    internal fun checkScrollBottom() {
        val itemView = this.itemView

        if (mActivity != null) {
            // Both lists must have finished loading, so the scroll happens after the last one
            // arrives rather than twice.
            if (isHistoryDone && isCommentDone) {
                // scroll the detail view to the bottom once its layout is done
                itemView.findViewById<NestedScrollView>(R.id.detail_wrapper).viewTreeObserver.addOnGlobalLayoutListener(
                    object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            val detailWrapper = itemView.findViewById<NestedScrollView>(R.id.detail_wrapper)
                            // The listener removes itself first so that only the next layout pass
                            // scrolls. Later layouts, such as typing a comment, do not jump back
                            // to the bottom.
                            detailWrapper.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            detailWrapper.fullScroll(View.FOCUS_DOWN)
                        }
                    })
            }
        }
    }
    /**
     * Unlike completeTaskUpdate, this sends only the ids and the new status. Name, priority,
     * assignee, description and due date go as null.
     */
    private fun completeSubTaskUpdate(item: DataActivity) {

        val token = PrefsHelperB.token
        val cusId = PrefsHelperB.cusId
        if (token != null && cusId != null) {
            // "Y" becomes "N", and any other value, including null, becomes "Y".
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
            // This flag marks the following completeActivity result as coming from a subtask
            // rather than from the task itself.
            completeSubTaskTag = true

            // The local list is updated right after the request is handed to the presenter,
            // without waiting for its result.
            updateSubtaskList(item.id)
        }
    }

    private fun completeTaskUpdate() {
        val token = PrefsHelperB.token
        val cusId = PrefsHelperB.cusId
        if (token != null && cusId != null) {
            // toggle the completion status
            setTaskStatusVal(if (getTaskStatusVal() == "Y") "N" else "Y")
            // The stored status already holds the toggled value at this point, so the request
            // carries the new state. Every field is force-unwrapped, so any unset value throws
            // before the request is made.
            val param = CompleteActivityPayload(
                token,
                Integer.parseInt(cusId),
                getColumnId()!!,
                getTaskIdVal()!!,
                getTaskStatusVal()!!,
                getProjectId()!!,
                getTaskNameVal()!!,
                getTaskPriorityVal()!!,
                getAssignedId()!!,
                getTaskDesc()!!,
                getTaskDueDateVal()!!
            )

            presenter.completeActivity(param)
        }
    }

    private fun copyTaskProject() {
        if (spinnerProject != null && spinnerColumn != null) {
            // Projects and columns are matched by their displayed title. If titles repeat, the
            // first match is used.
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
                    // Each failure path shows a toast and closes the dialog. On success the dialog
                    // is left to whatever handles the presenter's result.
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

    companion object {
        const val TASK_ATTCH_IMAGE = 126
        /**
         * Index 0 is January, so a 1-based month number needs 1 subtracted before lookup.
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
    }
}
