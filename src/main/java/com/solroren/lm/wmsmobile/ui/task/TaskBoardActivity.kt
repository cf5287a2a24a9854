package com.solroren.lm.wmsmobile.ui.task

import android.graphics.Color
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

/**
 * Board screen for a single project. It acts as the presenter's View and takes drag-start
 * callbacks from its item adapters.
 */
class TaskBoardActivity : AppCompatActivity(), TaskContract.View, OnStartDragListener {

    /**
     * Built while the activity is being constructed, so the presenter gets this instance before
     * onCreate runs.
     */
    private val presenter : TaskPresenter = TaskPresenter(this)
    internal lateinit var bottomMemberDialog: BottomSheetDialog
    private lateinit var bottomViewDialog: BottomSheetDialog
    private lateinit var bottomTagDialog: BottomSheetDialog
    internal lateinit var bottomPriorityDialog: BottomSheetDialog

    private lateinit var bottomSheetDialog: BottomSheetDialog
    private lateinit var bottomCollabDialog: BottomSheetDialog

    private lateinit var bottomDateDialog: BottomSheetDialog

    private var dialogTaskDetail: AlertDialog? = null
    private var dialogDelete: AlertDialog? = null
    private var dialogOK: AlertDialog? = null
    private var dialogDuplicate: AlertDialog? = null
    private var dialogEditBoard: AlertDialog? = null
    private var dialogEditProject: AlertDialog? = null
    private var dialogFilterProject: AlertDialog? = null
    private var dialogAddTask : AlertDialog? = null
    private var dialogChangePhoto : AlertDialog? = null
    private var dialogAvi : AlertDialog? = null
    private var sendAddItem : TaskItem? = null
    private var sendDuplicateItem : TaskItem? = null
    private var tempAdapterList : TaskExpandableItemAdapter? = null
    private var mItemTouchHelper: ItemTouchHelper? = null
    private lateinit var taskListener : ValueEventListener
    private var taskQuery : Query? = null

    internal var mBoardView: BoardView? = null
    private var oldBoardPos: Int = 0
    private var newBoardPos: Int = 0
    private var canScroll: Boolean = false

    private var taskMilestoneData : TaskMilestoneData? = null
    private var taskComparisonData : TaskComparisonData? = null
    private var selfWorkloadData : TaskWorkloadData? = null
    private var dateStart : String? = null
    private var dateEnd : String? = null
    private var displayStartDate : String? = null
    private var displayEndDate : String? = null
    private var theDate : Date?=null
    private var currColumnName : String? = null
    private var currColumnId : Int? = null
    private var taskPositionTemp : Int?=null

    internal var isMyTask : Boolean = false
    private var filterTitle : String? = null
    private var filterSummary : String? = null
    private var projectOwnerId : Int? = null
    private var projectOwnerName : String? = null
    private var projectId : String? = null
    private var projectCusId : Int? = null

    private var roomId : String? = null
    private var isCalendarView : Boolean = false
    private var filterStatus : String? = null

    private var summaryAll : Int? = null
    private var summaryComplete : Int? = null
    private var summaryOverdue : Int? = null
    private var summaryIncomplete : Int? = null

    internal var filterPriorityName : String? = null
    internal var filterPriorityId : Int? = null
    private var filterAssignImage : String? = null
    private var theFilterAssignImage : String? = null
    internal var filterAssignName : String? = null
    private var theFilterAssignName : String? = null
    internal var filterAssignId : Int? = null
    internal var theFilterAssignId : Int? = null
    private var filterCreatedDateFrom : String? = null
    private var filterCreatedDateTo : String? = null
    private var filterDateFrom : String? = null
    private var filterDateTo : String? = null
    private var filterCompleteDateFrom : String? = null
    private var filterCompleteDateTo : String? = null
    private var filterCreatedDate : List<String>? = null
    private var filterDate : List<String>? = null
    private var filterCompleteDate : List<String>? = null
    private var currSnapshots : HashMap<String, *>? = null
    private var isFiltered : Boolean = false
    private var filterDetail : ProjectDetailFilter? = null
    private var isDueSoon : Boolean = false
    private var isCreatedToday : Boolean = false
    private var isCompletedToday : Boolean = false
    private var projectImageName : String? = null

