package com.solroren.lm.wmsmobile.ui.chat.chatroom

import android.annotation.SuppressLint
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_payload.MessageModule
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.hendraanggrian.appcompat.widget.SocialView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@SuppressLint("SetTextI18n")
class ChatRoomAdapter(
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * While this is null, item and mention clicks do nothing.
     */
    var listener: OnItemClickListener? = null

    companion object

    inner class ViewHolderThread(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {


        // Shows the pinned submission's icon, title and a "date/amount • status" line;
        // empty ("0001-01-01") or unparsable dates keep the placeholder text.
        fun setSubmission(module: MessageModule) {
            // These placeholders are shown whenever the matching detail field is null, empty,
            // "0001-01-01" or fails to parse.
            var date = "Date"
            var amount = "Amount"
            var status = "No Status"
            // Inside run, findViewById and context resolve against itemView.
            itemView.run {
                // A module_name not listed here leaves the icon, title and subtitle unchanged.
                when (module.module_name) {
                    "BUSINESS_TRIP" -> {
                        findViewById<ImageView>(R.id.chat_pinned_sub_icon).setBackgroundResource(R.drawable.ic_bussiness_trip)
                        // A null detail returns from setSubmission with only the icon changed, so
                        // the title and the status line keep whatever text the view already had.
                        // Inside with, a bare date, amount or status means the local var, because
                        // locals win over receiver members; the detail's own fields are reached
                        // through this.
                        with(module.detail ?: return) {
                            findViewById<TextView>(R.id.chat_pinned_sub_title).text = context.getString(R.string.business_trip)

                            this.travel_date?.let {
                                // take(10) keeps only the leading "yyyy-MM-dd" part, so a longer
                                // timestamp still parses. A string shorter than 10 characters is
                                // used whole.
                                if (it.take(10) != "0001-01-01" && it.take(10) != "") {
                                    try {
                                        // Month abbreviations in the output follow the language
                                        // from AppInfo.getLanguage(context), not the pattern
                                        // alone.
                                        val inputFormat = SimpleDateFormat(
                                            "yyyy-MM-dd",
                                            Locale(AppInfo.getLanguage(context))
                                        )
                                        val outputFormat = SimpleDateFormat(
                                            "dd MMM yyyy",
                                            Locale(AppInfo.getLanguage(context))
                                        )
                                        // On a parse failure the exception is swallowed and date
                                        // keeps its placeholder.
                                        val inputDate: Date = inputFormat.parse(it.take(10))
                                        val outputText: String = outputFormat.format(inputDate)
                                        date = outputText
                                    } catch (ignored: Exception) {
                                    }
                                }
                            }
                            this.status?.let {
                                // The status is converted with toInt before it is mapped to its
                                // display name.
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
                                // A missing currency falls back to "IDR".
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
                                // Claims are always formatted as "IDR", whatever the detail holds.
                                amount = AppInfo.calculateAmount(it.toDouble(), "IDR")
                            }
                            this.status?.let { status = getStatusName(it.toInt(), context) }

                            run { findViewById<TextView>(R.id.chat_pinned_sub_type_size).text = "$amount • $status" }
                        }
                    }

                    "EXCEPTIONAL" -> {
                        findViewById<ImageView>(R.id.chat_pinned_sub_icon).setBackgroundResource(R.drawable.ic_exceptional)
                        with(module.detail ?: return) {
                            // The title is set only when type is non-null; otherwise the view
                            // keeps its previous title.
                            this.type?.let { findViewById<TextView>(R.id.chat_pinned_sub_title).text = it }
                            this.date?.let {
                                // Every branch yields a value, so a bad or empty date reassigns
                                // the current placeholder instead of clearing it.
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
                                // toInt drops any fractional part, so a numeric year prints
                                // without decimals. Without a year, only the month is shown.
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
                            // The run block lets return@run skip only the date formatting, so the
                            // status and the subtitle are still set afterwards.
                            run {
                                // If either start_date or end_date is null, date keeps its "Date"
                                // placeholder.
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
                                            // For a range, an empty or "0001-01-01" value on
                                            // either side keeps the placeholder rather than
                                            // showing half a range.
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


        override fun onClick(p0: View?) {
            // layoutPosition is the position as currently laid out, so it can differ from the
            // adapter position while updates are pending.
            listener?.onClick(p0, layoutPosition)
        }
    }

    /**
     * Carries the data for one mention so that a tap can report the view, text and row back to the
     * listener.
     */
    class MyClickableSpan(
        var listener: OnItemClickListener,
        var view: SocialView,
        var message: String,
        var position: Int
    ) : ClickableSpan() {

        override fun onClick(widget: View) {
            // The values passed on are the ones captured when the span was created, not read back
            // from the widget.
            listener.onClickMention(view, message, position)
        }

        // Mentions are shown without an underline.
        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = false
        }
    }

}
