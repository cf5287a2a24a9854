/*
 * Shows employee rows, each with a name and a checkbox set from DataList.isSelected, and forwards
 * row taps to the activity through OnItemClickListener. setList keeps two copies of the list:
 * employees is what is displayed, and tempLists is the unfiltered source that getFilter searches.
 * Both copies hold the caller's DataList objects, so selection flags changed by the caller appear
 * on the next redraw. setOnItemClickListener must be called before any row is tapped.
 */
package com.solroren.lm.wmsmobile.ui.recordother

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.DataList
import kotlinx.android.synthetic.main.row_list_record_other.view.*
import java.util.Locale

class ListForOtherAdapter(private val context: Context) :
    RecyclerView.Adapter<ListForOtherAdapter.ViewHolder>() {

    private var employees: MutableList<DataList> = arrayListOf()
    private var tempLists: MutableList<DataList> = arrayListOf()
    /**
     * Scratch buffer that getFilter refills on each call before copying it into employees.
     */
    private var searchList: MutableList<DataList> = arrayListOf()

    /**
     * Case-insensitive substring match of u_name against the whole of tempLists, so an empty query
     * restores every row. Example: the query "an" keeps "Anna" and "Dan".
     */
    fun getFilter(query: String) {
        var charTemp = query
        searchList.clear()
        charTemp = charTemp.toLowerCase(Locale.getDefault())
        for (wp in tempLists) {
            if (wp.u_name.toLowerCase().contains(charTemp)) {
                searchList.add(wp)
            }
        }

        employees.clear()
        employees.addAll(searchList)
        notifyDataSetChanged()
    }

    interface OnItemClickListener {
        fun onClickItem(view: View, item: DataList, position: Int)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        init {
            itemView.setOnClickListener(this)
        }

        fun bindItems(emp: DataList) {
            itemView.tvEmployeeName.text = emp.u_name
            val condition = emp.isSelected
            itemView.checkEmployeeName.isChecked = condition
        }

        override fun onClick(v: View) {
            // Ignores taps on a row that has no valid adapter position, such as one being removed.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            mClickListener.onClickItem(v, employees[adapterPosition], adapterPosition)
        }

    }

    fun setList(listOfSigns: List<DataList>) {
        employees = listOfSigns.toMutableList()
        tempLists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return employees.size
    }

    override fun onBindViewHolder(holder: ListForOtherAdapter.ViewHolder, position: Int) {
        holder.bindItems(employees[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListForOtherAdapter.ViewHolder {
        val inflatedView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_list_record_other, parent, false)
        return ViewHolder(inflatedView)
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    /**
     * Reading this before setOnItemClickListener is called throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: ListForOtherAdapter.OnItemClickListener
}
