/*
 * Lists the TaskWorkloadColumn entries of one workload card as rows, each with a title and a total
 * count. It serves as the nested list inside TaskWorkloadAdapter's opened view. setList copies the
 * items and rebinds every row. bindItems then styles each count as a grey badge when it is zero
 * and a red badge otherwise.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.task.TaskWorkloadColumn
import com.solroren.lm.wmsmobile.utilities.AppInfo
import kotlinx.android.synthetic.main.row_task_workload_column.view.*

class TaskWorkloadColumnAdapter : RecyclerView.Adapter<TaskWorkloadColumnAdapter.ViewHolder>() {

    private var lists = mutableListOf<TaskWorkloadColumn>()
    lateinit var mClickListener: OnItemClickListener

    interface OnItemClickListener{
        fun onClickItem(view: View, item: TaskWorkloadColumn, position: Int)
    }

    fun setList(listOfSigns: List<TaskWorkloadColumn>) {
        // toMutableList copies the caller's list, so later edits to that list do not show until
        // setList is called again.
        lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    override fun getItemCount(): Int {
        return lists.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item : TaskWorkloadColumn = lists[position]
        holder.bindItems(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_task_workload_column, parent, false))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        fun bindItems(item: TaskWorkloadColumn) {
            itemView.apply {
                column_name.text = item.title
                column_total.text = item.total.toString()

                // A total of zero gives a grey badge with black text, and any other total gives a
                // red badge with white text, so a total of 4 shows "4" in white on red.
                if (item.total == 0){
                    column_total.setBackgroundResource(R.drawable.cornerfull_grey2)
                    column_total.setTextColor(resources.getColor(R.color.black))
                    // In both branches padding is applied after the background, since
                    // setBackgroundResource can replace padding with the drawable's own. The
                    // values passed are 6F for the sides and 2F for top and bottom.
                    column_total.setPadding(AppInfo.dpToPx(itemView, 6F), AppInfo.dpToPx(itemView, 2F), AppInfo.dpToPx(itemView, 6F), AppInfo.dpToPx(itemView, 2F))
                }
                else {
                    column_total.setBackgroundResource(R.drawable.cornerfull_red_5dp)
                    column_total.setTextColor(resources.getColor(R.color.white))
                    column_total.setPadding(AppInfo.dpToPx(itemView, 6F), AppInfo.dpToPx(itemView, 2F), AppInfo.dpToPx(itemView, 6F), AppInfo.dpToPx(itemView, 2F))
                }

            }
        }

        override fun onClick(v: View) {
            when (v.id) {
            }
        }
    }
}
