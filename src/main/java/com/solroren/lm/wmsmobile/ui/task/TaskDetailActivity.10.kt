package com.solroren.lm.wmsmobile.ui.task

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.data.model_payload.CollaboratorPayload
import com.solroren.lm.wmsmobile.data.model_payload.EditActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.MoveActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.StartActivityPayload
import com.solroren.lm.wmsmobile.data.model_response.task.DataActivity
import com.solroren.lm.wmsmobile.data.model_response.task.Tag
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.gson.Gson
import com.savvi.rangedatepicker.CalendarPickerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.floor

// This file holds one section of TaskDetailActivity: its state, the date and time
// picker handlers, subtask and tag handling, and the payloads sent for task changes.
// Members used here that are declared in the other sections:
//   private fun openDeleteDialog(tag: String)
//   private fun setRecyclerSubtasks()
//   private fun showMonthYearDialog(startYear: Int, endYear: Int, viewDateRange: View, currMonth: Int, currYear: Int)
//   fun setChipBackgroundColor(checkedColor: Int, unCheckedColor: Int): ColorStateList
class TaskDetailActivity : AppCompatActivity(), TaskContract.View, OnStartDragListener {
    private var dialogAvi: AlertDialog? = null
    private lateinit var bottomDateDialog: BottomSheetDialog
    val presenter = TaskPresenter(this)

    var taskNameVal: String? = null
    var taskDesc: String? = null

    var taskIdVal: Int? = null
    var taskPriorityVal: Int? = null
    var taskDueDateVal: String? = null
    var taskStartDateVal: String? = null
    private var displayEndDate: String? = null
    private var displayStartDate: String? = null

    var taskCodeVal: String? = null
    var projectNameVal : String? = null
    private var taskStatusVal: String? = null

    var assignedId: Int? = null
    var assigedName: String? = null
    var assigedImage: String? = null
    var projectCusId: Int? = null
    var projectId: Int? = null
    var actualProjectId: Int? = null
    var columnId: Int? = null
    var columnName: String? = null
    var position: Int? = null

    var sendFileId: Int? = null
    var sendCommentId: Int? = null
    var sendCommentType: String? = null
    var commentId: Int? = null

    private var tags: ArrayList<Tag> = ArrayList()
    private var tagFind: Tag? = null
    private var subtasks: ArrayList<DataActivity> = ArrayList()

    private var durationTask: String = "0:00:00"
    private var currentStatusTask: String = "ON"

    private fun showSubtaskDetail(item: TaskItem, position: Int) {
        val mIntent = Intent(this, TaskDetailActivity::class.java)
        mIntent.putExtra("taskId", item.taskId)
        mIntent.putExtra("taskName", item.taskName)
        mIntent.putExtra("taskPriority", item.taskPriority)
        mIntent.putExtra("taskDueDate", item.taskDueDate)
        mIntent.putExtra("taskStartDate", item.taskStartDate)
        mIntent.putExtra("taskDesc", item.taskDesc)
        mIntent.putExtra("taskStatus", item.taskStatus)
        mIntent.putExtra("assigedName", item.assignedName)
        mIntent.putExtra("assigedImage", item.assignedImage)
        mIntent.putExtra("assignedId", item.assignedId)
        mIntent.putExtra("position", position)
        mIntent.putExtra("projectCusId", item.projectCusId)
        mIntent.putExtra("projectId", item.projectId)
        mIntent.putExtra("columnId", item.columnId)
        mIntent.putExtra("columnName", item.columnName)

        // Members travel as a JSON string because the list is not put into the Intent directly.
        val projectMembers = Gson().toJson(item.members)
        mIntent.putExtra("projectMember", projectMembers)
        // Marks the new screen as a subtask view of this task, with parentName naming the parent.
        mIntent.putExtra("isSubtask", true)
        mIntent.putExtra("parentName", taskNameVal)

        // Request code 10 identifies results coming back from the subtask screen.
        startActivityForResult(mIntent, 10)
        // Passing 0 for both animations opens the screen with no transition.
        overridePendingTransition(0, 0)
    }

    private fun showStartedAt() {
        val simpleDateFormat = SimpleDateFormat("dd MMM yyyy HH:mm", Locale(AppInfo.getLanguage(this)))
        // The label must match "dd MMM yyyy HH:mm" in the app language, or SimpleDateFormat.parse
        // throws ParseException.
        val date = simpleDateFormat.parse(findViewById<TextView>(R.id.taskStartedAt).text.toString())

        val calendar = Calendar.getInstance()
        calendar.time = date

        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        // DatePickerDialog months are 0-based, so the month is shifted to 1-based for the
        // "yyyy-MM-dd" string built later.
        val datePickerDialog = DatePickerDialog(this, { view, dateYear, dateMonth, dateDay ->
            showStartedAtTime(dateYear, dateMonth + 1, dateDay)
        }, year, month, day)
        datePickerDialog.show()
    }

