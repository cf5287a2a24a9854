package com.solroren.lm.wmsmobile.ui.overtime.list

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.exifinterface.media.ExifInterface
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Overtime
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.overtime.AttachmentOvertime
import com.solroren.lm.wmsmobile.data.model_response.overtime.OvertimeDescResponse
import com.solroren.lm.wmsmobile.data.model_response.overtime.OvertimeDetailResponse
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.FileUtils
import com.solroren.lm.wmsmobile.utilities.FileUtils2
import com.solroren.lm.wmsmobile.utilities.ImageUtils
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.wang.avi.AVLoadingIndicatorView
import id.zelory.compressor.Compressor
import java.io.File

class OvertimeListWaitingFragment : BaseFragment(), OvertimeContract.View {

    private lateinit var rootView: View
    private var isApproval: Boolean = false

    private var isFiltered: Boolean = false
    private var isSorted: Boolean = false
    private var sortingStatus: String = "DESC"
    private var sendOrderValue: String = "id"
    private var dateStart: String? = null
    private var dateEnd: String? = null
    private var overtimeApprName: ArrayList<String> = ArrayList()
    private var overtimeApprIds: ArrayList<String> = ArrayList()
    private var uNameFilter: String = ""

    private var attachmentAdd: ArrayList<AttachmentAnnouncement> = ArrayList()
    private var attachmentEdit: ArrayList<AttachmentAnnouncement> = ArrayList()
    private var attachmentTemp: List<AttachmentOvertime> = listOf()
    private var dialogAvi: AlertDialog? = null
    private var dialogDelete: AlertDialog? = null
    private var dialogEdit: AlertDialog? = null
    private var dialogAdd: AlertDialog? = null
    private var dialogRevise: AlertDialog? = null
    private var dialogReject: AlertDialog? = null
    private var dialogApprove: AlertDialog? = null
    private var dialogChangePhoto: AlertDialog? = null

    private var descEditText: EditText? = null
    private lateinit var overtime: Overtime

    lateinit var mActivity: Activity

