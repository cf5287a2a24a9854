package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskBoard
import com.solroren.lm.wmsmobile.data.model.TaskCalendarPerDate
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.github.sundeepk.compactcalendarview.CompactCalendarView
import com.woxthebox.draglistview.BoardView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TaskBoardActivity : AppCompatActivity(), TaskContract.View, OnStartDragListener {

    private lateinit var coverImage: ImageView
    private lateinit var coverImageFill: RelativeLayout
    private lateinit var coverImageBtn: RelativeLayout
    var mBoardView: BoardView? = null
    private var boards: ArrayList<TaskBoard> = ArrayList()
    private var calendarListItems: ArrayList<TaskCalendarPerDate> = ArrayList()
    private var canScroll = false
    private var fetchScroll = true
    private var sendProjectCover: String = ""
    private var theMonthYearCalendar: String = ""


    /**
     * Sets the cover even when the string is empty. An empty string shows the add-cover button and
     * hides the filled cover. The memory cache is skipped, but the transformed result is kept in
     * the disk cache, so a reload comes back from disk already rounded. Any exception is swallowed
     * and leaves the visibility unchanged.
     */
    private fun setImageCover(string: String) {
        sendProjectCover = string

        try {
            if (string.isNotEmpty()) {
                val glideBuilder = Glide.with(this)
                    .load(sendProjectCover)
                    .apply(
                        RequestOptions()
                            .dontAnimate()
                            .skipMemoryCache(true)
                            .transforms(
                                FitCenter(),
                                RoundedCorners(20)
                            )
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .priority(Priority.HIGH)
                    )

                glideBuilder.into(coverImage)

                /*SetUI*/
                coverImageBtn.visibility = View.GONE
                coverImageFill.visibility = View.VISIBLE
            } else {
                coverImageBtn.visibility = View.VISIBLE
                coverImageFill.visibility = View.GONE
            }
        } catch (e: Exception) {
        }
    }


    /**
     * Removes the item at oldRow and inserts it at newRow in the list after removal, so newRow
     * indexes the shortened list. For example, [A,B,C] with oldRow 0 and newRow 2 gives [B,C,A].
     * The lists are rebuilt as new ArrayLists and not edited in place. Nothing happens, and
     * moveActivity is not called, when both column and row are unchanged.
     */
    private fun setItemChangePosition(oldColumn: Int, oldRow: Int, newColumn: Int, newRow: Int) {

        if (oldColumn != newColumn) {
            val listaLeftItem = boards[oldColumn].boardItem
            val listaRightItem = boards[newColumn].boardItem
            var getItem = boards[oldColumn].boardItem[oldRow]

            val leftItem: ArrayList<TaskItem> = ArrayList()
            boards[oldColumn].boardItem = leftItem
            listaLeftItem.forEachIndexed { index, outputText ->
                if (index != oldRow) {
                    leftItem.add(outputText)
                }
            }
            boards[oldColumn].boardItem = leftItem

            val rightItem: ArrayList<TaskItem> = ArrayList()
            boards[newColumn].boardItem = rightItem
            listaRightItem.forEach {
                rightItem.add(it)
            }
            // Throws IndexOutOfBoundsException if newRow is greater than the target column's size.
            rightItem.add(newRow, getItem)
            boards[newColumn].boardItem = rightItem

            moveActivity(
                toRow = newRow,
                toColumn = newColumn
            )

        } else if (oldRow != newRow) {
            // This branch indexes by the board view's focused column, not oldColumn. mBoardView
            // must be non-null here.
            val lista = boards[mBoardView!!.focusedColumn].boardItem
            var getItem = boards[mBoardView!!.focusedColumn].boardItem[oldRow]
            val removeModel: ArrayList<TaskItem> = ArrayList()
            boards[mBoardView!!.focusedColumn].boardItem = removeModel

            lista.forEachIndexed { index, outputText ->
                if (index != oldRow) {
                    removeModel.add(outputText)
                }
            }
            // newRow may equal the size after removal, which appends at the end.
            removeModel.add(newRow, getItem)
            boards[mBoardView!!.focusedColumn].boardItem = removeModel

            moveActivity(
                toRow = newRow,
                toColumn = newColumn
            )
        }
    }

    private fun setItemTaskMore(itemView: View, activity: TaskItem) {
        itemView.findViewById<RelativeLayout>(R.id.taskMore).visibility = View.GONE

        //Startdate
        if (activity.taskDueDate.isNotEmpty() && activity.taskDueDate != "0001-01-01T00:00:00Z" && activity.taskDueDate != "0001-01-01" &&
            activity.taskStartDate.isNotEmpty() && activity.taskStartDate != "0001-01-01T00:00:00Z" && activity.taskStartDate != "0001-01-01"
        ) {
            // The timestamp format is tried first, with 'Z' as a literal character, so the time is
            // read in the device's default zone. A plain date-only string makes that parse fail
            // and falls back to the second format.
            val startDate = try {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(activity.taskStartDate)
            } catch (e: Exception) {
                SimpleDateFormat("yyyy-MM-dd").parse(activity.taskStartDate)
            }
            val getStartDate: String = SimpleDateFormat(
                "dd MMM yyyy",
                Locale(AppInfo.getLanguage(this).toString())
            ).format(startDate)

            val endDate = try {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(activity.taskDueDate)
            } catch (e: Exception) {
                SimpleDateFormat("yyyy-MM-dd").parse(activity.taskDueDate)
            }
            val getFinishDate: String = SimpleDateFormat(
                "dd MMM yyyy",
                Locale(AppInfo.getLanguage(this).toString())
            ).format(endDate)

            // When start and due dates format to the same day, only one line is shown. Otherwise
            // start and due are stacked on two lines.
            val mergeDate = if (getStartDate != getFinishDate) "$getStartDate" + "\n" + "$getFinishDate" else "$getFinishDate"
            itemView.findViewById<TextView>(R.id.taskDueDate).text = mergeDate
            itemView.findViewById<TextView>(R.id.taskDueDate).visibility = View.VISIBLE
        } else {
            itemView.findViewById<TextView>(R.id.taskDueDate).text = ""
            itemView.findViewById<TextView>(R.id.taskDueDate).visibility = View.GONE
        }

        itemView.findViewById<TextView>(R.id.tvTaskCode).text = activity.taskCode
        itemView.findViewById<TextView>(R.id.taskTitle).text = activity.taskName

        // The avatar placeholder shows the assignee's first letter uppercased, or "N" when there
        // is no name.
        if (activity.assignedName != "") itemView.findViewById<TextView>(R.id.noImageText).text = activity.assignedName.take(1).uppercase(Locale.getDefault())
        else itemView.findViewById<TextView>(R.id.noImageText).text = "N"


        //Status
        if (activity.taskStatus == "Y") {
            itemView.findViewById<ImageView>(R.id.taskStatus).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.textMark).text = this.getString(R.string.mark_incomplete)
        } else {
            itemView.findViewById<ImageView>(R.id.taskStatus).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.textMark).text = this.getString(R.string.mark_complete)
        }

        //Important
        when (activity.taskPriority) {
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

        /*SetImage*/
        if (activity.assignedId != 0) itemView.findViewById<RelativeLayout>(R.id.imageTaskWrapper).visibility = View.VISIBLE
        else itemView.findViewById<RelativeLayout>(R.id.imageTaskWrapper).visibility = View.GONE

        /*Total*/
        itemView.findViewById<TextView>(R.id.tvTotalFile).text = activity.totalFile.toString()

        if (activity.totalFile != 0) itemView.findViewById<LinearLayout>(R.id.tvTotalFileWrapper).visibility = View.VISIBLE
        else itemView.findViewById<LinearLayout>(R.id.tvTotalFileWrapper).visibility = View.GONE

        itemView.findViewById<TextView>(R.id.tvTotalComment).text = activity.totalComment.toString()

        if (activity.totalComment != 0) itemView.findViewById<LinearLayout>(R.id.tvTotalCommentWrapper).visibility = View.VISIBLE
        else itemView.findViewById<LinearLayout>(R.id.tvTotalCommentWrapper).visibility = View.GONE

        itemView.findViewById<TextView>(R.id.tvTotalSubtask).text = activity.totalSubtask.toString()

        if (activity.totalSubtask != 0 && activity.totalSubtask != null) itemView.findViewById<LinearLayout>(R.id.tvTotalSubtaskWrapper).visibility =
            View.VISIBLE
        else itemView.findViewById<LinearLayout>(R.id.tvTotalSubtaskWrapper).visibility = View.GONE

        itemView.findViewById<TextView>(R.id.tvTotalTag).text = activity.totalTag.toString()

        if (activity.totalTag != 0 && activity.totalTag != null) itemView.findViewById<LinearLayout>(R.id.tvTotalTagWrapper).visibility = View.VISIBLE
        else itemView.findViewById<LinearLayout>(R.id.tvTotalTagWrapper).visibility = View.GONE

        itemView.findViewById<TextView>(R.id.tvTotalCollab).text = activity.totalCollaborator.toString()

        if (activity.totalCollaborator != 0 && activity.totalCollaborator != null) itemView.findViewById<LinearLayout>(R.id.tvTotalCollabWrapper).visibility =
            View.VISIBLE
        else itemView.findViewById<LinearLayout>(R.id.tvTotalCollabWrapper).visibility = View.GONE


        /*Assign*/
        try {
            // A null assignedImage throws here. The catch then hides the image view.
            if (activity.assignedImage!!.isNotEmpty()) {
                Glide.with(itemView.context)
                    .load(activity.assignedImage)
                    .apply(
                        RequestOptions()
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
                        ): Boolean {
                            itemView.findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.VISIBLE
                            // Returning false lets Glide still apply its own failure handling to
                            // the target after the fallback is shown.
                            return false
                        }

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
                itemView.findViewById<LinearLayout>(R.id.noImageAssign).visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            itemView.findViewById<ImageView>(R.id.imageAssign).visibility = View.GONE
        }

    }

    /*Calendar interactive*/
    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    private fun setMonthYear() {
        val date: Date = findViewById<CompactCalendarView>(R.id.compactcalendar_view).firstDayOfCurrentMonth
        // Date.month is zero-based and Date.year counts from 1900, so this yields "M yyyy", for
        // example "3 2024" for March. A day of 01 is then prefixed and the string is reparsed with
        // "dd M yyyy". The result is formatted as the full month name and year in the app
        // language.
        val serverFormatDate = "${(date.month + 1)} " + "${date.year + 1900}"
        val dialogsmallDateParser = SimpleDateFormat("dd M yyyy", Locale(AppInfo.getLanguage(this)))
        val mDateSmallDate: Long = dialogsmallDateParser.parse("01 $serverFormatDate").time
        val monthYear = SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(this))).format(Date(mDateSmallDate))
        findViewById<TextView>(R.id.month_year_calendar).text = monthYear

        theMonthYearCalendar = monthYear
    }

    private fun setRecyclerView(column: Int) {
        this.mBoardView?.getRecyclerView(column)?.clipToPadding = false
        // The 300 px bottom padding, with clipToPadding off, lets the last card scroll up past the
        // column's bottom edge.
        this.mBoardView?.getRecyclerView(column)?.setPadding(0, 0, 0, 300)
        this.mBoardView?.getRecyclerView(column)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val getTotalItem = boards[column].boardItem.size
                val backendTotalItem = boards[column].boardTotal
                // More items are fetched only while fewer are loaded than the server total reports
                // and no fetch is pending. fetchScroll is one flag shared by every column.
                canScroll = getTotalItem < backendTotalItem && fetchScroll

                // Reached the bottom of the column and more items remain on the server
                if (!recyclerView.canScrollVertically(1) && canScroll) {
                    findViewById<RelativeLayout>(R.id.load_new_task).visibility = View.VISIBLE

                    // Both flags are cleared before fetching, so repeated scroll callbacks at the
                    // bottom issue a single request. Further pages in any column wait until
                    // fetchScroll is set back to true.
                    canScroll = false
                    fetchScroll = false

                    getActivities(column)
                }
            }
        })
    }

    /**
     * Returns the index of the first entry whose date equals the given string. Returns null when
     * nothing matches or the list is empty.
     */
    private fun setScrollCalendar(date: String): Int? {
        if (calendarListItems.isNotEmpty()) {
            return calendarListItems.find { it.date == date }?.let { calendarListItems.indexOf(it) }
        }
        return null
    }

}
