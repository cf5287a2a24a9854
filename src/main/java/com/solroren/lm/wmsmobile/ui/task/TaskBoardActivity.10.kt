package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.woxthebox.draglistview.BoardView

class TaskBoardActivity: AppCompatActivity(), TaskContract.View, OnStartDragListener {

    /**
     * Each sheet replaces this field, so listeners dismiss the sheet opened last; reading it
     * before any sheet opens throws.
     */
    private lateinit var bottomSheetDialog: BottomSheetDialog
    var mBoardView: BoardView? = null
    private var projectCusId: Int? = null
    private var projectId: String? = null
    private var sendDuplicateItem: TaskItem? = null
    private var members = ArrayList<TaskMember>()
    private var membersTemp = ArrayList<TaskMember>()
    private var adapterExpandTask = TaskExpandableAdapter(this, this)

    @SuppressLint("InflateParams")
    private fun openMoreDialog() {
        val mLayoutInflater = layoutInflater
        val sheetView: View = mLayoutInflater.inflate(R.layout.dialog_board_more, null)
        bottomSheetDialog = BottomSheetDialog(sheetView.context)
        bottomSheetDialog.setContentView(sheetView)
        bottomSheetDialog.show()

        val activity = this
        // Only the exact string "ADMIN" shows the delete button.
        if(PrefsHelperB.getTaskProjectRoleTemp() == "ADMIN"){
            sheetView.findViewById<RelativeLayout>(R.id.btnDelete).visibility = View.VISIBLE
            sheetView.findViewById<RelativeLayout>(R.id.btnDelete).setOnClickListener {
                bottomSheetDialog.dismiss()

                // The next dialog opens 100 ms after the sheet's dismiss call, not in the same
                // click.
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
                val addIntent = Intent(activity, TaskMemberActivity::class.java)
                addIntent.putExtra("projectId", projectId)
                addIntent.putExtra("projectCusId", projectCusId)
                // Members go out sorted by name, while the temp list keeps its own order.
                addIntent.putExtra("projectMember", Gson().toJson(members.sortedBy { it.memberName }))
                addIntent.putExtra("projectMemberTemp", Gson().toJson(membersTemp))
                // The result comes back to onActivityResult with request code 13.
                startActivityForResult(addIntent, 13)
                overridePendingTransition(0, 0)
            } , 150)
        }
    }

    private fun openMoreTask(view: View?, item: TaskItem, position: Int, focusedCol: Int?) {
        val mLayoutInflater = layoutInflater
        val sheetView: View = mLayoutInflater.inflate(R.layout.dialog_task_item_more, null)
        setItemTaskMore(sheetView, item)
        bottomSheetDialog = BottomSheetDialog(sheetView.context)
        bottomSheetDialog.setContentView(sheetView)
        bottomSheetDialog.show()

        sheetView.findViewById<RelativeLayout>(R.id.btnMark).setOnClickListener {
          
            val status = item.taskStatus
            // "Y" flips to "N"; any other value, including null, becomes "Y".
            item.taskStatus = if (status == "Y") {
                "N"
            } else {
                "Y"
            }

            // Both views are refreshed only when the column is known, but the completion call
            // below always runs.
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
            // Delete reuses the same field as duplicate, so it holds whichever item was picked
            // last.
            sendDuplicateItem = item
            openDeleteDialog("delete_activity")
            bottomSheetDialog.dismiss()
        }
    }

    private fun openTaskSummary(accountId: Int?, title: String, overdue: Int, unscheduled: Int) {
        val summaryIntent = Intent(this, TaskSummaryActivity::class.java)
        // A null account is sent as 0.
        summaryIntent.putExtra("accountId", accountId?:0)
        // A null projectId sends 0; a non-numeric one throws NumberFormatException here.
        summaryIntent.putExtra("projectId", projectId?.toInt()?: 0)
        summaryIntent.putExtra("isDashboard", true)
        summaryIntent.putExtra("theTitle", title)
        summaryIntent.putExtra("overdue", overdue)
        summaryIntent.putExtra("unscheduled", unscheduled)
        startActivity(summaryIntent)
    }

    private fun refreshBoard() {
        showProgress()
        getProjectDetail("cleared")
    }

}
