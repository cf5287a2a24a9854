package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskPriority
import com.solroren.lm.wmsmobile.data.model_response.task.DataProject
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.savvi.rangedatepicker.CalendarPickerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class TaskDetailActivity : AppCompatActivity(),
    TaskContract.View, OnStartDragListener {

    val presenter = TaskPresenter(this)
    private lateinit var bottomPriorityDialog: BottomSheetDialog
    private lateinit var bottomProjectDialog: BottomSheetDialog
    private lateinit var bottomDateDialog: BottomSheetDialog
    private var priorityAdapter = TaskPriorityAdapter()
    private var projectAdapter = TaskProjectListAdapter()
    private var dialogOK: AlertDialog? = null

    var taskIdVal: Int? = null
    var projectNameVal: String? = null
    /**
     * These hold either a plain "yyyy-MM-dd" day or a "yyyy-MM-dd'T'HH:mm:ss'Z'" timestamp. Null,
     * "" and "0001-01-01" mean no date.
     */
    private var taskDueDateVal: String? = null
    private var taskStartDateVal: String? = null

    private var priorities: ArrayList<TaskPriority> = arrayListOf()
    private var projectList: ArrayList<DataProject> = arrayListOf()

    @SuppressLint("RestrictedApi", "InflateParams")
    private fun showOK(msg: String, tag: String) {
        val builder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val inflater = layoutInflater
        val dialogWarning: View = inflater.inflate(R.layout.dialog_ok, null)
        // The padding here is set through a restricted builder overload, which is what the
        // RestrictedApi suppression covers.
        builder.setView(
            dialogWarning, 25, 20, 25, 20
        )

        dialogOK = builder.create()
        // A transparent window lets the inflated layout draw its own background and corners.
        dialogOK?.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        // The dialog is not shown once the activity is finishing, because showing a window for a
        // closing activity fails. The views inside are still wired up.
        if (!isFinishing) {
            dialogOK?.show()
        }

        val tvMessage = dialogWarning.findViewById<View>(R.id.tvMessage) as TextView
        tvMessage.text = msg
        val btnYes = dialogWarning.findViewById<View>(R.id.btn_yes) as Button
        btnYes.setOnClickListener { _: View? ->
            dialogOK?.dismiss()
            // Only the "delete_activity" tag closes the screen after OK. Any other tag just
            // dismisses the dialog.
            if (tag == "delete_activity") {
                finish()
            }
        }
    }

    private fun showPriorityBottom() {
        // The list is cleared and rebuilt each time the sheet opens, so entries never pile up. Ids
        // run 3 for Low, 2 for Medium and 1 for High.
        priorities.clear()
        priorities.add(
            TaskPriority(
                3,
                "Low",
                "#5CB85C",
                false
            )
        )
        priorities.add(
            TaskPriority(
                2,
                "Medium",
                "#FF8040",
                false
            )
        )
        priorities.add(
            TaskPriority(
                1,
                "High",
                "#F44336",
                false
            )
        )
        val view = layoutInflater.inflate(R.layout.dialog_list_search, null)
        bottomPriorityDialog = BottomSheetDialog(view.context)
        bottomPriorityDialog.setContentView(view)
        bottomPriorityDialog.show()
        bottomPriorityDialog.setCancelable(false)
        bottomPriorityDialog.setCanceledOnTouchOutside(true)

        // The search box is hidden for this fixed three-item list.
        view.findViewById<EditText>(R.id.search_text).visibility = View.GONE

        val listAdapter = priorityAdapter
        view.findViewById<RecyclerView>(R.id.rv_list).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.rv_list).adapter = listAdapter
        // The current label is passed so the adapter can mark the selected entry. This must come
        // before getPositionSelected, which the later scroll relies on.
        priorityAdapter.setList(priorities, findViewById<TextView>(R.id.taskPriority).text.toString())
        priorityAdapter.setOnItemClickListener(object :
            TaskPriorityAdapter.OnItemClickListener {
            override fun onClickItem(
                v: View,
                item_os: TaskPriority,
                position: Int
            ) {
                // The priority is stored first, then submitted, then the screen label refreshed,
                // and only after that is the sheet closed.
                setTaskPriorityVal(item_os.priorityId)
                submitEditActivity()
                setPriorityTask()
                bottomPriorityDialog.dismiss()
            }
        })

        val listView = view.findViewById<RecyclerView>(R.id.rv_list)
        listView.scrollToPosition(priorityAdapter.getPositionSelected())

        view.findViewById<EditText>(R.id.search_text).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                priorityAdapter.getFilter(p0.toString())
            }

        })
    }
    private fun showProjectBottom() {

        val view = layoutInflater.inflate(R.layout.dialog_list_search, null)
        bottomProjectDialog = BottomSheetDialog(view.context)
        bottomProjectDialog.setContentView(view)
        bottomProjectDialog.show()
        bottomProjectDialog.setCancelable(false)
        bottomProjectDialog.setCanceledOnTouchOutside(true)
        // Search is hidden here too, so the filter watcher below only reacts to text set in code.
        view.findViewById<EditText>(R.id.search_text).visibility = View.GONE

        val listAdapter = projectAdapter
        view.findViewById<RecyclerView>(R.id.rv_list).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.rv_list).adapter = listAdapter
        // The current project label marks the selected row. It must be set before the scroll to
        // getPositionSelected.
        projectAdapter.setList(projectList, findViewById<TextView>(R.id.taskProject).text.toString())
        projectAdapter.setOnItemClickListener(object :
            TaskProjectListAdapter.OnItemClickListener {
            override fun onClickItem(
                v: View,
                item_os: DataProject,
                position: Int
            ) {
                // This must run before initProjectNameVal, because it sends the old project name
                // and the new project id. Every !! throws if the token, customer id, task id or
                // current project name is still null.
                presenter.moveTaskProject(
                    PrefsHelperB.getToken()!!,
                    PrefsHelperB.cusId!!.toInt(),
                    taskIdVal!!,
                    projectNameVal!!,
                    item_os.id
                )
                setProjectId(item_os.id)
                initProjectNameVal(item_os.title)

                bottomProjectDialog.dismiss()
            }
        })

        val listView = view.findViewById<RecyclerView>(R.id.rv_list)
        listView.scrollToPosition(projectAdapter.getPositionSelected())

        view.findViewById<EditText>(R.id.search_text).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                projectAdapter.getFilter(p0.toString())
            }

        })
    }

    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    private fun showRangeDateBottom() {
        val view = layoutInflater.inflate(R.layout.dialog_calendar_range, null)
        view.findViewById<ConstraintLayout>(R.id.time_calendar_wrapper).visibility =
            View.VISIBLE

        // Tapping a time field opens a time picker for that field. The text it holds is read back
        // as HH:mm when the range is saved.
        view.findViewById<EditText>(R.id.et_start_date_time).setOnClickListener {
            val btnTimePicker = view.findViewById<EditText>(R.id.et_start_date_time) as EditText
            showTimePicker(btnTimePicker)
        }

        view.findViewById<EditText>(R.id.et_end_date_time).setOnClickListener {
            val toDoTimePicker = view.findViewById<EditText>(R.id.et_end_date_time) as EditText
            showTimePicker(toDoTimePicker)
        }

        bottomDateDialog = BottomSheetDialog(view.context)
        bottomDateDialog.setContentView(view)
        bottomDateDialog.show()

        val rangeYear = 15
        // Date().year counts years from 1900, so adding 1900 gives a calendar year. The picker
        // runs from January 1, fifteen years before the current year, up to January 1 of the year
        // after the current year plus fifteen. Calendar months start at 0, so 0 here means
        // January.
        val intYear = (Date().year - rangeYear) + 1900
        val top_year = Date().year
        val bottom_year = (Date().year + rangeYear) + 1900

        val nextYear = Calendar.getInstance()
        nextYear.set(intYear, 0, 1)
        val lastYear = Calendar.getInstance()
        lastYear.set(bottom_year + 1, 0, 1)
        val tName = Typeface.createFromAsset(
            assets,
            "fonts/OpenSans-Regular.ttf"
        )
        // The same asset font is applied to days, dates and titles. It is loaded again each time
        // the sheet opens.
        view.findViewById<CalendarPickerView>(R.id.calendar_view).setTypeface(tName)
        view.findViewById<CalendarPickerView>(R.id.calendar_view).setDateTypeface(tName)
        view.findViewById<CalendarPickerView>(R.id.calendar_view).setTitleTypeface(tName)

        if (taskStartDateVal != null) {
            // "0001-01-01" and the empty string both count as no date set, so the calendar falls
            // back to selecting today.
            if (taskStartDateVal != "0001-01-01" && taskStartDateVal != "") {
                var d: List<Date>
                try {
                    view.findViewById<EditText>(R.id.et_start_date_time)
                        .setText(DateUtils.parse(taskStartDateVal,
                            "yyyy-MM-dd'T'HH:mm:ss'Z'", "HH:mm"))
                    view.findViewById<EditText>(R.id.et_end_date_time)
                        .setText(DateUtils.parse(taskDueDateVal,
                            "yyyy-MM-dd'T'HH:mm:ss'Z'", "HH:mm"))

                    // The calendar gets only the day part of each value. The hours and minutes go
                    // to the two time fields instead.
                    d = listOf(
                        SimpleDateFormat("yyyy-MM-dd").parse(taskStartDateVal),
                        SimpleDateFormat("yyyy-MM-dd").parse(taskDueDateVal)
                    )
                } catch (ex: Exception) {
                    // Dates that are not plain days are read as full timestamps
                    view.findViewById<EditText>(R.id.et_start_date_time)
                        .setText(DateUtils.parse(taskStartDateVal,
                            "yyyy-MM-dd'T'HH:mm:ss'Z'", "HH:mm"))
                    view.findViewById<EditText>(R.id.et_end_date_time)
                        .setText(DateUtils.parse(taskDueDateVal,
                            "yyyy-MM-dd'T'HH:mm:ss'Z'", "HH:mm"))

                    d = listOf(
                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(taskStartDateVal),
                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(taskDueDateVal)
                    )
                }

                // If init or the range selection throws, for example when d holds a date the
                // picker refuses, the picker still opens with today selected.
                try {
                    view.findViewById<CalendarPickerView>(R.id.calendar_view).init(
                        nextYear.time,
                        lastYear.time, SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(
                            this))))
                        .inMode(CalendarPickerView.SelectionMode.RANGE)
                        .withSelectedDates(d)
                } catch (ex: Exception) {
                    view.findViewById<CalendarPickerView>(R.id.calendar_view).init(
                        nextYear.time,
                        lastYear.time, SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(
                            this))))
                        .inMode(CalendarPickerView.SelectionMode.RANGE)
                        .withSelectedDate(Date())
                }
            } else {
                view.findViewById<CalendarPickerView>(R.id.calendar_view).init(
                    nextYear.time,
                    lastYear.time, SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(
                        this))))
                    .inMode(CalendarPickerView.SelectionMode.RANGE)
                    .withSelectedDate(Date())
            }
        } else {
            view.findViewById<CalendarPickerView>(R.id.calendar_view).init(
                nextYear.time,
                lastYear.time, SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(
                    this))))
                .inMode(CalendarPickerView.SelectionMode.RANGE)
                .withSelectedDate(Date())
        }

        // Start and end are rebuilt from the selected days plus the HH:mm text in each time field.
        view.findViewById<Button>(R.id.picker_choose).setOnClickListener {
            val btnTimePicker = view.findViewById<EditText>(R.id.et_start_date_time) as EditText
            val toDoTimePicker = view.findViewById<EditText>(R.id.et_end_date_time) as EditText
            val btnTimePickerText = btnTimePicker.text.toString()
            val toDoTimePickerText = toDoTimePicker.text.toString()

            val date = view.findViewById<CalendarPickerView>(R.id.calendar_view).selectedDates


            // If no day is selected, nothing is stored or submitted, but the sheet still closes.
            if (date != null && date.isNotEmpty()) {
                val startDate = Calendar.getInstance()
                startDate.time = date[0]
                val endDate = Calendar.getInstance()
                // With one day selected, the first and last entries are the same, so start and end
                // fall on that day.
                endDate.time = date[date.size - 1]
                startDate.set(
                    Calendar.HOUR_OF_DAY,
                    DateUtils.mTimestamp(btnTimePickerText, null)?.hours ?: 0
                )
                startDate.set(
                    Calendar.MINUTE,
                    DateUtils.mTimestamp(btnTimePickerText, null)?.minutes ?: 0
                )

                endDate.set(
                    Calendar.HOUR_OF_DAY,
                    DateUtils.mTimestamp(toDoTimePickerText, null)?.hours ?: 0
                )
                endDate.set(
                    Calendar.MINUTE,
                    DateUtils.mTimestamp(toDoTimePickerText, null)?.minutes ?: 0
                )

                val d = startDate.time
                // SimpleDateFormat formats in the device's default time zone. The "Z" is added as
                // plain text, not worked out from the zone.
                taskStartDateVal = SimpleDateFormat(FORMAT_DATE_T).format(d) + "Z"

                val f = endDate.time
                taskDueDateVal = SimpleDateFormat(FORMAT_DATE_T).format(f) + "Z"

                // Both values are already updated at this point, so the submit sees the new range.
                setTaskDateVal(taskStartDateVal, taskDueDateVal)
                submitEditActivity()
                setProjectDate()
            }
            bottomDateDialog.dismiss()
        }

        // This shortcut ignores both time fields. Start and end both take the current time of day,
        // and the selected day's own time is used only when that cannot be read back. It reads
        // date[0], so it needs at least one selected day.
        view.findViewById<LinearLayout>(R.id.picker_date).setOnClickListener {
            bottomDateDialog.dismiss()
            val nextYear = Calendar.getInstance()
            nextYear.set(intYear, 0, 1)
            val lastYear = Calendar.getInstance()
            lastYear.set(bottom_year + 1, 0, 1)

            val date = view.findViewById<CalendarPickerView>(R.id.calendar_view).selectedDates
            val startDate = Calendar.getInstance()

            var starthour = 0
            var startMinute = 0
            var endhour = 0
            var endMinute = 0

            // Both strings hold the same current time, so start and due get identical hours and
            // minutes.
            val btnTimePickerText = SimpleDateFormat(FORMAT_TIME).format(Date())
            val toDoTimePickerText = SimpleDateFormat(FORMAT_TIME).format(Date())


            startDate.time = date[0]
            // Fallback hour and minute come from the first selected day.
            if (starthour == 0) {
                starthour = startDate.get(Calendar.HOUR_OF_DAY)
            }

            if (startMinute == 0) {
                startMinute = startDate.get(Calendar.MINUTE)
            }

            startDate.set(
                Calendar.HOUR_OF_DAY,
                DateUtils.mTimestamp(btnTimePickerText, null)?.hours ?: starthour
            )
            startDate.set(
                Calendar.MINUTE,
                DateUtils.mTimestamp(btnTimePickerText, null)?.minutes ?: startMinute
            )

            val d = startDate.time
            taskStartDateVal = SimpleDateFormat(FORMAT_DATE_T).format(d) + "Z"

            val endDate = Calendar.getInstance()
            endDate.time = date[date.lastIndex]
            if (endhour == 0) {
                endhour = endDate.get(Calendar.HOUR_OF_DAY)
            }
            if (endMinute == 0) {
                endMinute = endDate.get(Calendar.MINUTE)
            }
            endDate.set(
                Calendar.HOUR_OF_DAY,
                DateUtils.mTimestamp(toDoTimePickerText, null)?.hours ?: endhour
            )
            endDate.set(
                Calendar.MINUTE,
                DateUtils.mTimestamp(toDoTimePickerText, null)?.minutes ?: endMinute
            )

            val f = endDate.time
            taskDueDateVal = SimpleDateFormat(FORMAT_DATE_T).format(f) + "Z"

            setTaskDateVal(taskStartDateVal, taskDueDateVal)
            submitEditActivity()
            setProjectDate()
        }
    }
}
