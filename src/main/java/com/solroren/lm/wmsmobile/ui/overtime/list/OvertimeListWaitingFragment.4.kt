package com.solroren.lm.wmsmobile.ui.overtime.list

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.CalendarView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Overtime
import com.solroren.lm.wmsmobile.data.model_payload.ChangeStatusPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.ExcDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeRevisePayload
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap

/**
 * Shows overtime entries that are waiting for approval. It handles approve, revise and the
 * add-overtime dialog through OvertimePresenter.
 */
class OvertimeListWaitingFragment : BaseFragment(), OvertimeContract.View {

    private lateinit var overtime: Overtime
    private var isCounter = 0
    private var dialogAdd: AlertDialog? = null
    private var buttonSupport: RelativeLayout? = null
    private var rvAddOvt: RecyclerView? = null
    private lateinit var bottomSheetDialog: BottomSheetDialog

    private var multiListOvertime: ArrayList<Overtime> = ArrayList()
    private var dialogDelete: AlertDialog? = null
    private var currDate: HashMap<String, Int> = HashMap()
    private var dateStartFormatted: String? = null

    // attachment
    private var attachmentAdd: ArrayList<AttachmentAnnouncement> = ArrayList()
    private var attachmentAddToSubmit: ArrayList<String> = ArrayList()

    // add edit ovt
    private var addEtStartTime: EditText? = null
    private var addEtEndTime: EditText? = null
    private var descEditText: EditText? = null

    // presenter
    private var presenter: OvertimePresenter = OvertimePresenter(this)

    // click trigger
    private var isFirstClick = true

    lateinit var mActivity: Activity
    private fun setDataOvertime(
        etDescription: String,
        status: Int,
        isChecklistActive: Boolean
    ) {

        val excDataPayloadList = ArrayList<ExcDataPayload>()
        val leaveDataPayloadList = ArrayList<LeaveDataPayload>()

        val overtimeDataPayloadList = ArrayList<OvertimeDataPayload>()
        // With the checklist active, every selected item in multiListOvertime goes into one
        // request. Otherwise only the single overtime is sent, and it must already be set.
        if (isChecklistActive) {

            for (item in multiListOvertime) {
                val approvedBy = item.approvedBy.toString()
                val approvedLevel = item.approvedLevel.toString()
                val otId = item.otToken
                overtimeDataPayloadList.add(
                    OvertimeDataPayload(
                        approvedBy,
                        approvedLevel,
                        otId
                    )
                )
            }
        } else {
            val approvedBy = overtime.approvedBy.toString()
            val approvedLevel = overtime.approvedLevel.toString()
            val otId = overtime.otToken
            overtimeDataPayloadList.add(
                OvertimeDataPayload(
                    approvedBy,
                    approvedLevel,
                    otId
                )
            )
        }

        // Only overtime entries are sent. The exception, leave and claim lists stay empty. cusId
        // must be present and numeric, or toInt() and !! throw before the request is made.
        val approvePayload = ChangeStatusPayload(
            "Workforce Management Systems",
            PrefsHelperB.cusId!!.toInt(),
            "wms",
            excDataPayloadList,
            leaveDataPayloadList,
            overtimeDataPayloadList,
            ArrayList<ClaimDataPayload>(),
            etDescription,
            status,
            PrefsHelperB.token!!
        )
        presenter.apiApproval(approvePayload)
    }

    private fun setDataRevise(
        etDescription: String
    ) {


        // The revise request reuses approvedBy from the current overtime as its evtId.
        val evtId = overtime.approvedBy
        val cusId = PrefsHelperB.cusId!!.toInt()
        val otId = overtime.otToken
        val token = PrefsHelperB.token!!
        val revisePayload = OvertimeRevisePayload(
            "Workforce Management Systems",
            evtId,
            cusId,
            "wms",
            etDescription,
            otId,
            token
        )
        presenter.apiRevision(revisePayload)
    }


