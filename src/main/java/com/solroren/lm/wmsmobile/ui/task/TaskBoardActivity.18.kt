package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskBoard
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.ui.task.taskdiscussion.TaskDiscussionActivity
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.FileUtils
import com.solroren.lm.wmsmobile.utilities.FileUtils2
import com.solroren.lm.wmsmobile.utilities.ImageUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.theartofdev.edmodo.cropper.CropImage
import com.woxthebox.draglistview.BoardView
import id.zelory.compressor.Compressor
import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

class TaskBoardActivity : AppCompatActivity(),
    TaskContract.View, OnStartDragListener {

    val presenter = TaskPresenter(this)

    private var boards = ArrayList<TaskBoard>()

    private var dialogAvi: AlertDialog? = null

    lateinit var coverImageWrapper: LinearLayout

    var taskPositionTemp : Int? = null
    var taskDetailView : View? = null

    private var tempView : String = ""
    var tempListView : View? = null
    var tempAdapterList : TaskExpandableItemAdapter? = null

    private var mItemTouchHelper: ItemTouchHelper? = null

    private var projectId : String? = null

    private var sendDuplicateItem : TaskItem? = null

    private var dialogChangePhoto : AlertDialog? = null


    var mBoardView: BoardView? = null

    fun getCalDate(d: Date): String {
        // Date.year counts from 1900 and Date.month from 0, so both are offset; month and day are
        // padded to two digits, e.g. month field 2 and day 5 give "-03-05".
        return "${d.year + 1900}-${if (d.month + 1 <= 9) "0" else ""}${d.month + 1}-${if (d.date > 9) "" else "0"}${d.date}"
    }

    @SuppressLint("SimpleDateFormat")
    fun getDates(start: String?, end: String?, isFirst : Boolean):ArrayList<String> {
        val dates = ArrayList<String>()

        // A null start or end returns an empty list; an unparseable string throws from parse.
        if (start != null && end != null) {
            val df1 = SimpleDateFormat("yyyy-MM-dd")

            val date1: Date = df1.parse(start)!!
            val diff = df1.parse(end)!!.time - date1.time

            // on the first call the end day itself is left out
            val lastDay = if (isFirst) {
                // Whole days between start and end; with isFirst the end day is dropped, so start
                // "...-01" and end "...-04" give three dates instead of four, and equal dates give
                // an empty list.
                TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) - 1L
            } else {
                TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)
            }

            // Each day is added to a fresh Calendar set to start, so the dates never drift across
            // iterations.
            for (day in 0L..lastDay) {
                val cal1 = Calendar.getInstance()
                cal1.time = date1
                cal1.add(Calendar.DAY_OF_YEAR, day.toInt())
                dates.add(df1.format(cal1.time))
            }
        }

        return dates
    }

    override fun dismissLoading() {
        super.dismissLoading()
    }

    override fun dismissProgress() {
        // Dismisses only when a dialog was created.
        if (dialogAvi != null) {
            dialogAvi!!.dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request 10 comes from a task screen: results 9 and 12 refresh the task detail, 11
        // duplicates the item at the returned position.
        if (requestCode == 10) {
            if (resultCode == 9) {
                if (taskDetailView != null) {
                    taskDetailView!!.findViewById<Button>(R.id.btnRefreshTask)?.performClick()
                }
            } else if (resultCode == 11) {
                if (data != null) {

                    val dataResult = data.getIntExtra(
                        "position", 0
                    )
                    // The returned position indexes into the focused column's items and defaults
                    // to 0 when absent; the !! throws if the board view has no focused column.
                    sendDuplicateItem = boards[mBoardView?.focusedColumn!!].boardItem[dataResult] as TaskItem?
                    if (sendDuplicateItem != null) {
                        openDuplicateTask(sendDuplicateItem!!)
                    }
                }
            } else if (resultCode == 12) {
                if (taskDetailView != null) {
                    taskDetailView!!.findViewById<Button>(R.id.btnRefreshTask)?.performClick()
                }
            }
        } else if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                val path =
                    getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
                var f = File(path)

                // Looks for temp.jpg, the file the camera intent was told to write into this
                // directory.
                f.listFiles().forEach {
                    if (it.name == "temp.jpg") {
                        f = it
                    }
                }


                if (!f.exists()) {
                    showToast("Error while capturing image")
                    return
                }

                val imageUrl = f.absolutePath
                val curFile = File(imageUrl)

                try {
                    // The capture is compressed before its orientation is read and before it is
                    // cropped.
                    val compressedImageFile: File = Compressor(this).compressToFile(curFile)

                    val selectedOutputPath: Uri = Uri.fromFile(compressedImageFile)
                    val `is`: InputStream? =
                        contentResolver.openInputStream(selectedOutputPath)
                    val imgParams: ExifInterface?
                    var orientation = 1
                    var compressedImage: Bitmap

                    // for devices running Android 7.0+
                    if (Build.VERSION.SDK_INT > 23) {

                        // A container of image information
                        imgParams = ExifInterface(`is`!!)
                        // Extract orientation information
                        orientation = imgParams.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED
                        )

                        compressedImage =
                            BitmapFactory.decodeFile(compressedImageFile.absolutePath)

                    } else {

                        // Extract orientation information
                        compressedImage =
                            Compressor(this).compressToBitmap(curFile)
                        // This branch reads EXIF from the uncompressed capture and rotates the
                        // bitmap by 90, 180 or 270 degrees; other orientations leave it as
                        // decoded.
                        val exif = ExifInterface(imageUrl)

                        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)

                        when (orientation) {
                            ExifInterface.ORIENTATION_ROTATE_90 -> compressedImage = rotateImage(compressedImage, 90f)
                            ExifInterface.ORIENTATION_ROTATE_180 -> compressedImage = rotateImage(compressedImage, 180f)
                            ExifInterface.ORIENTATION_ROTATE_270 -> compressedImage = rotateImage(compressedImage, 270f)

                            else -> {
                            }
                        }
                    }


                    val resizedBitmap = compressedImage

                    // The bitmap is written back to a Uri because CropImage.activity takes a Uri,
                    // not a Bitmap.
                    val resizedUri = ImageUtils.getImageUri(this, resizedBitmap)


                    // The crop result comes back through onActivityResult with request code 203.
                    CropImage.activity(resizedUri).start(this)

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        } else if (requestCode == 13) {
            // A refresh happens only when result 14 carries data.
            if (resultCode == 14 && data != null) {
                try {
                    getProjectDetail("cleared")
                } catch (e: Exception) {
                    // a failed refresh leaves the current board as it is
                }
            }
        } else if (requestCode == 15) {
            // Request 15 is a picked replacement project image.
            if (resultCode == Activity.RESULT_OK) {

                if (data != null) {
                    val dataUri: Uri? = data.data

                    if (dataUri != null) {

                        val file: File
                        // From Android 11 (API 30) the path is resolved through AppInfo, earlier
                        // through FileUtils2.
                        val path = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            AppInfo.getFilePath(this, dataUri)
                        }
                        else {
                            FileUtils2.getPath(this, dataUri)
                        }

                        if (path != null) {
                            file = File(path)
                            // Only sizes above 5 are refused, so a file reported as exactly 5 MB
                            // is still uploaded.
                            if (FileUtils.getFileSizeInMB(file) > 5L) {
                                showToast("Maksimum file upload is 5 MB")
                            }
                            else {
                                if (projectId != null) {
                                    presenter.editImageProject(path, projectId!!.toInt())
                                }
                            }
                        }
                    }

                }

                // The change-photo dialog is closed on any OK result, even when no path resolved
                // or the file was too big.
                dialogChangePhoto!!.dismiss()

            }
        } else if (requestCode == 126) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // A set, so the same file picked twice is sent once.
                    val allSupportPath = HashSet<String>()
                    if (data.clipData != null) {
                        val mClipData = data.clipData
                        // A clip with zero items shows the toast instead of sending anything.
                        if (mClipData?.itemCount!! > 0) {

                            for (i in 0 until mClipData!!.itemCount) {
                                val uri = mClipData.getItemAt(i).uri
                                val path = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    AppInfo.getFilePath(this, uri)
                                }
                                else {
                                    FileUtils2.getPath(this, uri)
                                }
                                if (path != null) {
                                    val file = File(path)
                                    if (FileUtils.getFileSizeInMB(file) > 5L) {
                                        showToast("Maksimum file upload is 5 MB")
                                    }
                                    else {
                                        allSupportPath.add(path)
                                    }
                                }
                            }

                            if (allSupportPath.isNotEmpty()) {

                                // The paths reach the task detail view through PrefsHelperB, and
                                // clicking its btnAddFileMulti makes it pick them up.
                                PrefsHelperB.setTaskFileMulti(allSupportPath)
                                taskDetailView?.findViewById<Button>(R.id.btnAddFileMulti)?.performClick()
                            }
                        }
                        else {
                            showToast("NO DATA RETURN")
                        }


                    }

                    // Checked even after clip data was handled, so a result carrying both sends
                    // the clip files and this single file.
                    val dataUri: Uri? = data.data


                    if (dataUri != null) {
                        val file: File
                        val path = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            AppInfo.getFilePath(this, dataUri)
                        }
                        else {
                            FileUtils2.getPath(this, dataUri)
                        }

                        if (path != null) {
                            file = File(path)
                            if (FileUtils.getFileSizeInMB(file) > 5L) {
                                showToast("Maksimum file upload is 5 MB")
                            }
                            else {
                                PrefsHelperB.setTaskFileTemp(path)
                                taskDetailView?.findViewById<Button>(R.id.btnAddFile)?.performClick()
                            }
                        }


                    }
                } else {
                    showToast("NO DATA RETURN")
                }
            }
        } else if (requestCode == 203) {
            if (data != null) {
                val result = CropImage.getActivityResult(data)

                if (resultCode == Activity.RESULT_OK) {
                    val resultUri = result.uri
                    // A null taskPositionTemp means the crop was for the project image; otherwise
                    // the cropped file goes to the open task detail as an attachment.
                    if (taskPositionTemp == null) {
                        if (projectId != null) {
                            presenter.editImageProject(resultUri.path!!, projectId!!.toInt())
                        }
                        dialogChangePhoto?.dismiss()

                    }
                    else {
                        val dataResult = taskPositionTemp!!.toInt()
                        PrefsHelperB.setTaskFileTemp(resultUri.path)
                        taskDetailView?.findViewById<Button>(R.id.btnAddFile)?.performClick()
                    }


                }
                else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    val error = result.error
                    showToast("Cropped error: $error")

                    if (dialogChangePhoto != null) {
                        dialogChangePhoto!!.dismiss()
                    }
                }
            }
        }
        else {
            // Any request code not handled above ends here and shows the generic error toast.
            showToast(getString(R.string.something_wrong))
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is released after the activity's own teardown.
        presenter.onDestroy()
    }

    /**
     * The listener and the discussion count are refreshed on every return to this screen, not only
     * on first start.
     */
    override fun onResume() {
        super.onResume()
        listenTaskFirebase()
        getDiscussionCount()
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_task_board)
        initHeaderName()
        initButtons()


        // The board layout is the view shown first.
        tempView = getString(R.string.board)
        checkCurrentView()
        initRVListView()
        initBoardView()
        initCalendar()
        initDashboard()
        getProjectDetail("cleared")
        getSuggestionTag()
        getDashboardTask()
        // A detail screen is opened only when requestId is present and not "0" and both parentId
        // and type are present.
        val requestId = intent.getStringExtra("requestId")
        if (requestId != null) {
            if (requestId != "0") {
                val parentId = intent.getStringExtra("parentId")
                if (parentId != null) {
                    val type = intent.getStringExtra("type")
                    if (type != null) {
                        when (type) {
                            "Task Management" -> {
                                // "Task Management" and "Task Comment" open the same detail
                                // screen, with missing ids passed as 0.
                                val detailIntent = Intent(this, TaskDetailActivity::class.java)
                                detailIntent.putExtra("taskId", getIntent().getIntExtra("taskId", 0))
                                detailIntent.putExtra("projectCusId", getIntent().getIntExtra("projectCusId", 0))
                                detailIntent.putExtra("commentId", getIntent().getIntExtra("commentId", 0))
                                startActivity(detailIntent)
                                // Zero animation ids replace the activity transition with none.
                                overridePendingTransition(0, 0)
                            }
                            "Task Comment" -> {
                                val detailIntent = Intent(this, TaskDetailActivity::class.java)
                                detailIntent.putExtra("taskId", getIntent().getIntExtra("taskId", 0))
                                detailIntent.putExtra("projectCusId", getIntent().getIntExtra("projectCusId", 0))
                                detailIntent.putExtra("commentId", getIntent().getIntExtra("commentId", 0))
                                startActivity(detailIntent)
                                overridePendingTransition(0, 0)
                            }
                            else -> {
                                // Any other type opens the discussion screen with the projectId
                                // held at this point.
                                val discussionIntent = Intent(this, TaskDiscussionActivity::class.java)
                                discussionIntent.putExtra("projectId", projectId)
                                discussionIntent.putExtra("requestId", requestId)
                                discussionIntent.putExtra("parentId", parentId)
                                discussionIntent.putExtra("type", type)

                                startActivity(discussionIntent)
                                overridePendingTransition(0, 0)
                            }
                        }
                    }
                }
            }
        }

        // IntRef gives the listener lambda a mutable value it can write to.
        val widthBoard = Ref.IntRef()
        val scrollViewTreeObserver = mBoardView?.getViewTreeObserver()
        // The listener stays registered and runs on every layout pass, but only the first non-zero
        // width is kept.
        scrollViewTreeObserver?.addOnGlobalLayoutListener {
            // keep the board width from its first layout pass
            if (widthBoard.element == 0) {
                widthBoard.element = mBoardView?.width ?: 0
            }
        }


    }

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder?) {
        // A null holder is ignored, so no drag starts.
        if (viewHolder != null) {
            mItemTouchHelper?.startDrag(viewHolder)
        }

    }


    companion object {
        // Click handlers of the camera / gallery chooser dialog
        private fun onCameraOptionClick(activity: TaskBoardActivity, view: View) {
            // The full-size photo is written to temp.jpg through a FileProvider Uri, which the
            // camera app may read only because of the granted flag.
            val intent = Intent("android.media.action.IMAGE_CAPTURE")
            val file = File(
                activity.getExternalFilesDir(
                    Environment.DIRECTORY_PICTURES
                ), "temp.jpg"
            )
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.putExtra(
                MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                    activity.applicationContext,
                    "com.solroren.lm.wmsmobile_file", file
                )
            )
            // Request code 0 routes the result to the capture branch of onActivityResult.
            activity.startActivityForResult(intent, 0)
        }

        private fun onFilePickOptionClick(activity: TaskBoardActivity, view: View) {
            activity.openFilePicker()
        }
    }


}
