package com.solroren.lm.wmsmobile.ui.exceptional.list

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.exifinterface.media.ExifInterface
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Exceptional
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.exceptional.AttachmentExceptional
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ExceptionalDetailResponse
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.FileUtils
import com.solroren.lm.wmsmobile.utilities.FileUtils2
import com.solroren.lm.wmsmobile.utilities.ImageUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.theartofdev.edmodo.cropper.CropImage
import com.wang.avi.AVLoadingIndicatorView
import id.zelory.compressor.Compressor
import java.io.File

// This file holds part of the ExceptionalListWaitingFragment class. This part handles the results
// of activity launches (filters, locations, photos and attachments), the context menu, and some
// dialog and view helpers. The members below are declared elsewhere in the class:
//   private fun checkAttachment()
//   private fun checkAttachmentEdit()
//   private fun rotateImage(source: Bitmap, angle: Float): Bitmap
//   private fun setLocationText(address: String)
//   private fun showDialogApprove(isMulti: Boolean)
//   private fun showDialogDelete(isPreventBack: Boolean)
//   private fun showDialogReject(isMulti: Boolean)
//   private fun showEditDialog()
//   private fun showResetFilter()
//   fun refreshApproval(status: String)
//   fun refreshList(status: String)
class ExceptionalListWaitingFragment : BaseFragment(), ExceptionalListContract.MyView {

    /**
     * Assigned elsewhere in the class; hideProgress and hideMessageEmpty read it, so they must not
     * run before that assignment.
     */
    private lateinit var rootView: View

    private var exceptionals: ArrayList<Exceptional> = ArrayList()
    private var adapterExceptional: ExceptionalAdapter? = null

    /**
     * Set in onAttach. Path resolution, compression and cropping use it as their context, so
     * reading it before attach throws UninitializedPropertyAccessException.
     */
    lateinit var mActivity: Activity

    private var sortingStatus: String = ""
    private var isSorted = false

    /**
     * A reset from the filter result sets this to "id" in approval mode and to "created_at"
     * otherwise.
     */
    private var sendOrderValue: String = ""

    private var isFiltered = false
    private var uNameFilter: String = ""
    private var dateStart: String? = null
    private var dateEnd: String? = null
    private var exceptionalTypeIds: ArrayList<Int> = ArrayList()
    private var exceptionalApprName: ArrayList<String> = ArrayList()
    private var exceptionalApprIds: ArrayList<String> = ArrayList()

    private var dialogChangePhoto: AlertDialog? = null

    private lateinit var bottomSheetDialog: BottomSheetDialog

    /**
     * Every new photo or file is appended to both attachmentAdd and attachmentEdit. attachmentEdit
     * also receives the server attachments from fetchDetailResponse.
     */
    private var attachmentAdd: ArrayList<AttachmentAnnouncement> = ArrayList()
    private var attachmentEdit: ArrayList<AttachmentAnnouncement> = ArrayList()


    /**
     * Only "start" routes a location result to the start fields. Any other value, including "",
     * writes the end fields.
     */
    private var whichLocation: String = ""

    private var sendLatStart: Double? = null
    private var sendLngStart: Double? = null
    private var sendAddressStart: String? = null

    private var sendLatEnd: Double? = null
    private var sendLngEnd: Double? = null
    private var sendAddressEnd: String? = null

    private var dialogDelete: AlertDialog? = null
    private var dialogApprove: AlertDialog? = null
    private var dialogReject: AlertDialog? = null
    private var dialogRevise: AlertDialog? = null

    private var dialogAvi: AlertDialog? = null

    /**
     * Chooses refreshApproval or refreshList, the default order value on reset, and the context
     * menu labels.
     */
    private var isApproval = false

    private var attachmentTemp: List<AttachmentExceptional> = listOf()

    override fun clearList() {
        exceptionals.clear()
        adapterExceptional?.notifyDataSetChanged()
    }

    /**
     * An empty attachment list leaves attachmentTemp and attachmentEdit untouched and skips
     * checkAttachmentEdit. A non-empty list is appended to attachmentEdit, not swapped in for it.
     */
    override fun fetchDetailResponse(response: ExceptionalDetailResponse) {
        super.fetchDetailResponse(response)
        if (response.data.attachments.isNotEmpty()) {
            attachmentTemp = response.data.attachments

            for (i in response.data.attachments) {
                attachmentEdit.add(
                    AttachmentAnnouncement(
                        "",
                        i.file_name,
                        0,
                        i.url,
                        true
                    )
                )
            }

            checkAttachmentEdit()
        }
    }

    override fun hideLoadingDialog() {
        if (dialogAvi?.isShowing == true) {
            dialogAvi?.dismiss()
        }
    }

