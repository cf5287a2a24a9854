package com.solroren.lm.wmsmobile.ui.exceptional.list

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.CalendarView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

class ExceptionalListWaitingFragment : BaseFragment(), ExceptionalListContract.MyView {

    private var dateStartFormatted : String? = null
    private var excTagFirstLoad : Boolean = false
    internal lateinit var mActivity: Activity
    private var dialogAddExcept : AlertDialog? = null
    private var dialogDelete : AlertDialog? = null
    private var dialogApprove : AlertDialog? = null
    private var btnAddExceptional : Button? = null
    private var  iconErrorType : ImageView? = null
    private var  iconErrorDate : ImageView? = null
    private var  editIconErrorDate : ImageView? = null
    private var tvDateDialog  : TextView? = null
    private var addEtStartTime  : EditText? = null
    private var addEtEndTime  : EditText? = null
    private var  addEtDescription  : EditText? = null
    private var  etStartLocation  : EditText? = null
    private var  etEndLocation  : EditText? = null
    private var containerTime  : LinearLayout? = null
    private var buttonSupport : RelativeLayout? = null
    private var locationNameStart: String? = null
    private var locationNameEnd: String? = null
    private var sendLatStart: Double? = null
    private var sendLngStart: Double? = null
    private var sendLatEnd: Double? = null
    private var sendLngEnd: Double? = null
    private var sendAddressStart: String? = null
    private var sendAddressEnd: String? = null
    private var rvAddExcept : RecyclerView? = null
    private lateinit var bottomSheetDialog: BottomSheetDialog
    private var currDate: HashMap<String, Int> = HashMap()

    private fun showAddDialog() {
        // Theme_Light gives the add form a full-screen window.
        val mBuilder = AlertDialog.Builder(mActivity, android.R.style.Theme_Light)
        val mView = mActivity.layoutInflater.inflate(R.layout.dialog_add_exceptional, null)

        val btnBack = mView.findViewById<LinearLayout>(R.id.buttonImageViewBack)
        getOffices()
        excTagFirstLoad = true
        currDate = hashMapOf()
        tvDateDialog = mView.findViewById(R.id.tvTitleDate)
        addEtStartTime = mView.findViewById(R.id.et_start_time)
        addEtEndTime = mView.findViewById(R.id.et_end_time)
        addEtDescription = mView.findViewById(R.id.etDescription)
        etStartLocation = mView.findViewById(R.id.et_start_location)
        etEndLocation = mView.findViewById(R.id.et_end_location)
        // Cleared on every open so locations from an earlier form never carry over.
        locationNameStart = null
        locationNameEnd = null
        sendLatStart = null
        sendLngStart = null
        sendAddressStart = null

        sendLatEnd = null
        sendLngEnd = null
        sendAddressEnd = null
        iconErrorType = mView.findViewById(R.id.iv_error_type)
        containerTime = mView.findViewById(R.id.ll_container_time)
        btnAddExceptional=mView.findViewById(R.id.btnAddException)
        buttonSupport=mView.findViewById(R.id.buttonAttachmentSupport)
        rvAddExcept = mView.findViewById(R.id.attachment_add_except)

        val lang = AppInfo.getLanguage(mActivity)
        // Month names follow the app's chosen language rather than the device's.
        val locale = Locale(lang)
        val todate = SimpleDateFormat("dd MMMM yyyy", locale).format(Date())
        tvDateDialog?.text= todate.toString()
        tvDateDialog?.setTextColor(Color.BLACK)

        initValueCalendar(true)
        // Set again after initValueCalendar so the flag is true when the dialog opens, whatever
        // that call does with it.
        excTagFirstLoad = true

        mBuilder.setView(mView)
        dialogAddExcept = mBuilder.create()
        dialogAddExcept?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // The keyboard stays hidden until a field is tapped, and the window pans instead of
        // resizing.
        dialogAddExcept?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        setStatusBar(dialogAddExcept!!)
        // Back key asks for confirmation instead of closing the form directly
        dialogAddExcept?.setOnKeyListener { _, keyCode, event ->
            var status = false
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK){
                // When no confirmation is open, the back key opens one and returns true, so the
                // key is consumed and the form stays open. The null check keeps a second
                // confirmation from stacking on the first.
                status = if (dialogDelete==null){
                    showDialogDelete(true)
                    true
                }else{
                    false
                }
            }
            status
        }

