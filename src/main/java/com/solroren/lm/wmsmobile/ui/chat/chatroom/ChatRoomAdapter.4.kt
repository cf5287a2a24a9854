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
 * The subtitle text is built by string templates joined with " • " rather than from resources.
 */
@SuppressLint("SetTextI18n")
class ChatRoomAdapter(
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val messages = arrayListOf<MessageEntity>()
    private val messageResponse = arrayListOf<MessageResponse>()

    private val messageType = arrayListOf<Int>()

    private val selectedItems = HashSet<Int>()

    inner class ViewHolderSelf(
        itemView: View,
        private val onItemClick: (MessageEntity) -> Unit,
        private val onMessageClick: (ClientResponse.MessageModule?) -> Unit
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener,
        View.OnLongClickListener {

        // Fills the submission card: icon, title and a "date or amount • status" line per module type.
        fun setSubmission(module: MessageModule) {
            this.apply {
                // Dates equal to this value, or empty, show the "Date" placeholder instead of
                // being parsed.
                val isNil = "0001-01-01"

                // A module_name not listed here leaves the icon, title and subtitle as they were.
                when (module.module_name) {
                    "OVERTIME" -> {
                        itemView.findViewById<ImageView>(R.id.chat_message_sub_icon)
                            .setBackgroundResource(R.drawable.ic_overtime)

                        // The icon is set before this check, so a module without detail still gets
                        // its icon. The return leaves setSubmission entirely, and the title and
                        // subtitle keep their previous text.
                        val detail = module.detail ?: return
                        itemView.findViewById<TextView>(R.id.chat_message_sub_title)
                            .text = itemView.context.getString(R.string.overtime)

                        // Only the first 10 characters are kept, so a value like
                        // "yyyy-MM-ddTHH:mm:ss" is cut to its "yyyy-MM-dd" part before parsing.
                        val date = detail.date?.take(10)
                            ?: ""
                        val dateTransform = if (date == isNil || date == "")
                            "Date"
                        else
                            try {
                                with(AppInfo) {
                                    // Both formats use the app language, so "MMM" gives that
                                    // language's short month name.
                                    val sdf = SimpleDateFormat(
                                        "yyyy-MM-dd",
                                        Locale(itemView.context.getLanguage())
                                    )
                                    val sdff =
                                        SimpleDateFormat(
                                            "dd MMM yyyy",
                                            Locale(itemView.context.getLanguage())
                                        )
                                    // Any parse failure, including a null result passed on as "",
                                    // lands in the catch and shows "Date".
                                    sdff.format(sdf.parse(date) ?: "")
                                }
                            } catch (e: Exception) {
                                "Date"
                            }

                        // A null status shows "No Status". Otherwise the number is mapped to a
                        // localized name by getStatusName.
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
                                        Locale(itemView.context.getLanguage())
                                    )
                                    val sdff =
                                        SimpleDateFormat(
                                            "dd MMM yyyy",
                                            Locale(itemView.context.getLanguage())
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

                        // A missing currency is formatted as IDR.
                        val amount = detail.amount?.toDouble()?.let { value ->
                            with(AppInfo) {
                                value.calculateAmount(detail.currency ?: "IDR")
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

                        val amount = detail.total_amount?.toDouble()?.let { value ->
                            with(AppInfo) {
                                // Claims are always formatted as IDR, whatever currency the detail
                                // carries.
                                value.calculateAmount("IDR")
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
                        // The title is only replaced when type is present, so a null type keeps
                        // the previous title.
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
                                        Locale(itemView.context.getLanguage())
                                    )
                                    val sdff =
                                        SimpleDateFormat(
                                            "dd MMM yyyy",
                                            Locale(itemView.context.getLanguage())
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
                        detail.type?.let {
                            itemView.findViewById<TextView>(R.id.chat_message_sub_title)
                                .text = it
                        }

                        val startdate = detail.start_date?.take(10) ?: ""
                        val enddate = detail.end_date?.take(10) ?: ""

                        // One try covers both branches, so a parse failure in either one shows
                        // "Date".
                        val dateTransform: String = try {
                            // This compares the raw, untruncated strings. Two values on the same
                            // day with different times take the range branch and show "dd MMM - dd
                            // MMM yyyy".
                            if (detail.start_date != detail.end_date) {
                                // A range needs both ends. If either end is empty or the nil date,
                                // the whole label falls back to "Date".
                                if (startdate == isNil || startdate == "" || enddate == isNil || enddate == "")
                                    "Date"
                                else {
                                    val sdfIn = SimpleDateFormat(
                                        "yyyy-MM-dd",
                                        Locale(itemView.context.getLanguage())
                                    )
                                    val sdfOut =
                                        SimpleDateFormat(
                                            "dd MMM",
                                            Locale(itemView.context.getLanguage())
                                        )
                                    // The start of a range omits the year and only the end shows
                                    // it, giving "dd MMM - dd MMM yyyy".
                                    val sdfOut1 =
                                        SimpleDateFormat(
                                            "dd MMM yyyy",
                                            Locale(itemView.context.getLanguage())
                                        )
                                    val sdObj = sdfIn.parse(startdate)
                                    val edObj = sdfIn.parse(enddate)

                                    val sout = sdfOut.format(sdObj)
                                    val flo = sdfOut1.format(edObj)

                                    "$sout - $flo"
                                }
                            } else {
                                // Equal start and end are shown as a single day in "dd MMM yyyy".
                                if (startdate == isNil || startdate == "")
                                    "Date"
                                else {
                                    val sdfIn = SimpleDateFormat(
                                        "yyyy-MM-dd",
                                        Locale(itemView.context.getLanguage())
                                    )
                                    val sdfOut =
                                        SimpleDateFormat(
                                            "dd MMM yyyy",
                                            Locale(itemView.context.getLanguage())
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
                                        Locale(itemView.context.getLanguage())
                                    )
                                    val sdff =
                                        SimpleDateFormat(
                                            "dd MMM yyyy",
                                            Locale(itemView.context.getLanguage())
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

                        val year = detail.year
                        val month = detail.month
                        // The month is shown exactly as received. The year is added only when
                        // present, and without a month the label is "Date" even if a year exists.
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

    }

}
