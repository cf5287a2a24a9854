/*
 * Lists visit requests as cards showing title, date range, submit date, site, requester and a
 * colored status badge. The badge style and label are picked from the visit's tab_value, and the
 * labels are the same strings the activity uses for its tabs. Taps on the whole row reach the
 * listener given to setOnItemClickListener, which must be set first because the field is lateinit.
 */
package com.solroren.lm.wmsmobile.ui.visit

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.DataVisit
import com.solroren.lm.wmsmobile.utilities.DateUtils

class VisitRequestListAdapter(private val visits: List<DataVisit>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindItems(visits[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.row_visit_list, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return visits.size
    }

    /**
     * Uninitialized until setOnItemClickListener runs, so an earlier tap throws.
     */
    lateinit var mClickListener: OnItemClickListener

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        init {
            itemView.setOnClickListener(this)
        }
        @SuppressLint("SetTextI18n")
        fun bindItems(visit: DataVisit) {
            with(itemView) {

                findViewById<TextView>(R.id.tvVisitTitle).text = visit.title

                // The start and end dates use the full month name, while the submit date below
                // uses the short form.
                val getDateStart = DateUtils.parse(visit.start_date, "yyyy-MM-dd", "dd MMMM yyyy")
                val getDateEnd = DateUtils.parse(visit.end_date, "yyyy-MM-dd", "dd MMMM yyyy")
                // created_at is parsed with the same date-only input pattern as start_date and
                // end_date.
                val getDateSubmit = DateUtils.parse(visit.created_at, "yyyy-MM-dd", "dd MMM yyyy")

                // The two dates are joined into one range string, such as start date, a dash and
                // end date.
                findViewById<TextView>(R.id.tvDateStartEnd).text = "$getDateStart - $getDateEnd"
                findViewById<TextView>(R.id.tvDateSubmit).text = getDateSubmit

                findViewById<TextView>(R.id.tvLocation).text = visit.site_name
                findViewById<TextView>(R.id.tvRequester).text = visit.requester_name

                // The match is exact and case-sensitive; each of the three cases sets the
                // background, text color and label together, so the badge stays consistent.
                when (visit.tab_value) {
                    "Pending" -> {
                        // Pending uses the orange background, with its own orange title color and
                        // the pending tab label.
                        findViewById<RelativeLayout>(R.id.statusWrapper).setBackgroundResource(R.drawable.bg_orange_pending)
                        findViewById<TextView>(R.id.statusName).setTextColor(context.resources.getColor(R.color.orangePendingTitleSolroren))
                        findViewById<TextView>(R.id.statusName).text =
                            context.getString(R.string.tab_pending_visit)
                    }
                    "Completed" -> {
                        // Completed uses the blue background with the main app color.
                        findViewById<RelativeLayout>(R.id.statusWrapper).setBackgroundResource(R.drawable.bg_blue_approved)
                        findViewById<TextView>(R.id.statusName).setTextColor(context.resources.getColor(R.color.mainSolroren))
                        findViewById<TextView>(R.id.statusName).text =
                            context.getString(R.string.tab_complete)
                    }
                    "Expired" -> {
                        // Expired uses the red background with red text.
                        findViewById<RelativeLayout>(R.id.statusWrapper).setBackgroundResource(R.drawable.bg_red_reject)
                        findViewById<TextView>(R.id.statusName).setTextColor(context.resources.getColor(R.color.red))
                        findViewById<TextView>(R.id.statusName).text =
                            context.getString(R.string.tab_expired)
                    }
                }
            }
        }

        /**
         * Guards against NO_POSITION before indexing visits with the position.
         */
        override fun onClick(v: View) {
            if (adapterPosition == RecyclerView.NO_POSITION) return
            mClickListener.onClickItem(v, visits[adapterPosition], adapterPosition)
        }
    }

    /**
     * The listener is kept for the adapter's whole life, and calling this again replaces it.
     */
    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    /**
     * Receives the tapped row view, its DataVisit and its adapter position.
     */
    interface OnItemClickListener {
        fun onClickItem(view: View, item: DataVisit, position: Int)
    }
}
