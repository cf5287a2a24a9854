package com.solroren.lm.wmsmobile.ui.chat.chatroom

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_payload.MessageModule
import com.solroren.lm.wmsmobile.utilities.AppInfo
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The suppression covers setText calls that pass concatenated strings such as "$formattedDate •
 * $statusName".
 */
@SuppressLint("SetTextI18n")
class ChatRoomAdapter(

) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * An inner class, so each holder keeps a reference to its enclosing adapter.
     */
    inner class ViewHolderSelf(
        private val theView: View
    ) : RecyclerView.ViewHolder(theView), View.OnClickListener,
        View.OnLongClickListener {


        // Shows the icon, title and the date or amount with status of the replied submission.
        fun setSubmissionReply(module: MessageModule) {
            // Inside with, findViewById and context resolve against theView, so every lookup is
            // scoped to this row's layout.
            with(theView) {
                // A module_name matching none of these branches leaves every view unchanged, so a
                // recycled view keeps what it last showed.
                when (module.module_name) {
                    "EXCEPTIONAL" -> {
                        findViewById<ImageView>(R.id_2.chat_message_sub_icon_reply).setBackgroundResource(R.drawable.ic_exceptional)
                        // With a null detail only the icon is set; the title and the date or
                        // status line keep their previous text.
                        module.detail?.let { detail ->
                            detail.type?.let {
                                findViewById<TextView>(R.id_2.chat_message_sub_title_reply).text = it
                            }
                            val date = detail.date
                            var formattedDate = "Date"
                            if (date != null) {
                                // take(10) keeps only the yyyy-MM-dd prefix, so a value with a
                                // time part after the date still parses with the pattern below. A
                                // shorter string is kept whole.
                                val clearDate = date.take(10)
                                // "0001-01-01" and an empty prefix are skipped, so the placeholder
                                // "Date" is shown instead of a formatted value.
                                if (clearDate != "0001-01-01" && clearDate != "") {
                                    // Any parse or format failure is swallowed here, and
                                    // formattedDate keeps the placeholder "Date".
                                    try {
                                        // Both formats use the app language from AppInfo, so the
                                        // month abbreviation in "dd MMM yyyy" follows that
                                        // language rather than the device default.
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
                            // Stays "No Status" when status is null; otherwise the status is
                            // converted with toInt before the name lookup.
                            var statusName = "No Status"
                            detail.status?.let { status ->
                                statusName = getStatusName(status.toInt(), theView.context)
                            }
                            // Every branch writes a single line of the form "value • status", with
                            // a bullet separator between the date or amount and the status name.
                            findViewById<TextView>(R.id_2.chat_message_sub_project_date_reply).text =
                                "$formattedDate • $statusName"
                        }
                    }
                    "MONTHLY_APPROVAL" -> {
                        findViewById<ImageView>(R.id_2.chat_message_sub_icon_reply).setBackgroundResource(R.drawable.ic_monthly_approval)
                        module.detail?.let { detail ->
                            findViewById<TextView>(R.id_2.chat_message_sub_title_reply).text = context.getString(R.string.monthly_approval)
                            var formattedDate = "Date"
                            detail.month?.let {
                                // The year is appended after toInt; without a year only the month
                                // is shown, and without a month the placeholder "Date" remains.
                                formattedDate = detail.year?.let { year -> "$it ${year.toInt()}" } ?: it
                            }
                            var statusName = "No Status"
                            detail.status?.let { status ->
                                statusName = getStatusName(status.toInt(), theView.context)
                            }
                            findViewById<TextView>(R.id_2.chat_message_sub_project_date_reply).text =
                                "$formattedDate • $statusName"
                        }
                    }
                    "LEAVE" -> {
                        findViewById<ImageView>(R.id_2.chat_message_sub_icon_reply).setBackgroundResource(R.drawable.ic_leave)
                        module.detail?.let { detail ->
                            detail.type?.let {
                                findViewById<TextView>(R.id_2.chat_message_sub_title_reply).text = it
                            }
                            var formattedDate = "Date"
                            // The range branch runs whenever the raw strings differ, before
                            // take(10), so a start and end on the same day with different time
                            // parts still render as a range rather than a single date. If either
                            // side is missing, formattedDate stays "Date".
                            detail.start_date?.let { startDate ->
                                detail.end_date?.let { endDate ->
                                    if (startDate != endDate) {
                                        // Same ten-character trim as for single dates, applied to
                                        // each end separately.
                                        val clearStartDate = startDate.take(10)
                                        val clearEndDate = endDate.take(10)
                                        // Both ends must pass the sentinel and empty checks; if
                                        // either fails, neither is formatted and the placeholder
                                        // "Date" is kept.
                                        if (clearStartDate != "0001-01-01" && clearStartDate != "" && clearEndDate != "0001-01-01" && clearEndDate != "") {
                                            try {
                                                val formattedStartDate = SimpleDateFormat(
                                                    "yyyy-MM-dd",
                                                    Locale(AppInfo.getLanguage(theView.context))
                                                ).parse(clearStartDate)
                                                // The start side drops the year, so the result reads
                                                // as "dd MMM - dd MMM yyyy", with only the end date
                                                // carrying the year.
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
                                                // Assigned only after both parses succeed; a parse
                                                // failure on either end leaves "Date" in place.
                                                formattedDate = "$startDate - $endDate"
                                            } catch (e: Exception) {
                                            }
                                        }
                                    } else {
                                        //1 hari
                                        val clearDate = startDate.take(10)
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
                            findViewById<TextView>(R.id_2.chat_message_sub_project_date_reply).text =
                                "$formattedDate • $statusName"
                        }
                    }
                    "CASH_ADVANCE" -> {
                        findViewById<ImageView>(R.id_2.chat_message_sub_icon_reply).setBackgroundResource(R.drawable.ic_cash_advance)
                        module.detail?.let { detail ->
                            findViewById<TextView>(R.id_2.chat_message_sub_title_reply).text =
                                context.getString(R.string.cash_advance)
                            // Stays "Amount" when the amount is null.
                            var formattedAmount = "Amount"
                            detail.amount?.let {
                                // The currency falls back to "IDR" when detail.currency is null.
                                formattedAmount = AppInfo.calculateAmount(
                                    it.toDouble(),
                                    detail.currency ?: "IDR"
                                )
                            }
                            var statusName = "No Status"
                            detail.status?.let { status ->
                                statusName = getStatusName(status.toInt(), theView.context)
                            }
                            findViewById<TextView>(R.id_2.chat_message_sub_project_date_reply).text =
                                "$formattedAmount • $statusName"
                        }
                    }
                    "BUSINESS_TRIP" -> {
                        findViewById<ImageView>(R.id_2.chat_message_sub_icon_reply).setBackgroundResource(R.drawable.ic_bussiness_trip)
                        module.detail?.let { detail ->
                            findViewById<TextView>(R.id_2.chat_message_sub_title_reply).text =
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
                            findViewById<TextView>(R.id_2.chat_message_sub_project_date_reply).text =
                                "$formattedDate • " + statusName
                        }
                    }
                    "CLAIM" -> {
                        findViewById<ImageView>(R.id_2.chat_message_sub_icon_reply).setBackgroundResource(R.drawable.ic_claim)
                        module.detail?.let { detail ->
                            findViewById<TextView>(R.id_2.chat_message_sub_title_reply).text = context.getString(R.string.claim)

                            var formattedAmount = "Amount"
                            detail.total_amount?.let {
                                // The claim total is always formatted as "IDR", whatever the
                                // detail holds.
                                formattedAmount = AppInfo.calculateAmount(it.toDouble(), "IDR")
                            }

                            var statusName = "No Status"
                            detail.status?.let { status ->
                                statusName = getStatusName(status.toInt(), theView.context)
                            }

                            findViewById<TextView>(R.id_2.chat_message_sub_project_date_reply).text = "$formattedAmount • $statusName"
                        }
                    }
                    "OVERTIME" -> {
                        findViewById<ImageView>(R.id_2.chat_message_sub_icon_reply).setBackgroundResource(R.drawable.ic_overtime)
                        module.detail?.let { detail ->
                            findViewById<TextView>(R.id_2.chat_message_sub_title_reply).text = context.getString(R.string.overtime)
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
                            findViewById<TextView>(R.id_2.chat_message_sub_project_date_reply).text = formattedDate + " • " + statusName

                        }
                    }
                    "OVERTIME_REQ" -> {
                        findViewById<ImageView>(R.id_2.chat_message_sub_icon_reply).setBackgroundResource(R.drawable.ic_ovt_requisition)
                        module.detail?.let { detail ->
                            findViewById<TextView>(R.id_2.chat_message_sub_title_reply).text = context.getString(R.string.overtime_requisition)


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

                            findViewById<TextView>(R.id_2.chat_message_sub_project_date_reply).text = formattedDate + " • " + statusName
                        }
                    }

                }
            }
        }
    }

    /**
     * Declares both listener interfaces but shows no members of its own.
     */
    inner class ViewHolderOther(
        private val theView: View
    ) : RecyclerView.ViewHolder(theView), View.OnClickListener,
        View.OnLongClickListener {
    }
}