    private fun showStartedAtTime(year: Int, month: Int, day: Int) {
        val simpleDateFormat = SimpleDateFormat("dd MMM yyyy HH:mm", Locale(AppInfo.getLanguage(this)))
        val date = simpleDateFormat.parse(findViewById<TextView>(R.id.taskStartedAt).text.toString())
        val calendar = Calendar.getInstance()
        calendar.time = date
        val hours = calendar.get(Calendar.HOUR_OF_DAY)
        val minutes = calendar.get(Calendar.MINUTE)
        val timePickerDialog = TimePickerDialog(this, { view, hour, minute ->
            val formattedDate = DateUtils.parse(
                "$year-$month-$day $hour:$minute",
                "yyyy-MM-dd HH:mm",
                "dd MMM yyyy HH:mm"
            )
            if (formattedDate != null) {
                findViewById<TextView>(R.id.taskStartedAt).text = formattedDate
                val simpleDateFormat = SimpleDateFormat("dd MMM yyyy HH:mm", Locale(AppInfo.getLanguage(this)))
                val date: Date = simpleDateFormat.parse(formattedDate) ?: return@TimePickerDialog
                val simpleDateFormat2 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale(AppInfo.getLanguage(this)))
                // The picked time is read in the device's default zone and sent as a GMT string,
                // so the sent value can differ from the displayed one by the zone offset.
                simpleDateFormat2.timeZone = TimeZone.getTimeZone("gmt")
                val dateSendFormat = simpleDateFormat2.format(date)
                // durationTask and currentStatusTask still hold their declared defaults unless
                // another section changes them.
                startTracking(dateSendFormat,durationTask,currentStatusTask)
            }
        }, hours, minutes, true)

