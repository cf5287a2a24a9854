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

class TaskDetailActivity : AppCompatActivity(), TaskContract.View, OnStartDragListener {
    companion object {
        /**
         * Indexed from 0, so January is at index 0 and a 1-based month needs minus one.
         */
        private val Months = arrayOf(
            "January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"
        )

        const val TASK_ATTCH_IMAGE = 126
    }

    var isLoadingSpinner = false
    private var mItemTouchHelper: ItemTouchHelper? = null

    private fun addActivity() {

        // Nothing is shown or sent unless both token and cusId are present.
        PrefsHelperB.token?.let { token ->
            PrefsHelperB.cusId?.let { user ->

                showProgress()

                presenter.addActivity(
                    AddActivityPayload(
                        token, user.toInt(),
                        getColumnId()!!,
                        getProjectId()!!,
                        getTaskIdVal()
                    ),
                    isRegular = true
                )
            }
        }

    }

    private var currentChange = false
    private var isMoved = false
    private var projectNameVal: String? = null
    private var actualProjectId: Int? = null
    private var assignedId: Int? = null
    private var assigedName: String? = null
    private var assigedImage: String? = null
    private var columnId: Int? = null
    private var taskIdVal: Int? =null
    private var taskCodeVal: String? =null
    private var taskNameVal: String? = null
    private var taskDesc: String? = null
    private var taskStatusVal: String? = null
    private var taskPriorityVal: Int? = null
    private var taskStartDateVal: String? = null
    private var taskDueDateVal: String? = null
    private var tagFind: Tag? = null
    private var displayStartDate: String? = null
    private var displayEndDate: String? = null
    private var columnName: String? = null
    private var projectId: Int? = null

    private var bottomMemberDialog: BottomSheetDialog? = null
    private var bottomCollabDialog: BottomSheetDialog? = null
    private var bottomProjectDialog: BottomSheetDialog? = null
    private var bottomColumnDialog: BottomSheetDialog? = null
    private var bottomDateDialog: BottomSheetDialog? = null
    private var bottomPriorityDialog: BottomSheetDialog? = null
    private var bottomMoreDialog: BottomSheetDialog? = null

    private var dialogDesc: AlertDialog? = null
    private var dialogAvi: AlertDialog? = null
    private var dialogDelete: AlertDialog? = null
    private var dialogAddSubTask: AlertDialog? = null
    private var dialogAddTag: AlertDialog? = null
    private var dialogEditBoard: AlertDialog? = null
    private var dialogLink: AlertDialog? = null
    private var dialogOK: AlertDialog? = null

    private var isSubtask = false


    private var parentName = ""

    private val presenter =
        TaskPresenter(this)

    /**
     * Must be "comments" or "activities" to match checkActiveTab.
     */
    private var currentTab = "comments"

    private var completeSubTaskTag = false

    private var memberAdapter = TaskMemberAdapter()
    private var collabAdapter = TaskMemberAdapter()
    private var members: ArrayList<TaskMember> = arrayListOf()
    private var collaborators: ArrayList<Collaborator> = arrayListOf()
    private var priorityAdapter = TaskPriorityAdapter()
    private var projectAdapter = TaskProjectListAdapter()
    private var priorities: ArrayList<TaskPriority> = arrayListOf()
    private var comments: ArrayList<TaskComment> = arrayListOf()
    private var commentAdapter = TaskCommentAdapter()

    private var historiesBefore: ArrayList<TaskComment> = arrayListOf()
    private var histories: ArrayList<TaskComment> = arrayListOf()
    private var historyAdapter = TaskCommentAdapter()

    private var sendFileId: Int? = null
    private var sendCommentId: Int? = null
    private var sendCommentType: String? = null
    private var files: ArrayList<AttachmentAnnouncement> = arrayListOf()

    private var columnsAdapter = TaskColumnAdapter()
    private var columns: ArrayList<Column> = arrayListOf()
    private var attchAdapter = TaskAttchAdapter2()
    private var projectList: ArrayList<DataProject> = arrayListOf()
    var columnList: ArrayList<DataSingleColumn> = arrayListOf()


    private var isMovedActivity = false

    private var addFileCount = 0

    private var spinnerProject: Spinner? = null
    private var spinnerColumn: Spinner? = null

    private var dialogOtherProject: AlertDialog? = null

    private var projectCusId: Int? = null
    private var position: Int? = null
    private var commentId: Int? = null
    /**
     * Both flags must be true before checkScrollBottom scrolls.
     */
    private var isCommentDone = false
    private var isHistoryDone = false

    private var afterAddComment = false
    private var afterAddFile = false
    private var keyboardIsOpen = false

    private var tags: ArrayList<Tag> = arrayListOf()
    private var subtasks: ArrayList<DataActivity> = arrayListOf()

    private var titleSubtask = ""
    private var titleTag = ""
    private var suggestionTags: ArrayList<Tag> = arrayListOf()
    private var tempTags: ArrayList<Tag> = arrayListOf()

    private var durationTask: String = "0:00:00"
    private var currentStatusTask: String = "ON"

    private var isMovedCount = 0


