/*
 * Shows a timeline of target changes as rows in a RecyclerView. setList replaces the whole backing
 * list and redraws every row. onCreateViewHolder inflates a row and onBindViewHolder hands the
 * item at that position to ViewHolder.bindItems. bindItems fills the title and a date-and-author
 * line whose date part is bold and tinted. It then sets a value badge chosen by the first-history
 * flag or the change direction, and a note area that collapses when the note is empty. setAmount
 * turns the numeric value into text with commas between thousands.
 */
package com.solroren.lm.wmsmobile.ui.goal

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.task.DataTargetTimeline
import com.solroren.lm.wmsmobile.utilities.AppInfo
import kotlinx.android.synthetic.main.row_activities_list.view.*
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

class ActivitiesListAdapter : RecyclerView.Adapter<ActivitiesListAdapter.ViewHolder>() {
    /**
     * Replaced rather than edited by setList; toMutableList makes a new list, so later changes to
     * the caller's list do not reach the adapter.
     */
    private var lists = mutableListOf<DataTargetTimeline>();

    override fun getItemCount(): Int {
        return lists.size
    }

    fun setList(listOfSigns: List<DataTargetTimeline>) {
        // notifyDataSetChanged makes RecyclerView rebind every visible row, because no per-item
        // change is reported.
        lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * lateinit: reading this before setOnItemClickListener has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: OnItemClickListener

    interface OnItemClickListener {
        fun onClickItem(view: View, item: DataTargetTimeline, position: Int)
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener){
        mClickListener = aClickListener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.row_activities_list, parent, false)
        return ViewHolder(v)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        @SuppressLint("SetTextI18n", "SimpleDateFormat", "UseCompatLoadingForDrawables")
        fun bindItems(item: DataTargetTimeline) {
            // Holds "<date> at <time>". It stays empty when created_at is null or empty, so the
            // spans below cover zero characters and only " by <name>" shows.
            var year = ""
            if (!item.created_at.isNullOrEmpty() && item.created_at.isNotEmpty()) {
                var inputDateString = item.created_at

                // Both calls read the same timestamp with the same input pattern and differ only
                // in output pattern, giving the day-month-year part and the hour-minute part
                // separately.
                var dateString = AppInfo.getLocalTime( inputDateString, "yyyy-MM-dd'T'HH:mm:ss'Z'","dd MMM yyyy")
                var timeString = AppInfo.getLocalTime( inputDateString,"yyyy-MM-dd'T'HH:mm:ss'Z'","HH:mm")

                year = dateString.plus(" at ").plus(timeString)
            }

            itemView.timeline_title.text = item.target_name

            val dateBy = SpannableString(year.plus(" by ").plus(item.created_by_name))
            // The bold and colour spans run from 0 to year.length, so they style only the date
            // text and never the " by <name>" suffix.
            dateBy.setSpan(StyleSpan(Typeface.BOLD), 0, year.length , Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            dateBy.setSpan(ForegroundColorSpan(itemView.resources.getColor(R.color.mainSolroren)), 0, year.length , Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            itemView.timeline_date_by.text = dateBy

            // The first-history check comes first, so an initial entry shows "Added" whatever its
            // changes value. Any changes value other than "INCREASE" falls to the last branch,
            // which shows the amount without a prefix.
            if (item.target_first_history == 1) {
                itemView.timeline_value.text = "Added"
                itemView.timeline_value.setBackgroundResource(R.drawable.bg_status_atd_blue)
                // Each branch sets the same padding, 4dp top and bottom and none at the sides.
                itemView.timeline_value.setPadding(AppInfo.dpToPx(itemView,0f),AppInfo.dpToPx(itemView,4f),AppInfo.dpToPx(itemView,0f),AppInfo.dpToPx(itemView,4f))
                itemView.timeline_indicator_icon.setBackgroundResource(R.drawable.ic_trophy_2)
            } else if (item.changes == "INCREASE") {
                itemView.timeline_value.text = "+".plus(setAmount(item.value))
                itemView.timeline_value.setBackgroundResource(R.drawable.bg_status_atd_green)
                itemView.timeline_value.setPadding(AppInfo.dpToPx(itemView,0f),AppInfo.dpToPx(itemView,4f),AppInfo.dpToPx(itemView,0f),AppInfo.dpToPx(itemView,4f))
                itemView.timeline_indicator_icon.setBackgroundResource(R.drawable.ic_arrow_filter_up_green2)
            } else {
                itemView.timeline_value.text = setAmount(item.value)
                itemView.timeline_value.setBackgroundResource(R.drawable.bg_status_atd_red)
                itemView.timeline_value.setPadding(AppInfo.dpToPx(itemView,0f),AppInfo.dpToPx(itemView,4f),AppInfo.dpToPx(itemView,0f),AppInfo.dpToPx(itemView,4f))
                itemView.timeline_indicator_icon.setBackgroundResource(R.drawable.ic_arrow_filter_down_red2)
            }

            itemView.timeline_note.text = item.note

            // Only an exact empty string hides the note wrapper. Any other text, including spaces,
            // keeps it visible.
            if(item.note != "") {
                itemView.timeline_note_wrapper.visibility = View.VISIBLE
            } else {
                itemView.timeline_note_wrapper.visibility = View.GONE
            }
        }

        override fun onClick(v: View) {
            when(v.id){
            }
        }

        /**
         * Returns a grouped number with no currency symbol. Whole values take the first branch and
         * fractional ones keep their own decimal digits.
         */
        fun setAmount(amount: Double): String {
            var targetAmount: String = ""

            // Taken when amount is a whole number, as for 1500.0. The Indonesian format groups
            // thousands with dots and adds ",00". Dropping those decimals and "Rp", then turning
            // dots into commas, yields 1,500.
            if(amount % 1.0 == 0.0){
                targetAmount = NumberFormat.getCurrencyInstance(Locale("id", "ID")).format(amount.toLong()).replace(",00", "").replace("Rp", "").replace(".", ",")
            } else {
                // Convert double to exact digit
                targetAmount = BigDecimal (amount.toString()).toString()

                // split of digit between int side and after coma side
                val list =  targetAmount.split("."); //splits the string
                // split(".") splits on a literal dot, not a regex. 1234.5 becomes "1234" and "5",
                // and the integer part is formatted as 1,234 and joined into 1,234.5. The integer
                // part is read as a Long, so amounts past the Int range format too.
                targetAmount = NumberFormat.getCurrencyInstance(Locale("id", "ID")).format(list.get(0).toLong()).replace(",00", "").replace("Rp", "").replace(".", ",")
                // The fraction digits are appended as they are, without rounding. For example, "5"
                // becomes ".5", giving 1,234.5.
                targetAmount = targetAmount.plus(".").plus(list.get(1));
            }

            return targetAmount
        }
    }

}
