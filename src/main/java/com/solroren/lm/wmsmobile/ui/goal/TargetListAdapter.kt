/*
 * Binds DataTargetList entries to RecyclerView rows, each showing progress toward a target value,
 * an optional expandable task list, up to two member avatars and a created/due date line. The
 * owning screen supplies data with setList and drives each row's task panel through loadTasks,
 * openTasks and closeTasks, which write that item's isTaskShow and rebind only that row. Clicks on
 * the member button and task wrapper go to the OnItemClickListener, which must be set before any
 * click arrives. Tapping a task in a row's nested list opens TaskDetailActivity with that task's
 * fields as extras.
 */
package com.solroren.lm.wmsmobile.ui.goal

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.task.DataTargetList
import com.solroren.lm.wmsmobile.data.model_response.task.DataTargetTask
import com.solroren.lm.wmsmobile.data.model_response.task.DetailMember
import com.solroren.lm.wmsmobile.ui.adapter.StackMemberAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskDetailActivity
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson

import kotlinx.android.synthetic.main.row_target_list.view.*

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

class TargetListAdapter : RecyclerView.Adapter<TargetListAdapter.ViewHolder>() {

    /**
     * Holds a new list built by setList, but the DataTargetList objects are shared with the
     * caller, so isTaskShow and tasks changes made here are visible outside.
     */
    private var lists: List<DataTargetList> = mutableListOf()
    /**
     * Read in onClick without a null check, so setOnItemClickListener must run before any row is
     * tapped, or an UninitializedPropertyAccessException is thrown.
     */
    lateinit var mClickListener: OnItemClickListener


