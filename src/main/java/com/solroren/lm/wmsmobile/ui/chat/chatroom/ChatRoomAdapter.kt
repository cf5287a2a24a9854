/*
 * Renders a chat room in a RecyclerView with three row layouts chosen by each message's is_self
 * value: own messages, other people's messages, and a pinned or thread card. The adapter owns one
 * mutable list of DataMessage objects. The screen either replaces that list with setList or edits
 * it in place through the update and delete methods, and each of these sends the matching change
 * notification. Every bindItems redraws all sections of a recycled row, setting visibility for
 * notices, deleted text, HTML and mention text, attachments, task and submission modules, replies,
 * thread followers, and a day header decided by the next list entry. Taps and long presses go to
 * two listener interfaces, which must be set before rows are bound or touched.
 */
package com.solroren.lm.wmsmobile.ui.chat.chatroom

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.hendraanggrian.appcompat.widget.SocialTextView
import com.hendraanggrian.appcompat.widget.SocialView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_payload.MessageModule
import com.solroren.lm.wmsmobile.data.model_response.chat.DataMessage
import com.solroren.lm.wmsmobile.data.model_response.task.DetailMember
import com.solroren.lm.wmsmobile.ui.adapter.StackMemberAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.row_message_other.view.*

@SuppressLint("SetTextI18n")
class ChatRoomAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Receives every tap, link and mention callback from all three holders. It is lateinit, so it
    // must be set before any row is bound, either directly or through setOnItemClickListener.
    // bindItems already reads it while building MyClickableSpan for HTML messages that contain
    // mentions, and reading it while unset throws UninitializedPropertyAccessException.
    lateinit var mClickListener: OnItemClickListener
    // Receives long presses from the self and other holders only, because the thread holder
    // registers no long-click listener. It must be set before the first long press, or reading the
    // lateinit field throws.
    lateinit var mLongClickListener: OnItemLongClickListener
    // Backing data for every position lookup. getItemViewType, both bind paths and the click
    // handlers all index into it, and the day header also reads the neighbour at position + 1.
    // updateDeleted, updatePinned and selectionMode change the DataMessage objects in place, so
    // any caller holding the same objects sees those changes.
    private var lists: MutableList<DataMessage> = mutableListOf()
    private var mLastClickTime: Long = System.currentTimeMillis()
    private val CLICK_TIME_INTERVAL: Long = 300

    // View type ids returned by getItemViewType and switched on in onCreateViewHolder.
    // RecyclerView keeps a separate pool of recycled holders for each value, so a self row is
    // never handed a holder built for another layout.
    companion object {
        const val SELF = 0
        const val OTHER = 1
        const val THREAD = 2

    }

    // Has the same effect as assigning mClickListener directly, since that field is public.
    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    fun setOnLongClickListener(aClickListener: OnItemLongClickListener) {
        mLongClickListener = aClickListener
    }

    // toMutableList copies the caller's list, so later additions or removals on the caller's side
    // do not reach the adapter. The DataMessage objects themselves are still shared. A full
    // notifyDataSetChanged is used because each row's day header depends on its neighbour, so any
    // row may change.
    fun setList(listOfSigns: List<DataMessage>) {
        this.lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    // Appends at the end of the list. The extra notifyItemChanged rebinds the row that was last
    // until now. At bind time a last row always shows its day header, but after this insert that
    // row must instead compare its date with the new row. For example, with 3 messages the new one
    // lands at index 3 and index 2 is rebound; with a previously empty list only the insert is
    // sent.
    fun updateFirstList(data: DataMessage) {
        lists.add(data)
        notifyItemInserted(lists.size - 1)
        if (lists.size > 1) notifyItemChanged(lists.size - 2)
    }

    // Inserts at index 0, which shifts every other row down by one. Only the insert is announced:
    // each row's header depends on the row after it, and every old row still has the same row
    // after it, so only the new row needs binding.
    fun updateLastList(data: DataMessage) {
        lists.add(0, data)
        notifyItemInserted(0)
    }

    // Removes the last entry. The list must not be empty: with size 0 the index is -1 and removeAt
    // throws IndexOutOfBoundsException.
    fun deleteFirstList() {
        val index = lists.size - 1
        lists.removeAt(index)
        notifyItemRemoved(index)
    }

    // Marks the first message with a matching id as deleted and rebinds just that row, which then
    // draws the deleted placeholder. A null id is compared as an empty string, and when nothing
    // matches the call does nothing. The status is written onto the shared DataMessage object held
    // in the list.
    fun updateDeleted(id: String?) {
        val message = lists.find { it.id == (id ?: "") }
        if (message != null) {
            message.status = "DELETED"
            notifyItemChanged(lists.indexOf(message))
        }
    }

    // Uses the same lookup as updateDeleted but sets pinned to "Y". The rebind then shows the
    // pinned badge in the self and other layouts, or the pin icon in the thread card.
    fun updatePinned(id: String?) {
        val message = lists.find { it.id == (id ?: "") }
        if (message != null) {
            message.pinned = "Y"
            notifyItemChanged(lists.indexOf(message))
        }
    }

    /**
     * Clears every select_mode and selected flag before marking one. At most one message is left
     * selected, and only when mode is true. position must be a valid index into lists.
     * notifyDataSetChanged rebinds every row so all checkboxes follow the new mode.
     */
    fun selectionMode(mode: Boolean, position: Int?) {
        // These flags live on the DataMessage objects rather than on the holders, so they survive
        // recycling. Each bindItems reads select_mode and selected to decide whether its checkbox
        // is shown and whether it is ticked.
        lists.forEach { message ->
            message.select_mode = mode
            message.selected = false
        }
        if (mode && position != null) {
            lists[position].selected = true
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = lists.size

    /**
     * Must return the same type that onBindViewHolder picks from is_self. A mismatch makes the
     * holder cast in onBindViewHolder throw ClassCastException.
     */
    override fun getItemViewType(position: Int): Int {
        // A null is_self, or any string other than "self" and "thread", falls into else and is
        // drawn with the other-person layout.
        return when (lists[position].is_self) {
            "self" -> SELF
            "thread" -> THREAD
            else -> OTHER
        }
    }

    // Replaces every URLSpan with a span that hands the clicked URL to onClicked
    fun TextView.handleUrlClicks(onClicked: ((String) -> Unit)? = null) {
        // valueOf reuses the text if it already is a SpannableStringBuilder. Otherwise it makes an
        // editable copy that keeps the existing spans, so the links handled here are exactly the
        // ones the current text carries.
        val spannableString = SpannableStringBuilder.valueOf(text)
        (spannableString.getSpans(0, spannableString.length, URLSpan::class.java)).forEach { urlSpan ->
            val span = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onClicked?.invoke(urlSpan.url)
                }
            }
            // The new span gets exactly the start and end of the URLSpan it replaces, so the
            // clickable area stays the same.
            spannableString.setSpan(
                span,
                spannableString.getSpanStart(urlSpan),
                spannableString.getSpanEnd(urlSpan),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            // Removing the original leaves one clickable span per link, so the URLSpan's own click
            // handling no longer runs next to the callback.
            spannableString.removeSpan(urlSpan)
        }
        // Writing the builder back is needed because it may be a copy; without this step the new
        // spans would never reach the view.
        text = spannableString
        // LinkMovementMethod is what delivers taps to ClickableSpans inside a TextView. It is set
        // even when no URLSpan was found, so mention spans added before this call also become
        // tappable.
        movementMethod = LinkMovementMethod.getInstance()
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Casts the holder by the same is_self values as getItemViewType. Any new value added
        // there needs a matching branch here and in onCreateViewHolder.
        when (lists[position].is_self) {
            "self" -> (holder as ViewHolderSelf).bindItems(lists[position])
            "thread" -> (holder as ViewHolderThread).bindItems(lists[position])
            else -> (holder as ViewHolderOther).bindItems(lists[position])
        }
    }

    // Inflates with attachToRoot false because RecyclerView attaches the row itself. Each holder's
    // init runs here once and wires its listeners, and later binds of that holder only change its
    // contents.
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
                // Any view type outside the three constants also gets the other-person layout,
                // which matches the fallback in getItemViewType.
                val v =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.row_message_other, parent, false)
                ViewHolderOther(v)
            }
        }
    }

    // Every method has an empty default body, so an implementer overrides only the events it
    // handles and other taps are silently dropped. Positions are usually the holder's
    // adapterPosition read at tap time. The exception is a mention inside HTML text, where
    // MyClickableSpan passes the position captured when the row was bound.
    interface OnItemClickListener {
        /**
         * Receives the tapped checkbox. Its checked state has already flipped by the time this
         * runs, because a CheckBox toggles itself before calling its click listener.
         */
        fun onClickCheckBox(cb: CheckBox, item: DataMessage, position: Int) {}

        fun onClickDocument(view: View, item: DataMessage, position: Int) {}

        fun onClickItem(view: View, item: DataMessage, position: Int) {}

        fun onClickLink(view: View, item: DataMessage, position: Int) {}

        fun onClickMedia(view: View, item: DataMessage, position: Int) {}

        /**
         * The string depends on the caller. SocialTextView passes the mention text it detected,
         * and MyClickableSpan passes the mentioned name with its spaces removed.
         */
        fun onClickMention(view: SocialView, url: String, position: Int) {}

        fun onClickReply(view: View, item: DataMessage, position: Int) {}

        fun onClickShow(view: View, item: DataMessage, position: Int) {}

        fun onClickSubmission(view: View, item: DataMessage, position: Int) {}

        fun onClickTask(view: View, item: DataMessage, position: Int) {}

        fun onClickThread(view: View, item: DataMessage, position: Int) {}

        /**
         * The view passed is always the row's SocialTextView, even when the link was tapped in the
         * plain HTML TextView. In that case the string is the URL carried by the URLSpan.
         */
        fun onClickUrl(view: SocialView, url: String, position: Int) {}
    }

    // Unlike OnItemClickListener, this interface has no default body, so every implementer must
    // provide it. It receives the row's selection checkbox, the message and its position.
    interface OnItemLongClickListener {
        fun onLongClickItem(cb: CheckBox, item: DataMessage, position: Int)
    }

    // Binds messages whose is_self is "self". The init block registers listeners once per holder.
    // bindItems runs on every rebind and sets each section to VISIBLE or GONE explicitly, because
    // a recycled holder still shows whatever the previous message left in it.
    inner class ViewHolderSelf(private val theView: View) : RecyclerView.ViewHolder(theView),
        View.OnClickListener, View.OnLongClickListener {
        init {
            // A long press on any content part, including the bubble root, reaches onLongClick and
            // starts selection mode. The root gets no click listener, so a plain tap on empty
            // bubble space does nothing.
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
            // Both text views are long-pressable, so pressing on the message text also starts
            // selection. Their link and mention taps are handled by the separate listeners set
            // further down.
            itemView.findViewById<SocialTextView>(R.id.chat_message_text_self)
                .setOnLongClickListener(this)
            itemView.findViewById<TextView>(R.id.chat_message_text_self_normal)
                .setOnLongClickListener(this)
            itemView.findViewById<TextView>(R.id.chat_message_title_self)
                .setOnLongClickListener(this)

            // The checkbox is the only tap target whose branch in onClick keeps selection mode on;
            // the other branches leave it first.
            itemView.findViewById<CheckBox>(R.id.chat_message_select_self)
                .setOnClickListener(this)
            itemView.findViewById<ImageView>(R.id.chat_message_media).setOnClickListener(this)
            itemView.findViewById<RelativeLayout>(R.id.chat_message_file).setOnClickListener(this)
            itemView.findViewById<RelativeLayout>(R.id.chat_link).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.chat_message_reply_wrapper)
                .setOnClickListener(this)
            itemView.findViewById<RelativeLayout>(R.id.chat_message_task).setOnClickListener(this)
            itemView.findViewById<RelativeLayout>(R.id.chat_message_sub).setOnClickListener(this)
            // The thread summary strip responds to taps but not to long presses.
            itemView.findViewById<LinearLayout>(R.id.message_thread_attribute_wrapper)
                .setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.chat_message_title_self).setOnClickListener(this)
            // adapterPosition is read when the link is tapped, not when this listener is set, so
            // it stays correct after the holder is rebound to another position. It is passed on
            // without a check, so it can be NO_POSITION (-1) while a layout is pending, unlike in
            // onClick, which returns early.
            itemView.findViewById<SocialTextView>(R.id.chat_message_text_self)
                .setOnHyperlinkClickListener { view, text ->
                    mClickListener.onClickUrl(view, text.toString(), adapterPosition)
                }
            itemView.findViewById<SocialTextView>(R.id.chat_message_text_self)
                .setOnMentionClickListener { view, text ->
                    mClickListener.onClickMention(view, text.toString(), adapterPosition)
                }
            // Runs at construction on the layout's initial text. Setting new text later drops
            // these spans, so bindItems calls handleUrlClicks again after it sets the HTML
            // message.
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
            // Read once so that every branch uses the same value. NO_POSITION (-1) means the row
            // is being removed or the data changed before layout, and indexing lists with it would
            // throw.
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) return
            if (v != null) {
                when (v.id) {
                    (R.id.chat_message_media) -> {
                        // Leaving selection mode first clears every message's selection flags and
                        // rebinds all rows. The listener then runs with this message's select_mode
                        // already false, so a content tap during selection cancels the whole
                        // selection instead of toggling this row.
                        selectionMode(false, null)
                        mClickListener.onClickMedia(v, lists[position], position)
                    }

                    (R.id.chat_message_file) -> {
                        selectionMode(false, null)
                        mClickListener.onClickDocument(v, lists[position], position)
                    }

                    (R.id.chat_link) -> {
                        selectionMode(false, null)
                        mClickListener.onClickLink(v, lists[position], position)
                    }

                    (R.id.chat_message_task) -> {
                        selectionMode(false, null)
                        mClickListener.onClickTask(v, lists[position], position)
                    }

                    (R.id.chat_message_sub) -> {
                        selectionMode(false, null)
                        mClickListener.onClickSubmission(v, lists[position], position)
                    }

                    (R.id.chat_message_reply_wrapper) -> {
                        selectionMode(false, null)
                        mClickListener.onClickReply(v, lists[position], position)
                    }

                    (R.id.chat_message_select_self) -> {
                        // No selectionMode call here, so the selection flags stay as they are; any
                        // change to selected is left to the listener.
                        mClickListener.onClickCheckBox(v as CheckBox, lists[position], position)
                    }

                    (R.id.message_thread_attribute_wrapper) -> {
                        selectionMode(false, null)
                        mClickListener.onClickThread(v, lists[position], position)
                    }

                    (R.id.chat_message_text_self_normal) -> {
                        selectionMode(false, null)
                        mClickListener.onClickItem(v, lists[position], position)
                    }

                    (R.id.chat_message_text_self) -> {
                        selectionMode(false, null)
                        mClickListener.onClickItem(v, lists[position], position)
                    }

                    (R.id.chat_message_title_self) -> {
                        selectionMode(false, null)
                        mClickListener.onClickShow(v, lists[position], position)
                    }

                    else -> {
                        selectionMode(false, null)
                        mClickListener.onClickItem(v, lists[position], position)
                    }
                }
            }
        }

        /**
         * Returns true, also for NO_POSITION, which consumes the press so no click follows it.
         * selectionMode(true, position) runs first, so every row is rebound in selection mode with
         * only this message selected before the listener sees it.
         */
        override fun onLongClick(v: View?): Boolean {
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) return true
            selectionMode(true, position)
            mLongClickListener.onLongClickItem(
                itemView.findViewById<CheckBox>(R.id.chat_message_select_self),
                lists[position],
                position
            )
            return true
        }

        /**
         * Treats size as kilobytes. Dividing by 1024 gives megabytes; a result of at least 1 is
         * shown in MB, otherwise the original value is shown in KB. For example, 2048.0 gives
         * "2.0MB", exactly 1024.0 gives "1.0MB", 512.0 gives "512.0KB" and null gives "0KB".
         * Values print through Double.toString without rounding, so 1500.0 gives "1.46484375MB".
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

        /**
         * Maps a submission status code to a localized label. Codes 0, 3, 4, 5, 6 and 7 each have
         * their own string. Every other value, including 1, 2 and negatives, keeps the pending
         * string set as the initial value, since the when has no else.
         */
        fun getStatusName(s: Int, ctx: Context): String {

            var statusName: String = ctx.getString(R.string.pending)
            when (s) {
                0 -> statusName = ctx.getString(R.string.tab_rejected)
                3 -> statusName = ctx.getString(R.string.tab_approved)
                4 -> statusName = ctx.getString(R.string.revision)
                5 -> statusName = ctx.getString(R.string.verified)
                6 -> statusName = ctx.getString(R.string.waiting_verification)
                7 -> statusName = ctx.getString(R.string.pending_approval)
            }

            return statusName
        }

        /**
         * Draws one message into this recycled row in a fixed order: notice or content, text,
         * pinned badge, thread strip, time, checkbox, day header, file, media, link, module card
         * and reply. Notice rows (ADDED, LEFT, REMOVED) stop after the first step and reuse the
         * day-header strip for their text. Every section is set both ways because the holder may
         * still show an earlier message.
         */
        @SuppressLint("SetTextI18n", "SimpleDateFormat", "UseCompatLoadingForDrawables")
        fun bindItems(item: DataMessage) {

            // Notice rows hide the bubble and the checkbox and put the notice text into the
            // day-header strip, so they have no separate day header.
            if(item.status == "ADDED"){
                itemView.findViewById<LinearLayout>(R.id.chat_message_content_self_wrapper).visibility = View.GONE

                itemView.findViewById<CheckBox>(R.id.chat_message_select_self).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_self).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.chat_message_time_self).text = item.message
            }else if(item.status == "LEFT"){
                itemView.findViewById<LinearLayout>(R.id.chat_message_content_self_wrapper).visibility = View.GONE

                itemView.findViewById<CheckBox>(R.id.chat_message_select_self).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_self).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.chat_message_time_self).text = item.message
            }else if(item.status == "REMOVED"){
                itemView.findViewById<LinearLayout>(R.id.chat_message_content_self_wrapper).visibility = View.GONE

                itemView.findViewById<CheckBox>(R.id.chat_message_select_self).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_self).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.chat_message_time_self).text = item.message
            }else{
                // Regular and deleted messages show the bubble, and the header strip is hidden
                // here. The day-header logic further down may show it again.
                itemView.findViewById<LinearLayout>(R.id.chat_message_content_self_wrapper).visibility = View.VISIBLE
                itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_self).visibility = View.GONE

                // Deleted messages show a fixed grey placeholder with a stop icon in the
                // SocialTextView, and hide the HTML text view, the pinned badge and the attribute
                // row. The thread strip is still drawn, so a deleted message keeps its comment
                // count and followers.
                if(item.status == "DELETED"){
                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_self).visibility = View.VISIBLE
                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_self).text = "This message was deleted"
                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_self)
                        .setTextColor(itemView.context.resources.getColor(R.color.grey3))
                    itemView.findViewById<TextView>(R.id.chat_message_date_self)
                        .setTextColor(itemView.context.resources.getColor(R.color.grey3))
                    // This start drawable stays on a recycled view, so the non-deleted branch
                    // clears it again by passing zeros.
                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_self)
                            .setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_stop,0,0,0)


                    itemView.findViewById<TextView>(R.id.chat_message_text_self_normal).visibility = View.GONE
                    // The pinned badge and attribute row stay hidden for deleted messages even
                    // when pinned is "Y".
                    itemView.findViewById<LinearLayout>(R.id.chat_message_pinned_self).visibility = View.GONE
                    itemView.findViewById<LinearLayout>(R.id.chat_message_attribute).visibility = View.GONE
                    // Shows the comment count from thread_count. The follower avatars appear only
                    // when thread_followers_data is non-null and has entries.
                    if(item.thread == "Y"){
                        itemView.findViewById<LinearLayout>(R.id.message_thread_attribute_wrapper).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.message_thread_total_comment).text = item.thread_count.toString()

                        // Both the null check and the empty check end in hiding the avatar list
                        // and its separator, while the count stays visible.
                        if(item.thread_followers_data != null){
                            if(!item.thread_followers_data.isEmpty()){
                                itemView.findViewById<RecyclerView>(R.id.message_thread_members).visibility = View.VISIBLE
                                itemView.findViewById<View>(R.id.message_thread_members_separator).visibility = View.VISIBLE
                                // Keeps the first follower for each account_id and drops later
                                // repeats, found by a linear search of the entries already kept.
                                // For example, followers with account ids 7, 9, 7 give two
                                // entries, 7 then 9, using the first 7's image and name. The
                                // positional arguments match the nine the other holder passes by
                                // name: account_id also fills id, image and name fill u_image and
                                // u_name, and the rest are zeros or empty strings.
                                val filterDetailMember = ArrayList<DetailMember>()
                                item.thread_followers_data.forEach {
                                    if(filterDetailMember?.find { x-> x.account_id == it.account_id } == null){
                                        filterDetailMember?.add(
                                            DetailMember(
                                                it.account_id,
                                                0,
                                                "",
                                                it.account_id,
                                                0,
                                                0,
                                                "",
                                                it.image,
                                                it.name
                                            )
                                        )
                                    }
                                }
                                // A new adapter and layout manager are created on every bind and
                                // replace the previous ones on this recycled inner list.
                                val memberAdapter = StackMemberAdapter(filterDetailMember, filterDetailMember.size, 5)

                                val linearLayoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
                                // Both layout flags are set on each fresh manager; reverseLayout
                                // reverses the order in which the avatars are laid out along the
                                // row.
                                linearLayoutManager.reverseLayout = true
                                linearLayoutManager.stackFromEnd = true
                                itemView.findViewById<RecyclerView>(R.id.message_thread_members).layoutManager = linearLayoutManager
                                itemView.findViewById<RecyclerView>(R.id.message_thread_members).adapter = memberAdapter
                            }else{
                                // An empty follower list hides the avatars and their separator but
                                // leaves the comment count in place.
                                itemView.findViewById<RecyclerView>(R.id.message_thread_members).visibility = View.GONE
                                itemView.findViewById<View>(R.id.message_thread_members_separator).visibility = View.GONE
                            }
                        }else{
                            itemView.findViewById<RecyclerView>(R.id.message_thread_members).visibility = View.GONE
                            itemView.findViewById<View>(R.id.message_thread_members_separator).visibility = View.GONE
                        }
                    }else{
                        // Only the wrapper is hidden. The inner list keeps its previous state,
                        // which stays out of sight together with its parent.
                        itemView.findViewById<LinearLayout>(R.id.message_thread_attribute_wrapper).visibility = View.GONE
                    }
                }else{

                    // Undoes what the deleted branch may have hidden on this recycled holder
                    // before the code decides which text view to use.
                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_self).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.chat_message_text_self_normal).visibility = View.VISIBLE
                    itemView.findViewById<LinearLayout>(R.id.chat_message_attribute).visibility = View.VISIBLE

                    // A null message, an empty string or the empty HTML paragraph "<p></p>" hides
                    // both text views, leaving only attachments or modules in the bubble.
                    if(item.message != null && item.message != "<p></p>" && item.message != ""){
                        itemView.findViewById<SocialTextView>(R.id.chat_message_text_self).visibility = View.VISIBLE
                        // Whitespace-only text passes the previous check but is caught here; for
                        // example, "   " hides both text views.
                        if(item.message.trim() != ""){
                            // Any closing tag, found by searching for "</", sends the text to the
                            // plain TextView with hand-built mention spans. Text without one goes
                            // to the SocialTextView, whose mention and hyperlink listeners are set
                            // in init. For example, "<p>hi</p>" takes the first path and "hi
                            // there" takes the second.
                            if(item.message.indexOf("</") >= 0){
                                itemView.findViewById<SocialTextView>(R.id.chat_message_text_self).visibility = View.GONE
                                itemView.findViewById<TextView>(R.id.chat_message_text_self_normal).visibility = View.VISIBLE

                                var message = "${item.message}"
                                if(item.mention_data != null && item.mention_data.isNotEmpty()){
                                    item.mention_data.forEach {
                                        // Each mention's "@" + account_id (not followed by more
                                        // digits) is replaced by "@" + the name with spaces removed. For example, a name
                                        // "Ann Lee" becomes "AnnLee", which is the form searched
                                        // for as "@AnnLee" when spans are added.
                                        message = it.shownIn(message)
                                    }
                                }

                                // Newlines become <br> first, because HTML parsing treats a raw
                                // newline as ordinary whitespace. From API 24 (N) the compact mode
                                // is used; older releases only have the one-argument form. trim()
                                // drops outer whitespace, such as newlines left by block tags, and
                                // returns a subsequence that keeps the parsed spans.
                                val textMention = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Html.fromHtml(message.replace("\n", "<br>"), Html.FROM_HTML_MODE_COMPACT).trim()
                                } else {
                                    Html.fromHtml(message.replace("\n", "<br>")).trim()
                                }

                                // SpannableString copies the parsed text together with its spans,
                                // such as the URLSpans for links, into a form that accepts
                                // setSpan.
                                val text = SpannableString(textMention)
                                if(item.mention_data != null && item.mention_data.isNotEmpty()){
                                    item.mention_data.forEach {
                                        // Only the first occurrence of each "@" plus spaceless
                                        // name is found, and the span covers the "@" plus the
                                        // name, hence length + 1. For example, a name "Red Team"
                                        // is searched as "@RedTeam"; if found at index 6,
                                        // characters 6 up to 14 are coloured and linked. A name
                                        // that does not appear after parsing gets no span.
                                        val tempNameTrim = "${it.name.replace(" ","")}"
                                        val tempAt = "@${tempNameTrim}"
                                        val index = text.indexOf("${tempAt}")
                                        if(index != -1) {
                                            text.setSpan(ForegroundColorSpan(itemView.resources.getColor(R.color.mainSolroren)), index, index + tempNameTrim.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                            // The span captures mClickListener and adapterPosition
                                            // as they are during this bind, so a tap reports the
                                            // position the row had when it was drawn and the
                                            // spaceless name rather than the raw mention text.
                                            text.setSpan(MyClickableSpan(mClickListener, itemView.findViewById(R.id.chat_message_text_self), tempNameTrim, adapterPosition), index, index + tempNameTrim.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                        }
                                    }
                                }
                                // The text is set before handleUrlClicks because that helper reads
                                // the view's current text; calling it first would convert the
                                // links of the old text.
                                itemView.findViewById<TextView>(R.id.chat_message_text_self_normal).text = text
                                itemView.findViewById<TextView>(R.id.chat_message_text_self_normal)
                                    .handleUrlClicks { url ->
                                        mClickListener.onClickUrl(
                                            itemView.findViewById<SocialTextView>(R.id.chat_message_text_self),
                                            url,
                                            adapterPosition
                                        )
                                    }
                            }else{
                                // Plain text goes to the SocialTextView, and finding and handling
                                // mentions and links there is left to that view and the listeners
                                // from init.
                                itemView.findViewById<TextView>(R.id.chat_message_text_self_normal).visibility = View.GONE
                                itemView.findViewById<SocialTextView>(R.id.chat_message_text_self).visibility = View.VISIBLE

                                // Plain text still gets the mention rewrite, so the SocialTextView
                                // shows the same spaceless names as the HTML path.
                                var message = "${item.message}"
                                if(item.mention_data != null && item.mention_data.isNotEmpty()){
                                    item.mention_data.forEach {
                                        message = it.shownIn(message)
                                    }
                                }

                                // This text has no closing tag but still passes through fromHtml,
                                // so entities such as &amp; and the <br> added for newlines are
                                // still rendered.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_self).text = Html.fromHtml(message.replace("\n", "<br>"), Html.FROM_HTML_MODE_COMPACT).trim()
                                } else {
                                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_self).text = Html.fromHtml(message.replace("\n", "<br>")).trim()
                                }
                            }
                        }else{
                            itemView.findViewById<TextView>(R.id.chat_message_text_self_normal).visibility = View.GONE
                            itemView.findViewById<SocialTextView>(R.id.chat_message_text_self).visibility = View.GONE
                        }
                    }else{
                        itemView.findViewById<TextView>(R.id.chat_message_text_self_normal).visibility = View.GONE
                        itemView.findViewById<SocialTextView>(R.id.chat_message_text_self).visibility = View.GONE
                    }
                    // Undoes the grey colour and stop icon that a deleted message may have left on
                    // this recycled holder.
                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_self)
                            .setTextColor(itemView.context.resources.getColor(R.color.black))
                    itemView.findViewById<TextView>(R.id.chat_message_date_self)
                            .setTextColor(itemView.context.resources.getColor(R.color.black))
                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_self)
                            .setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,0,0)
                    // Only the exact value "Y" shows the pinned badge; anything else, including
                    // null, hides it.
                    if(item.pinned == "Y"){
                        itemView.findViewById<LinearLayout>(R.id.chat_message_pinned_self).visibility = View.VISIBLE
                    }else{
                        itemView.findViewById<LinearLayout>(R.id.chat_message_pinned_self).visibility = View.GONE
                    }

                    // Same thread block as in the deleted branch: count, deduplicated followers,
                    // and a fresh adapter and layout manager on each bind.
                    if(item.thread == "Y"){
                        itemView.findViewById<LinearLayout>(R.id.message_thread_attribute_wrapper).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.message_thread_total_comment).text = item.thread_count.toString()

                        if(item.thread_followers_data != null){
                            if(!item.thread_followers_data.isEmpty()){
                                itemView.findViewById<RecyclerView>(R.id.message_thread_members).visibility = View.VISIBLE
                                itemView.findViewById<View>(R.id.message_thread_members_separator).visibility = View.VISIBLE
                                val filterDetailMember = ArrayList<DetailMember>()
                                item.thread_followers_data.forEach {
                                    if(filterDetailMember?.find { x-> x.account_id == it.account_id } == null){
                                        filterDetailMember?.add(
                                                DetailMember(
                                                        it.account_id,
                                                        0,
                                                        "",
                                                        it.account_id,
                                                        0,
                                                        0,
                                                        "",
                                                        it.image,
                                                        it.name
                                                )
                                        )
                                    }
                                }
                                val memberAdapter = StackMemberAdapter(filterDetailMember, filterDetailMember.size, 5)

                                val linearLayoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
                                linearLayoutManager.reverseLayout = true
                                linearLayoutManager.stackFromEnd = true
                                itemView.findViewById<RecyclerView>(R.id.message_thread_members).layoutManager = linearLayoutManager
                                itemView.findViewById<RecyclerView>(R.id.message_thread_members).adapter = memberAdapter
                            }else{
                                itemView.findViewById<RecyclerView>(R.id.message_thread_members).visibility = View.GONE
                                itemView.findViewById<View>(R.id.message_thread_members_separator).visibility = View.GONE
                            }
                        }else{
                            itemView.findViewById<RecyclerView>(R.id.message_thread_members).visibility = View.GONE
                            itemView.findViewById<View>(R.id.message_thread_members_separator).visibility = View.GONE
                        }
                    }else{
                        itemView.findViewById<LinearLayout>(R.id.message_thread_attribute_wrapper).visibility = View.GONE
                    }
                }

                //date


                if(item.created_at != null){
                    // The short time next to the bubble is shown only when created_at is present
                    // and not empty.
                    if(item.created_at.isNotEmpty()){
                        itemView.findViewById<TextView>(R.id.chat_message_date_self).visibility = View.VISIBLE
                        // The time source depends on status: rows with a status go through
                        // AppInfo.getLocalTime, and rows without one go through DateUtils.parse.
                        // Each first tries the pattern with six fractional-second digits and, if
                        // that throws, the pattern without fractions. A failure of the second
                        // attempt is not caught here and propagates out of bindItems.
                        if(item.status != null){
                            val time = try {
                                AppInfo.getLocalTime(item.created_at, "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", "HH:mm")
                            }catch (e: Exception){
                                AppInfo.getLocalTime(item.created_at, "yyyy-MM-dd'T'HH:mm:ss'Z'", "HH:mm")
                            }
                            itemView.findViewById<TextView>(R.id.chat_message_date_self).text = time
                        }else{
                            val time = try {
                                DateUtils.parse(item.created_at, "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", "HH:mm")
                            }catch (e :Exception){
                                DateUtils.parse(item.created_at, "yyyy-MM-dd'T'HH:mm:ss'Z'", "HH:mm")
                            }
                            itemView.findViewById<TextView>(R.id.chat_message_date_self).text = time
                        }
                    }else{
                        itemView.findViewById<TextView>(R.id.chat_message_date_self).visibility = View.GONE
                    }
                }
                // Deleted rows never show the checkbox, even while the list is in selection mode.
                // They are also unchecked so a recycled box does not keep an earlier tick.
                if(item.select_mode == true){
                    if(item.status != "DELETED"){
                        // selected is asserted non-null with !!. selectionMode writes selected on
                        // every message together with select_mode, so rows put into selection mode
                        // through it always have a value here.
                        itemView.findViewById<CheckBox>(R.id.chat_message_select_self).isChecked = item.selected!!
                        itemView.findViewById<CheckBox>(R.id.chat_message_select_self).visibility = View.VISIBLE
                    }else{
                        itemView.findViewById<CheckBox>(R.id.chat_message_select_self).isChecked = false
                        itemView.findViewById<CheckBox>(R.id.chat_message_select_self).visibility = View.GONE
                    }
                }else{
                    itemView.findViewById<CheckBox>(R.id.chat_message_select_self).isChecked = false
                    itemView.findViewById<CheckBox>(R.id.chat_message_select_self).visibility = View.GONE
                }
                // Day header. It is shown on a row whose next list entry falls on another day, and
                // the last row always gets one. Today and yesterday are formatted with the same
                // pattern in the default locale and compared as strings with the message's date; a
                // match shows "Today" or "Yesterday" instead of the date.
                if(item.created_at != null){
                    if(item.created_at.isNotEmpty()){
                        try {
                            val cal: Calendar = Calendar.getInstance()
                            val dateFormat = "dd MMMM yyyy"
                            val today = SimpleDateFormat(dateFormat).format(cal.time)
                            // Calendar.add rolls back into the previous month or year when needed,
                            // so yesterday is correct on the first day of a month.
                            cal.add(Calendar.DAY_OF_MONTH, -1)
                            val yesterday = SimpleDateFormat(dateFormat).format(cal.time)

                            // The message's own date uses the same status-based choice of
                            // formatter as the time above. The next entry's date, further down,
                            // always goes through AppInfo.getLocalTime.
                            val date = if (item.status == null) {
                                try {
                                    DateUtils.parse(item.created_at, "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", "dd MMMM yyyy")
                                } catch (e: Exception) {
                                    DateUtils.parse(item.created_at, "yyyy-MM-dd'T'HH:mm:ss'Z'", "dd MMMM yyyy")
                                }
                            }else{
                                try {
                                    AppInfo.getLocalTime(item.created_at, "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", "dd MMMM yyyy")
                                } catch (e: Exception) {
                                    AppInfo.getLocalTime(item.created_at, "yyyy-MM-dd'T'HH:mm:ss'Z'", "dd MMMM yyyy")
                                }
                            }
                            // Worked example: rows 0 and 1 are from today and row 2 from
                            // yesterday. Row 0 matches row 1 and shows nothing; row 1 differs from
                            // row 2 and shows "Today"; row 2 is last and shows "Yesterday". A last
                            // row from an older day shows its formatted date whatever its status.
                            if(adapterPosition == lists.size - 1){
                                itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_self).visibility = View.VISIBLE
                                itemView.findViewById<TextView>(R.id.chat_message_time_self).text = if (today == date) { // Today | Yesterday
                                    "Today"
                                } else if (yesterday == date) {
                                    "Yesterday"
                                } else {
                                    date
                                }
                            }else{
                                // A next entry without created_at hides this header, since there
                                // is nothing to compare against.
                                if(lists[adapterPosition + 1]?.created_at == null){
                                    itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_self).visibility = View.GONE
                                }else{
                                    // The next entry's date always goes through
                                    // AppInfo.getLocalTime with the same two patterns, whatever
                                    // that entry's own status is.
                                    val nextItem = try {
                                        AppInfo.getLocalTime(lists[adapterPosition + 1]?.created_at ?: "", "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", "dd MMMM yyyy")
                                    }catch (e: Exception){
                                        AppInfo.getLocalTime(lists[adapterPosition + 1]?.created_at ?: "", "yyyy-MM-dd'T'HH:mm:ss'Z'", "dd MMMM yyyy")
                                    }
                                    // An older date that differs from the next entry is written
                                    // out only for rows with a status; a row without a status
                                    // shows no header in that case.
                                    if(date != nextItem){
                                        if (today == date) { // Today
                                            itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_self).visibility = View.VISIBLE
                                            itemView.findViewById<TextView>(R.id.chat_message_time_self).text = "Today"
                                        } else if (yesterday == date) { // Yesterday
                                            itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_self).visibility = View.VISIBLE
                                            itemView.findViewById<TextView>(R.id.chat_message_time_self).text = "Yesterday"
                                        } else {
                                            if (item.status != null) {
                                                itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_self).visibility = View.VISIBLE
                                                itemView.findViewById<TextView>(R.id.chat_message_time_self).text = date
                                            } else {
                                                itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_self).visibility = View.GONE
                                            }
                                        }
                                    }else{
                                        // Same day as the next entry: this row shows no header,
                                        // and the header for that day is decided on a later row.
                                        itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_self).visibility = View.GONE
                                    }
                                }
                            }
                        }catch (e: Exception){
                            itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_self).visibility = View.GONE
                        }
                    }else{
                        itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_self).visibility = View.GONE
                    }
                }else{
                    itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_self).visibility = View.GONE
                }

                //attachments
                if (item?.document != null && item?.document?.url!!.isNotEmpty()) {
                    if (item?.status != "DELETED") {
                        itemView.findViewById<RelativeLayout>(R.id.chat_message_file).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.chat_message_file_title).text = item?.document?.file_name
                        // Builds the label from the upper-cased extension and, when file_size is
                        // present, from calculateSize. For example, extension "pdf" with size
                        // 2048.0 gives "PDF File • 2.0MB"; without a size it is just "PDF File".
                        itemView.findViewById<TextView>(R.id.chat_message_file_type_size).text = "${item?.document?.extension?.toUpperCase()} File" + if (item?.document?.file_size != null) " • ${calculateSize(item?.document?.file_size)}" else ""

                        var drawableId = R.drawable.ic_file_other
                        // Matches the lower-cased extension, so "PDF" and "pdf" get the same icon.
                        // Anything not listed keeps the generic file icon set as the default
                        // above.
                        when (item?.document?.extension?.toLowerCase()) {
                            "docx", "doc" -> drawableId = R.drawable.ic_file_doc
                            "pptx", "ppt" -> drawableId = R.drawable.ic_file_ppt
                            "xlsx", "xls" -> drawableId = R.drawable.ic_file_xls
                            "pdf" -> drawableId = R.drawable.ic_file_pdf
                            "jpg", "jpeg" -> drawableId = R.drawable.ic_file_jpg
                            "png" -> drawableId = R.drawable.ic_file_png
                            "svg" -> drawableId = R.drawable.ic_file_svg
                            "zip" -> drawableId = R.drawable.ic_file_zip
                        }
                        // setBackgroundResource puts the icon into the background and replaces the
                        // previous message's icon on a recycled row.
                        itemView.findViewById<ImageView>(R.id.fileAttachmentIcon).setBackgroundResource(drawableId)
                    } else {
                        itemView.findViewById<RelativeLayout>(R.id.chat_message_file).visibility = View.GONE
                    }
                } else {
                    itemView.findViewById<RelativeLayout>(R.id.chat_message_file).visibility = View.GONE
                }

                // Image attachment. When is_gdrive equals 0 the image is loaded from url; any
                // other value, including null, loads a fixed drawable instead. The catch only
                // covers errors thrown while the request is being set up; a failed download is
                // reported later by Glide and never reaches it.
                if (item?.media != null && item?.media?.url!!.isNotEmpty()) {
                    if (item?.status != "DELETED") {
                        try {
                            itemView.findViewById<RelativeLayout>(R.id.chat_message_media_wrapper).visibility = View.VISIBLE
                            // dontAnimate shows the image without a transition,
                            // skipMemoryCache(false) keeps the memory cache in use, and HIGH
                            // priority puts this request ahead of normal ones.
                            Glide.with(itemView.context)
                                .load(if (item?.media?.is_gdrive == 0) item?.media?.url else R.drawable.ic_gdrive_not_available)
                                .apply(RequestOptions().dontAnimate().skipMemoryCache(false).priority(Priority.HIGH))
                                .into(itemView.findViewById<ImageView>(R.id.chat_message_media))
                        } catch (e: Exception) {
                            itemView.findViewById<RelativeLayout>(R.id.chat_message_media_wrapper).visibility = View.GONE
                        }
                    } else {
                        itemView.findViewById<RelativeLayout>(R.id.chat_message_media_wrapper).visibility = View.GONE
                    }
                } else {
                    itemView.findViewById<RelativeLayout>(R.id.chat_message_media_wrapper).visibility = View.GONE
                }

                // Only the first entry of link is shown, as the link card's title.
                if (item?.link?.isNotEmpty() == true) {
                    try {
                        itemView.findViewById<RelativeLayout>(R.id.chat_link).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.chat_link_title).text = item?.link?.get(0)
                    } catch (e: Exception) {
                        itemView.findViewById<RelativeLayout>(R.id.chat_link).visibility = View.GONE
                    }
                } else {
                    itemView.findViewById<RelativeLayout>(R.id.chat_link).visibility = View.GONE
                }

                // Only the first module is drawn. module_name "TASK" shows the task card, and any
                // other name shows the submission card, whose text setSubmission fills in. The two
                // cards exclude each other, so each branch hides the other one.
                if (item?.modules?.isNotEmpty() == true) {
                    if (item?.modules?.get(0)?.module_name == "TASK") {
                        try {
                            itemView.findViewById<RelativeLayout>(R.id.chat_message_sub).visibility = View.GONE
                            itemView.findViewById<RelativeLayout>(R.id.chat_message_task).visibility = View.VISIBLE
                            itemView.findViewById<TextView>(R.id.chat_message_task_title).text = item?.modules?.get(0)?.title
                            // The check icon is set only when complete is "Y" and cleared otherwise.
                            if (item?.modules?.get(0)?.detail?.complete == "Y") itemView.findViewById<TextView>(R.id.chat_message_task_title).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_green_14dp, 0, 0, 0) else itemView.findViewById<TextView>(R.id.chat_message_task_title).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

                            // projectName becomes a " • name" suffix, or nothing when it is
                            // absent. due_date is cut to its first ten characters, the yyyy-MM-dd
                            // part. The value "0001-01-01" or an empty string shows "No Due Date";
                            // any other value is reformatted as "dd MMMM yyyy". A value that does
                            // not parse throws, and the catch then hides the task card.
                            val projectName = if (item?.modules?.get(0)?.detail?.project_name != null) " • ${item?.modules?.get(0)?.detail?.project_name}" else ""
                            val dueDate = item?.modules?.get(0)?.detail?.due_date?.take(10)
                            if (dueDate != null) {
                                if (dueDate != "0001-01-01" && dueDate != "") {
                                    // Both the parse and the output format use the app language
                                    // locale from AppInfo, so month names appear in that language.
                                    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context)))
                                    val dateStr = sdf.parse(dueDate)
                                    val date = SimpleDateFormat("dd MMMM yyyy", Locale(AppInfo.getLanguage(itemView.context))).format(dateStr)
                                    itemView.findViewById<TextView>(R.id.chat_message_task_project_date).text = "$date$projectName"
                                } else {
                                    itemView.findViewById<TextView>(R.id.chat_message_task_project_date).text = "No Due Date${projectName}"
                                }
                            }
                        } catch (e: Exception) {
                            // Hiding the task card on any failure means the row never shows a task
                            // card left half-filled by an unparsable date.
                            itemView.findViewById<RelativeLayout>(R.id.chat_message_task).visibility = View.GONE
                        }
                    } else {
                        try {
                            itemView.findViewById<RelativeLayout>(R.id.chat_message_task).visibility = View.GONE
                            itemView.findViewById<RelativeLayout>(R.id.chat_message_sub).visibility = View.VISIBLE
                            // The placeholder text is written first. setSubmission replaces it
                            // only for module names it knows and only when detail is present, so
                            // any other module keeps "Date • Status".
                            itemView.findViewById<TextView>(R.id.chat_message_sub_project_date).text = "Date • Status"
                            // modules was checked to be non-empty above, so index 0 exists.
                            setSubmission(item?.modules!![0])
                        } catch (e: Exception) {
                            itemView.findViewById<RelativeLayout>(R.id.chat_message_sub).visibility = View.GONE
                        }
                    }
                } else {
                    itemView.findViewById<RelativeLayout>(R.id.chat_message_sub).visibility = View.GONE
                    itemView.findViewById<RelativeLayout>(R.id.chat_message_task).visibility = View.GONE
                }

                //reply
                if (item?.status == null) {
                    if (item?.refer_name_temp != null && item?.refer_message_temp != null) {
                        itemView.findViewById<LinearLayout>(R.id.chat_message_reply_wrapper).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.chat_message_title_reply).text = item?.refer_name_temp
                        var message = "${item?.refer_message_temp.toString()}"
                        // Here the mention rewrite runs on the replied text using this message's
                        // own mention_data.
                        if(item?.mention_data != null && item?.mention_data?.isNotEmpty()!!){
                            item?.mention_data!!.forEach {
                                message = it.shownIn(message)
                            }
                        }

                        // The reply text goes through the same <br> conversion and fromHtml step
                        // as the main text, but always into a plain TextView without mention spans
                        // or link handling.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            itemView.findViewById<TextView>(R.id.chat_message_reply).text = Html.fromHtml(message.replace("\n", "<br>"), Html.FROM_HTML_MODE_COMPACT).trim()
                        } else {
                            itemView.findViewById<TextView>(R.id.chat_message_reply).text = Html.fromHtml(message.replace("\n", "<br>")).trim()
                        }
                    } else {
                        itemView.findViewById<LinearLayout>(R.id.chat_message_reply_wrapper).visibility = View.GONE
                    }
                } else {
                    if (item?.status != "DELETED") {
                        // A null or empty refer_id hides the reply even if a refer_message is
                        // present.
                        if (item?.refer_id != null && item?.refer_id != "") {
                            itemView.findViewById<LinearLayout>(R.id.chat_message_reply_wrapper).visibility = View.VISIBLE
                            // The preview text is shown only when the replied message has real
                            // text, using the same null, "<p></p>" and empty checks as the main
                            // text; its name is shown either way. Its attachments and module are
                            // drawn into separate _reply views below, each shown or hidden on its
                            // own.
                            item?.refer_message?.let {
                                if (it?.message != null && it?.message != "<p></p>" && it?.message != "") {
                                    itemView.findViewById<TextView>(R.id.chat_message_reply).visibility = View.VISIBLE
                                    var message = "${it.message.toString()}"
                                    if(it?.mention_data != null && it?.mention_data?.isNotEmpty()!!){
                                        it?.mention_data!!.forEach {
                                            message = it.shownIn(message)
                                        }
                                    }

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        itemView.findViewById<TextView>(R.id.chat_message_reply).text = Html.fromHtml(message.replace("\n", "<br>"), Html.FROM_HTML_MODE_COMPACT).trim()
                                    } else {
                                        itemView.findViewById<TextView>(R.id.chat_message_reply).text = Html.fromHtml(message.replace("\n", "<br>")).trim()
                                    }
                                } else {
                                    itemView.findViewById<TextView>(R.id.chat_message_reply).visibility = View.GONE
                                }
                                itemView.findViewById<TextView>(R.id.chat_message_title_reply).text = it.name

                                //attachments
                                if (it?.document != null && it?.document?.url!!.isNotEmpty()) {
                                    // The replied message's own deleted status hides its file
                                    // card, independently of this message's status.
                                    if (it.status != "DELETED") {
                                        itemView.findViewById<RelativeLayout>(R.id.chat_message_file_reply).visibility = View.VISIBLE
                                        itemView.findViewById<TextView>(R.id.chat_message_file_title_reply).text = it?.document?.file_name
                                        // Same label and icon rules as the main file card, applied
                                        // to the replied message's document.
                                        itemView.findViewById<TextView>(R.id.chat_message_file_type_size_reply).text = "${it?.document?.extension?.toUpperCase()} File" + if (it?.document?.file_size != null) " • ${calculateSize(it?.document?.file_size)}" else ""

                                        var document_reply = R.drawable.ic_file_other
                                        when (it?.document?.extension?.toLowerCase()) {
                                            "docx", "doc" -> document_reply = R.drawable.ic_file_doc
                                            "pptx", "ppt" -> document_reply = R.drawable.ic_file_ppt
                                            "xlsx", "xls" -> document_reply = R.drawable.ic_file_xls
                                            "pdf" -> document_reply = R.drawable.ic_file_pdf
                                            "jpg", "jpeg" -> document_reply = R.drawable.ic_file_jpg
                                            "png" -> document_reply = R.drawable.ic_file_png
                                            "svg" -> document_reply = R.drawable.ic_file_svg
                                            "zip" -> document_reply = R.drawable.ic_file_zip
                                        }
                                        itemView.findViewById<ImageView>(R.id.fileAttachmentIcon_reply).setBackgroundResource(document_reply)
                                    } else {
                                        itemView.findViewById<RelativeLayout>(R.id.chat_message_file_reply).visibility = View.GONE
                                    }
                                } else {
                                    itemView.findViewById<RelativeLayout>(R.id.chat_message_file_reply).visibility = View.GONE
                                }

                                if (it?.media != null && it?.media?.url!!.isNotEmpty()) {
                                    try {
                                        itemView.findViewById<RelativeLayout>(R.id.chat_message_media_wrapper_reply).visibility = View.VISIBLE
                                        // Reply images are centre-cropped and rounded with a
                                        // 12-pixel corner radius, unlike the main image, which
                                        // gets no transformation.
                                        Glide.with(itemView.context)
                                            .load(if (it?.media?.is_gdrive == 0) it?.media?.url else R.drawable.ic_gdrive_not_available)
                                            .apply(RequestOptions().dontAnimate().skipMemoryCache(false)
                                                .transforms(CenterCrop(), RoundedCorners(12))
                                                .priority(Priority.HIGH))
                                            .into(itemView.findViewById(R.id.chat_message_media_reply))
                                    } catch (e: Exception) {
                                        itemView.findViewById<RelativeLayout>(R.id.chat_message_media_wrapper_reply).visibility = View.GONE
                                    }
                                } else {
                                    itemView.findViewById<RelativeLayout>(R.id.chat_message_media_wrapper_reply).visibility = View.GONE
                                }

                                // Only the first link of the replied message is shown.
                                if (it?.link?.isNotEmpty() == true) {
                                    try {
                                        itemView.findViewById<RelativeLayout>(R.id.chat_link_reply).visibility = View.VISIBLE
                                        itemView.findViewById<TextView>(R.id.chat_link_title_reply).text = it?.link?.get(0)
                                    } catch (e: Exception) {
                                        itemView.findViewById<RelativeLayout>(R.id.chat_link_reply).visibility = View.GONE
                                    }
                                } else {
                                    itemView.findViewById<RelativeLayout>(R.id.chat_link_reply).visibility = View.GONE
                                }

                                if (it?.modules?.isNotEmpty() == true) {
                                    // Same task and submission split as the main module, drawn
                                    // into the _reply views and filled by setSubmissionReply.
                                    if (it?.modules?.get(0)?.module_name == "TASK") {
                                        try {
                                            itemView.findViewById<RelativeLayout>(R.id.chat_message_sub_reply).visibility = View.GONE
                                            itemView.findViewById<RelativeLayout>(R.id.chat_message_task_reply).visibility = View.VISIBLE
                                            itemView.findViewById<TextView>(R.id.chat_message_task_title_reply).text = it?.modules?.get(0)?.title
                                            if (it?.modules?.get(0)?.detail?.complete == "Y") itemView.findViewById<TextView>(R.id.chat_message_task_title_reply).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_green_14dp, 0, 0, 0) else itemView.findViewById<TextView>(R.id.chat_message_task_title_reply).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

                                            val projectName = if (it?.modules?.get(0)?.detail?.project_name != null) " • ${it.modules?.get(0)?.detail?.project_name}" else ""
                                            val dueDate = it?.modules?.get(0)?.detail?.due_date?.take(10)
                                            if (dueDate != null) {
                                                if (dueDate != "0001-01-01" && dueDate != "") {
                                                    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context)))
                                                    val dateStr = sdf.parse(dueDate)
                                                    val date = SimpleDateFormat("dd MMMM yyyy", Locale(AppInfo.getLanguage(itemView.context))).format(dateStr)
                                                    itemView.findViewById<TextView>(R.id.chat_message_task_project_date_reply).text = "$date$projectName"
                                                } else {
                                                    itemView.findViewById<TextView>(R.id.chat_message_task_project_date_reply).text = "No Due Date${projectName}"
                                                }
                                            }
                                        } catch (e: Exception) {
                                            itemView.findViewById<RelativeLayout>(R.id.chat_message_task_reply).visibility = View.GONE
                                        }
                                    } else {
                                        try {
                                            itemView.findViewById<RelativeLayout>(R.id.chat_message_task_reply).visibility = View.GONE
                                            itemView.findViewById<RelativeLayout>(R.id.chat_message_sub_reply).visibility = View.VISIBLE
                                            itemView.findViewById<TextView>(R.id.chat_message_sub_project_date_reply).text = "Date • Status"
                                            // The placeholder is set first; setSubmissionReply
                                            // replaces it for known module names that have a
                                            // detail.
                                            setSubmissionReply(it?.modules!![0])
                                        } catch (e: Exception) {
                                            itemView.findViewById<RelativeLayout>(R.id.chat_message_sub_reply).visibility = View.GONE
                                        }
                                    }
                                } else {
                                    itemView.findViewById<RelativeLayout>(R.id.chat_message_sub_reply).visibility = View.GONE
                                    itemView.findViewById<RelativeLayout>(R.id.chat_message_task_reply).visibility = View.GONE
                                }
                            }
                        } else {
                            itemView.findViewById<LinearLayout>(R.id.chat_message_reply_wrapper).visibility = View.GONE
                        }
                    } else {
                        // A deleted message hides its reply preview completely.
                        itemView.findViewById<LinearLayout>(R.id.chat_message_reply_wrapper).visibility = View.GONE
                    }
                }
            }

        }

        // Fills the submission card: icon, title and a "date or amount • status" line per module type.
        fun setSubmission(module: MessageModule) {
            // The early returns below exit the whole method, so a module without detail keeps the
            // icon just set and the caller's "Date • Status" placeholder.
            this.apply {
                // Date value that is treated as no date; it and an empty string both show the word
                // "Date".
                val isNil = "0001-01-01"

                when (module.module_name) {
                    "OVERTIME" -> {
                        // The icon is set before the detail check, so even a module without detail
                        // shows the matching icon.
                        itemView.findViewById<ImageView>(R.id.chat_message_sub_icon)
                            .setBackgroundResource(R.drawable.ic_overtime)

                        val detail = module.detail ?: return
                        itemView.findViewById<TextView>(R.id.chat_message_sub_title)
                            .text = itemView.context.getString(R.string.overtime)

                        // take(10) keeps the yyyy-MM-dd part of a longer timestamp. A null date
                        // becomes an empty string and shows "Date".
                        val date = detail.date?.take(10)
                            ?: ""
                        val dateTransform = if (date == isNil || date == "")
                            "Date"
                        else
                            try {
                                with(AppInfo) {
                                    val sdf = SimpleDateFormat(
                                        "yyyy-MM-dd",
                                        Locale(AppInfo.getLanguage(itemView.context))
                                    )
                                    val sdff =
                                        SimpleDateFormat(
                                            "dd MMM yyyy",
                                            Locale(AppInfo.getLanguage(itemView.context))
                                        )
                                    // If parse yields null, formatting the fallback empty string
                                    // throws, and the catch turns that into "Date", just as it
                                    // does for a ParseException. A valid date is written as "dd
                                    // MMM yyyy" in the app language.
                                    sdff.format(sdf.parse(date) ?: "")
                                }
                            } catch (e: Exception) {
                                "Date"
                            }

                        // A null status shows "No Status". The value goes through toInt before
                        // getStatusName; if that conversion throws, the exception leaves
                        // setSubmission and the caller's catch hides the submission card.
                        val status = detail.status?.toInt()?.let { s ->
                            getStatusName(
                                s,
                                itemView.context
                            )
                        } ?: "No Status"

                        itemView.findViewById<TextView>(R.id.chat_message_sub_project_date)
                            .text = "$dateTransform • $status"
                    }
                    "BUSINESS_TRIP" -> {
                        itemView.findViewById<ImageView>(R.id.chat_message_sub_icon)
                            .setBackgroundResource(R.drawable.ic_bussiness_trip)

                        // Business trips read travel_date instead of date; the formatting rules
                        // are the same.
                        val detail = module.detail ?: return
                        itemView.findViewById<TextView>(R.id.chat_message_sub_title)
                            .text = itemView.context.getString(R.string.business_trip)

                        val date = detail.travel_date?.take(10)
                            ?: ""
                        val dateTransform = if (date == isNil || date == "")
                            "Date"
                        else
                            try {
                                with(AppInfo) {
                                    val sdf = SimpleDateFormat(
                                        "yyyy-MM-dd",
                                        Locale(AppInfo.getLanguage(itemView.context))
                                    )
                                    val sdff =
                                        SimpleDateFormat(
                                            "dd MMM yyyy",
                                            Locale(AppInfo.getLanguage(itemView.context))
                                        )
                                    sdff.format(sdf.parse(date) ?: "")
                                }
                            } catch (e: Exception) {
                                "Date"
                            }

                        val status = detail.status?.toInt()?.let { s ->
                            getStatusName(
                                s,
                                itemView.context
                            )
                        } ?: "No Status"

                        itemView.findViewById<TextView>(R.id.chat_message_sub_project_date)
                            .text = "$dateTransform • $status"
                    }
                    "CASH_ADVANCE" -> {
                        itemView.findViewById<ImageView>(R.id.chat_message_sub_icon)
                            .setBackgroundResource(R.drawable.ic_cash_advance)

                        val detail = module.detail ?: return
                        itemView.findViewById<TextView>(R.id.chat_message_sub_title)
                            .text = itemView.context.getString(R.string.cash_advance)

                        // Cash advances use the message's currency and fall back to "IDR"; a null
                        // amount shows the word "Amount".
                        val amount = detail.amount?.toDouble()?.let { value ->
                            with(AppInfo) {
                                // with(AppInfo) only changes the receiver, and the call names
                                // AppInfo explicitly anyway.
                                AppInfo.calculateAmount(value, detail.currency ?: "IDR")
                            }
                        } ?: "Amount"

                        val status = detail.status?.toInt()?.let { s ->
                            getStatusName(
                                s,
                                itemView.context
                            )
                        } ?: "No Status"

                        itemView.findViewById<TextView>(R.id.chat_message_sub_project_date)
                            .text = "$amount • $status"
                    }
                    "CLAIM" -> {
                        itemView.findViewById<ImageView>(R.id.chat_message_sub_icon)
                            .setBackgroundResource(R.drawable.ic_claim)

                        val detail = module.detail ?: return
                        itemView.findViewById<TextView>(R.id.chat_message_sub_title)
                            .text = itemView.context.getString(R.string.claim)

                        // Claims read total_amount rather than amount and always pass "IDR" as the
                        // currency.
                        val amount = detail.total_amount?.toDouble()?.let { value ->
                            with(AppInfo) {
                                AppInfo.calculateAmount(value, "IDR")
                            }
                        } ?: "Amount"

                        val status = detail.status?.toInt()?.let { s ->
                            getStatusName(
                                s,
                                itemView.context
                            )
                        } ?: "No Status"

                        itemView.findViewById<TextView>(R.id.chat_message_sub_project_date)
                            .text = "$amount • $status"
                    }
                    "EXCEPTIONAL" -> {
                        itemView.findViewById<ImageView>(R.id.chat_message_sub_icon)
                            .setBackgroundResource(R.drawable.ic_exceptional)

                        val detail = module.detail ?: return
                        // Exceptional modules take their title from detail.type, and the title is
                        // written only when type is non-null.
                        detail.type?.let {
                            itemView.findViewById<TextView>(R.id.chat_message_sub_title)
                                .text = it
                        }

                        val date = detail.date?.take(10)
                            ?: ""
                        val dateTransform = if (date == isNil || date == "")
                            "Date"
                        else
                            try {
                                with(AppInfo) {
                                    val sdf = SimpleDateFormat(
                                        "yyyy-MM-dd",
                                        Locale(AppInfo.getLanguage(itemView.context))
                                    )
                                    val sdff =
                                        SimpleDateFormat(
                                            "dd MMM yyyy",
                                            Locale(AppInfo.getLanguage(itemView.context))
                                        )
                                    sdff.format(sdf.parse(date) ?: "")
                                }
                            } catch (e: Exception) {
                                "Date"
                            }

                        val status = detail.status?.toInt()?.let { s ->
                            getStatusName(
                                s,
                                itemView.context
                            )
                        } ?: "No Status"

                        itemView.findViewById<TextView>(R.id.chat_message_sub_project_date)
                            .text = "$dateTransform • $status"
                    }
                    "LEAVE" -> {
                        itemView.findViewById<ImageView>(R.id.chat_message_sub_icon)
                            .setBackgroundResource(R.drawable.ic_leave)

                        val detail = module.detail ?: return
                        // Leave modules also take their title from detail.type instead of a fixed
                        // string.
                        detail.type?.let {
                            itemView.findViewById<TextView>(R.id.chat_message_sub_title)
                                .text = it
                        }

                        val startdate = detail.start_date?.take(10) ?: ""
                        val enddate = detail.end_date?.take(10) ?: ""

                        // The path is chosen by comparing the untrimmed start_date and end_date.
                        // Equal values give one "dd MMM yyyy" date. Different values give "dd MMM
                        // - dd MMM yyyy", with the year printed only on the end date. Any
                        // "0001-01-01" or empty part, or a parse failure, gives "Date".
                        val dateTransform: String = try {
                            if (detail.start_date != detail.end_date) {
                                if (startdate == isNil || startdate == "" || enddate == isNil || enddate == "")
                                    "Date"
                                else {
                                    val sdfIn = SimpleDateFormat(
                                        "yyyy-MM-dd",
                                        Locale(AppInfo.getLanguage(itemView.context))
                                    )
                                    val sdfOut =
                                        SimpleDateFormat(
                                            "dd MMM",
                                            Locale(AppInfo.getLanguage(itemView.context))
                                        )
                                    val sdfOutYear =
                                        SimpleDateFormat(
                                            "dd MMM yyyy",
                                            Locale(AppInfo.getLanguage(itemView.context))
                                        )
                                    val sdObj = sdfIn.parse(startdate)
                                    val edObj = sdfIn.parse(enddate)

                                    val sout = sdfOut.format(sdObj)
                                    val eout = sdfOutYear.format(edObj)

                                    "$sout - $eout"
                                }
                            } else {
                                if (startdate == isNil || startdate == "")
                                    "Date"
                                else {
                                    val sdfIn = SimpleDateFormat(
                                        "yyyy-MM-dd",
                                        Locale(AppInfo.getLanguage(itemView.context))
                                    )
                                    val sdfOut =
                                        SimpleDateFormat(
                                            "dd MMM yyyy",
                                            Locale(AppInfo.getLanguage(itemView.context))
                                        )
                                    val sdObj = sdfIn.parse(startdate)

                                    sdfOut.format(sdObj)
                                }
                            }
                        } catch (e: Exception) {
                            "Date"
                        }

                        val status = detail.status?.toInt()?.let { s ->
                            getStatusName(
                                s,
                                itemView.context
                            )
                        } ?: "No Status"

                        itemView.findViewById<TextView>(R.id.chat_message_sub_project_date)
                            .text = "$dateTransform • $status"
                    }
                    "OVERTIME_REQ" -> {
                        // Overtime requisitions use the same date field and rules as OVERTIME,
                        // with their own icon and title.
                        itemView.findViewById<ImageView>(R.id.chat_message_sub_icon)
                            .setBackgroundResource(R.drawable.ic_ovt_requisition)

                        val detail = module.detail ?: return
                        itemView.findViewById<TextView>(R.id.chat_message_sub_title)
                            .text = itemView.context.getString(R.string.overtime_requisition)

                        val date = detail.date?.take(10)
                            ?: ""
                        val dateTransform = if (date == isNil || date == "")
                            "Date"
                        else
                            try {
                                with(AppInfo) {
                                    val sdf = SimpleDateFormat(
                                        "yyyy-MM-dd",
                                        Locale(AppInfo.getLanguage(itemView.context))
                                    )
                                    val sdff =
                                        SimpleDateFormat(
                                            "dd MMM yyyy",
                                            Locale(AppInfo.getLanguage(itemView.context))
                                        )
                                    sdff.format(sdf.parse(date) ?: "")
                                }
                            } catch (e: Exception) {
                                "Date"
                            }

                        val status = detail.status?.toInt()?.let { s ->
                            getStatusName(
                                s,
                                itemView.context
                            )
                        } ?: "No Status"

                        itemView.findViewById<TextView>(R.id.chat_message_sub_project_date)
                            .text = "$dateTransform • $status"
                    }
                    "MONTHLY_APPROVAL" -> {
                        itemView.findViewById<ImageView>(R.id.chat_message_sub_icon)
                            .setBackgroundResource(R.drawable.ic_monthly_approval)

                        val detail = module.detail ?: return
                        itemView.findViewById<TextView>(R.id.chat_message_sub_title)
                            .text = itemView.context.getString(R.string.monthly_approval)

                        // Month and year arrive as separate fields. A month with a year prints as
                        // "month year", with the year passed through toInt first. A month alone
                        // prints as given. Without a month the text is "Date", even when a year
                        // exists.
                        val year = detail.year
                        val month = detail.month
                        val dateTransform = if (month != null) {
                            if (year != null) "$month ${year.toInt()}" else month
                        } else "Date"

                        val status = detail.status?.toInt()?.let { s ->
                            getStatusName(
                                s,
                                itemView.context
                            )
                        } ?: "No Status"

                        itemView.findViewById<TextView>(R.id.chat_message_sub_project_date)
                            .text = "$dateTransform • $status"
                    }
                }
            }
        }

        // Shows the icon, title and the date or amount with status of the replied submission.
        fun setSubmissionReply(module: MessageModule) {
            // Same output rules as setSubmission, but written into the _reply views. A null detail
            // leaves the icon and the caller's placeholder text, and a parse failure is swallowed
            // so the text keeps "Date". Module names not listed fall into the empty else and
            // change nothing.
            with(theView) {
                when (module.module_name) {
                    "EXCEPTIONAL" -> {
                        findViewById<ImageView>(R.id.chat_message_sub_icon_reply).setBackgroundResource(R.drawable.ic_exceptional)
                        module.detail?.let { detail ->
                            detail.type?.let {
                                findViewById<TextView>(R.id.chat_message_sub_title_reply).text = it
                            }
                            // The replied date keeps "Date" unless its first ten characters are a
                            // real yyyy-MM-dd value that parses.
                            val date = detail.date
                            var formattedDate = "Date"
                            if (date != null) {
                                val clearDate = date.take(10)
                                if (clearDate != "0001-01-01" && clearDate != "") {
                                    try {
                                        val dateFormat = SimpleDateFormat(
                                            "yyyy-MM-dd",
                                            Locale(AppInfo.getLanguage(theView.context))
                                        ).parse(clearDate)
                                        formattedDate = SimpleDateFormat(
                                            "dd MMM yyyy",
                                            Locale(AppInfo.getLanguage(theView.context))
                                        ).format(dateFormat)
                                    } catch (e: Exception) {
                                    }
                                }
                            }
                            // status.toInt() is not wrapped in a try here; if it throws, the
                            // caller's catch hides the reply submission card.
                            var statusName = "No Status"
                            detail.status?.let { status ->
                                statusName = getStatusName(status.toInt(), theView.context)
                            }
                            findViewById<TextView>(R.id.chat_message_sub_project_date_reply).text =
                                "$formattedDate • $statusName"
                        }
                    }
                    "MONTHLY_APPROVAL" -> {
                        findViewById<ImageView>(R.id.chat_message_sub_icon_reply).setBackgroundResource(R.drawable.ic_monthly_approval)
                        module.detail?.let { detail ->
                            findViewById<TextView>(R.id.chat_message_sub_title_reply).text = context.getString(R.string.monthly_approval)
                            var formattedDate = "Date"
                            // A month with a year becomes "month year", with the year passed
                            // through toInt. A month alone is used as is.
                            detail.month?.let {
                                formattedDate = detail.year?.let { year -> "$it ${year.toInt()}" } ?: it
                            }
                            var statusName = "No Status"
                            detail.status?.let { status ->
                                statusName = getStatusName(status.toInt(), theView.context)
                            }
                            findViewById<TextView>(R.id.chat_message_sub_project_date_reply).text =
                                "$formattedDate • $statusName"
                        }
                    }
                    "LEAVE" -> {
                        findViewById<ImageView>(R.id.chat_message_sub_icon_reply).setBackgroundResource(R.drawable.ic_leave)
                        module.detail?.let { detail ->
                            detail.type?.let {
                                findViewById<TextView>(R.id.chat_message_sub_title_reply).text = it
                            }
                            // Dates are formatted only when both start_date and end_date are
                            // non-null; otherwise the text stays "Date".
                            var formattedDate = "Date"
                            detail.start_date?.let { startDate ->
                                detail.end_date?.let { endDate ->
                                    if (startDate != endDate) {
                                        // Different raw values are written as "dd MMM - dd MMM
                                        // yyyy". Both parts must be real dates, or the text stays
                                        // "Date".
                                        val clearStartDate = startDate.take(10)
                                        val clearEndDate = endDate.take(10)
                                        if (clearStartDate != "0001-01-01" && clearStartDate != "" && clearEndDate != "0001-01-01" && clearEndDate != "") {
                                            try {
                                                val formattedStartDate = SimpleDateFormat(
                                                    "yyyy-MM-dd",
                                                    Locale(AppInfo.getLanguage(theView.context))
                                                ).parse(clearStartDate)
                                                // This local startDate shadows the lambda parameter
                                                // with the same name; from here on it holds the
                                                // formatted day and month.
                                                val startDate = SimpleDateFormat(
                                                    "dd MMM",
                                                    Locale(AppInfo.getLanguage(theView.context))
                                                ).format(formattedStartDate)

                                                val formattedEndDate = SimpleDateFormat(
                                                    "yyyy-MM-dd",
                                                    Locale(AppInfo.getLanguage(theView.context))
                                                ).parse(clearEndDate)
                                                val endDate = SimpleDateFormat(
                                                    "dd MMM yyyy",
                                                    Locale(AppInfo.getLanguage(theView.context))
                                                ).format(formattedEndDate)
                                                formattedDate = "$startDate - $endDate"
                                            } catch (e: Exception) {
                                            }
                                        }
                                    } else {
                                        //1 hari
                                        val clearDate = startDate.take(10)
                                        // Same raw start and end values give one "dd MMM yyyy"
                                        // date taken from the start date.
                                        if (clearDate != "0001-01-01" && clearDate != "") {
                                            try {
                                                val dateFormat = SimpleDateFormat(
                                                    "yyyy-MM-dd",
                                                    Locale(AppInfo.getLanguage(theView.context))
                                                ).parse(clearDate)
                                                formattedDate = SimpleDateFormat(
                                                    "dd MMM yyyy",
                                                    Locale(AppInfo.getLanguage(theView.context))
                                                ).format(dateFormat)
                                            } catch (e: Exception) {
                                            }
                                        }
                                    }
                                }
                            }
                            var statusName = "No Status"
                            detail.status?.let { status ->
                                statusName = getStatusName(status.toInt(), theView.context)
                            }
                            findViewById<TextView>(R.id.chat_message_sub_project_date_reply).text =
                                "$formattedDate • $statusName"
                        }
                    }
                    "CASH_ADVANCE" -> {
                        findViewById<ImageView>(R.id.chat_message_sub_icon_reply).setBackgroundResource(R.drawable.ic_cash_advance)
                        module.detail?.let { detail ->
                            findViewById<TextView>(R.id.chat_message_sub_title_reply).text =
                                context.getString(R.string.cash_advance)
                            var formattedAmount = "Amount"
                            detail.amount?.let {
                                // A present amount is formatted by AppInfo.calculateAmount with
                                // the message's currency, or "IDR" when the currency is null.
                                formattedAmount = AppInfo.calculateAmount(
                                    it.toDouble(),
                                    detail.currency ?: "IDR"
                                )
                            }
                            var statusName = "No Status"
                            detail.status?.let { status ->
                                statusName = getStatusName(status.toInt(), theView.context)
                            }
                            findViewById<TextView>(R.id.chat_message_sub_project_date_reply).text =
                                "$formattedAmount • $statusName"
                        }
                    }
                    "BUSINESS_TRIP" -> {
                        findViewById<ImageView>(R.id.chat_message_sub_icon_reply).setBackgroundResource(R.drawable.ic_bussiness_trip)
                        module.detail?.let { detail ->
                            findViewById<TextView>(R.id.chat_message_sub_title_reply).text =
                                context.getString(R.string.business_trip)
                            var formattedDate = "Date"
                            detail.travel_date?.let {
                                val clearDate = it.take(10)
                                if (clearDate != "0001-01-01" && clearDate != "") {
                                    try {
                                        val dateFormat = SimpleDateFormat(
                                            "yyyy-MM-dd",
                                            Locale(AppInfo.getLanguage(theView.context))
                                        ).parse(clearDate)
                                        formattedDate = SimpleDateFormat(
                                            "dd MMM yyyy",
                                            Locale(AppInfo.getLanguage(theView.context))
                                        ).format(dateFormat)
                                    } catch (e: Exception) {
                                    }
                                }
                            }
                            var statusName = "No Status"
                            detail.status?.let { status ->
                                statusName = getStatusName(status.toInt(), theView.context)
                            }
                            findViewById<TextView>(R.id.chat_message_sub_project_date_reply).text =
                                "$formattedDate • " + statusName
                        }
                    }
                    "CLAIM" -> {
                        findViewById<ImageView>(R.id.chat_message_sub_icon_reply).setBackgroundResource(R.drawable.ic_claim)
                        module.detail?.let { detail ->
                            findViewById<TextView>(R.id.chat_message_sub_title_reply).text = context.getString(R.string.claim)

                            var formattedAmount = "Amount"
                            detail.total_amount?.let {
                                // Claims read total_amount and always pass "IDR".
                                formattedAmount = AppInfo.calculateAmount(it.toDouble(), "IDR")
                            }

                            var statusName = "No Status"
                            detail.status?.let { status ->
                                statusName = getStatusName(status.toInt(), theView.context)
                            }

                            findViewById<TextView>(R.id.chat_message_sub_project_date_reply).text = "$formattedAmount • $statusName"
                        }
                    }
                    "OVERTIME" -> {
                        findViewById<ImageView>(R.id.chat_message_sub_icon_reply).setBackgroundResource(R.drawable.ic_overtime)
                        module.detail?.let { detail ->
                            findViewById<TextView>(R.id.chat_message_sub_title_reply).text = context.getString(R.string.overtime)
                            var formattedDate = "Date"
                            detail.date?.let {
                                val clearDate = it.take(10)
                                if (clearDate != "0001-01-01" && clearDate != "") {
                                    try {
                                        val dateFormat = SimpleDateFormat(
                                            "yyyy-MM-dd",
                                            Locale(AppInfo.getLanguage(theView.context))
                                        ).parse(clearDate)
                                        formattedDate = SimpleDateFormat(
                                            "dd MMM yyyy",
                                            Locale(AppInfo.getLanguage(theView.context))
                                        ).format(dateFormat)
                                    } catch (e: Exception) {
                                    }
                                }
                            }
                            var statusName = "No Status"
                            detail.status?.let { status ->
                                statusName = getStatusName(status.toInt(), theView.context)
                            }
                            findViewById<TextView>(R.id.chat_message_sub_project_date_reply).text = formattedDate + " • " + statusName

                        }
                    }
                    "OVERTIME_REQ" -> {
                        findViewById<ImageView>(R.id.chat_message_sub_icon_reply).setBackgroundResource(R.drawable.ic_ovt_requisition)
                        module.detail?.let { detail ->
                            findViewById<TextView>(R.id.chat_message_sub_title_reply).text = context.getString(R.string.overtime_requisition)


                            var formattedDate = "Date"
                            detail.date?.let {
                                val clearDate = it.take(10)
                                if (clearDate != "0001-01-01" && clearDate != "") {
                                    try {
                                        val dateFormat = SimpleDateFormat(
                                            "yyyy-MM-dd",
                                            Locale(AppInfo.getLanguage(theView.context))
                                        ).parse(clearDate)
                                        formattedDate = SimpleDateFormat(
                                            "dd MMM yyyy",
                                            Locale(AppInfo.getLanguage(theView.context))
                                        ).format(dateFormat)
                                    } catch (e: Exception) {
                                    }
                                }
                            }

                            var statusName = "No Status"
                            detail.status?.let { status ->
                                statusName = getStatusName(status.toInt(), theView.context)
                            }

                            findViewById<TextView>(R.id.chat_message_sub_project_date_reply).text = formattedDate + " • " + statusName
                        }
                    }

                    else -> {}
                }
            }
        }
    }

    // Binds messages from other people. Besides the parts the self row has, it shows the sender's
    // name, an avatar with a one-letter fallback, and an avatar that is hidden while selection
    // mode is on. Its click handler forwards taps without leaving selection mode, and its long
    // press forwards to the listener without entering selection mode.
    inner class ViewHolderOther(private val theView: View) : RecyclerView.ViewHolder(theView), View.OnClickListener, View.OnLongClickListener {

        /**
         * View lookups here use the synthetic properties generated from row_message_other, which
         * find itemView's children by id. The bubble root only gets a long-click listener, so a
         * plain tap on empty bubble space does nothing. All other listed parts go to onClick and
         * onLongClick below.
         */
        init {
            // LONG CLICK
            itemView.chat_message_root_other.setOnLongClickListener(this)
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
            itemView.chat_message_text_other.setOnMentionClickListener { view, text -> mClickListener.onClickMention(view, text.toString(), this.adapterPosition) }
            // As in the self holder, this converts links in the layout's initial text; bindItems
            // repeats it after setting HTML text.
            itemView.chat_message_text_other_normal.handleUrlClicks { url -> mClickListener.onClickUrl(itemView.chat_message_text_other, url, this.adapterPosition) }
        }

        @SuppressLint("SetTextI18n", "SimpleDateFormat", "UseCompatLoadingForDrawables")
        fun bindItems(item: DataMessage) {
            // Notice rows reuse the day-header strip for their own text and hide the bubble and
            // checkbox. Nothing else is bound for them, since the rest of the method sits in the
            // final else.
            if (item.status == "ADDED") {
                itemView.findViewById<LinearLayout>(R.id.chat_content_wrapper_other).visibility = View.GONE
                itemView.findViewById<CheckBox>(R.id.chat_message_select_other).visibility = View.GONE

                itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_other).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.chat_message_time_other).text = item.message

            } else if (item.status == "LEFT") {
                itemView.findViewById<LinearLayout>(R.id.chat_content_wrapper_other).visibility = View.GONE
                itemView.findViewById<CheckBox>(R.id.chat_message_select_other).visibility = View.GONE

                itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_other).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.chat_message_time_other).text = item.message
            } else if (item.status == "REMOVED") {
                itemView.findViewById<LinearLayout>(R.id.chat_content_wrapper_other).visibility = View.GONE
                itemView.findViewById<CheckBox>(R.id.chat_message_select_other).visibility = View.GONE

                itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_other).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.chat_message_time_other).text = item.message
            } else {
                itemView.findViewById<LinearLayout>(R.id.chat_content_wrapper_other).visibility = View.VISIBLE

                itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_other).visibility = View.GONE

                // Same deleted placeholder as the self holder: grey text, a stop icon, and hidden
                // HTML text, pinned badge and attribute row. The thread strip is still drawn.
                if (item.status == "DELETED") {
                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_other).visibility = View.VISIBLE
                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_other).text =
                        "This message was deleted"
                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_other).setTextColor(
                        itemView.context.resources.getColor(
                            R.color.grey3
                        )
                    )
                    itemView.findViewById<TextView>(R.id.chat_message_date_other).setTextColor(
                        itemView.context.resources.getColor(
                            R.color.grey3
                        )
                    )
                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_other)
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_stop, 0, 0, 0)

                    itemView.findViewById<TextView>(R.id.chat_message_text_other_normal).visibility = View.GONE
                    itemView.findViewById<LinearLayout>(R.id.chat_message_pinned_other).visibility =
                        View.GONE

                    itemView.findViewById<LinearLayout>(R.id.chat_message_attribute_other).visibility = View.GONE

                    if (item.thread == "Y") {
                        itemView.findViewById<LinearLayout>(R.id.message_thread_wrapper_other).visibility =
                            View.VISIBLE
                        // The count comes from thread_count; the avatars come from
                        // thread_followers_data, deduplicated below.
                        itemView.findViewById<TextView>(R.id.message_thread_total_comment_other).text =
                            item.thread_count.toString()

                        if (item.thread_followers_data != null) {
                            if (item.thread_followers_data.isNotEmpty()) {
                                itemView.findViewById<RecyclerView>(R.id.message_thread_members_other).visibility =
                                    View.VISIBLE
                                itemView.findViewById<View>(R.id.message_thread_members_separator_other).visibility =
                                    View.VISIBLE

                                val dataThreadMembers = ArrayList<DetailMember>()

                                // Each follower is added only once
                                for (follower in item.thread_followers_data) {
                                    // Linear search through the entries already kept. The first
                                    // follower seen for an account_id wins, so its image and name
                                    // are the ones shown.
                                    var exist: DetailMember? = null
                                    for (existing in dataThreadMembers) {
                                        if (existing.account_id == follower.account_id) {
                                            exist = existing
                                            break
                                        }
                                    }

                                    if (exist == null) {
                                        // The named arguments show the DetailMember fields:
                                        // account_id fills both account_id and id, and fields that
                                        // are not known here get zeros or empty strings.
                                        dataThreadMembers.add(
                                            DetailMember(
                                                account_id = follower.account_id,
                                                background_image = 0,
                                                created_at = "",
                                                id = follower.account_id,
                                                task_id = 0,
                                                created_by = 0,
                                                type = "",
                                                u_image = follower.image,
                                                u_name = follower.name,
                                            )
                                        )
                                    }
                                }
                                // A new adapter and layout manager are created on each bind and
                                // replace the previous ones on the recycled inner list.
                                val threadMembersAdapter =
                                    StackMemberAdapter(
                                        dataThreadMembers,
                                        dataThreadMembers.size,
                                        5
                                    )
                                val manager =
                                    LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
                                manager.reverseLayout = true
                                manager.stackFromEnd = true
                                itemView.findViewById<RecyclerView>(R.id.message_thread_members_other).layoutManager =
                                    manager
                                itemView.findViewById<RecyclerView>(R.id.message_thread_members_other).adapter =
                                    threadMembersAdapter
                            } else {
                                itemView.findViewById<RecyclerView>(R.id.message_thread_members_other).visibility =
                                    View.GONE
                                itemView.findViewById<View>(R.id.message_thread_members_separator_other).visibility =
                                    View.GONE
                            }
                        } else {
                            itemView.findViewById<RecyclerView>(R.id.message_thread_members_other).visibility =
                                View.GONE
                            itemView.findViewById<View>(R.id.message_thread_members_separator_other).visibility =
                                View.GONE
                        }
                    } else {
                        itemView.findViewById<LinearLayout>(R.id.message_thread_wrapper_other).visibility =
                            View.GONE
                    }
                } else {
                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_other).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.chat_message_text_other_normal).visibility = View.VISIBLE

                    itemView.findViewById<LinearLayout>(R.id.chat_message_attribute_other).visibility =
                        View.VISIBLE

                    if (item.message != null) {
                        if (item.message != "<p></p>" && item.message != "") {
                            itemView.findViewById<SocialTextView>(R.id.chat_message_text_other).visibility =
                                View.VISIBLE

                            // trim().toString() != "" rejects whitespace-only text, which hides
                            // both text views.
                            if (item.message.trim().toString() != "") {
                                // Same split as the self holder: text with a closing tag goes to
                                // the plain TextView with manual mention spans, and other text
                                // goes to the SocialTextView.
                                if (item.message.indexOf("</") >= 0) {
                                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_other).visibility =
                                        View.GONE
                                    itemView.findViewById<TextView>(R.id.chat_message_text_other_normal).visibility =
                                        View.VISIBLE

                                    var cleanMessage = item.message.toString()

                                    if (item.mention_data != null) {
                                        if (item.mention_data.isNotEmpty()) {
                                            // Mentions are stored in the text as "@" + account id.
                                            // Each one not followed by more digits is replaced with
                                            // the name minus its spaces. For example, account_id 42 with name "Ana
                                            // Lee" turns "@42" into "@AnaLee". The span lookup
                                            // below searches for that same spaceless form.
                                            for (mention in item.mention_data) {
                                                cleanMessage = mention.shownIn(cleanMessage)
                                            }
                                        }
                                    }

                                    // Newlines become <br> before parsing, since HTML parsing
                                    // treats them as plain whitespace. trim keeps the parsed spans
                                    // while dropping outer whitespace.
                                    val withSpans = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        Html.fromHtml(
                                            cleanMessage.replace("\n", "<br>"),
                                            Html.FROM_HTML_MODE_COMPACT
                                        ).trim()
                                    } else {
                                        // @Suppress only silences the deprecation warning for the
                                        // one-argument fromHtml used below API 24.
                                        @Suppress("DEPRECATION")
                                        Html.fromHtml(cleanMessage.replace("\n", "<br>")).trim()
                                    }

                                    // Copies the parsed text, together with its link spans, into a
                                    // SpannableString so the mention spans can be added.
                                    val spannableString = SpannableString(withSpans)

                                    if (item.mention_data != null) {
                                        if (item.mention_data.isNotEmpty()) {
                                            for (mention in item.mention_data) {
                                                val mentionName = mention.name.replace(" ", "")

                                                // Only the first occurrence of "@" plus the
                                                // spaceless name gets the colour and click spans,
                                                // each covering the "@" plus the name. For example,
                                                // "@Ops" at index 0 covers characters 0 up to 4.
                                                val startIndex = spannableString.indexOf("@$mentionName")
                                                if (startIndex != -1) {
                                                    // Spanables
                                                    val greenSpan =
                                                        ForegroundColorSpan(itemView.resources.getColor(R.color.mainSolroren))
                                                    spannableString.setSpan(
                                                        greenSpan,
                                                        startIndex,
                                                        startIndex + mentionName.length + 1,
                                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                                    )

                                                    // The span stores this bind's adapterPosition and
                                                    // the spaceless name as the values onClickMention
                                                    // will receive.
                                                    val clickSpan = MyClickableSpan(
                                                        mClickListener, itemView.findViewById(R.id.chat_message_text_other),
                                                        mentionName, adapterPosition
                                                    )
                                                    spannableString.setSpan(
                                                        clickSpan,
                                                        startIndex,
                                                        startIndex + mentionName.length + 1,
                                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                                    )
                                                }
                                            }
                                        }
                                    }

                                    itemView.findViewById<TextView>(R.id.chat_message_text_other_normal).text =
                                        spannableString
                                    // Runs after the text is set, since it converts the URLSpans
                                    // of the text currently in the view.
                                    itemView.chat_message_text_other_normal.handleUrlClicks { url -> mClickListener.onClickUrl(itemView.chat_message_text_other, url, this.adapterPosition) }
                                } else {
                                    itemView.findViewById<TextView>(R.id.chat_message_text_other_normal).visibility =
                                        View.GONE
                                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_other).visibility =
                                        View.VISIBLE

                                    var cleanMessage = item.message.toString()

                                    if (item.mention_data != null) {
                                        if (item.mention_data.isNotEmpty()) {
                                            for (mention in item.mention_data) {
                                                cleanMessage = mention.shownIn(cleanMessage)
                                            }
                                        }
                                    }

                                    // Same mention rewrite and HTML parse, assigned to the
                                    // SocialTextView, which handles mentions and links through the
                                    // listeners from init.
                                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_other).text =
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
                                            cleanMessage.replace("\n", "<br>"),
                                            Html.FROM_HTML_MODE_COMPACT
                                        ).trim()
                                        else @Suppress("DEPRECATION")
                                        Html.fromHtml(cleanMessage.replace("\n", "<br>")).trim()
                                }
                            } else {
                                itemView.findViewById<SocialTextView>(R.id.chat_message_text_other).visibility =
                                    View.GONE
                                itemView.findViewById<TextView>(R.id.chat_message_text_other_normal).visibility =
                                    View.GONE
                            }
                        } else {
                            itemView.findViewById<SocialTextView>(R.id.chat_message_text_other).visibility =
                                View.GONE
                            itemView.findViewById<TextView>(R.id.chat_message_text_other_normal).visibility =
                                View.GONE
                        }
                    } else {
                        itemView.findViewById<SocialTextView>(R.id.chat_message_text_other).visibility =
                            View.GONE
                        itemView.findViewById<TextView>(R.id.chat_message_text_other_normal).visibility =
                            View.GONE
                    }


                    // Resets the colour and icon that a deleted message may have left on this
                    // recycled holder.
                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_other)
                        .setTextColor(itemView.context.resources.getColor(R.color.black))

                    itemView.findViewById<TextView>(R.id.chat_message_date_other)
                        .setTextColor(itemView.context.resources.getColor(R.color.black))

                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_other)
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)

                    // Only "Y" shows the pinned badge.
                    if (item.pinned == "Y") {
                        itemView.findViewById<LinearLayout>(R.id.chat_message_pinned_other).visibility =
                            View.VISIBLE
                    } else {
                        itemView.findViewById<LinearLayout>(R.id.chat_message_pinned_other).visibility =
                            View.GONE
                    }

                    // Same thread block as in the deleted branch above.
                    if (item.thread == "Y") {
                        itemView.findViewById<LinearLayout>(R.id.message_thread_wrapper_other).visibility =
                            View.VISIBLE
                        itemView.findViewById<TextView>(R.id.message_thread_total_comment_other).text =
                            item.thread_count.toString()

                        if (item.thread_followers_data != null) {
                            if (item.thread_followers_data.isNotEmpty()) {
                                itemView.findViewById<RecyclerView>(R.id.message_thread_members_other).visibility =
                                    View.VISIBLE
                                itemView.findViewById<View>(R.id.message_thread_members_separator_other).visibility =
                                    View.VISIBLE

                                val dataThreadMembers = ArrayList<DetailMember>()

                                // Each follower is added only once
                                for (follower in item.thread_followers_data) {
                                    var exist: DetailMember? = null
                                    for (existing in dataThreadMembers) {
                                        if (existing.account_id == follower.account_id) {
                                            exist = existing
                                            break
                                        }
                                    }

                                    if (exist == null) {
                                        dataThreadMembers.add(
                                            DetailMember(
                                                account_id = follower.account_id,
                                                background_image = 0,
                                                created_at = "",
                                                id = follower.account_id,
                                                task_id = 0,
                                                created_by = 0,
                                                type = "",
                                                u_image = follower.image,
                                                u_name = follower.name,
                                            )
                                        )
                                    }
                                }
                                val threadMembersAdapter =
                                    StackMemberAdapter(
                                        dataThreadMembers,
                                        dataThreadMembers.size,
                                        5
                                    )
                                val manager =
                                    LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
                                manager.reverseLayout = true
                                manager.stackFromEnd = true
                                itemView.findViewById<RecyclerView>(R.id.message_thread_members_other).layoutManager =
                                    manager
                                itemView.findViewById<RecyclerView>(R.id.message_thread_members_other).adapter =
                                    threadMembersAdapter
                            } else {
                                itemView.findViewById<RecyclerView>(R.id.message_thread_members_other).visibility =
                                    View.GONE
                                itemView.findViewById<View>(R.id.message_thread_members_separator_other).visibility =
                                    View.GONE
                            }
                        } else {
                            itemView.findViewById<RecyclerView>(R.id.message_thread_members_other).visibility =
                                View.GONE
                            itemView.findViewById<View>(R.id.message_thread_members_separator_other).visibility =
                                View.GONE
                        }
                    } else {
                        itemView.findViewById<LinearLayout>(R.id.message_thread_wrapper_other).visibility =
                            View.GONE
                    }
                }

                // Name and initial are bound for every non-notice row. The initial is the first
                // character of name, or an empty string for an empty name.
                itemView.findViewById<TextView>(R.id.chat_message_title_other).text =
                    item.name

                itemView.findViewById<TextView>(R.id.chat_message_no_image_text).text =
                    item.name.take(1)

                // Avatar. A non-empty image_url is loaded circle-cropped, and the listener hides
                // the fallback layout once the image is ready and shows it when loading fails.
                // Both callbacks return false, so Glide still applies its normal result to the
                // target. An empty url shows the fallback without starting a request, and an
                // exception while the request is set up hides the image view.
                try {
                    itemView.findViewById<ImageView>(R.id.chat_message_image).visibility = View.VISIBLE
                    if (item.image_url.isNotEmpty()) {
                        Glide.with(itemView.context)
                            .load(item.image_url)
                            .apply(
                                RequestOptions()
                                    .circleCrop()
                                    .dontAnimate()
                                    .skipMemoryCache(false)
                                    .priority(Priority.HIGH)
                            )
                            .listener(object : RequestListener<Drawable> {
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Drawable>?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    itemView.findViewById<LinearLayout>(R.id.chat_message_no_image).visibility =
                                        View.VISIBLE
                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Drawable?,
                                    model: Any?,
                                    target: Target<Drawable>?,
                                    dataSource: DataSource?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    itemView.findViewById<LinearLayout>(R.id.chat_message_no_image).visibility =
                                        View.GONE
                                    return false
                                }
                            })
                            .into(itemView.findViewById(R.id.chat_message_image))
                    } else {
                        itemView.findViewById<LinearLayout>(R.id.chat_message_no_image).visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    itemView.findViewById<ImageView>(R.id.chat_message_image).visibility = View.GONE
                }

                if (item.created_at != null) {
                    if (item.created_at.isNotEmpty()) {
                        itemView.findViewById<TextView>(R.id.chat_message_date_other).visibility =
                            View.VISIBLE

                        // Rows with a status go through AppInfo.getLocalTime and rows without one
                        // through DateUtils.parse. The pattern with six fractional digits is tried
                        // first and the plain one on failure; a failure of the plain pattern is
                        // not caught here.
                        if (item.status != null) {
                            val messageLocalTime = try {
                                AppInfo.getLocalTime(
                                    item.created_at,
                                    "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'",
                                    "HH:mm"
                                )
                            } catch (e: Exception) {
                                AppInfo.getLocalTime(
                                    item.created_at,
                                    "yyyy-MM-dd'T'HH:mm:ss'Z'",
                                    "HH:mm"
                                )
                            }

                            itemView.findViewById<TextView>(R.id.chat_message_date_other).text = messageLocalTime
                        } else {
                            val messageDate = try {
                                DateUtils.parse(
                                    item.created_at,
                                    "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'",
                                    "HH:mm"
                                )
                            } catch (e: Exception) {
                                DateUtils.parse(
                                    item.created_at,
                                    "yyyy-MM-dd'T'HH:mm:ss'Z'",
                                    "HH:mm"
                                )
                            }

                            itemView.findViewById<TextView>(R.id.chat_message_date_other).text = messageDate
                        }
                    } else {
                        itemView.findViewById<TextView>(R.id.chat_message_date_other).visibility = View.GONE
                    }
                }

                // In selection mode the avatar wrapper becomes INVISIBLE rather than GONE, so it
                // keeps its space and the bubble does not shift while the checkbox is showing. A
                // deleted message hides both, and outside selection mode the avatar comes back.
                if (item.select_mode) {
                    if (item.status != "DELETED") {
                        itemView.findViewById<CheckBox>(R.id.chat_message_select_other).visibility = View.VISIBLE
                        itemView.findViewById<CheckBox>(R.id.chat_message_select_other).isChecked = item.selected

                        itemView.findViewById<RelativeLayout>(R.id.chat_message_image_wrapper).visibility = View.INVISIBLE
                    } else {
                        itemView.findViewById<CheckBox>(R.id.chat_message_select_other).visibility = View.GONE
                        itemView.findViewById<CheckBox>(R.id.chat_message_select_other).isChecked = false

                        itemView.findViewById<RelativeLayout>(R.id.chat_message_image_wrapper).visibility = View.GONE
                    }
                } else {
                    itemView.findViewById<CheckBox>(R.id.chat_message_select_other).visibility = View.GONE
                    itemView.findViewById<CheckBox>(R.id.chat_message_select_other).isChecked = false

                    itemView.findViewById<RelativeLayout>(R.id.chat_message_image_wrapper).visibility = View.VISIBLE
                }

                // Date header shown when the next item in the list falls on another day
                try {
                    if (item.created_at != null) {
                        if (item.created_at.isNotEmpty()) {
                            // today and yesterday use Calendar.DATE, the same field as
                            // DAY_OF_MONTH in the self holder, and SimpleDateFormat's default
                            // locale.
                            val calendar = Calendar.getInstance()
                            val today = SimpleDateFormat("dd MMMM yyyy").format(calendar.time)
                            calendar.add(Calendar.DATE, -1)
                            val yesterday = SimpleDateFormat("dd MMMM yyyy").format(calendar.time)

                            // The message's date follows the same status split as the time, while
                            // the next entry's date below always uses AppInfo.getLocalTime.
                            val messageDate = if (item.status == null) {
                                try {
                                    DateUtils.parse(
                                        item.created_at,
                                        "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'",
                                        "dd MMMM yyyy"
                                    )
                                } catch (e: Exception) {
                                    DateUtils.parse(
                                        item.created_at,
                                        "yyyy-MM-dd'T'HH:mm:ss'Z'",
                                        "dd MMMM yyyy"
                                    )
                                }
                            } else {
                                try {
                                    AppInfo.getLocalTime(
                                        item.created_at,
                                        "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'",
                                        "dd MMMM yyyy"
                                    )
                                } catch (e: Exception) {
                                    AppInfo.getLocalTime(
                                        item.created_at,
                                        "yyyy-MM-dd'T'HH:mm:ss'Z'",
                                        "dd MMMM yyyy"
                                    )
                                }
                            }

                            // Same rules as the self holder. The last row always shows a header.
                            // Any other row shows one only when the next entry falls on another
                            // day, and older dates are written out only for rows that have a
                            // status.
                            if (adapterPosition == lists.size - 1) {
                                itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_other).visibility =
                                    View.VISIBLE
                                itemView.findViewById<TextView>(R.id.chat_message_time_other).text =
                                    if (today == messageDate) "Today" else if (yesterday == messageDate) "Yesterday" else messageDate
                            } else {
                                // A next entry without created_at hides the header.
                                if (lists[adapterPosition + 1].created_at != null) {
                                    val messageDateNext = try {
                                        AppInfo.getLocalTime(
                                            lists[adapterPosition + 1].created_at ?: "",
                                            "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'",
                                            "dd MMMM yyyy"
                                        )
                                    } catch (e: Exception) {
                                        AppInfo.getLocalTime(
                                            lists[adapterPosition + 1].created_at ?: "",
                                            "yyyy-MM-dd'T'HH:mm:ss'Z'",
                                            "dd MMMM yyyy"
                                        )
                                    }

                                    if (messageDate != messageDateNext) {
                                        if (today == messageDate) {
                                            itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_other).visibility =
                                                View.VISIBLE
                                            itemView.findViewById<TextView>(R.id.chat_message_time_other).text =
                                                "Today"
                                        } else if (yesterday == messageDate) {
                                            itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_other).visibility =
                                                View.VISIBLE
                                            itemView.findViewById<TextView>(R.id.chat_message_time_other).text =
                                                "Yesterday"
                                        } else {
                                            if (item.status != null) {
                                                itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_other).visibility =
                                                    View.VISIBLE
                                                itemView.findViewById<TextView>(R.id.chat_message_time_other).text =
                                                    messageDate
                                            } else {
                                                itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_other).visibility =
                                                    View.GONE
                                            }
                                        }
                                    } else {
                                        itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_other).visibility =
                                            View.GONE
                                    }
                                } else {
                                    itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_other).visibility =
                                        View.GONE
                                }
                            }
                        } else {
                            itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_other).visibility =
                                View.GONE
                        }
                    } else {
                        itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_other).visibility =
                            View.GONE
                    }
                } catch (e: Exception) {
                    // Any failure in this header block only hides the header.
                    itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_other).visibility = View.GONE
                }

                // These nested checks match the self holder's single condition: the file card
                // needs a document with a non-empty url on a message that is not deleted. A null
                // url inside a document throws at the !!.
                if (item.document != null) {
                    if (item.document!!.url!!.isNotEmpty()) {
                        if (item.status != "DELETED") {
                            itemView.findViewById<RelativeLayout>(R.id.chat_message_file_other).visibility = View.VISIBLE
                            itemView.findViewById<TextView>(R.id.chat_message_file_title_other).text =
                                item.document!!.file_name
                            // uppercase and lowercase here use Locale.getDefault(), the same
                            // locale that the no-argument toUpperCase and toLowerCase use in the
                            // other holders.
                            itemView.findViewById<TextView>(R.id.chat_message_file_type_size_other).text =
                                "${item.document!!.extension?.uppercase(Locale.getDefault())} File${if (item.document!!.file_size != null) " • ${calculateSize(
                                    item.document!!.file_size
                                )}" else ""}"

                            // Same extension-to-icon table as the other holders; unknown or null
                            // extensions get the generic icon.
                            itemView.findViewById<ImageView>(R.id.fileAttachmentIcon)
                                .setBackgroundResource(
                                    when (item.document!!.extension?.lowercase(Locale.getDefault())) {
                                        "pdf" -> R.drawable.ic_file_pdf
                                        "jpg" -> R.drawable.ic_file_jpg
                                        "jpeg" -> R.drawable.ic_file_jpg
                                        "png" -> R.drawable.ic_file_png
                                        "svg" -> R.drawable.ic_file_svg
                                        "ppt" -> R.drawable.ic_file_ppt
                                        "pptx" -> R.drawable.ic_file_ppt
                                        "doc" -> R.drawable.ic_file_doc
                                        "docx" -> R.drawable.ic_file_doc
                                        "xls" -> R.drawable.ic_file_xls
                                        "xlsx" -> R.drawable.ic_file_xls
                                        "zip" -> R.drawable.ic_file_zip
                                        else -> R.drawable.ic_file_other
                                    }
                                )
                        } else {
                            itemView.findViewById<RelativeLayout>(R.id.chat_message_file_other).visibility =
                                View.GONE
                        }
                    } else {
                        itemView.findViewById<RelativeLayout>(R.id.chat_message_file_other).visibility =
                            View.GONE
                    }
                } else {
                    itemView.findViewById<RelativeLayout>(R.id.chat_message_file_other).visibility =
                        View.GONE
                }

                // Media loads the same way as in the self holder, without transformations.
                if (item.media != null) {
                    if (item.media!!.url!!.isNotEmpty()) {
                        if (item.status != "DELETED") {
                            try {
                                itemView.findViewById<RelativeLayout>(R.id.chat_message_media_other_wrapper).visibility =
                                    View.VISIBLE

                                // When is_gdrive is 0 the url is loaded; any other value loads a
                                // fixed drawable.
                                Glide.with(itemView.context)
                                    .load(
                                        if (item.media!!.is_gdrive == 0) item.media!!.url else R.drawable.ic_gdrive_not_available
                                    )
                                    .apply(
                                        RequestOptions()
                                            .dontAnimate()
                                            .skipMemoryCache(false)
                                            .priority(Priority.HIGH)
                                    )
                                    .into(itemView.findViewById(R.id.chat_message_media_other))
                            } catch (e: Exception) {
                                itemView.findViewById<RelativeLayout>(R.id.chat_message_media_other_wrapper).visibility =
                                    View.GONE
                            }
                        } else {
                            itemView.findViewById<RelativeLayout>(R.id.chat_message_media_other_wrapper).visibility =
                                View.GONE
                        }
                    } else {
                        itemView.findViewById<RelativeLayout>(R.id.chat_message_media_other_wrapper).visibility =
                            View.GONE
                    }
                } else {
                    itemView.findViewById<RelativeLayout>(R.id.chat_message_media_other_wrapper).visibility =
                        View.GONE
                }

                if (item.link != null) {
                    // Only the first link is shown.
                    if (item.link.isNotEmpty()) {
                        try {
                            itemView.findViewById<RelativeLayout>(R.id.chat_link_other).visibility = View.VISIBLE

                            itemView.findViewById<TextView>(R.id.chat_link_title_other).text =
                                item.link[0]
                        } catch (e: Exception) {
                            itemView.findViewById<RelativeLayout>(R.id.chat_link_other).visibility = View.GONE
                        }
                    } else {
                        itemView.findViewById<RelativeLayout>(R.id.chat_link_other).visibility = View.GONE
                    }
                } else {
                    itemView.findViewById<RelativeLayout>(R.id.chat_link_other).visibility = View.GONE
                }

                if (item.modules != null) {
                    if (item.modules!!.isNotEmpty()) {
                        // Only the first module is drawn: "TASK" shows the task card, and other
                        // names show the submission card.
                        if (item.modules!![0].module_name == "TASK") {
                            try {
                                itemView.findViewById<RelativeLayout>(R.id.chat_message_sub_other).visibility = View.GONE

                                itemView.findViewById<RelativeLayout>(R.id.chat_message_task_other).visibility = View.VISIBLE

                                itemView.findViewById<TextView>(R.id.chat_message_task_title_other).text =
                                    item.modules!![0].title
                                // The title icon is cleared first and set again only when complete
                                // is "Y", so a recycled row does not keep an earlier check mark.
                                itemView.findViewById<TextView>(R.id.chat_message_task_title_other).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

                                val detail = item.modules!![0].detail
                                if (detail != null) {
                                    if (detail.complete != null) {
                                        if (detail.complete == "Y") {
                                            itemView.findViewById<TextView>(R.id.chat_message_task_title_other)
                                                .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_green_14dp, 0, 0, 0)
                                        }
                                    }

                                    val due = detail.due_date
                                    // When a due_date is present, the same "0001-01-01" and
                                    // empty-string rules and the same formatting as the self
                                    // holder apply. A parse failure is caught and hides the task
                                    // card.
                                    if (due != null) {
                                        val projectName =
                                            if (detail.project_name != null) " • ${detail.project_name}" else ""

                                        val dueDate = due.take(10)

                                        if (dueDate != "0001-01-01" && dueDate != "") {
                                            val sdfTime = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context)))
                                            val mSubmittedTime = sdfTime.parse(dueDate)

                                            // The due date is read in the app language and written
                                            // as "dd MMMM yyyy", followed by the project suffix.
                                            itemView.findViewById<TextView>(R.id.chat_message_task_project_date_other).text =
                                                "${SimpleDateFormat("dd MMMM yyyy", Locale(AppInfo.getLanguage(itemView.context))).format(mSubmittedTime)}$projectName"
                                        } else {
                                            itemView.findViewById<TextView>(R.id.chat_message_task_project_date_other).text =
                                                "No Due Date$projectName"
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                itemView.findViewById<RelativeLayout>(R.id.chat_message_task_other).visibility = View.GONE
                            }
                        } else {
                            try {
                                itemView.findViewById<RelativeLayout>(R.id.chat_message_task_other).visibility = View.GONE

                                itemView.findViewById<RelativeLayout>(R.id.chat_message_sub_other).visibility = View.VISIBLE
                                // Placeholder that setSubmission overwrites only for known module
                                // names that have a non-null detail.
                                itemView.findViewById<TextView>(R.id.chat_message_sub_project_date_other).text =
                                    "Date • Status"

                                // modules was checked to be non-empty, so index 0 exists.
                                setSubmission(item.modules!![0])
                            } catch (e: Exception) {
                                itemView.findViewById<RelativeLayout>(R.id.chat_message_sub_other).visibility = View.GONE
                            }
                        }
                    } else {
                        itemView.findViewById<RelativeLayout>(R.id.chat_message_sub_other).visibility = View.GONE

                        itemView.findViewById<RelativeLayout>(R.id.chat_message_task_other).visibility = View.GONE
                    }
                } else {
                    itemView.findViewById<RelativeLayout>(R.id.chat_message_sub_other).visibility = View.GONE

                    itemView.findViewById<RelativeLayout>(R.id.chat_message_task_other).visibility = View.GONE
                }

                // The reply preview follows the self holder's rules: temp fields for rows without
                // a status, refer_message for the others, and nothing for deleted messages.
                if (item.status == null) {
                    if (item.refer_name_temp == null || item.refer_message_temp == null) {
                        itemView.findViewById<LinearLayout>(R.id.chat_message_reply_wrapper_other).visibility =
                            View.GONE
                    } else {
                        itemView.findViewById<LinearLayout>(R.id.chat_message_reply_wrapper_other).visibility =
                            View.VISIBLE

                        itemView.findViewById<TextView>(R.id.chat_message_title_reply_other).text =
                            item.refer_name_temp

                        var cleanMessageTemp = item.refer_message_temp.toString()

                        if (item.mention_data != null) {
                            if (item.mention_data.isNotEmpty()) {
                                for (mention in item.mention_data) {
                                    cleanMessageTemp = mention.shownIn(cleanMessageTemp)
                                }
                            }
                        }

                        // The reply text for rows without a status uses this message's
                        // mention_data and is rendered into a plain TextView without mention
                        // spans.
                        itemView.findViewById<TextView>(R.id.chat_message_reply_other).text =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
                                cleanMessageTemp.replace("\n", "<br>"),
                                Html.FROM_HTML_MODE_COMPACT
                            ).trim()
                            else @Suppress("DEPRECATION")
                            Html.fromHtml(cleanMessageTemp.replace("\n", "<br>")).trim()
                    }
                } else {
                    if (item.status != "DELETED") {
                        // Rows with a status need a non-empty refer_id for the reply to show.
                        if (item.refer_id == null || item.refer_id == "") {
                            itemView.findViewById<LinearLayout>(R.id.chat_message_reply_wrapper_other).visibility =
                                View.GONE
                        } else {
                            itemView.findViewById<LinearLayout>(R.id.chat_message_reply_wrapper_other).visibility =
                                View.VISIBLE

                            if (item.refer_message != null) {
                                val responseRepliedMessage = item.refer_message!!

                                if (responseRepliedMessage.message != null) {
                                    if (responseRepliedMessage.message != "<p></p>" && responseRepliedMessage.message != "") {
                                        itemView.findViewById<TextView>(R.id.chat_message_reply_other).visibility =
                                            View.VISIBLE

                                        var cleanMessageRefer = responseRepliedMessage.message.toString()

                                        if (responseRepliedMessage.mention_data != null) {
                                            if (responseRepliedMessage.mention_data.isNotEmpty()) {
                                                for (mention in responseRepliedMessage.mention_data) {
                                                    cleanMessageRefer = mention.shownIn(cleanMessageRefer)
                                                }
                                            }
                                        }

                                        itemView.findViewById<TextView>(R.id.chat_message_reply_other).text =
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
                                                cleanMessageRefer.replace("\n", "<br>"),
                                                Html.FROM_HTML_MODE_COMPACT
                                            ).trim()
                                            else @Suppress("DEPRECATION")
                                            Html.fromHtml(cleanMessageRefer.replace("\n", "<br>")).trim()
                                    } else {
                                        itemView.findViewById<TextView>(R.id.chat_message_reply_other).visibility =
                                            View.GONE
                                    }
                                } else {
                                    itemView.findViewById<TextView>(R.id.chat_message_reply_other).visibility =
                                        View.GONE
                                }

                                // The replied message's name is shown even when its text is
                                // hidden.
                                itemView.findViewById<TextView>(R.id.chat_message_title_reply_other).text =
                                    responseRepliedMessage.name

                                if (responseRepliedMessage.document != null) {
                                    if (responseRepliedMessage.document!!.url!!.isNotEmpty()) {
                                        // The replied message's own deleted status hides its file
                                        // card.
                                        if (responseRepliedMessage.status != "DELETED") {
                                            itemView.findViewById<RelativeLayout>(R.id.chat_message_file_other_reply).visibility =
                                                View.VISIBLE
                                            itemView.findViewById<TextView>(R.id.chat_message_file_title_other_reply).text =
                                                responseRepliedMessage.document!!.file_name
                                            itemView.findViewById<TextView>(R.id.chat_message_file_type_size_other_reply).text =
                                                "${responseRepliedMessage.document!!.extension?.uppercase(Locale.getDefault())} File${if (responseRepliedMessage.document!!.file_size != null) " • ${calculateSize(responseRepliedMessage.document!!.file_size)}" else ""}"

                                            itemView.findViewById<ImageView>(R.id.fileAttachmentIcon_reply)
                                                .setBackgroundResource(
                                                    when (responseRepliedMessage.document!!.extension?.lowercase(Locale.getDefault())) {
                                                        "pdf" -> R.drawable.ic_file_pdf
                                                        "jpg" -> R.drawable.ic_file_jpg
                                                        "jpeg" -> R.drawable.ic_file_jpg
                                                        "png" -> R.drawable.ic_file_png
                                                        "svg" -> R.drawable.ic_file_svg
                                                        "ppt" -> R.drawable.ic_file_ppt
                                                        "pptx" -> R.drawable.ic_file_ppt
                                                        "doc" -> R.drawable.ic_file_doc
                                                        "docx" -> R.drawable.ic_file_doc
                                                        "xls" -> R.drawable.ic_file_xls
                                                        "xlsx" -> R.drawable.ic_file_xls
                                                        "zip" -> R.drawable.ic_file_zip
                                                        else -> R.drawable.ic_file_other
                                                    }
                                                )
                                        } else {
                                            itemView.findViewById<RelativeLayout>(R.id.chat_message_file_other_reply).visibility =
                                                View.GONE
                                        }
                                    } else {
                                        itemView.findViewById<RelativeLayout>(R.id.chat_message_file_other_reply).visibility =
                                            View.GONE
                                    }
                                } else {
                                    itemView.findViewById<RelativeLayout>(R.id.chat_message_file_other_reply).visibility =
                                        View.GONE
                                }

                                if (responseRepliedMessage.media != null) {
                                    if (responseRepliedMessage.media!!.url!!.isNotEmpty()) {
                                        try {
                                            itemView.findViewById<RelativeLayout>(R.id.chat_message_media_other_wrapper_reply).visibility =
                                                View.VISIBLE

                                            // Reply images get a centre crop and 12-pixel rounded
                                            // corners.
                                            Glide.with(itemView.context)
                                                .load(
                                                    if (responseRepliedMessage.media!!.is_gdrive == 0) responseRepliedMessage.media!!.url else R.drawable.ic_gdrive_not_available
                                                )
                                                .apply(
                                                    RequestOptions()
                                                        .dontAnimate()
                                                        .skipMemoryCache(false)
                                                        .transforms(CenterCrop(), RoundedCorners(12))
                                                        .priority(Priority.HIGH)
                                                )
                                                .into(itemView.findViewById(R.id.chat_message_media_other_reply))
                                        } catch (e: Exception) {
                                            itemView.findViewById<RelativeLayout>(R.id.chat_message_media_other_wrapper_reply).visibility =
                                                View.GONE
                                        }
                                    } else {
                                        itemView.findViewById<RelativeLayout>(R.id.chat_message_media_other_wrapper_reply).visibility =
                                            View.GONE
                                    }
                                } else {
                                    itemView.findViewById<RelativeLayout>(R.id.chat_message_media_other_wrapper_reply).visibility =
                                        View.GONE
                                }

                                if (responseRepliedMessage.link != null) {
                                    if (responseRepliedMessage.link.isNotEmpty()) {
                                        try {
                                            itemView.findViewById<RelativeLayout>(R.id.chat_link_other_reply).visibility =
                                                View.VISIBLE

                                            itemView.findViewById<TextView>(R.id.chat_link_title_other_reply).text =
                                                responseRepliedMessage.link[0]
                                        } catch (e: Exception) {
                                            itemView.findViewById<RelativeLayout>(R.id.chat_link_other_reply).visibility =
                                                View.GONE
                                        }
                                    } else {
                                        itemView.findViewById<RelativeLayout>(R.id.chat_link_other_reply).visibility =
                                            View.GONE
                                    }
                                } else {
                                    itemView.findViewById<RelativeLayout>(R.id.chat_link_other_reply).visibility = View.GONE
                                }

                                if (responseRepliedMessage.modules != null) {
                                    if (responseRepliedMessage.modules!!.isNotEmpty()) {
                                        if (responseRepliedMessage.modules!![0].module_name == "TASK") {
                                            try {
                                                itemView.findViewById<RelativeLayout>(R.id.chat_message_sub_other_reply).visibility =
                                                    View.GONE

                                                itemView.findViewById<RelativeLayout>(R.id.chat_message_task_other_reply).visibility =
                                                    View.VISIBLE

                                                itemView.findViewById<TextView>(R.id.chat_message_task_title_other_reply).text =
                                                    responseRepliedMessage.modules!![0].title
                                                // Clears the title icon first, then sets the check
                                                // mark only when complete is "Y".
                                                itemView.findViewById<TextView>(R.id.chat_message_task_title_other_reply).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

                                                val detail = responseRepliedMessage.modules!![0].detail
                                                if (detail != null) {
                                                    if (detail.complete != null) {
                                                        if (detail.complete == "Y") {
                                                            itemView.findViewById<TextView>(R.id.chat_message_task_title_other_reply)
                                                                .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_green_14dp, 0, 0, 0)
                                                        }
                                                    }

                                                    val due = detail.due_date
                                                    if (due != null) {
                                                        val projectName =
                                                            if (detail.project_name != null) " • ${detail.project_name}" else ""

                                                        val dueDate = due.take(10)

                                                        if (dueDate != "0001-01-01" && dueDate != "") {
                                                            val sdfTime = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context)))
                                                            val mSubmittedTime = sdfTime.parse(dueDate)

                                                            itemView.findViewById<TextView>(R.id.chat_message_task_project_date_other_reply).text =
                                                                "${SimpleDateFormat(
                                                                    "dd MMMM yyyy",
                                                                    Locale(AppInfo.getLanguage(itemView.context))
                                                                ).format(mSubmittedTime)}$projectName"
                                                        } else {
                                                            itemView.findViewById<TextView>(R.id.chat_message_task_project_date_other_reply).text =
                                                                "No Due Date$projectName"
                                                        }
                                                    }
                                                }
                                            } catch (e: Exception) {
                                                itemView.findViewById<RelativeLayout>(R.id.chat_message_task_other_reply).visibility = View.GONE
                                            }
                                        } else {
                                            try {
                                                itemView.findViewById<RelativeLayout>(R.id.chat_message_task_other_reply).visibility = View.GONE

                                                itemView.findViewById<RelativeLayout>(R.id.chat_message_sub_other_reply).visibility = View.VISIBLE
                                                itemView.findViewById<TextView>(R.id.chat_message_sub_project_date_other_reply).text =
                                                    "Date • Status"

                                                // The reply module text is filled by
                                                // setSubmissionReply over the placeholder set above.
                                                setSubmissionReply(responseRepliedMessage.modules!![0])
                                            } catch (e: Exception) {
                                                itemView.findViewById<RelativeLayout>(R.id.chat_message_sub_other_reply).visibility = View.GONE
                                            }
                                        }
                                    } else {
                                        itemView.findViewById<RelativeLayout>(R.id.chat_message_sub_other_reply).visibility =
                                            View.GONE

                                        itemView.findViewById<RelativeLayout>(R.id.chat_message_task_other_reply).visibility =
                                            View.GONE
                                    }
                                } else {
                                    itemView.findViewById<RelativeLayout>(R.id.chat_message_sub_other_reply).visibility = View.GONE

                                    itemView.findViewById<RelativeLayout>(R.id.chat_message_task_other_reply).visibility = View.GONE
                                }
                            }
                        }
                    } else {
                        // Deleted messages show no reply preview.
                        itemView.findViewById<LinearLayout>(R.id.chat_message_reply_wrapper_other).visibility =
                            View.GONE
                    }
                }
            }
        }

        // Turns a size given in KB into a "KB" or "MB" label
        fun calculateSize(size: Double?): String {
            var sizeItem = ""
            if (size != null) {
                // Examples: 3072.0 gives "3.0MB", 100.0 gives "100.0KB" and null gives "0KB"; the
                // divided value prints without rounding.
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

        /**
         * Same mapping as the self holder: codes 0 and 3 to 7 have their own labels, and
         * everything else is pending.
         */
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
                    theString = ctx.getString(R.string.pending)
                }
            }
            return theString
        }

        /**
         * Unlike the self holder, taps here do not leave selection mode, and most callbacks
         * receive the whole row rather than the tapped child view. adapterPosition is read again
         * at each use instead of being stored once.
         */
        override fun onClick(v: View) {
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when (v.id) {
                R.id.chat_link_other -> {
                    // The whole row, not the tapped link card, is passed as the view.
                    mClickListener.onClickLink(this.itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.chat_message_file_other -> {
                    mClickListener.onClickDocument(this.itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.chat_message_media_other -> {
                    mClickListener.onClickMedia(this.itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.chat_message_reply_wrapper_other -> {
                    mClickListener.onClickReply(this.itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.chat_message_sub_other -> {
                    mClickListener.onClickSubmission(this.itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.chat_message_task_other -> {
                    mClickListener.onClickTask(this.itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.chat_message_select_other -> {
                    if (adapterPosition.toInt() != -1) {
                        mClickListener.onClickCheckBox(itemView.findViewById<CheckBox>(R.id.chat_message_select_other), lists[adapterPosition], adapterPosition)
                    }
                }
                R.id.chat_message_text_other -> {
                    if (adapterPosition.toInt() != -1) {
                        mClickListener.onClickMention(theView.findViewById<SocialTextView>(R.id.chat_message_text_other), lists[adapterPosition].name.replace(" ", ""), adapterPosition)
                    }
                }
                R.id.message_thread_wrapper_other -> {
                    mClickListener.onClickThread(this.itemView, lists[adapterPosition], adapterPosition)
                }
            }
        }

        /**
         * Every view that init gives this listener has a branch here, and each forwards the
         * checkbox, the message and the position to the long-click listener; selection state is
         * left to that listener. Returning true, even for a null view or NO_POSITION, consumes the
         * press so no tap follows.
         */
        override fun onLongClick(v: View?): Boolean {
            if(v != null){
                when (v.id) {
                    R.id.chat_message_root_other, R.id.chat_message_text_other_normal, R.id.chat_message_title_other -> {
                        if (adapterPosition.toInt() != -1) {
                            mLongClickListener.onLongClickItem(theView.findViewById<CheckBox>(R.id.chat_message_select_other), lists[adapterPosition], adapterPosition)
                        }
                    }
                    R.id.chat_message_text_other -> {
                        if (adapterPosition.toInt() != -1) {
                            mLongClickListener.onLongClickItem(theView.findViewById<CheckBox>(R.id.chat_message_select_other), lists[adapterPosition], adapterPosition)
                        }
                    }
                    R.id.chat_link_other -> {
                        if (adapterPosition.toInt() != -1) {
                            mLongClickListener.onLongClickItem(theView.findViewById<CheckBox>(R.id.chat_message_select_other), lists[adapterPosition], adapterPosition)
                        }
                    }
                    R.id.chat_message_file_other -> {
                        if (adapterPosition.toInt() != -1) {
                            mLongClickListener.onLongClickItem(theView.findViewById<CheckBox>(R.id.chat_message_select_other), lists[adapterPosition], adapterPosition)
                        }
                    }
                    R.id.chat_message_media_other -> {
                        if (adapterPosition.toInt() != -1) {
                            mLongClickListener.onLongClickItem(theView.findViewById<CheckBox>(R.id.chat_message_select_other), lists[adapterPosition], adapterPosition)
                        }
                    }
                    R.id.chat_message_reply_wrapper_other -> {
                        if (adapterPosition.toInt() != -1) {
                            mLongClickListener.onLongClickItem(theView.findViewById<CheckBox>(R.id.chat_message_select_other), lists[adapterPosition], adapterPosition)
                        }
                    }
                    R.id.chat_message_sub_other -> {
                        if (adapterPosition.toInt() != -1) {
                            mLongClickListener.onLongClickItem(theView.findViewById<CheckBox>(R.id.chat_message_select_other), lists[adapterPosition], adapterPosition)
                        }
                    }
                    R.id.chat_message_task_other -> {
                        if (adapterPosition.toInt() != -1) {
                            mLongClickListener.onLongClickItem(theView.findViewById<CheckBox>(R.id.chat_message_select_other), lists[adapterPosition], adapterPosition)
                        }
                    }
                }
            }
            return true
        }

        // Fills a chat message's submission row by module name, with title, icon, date or amount text and status text.
        fun setSubmission(module: MessageModule) {
            // A null detail returns after only the icon is set, which leaves the caller's
            // placeholder. Date parse failures are swallowed and keep "Date", and unknown module
            // names change nothing.
            when (module.module_name) {
                "OVERTIME" -> {
                    itemView.findViewById<ImageView>(R.id.chat_message_sub_icon_other).setBackgroundResource(R.drawable.ic_overtime)
                    val detail = module.detail ?: return
                    itemView.findViewById<TextView>(R.id.chat_message_sub_title_other).text = itemView.context.getString(R.string.overtime)

                    var dateStr = "Date"
                    detail.date?.let {
                        val validDate = it.take(10)
                        if (validDate != "0001-01-01" && validDate != "") {
                            try {
                                // parse throws ParseException on bad input instead of returning
                                // null, and the empty catch keeps "Date".
                                dateStr = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context)))
                                    .parse(validDate)
                                    .let { d -> SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(itemView.context))).format(d) }
                            } catch (e: Exception) {
                            }
                        }
                    }

                    var statusStr = "No Status"
                    detail.status?.let {
                        statusStr = getStatusName(it.toInt(), itemView.context)
                    }

                    itemView.findViewById<TextView>(R.id.chat_message_sub_project_date_other).text = "$dateStr • $statusStr"
                }
                "OVERTIME_REQ" -> {
                    itemView.findViewById<ImageView>(R.id.chat_message_sub_icon_other).setBackgroundResource(R.drawable.ic_ovt_requisition)
                    val detail = module.detail ?: return
                    itemView.findViewById<TextView>(R.id.chat_message_sub_title_other).text = itemView.context.getString(R.string.overtime_requisition)

                    var dateStr = "Date"
                    detail.date?.let {
                        val validDate = it.take(10)
                        if (validDate != "0001-01-01" && validDate != "") {
                            try {
                                dateStr = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context)))
                                    .parse(validDate)
                                    .let { d -> SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(itemView.context))).format(d) }
                            } catch (e: Exception) {
                            }
                        }
                    }

                    var statusStr = "No Status"
                    detail.status?.let {
                        statusStr = getStatusName(it.toInt(), itemView.context)
                    }

                    itemView.findViewById<TextView>(R.id.chat_message_sub_project_date_other).text = "$dateStr • $statusStr"
                }
                "CASH_ADVANCE" -> {
                    itemView.findViewById<ImageView>(R.id.chat_message_sub_icon_other).setBackgroundResource(R.drawable.ic_cash_advance)
                    val detail = module.detail ?: return
                    itemView.findViewById<TextView>(R.id.chat_message_sub_title_other).text = itemView.context.getString(R.string.cash_advance)

                    // In this branch the variable named dateStr holds the formatted amount;
                    // without an amount it stays "Amount".
                    var dateStr = "Amount"
                    detail.amount?.let {
                        dateStr = AppInfo.calculateAmount(it.toDouble(), detail.currency ?: "IDR")
                    }

                    var statusStr = "No Status"
                    detail.status?.let {
                        statusStr = getStatusName(it.toInt(), itemView.context)
                    }

                    itemView.findViewById<TextView>(R.id.chat_message_sub_project_date_other).text = "$dateStr • $statusStr"
                }
                "MONTHLY_APPROVAL" -> {
                    itemView.findViewById<ImageView>(R.id.chat_message_sub_icon_other).setBackgroundResource(R.drawable.ic_monthly_approval)
                    val detail = module.detail ?: return
                    itemView.findViewById<TextView>(R.id.chat_message_sub_title_other).text = itemView.context.getString(R.string.monthly_approval)

                    // return@let leaves only the let block and yields "month year". Without a year
                    // the month alone is the result, and without a month the text is "Date".
                    val dateStr = detail.month?.let {
                        val year = detail.year
                        if(year != null) {
                            return@let "$it ${year.toInt()}"
                        }

                        it
                    } ?: "Date"

                    var statusStr = "No Status"
                    detail.status?.let {
                        statusStr = getStatusName(it.toInt(), itemView.context)
                    }

                    itemView.findViewById<TextView>(R.id.chat_message_sub_project_date_other).text = "$dateStr • $statusStr"
                }
                "LEAVE" -> {
                    itemView.findViewById<ImageView>(R.id.chat_message_sub_icon_other).setBackgroundResource(R.drawable.ic_leave)
                    val detail = module.detail ?: return
                    // The leave title comes from detail.type and is written only when type is
                    // non-null.
                    detail.type?.let { itemView.findViewById<TextView>(R.id.chat_message_sub_title_other).text = it }

                    var dateStr = "Date"
                    if (detail.start_date != null && detail.end_date != null) {
                        // Different raw start and end values give "dd MMM - dd MMM yyyy"; equal
                        // values give a single "dd MMM yyyy". Any "0001-01-01" or empty part keeps
                        // "Date".
                        if(detail.start_date != detail.end_date) {
                            val validStartDate = detail.start_date.take(10)
                            val validEndDate = detail.end_date.take(10)
                            if (validStartDate != "0001-01-01" && validStartDate != "" &&
                                validEndDate != "0001-01-01" && validEndDate != "") {
                                try {
                                    val startDate = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context)))
                                        .parse(validStartDate)
                                        .let { d -> SimpleDateFormat("dd MMM", Locale(AppInfo.getLanguage(itemView.context))).format(d) }

                                    val endDate = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context)))
                                        .parse(validEndDate)
                                        .let { d -> SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(itemView.context))).format(d) }

                                    dateStr = "$startDate - $endDate"
                                } catch (e: Exception) {
                                }
                            }
                        } else {
                            val validDate = detail.start_date.take(10)
                            if (validDate != "0001-01-01" && validDate != "") {
                                try {
                                    dateStr = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context)))
                                        .parse(validDate)
                                        .let { d -> SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(itemView.context))).format(d) }
                                } catch (e: Exception) {
                                }
                            }
                        }
                    }

                    var statusStr = "No Status"
                    detail.status?.let {
                        statusStr = getStatusName(it.toInt(), itemView.context)
                    }

                    itemView.findViewById<TextView>(R.id.chat_message_sub_project_date_other).text = "$dateStr • $statusStr"
                }
                "BUSINESS_TRIP" -> {
                    itemView.findViewById<ImageView>(R.id.chat_message_sub_icon_other).setBackgroundResource(R.drawable.ic_bussiness_trip)
                    val detail = module.detail ?: return
                    itemView.findViewById<TextView>(R.id.chat_message_sub_title_other).text = itemView.context.getString(R.string.business_trip)

                    var dateStr = "Date"
                    // Business trips read travel_date with the same "0001-01-01", empty-string and
                    // format rules as the date of the other modules.
                    detail.travel_date?.let {
                        val validDate = it.take(10)
                        if (validDate != "0001-01-01" && validDate != "") {
                            try {
                                dateStr = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context)))
                                    .parse(validDate)
                                    .let { d -> SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(itemView.context))).format(d) }
                            } catch (e: Exception) {
                            }
                        }
                    }

                    var statusStr = "No Status"
                    detail.status?.let {
                        statusStr = getStatusName(it.toInt(), itemView.context)
                    }

                    itemView.findViewById<TextView>(R.id.chat_message_sub_project_date_other).text = "$dateStr • $statusStr"
                }
                "EXCEPTIONAL" -> {
                    itemView.findViewById<ImageView>(R.id.chat_message_sub_icon_other).setBackgroundResource(R.drawable.ic_exceptional)
                    val detail = module.detail ?: return
                    detail.type?.let { itemView.findViewById<TextView>(R.id.chat_message_sub_title_other).text = it }

                    var dateStr = "Date"
                    detail.date?.let {
                        val validDate = it.take(10)
                        if (validDate != "0001-01-01" && validDate != "") {
                            try {
                                dateStr = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context)))
                                    .parse(validDate)
                                    .let { d -> SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(itemView.context))).format(d) }
                            } catch (e: Exception) {
                            }
                        }
                    }

                    var statusStr = "No Status"
                    detail.status?.let {
                        statusStr = getStatusName(it.toInt(), itemView.context)
                    }

                    itemView.findViewById<TextView>(R.id.chat_message_sub_project_date_other).text = "$dateStr • $statusStr"
                }
                "CLAIM" -> {
                    itemView.findViewById<ImageView>(R.id.chat_message_sub_icon_other).setBackgroundResource(R.drawable.ic_claim)
                    val detail = module.detail ?: return
                    itemView.findViewById<TextView>(R.id.chat_message_sub_title_other).text = itemView.context.getString(R.string.claim)

                    var dateStr = "Amount"
                    // Claims read total_amount and always format it with "IDR".
                    detail.total_amount?.let {
                        dateStr = AppInfo.calculateAmount(it.toDouble(), "IDR")
                    }

                    var statusStr = "No Status"
                    detail.status?.let {
                        statusStr = getStatusName(it.toInt(), itemView.context)
                    }

                    itemView.findViewById<TextView>(R.id.chat_message_sub_project_date_other).text = "$dateStr • $statusStr"
                }
            }
        }

        /**
         * Fills the reply submission row for another person's message, using the same text rules
         * as setSubmission. Each branch sets the icon first and then works inside detail?.apply,
         * so a null detail leaves the icon and the caller's placeholder. Inside apply, the locals
         * date, amount and status shadow the detail's properties of the same names, which is why
         * the detail's fields are read through this.status, this.date or this.amount.
         */
        fun setSubmissionReply(module: MessageModule) {
            val detail = module.detail
            val moduleName = module.module_name
            itemView.apply out@ {
                when (moduleName) {
                    "BUSINESS_TRIP" -> {
                        // The icon is set before the detail check, so it matches the module even
                        // when detail is null.
                        findViewById<ImageView>(R.id.chat_message_sub_icon_other_reply).setBackgroundResource(R.drawable.ic_bussiness_trip)
                        detail?.apply {
                            var date = "Date"
                            var status = "No Status"
                            findViewById<TextView>(R.id.chat_message_sub_title_other_reply).setText(context.getString(R.string.business_trip))
                            // Inside travel_date?.apply the receiver is the date string, so
                            // take(10) cuts that string, while date still refers to the local
                            // result.
                            travel_date?.apply {
                                try {
                                    val subbedDate = take(10)
                                    if (subbedDate != "0001-01-01" && subbedDate != "") {
                                        val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(context)))
                                        val firstDate = inputFormat.parse(subbedDate)
                                        val outputFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(context)))
                                        date = outputFormat.format(firstDate)
                                    }
                                } catch (_: Exception) {
                                }
                            }
                            this.status?.apply {
                                // The assignment targets the local status, because a local
                                // variable takes precedence over a receiver property of the same
                                // name.
                                status = getStatusName(toInt(), context)
                            }
                            findViewById<TextView>(R.id.chat_message_sub_project_date_other_reply).setText("$date • $status")
                        }
                    }
                    "CASH_ADVANCE" -> {
                        findViewById<ImageView>(R.id.chat_message_sub_icon_other_reply).setBackgroundResource(R.drawable.ic_cash_advance)
                        detail?.apply {
                            var status = "No Status"
                            var amount = "Amount"
                            findViewById<TextView>(R.id.chat_message_sub_title_other_reply).setText(context.getString(R.string.cash_advance))
                            this.amount?.apply {
                                // currency is read from the detail, with "IDR" used when it is
                                // null.
                                amount = AppInfo.calculateAmount(toDouble(), currency ?: "IDR")
                            }
                            this.status?.apply {
                                status = getStatusName(toInt(), context)
                            }
                            findViewById<TextView>(R.id.chat_message_sub_project_date_other_reply).setText("$amount • $status")
                        }
                    }
                    "CLAIM" -> {
                        findViewById<ImageView>(R.id.chat_message_sub_icon_other_reply).setBackgroundResource(R.drawable.ic_claim)
                        detail?.apply {
                            findViewById<TextView>(R.id.chat_message_sub_title_other_reply).setText(context.getString(R.string.claim))
                            var amount = "Amount"
                            var status = "No Status"
                            total_amount?.apply {
                                amount = AppInfo.calculateAmount(toDouble(), "IDR")
                            }
                            this.status?.apply {
                                status = getStatusName(toInt(), context)
                            }
                            findViewById<TextView>(R.id.chat_message_sub_project_date_other_reply).setText("$amount • $status")
                        }
                    }
                    "EXCEPTIONAL" -> {
                        // Exceptional titles come from detail.type and are written only when type
                        // is non-null.
                        findViewById<ImageView>(R.id.chat_message_sub_icon_other_reply).setBackgroundResource(R.drawable.ic_exceptional)
                        detail?.apply {
                            var date = "Date"
                            var status = "No Status"
                            type?.apply {
                                findViewById<TextView>(R.id.chat_message_sub_title_other_reply).setText(this)
                            }
                            this.date?.apply {
                                try {
                                    val subbedDate = take(10)
                                    if (subbedDate != "0001-01-01" && subbedDate != "") {
                                        val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(context)))
                                        val firstDate = inputFormat.parse(subbedDate)
                                        val outputFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(context)))
                                        date = outputFormat.format(firstDate)
                                    }
                                } catch (_: Exception) {
                                }
                            }
                            this.status?.apply {
                                status = getStatusName(toInt(), context)
                            }
                            findViewById<TextView>(R.id.chat_message_sub_project_date_other_reply).setText("$date • $status")
                        }
                    }
                    "OVERTIME" -> {
                        findViewById<ImageView>(R.id.chat_message_sub_icon_other_reply).setBackgroundResource(R.drawable.ic_overtime)
                        detail?.apply {
                            var date = "Date"
                            var status = "No Status"
                            findViewById<TextView>(R.id.chat_message_sub_title_other_reply).setText(context.getString(R.string.overtime))
                            this.date?.apply {
                                try {
                                    val subbedDate = take(10)
                                    if (subbedDate != "0001-01-01" && subbedDate != "") {
                                        val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(context)))
                                        val firstDate = inputFormat.parse(subbedDate)
                                        val outputFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(context)))
                                        date = outputFormat.format(firstDate)
                                    }
                                } catch (_: Exception) {
                                }
                            }
                            this.status?.apply {
                                status = getStatusName(toInt(), context)
                            }
                            findViewById<TextView>(R.id.chat_message_sub_project_date_other_reply).setText("$date • $status")
                        }
                    }
                    "OVERTIME_REQ" -> {
                        findViewById<ImageView>(R.id.chat_message_sub_icon_other_reply).setBackgroundResource(R.drawable.ic_ovt_requisition)
                        detail?.apply {
                            var date = "Date"
                            var status = "No Status"
                            findViewById<TextView>(R.id.chat_message_sub_title_other_reply).setText(context.getString(R.string.overtime_requisition))
                            this.date?.apply {
                                try {
                                    val subbedDate = take(10)
                                    if (subbedDate != "0001-01-01" && subbedDate != "") {
                                        val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(context)))
                                        val firstDate = inputFormat.parse(subbedDate)
                                        val outputFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(context)))
                                        date = outputFormat.format(firstDate)
                                    }
                                } catch (_: Exception) {
                                }
                            }
                            this.status?.apply {
                                status = getStatusName(toInt(), context)
                            }
                            findViewById<TextView>(R.id.chat_message_sub_project_date_other_reply).setText("$date • $status")
                        }
                    }
                    "LEAVE" -> {
                        findViewById<ImageView>(R.id.chat_message_sub_icon_other_reply).setBackgroundResource(R.drawable.ic_leave)
                        detail?.apply {
                            var date = "Date"
                            var status = "No Status"
                            type?.apply {
                                findViewById<TextView>(R.id.chat_message_sub_title_other_reply).setText(this)
                            }
                            val start = start_date
                            val end = end_date
                            // Both ends must be present; otherwise the local date stays "Date".
                            if (start != null && end != null) {
                                if (start != end) {
                                    try {
                                        val firstDateSub = start.take(10)
                                        val sdlDateSub = end.take(10)
                                        // Both parts must be real yyyy-MM-dd values; the start is
                                        // written as "dd MMM" and the end as "dd MMM yyyy", joined
                                        // by " - ".
                                        if (firstDateSub != "0001-01-01" && firstDateSub != "" && sdlDateSub != "0001-01-01" && sdlDateSub != "") {
                                            val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(context)))
                                            val firstDateRaw = inputFormat.parse(firstDateSub)
                                            val outputFormat = SimpleDateFormat("dd MMM", Locale(AppInfo.getLanguage(context)))
                                            val firstDateFormat = outputFormat.format(firstDateRaw)
                                            val secondDateRaw = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(context))).parse(sdlDateSub)
                                            val sdlDateFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(context)))
                                            val secondDate = sdlDateFormat.format(secondDateRaw)
                                            date = "$firstDateFormat - $secondDate"
                                        }
                                    } catch (_: Exception) {
                                    }

                                } else {
                                    try {
                                        val subbedDate = start.take(10)
                                        if (subbedDate != "0001-01-01" && subbedDate != "") {
                                            val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(context)))
                                            val firstDate = inputFormat.parse(subbedDate)
                                            val outputFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(context)))
                                            date = outputFormat.format(firstDate)
                                        }
                                    } catch (_: Exception) {
                                    }
                                }
                            }
                            this.status?.apply {
                                status = getStatusName(toInt(), context)
                            }
                            findViewById<TextView>(R.id.chat_message_sub_project_date_other_reply).setText("$date • $status")
                        }
                    }
                    "MONTHLY_APPROVAL" -> {
                        findViewById<ImageView>(R.id.chat_message_sub_icon_other_reply).setBackgroundResource(R.drawable.ic_monthly_approval)
                        detail?.apply {
                            var date = "Date"
                            var status = "No Status"
                            findViewById<TextView>(R.id.chat_message_sub_title_other_reply).setText(context.getString(R.string.monthly_approval))
                            month?.apply {
                                // Inside month?.apply, this is the month string, so the result is
                                // "month year" when year exists and the month alone otherwise.
                                date = year?.let { "$this ${it.toInt()}" } ?: this
                            }
                            this.status?.apply {
                                status = getStatusName(toInt(), context)
                            }
                            findViewById<TextView>(R.id.chat_message_sub_project_date_other_reply).setText("$date • $status")
                        }
                    }
                }
            }
        }
    }

    // Binds rows whose is_self is "thread", using the pinned-card layout. The card shows the
    // poster's name and avatar, a time and room line, the message text or its deleted placeholder,
    // and attachments and modules. Its init only forwards mention taps from the SocialTextView.
    inner class ViewHolderThread(itemView: View) :
            RecyclerView.ViewHolder(itemView), View.OnClickListener {

        init {
            // Forwards taps on a mention to the adapter's listener
            itemView.findViewById<SocialTextView>(R.id.chat_pinned_message).setOnMentionClickListener { view, text ->
                mClickListener.onClickMention(view, text.toString(), adapterPosition)
            }
        }

        override fun onClick(v: View?) {
            when (v!!.id) {

            }
        }

        /**
         * Unlike the other holders, this has no notice handling and no day header.
         */
        @SuppressLint("SetTextI18n", "SimpleDateFormat", "UseCompatLoadingForDrawables")
        fun bindItems(item: DataMessage) {
            itemView.findViewById<TextView>(R.id.chat_pinned_title).text = item.name
            // The time part is filled only when created_at is non-empty and status is non-null;
            // otherwise it is an empty string. The two patterns are tried as in the other holders,
            // and a failure of the second one is not caught.
            val postDate = if (item.created_at?.isNotEmpty() == true && item.status !== null) {
                try {
                    AppInfo.getLocalTime(item.created_at!!, "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", "MMM dd yyyy HH:mm")
                } catch (e: Exception) {
                    AppInfo.getLocalTime(item.created_at!!, "yyyy-MM-dd'T'HH:mm:ss'Z'", "MMM dd yyyy HH:mm")
                }
            }else {
                ""
            }
            // Bold and the brand colour cover the room name only. They start after the time and
            // the three characters " • ", so a time of length n gives spans from n + 3 to the end.
            // With an empty time the line starts with " • " and the spans begin at 3.
            val dateRoom = "$postDate • ${item.room_name}"
            val spannableRoom = SpannableString(dateRoom)
            spannableRoom.setSpan(
                    StyleSpan(Typeface.BOLD),
                    postDate.length + 3,
                    spannableRoom.length,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
            spannableRoom.setSpan(
                    ForegroundColorSpan(itemView.resources.getColor(R.color.mainSolroren)),
                    postDate.length + 3,
                    spannableRoom.length,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
            itemView.findViewById<TextView>(R.id.chat_pinned_date_room).text = spannableRoom
            // These three strips are never shown in this card, and hiding them on every bind keeps
            // a recycled view consistent.
            itemView.findViewById<LinearLayout>(R.id.chat_pinned_show_wrapper).visibility = View.GONE
            itemView.findViewById<LinearLayout>(R.id.chat_thread_attribute_wrapper).visibility = View.GONE
            itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper).visibility = View.GONE

            try {
                // A null image_url throws at the !!, and the catch hides the avatar image view. An
                // empty url shows the fallback layout without starting a request. Both listener
                // callbacks return false, so Glide still updates the target.
                if (item.image_url!!.isNotEmpty()) {
                    val requestOptions = RequestOptions()
                            .circleCrop()
                            .dontAnimate()
                            .skipMemoryCache(false)
                            .priority(Priority.HIGH)
                    Glide.with(itemView.context)
                            .load(item.image_url)
                            .apply(requestOptions)
                            .listener(object : RequestListener<Drawable> {
                                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                    itemView.findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.VISIBLE
                                    return false
                                }

                                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                    itemView.findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.GONE
                                    return false
                                }
                            })
                            .into(itemView.findViewById<View?>(R.id.imageAssign) as ImageView)

                } else {
                    itemView.findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                itemView.findViewById<ImageView>(R.id.imageAssign).visibility = View.GONE
            }

            // Everything except the deleted placeholder is drawn only for messages that are not
            // deleted; the deleted branch changes only the two text views.
            if (item.status != "DELETED") {
                itemView.findViewById<SocialTextView>(R.id.chat_pinned_message).setTextColor(itemView.context.resources.getColor(R.color.black))
                itemView.findViewById<SocialTextView>(R.id.chat_pinned_message).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                // Same null, "<p></p>", empty and whitespace checks as the other holders before a
                // text view is chosen.
                if (item.message != null && item.message != "<p></p>" && item.message != "") {
                    val messageReceiver = item.message!!.toString()
                    if (messageReceiver.trim() != "") {
                        // A closing tag sends the text to the plain TextView with manual mention
                        // spans; other text goes to the SocialTextView.
                        if (item.message!!.indexOf("</") >= 0) {
                            itemView.findViewById<SocialTextView>(R.id.chat_pinned_message).visibility = View.GONE
                            itemView.findViewById<TextView>(R.id.chat_pinned_message_normal).visibility = View.VISIBLE
                            var modifiedMessage = item.message!!.toString()
                            if (item.mention_data !== null && item.mention_data!!.isNotEmpty()) {
                                for (dataMention in item.mention_data!!) {
                                    // Each "@" + account_id in the raw text (not followed by more
                                    // digits) is replaced by "@" + the name with spaces removed, so the mention lookup below can
                                    // find "@Name". For example, "Ann Lee" becomes "AnnLee". This
                                    // must run before fromHtml, because the span search works on
                                    // the parsed text.
                                    modifiedMessage = dataMention.shownIn(modifiedMessage)
                                }
                            }

                            // Newlines become <br> before parsing, and trim drops outer whitespace
                            // while keeping the parsed spans.
                            val finalMessage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Html.fromHtml(modifiedMessage.replace("\n","<br>"),Html.FROM_HTML_MODE_COMPACT).trim()
                            }else {
                                Html.fromHtml(modifiedMessage.replace("\n","<br>")).trim()
                            }
                            val spannable = SpannableString(finalMessage)
                            if (item.mention_data !== null && item.mention_data!!.isNotEmpty()) {
                                for (dataMention in item.mention_data!!) {
                                    val nameAccount = dataMention.name!!.replace(" ", "")
                                    val startPosition = spannable.indexOf("@$nameAccount")
                                    if (startPosition != -1) {
                                        // Both spans cover the "@" plus the spaceless name, so
                                        // they end at start + length + 1, and only the first
                                        // occurrence is marked.
                                        spannable.setSpan(ForegroundColorSpan(itemView.resources.getColor(R.color.mainSolroren)), startPosition, startPosition + nameAccount.length + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                        spannable.setSpan(MyClickableSpan(mClickListener, itemView.findViewById<SocialTextView>(R.id.chat_pinned_message), nameAccount, adapterPosition), startPosition, startPosition + nameAccount.length + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                    }
                                }
                            }

                            itemView.findViewById<TextView>(R.id.chat_pinned_message_normal).text = spannable
                        }else {
                            itemView.findViewById<TextView>(R.id.chat_pinned_message_normal).visibility = View.GONE
                            itemView.findViewById<SocialTextView>(R.id.chat_pinned_message).visibility = View.VISIBLE
                            var modifiedMessage = item.message!!.toString()
                            if (item.mention_data !== null && item.mention_data!!.isNotEmpty()) {
                                for (dataMention in item.mention_data!!) {
                                    modifiedMessage = dataMention.shownIn(modifiedMessage)
                                }
                            }
                            itemView.findViewById<SocialTextView>(R.id.chat_pinned_message).text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Html.fromHtml(modifiedMessage.replace("\n","<br>"),Html.FROM_HTML_MODE_COMPACT).trim()
                            }else {
                                Html.fromHtml(modifiedMessage.replace("\n","<br>")).trim()
                            }
                        }
                    }else {
                        itemView.findViewById<TextView>(R.id.chat_pinned_message_normal).visibility = View.GONE
                        itemView.findViewById<SocialTextView>(R.id.chat_pinned_message).visibility = View.GONE
                    }
                }else {
                    itemView.findViewById<TextView>(R.id.chat_pinned_message_normal).visibility = View.GONE
                    itemView.findViewById<SocialTextView>(R.id.chat_pinned_message).visibility = View.GONE
                }

                // Shows the image unless media is null or its url is the empty string. When
                // is_gdrive is 0 the url is loaded; any other value loads a fixed drawable.
                if (item.media !== null && item.media?.url != "") {
                    itemView.findViewById<ImageView>(R.id.chat_pinned_image).visibility = View.VISIBLE
                    val requestOptions = RequestOptions()
                            .dontAnimate()
                            .skipMemoryCache(false)
                            .priority(Priority.HIGH)
                    // Any is_gdrive value other than 0, including null, selects the fixed
                    // drawable.
                    val checkImage = if (item.media?.is_gdrive == 0) {
                        item.media?.url
                    }else {
                        R.drawable.ic_gdrive_not_available
                    }
                    Glide.with(itemView.context)
                            .load(checkImage)
                            .apply(requestOptions)
                            .listener(object : RequestListener<Drawable> {
                                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                    return false
                                }

                                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                    return false
                                }
                            })
                            .into(itemView.findViewById<View?>(R.id.chat_pinned_image) as ImageView)
                }else {
                    itemView.findViewById<ImageView>(R.id.chat_pinned_image).visibility = View.GONE
                }

                // ATTACHMENT - FILE DOKUMEN//
                if (item.document !== null && item.document?.url != "") {

                    itemView.findViewById<RelativeLayout>(R.id.chat_pinned_file).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.chat_pinned_file_title).text = item.document?.file_name
                    // Label example: extension "zip" with size 512.0 gives "ZIP File • 512.0KB";
                    // without a size it is just "ZIP File".
                    val fileTypeSize = "${item.document?.extension?.toUpperCase()} File" + if (item.document?.file_size != null) {
                        " • ${calculateSize(item.document?.file_size)}"
                    } else ""
                    val spannableFileTypeSize = SpannableString(fileTypeSize)
                    itemView.findViewById<TextView>(R.id.chat_pinned_file_type_size).text = spannableFileTypeSize

                    // Case-insensitive match of the extension; anything not listed gets the
                    // generic file icon.
                    val fileExtension : Int = when (item.document?.extension?.toLowerCase()) {
                        "pdf" -> R.drawable.ic_file_pdf
                        "xls" -> R.drawable.ic_file_xls
                        "xlsx" -> R.drawable.ic_file_xls
                        "doc" -> R.drawable.ic_file_doc
                        "docx" -> R.drawable.ic_file_doc
                        "ppt" -> R.drawable.ic_file_ppt
                        "pptx" -> R.drawable.ic_file_ppt
                        "zip" -> R.drawable.ic_file_zip
                        "png" -> R.drawable.ic_file_png
                        "svg" -> R.drawable.ic_file_svg
                        "jpg" -> R.drawable.ic_file_jpg
                        "jpeg" -> R.drawable.ic_file_jpg
                        else -> R.drawable.ic_file_other
                    }
                    itemView.findViewById<ImageView>(R.id.fileAttachmentIcon).setBackgroundResource(fileExtension)
                }else {
                    itemView.findViewById<RelativeLayout>(R.id.chat_pinned_file).visibility = View.GONE
                }

                // ATTACHMENT - LINK //
                if (item.link !== null && item.link!!.isNotEmpty()) {
                    itemView.findViewById<RelativeLayout>(R.id.chat_pinned_link).visibility = View.VISIBLE
                    // The link title prefers a non-empty link_address and otherwise shows the
                    // first link.
                    itemView.findViewById<TextView>(R.id.chat_pinned_link_title).text = if (item.link_address != null) {
                        if (item.link_address!!.isNotEmpty()) item.link_address!! else item.link!![0]
                    }else {
                        item.link!![0]
                    }
                }else {
                    itemView.findViewById<RelativeLayout>(R.id.chat_pinned_link).visibility = View.GONE
                }
                if (item.modules !== null && item.modules?.isNotEmpty() == true) {
                    try {
                        // Only the first module is drawn. Any exception inside, such as a due date
                        // that fails to parse, hides both the task card and the submission card.
                        val eachModule = item.modules?.get(0)
                        // Task module
                        if (eachModule!!.module_name == "TASK") {
                            // Task and submission cards exclude each other, so each branch hides
                            // the other one.
                            itemView.findViewById<RelativeLayout>(R.id.chat_pinned_task).visibility = View.VISIBLE
                            itemView.findViewById<RelativeLayout>(R.id.chat_pinned_sub).visibility = View.GONE

                            itemView.findViewById<TextView>(R.id.chat_pinned_task_title).text = eachModule.title


                            eachModule.detail?.let { itemDetail ->
                                itemDetail.complete?.let { completedStatus ->
                                    if (completedStatus == "Y") {
                                        itemView.findViewById<TextView>(R.id.chat_pinned_task_title).setCompoundDrawablesWithIntrinsicBounds(
                                            R.drawable.ic_check_green_14dp, 0, 0, 0
                                        )
                                    }
                                }
                                itemDetail.due_date?.let { dueDateIsoString ->
                                    val projectName: String = if (itemDetail.project_name != null) {
                                        " • ${itemDetail.project_name}"
                                    } else {
                                        ""
                                    }
                                    // The first ten characters are the yyyy-MM-dd part. The value
                                    // "0001-01-01" or an empty string shows "No Due Date", still
                                    // followed by the project suffix.
                                    val toDate = dueDateIsoString.take(10)
                                    if (toDate != "0001-01-01" && toDate != "") {
                                        val initLocale = AppInfo.getLanguage(itemView.context)
                                        val locale = Locale(initLocale)
                                        val currentFormat =
                                            SimpleDateFormat("yyyy-MM-dd", locale).parse(toDate)
                                        // The date is written as "dd MMMM yyyy" in the app
                                        // language, followed by the project suffix when a project
                                        // name exists.
                                        val stringDate = SimpleDateFormat(
                                            "dd MMMM yyyy",
                                            Locale(AppInfo.getLanguage(itemView.context))
                                        ).format(currentFormat!!)
                                        itemView.findViewById<TextView>(R.id.chat_pinned_task_type_size).text =
                                            "$stringDate$projectName"
                                    } else {
                                        itemView.findViewById<TextView>(R.id.chat_pinned_task_type_size).text =
                                            "No Due Date$projectName"
                                    }
                                }
                            }
                        } else {
                            // Module selain task == submission
                            itemView.findViewById<RelativeLayout>(R.id.chat_pinned_sub).visibility = View.VISIBLE
                            // setSubmission fills the card's icon, title and "date or amount •
                            // status" line for the module names it knows.
                            itemView.findViewById<RelativeLayout>(R.id.chat_pinned_task).visibility = View.GONE

                            setSubmission(eachModule)
                        }
                    }catch (e: Exception) {
                        itemView.findViewById<RelativeLayout>(R.id.chat_pinned_task).visibility = View.GONE
                        itemView.findViewById<RelativeLayout>(R.id.chat_pinned_sub).visibility = View.GONE
                    }
                }else {
                    itemView.findViewById<RelativeLayout>(R.id.chat_pinned_task).visibility = View.GONE
                    itemView.findViewById<RelativeLayout>(R.id.chat_pinned_sub).visibility = View.GONE
                }

                // Only "Y" shows the pin icon; any other value hides it.
                if (item.pinned == "Y") {
                    itemView.findViewById<LinearLayout>(R.id.chat_pinned_icon_wrapper).visibility = View.VISIBLE
                }else {
                    itemView.findViewById<LinearLayout>(R.id.chat_pinned_icon_wrapper).visibility = View.GONE
                }
            }else {
                // Deleted: a grey placeholder with a stop icon in the SocialTextView, and the HTML
                // text view is hidden.
                itemView.findViewById<SocialTextView>(R.id.chat_pinned_message).visibility = View.VISIBLE
                itemView.findViewById<SocialTextView>(R.id.chat_pinned_message).text = "This message was deleted"
                itemView.findViewById<SocialTextView>(R.id.chat_pinned_message).setTextColor(itemView.context.resources.getColor(R.color.grey3))
                itemView.findViewById<SocialTextView>(R.id.chat_pinned_message).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_stop, 0, 0, 0)
                itemView.findViewById<TextView>(R.id.chat_pinned_message_normal).visibility = View.GONE
            }
        }

        @SuppressLint("SetTextI18n")
        fun calculateSize(size: Double?): String {
            if (size != null) {
                val realSize = size / 1024
                if (realSize >= 1) {
                    return "${realSize}MB"
                } else {
                    val myData = size.toDouble()
                    return "${myData}KB"
                }
            } else {
                return "0KB"
            }
        }

        /**
         * Same code-to-label mapping as the other holders, written as a when expression whose else
         * covers every code other than 0 and 3 to 7.
         */
        fun getStatusName(s: Int, ctx: Context): String {
            return when (s) {
                0 -> {
                    ctx.getString(R.string.tab_rejected)
                }
                3 -> {
                    ctx.getString(R.string.tab_approved)
                }
                4 -> {
                    ctx.getString(R.string.revision)
                }
                5 -> {
                    ctx.getString(R.string.verified)
                }
                6 -> {
                    ctx.getString(R.string.waiting_verification)
                }
                7 -> {
                    ctx.getString(R.string.pending_approval)
                }
                else -> {
                    ctx.getString(R.string.pending)
                }
            }
        }

        // Shows the pinned submission's icon, title and a "date/amount • status" line;
        // empty ("0001-01-01") or unparsable dates keep the placeholder text.
        fun setSubmission(module: MessageModule) {
            // The results are locals that start with their placeholder words; each branch
            // overwrites only the values it can work out, and the final line joins them with " •
            // ".
            var date = "Date"
            var amount = "Amount"
            var status = "No Status"
            itemView.run {
                when (module.module_name) {
                    "BUSINESS_TRIP" -> {
                        findViewById<ImageView>(R.id.chat_pinned_sub_icon).setBackgroundResource(R.drawable.ic_bussiness_trip)
                        // with(module.detail ?: return) leaves the method when detail is null,
                        // after the icon has been set. Inside with, the detail is the receiver, so
                        // this.status and this.date read its fields, while bare status and date
                        // refer to the locals, which take precedence.
                        with(module.detail ?: return) {
                            findViewById<TextView>(R.id.chat_pinned_sub_title).text = context.getString(R.string.business_trip)

                            this.travel_date?.let {
                                if (it.take(10) != "0001-01-01" && it.take(10) != "") {
                                    try {
                                        val inputFormat = SimpleDateFormat(
                                            "yyyy-MM-dd",
                                            Locale(AppInfo.getLanguage(context))
                                        )
                                        val outputFormat = SimpleDateFormat(
                                            "dd MMM yyyy",
                                            Locale(AppInfo.getLanguage(context))
                                        )
                                        // Only the first ten characters are parsed. A
                                        // ParseException is ignored and the text keeps "Date".
                                        val inputDate: Date = inputFormat.parse(it.take(10))
                                        val outputText: String = outputFormat.format(inputDate)
                                        date = outputText
                                    } catch (ignored: Exception) {
                                    }
                                }
                            }
                            this.status?.let {
                                status = getStatusName(it.toInt(), context)
                            }

                            run { findViewById<TextView>(R.id.chat_pinned_sub_type_size).text = "$date • $status" }
                        }
                    }

                    "CASH_ADVANCE" -> {
                        findViewById<ImageView>(R.id.chat_pinned_sub_icon).setBackgroundResource(R.drawable.ic_cash_advance)
                        with(module.detail ?: return) {
                            findViewById<TextView>(R.id.chat_pinned_sub_title).text = context.getString(R.string.cash_advance)
                            this.amount?.let {
                                // A present amount is formatted with the detail's currency, or
                                // "IDR" when the currency is null; otherwise the text keeps
                                // "Amount".
                                amount = AppInfo.calculateAmount(it.toDouble(), this.currency
                                    ?: "IDR")
                            }
                            this.status?.let { status = getStatusName(it.toInt(), context) }

                            run { findViewById<TextView>(R.id.chat_pinned_sub_type_size).text = "$amount • $status" }
                        }
                    }

                    "CLAIM" -> {
                        findViewById<ImageView>(R.id.chat_pinned_sub_icon).setBackgroundResource(R.drawable.ic_claim)
                        with(module.detail ?: return) {
                            findViewById<TextView>(R.id.chat_pinned_sub_title).text = context.getString(R.string.claim)
                            this.total_amount?.let {
                                // Claims read total_amount and always pass "IDR".
                                amount = AppInfo.calculateAmount(it.toDouble(), "IDR")
                            }
                            this.status?.let { status = getStatusName(it.toInt(), context) }

                            run { findViewById<TextView>(R.id.chat_pinned_sub_type_size).text = "$amount • $status" }
                        }
                    }

                    "EXCEPTIONAL" -> {
                        findViewById<ImageView>(R.id.chat_pinned_sub_icon).setBackgroundResource(R.drawable.ic_exceptional)
                        with(module.detail ?: return) {
                            // The exceptional title comes from detail.type and is written only
                            // when type is non-null.
                            this.type?.let { findViewById<TextView>(R.id.chat_pinned_sub_title).text = it }
                            this.date?.let {
                                // The else branch and the catch both yield the current local date,
                                // so a "0001-01-01", empty or unparsable value keeps "Date".
                                date = if (it.take(10) != "0001-01-01" && it.take(10) != "") {
                                    try {
                                        val inputFormat = SimpleDateFormat(
                                            "yyyy-MM-dd",
                                            Locale(AppInfo.getLanguage(context))
                                        )
                                        val outputFormat = SimpleDateFormat(
                                            "dd MMM yyyy",
                                            Locale(AppInfo.getLanguage(context))
                                        )
                                        val inputDate: Date = inputFormat.parse(it.take(10))
                                        val outputText: String = outputFormat.format(inputDate)
                                        outputText
                                    } catch (e: Exception) {
                                        date
                                    }
                                } else {
                                    date
                                }
                            }
                            this.status?.let { status = getStatusName(it.toInt(), context) }

                            run { findViewById<TextView>(R.id.chat_pinned_sub_type_size).text = "$date • $status" }
                        }
                    }

                    "OVERTIME" -> {
                        findViewById<ImageView>(R.id.chat_pinned_sub_icon).setBackgroundResource(R.drawable.ic_overtime)
                        with(module.detail ?: return) {
                            findViewById<TextView>(R.id.chat_pinned_sub_title).text = context.getString(R.string.overtime)
                            this.date?.let {
                                // Same date rules as the exceptional branch, applied to the
                                // overtime date.
                                date = if (it.take(10) != "0001-01-01" && it.take(10) != "") {
                                    try {
                                        val inputFormat = SimpleDateFormat(
                                            "yyyy-MM-dd",
                                            Locale(AppInfo.getLanguage(context))
                                        )
                                        val outputFormat = SimpleDateFormat(
                                            "dd MMM yyyy",
                                            Locale(AppInfo.getLanguage(context))
                                        )
                                        val inputDate: Date = inputFormat.parse(it.take(10))
                                        val outputText: String = outputFormat.format(inputDate)
                                        outputText
                                    } catch (e: Exception) {
                                        date
                                    }
                                } else {
                                    date
                                }
                            }
                            this.status?.let { status = getStatusName(it.toInt(), context) }

                            run { findViewById<TextView>(R.id.chat_pinned_sub_type_size).text = "$date • $status" }
                        }
                    }

                    "OVERTIME_REQ" -> {
                        findViewById<ImageView>(R.id.chat_pinned_sub_icon).setBackgroundResource(R.drawable.ic_ovt_requisition)
                        with(module.detail ?: return) {
                            findViewById<TextView>(R.id.chat_pinned_sub_title).text = context.getString(R.string.overtime_requisition)
                            this.date?.let {
                                // Same date rules as OVERTIME, with the requisition icon and
                                // title.
                                date = if (it.take(10) != "0001-01-01" && it.take(10) != "") {
                                    try {
                                        val inputFormat = SimpleDateFormat(
                                            "yyyy-MM-dd",
                                            Locale(AppInfo.getLanguage(context))
                                        )
                                        val outputFormat = SimpleDateFormat(
                                            "dd MMM yyyy",
                                            Locale(AppInfo.getLanguage(context))
                                        )
                                        val inputDate: Date = inputFormat.parse(it.take(10))
                                        val outputText: String = outputFormat.format(inputDate)
                                        outputText
                                    } catch (e: Exception) {
                                        date
                                    }
                                } else {
                                    date
                                }
                            }
                            this.status?.let { status = getStatusName(it.toInt(), context) }

                            run { findViewById<TextView>(R.id.chat_pinned_sub_type_size).text = "$date • $status" }
                        }
                    }

                    "MONTHLY_APPROVAL" -> {
                        findViewById<ImageView>(R.id.chat_pinned_sub_icon).setBackgroundResource(R.drawable.ic_monthly_approval)
                        with(module.detail ?: return) {
                            findViewById<TextView>(R.id.chat_pinned_sub_title).text = context.getString(R.string.monthly_approval)
                            this.month?.let {
                                // Gives "month year" when year is present and the month alone
                                // otherwise; the year goes through toInt first.
                                date = if (this.year != null) "$it ${this.year.toInt()}" else it
                            }
                            this.status?.let { status = getStatusName(it.toInt(), context) }

                            run { findViewById<TextView>(R.id.chat_pinned_sub_type_size).text = "$date • $status" }
                        }
                    }

                    "LEAVE" -> {
                        findViewById<ImageView>(R.id.chat_pinned_sub_icon).setBackgroundResource(R.drawable.ic_leave)
                        with(module.detail ?: return) {
                            this.type?.let { findViewById<TextView>(R.id.chat_pinned_sub_title).text = it }
                            run {
                                this.start_date?.let { start ->
                                    this@with.end_date?.let { end ->
                                        if (start == end) {
                                            if (start.take(10) == "0001-01-01" || start.take(10) == "") return@run

                                            date = try {
                                                val inputFormat = SimpleDateFormat(
                                                    "yyyy-MM-dd",
                                                    Locale(AppInfo.getLanguage(context))
                                                )
                                                val outputFormat = SimpleDateFormat(
                                                    "dd MMM yyyy",
                                                    Locale(AppInfo.getLanguage(context))
                                                )
                                                val inputDate: Date =
                                                    inputFormat.parse(start.take(10))
                                                val outputText: String =
                                                    outputFormat.format(inputDate)

                                                outputText
                                            } catch (e: Exception) {
                                                date
                                            }
                                        } else {
                                            if (start.take(10) == "0001-01-01" || start.take(10) == "") return@run
                                            if (end.take(10) == "0001-01-01" || end.take(10) == "") return@run

                                            date = try {
                                                val inputFormat = SimpleDateFormat(
                                                    "yyyy-MM-dd",
                                                    Locale(AppInfo.getLanguage(context))
                                                )
                                                val outputFormat = SimpleDateFormat(
                                                    "dd MMM",
                                                    Locale(AppInfo.getLanguage(context))
                                                )
                                                val inputDate: Date =
                                                    inputFormat.parse(start.take(10))
                                                val outputText: String =
                                                    outputFormat.format(inputDate)

                                                val endInputFormat = SimpleDateFormat(
                                                    "yyyy-MM-dd",
                                                    Locale(AppInfo.getLanguage(context))
                                                )
                                                val endOutputFormat = SimpleDateFormat(
                                                    "dd MMM yyyy",
                                                    Locale(AppInfo.getLanguage(context))
                                                )
                                                val endInputDate: Date = endInputFormat.parse(end.take(10))
                                                val endOutputText: String =
                                                    endOutputFormat.format(endInputDate)

                                                "$outputText - $endOutputText"
                                            } catch (e: Exception) {
                                                date
                                            }
                                        }
                                    }
                                }
                            }
                            this.status?.let { status = getStatusName(it.toInt(), context) }

                            run { findViewById<TextView>(R.id.chat_pinned_sub_type_size).text = "$date • $status" }
                        }
                    }
                }
            }
        }
    }

    // ClickableSpan for mentions inside HTML text. It is a nested class, not an inner one, so it
    // holds only the listener, view, name and position passed in at bind time.
    class MyClickableSpan(
        var listener: OnItemClickListener,
        var view: SocialView,
        var message: String,
        var position: Int
    ) : ClickableSpan() {

        /**
         * LinkMovementMethod, set by handleUrlClicks, calls this when the span's range is tapped.
         * It passes the stored view, spaceless name and bind-time position to the stored listener.
         */
        override fun onClick(widget: View) {
            listener.onClickMention(view, message, position)
        }

        // Mentions are shown without an underline.
        override fun updateDrawState(ds: TextPaint) {
            // The parent method is not called, so the link colour it would apply is skipped; the
            // ForegroundColorSpan on the same range gives mentions their colour.
            ds.isUnderlineText = false
        }
    }
}
