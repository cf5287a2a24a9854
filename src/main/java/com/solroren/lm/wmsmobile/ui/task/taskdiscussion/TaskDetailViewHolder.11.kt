package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.data.model_payload.CollaboratorPayload
import com.solroren.lm.wmsmobile.data.model_payload.EditActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.MoveActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.StartActivityPayload
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveUploadResponse
import com.solroren.lm.wmsmobile.data.model_response.task.AddEditActivityResponse
import com.solroren.lm.wmsmobile.data.model_response.task.DataActivity
import com.solroren.lm.wmsmobile.data.model_response.task.StoreCommentResponse
import com.solroren.lm.wmsmobile.data.model_response.task.Tag
import com.solroren.lm.wmsmobile.ui.task.TaskContract
import com.solroren.lm.wmsmobile.ui.task.TaskDetailAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskPresenter
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.hendraanggrian.appcompat.widget.SocialAutoCompleteTextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * View holder showing the detail page of a single task.
 */
class TaskDetailViewHolder(
    val context: Context,
    val mClickListener: TaskDetailAdapter.OnItemClickListener,
    val presenter: TaskPresenter,
    itemView: View) : RecyclerView.ViewHolder(itemView), TaskContract.View, OnStartDragListener {

    private var currentTab = "system"
    var assigedName : String? = null
    var assigedImage :String? = null
    var assignedId: Int? = null
    var columnId: Int? = null
    var columnName: String? = null
    var position: Int? = null
    var taskNameVal : String? = null
    var taskStatusVal : String? = null
    var taskStartDateVal: String? = null
    var taskCodeVal: String? = null
    var taskDueDateVal : String? = null
    var taskCreatedAtVal : String? = null
    var taskPriorityVal: Int? = null
    var taskIdVal : Int? = null
    var taskDesc : String? = null
    var projectId: Int? = null
    var projectNameVal: String? = null
    var projectCustomerId: Int? = null
    var actualProjectId: Int? = null
    private var dialogAvi: AlertDialog? = null
    var theItem: TaskItem? = null
    private var addFileCount = 0
    private var mActivity: Activity? = null
    var commentId: Int? = null
    private var afterAddFile = false
    private var afterAddComment = false
    var sendFileId: Int? = null
    var sendCommentId: Int? = null
    var sendCommentType: String? = null
    private var mItemTouchHelper: ItemTouchHelper? = null
    private var completeSubTaskTag = false
    private var tags = ArrayList<Tag>()
    private var subtasks = ArrayList<DataActivity>()
    private var tagFind: Tag? = null

    private fun showTimePicker(editText: EditText) {
        if(itemView != null){
            val ctx = mActivity
            if (ctx != null) {
                var time = Date()
                val prevString = editText.text.toString()
                if(prevString != ""){
                    // Parses in the app language's locale with the same "HH:mm" pattern the picker
                    // writes. An empty field starts the picker at the current time. Text in any
                    // other shape throws ParseException.
                    val formatTime = SimpleDateFormat("HH:mm", Locale(AppInfo.getLanguage(ctx)))
                    time = formatTime.parse(prevString)
                }
                val calendar = Calendar.getInstance()
                calendar.time = time
                val hInitialTime = calendar.get(Calendar.HOUR_OF_DAY)
                val wInitialTime = calendar.get(Calendar.MINUTE)
                // The final true selects the 24-hour clock, which matches the HH pattern.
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

    private fun startTracking(timerStart: String, timerEnd:String, state: String){
        // Throws NullPointerException if the token, customer id or task id is unset. It throws
        // NumberFormatException if the customer id is not numeric.
        val startActivityPayload = StartActivityPayload(
            designation_task = taskIdVal!!,
            user_id = PrefsHelperB.cusId!!.toInt(),
            timer_start = timerStart,
            timer_end = timerStart,
            timer_duration = timerEnd,
            status = state,
            token = PrefsHelperB.token!!
        )
        presenter.startActivity(startActivityPayload)
    }

    private fun submitEditActivity(){
        // Every field is force-unwrapped. Any one left unset throws before the request is built.
        val editActivityPayload = EditActivityPayload(
            token = PrefsHelperB.token!!,
            user_id = PrefsHelperB.cusId!!.toInt(),
            column_id = columnId!!,
            t_id = taskIdVal!!,
            t_task_name = taskNameVal!!,
            task_priority_val = taskPriorityVal!!,
            t_assigned_to = assignedId!!,
            t_assignee = assigedName!!,
            assignee_thumb = assigedImage!!,
            t_specific_description = taskDesc!!,
            t_due_date = taskDueDateVal!!,
            project_id = projectId!!,
            t_status = taskStatusVal!!,
            t_start_date = taskStartDateVal!!
        )
        presenter.editActivity(editActivityPayload, true)
    }

    private fun submitMoveActivity(){
        val moveActivityPayload = MoveActivityPayload(
            token = PrefsHelperB.token!!,
            user_id = PrefsHelperB.cusId!!.toInt(),
            column_id = columnId!!,
            taskId = taskIdVal!!,
            fields = listOf(),
            projectId = projectId!!
        )
        presenter.moveActivity(moveActivityPayload)
    }

    private fun tagChip(text: String, color: String){
        val ctx = mActivity
        if(itemView != null && ctx != null){
            val chip = LayoutInflater.from(ctx).inflate(R.layout.row_chip_item_action, null, false) as Chip
            chip.isCheckable = false
            chip.text = text
            chip.setTextColor(Color.parseColor(color))
            // Prefixes alpha 0x55 (85 of 255, about one third opacity) to the tag colour, so
            // "#FF8800" becomes "#55FF8800". Color.parseColor throws IllegalArgumentException
            // unless the tag colour is "#" plus six hex digits.
            val colorBackground = "#55${color.replace("#","")}"
            chip.chipBackgroundColor = setChipBackgroundColor(
                Color.parseColor(colorBackground),
                Color.parseColor(colorBackground)
            )
            chip.setOnClickListener {
                val chipName = chip.text
                // Finds the tag by the chip's visible text and takes the first match. If none
                // matches, tagFind is null when the delete dialog opens.
                tagFind = tags.firstOrNull { it.tag == chipName }
                openDeleteDialog("delete_tag")
            }
            itemView.findViewById<ChipGroup>(R.id.listTagsRv).addView(chip)
        }
    }

    private fun updateCollaborator(item: TaskMember){
        // Unlike the other payload builders, this one does nothing when the token or task id is
        // missing.
        PrefsHelperB.token?.let { token ->
            taskIdVal?.let { taskId ->
                val taskCollabPayload = CollaboratorPayload(
                    item_id = item.memberId,
                    task_id = taskId,
                    token = token,
                    project_id = projectId
                )
                presenter.updateCollaborator(taskCollabPayload)
            }
        }
    }

    private fun updateSubtaskList(activityId: Int){
        // With no subtasks loaded there is nothing to toggle, so the list is not redrawn.
        if(subtasks.isNotEmpty()){
            subtasks.forEach {
                if(it.id == activityId){
                    // Toggles the completion flag. Any value other than "Y", including null,
                    // becomes "Y".
                    it.complete = if(it.complete == "Y") "N" else "Y"
                }
            }
            setRecyclerSubtasks()
        }
    }

    fun bindItems(item: TaskItem, positionItem: Int) {
        // The ids are stored before the loaders below run, because the request builders read
        // taskIdVal, projectId and the other fields.
        theItem = item
        taskIdVal = item.taskId
        projectCustomerId = item.projectCusId
        position = positionItem
        actualProjectId = item.projectId
        commentId = commentId
        taskCreatedAtVal = item.taskCreatedAt
        initMembers(item.members)
        // Throws ClassCastException if the context is not an Activity. It must be set before any
        // helper that checks mActivity, such as tagChip or showTimePicker.
        mActivity = context as Activity
        setPRDownloader()
        initButtons()
        checkActiveTab()
        setRecyclerFiles()
        setRecyclerHistory()
        setRecyclerComments()
        setRecyclerSubtasks()
        // Asks the scroll container's parent to give focus to detail_wrapper.
        itemView.findViewById<NestedScrollView>(R.id.detail_wrapper).parent.requestChildFocus(
            itemView.findViewById<NestedScrollView>(R.id.detail_wrapper),
            itemView.findViewById<NestedScrollView>(R.id.detail_wrapper)
        )
        getActivityDetail()
        getSuggestionTag()
        getComment()
        getProject()
    }

    override fun dismissProgress() {
        dialogAvi?.dismiss()
    }

    /**
     * ----------------------------
     * presenter view response
     * ----------------------------
     * */
    override fun resolveAddTag(response: CommonResponse) {
        if (response.responseCode == 200){
            // The progress dialog is dismissed on both branches so it never stays open after a
            // reply.
            dismissProgress()
            getActivityDetail()
        }else{
            dismissProgress()
            response.messageDetail?.let { showOK(it, "error") }
        }
    }

    override fun resolveDeleteActivity(response: AddEditActivityResponse) {
        // Replies arriving before bindItems has set mActivity are ignored.
        if(mActivity != null){
            if (response.response_code == 200){
                response.message_detail?.let { showOK(it, "delete_activity") }
            }else{
                response.message_detail?.let { showOK(it, "error") }
            }
        }
    }


    override fun resolveCompleteActivity(response: AddEditActivityResponse) {
        if (response.response_code == 200){
            setCompleteTask()
            // completeSubTaskTag is a one-shot flag. It is cleared on success and on failure, so a
            // subtask completion reloads the detail once.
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

    override fun resolveAddFileActivity(response: LeaveUploadResponse?) {
        if (itemView != null && mActivity != null){
            // addFileCount counts uploads still pending. Every reply decrements it, including
            // failures and null replies, so the progress dialog closes only after the last upload
            // returns. Details and comments are reloaded only if that last reply succeeded.
            addFileCount--
            if (response != null) {
                if (response.responseCode == 200){
                    if(addFileCount == 0){
                        // Set before getActivityDetail() and getComment() are called.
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

    override fun resolveAddComment(response: StoreCommentResponse) {
        if (response.responseCode == 200){
            itemView.findViewById<SocialAutoCompleteTextView>(R.id.etEditor).setText("")
            // Set before getComment() is called. The view then switches to the comments tab so the
            // new comment is shown.
            afterAddComment = true
            getComment()
            currentTab = "comments"
            checkActiveTab()
        }else{
            response.messageDetail?.let { showOK(it, "error") }
        }
    }

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder?) {
        if (viewHolder != null) {
            // Dragging starts only once an ItemTouchHelper has been assigned. Until then, requests
            // are dropped.
            mItemTouchHelper?.startDrag(viewHolder)
        }
    }
}
