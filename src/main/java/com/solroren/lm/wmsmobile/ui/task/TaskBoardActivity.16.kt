package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CalendarView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.toColorInt
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskColumn
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.data.model.TaskPriority
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.savvi.rangedatepicker.CalendarPickerView
import com.shawnlin.numberpicker.NumberPicker
import kotlinx.android.synthetic.main.dialog_list_search.view.*
import kotlinx.android.synthetic.main.dialog_ok.view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

/**
 * Board screen for one project's tasks. It implements TaskContract.View and OnStartDragListener,
 * and its bottom sheets write picked values either into the filter fields or into the task form,
 * depending on isFilter.
 */
class TaskBoardActivity : AppCompatActivity(), TaskContract.View, OnStartDragListener {

    private var url: String? = null

    private var projectId = ""
    private var projectName = ""
    private var mProjectId = ""
    private var sendProjectName = ""

    private var createDate = ""
    private var ownerName = ""
    private var projectDescription = ""

    private var filterCreatedDateFrom : String? = null
    private var filterCreatedDateTo : String? = null
    private var filterDateFrom : String? = null
    private var filterDateTo : String? = null
    private var filterCompleteDateFrom : String? = null
    private var filterCompleteDateTo : String? = null

    private lateinit var tvAddTask: TextView
    private lateinit var taskColumnsRecyclerView: RecyclerView
    private lateinit var mItemTouchHelper: ItemTouchHelper
    private lateinit var btnSetting : Button
    private var dialogOK : AlertDialog? = null
    private lateinit var toolbar : Toolbar

    private lateinit var btnAdd : Button
    private lateinit var btnDelete : Button
    private lateinit var layoutProject : LinearLayout

    private var dialogEditProject : AlertDialog? = null

    private var adapter = TaskColumnAdapter(ArrayList(), "")
    private var addTaskAdapter = AddTaskColumnAdapter(ArrayList())
    private var memberAdapter = TaskMemberAdapter()
    private var priorityAdapter = TaskPriorityAdapter()
    private var taskList = ArrayList<TaskColumn>()
    private var members = ArrayList<TaskMember>()
    private var priorities = ArrayList<TaskPriority>()

    private lateinit var bottomMemberDialog : BottomSheetDialog
    private lateinit var bottomDateDialog : BottomSheetDialog
    private lateinit var bottomPriorityDialog : BottomSheetDialog

    /**
     * Keeps a reference to the given list, not a copy, so the reset in showMemberBottom also
     * changes the caller's members.
     */
    override fun showMember(isFilter: Boolean, view: View, listMember: ArrayList<TaskMember>) {
        members = listMember
        showMemberBottom(view, isFilter)
    }

