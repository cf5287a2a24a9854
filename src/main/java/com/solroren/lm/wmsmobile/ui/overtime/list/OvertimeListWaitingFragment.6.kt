package com.solroren.lm.wmsmobile.ui.overtime.list

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Overtime
import com.solroren.lm.wmsmobile.data.model_payload.ExcDateFilter
import com.solroren.lm.wmsmobile.data.model_payload.ExcUnameFilter
import com.solroren.lm.wmsmobile.data.model_payload.FilterOvertimes
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeDateFilter
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeListPayload
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File

class OvertimeListWaitingFragment: BaseFragment(), OvertimeContract.View {

    private var listOvertime: ArrayList<Overtime> = ArrayList()
    private var adapterOvertime: OvertimeAdapter? = null
    private lateinit var bottomSheetDialog: BottomSheetDialog
    private var multiListOvertime: ArrayList<Overtime> = ArrayList()
    private var presenter: OvertimePresenter = OvertimePresenter(this)
    private var isFirstClick = true
    private var uNameFilter: String = ""
    private var isSorted:Boolean = false
    private var sortingStatus = "DESC"
    private var sendOrderValue = "id"
    private var isFiltered: Boolean = false
    private var overtimeApprName = ArrayList<String>()
    private var overtimeApprIds = ArrayList<String>()
    private var isApproval: Boolean = false
    private lateinit var rootView: View
    private var skip: Int? = null
    private lateinit var mActivity: Activity
    private var filterSubmission: FilterOvertimes? = null

    private var dateStart: String? = null
    private var dateEnd: String? = null
    private var dialogChangePhoto: AlertDialog? = null


    // Pads the edit form by the height the soft keyboard takes from the visible window
    private fun applyEditPadding( window: Window?, layout: RelativeLayout, view: View) {
        val r = Rect()
        window?.decorView?.getWindowVisibleDisplayFrame(r)

        // The difference between the layout height and the visible frame is the space the keyboard
        // covers. For example, a 2000 px layout with a visible frame of top 80 and bottom 1200
        // gives 2000 - 1280 = 720 px of bottom padding. A negative result resets the padding, and
        // exactly zero leaves it as it was.
        val keyboardHeight = layout.height -
                (r.bottom + r.top)

        if (keyboardHeight > 0) {
            view.findViewById<LinearLayout>(R.id.linearEditRoot).setPadding(0, 0, 0, keyboardHeight)
        } else if (keyboardHeight < 0) {
            view.findViewById<LinearLayout>(R.id.linearEditRoot).setPadding(0, 0, 0, 0)
        }
    }

    private fun showMultipleButtons(){
        // These non-null assertions require the fragment view to exist when this runs.
        view?.findViewById<View>(R.id.inSortFilter)!!.visibility = View.GONE
        view?.findViewById<LinearLayout>(R.id.approvalSelected)!!.visibility = View.VISIBLE

        (view?.findViewById<View>(R.id.cancelButton) as TextView).setOnClickListener {
            multiListOvertime.clear()
            checkSelectedMode()
            // Every item's flag is cleared so the adapter redraws nothing as selected.
            for(i in 0 until listOvertime.size){
                listOvertime[i].isSelected = false
            }
            adapterOvertime!!.notifyDataSetChanged()
        }

        view?.findViewById<TextView>(R.id.rejectMultiButton)!!.setOnClickListener {
            showDialogReject(true)
        }

        view?.findViewById<TextView>(R.id.approvedMultiButton)!!.setOnClickListener {
            showDialogApprove(true)
        }

    }

    private fun showResetFilter(){
        // Reset stays visible while either a filter or a sort is active.
        if(isFiltered || isSorted) {
            rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.VISIBLE
        }else{
            rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
        }
    }

    private fun showTimePickerBottom(tag: String){
        val view = activity?.layoutInflater?.inflate(R.layout.dialog_time_bottom,null)
        if (view != null) {
            initPicker(view)
            initValuePicker(view, tag)
            initButtons(view, tag)

            // A new dialog replaces the reference on every call, so dismiss only reaches the
            // latest one.
            bottomSheetDialog = BottomSheetDialog(view.context)
            bottomSheetDialog.setContentView(view)
            bottomSheetDialog.show()
        }
    }

