/*
 * Draws an overlapping row of member avatars from DetailMember items, using row_stack_member, with
 * a counter slot when there are more members than fit. realSize, the full member count, and
 * toShow, the number of slots, decide which layout is used; lists.size only sets how many rows
 * exist. Each bind either loads u_image into a circular ImageView with Glide or shows the first
 * character of u_name in the member_size box. That box's TextView also holds the "+N" counter.
 * Exceptions during binding are caught and dropped, so the row keeps whatever state it already
 * had.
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
import com.solroren.lm.wmsmobile.data.model_response.task.DetailMember

class StackMemberAdapter(
        private var lists: List<DetailMember>,
        private var realSize: Int,
        private var toShow: Int
) : RecyclerView.Adapter<StackMemberAdapter.ViewHolder>() {
    /**
     * The row count comes from lists.size alone and may differ from realSize.
     */
    override fun getItemCount(): Int {
        return lists.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_stack_member, parent, false)
        return ViewHolder(v)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(item: DetailMember) {
            // The counter text is set first on every bind and is later replaced by the initial
            // when a row has no image. With realSize 10 and toShow 5, this gives 10 - 4 = "+6".
            itemView.findViewById<TextView>(R.id.member_size_total).text = "+${realSize - (toShow - 1)}"
            // When realSize is below toShow, every item gets an avatar or an initial and no
            // counter appears. When realSize equals toShow, the else branch runs, so realSize 5
            // and toShow 5 give a "+1" slot at position 0.
            if (realSize < toShow) {
                // Exceptions from the view lookups or from setting up the Glide request are
                // swallowed, so a failing row keeps the visibility left by its previous bind.
                try {
                    if (item.u_image.isNotEmpty()) {
                        itemView.findViewById<LinearLayout>(R.id.member_size).visibility = View.GONE
                        itemView.findViewById<ImageView>(R.id.member_photo_iv).visibility=View.VISIBLE
                        Glide.with(itemView.context).load(item.u_image)
                                .apply(RequestOptions().dontAnimate().skipMemoryCache(true).transforms(CircleCrop()).priority(Priority.HIGH))
                                .into(itemView.findViewById<ImageView>(R.id.member_photo_iv))
                    }else{
                        // take(1) yields the first character, or an empty string when u_name is
                        // empty. It overwrites the counter text in the same TextView.
                        itemView.findViewById<TextView>(R.id.member_size_total).text = item.u_name.take(1)
                        itemView.findViewById<LinearLayout>(R.id.member_size).visibility = View.VISIBLE
                        itemView.findViewById<ImageView>(R.id.member_photo_iv).visibility=View.GONE
                    }
                }catch (e:Exception){
                }
            } else {
                // This uses the holder's adapter position, not the position argument. The item
                // bound to this slot is not drawn; only the counter set above is shown.
                if (adapterPosition == 0) {
                    // first slot shows the "+N" count of remaining members
                    itemView.findViewById<LinearLayout>(R.id.member_size).visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.member_photo_iv).visibility=View.GONE
                } else {
                    // This is the same photo-or-initial choice as the short-list branch, applied
                    // to every slot after the first.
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
