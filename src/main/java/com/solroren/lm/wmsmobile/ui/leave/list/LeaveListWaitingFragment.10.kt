package com.solroren.lm.wmsmobile.ui.leave.list

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.exifinterface.media.ExifInterface
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Leave
import com.solroren.lm.wmsmobile.data.model_payload.FilterLeaves
import com.solroren.lm.wmsmobile.data.model_payload.LeaveDateFilter
import com.solroren.lm.wmsmobile.data.model_payload.LeaveListPayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveStartTime
import com.solroren.lm.wmsmobile.data.model_payload.LeaveType2
import com.solroren.lm.wmsmobile.data.model_payload.LeaveUnameFilter
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.leave.Data
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveTypeData
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.leave.LeaveSummaryAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.FileUtils
import com.solroren.lm.wmsmobile.utilities.FileUtils2
import com.solroren.lm.wmsmobile.utilities.ImageUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.theartofdev.edmodo.cropper.CropImage
import com.wang.avi.AVLoadingIndicatorView
import id.zelory.compressor.Compressor
import java.io.File

class LeaveListWaitingFragment : BaseFragment(), LeaveContract.MyView{

    internal lateinit var mActivity: Activity
    private lateinit var rootView: View
    private var isApproval: Boolean = false
    private var skip: Int? = null
    private var sendOrderValue: String = ""
    private var sortingStatus: String = ""
    private var isSorted = false
    private var isFiltered = false
    private var dateStart: String? = null
    private var dateEnd: String? = null
    private var filterSubmission: FilterLeaves? = null
    private var fromCacheTypeNames: ArrayList<String> = ArrayList()
    private var textTypeTemp: String = ""
    private var textApproverTemp: String = ""
    private var isFirstClick = false
    private var dialogDelete: AlertDialog? = null
    private var dialogEditLeave: AlertDialog? = null
    private var dialogChangePhoto: AlertDialog? = null
    private lateinit var bottomSheetDialog: BottomSheetDialog
    private var dialogAvi: AlertDialog? = null
    private var dialogApprove: AlertDialog? = null
    private var dialogReject: AlertDialog? = null
    private var dialogRevise: AlertDialog? = null
    private var uNameFilter: String = ""
    private var leaveApprIds: ArrayList<String> = ArrayList()
    private var leaveApprName: ArrayList<String> = ArrayList()
    private var adapterLeave: LeaveAdapter? = null
    private var listLeaves: ArrayList<Leave> = ArrayList()
    var leaveTypes: ArrayList<LeaveTypeData> = ArrayList()
    var leaveSummaryAdapter: LeaveSummaryAdapter = LeaveSummaryAdapter(leaveTypes)

