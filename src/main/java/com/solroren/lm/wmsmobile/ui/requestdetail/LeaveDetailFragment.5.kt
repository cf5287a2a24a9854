package com.solroren.lm.wmsmobile.ui.requestdetail

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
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
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.data.model.Leave
import com.solroren.lm.wmsmobile.data.model_response.AttachmentSummary
import com.solroren.lm.wmsmobile.data.model_response.leave.Data
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.leave.LeaveDetailContract
import com.solroren.lm.wmsmobile.R

import java.io.File
import java.util.ArrayList

class LeaveDetailFragment : BaseFragment(), LeaveDetailContract.View {

    private lateinit var mActivity: Activity
    private var leave: Leave? = null

    // "0" = first half, "1" = full day, "2" = second half
    private var valueRadio: String? = null
    private var radioGroup: RadioGroup? = null
    private var sendLeaveTypeID: String? = null
    private var dialogEditLeave: AlertDialog? = null
    private var dialogReject: AlertDialog? = null
    private var dialogApprove: AlertDialog? = null
    private var dialogRevise: AlertDialog? = null
    private var dialogTvDuration: TextView? = null
    private var dialogTvFileName: TextView? = null
    private var dialogContainerDate: LinearLayout? = null
    private var addEditTextDescription: TextView? = null
    private var addContainerBalance: LinearLayout? = null
    private var iconErrorType: ImageView? = null
    private var iconErrorRadio: ImageView? = null
    private var addTvBalance: TextView? = null
    private var addTvBalanceText: TextView? = null
    private var editTvLeaveType: TextView? = null
    private var buttonSupport: RelativeLayout? = null
    private var editEtStartDate: EditText? = null
    private var editEtEndDate: EditText? = null
    private var rvEditLeave: RecyclerView? = null
    private var loadDuration: ProgressBar? = null
    private var loadBalance: ProgressBar? = null
    /**
     * True until the leave type is ready; it blocks both date pickers.
     */
    private var typeIsNull = true

    private var attachmentAdd: ArrayList<AttachmentSummary> = ArrayList()
    /**
     * Cleared on each submit, before any upload starts.
     */
    private var attachmentAddToSubmit: ArrayList<String> = ArrayList()
    /**
     * Reset to 0 on each submit.
     */
    private var isCounter: Int = 0

    //Approve
    private fun onApproveCancel(view: View) {
        dialogApprove?.cancel()
    }

    private fun onApproveConfirm(btnYes: Button, loadingYes: ProgressBar, btnNo: Button, view: View) {
        btnYes.visibility = View.GONE
        loadingYes.visibility = View.VISIBLE
        // The No button is disabled while the approve request runs, so the dialog cannot be
        // cancelled mid-request.
        btnNo.isClickable = false
        // Approval sends an empty remark, while reject and revise require one.
        setDataLeave("", 3)
    }

    //Reject
    private fun showDialogReject() {
        val builder = AlertDialog.Builder(mActivity)
        val mView = layoutInflater.inflate(R.layout.dialog_reject, null)

        val btnCancel = mView.findViewById<Button>(R.id.btn_cancel)
        val btnSubmit = mView.findViewById<Button>(R.id.btn_cancel_request)
        val loadingSubmit = mView.findViewById<ProgressBar>(R.id.loading_yes)
        val etRemark = mView.findViewById<EditText>(R.id.remark_reject)

        builder.setView(mView)
        // Back and outside touches do not dismiss the dialog; only the cancel button does.
        builder.setCancelable(false)

        dialogReject = builder.create()
        // Clears the default dialog background so only the inflated layout's own background shows.
        dialogReject?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogReject?.show()

        btnCancel.setOnClickListener {
            dialogReject?.cancel()
        }

        btnSubmit.setOnClickListener {
            val remark = etRemark.text.toString().trim()
            // The remark is trimmed first, so an all-whitespace remark counts as empty and nothing
            // is sent.
            if (remark.isNotBlank()) {
                btnSubmit.visibility = View.GONE
                loadingSubmit.visibility = View.VISIBLE
                // Cancel is disabled while the request runs, so the dialog cannot be closed
                // mid-request.
                btnCancel.isClickable = false
                setDataLeave(remark, 0)
            } else {
                Toast.makeText(mActivity, "Remark can't be empty", Toast.LENGTH_SHORT).show()
            }
        }
    }

