/*
 * Lists visits as tappable rows showing site name, title, work instruction, start date and a
 * selection marker. Each bind reads is_selected from the DataVisit, so the caller moves the marker
 * by changing that flag and rebinding the rows. A tap anywhere on the row sends the visit and its
 * position to the listener given to setOnItemClickListener.
 */
package com.solroren.lm.wmsmobile.ui.visit

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.DataVisit
import com.solroren.lm.wmsmobile.utilities.DateUtils

class VisitRequestAdapter(private val visits: List<DataVisit>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindItems(visits[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v =
            LayoutInflater.from(
                parent.context
            )
                .inflate(R.layout.row_visit, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return visits.size
    }

    /**
     * Read in onClick, so it must be assigned through setOnItemClickListener before any row is
     * tapped.
     */
    lateinit var mClickListener: OnItemClickListener

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        init {
            // The whole row is clickable, unlike the attendance adapter, which wires only an inner
            // layout.
            itemView.setOnClickListener(this)
        }

        @SuppressLint("SetTextI18n")
        fun bindItems(visit: DataVisit) {
            with(itemView) {
                itemView.findViewById<TextView>(R.id.visit_name).text =
                    visit.site_name

                itemView.findViewById<TextView>(R.id.title_name).text =
                    visit.title

                itemView.findViewById<TextView>(R.id.work_instruction).text =
                    visit.work_instruction

                // The start_date is read as year-month-day and shown as day, short month name and
                // year.
                val date = DateUtils.parse(visit.start_date, "yyyy-MM-dd", "dd MMM yyyy")

                itemView.findViewById<TextView>(R.id.visit_date).text = date.toString()

                // Both branches set visibility, so a recycled row never keeps the previous visit's
                // marker.
                if (visit.is_selected) {
                    itemView.findViewById<LinearLayout>(R.id.visit_select).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<LinearLayout>(R.id.visit_select).visibility = View.GONE
                }
            }
        }

        override fun onClick(v: View) {
            // Skips taps that arrive while the row has no adapter position, such as during
            // removal.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            mClickListener.onClickItem(v, visits[adapterPosition], adapterPosition)
        }
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    interface OnItemClickListener {
        fun onClickItem(view: View, item: DataVisit, position: Int)
    }
}
