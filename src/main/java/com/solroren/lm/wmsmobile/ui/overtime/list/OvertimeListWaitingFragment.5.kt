package com.solroren.lm.wmsmobile.ui.overtime.list

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Overtime
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB

import java.io.File

class OvertimeListWaitingFragment : BaseFragment(), OvertimeContract.View {

    private val presenter = OvertimePresenter(this)

    private lateinit var overtime: Overtime
    private lateinit var mActivity: Activity

    private var dialogDelete: AlertDialog? = null
    private var dialogApprove: AlertDialog? = null
    private var dialogReject: AlertDialog? = null
    private var dialogRevise: AlertDialog? = null
    private var dialogEdit: AlertDialog? = null
    private var dialogAdd: AlertDialog? = null

    private var descEditText: EditText? = null

    private var addEtStartTime: EditText? = null
    private var addEtEndTime: EditText? = null

    private var buttonSupport: RelativeLayout? = null

    //For edit form
    private var rvEditOvt: RecyclerView? = null
    private var isFirstClick = true
    private var attachmentAdd = ArrayList<AttachmentAnnouncement>()
    private var attachmentAddToSubmit = ArrayList<String>()
    private var isCounter = 0

    /**
     * RestrictedApi is suppressed because the five-argument AlertDialog.Builder.setView that adds
     * padding around the view is restricted in AppCompat.
     */
    @SuppressLint("RestrictedApi", "InflateParams")
    private fun showDeleteDialog(isPreventBack: Boolean) {
        val builder = AlertDialog.Builder(mActivity)
        val v = layoutInflater.inflate(R.layout.dialog_delete, null)

        val btnCancel: Button = v.findViewById(2131363865)
        val btnDelete: Button = v.findViewById(2131363867)
        val textViewWarning: TextView = v.findViewById(R.id.tv_warning_msg)

        builder.setView(v, 25, 20, 25, 20)

        dialogDelete = builder.create()
        dialogDelete?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogDelete?.show()

        // Setting dialogDelete to null marks that no confirmation is open. The back-key handler
        // and the back arrow in the edit dialog open a new one only while it is null.
        dialogDelete?.setOnCancelListener {
            dialogDelete?.cancel()
            dialogDelete = null
        }

        if (isPreventBack) {
            textViewWarning.text = activity?.getString(R.string.lose_all_data)
        }

        btnCancel.setOnClickListener {
            if (isPreventBack)
                dialogDelete?.cancel()
            else {
                dialogDelete?.cancel()
                Toast.makeText(mActivity, getString(R.string.canceled), Toast.LENGTH_SHORT).show()
            }
            dialogDelete = null
        }

        // With isPreventBack, confirming throws away the form. The open add or edit dialog behind
        // it is closed too. Without isPreventBack, this deletes the current overtime instead.
        btnDelete.setOnClickListener {
            if (isPreventBack) {
                dialogDelete?.cancel()
                //dialog parent
                dialogAdd?.cancel()
                dialogEdit?.cancel()
                dialogDelete = null
            } else {
                with(overtime) {
                    // With no token, no delete request is made and the dialog stays open.
                    PrefsHelperB.token?.let {
                        callApiDelete(it)
                    }
                }
            }
        }
    }

    private fun showDialogApprove(isMulti: Boolean) {
        val builder = AlertDialog.Builder(mActivity)
        val v = layoutInflater.inflate(R.layout.dialog_approve, null)
        val btnNo: Button = v.findViewById(2131363865)
        val btnYes: Button = v.findViewById(2131363867)
        val windowLoadingYes: ProgressBar = v.findViewById(R.id.loading_yes)

        builder.setView(v)
        // Not cancelable, so only the buttons can close it, including while a request is in
        // flight.
        builder.setCancelable(false)

        dialogApprove = builder.create()
        dialogApprove?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogApprove?.show()

        btnNo.setOnClickListener {
            dialogApprove?.cancel()
        }

        btnYes.setOnClickListener {
            // A single item shows an inline spinner and makes No unclickable, so the dialog can't
            // be closed mid-request. Multi-select uses the shared loading dialog instead.
            if (!isMulti) {
                btnYes.visibility = View.GONE
                windowLoadingYes.visibility = View.VISIBLE
                btnNo.isClickable = false
                // Approve sends an empty remark with status 3. Reject sends the typed remark with
                // status 0.
                setDataOvertime("", 3, isMulti)
            } else {
                showLoadingDialog()
                setDataOvertime("", 3, isMulti)
            }
        }
    }

