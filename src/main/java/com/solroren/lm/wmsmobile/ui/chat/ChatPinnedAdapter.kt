/*
 * Binds pinned chat messages into rows of a RecyclerView and sends taps on each part of a row to
 * one OnItemClickListener. setList copies the incoming messages into lists, and onBindViewHolder
 * hands each DataMessage to ViewHolder.bindItems. bindItems shows or hides the date line, month
 * header, avatar, thread followers, message text, media, document, link, task or submission card,
 * and pinned icon. The month header reads the previous entry of lists, so binding depends on the
 * order of that list. Click handlers and mention spans call mClickListener, so
 * setOnItemClickListener has to run before rows are tapped and before messages with HTML mentions
 * are bound.
 */
package com.solroren.lm.wmsmobile.ui.chat

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_payload.MessageModule
import com.solroren.lm.wmsmobile.data.model_response.chat.DataMessage
import com.solroren.lm.wmsmobile.data.model_response.chat.MentionData
import com.solroren.lm.wmsmobile.data.model_response.chat.ThreadFollowersData
import com.solroren.lm.wmsmobile.data.model_response.task.DetailMember
import com.solroren.lm.wmsmobile.ui.adapter.StackMemberAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.hendraanggrian.appcompat.widget.SocialTextView
import com.hendraanggrian.appcompat.widget.SocialView
import kotlinx.android.synthetic.main.row_chat_pinned.view.*

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps one private copy of the messages. Every row reads from lists both when binding and when
 * dispatching clicks, so the list has to match what the RecyclerView was last notified about.
 */
class ChatPinnedAdapter: RecyclerView.Adapter<ChatPinnedAdapter.ViewHolder>() {

    /**
     * Replaced as a whole by setList. ViewHolder reads it by adapterPosition in bindItems and
     * onClick, and for the month header it also reads the entry just before the current one.
     */
    private var lists: MutableList<DataMessage> = ArrayList()
    /**
     * Declared lateinit, so reading it before setOnItemClickListener throws
     * UninitializedPropertyAccessException. That happens on the first click, or during bindItems
     * when an HTML message has a matching mention, because MyClickableSpan is built with this
     * field there.
     */
    lateinit var mClickListener: ChatPinnedAdapter.OnItemClickListener

    /**
     * Rewrites the view's current text so that every URLSpan becomes a ClickableSpan over the same
     * range, which passes the span's url to onClicked. It then installs LinkMovementMethod so
     * those spans receive touches. It works only on the text present at call time, so it has to
     * run again after each new text is set, as bindItems does.
     */
    fun TextView.handleUrlClicks(onClicked: ((String) -> Unit)? = null) {
        // valueOf gives a mutable builder over the current text, so spans can be added and removed
        // while the original URLSpans are still queried from it.
        val spannableString = SpannableStringBuilder.valueOf(text)
        spannableString
            .getSpans(0, spannableString.length, URLSpan::class.java)
            .forEach {
                // The new span takes the start and end of the URLSpan before that span is removed;
                // removing it first would make getSpanStart and getSpanEnd return -1.
                spannableString.setSpan(
                    object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            // onClicked is nullable with a null default, so calling without a
                            // callback turns links into spans that do nothing when tapped.
                            onClicked?.invoke(it.url)
                        }
                    },
                    spannableString.getSpanStart(it),
                    spannableString.getSpanEnd(it),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                // Removing the URLSpan leaves the new ClickableSpan as the only link span on that
                // range, so LinkMovementMethod sends taps to it instead of to URLSpan's default
                // handling.
                spannableString.removeSpan(it)
            }
        text = spannableString
        // Without a movement method, a TextView does not deliver taps to its ClickableSpans.
        movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Hands all content to bindItems, which sets or hides the parts of the row because holders are
     * reused across positions.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    /**
     * Inflates row_chat_pinned with attachToRoot false, because the RecyclerView attaches the view
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.row_chat_pinned, parent,
                false
            )
        )
    }

    override fun getItemCount(): Int = lists.size

    /**
     * Copies the given list with toMutableList, so later changes to the caller's list do not reach
     * the adapter until setList is called again. notifyDataSetChanged then rebinds every visible
     * row, which also refreshes month headers that depend on neighbouring items.
     */
    fun setList(listOfSigns: List<DataMessage>) {
        this.lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }


    /**
     * Every method has an empty default body, so an implementer overrides only the callbacks it
     * needs. The item callbacks receive the row's itemView rather than the tapped child, while
     * onClickUrl and onClickMention receive a SocialView.
     */
    interface OnItemClickListener{
        fun onClickItem(view: View, item: DataMessage, position: Int){}
        fun onClickTask(view: View, item: DataMessage, position: Int){}
        fun onClickSubmission(view: View, item: DataMessage, position: Int){}
        fun onClickShow(view: View, item: DataMessage, position: Int){}
        fun onClickMedia(view: View, item: DataMessage, position: Int){}
        fun onClickLink(view: View, item: DataMessage, position: Int){}
        fun onClickDocument(view: View, item: DataMessage, position: Int){}
        fun onClickUrl(view: SocialView, url: String, position: Int){}
        fun onClickMention(view: SocialView, url: String, position: Int){}
    }

    /**
     * Has to be called before any interaction with the rows; see mClickListener.
     */
    fun setOnItemClickListener(aClickListener: ChatPinnedAdapter.OnItemClickListener){
        mClickListener = aClickListener
    }

