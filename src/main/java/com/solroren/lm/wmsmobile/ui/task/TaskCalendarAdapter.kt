/*
 * Shows one row per calendar date, each with its own nested list of tasks, and sends nested task
 * clicks up through a single listener. setList replaces all rows and updateList appends one. While
 * binding, a ViewHolder builds a TaskExpandableItemAdapter for the date's tasks and wraps its
 * item-click callback. That wrapper adds the row position as the column and passes the nested
 * adapter along. setOnItemClickListener must be called before any task is clicked, because
 * mClickListener is lateinit.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskCalendarPerDate
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.utilities.DateUtils
import kotlinx.android.synthetic.main.row_task_calendar_list.view.*

class TaskCalendarAdapter : RecyclerView.Adapter<TaskCalendarAdapter.ViewHolder>() {
    // Backing rows for the outer list; setList swaps in a fresh copy, so later changes to the
    // caller's list do not show here.
    private var items: MutableList<TaskCalendarPerDate> = mutableListOf()
    // Reading this before it is assigned throws UninitializedPropertyAccessException, so a task
    // click before setOnItemClickListener crashes.
    lateinit var mClickListener: OnItemClickListener

    interface OnItemClickListener {
        /**
         * column receives the outer row position, and adapter is the nested adapter that owns the
         * clicked task.
         */
        fun onClickItemList(view: View, item: TaskItem, position: Int, column: Int, adapter: TaskExpandableItemAdapter?)
    }

    fun clearList() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun setList(listOfSigns: List<TaskCalendarPerDate>) {
        clearList()
        // Copying with toMutableList keeps updateList's add from touching the list the caller
        // passed in.
        items = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    fun updateList(item: TaskCalendarPerDate) {
        items.add(item)
        // The new row sits at index size - 1, so only that slot is announced instead of redrawing
        // every row.
        notifyItemInserted(items.size - 1)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_task_calendar_list, parent, false)
        return ViewHolder(view)
    }

    override fun getItemViewType(position: Int): Int {
        // Every position gets its own view type, so a holder is only reused for the same position
        // and never shows another date's tasks.
        return position
    }

    @SuppressLint("SetTextI18n", "SimpleDateFormat", "ClickableViewAccessibility")
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        /**
         * Remembers the task list this holder last bound, so a rebind with an equal list keeps the
         * existing nested adapter.
         */
        private var tempTasks: List<TaskItem> = emptyList()

        fun bindItems(item: TaskCalendarPerDate) {
            itemView.tv_calendar_title.text = DateUtils.parse(item.date, "yyyy-MM-dd", "dd MMMM")
            if (item.tasks.isNotEmpty()) {
                itemView.rv_calendar_list.visibility = View.VISIBLE
                itemView.rv_calendar_no_list.visibility = View.GONE
                // Uses list equality, not identity, so an equal but freshly built list does not
                // rebuild the nested adapter.
                if(tempTasks != item.tasks) {
                    tempTasks = item.tasks
                    val mRvTask = itemView.rv_calendar_list
                    val adapter = TaskExpandableItemAdapter(itemView.context, 0, 0, null)
                    mRvTask.layoutManager = LinearLayoutManager(itemView.context)
                    mRvTask.adapter = adapter
                    adapter.setList(item.tasks)
                    adapter.setOnItemClickListener(object :
                        TaskExpandableItemAdapter.OnItemClickListener {
                        override fun onClickItem(view: View, item: TaskItem, position: Int) {
                            // adapterPosition is read at click time, so it reflects the row's
                            // current position.
                            mClickListener.onClickItemList(view, item, position, adapterPosition, adapter)
                        }

                        override fun onClickLoad(view: View, itemTask: TaskItem, position: Int) {

                        }

                        override fun onDragEnd(
                            item: TaskItem,
                            items: MutableList<TaskItem>,
                            position: Int
                        ) {

                        }

                        override fun onClickMore(view: View, item: TaskItem, position: Int) {

                        }
                    })
                }
            }else {
                // With no tasks for the date, the nested list is hidden and the empty-state view
                // is shown instead.
                itemView.rv_calendar_list.visibility = View.GONE
                itemView.rv_calendar_no_list.visibility = View.VISIBLE
            }
        }

        override fun onClick(v: View?) {
            when (v?.id) {}
        }

        init {
            itemView.tv_calendar_title.setOnClickListener(this)
        }
    }
}
