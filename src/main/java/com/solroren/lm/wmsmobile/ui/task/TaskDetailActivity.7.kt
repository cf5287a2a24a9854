package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskComment
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.data.model_payload.ActivitySubtask
import com.solroren.lm.wmsmobile.data.model_payload.MoveSubtaskPayload
import com.solroren.lm.wmsmobile.data.model_response.task.Collaborator
import com.solroren.lm.wmsmobile.data.model_response.task.Column
import com.solroren.lm.wmsmobile.data.model_response.task.DataActivity
import com.solroren.lm.wmsmobile.data.model_response.task.DataProject
import com.solroren.lm.wmsmobile.data.model_response.task.DataSingleColumn
import com.solroren.lm.wmsmobile.data.model_response.task.Tag
import com.solroren.lm.wmsmobile.ui.adapter.SubTaskAdapter
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.SimpleItemTouchHelperCallback
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.ChipGroup

class TaskDetailActivity : AppCompatActivity(), OnStartDragListener, TaskContract.View {

    private var taskIdVal : Int? = null
    private var projectCusId : Int? = null
    private var projectId : Int? = null
    private var assignedId: Int? = null

    private var position: Int? = null
    private var  mItemTouchHelper: ItemTouchHelper? = null

    // Members
    private var collabAdapter = TaskMemberAdapter()
    private var members = arrayListOf<TaskMember>()
    private var collaborators = arrayListOf<Collaborator>()

    // History
    private var histories = arrayListOf<TaskComment>()
    private var historyAdapter: TaskCommentAdapter = TaskCommentAdapter()

    // Column
    private val columnsAdapter = TaskColumnAdapter()
    private var columns = arrayListOf<Column>()

    // Project
    private var spinnerProject: Spinner? = null
    private  var projectList = arrayListOf<DataProject>()

    // Home Spinner Column
    private var spinnerColumn:Spinner? = null
    internal var columnList = arrayListOf<DataSingleColumn>()

    // Tag
    private var tags = arrayListOf<Tag>()
    private var dialogAddTag: AlertDialog? = null

    // Subtask
    private var subtasks = arrayListOf<DataActivity>()
    private var titleSubtask = ""

    // Bottom Collab
    private lateinit var bottomCollabDialog: BottomSheetDialog

    // Bottom column
    private lateinit var bottomColumnDialog: BottomSheetDialog

