package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_payload.DeleteActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.LikeDeleteCommentPayload
import com.solroren.lm.wmsmobile.ui.leave.LeaveAttachmentImage
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.hendraanggrian.appcompat.widget.SocialAutoCompleteTextView

import java.io.File

class TaskDetailActivity : AppCompatActivity(), TaskContract.View, OnStartDragListener {

    private var dialogDelete: AlertDialog? = null
    private var dialogEditBoard: AlertDialog? = null
    private var dialogLink: AlertDialog? = null

    private lateinit var bottomMoreDialog: BottomSheetDialog

    private val FILE_PICKER_REQUEST_CODE = 126
    private val DELETE_TASK_DIALOG = "delete_task"

    private fun cancelDeleteDialog(taskDetailActivity: TaskDetailActivity, view: View) {
        dialogDelete?.cancel()
    }

    private fun confirmDeleteFile(taskDetailActivity: TaskDetailActivity) {

        // Every !! throws NullPointerException when no token or customer id is stored, or when the
        // ids were never set. toInt throws NumberFormatException for a non-numeric cusId.
        val token = PrefsHelperB.token!!
        val cusId = PrefsHelperB.cusId!!
        val id = sendCommentId
        val taskId = taskIdVal
        val projectId = projectId

        val taskActionId = com.solroren.lm.wmsmobile.data.model_payload.DeleteActivityFile(token,cusId.toInt(),id!!,taskId!!,projectId!!)
        presenter.deleteFileActivity(taskActionId)

    }

    private fun confirmDeleteComment(taskDetailActivity: TaskDetailActivity) {

        val token = PrefsHelperB.token!!
        val cusId = PrefsHelperB.cusId!!
        val id = sendCommentId
        val projectId = projectId

        val taskActionId = LikeDeleteCommentPayload(token,cusId.toInt(),id!!,projectId!!)
        presenter.deleteComment(taskActionId)

    }

    private fun confirmDeleteActivity(taskDetailActivity: TaskDetailActivity) {

        val token = PrefsHelperB.token!!
        val cusId = PrefsHelperB.cusId!!
        val projectId = projectId
        val taskId = taskIdVal
        val columnId = columnId

        val taskActionId = DeleteActivityPayload(token,cusId.toInt(),projectId!!,taskId!!,columnId!!)
        presenter.deleteActivity(taskActionId)

    }

    private fun openFilePicker(tag: Int) {

        var mimeTypes: Array<String>
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT, MediaStore.Files.getContentUri("internal"))
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        if (tag == 0) { // Image
            mimeTypes = arrayOf("image/png","image/jpg", "image/jpeg")
        } else { // All files
            mimeTypes = arrayOf("application/pdf",
                "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // .doc & .docx
                "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // .xls & .xlsx
                "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation", // .ppt & .pptx
                "application/zip", "text/plain")
        }

