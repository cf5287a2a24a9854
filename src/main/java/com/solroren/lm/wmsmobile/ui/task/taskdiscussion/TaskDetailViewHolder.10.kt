package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.ui.task.TaskContract
import com.solroren.lm.wmsmobile.ui.task.TaskDetailActivity
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.savvi.rangedatepicker.CalendarPickerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Dialogs and navigation here need mActivity. While it is null, each of these actions does
 * nothing.
 */
class TaskDetailViewHolder(iv: View) : RecyclerView.ViewHolder(iv), TaskContract.View, OnStartDragListener {

    private var displayStartDate : String? = null
    private var displayEndDate : String? = null
    private var mActivity: Activity? = null
    private var durationTask: String = ""
    private var currentStatusTask: String = ""
    private lateinit var bottomDateDialog: BottomSheetDialog

    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    private fun showRangeDateBottom() {
        itemView?.let { itemView ->
            mActivity?.let {activity ->
                val inflater = activity.layoutInflater
                // Inflated without a parent because the bottom sheet supplies the container in
                // setContentView.
                val viewDateRange = inflater.inflate(R.layout.dialog_calendar_range, null)
                // Shows the start and end time fields alongside the calendar.
                viewDateRange.findViewById<ConstraintLayout>(R.id.time_calendar_wrapper).visibility = View.VISIBLE
                viewDateRange.findViewById<EditText>(R.id.et_start_date_time).setOnClickListener {
                    showTimePicker(viewDateRange.findViewById(R.id.et_start_date_time))
                }

                viewDateRange.findViewById<EditText>(R.id.et_end_date_time).setOnClickListener {
                    showTimePicker(viewDateRange.findViewById(R.id.et_end_date_time))
                }

                // A new sheet is made on each call, and the choose button dismisses the most
                // recent one.
                bottomDateDialog = BottomSheetDialog(viewDateRange.context)
                bottomDateDialog.setContentView(viewDateRange)
                bottomDateDialog.show()

                val today = Date()
                // Date.year counts from 1900, so this is the calendar year; the picker spans 15
                // years either side of today.
                val startYear = 1900 + today.year - 15
                val endYear = 1900 + today.year + 15

                val minDate = Calendar.getInstance().apply {
                    set(startYear, 0, 1)
                }
                // Calendar months are 0-based, so this is 1 January of the year after endYear,
                // letting the range reach through the end of endYear.
                val maxDate = Calendar.getInstance().apply {
                    set(1 + endYear, 0, 1)
                }

                val fontName = Typeface.createFromAsset(activity.assets, "fonts/OpenSans-Regular.ttf")
                viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).setTypeface(fontName)
                viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).setDateTypeface(fontName)
                viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).setTitleTypeface(fontName)

