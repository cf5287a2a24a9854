package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.Log
import android.view.View
import android.view.View.GONE
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.task.DataProject
import com.solroren.lm.wmsmobile.data.model_response.task.DataSingleColumn
import com.solroren.lm.wmsmobile.data.model_response.task.GetProjectResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetSuggestionTagResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetTaskColumnResponse
import com.solroren.lm.wmsmobile.data.model_response.task.StartActivityResponse
import com.solroren.lm.wmsmobile.data.model_response.task.Tag
import com.solroren.lm.wmsmobile.data.model_response.task.TaskCommonResponse
import com.solroren.lm.wmsmobile.ui.task.TaskContract
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.wang.avi.AVLoadingIndicatorView

/**
 * Every constructor argument is nullable, but a null itemView throws here because
 * RecyclerView.ViewHolder needs a view; the activity, fragment and fragment manager may stay null.
 */
class TaskDetailViewHolder constructor(itemView: View? = null, mActivity: Activity? = null, itemActivity: Fragment? = null, fragmentManager: FragmentManager? = null) : RecyclerView.ViewHolder(itemView!!), TaskContract.View, OnStartDragListener {
    // Download status
    private var status :String? = null

    private var isMovedActivity : Boolean = false
    private var isMovedCount : Int = 0
    private var theItem : TaskItem? = null

//    variable get dari datta
    private var taskIdVal : Int? = null
    private var taskCodeVal : String? = null
    private var projectNameVal : String? = null
    private var taskNameVal : String? = null
    private var taskCreatedAtVal : String? = null
    private var taskStatusVal : String? = null

    private var projectId : Int? = null
    private var actualProjectId : Int? = null

    private var taskDesc : String? = null
    private var isMoved : Boolean = false
    private var position : Int? = null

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

    fun setTaskStartDateVal(taskStartDateVal: String?){
        this.taskStartDateVal = taskStartDateVal
    }

    fun setTaskDueDateVal(taskDueDateVal: String?){
        this.taskDueDateVal = taskDueDateVal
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

    private val projectList = ArrayList<DataProject>()
    private val suggestionTags = ArrayList<Tag>()
    private val columnList = ArrayList<DataSingleColumn>()

    private var columnId : Int? = null
    private var columnName : String? = null

    fun setColumnId(columnId: Int?){
        this.columnId = columnId
    }
    fun setColumnName(columnName: String?){
        this.columnName = columnName
    }

    private var isLoadingSpinner : Boolean = false

    private var dialogAvi: AlertDialog? = null

    private var taskDueDateVal : String? = null
    private var taskStartDateVal : String? = null
    private var taskPriorityVal : Int? = null

    private var assigedImage : String? = null
    private var assigedName : String? = null
    private var assignedId : Int? = null
    private var sendFileId : Int? = null
    private var commentId : Int? = null
    private var projectCustomerId : Int? = null
    fun setProjectCustomerId(projectCustomerId : Int?){
        this.projectCustomerId = projectCustomerId
    }

//    komen yang dikirim
    private var sendCommentId : Int? = null

    private var sendCommentType : String? = null
    private var mActivity : Activity? = mActivity
    private var itemActivity : Fragment? = itemActivity
    private var fragmentManager : FragmentManager? = fragmentManager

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
     * The first matching state wins: a checked chip takes checkedColor, any other takes
     * unCheckedColor.
     */
    fun setChipBackgroundColor(
        @ColorInt checkedColor: Int,
        @ColorInt unCheckedColor: Int
    ): ColorStateList {
        // The negated attribute matches views that are not checked.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf(-android.R.attr.state_checked)
        )

        val colors = intArrayOf(checkedColor, unCheckedColor)

        return ColorStateList(states, colors)
    }

