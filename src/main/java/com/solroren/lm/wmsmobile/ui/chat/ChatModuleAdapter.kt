/*
 * Shows a list of MessageModule items as pinned chat rows inflated from row_chat_pinned. setList
 * replaces the shared lists and redraws every row. For each row, onBindViewHolder calls
 * ViewHolder.bindItems, which fills in the title, a month header, the message text, and either a
 * task panel or a submission panel built by setSubmission from module_name. The month header
 * compares each row with the row before it in lists, so the order of the list decides where
 * headers appear. Taps on three areas of a row go through ViewHolder.onClick to mClickListener,
 * which must be set before any tap arrives.
 */
package com.solroren.lm.wmsmobile.ui.chat

import android.annotation.SuppressLint
import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_payload.MessageModule
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.hendraanggrian.appcompat.widget.SocialTextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Every row uses one view type, so onCreateViewHolder ignores viewType, and ViewHolders read the
 * adapter's lists directly.
 */
class ChatModuleAdapter : RecyclerView.Adapter<ChatModuleAdapter.ViewHolder>() {

    /**
     * Every callback has an empty default body, so an implementer overrides only the taps it cares
     * about. Taps it does not override do nothing.
     */
    interface OnItemClickListener {
        fun onClickTask(view: View, item: MessageModule, position: Int) {}
        fun onClickSubmission(view: View, item: MessageModule, position: Int) {}
        fun onClickShow(view: View, item: MessageModule, position: Int) {}
    }

    /**
     * Replaced as a whole by setList and never changed in place here. Bound rows read it by
     * position for month comparison and click lookup.
     */
    private var lists: MutableList<MessageModule> = ArrayList()
    /**
     * Declared lateinit, so a tap before setOnItemClickListener has been called throws
     * UninitializedPropertyAccessException inside onClick.
     */
    lateinit var mClickListener: OnItemClickListener

    override fun getItemCount(): Int {
        return lists.size
    }

    /**
     * toMutableList makes a new list, so later changes to the caller's list do not reach the
     * adapter. A full notifyDataSetChanged rebinds every row, which the month headers need because
     * each one depends on its neighbour.
     */
    fun setList(listOfSigns: List<MessageModule>) {
        lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    /**
     * The holder reads this item's neighbours from lists itself, so binding needs only the item.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself. Passing parent still
        // gives the row its layout params.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_chat_pinned, parent, false)
        return ViewHolder(v)
    }

    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {

        /**
         * Listeners are registered once per holder, not on every bind. onClick looks up the item
         * by adapterPosition at tap time, so a recycled holder reports its current row.
         */
        init {
            itemView.findViewById<RelativeLayout>(R.id.chat_pinned_task).setOnClickListener(this)
            itemView.findViewById<RelativeLayout>(R.id.chat_pinned_sub).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.chat_pinned_show_wrapper).setOnClickListener(this)
        }

