/*
 * Shows one expandable card per TaskWorkloadData in a RecyclerView, with a collapsed summary and
 * an opened detail view inside the same row layout. setList replaces the data and rebinds every
 * row. onBindViewHolder hands each item to ViewHolder.bindItems, which fills both views, loads the
 * avatar twice with Glide and fills a nested TaskWorkloadColumnAdapter from item.columns. Taps
 * reach ViewHolder.onClick, which either switches between the two wrappers through
 * setOnClickClosed and setOnClickOpen or passes the see-more tap to mClickListener. Whether a card
 * is open is kept only in view visibility, and every bind resets the row to closed.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.task.TaskWorkloadColumn
import com.solroren.lm.wmsmobile.data.model_response.task.TaskWorkloadData
import com.solroren.lm.wmsmobile.utilities.AppInfo
import kotlinx.android.synthetic.main.row_task_workload.view.*

class TaskWorkloadAdapter : RecyclerView.Adapter<TaskWorkloadAdapter.ViewHolder>() {

    // Replaced as a whole by setList. onClick reads it by adapterPosition, so it must hold the
    // same items the rows were bound from.
    private var lists = mutableListOf<TaskWorkloadData>()
    // Must be set through setOnItemClickListener before any see-more tap, because onClick calls it
    // without a check and reading an unset lateinit property throws
    // UninitializedPropertyAccessException.
    lateinit var mClickListener: OnItemClickListener

    interface OnItemClickListener{
        fun onClickSeeAll(view: View, item: TaskWorkloadData, position: Int)
    }

    fun setList(listOfSigns: List<TaskWorkloadData>) {
        // toMutableList builds a new list, so later changes to the caller's list do not reach the
        // adapter until setList is called again.
        lists = listOfSigns.toMutableList()
        // Rebinds every row, which also collapses any card that was open.
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    override fun getItemCount(): Int {
        return lists.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item : TaskWorkloadData = lists[position]
        holder.bindItems(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_task_workload, parent, false))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        /**
         * Listeners are attached once per holder, not on each bind. The holder handles all three
         * views itself and tells them apart by id in onClick.
         */
        init {
            itemView.apply {
                your_task_wrapper_closed.setOnClickListener(this@ViewHolder)
                your_task_wrapper_toggle.setOnClickListener(this@ViewHolder)
                your_task_see_more.setOnClickListener(this@ViewHolder)
            }
        }

        /**
         * Fills both the collapsed and the opened views from item, so switching between them needs
         * no rebind. The SuppressLint covers the text built by concatenation below.
         */
        @SuppressLint("SetTextI18n")
        fun bindItems(item: TaskWorkloadData) {
            itemView.apply {
                // The avatar fallback shows the first character of the name in upper case, so
                // "warehouse" gives "W". An empty name shows "N".
                if (item.name != ""){
                    noImageAssignText.text = item.name.take(1).toUpperCase()
                    noImageAssignTextOpened.text = item.name.take(1).toUpperCase()
                }
                else {
                    noImageAssignText.text = "N"
                    noImageAssignTextOpened.text = "N"
                }
                try {
                    // Both image views are made visible before loading. Each listener then hides
                    // or shows the letter fallback once its request ends.
                    if (item.image.isNotEmpty()){
                        imageAssign.visibility = View.VISIBLE
                        imageAssignOpened.visibility = View.VISIBLE
                        // skipMemoryCache(true) makes each bind fetch the image again instead of
                        // reusing a bitmap from the memory cache. circleCrop makes the avatar
                        // round.
                        Glide.with(context)
                            .load(item.image)
                            .apply(RequestOptions()
                                .circleCrop()
                                .dontAnimate()
                                .skipMemoryCache(true)
                                .priority(Priority.HIGH)
                            )
                            .listener(object : RequestListener<Drawable> {
                                // Returning false lets Glide go on with its normal failure
                                // handling for the target while the letter fallback is shown.
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Drawable>?,
                                    isFirstResource: Boolean
                                ) : Boolean {
                                    noImageAssign.visibility = View.VISIBLE
                                    return false
                                }

                                // Returning false lets Glide still put the drawable into
                                // imageAssign. The listener only hides the letter fallback.
                                override fun onResourceReady(
                                    resource: Drawable?,
                                    model: Any?,
                                    target: com.bumptech.glide.request.target.Target<Drawable>?,
                                    dataSource: DataSource?,
                                    isFirstResource: Boolean
                                ) : Boolean {
                                    noImageAssign.visibility = View.GONE
                                    return false
                                }
                            })
                            .into(imageAssign)

                        // A second, separate request with the same options serves the opened view,
                        // so each listener changes only its own view's fallback.
                        Glide.with(context)
                            .load(item.image)
                            .apply(RequestOptions()
                                .circleCrop()
                                .dontAnimate()
                                .skipMemoryCache(true)
                                .priority(Priority.HIGH)
                            )
                            .listener(object : RequestListener<Drawable> {
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Drawable>?,
                                    isFirstResource: Boolean
                                ) : Boolean {
                                    noImageAssignOpened.visibility = View.VISIBLE
                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Drawable?,
                                    model: Any?,
                                    target: com.bumptech.glide.request.target.Target<Drawable>?,
                                    dataSource: DataSource?,
                                    isFirstResource: Boolean
                                ) : Boolean {
                                    noImageAssignOpened.visibility = View.GONE
                                    return false
                                }
                            })
                            .into(imageAssignOpened)
                    }
                    else {
                        // Clearing cancels any request left over from an earlier item on this
                        // recycled holder, so a late image cannot land on a row that has none.
                        Glide.with(context).clear(imageAssign)
                        Glide.with(context).clear(imageAssignOpened)
                        noImageAssign.visibility = View.VISIBLE
                        noImageAssignOpened.visibility = View.VISIBLE
                    }
                }
                catch (e: Exception) {
                    // If starting either load throws any exception, both views fall back to the
                    // letters.
                    imageAssign.visibility = View.GONE
                    imageAssignOpened.visibility = View.GONE
                    noImageAssign.visibility = View.VISIBLE
                    noImageAssignOpened.visibility = View.VISIBLE
                }
                // Each bind starts collapsed, because the holder may have been left open by the
                // item it showed before.
                setOnClickClosed(itemView)
                your_task_name.text = item.name
                // Shows completed over total, so completed 3 and incomplete 5 give "3 / 8".
                val span = SpannableString("${item.completed} / ${(item.completed + item.incomplete)}")
                // Only the completed digits are coloured: the span runs from 0 to the length of
                // completed as text, which covers "3" in "3 / 8" or "12" in "12 / 20".
                span.setSpan(ForegroundColorSpan(resources.getColor(R.color.green_3)), 0, item.completed.toString().length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                your_task_value.text = span
                // toInt drops any fraction of progress before the percent sign is added.
                your_task_percentage.text = "${item.progress.toInt()}%"

                your_task_name_opened.text = item.name
                your_task_position_opened.text = item.position
                your_task_complete_value.text = item.completed.toString()
                // The total is computed here as completed plus incomplete rather than read from
                // the item.
                your_task_total_value.text = (item.completed + item.incomplete).toString()
                your_task_percentage_value.text = "${item.progress.toInt()}%"

                // A new column adapter and layout manager are made on every bind, so a recycled
                // row keeps no columns from its earlier item.
                val adapter = TaskWorkloadColumnAdapter()
                your_task_column_rv.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.VERTICAL, false)
                your_task_column_rv.adapter = adapter
                adapter.setList(item.columns)
                // The listener does nothing, so taps on columns have no effect on this screen.
                adapter.setOnItemClickListener(object : TaskWorkloadColumnAdapter.OnItemClickListener{
                    override fun onClickItem(view: View, item: TaskWorkloadColumn, position: Int) {
                    }
                })

                // When there are no overdue and no unscheduled tasks, the button is greyed and
                // disabled, so onClick never receives it. Any count above zero, such as overdue 2
                // and unscheduled 0, takes the red, enabled branch.
                if (item.overdue == 0 && item.unschedule == 0){
                    your_task_see_more_text.text = "${context.getString(R.string.no)} ${context.getString(R.string.overdue)} (${item.overdue}) & ${context.getString(R.string.unscheduled)} (${item.unschedule})"
                    your_task_see_more_text.setTextColor(context.resources.getColor(R.color.grey4))
                    your_task_see_more.setBackgroundResource(R.drawable.cornerfull_grey2)
                    your_task_see_more_icon.setBackgroundResource(R.drawable.ic_next_arrow_grey)
                    your_task_see_more.isEnabled = false
                    // Padding is set after the background because setBackgroundResource can
                    // replace a view's padding with the drawable's own.
                    your_task_see_more.setPadding(AppInfo.dpToPx(itemView, 16F), AppInfo.dpToPx(itemView, 16F), AppInfo.dpToPx(itemView, 16F), AppInfo.dpToPx(itemView, 16F))
                }
                else {
                    your_task_see_more_text.text = "${context.getString(R.string.see)} ${context.getString(R.string.overdue)} (${item.overdue}) & ${context.getString(R.string.unscheduled)} (${item.unschedule})"
                    your_task_see_more_text.setTextColor(context.resources.getColor(R.color.red_3))
                    your_task_see_more.setBackgroundResource(R.drawable.cornerfull_red3)
                    your_task_see_more_icon.setBackgroundResource(R.drawable.ic_next_arrow_red)
                    // Re-enabling is needed because a recycled holder may have been disabled by an
                    // earlier item with zero counts.
                    your_task_see_more.isEnabled = true
                    your_task_see_more.setPadding(AppInfo.dpToPx(itemView, 16F), AppInfo.dpToPx(itemView, 16F), AppInfo.dpToPx(itemView, 16F), AppInfo.dpToPx(itemView, 16F))
                }

            }
        }

        override fun onClick(v: View) {
            // The holder may be unbound, or its item removed, while the tap is being dispatched.
            // Without this check, lists would be read at index -1.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when (v.id) {
                R.id.your_task_see_more -> {
                    // The item is read from lists at click time, so it matches the current data
                    // rather than what was bound.
                    mClickListener.onClickSeeAll(itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.your_task_wrapper_closed -> {
                    // Opening only swaps visibility, since bindItems has already filled the opened
                    // view.
                    setOnClickOpen(itemView)
                }
                R.id.your_task_wrapper_toggle -> {
                    setOnClickClosed(itemView)
                }
            }
        }
    }

    private fun setOnClickClosed(itemView: View) {
        itemView.apply {
            your_task_wrapper_closed.visibility = View.VISIBLE
            your_task_wrapper_opened.visibility = View.GONE
        }
    }

    private fun setOnClickOpen(itemView: View){
        itemView.apply {
            your_task_wrapper_opened.visibility = View.VISIBLE
            your_task_wrapper_closed.visibility = View.GONE
        }
    }

}
