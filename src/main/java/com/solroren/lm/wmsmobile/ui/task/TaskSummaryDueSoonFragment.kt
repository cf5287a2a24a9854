/*
 * Shows the customer's due-soon tasks in a list that pages by re-requesting a larger window from
 * the start rather than fetching the next slice. refreshTask builds the request and hands it to
 * the presenter, which answers through resolveGetDueSoon or showToast. The fields limit,
 * refreshTag and canScroll carry state between a request and its reply, and canScroll also gates
 * the scroll listener. Tapping a task opens the detail screen for a result: a delete result
 * reloads from the first page. A duplicate result opens a confirmation dialog whose success reply
 * also reloads.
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
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.task.DataDueSoon
import com.solroren.lm.wmsmobile.data.model_response.task.GetDueSoonResponse
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson
import kotlinx.android.synthetic.main.fragment_task_summary_due_soon.view.*

class TaskSummaryDueSoonFragment : Fragment(), TaskContract.View {

    // Created on first use and bound to this fragment as the view that receives the presenter's
    // callbacks.
    private val presenter by lazy { TaskPresenter(this) }
    private lateinit var rootView: View
    private var taskSummaryAdapter: TaskSummaryAdapter? = null
    // The adapter receives this same list through setList, and each reply refills it in place
    // rather than replacing it.
    private val taskSummaryList: ArrayList<DataDueSoon> = arrayListOf()
    private var dialogDuplicate: AlertDialog? = null
    // The number of tasks asked for from the top of the list: 10 after a cleared refresh, then 20,
    // 30 and so on for each page scrolled in.
    private var limit = 10
    // Holds the tag of the latest request so that its reply can tell a fresh load ("cleared") from
    // a page load ("scrolled").
    private var refreshTag = ""
    // True only when the last reply filled the whole limit. It is cleared while a request is in
    // flight so the listener cannot send a second one.
    private var canScroll = false

    private lateinit var mActivity: Activity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be an Activity or this cast throws.
        mActivity = context as Activity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(
            R.layout.fragment_task_summary_due_soon, container, false
        )
        // Needs rootView, so it must run after the inflate above.
        initRVList()

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The first load always starts as a cleared refresh of 10 tasks.
        refreshTask("cleared")
    }

    private fun initRVList() {
        taskSummaryAdapter = TaskSummaryAdapter()
        rootView.rv_task_summary_due_soon.layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
        rootView.rv_task_summary_due_soon.adapter = taskSummaryAdapter
        taskSummaryAdapter?.setList(taskSummaryList)

        taskSummaryAdapter?.setOnItemClickListener(object : TaskSummaryAdapter.OnItemClickListener {
            override fun onClickItem(v: View, item: DataDueSoon, position: Int) {
                showTaskDetailActivity(item, position)
            }

        })

        // Load the next page once the list reaches its bottom
        rootView.rv_task_summary_due_soon.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // A false canScrollVertically(1) means the list cannot move further down, so it is
                // at its bottom.
                if (!recyclerView.canScrollVertically(1)) {
                    if (canScroll) {
                        refreshTask("scrolled")
                    }
                }
            }
        })
    }

    // Every request returns the first limit tasks, so the list is rebuilt from the whole reply and
    // not appended to. On success the host is cast to TaskSummaryActivity, so any other host would
    // throw here.
    override fun resolveGetDueSoon(response: GetDueSoonResponse) {

        dismissProgress()

        if (response.response_code == 200) {
            taskSummaryList.clear()
            if (response.data.isNotEmpty()) {
                rootView.tvNoData.visibility = View.GONE
                for (list in response.data) {
                    taskSummaryList.add(list)
                }
                taskSummaryAdapter?.setList(taskSummaryList)
                // Only a fresh load jumps back to the top; a page load keeps the user's scroll
                // position.
                if (refreshTag == "cleared") {
                    rootView.rv_task_summary_due_soon.scrollToPosition(0)
                }
            } else {
                if (refreshTag == "cleared") {
                    rootView.tvNoData.visibility = View.VISIBLE
                }
                taskSummaryAdapter?.setList(taskSummaryList)
            }

            // A full reply means more may follow. For example, limit 20 with 20 items enables
            // paging, while 15 items ends it. The larger bottom padding applies only while paging
            // is on.
            if (response.data.size >= this.limit) {
                canScroll = true
                rootView.rv_task_summary_due_soon.setPadding(48, 48, 48, 240)
            } else {
                canScroll = false
                rootView.rv_task_summary_due_soon.setPadding(48, 48, 48, 48)
            }

            (activity as TaskSummaryActivity).refreshListDueSoon()
        } else {
            // A failed fresh load shows the empty state. A failed page load keeps the current
            // items and re-enables paging so the next scroll retries.
            if (refreshTag == "cleared") {
                taskSummaryList.clear()
                rootView.tvNoData.visibility = View.VISIBLE
            } else {
                canScroll = true
            }
            taskSummaryAdapter?.setList(taskSummaryList)
        }

    }

    override fun resolveDuplicateActivity(response: CommonResponse) {
        if (response.responseCode == 200) {
            // Shows the full-screen loader, which the reply to the refresh below hides again.
            rootView.load_task_summary.visibility = View.VISIBLE
            refreshTask("cleared")
        }
    }

    // Hides both the full-screen loader and the paging loader, whichever one was showing.
    override fun dismissProgress() {
        rootView.load_task_summary.visibility = View.GONE
        rootView.rv_task_summary_due_soon.visibility = View.VISIBLE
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

    // The setView overload with spacing values used below is a restricted AppCompat API, hence the
    // suppression.
    @SuppressLint("RestrictedApi")
    private fun openDuplicateTask(item: DataDueSoon) {
        val builder = AlertDialog.Builder(mActivity)
        val view = layoutInflater.inflate(R.layout.dialog_approve, null)
        val btnNo = view.findViewById<Button>(R.id.btn_no)
        val btnYes = view.findViewById<Button>(R.id.btn_yes)
        val tvAlertText = view.findViewById<TextView>(R.id.tvMessage)

        tvAlertText.text = getString(R.string.alert_duplicate)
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
            val token = PrefsHelperB.token
            val cusId = PrefsHelperB.cusId
            // The dialog is already gone at this point; without a token or customer id no request
            // is sent and nothing is shown.
            if (token != null && cusId != null) {
                presenter.duplicateActivity(
                    DuplicatePayload(
                        cusId.toInt(),
                        item.id,
                        token,
                        item.project_id.toString()
                    )
                )
            }
        }
    }

    private fun refreshTask(tag: String) {
        refreshTag = tag
        val token = PrefsHelperB.token
        val cusId = PrefsHelperB.cusId
        if (token != null && cusId != null) {
            // A cleared refresh restarts at the first page, otherwise the page grows by 10
            limit = if (tag == "cleared") {
                10
            } else {
                limit + 10
            }
            val payload = GetDueSoonPayload(
                cusId.toInt(),
                limit,
                "due_date",
                "ASC",
                AppInfo.timezoneIdOffset["timezone_id"] ?: "",
                token,
                "DUE_SOON",
                emptyList(),
                null,
                null,
                null
            )
            // Only page loads show the small loader; callers of a cleared refresh show the
            // full-screen loader themselves where they want one.
            if (refreshTag == "scrolled") {
                rootView.load_task_summary_scroll.visibility = View.VISIBLE
            }
            // Blocks further scroll-triggered loads until the reply's handler decides whether
            // paging can go on.
            canScroll = false
            presenter.getDueSoon(payload)
        }
    }

    private fun showTaskDetailActivity(item: DataDueSoon, position: Int) {
        // Passes the task's fields as extras, plus its list position so that a duplicate result
        // can find the task again. The project member list is sent as an empty JSON array.
        val intent = Intent(mActivity, TaskDetailActivity::class.java)
            .putExtra("taskId", item.id)
            .putExtra("taskName", item.title)
            .putExtra("taskPriority", item.priority)
            .putExtra("taskDueDate", item.due_date)
            .putExtra("taskStartDate", item.start_date)
            .putExtra("taskDesc", item.description)
            .putExtra("taskStatus", item.complete)
            .putExtra("assigedName", item.assignee_name)
            .putExtra("assigedImage", item.assignee_photo)
            .putExtra("assignedId", item.assignee)
            .putExtra("position", position)
            .putExtra("projectCusId", PrefsHelperB.cusId!!.toInt())
            .putExtra("projectId", item.project_id)
            .putExtra("columnId", item.column_id)
            .putExtra("columnName", item.column_name)
            .putExtra("projectMember", Gson().toJson(emptyList<Any>()))
        startActivityForResult(intent, TASK_DETAIL)
        // Passing 0 for both animations removes the transition.
        mActivity.overridePendingTransition(0, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results from the detail screen are matched against the result codes in the companion
        // object.
        if (requestCode == TASK_DETAIL) {
            when (resultCode) {
                TASK_DETAIL_DELETE -> {
                    rootView.load_task_summary.visibility = View.VISIBLE
                    refreshTask("cleared")
                }
                TASK_DETAIL_DUPLICATE -> {
                    if (data != null) {
                        // The position is the one sent when the detail screen opened. If the list
                        // has changed since then, the lookup below can go out of range; the
                        // exception is caught and its text is shown as a toast.
                        val position = data.getIntExtra("position", 0)
                        if (taskSummaryList.isNotEmpty()) {
                            try {
                                openDuplicateTask(taskSummaryList[position])
                            }catch (e: Exception) {
                                Toast.makeText(mActivity, e.toString(), Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            Toast.makeText(mActivity, "List due soon is empty", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }



    companion object {
        /**
         * The request code for the detail screen, while 9 and 11 are the result codes it returns
         * for delete and duplicate.
         */
        const val TASK_DETAIL = 10
        const val TASK_DETAIL_DELETE = 9
        const val TASK_DETAIL_DUPLICATE = 11
    }

}
