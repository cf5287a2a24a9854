package com.solroren.lm.wmsmobile.ui.leave.list

import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.View
import android.widget.CalendarView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Leave
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap

// This file shows part 8 of 12 of the LeaveListWaitingFragment class. This part holds the
// leave edit dialog handlers, the start and end date pickers, the multi-select buttons,
// the filter reset display and the indefinite snackbar.
//
// Members used here and declared in other parts:
//   private fun apiDurationLeave()
//   private fun apiUpdateLeave()
//   private fun apiUpload(file: File, c: View, b: String)
//   private fun checkSelectedMode()
//   private fun diffDaysEnd(year: Int, month: Int, dayOfMonth: Int): Long
//   private fun initCalendarEnd(view: View)
//   private fun initCalendarStart(view: View)
//   private fun showDialogApprove(isMulti: Boolean)
//   private fun showDialogReject(isMulti: Boolean)
//   private fun showStartDateDialogLambda83(fragment: LeaveListWaitingFragment, view: CalendarView, year: Int, month: Int, dayOfMonth: Int)
//   private fun validateEdit(): Boolean
//   fun showLoadingDialog()
//   fun showToast(message: String)
class LeaveListWaitingFragment : BaseFragment(), LeaveContract.MyView {

    // adapter
    private var adapterLeave: LeaveAdapter? = null

    // leave list
    private var listLeaves = ArrayList<Leave>()

    // multi action
    private var multiListLeaves = ArrayList<Leave>()

    // sort filter
    private var isFiltered: Boolean = false
    private var isSorted: Boolean = false

    // add
    private var addMaxDay: String? = null
    private var addEtStartDate: EditText? = null
    private var sendStartDate: String? = null
    private var sendEndDate: String? = null
    private var addEtEndDate: EditText? = null

    private var attachmentAddToSubmit = ArrayList<String>()

    private var attachmentAdd = ArrayList<AttachmentAnnouncement>()

    // number of attachments uploaded so far in the current submit
    private var isCounter = 0

    // guards against submitting the edit twice
    private var isFirstClick = true

    // leave type and balance
    var spinnerTypeValue: String? = null
    var typeIsNull = false
    private var realMaxDay: Int? = null

    // selected dates, keyed by "year", "month" and "day"
    private var currStartDate = HashMap<String, Int>()
    private var currEndDate = HashMap<String, Int>()

    // edit
    private var dialogEditLeave: AlertDialog? = null
    private var editEtStartDate: EditText? = null
    private var editEtEndDate: EditText? = null

    private var rootViewAddDialog: RelativeLayout? = null

    private lateinit var rootView: View

    private lateinit var bottomSheetDialog: BottomSheetDialog

    private var snackBarDialogAdd: Snackbar? = null

    private fun showEditDialogLambda67(fragment: LeaveListWaitingFragment, view: View) {

        if(fragment.typeIsNull){
            fragment.showToast(fragment.getString(R.string.loading_balance))
        } else if (fragment.currStartDate == HashMap<String, Int>()) {
            fragment.editEtStartDate?.error = fragment.getString(R.string.start_date_is_required)
            fragment.showToast(fragment.getString(R.string.please_select_start_date))
        } else {
            fragment.showEndDateDialog()
        }
    }
    private fun showEditDialogLambda70Lambda69(
        fragment: LeaveListWaitingFragment,
        view: View,
        otherView: View,
        hasFocus: Boolean
    ) {
        if (hasFocus) {
            val window = fragment.dialogEditLeave!!.window
            val layout = view.findViewById<RelativeLayout>(R.id.dialogEditRoot)
            layout.viewTreeObserver.addOnGlobalLayoutListener {
                val rect = Rect()
                window?.decorView?.getWindowVisibleDisplayFrame(rect)   //rect will be populated with the visible area of the window
                val dialogHeight: Int = layout.height
                // The visible frame is subtracted from the dialog height to get the part covered
                // by the keyboard, e.g. a 1800 px dialog with a visible frame of top 0 and bottom
                // 1100 gives 700 px of bottom padding. A negative difference means the keyboard is
                // gone, so the padding is cleared.
                val heightDiff = dialogHeight - (rect.bottom + rect.top)
                if (heightDiff > 0) {
                    val linearLayoutEdit = view.findViewById<LinearLayout>(R.id.linearEditRoot)
                    linearLayoutEdit.setPadding(0, 0, 0, heightDiff) //adjust the layout + keyboard height
                } else if (heightDiff < 0) {
                    val linearLayoutEdit = view.findViewById<LinearLayout>(R.id.linearEditRoot)
                    linearLayoutEdit.setPadding(0, 0, 0, 0)
                }
            }
        } else {
            view.findViewById<LinearLayout>(R.id.etDescription_wrapper)
                .setBackgroundResource(R.drawable.cornerfull_stroke_grey)
        }
    }

