package com.solroren.lm.wmsmobile.ui.chat.chatroom

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.chat.DataMessage
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.hendraanggrian.appcompat.widget.SocialTextView
import java.text.SimpleDateFormat
import java.util.Locale

@SuppressLint("SetTextI18n")
class ChatRoomAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This must be assigned before any row is bound or clicked. Otherwise the mention handlers
     * throw UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: OnItemClickListener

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

        @SuppressLint("SetTextI18n", "SimpleDateFormat", "UseCompatLoadingForDrawables")
        fun bindItems(item: DataMessage) {
            itemView.findViewById<TextView>(R.id.chat_pinned_title).text = item.name
            // The date is shown only when created_at is non-empty and status is non-null.
            // Otherwise postDate is "" and the line starts with the separator.
            val postDate = if (item.created_at?.isNotEmpty() == true && item.status !== null) {
                try {
                    // The microsecond timestamp format is tried first. If parsing throws, the
                    // whole-second format is used instead.
                    AppInfo.getLocalTime(item.created_at!!, "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", "MMM dd yyyy HH:mm")
                } catch (e: Exception) {
                    AppInfo.getLocalTime(item.created_at!!, "yyyy-MM-dd'T'HH:mm:ss'Z'", "MMM dd yyyy HH:mm")
                }
            }else {
                ""
            }
            val dateRoom = "$postDate • ${item.room_name}"
            val spannableRoom = SpannableString(dateRoom)
            // The span starts at postDate.length + 3 to skip the date and the three-character " •
            // " separator, so only the room name is bold and coloured. A 17-character date puts
            // the room name at index 20; with an empty date it starts at index 3.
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
            // These three wrappers are always hidden in this row layout, whatever the message
            // holds.
            itemView.findViewById<LinearLayout>(R.id.chat_pinned_show_wrapper).visibility = View.GONE
            itemView.findViewById<LinearLayout>(R.id.chat_thread_attribute_wrapper).visibility = View.GONE
            itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper).visibility = View.GONE

            try {
                // A null image_url throws here. The catch below then hides the avatar view instead
                // of showing the no-image placeholder.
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
                                    // Returning false lets Glide carry on with its normal failure
                                    // handling after the placeholder layout is shown.
                                    itemView.findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.VISIBLE
                                    return false
                                }

                                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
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

            if (item.status != "DELETED") {
                // "<p></p>" is treated like an empty message, and the trim check below also hides
                // whitespace-only text. In those cases both message views are hidden.
                if (item.message != null && item.message != "<p></p>" && item.message != "") {
                    val messageReceiver = item.message!!.toString()
                    if (messageReceiver.trim() != "") {
                        // Text containing a closing tag ("</") goes to the plain TextView with the
                        // hand-built spans above. Any other text goes to the SocialTextView, whose
                        // mention clicks are wired in init.
                        if (item.message!!.indexOf("</") >= 0) {
                            itemView.findViewById<SocialTextView>(R.id.chat_pinned_message).visibility = View.GONE
                            itemView.findViewById<TextView>(R.id.chat_pinned_message_normal).visibility = View.VISIBLE
                            var modifiedMessage = item.message!!.toString()
                            if (item.mention_data !== null && item.mention_data!!.isNotEmpty()) {
                                for (dataMention in item.mention_data!!) {
                                    // Each account_id in the raw text is replaced by the person's
                                    // name with spaces removed, so the mention lookup below can
                                    // find "@Name". For example, "Ann Lee" becomes "AnnLee". This
                                    // must run before fromHtml, because the span search works on
                                    // the parsed text.
                                    modifiedMessage = modifiedMessage.replace(dataMention.account_id.toString(), dataMention.name!!.replace(" ", ""))
                                }
                            }

                            val finalMessage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // Raw newlines are turned into <br> first, because HTML parsing
                                // would otherwise collapse them. trim() drops the leading and
                                // trailing whitespace that the parsed result can carry.
                                Html.fromHtml(modifiedMessage.replace("\n","<br>"),Html.FROM_HTML_MODE_COMPACT).trim()
                            }else {
                                Html.fromHtml(modifiedMessage.replace("\n","<br>")).trim()
                            }
                            val spannable = SpannableString(finalMessage)
                            if (item.mention_data !== null && item.mention_data!!.isNotEmpty()) {
                                for (dataMention in item.mention_data!!) {
                                    val nameAccount = dataMention.name!!.replace(" ", "")
                                    // indexOf styles only the first occurrence of each mention.
                                    // The span length is nameAccount.length + 1 to include the
                                    // '@', so "@AnnLee" covers 7 characters.
                                    val startPosition = spannable.indexOf("@$nameAccount")
                                    if (startPosition != -1) {
                                        spannable.setSpan(ForegroundColorSpan(itemView.resources.getColor(R.color.mainSolroren)), startPosition, startPosition + nameAccount.length + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                        // The clickable span captures adapterPosition at bind
                                        // time, not at click time.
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
                                    modifiedMessage = modifiedMessage.replace(dataMention.account_id.toString(), dataMention.name!!.replace(" ", ""))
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

                if (item.media !== null && item.media?.url != "") {
                    itemView.findViewById<ImageView>(R.id.chat_pinned_image).visibility = View.VISIBLE
                    val requestOptions = RequestOptions()
                            .dontAnimate()
                            .skipMemoryCache(false)
                            .priority(Priority.HIGH)
                    // Only is_gdrive == 0 loads the media URL. Any other value, including null,
                    // loads the bundled drawable. For that reason checkImage is either a String or
                    // an Int resource id.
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
                    // The size part is appended only when file_size is non-null.
                    val fileTypeSize = "${item.document?.extension?.toUpperCase()} File" + if (item.document?.file_size != null) {
                        " • ${calculateSize(item.document?.file_size)}"
                    } else ""
                    val spannableFileTypeSize = SpannableString(fileTypeSize)
                    itemView.findViewById<TextView>(R.id.chat_pinned_file_type_size).text = spannableFileTypeSize

                    // The extension is lowercased, so "PDF" and "pdf" map alike. Unknown or null
                    // extensions fall back to ic_file_other.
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
                    // A non-empty link_address is preferred as the title. Otherwise the first
                    // entry of link is shown; the outer check guarantees it exists.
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
                        // Only the first module is ever displayed.
                        val eachModule = item.modules?.get(0)
                        // Task module
                        if (eachModule!!.module_name == "TASK") {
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
                                    // take(10) keeps the "yyyy-MM-dd" part of the ISO string.
                                    // "0001-01-01" is treated as no due date.
                                    val toDate = dueDateIsoString.take(10)
                                    if (toDate != "0001-01-01" && toDate != "") {
                                        // The same app language drives both parsing and the "dd
                                        // MMMM yyyy" output, so month names follow the app
                                        // language.
                                        val initLocale = AppInfo.getLanguage(itemView.context)
                                        val locale = Locale(initLocale)
                                        // An unparseable date makes parse throw, which is caught
                                        // below and hides both cards.
                                        val currentFormat =
                                            SimpleDateFormat("yyyy-MM-dd", locale).parse(toDate)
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

                // The pin icon appears only when pinned is exactly "Y".
                if (item.pinned == "Y") {
                    itemView.findViewById<LinearLayout>(R.id.chat_pinned_icon_wrapper).visibility = View.VISIBLE
                }else {
                    itemView.findViewById<LinearLayout>(R.id.chat_pinned_icon_wrapper).visibility = View.GONE
                }
            }else {
                // A deleted message only replaces the text view. The image, file, link, module and
                // pin sections are not touched in this branch.
                itemView.findViewById<SocialTextView>(R.id.chat_pinned_message).visibility = View.VISIBLE
                itemView.findViewById<SocialTextView>(R.id.chat_pinned_message).text = "This message was deleted"
                itemView.findViewById<SocialTextView>(R.id.chat_pinned_message).setTextColor(itemView.context.resources.getColor(R.color.grey3))
                itemView.findViewById<SocialTextView>(R.id.chat_pinned_message).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_stop, 0, 0, 0)
                itemView.findViewById<TextView>(R.id.chat_pinned_message_normal).visibility = View.GONE
            }
        }
    }
}