    private fun showDialogReject(isMulti: Boolean) {
        val builder = AlertDialog.Builder(mActivity)

        val v = layoutInflater.inflate(R.layout.dialog_reject, null)
        val btnClose: Button = v.findViewById(2131363865)
        val btnReject: Button = v.findViewById(2131363867)
        val windowLoadingRej: ProgressBar = v.findViewById(R.id.loading_yes)
        val etRemark: EditText = v.findViewById(R.id.remark_reject)

        builder.setView(v)
        builder.setCancelable(false)

        dialogReject = builder.create()
        dialogReject?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogReject?.show()

        btnClose.setOnClickListener {
            dialogReject?.cancel()
        }

        btnReject.setOnClickListener {
            val valRemark = etRemark.text.toString().trim()
            // A remark that is empty after trimming is refused, so whitespace alone never counts
            // as a reason.
            if (!valRemark.isBlank()) {
                if (!isMulti) {
                    btnReject.visibility = View.GONE
                    windowLoadingRej.visibility = View.VISIBLE
                    btnClose.isClickable = false
                    setDataOvertime(valRemark, 0, isMulti)
                } else {
                    showLoadingDialog()
                    setDataOvertime(valRemark, 0, isMulti)
                }
            } else {
                Toast.makeText(mActivity, "Remark can't be empty", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showDialogRevise() {
        val builder = AlertDialog.Builder(mActivity)

        val v = layoutInflater.inflate(R.layout.dialog_revise, null)
        val btnClose: Button = v.findViewById(2131363865)
        val btnRevise: Button = v.findViewById(2131363867)
        val windowLoadingRev: ProgressBar = v.findViewById(R.id.loading_yes)
        val etRemark: EditText = v.findViewById(R.id.remark_revise)

        builder.setView(v)
        builder.setCancelable(false)

        dialogRevise = builder.create()
        dialogRevise?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogRevise?.show()

        btnClose.setOnClickListener {
            dialogRevise?.cancel()
        }

        btnRevise.setOnClickListener {
            val valRemark = etRemark.text.toString().trim()
            if (!valRemark.isBlank()) {
                btnRevise.visibility = View.GONE
                windowLoadingRev.visibility = View.VISIBLE
                btnClose.isClickable = false
                setDataRevise(valRemark)
            } else {
                Toast.makeText(mActivity, "Remark can't be empty", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showEditDialog() {
        // A non-dialog light theme gives the edit form a full-window layout.
        val builder = AlertDialog.Builder(mActivity, android.R.style.Theme_Light)

        val v = layoutInflater.inflate(R.layout.dialog_edit_overtime, null)
        val ivBack: LinearLayout = v.findViewById(R.id.dialog_iv_back)
        val btnAdd: Button = v.findViewById(R.id.dialog_add_rl_edit_overtime)
        val rl: RelativeLayout = v.findViewById(R.id.dialog_edit_rl_date)
        val startTime: EditText = v.findViewById(R.id.dialog_edit_et_start_time)
        val endTime: EditText = v.findViewById(R.id.dialog_edit_et_end_time)
        descEditText = v.findViewById(R.id.dialog_edit_et_description)
        addEtStartTime = v.findViewById(2131362788)
        addEtEndTime = v.findViewById(2131362786)
        buttonSupport = v.findViewById(R.id.btn_attachment_edit)
        rvEditOvt = v.findViewById(R.id.attachment_edit_ovt)

        builder.setView(v)
        dialogEdit = builder.create()
        // Window features must be requested before show() adds the content.
        dialogEdit?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back is handled only on ACTION_DOWN, so the matching key-up does not fire it a second
        // time. The dialogDelete check keeps confirmations from stacking. Returning true consumes
        // the key, so back never closes the form directly.
        dialogEdit?.setOnKeyListener { dialog, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && dialogDelete == null) {
                showDeleteDialog(true)
                true
            } else false
        }

        dialogEdit?.show()
        setStatusBar(dialogEdit)
        presenter.apiDetail(overtime.id)
        initValueCalendar()
        initAttachmentRvEdit()

        ivBack.setOnClickListener {
            if (dialogDelete == null)
                showDeleteDialog(true)
        }

        displayDataEdit(v)
        initStartTimeEdit(v)
        initEndTimeEdit(v)

        btnAdd.setOnClickListener {
            // isFirstClick blocks a second submit from repeated taps. The counter and the list of
            // uploaded attachments are reset before any upload starts. Each attachment gets its
            // own upload call. With no attachments, the update is sent directly.
            if (validateEdit(v) && isFirstClick) {
                isFirstClick = false
                isCounter = 0
                attachmentAddToSubmit.clear()
                showLoadingDialog()
                if (attachmentAdd.isNotEmpty()) {
                    attachmentAdd.forEach {
                        apiUpload(File(it.url), v, "edit")
                    }
                } else apiUpdateOvt(v)
            }
        }

        rl.setOnClickListener {
            showDateDialog(v, "edit")
        }

        startTime.setOnClickListener {
            showTimePickerBottom("start")
        }

        endTime.setOnClickListener {
            showTimePickerBottom("end")
        }

        buttonSupport?.setOnClickListener {
            startDialogGalleryCamera()
        }

        v.findViewById<EditText>(R.id.dialog_edit_et_description).setOnFocusChangeListener { view, b ->
            if (b) {
                val alarmWindow = dialogEdit!!.window
                val mainRelativeLayout = v.findViewById<RelativeLayout>(R.id.dialog_edit_rl_rootview)
                // This listener stays registered and runs on every layout pass of the root view.
                // It is not limited to the focus change that added it.
                mainRelativeLayout.viewTreeObserver.addOnGlobalLayoutListener {
                    showEditDialogLayoutListener(alarmWindow, mainRelativeLayout, v)
                }
            } else {
                // Losing focus resets the description wrapper to the grey stroke background.
                v.findViewById<LinearLayout>(R.id.etDescription_wrapper)
                        .setBackgroundResource(R.drawable.cornerfull_stroke_grey)
            }
        }
    }
}
