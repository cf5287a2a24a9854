/*
 * Builds the same stacked-avatar row as StackMemberAdapter, but for Collaborator items and with
 * the grey row_stack_member_grey layout. Its slot count is fixed at five instead of being passed
 * in. realSize is the full collaborator count given by the caller and decides whether slot 0
 * becomes a counter, while the number of rows still comes from lists.size. Each slot shows either
 * a circular photo loaded by Glide or the first character of u_name.
 */
package com.solroren.lm.wmsmobile.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.task.Collaborator

class StackMemberCollabAdapter(
        private var lists: List<Collaborator>,
        private var realSize: Int
) : RecyclerView.Adapter<StackMemberCollabAdapter.ViewHolder>() {
    /**
     * The row count comes from lists.size alone, which may differ from realSize.
     */
    override fun getItemCount(): Int {
        return lists.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_stack_member_grey, parent, false)
        return ViewHolder(v)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(item: Collaborator) {
            // With realSize 9 this gives 9 - 4 = "+5". With fewer than five collaborators the
            // value can be zero or negative, but that text is then either hidden or replaced by an
            // initial.
            itemView.findViewById<TextView>(R.id.member_size_total).text = "+${realSize - 4}"
            // With four or fewer collaborators there is no counter slot and every row is a person.
            // With five or more, position 0 becomes the counter.
            if (realSize < 5) {
                try {
                    // Photo path: hide the initial/counter box, show the ImageView, and load the
                    // image with a circle crop, no animation, the memory cache skipped and high
                    // priority.
                    if (item.u_image.isNotEmpty()) {
                        itemView.findViewById<LinearLayout>(R.id.member_size).visibility = View.GONE
                        itemView.findViewById<ImageView>(R.id.member_photo_iv).visibility=View.VISIBLE
                        Glide.with(itemView.context).load(item.u_image)
                                .apply(RequestOptions().dontAnimate().skipMemoryCache(true).transforms(CircleCrop()).priority(Priority.HIGH))
                                .into(itemView.findViewById<ImageView>(R.id.member_photo_iv))
                    }else{
                        // Shows the first character of the name, or nothing for an empty name, in
                        // the box that otherwise holds the counter.
                        itemView.findViewById<TextView>(R.id.member_size_total).text = item.u_name.take(1)
                        itemView.findViewById<LinearLayout>(R.id.member_size).visibility = View.VISIBLE
                        itemView.findViewById<ImageView>(R.id.member_photo_iv).visibility=View.GONE
                    }
                }catch (e:Exception){
                }
            } else {
                // The collaborator at slot 0 is not drawn; its row shows the "+N" text set at the
                // top of bindItems.
                if (adapterPosition == 0) {
                    // first slot shows the "+N" count of remaining collaborators
                    itemView.findViewById<LinearLayout>(R.id.member_size).visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.member_photo_iv).visibility=View.GONE
                } else {
                    // Exceptions from the lookups or the Glide call are caught and ignored, so a
                    // failing row keeps the visibility it had from its previous bind.
                    try {
                        if (item.u_image.isNotEmpty()) {
                            itemView.findViewById<LinearLayout>(R.id.member_size).visibility = View.GONE
                            itemView.findViewById<ImageView>(R.id.member_photo_iv).visibility=View.VISIBLE
                            Glide.with(itemView.context).load(item.u_image)
                                    .apply(RequestOptions().dontAnimate().skipMemoryCache(true).transforms(CircleCrop()).priority(Priority.HIGH))
                                    .into(itemView.findViewById<ImageView>(R.id.member_photo_iv))
                        }else{
                            itemView.findViewById<TextView>(R.id.member_size_total).text = item.u_name.take(1)
                            itemView.findViewById<LinearLayout>(R.id.member_size).visibility = View.VISIBLE
                            itemView.findViewById<ImageView>(R.id.member_photo_iv).visibility=View.GONE
                        }
                    }catch (e:Exception){
                    }
                }
            }
        }
    }
}