    //Revise
    private fun showDialogRevise() {
        val builder = AlertDialog.Builder(mActivity)
        val mView = layoutInflater.inflate(R.layout.dialog_revise, null)

        val btnCancel = mView.findViewById<Button>(R.id.btn_cancel)
        val btnSubmit = mView.findViewById<Button>(R.id.btn_cancel_request)
        val loadingSubmit = mView.findViewById<ProgressBar>(R.id.loading_yes)
        val etRemark = mView.findViewById<EditText>(R.id.remark_revise)

        builder.setView(mView)
        builder.setCancelable(false)

        dialogRevise = builder.create()
        dialogRevise?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogRevise?.show()

        btnCancel.setOnClickListener {
            dialogRevise?.cancel()
        }

        btnSubmit.setOnClickListener {
            val remark = etRemark.text.toString().trim()
            if (remark.isNotBlank()) {
                btnSubmit.visibility = View.GONE
                loadingSubmit.visibility = View.VISIBLE
                btnCancel.isClickable = false
                setDataRevise(remark)
            } else {
                Toast.makeText(mActivity, "Remark can't be empty", Toast.LENGTH_SHORT).show()
            }
        }
    }

    //Edit Leave
    @SuppressLint("SetTextI18n")
    private fun showEditDialog(data: Data) {

        // Uses a full light theme instead of the default dialog frame, so the edit form fills the
        // screen.
        val builder = AlertDialog.Builder(mActivity, android.R.style.Theme_Light)
        val mView = layoutInflater.inflate(R.layout.dialog_edit_leave, null)

        val btnBack = mView.findViewById<LinearLayout>(R.id.buttonImageViewBack)
        val btnSubmit = mView.findViewById<Button>(R.id.dialog_edit_rl_update_leave)
        buttonSupport = mView.findViewById(R.id.dialog_edit_rl_support_document)
        editTvLeaveType = mView.findViewById(R.id.dialog_edit_tv_leave_type)
        editEtStartDate = mView.findViewById(R.id.dialog_edit_etStartdate)
        editEtEndDate = mView.findViewById(R.id.dialog_edit_etEndDate)
        dialogTvDuration = mView.findViewById(R.id.dialog_edit_tv_totalDays)
        loadDuration = mView.findViewById(R.id.loadDuration)
        addEditTextDescription = mView.findViewById(R.id.dialog_edit_etDescription)
        addContainerBalance = mView.findViewById(R.id.ll_container_balance)
        dialogContainerDate = mView.findViewById(R.id.ll_container_date)
        addTvBalance = mView.findViewById(R.id.dialog_edit_tv_balance)
        addTvBalanceText = mView.findViewById(R.id.dialog_edit_tv_available_text)
        loadBalance = mView.findViewById(R.id.loadBalance)
        radioGroup = mView.findViewById(R.id.dialog_edit_radioGroup)
        iconErrorType = mView.findViewById(R.id.iv_error_type)
        iconErrorRadio = mView.findViewById(R.id.icon_error_date_text)
        dialogTvFileName = mView.findViewById(R.id.dialog_edit_tv_filename)

        // If leave is null, Kotlin's toString on the null value gives the text "null", not a null
        // reference.
        sendLeaveTypeID = leave?.leaveTypeId.toString()
        rvEditLeave = mView.findViewById(R.id.attachment_edit_leave)

        typeIsNull = true
        initAttachmentRvEdit()

        builder.setView(mView)
        dialogEditLeave = builder.create()
        // Must be called before show(), since the window feature cannot change once the dialog
        // content is installed.
        dialogEditLeave?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogEditLeave?.show()

        setStatusBar(dialogEditLeave)

        btnBack.setOnClickListener {
            dialogEditLeave?.cancel()
        }

        buttonSupport?.setOnClickListener {
            openFilePicker()
        }

        radioGroup?.setOnCheckedChangeListener { group, checkedId ->
            val radio = group?.findViewById<RadioButton>(checkedId)
            // clearCheck fires this with checkedId -1. findViewById then returns null and the
            // branch is skipped.
            if (radio?.isChecked == true){
                when(checkedId){
                    R.id.radio_full -> {
                        valueRadio = "1"
                        // A full day re-enables the end date. The duration shows "-" until dates
                        // are picked again.
                        editEtEndDate?.isEnabled = true
                        iconErrorRadio?.visibility = View.GONE
                        dialogTvDuration?.text = "-"
                    }

                    R.id.radio_first_half -> {
                        valueRadio="0"
                        editEtEndDate?.isEnabled = false
                        iconErrorRadio?.visibility = View.GONE
                        // A half day ends on the day it starts. The end date is copied from the
                        // start date and locked, and the duration is fixed at 0.5 days.
                        editEtEndDate?.setText(editEtStartDate?.text.toString())
                        dialogTvDuration?.text = "0.5 "+getString(R.string.days)
                    }

                    R.id.radio_second_half -> {
                        valueRadio = "2"
                        editEtEndDate?.isEnabled = false
                        iconErrorRadio?.visibility = View.GONE

                        editEtEndDate?.setText(editEtStartDate?.text.toString())
                        dialogTvDuration?.text = "0.5 "+getString(R.string.days)
                    }
                }
                resetSelectedDate()
            }
        }

        editEtStartDate?.setOnClickListener {
            // The date pickers stay blocked while typeIsNull is true. It is set true each time
            // this dialog opens.
            if (typeIsNull) {
                showToast(getString(R.string.loading_balance))
            } else {
                showStartDateDialog()
            }
        }

        editEtEndDate?.setOnClickListener {
            if (typeIsNull){
                showToast(getString(R.string.loading_balance))
            } else {
                showEndDateDialog()
            }
        }

        // Submits only after validateEdit passes. The counter and submit list are reset first so a
        // repeated submit starts from zero. Each picked attachment is uploaded on its own; with
        // none picked, the update is sent directly.
        btnSubmit.setOnClickListener {
            if (validateEdit()) {
                isCounter = 0
                attachmentAddToSubmit.clear()
                showLoadingDialog()

                if (attachmentAdd.isNotEmpty()){
                    attachmentAdd.forEach {
                        val file = File(it.filepath)
                        apiUpload(file)
                    }
                } else {
                    apiUpdateLeave()
                }
            }
        }

        displayDataEditLeave(mView, data)

        mView.findViewById<EditText>(R.id.dialog_edit_etDescription).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus){
                mView.findViewById<LinearLayout>(R.id.etDescription_wrapper).setBackgroundResource(R.drawable.cornerfull_stroke_blue)
                // Not null here, since the dialog is created and shown before this field can take
                // focus.
                val dialogWindow = dialogEditLeave!!.window
                val view = mView.findViewById<RelativeLayout>(R.id.dialogEditRoot)
                // Runs on every layout pass of the dialog root. If the visible frame is more than
                // 150 px shorter than the display, the keyboard is taken to be showing.
                view.viewTreeObserver.addOnGlobalLayoutListener {
                    val displayMetrics: DisplayMetrics = mView.resources.displayMetrics
                    /*NOTE: display height in pixels = windows height in pixels.*/
                    val displayHeight = displayMetrics.heightPixels
                    val r = Rect()
                    view.getWindowVisibleDisplayFrame(r)
                    val visibleHeight = r.height()
                    // Pixel margin for that check. With a 2000 px display, a 1200 px visible frame
                    // is below 1850, so the dialog shrinks to 1200. A 1950 px frame is not, so the
                    // dialog goes back to wrap content.
                    val amount = 150

                    if (visibleHeight < displayHeight - amount) {
                        val lp1: WindowManager.LayoutParams? = dialogWindow?.attributes

                        /*NOTE: the window is shrunk in height by the virtual keypad; the dialog height
                   is set to the visible height.*/
                        lp1?.let {
                            it.width = WindowManager.LayoutParams.MATCH_PARENT
                            it.height = visibleHeight
                        }
                        // Reassigning the attributes makes the window apply the new width and
                        // height. Changing the fields alone does nothing.
                        dialogWindow?.attributes = lp1
                    } else {
                        val lp1: WindowManager.LayoutParams? = dialogWindow?.attributes

                        /*NOTE: the window is expanded in height when virtual keypad is hidden; the dialog
                   height is set back to wrap its content.*/
                        lp1?.let {
                            it.width = WindowManager.LayoutParams.MATCH_PARENT
                            it.height = WindowManager.LayoutParams.WRAP_CONTENT
                        }
                        dialogWindow?.attributes = lp1
                    }

                }
            } else {
                mView.findViewById<LinearLayout>(R.id.etDescription_wrapper).setBackgroundResource(R.drawable.cornerfull_stroke_grey)
            }
        }
    }

}
