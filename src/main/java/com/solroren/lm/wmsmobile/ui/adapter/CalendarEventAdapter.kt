/*
 * Renders calendar events as coloured cards, choosing text colours, labels and a background
 * drawable from each item's event_type, and sends card taps to OnItemClickListener.onClickItem.
 * setList swaps in a copy of the event list and redraws all rows. set7DaysArray keeps a separate
 * copy of a list of day strings and does not trigger a redraw. Each holder makes the whole card
 * root its click target once, and looks up the event by adapterPosition when the card is tapped.
 */
package com.solroren.lm.wmsmobile.ui.adapter

import android.annotation.SuppressLint
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.DataCalendarEvent

class CalendarEventAdapter: RecyclerView.Adapter<CalendarEventAdapter.ViewHolder>() {
    private var lists: MutableList<DataCalendarEvent> = mutableListOf()
    /**
     * Filled only through set7DaysArray; kept apart from lists and not tied to the item count.
     */
    private var array7Days: ArrayList<String> = arrayListOf()
    override fun getItemCount(): Int {
        return lists.size
    }

    fun set7DaysArray(arr: ArrayList<String>){
        // Clears first and then copies item by item, so the adapter keeps its own copy and
        // repeated calls replace the contents rather than append to them; no notify call follows,
        // so visible rows are not redrawn.
        array7Days.clear()
        arr.forEach {
            array7Days.add(it)
        }
    }

    fun setList(listOfSigns: List<DataCalendarEvent>) {
        this.lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * Needs a value before the first card tap, because onClick calls it without checking.
     */
    lateinit var mClickListener: OnItemClickListener

    fun setOnItemClickListener (aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_event, parent, false)
        return ViewHolder(view)
    }

    inner  class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener{
        init{
            itemView.findViewById<ConstraintLayout>(R.id.root_calendar_event).setOnClickListener(this)
        }

        @SuppressLint("SetTextI18n")
        fun bindItems(item: DataCalendarEvent) {
            // Five event_type strings are recognised; any other value matches no branch, so this
            // call changes no colour, text or background, and only the padding below is applied.
            when (item.event_type) {
                "NO_EVENT" -> {
                    // The empty placeholder uses the no_event string resource, centres the text
                    // and hides the second label, because there is no type name to show.
                    itemView.findViewById<TextView>(R.id.tv_calendar_event).setTextColor(itemView.resources.getColor(R.color.black))
                    itemView.findViewById<TextView>(R.id.tv_calendar_event).text = itemView.context.getString(R.string.no_event)
                    itemView.findViewById<TextView>(R.id.tv_calendar_event).gravity= Gravity.CENTER
                    itemView.findViewById<TextView>(R.id.all_calendar_event).visibility=View.GONE
                    itemView.findViewById<ConstraintLayout>(R.id.root_calendar_event).setBackgroundResource(R.drawable.cornerfull_grey7)
                }
                "PUBLIC_LEAVE" -> {
                    // Within each type, the title and the second label share one colour, and the
                    // background drawable is chosen in that same colour family.
                    itemView.findViewById<TextView>(R.id.tv_calendar_event).setTextColor(itemView.resources.getColor(R.color.pink_btn_2))
                    itemView.findViewById<TextView>(R.id.tv_calendar_event).text = item.event_name
                    itemView.findViewById<TextView>(R.id.all_calendar_event).setTextColor(itemView.resources.getColor(R.color.pink_btn_2))
                    itemView.findViewById<TextView>(R.id.all_calendar_event).text = "Public Leave"
                    itemView.findViewById<ConstraintLayout>(R.id.root_calendar_event).setBackgroundResource(R.drawable.cornerfull_pink3)
                }
                "LEAVE" -> {
                    itemView.findViewById<TextView>(R.id.tv_calendar_event).setTextColor(itemView.resources.getColor(R.color.yellow_stroke))
                    itemView.findViewById<TextView>(R.id.tv_calendar_event).text = item.event_name
                    itemView.findViewById<TextView>(R.id.all_calendar_event).setTextColor(itemView.resources.getColor(R.color.yellow_stroke))
                    // LEAVE is the only type whose second label comes from the item
                    // (event_type_name); the other types use fixed text or hide the label.
                    itemView.findViewById<TextView>(R.id.all_calendar_event).text = item.event_type_name
                    itemView.findViewById<ConstraintLayout>(R.id.root_calendar_event).setBackgroundResource(R.drawable.cornerfull_yellow3)
                }
                "PUBLIC_HOLIDAY" -> {
                    itemView.findViewById<TextView>(R.id.tv_calendar_event).setTextColor(itemView.resources.getColor(R.color.red))
                    itemView.findViewById<TextView>(R.id.tv_calendar_event).text = item.event_name
                    itemView.findViewById<TextView>(R.id.all_calendar_event).setTextColor(itemView.resources.getColor(R.color.red))
                    itemView.findViewById<TextView>(R.id.all_calendar_event).text = "Public Holiday"
                    itemView.findViewById<ConstraintLayout>(R.id.root_calendar_event).setBackgroundResource(R.drawable.cornerfull_red2)
                }
                "BIRTHDAY" -> {
                    itemView.findViewById<TextView>(R.id.tv_calendar_event).setTextColor(itemView.resources.getColor(R.color.green_2))
                    itemView.findViewById<TextView>(R.id.tv_calendar_event).text = item.event_name
                    itemView.findViewById<TextView>(R.id.all_calendar_event).setTextColor(itemView.resources.getColor(R.color.green_2))
                    itemView.findViewById<TextView>(R.id.all_calendar_event).text = "Birthday"
                    itemView.findViewById<ConstraintLayout>(R.id.root_calendar_event).setBackgroundResource(R.drawable.cornerfull_green3)
                }
            }

            // Runs after every setBackgroundResource call, because a background drawable with its
            // own padding can replace the view's padding. The values are raw pixels, so 48 gives a
            // different physical size on screens of different density.
            itemView.findViewById<ConstraintLayout>(R.id.root_calendar_event).setPadding(48,48,48,48)
        }

        override fun onClick(v: View) {
            // Ignores taps while the row has no valid adapter position, such as during removal, so
            // lists is never indexed with -1.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when (v.id){
                R.id.root_calendar_event -> mClickListener.onClickItem(itemView, lists[adapterPosition], adapterPosition)
            }
        }
    }

    /**
     * Passed in through setOnItemClickListener; it receives the tapped card's itemView, its event
     * and its position.
     */
    interface OnItemClickListener {
        fun onClickItem(view: View, item: DataCalendarEvent, position: Int)
    }

}
