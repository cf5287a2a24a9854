package com.solroren.lm.wmsmobile.ui.chat.chatroom

import android.annotation.SuppressLint
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.chat.DataMessage
import com.hendraanggrian.appcompat.widget.SocialTextView
import com.hendraanggrian.appcompat.widget.SocialView

@SuppressLint("SetTextI18n")
class ChatRoomAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Both listeners must be set before a row is clicked or long-pressed. Otherwise reading them
     * throws UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: OnItemClickListener
    lateinit var mLongClickListener: OnItemLongClickListener
    private var lists: MutableList<DataMessage> = mutableListOf()
    private var mLastClickTime: Long = System.currentTimeMillis()
    private val CLICK_TIME_INTERVAL: Long = 300

    companion object {
        const val SELF = 0
        const val OTHER = 1
        const val THREAD = 2

    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    fun setOnLongClickListener(aClickListener: OnItemLongClickListener) {
        mLongClickListener = aClickListener
    }

    fun setList(listOfSigns: List<DataMessage>) {
        // toMutableList makes a new list, so later changes to the caller's list do not reach the
        // adapter.
        this.lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * Appends at the end, at index size - 1, despite the name.
     */
    fun updateFirstList(data: DataMessage) {
        lists.add(data)
        notifyItemInserted(lists.size - 1)
    }

    /**
     * Inserts at index 0, ahead of every existing message.
     */
    fun updateLastList(data: DataMessage) {
        lists.add(0, data)
        notifyItemInserted(0)
    }

    /**
     * Removes the last item. On an empty list the index is -1 and removeAt throws.
     */
    fun deleteFirstList() {
        val index = lists.size - 1
        lists.removeAt(index)
        notifyItemRemoved(index)
    }

    fun updateDeleted(id: String?) {
        // A null id is matched as the empty string. Only the first message with that id changes,
        // and an unknown id changes nothing.
        val message = lists.find { it.id == (id ?: "") }
        if (message != null) {
            // Mutates the stored message in place, so notifyItemChanged is enough to redraw it.
            message.status = "DELETED"
            notifyItemChanged(lists.indexOf(message))
        }
    }

    fun updatePinned(id: String?) {
        val message = lists.find { it.id == (id ?: "") }
        if (message != null) {
            message.pinned = "Y"
            notifyItemChanged(lists.indexOf(message))
        }
    }

    /**
     * Clears every select_mode and isSelected flag before marking one. At most one message is left
     * selected, and only when mode is true. position must be a valid index into lists.
     * notifyDataSetChanged rebinds every row so all checkboxes follow the new mode.
     */
    fun selectionMode(mode: Boolean, position: Int?) {
        lists.forEach { message ->
            message.select_mode = mode
            message.isSelected = false
        }
        if (mode && position != null) {
            lists[position].isSelected = true
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = lists.size

    /**
     * Must return the same type that onBindViewHolder picks from is_self(). A mismatch makes the
     * holder cast in onBindViewHolder throw ClassCastException.
     */
    override fun getItemViewType(position: Int): Int {
        return when (lists[position].is_self()) {
            "self" -> SELF
            "thread" -> THREAD
            else -> OTHER
        }
    }

    // Replaces every URLSpan with a span that hands the clicked URL to onClicked
    fun TextView.handleUrlClicks(onClicked: ((String) -> Unit)? = null) {
        // getSpans returns an array snapshot, so adding and removing spans inside the loop does
        // not disturb the iteration.
        val spannableString = SpannableStringBuilder.valueOf(text)
        (spannableString.getSpans(0, spannableString.length, URLSpan::class.java)).forEach { urlSpan ->
            val span = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onClicked?.invoke(urlSpan.url)
                }
            }
            spannableString.setSpan(
                span,
                spannableString.getSpanStart(urlSpan),
                spannableString.getSpanEnd(urlSpan),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            // Removing the URLSpan leaves only the new span on that range. A tap then reaches
            // onClicked instead of also opening the URL. When onClicked is null, the tap does
            // nothing.
            spannableString.removeSpan(urlSpan)
        }
        text = spannableString
        // Without LinkMovementMethod a TextView does not pass taps to ClickableSpans.
        movementMethod = LinkMovementMethod.getInstance()
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Casts the holder by the same is_self() values as getItemViewType. Any new value added
        // there needs a matching branch here and in onCreateViewHolder.
        when (lists[position].is_self()) {
            "self" -> (holder as ViewHolderSelf).bindItems(lists[position])
            "thread" -> (holder as ViewHolderThread).bindItems(lists[position])
            else -> (holder as ViewHolderOther).bindItems(lists[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return when (viewType) {
            SELF -> {
                val v =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.row_message_self, parent, false)
                ViewHolderSelf(v)
            }

            THREAD -> {
                val v =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.row_chat_pinned, parent, false)
                ViewHolderThread(v)
            }

            OTHER -> {
                val v =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.row_message_other, parent, false)
                ViewHolderOther(v)
            }

            else -> {
                val v =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.row_message_other, parent, false)
                ViewHolderOther(v)
            }
        }
    }

    interface OnItemClickListener {
        fun onClickCheckBox(cb: CheckBox, item: DataMessage, position: Int) {}

        fun onClickDocument(view: View, item: DataMessage, position: Int) {}

        fun onClickItem(view: View, item: DataMessage, position: Int) {}

        fun onClickLink(view: View, item: DataMessage, position: Int) {}

        fun onClickMedia(view: View, item: DataMessage, position: Int) {}

        fun onClickMention(view: SocialView, url: String, position: Int) {}

        fun onClickReply(view: View, item: DataMessage, position: Int) {}

        fun onClickShow(view: View, item: DataMessage, position: Int) {}

        fun onClickSubmission(view: View, item: DataMessage, position: Int) {}

        fun onClickTask(view: View, item: DataMessage, position: Int) {}

        fun onClickThread(view: View, item: DataMessage, position: Int) {}

        fun onClickUrl(view: SocialView, url: String, position: Int) {}
    }

    interface OnItemLongClickListener {
        fun onLongClickItem(cb: CheckBox, item: DataMessage, position: Int)
    }

    inner class ViewHolderSelf(private val theView: View) : RecyclerView.ViewHolder(theView),
        View.OnClickListener, View.OnLongClickListener {
        init {
            itemView.findViewById<ConstraintLayout>(R.id.chat_message_root_self)
                .setOnLongClickListener(this)
            itemView.findViewById<ImageView>(R.id.chat_message_media).setOnLongClickListener(this)
            itemView.findViewById<RelativeLayout>(R.id.chat_message_file)
                .setOnLongClickListener(this)
            itemView.findViewById<RelativeLayout>(R.id.chat_link)
                .setOnLongClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.chat_message_reply_wrapper)
                .setOnLongClickListener(this)
            itemView.findViewById<RelativeLayout>(R.id.chat_message_task)
                .setOnLongClickListener(this)
            itemView.findViewById<RelativeLayout>(R.id.chat_message_sub)
                .setOnLongClickListener(this)
            itemView.findViewById<SocialTextView>(R.id.chat_message_text_self)
                .setOnLongClickListener(this)
            itemView.findViewById<TextView>(R.id.chat_message_text_self_normal)
                .setOnLongClickListener(this)
            itemView.findViewById<TextView>(R.id.chat_message_title_self)
                .setOnLongClickListener(this)

            itemView.findViewById<CheckBox>(R.id.chat_message_select_self)
                .setOnClickListener(this)
            itemView.findViewById<ImageView>(R.id.chat_message_media).setOnClickListener(this)
            itemView.findViewById<RelativeLayout>(R.id.chat_message_file).setOnClickListener(this)
            itemView.findViewById<RelativeLayout>(R.id.chat_link).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.chat_message_reply_wrapper)
                .setOnClickListener(this)
            itemView.findViewById<RelativeLayout>(R.id.chat_message_task).setOnClickListener(this)
            itemView.findViewById<RelativeLayout>(R.id.chat_message_sub).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.message_thread_attribute_wrapper)
                .setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.chat_message_title_self).setOnClickListener(this)
            itemView.findViewById<SocialTextView>(R.id.chat_message_text_self)
                .setOnHyperlinkClickListener { view, text ->
                    mClickListener.onClickUrl(view, text.toString(), adapterPosition)
                }
            itemView.findViewById<SocialTextView>(R.id.chat_message_text_self)
                .setOnMentionClickListener { view, text ->
                    mClickListener.onClickMention(view, text.toString(), adapterPosition)
                }
            // onClickUrl takes a SocialView, so the plain TextView's link taps report the sibling
            // SocialTextView as their view.
            itemView.findViewById<TextView>(R.id.chat_message_text_self_normal)
                .handleUrlClicks { url ->
                    mClickListener.onClickUrl(
                        itemView.findViewById<SocialTextView>(R.id.chat_message_text_self),
                        url,
                        adapterPosition
                    )
                }
        }

        override fun onClick(v: View?) {
            if (v != null) {
                when (v.id) {
                    (R.id.chat_message_media) -> {
                        // selectionMode only changes flags and does not reorder lists, so
                        // adapterPosition still indexes the same message afterwards.
                        selectionMode(false, null)
                        mClickListener.onClickMedia(v, lists[adapterPosition], adapterPosition)
                    }

                    (R.id.chat_message_file) -> {
                        selectionMode(false, null)
                        mClickListener.onClickDocument(v, lists[adapterPosition], adapterPosition)
                    }

                    (R.id.chat_link) -> {
                        selectionMode(false, null)
                        mClickListener.onClickLink(v, lists[adapterPosition], adapterPosition)
                    }

                    (R.id.chat_message_task) -> {
                        selectionMode(false, null)
                        mClickListener.onClickTask(v, lists[adapterPosition], adapterPosition)
                    }

                    (R.id.chat_message_sub) -> {
                        selectionMode(false, null)
                        mClickListener.onClickSubmission(v, lists[adapterPosition], adapterPosition)
                    }

                    (R.id.chat_message_reply_wrapper) -> {
                        selectionMode(false, null)
                        mClickListener.onClickReply(v, lists[adapterPosition], adapterPosition)
                    }

                    (R.id.chat_message_select_self) -> {
                        mClickListener.onClickCheckBox(v as CheckBox, lists[adapterPosition], adapterPosition)
                    }

                    (R.id.message_thread_attribute_wrapper) -> {
                        selectionMode(false, null)
                        mClickListener.onClickThread(v, lists[adapterPosition], adapterPosition)
                    }

                    (R.id.chat_message_text_self_normal) -> {
                        selectionMode(false, null)
                        mClickListener.onClickItem(v, lists[adapterPosition], adapterPosition)
                    }

                    (R.id.chat_message_text_self) -> {
                        selectionMode(false, null)
                        mClickListener.onClickItem(v, lists[adapterPosition], adapterPosition)
                    }

                    (R.id.chat_message_title_self) -> {
                        selectionMode(false, null)
                        mClickListener.onClickShow(v, lists[adapterPosition], adapterPosition)
                    }

                    else -> {
                        selectionMode(false, null)
                        mClickListener.onClickItem(v, lists[adapterPosition], adapterPosition)
                    }
                }
            }
        }

        /**
         * Returning true consumes the long press, so onClick does not fire for the same gesture.
         * Selection mode starts with this row already selected.
         */
        override fun onLongClick(v: View?): Boolean {
            selectionMode(true, adapterPosition)
            mLongClickListener.onLongClickItem(
                itemView.findViewById<CheckBox>(R.id.chat_message_select_self),
                lists[adapterPosition],
                adapterPosition
            )
            return true
        }
    }

}