    /**
     * Declared inner so it can read lists and mClickListener of the adapter. Listeners are
     * attached once in init and stay through reuse; bindItems only changes content and visibility.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener{

        /**
         * Read from the layout when the holder is created, before any binding turns the text grey.
         * A holder reused after showing a deleted message can then restore its original colours.
         */
        private val defaultMessageColors = itemView.chat_pinned_message.textColors

        /**
         * Each clickable part of the row sends its tap to onClick, which picks the callback from
         * the view id.
         */
        init {
            itemView.findViewById<LinearLayout>(R.id.chat_pinned_root).setOnClickListener(this)
            itemView.findViewById<ImageView>(R.id.chat_pinned_image).setOnClickListener(this)
            itemView.findViewById<RelativeLayout>(R.id.chat_pinned_file).setOnClickListener(this)
            itemView.findViewById<RelativeLayout>(R.id.chat_pinned_link).setOnClickListener(this)
            itemView.findViewById<RelativeLayout>(R.id.chat_pinned_task).setOnClickListener(this)
            itemView.findViewById<RelativeLayout>(R.id.chat_pinned_sub).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.chat_pinned_show_wrapper).setOnClickListener(this)

            // Hyperlinks and mentions detected by SocialTextView are passed on with
            // adapterPosition, which is read when the tap happens, not when the row is bound.
            itemView.findViewById<SocialTextView>(R.id.chat_pinned_message).setOnHyperlinkClickListener { view, text ->
                mClickListener.onClickUrl(view, text.toString(), adapterPosition)
            }

