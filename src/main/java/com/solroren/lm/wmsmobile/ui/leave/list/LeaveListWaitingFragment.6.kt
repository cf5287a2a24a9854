package com.solroren.lm.wmsmobile.ui.leave.list

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.LeaveType
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.ui.BaseFragment

import java.io.File

class LeaveListWaitingFragment : BaseFragment(), LeaveContract.MyView {
    internal lateinit var mActivity: Activity
    private lateinit var adapterRvAnnounce: AnnouncementRvAdapter

    private lateinit var listNews: ArrayList<Announcement>
    internal var listLeaveType: ArrayList<LeaveType> = ArrayList()
    lateinit var currentTitleRv: HashMap<String, String>
    private var currStartDate: HashMap<String, Int> = HashMap()
    private var currEndDate: HashMap<String, Int> = HashMap()

    private lateinit var rvViewNews: RecyclerView
    private var rvAddLeave: RecyclerView? = null
    private var addEtStartDate: EditText? = null
    private var addEtEndDate: EditText? = null
    private var addEditTextDescription: TextView? = null
    private var addContainerBalance: LinearLayout? = null
    private var dialogContainerDate: LinearLayout? = null
    private var dialogTvDuration: TextView? = null
    private var loadDuration: ProgressBar? = null
    private var addTvBalance: TextView? = null
    private var loadBalance: ProgressBar? = null
    private var radioGroup: RadioGroup? = null
    private var dialogAddLeave: AlertDialog? = null
    private var dialogDelete: AlertDialog? = null
    internal var iconErrorType: ImageView? = null
    private var iconErrorRadio: ImageView? = null
    private var iconErrorAttachment: ImageView? = null
    private var rootViewAddDialog: RelativeLayout? = null
    private var attachmentAdd: ArrayList<AttachmentAnnouncement> = ArrayList()
    private var attachmentAddToSubmit: ArrayList<String> = ArrayList()
    private var buttonSupport: RelativeLayout? = null
    internal var tvBalanceText: TextView? = null
    private var tvBalanceTextDays: TextView? = null

    internal var spinnerTypeValue: String? = ""
    internal var isRequiredAttachment = false
    internal var typeIsNull = false
    private var isCounter = 0
    private var isFirstClick = true

    private fun setLeaveType(view: View) {
        val typeface =
                Typeface.createFromAsset(mActivity.assets, "fonts/OpenSans-Regular.ttf")

        val adapterSpinner = SetLeaveTypeAdapter(typeface, mActivity)
        adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        listLeaveType.forEach {
            adapterSpinner.add(it.type)
        }
        // The prompt entry is added after every leave type, so it sits at the last position.
        adapterSpinner.add(this.getString(R.string.select_leave_type))

        val spinner = view.findViewById(R.id.spinnerLeaveType) as Spinner
        spinner.adapter = adapterSpinner

        spinner.setSelection(adapterSpinner.count)

        spinner.onItemSelectedListener = SetLeaveTypeSpinnerListener(spinner, typeface, this)
    }

