package com.solroren.lm.wmsmobile.ui.task

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.task.DataSingleColumn
import com.solroren.lm.wmsmobile.data.model_response.task.GetTaskColumnResponse
import com.solroren.lm.wmsmobile.data.model_response.task.StartActivityResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TaskCommonResponse
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.wang.avi.AVLoadingIndicatorView

class TaskDetailActivity : AppCompatActivity(), TaskContract.View, OnStartDragListener {

    companion object

    var taskIdVal: Int? = null
    var taskCodeVal: String? = null
    var taskNameVal: String? = null
    var taskDesc: String? = null
    var taskPriorityVal: Int? = null
    private var isMoved: Boolean = false
    private var isMovedActivity: Boolean = false
    var taskStartDateVal: String? = null
    var taskDueDateVal: String? = null
    var projectId: Int? = null
    var actualProjectId: Int? = null
    var projectCusId: Int? = null
    var projectNameVal: String? = null
    var assignedId : Int? = null
    var taskStatusVal: String? = null
    var columnId: Int? = null
    var columnName: String? = null
    var sendFileId: Int? = null
    var sendCommentId: Int? = null
    var sendCommentType: String? = null
    var commentId: Int? = null
    var position: Int? = null
    var assigedImage: String? = null
    var assigedName: String? = null
    private var isMovedCount: Int = 0

    private var dialogAvi: AlertDialog? = null

    var isLoadingSpinner: Boolean = false
    var columnList: ArrayList<DataSingleColumn> = ArrayList()



    override fun resolveGetTaskColumns(response: GetTaskColumnResponse) {
        // Reset before the code check, so the flag clears on errors too.
        isLoadingSpinner = false
        if (response.response_code == 200){
            // Cleared first so a repeated response replaces the columns instead of appending. An
            // empty response leaves the spinner with no columns.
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
            // Comments are fetched again after a like so the list shows the server state.
            getComment()
        }else{
            response.messageDetail?.let {
                showOK(it, "error")
            }
        }
    }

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

    override fun resolveMoveTaskProject(response: CommonResponse) {
        if (response.responseCode == 200){
            // Each successful project move adds to this count, and a successful activity move
            // resets it to 0.
            isMovedCount++
            isMoved = (projectId != actualProjectId)
            getActivityDetail()
        }else{
            response.messageDetail?.let {
                showOK(it, "error")
            }
        }
    }

    override fun resolveStartActivity(response: StartActivityResponse) {
        if(response.response_code == 200){
            // A start dated in the future leaves the detail unchanged, so there is nothing to
            // reload.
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

    fun setChipBackgroundColor(checkedColor: Int, unCheckedColor:Int): ColorStateList {
        val array1 = intArrayOf(android.R.attr.state_checked)
        // A negative attribute means "state not set", so this row matches every unchecked chip.
        val array2: IntArray = intArrayOf(-android.R.attr.state_checked)
        val stateList = arrayOf(array1, array2)

        // Colors pair with stateList by index: checked first, then unchecked. ColorStateList uses
        // the first state set that matches.
        val colorList = intArrayOf(
            checkedColor,
            unCheckedColor
        )

        return ColorStateList(stateList, colorList)
    }

    override fun showProgress() {
        val dialogBuilder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(com.solroren.lm.wmsmobile.R.layout.dialog_progress, null)
        val avi = dialogView.findViewById<AVLoadingIndicatorView>(com.solroren.lm.wmsmobile.R.id.avi)
        dialogBuilder.setView(dialogView)
        dialogAvi = dialogBuilder.create()
        // A transparent window background shows only the indicator, not a dialog frame.
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The back button cannot dismiss this dialog. It stays until closed in code.
        dialogAvi?.setCancelable(false)
        // Showing a dialog on a finishing activity can throw because its window token is gone. The
        // indicator is still started either way.
        if (!isFinishing){
            dialogAvi?.show()
        }
        avi.show()
    }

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
        // On 27 and 28 the translucent flag cleared by the block above is added back.
        if (Build.VERSION.SDK_INT in 27..28) {
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    private fun setImageOrAttachment(url: String?, uri: Uri?) {}

}
