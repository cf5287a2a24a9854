/*
 * Shows AttachmentSummary rows with the file name and an extension badge, and reports taps on the
 * delete button to OnItemClickListener.onDeleteItem with the item and its current position.
 * setList replaces the list with a copy and redraws everything. The holder finds the item by
 * adapterPosition at click time, not at bind time.
 */
package com.solroren.lm.wmsmobile.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.AttachmentSummary
import com.solroren.lm.wmsmobile.utilities.FilePathUtils

class AttachmentListAdapter: RecyclerView.Adapter<AttachmentListAdapter.ViewHolder>() {
    private var lists: MutableList<AttachmentSummary> = mutableListOf()

    override fun getItemCount(): Int {
        return lists.size
    }

    fun setList(listOfSigns: List<AttachmentSummary>) {
        this.lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * Has to be assigned before any delete button is tapped, since onClick uses it without a
     * check.
     */
    lateinit var mClickListener: OnItemClickListener

    fun setOnItemClickListener (aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_list_attachment, parent, false)
        return ViewHolder(view)
    }

    inner  class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener{
        init{
            itemView.findViewById<LinearLayout>(R.id.btnAttachmentDelete).setOnClickListener(this)
        }

        fun bindItems(item: AttachmentSummary) {
            // Every dot is removed from the result of getExtension, so if that returns ".pdf" the
            // badge reads "pdf".
            itemView.findViewById<TextView>(R.id.tvExt).text = FilePathUtils.getExtension(item.filename).replace(".","")
            itemView.findViewById<TextView>(R.id.tvFilename).text = item.filename

        }

        override fun onClick(v: View) {
            // Skips clicks on a row that is being removed or whose position is not yet known,
            // instead of indexing lists with -1.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when (v.id){
                R.id.btnAttachmentDelete -> mClickListener.onDeleteItem(itemView, lists[adapterPosition], adapterPosition)
            }
        }
    }


    interface OnItemClickListener {
        fun onDeleteItem(view: View, item: AttachmentSummary, position: Int)
    }
}