    /**
     * Writes the picked day into the date fields. In the filter, picking one end of a range
     * while the other end is still empty fills both ends with the same day.
     */
    private fun dateChangeListener(formatA: SimpleDateFormat, formatB: SimpleDateFormat, isFilter: Boolean,
                                   v: View, tag: String) = CalendarView.OnDateChangeListener { _, year, month, dayOfMonth ->
        val monthNumber = month + 1
        // CalendarView months start at 0, so one is added and the month is padded to two digits,
        // while the day is not. For example, year 2021, month 2 and day 5 give "2021-03-5" before
        // formatB parses it.
        val date = formatB.parse("$year-" + (if (monthNumber < 10) "0$monthNumber" else "$monthNumber") + "-$dayOfMonth")
        if (isFilter) {
            val etDueDateFilterFrom = v.findViewById<EditText>(R.id.etDueDateFilterFrom)
            val dueFrom = etDueDateFilterFrom.text.toString()
            val etDueDateFilterTo = v.findViewById<EditText>(R.id.etDueDateFilterTo)
            val dueTo = etDueDateFilterTo.text.toString()
            val etCreatedDateFilterFrom = v.findViewById<EditText>(R.id.etCreatedDateFilterFrom)
            val createdFrom = etCreatedDateFilterFrom.text.toString()
            val etCreatedDateFilterTo = v.findViewById<EditText>(R.id.etCreatedDateFilterTo)
            val createdTo = etCreatedDateFilterTo.text.toString()
            val etCompleteDateFilterFrom = v.findViewById<EditText>(R.id.etCompleteDateFilterFrom)
            val completeFrom = etCompleteDateFilterFrom.text.toString()
            val etCompleteDateFilterTo = v.findViewById<EditText>(R.id.etCompleteDateFilterTo)
            val completeTo = etCompleteDateFilterTo.text.toString()
            // The text fields show formatA, while the filter* properties keep formatB. Each tag
            // touches only its own pair, so the other two ranges stay as they were.
            when (tag) {
                "to" -> {
                    if (dueFrom == "") {
                        etDueDateFilterFrom.setText(formatA.format(date))
                        etDueDateFilterTo.setText(formatA.format(date))
                        filterDateFrom = formatB.format(date)
                        filterDateTo = formatB.format(date)
                    } else {
                        etDueDateFilterTo.setText(formatA.format(date))
                        filterDateTo = formatB.format(date)
                    }
                }
                "from" -> {
                    if (dueTo == "") {
                        etDueDateFilterFrom.setText(formatA.format(date))
                        etDueDateFilterTo.setText(formatA.format(date))
                        filterDateFrom = formatB.format(date)
                        filterDateTo = formatB.format(date)
                    } else {
                        etDueDateFilterFrom.setText(formatA.format(date))
                        filterDateFrom = formatB.format(date)
                    }
                }
                "complete_from" -> {
                    if (completeTo == "") {
                        etCompleteDateFilterFrom.setText(formatA.format(date))
                        etCompleteDateFilterTo.setText(formatA.format(date))
                        filterCompleteDateFrom = formatB.format(date)
                        filterCompleteDateTo = formatB.format(date)
                    } else {
                        etCompleteDateFilterFrom.setText(formatA.format(date))
                        filterCompleteDateFrom = formatB.format(date)
                    }
                }
                "complete_to" -> {
                    if (completeFrom == "") {
                        etCompleteDateFilterFrom.setText(formatA.format(date))
                        etCompleteDateFilterTo.setText(formatA.format(date))
                        filterCompleteDateFrom = formatB.format(date)
                        filterCompleteDateTo = formatB.format(date)
                    } else {
                        etCompleteDateFilterTo.setText(formatA.format(date))
                        filterCompleteDateTo = formatB.format(date)
                    }
                }
                "created_to" -> {
                    if (createdFrom == "") {
                        etCreatedDateFilterFrom.setText(formatA.format(date))
                        etCreatedDateFilterTo.setText(formatA.format(date))
                        filterCreatedDateFrom = formatB.format(date)
                        filterCreatedDateTo = formatB.format(date)
                    } else {
                        etCreatedDateFilterTo.setText(formatA.format(date))
                        filterCreatedDateTo = formatB.format(date)
                    }
                }
                "created_from" -> {
                    if (createdTo == "") {
                        etCreatedDateFilterFrom.setText(formatA.format(date))
                        etCreatedDateFilterTo.setText(formatA.format(date))
                        filterCreatedDateFrom = formatB.format(date)
                        filterCreatedDateTo = formatB.format(date)
                    } else {
                        etCreatedDateFilterFrom.setText(formatA.format(date))
                        filterCreatedDateFrom = formatB.format(date)
                    }
                }
            }
            // Runs only after every field for this pick has been written, so it sees the new
            // values.
            checkFilterRemove(v)
        } else {
            v.findViewById<TextView>(R.id.tvDueDate).text = formatA.format(date)
        }
        // Closes the date sheet after any pick, in both filter and form mode.
        bottomDateDialog.dismiss()
    }

