package com.solroren.lm.wmsmobile.ui.exceptional.list

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Rect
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Exceptional
import com.solroren.lm.wmsmobile.data.model.ExceptionalType
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.exceptional.ExceptionalTypeAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.CustomUtil
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

class ExceptionalListWaitingFragment : BaseFragment(),
    ExceptionalListContract.MyView {


    lateinit var mActivity: Activity
    private var adapterExceptional: ExceptionalAdapter? = null
    private var adapterExceptionalType: ExceptionalTypeAdapter? = null
    private var modelExc: Exceptional? = null
    /**
     * This ID is shared by the delete request and the detail request of the edit dialog.
     */
    private var exceptionalID: String? = null
    private var dialogDelete: AlertDialog? = null
    private var dialogReject: AlertDialog? = null
    private var dialogAddExcept: AlertDialog? = null
    private var dialogEditExcept: AlertDialog? = null
    private var dialogRevise: AlertDialog? = null
    private var exceptionals: ArrayList<Exceptional> = ArrayList()
    private var exceptionalTypes: ArrayList<ExceptionalType> = ArrayList()
    private var excTagFirstLoad = false
    private var excTagFirstLoadEdit = false
    private var locationNameStart: String? = null
    private var locationNameEnd : String? = null
    /**
     * These are the entries picked in selection mode. The batch approve and reject act only on
     * this list.
     */
    private var multiExceptional : ArrayList<Exceptional> = ArrayList()


    private var tvDateDialog: TextView? = null
    private var addEtStartTime: EditText? = null
    private var addEtEndTime: EditText? = null
    private var addEtDescription: EditText? = null
    private var etStartLocation: EditText? = null
    private var etEndLocation: EditText? = null
    private var buttonSupport: RelativeLayout? = null
    private var containerTime: LinearLayout? = null
    private var rvEditExcept: RecyclerView? = null


    private fun showDialogDelete(isPreventBack: Boolean) {

        dialogDelete = AlertDialog.Builder(mActivity)
            .setTitle("Discard hours")
            .setMessage("Do you want to discard the hours you have been edited ?")
            .setPositiveButton(
                "Yes"
            ) { dialog, whichButton ->
                if (isPreventBack) {
                    // The back-key path resets dialogDelete to null here only. Both back handlers
                    // test for null before showing the prompt again.
                    dialogDelete?.cancel()
                    dialogAddExcept?.cancel()
                    dialogEditExcept?.cancel()
                    dialogDelete = null
                } else {
                    // With no exceptionalID, nothing is deleted and this prompt stays open.
                    exceptionalID?.let {
                        dialogDelete?.dismiss()
                        getPresenter().apiDelete(it)
                    }

                }

            }
            .setNegativeButton(
                "Keep editing"
            ) { dialog, whichButton -> }
            .setCancelable(false)
            .show()

    }

    private fun showDialogReject(isMulti: Boolean) {
        val builder = AlertDialog.Builder(mActivity)
        val inflater = layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_reject, null)

        val yesButton = dialogView.findViewById<Button>(R.id.yes)
        val cancelButton = dialogView.findViewById<Button>(R.id.cancel)
        val loadingYes = dialogView.findViewById<ProgressBar>(R.id.loading_yes)
        val remakrReject = dialogView.findViewById<EditText>(R.id.remark_reject)

        builder.setView(dialogView)
        builder.setCancelable(false)

        dialogReject = builder.create()
        dialogReject?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogReject?.show()


        cancelButton.setOnClickListener {
            dialogReject?.cancel()
        }


        yesButton.setOnClickListener {
            val remark = remakrReject.text.toString().trim()

            // The remark is trimmed first, so whitespace-only input is refused and the dialog
            // stays open.
            if (remark.isNotBlank()) {
                // A single reject shows the spinner inside the dialog and blocks Cancel while the
                // request runs. A multi reject covers the screen with the loading dialog instead.
                if(isMulti == false) {
                    yesButton.visibility = View.GONE
                    loadingYes.visibility = View.VISIBLE
                    cancelButton.isClickable = false
                    setDataExceptional(remark, 0, isMulti)
                } else {
                    showLoadingDialog()
                    setDataExceptional(remark, 0, isMulti)
                }
            } else {
                Toast.makeText(mActivity, "Remark can't be empty", Toast.LENGTH_SHORT).show()
            }

        }

    }

    private fun showDialogRevise() {
        val builder = AlertDialog.Builder(mActivity)
        val inflater = layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_revise, null)

        val yesButton = dialogView.findViewById<Button>(R.id.yes)
        val cancelButton = dialogView.findViewById<Button>(R.id.cancel)
        val loadingYes = dialogView.findViewById<ProgressBar>(R.id.loading_yes)
        val remakrReject = dialogView.findViewById<EditText>(R.id.remark_revise)

        builder.setView(dialogView)
        builder.setCancelable(false)

        dialogRevise = builder.create()
        dialogRevise?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogRevise?.show()


        cancelButton.setOnClickListener {
            dialogRevise?.cancel()
        }

        yesButton.setOnClickListener {
            val remark = remakrReject.text.toString().trim()

            if (remark.isNotBlank()) {
                // The Yes button is hidden and Cancel is blocked so the same revise cannot be sent
                // twice while the request runs.
                yesButton.visibility = View.GONE
                loadingYes.visibility = View.VISIBLE
                cancelButton.isClickable = false

                setDataRevise(remark)
            } else {
                Toast.makeText(mActivity, "Remark can't be empty", Toast.LENGTH_SHORT).show()
            }

        }

    }


    @SuppressLint("RestrictedApi", "SetTextI18n")
    private fun showEditDialog() {

        val dialogBuilder = AlertDialog.Builder(mActivity, android.R.style.Theme_Light)
        val inflater = mActivity.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_edit_exceptional, null)

        val buttonImageViewBack = dialogView.findViewById<LinearLayout>(R.id.buttonImageViewBack)

        getOffices()
        // Both flags are raised before the fields are filled, so later listeners can tell the
        // initial load apart from user edits.
        excTagFirstLoad = true
        excTagFirstLoadEdit = true
        tvDateDialog = dialogView.findViewById(R.id.edit_tv_dialogDate)
        addEtStartTime = dialogView.findViewById(R.id.edit_etStartTime)
        addEtEndTime = dialogView.findViewById(R.id.edit_etEndTime)
        addEtDescription = dialogView.findViewById(R.id.edit_exc_etDescription)
        etStartLocation = dialogView.findViewById(R.id.edit_etStartLocation)
        etEndLocation = dialogView.findViewById(R.id.edit_etEndLocation)
        buttonSupport = dialogView.findViewById(R.id.buttonImageViewSupporting)
        rvEditExcept = dialogView.findViewById(R.id.attachment_edit_except)
        containerTime = dialogView.findViewById(R.id.edit_ll_container_time)



        // The stored date must match this pattern with English day and month names. The shown date
        // is then reformatted in the app's chosen language.
        val currentDate = SimpleDateFormat("EEE, dd MMM yyyy", Locale.US).parse(modelExc?.date)
        val currentDateText = SimpleDateFormat("dd MMMM yyyy", Locale(AppInfo.getLanguage(mActivity))).format(currentDate)
        tvDateDialog?.text = currentDateText.toString()
        addEtStartTime?.setText(modelExc?.timeStart)
        addEtEndTime?.setText(modelExc?.timeEnd)
        addEtDescription?.setText(modelExc?.description)
        etStartLocation?.setText(modelExc?.locationStart)
        etEndLocation?.setText(modelExc?.locationEnd)

        // These are seeded from the saved entry, so an unchanged location is still sent on save.
        locationNameStart = modelExc?.locationStart
        locationNameEnd = modelExc?.locationEnd


        initStartTimeEdit()
        initEndTimeEdit()
        // Early Leaving and Late Coming entries keep their times and locations, so those fields
        // are locked. Only the description, type and attachments stay editable.
        if (modelExc?.type.equals("Early Leaving", ignoreCase = true) || modelExc?.type.equals("Late Coming", ignoreCase = true)){
            setEditTextDisable(addEtStartTime, "st")
            setEditTextDisable(addEtEndTime, "et")
            setEditTextDisable(etStartLocation, "sl")
            setEditTextDisable(etEndLocation, "el")
        }

        dialogBuilder.setView(dialogView)

        dialogEditExcept = dialogBuilder.create()
        // Window features must be requested before show() installs the dialog content.
        dialogEditExcept?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialogEditExcept?.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {
                return when (event.action) {
                    KeyEvent.ACTION_DOWN -> {
                        when (keyCode) {
                            KeyEvent.KEYCODE_BACK -> {
                                // The first back press opens the discard prompt and consumes the
                                // key. While dialogDelete is set, the key falls through to the
                                // dialog's default back handling.
                                if (dialogDelete == null) {
                                    showDialogDelete(true)
                                    true
                                } else {
                                    false
                                }
                            }
                            else -> false
                        }
                    }
                    else -> false
                }
            }

        })

        dialogEditExcept?.show()
        setStatusBar(dialogEditExcept!!)

        // Details and attachments are requested only after the dialog is visible, so the response
        // can fill its views.
        getPresenter().apiDetail(exceptionalID)
        initAttachmentRvEdit()

        val typeRecycler = dialogView.findViewById<RecyclerView>(R.id.typeRecyclerEdit)
        typeRecycler.layoutManager = LinearLayoutManager(
            mActivity,
            LinearLayoutManager.HORIZONTAL, false
        )
        adapterExceptionalType =
            ExceptionalTypeAdapter(
                exceptionalTypes,
                mActivity,
            )

        dialogView.findViewById<RecyclerView>(R.id.typeRecyclerEdit).run {
            adapter = adapterExceptionalType
        }

        initValueCalendar(false)

        // This requires modelExc and its type to be set before the dialog opens. The !! throws
        // otherwise.
        checkListType(dialogView, modelExc?.type!!, "edit")

        buttonImageViewBack.setOnClickListener {
            if (dialogDelete == null) {
                showDialogDelete(true)
            }
        }

        val addExcEtDescription = dialogView.findViewById<EditText>(R.id.edit_exc_etDescription)
        addExcEtDescription.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {

                    val window: Window?
                    window = dialogEditExcept?.window

                    val activityRoot: RelativeLayout =
                        dialogView.findViewById(R.id.dialogEditRoot)
                    // This listener is registered each time the description gains focus, and it
                    // keeps running on every layout pass after that.
                    activityRoot.viewTreeObserver.addOnGlobalLayoutListener {
                        //r will be populated with the coordinates of your view that area still visible.
                        val r = Rect()
                        val decorView = window?.decorView
                        decorView?.getWindowVisibleDisplayFrame(r)
                        // Worked example: root height 2000, visible frame top 80 and bottom 1200
                        // gives 2000 - 1280 = 720, which becomes the bottom padding. A difference
                        // of exactly 0 leaves the padding as it was.
                        val heightDiff = activityRoot.height - (r.bottom + r.top)
                        if (heightDiff > 0) { // keyboard is open

                            // adjust your layout's bottom padding or margin using heightDiff
                            if (decorView != null) {
                                decorView.findViewById<LinearLayout>(R.id.linearEditRoot)
                                    ?.setPadding(0, 0, 0, heightDiff)
                            }

                        } else if (heightDiff < 0) {
                            if (decorView != null) {

                                // adjust your layout's bottom padding or margin should be zero when keyboard hides
                                decorView.findViewById<LinearLayout>(R.id.linearEditRoot)
                                    ?.setPadding(0, 0, 0, 0)


                            }
                        }
                    }
                } else {

                    // When focus is lost, the description wrapper goes back to the grey outline.
                    dialogView.findViewById<LinearLayout>(R.id.etDescription_wrapper_edit)
                        .setBackgroundResource(R.drawable.cornerfull_stroke_grey)

                }
            }
        dialogEditOnClick(dialogView)

        buttonSupport?.setOnClickListener {

            startDialogGalleryCamera()

        }

    }

    private fun showMultipleButtons() {
        // The !! calls require the fragment view to exist, so this may only be called while the
        // view is attached.
        view?.findViewById<View>(R.id.inSortFilter)!!.visibility = View.GONE
        view?.findViewById<LinearLayout>(R.id.approvalSelected)!!.visibility = View.VISIBLE
        // Cancelling clears the picked list and also each item's isSelected flag. This keeps the
        // adapter's checkmarks in step with multiExceptional.
        view?.findViewById<TextView>(R.id.cancelButton)!!.setOnClickListener {
            multiExceptional.clear()
            checkSelectedMode()

            for (i in 0 until exceptionals.size) {
                exceptionals[i].isSelected = false
            }
            adapterExceptional!!.notifyDataSetChanged()
        }
        view?.findViewById<TextView>(R.id.rejectMultiButton)!!.setOnClickListener {
            showDialogReject(true)
        }
        view?.findViewById<TextView>(R.id.approvedMultiButton)!!.setOnClickListener {
            if (!CustomUtil.checkInternetConnection(mActivity)) {
                CustomUtil.noInternet(mActivity)
            } else {
                // One approve request is sent per selected entry, and each is flagged as part of a
                // batch. Nothing is sent when the connection check fails.
                for (i in 0 until multiExceptional.size) {
                    getPresenter().apiAction(multiExceptional[i].id, CustomUtil.APPROVED, "approve", true)
                }
            }

        }
    }

}