    private fun addTag(tag: Tag?) {

        // With no token nothing happens: no chips change and no request is sent.
        PrefsHelperB.token?.let { token ->
            if (tag == null) {
                // Drop the trailing "add tags" chip; it is added again after the new tags
                if (findViewById<ChipGroup>(R.id.listTagsRv).childCount > 0){
                    findViewById<ChipGroup>(R.id.listTagsRv)
                        .removeViewAt(findViewById<ChipGroup>(R.id.listTagsRv).childCount - 1)
                }
                if (tempTags.isNotEmpty()){
                    for (i in tempTags){
                        tagChip(i.tag, i.color)
                        // Tags are appended without a duplicate check, and tempTags is left as it
                        // is here.
                        tags.add(i)
                    }
                }

                addTagChip()

            }else{
                tags.remove(tag)
            }

            // Both branches send the whole current tag list, not just the change.
            presenter.addTag(
                AddTagPayload(
                    getTaskIdVal()!!,
                    getProjectId()!!,
                    tags,
                    token
                )
            )
        }


    }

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

        // The chip is appended last because addTag removes the last child, expecting it to be this
        // chip.
        findViewById<ChipGroup>(R.id.listTagsRv).addView(chip)
    }

    private fun checkActiveTab(){
        findViewById<TextView>(R.id.task_activities_tv).setTextColor(resources.getColor(R.color.grey2))
        findViewById<ImageView>(R.id.task_activities_iv).visibility = View.GONE

        findViewById<TextView>(R.id.task_comments_tv).setTextColor(resources.getColor(R.color.grey2))
        findViewById<ImageView >(R.id.task_comments_iv).visibility = View.GONE

        // Both tabs are reset to inactive first. A value other than "activities" or "comments"
        // leaves both inactive and the wrappers unchanged.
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

    private fun checkChipGroup(view: View?){
        // The suggestion group is shown only while there are pending tags. A null view is ignored.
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
        // Null when the extension has no known MIME type.
        return mimeType?.substringBefore("/")
    }

    private fun checkIsSubtask() {
        // Views are only hidden here. Nothing is restored when isSubtask is false.
        if (isSubtask) {
            findViewById<TextView>(R.id.subTaskTitleTv).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rvSubtask).visibility = View.GONE
            findViewById<LinearLayout>(R.id.addSubtaskBtn).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.wrapperTag).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.wrapperCollaborator).visibility = View.GONE
            findViewById<LinearLayout>(R.id.wrapperColumn).visibility = View.GONE
            findViewById<LinearLayout>(R.id.wrapperAddOtherProject).visibility = View.GONE
            // The empty listener overrides any earlier click handler, so tapping the project row
            // does nothing for a subtask.
            findViewById<LinearLayout>(R.id.wrapperProject).setOnClickListener { }
            findViewById<LinearLayout>(R.id.dependencyWrapper).visibility = View.VISIBLE

            // Parent task name is shown bold and coloured after the label
            val dependencyFrom = getString(R.string.dependency_from)
            val string = SpannableString("$dependencyFrom $parentName")
            // The span starts at the label's length, so the separating space and the whole parent
            // name are styled. EXCLUSIVE_INCLUSIVE also styles any text later inserted at the end.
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

    private fun checkScrollBottom(){

        // Scroll to the bottom once both histories and comments have loaded
        if (isHistoryDone && isCommentDone) {
            // Every call made while both flags are true registers another listener, so each call
            // scrolls once more.
            findViewById<NestedScrollView>(R.id.detail_wrapper).viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val y = findViewById<NestedScrollView>(R.id.detail_wrapper).height
                    // Until layout gives a non-zero height the listener stays registered and waits
                    // for the next pass. It is removed only once the scroll has been computed.
                    if (y > 0) {
                        findViewById<NestedScrollView>(R.id.detail_wrapper).viewTreeObserver.removeOnGlobalLayoutListener(
                            this
                        )
                        val child: View = findViewById<NestedScrollView>(R.id.detail_wrapper).getChildAt(
                            findViewById<NestedScrollView>(R.id.detail_wrapper).childCount - 1
                        )
                        val l: Int= findViewById<NestedScrollView>(R.id.detail_wrapper).scrollY
                        val x = child.bottom+child.paddingBottom
                        // Distance from the current scroll position to the last child's bottom
                        // edge. For example, a child bottom of 2000, padding 0, height 800 and
                        // scrollY 300 give 2000 - 800 - 300 = 900, which leaves the view scrolled
                        // to 1200.
                        val d0 = x - y - l

                        findViewById<NestedScrollView>(R.id.detail_wrapper).smoothScrollBy(0, d0);
                    }
                }
            })
        }


    }

    private fun completeSubTaskUpdate(item: DataActivity){
        PrefsHelperB.token?.let { token ->
            PrefsHelperB.cusId?.let { id ->
                val cusId = id.toInt()

                var check = ""
                // Only "Y" becomes "N". Any other value, including null, becomes "Y".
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
                // The flag is set and the list updated as soon as the request is issued, without
                // waiting for its result.
                completeSubTaskTag = true
                updateSubtaskList(item.id)
            }
        }
    }

    private fun completeTaskUpdate() {
        PrefsHelperB.token?.let {token ->
            PrefsHelperB.cusId?.let {cusId ->

                setTaskStatusVal(if (getTaskStatusVal() == "Y") "N" else "Y")

                // Every field is force-unwrapped, so any null throws before the request is built.
                presenter.completeActivity(
                    CompleteActivityPayload(
                        token,
                        cusId.toInt(),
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
                )
            }
        }
    }

}
