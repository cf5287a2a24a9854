package com.solroren.lm.wmsmobile.ui.task

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskCalendarPerDate
import com.solroren.lm.wmsmobile.data.model.TaskComparisonMilestone
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.data.model.TaskProjectInfo
import com.solroren.lm.wmsmobile.data.model_payload.TaskDashboardPayload
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetSuggestionTagResponse
import com.solroren.lm.wmsmobile.data.model_response.task.Tag
import com.solroren.lm.wmsmobile.data.model_response.task.TaskCommonResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TaskComparisonData
import com.solroren.lm.wmsmobile.data.model_response.task.TaskComparisonResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TaskMilestoneData
import com.solroren.lm.wmsmobile.data.model_response.task.TaskMilestoneResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TaskSummaryResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TaskWorkloadResponse
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.wang.avi.AVLoadingIndicatorView
import com.woxthebox.draglistview.DragItem
import java.util.Date

class TaskBoardActivity : AppCompatActivity(), TaskContract.View, OnStartDragListener {

    lateinit var coverImageWrapper: LinearLayout

    var tempAdapterList: TaskExpandableItemAdapter? = null
    var taskDetailView: View? = null
    var taskPositionTemp: Int? = null
    var tempListView: View? = null
    private var filterDateTo: String? = null
    private var filterDateFrom: String? = null

    private var calendarItems = arrayListOf<TaskItem>()
    private var calendarListItems = arrayListOf<TaskCalendarPerDate>()

    private var suggestionTags = arrayListOf<Tag>()
    private val presenter = TaskPresenter(this)

    private var dialogAvi: AlertDialog? = null

    private var taskComparisonData: TaskComparisonData? = null
    private var taskMilestoneData: TaskMilestoneData? = null

    override fun resolveGetSuggestionTag(response: GetSuggestionTagResponse) {
        when (response.response_code) {
            200 -> {
                // Cleared on every 200, even with empty data, so old suggestions do not outlive a
                // newer empty result.
                suggestionTags.clear()
                if (response.data.isNotEmpty()) {
                    response.data.forEach {
                        suggestionTags.add(it)
                    }
                }
            }
            else -> {
                response.message?.let { showOK(it, "error") }
            }
        }
    }

    /**
     * Only a 200 stores the comparison and asks for milestones; any other code ends the chain with
     * no message and no milestone card.
     */
    override fun resolveGetTaskComparison(response: TaskComparisonResponse, payload: TaskDashboardPayload) {
        when (response.response_code) {
            200 -> {
                taskComparisonData = response.data
                presenter.getTaskMilestone(payload)
            }
        }
    }

    /**
     * Last step of the dashboard chain; it pairs the comparison data kept by the previous step
     * with this milestone data as one card.
     */
    override fun resolveGetTaskMilestone(response: TaskMilestoneResponse, payload: TaskDashboardPayload) {
        when (response.response_code) {
            200 -> {
                taskMilestoneData = response.data

                val comparisonMilestone = TaskComparisonMilestone(taskComparisonData, taskMilestoneData)
                // Entries are appended, so the card order follows the request chain: workload,
                // summary, then comparison_milestone.
                taskDasboardData.add(TaskProjectInfo("comparison_milestone", null, null, comparisonMilestone))
                projectInfoAdapter.setList(taskDasboardData)
            }
        }
    }

    /**
     * Each step starts the next request only on 200, so a failed summary leaves out the comparison
     * and milestone cards too.
     */
    override fun resolveGetTaskSummary(response: TaskSummaryResponse, payload: TaskDashboardPayload) {
        when (response.response_code) {
            200 -> {
                taskDasboardData.add(TaskProjectInfo("summary", null, response.data, null))
                projectInfoAdapter.setList(taskDasboardData)

                presenter.getTaskComparison(payload)
            }
        }
    }

