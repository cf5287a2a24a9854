/*
 * Shows a checkable list of leave type names, holding names in `types` and their ids in `ids` as
 * parallel lists that must stay the same length and order. `getFilter` rebuilds both lists from
 * full source lists and redraws. Binding ticks a row when its id appears in `cacheNames`. Box
 * clicks report the row's id and name to the listener.
 */
package com.solroren.lm.wmsmobile.ui.leave.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R

import kotlinx.android.synthetic.main.row_type.view.*

class LeaveTypeAdapter(
        private val types: MutableList<String>,
        private val ids: MutableList<String>,
        private val itemListener: LeaveTypeItemListener,
        private val cacheNames: List<String>
) : RecyclerView.Adapter<LeaveTypeAdapter.ViewHolder>() {

    // Keeps only the entries whose name contains the query, ignoring case.
    fun getFilter(query: String, lists: List<String>, listsId: List<String>) {
        val listFix = mutableListOf<String>()
        val listFixId = mutableListOf<String>()
        // `lists` and `listsId` are read by the same index, so `listsId` must be at least as long
        // as `lists`, or `listsId[index]` throws.
        lists.forEachIndexed { index, s ->
            if (s.toLowerCase().contains(query.toLowerCase())) {
                listFix.add(lists[index])
                listFixId.add(listsId[index])
            }
        }

        // Both lists are cleared and refilled in the same order, so position n still pairs a name
        // with its id after filtering.
        types.clear()
        types.addAll(listFix)

        ids.clear()
        ids.addAll(listFixId)

        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return types.size
    }

    // Reads name and id at the same position, relying on `types` and `ids` staying aligned.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val type = types[position]
        val id = ids[position]

        return holder.bindItems(type, id, cacheNames)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater.inflate(R.layout.row_type, parent, false), itemListener)
    }

    class ViewHolder(itemView: View, private val itemListener: LeaveTypeItemListener) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(typeName: String, typeId: String, cacheNames: List<String>) {

            // Holders are recycled, so the box is reset first; otherwise a tick from an earlier
            // row would carry over to this one.
            itemView.cbType.isChecked = false

            itemView.tvTypeName.text = typeName

            itemView.cbType.setOnClickListener {
                // Runs after the click has already toggled the box, so `isChecked` is the new
                // state: true reports a check, false an uncheck.
                if (itemView.cbType.isChecked) {
                    itemListener.onCheckedBox(typeId)
                    itemListener.onCheckedBoxName(typeName)
                } else {
                    itemListener.onUncheckedBox(typeId)
                    itemListener.onUncheckedBoxName(typeName)
                }
            }

            // Setting `isChecked` from code does not trigger the click listener, so restoring
            // cached ticks here sends no callbacks.
            cacheNames.forEach {
                if (typeId == it) {
                    itemView.cbType.isChecked = true
                }
            }

        }

    }

    interface LeaveTypeItemListener {

        fun onCheckedBox(leaveType: String) {}
        fun onUncheckedBox(leaveType: String) {}
        fun onCheckedBoxName(apprName: String) {}
        fun onUncheckedBoxName(apprName: String) {}

    }

}