    fun setList(listOfSigns: List<DataTargetList>){
        lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * Marks the row as waiting for its tasks, so the rebind shows "Please Wait" and the spinner
     * until openTasks or closeTasks is called for the same position.
     */
    fun loadTasks(position: Int){
        lists[position].isTaskShow = "load"
        notifyItemChanged(position)
    }

    /**
     * A null tasks argument keeps the list already stored on the item, so reopening can reuse
     * earlier results; either way the row rebinds in the "open" state.
     */
    fun openTasks(tasks: List<DataTargetTask>?, position: Int){
        lists[position].apply {
            isTaskShow = "open"
            tasks?.let {
                this.tasks = it
            }
            notifyItemChanged(position)
        }
    }

    fun closeTasks(position: Int){
        lists[position].apply {
            isTaskShow = "close"
        }
        notifyItemChanged(position)
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView adds the row itself.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_target_list, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    override fun getItemCount(): Int {
        return lists.size
    }

    interface OnItemClickListener {
        fun onClickItem(view: View, item: DataTargetList, position: Int)
        fun onClickTask(view: View, item: DataTargetList, position: Int)
        fun onClickMember(view: View, item: DataTargetList, position: Int)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        /**
         * Listeners are registered once per holder; onClick looks up the current item by
         * adapterPosition, so recycled holders stay correct.
         */
        init {
            itemView.apply {
                target_member_btn.setOnClickListener(this@ViewHolder)
                target_task_wrapper.setOnClickListener(this@ViewHolder)
            }
        }

        @SuppressLint("SetTextI18n", "SimpleDateFormat", "UseCompatLoadingForDrawables")
        fun bindItems(item: DataTargetList) {
            val row = this.itemView

            row.apply {
                target_title.text = item.title

                val currentValue = setAmount(item.current)
                val targetValue = setAmount(item.target)

                // check if item type == BOOLEAN
                if (item.type == "BOOLEAN"){
                    target_value_unit.text = "True / False"
                } else {
                    target_value_unit.text = item.unit
                }

                target_value.text = "$currentValue / $targetValue"

                // The percentage is truncated to Int, so 99.9 becomes 99 and gets the yellow tint,
                // not green.
                val percentage = item.percentage.toInt()

                // Bands are 100 and above green, 50 to 99 yellow, and anything else, including
                // negatives, red.
                if (percentage >= 100){
                    target_progress.progressTintList = ColorStateList.valueOf(
                        resources.getColor(R.color.green_3)
                    )
                } else if (percentage in 50..99){
                    target_progress.progressTintList = ColorStateList.valueOf(
                        resources.getColor(R.color.yellow_stroke)
                    )
                } else {
                    target_progress.progressTintList = ColorStateList.valueOf(
                        resources.getColor(R.color.red_2)
                    )
                }

                target_progress.progress = percentage
                target_percentage.text = "$percentage%"

                if (item.type == "TASKS"){
                    target_task_wrapper.visibility = View.VISIBLE
                    target_value_unit.text = "Tasks"

                    // The three states are set by loadTasks, openTasks and closeTasks; each branch
                    // sets the button text, icon, spinner and list visibility together.
                    when(item.isTaskShow){
                        "open" -> {
                            target_task_btn.text = "Close Tasks"
                            target_task_btn_load.visibility = View.GONE
                            target_tast_rv.visibility = View.VISIBLE
                            target_task_btn_icon.rotation = 180F
                            target_task_btn_icon.visibility = View.VISIBLE

                            // A new nested adapter and layout manager are built on every bind in
                            // the open state, then filled from item.tasks.
                            val tasksAdapter = TargetTaskAdapter()
                            tasksAdapter.setOnItemClickListener(object: TargetTaskAdapter.OnItemClickListener {
                                override fun onClickItem(view: View, task: DataTargetTask, position: Int) {
                                    showTaskDetail(task, row.context, position)
                                }
                            })
                            val linearLayoutManager = LinearLayoutManager(row.context, LinearLayoutManager.VERTICAL, false)
                            row.target_tast_rv.layoutManager = linearLayoutManager
                            row.target_tast_rv.adapter = tasksAdapter
                            tasksAdapter.setList(item.tasks)
                        }
                        "close" -> {
                            target_task_btn.text = "View ${item.total_tasks} Tasks"
                            target_task_btn_load.visibility = View.GONE
                            target_tast_rv.visibility = View.GONE
                            target_task_btn_icon.rotation = 0F
                            target_task_btn_icon.visibility = View.VISIBLE
                        }
                        "load" -> {
                            target_task_btn.text = "Please Wait"
                            target_task_btn_icon.visibility = View.GONE
                            target_tast_rv.visibility = View.GONE
                            target_task_btn_load.visibility = View.VISIBLE
                        }
                    }
                } else {
                    target_task_wrapper.visibility = View.GONE
                }

                if (item.members.isNotEmpty()){
                    row.target_member_wrapper.visibility = View.VISIBLE
                    val collabsAdapter: RecyclerView.Adapter<*>
                    val collabs: MutableList<DetailMember> = mutableListOf()
                    val members: MutableList<DetailMember> = mutableListOf()
                    // Each member becomes a DetailMember built from its account and creator
                    // fields, with zero or empty values for the fields not shown in the avatar.
                    item.members.forEach {
                        members.add(DetailMember(
                            it.account_id,
                            0,
                            "",
                            it.created_by,
                            0,
                            0,
                            "",
                            it.created_by_image,
                            it.created_by_name
                        ))
                    }
                    // Sorted by u_name ignoring case, then reversed into descending order;
                    // takeLast(2) then picks the two alphabetically first members, e.g. Ana, Budi,
                    // Citra gives Budi, Ana.
                    if (members.size > 1){
                        members.sortWith { o1, o2 ->
                            o1.u_name.lowercase(Locale.getDefault())
                                .compareTo(o2.u_name.lowercase(Locale.getDefault()))
                        }
                    }
                    members.forEach{
                        collabs.add(it)
                    }
                    collabs.reverse()

                    // Only two avatars are passed, but the full member count goes along so the
                    // adapter can account for the rest.
                    collabsAdapter = StackMemberAdapter(
                        if (collabs.size >= 2) collabs.takeLast(2) else collabs,
                        item.members.size,
                        2
                    )
                    val layoutManager = LinearLayoutManager(row.context, LinearLayoutManager.HORIZONTAL, false)
                    layoutManager.reverseLayout = true
                    layoutManager.stackFromEnd = true

                    row.target_member_rv.layoutManager = layoutManager
                    row.target_member_rv.adapter = collabsAdapter
                } else {
                    row.target_member_wrapper.visibility = View.GONE
                }

                var due = "Created At: ${DateUtils.parse(item.created_at, "yyyy-MM-dd'T'HH:mm:ss'Z'", "EEE, dd MMM yyyy")}"
                // Measured before the due part is appended, so dueStart marks where " | Due Date: "
                // starts.
                val dueStart = due.length
                // bold span covers only the "Due Date" label
                val dueLabelEnd = (dueStart+11)
                var newDate: String
                // The date string is treated as unset when it equals this sentinel; the due part
                // is added if either date is set, and the end date only when due_date is set.
                if (item.start_date != "0001-01-01T00:00:00Z" || item.due_date != "0001-01-01T00:00:00Z"){
                    val start = DateUtils.parse(item.start_date, "yyyy-MM-dd'T'HH:mm:ss'Z'", "EEE, dd MMM yyyy")
                    newDate = if (item.due_date == "0001-01-01T00:00:00Z")
                        ""
                    else
                        " - ${DateUtils.parse(item.due_date, "yyyy-MM-dd'T'HH:mm:ss'Z'", "EEE, dd MMM yyyy")}"

                    due += " | Due Date: $start$newDate"
                }

                val spannableString = SpannableString(due)
                // Offsets 0 to 12 cover "Created At: " including its trailing space.
                spannableString.setSpan(StyleSpan(Typeface.BOLD), 0, 12, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

                // The same condition as above guards the span, since without the appended text the
                // label offsets would fall past the end of the string.
                if (item.start_date != "0001-01-01T00:00:00Z" || item.due_date != "0001-01-01T00:00:00Z")
                    spannableString.setSpan(StyleSpan(Typeface.BOLD), (dueStart+3), dueLabelEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

                target_due_date.text = spannableString
            }
        }

        private fun showTaskDetail(
            item: DataTargetTask,
            ctx: Context,
            position: Int
        ){
            val details = Intent(ctx, TaskDetailActivity::class.java).apply {
                putExtra("taskId", item.id)
                putExtra("taskName", item.title)
                putExtra("taskPriority", item.priority)
                putExtra("taskDueDate", item.due_date)
                putExtra("taskStartDate", item.start_date)
                putExtra("taskDesc", item.description)
                putExtra("taskStatus", item.complete)
                putExtra("assigedName", item.assignee_name)
                putExtra("assigedImage", item.assignee_photo)
                putExtra("assignedId", item.assignee)
                putExtra("position", position)
                // Throws if no customer id is stored or if it is not a whole number, so this click
                // needs a stored numeric id.
                putExtra("projectCusId", PrefsHelperB.getCusId()!!.toInt())
                putExtra("projectId", item.project_id)
                putExtra("columnId", item.column_id)
                putExtra("columnName", item.column_name)
                // Sends an empty JSON array, since this screen has no project member list to pass.
                putExtra("projectMember", Gson().toJson(emptyList<Any>()))
            }

            ctx.startActivity(details)
        }

        override fun onClick(v: View) {
            // Skips clicks that arrive while the row is being removed or rebound and has no
            // adapter position.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when(v.id){
                R.id.target_member_btn -> mClickListener.onClickMember(itemView, lists[adapterPosition], adapterPosition)
                R.id.target_task_wrapper -> mClickListener.onClickTask(itemView, lists[adapterPosition], adapterPosition)
            }
        }

        /**
         * Formats a number with commas for grouping and keeps any fractional digits after a dot,
         * without a currency symbol.
         */
        fun setAmount(
            amount: Double
        ): String {
            // Whole values take this path: 1500.0 is formatted in Indonesian style as 1.500,00,
            // the ,00 and Rp are dropped, then dots become commas, giving 1,500.
            return if (amount.toString().takeLast(2) == ".0"){
                NumberFormat
                    .getCurrencyInstance(Locale("id", "ID"))
                    .format(amount.toInt())
                    .replace(",00", "")
                    .replace("Rp", "")
                    .replace(".", ",")
            } else {
                // BigDecimal(Double) gives the exact binary value, e.g. 0.1 becomes a long
                // expansion, so it only tests whether a fraction exists; the digits come from
                // amount.toString() below.
                val customValue = BigDecimal(amount).toPlainString()
                val mycurrency = customValue.split(".")
                if (mycurrency.size > 1){
                    val newAmount = BigDecimal(amount.toString()).toString()
                    val mycurrency = newAmount.split(".")
                    val cur = NumberFormat
                        .getCurrencyInstance(Locale("id", "ID"))
                        .format(mycurrency[0].toLong())
                        .replace(",00", "")
                        .replace("Rp", "")
                        .replace(".", ",")
                    // E.g. 12345.75 splits into 12345 and 75; the integer part becomes 12,345 and
                    // the result is 12,345.75.
                    cur + "." + mycurrency[1]

                } else {
                    // Reached when toString does not end in .0 but the plain value has no
                    // fraction, e.g. 1.0E10, whose plain form 10000000000 is formatted as a
                    // grouped whole number.
                    NumberFormat
                        .getCurrencyInstance(Locale("id", "ID"))
                        .format(mycurrency[0].toLong())
                        .replace(",00", "")
                        .replace("Rp", "")
                        .replace(".", ",")
                }
            }
        }
    }
}
