/*
 * Shows due-soon tasks in a RecyclerView, one row per DataDueSoon, and passes row taps to a
 * listener the caller supplies. setList swaps in a new backing list and redraws every row.
 * onCreateViewHolder inflates a row, and onBindViewHolder fills it through ViewHolder.bindItems. A
 * tap reaches ViewHolder.onClick, which looks up the item at the holder's current adapter position
 * in that same list. The listener must be set through setOnItemClickListener before any row is
 * tapped, because onClick reads it directly.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.task.DataDueSoon
import com.solroren.lm.wmsmobile.utilities.AppInfo
import kotlinx.android.synthetic.main.row_task_due_soon.view.*
import java.text.SimpleDateFormat
import java.util.Locale

class TaskDueSoonAdapter : RecyclerView.Adapter<TaskDueSoonAdapter.ViewHolder>() {
    /**
     * Holds the data for every position; setList replaces it as a whole and nothing here edits it
     * in place.
     */
    private var lists: MutableList<DataDueSoon> = ArrayList()

    override fun getItemCount(): Int = lists.size

    /**
     * Being lateinit, reading it before setOnItemClickListener runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: OnItemClickListener;

    fun setList(listOfSigns: List<DataDueSoon>) {
        // toMutableList builds a new list, so later changes to the caller's list do not change the
        // rows shown.
        lists = listOfSigns.toMutableList()
        // Nothing is diffed, so every visible row is rebound after each call.
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    fun interface OnItemClickListener {
        fun onClickItem(view: View, item: DataDueSoon, position: Int)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = lists[position]
        holder.bindItems(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.row_task_due_soon, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        init {
            // Only the root layout takes clicks. The holder is its own listener so that onClick
            // can read adapterPosition at the moment of the tap.
            itemView.findViewById<RelativeLayout>(R.id.root_task_due_soon).setOnClickListener(this)
        }

        @SuppressLint("SetTextI18n", "SimpleDateFormat")
        fun bindItems(item: DataDueSoon) = with(itemView) {

            due_soon_tv.text = item.title
            project_name_tv.text = item.project_name

            // Priority: 0 none, 1 high, 2 medium, 3 low
            when (item.priority) {
                1 -> {
                    task_priority.text = "High"
                    task_priority.visibility = View.VISIBLE
                    task_priority.setBackgroundResource(R.drawable.bg_status_high)
                }
                2 -> {
                    task_priority.text = "Medium"
                    task_priority.visibility = View.VISIBLE
                    task_priority.setBackgroundResource(R.drawable.bg_status_medium)
                }
                3 -> {
                    task_priority.text = "Low"
                    task_priority.visibility = View.VISIBLE
                    task_priority.setBackgroundResource(R.drawable.bg_status_low)
                }
                else -> {
                    task_priority.visibility = View.GONE
                }
            }

            if (item.childs.isNotEmpty()) {
                subtask_tv.text = item.childs.size.toString()
                subtask_wrapper.visibility = View.VISIBLE
            } else {
                subtask_wrapper.visibility = View.GONE
            }

            if (item.tags.isNotEmpty()) {
                tag_tv.text = item.tags.size.toString()
                tag_wrapper.visibility = View.VISIBLE
            } else {
                tag_wrapper.visibility = View.GONE
            }

            // The separator is hidden only when all three conditions hold. For example, priority 2
            // with no subtasks and no tags still shows it.
            if (item.priority == 0 && item.childs.isEmpty() && item.tags.isEmpty()) {
                separator_view.visibility = View.GONE
            } else {
                separator_view.visibility = View.VISIBLE
            }

            if (item.total_file > 0) {
                files_tv.text = item.total_file.toString()
                files_wrapper.visibility = View.VISIBLE
            } else {
                files_wrapper.visibility = View.GONE
            }

            if (item.total_comment > 0) {
                comment_tv.text = item.total_comment.toString()
                comment_wrapper.visibility = View.VISIBLE
            } else {
                comment_wrapper.visibility = View.GONE
            }

            // Both dates must be present and not one of the year-one forms checked here. If either
            // fails, the date line is cleared and hidden.
            if (item.due_date.isNotEmpty() && item.due_date != "0001-01-01T00:00:00Z" && item.due_date != "0001-01-01" && item.due_date != "" &&
                                item.start_date.isNotEmpty() && item.start_date != "0001-01-01T00:00:00Z" && item.start_date != "0001-01-01" && item.start_date != ""
            ) {
                // Each date is parsed as a full timestamp first, falling back to a plain date
                val date = try {
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(item.start_date)
                } catch (e: Exception) {
                    SimpleDateFormat("yyyy-MM-dd").parse(item.start_date)
                }
                // Uses the app's chosen language as the locale, so month names follow that setting
                // rather than the device default.
                val startDate = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(context))).format(date)

                val date1 = try {
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(item.due_date)
                } catch (e: Exception) {
                    SimpleDateFormat("yyyy-MM-dd").parse(item.due_date)
                }
                val dueDate = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(context))).format(date1)

                // The dates are compared after formatting, so two timestamps on the same calendar
                // day give one line; different days give the start date, then the due date on a
                // second line.
                due_soon_date_tv.text = if (startDate != dueDate) {
                    "$startDate\n$dueDate"
                } else {
                    dueDate
                }
                due_soon_date_tv.visibility = View.VISIBLE
            } else {
                due_soon_date_tv.text = ""
                due_soon_date_tv.visibility = View.GONE
            }
        }

        override fun onClick(v: View) {
            // A holder can have no position while it is being removed or before a pending layout
            // runs; returning here keeps -1 from being used as an index.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            if (v.id == R.id.root_task_due_soon) {
                // Passes the whole row view and the item read from the current list at tap time.
                mClickListener.onClickItem(itemView, lists[adapterPosition], adapterPosition)
            }
        }
    }

}
