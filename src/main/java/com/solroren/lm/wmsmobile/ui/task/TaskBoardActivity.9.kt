package com.solroren.lm.wmsmobile.ui.task

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.task.Collaborator
import com.solroren.lm.wmsmobile.data.model_response.task.Tag
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.AppInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Task board screen. The handlers below serve the filter dialog: they open the
 * pickers, change or reset single filters and sorting, and apply or clear the filter.
 */
class TaskBoardActivity : AppCompatActivity(), TaskContract.View, OnStartDragListener {

    private var dialogFilterProject: AlertDialog? = null

    private var isFiltered : Boolean = false
    private var filterTitle: String? = null
    internal var isMyTask: Boolean = false
    internal var filterAssignName: String? = null
    internal var filterAssignId: Int? = null
    private var filterDateFrom: String? = null
    private var filterDateTo: String? = null
    private var filterCreatedDateFrom: String? = null
    private var filterCreatedDateTo: String? = null
    private var filterCompleteDateFrom: String? = null
    private var filterCompleteDateTo: String? = null
    private var collaborators: ArrayList<Collaborator> = ArrayList()
    private var tags: ArrayList<Tag> = ArrayList()
    private var filterCollaborators: ArrayList<Int> = ArrayList()
    private var filterTags: ArrayList<Int> = ArrayList()

    private var isDueSoon: Boolean = false
    private var isCompletedToday: Boolean = false
    private var isCreatedToday: Boolean = false
    private var isCalendarView: Boolean = false
    internal var filterPriorityName: String? = null
    internal var filterPriorityId: Int? = null
    private var isLimit = 10
    
