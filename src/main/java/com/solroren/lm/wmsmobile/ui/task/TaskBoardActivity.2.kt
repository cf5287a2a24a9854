package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskBoard
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.data.model_response.task.Collaborator
import com.solroren.lm.wmsmobile.data.model_response.task.Tag
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.woxthebox.draglistview.BoardView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class TaskBoardActivity : AppCompatActivity(), TaskContract.View,
    OnStartDragListener {

    internal var mBoardView: BoardView? = null
    /**
     * Kept in the same order as the columns of mBoardView; changeItemAdapterUI looks up a column's
     * name and id here by its index.
     */
    private var boards: ArrayList<TaskBoard> = ArrayList()
    /**
     * The calendar view sets this to 0; the board, list and dashboard views set it to 10.
     */
    private var isLimit = 10
    private var isCalendarView = false
    private var filterTitle: String? = null
    private var filterSummary: String? = null
    internal var filterPriorityName: String? = null
    private var filterDateFrom: String? = null
    private var filterDateTo: String? = null
    internal var filterAssignName: String? = null
    private var collaborators = ArrayList<Collaborator>()
    private var tags = ArrayList<Tag>()
    private var tempView = ""
    private var isFiltered = false
    private var isDueSoon = false
    private var isCreatedToday = false
    private var isCompletedToday = false
    private var filterStatus: String? = null
    private var filterCreatedDateFrom: String? = null
    private var filterCreatedDateTo: String? = null
    private var filterCompleteDateFrom: String? = null
    private var filterCompleteDateTo: String? = null

    // Moves the dropped item into the column it landed in and refreshes that row
    private fun changeItemAdapterUI(toColumn: Int, toRow: Int) {
        // The cast throws when the row is null or not a TaskItem, so every adapter list must hold
        // only TaskItem rows.
        val task = mBoardView?.getAdapter(toColumn)?.itemList?.get(toRow) as TaskItem
        // Index toColumn is used in both the board view and in boards, so boards must stay in the
        // same order as the board's columns.
        task.columnName = boards[toColumn].boardName
        task.columnId = boards[toColumn].boardId
        mBoardView?.getAdapter(toColumn)?.notifyItemChanged(toRow)
    }

    private fun checkBoardTitle(bt: TextView) {
        val vto = bt.viewTreeObserver
        // Line count and layout are only known after a layout pass, so the check waits for the
        // first global layout.
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val lineCount = bt.lineCount
                val lines = ArrayList<String>()
                for (i in 0 until lineCount) {
                    val start = bt.layout.getLineStart(i)
                    val end = bt.layout.getLineEnd(i)
                    val line = bt.text.substring(start, end)
                    lines.add(line)
                }

                // A single-line title is left as it is.
                if (lineCount > 1) {
                    var hasSpace = false
                    for (i in 0 until lineCount) {
                        if (hasSpace) {
                            break
                        }
                        if (lines[i].contains(" ")) {
                            hasSpace = true
                            break
                        }
                    }
                    // A title with a space anywhere is cut to one line. Without a space it loses
                    // its last line, so a three-line title gets maxLines 2.
                    if (hasSpace) {
                        bt.maxLines = 1
                    } else {
                        bt.maxLines = lines.size - 1
                    }
                }
                // The listener is removed after its first run, so the relayout caused by setting
                // maxLines does not trigger it again. Before JELLY_BEAN only the older method name
                // exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    vto.removeOnGlobalLayoutListener(this)
                } else {
                    vto.removeGlobalOnLayoutListener(this)
                }

            }
        })
    }

    /**
     * Sets or clears the "completed today" range and styles its button to match. The button is
     * styled on every call. The fields and filter values are only cleared when notFirst is true,
     * so a first call leaves existing values in place.
     */
    private fun checkCompleteToday(view: View, notFirst: Boolean) {
        if (isCompletedToday) {
            // The first format fills the visible fields in the app language. The second gives the
            // yyyy-MM-dd value kept in the filter.
            val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(this@TaskBoardActivity)))
            val dateFormat2 = SimpleDateFormat("yyyy-MM-dd")
            val c  = Calendar.getInstance()
            val today = c.time.time
            view.findViewById<EditText>(R.id.etCompleteDateFilterFrom).setText(dateFormat.format(today))
            // From and To are both today, so the range covers a single day.
            filterCompleteDateFrom = dateFormat2.format(today)
            view.findViewById<EditText>(R.id.etCompleteDateFilterTo).setText(dateFormat.format(today))
            filterCompleteDateTo = dateFormat2.format(today)
            view.findViewById<TextView>(R.id.ivCompleteTodayBtn).setBackgroundResource(R.drawable.cornerfull_blue)
            view.findViewById<TextView>(R.id.ivCompleteTodayBtn).setTextColor(resources.getColor(R.color.white))
            view.findViewById<TextView>(R.id.ivCompleteTodayBtn).setPaddingRelative(AppInfo.dpToPx(this@TaskBoardActivity, 12.0f), AppInfo.dpToPx(this@TaskBoardActivity, 6.0f), AppInfo.dpToPx(this@TaskBoardActivity, 12.0f), AppInfo.dpToPx(this@TaskBoardActivity, 6.0f))
        } else {
            if (notFirst) {
                view.findViewById<EditText>(R.id.etCompleteDateFilterFrom).setText(null)
                view.findViewById<EditText>(R.id.etCompleteDateFilterTo).setText(null)
                filterCompleteDateFrom = null
                filterCompleteDateTo = null
            }
            view.findViewById<TextView>(R.id.ivCompleteTodayBtn).setBackgroundResource(R.drawable.cornerfull_grey6)
            view.findViewById<TextView>(R.id.ivCompleteTodayBtn).setTextColor(resources.getColor(R.color.black))
            view.findViewById<TextView>(R.id.ivCompleteTodayBtn).setPaddingRelative(AppInfo.dpToPx(this@TaskBoardActivity, 12.0f), AppInfo.dpToPx(this@TaskBoardActivity, 6.0f), AppInfo.dpToPx(this@TaskBoardActivity, 12.0f), AppInfo.dpToPx(this@TaskBoardActivity, 6.0f))
        }
    }

    /**
     * Does the same as checkCompleteToday for the created-date range and its button.
     */
    private fun checkCreatedToday(view: View, notFirst: Boolean) {
        if (isCreatedToday) {
            val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(this@TaskBoardActivity)))
            val dateFormat2 = SimpleDateFormat("yyyy-MM-dd")
            val c  = Calendar.getInstance()
            val today = c.time.time
            view.findViewById<EditText>(R.id.etCreatedDateFilterFrom).setText(dateFormat.format(today))
            // From and To are both today, so the range covers a single day.
            filterCreatedDateFrom = dateFormat2.format(today)
            view.findViewById<EditText>(R.id.etCreatedDateFilterTo).setText(dateFormat.format(today))
            filterCreatedDateTo = dateFormat2.format(today)
            view.findViewById<TextView>(R.id.ivCreatedTodayBtn).setBackgroundResource(R.drawable.cornerfull_blue)
            view.findViewById<TextView>(R.id.ivCreatedTodayBtn).setTextColor(resources.getColor(R.color.white))
            view.findViewById<TextView>(R.id.ivCreatedTodayBtn).setPaddingRelative(AppInfo.dpToPx(this@TaskBoardActivity, 12.0f), AppInfo.dpToPx(this@TaskBoardActivity, 6.0f), AppInfo.dpToPx(this@TaskBoardActivity, 12.0f), AppInfo.dpToPx(this@TaskBoardActivity, 6.0f))
        } else {
            if (notFirst) {
                view.findViewById<EditText>(R.id.etCreatedDateFilterFrom).setText(null)
                view.findViewById<EditText>(R.id.etCreatedDateFilterTo).setText(null)
                filterCreatedDateFrom = null
                filterCreatedDateTo = null
            }
            view.findViewById<TextView>(R.id.ivCreatedTodayBtn).setBackgroundResource(R.drawable.cornerfull_grey6)
            view.findViewById<TextView>(R.id.ivCreatedTodayBtn).setTextColor(resources.getColor(R.color.black))
            view.findViewById<TextView>(R.id.ivCreatedTodayBtn).setPaddingRelative(AppInfo.dpToPx(this@TaskBoardActivity, 12.0f), AppInfo.dpToPx(this@TaskBoardActivity, 6.0f), AppInfo.dpToPx(this@TaskBoardActivity, 12.0f), AppInfo.dpToPx(this@TaskBoardActivity, 6.0f))
        }
    }

    @SuppressLint("SetTextI18n")
    private fun checkCurrentView() {
        findViewById<LinearLayout>(R.id.list_view).visibility = View.GONE
        findViewById<NestedScrollView>(R.id.dashboard_view).visibility = View.GONE
        findViewById<LinearLayout>(R.id.board_view_wrapper).visibility = View.GONE
        findViewById<LinearLayout>(R.id.calendar_view).visibility = View.GONE
        // The cases compare against localized strings, so tempView must hold text from the same
        // string resources in the current language.
        when (tempView) {
            this@TaskBoardActivity.getString(R.string.board) -> {
                isLimit = 10
                findViewById<RelativeLayout>(R.id.addTaskOnBoard).visibility = View.VISIBLE
                // Each view switch calls resetFilter before it shows the new view.
                resetFilter()
                isCalendarView = false
                findViewById<LinearLayout>(R.id.board_view_wrapper).visibility = View.VISIBLE
                findViewById<TextView>(R.id.viewBoardTitle).text = this@TaskBoardActivity.getString(R.string.board)
            }
            this@TaskBoardActivity.getString(R.string.list) -> {
                isLimit = 10
                findViewById<RelativeLayout>(R.id.addTaskOnBoard).visibility = View.VISIBLE
                resetFilter()
                isCalendarView = false
                findViewById<LinearLayout>(R.id.list_view).visibility = View.VISIBLE
                findViewById<TextView>(R.id.viewBoardTitle).text = this@TaskBoardActivity.getString(R.string.list)
            }
            this@TaskBoardActivity.getString(R.string.calendar) -> {
                // The calendar view hides the add-task button and sets isCalendarView, which the
                // other views clear.
                isLimit = 0
                findViewById<RelativeLayout>(R.id.addTaskOnBoard).visibility = View.GONE
                resetFilter()
                isCalendarView = true
                findViewById<LinearLayout>(R.id.calendar_view).visibility = View.VISIBLE
                findViewById<TextView>(R.id.viewBoardTitle).text = this@TaskBoardActivity.getString(R.string.calendar)
            }
            this@TaskBoardActivity.getString(R.string.dashboard) -> {
                isLimit = 10
                findViewById<RelativeLayout>(R.id.addTaskOnBoard).visibility = View.GONE
                resetFilter()
                isCalendarView = false
                findViewById<NestedScrollView>(R.id.dashboard_view).visibility = View.VISIBLE
                findViewById<TextView>(R.id.viewBoardTitle).text = this@TaskBoardActivity.getString(R.string.dashboard)
            }
        }
    }

    /**
     * Sets or clears the due-soon range and styles its button to match. As with the other date
     * buttons, the fields are only cleared when notFirst is true.
     */
    private fun checkDueSoon(view: View, notFirst: Boolean) {
        if (isDueSoon) {
            val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale(AppInfo.getLanguage(this@TaskBoardActivity)))
            val dateFormat2 = SimpleDateFormat("yyyy-MM-dd")
            val c  = Calendar.getInstance()
            val today = c.time.time
            // The range runs from today to the same date seven days later.
            c.add(Calendar.DAY_OF_YEAR, 7)
            val q7days = c.time.time
            view.findViewById<EditText>(R.id.etDueDateFilterFrom).setText(dateFormat.format(today))
            filterDateFrom = dateFormat2.format(today)
            view.findViewById<EditText>(R.id.etDueDateFilterTo).setText(dateFormat.format(q7days))
            filterDateTo = dateFormat2.format(q7days)
            view.findViewById<TextView>(R.id.ivDueSoonBtn).setBackgroundResource(R.drawable.cornerfull_blue)
            view.findViewById<TextView>(R.id.ivDueSoonBtn).setTextColor(resources.getColor(R.color.white))
            view.findViewById<TextView>(R.id.ivDueSoonBtn).setPaddingRelative(AppInfo.dpToPx(this@TaskBoardActivity, 12.0f), AppInfo.dpToPx(this@TaskBoardActivity, 6.0f), AppInfo.dpToPx(this@TaskBoardActivity, 12.0f), AppInfo.dpToPx(this@TaskBoardActivity, 6.0f))
        } else {
            if (notFirst) {
                view.findViewById<EditText>(R.id.etDueDateFilterFrom).setText(null)
                view.findViewById<EditText>(R.id.etDueDateFilterTo).setText(null)
                filterDateFrom = null
                filterDateTo = null
            }
            view.findViewById<TextView>(R.id.ivDueSoonBtn).setBackgroundResource(R.drawable.cornerfull_grey6)
            view.findViewById<TextView>(R.id.ivDueSoonBtn).setTextColor(resources.getColor(R.color.black))
            view.findViewById<TextView>(R.id.ivDueSoonBtn).setPaddingRelative(AppInfo.dpToPx(this@TaskBoardActivity, 12.0f), AppInfo.dpToPx(this@TaskBoardActivity, 6.0f), AppInfo.dpToPx(this@TaskBoardActivity, 12.0f), AppInfo.dpToPx(this@TaskBoardActivity, 6.0f))
        }
    }

    /**
     * Shows each remove icon only while its filter holds a value.
     */
    internal fun checkFilterRemove(view: View) {
        if (filterTitle != null && filterTitle != "") {
            view.findViewById<ImageView>(R.id.etTitleFilterRemove).visibility = View.VISIBLE
        } else {
            view.findViewById<ImageView>(R.id.etTitleFilterRemove).visibility = View.GONE
        }
        if (filterAssignName != null && filterAssignName != "") {
            view.findViewById<ImageView>(R.id.etAssignFilterRemove).visibility = View.VISIBLE
        } else {
            view.findViewById<ImageView>(R.id.etAssignFilterRemove).visibility = View.GONE
        }
        // Both date icons hide only when both ends are null or both are empty. If only one end is
        // set, or one is null and the other empty, both icons are shown.
        if ((filterDateFrom == null && filterDateTo == null) || (filterDateFrom == "" && filterDateTo == "")) {
            view.findViewById<ImageView>(R.id.etDueDateFilterFromRemove).visibility = View.GONE
            view.findViewById<ImageView>(R.id.etDueDateFilterToRemove).visibility = View.GONE
        } else {
            view.findViewById<ImageView>(R.id.etDueDateFilterFromRemove).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.etDueDateFilterToRemove).visibility = View.VISIBLE
        }
        if ((filterCreatedDateFrom == null && filterCreatedDateTo == null) || (filterCreatedDateFrom == "" && filterCreatedDateTo == "")) {
            view.findViewById<ImageView>(R.id.etCreatedDateFilterFromRemove).visibility = View.GONE
            view.findViewById<ImageView>(R.id.etCreatedDateFilterToRemove).visibility = View.GONE
        } else {
            view.findViewById<ImageView>(R.id.etCreatedDateFilterFromRemove).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.etCreatedDateFilterToRemove).visibility = View.VISIBLE
        }
        if ((filterCompleteDateFrom == null && filterCompleteDateTo == null) || (filterCompleteDateFrom == "" && filterCompleteDateTo == "")) {
            view.findViewById<ImageView>(R.id.etCompleteDateFilterFromRemove).visibility = View.GONE
            view.findViewById<ImageView>(R.id.etCompleteDateFilterToRemove).visibility = View.GONE
        } else {
            view.findViewById<ImageView>(R.id.etCompleteDateFilterFromRemove).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.etCompleteDateFilterToRemove).visibility = View.VISIBLE
        }
        if (filterPriorityName != null && filterPriorityName != "") {
            view.findViewById<ImageView>(R.id.etPriorityFilterRemove).visibility = View.VISIBLE
        } else {
            view.findViewById<ImageView>(R.id.etPriorityFilterRemove).visibility = View.GONE
        }
        if (filterStatus != null && filterStatus != "") {
            view.findViewById<ImageView>(R.id.etStsFilterRemove).visibility = View.VISIBLE
        } else {
            view.findViewById<ImageView>(R.id.etStsFilterRemove).visibility = View.GONE
        }
        if (collaborators.isNotEmpty()) {
            view.findViewById<ImageView>(R.id.etCollaboratorFilterRemove).visibility = View.VISIBLE
        } else {
            view.findViewById<ImageView>(R.id.etCollaboratorFilterRemove).visibility = View.GONE
        }
        if (tags.isNotEmpty()) {
            view.findViewById<ImageView>(R.id.etTagFilterRemove).visibility = View.VISIBLE
        } else {
            view.findViewById<ImageView>(R.id.etTagFilterRemove).visibility = View.GONE
        }
        if (filterSummary != null && filterSummary != "") {
            view.findViewById<ImageView>(R.id.etSummaryFilterRemove).visibility = View.VISIBLE
        } else {
            view.findViewById<ImageView>(R.id.etSummaryFilterRemove).visibility = View.GONE
        }
    }

    /**
     * The filter marker on the main screen follows isFiltered alone, not the individual filter
     * values.
     */
    private fun checkFilterSign() {
        if (isFiltered) {
            findViewById<View>(R.id.filterSign).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.filterSign).visibility = View.GONE
        }
    }

}
