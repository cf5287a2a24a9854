package com.solroren.lm.wmsmobile.ui.leave.list

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.view.Window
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
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Leave
import com.solroren.lm.wmsmobile.data.model_payload.DeleteLeavePayload
import com.solroren.lm.wmsmobile.data.model_payload.UpdatePayload
import com.solroren.lm.wmsmobile.data.model_response.leave.Data
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.utilities.ImageUtil
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB

class LeaveListWaitingFragment : BaseFragment(), LeaveContract.MyView {

    private var leave: Leave? = null
    private val presenter by lazy { LeaveListPresenter(this) }
    private lateinit var mActivity: Activity

    private var dialogDelete: AlertDialog? = null
    private var dialogEditLeave: AlertDialog? = null
    private var dialogAddLeave: AlertDialog? = null

    private var dialogApprove: AlertDialog? = null
    private var dialogReject: AlertDialog? = null
    private var dialogRevise: AlertDialog? = null

    //RecyclerView for Attachment Edit
    private var rvEditLeave: RecyclerView? = null

    private var addEditTextDescription: TextView? = null

    //Dialog View
    private var dialogContainerDate: LinearLayout? = null
    /**
     * Period code set by the radio group: "0" first half, "1" full day, "2" second half. It is
     * sent as the radio field of UpdatePayload.
     */
    private var valueRadio: String? = null

    private var dialogTvDuration: TextView? = null
    private var loadDuration: ProgressBar? = null

    private var addContainerBalance: LinearLayout? = null
    private var addTvBalance: TextView? = null
    private var loadBalance: ProgressBar? = null

    private var tvBalanceTextEdit: TextView? = null
    private var tvBalanceTextDaysEdit: TextView? = null

    private var radioGroup: RadioGroup? = null

    private var buttonSupport: RelativeLayout? = null

    private var iconErrorType: ImageView? = null
    private var iconErrorRadio: ImageView? = null
    private var iconErrorAttachment: ImageView? = null

    private var sendLeaveTypeID: String? = null

    /**
     * While true, tapping either date field only shows the loading-balance toast instead of a date
     * picker. showEditDialog sets it to true each time the dialog opens.
     */
    private var typeIsNull = false
    private var isRequiredAttachment = false

    private var editTvLeaveType: TextView? = null
    private var editEtStartDate: EditText? = null
    private var editEtEndDate: EditText? = null


    /*------------- ALERT DIALOG BUTTON DELETE CARD -------------*/
    private fun showDeleteDialog(isPreventBack: Boolean) {
        // With isPreventBack true, "yes" only discards the open add or edit form by closing all
        // three dialogs; with false it sends a delete request for the current leave.
        val builder = AlertDialog.Builder(mActivity)
        val customLayout = layoutInflater.inflate(R.layout.dialog_attention, null)
        val cancelButton = customLayout.findViewById<Button>(R.id.cancel_attention)
        val yesButton = customLayout.findViewById<Button>(R.id.yes_attention)
        builder.setView(customLayout)
        builder.setCancelable(false)
        dialogDelete = builder.create()
        dialogDelete?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogDelete?.show()
        yesButton.setOnClickListener {
            if (isPreventBack) {
                dialogDelete?.cancel()
                dialogAddLeave?.cancel()
                dialogEditLeave?.cancel()
                // Cleared so the edit dialog's back key and back button can open this confirmation
                // again.
                dialogDelete = null
            } else {
                //MAKE DELETE LEAVE
                leave?.let { leave ->
                    PrefsHelperB.getToken()?.let { token ->
                        val payload = DeleteLeavePayload(
                            token,
                            leave.leaveId,
                            leave.duration,
                            leave.leaveTypeId
                        )
                        // Nothing is sent, and the dialog stays open, when either the leave or the
                        // stored token is null.
                        presenter.apiDelete(payload)
                    }
                }
            }
        }

        /*BUTTON NO*/
        cancelButton.setOnClickListener {
            dialogDelete?.cancel()
            // Reset to null so the back-key guard in the edit dialog does not treat this dialog as
            // still open.
            dialogDelete = null
        }
    }