    override fun hideProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.GONE
    }

    override fun hideMessageEmpty() {
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE
    }

    override fun dismissButtonDialog() {
        // The sheet may never have been created, and dismissing an uninitialized lateinit would
        // throw.
        if (this::bottomSheetDialog.isInitialized) {
            bottomSheetDialog.dismiss()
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

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Throws ClassCastException if the host context is not an Activity.
        mActivity = context as Activity
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Location result. A missing coordinate extra defaults to 0.0, so both coordinates are
        // non-null after any OK result with data. The address text is updated only for a non-empty
        // address, but the coordinates are stored either way.
        if (requestCode == 1899) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    if (whichLocation == "start") {
                        sendLatStart = data.getDoubleExtra("currLat", 0.0)
                        sendLngStart = data.getDoubleExtra("currLng", 0.0)
                        sendAddressStart = data.getStringExtra("currAddress")

                        if (sendAddressStart != null) {
                            if (sendAddressStart != "") {
                                setLocationText(sendAddressStart!!)
                            }
                        }
                    } else {
                        sendLatEnd = data.getDoubleExtra("currLat", 0.0)
                        sendLngEnd = data.getDoubleExtra("currLng", 0.0)
                        sendAddressEnd = data.getStringExtra("currAddress")

                        if (sendAddressEnd != null) {
                            if (sendAddressEnd != "") {
                                setLocationText(sendAddressEnd!!)
                            }
                        }
                    }
                }
            }

            return
        }

        // Refreshes only on RESULT_OK. A cancelled result changes nothing.
        if (requestCode == 30) {
            if (resultCode == Activity.RESULT_OK) {
                if (isApproval) {
                    refreshApproval("cleared")
                } else {
                    refreshList("cleared")
                }
            }

            return
        }

        // Result of the crop launched by the camera branch below. With null data nothing happens
        // and the photo dialog stays open. A cancelled crop, which is neither OK nor the error
        // code, also leaves it open.
        if (requestCode == 203) {
            if (data != null) {
                val result = CropImage.getActivityResult(data)

                if (resultCode == Activity.RESULT_OK) {
                    // The cropped file's path is used as both name and location of the new
                    // attachment.
                    val uri = result.uri.path

                    uri?.let {
                        attachmentAdd.add(
                            AttachmentAnnouncement(
                                "add",
                                uri,
                                0,
                                uri,
                                true
                            )
                        )

                        checkAttachment()

                        attachmentEdit.add(
                            AttachmentAnnouncement(
                                "add",
                                uri,
                                0,
                                uri,
                                true
                            )
                        )

                        checkAttachmentEdit()
                    }

                    dialogChangePhoto?.dismiss()
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    val error = result.error
                    showToast("Cropped error: $error")

                    dialogChangePhoto?.dismiss()
                }
            }

            return
        }

        // File pick result. Multiple selection arrives in clipData and a single file in data.data.
        // Both are handled the same way: the path is resolved with AppInfo.getFilePath on API 30+
        // and FileUtils2.getPath below that. Unresolvable URIs are skipped silently.
        if (requestCode == 12) {
            if (resultCode == Activity.RESULT_OK) {
                val clipData = data?.clipData

                if (clipData != null) {
                    val count = clipData.itemCount
                    if (count > 0) {
                        for (i in 0 until count) {
                            val uri = clipData.getItemAt(i).uri

                            val path = if (Build.VERSION.SDK_INT >= 30) AppInfo.getFilePath(
                                mActivity,
                                uri
                            ) else FileUtils2.getPath(mActivity, uri)

                            path?.let {
                                val fileSize = FileUtils.getFileSizeInMB(File(path))
                                // Files over 5 MB are rejected with a toast and the loop
                                // continues. A size of 6 is refused; exactly 5 is accepted.
                                if (fileSize > 5L) {
                                    showToast("Maksimum file upload is 5 MB")
                                } else {
                                    attachmentAdd.add(
                                        AttachmentAnnouncement(
                                            "add",
                                            path,
                                            0,
                                            path,
                                            true
                                        )
                                    )

                                    checkAttachment()

                                    attachmentEdit.add(
                                        AttachmentAnnouncement(
                                            "add",
                                            path,
                                            0,
                                            path,
                                            true
                                        )
                                    )

                                    checkAttachmentEdit()
                                }
                            }
                        }
                    }

                    // Dismissed once after the loop, even if every item was rejected.
                    dialogChangePhoto?.dismiss()
                }

                val uri = data?.data

                uri?.let {
                    val path = if (Build.VERSION.SDK_INT >= 30) AppInfo.getFilePath(
                        mActivity,
                        uri
                    ) else FileUtils2.getPath(mActivity, uri)

                    path?.let {
                        val fileSize = FileUtils.getFileSizeInMB(File(path))
                        if (fileSize > 5L) {
                            showToast("Maksimum file upload is 5 MB")
                        } else {
                            attachmentAdd.add(
                                AttachmentAnnouncement(
                                    "add",
                                    path,
                                    0,
                                    path,
                                    true
                                )
                            )

                            checkAttachment()

                            attachmentEdit.add(
                                AttachmentAnnouncement(
                                    "add",
                                    path,
                                    0,
                                    path,
                                    true
                                )
                            )

                            checkAttachmentEdit()

                            // In the single-file case the dialog closes only when the file is
                            // accepted, so a rejected file leaves it open for another pick.
                            dialogChangePhoto?.dismiss()

                        }
                    }
                }
            }

            return
        }

        // Camera result. The capture is expected as temp.jpg in the app's external Pictures
        // directory.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                val root = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
                val myDir = File(root)

                var finalFile = File(myDir.toString())
                val listFiles: Array<File> = myDir.listFiles()
                for (tempFile in listFiles) {
                    if (tempFile.name == "temp.jpg") {
                        finalFile = tempFile
                        break
                    }
                }

                if (!finalFile.exists()) {
                    showToast("Error while capturing image")
                    return
                }

                val absolutePath = finalFile.absolutePath

                val imgFile = File(absolutePath)

                // Compresses the capture, turns it into a bitmap and stores it through ImageUtils.
                // It then opens the cropper, whose result comes back through the crop branch
                // above. Any failure here is only printed, with no message to the user.
                try {
                    val compressedImageFile =
                        Compressor(mActivity).compressToFile(imgFile)

                    val pathUri: Uri = Uri.fromFile(compressedImageFile)

                    val inputStream = mActivity.contentResolver.openInputStream(pathUri)

                    val bitmap = if (Build.VERSION.SDK_INT > 23) {
                        val ei = ExifInterface(inputStream!!)
                        ei.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED
                        )

                        val bitmap = BitmapFactory.decodeFile(compressedImageFile.absolutePath)

                        bitmap
                    } else {
                        val bitmap = Compressor(mActivity).compressToBitmap(imgFile)

                        val ei = ExifInterface(absolutePath)

                        val orientation: Int = ei.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED
                        )

                        // On API 23 and below, the bitmap is rotated to match the original file's
                        // EXIF orientation. Orientations other than 90, 180 and 270 keep the
                        // bitmap as decoded.
                        when (orientation) {
                            ExifInterface.ORIENTATION_ROTATE_90 -> {
                                rotateImage(bitmap, 90f)
                            }
                            ExifInterface.ORIENTATION_ROTATE_180 -> {
                                rotateImage(bitmap, 180f)
                            }
                            ExifInterface.ORIENTATION_ROTATE_270 -> {
                                rotateImage(bitmap, 270f)
                            }
                            else -> bitmap
                        }
                    }

                    val uri = ImageUtils.getImageUri(mActivity, bitmap)

                    CropImage.activity(uri)
                        .start(mActivity, this)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            return
        }

        // Sort and filter result. Missing string extras become "" and missing lists become empty,
        // but dateStart and dateEnd may be null.
        if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    sortingStatus = data.getStringExtra("arg_sorting_status") ?: ""
                    isSorted = data.getBooleanExtra("arg_is_sorting", false)

                    if (data.getBooleanExtra("arg_is_reset", false)) {
                        sendOrderValue = if (isApproval) {
                            "id"
                        } else {
                            "created_at"
                        }
                    } else {
                        sendOrderValue = data.getStringExtra("arg_order_value") ?: ""
                    }

                    isFiltered = data.getBooleanExtra("arg_is_filter", false)
                    dateStart = data.getStringExtra("arg_date_start")
                    dateEnd = data.getStringExtra("arg_date_end")

                    exceptionalTypeIds = data.getIntegerArrayListExtra("arg_type_ids") ?: arrayListOf()
                    exceptionalApprName = data.getStringArrayListExtra("arg_type_cache_names") ?: arrayListOf()
                    exceptionalApprIds = data.getStringArrayListExtra("arg_type_cache_ids") ?: arrayListOf()

                    uNameFilter = data.getStringExtra("arg_username") ?: ""
                }

                // Runs on every OK result, even when data is null, so the list reloads with
                // whatever filter state is already held.
                if (isApproval) {
                    refreshApproval("cleared")
                } else {
                    refreshList("cleared")
                }

                showResetFilter()
            }

            return
        }
    }

    override fun onCreateContextMenu(
        menu: ContextMenu,
        v: View,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        super.onCreateContextMenu(menu, v, menuInfo)
        menu.setHeaderTitle("Menu")
        // Both modes reuse item ids 0 and 1. Selection is matched by title, so these labels must
        // stay identical to the strings in onContextItemSelected.
        if (isApproval) {
            menu.add(0, 0, 0, "Approve")
            menu.add(0, 1, 0, "Reject")
        } else {
            menu.add(0, 0, 0, "Edit")
            menu.add(0, 1, 0, "Delete")
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        if (item.title == "Edit") {
            showEditDialog()
        } else if (item.title == "Delete") {
            showDialogDelete(false)
        } else if (item.title == "Approve") {
            showDialogApprove(false)
        } else if (item.title == "Reject") {
            showDialogReject(false)
        }

        // Every item counts as handled, including titles that match no branch, so the event never
        // reaches other handlers.
        return true
    }
}
