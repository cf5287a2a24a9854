package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.data.model_response.task.Tag
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.savvi.rangedatepicker.CalendarPickerView
import com.woxthebox.draglistview.BoardView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class TaskBoardActivity : AppCompatActivity(), TaskContract.View, OnStartDragListener {
    private lateinit var bottomSheetDialog: BottomSheetDialog
    private lateinit var bottomTagDialog: BottomSheetDialog
    private lateinit var bottomViewDialog: BottomSheetDialog

    private val tagAdapter = TaskTagAdapter()

    private val tags = ArrayList<Tag>()
    private val suggestionTags = ArrayList<Tag>()

    private var dialogChangePhoto: AlertDialog? = null

    // for task detail
    private var dialogTaskDetail: AlertDialog? = null

    // date range
    private var dateStart: String? = null
    private var dateEnd: String? = null
    private var displayStartDate: String? = null
    private var displayEndDate: String? = null

    private var filterStatus: String? = null
    private var filterSummary: String? = null

    var mBoardView: BoardView? = null

    // ************************* STATUS & SUMMARY ***********************/
    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    private fun showRangeDateBottom(v: View, tag: String) {
        val viewDateRange = layoutInflater.inflate(R.layout.dialog_calendar_range, null)
        bottomSheetDialog = BottomSheetDialog(viewDateRange.context)
        bottomSheetDialog.setContentView(viewDateRange)
        bottomSheetDialog.show()

        // Date.year counts from 1900, so adding 1900 turns it into a calendar year; the picker
        // starts 15 years before the current year.
        val startYear = Date().year - 15 + 1900
        val currentYear = Date().year
        val nextYear = Date().year +15 + 1900
        val startCalendar = Calendar.getInstance()
        val nextYearCalendar = Calendar.getInstance()
        startCalendar.set(startYear, 0, 1)
        // Calendar months are zero-based, so 0 is January; the bound is January 1 of the year
        // after nextYear, which takes in every month of nextYear.
        nextYearCalendar.set(nextYear + 1, 0, 1)
        val fontLight = Typeface.createFromAsset(assets, "fonts/OpenSans-Regular.ttf")
        viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).apply {
            this.setTypeface(fontLight)
            this.setDateTypeface(fontLight)
            this.setTitleTypeface(fontLight)
        }
        // Only dateStart is checked because the choose button always sets dateStart and dateEnd
        // together.
        if (dateStart != null) {
            val date1 = SimpleDateFormat("yyyy-MM-dd").parse(dateStart)
            val date2 = SimpleDateFormat("yyyy-MM-dd").parse(dateEnd)
            val dates = listOf(date1, date2)
            viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).init(
                    startCalendar.time, nextYearCalendar.time, SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(this))))
                    .inMode(CalendarPickerView.SelectionMode.RANGE).withSelectedDates(dates)
        } else {
            viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).init(
                    startCalendar.time, nextYearCalendar.time, SimpleDateFormat("MMMM yyyy", Locale(AppInfo.getLanguage(this))))
                    .inMode(CalendarPickerView.SelectionMode.RANGE)
                    .withSelectedDate(Date())
        }
        viewDateRange.findViewById<Button>(R.id.picker_choose).setOnClickListener {
            val selectedDate = viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).selectedDates
            // The first and last selected dates become the range ends; with one day selected, both
            // ends are that day.
            displayStartDate = SimpleDateFormat("dd MMM yyyy").format(selectedDate[0])
            // The yyyy-MM-dd form is kept so it can be parsed back when the picker reopens; the dd
            // MMM yyyy form is only for display.
            dateStart = SimpleDateFormat("yyyy-MM-dd").format(selectedDate[0])
            displayEndDate = SimpleDateFormat("dd MMM yyyy").format(selectedDate[selectedDate.size - 1])
            dateEnd = SimpleDateFormat("yyyy-MM-dd").format(selectedDate[selectedDate.size - 1])
            // A single day shows one date; a range shows the start and end dates on two lines.
            v.findViewById<TextView>(R.id.tvDueDate).text = if (displayStartDate == displayEndDate) displayEndDate else "$displayStartDate\n$displayEndDate"
            bottomSheetDialog.dismiss()
        }

        viewDateRange.findViewById<LinearLayout>(R.id.picker_date).setOnClickListener {
            val title = viewDateRange.findViewById<CalendarPickerView>(R.id.calendar_view).layoutManager
            val firstItem = (title as LinearLayoutManager).findFirstVisibleItemPosition()
            // The first visible row is the month index counted from January of startYear, so row
            // 27 gives month 3 (zero-based) and year startYear + 2.
            val currMonth = (firstItem%12)
            val currYear = (firstItem/12).toDouble().let { it1 -> kotlin.math.floor(it1).toInt()+startYear }

            showMonthYearDialog(startYear, nextYear, viewDateRange, currMonth, currYear)
        }
    }

    /**
     * Both status chips are reset to unselected first, then only a "Y" or "N" value is
     * highlighted; any other value leaves both plain but is still stored.
     */
    private fun showStatusAble(value: String, v: View) {
        filterStatus = value
        v.findViewById<TextView>(R.id.etStsComplete).setBackgroundResource(R.drawable.cornerfull_blue_secondary2)
        v.findViewById<TextView>(R.id.etStsComplete).setTextColor(resources.getColor(R.color.mainSolroren))
        v.findViewById<TextView>(R.id.etStsIncomplete).setBackgroundResource(R.drawable.cornerfull_blue_secondary2)
        v.findViewById<TextView>(R.id.etStsIncomplete).setTextColor(resources.getColor(R.color.mainSolroren))
        if (value == "Y") {
            v.findViewById<TextView>(R.id.etStsComplete).setBackgroundResource(R.drawable.cornerfull_blue_5dp)
            v.findViewById<TextView>(R.id.etStsComplete).setTextColor(resources.getColor(R.color.white))
        } else if (value == "N") {
            v.findViewById<TextView>(R.id.etStsIncomplete).setBackgroundResource(R.drawable.cornerfull_blue_5dp)
            v.findViewById<TextView>(R.id.etStsIncomplete).setTextColor(resources.getColor(R.color.white))
        }
        checkFilterRemove(v)
    }

    /**
     * Same pattern as the status chips; "UNTRACKED" lights the unscheduled chip.
     */
    private fun showSummaryAble(value: String, v: View) {
        filterSummary = value
        v.findViewById<TextView>(R.id.etSummaryOverdue).setBackgroundResource(R.drawable.cornerfull_blue_secondary2)
        v.findViewById<TextView>(R.id.etSummaryOverdue).setTextColor(resources.getColor(R.color.mainSolroren))
        v.findViewById<TextView>(R.id.etSummaryUnscheduled).setBackgroundResource(R.drawable.cornerfull_blue_secondary2)
        v.findViewById<TextView>(R.id.etSummaryUnscheduled).setTextColor(resources.getColor(R.color.mainSolroren))
        if (value == "OVERDUE") {
            v.findViewById<TextView>(R.id.etSummaryOverdue).setBackgroundResource(R.drawable.cornerfull_blue_5dp)
            v.findViewById<TextView>(R.id.etSummaryOverdue).setTextColor(resources.getColor(R.color.white))
        } else if (value == "UNTRACKED") {
            v.findViewById<TextView>(R.id.etSummaryUnscheduled).setBackgroundResource(R.drawable.cornerfull_blue_5dp)
            v.findViewById<TextView>(R.id.etSummaryUnscheduled).setTextColor(resources.getColor(R.color.white))
        }
        checkFilterRemove(v)
    }

    private fun showTagBottom(b: View) {
        val viewList = layoutInflater.inflate(R.layout.dialog_list_search, null)
        bottomTagDialog = BottomSheetDialog(viewList.context)
        bottomTagDialog.setContentView(viewList)
        bottomTagDialog.show()
        bottomTagDialog.setCancelable(false)
        bottomTagDialog.setCanceledOnTouchOutside(true)

        viewList.findViewById<RecyclerView>(R.id.rv_list).apply {
            layoutManager = LinearLayoutManager(this@TaskBoardActivity,RecyclerView.VERTICAL, false)
            adapter = tagAdapter
        }

        // The adapter gets its own copy of the suggestions, so adding to or removing from
        // suggestionTags later does not change the list shown.
        val listString = ArrayList<Tag>()
        suggestionTags.forEach {
            listString.add(it)
        }

        // The chosen tags are passed in too, so the adapter can mark the ones already selected.
        tagAdapter.setListMultiple(listString,tags)
        tagAdapter.setOnItemClickListener(object : TaskTagAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: Tag, position: Int) {
                // Tags are matched by name, not by object, so tapping an already chosen tag
                // removes it.
                val tag = tags.find { it.tag == item.tag }
                if(tag != null){
                    tags.remove(tag)
                } else {
                    tags.add(item)
                }

                val listString = ArrayList<String?>()
                tags.forEach {
                    listString.add(it.tag)
                }
                // List.toString gives "[a, b]", and removing the brackets leaves "a, b"; with no
                // tags chosen the field becomes empty.
                b.findViewById<EditText>(R.id.etTagFilter).setText(listString.toString().replace("[", "").replace("]", ""))
                checkFilterRemove(b)
                // The sheet closes after each tap, so each opening changes at most one tag.
                bottomTagDialog.dismiss()
            }
        })

        viewList.findViewById<EditText>(R.id.search_text).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                tagAdapter.getFilter(s.toString())
            }
        })
    }

    //**************************** MAIN MENU *********************************/
    private fun showTaskDetailActivity(item: TaskItem, position: Int) {
        // These extra keys must match the ones the detail screen reads, spelling included.
        val intent = Intent(this, TaskDetailActivity::class.java)
        intent.putExtra("taskId", item.taskId)
        intent.putExtra("taskName", item.taskName)
        intent.putExtra("taskPriority", item.taskPriority)
        intent.putExtra("taskDueDate", item.taskDueDate)
        intent.putExtra("taskStartDate", item.taskStartDate)
        intent.putExtra("taskDesc", item.taskDesc)
        intent.putExtra("taskStatus", item.taskStatus)
        intent.putExtra("assigedName", item.assignedName)
        intent.putExtra("assigedImage", item.assignedImage)
        intent.putExtra("assignedId", item.assignedId)
        intent.putExtra("position", position)
        intent.putExtra("projectCusId", item.projectCusId)
        intent.putExtra("projectId", item.projectId)
        intent.putExtra("columnId", item.columnId)
        intent.putExtra("columnName", item.columnName)
        // The member list is passed as a Gson JSON string, not as a parcelable list.
        intent.putExtra("projectMember", Gson().toJson(item.members))
        // Request code 10 identifies this screen's result when it comes back.
        startActivityForResult(intent, 10)
        // Turns off the transition animation for the screen change.
        overridePendingTransition(0, 0)
    }

    private fun showTaskDetailDialog(item: TaskItem, column: Int?, position: Int) {
        val dialogBuilder = AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault)
        val viewDetail = layoutInflater.inflate(R.layout.dialog_task_detail, null)
        setTaskDetail(viewDetail, column, position)
        dialogBuilder.setView(viewDetail)
        dialogTaskDetail = dialogBuilder.create()
        // The window feature has to be requested before show(), or Android throws.
        dialogTaskDetail?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogTaskDetail?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        dialogTaskDetail?.show()
        // Back is handled only on key down, and true consumes it; the column adapter is refreshed
        // only when a column index was given.
        dialogTaskDetail?.setOnKeyListener { dialog, keyCode, event ->
            if ((event.action == KeyEvent.ACTION_DOWN)) {
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        dialogTaskDetail?.dismiss()
                        if (column != null)
                            mBoardView?.getAdapter(column)?.notifyDataSetChanged()
                        getCompleteMessage()
                        true
                    }
                    else -> false
                }
            } else {
                false
            }
        }

        setStatusBar(dialogTaskDetail)
    }

    private fun showTaskViewDialog() {
        val viewTask = layoutInflater.inflate(R.layout.dialog_task_view, null)
        setTaskView(viewTask)
        bottomViewDialog = BottomSheetDialog(viewTask.context)
        bottomViewDialog.setContentView(viewTask)
        bottomViewDialog.show()
    }

    @SuppressLint("RestrictedApi", "SetTextI18n")
    private fun startDialogGalleryCamera() {
        val dialogBuilder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_change_photo, null)
        view.findViewById<TextView>(R.id.title_header).text = "Upload File Option"
        view.findViewById<TextView>(R.id.title_detail).text = "How do you want to upload your file?"
        val cameraImage = view.findViewById<Button>(R.id.btnCamera)
        val galleryImage = view.findViewById<Button>(R.id.btnGallery)
        galleryImage.text = "Explore"
        // Padding around the view is given in pixels: left, top, right, bottom.
        dialogBuilder.setView(view, 25, 20, 25, 20)

        dialogChangePhoto = dialogBuilder.create()
        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        dialogChangePhoto!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogChangePhoto!!.show()

        cameraImage.setOnClickListener { verifyCameraPermissions() }
        galleryImage.setOnClickListener { verifyStoragePermissions() }
    }
}