        // From KitKat on, a broad type is set and EXTRA_MIME_TYPES narrows it. Older versions join
        // the list with "|", e.g. "image/png|image/jpg|image/jpeg" once the trailing "|" is cut.
        // Both lists are non-empty, so the substring never sees an empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (tag == 0) {
                intent.type = "image/*"
            } else {
                intent.type = "application/octet-stream"
            }
            if (mimeTypes.isNotEmpty()) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            }
        } else {
            var mimeTypesStr = ""
            for (mimeType in mimeTypes) {
                mimeTypesStr += "$mimeType|"
            }
            intent.type = mimeTypesStr.substring(0,mimeTypesStr.length - 1)
        }
        // With multiple selection allowed, the result may carry several URIs in its clip data
        // instead of a single data URI.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(intent, FILE_PICKER_REQUEST_CODE)

    }

    private fun openImageDialog(url:String) {

        val act = Intent(applicationContext, LeaveAttachmentImage::class.java)
        act.putExtra("URL_IMAGE", url)
        this.startActivity(act)
        // Zero animation resources turn off the open transition for the image viewer.
        this.overridePendingTransition(0, 0)

    }

    @SuppressLint("RestrictedApi", "InflateParams")
    private fun openLinkDialog() {

        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_add_link, null)
        val saveLink = dialogView.findViewById<View>(R.id.saveLink) as Button
        val editTextName = dialogView.findViewById<EditText>(R.id.et_link_name)
        val editTextLink = dialogView.findViewById<EditText>(R.id.et_link_url)
        // The padding 30, 20, 30, 20 is left, top, right, bottom in pixels. This setView overload
        // is a restricted API, hence the RestrictedApi suppression.
        dialogBuilder.setView(dialogView,30, 20,30, 20)

        dialogLink = dialogBuilder.create()
        // A transparent window background lets the layout's own background shape show without the
        // default dialog frame.
        dialogLink?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogLink?.show()

        // The keyboard request is posted so it runs after the focus change completes. The listener
        // ignores the focus flag, so it also fires when focus is lost.
        editTextLink.onFocusChangeListener = View.OnFocusChangeListener { _, _ ->
            editTextLink.post {
                run {
                    val imm = this
                        .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(editTextLink, InputMethodManager.SHOW_IMPLICIT)
                }

            }

        }

        // Focus is requested after the listener is attached, so the keyboard opens as the dialog
        // appears.
        editTextLink.requestFocus()

        saveLink.setOnClickListener {
            val link = editTextLink.text.toString()
                .trim()
            val linkName = editTextName.text.toString()
                .trim()
            // Only the URL is required; the trimmed name may be empty.
            if (link != "") {

                dialogLink?.dismiss()
                dialogLink = null

            } else {

                val tel = getString(R.string.link_cant_empty)
                showToast(tel)

            }

        }

    }

    private fun openMoreDialog() {

        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_task_more, null)
        bottomMoreDialog = BottomSheetDialog(dialogView.context)
        bottomMoreDialog.setContentView(dialogView)
        bottomMoreDialog.show()
        val duplicateCard = dialogView.findViewById<View>(R.id.btnDuplicate) as RelativeLayout
        val deleteCard = dialogView.findViewById<View>(R.id.btnDelete) as RelativeLayout
        duplicateCard.setOnClickListener {
            // Both actions dismiss the sheet first and wait 100 ms before finishing or opening the
            // next dialog, so the sheet has time to close.
            bottomMoreDialog.dismiss()
            val position1 = position
            // Duplication only returns a result when position is not 9999. Otherwise the sheet
            // just closes.
            if (position1 != 9999) {
                Handler().postDelayed({
                    val data = Intent()
                    data.putExtra("position", position)
                    setResult(11, data)
                    finish()
                }, 100)
            }
        }
        deleteCard.setOnClickListener {
            bottomMoreDialog.dismiss()
            Handler().postDelayed({ openDeleteDialog(DELETE_TASK_DIALOG) }, 100)
        }

    }

    @SuppressLint("RestrictedApi", "InflateParams")
    private fun openTaskTitleDialog() {

        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_task_board_edit, null)
        val noEdit = dialogView.findViewById<Button>(R.id.boardNo)
        val yesEdit = dialogView.findViewById<Button>(R.id.boardYes)
        val titleEdit = dialogView.findViewById<EditText>(R.id.boardEditText)
        val boardClickRemove = dialogView.findViewById<LinearLayout>(R.id.boardRemove)
        val boardTitle = dialogView.findViewById<TextView>(R.id.boardDialogTitle)
        val remaining = dialogView.findViewById<TextView>(R.id.boardDialogRemaining)
        boardTitle.text = getString(R.string.task_title)
        titleEdit.setText(this.findViewById<TextView>(R.id.taskTitle).text)
        // Remaining count is 255 minus the current title length, e.g. a 40-character title shows
        // 215 remaining.
        val maxCount = (255 -
                this.findViewById<TextView>(R.id.taskTitle).text.length)
        remaining.text = "Maximum 255 characters ( $maxCount remaining )"
        titleEdit.setSelection(this.findViewById<TextView>(R.id.taskTitle).text.length)
        boardClickRemove.visibility = View.GONE
        // Keeps the remaining-characters label in sync with the input
        titleEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // A null Editable counts as length 0 and shows 255 remaining.
                remaining.text = "Maximum 255 characters ( ${255 - (s?.length ?: 0)} remaining )"
            }
        })

        dialogBuilder.setView(dialogView,30, 20,30, 20)
        dialogEditBoard = dialogBuilder.create()
        dialogEditBoard?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogEditBoard?.show()

        yesEdit.setOnClickListener {

            val titleTask = titleEdit.text.toString()
                .trim()
            // Titles are trimmed before the check, so a title of only spaces is rejected. The
            // on-screen title and taskNameVal change before submitEditActivity is called.
            if (titleTask != "") {

                this@TaskDetailActivity.findViewById<TextView>(R.id.taskTitle).text = titleTask
                taskNameVal = titleTask
                submitEditActivity()
                dialogEditBoard?.dismiss()
                keyboardHandle()

            } else {

                Toast.makeText(
                    this,
                    "Text can not be empty",
                    Toast.LENGTH_SHORT
                ).show()

            }

        }

        noEdit.setOnClickListener {

            dialogEditBoard?.dismiss()

        }

    }

    private fun requestDownload(url: String, v: View) {

        // Everything after the last "/" is kept, e.g. ".../files/report.pdf" gives "report.pdf". A
        // URL ending in "/" gives an empty name.
        val fileName = url.substringAfterLast("/")
        val file = File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
        val allPathHasBeenCreated: String
        // Both branches return the same path; the directory is only created when missing.
        allPathHasBeenCreated = if (!file.exists()) {
            file.mkdirs()
            "${getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()}/WMS"
        } else {
            "${getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()}/WMS"
        }

        // Loading
        v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.VISIBLE
        v.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
        v.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
        v.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE

        // The millisecond clock is truncated to Int, so the id may be negative. The same id is
        // reused on completion so the "Download Complete" notice replaces the "in progress" one
        // rather than adding a second.
        val notificationId = System.currentTimeMillis().toInt()

        // Get file after downloaded
        val fileDownloaded = File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
        // The URI is built before the download starts, so the file may not exist yet.
        // getUriForFile throws IllegalArgumentException unless this authority and directory are
        // declared for the FileProvider. getType takes the MIME type from the file extension.
        val uri = FileProvider.getUriForFile(this, "com.solroren.lm.wmsmobile_file", File(fileDownloaded, fileName))
        val mime = contentResolver.getType(uri)

        // Open file with user selected app
        val pendingIntent: PendingIntent?
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(uri, mime)
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE is required from Android 12 on. Intents with different data URIs do
            // not match, so each downloaded file gets its own PendingIntent despite request code
            // 0.
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // Create Notification Builder
        val builder = NotificationCompat.Builder(applicationContext, "com.solroren.lm.wmsmobile")
            .setSmallIcon(R.mipmap.ic_axdif)
            .setContentTitle(fileName)
            .setContentText("Download in progress")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        NotificationManagerCompat.from(applicationContext).notify(notificationId, builder.build())

        PRDownloader.download(url, allPathHasBeenCreated, fileName)
            .build()
            .setOnStartOrResumeListener { }
            .setOnPauseListener { }
            .setOnCancelListener { }
            .setOnProgressListener { }
            .start(
                object : OnDownloadListener {
                    // Notification downloaded file
                    override fun onDownloadComplete() {

                        with(NotificationManagerCompat.from(applicationContext)) {

                            // Notify success
                            builder.setContentText("Download Complete").setProgress(0,0,false)
                            // setProgress(0, 0, false) removes any progress bar from the
                            // notification.
                            notify(notificationId, builder.build()) // Replace notification

                            // Change icon downloaded -> Success icon
                            v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                            v.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE

                            // Send Broadcast File downloaded
                            Thread{
                                // The broadcast is delayed 500 ms on a worker thread so the sleep
                                // never blocks the UI thread.
                                Thread.sleep(500L)
                                Intent().also {
                                    it.action = "FILE_DOWNLOADED"
                                    sendBroadcast(it)
                                }
                            }.start()

                        }

                    }

                    override fun onError(error: Error) {

                        // Change icon downloaded -> Error icon
                        v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                        v.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE

                    }

                }

            )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val name = getString(R.string.app_name)
            val info = getString(R.string.description)

            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // Creating a channel whose id already exists does not duplicate it; only its name and
            // description are updated. Calling this on every download keeps one channel.
            val channel = NotificationChannel("com.solroren.lm.wmsmobile", name, importance).apply {
                description = info
            }

            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)

        }

    }

    private fun requestFocusEditor() {

        findViewById<SocialAutoCompleteTextView>(R.id.etEditor).requestFocus()
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .toggleSoftInputFromWindow(
                findViewById<SocialAutoCompleteTextView>(R.id.etEditor).windowToken,
                InputMethodManager.SHOW_IMPLICIT, 0)

    }

    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        // With filtering on, rotated pixels are smoothed. For 90 or 270 degrees the result has
        // width and height swapped.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height,
            matrix, true)

    }
}
