package com.solroren.lm.wmsmobile.ui.overtime.list

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_CANCEL_CURRENT
import android.content.Intent
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Build
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Overtime
import com.solroren.lm.wmsmobile.data.model_event.FilterOvertimeEvent
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.shawnlin.numberpicker.NumberPicker
import java.io.File
import org.json.JSONObject

/**
 * Waiting-overtime list that serves both the own-requests and approval views, chosen by
 * isApproval. It also handles attachment viewing and downloads.
 */
class OvertimeListWaitingFragment : BaseFragment(), OvertimeContract.View {

    lateinit var mActivity: Activity

    private var currSnapshots: HashMap<String, *>? = null

    private var listOvertime = ArrayList<Overtime>()

    private lateinit var rootView: View

    private var attachmentEdit: ArrayList<AttachmentAnnouncement> = arrayListOf()

    private var uNameFilter: String = ""
    private var overtimeApprName = arrayListOf<String>()
    private var overtimeApprIds = arrayListOf<String>()

    // Filter & Sorting
    private var isApproval: Boolean = false
    private var isFiltered: Boolean = false
    private var isSorted: Boolean = false
    private var sortingStatus: String = "DESC"
    private var dateStart :String? = null
    private var dateEnd :String? = null
    private var sendOrderValue :String = "id"

    fun listenTabChanged(event: FilterOvertimeEvent) {
        // Filters are reset before the reload so the "cleared" request is sent with the default
        // sort and no date or name filter.
        resetFilter()
        if(isApproval) {
            refreshApproval("cleared")
        } else {
            refreshList("cleared")
        }
        showResetFilter()
    }

    private fun resetFilter() {
        // Defaults: newest first by id, no date range, no approver names or ids.
        sortingStatus = "DESC"
        dateStart = null
        dateEnd = null
        sendOrderValue = "id"
        isSorted = false
        isFiltered = false
        uNameFilter = ""
        overtimeApprName.clear()
        overtimeApprIds.clear()
    }

    private fun openAttachment(item: AttachmentAnnouncement, view: View) {
        var mimeType: String? = ""
        // "add" marks a locally picked file whose url is a filesystem path, so it opens directly
        // through the FileProvider. Any other item is first downloaded into Documents/WMS.
        if (item.file_name == "add") {
            val path = item.url

            val uri = FileProvider.getUriForFile(
                mActivity,
                "com.solroren.lm.wmsmobile_file",
                File(path)
            )

            mimeType = activity?.contentResolver?.getType(uri)

            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.setDataAndType(uri, mimeType)
            intent.flags = FLAG_GRANT_READ_URI_PERMISSION
            startActivity(intent)
        } else {
            // The name is the text before the first "/". substringAfterLast returns the whole name
            // when it contains no dot.
            val fileName = item.file_name_real.substringBefore("/")
            var fileUrl = item.url
            val extension = fileName.substringAfterLast(".")
            var dirPath = ""
            //Directory Path
            val file = File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
            if (!file.exists()) {
                file.mkdirs()
                dirPath = "${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
            } else {
                dirPath = "${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
            }
            requestDownload(fileUrl, dirPath, fileName, extension, view)
        }
    }

    private fun openFilePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        val mimeTypes =
            arrayOf("image/png", "image/jpg", "image/jpeg", "application/pdf")

        // From API 19 the picker takes a wildcard type plus EXTRA_MIME_TYPES. Older versions get
        // one pipe-joined type, "image/png|image/jpg|image/jpeg|application/pdf", with the
        // trailing pipe removed below.
        if (Build.VERSION.SDK_INT >= 19) {
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        } else {
            var mimetype = ""
            for (s: String in mimeTypes) {
                mimetype += "$s|"
            }
            mimetype = mimetype.substring(0, mimetype.length - 1)
            intent.type = mimetype
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        // Request code 11 identifies this picker's result.
        startActivityForResult(intent, 11)
    }

    private fun openImage(item: AttachmentAnnouncement) {

        val intent = Intent(mActivity, ImageSliderActivity::class.java)

        val newUploadList = ArrayList<String>()
        if (attachmentEdit.isNotEmpty()) {
            attachmentEdit.forEach {
                // Whether spaces become %20 follows the selected item, not each entry. That way
                // the list and selectedUrl are encoded the same way and indexOf can match them.
                val url = if (item.file_name != "add") it.url.replace(" ", "%20") else it.url
                val fileType = checkFileType(url)
                if (fileType == "image") {
                    newUploadList.add(url)
                }
            }
        }

        val selectedUrl = if (item.file_name != "add") item.url.replace(" ", "%20") else item.url
        // indexOf returns -1 when the selected file is not among the image entries.
        val index = newUploadList.indexOf(selectedUrl)

        intent.putExtra("images", Gson().toJson(newUploadList))
        intent.putExtra("index", index)
        startActivity(intent)
        activity?.overridePendingTransition(0, 0)
    }

