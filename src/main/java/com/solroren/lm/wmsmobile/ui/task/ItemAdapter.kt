/*
 * Binds a list of TaskItem records to drag-reorderable cards by extending DragItemAdapter from the
 * draglistview library. The adapter gives its list to the base class in init, gives each row a
 * stable id from taskId, inflates the layout passed as mLayoutId and leaves all row filling to
 * ViewHolder.bindItems. bindItems formats the start, due and creation dates and toggles the
 * priority, status, count and avatar views; the avatar image is loaded with Glide. Taps on the
 * "more" view and on the card body are passed to mClickListener, which must be set through
 * setOnItemClickListener before the first tap.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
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
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.woxthebox.draglistview.DragItemAdapter
import kotlinx.android.synthetic.main.content_task_item.view.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * mGrabHandleId and mDragOnLongPress are only passed on to each ViewHolder's base constructor;
 * mActivity is only used to look up the app language for date formatting.
 */
class ItemAdapter(private val listTasks: ArrayList<TaskItem>, private val mLayoutId: Int, private val mGrabHandleId: Int,
                  private val mDragOnLongPress: Boolean, private val mActivity: Activity ) : DragItemAdapter<TaskItem, ItemAdapter.ViewHolder>() {
    init {
        // Hands the list to the base adapter; every later lookup reads the base class's mItemList
        // instead of listTasks.
        itemList = listTasks
    }

    /**
     * Two tasks with the same taskId would get the same row id, so taskId has to be unique within
     * the list.
     */
    override fun getUniqueItemId(position: Int): Long {
        return mItemList[position].taskId.toLong()
    }

    interface OnItemClickListener{
        fun onTapMore(view: View, item: TaskItem, position: Int)
        fun onTapItem(view: View, item: TaskItem, position: Int)
    }

    /**
     * Because this is lateinit, a tap before setOnItemClickListener has been called throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: OnItemClickListener

    fun setOnItemClickListener(aClickListener: OnItemClickListener){
        mClickListener = aClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(mLayoutId, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Runs the base adapter's own binding step before this row's fields are filled.
        super.onBindViewHolder(holder, position)
        val item: TaskItem = mItemList[position]
        holder.bindItems(item)
    }

    /**
     * Inner so that it can read the outer mGrabHandleId, mDragOnLongPress, mItemList,
     * mClickListener and mActivity.
     */
    inner class ViewHolder(itemView: View) : DragItemAdapter.ViewHolder(itemView, mGrabHandleId, mDragOnLongPress),
        View.OnClickListener {

        /**
         * Both click targets share one listener, and onClick tells them apart by view id.
         */
        init {
            itemView.taskMore.setOnClickListener(this)
            itemView.item_layout.setOnClickListener(this)
        }

        @SuppressLint("SimpleDateFormat", "SetTextI18n")
        fun bindItems(task: TaskItem) {
            // The date line is shown only when both the due and start values are non-empty and
            // match neither zero-date form; otherwise the else branch hides it.
            if(task.taskDueDate.isNotEmpty() && task.taskDueDate != "0001-01-01T00:00:00Z" && task.taskDueDate != "0001-01-01" && task.taskDueDate != "" && task.taskStartDate.isNotEmpty() && task.taskStartDate != "0001-01-01T00:00:00Z" && task.taskStartDate != "0001-01-01" && task.taskStartDate != ""){
                var startdate = ""
                var parsedStart: Date
                // The value is first converted with AppInfo.getLocalTime and parsed as a full
                // timestamp. On any exception the raw value is parsed as a plain yyyy-MM-dd date
                // instead, and if that fails too the exception leaves bindItems.
                try {
                    startdate = AppInfo.getLocalTime(task.taskStartDate, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")
                    parsedStart = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(startdate)
                } catch (e: java.lang.Exception) {
                    parsedStart = SimpleDateFormat("yyyy-MM-dd").parse(task.taskStartDate)
                }

                // Month names follow the locale of AppInfo.getLanguage, so the same Date can give
                // different text in different app languages.
                startdate = SimpleDateFormat("dd MMM yyyy HH:mm", Locale(AppInfo.getLanguage(mActivity))).format(parsedStart)


                var duedate = ""
                var parsedDue: Date
                try {
                    duedate = AppInfo.getLocalTime(task.taskDueDate, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")
                    parsedDue = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(duedate)
                } catch (e: java.lang.Exception) {
                    parsedDue = SimpleDateFormat("yyyy-MM-dd").parse(task.taskDueDate)
                }

                duedate = SimpleDateFormat("dd MMM yyyy HH:mm", Locale(AppInfo.getLanguage(mActivity))).format(parsedDue)

                // Midnight times are shown as date only; differing dates are shown as "start\ndue"
                if (startdate == duedate) {
                    // Dropping exactly five characters keeps the space before the time, so a
                    // midnight value of the form "DD Mon YYYY 00:00" becomes "DD Mon YYYY " with a
                    // trailing space.
                    if(duedate.takeLast(5) == "00:00") {
                        duedate = duedate.take(duedate.length - 5)
                    }
                } else {
                    if(startdate.takeLast(5) == "00:00") {
                        startdate = startdate.take(startdate.length - 5)
                    }
                    if(duedate.takeLast(5) == "00:00") {
                        duedate = duedate.take(duedate.length - 5)
                    }

                    // For example, "DD Mon YYYY 09:30" and "DD Mon YYYY 00:00" on different days
                    // give two lines, the first with its time and the second date-only with a
                    // trailing space.
                    duedate = startdate + "\n" + duedate

                }

                itemView.taskDueDate.text = duedate
                itemView.taskDueDate.visibility = View.VISIBLE

            } else {
                itemView.taskDueDate.text = ""
                itemView.taskDueDate.visibility = View.GONE
            }


            itemView.tvTaskCode.text = task.taskCode
            itemView.taskTitle.text = task.taskName

            // The avatar placeholder shows the assignee's first letter in upper case, or "N" when
            // the name is empty.
            if(task.assignedName != ""){
                itemView.noImageText.text =  task.assignedName.take(1).toUpperCase()
            } else {
                itemView.noImageText.text =  "N"
            }

            // Only the exact value "Y" shows both status views; any other value hides them.
            if(task.taskStatus == "Y"){
                itemView.taskStatus.visibility = View.VISIBLE
                itemView.taskStatusDim.visibility = View.VISIBLE
            } else {
                itemView.taskStatus.visibility = View.GONE
                itemView.taskStatusDim.visibility = View.GONE
            }

            // Only values 1 to 3 get a label and a background; any other value hides the badge and
            // leaves the old text in the recycled view.
            when (task.taskPriority) {
                1 -> {
                    itemView.taskPriority.text = "High"
                    itemView.taskPriority.visibility = View.VISIBLE
                    itemView.taskPriority.setBackgroundResource(R.drawable.bg_status_high)
                }
                2 -> {
                    itemView.taskPriority.text = "Medium"
                    itemView.taskPriority.visibility = View.VISIBLE
                    itemView.taskPriority.setBackgroundResource(R.drawable.bg_status_medium)
                }
                3 -> {
                    itemView.taskPriority.text = "Low"
                    itemView.taskPriority.visibility = View.VISIBLE
                    itemView.taskPriority.setBackgroundResource(R.drawable.bg_status_low)
                }
                else -> {
                    itemView.taskPriority.visibility = View.GONE
                }
            }

            // An assignedId of 0 hides the whole assignee avatar area.
            if (task.assignedId != 0) {
                itemView.imageTaskWrapper.visibility = View.VISIBLE
            } else {
                itemView.imageTaskWrapper.visibility = View.GONE
            }

            // The count text is always set, but the wrapper is visible only for a non-zero count.
            itemView.tvTotalFile.text = task.totalFile.toString()
            if (task.totalFile != 0) {
                itemView.tvTotalFileWrapper.visibility = View.VISIBLE
            } else {
                itemView.tvTotalFileWrapper.visibility = View.GONE
            }

            itemView.tvTotalComment.text = task.totalComment.toString()
            if (task.totalComment != 0) {
                itemView.tvTotalCommentWrapper.visibility = View.VISIBLE
            } else {
                itemView.tvTotalCommentWrapper.visibility = View.GONE
            }

            itemView.tvTotalSubtask.text = task.totalSubtask.toString()
            // When the count is null, the text becomes "null", but the wrapper is hidden, so that
            // text is not shown.
            if (task.totalSubtask == 0 || task.totalSubtask == null) {
                itemView.tvTotalSubtaskWrapper.visibility = View.GONE
            } else {
                itemView.tvTotalSubtaskWrapper.visibility = View.VISIBLE
            }

            itemView.tvTotalCollab.text = task.totalCollaborator.toString()
            if (task.totalCollaborator == 0 || task.totalCollaborator == null) {
                itemView.tvTotalCollabWrapper.visibility = View.GONE
            } else {
                itemView.tvTotalCollabWrapper.visibility = View.VISIBLE
            }

            itemView.tvTotalTag.text = task.totalTag.toString()
            if (task.totalTag == 0 || task.totalTag == null) {
                itemView.tvTotalTagWrapper.visibility = View.GONE
            } else {
                itemView.tvTotalTagWrapper.visibility = View.VISIBLE
            }

            try {
                // A null assignedImage makes !! throw, and the catch below turns this into the
                // placeholder state.
                if (task.assignedImage!!.isNotEmpty()) {
                    itemView.imageAssign.visibility = View.VISIBLE
                    // The circular avatar bypasses Glide's memory cache. The listener only toggles
                    // the letter placeholder; returning false lets Glide still set the image or
                    // error drawable itself.
                    Glide.with(itemView.context)
                        .load(task.assignedImage)
                        .apply(RequestOptions()
                            .circleCrop()
                            .dontAnimate()
                            .skipMemoryCache(true)
                            .priority(Priority.HIGH))
                        .listener(object: RequestListener<Drawable> {
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                itemView.noImageAssign.visibility = View.VISIBLE
                                return false
                            }

                            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                itemView.noImageAssign.visibility = View.GONE
                                return false
                            }
                        }).into(itemView.imageAssign)
                } else {
                    // Clearing cancels any load still pending from a previous binding of this
                    // recycled view, so an older avatar cannot appear in this row.
                    Glide.with(itemView.context).clear(itemView.imageAssign)
                    itemView.noImageAssign.visibility = View.VISIBLE
                }
            } catch (e: java.lang.Exception) {
                itemView.imageAssign.visibility = View.GONE
                itemView.noImageAssign.visibility = View.VISIBLE
            }

            // A task is marked new when its creation date, formatted as yyyy-MM-dd, equals today's
            // date from the device clock. Unlike the start and due dates, the raw value is parsed
            // without AppInfo.getLocalTime.
            if(task.taskCreatedAt.isNotEmpty() && task.taskCreatedAt != "0001-01-01T00:00:00Z" && task.taskCreatedAt != "0001-01-01" && task.taskCreatedAt != ""){
                var parsedCreatedAt: Date
                try {
                    parsedCreatedAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(task.taskCreatedAt)
                } catch (e: java.lang.Exception) {
                    parsedCreatedAt = SimpleDateFormat("yyyy-MM-dd").parse(task.taskCreatedAt)
                }

                val taskCreatedAt = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(mActivity))).format(parsedCreatedAt)
                val today = SimpleDateFormat("yyyy-MM-dd").format(Date())

                if(taskCreatedAt == today) {
                    itemView.tvTaskNew.visibility = View.VISIBLE
                }  else {
                    itemView.tvTaskNew.visibility = View.GONE
                }
            } else {
                itemView.tvTaskNew.visibility = View.GONE
            }
        }

        /**
         * Tap handling goes through onClick instead of this base-class hook.
         */
        override fun onItemClicked(view: View?) {}

        override fun onItemLongClicked(view: View?): Boolean {
            // The long click is consumed by returning true after showing a fixed toast.
            Toast.makeText(view!!.context, "Item long clicked", Toast.LENGTH_SHORT).show()
            return true
        }

        override fun onClick(v: View?) {
            when(v?.id) {
                R.id.taskMore -> {
                    // NO_POSITION occurs while the row is being removed or the adapter has not yet
                    // placed it. The item is read at the current adapterPosition, so after a drag
                    // the listener receives the task that now sits in that slot.
                    if(adapterPosition != RecyclerView.NO_POSITION) {
                        mClickListener.onTapMore(itemView, mItemList[adapterPosition], adapterPosition)
                    }
                }
                R.id.item_layout -> {
                    if(adapterPosition != RecyclerView.NO_POSITION) {
                        mClickListener.onTapItem(itemView, mItemList[adapterPosition], adapterPosition)
                    }
                }
            }
        }
    }
}
