/*
 * Shows a vertical list of dates, and each row holds its own nested RecyclerView of that date's
 * events. setList replaces the outer data and redraws every row. On each bind the view holder
 * builds a fresh CalendarEventAdapter, fills it with the date's events or with one placeholder,
 * and attaches it to the row's inner list. Taps on inner rows reach a listener that does nothing.
 */
package com.solroren.lm.wmsmobile.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.CalendarEventPerDate
import com.solroren.lm.wmsmobile.data.model_response.DataCalendarEvent
import kotlinx.android.synthetic.main.row_calendar_event_list.view.*

class CalendarEventListAdapter: RecyclerView.Adapter<CalendarEventListAdapter.ViewHolder>() {

    private var lists: MutableList<CalendarEventPerDate> = mutableListOf()
    // Lateinit: reading it before setOnItemClickListener has run throws
    // UninitializedPropertyAccessException.
    lateinit var mClickListener: OnItemClickListener

    interface OnItemClickListener {
        fun onClickItem(view: View, item: CalendarEventPerDate, position: Int)
    }

    override fun getItemCount(): Int {
        return lists.size
    }

    // Copies the input into a new mutable list, so later changes to the caller's list don't reach
    // the adapter until setList is called again. notifyDataSetChanged then rebinds every row.
    fun setList(listOfSigns: List<CalendarEventPerDate>) {
        lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_calendar_event_list, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){

        fun bindItems(item: CalendarEventPerDate) {

            itemView.apply {

                // A new inner adapter is made on each bind, so a recycled row never keeps the
                // previous date's events.
                val calendarEventAdapter = CalendarEventAdapter()

                val event: MutableList<DataCalendarEvent> = mutableListOf()

                // An empty event list is replaced by one placeholder event with code NO_EVENT, the
                // no_event text in both text fields and the row's date, so the inner list always
                // shows at least one row.
                if (item.event.isNotEmpty()) {
                    item.event.forEach { data -> event.add(data) }
                } else {
                    event.add(DataCalendarEvent("NO_EVENT",context.getString(R.string.no_event), context.getString(R.string.no_event), item.date))
                }

                rv_calendar_event_list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                rv_calendar_event_list.adapter = calendarEventAdapter

                calendarEventAdapter.setList(event)

                calendarEventAdapter.setOnItemClickListener(object : CalendarEventAdapter.OnItemClickListener {
                    override fun onClickItem(view: View, item: DataCalendarEvent, position: Int) {
                        // Clicks on single events are ignored
                    }
                })

            }

        }

    }

}