    private fun showEditDialogLambda72(
        fragment: LeaveListWaitingFragment,
        v: View,
        otherView: View
    ) {

        // isFirstClick stops a second tap from sending the edit again. The upload counter and the
        // collected attachment list are reset so results from an earlier submit are not mixed in.
        if (fragment.validateEdit() && fragment.isFirstClick) {
          fragment.isFirstClick = false
            fragment.isCounter = 0
            fragment.attachmentAddToSubmit.clear()
            fragment.showLoadingDialog()

            // With attachments, only the uploads are started here, one per file. apiUpdateLeave is
            // called directly only when there is nothing to upload.
            if (fragment.attachmentAdd.isNotEmpty()) {
                for (attachment in fragment.attachmentAdd) {
                    val file = File(attachment.url)
                    fragment.apiUpload(file, v, "edit")
                }
            } else {
                fragment.apiUpdateLeave()
            }

        }
    }

        @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "SimpleDateFormat")
    private fun showEndDateDialog() {

        val inflater = this.layoutInflater
        val dialogAdd = inflater?.inflate(R.layout.dialog_date_leave, null)

        // The field is replaced on every open, so dismiss in the listener acts on the sheet just
        // shown.
        bottomSheetDialog = BottomSheetDialog(dialogAdd!!.context)
        bottomSheetDialog.setContentView(dialogAdd)
        bottomSheetDialog.show()

        if (spinnerTypeValue != "Annual Leave") {
            val disableEnd = this.addMaxDay
            // For any type other than "Annual Leave", the max day count arrives as a decimal
            // string, e.g. "3.0" becomes 3. It is set before the end calendar is initialised, and
            // the !! throws if addMaxDay is still null.
            this.realMaxDay = disableEnd!!.replace(".0","").toInt()
        }

        initCalendarEnd(dialogAdd)

        if(currEndDate != HashMap<String, Int>()) {
            val myCalendar = Calendar.getInstance()
            // Calendar.MONTH is zero-based, like the month the CalendarView listener reports, so
            // the stored value is used unchanged.
            myCalendar[Calendar.YEAR] = currEndDate["year"]!!
            myCalendar[Calendar.MONTH] = currEndDate["month"]!!
            myCalendar[Calendar.DAY_OF_MONTH] = currEndDate["day"]!!
            val timeInMilliseconds: Long = myCalendar.timeInMillis
            dialogAdd.findViewById<CalendarView>(R.id.calendarLeave).setDate(timeInMilliseconds, true, true)
        }


        dialogAdd.findViewById<CalendarView>(R.id.calendarLeave).setOnDateChangeListener {
                _, year, month, dayOfMonth ->
            currEndDate = hashMapOf(
                "year" to year,
                "month" to month,
                "day" to dayOfMonth
            )
            // The Calendar keeps the current time of day, but both formats below show only the
            // date.
            val d = Date(
                Calendar.getInstance().apply {
                    set(year, month, dayOfMonth)
                }.time.time
            )

            // The first pattern is the text shown in the fields. The yyyy-MM-dd form is the one
            // kept for sending.
            val sdforUI = SimpleDateFormat("dd MMMM yyyy")
            val dForUI = sdforUI.format(d)

            val sdforUI2 = SimpleDateFormat("yyyy-MM-dd")
            val dForUI2 = sdforUI2.format(d)

            sendEndDate = dForUI2

            // One picker serves both the add and the edit dialogs, so both sets of fields are
            // updated. Null-safe calls skip whichever dialog is not open.
            addEtEndDate?.setText(dForUI)
            addEtEndDate?.error = null
            editEtEndDate?.setText(dForUI)
            editEtEndDate?.error = null

            if (currStartDate != HashMap<String, Int>()) {
                // A negative result from diffDaysEnd moves the start to the picked end day, so the
                // range never runs backwards.
                if ((diffDaysEnd(year, month, dayOfMonth)) < 0) {
                    currStartDate = hashMapOf(
                        "year" to year,
                        "month" to month,
                        "day" to dayOfMonth
                    )
                    addEtStartDate?.setText(dForUI)
                    addEtStartDate?.error = null
                    editEtStartDate?.setText(dForUI)
                    editEtStartDate?.error = null
                    sendStartDate = dForUI2
                }
            } else {
                // With no start chosen yet, the start takes the same day as the end, giving a
                // one-day range.
                currStartDate = hashMapOf(
                    "year" to year,
                    "month" to month,
                    "day" to dayOfMonth
                )
                addEtStartDate?.setText(dForUI)
                addEtStartDate?.error = null
                editEtStartDate?.setText(dForUI)
                editEtStartDate?.error = null
                sendStartDate = dForUI2
            }
            // The duration is requested only after both dates are settled, then the sheet is
            // closed.
            apiDurationLeave()
            bottomSheetDialog.dismiss()
        }
    }

    private fun showMultipleButtons() {
        // The !! throws if the fragment's view is no longer attached.
        view?.findViewById<View>(R.id.inSortFilter)!!.visibility = View.GONE
        view?.findViewById<LinearLayout>(R.id.approvalSelected)!!.visibility = View.VISIBLE

        view?.findViewById<TextView>(R.id.cancelButton)!!.setOnClickListener {
            multiListLeaves.clear()
            checkSelectedMode()
            // Each leave's flag is cleared and the adapter refreshed so no row stays checked after
            // cancelling.
            for (i in listLeaves.indices) {
                listLeaves[i].isSelected = false
            }
            adapterLeave!!.notifyDataSetChanged()
        }
        view?.findViewById<TextView>(R.id.rejectMultiButton)!!.setOnClickListener {
            showDialogReject(true)
        }
        view?.findViewById<TextView>(R.id.approvedMultiButton)!!.setOnClickListener {
            showDialogApprove(true)
        }
    }

    private fun showResetFilter() {
        // The reset-all link shows while either a filter or a sort is active.
        if (isFiltered || isSorted) {
            rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.VISIBLE
        } else {
            rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
        }
    }

    private fun showSnackIndefinite(messageDetail: String) {
        if (rootViewAddDialog != null) {
            // An indefinite snackbar stays until dismissed, so it is kept in a field. Nothing is
            // shown while the add dialog root is null.
            snackBarDialogAdd =
                Snackbar.make(rootViewAddDialog!!, messageDetail, Snackbar.LENGTH_INDEFINITE)
            snackBarDialogAdd?.show()
        }
    }

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "SimpleDateFormat")
    private fun showStartDateDialog() {


        val inflater = this.layoutInflater
        val dialogAdd = inflater?.inflate(R.layout.dialog_date_leave, null)
        bottomSheetDialog = BottomSheetDialog(dialogAdd!!.context)
        bottomSheetDialog.setContentView(dialogAdd)
        bottomSheetDialog.show()


        initCalendarStart(dialogAdd)

        if (currStartDate != HashMap<String, Int>()) {
            val myCalendar = Calendar.getInstance()
            myCalendar[Calendar.YEAR] = currStartDate["year"]!!
            myCalendar[Calendar.MONTH] = currStartDate["month"]!!
            myCalendar[Calendar.DAY_OF_MONTH] = currStartDate["day"]!!
            val timeInMilliseconds: Long = myCalendar.timeInMillis
            dialogAdd.findViewById<CalendarView>(R.id.calendarLeave).setDate(timeInMilliseconds, true, true)
        }

        dialogAdd.findViewById<CalendarView>(R.id.calendarLeave).setOnDateChangeListener {
             view, year, month, dayOfMonth ->  showStartDateDialogLambda83(this, view, year, month, dayOfMonth)
        }
    }

}
