/*
 * Fills a RecyclerView grid from a mixed list of ViewItemMedia rows. Each row is inflated from the
 * layout id the item carries, and that id also picks the holder: a date holder for row_chat_date,
 * a media holder for anything else. replaceItems swaps the whole list and redraws it. Media cells
 * load their picture with Glide and report taps, with the item and its adapter position, through
 * the optional listener.
 */
package com.solroren.lm.wmsmobile.ui.chat

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.chat.ChatFilesFragment.ViewItemMedia

/**
 * Media grid of the files screen: month headers (row_chat_date) followed by the pictures of that
 * month (row_chat_media). The view type is the row's layout id, so the grid can give a header the
 * full width.
 */
class ChatGalleryAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Owned by the adapter; replaceItems copies the caller's rows into it.
     */
    private val items: MutableList<ViewItemMedia> = mutableListOf()
    private var mClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onClickItem(view: View, item: ViewItemMedia, position: Int)
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    @SuppressLint("NotifyDataSetChanged")
    fun replaceItems(list: List<ViewItemMedia>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * The layout id doubles as the view type, so onCreateViewHolder can inflate it directly.
     */
    override fun getItemViewType(position: Int): Int = items[position].resource

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(viewType, parent, false)
        return if (viewType == R.layout.row_chat_date) DateHolder(view) else MediaHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Relies on each DateItem carrying row_chat_date and each DataItem another layout, so that
        // the cast matches the holder created for that view type.
        when (val item = items[position]) {
            is ViewItemMedia.DateItem -> (holder as DateHolder).bindItems(item)
            is ViewItemMedia.DataItem -> (holder as MediaHolder).bindItems(item)
        }
    }

    inner class DateHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(item: ViewItemMedia.DateItem) {
            itemView.findViewById<TextView>(R.id.chat_date_text).text = item.createdAt
        }
    }

    inner class MediaHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        init {
            // The listener is set once per holder, and the row is looked up at tap time, so a
            // recycled holder reports its current row.
            itemView.findViewById<ImageView>(R.id.chat_media_image).setOnClickListener(this)
        }

        fun bindItems(item: ViewItemMedia.DataItem) {
            // Files kept on Google Drive have no preview here, so a placeholder shows instead.
            Glide.with(context)
                .load(if (item.data.is_gdrive == 0) item.data.url else R.drawable.ic_gdrive_not_available)
                .apply(RequestOptions().transform(CenterCrop()).dontAnimate().priority(Priority.HIGH))
                .into(itemView.findViewById(R.id.chat_media_image))
        }

        override fun onClick(v: View) {
            // A tap during a removal or relayout can arrive with no position; it is dropped
            // instead of indexing items with -1.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            mClickListener?.onClickItem(v, items[adapterPosition], adapterPosition)
        }
    }
}
