/*
 * Shows a list of media documents, loading each url into a zoomable PhotoView with Glide. setList
 * replaces the whole list and redraws every row. Each bind shows the loading indicator and hides
 * the no-data image; the Glide listener then hides the indicator on success, or swaps it for the
 * no-data image on failure.
 */
package com.solroren.lm.wmsmobile.ui.chat

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.chat.DataMediaDocument
import com.github.chrisbanes.photoview.PhotoView
import com.wang.avi.AVLoadingIndicatorView

class ChatParalaxAdapter : RecyclerView.Adapter<ChatParalaxAdapter.ViewHolder>() {
    /**
     * Replaced on every setList by a new list, so later changes to the caller's list do not reach
     * the rows.
     */
    private var lists: MutableList<DataMediaDocument> = arrayListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.row_image_paralax, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return lists.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setList(listOfSigns: List<DataMediaDocument>) {
        lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @SuppressLint("NotifyDataSetChanged")
        fun bindItems(item: DataMediaDocument) {
            // Both views are reset on every bind, because a recycled row still holds the previous
            // item's finished or failed state.
            itemView.findViewById<AVLoadingIndicatorView>(R.id.row_image_load_paralax).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.row_no_data_paralax).visibility = View.GONE
            // skipMemoryCache(true) makes every bind fetch again instead of reusing an image held
            // in memory. Both listener methods return false, so Glide still places the image or
            // the error on the PhotoView.
            Glide.with(itemView.context)
                    .load(item.url)
                    .apply(RequestOptions()
                            .dontAnimate()
                            .skipMemoryCache(true)
                            .priority(Priority.HIGH))
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                            itemView.findViewById<AVLoadingIndicatorView>(R.id.row_image_load_paralax).visibility = View.GONE
                            itemView.findViewById<ImageView>(R.id.row_no_data_paralax).visibility = View.VISIBLE
                            return false
                        }

                        // The no-data image needs no change here, because the bind already hid it.
                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            itemView.findViewById<AVLoadingIndicatorView>(R.id.row_image_load_paralax).visibility = View.GONE
                            return false
                        }
                    })
                    .into(itemView.findViewById<PhotoView>(R.id.row_image_zoom_paralax))

        }
    }
}
