/*
 * Shows DataAnnouncement items as rows inflated from row_announcement_detail, handing each row
 * holder the context and click listener. setList replaces the data and redraws every row, and the
 * listener must be set before the first row is created.
 */
package com.solroren.lm.wmsmobile.ui.announcement

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.DataAnnouncement

class AnnDetailAdapter(val context: Context) : RecyclerView.Adapter<AnnDetailViewHolder>() {


    private var lists = mutableListOf<DataAnnouncement>()
    /**
     * Read in onCreateViewHolder, so it throws if setOnItemClickListener was not called first.
     */
    lateinit var mClickListener: OnItemClickListener

    override fun getItemCount(): Int  = lists.size

    fun setList(listOfSigns: List<DataAnnouncement>) {
        // Copies into a new list, so later updateList appends never change the caller's list.
        lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    // Appends an item without notifying the adapter
    fun updateList(item: DataAnnouncement) {
        lists.add(item)
    }

    override fun onBindViewHolder(holder: AnnDetailViewHolder, position: Int) {
        return holder.bindItems(lists[position],position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnnDetailViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_announcement_detail, parent, false)
        return AnnDetailViewHolder(v,context,mClickListener)
    }

    interface OnItemClickListener {
        fun onTapBack(view: View, item: DataAnnouncement?, position: Int?)
    }
}
