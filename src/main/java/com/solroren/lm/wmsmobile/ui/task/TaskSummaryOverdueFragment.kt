/*
 * Shows a paged list of overdue tasks for the current customer, fetched through TaskPresenter and
 * shown with TaskSummaryAdapter. Every load goes through refreshTask, which builds a
 * GetDueSoonPayload from the stored token and customer id. The presenter answers through
 * resolveGetDueSoon or showToast, which hide the loaders, refill the shared list and decide
 * whether paging may continue. Paging grows the requested row count instead of using an offset, so
 * each response replaces the whole list. Tapping a row opens TaskDetailActivity for a result, and
 * its delete or duplicate results lead to a reload or to a duplicate confirmation dialog.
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
import android.widget.LinearLayout
import android.widget.RelativeLayout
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

class TaskSummaryOverdueFragment : Fragment(), TaskContract.View {

    private lateinit var mActivity: Activity
    private var taskSummaryAdapter: TaskSummaryAdapter? = null
    /**
     * Built on first use with this fragment as the presenter's view, so its answers come back to
     * the resolve and showToast methods below.
     */
    private val presenter by lazy { TaskPresenter(this) }
    /**
     * The same instance is handed to the adapter, and it is cleared and refilled in place on each
     * successful response.
     */
    private var taskSummaryList = ArrayList<DataDueSoon>()
    private lateinit var rootView: View
    private var dialogDuplicate: AlertDialog? = null
    /**
     * Rows requested per load: a "cleared" load resets it to 10 and every other load adds 10, so a
     * first load and then two bottom scrolls request 10, 20 and 30 rows.
     */
    private var limit = 10
    /**
     * Gates scroll-triggered loads; it is true only after a full page arrived or after a failed
     * request.
     */
    private var canScroll = false
    /**
     * Last tag passed to refreshTask; the response handlers read it to tell a first-page reload
     * from a paging load.
     */
    private var refreshTag: String = ""
    /**
     * Keeps the first load from running a second time from setUserVisibleHint.
     */
    private var hasLoadedOnce = false
    /**
     * A value of 0 in accountId or projectId means no filter is sent.
     */
    var accountId = 0
    var projectId = 0
    var isDashboard = false

    /**
     * Until this runs the adapter is null, so the responders reach it only through safe calls.
     */
    private fun initRVList(){
        taskSummaryAdapter = TaskSummaryAdapter()
        rootView.findViewById<RecyclerView>(R.id.rv_task_summary_overdue).layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
        rootView.findViewById<RecyclerView>(R.id.rv_task_summary_overdue).adapter = taskSummaryAdapter
        taskSummaryAdapter?.setList(taskSummaryList)
        taskSummaryAdapter?.setOnItemClickListener(object : TaskSummaryAdapter.OnItemClickListener{
            override fun onClickItem(view: View, item: DataDueSoon, position: Int) {
                showTaskDetailActivity(item, position)
            }
        })
        rootView.findViewById<RecyclerView>(R.id.rv_task_summary_overdue).addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(r: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(r, dx, dy)
                // Reached the bottom: load the next page
                if (!r.canScrollVertically(1) && canScroll){
                    // Cleared before the request so that repeated onScrolled calls at the bottom
                    // send one request until a response turns paging back on.
                    canScroll = false
                    refreshTask("scrolled")
                }
            }
        })
    }

    @SuppressLint("RestrictedApi")
    private fun openDuplicateTask(item : DataDueSoon) {
        val builder = AlertDialog.Builder(mActivity)
        val view = layoutInflater.inflate(R.layout.dialog_approve, null)
        val btnNo: Button = view.findViewById(R.id.btn_no)
        val btnYes: Button = view.findViewById(R.id.btn_yes)
        val tvTitle: TextView = view.findViewById(R.id.tvMessage)

        tvTitle.text = getString(R.string.alert_duplicate)

        // This setView overload with spacing is the restricted API that the lint suppression on
        // this method covers.
        builder.setView(view, 30, 20, 30, 20)
        dialogDuplicate = builder.create()

        dialogDuplicate?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Not cancelable, so only the two buttons close the dialog.
        dialogDuplicate?.setCancelable(false)
        dialogDuplicate?.show()

        btnNo.setOnClickListener {
            dialogDuplicate?.cancel()
        }
        btnYes.setOnClickListener {
            dialogDuplicate?.dismiss()
            PrefsHelperB.token?.let { tk ->
                PrefsHelperB.cusId?.let { cusId ->
                    val payload = DuplicatePayload(
                        cusId.toInt(),
                        item.id,
                        tk,
                        "${item.project_id}"
                    )
                    presenter.duplicateActivity(payload)
                }
            }
        }
    }

    // "cleared" resets the page size, any other tag grows it by one page
    private fun refreshTask(tag : String){
        // Stored before the credential checks so the response handlers can read the tag. When the
        // token or customer id is null, no request is sent and no loader is shown.
        refreshTag = tag
        PrefsHelperB.token?.let { tk ->
            PrefsHelperB.cusId?.let { cusId ->
                limit = if (tag != "cleared") {
                    limit+10
                } else {
                    10
                }
                // A project filter is sent only on the dashboard and only when projectId is
                // nonzero.
                val dashboardProjectId = if (isDashboard) {
                    if (projectId != 0) {
                        projectId
                    } else {
                        null
                    }
                } else {
                    null
                }

                val filters = if (isDashboard){
                    // An accountId of 0 sends a null assignee.
                    val accId = if (accountId == 0) null else accountId
                    TaskDashboardFilters(
                        assignee = accId,
                        assignees = emptyList(),
                    )
                } else {
                    null
                }

                // Asks for up to limit OVERDUE tasks sorted by due_date in descending order.
                val payload = GetDueSoonPayload(
                    cusId.toInt(),
                    limit,
                    "due_date",
                    "DESC",
                    AppInfo.timezoneIdOffset["timezone_id"] ?: "",
                    tk,
                    "OVERDUE",
                    emptyList(),
                    dashboardProjectId,
                    filters,
                    null
                )
                // The bottom loader shows only for paging. First-page reloads from
                // onActivityResult and resolveDuplicateActivity show load_task_summary before
                // calling here.
                if (refreshTag == "scrolled"){
                    rootView.findViewById<RelativeLayout>(R.id.load_task_summary_scroll).visibility = View.VISIBLE
                }
                presenter.getDueSoon(payload)
            }
        }
    }

    /**
     * The row position is sent along so that a duplicate result can find the same row in
     * taskSummaryList again.
     */
    private fun showTaskDetailActivity(item : DataDueSoon, pos: Int){
        Intent(mActivity, TaskDetailActivity::class.java).also {
            it.putExtra("taskId", item.id)
            it.putExtra("taskName", item.title)
            it.putExtra("taskPriority", item.priority)
            it.putExtra("taskDueDate", item.due_date)
            it.putExtra("taskStartDate", item.start_date)
            it.putExtra("taskDesc", item.description)
            it.putExtra("taskStatus", item.complete)
            it.putExtra("assigedName", item.assignee_name)
            it.putExtra("assigedImage", item.assignee_photo)
            it.putExtra("assignedId", item.assignee)
            it.putExtra("position", pos)
            it.putExtra("projectCusId", PrefsHelperB.cusId!!.toInt())
            it.putExtra("projectId", item.project_id)
            it.putExtra("columnId",item.column_id)
            it.putExtra("columnName",item.column_name)
            it.putExtra("projectMember", Gson().toJson(emptyList<Any>()))
            startActivityForResult(it, TASK_DETAIL)
            // Passing 0 for both animations starts the detail screen with no transition.
            mActivity.overridePendingTransition(0,0)
        }
    }

    /**
     * Called first by both resolveGetDueSoon and showToast, so any answer hides both loaders and
     * reveals the list.
     */
    override fun dismissProgress(){
        rootView.findViewById<RelativeLayout>(R.id.load_task_summary).visibility = View.GONE
        rootView.findViewById<RecyclerView>(R.id.rv_task_summary_overdue).visibility = View.VISIBLE
        rootView.findViewById<RelativeLayout>(R.id.load_task_summary_scroll).visibility = View.GONE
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == TASK_DETAIL){
            when (resultCode){
                TASK_DETAIL_DELETE -> {
                    rootView.findViewById<RelativeLayout>(R.id.load_task_summary).visibility = View.VISIBLE
                    refreshTask("cleared")
                }
                TASK_DETAIL_DUPLICATE -> {
                    if (data != null) {
                        // A missing position reads as 0, and an index outside the current list is
                        // caught and shown in a toast.
                        val position = data.getIntExtra("position", 0)
                        if (taskSummaryList.isNotEmpty()){
                            try {
                                val item = taskSummaryList[position]
                                openDuplicateTask(item)
                            }catch (e : Exception){
                                Toast.makeText(mActivity, e.toString(), Toast.LENGTH_SHORT).show()
                            }
                        }else{
                            Toast.makeText(mActivity, "List overdue is empty", Toast.LENGTH_SHORT).show()
                        }

                    }
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast requires that the host be an Activity. Dialogs, intents and the layout manager
        // use mActivity.
        mActivity = context as Activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_task_summary_overdue, container, false)

        arguments?.let {
            // Bundle getters return 0 or false when a key is absent, which leaves the filters off.
            accountId = it.getInt("accountId")
            projectId = it.getInt("projectId")
            isDashboard = it.getBoolean("isDashboard")
        }

        // On the dashboard the first page loads right away. Otherwise loading waits until
        // setUserVisibleHint reports that the fragment is visible.
        if (isDashboard){
            hasLoadedOnce = true
            refreshTask("cleared")
        }
        initRVList()
        return rootView
    }

    override fun resolveDuplicateActivity(response: CommonResponse) {
        // Only a 200 code reloads the first page, and other codes produce no message.
        when(response.responseCode){
            200 -> {
                rootView.findViewById<RelativeLayout>(R.id.load_task_summary).visibility = View.VISIBLE
                refreshTask("cleared")
            }
        }
    }

    override fun resolveGetDueSoon(response: GetDueSoonResponse) {
        dismissProgress()
        when(response.response_code){
            200 -> {
                // Cleared on every success because each response holds all rows up to limit, not
                // just the new page.
                taskSummaryList.clear()
                if (response.data.isNotEmpty()){
                    rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE
                    response.data.forEach { i ->
                        i.isDashboard = isDashboard
                        taskSummaryList.add(i)
                    }
                    taskSummaryAdapter?.setList(taskSummaryList)
                    // Only a first-page reload jumps to the top, so paging keeps the scroll
                    // position.
                    if (refreshTag == "cleared"){
                        rootView.findViewById<RecyclerView>(R.id.rv_task_summary_overdue).scrollToPosition(0)
                    }
                } else {
                    if (refreshTag == "cleared"){
                        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.VISIBLE
                    }
                    taskSummaryAdapter?.setList(taskSummaryList)
                }
                // A full page means more rows may exist. With limit 20, a reply of 20 rows turns
                // paging on and a reply of 17 rows turns it off. The bottom padding is larger
                // while paging stays on.
                if (response.data.size >= limit){
                    canScroll = true
                    rootView.findViewById<RecyclerView>(R.id.rv_task_summary_overdue).setPadding(48, 48, 48, 240)
                } else {
                    canScroll = false
                    rootView.findViewById<RecyclerView>(R.id.rv_task_summary_overdue).setPadding(48, 48, 48, 48)
                }
                (activity as TaskSummaryActivity).refreshListDueSoon()
            }
            else -> {
                // A non-200 response empties the list only for a first-page reload.
                if (refreshTag == "cleared"){
                    taskSummaryList.clear()
                    rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.VISIBLE
                } else {
                    // A failed paging load does not undo the larger limit. If 20 rows were
                    // requested and the request failed, the next bottom scroll asks for 30.
                    canScroll = true
                }
                taskSummaryAdapter?.setList(taskSummaryList)
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // isVisible is true only once the view is attached, so the first load waits until the
        // fragment is both shown and has its layout.
        if (isVisible && isVisibleToUser && !hasLoadedOnce){
            hasLoadedOnce = true
            refreshTask("cleared")
        }
    }
    companion object {
        /**
         * TASK_DETAIL is the request code sent to TaskDetailActivity. TASK_DETAIL_DELETE and
         * TASK_DETAIL_DUPLICATE are the result codes that onActivityResult acts on.
         */
        const val TASK_DETAIL = 10
        const val TASK_DETAIL_DELETE = 9
        const val TASK_DETAIL_DUPLICATE = 11
    }
}