    @SuppressLint("InflateParams")
    private fun  sortFilterClickListener() {
        view?.findViewById<View>(R.id.inSortFilter)!!.setOnClickListener {
            val mIntent = Intent(mActivity, OvertimeListFilterActivity::class.java)
            mIntent.putExtra("arg_is_sorting", isSorted)
            mIntent.putExtra("arg_sorting_status", sortingStatus)
            mIntent.putExtra("arg_date_start", dateStart)
            mIntent.putExtra("arg_date_end", dateEnd)
            mIntent.putExtra("arg_is_filter", isFiltered)
            mIntent.putStringArrayListExtra("arg_type_cache_ids",overtimeApprIds)
            mIntent.putStringArrayListExtra("arg_type_cache_names",overtimeApprName)
            mIntent.putExtra("isApproval", isApproval)
            mIntent.putExtra("arg_username", uNameFilter)
            // Request code 12 keeps the filter result apart from the camera capture, which uses 0.
            startActivityForResult(mIntent, 12)
        }
        view?.findViewById<LinearLayout>(R.id.tvTextResetAll)!!.setOnClickListener {
            // Filters are cleared before the refresh so the reload uses the reset values.
            resetFilter()
            if(isApproval) refreshApproval("cleared")
            else refreshList("cleared")
            view?.findViewById<LinearLayout>(R.id.tvTextResetAll)!!.visibility = View.GONE
        }
    }