            itemView.findViewById<SocialTextView>(R.id.chat_pinned_message).setOnMentionClickListener { view, text ->
                mClickListener.onClickMention(view, text.toString(), adapterPosition)
            }
            // This call only converts whatever URL spans the plain TextView holds at creation.
            // bindItems calls handleUrlClicks again after setting HTML content, since new text
            // brings new URLSpans.
            itemView.findViewById<TextView>(R.id.chat_pinned_message_normal).handleUrlClicks { url ->
                mClickListener.onClickUrl(itemView.chat_pinned_message, url, adapterPosition)
            }
        }

        /**
         * Fills the row from item in a fixed order: the date and room line, the month header, the
         * avatar, the thread info, and then either the full message body or the deleted state.
         * Sections are shown or hidden explicitly in their branches because holders are reused.
         */
        @SuppressLint("SetTextI18n", "SimpleDateFormat", "UseCompatLoadingForDrawables")
        fun bindItems(item: DataMessage) {
            //DATE ROOM
            itemView.chat_pinned_title.text = item.name

            // The date part is formatted only when created_at is non-empty and status is non-null;
            // otherwise it is empty and the line starts with the separator. getLocalTime is first
            // tried with a pattern that has a six-digit fraction, and any exception retries with
            // the pattern without a fraction. An exception from the second attempt is not caught
            // here.
            val strFinalDate: String = if (item.created_at != null){
                if ( item.created_at.isNotEmpty()&& item.status != null) {
                    try {
                        AppInfo.getLocalTime(item.created_at,"yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", "MMM dd yyyy HH:mm")
                    }catch (e:Exception){
                        AppInfo.getLocalTime(item.created_at,"yyyy-MM-dd'T'HH:mm:ss'Z'", "MMM dd yyyy HH:mm")
                    }
                }else {""}
            } else {""}

                val strFinal = strFinalDate + " \u2022 " + item.room_name
                val spannableString = SpannableString(strFinal)

                // Bold and the main colour cover only the room name, from just after the separator
                // to the end. SPAN_EXCLUSIVE_INCLUSIVE would let text appended at the end take on
                // the same style.
                val styleSpanRoom = StyleSpan(Typeface.BOLD)
                spannableString.setSpan(
                    styleSpanRoom,
                    strFinalDate.length + 3,
                    spannableString.length,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                )

                //change text color
                spannableString.setSpan(
                    ForegroundColorSpan( itemView.resources.getColor(R.color.mainSolroren)),
                    strFinalDate.length + 3,
                    spannableString.length,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                )

                itemView.chat_pinned_date_room.text = spannableString

                // Decides whether to show a month header above this row. The header text is
                // created_at formatted as the full month name and year. Any exception in this
                // block, including one from formatting the previous item, hides the header.
                try {
                    //IF CREATED AT
                    if (item.created_at != null) {
                        if (item.created_at.isNotEmpty()) {
                            val sdf = SimpleDateFormat("MMMM yyyy")
                            val currentDate = sdf.format(Date())

                            val strTime: String = try {
                                    AppInfo.getLocalTime(item.created_at,"yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", "MMMM yyyy")
                            }catch (e:Exception){
                                AppInfo.getLocalTime(item.created_at,"yyyy-MM-dd'T'HH:mm:ss'Z'", "MMMM yyyy")
                            }

                            //SHOW MONTH HEADER WHEN IT DIFFERS FROM THE PREVIOUS ITEM
                            if (adapterPosition == 0) {
                                // The first position always shows its header, since there is no
                                // earlier row to compare with.
                                itemView.chat_message_time_wrapper.visibility = View.VISIBLE

                                itemView.chat_message_time_text.text = strTime
                            } else {

                                // Reads the previous message straight from lists and formats it
                                // the same way, so rows that fall in the same month share one
                                // header. A null created_at on the previous item falls back to an
                                // empty string, and any failure in formatting it ends in the catch
                                // below.
                                val prevDate: String = try {
                                    AppInfo.getLocalTime(lists[adapterPosition-1].created_at ?: "","yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", "MMMM yyyy")

                                }catch (e:Exception){
                                    AppInfo.getLocalTime(lists[adapterPosition-1].created_at ?: "","yyyy-MM-dd'T'HH:mm:ss'Z'", "MMMM yyyy")

                                }

                                // Compares the two "MMMM yyyy" strings. If they are equal the
                                // header is GONE; if they differ in month or year the header is
                                // shown with strTime.
                                if (strTime != prevDate) {
                                    itemView.chat_message_time_wrapper.visibility = View.VISIBLE
                                    itemView.chat_message_time_text.text = strTime
                                } else {
                                    itemView.chat_message_time_wrapper.visibility = View.GONE
                                }
                            }

                        }else{
                            itemView.chat_message_time_wrapper.visibility = View.GONE
                        }
                    } else {
                        itemView.chat_message_time_wrapper.visibility = View.GONE
                    }
                }catch (e:Exception){
                    itemView.chat_message_time_wrapper.visibility = View.GONE
                }

            //BIND PICTURE-----------------------------------------------------------------------------

            try {
                // A non-empty image_url shows imageAssign, hides the placeholder and loads the
                // image with circleCrop. Any exception while preparing this hides imageAssign.
                if (item.image_url.isNotEmpty()){
                    itemView.findViewById<ImageView>(R.id.imageAssign).visibility = View.VISIBLE
                    itemView.findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.GONE

                    // skipMemoryCache(false) keeps the memory cache in use, and Priority.HIGH asks
                    // Glide to fetch this request ahead of normal-priority ones.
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
                                // On failure the avatar view is swapped for the placeholder
                                // layout. Returning false still lets Glide run its own failure
                                // handling on the target.
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Drawable>?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    itemView.findViewById<ImageView>(R.id.imageAssign).visibility = View.GONE
                                    itemView.findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.VISIBLE
                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Drawable?,
                                    model: Any?,
                                    target: Target<Drawable>?,
                                    dataSource: DataSource?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    // Returning false lets Glide set the loaded drawable on
                                    // imageAssign itself.
                                    return false
                                }
                            })
                            .into(itemView.findViewById<ImageView>(R.id.imageAssign))

                }else{
                    // An empty image_url shows the placeholder; this branch does not change the
                    // visibility of imageAssign.
                    val linearLayout = itemView.findViewById<LinearLayout>(R.id.noImageAssign)
                    linearLayout.visibility = View.VISIBLE
                }

            }catch (e:Exception){
                // This catch hides the image view only; the placeholder keeps whatever visibility
                // it had.
                itemView.findViewById<ImageView>(R.id.imageAssign).visibility = View.GONE
            }

            //SETTING THREAD-----------------------------------------------------------------------------

            if (item.thread == "Y"){
                // Thread info is shown only when thread is "Y", and thread_count is shown as plain
                // text.
                itemView.chat_thread_attribute_wrapper.visibility = View.VISIBLE

                itemView.chat_thread_total_comment.text = item.thread_count.toString()

                if (item.thread_followers_data != null) {
                    if (item.thread_followers_data.isNotEmpty()) {
                        itemView.chat_thread_members.visibility = View.VISIBLE
                        itemView.chat_thread_members_separator.visibility = View.VISIBLE

                        val mStackAdapter: StackMemberAdapter

                        //INCOMING LIST PAYLOAD
                        val mMemberList = mutableListOf<DetailMember>()
                        // Builds the member list for the stack, keeping the first follower for
                        // each account_id. Duplicates are dropped by a linear find, so entries
                        // with ids 7, 7 and 9 give two members.
                        for (data: ThreadFollowersData in item.thread_followers_data){
                            if (mMemberList.find { it.account_id == data.account_id } == null){
                                // DetailMember is filled from the follower's account_id, which is
                                // used in two argument positions, plus its image and name. The
                                // remaining arguments are fixed zeros and empty strings.
                                mMemberList.add(
                                    DetailMember(
                                        data.account_id,
                                        0,
                                        "",
                                        data.account_id,
                                        0,
                                        0,
                                        "",
                                        data.image,
                                        data.name
                                    )
                                )
                            }
                        }

                        //ADAPTER MEMBERS
                        val mMaxMemberVisible = 5
                        val mTotalMember = mMemberList.size
                        // Passes the full deduplicated count and a visible maximum of 5 to
                        // StackMemberAdapter. A new adapter and a new layout manager are created
                        // on every bind.
                        mStackAdapter = StackMemberAdapter(mMemberList, mTotalMember, mMaxMemberVisible)

                        val horizontalLayoutManagaer =
                            LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)

                        // A reversed horizontal layout draws item 0 at the end edge, with later
                        // items toward the start; stackFromEnd is set along with it.
                        horizontalLayoutManagaer.reverseLayout = true
                        horizontalLayoutManagaer.stackFromEnd = true

                        itemView.chat_thread_members.layoutManager = horizontalLayoutManagaer

                        itemView.chat_thread_members.adapter = mStackAdapter

                    } else {
                        // A follower list that exists but is empty hides the avatar strip and its
                        // separator, the same as a null list below.
                        itemView.chat_thread_members.visibility = View.GONE
                        itemView.chat_thread_members_separator.visibility = View.GONE
                    }
                }else {
                    itemView.chat_thread_members.visibility = View.GONE
                    itemView.chat_thread_members_separator.visibility = View.GONE
                }
            }else {
                itemView.chat_thread_attribute_wrapper.visibility = View.GONE
            }



            //SETTING MESSAGE-----------------------------------------------------------------------------
            if (item.status != "DELETED"){
                // A reused holder may come from a deleted message. The default colours and an
                // empty drawable set therefore replace the grey text and the stop icon before
                // anything else is done.
                itemView.chat_pinned_message.setTextColor(defaultMessageColors)
                itemView.chat_pinned_message.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,0,0)

                // A null or blank message hides both text views. Content containing "</" is
                // treated as markup and rendered in the plain TextView with coloured, clickable
                // mentions. Other text goes to the SocialTextView, and it still passes through
                // Html.fromHtml.
                if (item.message != null && item.message.trim().toString() != "") {

                    //IF HTML CONTENT
                    if (item.message.indexOf("</") >= 0){
                        // Only one of the two message views is visible at a time.
                        itemView.chat_pinned_message.visibility = View.GONE
                        itemView.chat_pinned_message_normal.visibility = View.VISIBLE

                        var mRawMessage = item.message.toString()

                        //REPLACE ID TO NAME IF EXIST MENTION DATA
                        if (item.mention_data != null) {
                            if (item.mention_data.isNotEmpty()) {
                                for (data: MentionData in item.mention_data) {
                                    // Each account id in the raw text is replaced by the name with
                                    // spaces removed. For example, "@42" with name "First Last"
                                    // becomes "@FirstLast". Only "@" followed by the id, and not by
                                    // further digits, is replaced. The colouring loop below searches
                                    // for the same spaceless form.
                                    mRawMessage = data.shownIn(mRawMessage)
                                }
                            }
                        }

                        // Newlines are turned into <br> first, because HTML parsing collapses raw
                        // line breaks. FROM_HTML_MODE_COMPACT is used on API 24 and later, and the
                        // deprecated single-argument form below that. trim drops leading and
                        // trailing whitespace from the parsed text.
                        val content = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Html.fromHtml(mRawMessage.replace("\n", "<br>"), Html.FROM_HTML_MODE_COMPACT).trim()
                        } else {
                            @Suppress("DEPRECATION")
                            Html.fromHtml(mRawMessage.replace("\n", "<br>")).trim()
                        }

                        // Copies the parsed text together with its spans, so the mention spans can
                        // be added on top.
                        val str = SpannableString(content)

                        //SETTING THE COLOR OF @...
                        if (item.mention_data != null) {
                            if (item.mention_data.isNotEmpty()) {
                                for (data: MentionData in item.mention_data) {
                                    // Mentions are searched in the rendered text in the same
                                    // spaceless form the replacement above produces. indexOf finds
                                    // only the first occurrence, so a name mentioned twice is
                                    // coloured and clickable only once.
                                    val username = data.name.replace(" ", "")
                                    val indexFrom = str.indexOf("@$username")
                                    if (indexFrom != -1) {
                                        // Both spans are username.length + 1 long so they include
                                        // the "@". Example: "First Last" becomes "FirstLast"; if
                                        // it is found at index 4, both spans cover 4 to 14.
                                        str.setSpan(
                                            ForegroundColorSpan(itemView.resources.getColor(R.color.mainSolroren)),
                                            indexFrom,
                                            indexFrom + username.length + 1,
                                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                        )
                                        // MyClickableSpan reports the spaceless name, without the
                                        // "@", to onClickMention. It passes the SocialTextView as
                                        // the view and uses the position captured at bind time.
                                        str.setSpan(
                                            MyClickableSpan(
                                                mClickListener,
                                                itemView.findViewById<SocialTextView>(R.id.chat_pinned_message),
                                                username,
                                                adapterPosition
                                            ),
                                            indexFrom,
                                            indexFrom + username.length + 1,
                                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                        )
                                    }
                                }
                            }
                        }

                        // handleUrlClicks has to come after the text is assigned. It converts the
                        // URLSpans that Html.fromHtml created in this text into spans that call
                        // onClickUrl.
                        itemView.chat_pinned_message_normal.text = str
                        itemView.chat_pinned_message_normal.handleUrlClicks { url ->
                            mClickListener.onClickUrl(itemView.chat_pinned_message, url, adapterPosition)
                        }
                    }else {
                        // In the plain branch, ids in the raw text are replaced the same way.
                        // SocialTextView then does its own hyperlink and mention detection on the
                        // result and feeds the listeners set in init.
                        itemView.chat_pinned_message_normal.visibility = View.GONE
                        itemView.chat_pinned_message.visibility = View.VISIBLE

                        var mRawMessage = item.message.toString()

                        //REPLACE ID TO NAME IF EXIST MENTION DATA
                        if (item.mention_data != null) {
                            if (item.mention_data.isNotEmpty()) {
                                for (data: MentionData in item.mention_data) {
                                    mRawMessage = data.shownIn(mRawMessage)
                                }
                            }
                        }

                        itemView.chat_pinned_message.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Html.fromHtml(mRawMessage.replace("\n", "<br>"), Html.FROM_HTML_MODE_COMPACT).trim()
                        } else {
                            @Suppress("DEPRECATION")
                            Html.fromHtml(mRawMessage.replace("\n", "<br>")).trim()
                        }
                    }

                }else {
                    itemView.chat_pinned_message_normal.visibility = View.GONE
                    itemView.chat_pinned_message.visibility = View.GONE
                }

                // An empty media url hides the image. When is_gdrive is exactly 0, the url is
                // loaded; a null or any other is_gdrive value loads the local
                // ic_gdrive_not_available drawable instead, which is why imageUrl is typed Any?.
                if (item.media != null){
                    if (item.media?.url!= ""){
                        itemView.findViewById<ImageView>(R.id.chat_pinned_image).visibility = View.VISIBLE
                        val imageUrl: Any? = if(item.media?.is_gdrive != null && item.media?.is_gdrive == 0){
                            @Suppress("UNNECESSARY_NOT_NULL_ASSERTION")
                            item.media!!.url
                        }else{
                            R.drawable.ic_gdrive_not_available
                        }

                        // Both listener callbacks return false, so Glide handles success and
                        // failure on its own.
                        Glide.with(itemView.context)
                                .load(imageUrl)
                                .apply(
                                        RequestOptions()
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
                                        return false
                                    }

                                    override fun onResourceReady(
                                        resource: Drawable?,
                                        model: Any?,
                                        target: Target<Drawable>?,
                                        dataSource: DataSource?,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                        return false
                                    }
                                })
                                .into(itemView.findViewById<ImageView>(R.id.chat_pinned_image))

                    }else {
                        itemView.findViewById<ImageView>(R.id.chat_pinned_image).visibility = View.GONE
                    }
                }else {
                    itemView.findViewById<ImageView>(R.id.chat_pinned_image).visibility = View.GONE
                }

                // A non-null document whose url is not "" shows the file name, a type line and an
                // icon chosen by extension.
                if (item.document != null){
                    if (item.document?.url != ""){
                        itemView.chat_pinned_file.visibility = View.VISIBLE
                        itemView.chat_pinned_file_title.text = item.document?.file_name
                        // The type line is the upper-cased extension followed by " File", plus the
                        // separator and calculateSize when file_size is present. For example, a
                        // "pdf" with size 512 gives "PDF File • 512.0KB".
                        val strType = item.document?.extension?.toUpperCase() + " File"+
                                if (item.document?.file_size != null) {
                                    " \u2022 " + calculateSize(item.document?.file_size?.toDouble())

                                }else {""}

                        val span = SpannableString(strType)
                        itemView.chat_pinned_file_type_size.text = span

                        // The extension is compared in lower case, so "PDF" and "pdf" pick the
                        // same icon. Anything not listed, including a null extension, uses
                        // ic_file_other.
                        @Suppress("UNNECESSARY_NOT_NULL_ASSERTION")
                        itemView.fileAttachmentIcon.setBackgroundResource(when(item.document!!.extension?.toLowerCase()){
                            "doc" -> R.drawable.ic_file_doc
                            "docx" -> R.drawable.ic_file_doc
                            "xls" -> R.drawable.ic_file_xls
                            "xlsx" -> R.drawable.ic_file_xls
                            "ppt" -> R.drawable.ic_file_ppt
                            "pptx" -> R.drawable.ic_file_ppt
                            "pdf" -> R.drawable.ic_file_pdf
                            "jpg" -> R.drawable.ic_file_jpg
                            "jpeg" -> R.drawable.ic_file_jpg
                            "png" -> R.drawable.ic_file_png
                            "svg" -> R.drawable.ic_file_svg
                            "zip" -> R.drawable.ic_file_zip

                            else-> {
                                R.drawable.ic_file_other
                            }
                        })
                    }else {
                        itemView.chat_pinned_file.visibility = View.GONE
                    }
                }else {
                    itemView.chat_pinned_file.visibility = View.GONE
                }

                //LINK
                if (item.link != null){
                    // The link card is shown only for a non-empty link list. Its title prefers a
                    // non-empty link_address and otherwise shows the first entry of link.
                    if (item.link.isNotEmpty()){
                        itemView.chat_pinned_link.visibility = View.VISIBLE

                        itemView.chat_pinned_link_title.text = if (item.link_address != null ){
                            if (item.link_address.isNotEmpty()){
                                item.link_address
                            }else {
                                item.link[0]
                            }
                        } else {
                            item.link[0]
                        }
                    }else{
                        itemView.chat_pinned_link.visibility = View.GONE
                    }
                }else{
                    itemView.chat_pinned_link.visibility = View.GONE
                }

                //MODULE
                if (item.modules != null){
                    //IF EXIST
                    if (item.modules?.isNotEmpty() == true){
                        try {
                            // Only the first module is shown. A module_name of "TASK" fills the
                            // task card, and any other name shows the submission card through
                            // setSubmission. Any exception here, including one from date parsing
                            // or from setSubmission, hides both cards.
                            val module = item.modules!![0]

                            //TASK
                            if (module.module_name == "TASK"){
                                itemView.chat_pinned_task.visibility = View.VISIBLE

                                itemView.chat_pinned_sub.visibility = View.GONE

                                itemView.chat_pinned_task_title.text = module.title
                                // The title drawable is cleared first so a check icon from a
                                // previously bound completed task does not stay. It is set again
                                // only when detail.complete is "Y".
                                itemView.chat_pinned_task_title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

                                if (module.detail != null){

                                    //COMPLETE
                                    if (module.detail.complete != null){

                                        if (module.detail.complete == "Y"){
                                            itemView.chat_pinned_task_title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_green_14dp, 0, 0, 0)
                                        }
                                    }

                                    //DUE DATE & PROJECT
                                    if (module.detail.due_date != null){

                                        val strDueDate: String

                                        val strProjectName: String = if (module.detail.project_name != null){
                                            " \u2022 ${module.detail.project_name}"
                                        }else {""}

                                        // take(10) keeps the first ten characters, the
                                        // "yyyy-MM-dd" part. The literal compared below and an
                                        // empty prefix both give "No Due Date". Parsing and output
                                        // use a Locale built from AppInfo.getLanguage, so month
                                        // names follow that language.
                                        val sourceDate = module.detail.due_date.take(10)

                                        if (sourceDate != "0001-01-01" && sourceDate !=""){
                                            val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context)))
                                            val inputDate = inputFormat.parse(sourceDate)
                                            val outputFormat = SimpleDateFormat("dd MMMM yyyy", Locale(AppInfo.getLanguage(itemView.context)))
                                            strDueDate = outputFormat.format(inputDate)
                                        }else {
                                            strDueDate = "No Due Date"
                                        }

                                        // The project name, when present, is appended after the
                                        // separator. When due_date is null, this line is not
                                        // updated.
                                        itemView.chat_pinned_task_type_size.text = strDueDate + strProjectName
                                    }
                                }

                            }else {
                                //SUBMISSION
                                itemView.chat_pinned_sub.visibility = View.VISIBLE

                                itemView.chat_pinned_task.visibility = View.GONE

                                setSubmission(module)
                            }

                        }catch (e:Exception){
                            itemView.chat_pinned_task.visibility = View.GONE
                            itemView.chat_pinned_sub.visibility = View.GONE
                        }
                    }else{
                        itemView.chat_pinned_task.visibility = View.GONE
                        itemView.chat_pinned_sub.visibility = View.GONE
                    }
                }else{
                    itemView.chat_pinned_task.visibility = View.GONE
                    itemView.chat_pinned_sub.visibility = View.GONE
                }

                // For messages that are not deleted, the pinned icon follows item.pinned.
                if (item.pinned == "Y"){
                    itemView.chat_pinned_icon_wrapper.visibility = View.VISIBLE
                }else{
                    itemView.chat_pinned_icon_wrapper.visibility = View.GONE
                }

            }else{
                // A deleted message shows a fixed label, grey text and a stop icon in the
                // SocialTextView, and the HTML view is hidden. Media, file, link, module and
                // pinned views are hidden in this branch.
                itemView.chat_pinned_message.visibility = View.VISIBLE
                // The deleted label is a fixed string, not a resource, and its colour comes from
                // R.color.grey3.
                itemView.chat_pinned_message.text = "This message was deleted"
                itemView.chat_pinned_message.setTextColor(itemView.context.resources.getColor(R.color.grey3))
                itemView.chat_pinned_message.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_stop,0,0,0)
                itemView.chat_pinned_message_normal.visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.chat_pinned_image).visibility = View.GONE
                itemView.chat_pinned_file.visibility = View.GONE
                itemView.chat_pinned_link.visibility = View.GONE
                itemView.chat_pinned_task.visibility = View.GONE
                itemView.chat_pinned_sub.visibility = View.GONE
                itemView.chat_pinned_icon_wrapper.visibility = View.GONE
            }

        }

        /**
         * Divides by 1024. A quotient of at least 1 is printed with "MB"; otherwise the original
         * value is printed with "KB". For example, 2048.0 gives "2.0MB", 512.0 gives "512.0KB" and
         * null gives "0KB". The values are Double, so the output keeps a decimal part.
         */
        fun calculateSize(size: Double?):String{
            return if (size != null) {
                val kb = size / 1024
                return if (kb >= 1) {
                    "$kb" + "MB"
                }else{
                    "$size" + "KB"
                }

            }else{
                "0KB"
            }
        }

        /**
         * Maps a numeric status code to a localized label: 0 rejected, 3 approved, 4 revision, 5
         * verified, 6 waiting verification and 7 pending approval. Every other code, such as 1 or
         * 2, maps to the pending string.
         */
        fun getStatusName(s:Int,ctx: Context) : String{
            return when (s) {
                0 -> { //rejected
                    ctx.getString(R.string.tab_rejected)
                }
                3 -> { //approved
                    ctx.getString(R.string.tab_approved)
                }
                4 -> { //revisi
                    ctx.getString(R.string.revision)
                }
                5 -> { // verified
                    ctx.getString(R.string.verified)
                }
                6 -> {//waiting verification
                    ctx.getString(R.string.waiting_verification)
                }
                7 -> {//Awaiting Approval
                    ctx.getString(R.string.pending_approval)
                }
                else -> {
                    ctx.getString(R.string.pending)
                }
            }
        }

        /**
         * adapterPosition is NO_POSITION while the holder is not bound to a position, for example
         * during a removal. Returning here avoids indexing lists with -1.
         */
        override fun onClick(v: View) {
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when (v.id) {
                // Each branch passes the row's itemView, not the tapped child v, together with the
                // item and its position.
                R.id.chat_pinned_root -> { mClickListener.onClickItem(itemView, lists[adapterPosition],adapterPosition) }

                R.id.chat_pinned_image -> { mClickListener.onClickMedia(itemView, lists[adapterPosition],adapterPosition) }
                R.id.chat_pinned_file -> { mClickListener.onClickDocument(itemView, lists[adapterPosition],adapterPosition) }
                R.id.chat_pinned_link -> { mClickListener.onClickLink(itemView, lists[adapterPosition],adapterPosition) }
                R.id.chat_pinned_task -> { mClickListener.onClickTask(itemView, lists[adapterPosition],adapterPosition) }
                R.id.chat_pinned_sub -> { mClickListener.onClickSubmission(itemView, lists[adapterPosition],adapterPosition) }
                R.id.chat_pinned_show_wrapper -> { mClickListener.onClickShow(itemView, lists[adapterPosition],adapterPosition) }

            }
        }

        /**
         * Fills the submission card when module_name is one it knows; an unknown name changes
         * nothing, so the card keeps its earlier content. Each branch sets the icon first and
         * returns early if detail is null. Dates use the first ten characters and the same Locale
         * as the task card, and a parse failure keeps the default label. status goes through toInt
         * and getStatusName; an exception from toInt reaches the catch in bindItems, which hides
         * the card.
         */
        fun setSubmission(module: MessageModule) {
            itemView.run {
                when (module.module_name) {
                    "BUSINESS_TRIP" -> {
                        chat_pinned_sub_icon.setBackgroundResource(R.drawable.ic_bussiness_trip)

                        val detail = module.detail ?: return

                        chat_pinned_sub_title.text = context.resources.getString(R.string.business_trip)
                        var strTime = "Date"
                        if (detail.travel_date != null){
                            // The travel date is shown as "dd MMM yyyy". The literal compared
                            // below or an empty prefix keeps the label "Date".
                            val sourceTime = detail.travel_date.take(10)
                            if (sourceTime != "0001-01-01" && sourceTime !=""){
                                try {
                                    val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context)))
                                    val inputDate = inputFormat.parse(sourceTime)
                                    val outputFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(itemView.context)))
                                    strTime = outputFormat.format(inputDate)
                                } catch (e: Exception) {
                                    // keep the default label
                                }
                            }
                        }

                        var strStatus = "No Status"
                        if (detail.status != null){
                            // The status code is converted with toInt, so a code of 3 reads as the
                            // approved label. A missing status leaves "No Status".
                            strStatus = getStatusName(detail.status.toInt(),context)
                        }

                        // The summary joins date and status with the bullet separator, for example
                        // "Date • No Status" when neither is available.
                        chat_pinned_sub_type_size.text = "$strTime \u2022 $strStatus"

                    }
                    "CLAIM" -> {
                        chat_pinned_sub_icon.setBackgroundResource(R.drawable.ic_claim)
                        val detail = module.detail ?: return

                        chat_pinned_sub_title.text = context.resources.getString(R.string.claim)

                        val strTotalAmount = "Amount"

                        val totalAmount: String
                        if (detail.total_amount != null){
                            val angka = detail.total_amount.toDouble()
                            // Claims are always formatted with the "IDR" currency code. Cash
                            // advances instead use detail.currency and fall back to "IDR".
                            totalAmount = AppInfo.calculateAmount(angka,"IDR")
                        }else {
                            totalAmount = strTotalAmount
                        }
                        var strStatus = "No Status"
                        if (detail.status != null){
                            strStatus = getStatusName(detail.status.toInt(),context)
                        }

                        chat_pinned_sub_type_size.text = "$totalAmount \u2022 $strStatus"

                    }
                    "EXCEPTIONAL" -> {
                        chat_pinned_sub_icon.setBackgroundResource(R.drawable.ic_exceptional)

                        val detail = module.detail ?: return
                        if (detail.type != null){
                            // If type is null, the title keeps the text it had before.
                            chat_pinned_sub_title.text = detail.type
                        }

                        var strTime = "Date"
                        if (detail.date != null){
                            val sourceTime = detail.date.take(10)
                            if (sourceTime != "0001-01-01" && sourceTime !=""){
                                try {
                                    val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context)))
                                    val inputDate = inputFormat.parse(sourceTime)
                                    val outputFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(itemView.context)))
                                    strTime = outputFormat.format(inputDate)
                                } catch (e: Exception) {
                                    // keep the default label
                                }
                            }
                        }

                        var strStatus = "No Status"
                        if (detail.status != null){
                            strStatus = getStatusName(detail.status.toInt(),context)
                        }

                        chat_pinned_sub_type_size.text = "$strTime \u2022 $strStatus"
                    }
                    "LEAVE" -> {
                        chat_pinned_sub_icon.setBackgroundResource(R.drawable.ic_leave)
                        val detail = module.detail ?: return

                        if (detail.type != null){
                            chat_pinned_sub_title.text = detail.type
                        }

                        var strDate = "Date"
                        if (detail.start_date != null && detail.end_date != null){
                            // The full strings are compared before take(10), so two timestamps on
                            // the same day with different times take the range branch. A range
                            // shows "dd MMM - dd MMM yyyy", with the year only on the end date;
                            // equal values show a single date. Both dates have to pass the literal
                            // and empty checks, or "Date" stays.
                            if (detail.start_date != detail.end_date){

                                val sourceStartTime = detail.start_date.take(10)
                                val sourceEndTime = detail.end_date.take(10)
                                if (sourceStartTime != "0001-01-01" && sourceStartTime !="" && sourceEndTime != "0001-01-01" && sourceEndTime != ""){
                                    try {
                                        val inputFormatStartDate = SimpleDateFormat("yyyy-MM-dd", Locale(
                                            AppInfo.getLanguage(itemView.context)))
                                        val inputStartDate = inputFormatStartDate.parse(sourceStartTime)
                                        val outputFormatStartDate = SimpleDateFormat("dd MMM", Locale(AppInfo.getLanguage(itemView.context)))
                                        val strStartDate = outputFormatStartDate.format(inputStartDate)

                                        val inputFormatEndDate = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context)))
                                        val inputEndDate = inputFormatEndDate.parse(sourceEndTime)
                                        val outputFormatEndDate = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(itemView.context)))
                                        val strEndDate = outputFormatEndDate.format(inputEndDate)

                                        strDate = "$strStartDate - $strEndDate"
                                    } catch (e: Exception) {
                                        // keep the default label
                                    }
                                }
                            }else{
                                val sourceDate = detail.start_date.take(10)

                                if (sourceDate != "0001-01-01" && sourceDate !=""){
                                    try {
                                        val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context)))
                                        val inputDate = inputFormat.parse(sourceDate)
                                        val outputFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(itemView.context)))
                                        strDate = outputFormat.format(inputDate)
                                    } catch (e: Exception) {
                                        // keep the default label
                                    }
                                }
                            }
                        }

                        var strStatus = "No Status"
                        if (detail.status != null){
                            strStatus = getStatusName(detail.status.toInt(),context)
                        }

                        chat_pinned_sub_type_size.text = "$strDate \u2022 $strStatus"

                    }
                    "CASH_ADVANCE" -> {
                        chat_pinned_sub_icon.setBackgroundResource(R.drawable.ic_cash_advance)
                        val detail = module.detail ?: return

                        chat_pinned_sub_title.text = context.resources.getString(R.string.cash_advance)

                        val strAmount = "Amount"
                        val amount = if (detail.amount != null){
                            val angka = detail.amount.toDouble()
                            // The cash advance amount uses detail.currency, or "IDR" when that is
                            // null.
                            AppInfo.calculateAmount(angka,detail.currency ?: "IDR")
                        } else {
                            strAmount
                        }
                        var strStatus = "No Status"
                        if (detail.status != null){
                            strStatus = getStatusName(detail.status.toInt(),context)
                        }

                        chat_pinned_sub_type_size.text = "$amount \u2022 $strStatus"
                    }
                    "OVERTIME" -> {
                        chat_pinned_sub_icon.setBackgroundResource(R.drawable.ic_overtime)

                        val detail = module.detail ?: return

                        chat_pinned_sub_title.text = context.resources.getString(R.string.overtime)
                        var strTime = "Date"
                        if (detail.date != null){
                            val sourceTime = detail.date.take(10)
                            if (sourceTime != "0001-01-01" && sourceTime !=""){
                                try {
                                    val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale(
                                        AppInfo.getLanguage(itemView.context)))
                                    val inputDate = inputFormat.parse(sourceTime)
                                    val outputFormat = SimpleDateFormat("dd MMM yyyy", Locale(
                                        AppInfo.getLanguage(itemView.context)))
                                    strTime = outputFormat.format(inputDate)
                                } catch (e: Exception) {
                                    // keep the default label
                                }
                            }
                        }

                        var strStatus = "No Status"
                        if (detail.status != null){
                            strStatus = getStatusName(detail.status.toInt(),context)
                        }

                        chat_pinned_sub_type_size.text = "$strTime \u2022 $strStatus"
                    }
                    "OVERTIME_REQ" -> {
                        chat_pinned_sub_icon.setBackgroundResource(R.drawable.ic_ovt_requisition)

                        val detail = module.detail ?: return

                        chat_pinned_sub_title.text = context.resources.getString(R.string.overtime_requisition)
                        var strTime = "Date"
                        if (detail.date != null){
                            val sourceTime = detail.date.take(10)
                            if (sourceTime != "0001-01-01" && sourceTime !=""){
                                try {
                                    val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale(
                                        AppInfo.getLanguage(itemView.context)))
                                    val inputDate = inputFormat.parse(sourceTime)
                                    val outputFormat = SimpleDateFormat("dd MMM yyyy", Locale(
                                        AppInfo.getLanguage(itemView.context)))
                                    strTime = outputFormat.format(inputDate)
                                } catch (e: Exception) {
                                    // keep the default label
                                }
                            }
                        }

                        var strStatus = "No Status"
                        if (detail.status != null){
                            strStatus = getStatusName(detail.status.toInt(),context)
                        }

                        chat_pinned_sub_type_size.text = "$strTime \u2022 $strStatus"
                    }
                    "MONTHLY_APPROVAL" -> {
                        chat_pinned_sub_icon.setBackgroundResource(R.drawable.ic_monthly_approval)

                        val detail = module.detail ?: return

                        chat_pinned_sub_title.text = context.resources.getString(R.string.monthly_approval)
                        var strTime = "Date"

                        // Shows the month followed by the year converted with toInt. Without a
                        // year only the month is shown, and without a month the label stays
                        // "Date".
                        if (detail.month != null){
                            strTime = if (detail.year != null) {
                                detail.month + " " + detail.year.toInt()
                            } else {
                                detail.month
                            }
                        }

                        var strStatus = "No Status"
                        if (detail.status != null){
                            strStatus = getStatusName(detail.status.toInt(),context)
                        }

                        chat_pinned_sub_type_size.text = "$strTime \u2022 $strStatus"
                    }
                }
            }
        }
    }


    /**
     * Span for one mention in an HTML message. It keeps the listener, view, name and position it
     * was given at bind time, so a later change of listener or position does not reach spans
     * already set.
     */
    class MyClickableSpan(var listener: OnItemClickListener,
                          var view: SocialView,
                          var message: String,
                          var position:Int): ClickableSpan() {

        override fun onClick(widget: View) {

            listener.onClickMention(view,message,position)

        }

        override fun updateDrawState(ds: TextPaint) {
            // updateDrawState does not call super, so neither the link colour nor the underline is
            // applied. The colour the user sees comes from the ForegroundColorSpan set over the
            // same range.
            ds.isUnderlineText = false
        }
    }

}
