/*
 * Shows a fixed list of LeaveReport entries in a RecyclerView, one row_leave_report row each.
 * bindItems fills in the requester and department, the leave type, a Fullday or Halfday label, the
 * duration in days and the start date, which it reformats for the app's language. The list is
 * taken once in the constructor, and the adapter has no method to change it.
 */
package com.solroren.lm.wmsmobile.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.LeaveReport
import com.solroren.lm.wmsmobile.utilities.AppInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LeaveReportAdapter(private val leaves: List<LeaveReport>, private val context: Context) : RecyclerView.Adapter<LeaveReportAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return leaves.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(leaves[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_leave_report, parent, false)
        return ViewHolder(v)
    }

    inner class ViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){

        @SuppressLint("SimpleDateFormat", "SetTextI18n")
        fun bindItems(lr: LeaveReport) {
            itemView.findViewById<TextView>(R.id.tvNameRequester).text = lr.name + " - " + lr.department
            itemView.findViewById<TextView>(R.id.tvLeaveType).text = lr.leaveType
            // Only 1 maps to Fullday. Every other value, including 0, shows Halfday.
            itemView.findViewById<TextView>(R.id.tvLeaveDayType).text = if(lr.leaveDayType == 1) "Fullday" else "Halfday"
            // Removes ".0" from the number's text, so a duration of 2.0 shows as "(2 Days)" and
            // 1.5 stays "(1.5 Days)".
            itemView.findViewById<TextView>(R.id.tvDuration).text =  "("+ lr.duration.toString().replace(".0","")+" Days)"

            // 'T' and 'Z' are quoted, so they are matched as literal characters. parse throws a
            // ParseException when leaveStartDate does not fit this pattern.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
            val dt: Date? = sdf.parse(lr.leaveStartDate)
            // When no date comes back, the date field keeps whatever text it already has.
            if (dt != null) {
                // Built from the language code that AppInfo.getLanguage returns, so weekday and
                // month names follow the app's language. The output has a short weekday, the day
                // of the month, a short month name and a four-digit year.
                val locale = Locale(AppInfo.getLanguage(itemView.context))
                val sdfNewDate = SimpleDateFormat("EEE, dd MMM yyyy", locale)
                val strDate: String = sdfNewDate.format(dt)
                itemView.findViewById<TextView>(R.id.tvDateStartEnd).text = strDate
            }

        }
    }
}