    /**
     * Every handler takes the activity explicitly and the dialog's root view. The tapped view is
     * never read.
     */
    private fun openFilterProjectLambda139(activity: TaskBoardActivity, view: View, clicked: View) {
        if (activity.isCreatedToday) {
            activity.showToast("Please uncheck today filter.")
        } else {
            activity.showDateBottom(view, "complete_from", true)
        }

    }

    
    private fun openFilterProjectLambda140(activity: TaskBoardActivity, view: View, clicked: View) {
        if (activity.isCreatedToday) {
            activity.showToast("Please uncheck today filter.")
        } else {
            activity.showDateBottom(view, "complete_to", true)
        }

    }

    
    private fun openFilterProjectLambda141(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.showPriorityBottom(view, true)
    }

    
    private fun openFilterProjectLambda142(activity: TaskBoardActivity, view: View, clicked: View) {
        // Choosing a summary also sets status "N". Choosing "Y" therefore resets the summary, so
        // the two never contradict each other.
        activity.showStatusAble("Y", view)
        activity.resetSummaryAble(view)
    }

    
    private fun openFilterProjectLambda143(activity: TaskBoardActivity, view: View, clicked: View) {
        // Choosing "N" keeps the current summary, since every summary already goes with status
        // "N".
        activity.showStatusAble("N", view)
    }

    
    private fun openFilterProjectLambda144(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.showCollaboratorBottom(view)
    }

    
    private fun openFilterProjectLambda145(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.showTagBottom(view)
    }

    
    private fun openFilterProjectLambda146(activity: TaskBoardActivity, view: View, clicked: View) {
        // A summary is always paired with status "N". Setting the summary first and the status
        // second keeps that pairing.
        activity.showSummaryAble("OVERDUE", view)
        activity.showStatusAble("N", view)
    }

    
    private fun openFilterProjectLambda147(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.showSummaryAble("UNTRACKED", view)
        activity.showStatusAble("N", view)
    }

    
    private fun openFilterProjectLambda148(activity: TaskBoardActivity, view: View, clicked: View) {
        // Both the stored title and its field are emptied, and then checkFilterRemove re-evaluates
        // the dialog against the new state.
        activity.filterTitle = null
        view.findViewById<EditText>(R.id_2.etTitleFilter).setText(null as String?)
        activity.checkFilterRemove(view)
    }

    
    private fun openFilterProjectLambda149(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.isMyTask = false
        activity.filterAssignName = null
        activity.filterAssignId = null
        activity.findViewById<RelativeLayout>(R.id_2.filterMyTask).setBackgroundResource(R.drawable.cornerfull_grey3)
        view.findViewById<EditText>(R.id_2.etAssignFilter).setText(null as String?)
        activity.checkFilterRemove(view)
    }

    
    private fun openFilterProjectLambda150(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.filterDateFrom = null
        activity.filterDateTo = null
        view.findViewById<EditText>(R.id_2.etDueDateFilterFrom).setText(null as String?)
        view.findViewById<EditText>(R.id_2.etDueDateFilterTo).setText(null as String?)
        // This flag is only ever turned off here, never on, so due soon always ends unchecked
        // after the range is cleared. checkDueSoon then redraws from that state.
        if (activity.isDueSoon) {
            activity.isDueSoon = activity.isDueSoon.not()
        }

        activity.checkDueSoon(view, true)
        activity.checkFilterRemove(view)
    }

    
    /**
     * This is the same reset as the handler above, attached to a second control.
     */
    private fun openFilterProjectLambda151(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.filterDateFrom = null
        activity.filterDateTo = null
        view.findViewById<EditText>(R.id_2.etDueDateFilterFrom).setText(null as String?)
        view.findViewById<EditText>(R.id_2.etDueDateFilterTo).setText(null as String?)
        if (activity.isDueSoon) {
            activity.isDueSoon = activity.isDueSoon.not()
        }

        activity.checkDueSoon(view, true)
        activity.checkFilterRemove(view)
    }

    
    private fun openFilterProjectLambda152(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.filterCreatedDateFrom = null
        activity.filterCreatedDateTo = null
        view.findViewById<EditText>(R.id_2.etCreatedDateFilterFrom).setText(null as String?)
        view.findViewById<EditText>(R.id_2.etCreatedDateFilterTo).setText(null as String?)
        // As with due soon, created today always ends unchecked once its range is cleared.
        if (activity.isCreatedToday) {
            activity.isCreatedToday = activity.isCreatedToday.not()
        }

        activity.checkCreatedToday(view, true)
        activity.checkFilterRemove(view)
    }

    
    private fun openFilterProjectLambda153(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.filterCreatedDateFrom = null
        activity.filterCreatedDateTo = null
        view.findViewById<EditText>(R.id_2.etCreatedDateFilterFrom).setText(null as String?)
        view.findViewById<EditText>(R.id_2.etCreatedDateFilterTo).setText(null as String?)
        if (activity.isCreatedToday) {
            activity.isCreatedToday = activity.isCreatedToday.not()
        }

        activity.checkCreatedToday(view, true)
        activity.checkFilterRemove(view)
    }

    
    private fun openFilterProjectLambda154(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.filterCompleteDateFrom = null
        activity.filterCompleteDateTo = null
        view.findViewById<EditText>(R.id_2.etCompleteDateFilterFrom).setText(null as String?)
        view.findViewById<EditText>(R.id_2.etCompleteDateFilterTo).setText(null as String?)
        // As with due soon, completed today always ends unchecked once its range is cleared.
        if (activity.isCompletedToday) {
            activity.isCompletedToday = activity.isCompletedToday.not()
        }

        activity.checkCompleteToday(view, true)
        activity.checkFilterRemove(view)
    }

    
    private fun openFilterProjectLambda155(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.filterCompleteDateFrom = null
        activity.filterCompleteDateTo = null
        view.findViewById<EditText>(R.id_2.etCompleteDateFilterFrom).setText(null as String?)
        view.findViewById<EditText>(R.id_2.etCompleteDateFilterTo).setText(null as String?)
        if (activity.isCompletedToday) {
            activity.isCompletedToday = activity.isCompletedToday.not()
        }

        activity.checkCompleteToday(view, true)
        activity.checkFilterRemove(view)
    }

    
    private fun openFilterProjectLambda156(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.filterPriorityName = null
        activity.filterPriorityId = null
        view.findViewById<EditText>(R.id_2.etPriorityFilter).setText("")
        activity.checkFilterRemove(view)
    }

    
    private fun openFilterProjectLambda157(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.resetStatusAble(view)
        activity.resetSummaryAble(view)
    }

    
    private fun openFilterProjectLambda158(activity: TaskBoardActivity, view: View, clicked: View) {
        // The picked Collaborator objects and their ids are cleared together, so the chosen list
        // and the ids sent with the filter stay in step.
        activity.collaborators.clear()
        activity.filterCollaborators.clear()
        view.findViewById<EditText>(R.id_2.etCollaboratorFilter).setText("")
        activity.checkFilterRemove(view)
    }

    
    private fun openFilterProjectLambda159(activity: TaskBoardActivity, view: View, clicked: View) {
        // Tags and tag ids are cleared together for the same reason as collaborators.
        activity.tags.clear()
        activity.filterTags.clear()
        view.findViewById<EditText>(R.id_2.etTagFilter).setText("")
        activity.checkFilterRemove(view)
    }

    
    private fun openFilterProjectLambda160(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.resetSummaryAble(view)
    }

    
    private fun openFilterProjectLambda161(activity: TaskBoardActivity, view: View, clicked: View) {
        val sortIcon: ImageView = view.findViewById<ImageView>(R.id_2.ivTitleSort)
        activity.setSorting("title", sortIcon, view)
    }

    
    private fun openFilterProjectLambda162(activity: TaskBoardActivity, view: View, clicked: View) {
        val sortIcon: ImageView = view.findViewById<ImageView>(R.id_2.ivAssignSort)
        activity.setSorting("assignee", sortIcon, view)
    }

    
    private fun openFilterProjectLambda163(activity: TaskBoardActivity, view: View, clicked: View) {
        val sortIcon: ImageView = view.findViewById<ImageView>(R.id_2.ivDueDateSort)
        activity.setSorting("due_date", sortIcon, view)
    }

    
    private fun openFilterProjectLambda164(activity: TaskBoardActivity, view: View, clicked: View) {
        val sortIcon: ImageView = view.findViewById<ImageView>(R.id_2.ivCreatedDateSort)
        activity.setSorting("created_date", sortIcon, view)
    }

    
    private fun openFilterProjectLambda165(activity: TaskBoardActivity, view: View, clicked: View) {
        val sortIcon: ImageView = view.findViewById<ImageView>(R.id_2.ivCompleteDateSort)
        activity.setSorting("complete_date", sortIcon, view)
    }

    
    private fun openFilterProjectLambda166(activity: TaskBoardActivity, view: View, clicked: View) {
        val sortIcon: ImageView = view.findViewById<ImageView>(R.id_2.ivPrioritySort)
        activity.setSorting("priority", sortIcon, view)
    }

    
    private fun openFilterProjectLambda167(activity: TaskBoardActivity, view: View, clicked: View) {
        val sortIcon: ImageView = view.findViewById<ImageView>(R.id_2.ivStatusSort)
        // The status column sorts by the "complete" key.
        activity.setSorting("complete", sortIcon, view)
    }

    
    private fun openFilterProjectLambda168(activity: TaskBoardActivity, view: View, clicked: View) {
        val sortIcon: ImageView = view.findViewById<ImageView>(R.id_2.ivCollaboratorSort)
        activity.setSorting("collaborator", sortIcon, view)
    }

    
    private fun openFilterProjectLambda169(activity: TaskBoardActivity, view: View, clicked: View) {
        // A tap flips the due soon flag. checkDueSoon and checkFilterRemove then refresh the
        // dialog from the new value.
        activity.isDueSoon = activity.isDueSoon.not()
        activity.checkDueSoon(view, true)
        activity.checkFilterRemove(view)
    }

    
    private fun openFilterProjectLambda170(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.isCreatedToday = activity.isCreatedToday.not()
        activity.checkCreatedToday(view, true)
        activity.checkFilterRemove(view)
    }

    
    private fun openFilterProjectLambda171(activity: TaskBoardActivity, view: View, clicked: View) {
        activity.isCompletedToday = activity.isCompletedToday.not()
        activity.checkCompleteToday(view, true)
        activity.checkFilterRemove(view)
    }

    
    /**
     * cancel() also runs any cancel listener on the dialog, while apply and clear close it with
     * dismiss(). The safe call does nothing if the dialog was never built.
     */
    private fun openFilterProjectLambda172(activity: TaskBoardActivity, clicked: View) {
        activity.dialogFilterProject?.cancel()
    }

    
    private fun openFilterProjectLambda173(activity: TaskBoardActivity, view: View, clicked: View) {
        // All state is reset before checkFilterRemove and checkFilterSign, so both read the
        // cleared values. The dialog is closed before the reload.
        activity.isFiltered = false
        // Calendar view asks for a limit of 0 and the list asks for 10, the same as the field's
        // default.
        activity.isLimit = if (activity.isCalendarView) 0 else 10
        activity.resetFilter()
        activity.checkFilterRemove(view)
        activity.checkFilterSign()
        activity.dialogFilterProject?.dismiss()
        activity.getProjectDetail("cleared")
    }

    
    // Applies the filter; a due date range is only accepted when its end is not before its start.
    private fun openFilterProjectLambda174(activity: TaskBoardActivity, clicked: View) {
        // The order check runs only when both due date bounds are set. With one bound or none, the
        // filter is applied without any check.
        if (activity.filterDateFrom != null && activity.filterDateTo != null) {
            // Both bounds are parsed with the "yyyy-MM-dd" pattern in the app's language locale.
            // parse throws if a stored bound is in any other shape, so the stored bounds must use
            // this format.
            val fromFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(activity)))
            val startDate: Date = fromFormat.parse(activity.filterDateFrom)
            val toFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale(AppInfo.getLanguage(activity)))
            val endDate: Date = toFormat.parse(activity.filterDateTo)
            // compareTo is below zero only when the end precedes the start, so a range where both
            // ends are the same day is accepted. On rejection the dialog stays open and nothing is
            // reloaded.
            if (endDate.compareTo(startDate) < 0) {
                activity.showToast("End Date can not larger Start Date")
            } else {
                activity.checkIsFiltered()
                activity.checkFilterSign()
                activity.dialogFilterProject?.dismiss()
                activity.getProjectDetail("cleared")
            }
        } else {
            // The same limit rule applies as when clearing: 0 in calendar view, 10 otherwise.
            if (activity.isCalendarView) {
                activity.isLimit = 0
            } else {
                activity.isLimit = 10
            }

            activity.checkIsFiltered()
            activity.checkFilterSign()
            activity.dialogFilterProject?.dismiss()
            activity.getProjectDetail("cleared")
        }
    }

}