    /*------------- ALERT DIALOG BUTTON APPROVE -------------*/
    private fun showDialogApprove(isMulti: Boolean) {
        // Approval always passes status 3 with an empty remark. A single item shows the progress
        // bar inside this dialog; multi selection uses the shared loading dialog instead.
        val builder = AlertDialog.Builder(mActivity)
        val customLayout = layoutInflater.inflate(R.layout.dialog_approve, null)
        val progressBar = customLayout.findViewById<ProgressBar>(R.id.loading_yes)
        val cancelButton = customLayout.findViewById<Button>(R.id.cancel)
        val yesButton = customLayout.findViewById<Button>(R.id.yes)

        builder.setView(customLayout)
        builder.setCancelable(false)
        dialogApprove = builder.create()
        dialogApprove?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogApprove?.show()

        /*BUTTON CANCEL*/
        cancelButton.setOnClickListener {
            dialogApprove?.cancel()
        }
        /*BUTTON YES*/
        yesButton.setOnClickListener {
            if (!isMulti) {
                // Hiding "yes" and making cancel unclickable keeps the request from being sent
                // twice or the dialog closed while it runs.
                yesButton.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
                cancelButton.isClickable = false
                setDataLeave("", 3, isMulti)
            } else {
                showLoadingDialog()
                setDataLeave("", 3, isMulti)
            }

        }
    }


    /*------------- ALERT DIALOG BUTTON REJECT -------------*/
    private fun showDialogReject(isMulti: Boolean) {
        val builder = AlertDialog.Builder(mActivity)
        val view = layoutInflater.inflate(R.layout.dialog_reject, null)
        val cancelButton = view.findViewById<Button>(R.id.cancel)
        val yesButton = view.findViewById<Button>(R.id.yes)
        val progressBar = view.findViewById<ProgressBar>(R.id.loading_yes)
        val etRemarkReject = view.findViewById<EditText>(R.id.remark_reject)
        builder.setView(view)
        builder.setCancelable(false)
        dialogReject = builder.create()
        dialogReject?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogReject?.show()

        /*BUTTON CANCEL*/
        cancelButton.setOnClickListener {
            dialogReject?.cancel()
        }

        /*BUTTON YES*/
        yesButton.setOnClickListener {
            // The remark is trimmed first, so whitespace alone counts as empty and blocks the
            // request with a toast.
            val remark = etRemarkReject.text.toString().trim()
            if (remark.isNotBlank()) {
                if (!isMulti) {
                    yesButton.visibility = View.GONE
                    progressBar.visibility = View.VISIBLE
                    cancelButton.isClickable = false
                    // Rejection passes status 0 with the typed remark.
                    setDataLeave(remark, 0, isMulti)
                } else {
                    showLoadingDialog()
                    setDataLeave(remark, 0, isMulti)
                }
            } else {
                Toast.makeText(mActivity, "Remark can't be empty", Toast.LENGTH_SHORT).show()
            }
        }

    }

    /*------------- ALERT DIALOG BUTTON REVISE -------------*/
    private fun showDialogRevise() {
        val builder = AlertDialog.Builder(mActivity)
        val view = layoutInflater.inflate(R.layout.dialog_revise, null)
        val cancelButton = view.findViewById<Button>(R.id.cancel)
        val yesButton = view.findViewById<Button>(R.id.yes)
        val progressBar = view.findViewById<ProgressBar>(R.id.loading_yes)
        val etRemarkRevise = view.findViewById<EditText>(R.id.remark_revise)
        builder.setView(view)
        builder.setCancelable(false)
        dialogRevise = builder.create()
        dialogRevise?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogRevise?.show()

        /*BUTTON CANCEL*/
        cancelButton.setOnClickListener {
            dialogRevise?.cancel()
        }

        /*BUTTON YES*/
        yesButton.setOnClickListener {
            // Revise has no multi mode and always shows the inline progress bar.
            val remark = etRemarkRevise.text.toString().trim()
            if (remark.isNotBlank()) {
                yesButton.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
                cancelButton.isClickable = false
                setDataRevise(remark)
            } else {
                Toast.makeText(mActivity, "Remark can't be empty", Toast.LENGTH_SHORT).show()
            }
        }

    }