                // An empty value, null or 0001-01-01 means the task has no start date yet, so both
                // time fields and the selection default to now.
                if (taskStartDateVal == null || taskStartDateVal == "0001-01-01" || taskStartDateVal == "") {
                    viewDateRange.findViewById<EditText>(R.id.et_start_date_time).setText(SimpleDateFormat("HH:mm").format(Date()))
                    viewDateRange.findViewById<EditText>(R.id.et_end_date_time).setText(SimpleDateFormat("HH:mm").format(Date()))
                    viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view)
                        .init(minDate.time, maxDate.time, SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(activity))))
                        .inMode(CalendarPickerView.SelectionMode.RANGE)
                        .withSelectedDate(Date())
                } else {
                    val dates: List<Date> = try {
                        val times = DateUtils.parse(taskStartDateVal, "yyyy-MM-dd'T'HH:mm:ss'Z'", "HH:mm")
                        val timesEnd = DateUtils.parse(taskDueDateVal, "yyyy-MM-dd'T'HH:mm:ss'Z'", "HH:mm")
                        // A time of 00:00 counts as no time set, and the field shows the current
                        // time instead.
                        if (times != "00:00") {
                            viewDateRange.findViewById<EditText>(R.id.et_start_date_time).setText(times)
                        } else {
                            viewDateRange.findViewById<EditText>(R.id.et_start_date_time).setText(SimpleDateFormat("HH:mm").format(Date()))
                        }
                        if (timesEnd != "00:00") {
                            viewDateRange.findViewById<EditText>(R.id.et_end_date_time).setText(timesEnd)
                        } else {
                            viewDateRange.findViewById<EditText>(R.id.et_end_date_time).setText(SimpleDateFormat("HH:mm").format(Date()))
                        }
                        val startDate = SimpleDateFormat("yyyy-MM-dd").parse(taskStartDateVal)
                        val endDate = SimpleDateFormat("yyyy-MM-dd").parse(taskDueDateVal)
                        listOf(startDate, endDate)
                    } catch (e: Exception) {
                        // fall back to the full timestamp format
                        val times = DateUtils.parse(taskStartDateVal, "yyyy-MM-dd'T'HH:mm:ss'Z'", "HH:mm")
                        val timesEnd = DateUtils.parse(taskDueDateVal, "yyyy-MM-dd'T'HH:mm:ss'Z'", "HH:mm")
                        if (times != "00:00") {
                            viewDateRange.findViewById<EditText>(R.id.et_start_date_time).setText(times)
                        } else {
                            viewDateRange.findViewById<EditText>(R.id.et_start_date_time).setText(SimpleDateFormat("HH:mm").format(Date()))
                        }
                        if (timesEnd != "00:00") {
                            viewDateRange.findViewById<EditText>(R.id.et_end_date_time).setText(timesEnd)
                        } else {
                            viewDateRange.findViewById<EditText>(R.id.et_end_date_time).setText(SimpleDateFormat("HH:mm").format(Date()))
                        }
                        val startDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(taskStartDateVal)
                        val endDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(taskDueDateVal)
                        listOf(startDate, endDate)
                    }
                    // If the stored dates cannot be selected, the calendar is set up again with
                    // only today selected, so the dialog still opens.
                    try {
                        viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view)
                            .init(minDate.time, maxDate.time, SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(activity))))
                            .inMode(CalendarPickerView.SelectionMode.RANGE)
                            .withSelectedDates(dates)
                    } catch (e: Exception) {
                        viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view)
                            .init(minDate.time, maxDate.time, SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(activity))))
                            .inMode(CalendarPickerView.SelectionMode.RANGE)
                            .withSelectedDate(Date())
                    }
                }

                viewDateRange.findViewById<Button>(R.id.picker_choose).setOnClickListener {
                    // In range mode the first and last entries are the range ends. When only one
                    // day is picked, both are the same date.
                    val selectedDate: List<Date> = viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).selectedDates
                    val df = SimpleDateFormat("dd MMMM yyyy HH:mm")
                    displayStartDate = df.format(selectedDate[0])
                    var dp = viewDateRange.findViewById<EditText>(R.id.et_start_date_time).text.toString().trim()
                    // Builds a "yyyy-MM-dd HH:mm:00" string from the picked day and the typed
                    // time. For example, "09:30" gives "... 09:30:00", and an empty field gives
                    // midnight.
                    taskStartDateVal = if (dp.isNotEmpty()) {
                        "${SimpleDateFormat("yyyy-MM-dd").format(selectedDate[0])} $dp:00"
                    } else {
                        "${SimpleDateFormat("yyyy-MM-dd").format(selectedDate[0])} 00:00:00"
                    }

                    // Input and output patterns are both yyyy-MM-dd HH:mm:ss, so the stored value
                    // keeps that shape.
                    taskStartDateVal = AppInfo.getGMTTime(taskStartDateVal!!, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss")
                    displayEndDate = df.format(selectedDate[selectedDate.size - 1])
                    dp = viewDateRange.findViewById<EditText>(R.id.et_end_date_time).text.toString().trim()
                    taskDueDateVal = if (dp.isNotEmpty()) {
                        "${SimpleDateFormat("yyyy-MM-dd").format(selectedDate[selectedDate.size - 1])} $dp:00"
                    } else {
                        "${SimpleDateFormat("yyyy-MM-dd").format(selectedDate[selectedDate.size - 1])} 00:00:00"
                    }
                    taskDueDateVal = AppInfo.getGMTTime(taskDueDateVal!!, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss")
                    // The exact start and end strings, including the time, are compared. An
                    // identical pair shows a single date instead of a range.
                    itemView.findViewById<TextView>(R.id.taskDueDate).text = if (displayStartDate != displayEndDate) {
                        "$displayStartDate - $displayEndDate"
                    } else {
                        displayEndDate
                    }
                    // Submits before dismissing, while the new start and due values are set.
                    submitEditActivity()
                    bottomDateDialog.dismiss()
                }

                viewDateRange.findViewById<LinearLayout>(R.id.picker_date).setOnClickListener {
                    val calManager = viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).layoutManager as LinearLayoutManager
                    val position: Int = calManager.findFirstVisibleItemPosition()
                    // the calendar lists one row per month, starting in January of startYear
                    val currMonth = position % 12
                    val currYear = startYear + Math.floor((position / 12).toDouble()).toInt()

                    showMonthYearDialog(
                        startYear,
                        endYear,
                        viewDateRange,
                        currMonth,
                        currYear
                    )
                }
            }
        }
    }

    private fun showStartedAt() {
        itemView?.let { view ->
            mActivity?.let {activity ->
                val startedSdf = SimpleDateFormat("dd MMM yyyy HH:mm", Locale(AppInfo.getLanguage(activity)))
                // The label must read "dd MMM yyyy HH:mm" in the app language, otherwise parse
                // throws.
                val startedAt = startedSdf.parse(view.findViewById<TextView>(R.id.taskStartedAt).text.toString())

                val cal: Calendar = Calendar.getInstance()
                cal.setTime(startedAt)

                val currentYear = cal.get(Calendar.YEAR)
                val currentMonth = cal.get(Calendar.MONTH)
                val currentDay = cal.get(Calendar.DAY_OF_MONTH)

                // DatePickerDialog months are 0-based. The +1 makes them 1-based for the
                // yyyy-MM-dd string below.
                DatePickerDialog(activity, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                    showStartedAtTime(year, month + 1, dayOfMonth)
                }, currentYear, currentMonth, currentDay).show()
            }
        }
    }

    private fun showStartedAtTime(year: Int, month: Int, day: Int) {
        itemView?.let { view ->
            mActivity?.let { activity ->
                val startedSdf = SimpleDateFormat("dd MMM yyyy HH:mm", Locale(AppInfo.getLanguage(activity)))
                val startedAt = startedSdf.parse(view.findViewById<TextView>(R.id.taskStartedAt).text.toString())

                val cal: Calendar = Calendar.getInstance()
                cal.setTime(startedAt)

                val currentHour = cal.get(Calendar.HOUR_OF_DAY)
                val currentMinute = cal.get(Calendar.MINUTE)

                TimePickerDialog(activity, TimePickerDialog.OnTimeSetListener { _, hour, minute ->
                    val s = "$year-$month-$day $hour:$minute"
                    val d = DateUtils.parse(s, "yyyy-MM-dd HH:mm", "dd MMM yyyy HH:mm")
                    // When reformatting yields null, the label stays as it was and tracking does
                    // not start.
                    if (d != null) {
                        view.findViewById<TextView>(R.id.taskStartedAt).text = d
                        val sdFormat = SimpleDateFormat("dd MMM yyyy HH:mm", Locale(AppInfo.getLanguage(activity)))
                        // Parsed in the device's default zone, then formatted in GMT. On a UTC+7
                        // device, 09:00 is sent as 02:00:00.
                        sdFormat.parse(d)?.let { mDetailResultDate ->
                            val formatDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale(AppInfo.getLanguage(activity)))
                            formatDate.timeZone = TimeZone.getTimeZone("gmt")
                            val gmtTime = formatDate.format(mDetailResultDate)
                            startTracking(gmtTime, durationTask, currentStatusTask)
                        }
                    }
                }, currentHour, currentMinute, true).show()
            }
        }
    }

    private fun showSubtaskDetail(obj: TaskItem, position: Int) {
        mActivity?.let {activity ->
            val iTaskDetail = Intent(activity, TaskDetailActivity::class.java)

            iTaskDetail.putExtra("taskId", obj.getTaskId())
            iTaskDetail.putExtra("taskName", obj.getTaskName())
            iTaskDetail.putExtra("taskPriority", obj.getTaskPriority())
            iTaskDetail.putExtra("taskDueDate", obj.getTaskDueDate())
            iTaskDetail.putExtra("taskStartDate", obj.getTaskStartDate())
            iTaskDetail.putExtra("taskDesc", obj.getTaskDesc())
            iTaskDetail.putExtra("taskStatus", obj.getTaskStatus())
            // Extra keys are matched as plain strings by the receiving activity, so they must stay
            // spelled exactly as they are.
            iTaskDetail.putExtra("assigedName", obj.getAssignedName())
            iTaskDetail.putExtra("assigedImage", obj.getAssignedImage())
            iTaskDetail.putExtra("assignedId", obj.getAssignedId())
            iTaskDetail.putExtra("position", position)
            iTaskDetail.putExtra("projectCusId", obj.getProjectCusId())
            iTaskDetail.putExtra("projectId", obj.getProjectId())
            iTaskDetail.putExtra("columnId", obj.getColumnId())
            iTaskDetail.putExtra("columnName", obj.getColumnName())
            // The member list travels as a JSON string, so the receiver rebuilds it with Gson.
            iTaskDetail.putExtra("projectMember", Gson().toJson(obj.getMembers()))
            iTaskDetail.putExtra("isSubtask", true)
            iTaskDetail.putExtra("parentName", taskNameVal)

            // Request code 10 identifies this result in the activity's onActivityResult.
            activity.startActivityForResult(iTaskDetail, 10)
            // Passing 0, 0 turns off the transition animation.
            activity.overridePendingTransition(0, 0)
        }
    }
}