    /**
     * Picked files are staged here until the add or edit dialog submits them.
     */
    private var attachmentAdd: ArrayList<AttachmentAnnouncement> = ArrayList()
    private var attachmentEdit: ArrayList<AttachmentAnnouncement> = ArrayList()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must be an Activity, or this cast throws.
        mActivity = context as Activity
    }

    override fun dismissBottom() {
        bottomSheetDialog.dismiss()
    }

    override fun dismissFirstClick() {
        isFirstClick = true
    }

    override fun hideMessageEmpty() {
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE
    }

    override fun hideEditDialog() {
        dialogEditLeave?.dismiss()
    }

    override fun hideLoadingDialog() {
        // Dismiss is only called on a dialog that exists and is showing.
        if (dialogAvi != null && dialogAvi!!.isShowing) {
            dialogAvi!!.dismiss()
        }
    }

    override fun hideDialogDelete() {
        dialogDelete?.dismiss()
    }

    override fun hideDialogApprove() {
        dialogApprove?.dismiss()
    }

    override fun hideDialogReject() {
        dialogReject?.dismiss()
    }

    override fun hideDialogRevise() {
        dialogRevise?.dismiss()
    }

    override fun dismissButtonDialog() {
        // bottomSheetDialog is lateinit, so it is checked before dismissing to avoid an exception
        // when no sheet has been built yet.
        if (::bottomSheetDialog.isInitialized){
            bottomSheetDialog.dismiss()
        }
    }

    override fun hideProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.GONE
    }

    override fun callApiApproval(status: String) {
        val pageLimit = 10
        // The list request is always limited to status "2", with a page size of 10 and the current
        // skip offset, which may be null.
        val statusCon: List<String> = listOf("2")

        // Either date may be null here, so the list can hold null entries.
        val dateFilterCon = listOf(dateStart, dateEnd)
        val leaveDateFilter = LeaveStartTime("contains", dateFilterCon)

        val typeFilterCon = fromCacheTypeNames
        val leaveTypeFilter = LeaveType2("in", typeFilterCon)

        // Approvers are filtered by name. leaveApprIds is stored from the filter result but is not
        // sent in this payload.
        val approverFilterCon = leaveApprName
        val leaveApprFilter = LeaveDateFilter("in", approverFilterCon)

        val usernameFilter = LeaveUnameFilter("contains",uNameFilter)

        // Only dateStart decides whether a date filter is sent. A blank or null start drops the
        // whole date filter, even when dateEnd is set. For example, dateStart "" and dateEnd "2"
        // sends no date filter.
        var fromCacheDateValue = dateStart
        if (fromCacheDateValue.isNullOrBlank()){
            fromCacheDateValue = null
        }
        // Each filter is passed as null when its input is empty, so only the filters the user
        // actually set go into the payload.
        filterSubmission = FilterLeaves(
            if (fromCacheDateValue == null) null else leaveDateFilter,
            if (fromCacheTypeNames.isEmpty()) null else leaveTypeFilter,
            if (leaveApprName.isEmpty()) null else leaveApprFilter,
            if (uNameFilter.isEmpty()) null else usernameFilter
        )

        val leaveListPost = LeaveListPayload(
            PrefsHelperB.token,
            PrefsHelperB.cusId, statusCon, pageLimit, skip, sendOrderValue, sortingStatus, filterSubmission)
        getPresenter().apiApprovalWaiting(leaveListPost, status)
    }

    override fun clearList() {
        // The adapter is notified right after clearing, so the view does not keep showing rows
        // that no longer exist.
        listLeaves.clear()
        adapterLeave?.notifyDataSetChanged()
    }

    /**
     * The loading dialog is closed before the edit dialog opens, so the two never overlap.
     */
    override fun fetchDetailLeaveResponse(data: Data) {
        hideLoadingDialog()
        showEditDialog(data)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request codes not handled below end in an error toast naming the code.
        when (requestCode) {
            // Camera capture: the photo is taken from "temp.jpg" in the pictures directory
            0 -> {
                if (resultCode == Activity.RESULT_OK){
                    val directory = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
                    var f = File(directory)
                    for (temp in f.listFiles()) {
                        if (temp.name == "temp.jpg") {
                            f = temp
                            break
                        }
                    }
                    if (!f.exists()) {
                        showToast("Error while capturing image")
                        return
                    }
                    val input = f.absolutePath
                    val filez = File(input)
                    try {
                        val compressorFile = Compressor(mActivity).compressToFile(filez)
                        val fileInput = mActivity.contentResolver.openInputStream(Uri.fromFile(compressorFile))
                        var bitmap: Bitmap
                        // Above API 23 the compressed file is decoded as is. On API 23 and below,
                        // the bitmap is rotated by hand from the EXIF orientation of the original
                        // file.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            ExifInterface(fileInput!!).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED)
                            bitmap = BitmapFactory.decodeFile(compressorFile.absolutePath)
                        } else {
                            bitmap = Compressor(mActivity).compressToBitmap(filez)
                            val orientation = ExifInterface(input).getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED)
                            // Only 90, 180 and 270 degree orientations rotate the bitmap. Any
                            // other value, including undefined, leaves it unchanged.
                            when (orientation) {
                                ExifInterface.ORIENTATION_ROTATE_90 -> bitmap = rotateImage(bitmap, 90f)
                                ExifInterface.ORIENTATION_ROTATE_180 -> bitmap = rotateImage(bitmap, 180f)
                                ExifInterface.ORIENTATION_ROTATE_270 -> bitmap = rotateImage(bitmap, 270f)
                            }
                        }
                        // The bitmap is handed to the cropper through a Uri. Starting it with this
                        // fragment makes the crop result arrive back here under request code 203.
                        val imageUri = ImageUtils.getImageUri(mActivity, bitmap)
                        CropImage.activity(imageUri)
                            .start(mActivity, this)
                    }
                    catch (e: Exception){
                        e.printStackTrace()
                    }
                }
            }

            // Sorting and filter result
            13 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Without extras the previous sort and filter values are kept, but the list
                    // still reloads. Missing extras fall back to empty values, while the dates may
                    // stay null.
                    if (data != null) {
                        sortingStatus = data.getStringExtra("arg_sorting_status") ?: ""
                        isSorted = data.getBooleanExtra("arg_is_sorting", false)
                        sendOrderValue = data.getStringExtra("arg_order_value") ?: ""
                        isFiltered = data.getBooleanExtra("arg_is_filter", false)
                        dateStart = data.getStringExtra("arg_date_start")
                        dateEnd = data.getStringExtra("arg_date_end")
                        fromCacheTypeNames = data.getStringArrayListExtra("arg_type_cache_names") ?: ArrayList()

                        textTypeTemp = data.getStringExtra("arg_text_search_1") ?: ""
                        textApproverTemp = data.getStringExtra("arg_text_search_2") ?: ""
                        leaveApprName = data.getStringArrayListExtra("arg_appr_cache_names") ?: ArrayList()
                        leaveApprIds = data.getStringArrayListExtra("arg_appr_cache_ids") ?: ArrayList()
                        uNameFilter = data.getStringExtra("arg_username") ?: ""
                    }
                    // isApproval decides whether a refresh goes to the approval list or the user's
                    // own list.
                    if (isApproval){
                        refreshApproval("cleared")
                    }
                    else{
                        refreshList("cleared")
                    }
                    showResetFilter()
                }
            }

            // Any OK result reloads the current list, keeping the active sort and filters.
            30 -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (isApproval){
                        refreshApproval("cleared")
                    }
                    else{
                        refreshList("cleared")
                    }
                }
            }

            // File picker result, single or multiple files
            123 -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // Multiple selection arrives in clipData and single selection in
                        // data.data. The two blocks are checked independently of each other.
                        val clipData = data.clipData
                        if (clipData != null){
                            for (i in 0 until clipData.itemCount) {
                                val uri = clipData.getItemAt(i).uri
                                // File paths are resolved by different helpers on Android 11 and
                                // above than on older releases.
                                val path: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    AppInfo.getFilePath(mActivity, uri)
                                } else {
                                    FileUtils2.getPath(mActivity, uri)
                                }
                                if (path != null){
                                    val file = File(path)
                                    val fileSizeInMB = FileUtils.getFileSizeInMB(file)
                                    // Files over 5 MB are rejected with a toast and skipped. A
                                    // file of exactly 5 MB passes.
                                    if (fileSizeInMB > 5){
                                        showToast("Maksimum file upload is 5 MB")
                                    }
                                    else{
                                        // Every accepted file is added to both attachmentAdd and
                                        // attachmentEdit, each followed by its own check call, so
                                        // the add and edit dialogs stay in step.
                                        attachmentAdd.add(
                                            AttachmentAnnouncement(
                                                "add",
                                                path,
                                                0,
                                                path,
                                                true
                                            )
                                        ); checkAttachment(); attachmentEdit.add(
                                            AttachmentAnnouncement(
                                                "add",
                                                path,
                                                0,
                                                path,
                                                true
                                            )
                                        ); checkAttachmentEdit()
                                    }
                                }
                            }
                            // For multiple selection the dialog is closed once after the loop,
                            // even if every file was rejected.
                            dialogChangePhoto?.dismiss()
                        }
                        if (data.data != null) {
                            val uri = data.data

                            val path: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                AppInfo.getFilePath(mActivity, uri!!)
                            } else {
                                FileUtils2.getPath(mActivity, uri!!)
                            }
                            if (path != null){
                                val file = File(path)
                                val fileSizeInMB = FileUtils.getFileSizeInMB(file)
                                if (fileSizeInMB > 5){
                                    showToast("Maksimum file upload is 5 MB")
                                }
                                else{
                                    attachmentAdd.add(
                                        AttachmentAnnouncement(
                                            "add",
                                            path,
                                            0,
                                            path,
                                            true
                                        )
                                    ); checkAttachment(); attachmentEdit.add(
                                        AttachmentAnnouncement(
                                            "add",
                                            path,
                                            0,
                                            path,
                                            true
                                        )
                                    ); checkAttachmentEdit()
                                    // For a single file the dialog closes only when the file was
                                    // accepted, so the user can pick again after a rejection.
                                    dialogChangePhoto?.dismiss()
                                }
                            }
                        }
                    } else {
                        showToast("Your data is null")
                    }
                }
            }

            // Crop result
            203 -> {
                if (data != null) {
                    val result = CropImage.getActivityResult(data)
                    when (resultCode) {
                        Activity.RESULT_OK -> {
                            result.uri.path?.let { attachmentAdd.add(
                                AttachmentAnnouncement(
                                    "add",
                                    it,
                                    0,
                                    it,
                                    true
                                )
                            ); checkAttachment(); attachmentEdit.add(
                                AttachmentAnnouncement(
                                    "add",
                                    it,
                                    0,
                                    it,
                                    true
                                )
                            ); checkAttachmentEdit() }
                            // dialogChangePhoto must be non-null when a crop result arrives, or
                            // this throws. The dialog is dismissed even when the cropped uri has
                            // no path and nothing was added.
                            dialogChangePhoto!!.dismiss()
                        }
                        // Any other crop result code, such as a cancel, is ignored and leaves the
                        // dialog open.
                        CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> {
                            val error = result.error
                            showToast("Cropped error: $error")
                            dialogChangePhoto!!.dismiss()
                        }
                    }
                }

            }

            else -> showToast("Error delivering result: $requestCode")
        }
    }
}