    lateinit var coverImageWrapper : LinearLayout
    private lateinit var coverImage : ImageView
    private lateinit var coverImageFill: RelativeLayout
    private lateinit var coverImageBtn: RelativeLayout
    private lateinit var coverImageChange: LinearLayout
    private lateinit var coverImageRemove: LinearLayout
    private var tempView : String = ""
    private var tempListView : View? = null

    private var memberAdapter = TaskMemberAdapter()
    internal var sendTaskMember : Int = 0
    private var members = ArrayList<TaskMember>()
    private var membersTemp = ArrayList<TaskMember>()

    private var priorityAdapter = TaskPriorityAdapter()
    internal var sendTaskPriority : Int = 0

    private var priorities = ArrayList<TaskPriority>()

    /**
     * Each entry holds a board's items and total, at the same index as its BoardView column.
     */
    private var boards = ArrayList<TaskBoard>()

    private var calendarItems = ArrayList<TaskItem>()
    private var calendarListItems = ArrayList<TaskCalendarPerDate>()

    private var sendPrivacy : String = ""

    private var sendProjectName : String = ""
    private var sendProjectCover : String = ""
    private var sendProjectDesc : String = ""
    private var sendProjectDueDate : String = ""

    internal var sendTaskMemberName : String = ""
    internal var sendTaskMemberPhoto : String = ""

    private var sendTaskDesc : String = ""
    private var isEndAdd : String = ""
    private var isLimit : Int = 10
    private var fetchScroll : Boolean = true

    private var collabAdapter = TaskMemberAdapter()
    private var collaborators = ArrayList<Collaborator>()

    private var tagAdapter = TaskTagAdapter()
    private var tags = ArrayList<Tag>()
    private var suggestionTags = ArrayList<Tag>()
    private var currActivitiesId = ArrayList<Int>()

    private var filterCollaborators = ArrayList<Int>()
    private var filterTags = ArrayList<Int>()

    private var orderBy : String = ""
    private var sortOrder : String = ""

    private var adapterTaskDetail = TaskDetailAdapter(this)

    private var adapterExpandTask = TaskExpandableAdapter(this,this)
    private var theYear : String = ""
    private var theMonth : String = ""
    private var theMonthYearCalendar : String = ""
    private var adapterCalendar = TaskCalendarAdapter()
    private var linearLayoutCalendar = LinearLayoutManager(this)

    private var projectInfoAdapter = TaskProjectInfoAdapter()
    private var taskDasboardData = ArrayList<TaskProjectInfo>()
    private var taskWorkloadData = ArrayList<TaskWorkloadData>()

