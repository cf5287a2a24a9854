/*
 * Binds DataRoom rows for the room list and for any screen that reuses it as a picker. setList
 * stores the full rows in tempLists, and getFilter derives the shown rows in lists from them by a
 * case-insensitive title match, remembering the query so new data stays filtered. Each row shows a
 * photo or initial, a plain-text preview of the last message from lastMessageText, a time or day
 * from timeText, an unread badge and a favourite mark. Taps go through mClickListener, which has
 * to be set before the first tap because it is lateinit.
 */
package com.solroren.lm.wmsmobile.ui.chat

import android.annotation.SuppressLint
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.chat.DataMessage
import com.solroren.lm.wmsmobile.data.model_response.chat.DataRoom
import com.solroren.lm.wmsmobile.utilities.AppInfo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Rows of the room list: photo or initial, title, last message, time, unread count and favourite
 * mark. getFilter narrows the rows by title, and an empty query shows every room again.
 */
class ChatListAdapter : RecyclerView.Adapter<ChatListAdapter.ViewHolder>() {

    /**
     * Rows on screen; always a filtered copy of tempLists.
     */
    private var lists: MutableList<DataRoom> = mutableListOf()
    /**
     * Full, unfiltered rows from the last setList.
     */
    private var tempLists: MutableList<DataRoom> = mutableListOf()
    private var query = ""
    /**
     * lateinit: a tap before setOnItemClickListener has been called throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: OnItemClickListener

    interface OnItemClickListener {
        fun onClickItem(view: View, item: DataRoom, position: Int)
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    /**
     * The list is copied, so the caller may clear and refill its own list afterwards. The current
     * search query is applied again to the new rows.
     */
    fun setList(listOfSigns: List<DataRoom>) {
        tempLists = listOfSigns.toMutableList()
        getFilter(query)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun getFilter(query: String) {
        this.query = query
        // The query is stored as typed, but matching uses the trimmed, lowercased text. An empty
        // or blank query matches every title, since every string contains "".
        val search = query.trim().lowercase(Locale.getDefault())
        lists = tempLists.filter { it.title.lowercase(Locale.getDefault()).contains(search) }.toMutableList()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = lists.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_chat_room, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        init {
            itemView.findViewById<LinearLayout>(R.id.chat_room_root).setOnClickListener(this)
        }

        @SuppressLint("SetTextI18n")
        fun bindItems(item: DataRoom) {
            itemView.findViewById<TextView>(R.id.chat_room_title).text = item.title
            // First letter of the title in upper case, shown when there is no image; an empty
            // title gives an empty string.
            itemView.findViewById<TextView>(R.id.chat_room_no_image_text).text = item.title.take(1).uppercase(Locale.getDefault())

            val image = itemView.findViewById<ImageView>(R.id.chat_room_image)
            // Visibility is set in both branches because holders are recycled and may still show
            // the previous row's state.
            if (item.image_url.isNotEmpty()) {
                image.visibility = View.VISIBLE
                itemView.findViewById<LinearLayout>(R.id.chat_room_no_image).visibility = View.GONE
                Glide.with(itemView.context)
                    .load(item.image_url)
                    .apply(RequestOptions().circleCrop().dontAnimate().priority(Priority.HIGH))
                    .into(image)
            } else {
                image.visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.chat_room_no_image).visibility = View.VISIBLE
            }

            itemView.findViewById<TextView>(R.id.chat_room_last_message).text = lastMessageText(item.last_message)
            // The last message's time is used, or last_message_updated_at when the room has no
            // last message.
            itemView.findViewById<TextView>(R.id.chat_room_time).text =
                timeText(item.last_message?.created_at ?: item.last_message_updated_at)

            val unread = itemView.findViewById<TextView>(R.id.chat_room_unread)
            if (item.count_unread > 0) {
                unread.visibility = View.VISIBLE
                // For example, 150 unread shows "99+" and 7 shows "7"; 0 hides the badge.
                unread.text = if (item.count_unread > 99) "99+" else item.count_unread.toString()
            } else {
                unread.visibility = View.GONE
            }

            itemView.findViewById<ImageView>(R.id.chat_room_favorite).visibility =
                if (item.is_favorite) View.VISIBLE else View.GONE
        }

        private fun lastMessageText(message: DataMessage?): String {
            if (message == null) return ""
            // A deleted message shows this fixed English text in place of its body.
            if (message.status == "DELETED") return "This message was deleted"
            val text = message.message ?: ""
            // A blank body or the empty paragraph "<p></p>" counts as no text, so the attachment
            // branches below decide the preview.
            if (text.trim() != "" && text != "<p></p>") {
                // The HTML body is reduced to plain text; the overload with flags exists from API
                // 24, and older devices use the one without.
                val plain = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT).toString()
                } else {
                    Html.fromHtml(text).toString()
                }
                var result = plain.trim()
                // Each entry of mention_data is applied through shownIn, in list order, to the
                // text built so far.
                message.mention_data?.forEach { result = it.shownIn(result) }
                // No status, or status ADDED, LEFT or REMOVED, shows the text alone; any other
                // status gets the sender name in front, as in "<name>: hello".
                return if (message.status == null || message.status == "ADDED" || message.status == "LEFT" || message.status == "REMOVED") result
                else "${message.name}: $result"
            }
            // Without text, the first attachment present decides, in this order: media, document,
            // first module title, first link. None of them gives an empty string.
            return when {
                message.media != null -> "${message.name}: Photo"
                message.document != null -> "${message.name}: ${message.document?.file_name}"
                !message.modules.isNullOrEmpty() -> "${message.name}: ${message.modules?.get(0)?.title}"
                !message.link.isNullOrEmpty() -> "${message.name}: ${message.link?.get(0)}"
                else -> ""
            }
        }

        /**
         * Today's messages show the time, older ones the date.
         */
        private fun timeText(createdAt: String?): String {
            if (createdAt.isNullOrEmpty()) return ""
            return try {
                // The timestamp is parsed with six fractional digits first, then without them. If
                // both fail, the outer catch returns an empty string.
                val day = try {
                    AppInfo.getLocalTime(createdAt, "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", "dd MMM yyyy")
                } catch (e: Exception) {
                    AppInfo.getLocalTime(createdAt, "yyyy-MM-dd'T'HH:mm:ss'Z'", "dd MMM yyyy")
                }
                // Compared as "dd MMM yyyy" strings: a message from today shows "HH:mm", e.g.
                // "14:05", and any other day shows the day string from the first step.
                val today = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Calendar.getInstance().time)
                if (day == today) {
                    try {
                        AppInfo.getLocalTime(createdAt, "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", "HH:mm")
                    } catch (e: Exception) {
                        AppInfo.getLocalTime(createdAt, "yyyy-MM-dd'T'HH:mm:ss'Z'", "HH:mm")
                    }
                } else day
            } catch (e: Exception) {
                ""
            }
        }

        override fun onClick(v: View) {
            // Same rule as the gallery: a tap with no adapter position is ignored.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            mClickListener.onClickItem(v, lists[adapterPosition], adapterPosition)
        }
    }
}
