/*
 * Shows DataProject titles, puts a check mark on the one whose title matches the selected code,
 * and filters rows by title. setList stores two separate copies of the input: tempLists keeps the
 * full set and lists holds what is displayed. getFilter rebuilds lists from tempLists, using
 * searchList as a scratch buffer, and getPositionSelected looks up the selected title in the full
 * set. Row taps go through the lateinit mClickListener, which must be set before the first tap.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.task.DataProject
import java.util.Locale

class TaskProjectListAdapter : RecyclerView.Adapter<TaskProjectListAdapter.ViewHolder>() {
    lateinit var mClickListener : OnItemClickListener

    private var lists: MutableList<DataProject> = mutableListOf()
    private var tempLists: MutableList<DataProject> = mutableListOf()
    private var searchList: MutableList<DataProject> = mutableListOf()
    /**
     * The selected title; it is set only by a non-null code in setList and cleared by resetList.
     */
    private var taskCode: String = ""

    /**
     * The title and the query are both lowercased, so matching ignores case. Every title must be
     * non-null. An empty query matches every row.
     */
    fun getFilter(query: String){
        // Filtering always starts from tempLists, so shortening or clearing the query brings back
        // rows that an earlier query hid.
        searchList.clear()

        for ( datas in tempLists){
            if (datas.title!!.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))){
                searchList.add(datas)
            }
        }

        // lists is cleared in place; this does not touch tempLists because setList gave the two
        // fields separate copies.
        lists.clear()
        lists.addAll(searchList)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return lists.size
    }

    /**
     * Returns the index in the full, unfiltered list of the last title equal to taskCode, e.g.
     * titles A, B, B with B selected give 2. When nothing matches it returns 0, the same value as
     * a match on the first row.
     */
    fun getPositionSelected(): Int{
        var pos = 0
        tempLists.forEachIndexed { index, column ->
            if (column.title == taskCode)
                pos = index
        }
        return pos
    }

    /**
     * notifyDataSetChanged is not called here, so the rows already drawn stay on screen until the
     * next setList or refresh.
     */
    fun resetList(){
        lists.clear()
        tempLists.clear()
        searchList.clear()
        taskCode = ""
    }

    fun setList(listOfSigns: List<DataProject>, code: String?) {
        // A null code leaves taskCode unchanged, but isSelected is still recomputed against null
        // below.
        code?.let { taskCode = it }
        listOfSigns.forEach {
            // isSelected is written onto the caller's objects, which both copies share.
            it.isSelected = it.title == code
        }
        lists = listOfSigns.toMutableList()
        tempLists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    interface OnItemClickListener{
        fun onClickItem(view: View, item: DataProject, position: Int)
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener){
        mClickListener = aClickListener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(item = lists[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.row_task_column, parent, false)
        return ViewHolder(v)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener{
        init {
            itemView.findViewById<LinearLayout>(R.id.dataLayout).apply {
                setOnClickListener(this@ViewHolder)
            }
        }

        fun bindItems(item: DataProject) {
            itemView.findViewById<TextView>(R.id.task_column_name).text = item.title
            // Both branches set the visibility because holders are recycled and may still show an
            // earlier row's check mark.
            if (item.isSelected){
                itemView.findViewById<ImageView>(R.id.selected_column).visibility = View.VISIBLE
            } else {
                itemView.findViewById<ImageView>(R.id.selected_column).visibility = View.GONE
            }
        }

        override fun onClick(v: View) {
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when(v.id){
                R.id.dataLayout -> mClickListener.onClickItem(itemView, lists[adapterPosition], adapterPosition)
                else -> {}
            }
        }
    }
}
