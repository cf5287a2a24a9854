package com.solroren.lm.wmsmobile.ui.chat.chatroom

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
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
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.chat.DataMessage
import com.solroren.lm.wmsmobile.data.model_response.task.DetailMember
import com.solroren.lm.wmsmobile.ui.adapter.StackMemberAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.hendraanggrian.appcompat.widget.SocialTextView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@SuppressLint("SetTextI18n")
class ChatRoomAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Rows read lists[adapterPosition + 1] while binding to decide date headers, so this must
     * always be the list the adapter is showing. If it is replaced without a notify, that lookup
     * compares against a different row; an index past the end is caught and only hides the header.
     */
    var lists: List<DataMessage> = arrayListOf()

    /**
     * Must be assigned before the first click and before any bind that builds mention spans,
     * because MyClickableSpan receives it during bind. Reading it unassigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: OnItemClickListener

    interface OnItemClickListener {
        fun onItemLongClick(view: View, pos: Int)
        fun onItemClickReply(view: View, pos: Int)
        fun onItemLinkClick(link: String)
        fun onItemDocClick(view: View, pos: Int)
        fun onItemMediaClick(view: View, pos: Int)
        fun onItemTaskClick(id: Int)
        fun onItemSubClick(id: Int)
        fun onItemClickWrapper(view: View, pos: Int)
        fun onItemClickMemberTask(view: View, pos: Int)
        fun onItemClickMemberSub(view: View, pos: Int)
        fun onItemClickDismiss(view: View, pos: Int)
        fun onItemClickProfileImageOther(view: View, pos: Int)
        fun onItemSpanClick(view: View, url: String, pos: Int)
        fun onItemThreadClick(view: View, pos: Int)
    }

    inner class ViewHolderOther(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener,
        View.OnLongClickListener {
        override fun onClick(view: View?) {
            // adapterPosition is passed on as is. It is RecyclerView.NO_POSITION (-1) while the
            // row is being removed or before the next layout, so listeners must check it before
            // indexing lists.
            mClickListener.onItemClickWrapper(view!!, adapterPosition)
        }

        override fun onLongClick(view: View?): Boolean {
            mClickListener.onItemLongClick(view!!, adapterPosition)
            // Returning true consumes the long press, so onClick does not also fire for the same
            // touch.
            return true
        }

        init {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }

        @SuppressLint("SetTextI18n", "SimpleDateFormat", "UseCompatLoadingForDrawables")
        fun bindItems(item: DataMessage) {
            // The three system statuses put item.message into the date header strip and hide the
            // bubble and checkbox. Nothing else is bound for these rows.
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

                // The header strip is hidden here, then decided again by the date header step
                // further down, which sets it in every branch.
                itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_other).visibility = View.GONE

                // Deleted messages keep the bubble and the thread summary but show a fixed grey
                // placeholder with a stop icon. The pin badge, attributes and the HTML text view
                // are hidden.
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
                        itemView.findViewById<TextView>(R.id.message_thread_total_comment_other).text =
                            item.thread_count.toString()

                        // A null or empty follower list hides both the member stack and its
                        // separator. The comment count still shows.
                        if (item.thread_followers_data != null) {
                            if (item.thread_followers_data.isNotEmpty()) {
                                itemView.findViewById<RecyclerView>(R.id.message_thread_members_other).visibility =
                                    View.VISIBLE
                                itemView.findViewById<View>(R.id.message_thread_members_separator_other).visibility =
                                    View.VISIBLE

                                val dataThreadMembers = ArrayList<DetailMember>()

                                // Each follower is added only once
                                for (follower in item.thread_followers_data) {
                                    // Linear scan over the members kept so far, so n followers
                                    // cost up to about n²/2 comparisons. The first entry for an
                                    // account_id wins: followers 7, 9, 7 give two members, 7 and
                                    // 9.
                                    var exist: DetailMember? = null
                                    for (existing in dataThreadMembers) {
                                        if (existing.account_id == follower.account_id) {
                                            exist = existing
                                            break
                                        }
                                    }

                                    if (exist == null) {
                                        // Only account_id, name and image come from the follower.
                                        // id mirrors account_id, and every other field is an empty
                                        // or zero filler.
                                        dataThreadMembers.add(
                                            DetailMember(
                                                account_id = follower.account_id,
                                                working_status_count = 0,
                                                image_url = "",
                                                id = follower.account_id,
                                                member_type_id = 0,
                                                working_status_id = 0,
                                                working_status_label = "",
                                                image = follower.image,
                                                name = follower.name,
                                            )
                                        )
                                    }
                                }
                                // Given the count after deduplication, not the raw follower count.
                                val threadMembersAdapter =
                                    StackMemberAdapter(
                                        dataThreadMembers,
                                        dataThreadMembers.size,
                                        5
                                    )
                                // A new layout manager and adapter are set on every bind,
                                // replacing whatever the reused holder carried. reverseLayout and
                                // stackFromEnd together decide the stack's order and anchor edge,
                                // so change them as a pair.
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
                        // "<p></p>" is the markup of an empty paragraph and counts as no text, the
                        // same as "".
                        if (item.message != "<p></p>" && item.message != "") {
                            itemView.findViewById<SocialTextView>(R.id.chat_message_text_other).visibility =
                                View.VISIBLE

                            // Whitespace-only text hides both text views.
                            if (item.message.trim().toString() != "") {
                                // Any closing tag sends the message to the plain TextView, where
                                // mention spans are added by hand below. Text without one goes to
                                // the SocialTextView. Both paths run Html.fromHtml.
                                if (item.message.indexOf("</") >= 0) {
                                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_other).visibility =
                                        View.GONE
                                    itemView.findViewById<TextView>(R.id.chat_message_text_other_normal).visibility =
                                        View.VISIBLE

                                    var cleanMessage = item.message.toString()

                                    if (item.mention_data != null) {
                                        if (item.mention_data.isNotEmpty()) {
                                            // Mentions are stored in the text as account ids. Each
                                            // id is replaced everywhere with the name minus its
                                            // spaces. For example, account_id 42 with name "Ana
                                            // Lee" turns "@42" into "@AnaLee". The span lookup
                                            // below searches for that same spaceless form.
                                            for (mention in item.mention_data) {
                                                cleanMessage = cleanMessage.replace(
                                                    mention.account_id.toString(),
                                                    mention.name.replace(" ", "")
                                                )
                                            }
                                        }
                                    }

                                    // Raw newlines become <br> first because HTML parsing folds
                                    // them into spaces. trim() drops the leading and trailing line
                                    // breaks that block tags such as <p> add, and keeps the spans.
                                    val withSpans = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        Html.fromHtml(
                                            cleanMessage.replace("\n", "<br>"),
                                            Html.FROM_HTML_MODE_COMPACT
                                        ).trim()
                                    } else {
                                        // The single-argument fromHtml is deprecated from API 24
                                        // and is only reached below that level.
                                        @Suppress("DEPRECATION")
                                        Html.fromHtml(cleanMessage.replace("\n", "<br>")).trim()
                                    }

                                    // Spans are set on the rendered text, so the indices below
                                    // count characters after HTML conversion, not in the markup.
                                    val spannableString = SpannableString(withSpans)

                                    if (item.mention_data != null) {
                                        if (item.mention_data.isNotEmpty()) {
                                            for (mention in item.mention_data) {
                                                val mentionName = mention.name.replace(" ", "")

                                                // Only the first match of each name is styled, so
                                                // repeated mentions of the same person stay plain.
                                                // The span covers "@" plus the name: "@AnaLee" found
                                                // at index 6 gets the range [6, 13).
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

                                                    // The span holds the listener and the position as of
                                                    // this bind.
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
                                } else {
                                    itemView.findViewById<TextView>(R.id.chat_message_text_other_normal).visibility =
                                        View.GONE
                                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_other).visibility =
                                        View.VISIBLE

                                    var cleanMessage = item.message.toString()

                                    if (item.mention_data != null) {
                                        if (item.mention_data.isNotEmpty()) {
                                            for (mention in item.mention_data) {
                                                cleanMessage = cleanMessage.replace(
                                                    mention.account_id.toString(),
                                                    mention.name.replace(" ", "")
                                                )
                                            }
                                        }
                                    }

                                    // This path gets no colour or click spans for mentions.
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


                    // Text colour, date colour and the compound icon are set back here. The holder
                    // may last have shown a deleted message, which changes all three.
                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_other)
                        .setTextColor(itemView.context.resources.getColor(R.color.black))

                    itemView.findViewById<TextView>(R.id.chat_message_date_other)
                        .setTextColor(itemView.context.resources.getColor(R.color.black))

                    itemView.findViewById<SocialTextView>(R.id.chat_message_text_other)
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)

                    if (item.pinned == "Y") {
                        itemView.findViewById<LinearLayout>(R.id.chat_message_pinned_other).visibility =
                            View.VISIBLE
                    } else {
                        itemView.findViewById<LinearLayout>(R.id.chat_message_pinned_other).visibility =
                            View.GONE
                    }

                    // Same thread summary as for deleted messages: the count, then the
                    // deduplicated follower stack when followers exist.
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
                                                working_status_count = 0,
                                                image_url = "",
                                                id = follower.account_id,
                                                member_type_id = 0,
                                                working_status_id = 0,
                                                working_status_label = "",
                                                image = follower.image,
                                                name = follower.name,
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

                itemView.findViewById<TextView>(R.id.chat_message_title_other).text =
                    item.name

                // The placeholder shows the first character of the name; an empty name leaves it
                // blank.
                itemView.findViewById<TextView>(R.id.chat_message_no_image_text).text =
                    item.name.take(1)

                // With an empty image_url the initials placeholder is shown. Otherwise the Glide
                // callbacks toggle it: shown on failure, hidden once an image is ready.
                try {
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
                                    // Returning false lets Glide go on to put its result or error
                                    // into the target. The listener only toggles the placeholder.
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
                    // Any exception while starting the request hides the image view.
                    itemView.findViewById<ImageView>(R.id.chat_message_image).visibility = View.GONE
                }

                if (item.created_at != null) {
                    if (item.created_at.isNotEmpty()) {
                        itemView.findViewById<TextView>(R.id.chat_message_date_other).visibility =
                            View.VISIBLE

                        // Rows with a status are formatted through AppInfo.getLocalTime, and rows
                        // without one through DateUtils.parse. Each first tries timestamps with
                        // six fractional-second digits, then without any. If the second pattern
                        // also fails, the exception leaves bindItems, since this step has no outer
                        // catch.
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

                // In select mode the avatar is made INVISIBLE, so it keeps its layout space.
                // Deleted messages cannot be selected: their checkbox is hidden and unchecked, and
                // the avatar is GONE.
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
                            // Today and yesterday use the same "dd MMMM yyyy" pattern as the
                            // message date and are compared as strings. Both sides must therefore
                            // use the same pattern and locale to match. These two use the default
                            // locale.
                            val calendar = Calendar.getInstance()
                            val today = SimpleDateFormat("dd MMMM yyyy").format(calendar.time)
                            calendar.add(Calendar.DATE, -1)
                            val yesterday = SimpleDateFormat("dd MMMM yyyy").format(calendar.time)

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

                            // The last row always gets a header, showing Today, Yesterday or its
                            // formatted date.
                            if (adapterPosition == lists.size - 1) {
                                itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_other).visibility =
                                    View.VISIBLE
                                itemView.findViewById<TextView>(R.id.chat_message_time_other).text =
                                    if (today == messageDate) "Today" else if (yesterday == messageDate) "Yesterday" else messageDate
                            } else {
                                if (lists[adapterPosition + 1].created_at != null) {
                                    // The next row's date always goes through
                                    // AppInfo.getLocalTime, whatever that row's status is.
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

                                    // A header appears only where the day changes between this row
                                    // and the next one.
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
                                            // Days before yesterday get a header only on rows with
                                            // a status. Rows without a status hide it.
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
                    // Any failure in this step hides the header, including an index past the end
                    // of lists.
                    itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper_other).visibility = View.GONE
                }

                if (item.document != null) {
                    // A document that is present must carry a non-null url. The !! throws
                    // otherwise, and the throw leaves bindItems.
                    if (item.document.url!!.isNotEmpty()) {
                        // Deleted messages never show the file card.
                        if (item.status != "DELETED") {
                            itemView.findViewById<RelativeLayout>(R.id.chat_message_file_other).visibility = View.VISIBLE
                            itemView.findViewById<TextView>(R.id.chat_message_file_title_other).text =
                                item.document.file_name
                            // The label is the uppercased extension, then "File", then the size
                            // when known. For example, extension "pdf" with a size gives "PDF File
                            // • " followed by calculateSize's result.
                            itemView.findViewById<TextView>(R.id.chat_message_file_type_size_other).text =
                                "${item.document.extension?.uppercase(Locale.getDefault())} File${if (item.document.file_size != null) " • ${calculateSize(
                                    item.document.file_size
                                )}" else ""}"

                            itemView.findViewById<ImageView>(R.id.fileAttachmentIcon)
                                .setBackgroundResource(
                                    when (item.document.extension?.lowercase(Locale.getDefault())) {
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

                if (item.media != null) {
                    // As with documents, media that is present must carry a non-null url, or the
                    // !! throws.
                    if (item.media.url!!.isNotEmpty()) {
                        if (item.status != "DELETED") {
                            try {
                                itemView.findViewById<RelativeLayout>(R.id.chat_message_media_other_wrapper).visibility =
                                    View.VISIBLE

                                // Any is_gdrive value other than 0 shows the not-available
                                // drawable in place of the URL.
                                Glide.with(itemView.context)
                                    .load(
                                        if (item.media.is_gdrive == 0) item.media.url else R.drawable.ic_gdrive_not_available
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
                    if (item.link.isNotEmpty()) {
                        try {
                            itemView.findViewById<RelativeLayout>(R.id.chat_link_other).visibility = View.VISIBLE

                            // Only the first link is shown. The catch hides the card if filling it
                            // fails.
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
                    if (item.modules.isNotEmpty()) {
                        // Only the first module is shown. Exactly "TASK" gets the task card; any
                        // other module_name gets the submission card.
                        if (item.modules[0].module_name == "TASK") {
                            try {
                                itemView.findViewById<RelativeLayout>(R.id.chat_message_sub_other).visibility = View.GONE

                                itemView.findViewById<RelativeLayout>(R.id.chat_message_task_other).visibility = View.VISIBLE

                                itemView.findViewById<TextView>(R.id.chat_message_task_title_other).text =
                                    item.modules[0].title

                                val detail = item.modules[0].detail
                                if (detail != null) {
                                    if (detail.complete != null) {
                                        if (detail.complete == "Y") {
                                            itemView.findViewById<TextView>(R.id.chat_message_task_title_other)
                                                .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_green_14dp, 0, 0, 0)
                                        }
                                    }

                                    val due = detail.due_date
                                    if (due != null) {
                                        val projectName =
                                            if (detail.project_name != null) " • ${detail.project_name}" else ""

                                        // Only the first ten characters, the yyyy-MM-dd part, are
                                        // kept, so a value with a time part still parses. The
                                        // placeholder value compared here and an empty value both
                                        // show "No Due Date".
                                        val dueDate = due.take(10)

                                        if (dueDate != "0001-01-01" && dueDate != "") {
                                            // Parsing and output use the app language from
                                            // AppInfo, so the month name follows that language. A
                                            // parse failure falls to the catch and hides the task
                                            // card.
                                            val sdfTime = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context)))
                                            val mSubmittedTime = sdfTime.parse(dueDate)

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
                                // The placeholder label is set before setSubmission runs. An
                                // exception from either hides the submission card.
                                itemView.findViewById<TextView>(R.id.chat_message_sub_project_date_other).text =
                                    "Date • Status"

                                setSubmission(item.modules[0])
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

                // Rows without a status build the reply preview from refer_name_temp and
                // refer_message_temp and need both. Mentions there are resolved with this
                // message's own mention_data.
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
                                    cleanMessageTemp = cleanMessageTemp.replace(
                                        mention.account_id.toString(),
                                        mention.name.replace(" ", "")
                                    )
                                }
                            }
                        }

                        itemView.findViewById<TextView>(R.id.chat_message_reply_other).text =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
                                cleanMessageTemp.replace("\n", "<br>"),
                                Html.FROM_HTML_MODE_COMPACT
                            ).trim()
                            else @Suppress("DEPRECATION")
                            Html.fromHtml(cleanMessageTemp.replace("\n", "<br>")).trim()
                    }
                } else {
                    // Rows with a status take the preview from refer_message, resolving mentions
                    // with the replied message's mention_data. The wrapper shows whenever refer_id
                    // is set, but its contents are filled only when refer_message is present.
                    if (item.status != "DELETED") {
                        if (item.refer_id == null || item.refer_id == "") {
                            itemView.findViewById<LinearLayout>(R.id.chat_message_reply_wrapper_other).visibility =
                                View.GONE
                        } else {
                            itemView.findViewById<LinearLayout>(R.id.chat_message_reply_wrapper_other).visibility =
                                View.VISIBLE

                            if (item.refer_message != null) {
                                val responseRepliedMessage = item.refer_message

                                if (responseRepliedMessage.message != null) {
                                    // An empty or "<p></p>" replied text hides only the reply
                                    // line; the name and attachments are still filled.
                                    if (responseRepliedMessage.message != "<p></p>" && responseRepliedMessage.message != "") {
                                        itemView.findViewById<TextView>(R.id.chat_message_reply_other).visibility =
                                            View.VISIBLE

                                        var cleanMessageRefer = responseRepliedMessage.message.toString()

                                        if (responseRepliedMessage.mention_data != null) {
                                            if (responseRepliedMessage.mention_data.isNotEmpty()) {
                                                for (mention in responseRepliedMessage.mention_data) {
                                                    cleanMessageRefer = cleanMessageRefer.replace(
                                                        mention.account_id.toString(),
                                                        mention.name.replace(" ", "")
                                                    )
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

                                itemView.findViewById<TextView>(R.id.chat_message_title_reply_other).text =
                                    responseRepliedMessage.name

                                if (responseRepliedMessage.document != null) {
                                    if (responseRepliedMessage.document.url!!.isNotEmpty()) {
                                        // The replied document is hidden when the replied message
                                        // is deleted.
                                        if (responseRepliedMessage.status != "DELETED") {
                                            itemView.findViewById<RelativeLayout>(R.id.chat_message_file_other_reply).visibility =
                                                View.VISIBLE
                                            itemView.findViewById<TextView>(R.id.chat_message_file_title_other_reply).text =
                                                responseRepliedMessage.document.file_name
                                            itemView.findViewById<TextView>(R.id.chat_message_file_type_size_other_reply).text =
                                                "${responseRepliedMessage.document.extension?.uppercase(Locale.getDefault())} File${if (responseRepliedMessage.document.file_size != null) " • ${calculateSize(responseRepliedMessage.document.file_size)}" else ""}"

                                            itemView.findViewById<ImageView>(R.id.fileAttachmentIcon_reply)
                                                .setBackgroundResource(
                                                    when (responseRepliedMessage.document.extension?.lowercase(Locale.getDefault())) {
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
                                    if (responseRepliedMessage.media.url!!.isNotEmpty()) {
                                        try {
                                            itemView.findViewById<RelativeLayout>(R.id.chat_message_media_other_wrapper_reply).visibility =
                                                View.VISIBLE

                                            Glide.with(itemView.context)
                                                .load(
                                                    if (responseRepliedMessage.media.is_gdrive == 0) responseRepliedMessage.media.url else R.drawable.ic_gdrive_not_available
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
                                    if (responseRepliedMessage.modules.isNotEmpty()) {
                                        // The reply's module card follows the same rules as the
                                        // message's own: first module only, and "TASK" or the
                                        // submission card.
                                        if (responseRepliedMessage.modules[0].module_name == "TASK") {
                                            try {
                                                itemView.findViewById<RelativeLayout>(R.id.chat_message_sub_other_reply).visibility =
                                                    View.GONE

                                                itemView.findViewById<RelativeLayout>(R.id.chat_message_task_other_reply).visibility =
                                                    View.VISIBLE

                                                itemView.findViewById<TextView>(R.id.chat_message_task_title_other_reply).text =
                                                    responseRepliedMessage.modules[0].title

                                                val detail = responseRepliedMessage.modules[0].detail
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

                                                setSubmissionReply(responseRepliedMessage.modules[0])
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
                        itemView.findViewById<LinearLayout>(R.id.chat_message_reply_wrapper_other).visibility =
                            View.GONE
                    }
                }
            }
        }
    }

}