    private fun setStatusBar(dialog: AlertDialog?) {
        // On API 19–20 the status bar is made translucent so the dialog can draw behind it.
        if (Build.VERSION.SDK_INT in 19..20) {
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        if (Build.VERSION.SDK_INT >= 19) {
            @Suppress("DEPRECATION")
            dialog?.window?.decorView?.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }

        // From API 21 the translucent flag is dropped and a transparent status bar colour is used
        // instead.
        if (Build.VERSION.SDK_INT >= 21) {
            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog?.window?.statusBarColor = Color.TRANSPARENT
        }

        // Re-adds the translucent status flag on API 27–28. It must run after the clear on API 21
        // and up, which would otherwise remove it.
        if (Build.VERSION.SDK_INT in 27..28) {
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    @SuppressLint("SetTextI18n", "InflateParams")
    private fun showAddDialog() {
        val builder = AlertDialog.Builder(mActivity, android.R.style.Theme_Light)
        val mView = layoutInflater.inflate(R.layout.dialog_add_leave, null)
        val textViewBack = mView.findViewById(R.id.buttonImageViewBack) as LinearLayout
        val buttonSubmit = mView.findViewById(R.id.dialog_rl_add_leave) as Button
        rootViewAddDialog = mView.findViewById(R.id.rootView)
        // Fresh maps per dialog, so dates from an earlier form never carry over.
        currStartDate = hashMapOf()
        currEndDate = hashMapOf()

        addEtStartDate = mView.findViewById(R.id.addEtStartDate)
        addEtEndDate = mView.findViewById(R.id.addEtEndDate)
        addEditTextDescription = mView.findViewById(R.id.etDescription)
        addContainerBalance = mView.findViewById(R.id.ll_container_balance)
        dialogContainerDate = mView.findViewById(R.id.ll_container_date)
        dialogTvDuration = mView.findViewById(R.id.tv_total_day)
        loadDuration = mView.findViewById(R.id.loadDuration)
        addTvBalance = mView.findViewById(R.id.add_tv_balance)
        loadBalance = mView.findViewById(R.id.loadBalance)
        radioGroup = mView.findViewById(R.id.radioGroup)
        iconErrorType = mView.findViewById(R.id.iv_error_type)
        iconErrorRadio = mView.findViewById(R.id.iv_error_radio)
        iconErrorAttachment = mView.findViewById(R.id.iv_error_attachment)
        buttonSupport = mView.findViewById(R.id.rl_support_document)
        rvAddLeave = mView.findViewById(R.id.attachment_add_leave)
        tvBalanceText = mView.findViewById(R.id.tvBalanceText)
        tvBalanceTextDays = mView.findViewById(R.id.tvBalanceTextDays)
        // Reset for each new form. checkTypeLeave and the type listener can set it again.
        isRequiredAttachment = false

        initAttachmentRv()

        builder.setView(mView)
        dialogAddLeave = builder.create()
        // Must be requested before show(), since window features cannot change once the dialog is
        // shown.
        dialogAddLeave?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogAddLeave?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN or
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        // Only ACTION_DOWN is handled, so one back press opens one confirm dialog rather than
        // reacting to both down and up. The dialogDelete null check stops a second confirm from
        // stacking. Returning true consumes the key so the form is not closed without confirming.
        dialogAddLeave?.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK
                && dialogDelete == null
            ) {
                showDeleteDialog(true)
                true
            } else {
                false
            }
        }

        dialogAddLeave?.show()

        // Called after show() so the dialog window and its decor view exist.
        setStatusBar(dialogAddLeave)

        // The form opens in full-day mode.
        radioFull(mView)
        checkTypeLeave(mView)

        mView.findViewById<EditText>(R.id.etDescription).setOnFocusChangeListener { _, b ->
            if (b) {
                val rootViewAdd: RelativeLayout = mView.findViewById(R.id.rootView)
                val window = dialogAddLeave?.window

                // Pad the form by the height the soft keyboard takes up
                rootViewAdd.viewTreeObserver.addOnGlobalLayoutListener {
                    val r = Rect()

                    window?.decorView?.getWindowVisibleDisplayFrame(r)

                    // Example: root height 1800, visible frame top 60 and bottom 1100 give a diff
                    // of 640, so the form gets 640 px of bottom padding. A negative diff clears
                    // the padding, and zero leaves it as it was.
                    val heightDiff = rootViewAdd.height - (r.bottom + r.top)

                    if (heightDiff > 0) {
                        mView.findViewById<LinearLayout>(R.id.linearAddRoot).setPadding(0, 0, 0, heightDiff)
                    } else if (heightDiff < 0) {
                        mView.findViewById<LinearLayout>(R.id.linearAddRoot).setPadding(0, 0, 0, 0)
                    }
                }
            } else {
                mView.findViewById<LinearLayout>(R.id.etDescription_add_wrapper).setBackgroundResource(R.drawable.cornerfull_stroke_grey)
            }
        }

        radioGroup?.setOnCheckedChangeListener { group, i ->
            val radioButton = group?.findViewById<RadioButton>(i)
            val isChecked = radioButton?.isChecked

            if (isChecked == true) {
                when (i) {
                    R.id.radio_first_half -> this.radioHalf("0")
                    R.id.radio_full_day -> this.radioFull(mView)
                    R.id.radio_second_half -> this.radioHalf("2")
                }

                // Any change of day part clears the chosen dates, so the duration is worked out
                // again from a new pick.
                resetSelectedDate()
            }
        }

        addEtStartDate?.setOnClickListener {
            iconErrorType?.visibility = View.GONE
            iconErrorRadio?.visibility = View.GONE

            when {
                // The prompt string doubles as the "nothing chosen" value, so it must match the
                // entry added in setLeaveType.
                spinnerTypeValue == this.getString(R.string.select_leave_type) -> {
                    iconErrorType?.visibility = View.VISIBLE
                    showToast(this.getString(R.string.please_select_leave_type))
                }
                // typeIsNull blocks date picking while the balance for the chosen type is still
                // loading.
                typeIsNull -> showToast(this.getString(R.string.loading_balance))
                else -> showStartDateDialog()
            }
        }

        addEtEndDate?.setOnClickListener {
            iconErrorType?.visibility = View.GONE
            iconErrorRadio?.visibility = View.GONE

            when {
                spinnerTypeValue == this.getString(R.string.select_leave_type) -> {
                    iconErrorType?.visibility = View.VISIBLE
                    showToast(this.getString(R.string.please_select_leave_type))
                }
                typeIsNull -> showToast(this.getString(R.string.loading_balance))
                currEndDate == hashMapOf<String, Int>() -> {
                    addEtStartDate?.error = this.getString(R.string.start_date_is_required)
                    showToast(this.getString(R.string.please_select_start_date))
                }
                else -> showEndDateDialog()
            }
        }

        buttonSupport?.setOnClickListener {
            startDialogGalleryCamera()
        }

        textViewBack.setOnClickListener {
            if (dialogDelete == null) {
                showDeleteDialog(true)
            }
        }

        buttonSubmit.setOnClickListener {
            // isFirstClick blocks repeat submits from quick taps. Nothing in this class sets it
            // back to true.
            if (this.validate(mView) && this.isFirstClick) {
                this.isFirstClick = false
                // Upload counter and collected attachment list are cleared before any upload
                // starts. Each attachment is uploaded on its own with the "add" tag, and with no
                // attachments the leave is added directly.
                isCounter = 0
                attachmentAddToSubmit.clear()

                this.showLoadingDialog()

                if (attachmentAdd.isNotEmpty()) {
                    attachmentAdd.forEach {
                        this.apiUpload(File(it.url), mView, "add")
                    }
                } else {
                    this.apiAddLeave(mView)
                }
            }
        }
    }

    private fun showContainerBalance() {
        addContainerBalance?.visibility = View.VISIBLE
    }

    @SuppressLint("InflateParams", "RestrictedApi")
    private fun showDeleteDialog(isPreventBack: Boolean) {
        val builder = AlertDialog.Builder(mActivity)
        val mView = layoutInflater.inflate(R.layout.dialog_delete, null)
        val buttonCancel = mView.findViewById(R.id.button_cancel) as Button
        val buttonDelete = mView.findViewById(R.id.button_delete) as Button
        val textView = mView.findViewById(R.id.textView) as TextView

        // The padded setView overload is restricted API, hence the RestrictedApi suppression.
        builder.setView(mView, 25, 20, 25, 20)

        dialogDelete = builder.create()
        dialogDelete?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogDelete?.show()

        // Clearing dialogDelete on cancel lets the back key and back button open the confirm
        // dialog again.
        dialogDelete?.setOnCancelListener {
            dialogDelete?.cancel()
            dialogDelete = null
        }

        if (isPreventBack) {
            textView.text = this.activity?.getString(R.string.lose_all_data)
        }

        buttonCancel.setOnClickListener {
            if (isPreventBack) {
                dialogDelete?.cancel()
            } else {
                dialogDelete?.cancel()
                Toast.makeText(
                        mActivity,
                        mActivity.getString(R.string.canceled),
                        Toast.LENGTH_SHORT
                ).show()
            }

            // Cleared on both branches so a later back press can show the confirm dialog again.
            dialogDelete = null
        }

        buttonDelete.setOnClickListener {
            "Add Leave Progress Stopped...".logD(this)

            if (isPreventBack) {
                dialogAddLeave?.dismiss()
                // popBackStack after the state is saved throws IllegalStateException, so it only
                // runs while the fragment is resumed.
                if (isResumed) {
                    activity?.supportFragmentManager?.popBackStack()
                }
            } else {
                // adapterRvAttachAdd is lateinit. If it was never set, the exception is logged and
                // the dialogs are still dismissed below.
                try {
                    deleteAttachmentAdd()
                    adapterRvAttachAdd.removeAll()

                    adapterRvAttachAdd.notifyDataSetChanged()
                } catch (ex: UninitializedPropertyAccessException) {
                    "Attachments not deleted...".logD(this)
                }

                dialogAddLeave?.dismiss()
                dialogDelete?.dismiss()
            }
        }
    }
}
