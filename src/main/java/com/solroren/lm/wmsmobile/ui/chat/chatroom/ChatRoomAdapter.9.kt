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

@SuppressLint("SetTextI18n")
class ChatRoomAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    inner class ViewHolderOther(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener,
        View.OnLongClickListener {

        // Fills a chat message's submission row by module name, with title, icon, date or amount text and status text.
        fun setSubmission(module: MessageModule) {
            // A module name not listed here leaves the whole row untouched.
            when (module.module_name) {
                "OVERTIME" -> {
                    itemView.findViewById<ImageView>(R.id.chat_message_sub_icon_other).setBackgroundResource(R.drawable.ic_overtime)
                    // The icon is set before this return, so a message without detail still gets
                    // its module icon, while the title and the date/status line are left
                    // unchanged.
                    val detail = module.detail ?: return
                    itemView.findViewById<TextView>(R.id.chat_message_sub_title_other).text = itemView.context.getString(R.string.overtime)

                    var dateStr = "Date"
                    detail.date?.let {
                        // Only the first ten characters, the yyyy-MM-dd part, are parsed, so any
                        // time part after them is ignored.
                        val validDate = it.take(10)
                        // The year-one value is treated as "no date" and skipped, so the
                        // placeholder "Date" stays.
                        if (validDate != "0001-01-01" && validDate != "") {
                            // A value that fails to parse is swallowed here and the row keeps
                            // showing "Date" instead of failing to bind.
                            try {
                                // The output locale comes from the app language setting, so the
                                // month abbreviation follows it rather than the device locale.
                                dateStr = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context)))
                                    .parse(validDate)
                                    .let { d -> SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(itemView.context))).format(d) }
                            } catch (e: Exception) {
                            }
                        }
                    }

                    // "No Status" stays when the detail has no status; otherwise the status code
                    // is turned into a name.
                    var statusStr = "No Status"
                    detail.status?.let {
                        statusStr = getStatusName(it.toInt(), itemView.context)
                    }

                    // The line is always "<date or amount> • <status>", with placeholders filling
                    // either side that is missing.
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

                    // For amount-based modules this variable holds the formatted amount, not a
                    // date.
                    var dateStr = "Amount"
                    detail.amount?.let {
                        // A missing currency is formatted as IDR.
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

                    // A year without a month still gives "Date", because the year is read only
                    // inside the month branch.
                    val dateStr = detail.month?.let {
                        val year = detail.year
                        if(year != null) {
                            // The year goes through toInt, so any fractional part is dropped
                            // before display.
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
                    // The title is set only when a type is present; otherwise it keeps its
                    // previous text.
                    detail.type?.let { itemView.findViewById<TextView>(R.id.chat_message_sub_title_other).text = it }

                    var dateStr = "Date"
                    if (detail.start_date != null && detail.end_date != null) {
                        // This compares the full strings before truncation, so two values on the
                        // same day with different time parts still take the range branch.
                        if(detail.start_date != detail.end_date) {
                            val validStartDate = detail.start_date.take(10)
                            val validEndDate = detail.end_date.take(10)
                            // If either end is empty or the year-one value, the whole range falls
                            // back to "Date"; one bad end never shows half a range.
                            if (validStartDate != "0001-01-01" && validStartDate != "" &&
                                validEndDate != "0001-01-01" && validEndDate != "") {
                                try {
                                    // The start uses "dd MMM" without the year, so the range shows
                                    // the year only once, after the end date.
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
                    detail.total_amount?.let {
                        // Claims are always formatted as IDR, whatever currency the detail
                        // carries.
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
    }
}
