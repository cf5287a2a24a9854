/*
 * Shows a paged list of task rows in a RecyclerView, with an optional trailing placeholder row
 * that holds a load-more button while fewer rows than total are shown. Callers fill rows through
 * setList or append them with updateList. Each ViewHolder routes taps, touches and drag-handle
 * presses to the OnItemClickListener that must be set beforehand. A drag starts by removing the
 * placeholder, onItemMove swaps rows in the shared items list as they move, and onItemClear puts
 * the placeholder back before reporting the new order through onDragEnd.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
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
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.ItemTouchHelperAdapter
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.ItemTouchHelperViewHolder
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.AppInfo

import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale

import net.cachapa.expandablelayout.ExpandableLayout

/**
 * total is the number of tasks available, compared against items.size to decide whether a
 * load-more placeholder is needed.
 */
class TaskExpandableItemAdapter(
        val context: Context?,
        val total: Int,
        val limit: Int,
        private val mDragStartListener: OnStartDragListener?,
) : RecyclerView.Adapter<TaskExpandableItemAdapter.ViewHolder>(), ItemTouchHelperAdapter {
    /**
     * Rows backing the adapter; read by every ViewHolder through adapterPosition, and may end with
     * the placeholder row, so it is not always pure task data.
     */
    private var items = mutableListOf<TaskItem>()
    /**
     * lateinit, so setOnItemClickListener must run before any click, touch-up or drag end reaches
     * a holder, otherwise the first access throws UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: OnItemClickListener
    /**
     * Tap-suppression flag for the scrolling row root. It lives on the adapter, so all holders
     * share one value, and each ACTION_DOWN resets it.
     */
    private var ignore = false

    /**
     * Replaces the whole list with a copy of the argument, so later changes to the caller's list
     * do not reach the adapter.
     */
    fun setList(listOfSigns: List<TaskItem>) {
        this.items.clear()
        this.items = listOfSigns.toMutableList()
        // A trailing placeholder row shows the "load more" button while items remain
        if (this.items.size < total) {
            // For example, with total 20 and 10 tasks passed in, the list becomes 11 rows; with 20
            // tasks no placeholder is added.
            this.items.add(TaskItem(
                    "", 0, "", "N", "", "", 0, "", "", "", 0, 0, 0, "", 0, "", 0, 0,
                    emptyList(), null, 0, 0, 0, true, true, ""
            ))
        }
        // A full refresh, because both the size and the contents may have changed.
        notifyDataSetChanged()
    }

    /**
     * Leaves no placeholder behind, so the list shows nothing until setList or updateList runs.
     */
    fun clearList() {
        this.items.clear()
        notifyDataSetChanged()
    }

    /**
     * Takes the placeholder off the end first, so the new task lands after the real tasks. With
     * total 10 and 5 tasks plus placeholder, the list drops to 5 and the new item is inserted at
     * position 5. No placeholder is re-added here; dismissLoad does that.
     */
    fun updateList(item: TaskItem) {
        removeLoadItem()
        this.items.add(item)
        val position = this.items.size - 1
        notifyItemInserted(position)
    }

    fun changeList(position: Int) {
        notifyItemChanged(position)
    }

    /**
     * Appends a placeholder at the end when items.size is below total. The size check counts
     * whatever rows are in the list at the time, including an existing placeholder.
     */
    fun dismissLoad() {
        if (items.size < total) {
            this.items.add(TaskItem(
                    "", 0, "", "N", "", "", 0, "", "", "", 0, 0, 0, "", 0, "", 0, 0,
                    emptyList(), null, 0, 0, 0, true, true, ""
            ))
            val position = this.items.size - 1
            notifyItemInserted(position)
        }
    }

    /**
     * Only the last row is checked, because the placeholder is only ever appended at the end. On
     * an empty list nothing happens.
     */
    private fun removeLoadItem() {
        if (this.items.isNotEmpty()) {
            // Compared with == true so a null isLoadItem counts as a normal task.
            if (this.items[this.items.size - 1].isLoadItem == true) {
                notifyItemRemoved(this.items.size - 1)
                this.items.removeAt(this.items.size - 1)
            }
        }
    }

    /**
     * Must be called before the first interaction; see mClickListener.
     */
    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    /**
     * One layout serves both task rows and the placeholder. bindItems switches between them by
     * visibility, so there is a single view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.row_expand_list, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(this.items[position])
    }

    /**
     * Includes the placeholder row when present.
     */
    override fun getItemCount(): Int {
        return this.items.size
    }

    /**
     * Listeners are attached once per holder in init and stay fixed. bindItems only changes
     * content and visibility, so the same views serve whichever row the holder is recycled onto.
     */
    @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "SimpleDateFormat")
    inner class ViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnTouchListener, ExpandableLayout.OnExpansionUpdateListener, ItemTouchHelperViewHolder {

        init {
            // Touch, not click, for the horizontal scroller, so onTouch can tell a swipe from a
            // tap.
            itemView.findViewById<HorizontalScrollView>(R.id.task_item_root).setOnTouchListener(this)
            // The handle is read in onTouch, where ACTION_DOWN starts a drag.
            itemView.findViewById<LinearLayout>(R.id.expandable_handle_list).setOnTouchListener(this)
            itemView.findViewById<LinearLayout>(R.id.task_item_root_expand).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.task_item_info_wrapper).setOnClickListener(this)

            itemView.findViewById<LinearLayout>(R.id.task_item_load_more).setOnClickListener(this)

            itemView.findViewById<LinearLayout>(R.id.taskMore).setOnClickListener(this)

            itemView.findViewById<LinearLayout>(R.id.task_att_btn_1).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.task_att_btn_2).setOnClickListener(this)
        }

        /**
         * Every view touched in one branch is reset in the other, because a recycled holder may
         * carry visibility from a different row or from the placeholder.
         */
        fun bindItems(item: TaskItem) {
            if (item.isLoadItem == true) {
                itemView.findViewById<LinearLayout>(R.id.task_item_wrapper).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.task_item_load_more).visibility = View.VISIBLE
            } else {
                itemView.findViewById<LinearLayout>(R.id.task_item_wrapper).visibility = View.VISIBLE
                itemView.findViewById<LinearLayout>(R.id.task_item_load_more).visibility = View.GONE

                itemView.findViewById<TextView>(R.id.task_item_title).text = item.taskName
                itemView.findViewById<TextView>(R.id.task_item_title_expand).text = item.taskName

                // The date line appears only when both dates are non-empty and neither equals the
                // two year-0001 values, which are treated as no date.
                if (item.taskDueDate.isNotEmpty() && item.taskDueDate != "0001-01-01T00:00:00Z" && item.taskDueDate != "0001-01-01" && item.taskDueDate != "" && item.taskStartDate.isNotEmpty() && item.taskStartDate != "0001-01-01T00:00:00Z" && item.taskStartDate != "0001-01-01" && item.taskStartDate != "") {

                    // Tries the full timestamp pattern first; on a parse failure it falls back to
                    // a date-only pattern. If that also fails, the exception leaves bindItems.
                    val startDate = try {
                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                                .parse(item.taskStartDate)
                    } catch (e: Exception) {
                        SimpleDateFormat("yyyy-MM-dd").parse(item.taskStartDate)

                    }
                    // Output is localized to the app language from AppInfo, so month names follow
                    // that setting.
                    val startDueDateFormatted =
                            SimpleDateFormat("dd MMM yyyy HH:mm", Locale(AppInfo.getLanguage(itemView.context)))
                                    .format(startDate)

                    val dueDate = try {
                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                                .parse(item.taskDueDate)
                    } catch (e: Exception) {
                        SimpleDateFormat("yyyy-MM-dd").parse(item.taskDueDate)

                    }
                    var endDueDateFormatted =
                            SimpleDateFormat("dd MMM yyyy HH:mm", Locale(AppInfo.getLanguage(itemView.context)))
                                    .format(dueDate)

                    // Equal start and due times show one line; otherwise start and end go on two
                    // lines.
                    itemView.findViewById<TextView>(R.id.task_item_due_date).text =

                            if (startDueDateFormatted.equals(endDueDateFormatted)) {
                                // A midnight time formats as text ending in 00:00. take(length -
                                // 5) drops those five characters, leaving day, month, year and a
                                // trailing space, so date-only values show no time.
                                if (endDueDateFormatted.takeLast(5) == "00:00") {
                                    endDueDateFormatted = endDueDateFormatted.take(endDueDateFormatted.length - 5)
                                }
                                endDueDateFormatted
                            } else {

                                val start = if (startDueDateFormatted.takeLast(5) == "00:00") {
                                    startDueDateFormatted.take(startDueDateFormatted.length - 5)

                                } else {
                                    startDueDateFormatted
                                }

                                val end = if (endDueDateFormatted.takeLast(5) == "00:00") {
                                    endDueDateFormatted.take(endDueDateFormatted.length - 5)
                                } else {
                                    endDueDateFormatted
                                }


                                start + '\n' + end
                            }

                    itemView.findViewById<TextView>(R.id.task_item_due_date).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<TextView>(R.id.task_item_due_date).text = ""
                    itemView.findViewById<TextView>(R.id.task_item_due_date).visibility = View.GONE

                }

                // "Y" shows the status icon and the dimming overlay; any other value hides both.
                if (item.taskStatus == "Y") {
                    itemView.findViewById<ImageView>(R.id.taskStatus).visibility = View.VISIBLE
                    itemView.findViewById<RelativeLayout>(R.id.taskStatusDim).visibility = View.VISIBLE

                } else {
                    itemView.findViewById<ImageView>(R.id.taskStatus).visibility = View.GONE
                    itemView.findViewById<RelativeLayout>(R.id.taskStatusDim).visibility = View.GONE

                }
                // Rows with needHandle show the more button and the drag handle with zero padding;
                // other rows hide them and pad the content instead.
                if (item.needHandle) {
                    itemView.findViewById<LinearLayout>(R.id.taskMore).visibility = View.VISIBLE
                    itemView.findViewById<LinearLayout>(R.id.expandable_handle_list).visibility = View.VISIBLE
                    itemView.findViewById<LinearLayout>(R.id.task_item_content).setPaddingRelative(0, 0, 0, 0)

                } else {
                    itemView.findViewById<LinearLayout>(R.id.taskMore).visibility = View.GONE
                    itemView.findViewById<LinearLayout>(R.id.expandable_handle_list).visibility = View.GONE
                    itemView.findViewById<LinearLayout>(R.id.task_item_content).setPaddingRelative(16, 0, 16, 0)

                }
                // Priority codes 1, 2 and 3 map to High, Medium and Low with matching backgrounds;
                // any other value hides the badge.
                when (item.taskPriority) {
                    1 -> {
                        itemView.findViewById<TextView>(R.id.taskPriority).text = "High"
                        itemView.findViewById<TextView>(R.id.taskPriority).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.taskPriority).setBackgroundResource(R.drawable.bg_status_high)
                    }
                    2 -> {
                        itemView.findViewById<TextView>(R.id.taskPriority).text = "Medium"
                        itemView.findViewById<TextView>(R.id.taskPriority).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.taskPriority).setBackgroundResource(R.drawable.bg_status_medium)
                    }
                    3 -> {
                        itemView.findViewById<TextView>(R.id.taskPriority).text = "Low"
                        itemView.findViewById<TextView>(R.id.taskPriority).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.taskPriority).setBackgroundResource(R.drawable.bg_status_low)
                    }
                    else -> {
                        itemView.findViewById<TextView>(R.id.taskPriority).visibility = View.GONE

                    }
                }

                // The count text is always set, but its wrapper shows only for a non-zero count.
                itemView.findViewById<TextView>(R.id.tvTotalFile).text = item.totalFile.toString()
                if (item.totalFile != 0) {
                    itemView.findViewById<LinearLayout>(R.id.tvTotalFileWrapper).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<LinearLayout>(R.id.tvTotalFileWrapper).visibility = View.GONE
                }
                itemView.findViewById<TextView>(R.id.tvTotalComment).text = item.totalComment.toString()
                if (item.totalComment != 0) {
                    itemView.findViewById<LinearLayout>(R.id.tvTotalCommentWrapper).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<LinearLayout>(R.id.tvTotalCommentWrapper).visibility = View.GONE
                }
                itemView.findViewById<TextView>(R.id.tvTotalSubtask).text = item.totalSubtask.toString()
                // The null test sits after != 0 but still hides the wrapper when the count is
                // null, since null != 0 is true.
                if (item.totalSubtask != 0 && item.totalSubtask != null) {
                    itemView.findViewById<LinearLayout>(R.id.tvTotalSubtaskWrapper).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<LinearLayout>(R.id.tvTotalSubtaskWrapper).visibility = View.GONE
                }

                itemView.findViewById<TextView>(R.id.tvTotalTag).text = item.totalTag.toString()
                if (item.totalTag != 0 && item.totalTag != null) {
                    itemView.findViewById<LinearLayout>(R.id.tvTotalTagWrapper).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<LinearLayout>(R.id.tvTotalTagWrapper).visibility = View.GONE
                }

                itemView.findViewById<TextView>(R.id.tvTotalCollab).text = item.totalCollaborator.toString()
                if (item.totalCollaborator != 0 && item.totalCollaborator != null) {
                    itemView.findViewById<LinearLayout>(R.id.tvTotalCollabWrapper).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<LinearLayout>(R.id.tvTotalCollabWrapper).visibility = View.GONE
                }

                // An assignedId of 0 hides the whole avatar area.
                if (item.assignedId != 0) {
                    itemView.findViewById<RelativeLayout>(R.id.task_item_image_wrapper).visibility = View.VISIBLE
                    if (item.assignedName != "") {
                        // The fallback circle shows the assignee's first letter in uppercase, or
                        // "N" when the name is empty.
                        itemView.findViewById<TextView>(R.id.task_item_no_image_text).text = item.assignedName.take(1).uppercase(Locale.getDefault())
                    } else {
                        itemView.findViewById<TextView>(R.id.task_item_no_image_text).text = "N"
                    }

                    try {
                        if (item.assignedImage.isNotEmpty()) {
                            itemView.findViewById<ImageView>(R.id.task_item_image).visibility = View.VISIBLE
                            // The avatar loads as a circle, skips the memory cache and is
                            // requested at high priority. The listener toggles the initial-letter
                            // fallback by result.
                            Glide.with(itemView.context)
                                    .load(item.assignedImage)
                                    .apply(
                                            RequestOptions()
                                                    .circleCrop()
                                                    .dontAnimate()
                                                    .skipMemoryCache(true)
                                                    .priority(Priority.HIGH)
                                    )
                                    .listener(object : RequestListener<Drawable> {
                                        // Shows the letter fallback on failure. Returning false
                                        // lets Glide continue its normal failure handling for the
                                        // target.
                                        override fun onLoadFailed(
                                                e: GlideException?,
                                                model: Any?,
                                                target: Target<Drawable>?,
                                                isFirstResource: Boolean,
                                        ): Boolean {
                                            itemView.findViewById<LinearLayout>(R.id.task_item_no_image).visibility = View.VISIBLE
                                            return false
                                        }

                                        override fun onResourceReady(
                                                resource: Drawable?,
                                                model: Any?,
                                                target: Target<Drawable>?,
                                                dataSource: DataSource?,
                                                isFirstResource: Boolean,

                                                ): Boolean {
                                            // Hides the fallback once an image is ready. Returning
                                            // false lets Glide still place the drawable into the
                                            // ImageView.
                                            itemView.findViewById<LinearLayout>(R.id.task_item_no_image).visibility = View.GONE
                                            return false
                                        }
                                    })
                                    .into(itemView.findViewById<ImageView>(R.id.task_item_image))
                        } else {
                            // Clearing stops any load still pending for a recycled holder, so an
                            // earlier row's avatar cannot arrive in this row.
                            Glide.with(itemView.context).clear(itemView.findViewById<ImageView>(R.id.task_item_image))
                            itemView.findViewById<LinearLayout>(R.id.task_item_no_image).visibility = View.VISIBLE

                        }


                    } catch (e: Exception) {
                        // Any exception in building the request leaves only the letter fallback
                        // visible.
                        itemView.findViewById<ImageView>(R.id.task_item_image).visibility = View.GONE
                        itemView.findViewById<LinearLayout>(R.id.task_item_no_image).visibility = View.VISIBLE
                    }

                } else {
                    itemView.findViewById<RelativeLayout>(R.id.task_item_image_wrapper).visibility = View.GONE

                }
            }
        }

        override fun onItemSelected() {
        }

        /**
         * Puts back the placeholder removed in onTouch when the handle was pressed, then reports
         * the moved item with the reordered list. A holder that is no longer attached skips the
         * report.
         */
        override fun onItemClear() {
            dismissLoad()
            // NO_POSITION means the holder is unbound or its removal is pending, so items cannot
            // be indexed with it.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            mClickListener.onDragEnd(items[adapterPosition], items, adapterPosition)
        }

        /**
         * All clicks share one handler keyed by view id. Only the info toggle is handled locally;
         * the other ids forward the row and position to the listener.
         */
        override fun onClick(view: View?) {
            if (adapterPosition == RecyclerView.NO_POSITION) return
            if (view != null) {
                when (view.id) {
                    R.id.task_item_load_more -> {
                        mClickListener.onClickLoad(itemView, items[adapterPosition], adapterPosition)
                    }
                    R.id.task_item_info_wrapper -> {
                        // The info button toggles between two states: the compact scrolling row,
                        // and the expanded view with the attribute panel on a white background.
                        // The wrapper's current visibility decides which way to switch.
                        if (itemView.findViewById<LinearLayout>(R.id.task_item_attribute_wrapper).visibility == View.VISIBLE) {
                            itemView.findViewById<LinearLayout>(R.id.task_item_root_wrapper).setBackgroundColor(view.resources.getColor(R.color.transparent))
                            itemView.findViewById<LinearLayout>(R.id.task_item_attribute_wrapper).visibility = View.GONE
                            itemView.findViewById<ImageView>(R.id.task_item_info).setBackgroundResource(R.drawable.ic_info_round_grey)
                            itemView.findViewById<HorizontalScrollView>(R.id.task_item_root).visibility = View.VISIBLE
                            itemView.findViewById<LinearLayout>(R.id.task_item_root_expand).visibility = View.GONE

                        } else {
                            itemView.findViewById<LinearLayout>(R.id.task_item_root_wrapper).setBackgroundColor(view.resources.getColor(R.color.white))
                            itemView.findViewById<LinearLayout>(R.id.task_item_attribute_wrapper).visibility = View.VISIBLE
                            itemView.findViewById<ImageView>(R.id.task_item_info).setBackgroundResource(R.drawable.ic_info_round)

                            itemView.findViewById<HorizontalScrollView>(R.id.task_item_root).visibility = View.GONE
                            itemView.findViewById<LinearLayout>(R.id.task_item_root_expand).visibility = View.VISIBLE

                        }
                    }
                    R.id.taskMore -> {
                        mClickListener.onClickMore(itemView, items[adapterPosition], adapterPosition)
                    }

                    // Both attribute buttons and the expanded root open the item through the same
                    // onClickItem callback.
                    R.id.task_att_btn_1 -> {
                        mClickListener.onClickItem(itemView, items[adapterPosition], adapterPosition)
                    }
                    R.id.task_att_btn_2 -> {
                        mClickListener.onClickItem(itemView, items[adapterPosition], adapterPosition)
                    }
                    R.id.task_item_root_expand -> {
                        mClickListener.onClickItem(itemView, items[adapterPosition], adapterPosition)

                    }
                }
            }
        }

        /**
         * Always returns false, so touches are never consumed and the scroll view and click
         * handling still receive them.
         */
        override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
            view?.let {
                when (it.id) {
                    // Pressing the handle removes the placeholder first, so a dragged row cannot
                    // swap with it, and then asks the listener to start dragging this holder.
                    R.id.expandable_handle_list -> {
                        if (motionEvent?.action == MotionEvent.ACTION_DOWN) {
                            removeLoadItem()
                            mDragStartListener?.onStartDrag(this)
                        }
                    }
                    R.id.task_item_root -> {
                        // A move (horizontal scroll) cancels the tap until the next touch starts
                        if (motionEvent?.action == MotionEvent.ACTION_DOWN) {
                            ignore = false
                        }
                        if (ignore) {
                            return false
                        }
                        // A DOWN then UP with no MOVE counts as a tap and opens the item. Any MOVE
                        // sets ignore, and the rest of that gesture is skipped until the next
                        // DOWN.
                        when (motionEvent?.action) {
                            MotionEvent.ACTION_MOVE -> {
                                ignore = true
                            }
                            MotionEvent.ACTION_UP -> {
                                ignore = false
                                if (adapterPosition == RecyclerView.NO_POSITION) return false
                                mClickListener.onClickItem(itemView, items[adapterPosition], adapterPosition)
                            }
                        }
                    }
                }
            }

            return false
        }

        override fun onExpansionUpdate(expansionFraction: Float, state: Int) {

        }
    }


    //region <-- init: item drag helper -->
    override fun onItemDismiss(position: Int) {
    }


    /**
     * Called for each step of a drag. It swaps the two entries in items so the data matches the
     * visible order and onDragEnd later receives the reordered list. Returning true accepts the
     * move.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        Collections.swap(items, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
        return true
    }


    /**
     * Host callbacks. onClickLoad receives the placeholder item, and onDragEnd receives the whole
     * mutable list after reordering.
     */
    interface OnItemClickListener {
        fun onClickItem(view: View, item: TaskItem, position: Int)
        fun onClickMore(view: View, item: TaskItem, position: Int)
        fun onClickLoad(view: View, item: TaskItem, position: Int)
        fun onDragEnd(item: TaskItem, items: MutableList<TaskItem>, position: Int)

    }
}
