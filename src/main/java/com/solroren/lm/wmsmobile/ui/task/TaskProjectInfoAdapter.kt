/*
 * Renders a list of TaskProjectInfo rows. Each row shows one of three cards, chosen by item.type:
 * a workload bar chart, a month comparison with a milestone, or a project summary. setList
 * replaces the data and redraws every row. bindItems hides all three cards, then shows and fills
 * the one that matches the type; workload rows pass their largest total as the chart scale to a
 * nested horizontal TaskWorkloadProgressAdapter. The summary card's see-all button reports clicks
 * through mClickListener, which must be set with setOnItemClickListener before the first click
 * because it is lateinit.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskProjectInfo
import com.solroren.lm.wmsmobile.data.model.TaskWorkload
import com.solroren.lm.wmsmobile.data.model_response.task.TaskWorkloadData
import com.solroren.lm.wmsmobile.utilities.AppInfo
import java.text.SimpleDateFormat
import java.util.Date

class TaskProjectInfoAdapter: RecyclerView.Adapter<TaskProjectInfoAdapter.ViewHolder>() {

    private var lists: MutableList<TaskProjectInfo> = mutableListOf()

    override fun getItemCount(): Int {
        return lists.size
    }

    /**
     * The incoming list is copied, so later changes to the caller's list are not seen until
     * setList is called again; notifyDataSetChanged rebinds every visible row.
     */
    fun setList(listOfSigns: List<TaskProjectInfo>) {
        lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * Reading this before setOnItemClickListener has run throws
     * UninitializedPropertyAccessException, so a click on an enabled see-all button needs it set
     * first.
     */
    lateinit var mClickListener : OnItemClickListener

    interface OnItemClickListener{
        fun onClickSeeAll(view: View, item: TaskProjectInfo, position: Int)
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener){
        mClickListener = aClickListener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(item = lists[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.row_task_project_info, parent, false)
        return ViewHolder(v)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener{

        /**
         * The listener is attached once per holder when it is created; onClick looks up the row by
         * adapterPosition at click time, so a recycled holder reports the row it currently shows.
         */
        init {
            itemView.findViewById<LinearLayout>(R.id.project_summary_see_all).apply {
                setOnClickListener(this@ViewHolder)
            }
        }

        /**
         * Collects every total, sorts them descending and returns the first, e.g. totals 3, 8 and
         * 5 give 8. An empty list makes list[0] throw, which is why the caller checks for
         * emptiness first.
         */
        private fun getMax(datas: List<TaskWorkload>): Int {
            val list = arrayListOf<Int>()
            datas.forEach {
                list.add(it.total)
            }
            list.sortDescending()
            return list[0]
        }

        @SuppressLint("SetTextI18n", "SimpleDateFormat")
        fun bindItems(item: TaskProjectInfo) {
            // Holders are recycled, so all three cards are hidden before one is shown; without
            // this a card shown for an earlier row's type would stay visible. A type other than
            // the three handled below leaves every card hidden.
            itemView.findViewById<CardView>(R.id.workload_wrapper).visibility = View.GONE
            itemView.findViewById<CardView>(R.id.project_summary_wrapper).visibility = View.GONE
            itemView.findViewById<CardView>(R.id.comparison_milestone_wrapper).visibility = View.GONE
            when(item.type){
                "workload" -> {
                    itemView.findViewById<CardView>(R.id.workload_wrapper).visibility = View.VISIBLE

                    item.workload_item?.let {
                        val workloadList = arrayListOf<TaskWorkload>()
                        if (!it.isNullOrEmpty())
                            // Each entry becomes a TaskWorkload whose total is completed plus
                            // incomplete, e.g. 4 completed and 2 incomplete give a total of 6.
                            it.forEach { data: TaskWorkloadData ->
                                workloadList.add(TaskWorkload(
                                    data.account_id,
                                    data.name,
                                    data.image,
                                    data.completed,
                                    data.incomplete,
                                    data.completed + data.incomplete,
                                    data.progress,
                                ))
                            }

                        // An empty list gives a scale of 0 and so never reaches getMax, which
                        // cannot handle an empty list.
                        val max: Int = if (workloadList.isEmpty()) 0 else getMax(workloadList)
                        val real_max: Int = max

                        // The four axis labels are the max and its three-, two- and one-quarter
                        // values rounded up, e.g. max 10 gives 10, 8 (from 7.5), 5 and 3 (from
                        // 2.5); a max of 0 gives 0 on every label.
                        itemView.findViewById<TextView>(R.id.workload_val_4).text = real_max.toString()
                        itemView.findViewById<TextView>(R.id.workload_val_3).text = Math.ceil((real_max.toDouble()/4)*3).toInt().toString()
                        itemView.findViewById<TextView>(R.id.workload_val_2).text = Math.ceil((real_max.toDouble()/4)*2).toInt().toString()
                        itemView.findViewById<TextView>(R.id.workload_val_1).text = Math.ceil((real_max.toDouble()/4)*1).toInt().toString()

                        // A new child adapter and layout manager are created on every bind, so the
                        // bar scale always matches this row's max.
                        val workloadAdapter = TaskWorkloadProgressAdapter(real_max)
                        itemView.findViewById<RecyclerView>(R.id.workload_rv).apply {
                            layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
                            adapter = workloadAdapter
                        }
                        workloadAdapter.setList(workloadList,)
                    }
                }

                "comparison_milestone" -> {
                    itemView.findViewById<CardView>(R.id.comparison_milestone_wrapper).visibility = View.VISIBLE

                    item.comparison_milestone_item?.let {

                        it.comparison?.let {
                            itemView.findViewById<TextView>(R.id.current_month_value).text = it.current_month.toString()
                            itemView.findViewById<TextView>(R.id.prev_month_value).text = it.last_month.toString()

                            // A negative percentage is shown in red with a down arrow, and zero or
                            // above in green with an up arrow. toInt truncates toward zero, e.g.
                            // -12.7 shows as -12%.
                            if (it.percentage < 0){
                                itemView.findViewById<TextView>(R.id.current_month_percent).text = it.percentage.toInt().toString()+"%"
                                itemView.findViewById<TextView>(R.id.current_month_percent).setTextColor(itemView.resources.getColor(R.color.red))
                                itemView.findViewById<ImageView>(R.id.current_month_percent_icon).setBackgroundResource(
                                    R.drawable.ic_arrow_filter_down_red
                                )
                            } else {
                                itemView.findViewById<TextView>(R.id.current_month_percent).text = it.percentage.toInt().toString()+"%"
                                itemView.findViewById<TextView>(R.id.current_month_percent).setTextColor(itemView.resources.getColor(R.color.green))
                                itemView.findViewById<ImageView>(R.id.current_month_percent_icon).setBackgroundResource(
                                    R.drawable.ic_arrow_filter_up_green
                                )
                            }
                        }

                        it.milestone?.let {
                            itemView.findViewById<TextView>(R.id.top_value).text = it.top.toString()
                            itemView.findViewById<TextView>(R.id.average_value).text = it.average.toString()

                            // The month is zero-padded to two digits and joined with the year,
                            // e.g. month 3 becomes "03" followed by the year. That text is parsed
                            // with the "MM yyyy" pattern and formatted again with "MMMM yyyy",
                            // which gives the full month name in the default locale.
                            val simpleDateFormatter2 = SimpleDateFormat("MM yyyy")
                            val simpleDateFormatter = SimpleDateFormat("MMMM yyyy")
                            val stringDate: String = (if (it.month <= 9) "0" else "") + it.month+" "+it.year
                            val date: Date? = simpleDateFormatter2.parse(stringDate)
                            date?.let {
                                val d = simpleDateFormatter.format(it)
                                itemView.findViewById<TextView>(R.id.top_date_text).text = "on $d"
                            }

                        }
                    }
                }

                "summary" -> {
                    itemView.findViewById<CardView>(R.id.project_summary_wrapper).visibility = View.VISIBLE

                    item.summary_item?.let {
                        // The progress value is truncated to an Int for both the progress bar and
                        // the percentage label, e.g. 66.9 gives 66 and "66%".
                        itemView.findViewById<ProgressBar>(R.id.round_progressbar).progress = it.progress.toInt()
                        itemView.findViewById<TextView>(R.id.project_summary_percentage).text = it.progress.toInt().toString()+"%"
                        itemView.findViewById<TextView>(R.id.project_summary_complete).text =
                            it.total_complete.toString()+" "+itemView.context.getString(R.string.complete)
                        itemView.findViewById<TextView>(R.id.project_summary_incomplete).text =
                            it.total_incomplete.toString()+" "+itemView.context.getString(R.string.incomplete)
                        itemView.findViewById<TextView>(R.id.project_summary_total).text =
                            it.total_all.toString()

                        // When there are no overdue and no untracked tasks, the button is greyed
                        // and disabled; otherwise it is red and enabled. Both texts show the two
                        // counts in brackets.
                        if (it.total_overdue == 0 && it.total_untracked == 0){
                            itemView.findViewById<TextView>(R.id.project_summary_see_all_text).text = itemView.context.getString(R.string.no)+" "+itemView.context.getString(R.string.overdue)+" ("+it.total_overdue+") & "+itemView.context.getString(R.string.unscheduled)+" ("+it.total_untracked+")"
                            itemView.findViewById<TextView>(R.id.project_summary_see_all_text).setTextColor(itemView.context.resources.getColor(R.color.grey4))
                            itemView.findViewById<LinearLayout>(R.id.project_summary_see_all).setBackgroundResource(R.drawable.cornerfull_grey2)
                            itemView.findViewById<ImageView>(R.id.project_summary_see_all_icon).setBackgroundResource(R.drawable.ic_next_arrow_grey)
                            // A disabled view does not call onClick, so in this case
                            // mClickListener is never reached for this row.
                            itemView.findViewById<LinearLayout>(R.id.project_summary_see_all).isEnabled = false
                            // Padding is set after the background in both branches because a new
                            // background drawable can change the view's padding.
                            itemView.findViewById<LinearLayout>(R.id.project_summary_see_all).setPadding(
                                AppInfo.dpToPx(itemView, 20f),
                                AppInfo.dpToPx(itemView, 20f),
                                AppInfo.dpToPx(itemView, 20f),
                                AppInfo.dpToPx(itemView, 20f),
                            )
                        } else {
                            itemView.findViewById<TextView>(R.id.project_summary_see_all_text).text = itemView.context.getString(
                                R.string.see
                            ) + " " + itemView.context.getString(R.string.overdue) + " (" + it.total_overdue + ") & " + itemView.context.getString(
                                R.string.unscheduled
                            ) + " (" + it.total_untracked + ")"
                            itemView.findViewById<TextView>(R.id.project_summary_see_all_text).setTextColor(itemView.context.resources.getColor(R.color.red_3))
                            itemView.findViewById<LinearLayout>(R.id.project_summary_see_all).setBackgroundResource(R.drawable.cornerfull_red3)
                            itemView.findViewById<ImageView>(R.id.project_summary_see_all_icon).setBackgroundResource(R.drawable.ic_next_arrow_red)
                            itemView.findViewById<LinearLayout>(R.id.project_summary_see_all).isEnabled = true
                            itemView.findViewById<LinearLayout>(R.id.project_summary_see_all).setPadding(
                                AppInfo.dpToPx(itemView, 20f),
                                AppInfo.dpToPx(itemView, 20f),
                                AppInfo.dpToPx(itemView, 20f),
                                AppInfo.dpToPx(itemView, 20f),
                            )
                        }
                    }
                }
            }
        }

        override fun onClick(view: View?) {
            // NO_POSITION occurs while the holder is being removed or before it is laid out;
            // indexing lists with it would fail.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            view?.let {
                when(it.id){
                    // The row's itemView is passed on, not the button that was tapped, together
                    // with the item found at the current adapter position.
                    R.id.project_summary_see_all -> mClickListener.onClickSeeAll(itemView, lists[adapterPosition], adapterPosition)
                }
            }
        }
    }
}