    private fun addColumn(taskBoard: TaskBoard) {
        // The items are copied into a new list, so the adapter and boards[n].boardItem are
        // separate lists that share the same TaskItem objects. Adding to or removing from one list
        // does not change the other.
        val dummyItems = ArrayList<TaskItem>()
        if (taskBoard.boardItem.isNotEmpty()) {
            taskBoard.boardItem.forEach {
                dummyItems.add(it)
            }
        }

        val listAdapter = ItemAdapter(dummyItems, R.layout.column_item, R.id.item_layout, true, this)
        listAdapter.setOnItemClickListener(object : ItemAdapter.OnItemClickListener {
            override fun onTapItem(view: View, item: TaskItem, position: Int) {
                mBoardView?.run {
                    val currCol = focusedColumn
                    // boards must be index-aligned with the BoardView columns. A tap on an item
                    // outside the focused column is ignored, because its columnId won't match.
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
        // Only the ADMIN role can edit a board from its header. The column index comes from
        // focusedColumn, not from the column this header belongs to.
        header.setOnClickListener {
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


        setRecyclerView(mBoardView?.focusedColumn!!)

    }

    /**
     * focusedColumn is read with !! before the null check below, so a null mBoardView throws here.
     */
    private fun addItem() {

        val currColumn = mBoardView?.focusedColumn!!

        // Every focused column except the last adds to its own board. The last column instead
        // sends the activity to boards[0].
        if (mBoardView == null || currColumn != mBoardView?.columnCount?.minus(1)){

            isEndAdd = "notEnd"

            // token and cusId must be set, and both cusId and projectId must parse as Int, or this
            // throws before the presenter is called.
            val payload = AddActivityPayload(PrefsHelperB.token!!, PrefsHelperB.cusId!!.toInt(),
                boards[currColumn].boardId, projectId!!.toInt(), null)
            presenter.addActivity(payload, true)

        } else {

            // isEndAdd records which branch built the payload, for use once the presenter answers.
            isEndAdd = "end"

            val payload = AddActivityPayload(PrefsHelperB.token!!, PrefsHelperB.cusId!!.toInt(),
                boards[0].boardId, projectId!!.toInt(), null)
            presenter.addActivity(payload, true)

        }

    }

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
        // This header has its title recoloured and its count and icon hidden, so it looks
        // different from the real board headers.
        header.findViewById<TextView>(R.id.boardTitle).setTextColor(resources.getColor(R.color.mainSolroren))
        header.findViewById<TextView>(R.id.boardTotal).visibility = View.GONE
        header.findViewById<ImageView>(R.id.boardTitleIcon).visibility = View.GONE

        // Opens the dialog in "add" mode with no name or total, because no board exists yet.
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
     * Mirrors a finished drag into boards. Moving row 2 of column 0 to row 0 of column 1 shrinks
     * column 0's total by one, grows column 1's by one, and refreshes both header texts.
     */
    private fun changeArray(fromColumn : Int, fromRow : Int, toColumn : Int, toRow : Int){
        val dropInfo = "fromColumn:$fromColumn, fromRow:$fromRow, toColumn:$toColumn, toRow:$toRow"

        // The copy is removed by value, not by index, so it only leaves boardItem if TaskItem's
        // equals treats it as equal to the stored item, including the null field and the isTemp
        // and isSection flags.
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
            taskItem.totalCollaborator, isTemp = false, isSection = true,
            taskCreatedAt = taskItem.taskCreatedAt
        )
        boards[fromColumn].boardItem.remove(taskTemp)
        // The count drops whether or not the remove above found a match. This keeps both headers
        // in step with boardTotal rather than with the list sizes.
        boards[fromColumn].boardTotal -= 1
        mBoardView?.getHeaderView(fromColumn)?.findViewById<TextView>(R.id.boardTitle)?.text = boards[fromColumn].boardName
        mBoardView?.getHeaderView(fromColumn)?.findViewById<TextView>(R.id.boardTotal)?.text =
            boards[fromColumn].boardTotal.toString()

        // The moved copy takes on the target board's name, but columnId is kept from the source
        // item.
        taskTemp.columnName = boards[toColumn].boardName
        // toRow must lie in 0..size of the target list. When fromColumn equals toColumn, the
        // removal above has already shifted the later rows up by one.
        boards[toColumn].boardItem.add(toRow, taskTemp)
        boards[toColumn].boardTotal += 1

        mBoardView?.getHeaderView(toColumn)?.findViewById<TextView>(R.id.boardTitle)?.text = boards[toColumn].boardName
        mBoardView?.getHeaderView(toColumn)?.findViewById<TextView>(R.id.boardTotal)?.text =
            boards[toColumn].boardTotal.toString()


    }

    companion object {

        const val TASK_DETAIL_DELETE = 9
        const val TASK_DETAIL = 10
        const val TASK_DETAIL_DUPLICATE = 11
        const val TASK_DETAIL_BACK = 12
        const val TASK_MEMBER = 13
        const val TASK_MEMBER_UPDATE = 14
        const val TASK_COVER_IMAGE = 15

        /**
         * Zero-based, so Months[0] is January, and a 1-based month number needs 1 subtracted, e.g.
         * 3 gives Months[2], "March".
         */
        private val Months = arrayOf("January", "February", "March", "April", "May", "June", "July",
                "August", "September", "October", "November", "December")

    }

}
