/*
 * Shows a list of DataCalendar events as rows built from row_calendar_event, formatting each
 * event's date and picking the label text and background by event_type. Taps pass from each
 * ViewHolder to mClickListener along with the event and its position. setOnItemClickListener must
 * be called before any row is tapped, because the listener is lateinit.
 */
package com.solroren.lm.wmsmobile.ui.calendar

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.DataCalendar
import com.solroren.lm.wmsmobile.utilities.AppInfo
import kotlinx.android.synthetic.main.row_calendar_event.view.*
import java.text.SimpleDateFormat
import java.util.Locale

class CalendarAdapter (private val dates: List<DataCalendar>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Reading this before setOnItemClickListener has run throws
     * UninitializedPropertyAccessException, so a tap before then crashes.
     */
    lateinit var mClickListener: OnItemClickListener

    override fun getItemCount(): Int {
        return dates.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.row_calendar_event, parent, false)
        return ViewHolder(view)
    }

    interface OnItemClickListener {
        abstract fun onClickItem(view: View, item: DataCalendar, position: Int)
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindItems(dates[position])
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        @SuppressLint("SetTextI18n", "DefaultLocale")
        fun bindItems(calendar: DataCalendar) {
            // event_date must be in yyyy-MM-dd form, or parse throws ParseException. The locale
            // comes from the app language setting.
            val date = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(itemView.context))).parse(calendar.event_date)
            // Birthdays (type 2) leave out the year. With an English locale, "2024-03-05" shows as
            // "5 March" for a birthday and "5 March 2024" for any other type.
            itemView.tvEventDate.text = if (calendar.event_type == 2) SimpleDateFormat("d MMMM", Locale(AppInfo.getLanguage(itemView.context))).format(date) else SimpleDateFormat("d MMMM yyyy", Locale(AppInfo.getLanguage(itemView.context))).format(date)
            itemView.tvEventTitle.text = calendar.event_name

            // The color indicator is tinted with the raw event_color value.
            itemView.tvEventColor.setColorFilter(calendar.event_color)

            // Types outside 0 to 3 leave the label text and background unchanged, so a recycled
            // row can keep the previous event's label.
            when (calendar.event_type) {
                0 -> {
                    itemView.tvEventLabel.text = "PUBLIC HOLIDAY"
                    itemView.tvEventLabel.setBackgroundResource(R.drawable.bg_status_atd_red)
                }
                1 -> {
                    itemView.tvEventLabel.text = "PUBLIC LEAVE"
                    itemView.tvEventLabel.setBackgroundResource(R.drawable.bg_status_atd_pink_2)
                }
                2 -> {
                    itemView.tvEventLabel.text = "BIRTHDAY"
                    // This replaces the title set a few lines above, so birthday rows read as the
                    // person's birthday.
                    itemView.tvEventTitle.text = "${calendar.event_name}'s Birthday"
                    itemView.tvEventLabel.setBackgroundResource(R.drawable.bg_status_atd_green)
                }
                3 -> {
                    // Type 3 rows need a non-null event_leave_name, or this throws
                    // NullPointerException.
                    itemView.tvEventLabel.text = calendar.event_leave_name!!.toUpperCase()
                    itemView.tvEventLabel.setBackgroundResource(R.drawable.bg_status_atd_yellow)
                }
            }
        }

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // The position is NO_POSITION while the row is being removed or a layout is still
            // pending, so such clicks are ignored.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            mClickListener.onClickItem(v, dates[adapterPosition], adapterPosition)
        }
    }
}
