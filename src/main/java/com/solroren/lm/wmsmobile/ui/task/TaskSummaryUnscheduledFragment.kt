/*
 * Shows a paged list of tasks requested with the status "UNTRACKED", and fetches more as the user
 * scrolls to the bottom. refreshTask builds a GetDueSoonPayload and passes it to
 * presenter.getDueSoon. The presenter answers through resolveGetDueSoon or showToast. Those refill
 * the shared taskSummaryList, hand it to the adapter and set canScroll to allow the next page.
 * Tapping a row opens TaskDetailActivity for a result: a delete result reloads from the first
 * page, and a duplicate result asks for confirmation before calling presenter.duplicateActivity,
 * whose success also reloads. refreshTag carries the kind of request in flight to the response
 * handler.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_payload.DuplicatePayload
import com.solroren.lm.wmsmobile.data.model_payload.GetDueSoonPayload
import com.solroren.lm.wmsmobile.data.model_payload.TaskDashboardFilters
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.task.DataDueSoon
import com.solroren.lm.wmsmobile.data.model_response.task.GetDueSoonResponse
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson
import kotlinx.android.synthetic.main.fragment_task_summary_unscheduled.view.*

class TaskSummaryUnscheduledFragment : Fragment(), TaskContract.View {
    // Set in onAttach, so onAttach must run before any method here that builds views, dialogs,
    // intents or toasts.
    private lateinit var mActivity: Activity
    private var taskSummaryAdapter: TaskSummaryAdapter? = null
    private lateinit var rootView: View
    private val presenter: TaskPresenter by lazy { TaskPresenter(this) }
    private var dialogDuplicate : AlertDialog? = null
    // Makes the first load happen only the first time the page becomes visible, not on every
    // visibility change.
    private var hasLoadedOnce = false
    // Paging gate, set true only after a response fills the whole limit or after a failure, and
    // cleared by the scroll listener before it requests, so a burst of scroll events sends only
    // one request.
    private var canScroll = false

    // Filled from the fragment arguments in onCreateView, where a missing key gives 0 or false; on
    // the dashboard a zero id means no filter.
    var projectId = 0
    var accountId = 0
    var isDashboard:Boolean = false

    // TASK_DETAIL is the request code for the detail screen; the other two are result codes it may
    // return.
    companion object {
        const val TASK_DETAIL = 10
        const val TASK_DETAIL_DELETE = 9
        const val TASK_DETAIL_DUPLICATE = 11
    }
    // The adapter is given this same list, and each successful response clears and refills it
    // rather than appending.
    private val taskSummaryList = arrayListOf<DataDueSoon>()
    // Paging works by asking again for the whole list with a larger limit: 10 on the first load,
    // 20 after the first scroll, 30 after the next.
    private var limit = 10
    // Either "cleared" or "scrolled"; read when the response arrives to decide scrolling, the
    // no-data text and the failure handling.
    private var refreshTag = ""

    private fun initRVList() {

        taskSummaryAdapter = TaskSummaryAdapter()
        rootView.rv_task_summary_unscheduled.layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
        rootView.rv_task_summary_unscheduled.adapter = taskSummaryAdapter
        taskSummaryAdapter?.setList(taskSummaryList)
        taskSummaryAdapter?.setOnItemClickListener(object : TaskSummaryAdapter.OnItemClickListener {
            override fun onClickItem(v: View, obj: DataDueSoon, position: Int) {

                showTaskDetailActivity(obj, position)
            }
        })

        // canScrollVertically(1) is false once the list cannot move further down, meaning the
        // bottom is reached.
        rootView.rv_task_summary_unscheduled.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (!recyclerView.canScrollVertically(1)) {
                    if (canScroll) {
                        canScroll = false
                        this@TaskSummaryUnscheduledFragment.refreshTask("scrolled")
                    }
                }
            }
        })
    }

    // Sends nothing, and changes no loader, unless both the token and cusId are stored; any tag
    // other than "cleared" grows the limit.
    private fun refreshTask(tag: String) {
        refreshTag = tag
        PrefsHelperB.token?.let { token ->
            PrefsHelperB.cusId?.let { cusId ->

                // Scrolling loads ten more items; a cleared refresh starts over at ten
                if (tag != "cleared") limit += 10 else limit = 10

                // The project filter is sent only on the dashboard and only for a nonzero id;
                // otherwise it stays null.
                var projectIdBody: Int? = null
                if (isDashboard) {
                    if (projectId != 0) {
                        projectIdBody = projectId
                    }
                }

                var filters: TaskDashboardFilters? = null
                if (isDashboard) {
                    // Zero is sent as null, meaning no account filter.
                    val accIds = if (accountId == 0) null else accountId
                    filters = TaskDashboardFilters(accIds, emptyList())
                }

                // Falls back to an empty timezone id when none is stored.
                val timezone = AppInfo.timezoneIdOffset["timezone_id"] ?: ""
                val data = GetDueSoonPayload(
                    cusId.toInt(), limit, "id", "DESC",
                    timezone, token, "UNTRACKED",
                    emptyList(), projectIdBody, filters, null
                )
                // Only the bottom loader is shown here; for a "cleared" reload, onActivityResult
                // and resolveDuplicateActivity show the full-screen loader before calling.
                if (refreshTag == "scrolled") {
                    rootView.load_task_summary_scroll.visibility = View.VISIBLE
                }
                presenter.getDueSoon(data)
            }
        }
    }

    // isVisible stays false until the fragment's view is attached, so the first load waits for
    // both the view and the user hint.
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isVisible && isVisibleToUser) {
            if (!hasLoadedOnce) {
                hasLoadedOnce = true
                refreshTask("cleared")
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must be an Activity; otherwise the cast throws a ClassCastException.
        mActivity = context as Activity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        rootView = inflater.inflate(R.layout.fragment_task_summary_unscheduled, container, false)
        arguments?.let {
            accountId = it.getInt("accountId")
            projectId = it.getInt("projectId")
            isDashboard = it.getBoolean("isDashboard")
        }
        initRVList()
        return rootView
    }

    // The dialog cannot be cancelled from outside, so only its two buttons close it. Approving
    // closes it and sends the duplicate request, and resolveDuplicateActivity handles the outcome.
    @SuppressLint("RestrictedApi")
    private fun openDuplicateTask(data: DataDueSoon) {
        val builder = AlertDialog.Builder(mActivity)
        val view = layoutInflater.inflate(R.layout.dialog_approve, null)
        val btnApprove = view.findViewById<Button>(R.id.btn_yes)
        val btnCancel = view.findViewById<Button>(R.id.btn_no)
        val tvTitle = view.findViewById<TextView>(R.id.tvMessage)

        tvTitle.text = getString(R.string.alert_duplicate)

        // This setView overload with spacing values is the reason the RestrictedApi lint check is
        // suppressed.
        builder.setView(view, 30, 20, 30, 20)
        dialogDuplicate = builder.create()
        dialogDuplicate?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogDuplicate?.setCancelable(false)

        dialogDuplicate?.show()

        btnCancel.setOnClickListener { dialogDuplicate?.cancel() }
        btnApprove.setOnClickListener {
            dialogDuplicate?.dismiss()

            PrefsHelperB.token?.let { token ->
                PrefsHelperB.cusId?.let { cusId ->
                    val payload = DuplicatePayload(
                        cusId.toInt(), data.id, token, data.project_id.toString()
                    )
                    presenter.duplicateActivity(payload)
                }
            }
        }
    }

    // The row position is sent along so the detail screen can return it with a duplicate result.
    // projectMember is always an empty JSON array, and cusId must be non-null here.
    private fun showTaskDetailActivity(obj: DataDueSoon, position: Int) {
        val intent = Intent(mActivity, TaskDetailActivity::class.java)
        intent.putExtra("taskId", obj.id)
        intent.putExtra("taskName", obj.title)
        intent.putExtra("taskPriority", obj.priority)
        intent.putExtra("taskDueDate", obj.due_date)
        intent.putExtra("taskStartDate", obj.start_date)
        intent.putExtra("taskDesc", obj.description)
        intent.putExtra("taskStatus", obj.complete)
        intent.putExtra("assigedName", obj.assignee_name)
        intent.putExtra("assigedImage", obj.assignee_photo)
        intent.putExtra("assignedId", obj.assignee)
        intent.putExtra("position", position)
        intent.putExtra("projectCusId", PrefsHelperB.cusId!!.toInt())
        intent.putExtra("projectId", obj.project_id)
        intent.putExtra("columnId", obj.column_id)
        intent.putExtra("columnName", obj.column_name)
        val listMember = emptyList<Any>()
        intent.putExtra("projectMember", Gson().toJson(listMember))
        startActivityForResult(intent, TASK_DETAIL)
        mActivity.overridePendingTransition(0, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == TASK_DETAIL) {
            when (resultCode) {
                TASK_DETAIL_DELETE -> {
                    rootView.load_task_summary.visibility = View.VISIBLE
                    refreshTask("cleared")
                }
                TASK_DETAIL_DUPLICATE -> {
                    data?.let {
                        // If the position extra is missing, the first row is used; an index out of
                        // range is caught and shown as a toast.
                        val position = data.getIntExtra("position", 0)
                        if (taskSummaryList.isNotEmpty()) {
                            try {
                                val activityData = taskSummaryList[position]
                                openDuplicateTask(activityData)
                            } catch (e: Exception) {
                                Toast.makeText(mActivity, "$e", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            Toast.makeText(mActivity, "List unscheduled is empty", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    // Only code 200 reloads the list from the first page; any other code leaves the screen
    // unchanged.
    override fun resolveDuplicateActivity(response: CommonResponse) {
        if (response.responseCode == 200) {
            rootView.load_task_summary.visibility = View.VISIBLE
            refreshTask("cleared")
        }
    }

    // Hides every loader before looking at the result, whether or not it succeeded.
    override fun resolveGetDueSoon(response: GetDueSoonResponse) {
        dismissProgress()

        if (response.response_code == 200) {
            taskSummaryList.clear()
            if (response.data.isNotEmpty()) {
                rootView.tvNoData.visibility = View.GONE

                for (item in response.data) {
                    item.isDashboard = isDashboard
                    taskSummaryList.add(item)
                }

                taskSummaryAdapter?.setList(taskSummaryList)

                // Only a fresh reload jumps to the top; after paging the user keeps their place.
                if (refreshTag == "cleared") {
                    rootView.rv_task_summary_unscheduled.scrollToPosition(0)
                }

            } else {
                // An empty result after scrolling keeps the no-data text hidden.
                if (refreshTag == "cleared") {
                    rootView.tvNoData.visibility = View.VISIBLE
                }
                taskSummaryAdapter?.setList(taskSummaryList)
            }

            // A full page means more rows may exist. With limit 20, 20 rows widen the bottom
            // padding to 240, leaving room for the scroll loader, and allow paging; 14 rows stop
            // paging.
            if (response.data.size >= limit) {
                rootView.rv_task_summary_unscheduled.setPadding(48,48,48,240)
                canScroll = true
            } else {
                rootView.rv_task_summary_unscheduled.setPadding(48,48,48,48)
                canScroll = false
            }

            (activity as TaskSummaryActivity).refreshListDueSoon()
        } else {
            // A failed reload empties the list and shows the no-data text. A failed page keeps the
            // current rows and allows paging again so the next scroll retries.
            if (refreshTag == "cleared") {
                taskSummaryList.clear()
                rootView.tvNoData.visibility = View.VISIBLE
            } else {
                canScroll = true
            }
            taskSummaryAdapter?.setList(taskSummaryList)
        }
    }

    // Hides both the full-screen and the bottom loaders and shows the list.
    override fun dismissProgress() {
        rootView.load_task_summary.visibility = View.GONE
        rootView.rv_task_summary_unscheduled.visibility = View.VISIBLE
        rootView.load_task_summary_scroll.visibility = View.GONE
    }

    /**
     * The presenter's report of a failed request: the loaders are hidden and paging is on again,
     * so the next scroll to the bottom retries.
     */
    override fun showToast(message: String) {
        dismissProgress()
        canScroll = true
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
