/*
 * Shows TaskItem rows in a RecyclerView, inflating row_task_detail and binding each row through
 * TaskDetailViewHolder. Data comes in through setList, which replaces the list and redraws, or
 * through updateList, which appends; taps go to the OnItemClickListener given to each holder.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.ui.task.taskdiscussion.TaskDetailViewHolder

class TaskDetailAdapter(val context: Context) :
    RecyclerView.Adapter<TaskDetailViewHolder>() {

    /**
     * Must be set through setOnItemClickListener before the first row is created, or
     * onCreateViewHolder throws on the uninitialized property.
     */
    lateinit var mClickListener: OnItemClickListener

    private var lists = mutableListOf<TaskItem>()

    override fun getItemCount(): Int {
        return lists.size
    }

    fun setList(listOfSigns: List<TaskItem>) {
        // Copies the given list, so later changes to the caller's list do not reach the adapter.
        this.lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        this.mClickListener = aClickListener
    }

    fun updateList(item: TaskItem){
        // Appends without calling any notify method, so a list already on screen is not redrawn.
        lists.add(item)
    }

    override fun onBindViewHolder(holder: TaskDetailViewHolder, position: Int) {
        holder.bindItems(lists[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskDetailViewHolder {
        return TaskDetailViewHolder.create(
            LayoutInflater.from(parent.context).inflate(
                R.layout.row_task_detail,
                parent,
                false
            ), context, mClickListener
        )
    }

    interface OnItemClickListener {
        fun onTapBack(viewItem: View, item: TaskItem?, position: Int?)

        fun onTapDuplicate(viewItem: View, item: TaskItem?, position: Int?)

        fun onTapSubtask(viewItem: View, item: TaskItem?, position: Int?)

        fun onTapCamera(viewItem: View, item: TaskItem?, position: Int?)

    }
}