        /**
         * Fills every view in the row from one item. Each branch sets visibility both ways,
         * because a recycled holder may still show views from an earlier item.
         */
        @SuppressLint("SetTextI18n", "SimpleDateFormat", "UseCompatLoadingForDrawables")
        fun bindItems(item: MessageModule) {

            itemView.findViewById<TextView>(R.id.chat_pinned_title).text = item.name

            // Fixed placeholder text, not taken from the item.
            itemView.findViewById<TextView>(R.id.chat_pinned_date_room).text = "Date • Room"

            // Month header is shown when this item's month differs from its neighbour's
            try {
                // A null or empty created_at hides the header instead of comparing months.
                if (item.created_at != null) {
                    if (item.created_at!!.isNotEmpty()) {
                        val formattedDate = SimpleDateFormat("MMMM yyyy").format(Date())
                        var localDateTime = ""
                        localDateTime = try {
                            // Timestamps with six fractional-second digits are tried first. The
                            // output pattern keeps only the full month name and four-digit year,
                            // so two rows in the same month give equal strings.
                            AppInfo.getLocalTime(item.created_at!!, "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", "MMMM yyyy")
                        } catch (e:Exception) {
                            // Fallback for timestamps without fractional seconds. If this attempt
                            // also throws, the outer catch hides the header.
                            AppInfo.getLocalTime(item.created_at!!, "yyyy-MM-dd'T'HH:mm:ss'Z'", "MMMM yyyy")
                        }

                        // Position 0 always shows the header. Every other row is compared with
                        // the row before it, so the first row of each month carries the header. A
                        // one-item list takes the first branch, so no branch reads index -1.
                        if (adapterPosition == 0) {
                            itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper).visibility = View.VISIBLE
                            itemView.findViewById<TextView>(R.id.chat_message_time_text).text = localDateTime
                        } else if (adapterPosition ==  lists.size - 1) {
                            // Formats the previous row's created_at the same way, with a null
                            // mapped to an empty string. If both patterns throw, the outer catch
                            // hides this row's header.
                            val timeString: String = try {
                                AppInfo.getLocalTime(
                                    lists[adapterPosition - 1].created_at
                                        ?: "", "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", "MMMM yyyy"
                                )
                            } catch (e: Exception) {
                                AppInfo.getLocalTime(
                                    lists[adapterPosition - 1].created_at ?: "",
                                    "yyyy-MM-dd'T'HH:mm:ss'Z'",
                                    "MMMM yyyy"
                                )
                            }
                            // Unequal strings mean this row starts a new month or year, so it
                            // shows the header. Equal strings hide it with GONE, so no empty gap
                            // is left.
                            if (localDateTime != timeString) {
                                itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper).visibility = View.VISIBLE
                                itemView.findViewById<TextView>(R.id.chat_message_time_text).text = localDateTime
                            } else
                                itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper).visibility = View.GONE
                        } else {
                            // Middle rows use the same previous-row comparison as the last row,
                            // with the same two-pattern fallback.
                            val timeString: String = try {
                                AppInfo.getLocalTime(
                                    lists[adapterPosition - 1].created_at
                                        ?: "", "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", "MMMM yyyy"
                                )
                            } catch (e:Exception) {
                                AppInfo.getLocalTime(
                                    lists[adapterPosition - 1].created_at ?: "",
                                    "yyyy-MM-dd'T'HH:mm:ss'Z'",
                                    "MMMM yyyy"
                                )
                            }
                            // Example: if the previous row formats to the same month and year as
                            // this row, the header is hidden. If this row falls in the next month,
                            // the header shows that month.
                            if (localDateTime != timeString) {
                                itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper).visibility = View.VISIBLE
                                itemView.findViewById<TextView>(R.id.chat_message_time_text).text = localDateTime
                            } else
                                itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper).visibility = View.GONE
                        }

                    } else
                        itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper).visibility = View.GONE
                } else
                    itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper).visibility = View.GONE

            } catch (e: Exception) {
                // Any failure while formatting either timestamp hides the header instead of
                // stopping the bind.
                itemView.findViewById<LinearLayout>(R.id.chat_message_time_wrapper).visibility = View.GONE
            }

            // A message made only of whitespace counts as empty and hides the message view.
            if (item.message != null && item.message!!.trim() != "") {
                itemView.findViewById<SocialTextView>(R.id.chat_pinned_message).visibility = View.VISIBLE
                // Every "<br>" is removed, ignoring case, before the HTML is parsed, so those tags
                // add no line breaks. Other markup is still rendered, and the resulting text is
                // trimmed.
                itemView.findViewById<SocialTextView>(R.id.chat_pinned_message).text =
                    Html.fromHtml(item.message!!.replace("<br>", "", true)).trim()
            } else {
                itemView.findViewById<SocialTextView>(R.id.chat_pinned_message).visibility = View.GONE
            }

            // Only the exact string "TASK" shows the task panel. Any other module_name, including
            // null, shows the submission panel.
            if (item.module_name == "TASK") {
                itemView.findViewById<RelativeLayout>(R.id.chat_pinned_task).visibility = View.VISIBLE
                itemView.findViewById<RelativeLayout>(R.id.chat_pinned_sub).visibility = View.GONE
                val title = itemView.findViewById<TextView>(R.id.chat_pinned_task_title)
                title.text = item.title
                // The check icon is cleared first, so a recycled row does not keep it from an
                // incomplete task.
                title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

                val detail = item.detail
                if (detail != null) {
                    // Only the exact value "Y" adds the green check icon.
                    if (detail.complete != null && detail.complete == "Y")
                        title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_green_14dp, 0, 0, 0)
                    if (detail.due_date != null) {
                        // Appends " • " and the project name when there is one. Otherwise nothing
                        // is appended.
                        val size = if (detail.project_name != null) " • ${detail.project_name!!}" else ""
                        // Keeps the first ten characters, the yyyy-MM-dd part of a timestamp. A
                        // shorter string is kept whole.
                        val date = detail.due_date!!.take(10)
                        // The value "0001-01-01" and an empty string are both shown as "No Due
                        // Date", followed by the project suffix.
                        if (date != "0001-01-01" && date != "") {
                            // The locale comes from AppInfo.getLanguage, so the full month name in
                            // "dd MMMM yyyy" appears in the app's language.
                            val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context)))
                            val targetDate: Date = inputFormat.parse(date)!!
                            val outputFormat =
                                SimpleDateFormat("dd MMMM yyyy", Locale(AppInfo.getLanguage(itemView.context)))
                            itemView.findViewById<TextView>(R.id.chat_pinned_task_type_size).text = outputFormat.format(targetDate) + size
                        } else
                            itemView.findViewById<TextView>(R.id.chat_pinned_task_type_size).text = "No Due Date$size"
                    }
                }
            } else {
                // Every non-TASK module uses the submission panel, and setSubmission fills it in.
                itemView.findViewById<RelativeLayout>(R.id.chat_pinned_sub).visibility = View.VISIBLE
                itemView.findViewById<RelativeLayout>(R.id.chat_pinned_task).visibility = View.GONE
                setSubmission(item)
            }

            // The icon wrapper is hidden on every row, whatever the module.
            itemView.findViewById<LinearLayout>(R.id.chat_pinned_icon_wrapper).visibility = View.GONE
        }

        /**
         * Maps numeric status codes to labels. Codes 1 and 2, and any code not listed, fall
         * through to the pending label.
         */
        fun getStatusName(s: Int, ctx: Context): String {
            return when (s) {
                0 -> ctx.getString(R.string.tab_rejected) //rejected
                3 -> ctx.getString(R.string.tab_approved) //approved
                4 -> ctx.getString(R.string.revision) //revision
                5 -> ctx.getString(R.string.verified) //verified
                6 -> ctx.getString(R.string.waiting_verification) //waiting verification
                7 -> ctx.getString(R.string.pending_approval)
                else -> ctx.getString(R.string.pending)
            }
        }

        /**
         * Takes a size in kilobytes. For example, 2048.0 gives "2.0MB". 512.0 gives 0.5, which is
         * below 1, so it shows "512.0KB". A null size gives "0KB". Both branches use Double's
         * default string form, with no rounding.
         */
        fun calculateSize(size: Double?): String {
            return if (size != null) {
                val value = size / 1024
                if (value >= 1)
                    "${value}MB"
                else
                    "${size}KB"
            } else
                "0KB"
        }

        override fun onClick(v: View) {
            // NO_POSITION occurs while the holder has no valid position, for example during a data
            // change. Returning early keeps lists from being read at index -1.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            // The listener gets the whole row as its view, not the child that was tapped. The
            // tapped child's id only chooses the callback.
            when(v.id) {
                R.id.chat_pinned_task -> {
                    mClickListener.onClickTask(itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.chat_pinned_sub -> {
                    mClickListener.onClickSubmission(itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.chat_pinned_show_wrapper -> {
                    mClickListener.onClickShow(itemView, lists[adapterPosition], adapterPosition)
                }
            }
        }

        /**
         * The badge line defaults to "Date" and "No Status" when no usable value exists. A
         * module_name outside the listed cases leaves the icon, title and badge line as they were.
         */
        fun setSubmission(module: MessageModule) {
            var badgeTitle: String
            var badgeDate = "Date"
            var badgeStatus = "No Status"

            when (module.module_name) {
                "LEAVE" -> {
                    itemView.findViewById<ImageView>(R.id.chat_pinned_sub_icon).setBackgroundResource(R.drawable.ic_leave)

                    // A null detail returns after setting only the icon, so the title and badge
                    // line are not updated.
                    val detail = module.detail ?: return
                    // LEAVE takes its title from detail.type. Most other cases use a fixed string
                    // resource.
                    if (detail.type != null)
                        itemView.findViewById<TextView>(R.id.chat_pinned_sub_title).text = detail.type!!

                    if (detail.start_date != null && detail.end_date != null) {
                        // Start and end are compared as full strings before truncation. When they
                        // differ, the result is a range such as "dd MMM - dd MMM yyyy", with the
                        // year shown only on the end date.
                        if (detail.start_date != detail.end_date) {
                            val startDate = detail.start_date!!.take(10)
                            val endDate = detail.end_date!!.take(10)
                            // If either end is "0001-01-01" or empty, badgeDate stays "Date".
                            if (startDate == "0001-01-01" || startDate == "" || endDate == "0001-01-01" || endDate == "")
                                null
                            else {
                                // Parse errors are swallowed here, so a malformed date leaves
                                // badgeDate as "Date" while the status is still shown.
                                try {
                                    val startInputFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context)))
                                    val startTargetDate: Date = startInputFormat.parse(startDate)!!
                                    val startOutputFormat = SimpleDateFormat("dd MMM", Locale(AppInfo.getLanguage(itemView.context)))

                                    val endInputFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context)))
                                    val endTargetDate: Date = endInputFormat.parse(endDate)!!
                                    val endOutputFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(itemView.context)))

                                    badgeDate = "${startOutputFormat.format(startTargetDate)} - ${endOutputFormat.format(endTargetDate)}"
                                } catch (e:Exception) {

                                }
                            }
                        } else {
                            // The same start and end give a single "dd MMM yyyy" date.
                            val date = detail.start_date!!.take(10)
                            if (date == "0001-01-01" || date == "")
                                null
                            else {
                                try {
                                    val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context)))
                                    val targetDate: Date = inputFormat.parse(date)!!
                                    val outputFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(itemView.context)))
                                    badgeDate = "${outputFormat.format(targetDate)}"
                                } catch (e:Exception) {

                                }
                            }
                        }
                    }

                    badgeStatus = if (detail.status != null) {
                        // The status is turned into an integer code and mapped through
                        // getStatusName.
                        val status = detail.status!!.toInt()
                        getStatusName(status, itemView.context)
                    } else
                        "No Status"
                    // The final line reads date, then a bullet, then status. For example, with no
                    // usable dates and status 3, it shows "Date" followed by the approved label.
                    itemView.findViewById<TextView>(R.id.chat_pinned_sub_type_size).text = "$badgeDate • $badgeStatus"
                }
                "EXCEPTIONAL" -> {
                    // EXCEPTIONAL takes its title from detail.type and its single date from
                    // detail.date, with the same sentinel and empty checks.
                    itemView.findViewById<ImageView>(R.id.chat_pinned_sub_icon).setBackgroundResource(R.drawable.ic_exceptional)

                    val detail = module.detail ?: return
                    if (detail.type != null)
                        itemView.findViewById<TextView>(R.id.chat_pinned_sub_title).text = detail.type!!
                    if (detail.date != null) {
                        val date = detail.date!!.take(10)
                        if (date == "0001-01-01" || date == "")
                            null
                        else {
                            try {
                                val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context)))
                                val targetDate: Date = inputFormat.parse(date)!!
                                val outputFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(itemView.context)))
                                badgeDate = "${outputFormat.format(targetDate)}"
                            } catch (e:Exception) {

                            }
                        }
                    }

                    badgeStatus = if (detail.status != null) {
                        val status = detail.status!!.toInt()
                        getStatusName(status, itemView.context)
                    } else
                        "No Status"
                    itemView.findViewById<TextView>(R.id.chat_pinned_sub_type_size).text = "$badgeDate • $badgeStatus"
                }
                "BUSINESS_TRIP" -> {
                    // BUSINESS_TRIP uses a fixed title and takes its date from travel_date instead
                    // of date.
                    itemView.findViewById<ImageView>(R.id.chat_pinned_sub_icon).setBackgroundResource(R.drawable.ic_bussiness_trip)
                    val detail = module.detail ?: return

                    itemView.findViewById<TextView>(R.id.chat_pinned_sub_title).text = itemView.context.getString(R.string.business_trip)

                    if (detail.travel_date != null) {
                        val date = detail.travel_date!!.take(10)
                        if (date == "0001-01-01" || date == "")
                            null
                        else {
                            try {
                                val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context)))
                                val targetDate: Date = inputFormat.parse(date)!!
                                val outputFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(itemView.context)))
                                badgeDate = "${outputFormat.format(targetDate)}"
                            } catch (e:Exception) {

                            }
                        }
                    }

                    badgeStatus = if (detail.status != null) {
                        val status = detail.status!!.toInt()
                        getStatusName(status, itemView.context)
                    } else
                        "No Status"

                    itemView.findViewById<TextView>(R.id.chat_pinned_sub_type_size).text = "$badgeDate • $badgeStatus"
                }
                "OVERTIME" -> {
                    // OVERTIME builds its badge from detail.date in the same way as EXCEPTIONAL,
                    // but with a fixed title.
                    itemView.findViewById<ImageView>(R.id.chat_pinned_sub_icon).setBackgroundResource(R.drawable.ic_overtime)
                    val detail = module.detail ?: return

                    itemView.findViewById<TextView>(R.id.chat_pinned_sub_title).text = itemView.context.getString(R.string.overtime)

                    if (detail.date != null) {
                        val date = detail.date!!.take(10)
                        if (date == "0001-01-01" || date == "")
                            null
                        else {
                            try {
                                val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context)))
                                val targetDate: Date = inputFormat.parse(date)!!
                                val outputFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(itemView.context)))
                                badgeDate = "${outputFormat.format(targetDate)}"
                            } catch (e:Exception) {

                            }
                        }
                    }

                    badgeStatus = if (detail.status != null) {
                        val status = detail.status!!.toInt()
                        getStatusName(status, itemView.context)
                    } else
                        "No Status"

                    itemView.findViewById<TextView>(R.id.chat_pinned_sub_type_size).text = "$badgeDate • $badgeStatus"
                }
                "OVERTIME_REQ" -> {
                    // OVERTIME_REQ matches OVERTIME except for its icon and title resource.
                    itemView.findViewById<ImageView>(R.id.chat_pinned_sub_icon).setBackgroundResource(R.drawable.ic_ovt_requisition)
                    val detail = module.detail ?: return

                    itemView.findViewById<TextView>(R.id.chat_pinned_sub_title).text = itemView.context.getString(R.string.overtime_requisition)

                    if (detail.date != null) {
                        val date = detail.date!!.take(10)
                        if (date == "0001-01-01" || date == "")
                            null
                        else {
                            try {
                                val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context)))
                                val targetDate: Date = inputFormat.parse(date)!!
                                val outputFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(itemView.context)))
                                badgeDate = "${outputFormat.format(targetDate)}"
                            } catch (e:Exception) {

                            }
                        }
                    }

                    badgeStatus = if (detail.status != null) {
                        val status = detail.status!!.toInt()
                        getStatusName(status, itemView.context)
                    } else
                        "No Status"

                    itemView.findViewById<TextView>(R.id.chat_pinned_sub_type_size).text = "$badgeDate • $badgeStatus"
                }
                "CLAIM" -> {
                    // CLAIM shows no date. The first part of its badge is the total amount
                    // formatted by AppInfo.calculateAmount with "IDR", or "Amount" when
                    // total_amount is null.
                    itemView.findViewById<ImageView>(R.id.chat_pinned_sub_icon).setBackgroundResource(R.drawable.ic_claim)
                    val detail = module.detail ?: return

                    itemView.findViewById<TextView>(R.id.chat_pinned_sub_title).text = itemView.context.getString(R.string.claim)

                    badgeTitle = if (detail.total_amount != null) {
                        AppInfo.calculateAmount(detail.total_amount!!.toDouble(), "IDR")
                    } else "Amount"

                    badgeStatus = if (detail.status != null) {
                        val status = detail.status!!.toInt()
                        getStatusName(status, itemView.context)
                    } else
                        "No Status"

                    // The result is the amount or "Amount", then a bullet, then the status label
                    // or "No Status".
                    itemView.findViewById<TextView>(R.id.chat_pinned_sub_type_size).text = "$badgeTitle • $badgeStatus"
                }
            }
        }
    }
}