    private fun setStatusBar(alertDialog: AlertDialog?) {

        // On API 19 and 20 there is no statusBarColor, so a translucent status bar is the only way
        // to draw under it.
        if (Build.VERSION.SDK_INT in 19..20) {
            alertDialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alertDialog?.window?.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        // From Lollipop on, the translucent flag is cleared so that the transparent statusBarColor
        // set next takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            alertDialog?.window?.statusBarColor = Color.TRANSPARENT
        }

        // On API 27 and 28 the translucent flag is added again after the Lollipop block cleared
        // it, so this step has to stay after that block.
        if (Build.VERSION.SDK_INT in 27..28) {
            alertDialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    // show add overtime dialog
    private fun showAddDialog() {
        val dialogBuilder = AlertDialog.Builder(mActivity, android.R.style.Theme_Light)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_add_overtime, null)
        // Resetting the stored date makes a new add dialog open its calendar on today rather than
        // on the last picked date.
        currDate = HashMap<String, Int>()
        /**
         * go back
         */
        val btnBack = dialogView.findViewById<LinearLayout>(R.id.dialog_add_iv_back)
        val btnAdd = dialogView.findViewById<Button>(R.id.dialog_add_rl_add_overtime)
        val btnSelectDate = dialogView.findViewById<RelativeLayout>(R.id.dialog_add_rl_date)
        val tvDate = dialogView.findViewById<TextView>(R.id.dialog_add_tv_date)
        val etStartTime = dialogView.findViewById<EditText>(R.id.dialog_add_et_start_time)
        val etEndTime = dialogView.findViewById<EditText>(R.id.dialog_add_et_end_time)
        descEditText = dialogView.findViewById(R.id.dialog_add_et_description)
        addEtStartTime = dialogView.findViewById(R.id.dialog_add_et_start_time)
        addEtEndTime = dialogView.findViewById(R.id.dialog_add_et_end_time)
        buttonSupport = dialogView.findViewById(R.id.btn_attachment_add)
        rvAddOvt = dialogView.findViewById(R.id.attachment_add_ovt)

        dialogBuilder.setView(dialogView)
        dialogAdd = dialogBuilder.create()
        dialogAdd?.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Keep the keyboard hidden at first and pan the dialog when it opens
        dialogAdd?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        dialogAdd?.setOnKeyListener { _, keyCode, event: KeyEvent ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && dialogDelete == null) {
                showDeleteDialog(true)
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }
        dialogAdd?.show()
        // The window styling runs after show(), once the dialog window and its decor view exist.
        setStatusBar(dialogAdd)

        initAttachmentRv()

        /**
         * go back
         */
        btnBack.setOnClickListener {
            if (dialogDelete == null) showDeleteDialog(true)

        }
        /**
         * dialog add modul btn add click requester
         */
        btnAdd.setOnClickListener {
            if (validateAdd(dialogView)) {
                // isFirstClick is cleared before any request starts, so repeated taps cannot
                // submit the same overtime twice.
                if (isFirstClick) {
                    isFirstClick = false
                    // The counter and the list of uploaded attachments are reset before any upload
                    // starts for this submit.
                    isCounter = 0
                    attachmentAddToSubmit.clear()
                    showLoadingDialog()
                    // Each picked attachment is uploaded first. With none, the overtime is added
                    // at once.
                    if (attachmentAdd.isNotEmpty()){
                        for (item in attachmentAdd) {
                            val file = File(item.url)
                            apiUpload(file, dialogView, "add")
                        }
                    }else{
                        apiAddOvt(dialogView)
                    }
                }
            }
        }
        /**
         * calendar
         */
        btnSelectDate.setOnClickListener {
            showDateDialog(dialogView, "add")
        }
        etStartTime.setOnClickListener {
            showTimePickerBottom("start")
        }

        etEndTime.setOnClickListener {
            showTimePickerBottom("end")
        }

        buttonSupport?.setOnClickListener {
            startDialogGalleryCamera()
        }

        //Focus listener for checking keyboard status
        dialogView.findViewById<EditText>(R.id.dialog_add_et_description)
            .setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    val window = dialogAdd!!.window
                    val content =
                        dialogView.findViewById<View>(R.id.dialog_add_rl_rootview) as RelativeLayout


                    // The padding is recomputed on every layout pass while the description has
                    // focus, so it follows the keyboard opening and closing.
                    content.viewTreeObserver.addOnGlobalLayoutListener {
                        val r = Rect()
                        window?.decorView?.getWindowVisibleDisplayFrame(r)
                        val contentViewTop = content.height
                        val visibleWindowBottom = r.bottom + r.top
                        // For example, content height 1800 with a visible frame of top 0 and
                        // bottom 1100 gives 700 px of bottom padding. A difference of exactly zero
                        // leaves the current padding as it is.
                        val heightDiff = contentViewTop - visibleWindowBottom //To check how much vertical space on bottom the screen is occupying now

                        if (heightDiff > 0) {
                            dialogView.findViewById<LinearLayout>(R.id.linearAddRoot)
                                .setPadding(0, 0, 0, heightDiff)
                        } else if (heightDiff < 0) {
                            dialogView.findViewById<LinearLayout>(R.id.linearAddRoot)
                                .setPadding(0, 0, 0, 0)
                        }
                    }

                } else {
                    dialogView.findViewById<LinearLayout>(R.id.etDescription_add_wrapper)
                        .setBackgroundResource(R.drawable.cornerfull_stroke_grey)
                }

            }
    }

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "SimpleDateFormat")
    private fun showDateDialog(dialogView:View, tag:String ){
        val viewShortcut = layoutInflater.inflate(R.layout.dialog_date_bottom, null)

        bottomSheetDialog = BottomSheetDialog(viewShortcut.context)


        bottomSheetDialog.setContentView(viewShortcut)
        bottomSheetDialog.show()

        // set last date if has value
        if (currDate != HashMap<String, Int>() ){
            val mCalendarLast = Calendar.getInstance()
            mCalendarLast.set(currDate["year"]!!, currDate["month"]!!, currDate["day"]!!)
            val calendarLast = mCalendarLast.timeInMillis
            viewShortcut.findViewById<CalendarView>(R.id.calendarBottom).setDate(calendarLast, true, true)
        }

        viewShortcut.findViewById<CalendarView>(R.id.calendarBottom).setOnDateChangeListener { view, year, month, dayOfMonth ->

            // this is for checker for change month
            currDate = hashMapOf("year" to year, "month" to month, "day" to dayOfMonth)
            var mCalendar = Calendar.getInstance()
            // CalendarView months are 0-based, as Calendar.set expects. The time of day stays the
            // current time, and it appears in the HH:mm part of dateStartFormatted.
            mCalendar.set(year, month, dayOfMonth)
            var selectedDate = mCalendar.time
            val dateLong = selectedDate.time
            val date = Date(dateLong)


            val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
            dateStartFormatted = format.format(date)

            // The "dd MMM yyyy" text is only for display. The presenter gets the "yyyy-MM-dd"
            // form.
            val formatSubmit = SimpleDateFormat("dd MMM yyyy")
            val sdt = formatSubmit.format(date)
            val sf2 = SimpleDateFormat("yyyy-MM-dd")

            val sdt2 = sf2.format(date)

            // Any tag other than "add" writes to the edit dialog's date and error views, so
            // dialogView must be the matching layout.
            if (tag == "add"){
                dialogView.findViewById<TextView>(R.id.dialog_add_tv_date).text = sdt
                dialogView.findViewById<TextView>(R.id.dialog_add_tv_date).setTextColor(Color.BLACK)
                dialogView.findViewById<ImageView>(R.id.dialog_add_iv_error_date).visibility = View.GONE
            }else{
                dialogView.findViewById<TextView>(R.id.dialog_edit_tv_date).text = sdt
                dialogView.findViewById<TextView>(R.id.dialog_edit_tv_date).setTextColor(Color.BLACK)
                dialogView.findViewById<ImageView>(R.id.dialog_edit_iv_error_date).visibility = View.GONE
            }


            bottomSheetDialog.dismiss()
            ": $sdt2"
            presenter.apiOvtDescription(sdt2)
        }

    }

}