    // Set recyclerview
    private fun setRecyclerHistory() {
        val rvTaskHistory = findViewById<RecyclerView>(R.id.rvTaskHistory)
        rvTaskHistory.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvTaskHistory.adapter = historyAdapter
        historyAdapter.setList(histories)
    }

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
                        item.description, item.assignee_photo, item.assignee_name, item.assignee, getProjectCusId()!!, getProjectId()!!,
                        item.project_name, item.column_id, item.column_name, item.total_comment, item.total_file,
                        members.sortedWith(compareBy { it.memberName }), null, item.childs?.size, item.tags?.size, item.collaborators?.size,
                        false, true, item.created_at
                    ), position
                )
            }

            override fun onDrag(lists: ArrayList<DataActivity>) {
                val user_token = PrefsHelperB.token
                val cus_id = PrefsHelperB.cusId
                // Without a stored token or customer id the new order is not sent, and nothing is
                // shown to the user.
                if (user_token != null && cus_id != null) {
                    // An empty list is skipped because the parent id is read from the first item;
                    // a null parent_id on that item throws.
                    if (lists.isNotEmpty()) {
                        val listItems = arrayListOf<ActivitySubtask>()
                        // Payload ids follow the dragged order of the list.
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
        mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper?.attachToRecyclerView(rvSubtask)
    }

    internal fun setSpinnerColumn(){
        val categoryCollection = ArrayList<String>()
        // Spinner entries keep columnList order, so a selected position is also an index into
        // columnList.
        columnList.mapTo(categoryCollection) { it.title }
        val filterAdapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, categoryCollection)
        spinnerColumn?.adapter = filterAdapter
    }

    private fun setSpinnerProject(){
        val projectCollection = arrayListOf<String>()
        val listProject : ArrayList<DataProject> = arrayListOf()

        // Every project except the one the task already belongs to
        for (project in projectList){
            val projectId = project.id
            // When the task's project id is unknown, every project is listed.
            if (getProjectId() == null || projectId != getProjectId()) {
                projectCollection.add(project.title)
                // listProject is filled in step with projectCollection, so a spinner position maps
                // to the same index in listProject.
                listProject.add(project)
            }
        }

        val filterAdapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, projectCollection)
        spinnerProject?.adapter = filterAdapter
        spinnerProject?.onItemSelectedListener = ProjectSpinnerListener(listProject, this)
    }

    private fun setStatusBar() {
        // On API 19 and 20 a translucent status bar is the only way to draw under it.
        if (Build.VERSION.SDK_INT in 19..20) { window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) }
        if (Build.VERSION.SDK_INT >= 19) {
            // Lets the layout extend behind the status bar.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (Build.VERSION.SDK_INT >= 21) {
            // From API 21 the translucent flag is dropped and the bar is made transparent through
            // statusBarColor instead.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    private fun setTagsChip() {
        // All chips are removed first, so calling this again does not duplicate them.
        findViewById<ChipGroup>(R.id.listTagsRv).removeAllViews()
        if (tags.isNotEmpty()) {
            findViewById<TextView>(R.id.addTags).visibility = View.GONE
            for (element in tags) { tagChip(element.tag, element.color) }
            // The add chip goes after the tag chips and appears only when there is at least one
            // tag; otherwise the addTags text is shown.
            addTagChip()
        } else {
            findViewById<TextView>(R.id.addTags).visibility = View.VISIBLE
        }
    }

    @SuppressLint("RestrictedApi")
    private fun showAddTags() {
        titleSubtask = ""
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_tag_add, null)
        setAddTag(view)
        // setView with padding is a restricted AppCompat API, hence the lint suppression; the
        // padding is in pixels.
        builder.setView(view, 30, 20, 30, 20)
        dialogAddTag = builder.create()
        dialogAddTag?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back presses and outside taps do not close this dialog.
        dialogAddTag?.setCancelable(false)
        dialogAddTag?.show()
    }

    private fun showCollaboratorBottom() {
        val layoutDialog = layoutInflater.inflate(R.layout.dialog_list_search, null)
        // A new sheet is built on each call, replacing the previous bottomCollabDialog.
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
        // Sorts members in place by name, so the shared list keeps this order after the sheet is
        // open.
        if (members.size > 1) { members.sortWith(compareBy { it.memberName }) }
        for (element in members) {
            element.more = false
            // With no assignee, every member is offered; otherwise the assignee is left out of the
            // choices.
            if (getAssignedId() != null) {
                if (element.memberId != getAssignedId()) {
                    list.add(element)
                }
            } else {
                list.add(element)
            }
        }
        collabAdapter.setListMultiple(list, collaborators)

        collabAdapter.setOnItemClickListener(object : TaskMemberAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: TaskMember, position: Int) {
                // A tap toggles: a member already in collaborators is removed, otherwise added,
                // matched by account_id against memberId.
                val collab = collaborators.find { it.account_id == item.memberId }
                if (collab != null) {
                    collaborators.remove(collab)
                    collabAdapter.setSelected(position, false)
                } else {
                    // Throws if the task id has not been set yet.
                    collaborators.add(Collaborator(
                        item.memberId, getTaskIdVal()!!, "", 0, 0,
                        item.memberPhoto, item.memberName))
                    collabAdapter.setSelected(position, true)
                }
                // The collaborator list and the server update run on every tap, not once when the
                // sheet closes.
                setRecyclerCollaborator()
                updateCollaborator(item)
            }

            override fun onClickMore(view: View, item: TaskMember, position: Int) { return }
        })

        layoutDialog.findViewById<EditText>(R.id.search_text).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // The adapter is filtered again on every keystroke.
                collabAdapter.getFilter(text.toString())
            }
            override fun afterTextChanged(text: Editable?) {}
        })
    }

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
        // The name currently shown for the task's column is passed in as well as the list.
        columnsAdapter.setList(columns, findViewById<TextView>(R.id.taskColumn).text.toString())

        columnsAdapter.setOnItemClickListener(object : TaskColumnAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: Column, position: Int) {
                // Column id and name are set before submitMoveActivity so the move is sent with
                // the newly chosen column.
                setColumnId(item.id)
                initColumnName(item.title)
                submitMoveActivity()
                bottomColumnDialog.dismiss()
            }

        })
        // Scrolls to the column currently marked in the adapter; throws if positionSelected is
        // null.
        rvList.scrollToPosition(columnsAdapter.positionSelected!!)
    }

}
