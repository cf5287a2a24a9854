package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskBoard
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.data.model_payload.AddColumnPayload
import com.solroren.lm.wmsmobile.data.model_payload.DataColumn
import com.solroren.lm.wmsmobile.data.model_payload.DeleteActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteColumnPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteImageProjectPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteProjectPayload
import com.solroren.lm.wmsmobile.data.model_payload.EditColumnPayload
import com.solroren.lm.wmsmobile.data.model_payload.MoveColumnPayload
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.ui.task.taskdiscussion.TaskDiscussionActivity
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.InstantAutoComplete
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.woxthebox.draglistview.BoardView
import java.text.SimpleDateFormat
import java.util.Locale

class TaskBoardActivity : AppCompatActivity(), TaskContract.View, OnStartDragListener {

    private var mBoardView: BoardView? = null
    /**
     * Priority, member id, name and photo picked in the bottom sheets are carried into the next
     * task built by the add dialog.
     */
    private var sendTaskPriority: Int = 0
    private var sendTaskMember: Int = 0
    private var sendTaskMemberName = ""
    private var sendTaskMemberPhoto = ""
    val presenter = TaskPresenter(this)
    private var projectId: String? = null
    private var dialogEditBoard: AlertDialog? = null
    private var dialogAddTask: AlertDialog? = null
    private var dateStart: String? = null
    private var dateEnd: String? = null
    private var dialogDelete: AlertDialog? = null
    private var boards = arrayListOf<TaskBoard>()
    private var displayStartDate: String? = null
    private var displayEndDate: String? = null
    private var sendAddItem: TaskItem? = null
    private var sendDuplicateItem: TaskItem? = null
    private var sendTaskDesc = ""

    /**
     * Sends the whole current column order, numbering rows from 1 in list order, e.g. boards [A,
     * B, C] become (A,1), (B,2), (C,3). Throws if the token, customer id or project id is missing
     * or not numeric.
     */
    private fun moveColumn() {
        val dataColumn = arrayListOf<DataColumn>()
        for ((i, dataBoard) in boards.withIndex()) {
            val boardId = dataBoard.boardId
            val row = i + 1
            dataColumn.add(DataColumn(boardId, row))
        }
        // Throws if there is no stored token or customer id, or if either id is not numeric.
        val token = PrefsHelperB.getToken()!!
        val cusId = PrefsHelperB.getCusId()!!.toInt()
        val projectId = projectId!!.toInt()
        presenter.moveColumn(MoveColumnPayload(token, cusId, projectId, dataColumn))
    }

    /**
     * With the "edit" tag this renames the column at position and offers removal. Any other tag
     * adds a new column.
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
        // Spacing is in pixels around the layout, and the transparent window lets the layout's own
        // background show.
        dialogBuilder.setView(dialogView, 30, 20, 30, 20)
        dialogEditBoard = dialogBuilder.create()
        dialogEditBoard?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Only the dialog's buttons can close it; back and outside taps are ignored.
        dialogEditBoard?.setCancelable(false)
        dialogEditBoard?.show()

        okButton.setOnClickListener {
            val text = editText.text.toString().trim()
            // Blank or whitespace-only input shows a toast and keeps the dialog open.
            if (text != "") {
                if (tag == "edit") {
                    // The header view and the local list are updated before the server call, so
                    // they show the new name even if the call fails.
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
            openDeleteDialog("board")
        }
        cancelButton.setOnClickListener {
            dialogEditBoard?.dismiss()
        }
    }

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

        // A new task resets priority, member and description, while any other tag fills the form
        // from the item being duplicated. Member name and photo keep their earlier values.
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
                // The placeholder text means no date was picked, so the due date stays empty.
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

                // The same due date string fills both date fields of the new item.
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
        cancelButton.setOnClickListener {
            // Clears the picked range so the next add dialog starts with no dates.
            displayStartDate = null
            dateStart = null
            displayEndDate = null
            dateEnd = null
            dialogAddTask?.dismiss()
        }
    }

    @SuppressLint("RestrictedApi")
    private fun openDeleteDialog(tag: String) {
        val dialogBuilder = androidx.appcompat.app.AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_delete, null)
        val cancelButton = dialogView.findViewById(R.id.deleteNo) as Button
        val okButton = dialogView.findViewById(R.id.deleteYes) as Button
        dialogBuilder.setView(dialogView, 30, 20, 30, 20)
        dialogDelete = dialogBuilder.create()
        dialogDelete?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogDelete?.setCancelable(false)
        dialogDelete?.show()

        cancelButton.setOnClickListener {
            dialogDelete?.cancel()
        }

        okButton.setOnClickListener {
            // The dialog closes before the action runs, and a tag matching no branch only closes
            // it.
            dialogDelete?.dismiss()
            when (tag) {
                "project" -> {
                    // The project delete runs 200 ms after the confirm dialog is dismissed.
                    Handler().postDelayed({
                        val token = PrefsHelperB.getToken()!!
                        val cusId = PrefsHelperB.getCusId()!!.toInt()
                        val projectId = projectId!!.toInt()
                        presenter.deleteProject(DeleteProjectPayload(token, cusId, projectId))
                    }, 200)

                }
                "board" -> {
                    // The column delete runs 100 ms after the confirm dialog is dismissed.
                    Handler().postDelayed({
                        // Looks up the column focused when the delayed call runs, not the one the
                        // edit dialog was opened for, then closes the edit dialog behind it.
                        val boards1 = boards[mBoardView?.focusedColumn!!].boardId
                        val token = PrefsHelperB.getToken()!!
                        val cusId = PrefsHelperB.getCusId()!!.toInt()
                        val projectId = projectId!!.toInt()
                        presenter.deleteColumn(DeleteColumnPayload(token, cusId, projectId, boards1))
                        dialogEditBoard?.dismiss()
                    }, 100)
                }
                "delete_activity" -> {

                    // Sends nothing when no item has been set for duplication.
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
                    presenter.deleteImageProject(DeleteImageProjectPayload(token, cusId, projectId))
                }
            }
        }
    }

    /**
     * Passes projectId as a String extra, which may be null.
     */
    private fun openDiscussion() {
        val intent = Intent(this@TaskBoardActivity, TaskDiscussionActivity::class.java)
        intent.putExtra("projectId", projectId)
        startActivity(intent)
        // Zero for both animations turns off the transition.
        overridePendingTransition(0, 0)
    }
    
}
