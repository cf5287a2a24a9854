/*
 * Shows a list of DataMediaDocument entries as center-cropped image cells loaded with Glide.
 * setList copies the list in and redraws every cell. There is no click listener, so the cells only
 * display.
 */
package com.solroren.lm.wmsmobile.ui.chat

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.chat.DataMediaDocument

/**
 * Plain grid of a room's pictures, one row_chat_media cell each, without month headers.
 */
class ChatMediaAdapter : RecyclerView.Adapter<ChatMediaAdapter.ViewHolder>() {

    private var lists: MutableList<DataMediaDocument> = mutableListOf()

    @SuppressLint("NotifyDataSetChanged")
    fun setList(listOfSigns: ArrayList<DataMediaDocument>) {
        // The argument is copied, so later changes to the caller's list reach the adapter only
        // through another setList call.
        lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = lists.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_chat_media, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(item: DataMediaDocument) {
            // An is_gdrive value other than 0 loads the local placeholder drawable in place of the
            // url.
            Glide.with(itemView.context)
                .load(if (item.is_gdrive == 0) item.url else R.drawable.ic_gdrive_not_available)
                .apply(RequestOptions().transform(CenterCrop()).dontAnimate().priority(Priority.HIGH))
                .into(itemView.findViewById<ImageView>(R.id.chat_media_image))
        }
    }
}