    @SuppressLint("InflateParams")
    private fun showMemberBottom(v: View, isFilter : Boolean) {
        val builder = this
        val view = layoutInflater.inflate(R.layout.dialog_list_search, null)

        bottomMemberDialog = BottomSheetDialog(view.context)
        bottomMemberDialog.setContentView(view)
        bottomMemberDialog.show()
        bottomMemberDialog.setCancelable(false)
        // Because this call comes after setCancelable(false), touching outside still closes the
        // sheet.
        bottomMemberDialog.setCanceledOnTouchOutside(true)

        view.rv_list.layoutManager = LinearLayoutManager(builder, RecyclerView.VERTICAL, false)
        view.rv_list.adapter = memberAdapter

        // The current assignee text goes to setList together with the list. The filter reads the
        // EditText and the form reads the TextView.
        val somePreviousValue = if(isFilter) v.findViewById<EditText>(R.id.etAssignFilter).text.toString()
            else v.findViewById<TextView>(R.id.tvAssign).text.toString()

        // Clears the more flag on every member each time the sheet opens, so nothing from an
        // earlier opening carries over.
        for(i in members){
            i.setMore(false)
        }

        memberAdapter.setList(members,somePreviousValue)
        memberAdapter.setOnItemClickListener { _, view, member ->
            view.findViewById<View>(R.id.tvAssignCheck).visibility = View.VISIBLE

            val id = member.getAssignId()
            val taskName = member.getAssignName()
            val createDate = member.getAssignCreatedDate()
            val avatar = member.getAssignAvatar()
            val isOwner = member.getAssignOwner()
            val isMore = member.getAssignMore()

            // The pick is rebuilt as a new TaskMember with the last argument false, rather than
            // reusing the adapter's item.
            val user = TaskMember(id,taskName,createDate,avatar,isOwner,isMore, false)

            val scope = CoroutineScope(Dispatchers.Main)
            scope.launch {
                bottomMemberDialog.dismiss()
                // The sheet closes first, and the 300 ms wait comes before the views behind it
                // change.
                delay(300)
                if(isFilter){
                    v.findViewById<EditText>(R.id.etAssignFilter).setText(user.getAssignName())
                    checkFilterRemove(v)
                    // Works on whatever the board shows now, so repeated filters narrow an already
                    // filtered list.
                    taskList = adapter.getList()

                    val selectedIndex = memberAdapter.getSelectedIndex()
                    // With no selected index or an empty board, the list is handed back unchanged
                    // at setList below.
                    if(selectedIndex >= 0 && taskList.isNotEmpty()) {
                        for(data in taskList){
                            // A single task whose assignee list is null ends the whole handler
                            // here, and the board is not refreshed.
                            data.getAssignTo() ?: return@launch
                            val assignList = data.getAssignTo() as ArrayList<TaskMember>

                            var isExists = false
                            for(assign in assignList){
                               if(assign.getAssignName() == user.getAssignName() && assign.getAssignId() == user.getAssignId()){
                                   isExists = true
                               }
                            }

                            // setAssignTo(user, 2) is called only for tasks with no assignee
                            // matching both name and id.
                            if(!isExists)
                                data.setAssignTo(user,2)
                        }

                        var filterList = ArrayList<TaskColumn>()

                        for(data in taskList){
                            val assignList = data.getAssignTo() as ArrayList<TaskMember>
                            for(assign in assignList){
                                // This matches on name only. If a task lists the name twice, it is
                                // added twice.
                                if(assign.getAssignName() == user.getAssignName()){
                                    filterList.add(TaskColumn(data.getDateCreated(),data.getId(),data.getTaskDesc()
                                        ,data.getTaskName(),data.getMembers(),assignList,data.getDateDue(),true,data.getPriority(),data.getPriorityName(),data.getColour(),data.getDateComplete()))
                                }
                            }
                        }
                        // The filtered copies replace taskList, and the adapter receives them just
                        // below.
                        taskList = filterList
                    }

                    adapter.setList(taskList)
                    adapter.notifyDataSetChanged()
                } else {
                    v.findViewById<TextView>(R.id.tvAssign).text = user.getAssignName()
                    // The check mark shown at the click is hidden again once the form field holds
                    // the name.
                    v.findViewById<View>(R.id.tvAssignCheck).visibility = View.INVISIBLE
                }
                bottomMemberDialog.dismiss()
            }
        }

        memberAdapter.notifyDataSetChanged()
        // Scrolls so the currently selected member is in view when the sheet opens.
        view.rv_list.scrollToPosition(memberAdapter.getPositionSelected())

        view.search_text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Filters on every keystroke. A null CharSequence becomes the text "null" through
                // Kotlin's toString.
                memberAdapter.getFilter(s.toString())
            }

        })
    }

    override fun onBackPressed() {
        // The OK dialog is checked first, so when it sits over the edit dialog, one back press
        // closes only the OK dialog.
        if (dialogOK != null) {
            if (dialogOK!!.isShowing) {
                dialogOK!!.dismiss()
                return
            }
        }
        if (dialogEditProject != null) {
            if (dialogEditProject!!.isShowing) {
                dialogEditProject!!.dismiss()
                return
            }
        }
        // Reached only when neither dialog is showing.
        super.onBackPressed()
    }

    private fun showMonthYearDialog(startYear: Int, endYear: Int, viewDateRange: View, currMonth: Int, currYear: Int) {
        val builder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val view = layoutInflater.inflate(R.layout.dialog_month_picker, null)
        val numberPickerMonth = view.findViewById<NumberPicker>(R.id.number_picker_month)
        val numberPickerYear = view.findViewById<NumberPicker>(R.id.number_picker_year)
        val relativeCancel = view.findViewById<RelativeLayout>(R.id.relative_cancel)
        val relativeChoose = view.findViewById<RelativeLayout>(R.id.relative_choose)
        val cal = Calendar.getInstance()

        val face = Typeface.createFromAsset(assets, "fonts/OpenSans-Regular.ttf")
        numberPickerMonth.setTypeface(face)
        numberPickerYear.setTypeface(face)

        // Picker indices 0 to 11 match Calendar month numbers, so currMonth must be 0-based.
        numberPickerMonth.minValue = 0
        numberPickerMonth.maxValue = Months.size-1
        numberPickerMonth.wrapSelectorWheel = true
        numberPickerMonth.displayedValues = Months
        numberPickerMonth.value = currMonth
        numberPickerMonth.setFormatter { value -> Months[value] }

        // The year wheel covers startYear to endYear inclusive.
        numberPickerYear.minValue = startYear
        numberPickerYear.maxValue = endYear
        numberPickerYear.value = currYear

        builder.setView(view)

        val dialog = builder.create()
        dialog.show()

        relativeChoose.setOnClickListener {
            val gc = Calendar.getInstance()
            // Day 28 exists in every month, so a lenient Calendar never rolls the date into the
            // next month, as it would with February 30.
            gc.set(numberPickerYear.value, numberPickerMonth.value, 28)
            viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).scrollToDate(gc.time)
            dialog.dismiss()
        }
        relativeCancel.setOnClickListener{ dialog.dismiss() }
    }

    @SuppressLint("RestrictedApi","InflateParams")
    private fun showOK(message : String, type : String){
        val builder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val view = this.layoutInflater.inflate(R.layout.dialog_ok, null)
        // The padded setView overload is restricted API, hence the RestrictedApi suppression.
        builder.setView(view,25,20,25,20)

        dialogOK = builder.create()
        // A transparent window background lets the layout's own shape show.
        dialogOK?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog is shown only while the activity is not finishing. The message and button are
        // bound either way.
        if (!this.isFinishing) {
            dialogOK?.show()
        }
        view.tvMessage.text = message

        view.btn_yes.setOnClickListener {
            dialogOK?.dismiss()
            // "error_400" and "delete_project" close the screen, and "edit_project" updates the
            // header. Any other type only dismisses.
            when (type) {
                "error_400" -> {
                    finish()
                }
                "delete_project" -> {
                    finish()
                }
                "edit_project" -> {
                    findViewById<TextView>(R.id.textProjectName).text = sendProjectName
                    // The initial is the first character upper-cased. An empty name gives empty
                    // text.
                    findViewById<TextView>(R.id.noImageText).text = sendProjectName.take(1).toUpperCase()
                    dialogEditProject?.dismiss()
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    private fun showPriorityBottom(v: View, isFilter: Boolean) {
        // Rebuilt on every opening. The ids run opposite to rank (High 1, Low 3), and the colour
        // strings must parse with toColorInt below.
        priorities.clear()
        priorities.add(TaskPriority(3, "Low", "#5CB85C", false))
        priorities.add(TaskPriority(2, "Medium", "#FF8040", false))
        priorities.add(TaskPriority(1, "High", "#F44336", false))

        val view = layoutInflater.inflate(R.layout.dialog_list_search, null)
        bottomPriorityDialog = BottomSheetDialog(view.context)
        bottomPriorityDialog.setContentView(view)
        bottomPriorityDialog.show()
        bottomPriorityDialog.setCancelable(false)
        bottomPriorityDialog.setCanceledOnTouchOutside(true)

        // Search is hidden because only three fixed entries are shown.
        view.search_text.visibility = View.GONE
        view.rv_list.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        view.rv_list.adapter = priorityAdapter

        val somePreviousValue = if(isFilter) v.findViewById<EditText>(R.id.etPriorityFilter).text.toString()
            else v.findViewById<TextView>(R.id.tvPriority).text.toString()
        priorityAdapter.setList(priorities,somePreviousValue)
        priorityAdapter.setOnItemClickListener { _, view, priority ->
            view.findViewById<View>(R.id.imgPriority).visibility = View.VISIBLE

            val id = priority.getPriorityId()
            val priorityName = priority.getPriorityName()
            val priorityColour = priority.getPriorityColour()
            val isCheck = priority.getPriorityCheck()

            val user = TaskPriority(id,priorityName,priorityColour,isCheck)

            val scope = CoroutineScope(Dispatchers.Main)
            scope.launch {
                // Unlike the member sheet, the wait comes before dismissal, so the check mark
                // shown at the click stays visible for 300 ms.
                delay(300)
                bottomPriorityDialog.dismiss()
                if(isFilter){
                    v.findViewById<EditText>(R.id.etPriorityFilter).setText(user.getPriorityName())
                    checkFilterRemove(v)
                    // Hands the adapter its own current list again and rebinds every row.
                    adapter.setList(adapter.getList())
                    adapter.notifyDataSetChanged()
                } else {
                    val tvPriority = v.findViewById<TextView>(R.id.tvPriority)
                    tvPriority.text = user.getPriorityName()
                    // toColorInt throws on a malformed colour string, so every colour in the list
                    // must be a valid hex colour.
                    tvPriority.setTextColor(user.getPriorityColour().toColorInt())
                    v.findViewById<View>(R.id.imgPriority).visibility = View.INVISIBLE
                }
            }
        }
        view.rv_list.scrollToPosition(priorityAdapter.getPositionSelected())
    }

    companion object {
        const val TAG = "lifecycle"
        /**
         * Indices match Calendar month numbers. The array's size sets the month picker's range,
         * and the formatter reads names from it.
         */
        val Months = arrayOf(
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
}
