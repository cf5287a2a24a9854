package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.data.model_payload.CompleteActivityPayload
import com.solroren.lm.wmsmobile.data.model_response.task.Collaborator
import com.solroren.lm.wmsmobile.data.model_response.task.CompleteMessageResponse
import com.solroren.lm.wmsmobile.data.model_response.task.Tag
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.InstantAutoComplete
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.github.sundeepk.compactcalendarview.CompactCalendarView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class TaskBoardActivity : AppCompatActivity(), TaskContract.View, OnStartDragListener {

    private var dateEnd: String? = null
    private var dateStart: String? = null
    private var displayEndDate: String? = null
    private var displayStartDate: String? = null
    private var filterAssignId: Int? = null
    private var filterAssignName: String? = null
    private var filterCompleteDateFrom: String? = null
    private var filterCompleteDateTo: String? = null
    private var filterCreatedDateFrom: String? = null
    private var filterCreatedDateTo: String? = null
    private var filterDateFrom: String? = null
    private var filterDateTo: String? = null
    private var filterPriorityId: Int? = null
    private var filterPriorityName: String? = null
    private var filterStatus: String? = null
    private var filterSummary: String? = null
    private var filterTitle: String? = null
    private var isCompletedToday = false
    private var isCreatedToday = false
    private var isDueSoon = false
    private var isFiltered = false
    private var isMyTask = false
    private var projectId: String? = null
    private var sendDuplicateItem: TaskItem? = null
    private var sendTaskMember = 0
    private var sendTaskPriority = 0
    private var theFilterAssignId: Int? = null
    private val presenter = TaskPresenter(this)
    private var members = ArrayList<TaskMember>()
    private var sendTaskMemberName = ""
    private var sendTaskMemberPhoto = ""
    private var sendTaskDesc = ""
    private var collaborators = ArrayList<Collaborator>()
    private var tags = ArrayList<Tag>()
    private var filterCollaborators = ArrayList<Int>()
    private var filterTags = ArrayList<Int>()
    private var orderBy = ""
    private var sortOrder = ""
    private var theYear = ""
    private var theMonth = ""

    private var linearLayoutCalendar: LinearLayoutManager = LinearLayoutManager(this)

    /**
     * Tags and collaborators are cleared along with the filter ids, and checkMyTask runs last so
     * it sees isMyTask = false.
     */
    private fun resetFilter() {
        filterTitle = null
        filterAssignId = null
        filterAssignName = null
        filterDateFrom = null
        filterDateTo = null
        filterCreatedDateFrom = null
        filterCreatedDateTo = null
        filterCompleteDateFrom = null
        filterCompleteDateTo = null
        filterPriorityId = null
        filterPriorityName = null
        filterStatus = null
        isDueSoon = false
        isFiltered = false
        isCreatedToday = false
        isCompletedToday = false
        isMyTask = false
        orderBy = ""
        sortOrder = ""
        filterCollaborators.clear()
        filterTags.clear()
        collaborators.clear()
        tags.clear()
        filterSummary = null
        checkMyTask()
    }

    /**
     * Both status chips go back to the unselected style before checkFilterRemove re-evaluates the
     * filter.
     */
    private fun resetStatusAble(view: View) {
        filterStatus = null
        view.findViewById<TextView>(R.id.etStsComplete)
            .setBackgroundResource(R.drawable.cornerfull_blue_secondary2)
        view.findViewById<TextView>(R.id.etStsComplete)
            .setTextColor(resources.getColor(R.color.mainSolroren))
        view.findViewById<TextView>(R.id.etStsIncomplete)
            .setBackgroundResource(R.drawable.cornerfull_blue_secondary2)
        view.findViewById<TextView>(R.id.etStsIncomplete)
            .setTextColor(resources.getColor(R.color.mainSolroren))
        checkFilterRemove(view)
    }

    /**
     * Both summary chips go back to the unselected style before checkFilterRemove re-evaluates the
     * filter.
     */
    private fun resetSummaryAble(view: View) {
        filterSummary = null
        view.findViewById<TextView>(R.id.etSummaryOverdue)
            .setBackgroundResource(R.drawable.cornerfull_blue_secondary2)
        view.findViewById<TextView>(R.id.etSummaryOverdue)
            .setTextColor(resources.getColor(R.color.mainSolroren))
        view.findViewById<TextView>(R.id.etSummaryUnscheduled)
            .setBackgroundResource(R.drawable.cornerfull_blue_secondary2)
        view.findViewById<TextView>(R.id.etSummaryUnscheduled)
            .setTextColor(resources.getColor(R.color.mainSolroren))
        checkFilterRemove(view)
    }

    // ---------------------------// Filter Action //----------------------------------------------

    private fun filterCreatedClick(
        mainAct: TaskBoardActivity,
        someView: View
    ) {
        mainAct.setFilterFromInformation("created")
    }

    /**
     * This and filterOtherAltClick apply the same completed-today filter; the view argument is not
     * read.
     */
    private fun filterOtherClick(
        activity: TaskBoardActivity,
        someView: View
    ) {
        activity.setFilterFromInformation("other")
    }

    private fun filterOtherAltClick(
        mainAct: TaskBoardActivity,
        someView: View
    ) {
        mainAct.setFilterFromInformation("other")
    }

    private fun filterSelfClick(
        mainAct: TaskBoardActivity,
        someView: View
    ) {
        mainAct.setFilterFromInformation("self")
    }

    @Suppress("UNUSED_PARAMETER")
    private fun filterOtherCompleteDateClick(
        mainAct: TaskBoardActivity,
        response: CompleteMessageResponse,
        someView: View
    ) {
        // The value passed here is a completion timestamp that setFilterFromInformation trims to
        // its day.
        mainAct.setFilterFromInformation(response.data.other_complete_date)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun filterSelfCompleteDateClick(
        mainAct: TaskBoardActivity,
        response: CompleteMessageResponse,
        someView: View?
    ) {
        mainAct.setFilterFromInformation(response.data.self_complete_date)
    }

    //--------------------------// End Filter Action//----------------------------------------------

    private fun rotateImage(
        source: Bitmap,
        angle: Float
    ): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        // Filtering is on, so angles that are not multiples of 90 are smoothed. The result has the
        // rotated bounds.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    @SuppressLint("SimpleDateFormat")
    private fun setCalendarListener() {
        findViewById<LinearLayout>(R.id.left_calendar).setOnClickListener {
            with(findViewById<CompactCalendarView>(R.id.compactcalendar_view)) {
                scrollLeft()
            }
        }

        findViewById<LinearLayout>(R.id.right_calendar).setOnClickListener {
            with(findViewById<CompactCalendarView>(R.id.compactcalendar_view)) {
                scrollRight()
            }
        }
        findViewById<CompactCalendarView>(R.id.compactcalendar_view).setListener(object : CompactCalendarView.CompactCalendarViewListener {
            override fun onDayClick(dateClicked: Date) {
                val calDate = getCalDate(dateClicked)
                // The list scrolls only when the day maps to a row; offset 0 puts that row at the
                // top.
                val number = setScrollCalendar(calDate)
                number?.let {
                    linearLayoutCalendar.scrollToPositionWithOffset(it, 0)
                }
            }

            // setMonthYear runs before theYear and theMonth are updated. If the date is null,
            // refreshBoard reuses the previous year and month.
            override fun onMonthScroll(firstDayOfNewMonth: Date?) {
                setMonthYear()
                firstDayOfNewMonth?.let {
                    val someCal = Calendar.getInstance()
                    someCal.time = firstDayOfNewMonth
                    // For example, a first day of 2024-03-01 gives "2024" and "03".
                    theYear = SimpleDateFormat("yyyy").format(someCal.time)
                    theMonth = SimpleDateFormat("MM").format(someCal.time)
                }
                refreshBoard()
            }
        })
    }

    private fun setCompleteActivity(taskItem: TaskItem) {
        // The force-unwraps throw if the token, customer id or projectId is null, and toInt()
        // throws on a non-numeric value.
        val completeActivityPayload =
            CompleteActivityPayload(
                PrefsHelperB.token!!, PrefsHelperB.cusId!!.toInt(), taskItem.columnId,
                taskItem.taskId, taskItem.taskStatus, projectId!!.toInt(), null, null,
                null, null, null
            )
        presenter.completeActivity(completeActivityPayload)
    }

    // Edit Duplicate Item
    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    private fun setDuplicateItem(v: View) {
        // This only runs when an item was picked for duplication; otherwise the dialog keeps its
        // add-task defaults.
        if (sendDuplicateItem != null) {
            v.findViewById<TextView>(R.id.taskDialogTitle).text =
                getString(R.string.duplicate_task)

            v.findViewById<InstantAutoComplete>(R.id.taskEditText).setText(
                sendDuplicateItem!!.taskName
            )

            // Puts the cursor after the copied title.
            v.findViewById<InstantAutoComplete>(R.id.taskEditText)
                .setSelection(sendDuplicateItem!!.taskName.length)

            sendTaskDesc = sendDuplicateItem!!.taskDesc
            sendTaskMemberName = sendDuplicateItem!!.assignedName
            sendTaskMemberPhoto = sendDuplicateItem!!.assignedImage
            sendTaskPriority = sendDuplicateItem!!.taskPriority

            // Priority codes are 1 = High, 2 = Medium, 3 = Low; any other value, including 0,
            // counts as none.
            v.findViewById<TextView>(R.id.tvPriority).text =
                when (sendDuplicateItem!!.taskPriority) {
                    1 -> "High"
                    2 -> "Medium"
                    3 -> "Low"
                    else -> "None"
                }
            v.findViewById<ImageView>(R.id.tvPriorityIcon).setBackgroundResource(
                when (sendDuplicateItem!!.taskPriority) {
                    1 -> R.drawable.bg_status_high
                    2 -> R.drawable.bg_status_medium
                    3 -> R.drawable.bg_status_low
                    else -> R.drawable.bg_status_atd_grey
                }
            )

            v.findViewById<TextView>(R.id.tvAssign).text =
                if (sendDuplicateItem!!.assignedName != "") sendDuplicateItem!!.assignedName else getString(R.string.assign)

            sendTaskMember = sendDuplicateItem!!.assignedId

            try {
                // "0001-01-01T00:00:00Z" is handled the same as an empty string: the task has no
                // due date and the placeholder label is shown.
                if (sendDuplicateItem!!.taskDueDate != "0001-01-01T00:00:00Z" && sendDuplicateItem!!.taskDueDate != "") {
                    // The "yyyy-MM-dd" pattern reads only the leading date of a longer timestamp.
                    // A start or due date that fails to parse goes to the catch block, which shows
                    // the placeholder label.
                    val startDate =
                        SimpleDateFormat("yyyy-MM-dd").parse(sendDuplicateItem!!.taskStartDate)
                    val endDate =
                        SimpleDateFormat("yyyy-MM-dd").parse(sendDuplicateItem!!.taskDueDate)
                    displayStartDate = SimpleDateFormat("dd MMM yyyy").format(startDate!!)
                    dateStart = SimpleDateFormat("yyyy-MM-dd").format(startDate)
                    displayEndDate = SimpleDateFormat("dd MMM yyyy").format(endDate!!)
                    dateEnd = SimpleDateFormat("yyyy-MM-dd").format(endDate)

                    // A one-day range shows a single date; otherwise start and end are shown on
                    // two lines, e.g. "01 Mar 2024\n05 Mar 2024".
                    v.findViewById<TextView>(R.id.tvDueDate).text =
                        if (displayStartDate != displayEndDate) "$displayStartDate\n$displayEndDate" else displayEndDate
                } else {
                    v.findViewById<TextView>(R.id.tvDueDate).text = getString(R.string.due_date)
                }
            } catch (_: Exception) {
                v.findViewById<TextView>(R.id.tvDueDate).text = getString(R.string.due_date)
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun setFilterFromInformation(information: String) {
        // Every quick filter starts from a full reset, so only one of them is ever active and
        // nothing from an earlier filter or sort is carried over.
        resetFilter()

        when (information) {
            "other" -> { // Completed today
                // Completed today means from and to are both today's date, e.g. "2024-03-05", with
                // status "Y".
                filterCompleteDateFrom = SimpleDateFormat("yyyy-MM-dd").format(Date())
                filterCompleteDateTo = filterCompleteDateFrom
                filterStatus = "Y"

                checkIsFiltered()

                checkFilterSign()
                getProjectDetail("cleared")
            }

            "created" -> { // Created today
                filterCreatedDateFrom = SimpleDateFormat("yyyy-MM-dd").format(Date())
                filterCreatedDateTo = filterCreatedDateFrom

                checkIsFiltered()

                checkFilterSign()
                getProjectDetail("cleared")
            }

            "self" -> { // Completed today and assigned to the current account
                // The ids are compared as strings. If no member matches the current account, the
                // assignee filter stays null but the completed-today filter below still applies.
                members.find { it.memberId.toString() == PrefsHelperB.accountId.toString() }?.let {
                    filterAssignId = it.memberId
                    filterAssignName = it.memberName
                    // The "my task" chip is lit only when this assignee equals theFilterAssignId;
                    // otherwise it is shown as off.
                    if (filterAssignId == theFilterAssignId) {
                        isMyTask = true
                        findViewById<RelativeLayout>(R.id.filterMyTask).setBackgroundResource(R.drawable.bg_status_atd_red)
                    } else {
                        isMyTask = false
                        findViewById<RelativeLayout>(R.id.filterMyTask).setBackgroundResource(R.drawable.cornerfull_grey3)
                    }
                }
                filterCompleteDateFrom = SimpleDateFormat("yyyy-MM-dd").format(Date())
                filterCompleteDateTo = filterCompleteDateFrom
                filterStatus = "Y"

                checkIsFiltered()

                checkFilterSign()
                getProjectDetail("cleared")
            }
            else -> { // A completion date; its first 10 characters are the day
                // An empty string sets no date or status, yet the board is still reloaded with the
                // cleared filter.
                if (information != "") {
                    // The first 10 characters are the day part of a timestamp, e.g.
                    // "2024-03-05T10:20:00Z" becomes "2024-03-05"; from and to are the same day.
                    filterCompleteDateFrom = information.take(10)
                    filterCompleteDateTo = information.take(10)
                    filterStatus = "Y"
                }

                checkIsFiltered()

                checkFilterSign()
                getProjectDetail("cleared")
            }
        }
    }

    internal fun setImageAddTask(v: View) {
        try {
            // When a name is set, its first letter is the fallback avatar.
            if (sendTaskMemberName.isNotEmpty()) {
                v.findViewById<TextView>(R.id.noAddImageAssignText).text =
                    sendTaskMemberName.take(1).uppercase(Locale.getDefault())
            }
            if (sendTaskMemberPhoto.isNotEmpty()) {
                // skipMemoryCache bypasses only the in-memory cache, so a photo changed at the
                // same URL is not served from memory.
                Glide.with(this).load(sendTaskMemberPhoto)
                    .apply(
                        RequestOptions()
                            .circleCrop()
                            .dontAnimate()
                            .skipMemoryCache(true)
                            .priority(Priority.HIGH)
                    )
                    .listener(AddImageListener(v))
                    .into(v.findViewById<ImageView>(R.id.addImageAssign))
            } else {
                v.findViewById<LinearLayout>(R.id.noAddImageAssign).visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            // Any failure while binding the avatar hides the image view.
            v.findViewById<ImageView>(R.id.addImageAssign).visibility = View.GONE
        }
    }

    //Add Item Image
    inner class AddImageListener(private val view: View) : RequestListener<Drawable> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>?,
            isFirstResource: Boolean
        ): Boolean {
            // Returning false lets Glide carry on with its own failure handling.
            return false
        }

        override fun onResourceReady(
            resource: Drawable?,
            model: Any?,
            target: Target<Drawable>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {
            // When the photo loads, the letter fallback is hidden. Returning false lets Glide
            // still put the drawable into the view.
            view.findViewById<LinearLayout>(R.id.noAddImageAssign).visibility = View.GONE
            return false
        }
    }
}
