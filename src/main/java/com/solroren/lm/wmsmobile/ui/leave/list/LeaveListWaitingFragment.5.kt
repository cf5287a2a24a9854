package com.solroren.lm.wmsmobile.ui.leave.list

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Leave
import com.solroren.lm.wmsmobile.data.model_payload.ChangeStatusPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.ExcDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveRevisePayload
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeDataPayload
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.solroren.lm.wmsmobile.ui.leave.LeaveAttachmentImage
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import java.io.File
import java.util.Calendar
import org.json.JSONObject

class LeaveListWaitingFragment : BaseFragment(), LeaveContract.MyView {
    private var dateStart: String? = null
    private var dateEnd: String? = ""
    private var dialogTvDuration: TextView? = null
    private var addEtStartDate: EditText? = null
    private var addEtEndDate: EditText? = null
    private var editEtStartDate: EditText? = null
    private var editEtEndDate: EditText? = null
    private var iconErrorRadio: ImageView? = null
    private var radioGroup: RadioGroup? = null
    private var addMaxDay: String? = ""
    private var realMaxDay: Int? = 0
    private var tempMaxDay: Int? = 0
    private var valueRadio: String? = null
    private var doubleDuration: Double = 0.0
    private var isFiltered: Boolean = false
    private var isSorted: Boolean = false
    private var isApproval: Boolean = false

    lateinit var mActivity: Activity

    private var currSnapshots: HashMap<String, *>? = null

    private var sendStartDate: String? = null
    private var sendEndDate: String? = null
    private var currStartDate: HashMap<String, Int> = HashMap()
    private var currEndDate: HashMap<String, Int> = HashMap()

    private var sortingStatus: String = "DESC"
    private var uNameFilter: String = ""
    private var textTypeTemp: String = ""
    private var fromCacheTypeNames: ArrayList<String> = ArrayList()

    private var textApproverTemp: String = ""
    private var leaveApprName: ArrayList<String> = ArrayList()
    private var leaveApprIds: ArrayList<String> = ArrayList()

    private var sendOrderValue: String = "id"
    private var multiListLeaves: ArrayList<Leave> = ArrayList()
    private var leave: Leave? = null

    private var attachmentEdit: ArrayList<AttachmentAnnouncement> = ArrayList()

    private fun openImage(item: AttachmentAnnouncement) {
        val intent = Intent(mActivity, ImageSliderActivity::class.java)
        val images = ArrayList<String>()

        if (attachmentEdit.isNotEmpty()) {
            attachmentEdit.forEach {
                // Attachments whose file_name is "add" keep their url as is; others get spaces
                // encoded so the viewer can load them.
                val url = if (item.file_name == "add") it.url else it.url.replace(" ", "%20")
                if (checkFileType(url) == "image") {
                    images.add(url)
                }
            }
        }

        // The same encoding rule is applied so the url matches an entry in images; a non-image
        // gives -1.
        val index = images.indexOf(if (item.file_name == "add") item.url else item.url.replace(" ", "%20"))

        intent.putExtra("images", Gson().toJson(images))
        intent.putExtra("index", index)
        startActivity(intent)
        activity?.overridePendingTransition(0, 0)
    }

    private fun openImageDialog(v: View, url: String) {
        val intent = Intent(v.context, LeaveAttachmentImage::class.java)
        intent.putExtra("URL_IMAGE", url)
        startActivity(intent)
        activity?.overridePendingTransition(0, 0)
    }

    private fun radioFull(v: View) {
        val radioButtonFull: RadioButton = v.findViewById(R.id.radio_full_add)
        radioButtonFull.isChecked = true

        // "1" marks a full day; the half-day variants pass their own value to radioHalf.
        valueRadio = "1"
        addEtEndDate?.isEnabled = true
        iconErrorRadio?.visibility = View.GONE
        dialogTvDuration?.text = "-"
    }

    private fun radioHalf(value: String) {
        valueRadio = value
        // A half day cannot span dates, so the end date is locked to the start date and the
        // duration fixed at 0.5.
        addEtEndDate?.isEnabled = false
        iconErrorRadio?.visibility = View.GONE
        addEtEndDate?.setText("${addEtStartDate?.text}")
        dialogTvDuration?.text = "0.5 ${getString(R.string.day)}(s)"
    }

