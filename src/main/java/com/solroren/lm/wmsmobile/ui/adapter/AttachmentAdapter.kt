/*
 * Shows AttachmentAnnouncement rows as a file name plus a delete icon, and passes taps on either
 * one to OnItemClickListener. setList replaces the whole backing list and redraws. Each ViewHolder
 * registers itself once as the click handler for both views, then looks up the item by
 * adapterPosition when clicked, so a tap reports the row as it stands now rather than as it was
 * first bound.
 */
package com.solroren.lm.wmsmobile.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement

class AttachmentAdapter: RecyclerView.Adapter<AttachmentAdapter.ViewHolder>() {
    /**
     * Replaced wholesale by setList, never edited in place; holders read it by position on both
     * bind and click.
     */
    private var lists: MutableList<AttachmentAnnouncement> = mutableListOf()

    override fun getItemCount(): Int {
        return lists.size
    }

    fun setList(listOfSigns: List<AttachmentAnnouncement>) {
        // toMutableList makes a new list, so later changes to the caller's list are not seen until
        // setList is called again.
        this.lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * Must be set before any row can be tapped; onClick reads it directly, and reading an unset
     * lateinit throws.
     */
    lateinit var mClickListener: OnItemClickListener

    fun setOnItemClickListener (aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_attachment, parent, false)
        return ViewHolder(view)
    }

    inner  class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener{
        init{
            itemView.findViewById<TextView>(R.id.attachment_url).setOnClickListener(this)
            itemView.findViewById<ImageView>(R.id.fileAttachmentDelete).setOnClickListener(this)
        }

        fun bindItems(item: AttachmentAnnouncement) {
            itemView.findViewById<TextView>(R.id.attachment_url).text = item.file_name
            // Visibility is set on both branches because holders are recycled: a row that showed
            // the icon must hide it when it is rebound to an item that cannot be deleted.
            if(item.isDeleteable)
                itemView.findViewById<ImageView>(R.id.fileAttachmentDelete).visibility = View.VISIBLE
            else itemView.findViewById<ImageView>(R.id.fileAttachmentDelete).visibility = View.GONE

        }

        override fun onClick(v: View) {
            // NO_POSITION means the row was removed or the data changed before layout caught up;
            // returning here avoids reading lists at -1.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when (v.id){
                R.id.attachment_url -> mClickListener.onClickItem(itemView, lists[adapterPosition], adapterPosition)
                R.id.fileAttachmentDelete -> mClickListener.onClickDelete(itemView, lists[adapterPosition], adapterPosition)
            }
        }
    }

    interface OnItemClickListener {
        fun  onClickItem(view: View, item: AttachmentAnnouncement, position: Int)
        fun  onClickDelete(view: View, item: AttachmentAnnouncement, position: Int)
    }
}
