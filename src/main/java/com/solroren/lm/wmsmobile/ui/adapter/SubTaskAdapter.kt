/*
 * Shows a reorderable list of subtasks. Each row shows the title, a completion icon, a start/due
 * date label and the assignee's initial or photo, and the user can drag a row by its handle.
 * Touching the handle asks the OnStartDragListener to start a drag. The touch helper then calls
 * onItemMove, which swaps entries in the shared subtasks list, and when the row is released
 * onItemClear passes the reordered list to OnItemClickListener.onDrag. Taps on a row or its icon
 * are routed by view id to onClickItem or onClickComplete, so setOnItemClickListener must be
 * called before any tap or drag ends.
 */
package com.solroren.lm.wmsmobile.ui.adapter

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.task.DataActivity
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.ItemTouchHelperAdapter
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.ItemTouchHelperViewHolder
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.AppInfo
import kotlinx.android.synthetic.main.row_subtask.view.*
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

/**
 * onItemMove changes the subtasks list in place, so whoever holds the same ArrayList instance sees
 * the new order.
 */
class SubTaskAdapter(
    private val subtasks: ArrayList<DataActivity>,
    private val mDragStartListener: OnStartDragListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemTouchHelperAdapter {

    /**
     * onClick and onItemClear read this with no check, so reading it before setOnItemClickListener
     * throws UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: SubTaskAdapter.OnItemClickListener

    override fun getItemCount(): Int {
        return subtasks.size
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates this adapter's ViewHolder.
        val viewHolder = holder as ViewHolder

        viewHolder.bindItems(subtasks[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_subtask, parent, false)

        return ViewHolder(v)
    }

    /**
     * Swipe-to-dismiss changes nothing, so the row's entry stays in subtasks.
     */
    override fun onItemDismiss(position: Int) {
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        // A swap keeps the order right only when the two positions are adjacent; for calls 0→1
        // then 1→2, [A, B, C] becomes [B, A, C] and then [B, C, A].
        Collections.swap(subtasks, fromPosition, toPosition)
        // notifyItemMoved animates the single move without rebinding every row, and returning true
        // tells the touch helper the move was accepted.
        notifyItemMoved(fromPosition, toPosition)
        return true
    }

    fun setOnItemClickListener(aClickListener: SubTaskAdapter.OnItemClickListener) {
        mClickListener = aClickListener
    }

    interface OnItemClickListener {
        fun onClickItem(view: View, item: DataActivity, position: Int)
        fun onClickComplete(view: View, item: DataActivity, position: Int)
        fun onDrag(lists: ArrayList<DataActivity>)
    }

    /**
     * Acts as its own click, touch and drag-state listener and registers itself on the row's views
     * in init.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnTouchListener,
        ItemTouchHelperViewHolder {

        init {
            itemView.subTaskWrapper.setOnClickListener(this)
            itemView.subTaskIconWrapper.setOnClickListener(this)
            itemView.subTaskHandle.setOnTouchListener(this)
        }

        @SuppressLint("SetTextI18n")
        fun bindItems(task: DataActivity) {
            itemView.subTaskTitle.text = task.title

            // Only the exact string "Y" counts as complete; any other value, including a lowercase
            // "y", gets the grey icon and the black title.
            if (task.complete == "Y") {
                itemView.subTaskIcon.setBackgroundResource(R.drawable.ic_check_green)
                itemView.subTaskTitle.setTextColor(itemView.resources.getColor(R.color.grey2))
            } else {
                itemView.subTaskIcon.setBackgroundResource(R.drawable.ic_check_grey)
                itemView.subTaskTitle.setTextColor(itemView.resources.getColor(R.color.black))
            }

            // "0001-01-01" values are placeholders for an unset date
            if ( task.due_date.isNotEmpty() && task.due_date != "0001-01-01T00:00:00Z" && task.due_date != "0001-01-01" && task.due_date != "" &&
                task.start_date.isNotEmpty() && task.start_date != "0001-01-01T00:00:00Z" && task.start_date != "0001-01-01" && task.start_date != "") {
                // Each date is tried first as a full timestamp and then as a plain date. The
                // quoted 'Z' is matched as a literal letter, so the time is read in the
                // formatter's default time zone.
                var date: Date
                try {
                    date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(task.start_date)
                }catch (e: Exception) {
                    date = SimpleDateFormat("yyyy-MM-dd").parse(task.start_date)
                }
                // The locale comes from the app language in AppInfo, so month abbreviations follow
                // that setting rather than the device default.
                val dateStart = SimpleDateFormat("dd MMM yyyy", Locale( AppInfo.getLanguage(itemView.context) )).format(date)

                var dateDue: Date
                try {
                    dateDue = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(task.due_date)
                }catch (e: Exception) {
                    dateDue = SimpleDateFormat("yyyy-MM-dd").parse(task.due_date)
                }
                val dateDueFormat = SimpleDateFormat("dd MMM yyyy", Locale( AppInfo.getLanguage(itemView.context) )).format(dateDue)

                // Because the formatted strings are compared, a start and due on the same calendar
                // day show as one line even if their times differ; otherwise the start sits above
                // the due date.
                itemView.taskDueDate.text = if (dateStart != dateDueFormat) dateStart+"\n"+dateDueFormat else dateDueFormat
                itemView.taskDueDate.visibility = View.VISIBLE
            }else {
                itemView.taskDueDate.text = ""
                itemView.taskDueDate.visibility = View.GONE
            }

            // This initial is the placeholder shown when there is no photo; an empty name gives
            // "N".
            if (task.assignee_name != "" ) {
                itemView.noImageText.text = task.assignee_name.take(1).toUpperCase()
            }else {
                itemView.noImageText.text = "N"
            }

            // An assignee id of 0 hides the whole avatar area, whatever the name or photo fields
            // hold.
            if (task.assignee != 0) {
                itemView.imageTaskWrapper.visibility = View.VISIBLE
            }else {
                itemView.imageTaskWrapper.visibility = View.GONE
            }

            try {
                if (task.assignee_photo.isNotEmpty()) {
                    // The request uses a circle crop, no animation, no memory cache and high
                    // priority. Both listener methods return false, so Glide still puts the image
                    // or error into imageAssign itself; they only switch the initial placeholder
                    // on or off.
                    Glide.with(itemView.context).load(task.assignee_photo)
                        .apply(
                            RequestOptions().circleCrop()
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
                            ): Boolean {
                                itemView.noImageAssign.visibility = View.VISIBLE
                                return false
                            }

                            override fun onResourceReady(
                                resource: Drawable?,
                                model: Any?,
                                target: Target<Drawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                itemView.noImageAssign.visibility = View.GONE
                                return false
                            }
                        })
                        .into(itemView.imageAssign)
                } else {
                    itemView.noImageAssign.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                // Any exception while starting the load hides the photo view, and the placeholder
                // keeps the visibility it already had.
                itemView.imageAssign.visibility = View.GONE
            }
        }

        override fun onClick(v: View) {
            // A row that is being removed or not yet laid out reports NO_POSITION, and indexing
            // subtasks with it would throw.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when (v.id) {
                R.id.subTaskIconWrapper -> {
                    mClickListener.onClickComplete(v, subtasks[adapterPosition], adapterPosition)
                }
                R.id.subTaskWrapper -> {
                    mClickListener.onClickItem(v, subtasks[adapterPosition], adapterPosition)
                }
            }
        }

        /**
         * Called when the row is picked up for dragging; onItemClear reverts this highlight.
         */
        override fun onItemSelected() {
            itemView.subTaskRoot.setBackgroundResource(R.drawable.cornerfull_blue_secondary4)
        }

        override fun onItemClear() {
            itemView.subTaskRoot.setBackgroundResource(R.drawable.cornerfull_grey2)
            // Reports the whole list in its current order rather than which positions moved.
            mClickListener.onDrag(subtasks)
        }

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if (v?.id == R.id.subTaskHandle) {
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    mDragStartListener.onStartDrag(this)
                }
            }

            // Returning false does not consume the touch, so other listeners still receive it;
            // only ACTION_DOWN on the handle starts a drag.
            return false
        }
    }
}
