package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.CalendarView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.data.model_response.task.Collaborator
import com.solroren.lm.wmsmobile.data.model_response.task.TaskWorkloadData
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class TaskBoardActivity : AppCompatActivity(), TaskContract.View,
    OnStartDragListener {

    private var collabAdapter = TaskMemberAdapter()
    private var collaborators: ArrayList<Collaborator> = arrayListOf()
    private var members: ArrayList<TaskMember> = arrayListOf()
    private lateinit var bottomDateDialog: BottomSheetDialog
    private lateinit var bottomCollabDialog: BottomSheetDialog
    private lateinit var bottomViewDialog: BottomSheetDialog
    private var tempView: String = ""
    private var taskWorkloadData = arrayListOf<TaskWorkloadData>()
    private var dialogTaskDetail: AlertDialog? = null

    /**
     * Clearing both flags lets the detail dialog take focus and work with the soft keyboard again;
     * the current focus is then dropped so no field stays active.
     */
    private fun clearDetailFocus(activity: TaskBoardActivity) {
        activity.dialogTaskDetail?.window?.
            clearFlags(WindowManager.LayoutParams.
                FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.
                    FLAG_ALT_FOCUSABLE_IM)
        activity.dialogTaskDetail?.currentFocus?.clearFocus()
    }

    /**
     * Every option stores its label in tempView and closes bottomViewDialog, which must already be
     * set up before a click. Only Dashboard does not refresh the board.
     */
    private fun setTaskView(viewTask: View?) {
        viewTask?.let {
            // set selected view
            checkSelectedView(it)
            // box board
            viewTask.findViewById<RelativeLayout>(R.id.btnBoard).setOnClickListener {
                tempView = getString(R.string.board)
                checkCurrentView()
                bottomViewDialog.dismiss()
                // refresh board
                refreshBoard()
            }
            // box list
            viewTask.findViewById<RelativeLayout>(R.id.btnList).setOnClickListener {
                tempView = getString(R.string.list)
                checkCurrentView()
                bottomViewDialog.dismiss()
                // refresh board
                refreshBoard()
            }
            // box calendar
            viewTask.findViewById<RelativeLayout>(R.id.btnCalendar).setOnClickListener {
                tempView = getString(R.string.calendar)
                checkCurrentView()
                bottomViewDialog.dismiss()
                // refresh board
                refreshBoard()
            }
            // box dashboard
            viewTask.findViewById<RelativeLayout>(R.id.btnDashboard).setOnClickListener {
                tempView = getString(R.string.dashboard)
                checkCurrentView()
                bottomViewDialog.dismiss()
            }
        }
    }

    private fun setTeamWorkload(data: List<TaskWorkloadData>) {
        // The list is cleared first, so a stale list is never kept when the method returns early.
        taskWorkloadData.clear()
        if (PrefsHelperB.accountId != null) {
            findViewById<LinearLayout>(R.id.team_task_wrapper).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.team_task_wrapper).visibility = View.GONE
            return
        }

        // filter account
        val accountId = PrefsHelperB.accountId ?: return
        var newData = arrayListOf<TaskWorkloadData>()
        accountId.let {
            // Drops the signed-in account, so the panel lists only other members. toInt() throws
            // if the stored account id is not numeric.
            newData = data.filter { it2 -> it2.account_id != it.toInt() } as ArrayList<TaskWorkloadData>
            // check and set visibility
            if (!newData.isNullOrEmpty()) {
                findViewById<LinearLayout>(R.id.team_task_wrapper).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.team_task_wrapper).visibility = View.GONE
                return
            }
        }

        // copy filtered data
        newData.forEach {
            taskWorkloadData.add(it)
        }

        val adapter = TaskWorkloadAdapter()
        findViewById<RecyclerView>(R.id.team_workload_rv).
            layoutManager =
            LinearLayoutManager(
                this,
                LinearLayoutManager.VERTICAL,
                false
            )
        findViewById<RecyclerView>(R.id.team_workload_rv).adapter = adapter
        adapter.setList(taskWorkloadData)
        adapter.setOnItemClickListener(object: TaskWorkloadAdapter.OnItemClickListener {
            override fun onClickSeeAll(view: View, item: TaskWorkloadData, position: Int) {
                openTaskSummary(
                    item.account_id,
                    item.name,
                    item.overdue,
                    item.unschedule
                )
            }
        })
    }

    /**
     * A new sheet is built on every call. b is the filter view whose collaborator field is
     * rewritten on each pick.
     */
    private fun showCollaboratorBottom(b: View) {
        val view = layoutInflater.inflate(R.layout.dialog_list_search, null)
        // bottom sheet
        bottomCollabDialog = BottomSheetDialog(view.context)
        bottomCollabDialog.setContentView(view)

        bottomCollabDialog.show()
        bottomCollabDialog.setCancelable(false)
        bottomCollabDialog.setCanceledOnTouchOutside(true)

        view.findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL,
            false
        )
        view.findViewById<RecyclerView>(R.id.rv_list).adapter = collabAdapter

        // newMembers holds the same objects as members, so setMore(false) resets the shared items
        // each time the sheet opens.
        var newMembers = arrayListOf<TaskMember>()
        for (m in members) {
            m.setMore(false)
            newMembers.add(m)
        }

        collabAdapter.setListMultiple(newMembers, collaborators)
        collabAdapter.setOnItemClickListener(object : TaskMemberAdapter.OnItemClickListener {
            override fun onClickMore(view: View, item: TaskMember, position: Int) {

            }

            override fun onClickItem(view: View, item: TaskMember, position: Int) {
                // check duplicate
                val checkCollab = collaborators.find {
                    it.account_id == item.memberId }

                    // remove if already exist
                    if (checkCollab != null) {
                        collaborators.remove(checkCollab)
                    } else {
                        collaborators.add(Collaborator(
                            item.memberId,
                            0,
                            "",
                            0,
                            0,
                            item.memberPhoto,
                            item.memberName))
                    }

                // collaborator name
                val newCollaboratorName: ArrayList<String> = arrayListOf()
                collaborators.forEach {
                    newCollaboratorName.add(it.u_name)
                }
                // The list's toString gives "[Ann, Bo]", and stripping the brackets leaves "Ann,
                // Bo". Brackets inside a name are stripped too.
                b.findViewById<EditText>(R.id.etCollaboratorFilter).setText(newCollaboratorName.toString().
                replace("[","").replace("]",""))

                checkFilterRemove(b)

                // dismiss dialog
                bottomCollabDialog.dismiss()

            }
        })

        view.findViewById<EditText>(R.id.search_text).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                // The adapter is filtered on every keystroke.
                collabAdapter.getFilter(value.toString())
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            override fun afterTextChanged(value: Editable?) {

            }
        })

    }

    /**
     * tag picks which field is read and written. In filter mode it selects one of six filter
     * fields, with complete "to" as the fallback. Otherwise it selects a detail field, and "new"
     * starts from today.
     */
    @SuppressLint("SimpleDateFormat", "InflateParams")
    private fun showDateBottom(v: View, tag: String, isFilter: Boolean) {

        val view = layoutInflater.inflate(R.layout.dialog_date_leave, null)

        // bottom sheet
        bottomDateDialog = BottomSheetDialog(view.context)
        bottomDateDialog.setContentView(view)

        bottomDateDialog.show()

        // text formatter
        val format = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(this)))
        val formatSave = SimpleDateFormat("yyyy-MM-dd")

        var currentDate = if (isFilter) {
            var currentDateStr = when (tag) {
                "to"-> {
                    v.findViewById<EditText>(R.id.etDueDateFilterTo).text.toString()
                }
                "from"-> {
                    v.findViewById<EditText>(R.id.etDueDateFilterFrom).text.toString()
                }
                "complete_from"-> {
                    v.findViewById<EditText>(R.id.etCompleteDateFilterFrom).text.toString()
                }
                "created_to"-> {
                    v.findViewById<EditText>(R.id.etCreatedDateFilterTo).text.toString()
                }
                "created_from"-> {
                    v.findViewById<EditText>(R.id.etCreatedDateFilterFrom).text.toString()
                }
                else -> {
                    v.findViewById<EditText>(R.id.etCompleteDateFilterTo).text.toString()
                }
            }
            // An empty filter field opens the calendar on today.
            if (currentDateStr == "") {
                currentDateStr = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(
                    this))).
                format(Date())
            }
            currentDateStr
        } else {
            // tag "new" starts from today
            when (tag) {
                "new"-> {
                    SimpleDateFormat("dd MMM yyyy",
                        Locale(AppInfo.getLanguage(this))).format(Date())
                }
                else -> {
                    v.findViewById<TextView>(R.id.tvDueDate).text.toString()
                }
            }
        }

        // accept either the stored or the displayed date format
        var date = try {
            formatSave.parse(currentDate)
        } catch (e: Exception) {
            format.parse(currentDate)
        }
        // The date is normalised to yyyy-MM-dd so it can be split. "05 Mar 2024" becomes 2024, 3
        // and 5, and Calendar.MONTH takes the zero-based 2.
        currentDate = formatSave.format(date)
        // date default
        val dateArr = currentDate.split("-")
        val year = dateArr[0].toInt()
        val month = dateArr[1].toInt()
        val day = dateArr[2].toInt()
        // Only the date fields are set. The time of day stays at the current time.
        val cal = Calendar.getInstance().apply{
            set(Calendar.YEAR, year)
            set(Calendar.MONTH, month - 1)
            set(Calendar.DAY_OF_MONTH, day)
        }
        val defaultTime = cal.timeInMillis
        view.findViewById<CalendarView>(R.id.calendarLeave).setDate(defaultTime, true, true)

        view.findViewById<CalendarView>(R.id.calendarLeave).setOnDateChangeListener { _, y, m, d ->
            if (isFilter) {
                when (tag) {
                    "to"-> {
                        // The listener's month is zero-based, hence m+1. The day is written
                        // without zero padding, for example "5 …".
                        v.findViewById<EditText>(R.id.etDueDateFilterTo).setText("$d ${getMonth(m+1)} $y")
                    }
                    "from"-> {
                        v.findViewById<EditText>(R.id.etDueDateFilterFrom).setText("$d ${getMonth(m+1)} $y")
                    }
                    "complete_from"-> {
                        v.findViewById<EditText>(R.id.etCompleteDateFilterFrom).setText("$d ${getMonth(m+1)} $y")
                    }
                    "created_to"-> {
                        v.findViewById<EditText>(R.id.etCreatedDateFilterTo).setText("$d ${getMonth(m+1)} $y")
                    }
                    "created_from"-> {
                        v.findViewById<EditText>(R.id.etCreatedDateFilterFrom).setText("$d ${getMonth(m+1)} $y")
                    }
                    else -> {
                        v.findViewById<EditText>(R.id.etCompleteDateFilterTo).setText("$d ${getMonth(m+1)} $y")
                    }
                }
            } else {
                // The four tags that have a detail block swap their placeholder message for the
                // value wrapper. Any other tag skips this step.
                when (tag) {
                    "due" -> {
                        v.findViewById<View>(R.id.llDueDetailWrapperAltTask).visibility = View.VISIBLE
                        v.findViewById<View>(R.id.llDueDetailMessageAltTask).visibility = View.GONE
                    }
                    "plan" -> {
                        v.findViewById<View>(R.id.llPlanDetailWrapperAltTask).visibility = View.VISIBLE
                        v.findViewById<View>(R.id.llPlanDetailMessageAltTask).visibility = View.GONE
                    }
                    "start" -> {
                        v.findViewById<View>(R.id.llStartDetailWrapperAltTask).visibility = View.VISIBLE
                        v.findViewById<View>(R.id.llStartDetailMessageAltTask).visibility = View.GONE
                    }
                    "remind" -> {
                        v.findViewById<View>(R.id.llRemindDetailWrapperAltTask).visibility = View.VISIBLE
                        v.findViewById<View>(R.id.llRemindDetailMessageAltTask).visibility = View.GONE
                    }
                }
                // Numeric fields accept fewer digits, so "2024-3-5" parses. Example: y=2024, m=2,
                // d=5 gives March 5.
                val tempDate = formatSave.parse("$y-${m+1}-$d")
                val datePerform = format.format(tempDate)

                // Every tag other than due, plan and remind, "new" included, writes to the start
                // date and appends the start time.
                when (tag) {
                    "due"-> {
                        v.findViewById<TextView>(R.id.tvDueDate).text = datePerform
                    }
                    "plan"-> {
                        v.findViewById<TextView>(R.id.tvPlanDate).text = datePerform
                    }
                    "remind"-> {
                        v.findViewById<TextView>(R.id.tvRemindDate).text = datePerform
                    }
                    else -> {
                        v.findViewById<TextView>(R.id.tvStartDate).text =
                            datePerform + " - " + v.findViewById<TextView>(R.id.tvStartTime).text
                        try {
                            // This is the gap in minutes between the start time and now, with now
                            // formatted to minute precision. The alert shows only when the start
                            // is 1 to 1,500,000 minutes ahead and no due date is set. A start two
                            // hours ahead gives 120.
                            if ((
                                        SimpleDateFormat("yyyy-MM-dd HH:mm",
                                            Locale(AppInfo.getLanguage(this))).
                                        parse(v.findViewById<TextView>(R.id.tvStartTime).text.toString()).
                                        time - SimpleDateFormat("yyyy-MM-dd HH:mm",
                                            Locale(AppInfo.getLanguage(this))).
                                        format(Date()).
                                        toDate("yyyy-MM-dd HH:mm").
                                        time) / 60000
                                                in 1..1500000 &&
                                v.findViewById<TextView>(R.id.tvDueDate).text == getString(R.string.still_unassign)
                            ) {
                                showAlertDialogLimit(this)
                            }
                        } catch (error: Exception) {
                            print(error)
                        }
                    }
                }

                // In non-filter mode the sheet closes after one pick. In filter mode it stays
                // open, and each date change overwrites the field.
                bottomDateDialog.dismiss()
            }
        }

    }

}
