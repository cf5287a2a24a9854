/*
 * Shows work shifts as a RecyclerView list, one row per shift with its code, date and start–end
 * hours. Each row turns the incoming date string into a long-month date in the app's language, and
 * a tap passes the row's item and position to the registered listener. setList replaces the whole
 * list and redraws every row, and setOnItemClickListener must be called before any row is tapped.
 */
package com.solroren.lm.wmsmobile.ui.workshift

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.DataWorkShift
import com.solroren.lm.wmsmobile.utilities.AppInfo
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.android.synthetic.main.row_work_shift.view.*

class WorkShiftAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var lists: MutableList<DataWorkShift> = mutableListOf()

    // Inner so a holder can read the adapter's current list and click listener when tapped.
    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener {
        init {
            itemView.setOnClickListener(this)
        }

        /** Binding UI */
        @SuppressLint("SetTextI18n")
        fun bindItems(shift: DataWorkShift) {
            // Expects a day, an English short month name and a four-digit year; a string in any
            // other shape makes parse throw ParseException.
            val date = SimpleDateFormat("dd MMM yyyy", Locale.US).parse(shift.date_time)
            val language = AppInfo.getLanguage(itemView.context)
            // The parsed date is formatted again with the full month name, using the code from
            // AppInfo.getLanguage as the Locale language.
            val formatDate = SimpleDateFormat("dd MMMM yyyy", Locale(language)).format(date)
            itemView.tvShiftTitle.text = shift.shift_code
            itemView.tvShiftDate.text = formatDate
            itemView.tvShiftTime.text = shift.hour_start + " - " + shift.hour_end
        }

        override fun onClick(v: View) {
            // A holder has no position while its row is being removed or laid out, so the tap is
            // dropped to avoid indexing the list with -1.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            // mClickListener is lateinit, so a tap before setOnItemClickListener throws
            // UninitializedPropertyAccessException.
            mClickListener.onClickItem(v, lists[adapterPosition], adapterPosition)
        }
    }

    override fun getItemCount(): Int {
        return lists.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindItems(lists[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_work_shift, parent, false)
        return ViewHolder(v)
    }

    fun setList(listOfSigns: List<DataWorkShift>) {
        // Copying into a new list keeps later changes to the caller's list from reaching the
        // adapter until setList is called again.
        this.lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    interface OnItemClickListener {
        fun onClickItem(view: View, item: DataWorkShift, position: Int)
    }

    lateinit var mClickListener: OnItemClickListener

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }
}
