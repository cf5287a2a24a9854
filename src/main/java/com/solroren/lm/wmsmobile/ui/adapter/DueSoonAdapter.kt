/*
 * Shows one card per due-soon task and colours it by how many whole days remain before the task's
 * due date. setList swaps in a new list and redraws every row. onBindViewHolder hands each item to
 * ViewHolder.bindItems, which parses the item's due_date and picks a red, yellow or green style. A
 * tap on a card goes back through the adapter's current list to the OnItemClickListener, which
 * must be set before the first tap.
 */
package com.solroren.lm.wmsmobile.ui.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.task.DataDueSoon
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Rows come from the private list that setList replaces; the adapter starts empty, so getItemCount
 * is 0 until setList runs.
 */
class DueSoonAdapter : RecyclerView.Adapter<DueSoonAdapter.ViewHolder>() {
    /**
     * Holds a copy made by setList, so later changes to the caller's list do not reach the adapter
     * unless setList is called again.
     */
    private var lists: MutableList<DataDueSoon> = mutableListOf()


    override fun getItemCount(): Int {
        return lists.size
    }

    /**
     * toMutableList builds a new list, and notifyDataSetChanged then rebinds every visible row,
     * because no finer change events are sent.
     */
    fun setList(listOfSigns: List<DataDueSoon>) {
        lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View =
            LayoutInflater.from(parent.context).inflate(R.layout.row_due_soon, parent, false)
        return ViewHolder(v)
    }

    /**
     * Binding reads from the current list by position, so the position and the list must come from
     * the same setList call.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = lists[position]
        holder.bindItems(item)
    }

    /**
     * lateinit has no default, so a tap before setOnItemClickListener has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: OnItemClickListener

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    interface OnItemClickListener {
        fun onClickItem(view: View, item: DataDueSoon, position: Int)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        init {
            // The listener is attached once, when the holder is created, and not on each bind;
            // onClick works out the current item on every tap.
            itemView.findViewById<CardView>(R.id.root_due_soon).setOnClickListener(this)
        }
        @SuppressLint("SetTextI18n", "SimpleDateFormat")
        fun bindItems(item: DataDueSoon) {
            itemView.apply {
                // Start of today, used as the reference for the remaining days
                val calendar = Calendar.getInstance()
                calendar.time = Date()
                calendar[Calendar.HOUR_OF_DAY] = 0
                calendar[Calendar.MINUTE] = 0
                calendar[Calendar.SECOND] = 0
                calendar[Calendar.MILLISECOND] = 0

                // The value is local midnight, so the remaining-days count does not depend on the
                // time of day when the row is bound.
                val current = calendar.time

                // The 'Z' is matched as literal text, so the format's time zone is set to UTC
                // explicitly. Text that doesn't match the pattern makes parse
                // throw ParseException.
                val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.parse(item.due_date)


                if (date != null) {
                    // This is the gap in milliseconds between two absolute instants, so the UTC
                    // parse and the local midnight can be compared directly.
                    val difference = date.time - current.time
                    // DAYS.convert drops any partial day, so the count rounds toward zero. For
                    // example, 47 hours gives 1 and 23 hours gives 0. toInt narrows the Long for
                    // the comparisons below.
                    val days = TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS).toInt()

                    // The count picks the style: 0 is red with the today text, 1 is yellow with
                    // the tomorrow text, and any other count is green with the number of days
                    // left.
                    if (days != 0) {
                        if (days != 1) {
                            // Each branch sets the card, the title colour, the date colour, the
                            // icon and the date text, so a recycled holder keeps nothing from the
                            // item it showed before.
                            findViewById<CardView>(R.id.root_due_soon).setCardBackgroundColor(
                                resources.getColor(
                                    R.color.greenBg
                                )
                            )
                            findViewById<TextView>(R.id.due_soon_title_tv).setTextColor(
                                resources.getColor(
                                    R.color.green_3
                                )
                            )
                            findViewById<TextView>(R.id.due_soon_date_tv).setTextColor(
                                resources.getColor(
                                    R.color.green_3
                                )
                            )
                            findViewById<ImageView>(R.id.due_soon_iv).setBackgroundResource(R.drawable.bg_status_atd_green)
                            // The count goes first, then a space, then the days-left string. A
                            // count of 5 shows "5" followed by that string.
                            findViewById<TextView>(R.id.due_soon_date_tv).text =
                                days.toString() + " " + context.getString(R.string.days_left)
                        } else {
                            findViewById<CardView>(R.id.root_due_soon).setCardBackgroundColor(
                                resources.getColor(
                                    R.color.yellowBg
                                )
                            )
                            findViewById<TextView>(R.id.due_soon_title_tv).setTextColor(
                                resources.getColor(
                                    R.color.yellow_stroke
                                )
                            )
                            findViewById<TextView>(R.id.due_soon_date_tv).setTextColor(
                                resources.getColor(
                                    R.color.yellow_stroke
                                )
                            )
                            findViewById<ImageView>(R.id.due_soon_iv).setBackgroundResource(R.drawable.bg_status_atd_yellow)
                            findViewById<TextView>(R.id.due_soon_date_tv).text =
                                context.getString(R.string.tomorrow)
                        }
                    } else {
                        // This branch is reached when the due date is less than one full day after
                        // the start of today.
                        findViewById<CardView>(R.id.root_due_soon).setCardBackgroundColor(
                            resources.getColor(
                                R.color.redRejectSolroren
                            )
                        )
                        findViewById<TextView>(R.id.due_soon_title_tv).setTextColor(
                            resources.getColor(
                                R.color.red_status
                            )
                        )
                        findViewById<TextView>(R.id.due_soon_date_tv).setTextColor(
                            resources.getColor(
                                R.color.red_status
                            )
                        )
                        findViewById<ImageView>(R.id.due_soon_iv).setBackgroundResource(R.drawable.bg_status_atd_red)
                        findViewById<TextView>(R.id.due_soon_date_tv).text =
                            context.getString(R.string.today)
                    }
                }

                // The title is set on every bind, whichever date branch ran.
                findViewById<TextView>(R.id.due_soon_title_tv).text = item.title
            }
        }

        override fun onClick(v: View) {
            when (v.id) {
                R.id.root_due_soon -> {
                    // adapterPosition is NO_POSITION while the row is being removed or the layout
                    // is pending. The check stops lists from being indexed with -1.
                    val position = adapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        // The whole row view is passed instead of the clicked card, along with the
                        // item found at the live position.
                        mClickListener.onClickItem(itemView, lists[position], position)
                    }
                }
            }
        }
    }
}
