package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskBoard
import com.solroren.lm.wmsmobile.data.model.TaskCalendarPerDate
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.data.model_payload.FilterTag
import com.solroren.lm.wmsmobile.data.model_payload.GetProjectDetailPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetRoomIdPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetSuggestionTagsPayload
import com.solroren.lm.wmsmobile.data.model_payload.ProjectDetailFilter
import com.solroren.lm.wmsmobile.data.model_payload.TaskDashboardPayload
import com.solroren.lm.wmsmobile.data.model_response.task.Collaborator
import com.solroren.lm.wmsmobile.data.model_response.task.Tag
import com.solroren.lm.wmsmobile.ui.chat.chatroom.ChatRoomActivity
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.github.sundeepk.compactcalendarview.CompactCalendarView
import com.github.sundeepk.compactcalendarview.domain.Event
import com.woxthebox.draglistview.BoardView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class TaskBoardActivity : AppCompatActivity(), TaskContract.View, OnStartDragListener {
    val presenter = TaskPresenter(this)
    private var projectId: String? = null
    internal var mBoardView: BoardView? = null
    private var newBoardPos = 0
    private var oldBoardPos = 0
    private var boards = ArrayList<TaskBoard>()
    private var calendarListItems = ArrayList<TaskCalendarPerDate>()
    private var isLimit = 10
    private var isCalendarView = false
    private var collaborators = ArrayList<Collaborator>()
    private var tags = ArrayList<Tag>()

    private var filterDetail: ProjectDetailFilter? = null
    private var filterTitle: String? = null
    private var filterDate: List<String?>? = null
    private var filterDateFrom: String? = null
    private var filterDateTo: String? = null
    private var filterCreatedDate: List<String?>? = null
    private var filterCreatedDateFrom: String? = null
    private var filterCreatedDateTo: String? = null
    private var filterCompleteDate: List<String?>? = null
    private var filterCompleteDateFrom: String? = null
    private var filterCompleteDateTo: String? = null
    internal var filterAssignId: Int? = null
    private var filterStatus: String? = null
    internal var filterPriorityId: Int? = null
    private var filterCollaborators = ArrayList<Int>()
    private var filterTags = ArrayList<Int>()
    private var filterSummary: String? = null

    private var roomId: String? = null
    private var orderBy = ""
    private var sortOrder = ""
    internal var isMyTask = false

    private var theYear =""
    private var theMonth = ""
    private var adapterCalendar = TaskCalendarAdapter()
    private var linearLayoutCalendar = LinearLayoutManager(this)

    @SuppressLint("SimpleDateFormat")
    private fun getProjectDetail(status: String) {
        projectId = intent.getStringExtra("projectId")
        // Runs only when the activity title is non-empty and the launching intent carried a
        // "projectId" extra; otherwise the user just sees a toast and nothing is requested.
        if (title != "" && title != null && projectId != null) {
            if (isCalendarView) {
                // Rebuilds the month range from theMonth/theYear, which initCalendar must have set
                // first. For example, month "02" in a leap year gives day 01 through day 29, each
                // formatted as yyyy-MM-dd.
                val inputDate = "$theMonth $theYear"
                val outputDateId = "yyyy-MM-dd"
                try {
                    val currDate = SimpleDateFormat("MM yyyy").parse(inputDate)
                    if (currDate != null) {
                        val sdf = SimpleDateFormat(outputDateId)
                        val cal = Calendar.getInstance()
                        cal.time = currDate
                        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH))
                        val firstDayOfMonth: String = sdf.format(cal.time)
                        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH))
                        val lastDayOfMonth: String = sdf.format(cal.time)
                        filterDateFrom = firstDayOfMonth
                        filterDateTo = lastDayOfMonth
                        filterDate = listOf(filterDateFrom, filterDateTo)
                    }
                } catch (e: Exception) {
                }
            } else {
                // A range is sent only when both ends are set. A lone "from" or "to" is dropped,
                // not sent half-filled.
                filterDate =
                    if (filterDateFrom != null && filterDateTo != null) listOf(
                        filterDateFrom,
                        filterDateTo
                    ) else null
                filterCreatedDate =
                    if (filterCreatedDateFrom != null && filterCreatedDateTo != null) listOf(
                        filterCreatedDateFrom,
                        filterCreatedDateTo
                    ) else null
                filterCompleteDate =
                    if (filterCompleteDateFrom != null && filterCompleteDateTo != null) listOf(
                        filterCompleteDateFrom,
                        filterCompleteDateTo
                    ) else null
            }
            // Cleared and rebuilt on every call so repeated requests do not accumulate duplicate
            // ids.
            filterCollaborators.clear()
            for (i in collaborators.indices) {
                filterCollaborators.add(collaborators[i].account_id)
            }
            filterTags.clear()
            for (i in tags.indices) {
                // Tags without an id are skipped, not sent as null.
                if (tags[i].id != null) {
                    filterTags.add(tags[i].id!!)
                }
            }
            filterDetail = ProjectDetailFilter(
                title = filterTitle,
                assign_to_id = filterAssignId,
                status = filterStatus,
                priority_id = filterPriorityId,
                date = filterDate,
                created_at = filterCreatedDate,
                complete_at = filterCompleteDate,
                collaborator_id = filterCollaborators,
                tag_id = filterTags,
                timezone = AppInfo.getTimezoneIdOffset()["timezone_id"] ?: "",
                summary = filterSummary
            )
            val token = PrefsHelperB.token
            val cId = PrefsHelperB.cusId
            // Without a stored token or customer id no request is made, but getCompleteMessage
            // still runs. A non-numeric cusId or projectId throws NumberFormatException from
            // toInt.
            if (token != null && cId != null) {
                presenter.getProjectDetail(
                    GetProjectDetailPayload(
                        customer_id = cId.toInt(),
                        project_id = projectId!!.toInt(),
                        limit = isLimit,
                        filter = filterDetail,
                        orderBy = orderBy,
                        sortOrder = sortOrder,
                        token = token
                    ),
                    status
                )
                presenter.getRoomId(GetRoomIdPayload(project_id = projectId!!.toInt()))
            }
            getCompleteMessage()
        } else {
            showToast(getString(R.string.something_wrong))
        }
    }

    /**
     * Relies on projectId having been read by getProjectDetail first; otherwise the !! throws.
     */
    private fun getSuggestionTag() {
        val token = PrefsHelperB.token
        val cId = PrefsHelperB.cusId
        if (token == null || cId == null) {
            return
        }
        presenter.getSuggestionTags(
            GetSuggestionTagsPayload(
                customer_id = cId.toInt(),
                filter = FilterTag(tag = ""),
                project_id = projectId!!.toInt(),
                token = token
            )
        )
    }

    /**
     * Same precondition as getSuggestionTag: projectId must already be set.
     */
    private fun getSummaryTask() {
        val token = PrefsHelperB.token
        val cId = PrefsHelperB.cusId
        if (token == null || cId == null) {
            return
        }
        presenter.getTaskSummary(
            TaskDashboardPayload(
                customer_id = cId.toInt(),
                filter = null,
                project_id = projectId!!.toInt(),
                token = token
            )
        )
    }

    /**
     * Truncates, not rounds. For example, 16 dp at density 1.5 gives 24 px, and 15 dp at 1.5 gives
     * 22 px.
     */
    private fun getToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()


    private fun initBoardView() {
        mBoardView = findViewById(R.id.board_view)
        mBoardView?.setSnapToColumnsWhenScrolling(true)
        mBoardView?.setSnapToColumnWhenDragging(true)
        mBoardView?.setSnapDragItemToTouch(true)
        mBoardView?.setSnapToColumnInLandscape(false)
        mBoardView?.setColumnSnapPosition(BoardView.ColumnSnapPosition.CENTER)
        mBoardView?.setBoardListener(object : BoardView.BoardListener {
            override fun onItemDragStarted(column: Int, row: Int) {

            }

            // The local arrays are updated before moveActivity reports the move, so it sees the
            // task already at toColumn/toRow.
            override fun onItemDragEnded(fromColumn: Int, fromRow: Int, toColumn: Int, toRow: Int) {
                changeArray(fromColumn, fromRow, toColumn, toRow)
                moveActivity(toRow, toColumn)
            }

            override fun onItemChangedColumn(oldColumn: Int, newColumn: Int) {
            }

            override fun onColumnDragChangedPosition(oldPosition: Int, newPosition: Int) {

            }

            override fun onColumnDragStarted(position: Int) {
                oldBoardPos = position
            }

            override fun onColumnDragEnded(position: Int) {
                newBoardPos = position
                // The last column is the "Add New Column.." placeholder. Dropping a column there
                // resets the board and scrolls back to index boards.size, which is the placeholder
                // again, so real boards never end up after it.
                if (mBoardView != null && position == mBoardView?.columnCount!! - 1) {
                    resetBoard()
                    mBoardView?.scrollToColumn(boards.size, true)
                } else {
                    // Mirrors the drag in the local list by removing and then re-inserting. For
                    // example, [A, B, C] dragged from 0 to 2 becomes [B, C, A]. Inserting at
                    // newBoardPos after the remove is what makes the indices line up.
                    if (oldBoardPos != newBoardPos) {
                        val board = boards[oldBoardPos]
                        boards.remove(board)
                        boards.add(newBoardPos, board)
                        moveColumn()
                    }
                }
            }

            override fun onItemChangedPosition(
                oldColumn: Int,
                oldRow: Int,
                newColumn: Int,
                newRow: Int
            ) {
            }

            override fun onFocusedColumnChanged(oldColumn: Int, newColumn: Int) {
                setRecyclerView(newColumn)
            }

        })
        mBoardView?.setBoardCallback(object : BoardView.BoardCallback {
            override fun canDropItemAtPosition(
                oldColumn: Int,
                oldRow: Int,
                newColumn: Int,
                newRow: Int
            ): Boolean {
                val text = mBoardView?.getHeaderView(newColumn)?.findViewById<TextView>(R.id.text)?.text
                // Drops are refused by comparing the header label text. If the placeholder
                // header's wording changes, items could be dropped into it.
                val leBoolean = java.lang.String.valueOf(text) == "Add New Column.."
                return !leBoolean
            }

            override fun canDragItemAtPosition(column: Int, dragPosition: Int): Boolean {
                return true
            }
        })
    }

    private fun initButtons() {
        findViewById<RelativeLayout>(R.id.addTaskOnBoard).setOnClickListener {
            // A column count of 1 means only the placeholder column exists, so there is no board
            // to add a task to.
            if (mBoardView?.columnCount == 1) Toast.makeText(this, "At Least create 1 board", Toast.LENGTH_SHORT).show()
            else openAddTaskDialog("new")
        }
        findViewById<RelativeLayout>(R.id.imageTaskWrapper).setOnClickListener {
            openEditProject()
        }
        findViewById<TextView>(R.id.textProjectName).setOnClickListener {
            openEditProject()
        }

        findViewById<LinearLayout>(R.id.moreBoard).setOnClickListener {
            openMoreDialog()
        }

        findViewById<RelativeLayout>(R.id.filterBoard).setOnClickListener {
            openFilterProject()
        }

        // The discussion button stays hidden unless chat is enabled. Taps do nothing until
        // getRoomId has delivered a roomId.
        if (PrefsHelperB.menuChat) {
            findViewById<RelativeLayout>(R.id.discussionBoard).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.discussionBoard).setOnClickListener {
                if (roomId != null) {
                    Intent(this, ChatRoomActivity::class.java).apply {
                        putExtra("chat_id", roomId)
                        putExtra("chat_type", "PROJECT")
                    }.also {
                        startActivity(it)
                    }
                }
            }
        }

        findViewById<LinearLayout>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<RelativeLayout>(R.id.refreshBoard).setOnClickListener {
            refreshBoard()
        }
        findViewById<RelativeLayout>(R.id.filterMyTask).setOnClickListener {
            isMyTask = !isMyTask
            checkMyTask()
            // Calendar view requests with limit 0 and the board view with limit 10. This has to be
            // set before getProjectDetail reads isLimit.
            isLimit = if (isCalendarView) 0 else 10
            checkIsFiltered()
            checkFilterSign()
            getProjectDetail("cleared")
        }
        findViewById<LinearLayout>(R.id.viewBoard).setOnClickListener {
            showTaskViewDialog()
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun initCalendar() {
        // Starts the calendar filter at the current month. This must run before any calendar-mode
        // getProjectDetail, which parses these fields.
        val currDate = Date()
        val formatDate = SimpleDateFormat("yyyy")
        val calendar = Calendar.getInstance()
        calendar.time = currDate
        theYear = formatDate.format(calendar.time)
        val formatMonth = SimpleDateFormat("MM")
        theMonth = formatMonth.format(calendar.time)

        findViewById<CompactCalendarView>(R.id.compactcalendar_view).apply {
            shouldDrawIndicatorsBelowSelectedDays(true)
            setLocale(TimeZone.getDefault(), Locale(AppInfo.getLanguage(this@TaskBoardActivity)))
            setUseThreeLetterAbbreviation(true)
        }
        setMonthYear()
        setCalendarListener()

        findViewById<RecyclerView>(R.id.rv_events).apply {
            layoutManager = linearLayoutCalendar
            adapter = adapterCalendar
        }

        adapterCalendar.apply {
            setList(calendarListItems)

            setOnItemClickListener(object : TaskCalendarAdapter.OnItemClickListener {
                override fun onClickItemList(
                    view: View,
                    item: TaskItem,
                    position: Int,
                    column: Int,
                    adapter: TaskExpandableItemAdapter?
                ) {
                    // The calendar list passes column 0 because it has no board column of its own.
                    showTaskDetailActivity(item, 0)
                }
            })
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun initCalendarEvents() {
        val inputDate = "yyyy-MM-dd"
        val sdf = SimpleDateFormat(inputDate)
        findViewById<CompactCalendarView>(R.id.compactcalendar_view).apply {
            // Clears old indicators first so a refresh does not stack duplicate events on the same
            // day.
            removeAllEvents()
            if (calendarListItems.isNotEmpty()) {
                calendarListItems.forEach { calendarPerDate ->
                    if (calendarPerDate.tasks.isNotEmpty()) {
                        calendarPerDate.tasks.forEach { task ->
                            val currDate: Date = sdf.parse(calendarPerDate.date)
                            // Priorities 1 to 3 get their own colours; any other value, including
                            // none, is grey.
                            val color = when (task.taskPriority) {
                                1 -> {
                                    Color.parseColor("#dc3545")
                                }
                                2 -> {
                                    Color.parseColor("#5cb85c")
                                }
                                3 -> {
                                    Color.parseColor("#25aae6")
                                }
                                else -> {
                                    Color.parseColor("#BDBDBD")
                                }
                            }
                            // One event per task, so a day with three tasks carries three
                            // indicators.
                            val event = Event(color, currDate.time, task)
                            addEvent(event)
                        }
                    }
                }
            }
        }
    }

}