    override fun resolveGetTaskWorkload(response: TaskWorkloadResponse) {
        when (response.response_code) {
            200 -> {
                findViewById<LinearLayout>(R.id.project_info_wrapper).visibility = View.VISIBLE

                when {
                    !response.data.isEmpty() -> {
                        findViewById<LinearLayout>(R.id.your_task_wrapper).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.team_task_wrapper).visibility = View.VISIBLE

                        setSelfWorkload(response.data)
                        setTeamWorkload(response.data)
                    }
                    else -> {
                        findViewById<LinearLayout>(R.id.your_task_wrapper).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.team_task_wrapper).visibility = View.GONE
                    }
                }

                taskDasboardData.add(TaskProjectInfo("workload", data = response.data, null, null))
                projectInfoAdapter.setList(taskDasboardData)

                // The summary is requested only after the workload card is added, which keeps the
                // workload entry first in the list.
                getSummaryTask()
            }
            else -> {
                // The whole project info section stays hidden when the workload call fails.
                findViewById<LinearLayout>(R.id.project_info_wrapper).visibility = View.GONE
            }
        }
    }

    var adapterCalendar = TaskCalendarAdapter()
    private var linearLayoutCalendar = LinearLayoutManager(this)

    private var projectInfoAdapter = TaskProjectInfoAdapter()
    private var taskDasboardData = arrayListOf<TaskProjectInfo>()

    override fun resolveMoveActivity(response: TaskCommonResponse) {
        when (response.responseCode) {
            200 -> {

            }
            else -> {
                if (response.messageDetail != null) {
                    showOK(response.messageDetail, "error")
                }
            }
        }
    }

    override fun resolveMoveColumn(response: CommonResponse) {
        // The board is reloaded before the code is checked, so a rejected column move is also
        // reverted to the server's state.
        getProjectDetail("cleared")

        when (response.responseCode) {
            200 -> {

            }
            else -> {
                if (response.messageDetail != null) {
                    showOK(response.messageDetail, "error")
                }
            }
        }
    }

    /**
     * Builds one entry per date in the filter range, including dates with no tasks, so the list
     * shows every day of the range.
     */
    fun setCalendarPerDate() {
        calendarListItems.clear()
        val dateList = getDates(filterDateFrom, filterDateTo, false)
        dateList.forEach { item ->
            val itemsPerDate = arrayListOf<TaskItem>()
            if (calendarItems.isNotEmpty()) {
                // Due dates come as full timestamps ending in 'Z' and are cut to yyyy-MM-dd, so a
                // task matches the day of its timestamp as written, whatever its time part.
                val filterList = calendarItems.filter { item == DateUtils.parse(it.taskDueDate, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd") }
                if (filterList.isNotEmpty()) {
                    filterList.forEach {
                        itemsPerDate.add(it)
                    }
                }
            }
            calendarListItems.add(TaskCalendarPerDate(date = item, items = itemsPerDate))
        }
        adapterCalendar.setList(calendarListItems)
        // Today's entry is scrolled to the top when it is in the range; otherwise the list starts
        // at its first date.
        val todayPosition = setScrollCalendar(getCalDate(Date()))
        if (todayPosition != null) {
            linearLayoutCalendar.scrollToPositionWithOffset(
                todayPosition,
                0
            )
        } else {
            findViewById<RecyclerView>(R.id.rv_events).scrollToPosition(0)
        }
        initCalendarEvents()
    }

    inner class MyColumnDragItem(context: Context, layoutId: Int) : DragItem(context, layoutId) {

        init {
            // Keeps the dragged column at the offset where it was grabbed instead of moving it
            // under the finger.
            setSnapToTouch(false)
        }

    }

    override fun showProgress() {
        // A new dialog is built on each call and replaces the one held in dialogAvi.
        val dialogBuilder = AlertDialog.Builder(this)
        val layoutView = layoutInflater.inflate(R.layout.dialog_progress, null)
        val progressAvi = layoutView.findViewById<AVLoadingIndicatorView>(R.id.loading)

        dialogBuilder.setView(layoutView)
        dialogAvi = dialogBuilder.create()

        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)

        // Showing a dialog on a finishing activity can fail because its window is going away.
        if (!isFinishing)
            dialogAvi?.show()

        progressAvi.show()
    }

    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun setStatusBar(dialog: AlertDialog?) {
        // Only KitKat uses the translucent flag; from Lollipop it is cleared again and the bar
        // colour is set directly.
        if (Build.VERSION.SDK_INT in (Build.VERSION_CODES.KITKAT..Build.VERSION_CODES.KITKAT_WATCH)) {
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //make fully Android Transparent Status bar
            dialog?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog?.window?.statusBarColor = Color.TRANSPARENT
        }
        // On O_MR1 through P the transparent bar set above is replaced with the app colour.
        when (Build.VERSION.SDK_INT) {
            in Build.VERSION_CODES.O_MR1..Build.VERSION_CODES.P -> dialog?.window?.statusBarColor = resources.getColor(R.color.mainSolroren)
        }
    }
}
