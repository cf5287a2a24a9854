package com.solroren.lm.wmsmobile.ui.chat.chatroom

import android.annotation.SuppressLint
import android.os.Build
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.chat.DataMessage
import com.solroren.lm.wmsmobile.data.model_response.task.DetailMember
import com.solroren.lm.wmsmobile.ui.adapter.StackMemberAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.hendraanggrian.appcompat.widget.SocialTextView
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

// Excerpt of ChatRoomAdapter: this part holds the ViewHolderSelf inner class, whose bindItems
// fills one row for a message sent by the current user, covering its status, text, thread,
// date, selection, attachments, links, task or submission modules, and reply quote.
// Members used here that are declared in other parts of the class:
//   fun calculateSize(size: Double?): String
//   fun setSubmission(module: MessageModule)
//   fun setSubmissionReply(module: MessageModule)
//   interface OnItemClickListener
//   class MyClickableSpan : ClickableSpan
@SuppressLint("SetTextI18n")
class ChatRoomAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list for the adapter. bindItems reads the neighbouring entry at position + 1 to
     * decide whether to draw a day header.
     */
    private var lists: MutableList<DataMessage> = ArrayList()
    lateinit var mClickListener: OnItemClickListener

    /**
     * Holder for messages sent by the current user. Every section's visibility is set explicitly
     * on each bind because holders are reused between rows.
     */
    inner class ViewHolderSelf(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {

        override fun onClick(view: View?) {

        }

        /**
         * Returning false leaves the long press unconsumed.
         */
        override fun onLongClick(view: View?): Boolean {

            return false
        }

        /**
         * Fills one row from item. The status decides the layout: system lines, deleted
         * placeholder, or a full message with date, selection, attachments, link, module card and
         * reply quote.
         */
        @SuppressLint("SetTextI18n", "SimpleDateFormat", "UseCompatLoadingForDrawables")
        fun bindItems(item: DataMessage) {

            // ADDED, LEFT and REMOVED messages all render the same way: as a centred system line,
            // using the time wrapper to show item.message. None of the later sections for date,
            // attachments, modules or reply are touched for these statuses.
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
                itemView.findViewById<LinearLayout>(R.id.chat_message_content_self_wrapper).visibility = View.VISIBLE
                itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_self).visibility = View.GONE

                // A deleted message keeps its bubble but shows fixed placeholder text in grey with
                // a stop icon. The normal text, pin marker and attribute row are hidden, while the
                // thread summary below still appears.
                if(item.status == "DELETED"){
                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_self).visibility = View.VISIBLE
                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_self).text = "This message was deleted"
                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_self)
                        .setTextColor(itemView.context.resources.getColor(R.color.grey3))
                    itemView.findViewById<TextView>(R.id.chat_message_date_self)
                        .setTextColor(itemView.context.resources.getColor(R.color.grey3))
                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_self)
                            .setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_stop,0,0,0)


                    itemView.findViewById<TextView>(R.id.chat_message_text_self_normal).visibility = View.GONE
                    itemView.findViewById<LinearLayout>(R.id.chat_message_pinned_self).visibility = View.GONE
                    // The attribute row hidden here is made visible again for non-deleted
                    // messages.
                    itemView.findViewById<LinearLayout>(R.id.chat_message_attribute).visibility = View.GONE
                    if(item.thread == "Y"){
                        itemView.findViewById<LinearLayout>(R.id.message_thread_attribute_wrapper).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.message_thread_total_comment).text = item.thread_count.toString()

                        if(item.thread_followers_data != null){
                            if(!item.thread_followers_data.isEmpty()){
                                itemView.findViewById<RecyclerView>(R.id.message_thread_members).visibility = View.VISIBLE
                                itemView.findViewById<View>(R.id.message_thread_members_separator).visibility = View.VISIBLE
                                // Followers are de-duplicated by account_id, keeping the first
                                // occurrence, so a person listed twice is drawn once. The count
                                // passed to StackMemberAdapter is the de-duplicated size.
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
                                // The list and its size are passed as the first two arguments.
                                val memberAdapter = StackMemberAdapter(filterDetailMember, filterDetailMember.size, 5)

                                val linearLayoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
                                // reverseLayout places the first follower at the end edge of the
                                // horizontal strip. Both flags are set on every bind because a new
                                // LayoutManager is created each time.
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
                }else{

                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_self).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.chat_message_text_self_normal).visibility = View.VISIBLE
                    itemView.findViewById<LinearLayout>(R.id.chat_message_attribute).visibility = View.VISIBLE

                    // A null message, an empty string and an empty "<p></p>" paragraph are all
                    // treated as having no text, and both text views are hidden.
                    if(item.message != null && item.message != "<p></p>" && item.message != ""){
                        itemView.findViewById<SocialTextView>(R.id.chat_message_text_self).visibility = View.VISIBLE
                        // Whitespace-only text passes the check above but is hidden here as well.
                        if(item.message.trim() != ""){
                            // A message containing a closing tag is treated as HTML. It goes to
                            // the plain TextView, where mention spans can be attached. Any other
                            // text goes to the SocialTextView, which receives no spans here.
                            if(item.message.indexOf("</") >= 0){
                                itemView.findViewById<SocialTextView>(R.id.chat_message_text_self).visibility = View.GONE
                                itemView.findViewById<TextView>(R.id.chat_message_text_self_normal).visibility = View.VISIBLE

                                var message = "${item.message}"
                                if(item.mention_data != null && item.mention_data.isNotEmpty()){
                                    item.mention_data.forEach {
                                        // Each mention's account_id text is replaced by the
                                        // person's name with spaces removed. For example, a name
                                        // "Ann Lee" becomes "AnnLee", which is the form searched
                                        // for as "@AnnLee" when spans are added.
                                        message = message.replace("${it.account_id}", "${it.name.replace(" ","")}")
                                    }
                                }

                                // Newlines become "<br>" because HTML parsing collapses raw
                                // newlines. FROM_HTML_MODE_COMPACT needs API 24, so older devices
                                // use the one-argument overload. trim() drops the leading and
                                // trailing whitespace the parsed result can carry.
                                val textMention = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Html.fromHtml(message.replace("\n", "<br>"), Html.FROM_HTML_MODE_COMPACT).trim()
                                } else {
                                    Html.fromHtml(message.replace("\n", "<br>")).trim()
                                }

                                val text = SpannableString(textMention)
                                if(item.mention_data != null && item.mention_data.isNotEmpty()){
                                    item.mention_data.forEach {
                                        val tempNameTrim = "${it.name.replace(" ","")}"
                                        val tempAt = "@${tempNameTrim}"
                                        // Only the first occurrence of each "@Name" gets styled,
                                        // because indexOf returns the first match.
                                        val index = text.indexOf("${tempAt}")
                                        if(index != -1) {
                                            // The span covers the "@" plus the space-stripped
                                            // name. For example, "@AnnLee" found at index 10 gives
                                            // the range 10 to 17, because tempNameTrim.length is 6
                                            // and 1 is added for the "@".
                                            text.setSpan(ForegroundColorSpan(itemView.resources.getColor(R.color.mainSolroren)), index, index + tempNameTrim.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                            // mClickListener is lateinit. Reaching this line
                                            // before it is assigned throws
                                            // UninitializedPropertyAccessException, and only rows
                                            // with a matched mention reach it.
                                            text.setSpan(MyClickableSpan(mClickListener, itemView.findViewById(R.id.chat_message_text_self), tempNameTrim, adapterPosition), index, index + tempNameTrim.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                        }
                                    }
                                }
                                itemView.findViewById<TextView>(R.id.chat_message_text_self_normal).text = text
                            }else{
                                itemView.findViewById<TextView>(R.id.chat_message_text_self_normal).visibility = View.GONE
                                itemView.findViewById<SocialTextView>(R.id.chat_message_text_self).visibility = View.VISIBLE

                                var message = "${item.message}"
                                if(item.mention_data != null && item.mention_data.isNotEmpty()){
                                    item.mention_data.forEach {
                                        message = message.replace("${it.account_id}", "${it.name.replace(" ","")}")
                                    }
                                }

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
                    // Rows are recycled, and a DELETED row leaves grey colours and a stop icon
                    // behind. These resets restore black text and remove the icon for every
                    // non-deleted message.
                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_self)
                            .setTextColor(itemView.context.resources.getColor(R.color.black))
                    itemView.findViewById<TextView>(R.id.chat_message_date_self)
                            .setTextColor(itemView.context.resources.getColor(R.color.black))
                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_self)
                            .setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,0,0)
                    // The pin marker follows pinned == "Y". Any other value, including null, hides
                    // it.
                    if(item.pinned == "Y"){
                        itemView.findViewById<LinearLayout>(R.id.chat_message_pinned_self).visibility = View.VISIBLE
                    }else{
                        itemView.findViewById<LinearLayout>(R.id.chat_message_pinned_self).visibility = View.GONE
                    }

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
                    if(item.created_at.isNotEmpty()){
                        itemView.findViewById<TextView>(R.id.chat_message_date_self).visibility = View.VISIBLE
                        // A null status selects DateUtils.parse and any other status selects
                        // AppInfo.getLocalTime. In both cases the microsecond pattern is tried
                        // first and the whole-second pattern is the fallback. An exception from
                        // the fallback is not caught in this block.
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
                if(item.select_mode == true){
                    if(item.status != "DELETED"){
                        // selected is force-unwrapped. A row in select mode that is not DELETED
                        // must carry a non-null selected flag, or binding throws.
                        itemView.findViewById<CheckBox>(R.id.chat_message_select_self).isChecked = item.selected!!
                        itemView.findViewById<CheckBox>(R.id.chat_message_select_self).visibility = View.VISIBLE
                    }else{
                        // Deleted messages cannot be selected, so the box is unchecked and hidden
                        // even in select mode.
                        itemView.findViewById<CheckBox>(R.id.chat_message_select_self).isChecked = false
                        itemView.findViewById<CheckBox>(R.id.chat_message_select_self).visibility = View.GONE
                    }
                }else{
                    itemView.findViewById<CheckBox>(R.id.chat_message_select_self).isChecked = false
                    itemView.findViewById<CheckBox>(R.id.chat_message_select_self).visibility = View.GONE
                }
                // The day header is drawn on this row only when the list item at the next position
                // falls on a different calendar day, so each run of same-day rows gets exactly one
                // header. The row at the last position has no neighbour and always shows it.
                if(item.created_at != null){
                    if(item.created_at.isNotEmpty()){
                        try {
                            // Today and yesterday are formatted with the same "dd MMMM yyyy"
                            // pattern as the message date and compared as strings. Both sides must
                            // keep the same pattern and locale, or the Today and Yesterday labels
                            // never match.
                            val cal: Calendar = Calendar.getInstance()
                            val dateFormat = "dd MMMM yyyy"
                            val today = SimpleDateFormat(dateFormat).format(cal.time)
                            // Calendar.add rolls across month and year boundaries, so the first
                            // day of a month correctly yields the last day of the previous month.
                            cal.add(Calendar.DAY_OF_MONTH, -1)
                            val yesterday = SimpleDateFormat(dateFormat).format(cal.time)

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
                            // At the last position there is no neighbour to compare, so the header
                            // falls back to Today, Yesterday or the formatted date.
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
                                // A neighbour without created_at cannot be compared, so no header
                                // is shown on this row.
                                if(lists[adapterPosition + 1]?.created_at == null){
                                    itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_self).visibility = View.GONE
                                }else{
                                    val nextItem = try {
                                        // The neighbour's date always goes through
                                        // AppInfo.getLocalTime, whatever its status. This row's
                                        // own date goes through DateUtils.parse when status is
                                        // null, so the two strings only compare equal if both
                                        // helpers produce the same text for one instant.
                                        AppInfo.getLocalTime(lists[adapterPosition + 1]?.created_at ?: "", "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", "dd MMMM yyyy")
                                    }catch (e: Exception){
                                        AppInfo.getLocalTime(lists[adapterPosition + 1]?.created_at ?: "", "yyyy-MM-dd'T'HH:mm:ss'Z'", "dd MMMM yyyy")
                                    }
                                    if(date != nextItem){
                                        if (today == date) { // Today
                                            itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_self).visibility = View.VISIBLE
                                            itemView.findViewById<TextView>(R.id.chat_message_time_self).text = "Today"
                                        } else if (yesterday == date) { // Yesterday
                                            itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_self).visibility = View.VISIBLE
                                            itemView.findViewById<TextView>(R.id.chat_message_time_self).text = "Yesterday"
                                        } else {
                                            // For dates older than yesterday, only rows with a
                                            // non-null status show the date header. Rows with a
                                            // null status hide it even when the day changes.
                                            if (item.status != null) {
                                                itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_self).visibility = View.VISIBLE
                                                itemView.findViewById<TextView>(R.id.chat_message_time_self).text = date
                                            } else {
                                                itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_self).visibility = View.GONE
                                            }
                                        }
                                    }else{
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
                        // The label is the upper-cased extension plus " File", followed by " • "
                        // and the formatted size when file_size is known. For example, "pdf" gives
                        // "PDF File • " followed by the size.
                        itemView.findViewById<TextView>(R.id.chat_message_file_type_size).text = "${item?.document?.extension?.toUpperCase()} File" + if (item?.document?.file_size != null) " • ${calculateSize(item?.document?.file_size)}" else ""

                        var drawableId = R.drawable.ic_file_other
                        // Extensions are matched case-insensitively. Any extension not listed
                        // here, or a null one, keeps the generic file icon.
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
                        itemView.findViewById<ImageView>(R.id.fileAttachmentIcon).setBackgroundResource(drawableId)
                    } else {
                        itemView.findViewById<RelativeLayout>(R.id.chat_message_file).visibility = View.GONE
                    }
                } else {
                    itemView.findViewById<RelativeLayout>(R.id.chat_message_file).visibility = View.GONE
                }

                if (item?.media != null && item?.media?.url!!.isNotEmpty()) {
                    if (item?.status != "DELETED") {
                        // The try only covers exceptions thrown while the Glide request is built.
                        // Image load failures are reported asynchronously and do not reach the
                        // catch.
                        try {
                            itemView.findViewById<RelativeLayout>(R.id.chat_message_media_wrapper).visibility = View.VISIBLE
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

                // Only the first link is displayed, even when the message carries several.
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

                // Only the first module is rendered. "TASK" selects the task card, and every other
                // module name is treated as a submission.
                if (item?.modules?.isNotEmpty() == true) {
                    if (item?.modules?.get(0)?.module_name == "TASK") {
                        try {
                            itemView.findViewById<RelativeLayout>(R.id.chat_message_sub).visibility = View.GONE
                            itemView.findViewById<RelativeLayout>(R.id.chat_message_task).visibility = View.VISIBLE
                            itemView.findViewById<TextView>(R.id.chat_message_task_title).text = item?.modules?.get(0)?.title
                            // The check icon is set only when complete is "Y". No other branch
                            // here changes the title's drawable.
                            if (item?.modules?.get(0)?.detail?.complete != null) if (item?.modules?.get(0)?.detail?.complete == "Y") itemView.findViewById<TextView>(R.id.chat_message_task_title).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_green_14dp, 0, 0, 0)

                            val projectName = if (item?.modules?.get(0)?.detail?.project_name != null) " • ${item?.modules?.get(0)?.detail?.project_name}" else ""
                            // take(10) keeps the "yyyy-MM-dd" part of a longer timestamp.
                            // "0001-01-01" and an empty value are shown as "No Due Date". A null
                            // due date leaves the previous text in place.
                            val dueDate = item?.modules?.get(0)?.detail?.due_date?.take(10)
                            if (dueDate != null) {
                                if (dueDate != "0001-01-01" && dueDate != "") {
                                    // The month name is formatted in the app's chosen language
                                    // rather than the device default.
                                    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context)))
                                    val dateStr = sdf.parse(dueDate)
                                    val date = SimpleDateFormat("dd MMMM yyyy", Locale(AppInfo.getLanguage(itemView.context))).format(dateStr)
                                    itemView.findViewById<TextView>(R.id.chat_message_task_project_date).text = "$date$projectName"
                                } else {
                                    itemView.findViewById<TextView>(R.id.chat_message_task_project_date).text = "No Due Date${projectName}"
                                }
                            }
                        } catch (e: Exception) {
                            itemView.findViewById<RelativeLayout>(R.id.chat_message_task).visibility = View.GONE
                        }
                    } else {
                        try {
                            itemView.findViewById<RelativeLayout>(R.id.chat_message_task).visibility = View.GONE
                            itemView.findViewById<RelativeLayout>(R.id.chat_message_sub).visibility = View.VISIBLE
                            // This placeholder is written before setSubmission runs. If
                            // setSubmission throws, the card is hidden instead.
                            itemView.findViewById<TextView>(R.id.chat_message_sub_project_date).text = "Date • Status"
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
                        if(item?.mention_data != null && item?.mention_data?.isNotEmpty()!!){
                            item?.mention_data!!.forEach {
                                message = message.replace("${it.account_id}", "${it.name.replace(" ","")}")
                            }
                        }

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
                        // Otherwise the quote requires a non-empty refer_id, and its content comes
                        // from refer_message. If refer_message is null, the wrapper is shown with
                        // whatever content it held before.
                        if (item?.refer_id != null && item?.refer_id != "") {
                            itemView.findViewById<LinearLayout>(R.id.chat_message_reply_wrapper).visibility = View.VISIBLE
                            item?.refer_message?.let {
                                if (it?.message != null && it?.message != "<p></p>" && it?.message != "") {
                                    itemView.findViewById<TextView>(R.id.chat_message_reply).visibility = View.VISIBLE
                                    var message = "${it.message.toString()}"
                                    // Mentions inside the quote are resolved from the quoted
                                    // message's own mention_data, not from this message's.
                                    if(it?.mention_data != null && it?.mention_data?.isNotEmpty()!!){
                                        it?.mention_data!!.forEach {
                                            message = message.replace("${it.account_id}", "${it.name.replace(" ","")}")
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
                                    // The quoted document is hidden when the quoted message is
                                    // DELETED. The quoted media and link below are shown
                                    // regardless of that status.
                                    if (it.status != "DELETED") {
                                        itemView.findViewById<RelativeLayout>(R.id.chat_message_file_reply).visibility = View.VISIBLE
                                        itemView.findViewById<TextView>(R.id.chat_message_file_title_reply).text = it?.document?.file_name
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
                                    if (it?.modules?.get(0)?.module_name == "TASK") {
                                        try {
                                            itemView.findViewById<RelativeLayout>(R.id.chat_message_sub_reply).visibility = View.GONE
                                            itemView.findViewById<RelativeLayout>(R.id.chat_message_task_reply).visibility = View.VISIBLE
                                            itemView.findViewById<TextView>(R.id.chat_message_task_title_reply).text = it?.modules?.get(0)?.title
                                            if (it?.modules?.get(0)?.detail?.complete != null) if (it?.modules?.get(0)?.detail?.complete == "Y") itemView.findViewById<TextView>(R.id.chat_message_task_title_reply).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_green_14dp, 0, 0, 0)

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
                                            // modules is force-unwrapped, which holds here because
                                            // the isNotEmpty check above only passes for a
                                            // non-null list.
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
                        itemView.findViewById<LinearLayout>(R.id.chat_message_reply_wrapper).visibility = View.GONE
                    }
                }
            }

        }
    }

}
