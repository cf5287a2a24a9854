/*
 * Shows a list of task priorities as clickable rows, with search filtering and a mark on the row
 * that matches the current task code. `setList` stores two separate copies of the input: `lists`
 * holds what the RecyclerView shows, and `tempLists` holds the full set. `getFilter` rebuilds
 * `lists` from `tempLists` by way of `searchList`. A click passes the item at its position in the
 * shown list to `mClickListener`, so `setOnItemClickListener` must be called before any row can be
 * clicked.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskPriority
import com.solroren.lm.wmsmobile.utilities.AppInfo

class TaskPriorityAdapter : RecyclerView.Adapter<TaskPriorityAdapter.ViewHolder>() {

    private var lists : MutableList<TaskPriority> = mutableListOf()
    /**
     * Full set from the last `setList`; filtering and `getPositionSelected` read from this list,
     * never from the filtered one.
     */
    private var tempLists : MutableList<TaskPriority> = mutableListOf()
    private var searchList : MutableList<TaskPriority> = mutableListOf()
    /**
     * `lateinit`: a click before `setOnItemClickListener` is called throws
     * `UninitializedPropertyAccessException`.
     */
    lateinit var mClickListener : OnItemClickListener

    /**
     * Keeps its earlier value when `setList` is given a null code; only `resetList` clears it.
     */
    private var taskCode: String = ""

    /**
     * Each query filters the full tempLists, so a new query never narrows an earlier result. Names
     * and the query are both lowercased, so matching ignores case. An empty query shows every
     * item.
     */
    fun getFilter(query: String) {
        searchList.clear()
        for(i in tempLists){
            val typeName = i.priorityName.toLowerCase()

            if (typeName.contains(query.toLowerCase())) {
                searchList.add(i)
            }
        }

        lists.clear()
        // Copies the items, so clearing `searchList` on the next query leaves `lists` unchanged.
        lists.addAll(searchList);
        notifyDataSetChanged()
    }

    interface OnItemClickListener {
        fun onClickItem(view: View, item: TaskPriority, position: Int)
    }

    // Returns the index of the last priority matching the current task code, or 0 if none matches
    fun getPositionSelected(): Int {
        var index = 0

        // The index is into `tempLists`, not the shown list: with [Low, Medium, High] and code
        // "High" the result is 2, even if a filter shows only High at row 0.
        for ((i, state) in tempLists.withIndex()) {
            if (state.priorityName == taskCode) {
                index = i
            }
        }

        return index
    }


    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        override fun onClick(v: View) {
            // Guards clicks that arrive while the row is being removed or rebound.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when (v.id) {
                R.id.dataLayout -> {
                    // Reads from `lists`, the filtered list, so the item matches the row the user
                    // tapped.
                    mClickListener.onClickItem(itemView,lists.get(adapterPosition),adapterPosition)
                }
            }
        }

        fun bindItems(item: TaskPriority) {
            itemView.findViewById<TextView>(R.id.priority_name).text = item.priorityName
            // Exact, case-sensitive match; any other name gets no background set here.
            when (item.priorityName) {
                "Medium" -> {
                    itemView.findViewById<TextView>(R.id.priority_name).setBackgroundResource(R.drawable.bg_status_medium)
                }
                "Low" -> {
                    itemView.findViewById<TextView>(R.id.priority_name).setBackgroundResource(R.drawable.bg_status_low)
                }
                "High" -> {
                    itemView.findViewById<TextView>(R.id.priority_name).setBackgroundResource(R.drawable.bg_status_high)
                }
            }
            itemView.findViewById<TextView>(R.id.priority_name).textSize = 13f
            itemView.findViewById<TextView>(R.id.priority_name).setTextColor(Color.WHITE)
            itemView.findViewById<TextView>(R.id.priority_name).setPadding(AppInfo.dpToPx(itemView, 10f), AppInfo.dpToPx(itemView, 3f), AppInfo.dpToPx(itemView, 10f), AppInfo.dpToPx(itemView, 3f))

            // Both branches set visibility, so a recycled holder never keeps the previous row's
            // check mark.
            if (item.isSelected) {
                itemView.findViewById<ImageView>(R.id.selected_priority).visibility = View.VISIBLE
            } else {
                itemView.findViewById<ImageView>(R.id.selected_priority).visibility = View.GONE
            }
        }

        /**
         * Runs once per holder, so the listener is attached at creation rather than on every bind.
         */
        init {
            val layout : LinearLayout = itemView.findViewById(R.id.dataLayout)
            layout.setOnClickListener(this)
        }
    }

    fun setList(listOfSigns: List<TaskPriority>, code : String?) {
        if (code != null){
            taskCode = code
        }

        // Changes `isSelected` on the caller's own objects; a null code leaves every row
        // unselected.
        listOfSigns.forEach{
            it.isSelected = (it.priorityName == code)
        }

        lists = listOfSigns.toMutableList()
        // A second, separate copy, so `getFilter` clearing `lists` never empties the full set.
        tempLists = listOfSigns.toMutableList()
        notifyDataSetChanged()

    }

    fun resetList(){
        lists.clear()
        tempLists.clear()
        searchList.clear()
        taskCode = ""
        notifyDataSetChanged()
    }

    /**
     * Counts the filtered list, so the RecyclerView shows only the current search results.
     */
    override fun getItemCount(): Int = lists.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_task_priority, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }
}