    @SuppressLint("SetTextI18n")
    private fun showEditDialog(data: Data) {
        // Uses the full-screen light theme; the title bar is removed below before show().
        val builder = AlertDialog.Builder(mActivity, android.R.style.Theme_Light)
        val view = layoutInflater.inflate(R.layout.dialog_edit_leave, null)
        val buttonBack = view.findViewById<LinearLayout>(R.id.buttonImageViewBack)
        val buttonSubmit = view.findViewById<Button>(R.id.dialog_edit_rl_update_leave)

        /*BUTTON SUPPORT*/
        buttonSupport = view.findViewById(R.id.dialog_edit_rl_support_document)

        /*POPULATE DATA*/
        editTvLeaveType = view.findViewById(R.id.dialog_edit_tv_leave_type)
        editEtStartDate = view.findViewById(R.id.dialog_edit_etStartDate)
        editEtEndDate = view.findViewById(R.id.dialog_edit_etEndDate)

        /*DIALOG START*/

        dialogTvDuration = view.findViewById(R.id.dialog_edit_tv_duration)
        loadDuration = view.findViewById(R.id.loadDuration)
        addEditTextDescription = view.findViewById(R.id.dialog_edit_etDescription)

        /*BALANCE*/
        addContainerBalance = view.findViewById(R.id.ll_container_balance)
        dialogContainerDate = view.findViewById(R.id.ll_container_date)
        addTvBalance = view.findViewById(R.id.dialog_edit_tv_balance)
        loadBalance = view.findViewById(R.id.loadBalance)

        radioGroup = view.findViewById(R.id.dialog_edit_radioGroup)

        /*ICON ERROR*/
        iconErrorType = view.findViewById(R.id.iv_error_type)
        iconErrorRadio = view.findViewById(R.id.dailog_edit_iv_error_period)
        iconErrorAttachment = view.findViewById(R.id.iv_error_attachment)

        /*SPINNER*/
        sendLeaveTypeID = leave?.leaveTypeId.toString()

        /*ATTACHMENT*/
        rvEditLeave = view.findViewById(R.id.attachment_edit_leave)

        /*BALANCE TEXT*/
        tvBalanceTextEdit = view.findViewById(R.id.tvBalanceTextEdit)
        tvBalanceTextDaysEdit = view.findViewById(R.id.tvBalanceTextDaysEdit)

        /*LEAVE TYPE NOT LOADED YET*/
        typeIsNull = true

        /*SUPPORT DOCUMENT*/
        isRequiredAttachment = false

        /*ATTACHMENT*/
        initAttachmentRvEdit()

        /*DIALOG SETTING*/
        builder.setView(view)
        dialogEditLeave = builder.create()
        dialogEditLeave?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The back key is caught only on ACTION_DOWN, so one press raises one confirmation, and
        // only while none is showing. Returning true stops the dialog from closing itself; every
        // other key passes through.
        dialogEditLeave?.setOnKeyListener { arg0, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK && dialogDelete == null) {
                    showDeleteDialog(true)
                    return@setOnKeyListener true
                }
            }
            false // pass on to be processed as normal
        }
        dialogEditLeave?.show()
        setStatusBar(dialogEditLeave)

        /*BUTTON BACK DIALOG*/
        buttonBack.setOnClickListener {
            // Same guard as the back key, so repeated taps do not stack confirmation dialogs.
            if (dialogDelete == null) {
                showDeleteDialog(true)
            }
        }

        /*BUTTON SUPPORT*/
        buttonSupport?.setOnClickListener {
            startDialogGalleryCamera()
        }
        /*RADIO BUTTON*/
        radioGroup?.setOnCheckedChangeListener { p0, id ->
            val radio: RadioButton? = p0?.findViewById(id)
            if (radio?.isChecked == true) {
                when (id) {
                    // Half-day choices copy the start date into the end date and lock it, fixing
                    // the duration at 0.5 day. The copy is taken when the option is picked.
                    R.id.radio_first_half -> {
                        valueRadio = "0"
                        editEtEndDate?.isEnabled = false
                        iconErrorRadio?.visibility = View.GONE
                        editEtEndDate?.setText(editEtStartDate?.text.toString())
                        dialogTvDuration?.text = "0.5 ${getString(R.string.day)}(s)"
                    }
                    // Full day re-enables the end date and shows "-" as the duration until a range
                    // is chosen.
                    R.id.radio_full -> {
                        valueRadio = "1"
                        editEtEndDate?.isEnabled = true
                        iconErrorRadio?.visibility = View.GONE
                        dialogTvDuration?.text = "-"
                    }
                    R.id.radio_second_half -> {
                        valueRadio = "2"
                        editEtEndDate?.isEnabled = false
                        iconErrorRadio?.visibility = View.GONE
                        editEtEndDate?.setText(editEtStartDate?.text.toString())
                        dialogTvDuration?.text = "0.5 ${getString(R.string.day)}(s)"
                    }
                }
                // Runs after every period change, once the fields above are updated.
                resetSelectedDate()
            }
        }

        /*START DATE*/
        editEtStartDate?.setOnClickListener {
            if (typeIsNull) {
                showToast(getString(R.string.loading_balance))
            } else {
                showStartDateDialog()
            }
        }
        /*END DATE*/
        editEtEndDate?.setOnClickListener {
            if (typeIsNull) {
                showToast(getString(R.string.loading_balance))
            } else {
                showEndDateDialog(valueRadio!!, editEtStartDate?.text.toString())
            }
        }
        /*-------------BUTTON UPDATE-------------*/
        displayDataEditLeave(view, data)
        // Hides the keyboard whenever the description field loses focus.
        view.findViewById<EditText>(R.id.dialog_edit_etDescription)
            .setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    hideKeyboard(view)
                }
            }
        buttonSubmit.setOnClickListener { v ->
            val leaveType =
                editTvLeaveType?.text.toString()
                    .trim()
            val startDate =
                editEtStartDate?.text.toString()
                    .trim()
            val endDate = editEtEndDate?.text.toString()
                .trim()
            val description =
                addEditTextDescription?.text.toString()
                    .trim()
            // All four text fields must be non-empty after trimming, and a period must be picked,
            // before any request is built.
            if (leaveType.isNotEmpty() && startDate.isNotEmpty() && endDate.isNotEmpty() && description.isNotEmpty() && !valueRadio.isNullOrBlank()) {
                // When an attachment is required, the update is sent only if
                // ImageUtil.base64Attachment holds data; otherwise a snackbar is shown on the
                // attachment list and nothing is sent.
                if (isRequiredAttachment) {
                    iconErrorType?.setImageResource(R.drawable.ic_checkyes)
                    ImageUtil.base64Attachment?.let { it1 ->
                        val dataSelected =
                            editTvLeaveType?.text.toString()
                                .trim()
                        val id = data.id
                        // The status field is always sent as an empty string from this dialog.
                        val status = ""
                        val radio = valueRadio
                        val leaveTypeNew: String = sendLeaveTypeID!!
                        val attachmentType = data.attachmentType

                        /*REQUEST UPDATE LEAVE*/
                        rvEditLeave?.let { showProgress(it) }
                        val payload = UpdatePayload(
                            dataSelected,
                            id, startDate, endDate, status, radio, description,
                            leaveTypeNew, it1, attachmentType
                        )
                        presenter.apiUpdate(payload)
                    }
                    if (ImageUtil.base64Attachment == null) {
                        rvEditLeave?.let {
                            showSnackBar(
                                it,
                                getString(R.string.invalid_required_field)
                            )
                        }
                    }
                    hideKeyboard(v)
                } else {
                    iconErrorType?.setImageResource(R.drawable.ic_checkyes)
                    val dataSelected =
                        editTvLeaveType?.text.toString()
                            .trim()
                    val id = data.id
                    val status = ""
                    val radio = valueRadio
                    val leaveTypeNew: String = sendLeaveTypeID!!
                    // With no required attachment, no attachment data is sent, but the existing
                    // attachmentType from data still is.
                    val attachment: Any? = null
                    val attachmentType = data.attachmentType

                    /*REQUEST UPDATE LEAVE*/
                    rvEditLeave?.let { showProgress(it) }
                    val payload = UpdatePayload(
                        dataSelected,
                        id, startDate, endDate, status, radio, description,
                        leaveTypeNew, attachment, attachmentType
                    )
                    presenter.apiUpdate(payload)
                }
            } else {
                hideKeyboard(v)
                // Each failed check shows its own toast, so several empty fields give several
                // identical toasts. Every check marks iconErrorType, not the radio or attachment
                // icons.
                if (leaveType.isEmpty()) {
                    iconErrorType?.setImageResource(R.drawable.ic_error)
                    showToast(getString(R.string.invalid_required_field))
                }
                if (startDate.isEmpty() || endDate.isEmpty()) {
                    iconErrorType?.setImageResource(R.drawable.ic_error)
                    showToast(getString(R.string.invalid_required_field))
                }
                if (valueRadio.isNullOrBlank()) {
                    iconErrorType?.setImageResource(R.drawable.ic_error)
                    showToast(getString(R.string.invalid_required_field))
                }
                if (description.isEmpty()) {
                    iconErrorType?.setImageResource(R.drawable.ic_error)
                    showToast(getString(R.string.invalid_required_field))
                }
                if (isRequiredAttachment) {
                    iconErrorType?.setImageResource(R.drawable.ic_error)
                    showToast(getString(R.string.invalid_required_field))
                }
            }
        }
    }
}
