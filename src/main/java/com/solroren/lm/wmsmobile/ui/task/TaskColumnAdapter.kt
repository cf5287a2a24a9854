/*
 * Shows a list of task columns that can be filtered by title, with one column marked as selected.
 * setList stores the rows twice: lists is what is displayed, and tempLists is the unfiltered
 * source. getFilter rebuilds lists from tempLists through searchList. taskCode holds the selected
 * title, and it drives both the isSelected flags and getPositionSelected. Clicks report the column
 * from the filtered list.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.task.Column
import kotlinx.android.synthetic.main.row_task_column.view.*

class TaskColumnAdapter : RecyclerView.Adapter<TaskColumnAdapter.ViewHolder>() {
    // The rows currently displayed, which may be a filtered subset of tempLists.
    private var lists: MutableList<Column> = mutableListOf()
    private var tempLists: MutableList<Column> = mutableListOf()
    private var searchList: MutableList<Column> = mutableListOf()
    private var taskCode: String = ""
    lateinit var mClickListener: OnItemClickListener

    interface OnItemClickListener {
        fun onClickItem(view: View, item: Column, position: Int)
    }

    // An empty query matches every title, because contains("") is true, so it restores the full
    // list.
    fun getFilter(query: String) {
        searchList.clear()
        tempLists.map {
            // Titles and the query are both lowercased, so matching ignores case.
            // A null title throws here.
            if (it.title!!.toLowerCase()
                    .contains(query.toLowerCase())
            ) searchList.add(it)
        }
        lists.clear()
        lists.addAll(searchList)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return lists.size
    }

    // Returns the index in the unfiltered list of the last column titled taskCode. If no title
    // matches, it returns 0, the same result as a match on the first column.
    fun getPositionSelected(): Int {
        var index = 0
        tempLists.forEachIndexed { idx, palletItem ->
            if (palletItem.title == taskCode) index = idx
        }
        return index
    }

    // This clears the data but sends no notify call, so the view keeps showing the old rows until
    // the next setList or filter.
    fun resetList() {
        lists.clear()
        tempLists.clear()
        searchList.clear()
        taskCode = ""
    }

    // A null code keeps the previous taskCode. The isSelected flags are compared against the
    // stored taskCode.
    fun setList(listOfSigns: List<Column>, code: String?) {
        code?.let { taskCode = it }
        // The flags are written onto the caller's Column objects, and at most the titles equal to
        // taskCode become true.
        listOfSigns.forEach { it.isSelected = it.title == taskCode }
        lists = listOfSigns.toMutableList()
        tempLists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_task_column, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        fun bindItems(item: Column) {
            itemView.task_column_name.text = item.title
            if (item.isSelected) itemView.selected_column.visibility =
                View.VISIBLE else itemView.selected_column.visibility = View.GONE
        }

        override fun onClick(v: View) {
            // Guards against clicks that arrive while the holder is detached or its position is
            // still pending.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when (v.id) {
                R.id.dataLayout -> {
                    // The index refers to the filtered lists, so it differs from tempLists
                    // positions while a filter is active.
                    mClickListener.onClickItem(itemView, lists[adapterPosition], adapterPosition)
                }
            }
        }

        init {
            itemView.dataLayout.setOnClickListener(this)
        }
    }
}