        dialogAddExcept?.show()
        initAttachmentRv()
        initTypeRecycler(mView)
        checkListType(mView,"No Attendance Record", "add")
        dialogAddOnClick(mView)

        btnBack.setOnClickListener{
            if (dialogDelete==null){
                showDialogDelete(true)
            }
        }


        mView.findViewById<EditText>(R.id.etDescription).onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    val window: Window? = dialogAddExcept?.window
                    val activityRoot = mView.findViewById<RelativeLayout>(R.id.activityExceptionalListOverview)

                    // ADJUST PADDING LINEAR SAAT KEYBOARD MUNCUL
                    activityRoot.viewTreeObserver.addOnGlobalLayoutListener {
                        var rect= Rect()
                        window?.decorView?.getWindowVisibleDisplayFrame(rect)
                        // The visible frame's bottom plus its top offset, taken from the root
                        // height, gives the part hidden by the keyboard. With a root of 1800 and a
                        // visible frame from 0 to 1100, the bottom padding becomes 700 so the
                        // content lifts above the keyboard. A negative difference clears the
                        // padding, and zero leaves it as it is.
                        val heightRoot = rect.bottom+rect.top

                        val totalHeight = activityRoot.height
                        val heightDiff = totalHeight-heightRoot
                        if (heightDiff>0){
                            mView.findViewById<LinearLayout>(R.id.linearAddRoot).setPadding(0,0,0,heightDiff)
                        }else if (heightDiff < 0){
                            mView.findViewById<LinearLayout>(R.id.linearAddRoot).setPadding(0,0,0,0)
                        }
                    }

                } else {
                    mView.findViewById<LinearLayout>(R.id.etDescription_wrapper).setBackgroundResource(R.drawable.cornerfull_stroke_grey)
                }
            }
        buttonSupport?.setOnClickListener {
            startDialogGalleryCamera()
        }
    }

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "SimpleDateFormat")
    private fun showDateDialog() {
        val mView = mActivity.layoutInflater.inflate(R.layout.dialog_date_bottom, null)
        bottomSheetDialog = BottomSheetDialog(mView.context)
        bottomSheetDialog.setContentView(mView)
        bottomSheetDialog.show()

        // This needs currDate to hold year, month and day together, as the date listener stores
        // them. A map missing any of them throws at the !! reads.
        if (currDate != hashMapOf<String, Int>()) {
            val cal = Calendar.getInstance()
            cal[Calendar.YEAR] = currDate["year"]!!
            // Calendar.MONTH is 0-based, the same as the month the date listener reports, so
            // stored values go back in unchanged.
            cal[Calendar.MONTH] = currDate["month"]!!
            cal[Calendar.DAY_OF_MONTH] = currDate["day"]!!
            val milli = cal.timeInMillis
            mView.findViewById<CalendarView>(R.id.calendarBottom).setDate(milli, true, true)
            // No date after today can be picked
            val calendarLimit = Calendar.getInstance()
            // Setting the same year, month and day keeps the current time of day, so the limit is
            // the present moment.
            calendarLimit.set(calendarLimit.get(Calendar.YEAR), calendarLimit.get(Calendar.MONTH), calendarLimit.get(Calendar.DAY_OF_MONTH))

            mView.findViewById<CalendarView>(R.id.calendarBottom).maxDate=calendarLimit.time.time
        }
        mView.findViewById<CalendarView>(R.id.calendarBottom)
            .setOnDateChangeListener { _, year, month, dayOfMonth ->
                currDate = hashMapOf("year" to year, "month" to month, "day" to dayOfMonth)
                // Hours and minutes come from the current clock, not midnight, so
                // dateStartFormatted carries the time the date was picked.
                val selectDate = Calendar.getInstance()
                selectDate[Calendar.YEAR] = year
                selectDate[Calendar.MONTH] = month
                selectDate[Calendar.DAY_OF_MONTH] = dayOfMonth
                val milli = selectDate.time.time
                val date = Date(milli)
                // No locale is given, so digits follow the device default.
                val locale = SimpleDateFormat("yyyy-MM-dd HH:mm")
                dateStartFormatted = locale.format(date)

                val lang = AppInfo.getLanguage(mActivity)
                val locale2 = Locale(lang)
                val todate = SimpleDateFormat("dd MMMM yyyy", locale2).format(date)
                tvDateDialog?.text= todate.toString()
                tvDateDialog?.setTextColor(Color.BLACK)
                iconErrorDate?.visibility=View.GONE
                editIconErrorDate?.visibility=View.GONE
                bottomSheetDialog.dismiss()
                apiListAttendance()
            }
    }

    private fun dismissDetailDialog(dialog: AlertDialog, it: View?) {
        dialog.dismiss()
    }


    private fun showDialogApprove(isMulti: Boolean) {
        val mBuilder = AlertDialog.Builder(mActivity)
        val mView = layoutInflater.inflate(R.layout.dialog_approve, null)

        val dialogBtnApprove = mView.findViewById<Button>(R.id.btn_approve)
        val dialogBtnLater = mView.findViewById<Button>(R.id.btn_later)
        val dialogPbYes = mView.findViewById<ProgressBar>(R.id.loading_yes)

        mBuilder.setView(mView)
        // Only the two buttons can close this dialog.
        mBuilder.setCancelable(false)

        dialogApprove = mBuilder.create()
        dialogApprove?.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        dialogApprove?.show()

        dialogBtnApprove.setOnClickListener {
            dialogApprove?.cancel()
        }

        dialogBtnLater.setOnClickListener {
            if (!isMulti) {
                // For a single item, the button swaps for a spinner and approve stops taking
                // clicks, so the request is sent once. Several items use the shared loading dialog
                // instead.
                dialogBtnLater.visibility = View.GONE
                dialogPbYes.visibility = View.VISIBLE
                dialogBtnApprove.isClickable = false
                setDataExceptional("",3, isMulti)
            }else{
                showLoadingDialog()
                setDataExceptional("",3, isMulti)
            }
        }
    }

    @SuppressLint("InflateParams", "RestrictedApi")
    private fun showDialogDelete(isPreventBack: Boolean) {
        val mBuilder = AlertDialog.Builder(mActivity)
        val mView = layoutInflater.inflate(R.layout.dialog_delete, null)

        val dialogBtnDel = mView.findViewById<Button>(R.id.btn_approve)
        val dialogBtnCancel = mView.findViewById<Button>(R.id.btn_later)
        val dialogTv = mView.findViewById<TextView>(R.id.tv_dialog_delete)
        // The padding around the view is given in pixels.
        mBuilder.setView(mView, 25, 20, 25, 20)
        dialogDelete = mBuilder.create()
        dialogDelete?.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogDelete?.show()

        // Clearing dialogDelete on cancel lets the next back press or back button open a new
        // confirmation. If it stayed set, both would stop asking.
        dialogDelete?.setOnCancelListener {
            dialogDelete?.cancel()
            dialogDelete = null
        }

        // The default message is replaced only when the confirmation guards leaving the form.
        if (isPreventBack) dialogTv.text = activity?.getString(R.string.lose_all_data)

        dialogBtnDel.setOnClickListener {
            if (isPreventBack) {
                dialogDelete?.cancel()
            } else {
                dialogDelete?.cancel()
                Toast.makeText(mActivity, mActivity.getString(R.string.canceled), Toast.LENGTH_SHORT).show()
            }
            // Reset here too, so the same conditions hold as after a cancel.
            dialogDelete = null
        }

        // btn_later routes to onDeleteDialogConfirmClick, while btn_approve only closes this
        // confirmation.
        dialogBtnCancel.setOnClickListener {
            onDeleteDialogConfirmClick(isPreventBack, this, it)
        }
    }
}
