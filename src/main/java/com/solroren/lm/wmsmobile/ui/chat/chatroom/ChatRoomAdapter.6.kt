package com.solroren.lm.wmsmobile.ui.chat.chatroom

import android.annotation.SuppressLint
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.recyclerview_chat_item_row_other_user.view.*

@SuppressLint("SetTextI18n")
class ChatRoomAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // The holder registers itself on every child view, so its onClick and onLongClick receive all
    // of them and must tell them apart by the view passed in.
    inner class ViewHolderOther(private val theView: View) : RecyclerView.ViewHolder(theView), View.OnClickListener, View.OnLongClickListener {

        init {
            // LONG CLICK
            itemView.chat_message_root_other.setOnLongClickListener(this)
            // Clickable children take the touch themselves, so each needs its own long-click
            // listener; the root's alone would not fire.
            itemView.chat_message_media_other.setOnLongClickListener(this)
            itemView.chat_message_file_other.setOnLongClickListener(this)
            itemView.chat_link_other.setOnLongClickListener(this)
            itemView.chat_message_reply_wrapper_other.setOnLongClickListener(this)
            itemView.chat_message_task_other.setOnLongClickListener(this)
            itemView.chat_message_sub_other.setOnLongClickListener(this)
            itemView.chat_message_text_other.setOnLongClickListener(this)
            itemView.chat_message_text_other_normal.setOnLongClickListener(this)
            itemView.chat_message_title_other.setOnLongClickListener(this)

            // ON CLICK
            itemView.chat_message_select_other.setOnClickListener(this)
            itemView.chat_message_media_other.setOnClickListener(this)
            itemView.chat_message_file_other.setOnClickListener(this)
            itemView.chat_link_other.setOnClickListener(this)
            itemView.chat_message_reply_wrapper_other.setOnClickListener(this)
            itemView.chat_message_task_other.setOnClickListener(this)
            itemView.chat_message_sub_other.setOnClickListener(this)
            itemView.message_thread_wrapper_other.setOnClickListener(this)
            itemView.chat_message_title_other.setOnClickListener(this)

            // Links and mentions in the message text go to the adapter's click listener
            itemView.chat_message_text_other.setOnHyperlinkClickListener { view, text -> mClickListener.onClickUrl(view, text.toString(), this.adapterPosition) }
            // adapterPosition is read at tap time, so it follows later moves; it is NO_POSITION
            // (-1) while the item is being removed.
            itemView.chat_message_text_other.setOnMentionClickListener { view, text -> mClickListener.onClickMention(view, text.toString(), this.adapterPosition) }
            // The view reported is chat_message_text_other, so listeners get the same view
            // whichever text variant showed the link.
            itemView.chat_message_text_other_normal.handleUrlClicks { url -> mClickListener.onClickUrl(itemView.chat_message_text_other, url, this.adapterPosition) }
        }

    }
}
