package com.solroren.lm.wmsmobile.ui.task

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import androidx.appcompat.app.AppCompatActivity
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskComment
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveUploadResponse
import com.solroren.lm.wmsmobile.data.model_response.task.AddEditActivityResponse
import com.solroren.lm.wmsmobile.data.model_response.task.StoreCommentResponse
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.FileUtils
import com.solroren.lm.wmsmobile.utilities.FileUtils2
import com.solroren.lm.wmsmobile.utilities.ImageUtils
import com.theartofdev.edmodo.cropper.CropImage
import id.zelory.compressor.Compressor
import kotlinx.android.synthetic.main.activity_task_detail.*
import java.io.File
import java.io.InputStream
import java.util.ArrayList

class TaskDetailActivity : AppCompatActivity(), TaskContract.View, OnStartDragListener {
    private var actualProjectId: Int? = null
    private var addFileCount = 0
    private var afterAddComment = false
    private var afterAddFile = false
    private var assigedImage: String? = null
    private var assigedName: String? = null
    private var assignedId: Int? = null
    private var commentId: Int? = null
    private var currentChange = false
    private var isMoved = false
    private var isMovedActivity = false
    private var isMovedCount = 0
    private var isSubtask = false
    private var mItemTouchHelper: ItemTouchHelper? = null
    private var position: Int? = null
    private var projectCusId: Int? = null
    var projectId: Int? = null
    private var taskDesc: String? = null
    private var taskDueDateVal: String? = null
    var taskIdVal: Int? = null
    private var taskNameVal: String? = null
    private var taskPriorityVal: Int? = null
    var taskStartDateVal: String? = null
    var taskStatusVal: String? = null
    val presenter = TaskPresenter(this)
    private var comments = ArrayList<TaskComment>()
    private var files = ArrayList<AttachmentAnnouncement>()
    private var parentName = ""
    private var currentTab = "comments"
    private var titleSubtask = ""

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            0 -> {
                if (resultCode == RESULT_OK) {
                    val faviconsPath =
                        "${getExternalFilesDir(Environment.DIRECTORY_PICTURES)}"
                    val dir = File(faviconsPath)
                    var myfile = dir
                    dir.listFiles().forEach {
                        if (it.name == "temp.jpg") {
                            myfile = it
                        }
                    }
                    if (myfile.exists()) {
                        val fileUpload = myfile.absolutePath
                        try {
                            val file2: File = Compressor(this).compressToFile(File(fileUpload))
                            val uriF = Uri.fromFile(file2)
                            val inputStream: InputStream? = contentResolver.openInputStream(uriF)
                            var bitmap_viking: Bitmap
                            // Above API level M the compressed file is decoded as is and no
                            // rotation is applied; the else branch rotates using the EXIF
                            // orientation.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                val BitmapOrg = BitmapFactory.decodeFile(file2.absolutePath)
                                val exif = ExifInterface.BITS_PER_SAMPLE_RGB
                                val ei = ExifInterface(inputStream!!)
                                val orientation = ei.getAttributeInt(
                                    ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_UNDEFINED
                                )
                                bitmap_viking = BitmapOrg
                            } else {
                                val BitmapOrg = Compressor(this).compressToBitmap(File(fileUpload))
                                val angle = 90f
                                val angle180 = 180f
                                val rotation = 270f

                                // Setting pre rotate
                                val orientations: Int
                                // The orientation is read from the original capture at fileUpload,
                                // not from the compressed copy.
                                orientations = ExifInterface(fileUpload).getAttributeInt(
                                    ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_UNDEFINED
                                )
                                bitmap_viking = BitmapOrg
                                // Orientation values other than 90, 180 and 270, such as normal,
                                // undefined or flipped, leave the bitmap unrotated.
                                when (orientations) {
                                    ExifInterface.ORIENTATION_ROTATE_90 -> bitmap_viking =
                                        rotateImage(BitmapOrg, angle)
                                    ExifInterface.ORIENTATION_ROTATE_180 -> bitmap_viking =
                                        rotateImage(BitmapOrg, angle180)
                                    ExifInterface.ORIENTATION_ROTATE_270 -> bitmap_viking =
                                        rotateImage(BitmapOrg, rotation)
                                }
                            }
                            // The bitmap is saved to a new content URI and passed to the cropper.
                            // The cropped image comes back through request code 203 below.
                            val tempUri = ImageUtils.getImageUri(this, bitmap_viking)

                            CropImage.activity(tempUri)
                                .start(this)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        showToast("Error while capturing image")
                    }
                }
            }
            10 -> {
                // 9 and 12 are the result codes onBackPressed sets. A detail screen started with
                // request code 10 returning either one triggers a reload.
                if (resultCode == 9 || resultCode == 12) {
                    getActivityDetail()
                }
            }
            126 -> {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        val uriArray = data.clipData
                        if (uriArray != null) {
                            // The counter is set to the number of picked items.
                            // resolveAddFileActivity subtracts one per upload response, and only
                            // finishes when it reaches zero.
                            addFileCount = uriArray.itemCount
                            if (uriArray.itemCount > 0) {
                                showProgress()
                                repeat(uriArray.itemCount) { t ->
                                    val uriFile = uriArray.getItemAt(t).uri
                                    // From API level R the path comes from AppInfo.getFilePath; on
                                    // earlier levels it comes from FileUtils2.getPath.
                                    val filePath =
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) AppInfo.getFilePath(
                                            this, uriFile
                                        ) else com.solroren.lm.wmsmobile.utilities.FileUtils2.getPath(
                                            this,
                                            uriFile
                                        )
                                    val size = File(filePath)
                                    // The limit is strictly greater than 5, so a file of exactly 5
                                    // MB is uploaded and one of 5.1 MB is rejected with a toast.
                                    if (FileUtils.getFileSizeInMB(size) > 5) {
                                        showToast("Maksimum file upload is 5 MB")
                                    } else {
                                        presenter.addFileActivity(File(filePath), taskIdVal!!, projectId!!)
                                    }
                                }
                            }
                        }
                        val uri = data.data
                        if (uri != null) {
                            // This is the single-pick case, so exactly one upload response is
                            // awaited.
                            addFileCount = 1
                            showProgress()
                            val filePath: String
                            filePath =
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) AppInfo.getFilePath(
                                    this, uri
                                ) else com.solroren.lm.wmsmobile.utilities.FileUtils2.getPath(this, uri)
                            val size = File(filePath)
                            if (FileUtils.getFileSizeInMB(size) > 5) {
                                showToast("Maksimum file upload is 5 MB")
                            } else {
                                presenter.addFileActivity(File(filePath), taskIdVal!!, projectId!!)
                            }
                        }
                    } else {
                        showOK("NO DATA RETURN", "")
                    }
                }
            }
            203 -> {
                if (data != null) {
                    val result = CropImage.getActivityResult(data)
                    if (resultCode == RESULT_OK) {
                        val resultUri: Uri = result.uri
                        val filePath = resultUri.path
                        // send a data to API upload 'filePath'
                        presenter.addFileActivity(File(filePath!!), taskIdVal!!, projectId!!)
                    } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                        val error: Exception = result.error
                        showToast("Cropped error: $error")
                    }
                }
            }
            else -> {
                showToast("Something went wrong with the file, please try again")
            }
        }
    }

    override fun onBackPressed() {
        // While no completion has been recorded, result 12 returns the edited fields and counts so
        // the caller can update its row in place. After completion, result 9 is sent with no data.
        if (!currentChange) {
            val returnIntent = Intent()
            // position keeps its 9999 default when the caller passed none.
            returnIntent.putExtra("position", position)
            returnIntent.putExtra("taskName", taskNameVal)
            returnIntent.putExtra("taskPriority", taskPriorityVal)
            returnIntent.putExtra("taskDueDate", taskDueDateVal)
            returnIntent.putExtra("taskStartDate", taskStartDateVal)
            returnIntent.putExtra("taskDesc", taskDesc)
            returnIntent.putExtra("taskStatus", taskStatusVal)
            returnIntent.putExtra("assigedName", assigedName)
            returnIntent.putExtra("assigedImage", assigedImage)
            returnIntent.putExtra("assignedId", assignedId)
            returnIntent.putExtra("totalFile", files.size)
            returnIntent.putExtra("totalComment", comments.size)

            returnIntent.putExtra("isMoved", isMoved)
            returnIntent.putExtra("isMovedCount", isMovedCount)
            returnIntent.putExtra("isMovedActivity", isMovedActivity)
            setResult(12, returnIntent)
        } else {
            setResult(9)
        }
        // setResult has to run before super.onBackPressed finishes the activity, or the result is
        // not delivered.
        super.onBackPressed()
        // Passing 0 and 0 removes the exit animation.
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_task_detail)
        setPRDownloader()
        // getIntExtra falls back to 0, so a missing taskId becomes 0 rather than null.
        taskIdVal = intent?.getIntExtra("taskId", 0)
        projectCusId = intent?.getIntExtra("projectCusId", 0)
        position = intent?.getIntExtra("position", 9999)
        actualProjectId = intent?.getIntExtra("projectId", 0)
        commentId = intent?.getIntExtra("commentId", 0)
        isSubtask = intent?.getBooleanExtra("isSubtask", false) ?: false
        parentName = intent?.getStringExtra("parentName") ?: ""
        // 9999 means no list position was supplied. In that case the employee list is fetched
        // instead of filling the screen from the intent extras.
        if (position != null && position == 9999) {
            presenter.getListEmployee()
        } else {
            initSetData()
        }
        initButtons()
        checkActiveTab()
        setRecyclerFiles()
        setRecyclerHistory()
        setRecyclerComments()
        setRecyclerSubtasks()
        detail_wrapper.parent.requestChildFocus(detail_wrapper, detail_wrapper)
        getActivityDetail()
        getMembers()
        getComment()
        getProject()
        checkIsSubtask()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder?) {
        // A null view holder is ignored, and so is a drag requested before mItemTouchHelper is
        // set.
        viewHolder?.let { mItemTouchHelper?.startDrag(it) }
    }

    /**
     * A successful add goes straight on to editActivity with the same response. The progress
     * dialog stays up until resolveEditActivity gets a 200.
     */
    override fun resolveAddActivity(response: AddEditActivityResponse) {
        if (response.response_code == 200) {
            editActivity(response)
        } else {
            dismissProgress()
            response.message_detail?.let { showOK(it, "error") }
        }
    }

    override fun resolveAddComment(response: StoreCommentResponse) {
        if (response.responseCode == 200) {
            etEditor.setText("")
            // This flag is set before getComment so that the reload knows it follows a new
            // comment.
            afterAddComment = true
            getComment()
            // After posting, the view switches back to the comments tab.
            currentTab = "comments"
            checkActiveTab()
        } else {
            response.messageDetail?.let { showOK(it, "error") }
        }
    }

    override fun resolveAddFileActivity(response: LeaveUploadResponse?) {
        // Every response counts, including a null or failed one, so the progress dialog can still
        // close after errors.
        addFileCount -= 1
        if (response != null) {
            if (response.responseCode == 200) {
                // Details, comments and scrolling are refreshed once, after the last upload of the
                // batch, not once per file.
                if (addFileCount == 0) {
                    afterAddFile = true
                    getActivityDetail()
                    getComment()
                    scrollToView(detail_wrapper, rvTaskFiles)
                    dismissProgress()
                }
            } else {
                if (addFileCount == 0) {
                    dismissProgress()
                }
            }
        } else {
            if (addFileCount == 0) {
                dismissProgress()
            }
        }
    }

    override fun resolveAddTag(response: CommonResponse) {
        if (response.responseCode == 200) {
            dismissProgress()
            getActivityDetail()
        } else {
            dismissProgress()
            response.messageDetail?.let { showOK(it, "error") }
        }
    }

    override fun resolveCompleteActivity(response: AddEditActivityResponse) {
        if (response.response_code == 200) {
            setCompleteTask()
            // Marking a change makes onBackPressed return 9 instead of the field snapshot.
            currentChange = true
        } else {
            response.message_detail?.let { showOK(it, "error") }
        }
    }

    override fun resolveCopyTaskProject(response: CommonResponse) {
        if (response.responseCode == 200) {
            response.messageDetail?.let { showOK(it, "fine") }
        } else {
            response.messageDetail?.let { showOK(it, "error") }
        }
    }

    override fun resolveDeleteActivity(response: AddEditActivityResponse) {
        if (response.response_code == 200) {
            response.message_detail?.let { showOK(it, "delete_activity") }
        } else {
            response.message_detail?.let { showOK(it, "error") }
        }
    }

    override fun resolveDeleteComment(response: CommonResponse) {
        if (response.responseCode == 200) {
            getComment()
        } else {
            response.messageDetail?.let { showOK(it, "error") }
        }
    }

    override fun resolveDeleteFileActivity(response: CommonResponse) {
        if (response.responseCode == 200) {
            getActivityDetail()
            getComment()
        } else {
            response.message?.let { showOK(it, "error") }
        }
    }

    override fun resolveEditActivity(response: AddEditActivityResponse) {
        if (response.response_code == 200) {
            dismissProgress()
            // The pending subtask title is cleared only after a successful edit.
            if (titleSubtask.isNotEmpty()) {
                titleSubtask = ""
            }
            getActivityDetail()
        } else {
            response.message_detail?.let { showOK(it, "error") }
        }
    }
}