    private fun realtimeDataChange(valDataSnaps: HashMap<String, *>, myRef: DatabaseReference) {
        // The first snapshot is only stored as a baseline, so opening the screen does not trigger
        // a refresh; later ones refresh only when the map contents differ.
        if (currSnapshots == null) {
            currSnapshots = valDataSnaps
        } else if (currSnapshots != valDataSnaps) {
            currSnapshots = valDataSnaps

            // Only the newest child by key decides which list is refreshed.
            val query = myRef.orderByKey().limitToLast(1)
            query.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    Log.w("QUERY", "Failed to read value.", error.toException())
                }

                override fun onDataChange(snap: DataSnapshot) {

                    if (snap.value != null) {
                        var type = ""
                        var title = ""

                        val snapshots: HashMap<*, *> = snap.value as HashMap<*, *>
                        // With limitToLast(1) there is a single entry; getString throws if title
                        // or type is missing.
                        for ((_, value) in snapshots) {
                            val json = Gson().toJson(value)
                            val obj = JSONObject(json)

                            title = obj.getString("title")
                            type = obj.getString("type")
                        }

                        // A new pending leave matters to the approval view, any other leave status
                        // to the requester's own list.
                        if (type == "Pending" && title == "Leave" && isApproval) {
                            refreshApproval("cleared")
                        } else if (type != "Pending" && title == "Leave" && !isApproval) {
                            refreshList("cleared")
                        }
                    }
                }
            })
        }
    }

    private fun reformatMaxDay() {
        var tempIdx = 0
        var tempResult = addMaxDay!!.toDouble().toInt() - 1

        // Extends the range by the weekend days found until no further weekend days are added
        while (tempMaxDay == null || tempMaxDay != 0) {
            val maxDay = if (tempMaxDay == null) addMaxDay!!.toDouble().toInt() else tempMaxDay as Int + tempIdx
            var tempInt = 0
            while (tempIdx != maxDay) {
                val date = Calendar.getInstance()
                date.set(Calendar.YEAR, currStartDate["year"]!!)
                date.set(Calendar.MONTH, currStartDate["month"]!!)
                // Offsets past the month end roll into the next month because Calendar is lenient
                // by default; currStartDate must hold year, zero-based month and day or this
                // throws.
                date.set(Calendar.DAY_OF_MONTH, currStartDate["day"]!! + tempIdx)

                val dateInt = date[Calendar.DAY_OF_WEEK]
                // Calendar.SUNDAY is 1 and Calendar.SATURDAY is 7.
                if (dateInt == 1 || dateInt == 7) {
                    tempInt++
                }
                tempIdx++
            }

            tempMaxDay = tempInt
            tempResult += tempInt
        }

        realMaxDay = tempResult
    }

    private fun requestDownload(url: String, dirPath: String, fileName: String, ext: String, v: View) {
        val downloadInfo = "$url, $dirPath, $fileName, $ext"
        // Milliseconds truncated to Int, used as the notification id so the complete and failed
        // updates replace the same notification.
        val id = System.currentTimeMillis().toInt()

        v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.VISIBLE
        v.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
        v.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
        v.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE

        // The notification opens Documents/WMS/fileName in app storage, so it shows the download
        // only when dirPath is that folder.
        val path = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        val wms = File(path, "WMS")
        val file = File(wms, fileName)
        // The authority must match a FileProvider declared by the app, otherwise this throws
        // IllegalArgumentException.
        val cUri: Uri = FileProvider.getUriForFile(mActivity, "com.solroren.lm.wmsmobile_file", file)
        val mime = activity?.contentResolver?.getType(cUri)
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(cUri, mime)
        // Lets the viewing app read the content URI without storage permission.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        val pendingIntent = PendingIntent.getActivity(mActivity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        // The channel id must equal the one created below for the notification to show on Android
        // O and later.
        val builder = NotificationCompat.Builder(mActivity, "com.solroren.lm.wmsmobile")
                .setSmallIcon(R.mipmap.ic_axdif)
                .setContentTitle(fileName)
                .setContentText("Download in progress")
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

        NotificationManagerCompat.from(mActivity).notify(id, builder.build())

        val downloadId = PRDownloader.download(url, dirPath, fileName)
                .build()
                .setOnStartOrResumeListener { }
                .setOnPauseListener { }
                .setOnCancelListener { }
                .setOnProgressListener { }
                .start(object : OnDownloadListener {
                    override fun onDownloadComplete() {
                        builder.setContentText("Download complete")
                        NotificationManagerCompat.from(mActivity).notify(id, builder.build())
                        // The same row view is updated, so v must still be on screen when the
                        // download ends.
                        v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                        v.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE
                    }

                    override fun onError(error: com.downloader.Error?) {
                        builder.setContentText("Download failed")
                        NotificationManagerCompat.from(mActivity).notify(id, builder.build())
                        v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                        v.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE
                    }
                })

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = activity?.getString(R.string.app_name)
            val description = activity?.getString(R.string.description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("com.solroren.lm.wmsmobile", name, importance).apply {
                this.description = description
            }

            val notificationManager = activity?.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    internal fun resetDayType() {
        val radioButtonFull: RadioButton? = radioGroup?.findViewById(R.id.radio_full_add)
        radioButtonFull?.isChecked = true

        valueRadio = "1"
        addEtEndDate?.isEnabled = true
        iconErrorRadio?.visibility = View.GONE
    }

    internal fun resetDuration() {
        dialogTvDuration?.text = "-"
        doubleDuration = 0.0
    }

    private fun resetFilter() {
        sortingStatus = "DESC"
        dateStart = null
        dateEnd = null
        sendOrderValue = "id"
        isSorted = false
        isFiltered = false

        fromCacheTypeNames.clear()
        uNameFilter = ""
        textTypeTemp = ""
        textApproverTemp = ""
        leaveApprName.clear()
        leaveApprIds.clear()
    }

    internal fun resetSelectedDate() {
        addEtStartDate?.setText("")
        addEtEndDate?.setText("")
        editEtStartDate?.setText("")
        editEtEndDate?.setText("")
        // Fresh empty maps make reformatMaxDay throw until a start date is chosen again.
        currStartDate = HashMap()
        currEndDate = HashMap()
        sendStartDate = null
        sendEndDate = null
    }

    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        // With filter true the rotated bitmap is smoothed; a 90 degree angle swaps width and
        // height.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    private fun setDataLeave(note: String, status: Int, isMulti: Boolean) {
        val excs = ArrayList<ExcDataPayload>()
        val leaves = ArrayList<LeaveDataPayload>()
        val overtimes = ArrayList<OvertimeDataPayload>()
        val claims = ArrayList<ClaimDataPayload>()

        // Multi mode sends every selected leave in one request; otherwise leave must already be
        // set.
        if (isMulti) {
            multiListLeaves.forEach {
                leaves.add(LeaveDataPayload(
                        it.approvedBy,
                        "${it.approvedLevel}",
                        it.duration,
                        it.leaveDayType,
                        it.leaveToken,
                        it.leaveType,
                        "${it.leaveTypeId}"
                ))
            }
        } else {
            leaves.add(LeaveDataPayload(
                    leave!!.approvedBy,
                    "${leave!!.approvedLevel}",
                    leave!!.duration,
                    leave!!.leaveDayType,
                    leave!!.leaveToken,
                    leave!!.leaveType,
                    "${leave!!.leaveTypeId}"
            ))
        }

        // Only leaves are sent; the other lists go empty. cusId must be numeric and token
        // non-null.
        val body = ChangeStatusPayload("Workforce Management Systems", PrefsHelperB.cusId!!.toInt(), "wms", excs, leaves, overtimes, claims, note, status, PrefsHelperB.token!!)
        presenter.apiApproval(body)
    }

    private fun setDataRevise(note: String) {
        val body = LeaveRevisePayload("Workforce Management Systems", leave!!.approvedBy, PrefsHelperB.cusId!!.toInt(), "wms", leave!!.leaveToken, leave!!.leaveType, note, PrefsHelperB.token!!)
        presenter.apiRevision(body)
    }
}