    @SuppressLint("RestrictedApi", "SetTextI18n")
    private fun startDialogGalleryCamera() {
        val builder= AlertDialog.Builder(mActivity)
        val view:View=layoutInflater.inflate(R.layout.dialog_change_photo,null)
        view.findViewById<TextView>(R.id.title_header).text = "Upload File Option"
        view.findViewById<TextView>(R.id.title_detail).text = "How do you want to upload your file?"
        val mCamera=view.findViewById<Button>(R.id.btnCamera)
        val mGallery=view.findViewById<Button>(R.id.btnGallery)
        mGallery.text = "Explore"

        builder.setView(view,25,20,25,20)
        dialogChangePhoto = builder.create()
        val window=dialogChangePhoto!!.window!!
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogChangePhoto!!.show()

        mCamera.setOnClickListener {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                val dir = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                // Every capture writes to the same temp.jpg, overwriting the previous photo.
                val file = File(dir, "temp.jpg")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // getUriForFile throws IllegalArgumentException unless this authority matches a
                // FileProvider declared in the manifest and the path is covered by its
                // configuration.
                val authority = "com.solroren.lm.wmsmobile_file"
                val imageUri = FileProvider.getUriForFile(mActivity, authority, file)
                putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            }
            startActivityForResult(intent, 0)
        }
        mGallery.setOnClickListener {
            openFilePicker()
        }
    }

    /**
     * Type 1 maps 1..12 onto 13..23, with 12 becoming "00" (midnight). Any value outside 1..12
     * gives an empty string. Other types zero-pad to two digits, so 7 becomes "07" and 15 stays
     * "15".
     */
    private fun toHourString(i: Int, type:Int): String {
        val time = if(type==1){
            when(i){
                1->"13"
                2->"14"
                3->"15"
                4->"16"
                5->"17"
                6->"18"
                7->"19"
                8->"20"
                9->"21"
                10->"22"
                11->"23"
                12->"00"
                else->""
            }
        }else {
            if (i <= 9) "0$i" else i.toString()
        }
        return time
    }

    /**
     * Zero-pads to two digits, so 5 becomes "05".
     */
    private fun toMinuteString(i: Int): String = if (i <= 9) "0$i" else i.toString()

    /**
     * The add button is always hidden in approval mode. In list mode it is hidden only when the
     * overtime menu flag is off.
     */
    private fun updateList(v: View) {
        if(isApproval){
            refreshApproval("cleared")
            v.findViewById<FloatingActionButton>(R.id.rl_add_overtime).hide()
        }else{
            refreshList("cleared")
            if(!PrefsHelperB.menuOvertime){
                v.findViewById<FloatingActionButton>(R.id.rl_add_overtime).hide()
            }
        }
    }


    /**
     * Returns true only when every check passes. There is no early return, so all empty fields get
     * their error markers in the same pass.
     */
    private fun validateAdd(v: View): Boolean {
        var error = true
        v.findViewById<ImageView>(R.id.ic_no_attachment_add).visibility = View.GONE
        if (v.findViewById<EditText>(R.id.dialog_add_et_start_time).text.isEmpty()) {
            v.findViewById<EditText>(R.id.dialog_add_et_start_time).error = getString(R.string.start_time_is_required)
            error = false
        }

        if (v.findViewById<EditText>(R.id.dialog_add_et_end_time).text.isEmpty()) {
            v.findViewById<EditText>(R.id.dialog_add_et_end_time).error = getString(R.string.end_time_is_required)
            error = false
        }

        if (v.findViewById<EditText>(R.id.dialog_add_et_description).text.isEmpty()) {
            v.findViewById<EditText>(R.id.dialog_add_et_description).error = getString(R.string.description_is_required)
            error = false
        }

        // An unpicked date still shows the placeholder text, compared ignoring case.
        if (v.findViewById<TextView>(R.id.dialog_add_tv_date).text.toString().equals(getString(R.string.select_date),true)) {
            v.findViewById<ImageView>(R.id.dialog_add_iv_error_date).visibility = View.VISIBLE
            error = false
        }

        return error
    }

    /**
     * Same rules as the add form except that no date check is made.
     */
    private fun validateEdit(v: View): Boolean {
        var error = true

        v.findViewById<ImageView>(R.id.ic_no_attachment_edit).visibility = View.GONE
        if (v.findViewById<EditText>(R.id.dialog_edit_et_start_time).text.isEmpty()) {
            v.findViewById<EditText>(R.id.dialog_edit_et_start_time).error = getString(R.string.start_time_is_required)
            error = false
        }

        if (v.findViewById<EditText>(R.id.dialog_edit_et_end_time).text.isEmpty()) {
            v.findViewById<EditText>(R.id.dialog_edit_et_end_time).error = getString(R.string.end_time_is_required)
            error = false
        }

        if (v.findViewById<EditText>(R.id.dialog_edit_et_description).text.isEmpty()) {
            v.findViewById<EditText>(R.id.dialog_edit_et_description).error = getString(R.string.description_is_required)
            error = false
        }

        return error
    }

    override fun callApiApproval(status: String) {
        val statusList = listOf("2")
        val date = listOf(dateStart,dateEnd)
        val overtimeDate = OvertimeDateFilter(type = "contains", value = date)
        val excUname = ExcUnameFilter(type = "contains",value = uNameFilter)
        val excName = ExcDateFilter(type = "in", value = overtimeApprName)
        // Each filter part is sent as null when its input is empty. The date filter depends only
        // on dateStart, so dateEnd may still be null inside it.
        val filterParam = FilterOvertimes(if(dateStart.isNullOrEmpty()) null else overtimeDate, if(overtimeApprName.isEmpty()) null else excName,if(uNameFilter=="")null else excUname)
        filterSubmission = filterParam

        // Only status "2" is requested, ten rows per page, starting at the skip offset.
        val mPayload = OvertimeListPayload(PrefsHelperB.token, PrefsHelperB.cusId, statusList,10, skip,sendOrderValue,sortingStatus,filterSubmission)
        presenter.apiApprovalWaiting(mPayload,status)
    }

    override fun callApiList() {
        super.callApiList()
    }

    override fun clearList() {
        // The adapter is notified after the clear so it does not bind rows that were removed.
        listOvertime.clear()
        adapterOvertime?.notifyDataSetChanged()
    }

    override fun dismissBottom() {
        // bottomSheetDialog is only assigned once a time picker has been shown. Without this
        // guard, dismissing earlier would throw UninitializedPropertyAccessException.
        if (::bottomSheetDialog.isInitialized) {
            bottomSheetDialog.dismiss()
        }
    }

    override fun dismissButtonDialog() {
        if (::bottomSheetDialog.isInitialized) {
            bottomSheetDialog.dismiss()
        }
    }

    override fun dismissFirstClick() {
        isFirstClick = true
    }
}
