package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.CalendarView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskComment
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.savvi.rangedatepicker.CalendarPickerView
import com.shawnlin.numberpicker.NumberPicker
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import jp.wasabeef.richeditor.RichEditor
import kotlinx.android.synthetic.main.dialog_description.view.*
import kotlinx.android.synthetic.main.dialog_list_search.view.*

class TaskDetailActivity : AppCompatActivity(), TaskContract.View, OnStartDragListener {
    private var taskDesc: String?    = null
    private var assigedName: String? = null
    private var taskDueDateVal : String? = null
    private lateinit var bottomDateDialog      : BottomSheetDialog
    private lateinit var bottomMemberDialog    : BottomSheetDialog
    private var dialogDesc                     : AlertDialog?  = null
    private var memberAdapter: TaskMemberAdapter              = TaskMemberAdapter()
    private var members: MutableList<TaskMember>              = mutableListOf()
    private var histories: MutableList<TaskComment>           = mutableListOf()
    private var historyAdapter: TaskCommentAdapter            = TaskCommentAdapter()

    @SuppressLint("SimpleDateFormat")
    private fun showDateBottom() {
        val view = layoutInflater.inflate(R.layout.dialog_date_leave, null)
        bottomDateDialog = BottomSheetDialog(view.context)
        bottomDateDialog.setContentView(view)
        bottomDateDialog.show()
        val sdf = SimpleDateFormat("dd MMMM yyyy", Locale(AppInfo.getLanguage(this)))
        val sdf2 = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(this)))
        // A stored due date of "0001-01-01" or an empty string counts as no due date, so the
        // calendar opens on today instead.
        val dateSelect = if (taskDueDateVal != "0001-01-01" && taskDueDateVal != "") {
            taskDueDateVal
        } else {
            val sdfBase = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(this)))
            sdfBase.format(Date()).toString()
        }
        // The value is expected as yyyy-MM-dd. Calendar months are zero-based, so a month field of
        // 03 becomes 2.
        val date = dateSelect!!.split("-")
        val year    = Integer.parseInt(date[0])
        val month   = Integer.parseInt(date[1]) - 1
        val day     = Integer.parseInt(date[2])
        val cal     = Calendar.getInstance()
        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, month)
        cal.set(Calendar.DAY_OF_MONTH, day)

        val calendar = cal.timeInMillis
        // The two flags animate the change and center the calendar on the chosen day.
        view.findViewById<CalendarView>(R.id.calendarLeave).setDate(calendar, true, true)

        view.findViewById<CalendarView>(R.id.calendarLeave).setOnDateChangeListener { calendarView, y, m, d ->
            val month2 = m + 1
            var textMonth = month2.toString()

            if(month2 < 10) {
                textMonth = "0${month2}"
            }

            val startDate = "$y-${textMonth}-$d"
            taskDueDateVal = startDate
            val myDate    = sdf2.parse(taskDueDateVal!!)
            var textStart = sdf.format(myDate!!)

            findViewById<TextView>(R.id.taskDueDate).text = textStart

            // The change is submitted before the sheet closes; nothing else saves the picked date.
            submitEditActivity()
            bottomDateDialog.dismiss()
        }
    }

    private fun showDescriptionDialog() {
        // This starts from the current description, so saving without typing keeps it rather than
        // clearing it.
        var sendDesc = taskDesc ?: ""
        var firstLoad = true
        val builder = AlertDialog.Builder(this, android.R.style.Theme_Light)
        val view = layoutInflater.inflate(R.layout.dialog_description , null)

        view.description_text.setHtml(taskDesc)
        view.description_text.setOnTextChangeListener { text ->
            sendDesc = text.toString()
        }

        // AlertDialog sets these flags when it finds no text field in its view. The editor is a
        // web view, so they are cleared after layout to let the keyboard reach it.
        view.post {
            dialogDesc?.getWindow()?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        }

        view.mEditorBold.setOnClickListener {
            view.description_text.setBold()
        }

        view.mEditorItalic.setOnClickListener {
            view.description_text.setItalic()
        }

        view.mEditorUnderline.setOnClickListener {
            view.description_text.setUnderline()
        }

        view.mEditorStrike.setOnClickListener {
            view.description_text.setStrikeThrough()
        }

        view.mEditorBullet.setOnClickListener {
            view.description_text.setBullets()
        }

        view.mEditorNumber.setOnClickListener {
            view.description_text.setNumbers()
        }

        view.save_desc_btn.setOnClickListener {
            // An empty result is stored as an empty string, not as null.
            val desc = if (sendDesc != "") sendDesc.trim() else ""
            taskDesc  = desc
            submitEditActivity()
            setDescriptionTask()
            dialogDesc?.dismiss()
            keyboardHandle()
        }

        view.iv_back.setOnClickListener {
            dialogDesc?.dismiss()
        }

        // The keyboard is opened only once, when the editor content first finishes loading. Later
        // loads do not reopen it.
        view.description_text.setOnInitialLoadListener { p0 ->
            if (p0 && firstLoad) {
                firstLoad = false

                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
            }
        }

        view.description_text.focusEditor()

        builder.setView(view)
        dialogDesc = builder.create()
        // A window feature must be requested before show().
        dialogDesc?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // With this mode the editor shrinks above the keyboard. The keyboard starts hidden because
        // the load listener opens it.
        dialogDesc?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        dialogDesc?.show()
        setStatusBar(dialogDesc)

    }

    private fun showMemberBottom() {
        val view = layoutInflater.inflate(R.layout.dialog_list_search, null)
        bottomMemberDialog = BottomSheetDialog(view.context)
        bottomMemberDialog.setContentView(view)
        bottomMemberDialog.show()
        // setCanceledOnTouchOutside(true) also makes the dialog cancelable again, so keep this
        // order if the line above is meant to hold.
        bottomMemberDialog.setCancelable(false);
        bottomMemberDialog.setCanceledOnTouchOutside(true)

        view.rv_list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        view.rv_list.adapter  = memberAdapter
        // Expanded rows are collapsed each time the sheet opens.
        members.forEachIndexed {
            _, taskMember ->  taskMember.isMore = false
        }
        // This sorts the shared list in place before the adapter receives it. positionSelected
        // therefore refers to the sorted order.
        if (members.size > 1) {
            members.sortBy { it.memberName}
        }

        memberAdapter.setList(members, assigedName)
        memberAdapter.setOnItemClickListener(object: TaskMemberAdapter.OnItemClickListener {
            override fun onClickItem(v: View, obj: TaskMember, pos: Int) {
                assigedName = obj.memberName
                findViewById<TextView>(R.id.assignName).text = assigedName
                setImageAssigned(obj.memberPhoto)
                assignedId = obj.memberId
                submitEditActivity()
                bottomMemberDialog.dismiss()
            }

            override fun onClickMore(v: View, obj: TaskMember, pos: Int) {

            }
        })

        // Run this after setList so the current assignee's row is in view.
        view.rv_list.scrollToPosition(memberAdapter.positionSelected)

        view.search_text.addTextChangedListener(object :TextWatcher {
            override fun afterTextChanged(p0: Editable?) {

            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(text: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // The filter runs on every keystroke, so an empty query goes through the same
                // path.
                memberAdapter.getFilter(text.toString())
            }
        })
    }

    companion object {
        private val Months = arrayOf(
            "January",
            "February",
            "March",
            "April",
            "May",
            "June",
            "July",
            "August",
            "September",
            "October",
            "November",
            "December"
        )
    }

    private fun showMonthYearDialog(
        startCount: Int,
        endCount: Int,
        viewCalendar: View,
        month: Int,
        year: Int
    ) {
        val dialogBuilder = AlertDialog.Builder(this, R.style.ActionThemeDialog)

        val dialogView = layoutInflater.inflate(R.layout.dialog_month_picker, null)

        val monthPicker: NumberPicker = dialogView.findViewById(R.id.num_month)
        val yearPicker: NumberPicker = dialogView.findViewById(R.id.num_year)
        val cancelView: RelativeLayout = dialogView.findViewById(R.id.relative_cancel)
        val chooseView: RelativeLayout = dialogView.findViewById(R.id.relative_choose)

        Calendar.getInstance()

        val fontPath = "fonts/OpenSans-Regular.ttf"
        val typeface = Typeface.createFromAsset(assets, fontPath)
        monthPicker.typeface = typeface
        yearPicker.typeface  = typeface

        monthPicker.minValue = 0
        // 0 to 11 matches Calendar month indices. displayedValues must have exactly maxValue -
        // minValue + 1 entries.
        monthPicker.maxValue = Months.size -1
        monthPicker.wrapSelectorWheel = true
        monthPicker.displayedValues = Months
        monthPicker.value = month
        monthPicker.setFormatter { value -> Months[value] }

        yearPicker.minValue = startCount
        yearPicker.maxValue = endCount
        yearPicker.value = year

        dialogBuilder.setView(dialogView)
        val alertDialog = dialogBuilder.create()

        alertDialog.show()

        chooseView.setOnClickListener {
            val monthz = monthPicker.value
            val yearz  = yearPicker.value
            val calMonth = Calendar.getInstance()
            // Day 28 exists in every month, so set() never rolls over into the next month.
            calMonth.set(yearz, monthz, 28)

            var viewLocation  = (viewCalendar.findViewById(R.id.calendar_view) as CalendarPickerView)
            viewLocation.scrollToDate(calMonth.time)

            alertDialog.dismiss()
        }

        cancelView.setOnClickListener { alertDialog.dismiss() }
    }

    private fun showMoreHistory() {
        // The button is hidden for good once the full history list replaces the shortened one.
        findViewById<TextView>(R.id.taskHistoryShowMore).visibility = View.GONE
        historyAdapter.setList(histories)
    }
}
