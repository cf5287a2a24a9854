package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.ui.task.TaskContract
import com.solroren.lm.wmsmobile.ui.task.TaskDetailAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskPresenter
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.hendraanggrian.appcompat.widget.SocialAutoCompleteTextView

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

/**
 * Holds one task's detail page, acts as the presenter's view and receives drag-start callbacks.
 * Most work needs mActivity set, since every dialog, the camera and date formatting are skipped
 * while it is null.
 */
class TaskDetailViewHolder(itemView: View,
                           val presenter: TaskPresenter) : RecyclerView.ViewHolder(itemView), TaskContract.View, OnStartDragListener {

    private var mActivity: Activity? = null
    private var addFileCount: Int = 0
    var taskNameVal: String? = null
    var taskIdVal: Int? = 0
    private var taskPriorityVal: Int? = 1
    var taskDueDateVal: String? = null
    var taskStartDateVal: String? = null
    private var taskStatusVal: String? = null
    private var taskCodeVal: String? = null
    private var projectNameVal: String? = null
    private var members: ArrayList<TaskMember> = arrayListOf()
    private var columnName: String? = null
    var projectId: Int? = null
    var assignedId: Int? = null
    private var keyboardIsOpen: Boolean = false
    private var dialogDelete: AlertDialog? = null
    private var dialogAddSubTask: AlertDialog? = null
    private var dialogOtherProject: AlertDialog? = null
    private var spinnerProject: Spinner? = null
    private var spinnerColumn: Spinner? = null
    private var titleSubtask = ""
    var isLoadingSpinner = false

    private fun initTaskNameVal(value: String) {
        taskNameVal = value
        itemView.findViewById<TextView>(R.id.taskTitle).text = taskNameVal
    }

    @SuppressLint("RestrictedApi")
    private fun openAddSubtask(){
        itemView.let { view ->
            mActivity?.let { activity ->
                titleSubtask = ""
                val builder = AlertDialog.Builder(activity)
                val inflater = activity.layoutInflater
                val customView = inflater.inflate(R.layout.dialog_task_add, null)
                setAddSubtask(customView)
                // The four numbers are pixel spacing around the custom view (left, top, right,
                // bottom). This overload is restricted API, hence the lint suppression.
                builder.setView(customView, 30, 20, 30, 20)
                dialogAddSubTask = builder.create()
                // A transparent window background lets the inflated layout's own background and
                // corners show.
                dialogAddSubTask?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // Not cancelable, so the dialog closes only through its own controls.
                dialogAddSubTask?.setCancelable(false)
                dialogAddSubTask?.show()
            }
        }
    }

    private fun keyboardHandle(){
        mActivity?.let { activity ->
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // toggleSoftInput flips the keyboard state, so it is called only when the keyboard is
            // tracked as open; calling it otherwise could open it.
            if(keyboardIsOpen)
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0)
        }
    }

    private fun initColumnName(value: String) {
        columnName = value
        itemView.findViewById<TextView>(R.id.taskColumn).text = columnName
    }

    private fun initMembers(value: List<TaskMember>) {
        // Cleared first so repeated binds replace the list rather than append duplicates.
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
        mActivity?.let { activity ->
            taskDueDateVal = valueDueDate
            taskStartDateVal = valueStartDate
            // Start and due dates are formatted only when both are set. The zero dates
            // "0001-01-01" and "0001-01-01T00:00:00Z" and the empty string all mean "no date".
            if (taskStartDateVal != "0001-01-01" && taskStartDateVal != "0001-01-01T00:00:00Z" && taskStartDateVal != "" && taskDueDateVal != "0001-01-01" && taskDueDateVal != "0001-01-01T00:00:00Z" && taskDueDateVal != "") {
                try {
                    taskStartDateVal = AppInfo.getLocalTime(taskStartDateVal!!, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")
                    val startDateObj = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale(AppInfo.getLanguage(activity))).parse(taskStartDateVal)
                    taskDueDateVal = AppInfo.getLocalTime(taskDueDateVal!!, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")
                    val dueDateObj = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale(AppInfo.getLanguage(activity))).parse(taskDueDateVal)

                    val startDateFormated = SimpleDateFormat("dd MMMM yyyy HH:mm", Locale(AppInfo.getLanguage(activity))).format(startDateObj)
                    val dueDateFormated = SimpleDateFormat("dd MMMM yyyy HH:mm", Locale(AppInfo.getLanguage(activity))).format(dueDateObj)
                    // When both dates render to the same minute, only one is shown; otherwise the
                    // label reads "start - due".
                    itemView.findViewById<TextView>(R.id.taskDueDate).text = if (startDateFormated != dueDateFormated) "$startDateFormated - $dueDateFormated" else dueDateFormated
                } catch (e: Exception) {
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

    private fun initTaskDesc(value: String?){
        value?.let {
            // Paragraph breaks become line breaks and the other paragraph tags are dropped, so
            // "<p>a</p><p>b</p>" becomes "a<br>b". An empty string is kept, and a null leaves the
            // description untouched.
            taskDesc = if(it != "") it.replace("</p><p>","<br>").replace("<p>","").replace("</p>","") else it
            setDescriptionTask()
        }
    }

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

                // Called after show() and after both spinners are looked up, because it fills
                // spinnerProject and spinnerColumn.
                setSpinnerProject()

                taskName.text = taskNameVal

                btnCopy.setOnClickListener {
                    // The dialog closes on every tap. While the spinners are still loading, no
                    // copy is sent and only a toast is shown.
                    dialogOtherProject?.dismiss()
                    if(!isLoadingSpinner)
                        copyTaskProject()
                    else
                        showToast("Data fetching, please wait...")
                }
            }
        }
    }

    @SuppressLint("RestrictedApi")
    private fun openDeleteDialog(tag: String){
        mActivity?.let { activity ->
            val layoutInflater = activity.layoutInflater

            val builder = AlertDialog.Builder(activity)
            val dialogLayout = layoutInflater?.inflate(R.layout.dialog_delete, null)
            val no = dialogLayout?.findViewById<Button>(R.id.tv_change_status_no)
            val yes = dialogLayout?.findViewById<Button>(R.id.tv_change_status_yes)

            builder.setView(dialogLayout, 30, 20, 30, 20)
            dialogDelete = builder.create()
            dialogDelete?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogDelete?.show()

            no?.setOnClickListener {
                dialogDelete?.dismiss()
            }

            yes?.setOnClickListener {
                dialogDelete?.dismiss()

                if(tag != "subtask"){
                    // Throws if taskIdVal or projectId is null.
                    presenter.deleteTask(taskIdVal!!,projectId!!)
                }else{
                    // A subtask with a real id is deleted on the server. An id of null or 0 means
                    // it exists only in the local list, so it is removed at position_2, and the
                    // position is broadcast as "update_subtask".
                    if(theItem?.taskId != null && theItem.taskId != 0){
                        presenter.deleteTask(theItem.taskId, projectId!!)
                    }else{
                        TaskDetailAdapter.itemsTask.removeAt(position_2!!)
                        TaskDetailAdapter.notifyLocal()

                        val iBroadcast = Intent("update_subtask")
                        iBroadcast.putExtra("position",position_2)
                        mActivity?.let { activity ->
                            activity.sendBroadcast(iBroadcast)
                        }
                    }
                }
            }
        }
    }

    private fun openCamera(){
        itemView?.let { view ->
            mActivity?.let { activity ->
                val theIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // A fixed name in the app's pictures folder, so each capture overwrites the
                // previous one.
                val file = File(view.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                        "temp.jpg")

                theIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // getUriForFile throws IllegalArgumentException unless this authority matches a
                // FileProvider declared for the app.
                theIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity,
                        "com.solroren.lm.wmsmobile_file", file))
                activity.startActivityForResult(theIntent,0)
            }
        }
    }

    companion object {
        private fun addSubtaskClick(taskDetailViewHolder: TaskDetailViewHolder, view: View) {
            taskDetailViewHolder.openAddSubtask()
        }
        private fun addTagsClick(taskDetailViewHolder: TaskDetailViewHolder, view: View) {
            taskDetailViewHolder.showAddTags()
        }

        // While the editor has focus, the detail wrapper is padded by the height the keyboard covers
        private fun editorFocusChange(taskDetailViewHolder: TaskDetailViewHolder, activity: Activity, view: View, v: View, hasFocus: Boolean) {
            if(hasFocus){
                taskDetailViewHolder.requestFocusEditor()
                val window = activity.window
                val rootView = view.findViewById<RelativeLayout>(R.id.rootTaskDetail)
                rootView.viewTreeObserver.addOnGlobalLayoutListener {
                    val rect = Rect()
                    window?.decorView?.getWindowVisibleDisplayFrame(rect)
                    // Root height minus the bottom of the visible frame is the height the keyboard
                    // covers, measured against the visible-frame top plus bottom. For example, a
                    // root height of 2000 with top 60 and bottom 1200 gives 740 px of padding. A
                    // negative value uses a fixed 140 dp, and zero leaves the padding as it is.
                    val heightDifference = rootView.height - (rect.bottom + rect.top)
                    if (heightDifference > 0) {
                        view.findViewById<LinearLayout>(R.id.detail_wrapper_2).setPadding(0,0,0,heightDifference)
                    }else if(heightDifference < 0){
                        view.findViewById<LinearLayout>(R.id.detail_wrapper_2).setPadding(0,0,0, AppInfo.dpToPx(activity,140f))
                    }
                }
            }
        }

        private fun addCollaboratorClick(taskDetailViewHolder: TaskDetailViewHolder, view: View) {
            // Collaborators require an assignee; a null or 0 assignedId means none is set.
            if (taskDetailViewHolder.assignedId!=null && taskDetailViewHolder.assignedId != 0) {
                taskDetailViewHolder.showCollaboratorBottom()
            } else {
                taskDetailViewHolder.showToast("Please assign member before add new collaborators")
            }
        }
        private fun sendCommentClick(taskDetailViewHolder: TaskDetailViewHolder, view: View) {
            taskDetailViewHolder.sendComment()
        }

        private fun cameraClick(taskDetailViewHolder: TaskDetailViewHolder, view: View) {
            // The listener is told which item and position started the capture before the camera
            // opens.
            taskDetailViewHolder.mClickListener.onTapCamera(taskDetailViewHolder.itemView, taskDetailViewHolder.theItem, taskDetailViewHolder.position_2)
            taskDetailViewHolder.openCamera()
        }

        private fun attachPhotoClick(taskDetailViewHolder: TaskDetailViewHolder, view: View) {
            taskDetailViewHolder.mClickListener.onTapCamera(taskDetailViewHolder.itemView, taskDetailViewHolder.theItem, taskDetailViewHolder.position_2)
            // openFilePicker gets 0 here and 1 from attachFileClick.
            taskDetailViewHolder.openFilePicker(0)
        }

        private fun attachFileClick(taskDetailViewHolder: TaskDetailViewHolder, view: View) {
            taskDetailViewHolder.mClickListener.onTapCamera(taskDetailViewHolder.itemView, taskDetailViewHolder.theItem, taskDetailViewHolder.position_2)
            taskDetailViewHolder.openFilePicker(1)
        }

        private fun linkClick(view: View, taskDetailViewHolder: TaskDetailViewHolder, v: View) {
            view.findViewById<SocialAutoCompleteTextView>(R.id.etEditor).requestFocus()
            taskDetailViewHolder.openLinkDialog()
        }

        private fun backClick(taskDetailViewHolder: TaskDetailViewHolder, view: View) {
            taskDetailViewHolder.mClickListener.onTapBack(taskDetailViewHolder.itemView,taskDetailViewHolder.theItem, taskDetailViewHolder.position_2)
        }

        private fun moreClick(taskDetailViewHolder: TaskDetailViewHolder, view: View) {
            taskDetailViewHolder.openMoreDialog()
        }

        private fun completeClick(taskDetailViewHolder: TaskDetailViewHolder, view: View) {
            taskDetailViewHolder.completeTaskUpdate()
        }

        private fun sendFileClick(taskDetailViewHolder: TaskDetailViewHolder, view: View) {
            // An empty temp path means no file was picked, so nothing is uploaded.
            if(PrefsHelperB.taskFileTemp != ""){
                // addFileCount is set and progress shown before the request starts. The call
                // throws if taskIdVal or projectId is null.
                taskDetailViewHolder.addFileCount = 1
                taskDetailViewHolder.showProgress()
                taskDetailViewHolder.presenter.addFileActivity(File(PrefsHelperB.taskFileTemp),taskDetailViewHolder.taskIdVal!!,taskDetailViewHolder.projectId!!)
            }
        }
    }
}