        timePickerDialog.show()
    }

    private fun onRangeConfirmed(
        viewDateRange: View,
        manager: TaskDetailActivity,
        viewDate: View
    ) {
        // At least one date must be selected. The first and last entries become start and end, and
        // a one-day selection makes them equal.
        var allSelectedDates = viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).selectedDates
        // This formatter uses the device default locale, not the app language used elsewhere in
        // this file.
        val fmt = SimpleDateFormat("dd MMMM yyyy HH:mm")
        displayStartDate = fmt.format(allSelectedDates[0])

        val timeInput = viewDateRange.findViewById<EditText>(R.id.et_start_date_time).text.toString().trim()
        if (timeInput.isNotEmpty()) {
            val fullFmt = SimpleDateFormat("yyyy-MM-dd")
            // timeInput is the "HH:mm" text written by showTimePicker. ":00" supplies the seconds,
            // and an empty field falls back to midnight.
            taskStartDateVal = "${fullFmt.format(allSelectedDates[0])} $timeInput:00"
        } else {
            val fullFmt = SimpleDateFormat("yyyy-MM-dd")
            taskStartDateVal = "${fullFmt.format(allSelectedDates[0])} 00:00:00"
        }
        // The same pattern goes in and out, so the stored value keeps the "yyyy-MM-dd HH:mm:ss"
        // shape.
        taskStartDateVal = AppInfo.getGMTTime(
            taskStartDateVal!!,
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss"
        )

        displayEndDate = fmt.format(allSelectedDates[allSelectedDates.size - 1])

        val timeEndInput = viewDateRange.findViewById<EditText>(R.id.et_end_date_time).text.toString().trim()
        if (timeEndInput.isNotEmpty()) {
            val fullFmt = SimpleDateFormat("yyyy-MM-dd")
            taskDueDateVal = "${fullFmt.format(allSelectedDates[allSelectedDates.size - 1])} $timeEndInput:00"
        } else {
            val fullFmt = SimpleDateFormat("yyyy-MM-dd")
            taskDueDateVal = "${fullFmt.format(allSelectedDates[allSelectedDates.size - 1])} 00:00:00"
        }
        taskDueDateVal = AppInfo.getGMTTime(
            taskDueDateVal!!,
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss"
        )

        // A single-day range shows one date instead of "X - X".
        val txtDate = if (displayStartDate != displayEndDate) {
            "$displayStartDate - $displayEndDate"
        } else {
            displayEndDate
        }
        findViewById<TextView>(R.id.taskDueDate).text = txtDate
        // Both dates must be set before this call, because submitEditActivity applies !! to every
        // task field.
        manager.submitEditActivity()

        bottomDateDialog.dismiss()
    }

    private fun onRangeMonthClick(
        viewDateRange: View,
        startYear: Int,
        manager: TaskDetailActivity,
        endYear: Int,
        viewDate: View
    ) {
        var currMonthPos = (viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition();
        // currMonth is 0-based, like Calendar.MONTH.
        var currMonth = currMonthPos % 12
        // The code treats each calendar row as one month, with row 0 as the first month of
        // startYear. Integer division already truncates, so floor changes nothing. For example,
        // row 14 gives currMonth 2 and currYear startYear + 1.
        var currYear = floor((currMonthPos / 12).toDouble()).toInt() + startYear
        manager.showMonthYearDialog(startYear, endYear, viewDateRange, currMonth, currYear)
    }

    private fun showTimePicker(editText: EditText) {
        // Start from the entered time, or from the current time when the field is empty
        val d = kotlin.run {
            val stDue = editText.text.toString()
            if (stDue != "")
                SimpleDateFormat("HH:mm", Locale(AppInfo.getLanguage(this))).parse(editText.text.toString())
            else
                Date()
        }
        val cal = Calendar.getInstance()
        cal.time = d
        val hours = cal.get(Calendar.HOUR_OF_DAY)
        val minutes = cal.get(Calendar.MINUTE)

        val timePickerDialog = TimePickerDialog(this, { _, hour, minute ->
            val hourText = if (hour <= 9) "0$hour" else hour
            val minuteText = if (minute <= 9) "0$minute" else minute
            editText.setText("$hourText:$minuteText")
        }, hours, minutes, true)

        timePickerDialog.show()
    }

    private fun startTracking(timestart: String, duration: String, type: String) {
        val startData = StartActivityPayload(
            taskIdVal!!,
            PrefsHelperB.cusId!!.toInt(),
            timestart,
            timestart,
            duration,
            type,
            PrefsHelperB.token!!
        )
        presenter.startActivity(startData)
    }

    private fun submitEditActivity() {
        val submitEditData = EditActivityPayload(
            PrefsHelperB.token!!,
            PrefsHelperB.cusId!!.toInt(),
            columnId!!,
            taskIdVal!!,
            taskNameVal!!,
            taskPriorityVal!!,
            assignedId!!,
            assigedName!!,
            assigedImage!!,
            taskDesc!!,
            taskDueDateVal!!,
            projectId!!,
            taskStatusVal!!,
            taskStartDateVal!!,
            null
        )
        presenter.editActivity(submitEditData, true)
    }

    private fun submitMoveActivity() {
        val submitMoveData = MoveActivityPayload(
            PrefsHelperB.token!!,
            PrefsHelperB.cusId!!.toInt(),
            columnId!!,
            taskIdVal!!,
            emptyList(),
            projectId!!
        )
        presenter.moveActivity(submitMoveData)
    }

    private fun tagChip(tagName: String, colorItem: String) {
        val view = LayoutInflater.from(this).inflate(R.layout.row_chip_item_action, null,false)
        val chipItem = view as Chip
        chipItem.isCheckable = false
        chipItem.text = tagName
        chipItem.setTextColor(Color.parseColor(colorItem))
        // "#55" adds an alpha byte, so "#FF0000" becomes "#55FF0000" as a translucent background.
        // colorItem must be #RRGGBB, or parseColor throws IllegalArgumentException.
        val colorBackground = "#55${colorItem.replace("#", "")
        }"
        chipItem.chipBackgroundColor = setChipBackgroundColor(Color.parseColor(colorBackground), Color.parseColor(colorBackground))
        chipItem.setOnClickListener {
            // Matches by displayed text, so the first tag with that name wins. tagFind is null
            // when none matches.
            tagFind = tags.firstOrNull { it.tag == chipItem.text }
            openDeleteDialog("delete_tag")
        }
        findViewById<ChipGroup>(R.id.listTagsRv).addView(chipItem)
    }

    private fun updateCollaborator(item: TaskMember) {
        // Returns without a request when the token or task id is missing.
        val token = PrefsHelperB.token ?: return
        val taskId = taskIdVal ?: return

        val submitCollaboratorData = CollaboratorPayload(
            item.memberId,
            taskId,
            token,
            projectId
        )
        presenter.updateCollaborator(submitCollaboratorData)
    }

    private fun updateSubtaskList(itemId : Int) {
        if (subtasks.isNotEmpty()) {
            for (item in subtasks) {
                if (item.id == itemId)
                    // Any value other than "Y" becomes "Y".
                    item.complete = if (item.complete == "Y") "N" else "Y"
            }
            // The list is redrawn only when it has items.
            setRecyclerSubtasks()
        }
    }

    override fun dismissProgress() {
        dialogAvi?.dismiss()
    }
}
