package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskPriority
import com.solroren.lm.wmsmobile.data.model_response.task.DataProject
import com.solroren.lm.wmsmobile.ui.task.TaskContract
import com.solroren.lm.wmsmobile.ui.task.TaskDetailAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskPresenter
import com.solroren.lm.wmsmobile.ui.task.TaskPriorityAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskProjectListAdapter
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.ArrayList

class TaskDetailViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView), TaskContract.View, OnStartDragListener {

    /**
     * Holds the last dialog shown so the OK button can dismiss it; each call replaces it.
     */
    private var dialogOK: AlertDialog? = null
    private var mActivity: Activity? = null

    /**
     * The setView overload with spacing is restricted API, hence the lint suppression.
     */
    @SuppressLint("RestrictedApi")
    private fun showOK(message: String, tag: String) {
        // Does nothing when no activity is attached.
        if (mActivity != null) {
            val builder = AlertDialog.Builder(mActivity!!, R.style.ActionThemeDialog)
            val inflater: LayoutInflater = mActivity!!.layoutInflater
            val dialogLayout = inflater.inflate(R.layout.dialog_ok, null)

            // Spacing values are in pixels: 25 left and right, 20 top and bottom.
            builder.setView(dialogLayout, 25, 20, 25, 20)
            dialogOK = builder.create()
            // The transparent window lets only the layout's own background show.
            dialogOK?.window?.setBackgroundDrawable(
                ColorDrawable(
                    Color.TRANSPARENT
                )
            )

            // Showing a dialog for an activity that is finishing fails with a bad window token, so
            // the dialog is only built and left unshown in that case.
            if (!mActivity!!.isFinishing) {
                dialogOK?.show()
            }

            val tv_message = dialogLayout.findViewById<View>(R.id.tvMessage) as TextView

            tv_message.text = message

            val btn_yes = dialogLayout.findViewById<View>(R.id.btn_yes) as Button
            btn_yes.setOnClickListener {
                dialogOK?.dismiss()
                // Only the "delete_activity" tag reports back to the click listener; any other tag
                // just closes the dialog.
                when (tag) {
                    "delete_activity" -> {
                        // click OK after delete activity
                        mClickListener.onTapBack(itemView, theItem, position_2)
                    }
                }
            }
        }
    }

    /**
     * Show Priority Bottom Sheet Dialog
     */
    private lateinit var bottomPriorityDialog: BottomSheetDialog
    private lateinit var priorityAdapter: TaskPriorityAdapter
    private var priorities: ArrayList<TaskPriority> = ArrayList()

    private fun showPriorityBottom() {
        itemView?.let {
            mActivity?.let { activity ->
                priorities.clear()
                // The list is rebuilt on each opening so entries don't pile up. Ids run inversely
                // to urgency: 1 is High, 3 is Low.
                priorities.add(TaskPriority(3, "Low", "#5CB85C", false))
                priorities.add(TaskPriority(2, "Medium", "#FF8040", false))
                priorities.add(TaskPriority(1, "High", "#F44336", false))

                val inflater: LayoutInflater = activity.layoutInflater
                val dialogLayout = inflater.inflate(R.layout.dialog_list_search, null)
                // The layout was inflated by the activity's inflater, so its context is the
                // activity.
                bottomPriorityDialog = BottomSheetDialog(dialogLayout.context)
                bottomPriorityDialog.setContentView(dialogLayout)
                bottomPriorityDialog.show()
                // Order matters: setCanceledOnTouchOutside(true) turns cancelling back on, so both
                // an outside tap and back dismiss the sheet.
                bottomPriorityDialog.setCancelable(false)
                bottomPriorityDialog.setCanceledOnTouchOutside(true)

                // The search field is hidden, so its text watcher below only reacts to text set
                // from code.
                dialogLayout.findViewById<EditText>(R.id.search_text).visibility = View.GONE

                dialogLayout.findViewById<RecyclerView>(R.id.rv_list).layoutManager =
                    LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                dialogLayout.findViewById<RecyclerView>(R.id.rv_list).adapter = priorityAdapter

                // The row's current priority label is passed so the adapter can mark the matching
                // entry. The scroll further down reads positionSelected after this call.
                priorityAdapter.setList(priorities, it.findViewById<TextView>(R.id.taskPriority).text.toString())

                priorityAdapter.setOnItemClickListener(object :
                    TaskPriorityAdapter.OnItemClickListener {
                    override fun onClickItem(view: View, item: TaskPriority, position: Int) {
                        // The new priority is stored before submitting, so the submit sends it.
                        // The row label is then refreshed and the sheet closed.
                        setTaskPriorityVal(item.priorityId)
                        submitEditActivity()

                        setPriorityTask()

                        bottomPriorityDialog.dismiss()

                    }
                })

                // Scroll to active position
                dialogLayout.findViewById<RecyclerView>(R.id.rv_list)
                    .scrollToPosition(priorityAdapter.positionSelected)

                // search
                dialogLayout.findViewById<EditText>(R.id.search_text).addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        priorityAdapter.getFilter(s.toString())
                    }
                })
            }
        }
    }

    /**
     * Show Project Bottom Sheet Dialog
     */
    private lateinit var bottomProjectDialog: BottomSheetDialog
    private lateinit var projectAdapter: TaskProjectListAdapter
    private var projectList: ArrayList<DataProject> = ArrayList()

    private fun showProjectBottom() {
        itemView?.let {
            mActivity?.let { activity ->
                val inflater: LayoutInflater = activity.layoutInflater
                val dialogLayout = inflater.inflate(R.layout.dialog_list_search, null)
                bottomProjectDialog = BottomSheetDialog(dialogLayout.context)
                bottomProjectDialog.setContentView(dialogLayout)
                bottomProjectDialog.show()
                bottomProjectDialog.setCancelable(false)
                bottomProjectDialog.setCanceledOnTouchOutside(true)

                dialogLayout.findViewById<EditText>(R.id.search_text).visibility = View.GONE

                dialogLayout.findViewById<RecyclerView>(R.id.rv_list).layoutManager =
                    LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                dialogLayout.findViewById<RecyclerView>(R.id.rv_list).adapter = projectAdapter

                projectAdapter.setList(projectList, it.findViewById<TextView>(R.id.taskProject).text.toString())

                projectAdapter.setOnItemClickListener(object : TaskProjectListAdapter.OnItemClickListener {
                    override fun onClickItem(view: View, item: DataProject, position: Int) {
                        // Throws if the token, customer id or task values are null, or if cusId is
                        // not a number. The request sends the old project name, because
                        // initProjectNameVal below replaces it only afterwards.
                        presenter.moveTaskProject(
                            PrefsHelperB.token!!,
                            PrefsHelperB.cusId!!.toInt(),
                            taskIdVal!!,
                            projectNameVal!!,
                            item.id
                        )
                        setProjectId(item.id)
                        initProjectNameVal(item.title)
                        bottomProjectDialog.dismiss()
                    }
                })

                // Scroll to active position
                dialogLayout.findViewById<RecyclerView>(R.id.rv_list)
                    .scrollToPosition(projectAdapter.positionSelected)

                // search
                dialogLayout.findViewById<EditText>(R.id.search_text).addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        projectAdapter.getFilter(s.toString())
                    }
                })
            }
        }
    }

}
