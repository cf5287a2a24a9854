package com.solroren.lm.wmsmobile.ui.chat.chatroom

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.chat.DataMessage
import com.hendraanggrian.appcompat.widget.SocialTextView

@SuppressLint("SetTextI18n")
class ChatRoomAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holder positions index into this list, so it must match what the adapter last reported to
     * RecyclerView.
     */
    private var lists: List<DataMessage> = arrayListOf()

    /**
     * Both listeners must be assigned before the first click or long press reaches a holder,
     * otherwise reading them throws UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: OnItemClickListener
    lateinit var mLongClickListener: OnItemLongClickListener
    interface OnItemLongClickListener {
        fun onLongClickItem(cb: CheckBox, item: DataMessage, position: Int)
    }

    /**
     * An inner class, so clicks read the adapter's current list and listeners rather than values
     * captured at bind time.
     */
    inner class ViewHolderOther(private val theView: View) : RecyclerView.ViewHolder(theView),
        View.OnClickListener,
        View.OnLongClickListener {

        init {
            // Every clickable child shares this holder as its listener, and onClick tells them
            // apart by view id.
            theView.findViewById<CheckBox>(R.id.chat_message_select_other).setOnClickListener(this)
            // Only the item view itself is registered for long presses here, so onLongClick
            // receives that view.
            theView.setOnLongClickListener(this)
            theView.findViewById<SocialTextView>(R.id.chat_message_text_other).setOnClickListener(this)
            theView.findViewById<View>(R.id.chatLayoutMediaOther).setOnClickListener(this)
            theView.findViewById<View>(R.id.chatMessageLayoutReplyOther).setOnClickListener(this)
            theView.findViewById<View>(R.id.chatMessageLayoutDocumentOther).setOnClickListener(this)
            theView.findViewById<View>(R.id.chatSummarySubmissionOther).setOnClickListener(this)
            theView.findViewById<View>(R.id.chatMessageMediaLayoutTaskOther).setOnClickListener(this)
            theView.findViewById<View>(R.id.chatMessageLayoutLinkOther).setOnClickListener(this)
            theView.findViewById<View>(R.id.chatThreadMessageOther).setOnClickListener(this)
        }

        // Turns a size given in KB into a "KB" or "MB" label
        fun calculateSize(size: Double?): String {
            var sizeItem = ""
            if (size != null) {
                // Dividing by 1024 turns KB into MB, so 1536.0 gives "1.5MB", 1024.0 gives "1.0MB"
                // and 512.0 stays "512.0KB". Double formatting always keeps a decimal part, and
                // null is shown as "0KB".
                val calc = size / 1024
                if (calc >= 1) {
                    sizeItem = calc.toString()+"MB"
                }else{
                    sizeItem = size.toString()+"KB"
                }
            }else{
                sizeItem = "0KB"
            }
            return sizeItem
        }

        fun getStatusName(s: Int, ctx: Context): String {
            var theString = ""
            when (s) {
                0 -> theString = ctx.getString(R.string.tab_rejected)
                3 -> theString = ctx.getString(R.string.tab_approved)
                4 -> theString = ctx.getString(R.string.revision)
                5 -> theString = ctx.getString(R.string.verified)
                6 -> theString = ctx.getString(R.string.waiting_verification)
                7 -> theString = ctx.getString(R.string.pending_approval)
                else -> {
                    // Codes 1, 2 and any other value not listed fall through to the generic
                    // pending label.
                    theString = ctx.getString(R.string.pending)
                }
            }
            return theString
        }

        override fun onClick(v: View) {
            when (v.id) {
                R.id.chatMessageLayoutLinkOther -> {
                    mClickListener.onClickLink(this.itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.chatMessageLayoutDocumentOther -> {
                    mClickListener.onClickDocument(this.itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.chatLayoutMediaOther -> {
                    mClickListener.onClickMedia(this.itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.chatMessageLayoutReplyOther -> {
                    mClickListener.onClickReply(this.itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.chatSummarySubmissionOther -> {
                    mClickListener.onClickSubmission(this.itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.chatMessageMediaLayoutTaskOther -> {
                    mClickListener.onClickTask(this.itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.chat_message_select_other -> {
                    // RecyclerView reports -1 (NO_POSITION) while the holder is unbound or
                    // awaiting layout, so the list is read only for a real position.
                    if (adapterPosition.toInt() != -1) {
                        mClickListener.onClickCheckBox(itemView.findViewById<CheckBox>(R.id.chat_message_select_other), lists[adapterPosition], adapterPosition)
                    }
                }
                R.id.chat_message_text_other -> {
                    if (adapterPosition.toInt() != -1) {
                        // Spaces are removed from the sender's name before it is handed on as the
                        // mention text.
                        mClickListener.onClickMention(theView.findViewById<SocialTextView>(R.id.chat_message_text_other), lists[adapterPosition].name.replace(" ", ""), adapterPosition)
                    }
                }
                R.id.chatThreadMessageOther -> {
                    mClickListener.onClickThread(this.itemView, lists[adapterPosition], adapterPosition)
                }
            }
        }

        override fun onLongClick(v: View?): Boolean {
            if(v != null){
                when (v.id) {
                    2131362293, 2131362332, 2131362333 -> {
                        if (adapterPosition.toInt() != -1) {
                            // The select checkbox is passed along so the listener can change its
                            // state from a long press.
                            mLongClickListener.onLongClickItem(theView.findViewById<CheckBox>(R.id.chat_message_select_other), lists[adapterPosition], adapterPosition)
                        }
                    }
                    R.id.chat_message_text_other -> {
                        if (adapterPosition.toInt() != -1) {
                            mLongClickListener.onLongClickItem(theView.findViewById<CheckBox>(R.id.chat_message_select_other), lists[adapterPosition], adapterPosition)
                        }
                    }
                    R.id.chatMessageLayoutLinkOther -> {
                        if (adapterPosition.toInt() != -1) {
                            mLongClickListener.onLongClickItem(theView.findViewById<CheckBox>(R.id.chat_message_select_other), lists[adapterPosition], adapterPosition)
                        }
                    }
                    R.id.chatMessageLayoutDocumentOther -> {
                        if (adapterPosition.toInt() != -1) {
                            mLongClickListener.onLongClickItem(theView.findViewById<CheckBox>(R.id.chat_message_select_other), lists[adapterPosition], adapterPosition)
                        }
                    }
                    R.id.chatLayoutMediaOther -> {
                        if (adapterPosition.toInt() != -1) {
                            mLongClickListener.onLongClickItem(theView.findViewById<CheckBox>(R.id.chat_message_select_other), lists[adapterPosition], adapterPosition)
                        }
                    }
                    R.id.chatMessageLayoutReplyOther -> {
                        if (adapterPosition.toInt() != -1) {
                            mLongClickListener.onLongClickItem(theView.findViewById<CheckBox>(R.id.chat_message_select_other), lists[adapterPosition], adapterPosition)
                        }
                    }
                    R.id.chatSummarySubmissionOther -> {
                        if (adapterPosition.toInt() != -1) {
                            mLongClickListener.onLongClickItem(theView.findViewById<CheckBox>(R.id.chat_message_select_other), lists[adapterPosition], adapterPosition)
                        }
                    }
                    R.id.chatMessageMediaLayoutTaskOther -> {
                        if (adapterPosition.toInt() != -1) {
                            mLongClickListener.onLongClickItem(theView.findViewById<CheckBox>(R.id.chat_message_select_other), lists[adapterPosition], adapterPosition)
                        }
                    }
                }
            }
            // Returning true consumes the long press, so a normal click is not also delivered for
            // the same gesture.
            return true
        }
    }
}
