/*
 * Shows a list of task summaries in a RecyclerView and passes taps on a row to a listener. setList
 * replaces the whole list, onCreateViewHolder inflates a row_task_summary view, and
 * onBindViewHolder hands the item at that position to ViewHolder.bindItems. bindItems fills in the
 * title, project, priority badge, assignee initial and photo, counter badges and a due-date badge.
 * Row views are recycled, so each part of bindItems sets the visibility for both the shown and the
 * hidden case. A tap on a row's root reaches onClick, which looks up the item in the same list, so
 * setOnItemClickListener has to be called before the first tap.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.task.DataDueSoon
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class TaskSummaryAdapter:
    RecyclerView.Adapter<TaskSummaryAdapter.ViewHolder>() {

    /**
     * Receives the tapped row's view, its task and its adapter position.
     */
    interface OnItemClickListener {
        fun onClickItem(view: View, item: DataDueSoon, position: Int)
    }

    /**
     * Data behind the rows; setList replaces it wholesale, and both binding and clicks read it by
     * position.
     */
    private var lists: MutableList<DataDueSoon> = ArrayList()
    /**
     * Because it is lateinit, a tap that arrives before setOnItemClickListener throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: OnItemClickListener

    override fun getItemCount(): Int {
        return lists.size
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach the adapter until
     * setList is called again; every row is then rebound.
     */
    fun setList(listOfSigns: List<DataDueSoon>) {
        this.lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    override fun onBindViewHolder(holder: TaskSummaryAdapter.ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskSummaryAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_task_summary, parent, false)
        return ViewHolder(view)
    }

    /**
     * Declared inner so that onClick can read the adapter's lists and mClickListener.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        init {
            // Registered once per holder rather than on each bind, since the same holder is reused
            // for other items.
            itemView.findViewById<RelativeLayout>(R.id.root_task_summary).setOnClickListener(this)
        }

        @SuppressLint("SetTextI18n", "SimpleDateFormat")
        fun bindItems(item: DataDueSoon) {

            itemView.findViewById<TextView>(R.id.task_summary_title_tv).text = item.title
            itemView.findViewById<TextView>(R.id.task_summary_project_tv).text = item.project_name

            // Priority 1, 2 and 3 map to the High, Medium and Low badges; any other value hides
            // the badge, so an item with priority 0 shows none.
            when (item.priority) {
                1 -> {
                    itemView.findViewById<TextView>(R.id.taskPriority).text = "High"
                    itemView.findViewById<TextView>(R.id.taskPriority).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.taskPriority)
                        .setBackgroundResource(R.drawable.bg_status_high)
                }
                2 -> {
                    itemView.findViewById<TextView>(R.id.taskPriority).text = "Medium"
                    itemView.findViewById<TextView>(R.id.taskPriority).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.taskPriority)
                        .setBackgroundResource(R.drawable.bg_status_medium)
                }
                3 -> {
                    itemView.findViewById<TextView>(R.id.taskPriority).text = "Low"
                    itemView.findViewById<TextView>(R.id.taskPriority).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.taskPriority)
                        .setBackgroundResource(R.drawable.bg_status_low)
                }
                else -> {
                    itemView.findViewById<TextView>(R.id.taskPriority).visibility = View.GONE
                }
            }

            // Shows the first letter of the assignee's name, upper-cased in the device locale, so
            // a name starting with "m" shows "M".
            if (item.assignee_name != "") {
                itemView.findViewById<RelativeLayout>(R.id.imageTaskWrapper).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.noImageText).text =
                    item.assignee_name.take(1).uppercase(Locale.getDefault())
            } else {
                itemView.findViewById<RelativeLayout>(R.id.imageTaskWrapper).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.noImageText).text = "N"
            }

            // The count is always written, but its wrapper is only shown when the count is
            // non-zero; comments, subtasks, tags and collaborators follow the same pattern below.
            itemView.findViewById<TextView>(R.id.tvTotalFile).text = item.total_file.toString()
            if (item.total_file != 0) {
                itemView.findViewById<LinearLayout>(R.id.tvTotalFileWrapper).visibility = View.VISIBLE
            } else {
                itemView.findViewById<LinearLayout>(R.id.tvTotalFileWrapper).visibility = View.GONE
            }

            itemView.findViewById<TextView>(R.id.tvTotalComment).text = item.total_comment.toString()
            if (item.total_comment != 0) {
                itemView.findViewById<LinearLayout>(R.id.tvTotalCommentWrapper).visibility =
                    View.VISIBLE
            } else {
                itemView.findViewById<LinearLayout>(R.id.tvTotalCommentWrapper).visibility = View.GONE
            }

            itemView.findViewById<TextView>(R.id.tvTotalSubtask).text = item.childs.size.toString()
            if (item.childs.isNotEmpty()) {
                itemView.findViewById<LinearLayout>(R.id.tvTotalSubtaskWrapper).visibility =
                    View.VISIBLE
            } else {
                itemView.findViewById<LinearLayout>(R.id.tvTotalSubtaskWrapper).visibility = View.GONE
            }

            itemView.findViewById<TextView>(R.id.tvTotalTag).text = item.tags.size.toString()
            if (item.tags.isNotEmpty()) {
                itemView.findViewById<LinearLayout>(R.id.tvTotalTagWrapper).visibility =
                    View.VISIBLE
            } else {
                itemView.findViewById<LinearLayout>(R.id.tvTotalTagWrapper).visibility = View.GONE
            }

            itemView.findViewById<TextView>(R.id.tvTotalCollab).text = item.collaborators.size.toString()
            if (item.collaborators.isNotEmpty()) {
                itemView.findViewById<LinearLayout>(R.id.tvTotalCollabWrapper).visibility =
                    View.VISIBLE
            } else {
                itemView.findViewById<LinearLayout>(R.id.tvTotalCollabWrapper).visibility =
                    View.GONE
            }

            // Any exception thrown while starting the load lands in the catch, which hides the
            // photo and shows the placeholder layout.
            try {
                if (item.assignee_photo.isNotEmpty()) {
                    itemView.findViewById<ImageView>(R.id.imageAssign).visibility = View.VISIBLE
                    // skipMemoryCache(true) makes each bind fetch the photo again instead of
                    // reusing an in-memory copy; circleCrop renders it as a circle.
                    Glide
                        .with(itemView.context)
                        .load(item.assignee_photo)
                        .apply(
                            RequestOptions()
                                .circleCrop()
                                .dontAnimate()
                                .skipMemoryCache(true)
                                .priority(Priority.HIGH)
                        )
                        .listener(object: RequestListener<Drawable> {
                            // Shows the no-image layout when the photo cannot load; returning
                            // false lets Glide go on to update the target in its usual way.
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                itemView.findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.VISIBLE
                                return false
                            }

                            // Hides the no-image layout once the photo arrives; returning false
                            // lets Glide put the drawable into imageAssign.
                            override fun onResourceReady(
                                resource: Drawable?,
                                model: Any?,
                                target: Target<Drawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                itemView.findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.GONE
                                return false
                            }

                        })
                        .into(itemView.findViewById(R.id.imageAssign))
                } else {
                    // Clearing cancels any load still running for this recycled view, so a photo
                    // started for an earlier item cannot appear on this one.
                    Glide.with(itemView.context).clear(itemView.findViewById<ImageView>(R.id.imageAssign))
                    itemView.findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                itemView.findViewById<ImageView>(R.id.imageAssign).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.VISIBLE
            }

            // The year-1 zero timestamps are treated as having no due date and hide the badge,
            // just like an empty value.
            if (item.due_date.isNotEmpty() && item.due_date != "0001-01-01T00:00:00Z" && item.due_date != "0001-01-01" && item.due_date != "") {
                itemView.findViewById<TextView>(R.id.task_summary_date_tv).visibility = View.VISIBLE

                // Start of today, to count whole days until the due date
                val calendar = Calendar.getInstance()
                calendar.time = Date()
                calendar[Calendar.HOUR_OF_DAY] = 0
                calendar[Calendar.MINUTE] = 0
                calendar[Calendar.SECOND] = 0
                calendar[Calendar.MILLISECOND] = 0
                val today = calendar.time
                // The quoted 'Z' is matched as a literal character, so the time is read in the
                // device's default zone rather than UTC. A date-only value is read as the start
                // of that day.
                val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(item.due_date, ParsePosition(0))
                    ?: SimpleDateFormat("yyyy-MM-dd").parse(item.due_date)
                if (date != null) {
                    val diff: Long = date.time - today.time
                    // diff is in milliseconds from the start of today. A negative diff (before
                    // today's midnight) becomes -1, the overdue case. Otherwise TimeUnit truncates
                    // to whole days. Due today at 23:00 gives 23 hours, which is 0 days, "today".
                    // Due tomorrow at 10:00 gives 34 hours, 1 day, "tomorrow". Due three days
                    // ahead at 00:00 gives 3, "3 days left".
                    val days = if (diff < 0) -1 else TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS).toInt()
                    if (days >= 0) {
                        // Each branch sets the background and padding as side effects, and its
                        // last expression becomes the badge text.
                        itemView.findViewById<TextView>(R.id.task_summary_date_tv).text = when (days) {
                            0 -> {
                                itemView.findViewById<TextView>(R.id.task_summary_date_tv)
                                    .setBackgroundResource(R.drawable.bg_status_atd_red)
                                itemView.findViewById<TextView>(R.id.task_summary_date_tv)
                                    .setPaddingRelative(28, 12, 28, 12)
                                itemView.context.getString(R.string.today)

                            }
                            1 -> {
                                itemView.findViewById<TextView>(R.id.task_summary_date_tv)
                                    .setBackgroundResource(R.drawable.bg_status_atd_yellow)
                                itemView.findViewById<TextView>(R.id.task_summary_date_tv)
                                    .setPaddingRelative(28, 12, 28, 12)
                                    itemView.context.getString(R.string.tomorrow)
                            }
                            else -> {
                                itemView.findViewById<TextView>(R.id.task_summary_date_tv)
                                    .setBackgroundResource(R.drawable.bg_status_atd_green)
                                itemView.findViewById<TextView>(R.id.task_summary_date_tv)
                                    .setPaddingRelative(28, 12, 28, 12)
                                days.toString() + " " + itemView.context.getString(R.string.days_left)
                            }
                        }
                    } else {

                        // Overdue dates get the red background and show the date itself, as day,
                        // full month name and year in the default locale.
                        itemView.findViewById<TextView>(R.id.task_summary_date_tv)
                            .setBackgroundResource(R.drawable.bg_status_atd_red)
                        itemView.findViewById<TextView>(R.id.task_summary_date_tv)
                            .setPaddingRelative(28, 12, 28, 12)
                        itemView.findViewById<TextView>(R.id.task_summary_date_tv).text =
                            SimpleDateFormat("dd MMMM yyyy").format(date).toString()
                    }
                }
            } else {
                itemView.findViewById<TextView>(R.id.task_summary_date_tv).visibility = View.GONE
            }
        }

        override fun onClick(v: View) {
            // NO_POSITION appears while the row is being removed or the list is mid-update;
            // skipping the tap then keeps lists from being indexed with -1.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when (v.id) {
                // The position is read at tap time rather than kept from bind time, so it reflects
                // where the row is now.
                R.id.root_task_summary -> mClickListener.onClickItem(itemView, lists[adapterPosition], adapterPosition)
            }
        }
    }
}