    override fun showProgress() {
        // Without an activity there is nothing to inflate against, so no progress dialog appears.
        if (this@TaskDetailViewHolder.itemView != null && this@TaskDetailViewHolder.mActivity != null) {
            val dialogBuilder = AlertDialog.Builder(mActivity!!)
            val layoutView = mActivity!!.layoutInflater.inflate(R.layout.dialog_progress, null)
            val dialogButtonAvi =
                layoutView.findViewById<View>(R.id.avi_progress_dialog) as AVLoadingIndicatorView
            dialogBuilder.setView(layoutView)
            dialogAvi = dialogBuilder.create()
            // A transparent window background leaves only the inflated indicator layout visible.
            dialogAvi?.window?.setBackgroundDrawable(
                ColorDrawable(
                    Color.TRANSPARENT
                )
            )

            // Back presses and outside taps cannot close it, so it stays until dismissed from
            // code.
            dialogAvi?.setCancelable(false)

            // Showing a dialog on a finishing activity throws a window token error, so the dialog
            // is skipped then, though the indicator's show() still runs.
            if(!mActivity!!.isFinishing)
            dialogAvi?.show()

            dialogButtonAvi.show()
        }
    }


    override fun resolveGetTaskColumns(response: GetTaskColumnResponse) {

        // Cleared before the response code is checked, so a failed request also ends the loading
        // state.
        isLoadingSpinner = false

        if (response.response_code == 200) {

            // The column list is replaced only on a 200; on any other code the previous columns
            // stay.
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

    override fun resolveGetProject(response: GetProjectResponse, favorite: Int) {
        if (response?.response_code == 200) {

            if (!response?.data.isNullOrEmpty()) {

                // Cleared only when the response carries projects, so an empty list from the
                // server keeps the previous projects.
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

    override fun resolveGetSuggestionTag(response: GetSuggestionTagResponse) {


        if (response?.response_code == 200) {
            // Unlike projects, tags are cleared on any 200, so an empty reply leaves no
            // suggestions.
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


    override fun resolveMoveTaskProject(response: CommonResponse) {

        if (response.responseCode == 200) {

            // Counts project moves since the last successful activity move; resolveMoveActivity
            // resets it to 0.
            isMovedCount += 1
            // True only when the task now sits under a project other than actualProjectId, so
            // moving it back to its starting project clears the flag.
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

    override fun resolveStartActivity(response: StartActivityResponse) {
        if (response?.response_code == 200) {
            // The detail is reloaded only when the start date is not in the future.
            if (response?.date_future == false) {
                getActivityDetail()
            }

        } else {
            showOK(message = response.message_detail, "error")
        }
    }

    override fun resolveLikeComment(response: CommonResponse) {
        if (response.responseCode == 200) {

            // Comments are reloaded so the like is shown from the server's state.
            getComment()

        } else {

            if (response?.messageDetail != null) {
                showOK(message = response?.messageDetail, "error")
            }
        }
    }

    override fun resolveMoveActivity(response: TaskCommonResponse) {

        if (response.responseCode == 200) {

            // A successful activity move resets the project-move count and sets isMovedActivity.
            isMovedCount = 0
            isMovedActivity = true

        } else {
            if (response?.messageDetail != null) {
                showOK(message = response?.messageDetail, "error")
            }
        }
    }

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
     * The flag steps run in order and depend on it: 19–20 turn on a translucent status bar, 21 and
     * up clear that flag and make the bar transparent, and 27–28 set the translucent flag again
     * after the clear, so on those levels it ends up set. A null dialog skips every step.
     */
    private fun setStatusBar(dialogActivity: AlertDialog? = null) {
        // do your ops below API 21
        if (Build.VERSION.SDK_INT in 19..20) {
            if (dialogActivity != null)
                dialogActivity?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        // Stable, fullscreen layout lets the dialog content sit behind the status bar.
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

    override fun  requestDownload(url:String, dirPath:String?, fileName:String?, downloadId:Int, progressBar: ProgressBar) {

        // Only completion and error are handled; start, pause, cancel and progress events change
        // nothing.
        PRDownloader.download(url, dirPath, fileName).build()
            .setOnStartOrResumeListener {
            }
            .setOnPauseListener {
            }
            .setOnCancelListener {
            }
            .setOnProgressListener {
            }
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() {

                    // Both outcomes hide the progress bar, and status records which one happened.
                    this@TaskDetailViewHolder.status = AssetConfig.STATUS_SUCCESS
                    progressBar.visibility = GONE
                }

                override fun onError(error: Error) {
                    this@TaskDetailViewHolder.status = AssetConfig.STATUS_FAIL
                    progressBar.visibility = GONE
                }
            })
    }

    override fun pauseOrResumeDownload(downloadId: Int, progressBar: ProgressBar) {
        Log.d("Status : ", downloadId.toString())

    }

    companion object

}
