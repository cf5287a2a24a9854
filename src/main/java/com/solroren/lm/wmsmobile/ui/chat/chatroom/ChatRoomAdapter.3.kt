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
    private var lists: MutableList<DataMessage> = ArrayList()

    /**
     * Both listeners must be assigned before the first click or long press reaches a holder, or
     * reading them throws UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: OnItemClickListener
    lateinit var mLongClickListener: OnItemLongClickListener

    interface OnItemLongClickListener {
        fun onLongClickItem(cb: CheckBox, item: DataMessage, position: Int)
    }

    inner class ViewHolderSelf(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener, View.OnLongClickListener {

        private val theView = itemView

        init {
            itemView.setOnClickListener(this)
        }

        /**
         * Divides by 1024 and switches to the MB suffix once the quotient reaches 1: 2048.0 gives
         * "2.0MB", 512.0 gives "512.0KB", and null gives "0KB".
         */
        fun calculateSize(size: Double?): String {
            var hasilKomputasi: String
            if (size != null) {
                val inKB = size / 1024
                hasilKomputasi = if (inKB >= 1) {
                    inKB.toString() + "MB"
                } else {
                    size.toString() + "KB"
                }
            } else {
                hasilKomputasi = "0KB"
            }

            return hasilKomputasi
        }

        fun getStatusName(s: Int, ctx: Context): String {

            // Any code not listed below, including 1 and 2, keeps this pending label.
            var rtrns: String = ctx.getString(R.string.pending)
            when (s) {
                0 -> rtrns = ctx.getString(R.string.tab_rejected)
                3 -> rtrns = ctx.getString(R.string.tab_approved)
                4 -> rtrns = ctx.getString(R.string.revision)
                5 -> rtrns = ctx.getString(R.string.verified)
                6 -> rtrns = ctx.getString(R.string.waiting_verification)
                7 -> rtrns = ctx.getString(R.string.pending_approval)
            }

            return rtrns
        }

        override fun onClick(v: View) {
            when (v.id) {
                R.id.chat_message_image_self -> {
                    val mediaListener = mClickListener
                    mediaListener.onClickMedia(itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.chat_message_document_self -> {
                    val docListener = mClickListener
                    docListener.onClickDocument(itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.chat_message_task_content_self -> {
                    val taskListener = mClickListener
                    taskListener.onClickTask(itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.chat_message_thread_self -> {
                    val thrFlw = mClickListener
                    thrFlw.onClickThread(itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.chat_message_link_self -> {
                    val linkFlw = mClickListener
                    linkFlw.onClickLink(itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.chat_message_text_self -> {
                    // Skips the callback when the holder has no current position, so lists is
                    // never indexed with -1.
                    if (adapterPosition == -1) return
                    val click = mClickListener
                    click.onClickMention(
                        theView.findViewById<SocialTextView>(R.id.chat_message_text_self),
                        lists[adapterPosition].name.replace(" ", ""),
                        adapterPosition
                    )
                }
                R.id.submission_self -> {
                    val thrFlw = mClickListener
                    thrFlw.onClickSubmission(itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.reply_self -> {
                    val thrFlw = mClickListener
                    thrFlw.onClickReply(itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.chat_message_select_self -> {
                    // Same -1 guard as the text branch, done before the checkbox is looked up.
                    if(adapterPosition == -1)return
                    val click = mClickListener
                    val cb = itemView.findViewById<CheckBox>(R.id.chat_message_select_self)
                    click.onClickCheckBox(
                        cb,
                        lists[adapterPosition],
                        adapterPosition
                    )

                }
            }
        }

        override fun onLongClick(v: View?): Boolean {

            // Only views whose id is in this list forward the long press; any other id just
            // consumes it.
            when (v?.id) {
                R.id.chat_message_task_content_self, R.id.submission_self,
                R.id.reply_self,
                R.id.chat_message_text_self, R.id.chat_message_link_self,
                R.id.chat_message_image_self, R.id.chat_message_document_self,
                2131362294, 2131362335, 2131362336 -> {
                    // adapterPosition is -1 (RecyclerView.NO_POSITION) while the holder is not
                    // bound to a current item, and indexing lists with it would throw.
                    if(adapterPosition == -1)return true
                    val click = mLongClickListener
                    val cb = theView.findViewById<CheckBox>(R.id.chat_message_select_self)

                    click.onLongClickItem(cb, lists[adapterPosition], adapterPosition)
                }

            }
            // Returning true marks the long press as consumed, so Android does not also deliver a
            // click for it.
            return true
        }
    }
}