    /**
     * isApproval picks the pair of actions: Approve and Reject for approvers, Edit and Delete
     * otherwise.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        menu.setHeaderTitle("Menu")
        if (isApproval) {
            menu.add(0, 0, 0, "Approve")
            menu.add(0, 1, 0, "Reject")
        } else {
            menu.add(0, 0, 0, "Edit")
            menu.add(0, 1, 0, "Delete")
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        when {
            // Items are matched by title, not by id, because ids 0 and 1 mean different actions in
            // approval and non-approval mode; these strings must stay identical to the ones added
            // in onCreateContextMenu.
            item.title == "Edit" -> {
                showEditDialog()
            }
            item.title == "Delete" -> {
                showDeleteDialog(false)
            }
            item.title == "Approve" -> {
                showDialogApprove(false)
            }
            item.title == "Reject" -> {
                showDialogReject(false)
            }
        }
        // Every item counts as handled, including unmatched titles, so the selection is never
        // passed on to other handlers.
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // camera capture
            0 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val root = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
                    val myDir = File(root)

                    var file: File = myDir
                    // The camera output is found by the fixed name temp.jpg in the app-specific
                    // pictures directory, so the capture step must write to exactly that name.
                    for (f in myDir.listFiles()) {
                        if (f.getName() == "temp.jpg") file = f
                    }
                    if (!file.exists()) {
                        showToast("Error while capturing image")
                        return
                    }

                    val filePath = file.getAbsolutePath()

                    val imgFile = File(filePath)
                    try {
                        val compressedImageFile = Compressor(mActivity).compressToFile(imgFile)

                        val uri = mActivity.contentResolver.openInputStream(Uri.fromFile(compressedImageFile))

                        // On API 24 and above ExifInterface can read from the stream, and the
                        // compressed file is decoded as is. Below that, the tag is read from the
                        // uncompressed capture at filePath and the bitmap is rotated to match.
                        var selectedImage: Bitmap = if (Build.VERSION.SDK_INT > 23) {
                            // API 24+
                            val ei = ExifInterface(uri!!)
                            val orientation = ei.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED
                            )
                            BitmapFactory.decodeFile(compressedImageFile.absolutePath)
                        } else {
                            // API 23 and below
                            var resultBitmap: Bitmap = Compressor(mActivity).compressToBitmap(imgFile)
                            val ei = ExifInterface(filePath)
                            val orientation = ei.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED
                            )

                            // Only the three plain rotations are handled; any other orientation
                            // value, including undefined, leaves the bitmap as decoded.
                            when (orientation) {
                                ExifInterface.ORIENTATION_ROTATE_90 -> {
                                    resultBitmap = rotateImage(resultBitmap, 90f)
                                }
                                ExifInterface.ORIENTATION_ROTATE_180 -> {
                                    resultBitmap = rotateImage(resultBitmap, 180f)
                                }
                                ExifInterface.ORIENTATION_ROTATE_270 -> {
                                    resultBitmap = rotateImage(resultBitmap, 270f)
                                }
                            }
                            resultBitmap
                        }

                        // The bitmap is written back out to a Uri because the cropper takes a Uri.
                        // Passing this fragment sends the crop result back here under
                        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                        val bm = ImageUtils.getImageUri(
                            mActivity,
                            selectedImage
                        )
                        CropImage.activity(bm).start(mActivity, this)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                if (data != null) {
                    val result: CropImageView.CropResult = CropImage.getActivityResult(data)
                    if (resultCode == Activity.RESULT_OK) {
                        val resultUri = result.uri
                        val realPath = resultUri.path
                        realPath?.let {
                            // Every accepted image goes into both attachmentAdd and
                            // attachmentEdit, so whichever of the add or edit dialogs is open
                            // shows it. The "add" marker sets it apart from attachments loaded
                            // from the server, which carry "".
                            attachmentAdd.add(
                                AttachmentAnnouncement(
                                    "add",
                                    it,
                                    0, it, true
                                )
                            )
                            checkAttachment()

                            attachmentEdit.add(
                                AttachmentAnnouncement(
                                    "add",
                                    it,
                                    0, it, true
                                )
                            )
                            checkAttachmentEdit()
                        }
                        // The photo-source dialog closes on crop success or crop error. If neither
                        // result code is returned, for example on cancel, it stays open.
                        dialogChangePhoto!!.dismiss()
                    } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                        val error: Exception = result.error
                        showToast("Cropped error: $error")
                        dialogChangePhoto!!.dismiss()
                    }
                }
            }

            // sort and filter result
            12 -> {
                // A missing sort or order string becomes "", while the missing dates stay null.
                // The list is then reloaded from the start ("cleared") and the reset-filter
                // control is shown.
                if (resultCode == Activity.RESULT_OK) {
                    data?.let {
                        sortingStatus = it.getStringExtra("arg_sorting_status") ?: ""
                        isSorted = it.getBooleanExtra("arg_is_sorting", false)
                        sendOrderValue = it.getStringExtra("arg_order_value") ?: ""

                        isFiltered = it.getBooleanExtra("arg_is_filter", false)
                        dateStart = it.getStringExtra("arg_date_start")
                        dateEnd = it.getStringExtra("arg_date_end")

                        overtimeApprName = it.getStringArrayListExtra("arg_type_cache_names") ?: ArrayList()
                        overtimeApprIds = it.getStringArrayListExtra("arg_type_cache_ids") ?: ArrayList()
                        uNameFilter = it.getStringExtra("arg_username") ?: ""
                    }

                    if (isApproval) {
                        refreshApproval("cleared")
                    } else {
                        refreshList("cleared")
                    }

                    showResetFilter()
                }
            }

            // returning from the edit screen
            30 -> {
                // Only a RESULT_OK from the edit screen reloads the list; a cancelled edit keeps
                // the rows as they are.
                if (resultCode == Activity.RESULT_OK) {
                    if (isApproval) {
                        refreshApproval("cleared")
                    } else {
                        refreshList("cleared")
                    }
                }
            }

            // gallery pick
            11 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        data?.let {
                            // clipData holds a multi-selection. Each item is checked on its own,
                            // so one oversized or unresolvable file is skipped while the rest are
                            // still added.
                            data.clipData?.let {
                                if (it.itemCount > 0) {
                                    for (i in 0 until it.itemCount) {
                                        val item = it.getItemAt(i)

                                        val uri = item.uri
                                        // On Android 11 and above paths are resolved with AppInfo,
                                        // and below that with FileUtils2. A null path drops the
                                        // item without a message.
                                        val realPath: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                            AppInfo.getFilePath(mActivity, uri)
                                        } else {
                                            FileUtils2.getPath(mActivity, uri)
                                        }

                                        realPath?.let { path ->
                                            val fileSize = File(path)
                                            // Files larger than 5 MB by FileUtils.getFileSizeInMB
                                            // are rejected. The check uses whole megabytes as that
                                            // helper returns them.
                                            if (FileUtils.getFileSizeInMB(fileSize) > 5L) {
                                                showToast("Maksimum file upload is 5 MB")
                                            } else {
                                                attachmentAdd.add(
                                                    AttachmentAnnouncement(
                                                        "add",
                                                        path,
                                                        0, path, true
                                                    )
                                                )
                                                checkAttachment()

                                                attachmentEdit.add(
                                                    AttachmentAnnouncement(
                                                        "add",
                                                        path,
                                                        0, path, true
                                                    )
                                                )
                                                checkAttachmentEdit()
                                            }
                                        }

                                    }
                                }
                                dialogChangePhoto?.let {
                                    dialogChangePhoto!!.dismiss()
                                }
                            }

                            // data.data holds a single-item pick and goes through the same
                            // resolve, size check and double add as the multi-select branch.
                            data.data?.let {
                                val uri = it
                                var result: String? = null

                                result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    AppInfo.getFilePath(mActivity, uri)
                                } else {
                                    FileUtils2.getPath(mActivity, uri)
                                }

                                result?.let { path ->
                                    val fileSize = File(path)
                                    if (FileUtils.getFileSizeInMB(fileSize) > 5L) {
                                        showToast("Maksimum file upload is 5 MB")
                                    } else {
                                        attachmentAdd.add(
                                            AttachmentAnnouncement(
                                                "add",
                                                path,
                                                0, path, true
                                            )
                                        )
                                        checkAttachment()

                                        attachmentEdit.add(
                                            AttachmentAnnouncement(
                                                "add",
                                                path,
                                                0, path, true
                                            )
                                        )
                                        checkAttachmentEdit()

                                        dialogChangePhoto?.let {
                                            dialogChangePhoto!!.dismiss()
                                        }
                                    }
                                }
                            }


                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a new bitmap and leaves source as it is. createBitmap swaps width and height for 90
     * and 270, and filtering is on to smooth the resampled pixels.
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height,
            matrix, true)
    }

    override fun hideMessageEmpty() {
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE
    }

    override fun hideProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility =
            View.GONE
    }

    /**
     * Server attachments are appended after whatever attachmentEdit already holds; this method
     * does not clear it. attachmentTemp keeps the raw list only when it is non-empty.
     */
    override fun fetchDetailResponse(response: OvertimeDetailResponse) {
        super.fetchDetailResponse(response)
        val attachments = response.data.attachments

        if (attachments.isNotEmpty()) {
            attachmentTemp = attachments

            for (item in attachments) {
                val url = item.url

                attachmentEdit.add(
                    AttachmentAnnouncement(
                        "",
                        item.file_name,
                        0, url, true
                    )
                )
            }

            checkAttachmentEdit()
        }
    }

    override fun fetchOvtDescription(response: OvertimeDescResponse?) {
        // The description is written only for response code 200. Any other code, or a null body,
        // leaves the text field unchanged.
        if (response != null && response.response_code == 200) {
            val result = response?.data

            result?.let {
                ": ${it.description}"

                descEditText?.setText(it.description)
            }
        }
    }

    /**
     * mActivity is set only here, so onActivityResult and the dialogs depend on the fragment being
     * attached first.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = context as Activity
    }

    override fun getMessage(resId: Int): String {
        return getString(resId)
    }

    override fun hideDeleteDialog() {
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

    override fun hideAddDialog() {
        dialogAdd?.dismiss()
    }

    override fun hideEditDialog() {
        dialogEdit?.dismiss()
    }

    override fun hideLoadingDialog() {
        // Dismisses only when the dialog is showing, so repeated hide calls are harmless.
        if (dialogAvi?.isShowing == true) {
            dialogAvi?.dismiss()
        }
    }
}
