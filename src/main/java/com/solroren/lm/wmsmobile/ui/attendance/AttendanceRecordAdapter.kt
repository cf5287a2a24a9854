/*
 * Binds one Monthly record to each RecyclerView row. A row shows the day label, clock-in and
 * clock-out times with their icons and locations, and the total hours. It then shows either a team
 * status and department or a grid of status chips. Weekend rows get pink backgrounds. Each bind
 * sets the text, colour and visibility of most views in both branches, because recycled rows would
 * otherwise keep the previous record's state. Status chips are drawn by AttendanceStatusAdapter.
 */
package com.solroren.lm.wmsmobile.ui.attendance

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Monthly
import com.solroren.lm.wmsmobile.data.model.StatusDay
import com.solroren.lm.wmsmobile.utilities.AppInfo
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * context supplies the language used for the date locales and the colour resources.
 */
class AttendanceRecordAdapter(private val monthlies: List<Monthly>, private val context: Context) :
        RecyclerView.Adapter<AttendanceRecordAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return monthlies.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(monthlies[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.row_attendance_record, parent, false)
        return ViewHolder(v)
    }

    /**
     * Declared inner so it can use the adapter's context.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(monthly: Monthly) {
            val day = monthly.attDay
            // attDay is compared against the exact English names "Sunday" and "Saturday". Any
            // other value, including different letter case, gets the weekday style.
            if (day == "Sunday" || day == "Saturday") {
                itemView.findViewById<LinearLayout>(R.id.dataLayout)
                    .setBackgroundResource(R.drawable.square_cornerfull_padding_pink)
                itemView.findViewById<LinearLayout>(R.id.day_wrapper)
                    .setBackgroundResource(R.drawable.cornerfull_pink2)
            } else {
                itemView.findViewById<LinearLayout>(R.id.dataLayout)
                    .setBackgroundResource(R.drawable.square_cornerfull_padding_white)
                itemView.findViewById<LinearLayout>(R.id.day_wrapper)
                    .setBackgroundResource(R.drawable.cornerfull_blue_secondary_40dp)
            }
            val attDate = monthly.attDate
            val sdfWithDay = SimpleDateFormat(
                "yyyy-MM-dd",
                Locale(AppInfo.getLanguage(context))
            )
            // attDate must match yyyy-MM-dd. A ParseException here is not caught.
            val date = sdfWithDay.parse(attDate)
            val isTeam = monthly.isTeam!!
            // Team rows show the day with the short month name. Personal rows show the short
            // weekday with the day of month. Both use the app language locale.
            val mFormat =
                if (isTeam) "dd MMM" else "E, dd"
            val sdf =
                SimpleDateFormat(mFormat, Locale(AppInfo.getLanguage(context)))
            val newDateStr = sdf.format(date!!)
            itemView.findViewById<TextView>(R.id.day).text = newDateStr

            // These two formatters use the default locale. They reduce a timestamp to hours and
            // minutes, so a time part of 07:58:12 becomes 07:58.
            val sdfTimeWithSec = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val sdfTime = SimpleDateFormat("HH:mm")
            // timeIn and timeOut must not be null. An empty string means there was no clock event.
            val timeIn = monthly.timeIn!!

            if (timeIn.isEmpty()){
                itemView.findViewById<TextView>(R.id.first_clock).text = "--:--"
                itemView.findViewById<ImageView>(R.id.first_icon).setBackgroundResource(R.drawable.ic_in_off)
                itemView.findViewById<TextView>(R.id.first_location).text = "-"
            }else{
                try {
                    val timeInFormatted = sdfTime.format(sdfTimeWithSec.parse(timeIn))
                    itemView.findViewById<TextView>(R.id.first_clock).text = timeInFormatted
                    itemView.findViewById<ImageView>(R.id.first_icon).setBackgroundResource(R.drawable.ic_atd_in)
                    itemView.findViewById<TextView>(R.id.first_location).text = monthly.locationFirst
                }catch (e: ParseException){
                    e.printStackTrace()
                }
            }

            // When firstHalf is "A", the clock-in time turns red. This check reads back the text
            // set above, so the placeholder "--:--" stays black.
            if (monthly.firstHalf == "A"){
                if(itemView.findViewById<TextView>(R.id.first_clock).text != "--:--"){
                    itemView.findViewById<TextView>(R.id.first_clock).setTextColor(context.resources.getColor(R.color.red))
                }else{
                    itemView.findViewById<TextView>(R.id.first_clock).setTextColor(context.resources.getColor(R.color.black))
                }
            }else{
                itemView.findViewById<TextView>(R.id.first_clock).setTextColor(context.resources.getColor(R.color.black))
            }




            val timeOut = monthly.timeOut!!
            if (timeOut.isEmpty()){
                itemView.findViewById<TextView>(R.id.last_clock).text = "--:--"
                itemView.findViewById<ImageView>(R.id.last_icon).setBackgroundResource(R.drawable.ic_out_off)
                itemView.findViewById<TextView>(R.id.last_location).text = "-"
            }else{
                try {
                    val timeOutFormatted = sdfTime.format(sdfTimeWithSec.parse(timeOut)!!)
                    // If clock-out is exactly the same string as clock-in, the row counts as
                    // having a single event. The out side then shows the empty placeholder.
                    if (timeIn != timeOut){
                        itemView.findViewById<TextView>(R.id.last_clock).text = timeOutFormatted
                        itemView.findViewById<ImageView>(R.id.last_icon).setBackgroundResource(R.drawable.ic_atd_out)
                        itemView.findViewById<TextView>(R.id.last_location).text = monthly.locationLast
                    }else{
                        itemView.findViewById<TextView>(R.id.last_clock).text = "--:--"
                        itemView.findViewById<ImageView>(R.id.last_icon).setBackgroundResource(R.drawable.ic_out_off)
                        itemView.findViewById<TextView>(R.id.last_location).text = "-"
                    }
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }

            // The separator and location rows are hidden only when both times are empty.
            if(timeIn.isEmpty() && timeOut.isEmpty()){
                itemView.findViewById<LinearLayout>(R.id.separator_wrapper).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.location_wrapper).visibility = View.GONE
            }else{
                itemView.findViewById<LinearLayout>(R.id.separator_wrapper).visibility = View.VISIBLE
                itemView.findViewById<LinearLayout>(R.id.location_wrapper).visibility = View.VISIBLE
            }

            val workingHours = monthly.totalWorkingHour
            if (timeOut.isNotEmpty()){
                // Turns the text form into clock form, so "8 hr 30 min" becomes "8:30". This
                // relies on the exact spacing of " hr " and " min". totalWorkingHour must not be
                // null whenever timeOut is non-empty, and hours are shown even when timeOut equals
                // timeIn.
                val workHoursFormatted = workingHours!!.replace(" hr ", ":").replace(" min", "")
                itemView.findViewById<TextView>(R.id.total_hours).text = workHoursFormatted
            }else{
                itemView.findViewById<TextView>(R.id.total_hours).text = "--:--"
            }



            // Team rows show status as plain text next to the department. Other rows split status
            // into chips.
            if (isTeam){
                itemView.findViewById<GridView>(R.id.grid_status).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.status_atd).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.department_atd).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.status_atd).text = monthly.status
                itemView.findViewById<TextView>(R.id.department_atd).text = monthly.attDepartment
            }else{
                itemView.findViewById<TextView>(R.id.status_atd).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.department_atd).visibility = View.GONE
                itemView.findViewById<GridView>(R.id.grid_status).visibility = View.VISIBLE
                val statuses = monthly.status!!
                if (statuses.isNotEmpty()){
                    itemView.findViewById<LinearLayout>(R.id.container_grid_status).visibility = View.VISIBLE
                    val statusesSplit = ArrayList<StatusDay>()
                    // Splits the status on commas and drops empty pieces, so "AR,,PL," gives two
                    // chips: AR and PL.
                    for(status in statuses.split(",")){
                        if (status != ""){
                            statusesSplit.add(StatusDay(status))
                        }
                    }
                    // A new grid adapter is created on every bind.
                    itemView.findViewById<GridView>(R.id.grid_status).adapter = AttendanceStatusAdapter(context, statusesSplit)
                }else{
                    itemView.findViewById<LinearLayout>(R.id.container_grid_status).visibility = View.GONE
                }

            }

        }
    }
}
