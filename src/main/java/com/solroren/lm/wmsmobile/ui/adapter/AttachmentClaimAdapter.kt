/*
 * Lists plain strings, one per row, in the attachment_url text view of row_claim_attachment.
 * setList swaps in a copy of the given list and redraws every row. There is no click handling, so
 * the rows are display-only.
 */
package com.solroren.lm.wmsmobile.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R

class AttachmentClaimAdapter: RecyclerView.Adapter<AttachmentClaimAdapter.ViewHolder>() {
    private var lists: MutableList<String> = mutableListOf()

    override fun getItemCount(): Int {
        return lists.size
    }

    fun setList(listOfSigns: List<String>) {
        this.lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_claim_attachment, parent, false)
        return ViewHolder(view)
    }

    inner  class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        fun bindItems(item: String) {
            // Each bind overwrites the text, so a recycled row never keeps an earlier string.
            itemView.findViewById<TextView>(R.id.attachment_url).text = item
        }
    }

}