    private fun onScrolled() {
        rootView.findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int,
                dy: Int
            ) {

                super.onScrolled(recyclerView, dx, dy)

                // canScrollVertically(1) is false once the list cannot move further down. That is
                // the trigger to fetch the next page.
                if (!recyclerView.canScrollVertically(1)) {
                    if (isApproval) {
                        // Paging is attempted only when at least 10 rows are loaded. A shorter
                        // first page is taken to mean there is nothing more to fetch.
                        if (listOvertime.size >= 10) {
                            callApiApproval("scrolled")
                        }
                    } else {
                        if (listOvertime.size >= 10) {
                            callApiList("scrolled")
                        }
                    }

                }
            }
        })
    }

    /**
     * Firebase change handler for the overtime tabs. The first snapshot is only stored as a
     * baseline and never triggers a refresh. A later snapshot that differs by map equality reads
     * only the newest child and refreshes the matching tab.
     */
    private fun realtimeDataChange(
        valDataSnaps: HashMap<String, *>?,
        myRef: DatabaseReference
    ) {

        if (currSnapshots == null) {
            currSnapshots = valDataSnaps
        } else if (currSnapshots != null && currSnapshots != valDataSnaps) {
            currSnapshots = valDataSnaps

            var title: String? = ""
            var type: String? = ""

            val query: Query = myRef.orderByKey().limitToLast(1)
            query.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snap: DataSnapshot) {
                    if (snap.value != null) {
                        // Keys come back in key order, and the loop overwrites title and type on
                        // each entry, so the last entry's fields decide. With limitToLast(1) that
                        // is the one newest child.
                        val map = snap.value as HashMap<*, *>
                        for (value in map.entries) {
                            val result = Gson().toJson(value.value)
                            val obj = JSONObject(result)
                            title = obj.getString("title")
                            type = obj.getString("type")
                        }
                        val msg = "TITLE: $title, TYPE: $type"
                        // Only "Overtime" events count. A "Pending" event reloads the approval
                        // tab; any other type reloads the own-requests tab. Each reload happens
                        // only while that tab is the one shown.
                        if (type == "Pending" && title == "Overtime") {
                            if(isApproval) {
                                refreshApproval("cleared")
                            }
                        } else {
                            if (type != "Pending" && title == "Overtime") {
                                if(!isApproval) {
                                    refreshList("cleared")
                                }

                            }
                        }
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    Log.w("QUERY", "Failed to read value.", error.toException())
                }
            })
        }
    }

    private fun requestDownload(
        fileUrl: String,
        dirPath: String,
        fileName: String,
        fileExt: String,
        view: View
    ) {
        val values = "$fileUrl, $dirPath, $fileName, $fileExt"

        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.VISIBLE
        view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE

        // The id is the millisecond clock truncated to Int, so each download gets its own
        // notification. Progress and result updates reuse the id to replace the same entry.
        val notifId = System.currentTimeMillis().toInt()
        val CHANNEL_ID = "com.solroren.lm.wmsmobile"

        val file = File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
        val path = File(file, fileName)
        // The URI and view intent are built before the file exists. They point at the path
        // PRDownloader writes to, and they are used only after completion or from the
        // notification.
        val uri = FileProvider.getUriForFile(
            mActivity,
            "com.solroren.lm.wmsmobile_file",
            path
        )
        val mimeType = activity?.contentResolver?.getType(uri)
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(uri, mimeType)
        intent.flags = FLAG_GRANT_READ_URI_PERMISSION

        //Open File Link on Notification
        val pendingIntent = PendingIntent.getActivity(
            mActivity,
            0, intent,
            FLAG_CANCEL_CURRENT
        )
        val builder = NotificationCompat.Builder(mActivity, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_axdif)
            .setContentTitle(fileName)
            .setContentText("Download in progress")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        NotificationManagerCompat.from(mActivity).apply {
            notify(notifId, builder.build())
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = activity?.getString(R.string.app_name)
            val descriptionText = activity?.getString(R.string.description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager: NotificationManager? =
                activity?.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }

        val downloadId = PRDownloader.download(fileUrl, dirPath, fileName)
            .build()
            .setOnStartOrResumeListener {
            }
            .setOnPauseListener {
            }
            .setOnCancelListener {
            }
            .setOnProgressListener {
            }
            .start(object : OnDownloadListener {
                // The tapped row switches from spinner to success icon before the file is opened.
                override fun onDownloadComplete() {
                    view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                    view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE
                    view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
                    //Builder Success
                    builder.setContentText("Download complete")
                    // setProgress(0, 0, false) removes any progress bar from the notification when
                    // the final text is posted.
                    builder.setProgress(0, 0, false)
                    NotificationManagerCompat.from(mActivity).apply {
                        notify(notifId, builder.build())
                    }
                    //open file
                    startActivity(intent)
                }

                // The error text depends on connectionException; it may print null when the
                // failure was not a connection error.
                override fun onError(error: Error?) {
                    view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                    view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
                    view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE
                    //Builder Error
                    builder.setContentText("Download error")
                    builder.setProgress(0, 0, false)
                    NotificationManagerCompat.from(mActivity).apply {
                        notify(notifId, builder.build())
                    }
                    activity?.let {
                        Toast.makeText(it, "Download Error: ${error?.connectionException}", Toast.LENGTH_SHORT).show()
                    }
                }
            })
    }

    /**
     * Returns a new bitmap; the source is left as is. For 90 degrees a 400x300 source yields a
     * 300x400 result. true turns on filtering for smoother edges.
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(
            source, 0, 0, source.width, source.height,
            matrix, true
        )
    }

    // Highlights the chosen preset option and fills the time pickers with its values
    private fun selectOpt(v: View, tag: String) {
        // Every option is reset to the unselected style first, so only the chosen button stays
        // highlighted.
        v.findViewById<Button>(R.id.option_1_btn).setBackgroundResource(R.drawable.cornerfull_stroke_blue)
        v.findViewById<Button>(R.id.option_2_btn).setBackgroundResource(R.drawable.cornerfull_stroke_blue)
        v.findViewById<Button>(R.id.option_3_btn).setBackgroundResource(R.drawable.cornerfull_stroke_blue)
        v.findViewById<Button>(R.id.option_4_btn).setBackgroundResource(R.drawable.cornerfull_stroke_blue)
        v.findViewById<Button>(R.id.option_1_btn).setTextColor(resources.getColor(R.color.mainSolroren))
        v.findViewById<Button>(R.id.option_2_btn).setTextColor(resources.getColor(R.color.mainSolroren))
        v.findViewById<Button>(R.id.option_3_btn).setTextColor(resources.getColor(R.color.mainSolroren))
        v.findViewById<Button>(R.id.option_4_btn).setTextColor(resources.getColor(R.color.mainSolroren))
        // Presets: op1 sets 8:00 with day type 0, op2 5:00, op3 6:00 and op4 8:00, each with day
        // type 1. An unknown tag leaves the pickers unchanged and no button highlighted.
        when (tag) {
            "op1" -> {
                v.findViewById<NumberPicker>(R.id.picker_hour).value = 8
                v.findViewById<NumberPicker>(R.id.picker_minute).value = 0
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = 0
                v.findViewById<Button>(R.id.option_1_btn).setBackgroundResource(R.drawable.cornerfull_select_bg)
                v.findViewById<Button>(R.id.option_1_btn).setTextColor(resources.getColor(R.color.purple_bg))
            }
            "op2" -> {
                v.findViewById<NumberPicker>(R.id.picker_hour).value = 5
                v.findViewById<NumberPicker>(R.id.picker_minute).value = 0
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = 1
                v.findViewById<Button>(R.id.option_2_btn).setBackgroundResource(R.drawable.cornerfull_select_bg)
                v.findViewById<Button>(R.id.option_2_btn).setTextColor(resources.getColor(R.color.purple_bg))
            }
            "op3" -> {
                v.findViewById<NumberPicker>(R.id.picker_hour).value = 6
                v.findViewById<NumberPicker>(R.id.picker_minute).value = 0
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = 1
                v.findViewById<Button>(R.id.option_3_btn).setBackgroundResource(R.drawable.cornerfull_select_bg)
                v.findViewById<Button>(R.id.option_3_btn).setTextColor(resources.getColor(R.color.purple_bg))
            }
            "op4" -> {
                v.findViewById<NumberPicker>(R.id.picker_hour).value = 8
                v.findViewById<NumberPicker>(R.id.picker_minute).value = 0
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = 1
                v.findViewById<Button>(R.id.option_4_btn).setBackgroundResource(R.drawable.cornerfull_select_bg)
                v.findViewById<Button>(R.id.option_4_btn).setTextColor(resources.getColor(R.color.purple_bg))
            }
        }
    }

}
