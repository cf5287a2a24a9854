/*
 * Shows one overtime request and lets the viewer approve, reject, ask for revision, download its
 * attachments or edit it. Data arrives from OvertimeDetailPresenter in fetchDetailResponse and
 * fetchRevisionResponse. These fill the screen, cache the approval fields that the approve, reject
 * and revise dialogs send back, and build the Overtime snapshot that the edit dialog reads. In the
 * edit dialog, the time pickers share 12-hour hour, minute and day-type fields with the picker
 * sheet, and four attachment lists track what to show, upload and delete. On submit, new files are
 * uploaded first, the update goes out once every upload has answered, and deletes of removed
 * server files are sent from hideEditDialog.
 */
package com.solroren.lm.wmsmobile.ui.requestdetail

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.CalendarView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.Progress
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientEmail
import com.solroren.lm.wmsmobile.data.model.Overtime
import com.solroren.lm.wmsmobile.data.model.OvertimeApprover
import com.solroren.lm.wmsmobile.data.model_payload.AttachmentFileDelete
import com.solroren.lm.wmsmobile.data.model_payload.ChangeStatusPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.EditOvertimePayload
import com.solroren.lm.wmsmobile.data.model_payload.ExcDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeRevisePayload
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.AttachmentSummary
import com.solroren.lm.wmsmobile.data.model_response.RevisionResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ApproverData
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveUploadResponse
import com.solroren.lm.wmsmobile.data.model_response.overtime.ApproverDetail
import com.solroren.lm.wmsmobile.data.model_response.overtime.AttachmentOvertime
import com.solroren.lm.wmsmobile.data.model_response.overtime.Data
import com.solroren.lm.wmsmobile.data.model_response.overtime.OvertimeDetailResponse
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.solroren.lm.wmsmobile.ui.adapter.ApprovalHistoryAdapter
import com.solroren.lm.wmsmobile.ui.adapter.AttachmentListAdapter
import com.solroren.lm.wmsmobile.ui.overtime.OvertimeDetailContract
import com.solroren.lm.wmsmobile.ui.overtime.OvertimeDetailPresenter
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.FileUtils
import com.solroren.lm.wmsmobile.utilities.FilePathUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.shawnlin.numberpicker.NumberPicker
import com.wang.avi.AVLoadingIndicatorView

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONObject

/**
 * Implements the OvertimeDetailContract view. The presenter answers through the overrides below,
 * and the fragment builds the payloads and starts each presenter call.
 */
class OvertimeDetailFragment : BaseFragment(), OvertimeDetailContract.View {

    companion object {
        /**
         * Labels for the hour picker, whose range is 1–12. displayedValues index 0 belongs to the
         * minimum value, so value 1 shows "01" and value 12 shows "12".
         */
        private val HourTypes = arrayOf("01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12")
        /**
         * Minute labels "00"–"59", filled by initPicker. As a companion set it outlives each
         * fragment. mutableSetOf keeps insertion order and ignores repeats, so later initPicker
         * calls leave it at the same 60 entries in the same order.
         */
        private val TimeTypes = mutableSetOf<String>()
        /**
         * Labels for the day-type picker: value 0 shows AM (24-hour hours 00–11) and value 1 shows
         * PM (12–23).
         */
        private val DayTypes = arrayOf("AM", "PM")

        const val REQ_OVERTIME_CODE = 12
        const val OVERTIME_DETAIL = 30
        /**
         * Request code that openFilePicker passes to startActivityForResult and onActivityResult
         * matches to pick up the chosen attachment.
         */
        const val OVT_FILE_CODE = 11
    }

    /**
     * Created with this fragment as its view, so results come back through the
     * OvertimeDetailContract.View overrides below.
     */
    val presenter = OvertimeDetailPresenter(this)
    /**
     * Host activity captured in onAttach. It is the Context for dialogs, adapters, notifications
     * and file paths, including inside download callbacks.
     */
    lateinit var mActivity: Activity


    /**
     * Snapshot of the loaded request, built in setOvertimeModel. Because it is lateinit, it can be
     * read only after a detail response with status "Y". The edit dialog that reads it opens only
     * from the approval list built in that same response, after the snapshot.
     */
    private lateinit var overtime: Overtime
    /**
     * Request id read from the fragment arguments under "ovtId". It is null when there are no
     * arguments, and refreshDetail passes it as is to both presenter calls.
     */
    private var ovtId: String? = null
    private lateinit var rootView: View
    private var dialogAvi: AlertDialog? = null
    private var adapterApproval: ApprovalHistoryAdapter? = null
    private var adapterRevision: ApprovalHistoryAdapter? = null
    /**
     * Status and requester account copied from the detail response. approvalStatus feeds the
     * requester row in setApprover, which asserts it non-null, and accIdRequest is handed to the
     * approval history adapter.
     */
    private var approvalStatus: Int? = null
    private var accIdRequest: Int? = null
    private lateinit var bottomSheetDialog: BottomSheetDialog
    /**
     * Approval fields from the last detail response, sent back unchanged in the approve, reject
     * and revise payloads. setDataOvertime and setDataRevise assert them non-null. The dialogs
     * that call those methods open only from buttons wired in fetchDetailResponse after these
     * fields are set.
     */
    private var approvedBySend:Int? = null
    private var approvedLevelSend:Int? = null
    private var otTokenSend:String? = null

    /**
     * 12-hour parts of the edit dialog's start and end times: hour 1–12, minute 0–59, and type 0
     * for AM or 1 for PM. initStartTimeEdit and initEndTimeEdit fill them from the text fields,
     * initButtons overwrites them when a time is chosen, and initValuePicker reads them to preset
     * the picker.
     */
    private var startTimeHour = 0
    private var startTimeMinute = 0
    private var startTimeType = 0
    private var endTimeHour = 0
    private var endTimeMinute = 0
    private var endTimeType = 0

    private var isFirst:Boolean? = true
    private var dateStartFormatted:String? = null

    /**
     * Kept so hideDialogApprove, hideDialogReject and hideDialogRevise can dismiss the dialog that
     * started the request.
     */
    private var dialogApprove: AlertDialog? = null
    private var dialogReject: AlertDialog? = null
    private var dialogRevise: AlertDialog? = null
    /**
     * Start and end time fields of the open edit dialog, set in showEditDialog. initValuePicker
     * and initButtons assert them non-null, so the time sheet is opened only from that dialog.
     */
    private var addEtStartTime: EditText? = null
    private var addEtEndTime: EditText? = null
    /**
     * Requester name and creation time from the detail response, stored so setApprover can build
     * the first history row.
     */
    private var userName:String? = null
    private var createdAt:String? = null
    /**
     * Backing lists for the approval and revision adapters. Each list is cleared before it is
     * refilled, so a refresh does not stack duplicate rows.
     */
    private var listApprover: ArrayList<ApproverData> = arrayListOf()
    private var listRevision: ArrayList<ApproverData> = arrayListOf()
    /**
     * Set by whichever of onViewCreated or setUserVisibleHint loads first. It is never reset, so
     * the detail and revision requests start from these entry points once per fragment instance.
     */
    private var hasLoadedOnce: Boolean = false
    /**
     * Date the date sheet opens on, keyed "year", "month" and "day". The month is zero-based, as
     * in Calendar and CalendarView, so it passes between them with no adjustment. The map stays
     * empty until initValueCalendar runs.
     */
    private var currDate: HashMap<String, Int> = hashMapOf()

    //Edit
    private var rvEditOvt: RecyclerView? = null
    /**
     * Attachment picker button and attachment list inside the edit dialog; both are reassigned
     * each time the dialog is built.
     */
    private var buttonSupport: RelativeLayout? = null
    /**
     * Number of uploads in the current submit that have answered, with success or failure.
     * checkIsDone compares it with attachmentAdd.size to know when to send the update.
     */
    private var isCounter = 0
    private var attchAdapter: TaskAttchAdapter = TaskAttchAdapter()
    private var detailAttachment:ArrayList<AttachmentAnnouncement> = arrayListOf()
    /**
     * Time of the last accepted tap on approve, reject or revise. All three buttons share it, so a
     * tap on any of them within CLICK_TIME_INTERVAL (300 ms) of the last accepted tap is ignored.
     * It starts at construction time, so a tap within 300 ms of creation is ignored too.
     */
    private var mLastClickTime: Long = System.currentTimeMillis()
    private val CLICK_TIME_INTERVAL: Long = 300
    private var dialogEdit:AlertDialog? = null
    /**
     * Edit-dialog attachment state. attachmentEdit is what the list shows, and attachmentAdd holds
     * newly picked local files to upload. attachmentDelete holds server attachments the user
     * removed, and attachmentTemp is the server list from the last detail response.
     * attachmentAddToSubmit collects the server file names returned by successful uploads and is
     * sent with the update.
     */
    private var attachmentAdd = arrayListOf<AttachmentSummary>()
    private var attachmentEdit = arrayListOf<AttachmentSummary>()
    private var attchEditAdapter:AttachmentListAdapter = AttachmentListAdapter()
    private var attachmentDelete= arrayListOf<AttachmentOvertime>()
    private var attachmentTemp = emptyList<AttachmentOvertime>()
    private var attachmentAddToSubmit = arrayListOf<String>()
    /**
     * The host context is cast to Activity, which throws ClassCastException for any other context.
     * onAttach runs before onCreateView, so mActivity is set before any view code uses it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = context as Activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is shared with the leave detail. Views that overtime does not use are hidden
        // before the first load.
        rootView = inflater.inflate(R.layout.fragment_detail_leave, container, false)
        val bundle = this.arguments
        if(bundle != null){
            ovtId = bundle.getString("ovtId")
        }
        return rootView
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only the first view creation loads data. If setUserVisibleHint already started the load,
        // hasLoadedOnce stops a second one here.
        if(isFirst == true && !hasLoadedOnce){
            hasLoadedOnce = true
            rootView.findViewById<TextView>(R.id.tvTimeDuration).visibility = View.GONE
            rootView.findViewById<TextView>(R.id.tvDateEnd).visibility = View.GONE
            rootView.findViewById<TextView>(R.id.tvDateTo).visibility = View.GONE
            refreshDetail()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // isVisible is false until the view is attached, so rootView is already initialized when
        // the lookups below run. Together with hasLoadedOnce, this makes whichever entry point
        // first sees the fragment ready perform the single load.
        if (isVisible && isVisibleToUser && !hasLoadedOnce) {
            hasLoadedOnce = true
            rootView.findViewById<TextView>(R.id.tvTimeDuration).visibility = View.GONE
            rootView.findViewById<TextView>(R.id.tvDateEnd).visibility = View.GONE
            rootView.findViewById<TextView>(R.id.tvDateTo).visibility = View.GONE
            refreshDetail()
        }

    }
    override fun fetchDetailResponse(response: OvertimeDetailResponse) {
        // The progress dialog is closed first, in both the found and the deleted case.
        dismissProgress()
        val detailResponse = response.data

        // Any status other than "Y" only shows the deleted banner. The fields, lists and cached
        // approval values keep whatever an earlier response set.
        if(detailResponse.status == "Y"){
            rootView.findViewById<RelativeLayout>(R.id.deleted_wrapper).visibility = View.GONE
            val allowApprove = detailResponse.isAllowApprove
            approvalStatus = detailResponse.otStatus
            accIdRequest = detailResponse.otBy
            // Kept for the edit dialog, which lists these files and looks up removed ones here by
            // file name.
            attachmentTemp = detailResponse.attachments

            // The approve, reject and revise bar appears only when the server allows this user to
            // approve and the status is neither 3 nor 0. Those are the two values the approve and
            // reject dialogs send.
            if(allowApprove && approvalStatus != 3 && approvalStatus != 0){
                rootView.findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.VISIBLE
                val scale: Float = resources.displayMetrics.density
                // Adds 100 dp of bottom padding so the scroll content can move clear of the
                // approval bar. At density 2.0 this is 100*2.0+0.5 = 200.5, truncated to 200 px;
                // the added 0.5 turns the truncation into rounding.
                val dpAsPixels = (100*scale + 0.5f).toInt()
                rootView.findViewById<LinearLayout>(R.id.linearScroll).setPadding(0, 0, 0, dpAsPixels)
                // The listeners are set again on every refresh and replace the earlier ones on the
                // same views.
                rootView.findViewById<TextView>(R.id.approvedButton).setOnClickListener {
                    val currentClickTime: Long = System.currentTimeMillis()
                    val elapsedTime: Long = currentClickTime - mLastClickTime

                    // if click is fast, then ignore
                    if (elapsedTime < CLICK_TIME_INTERVAL) {
                        return@setOnClickListener
                    }
                    // Only an accepted tap moves the timestamp. For taps at 0, 200 and 400 ms, the
                    // tap at 200 is ignored, and the tap at 400 is accepted because it is compared
                    // with the accepted tap at 0.
                    mLastClickTime = currentClickTime
                    showDialogApprove()
                }
                rootView.findViewById<TextView>(R.id.rejectButton).setOnClickListener {
                    val currentClickTime: Long = System.currentTimeMillis()
                    val elapsedTime: Long = currentClickTime - mLastClickTime

                    // if click is fast, then ignore
                    if (elapsedTime < CLICK_TIME_INTERVAL) {
                        return@setOnClickListener
                    }
                    mLastClickTime = currentClickTime

                    showDialogReject()
                }
                rootView.findViewById<TextView>(R.id.reviseButton).setOnClickListener {
                    val currentClickTime: Long = System.currentTimeMillis()
                    val elapsedTime: Long = currentClickTime - mLastClickTime

                    // if click is fast, then ignore
                    if (elapsedTime < CLICK_TIME_INTERVAL) {
                        return@setOnClickListener
                    }
                    mLastClickTime = currentClickTime

                    showDialogRevise()
                }
            }
            else{
                rootView.findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.GONE
                rootView.findViewById<LinearLayout>(R.id.linearScroll).setPadding(0, 0, 0, 0)
            }

            approvedBySend = response.data.approvedBy
            approvedLevelSend =  response.data.approvedLevel
            otTokenSend = response.data.otToken
            // The attachment strip is rebuilt from scratch: detailAttachment is cleared, refilled
            // with one item per server attachment, and handed to the same adapter.
            if(detailResponse.attachments.isNotEmpty()) {
                rootView.findViewById<LinearLayout>(R.id.FileAttachmentWrapper).visibility = View.VISIBLE

                detailAttachment.clear()
                for(attch in detailResponse.attachments){
                    // Each item takes the see_attachment string as its header and false as its
                    // last flag; the name, id and url come straight from the server attachment.
                    val header = activity?.getString(R.string.see_attachment)
                    val file_name = attch.file_name
                    val id = attch.id
                    val url = attch.url
                    val attachModel = AttachmentAnnouncement(header, file_name, id, url, false)
                    detailAttachment.add(attachModel)
                }

                rootView.findViewById<RecyclerView>(R.id.rv_leave_attachment).visibility = View.VISIBLE
                rootView.findViewById<RecyclerView>(R.id.rv_leave_attachment).layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false)
                (rootView.findViewById<RecyclerView>(R.id.rv_leave_attachment)).adapter = attchAdapter

                attchAdapter.setList(detailAttachment)
                attchAdapter.notifyDataSetChanged()


                attchAdapter.setOnItemClickListener(object : TaskAttchAdapter.OnItemClickListener {
                    override fun onClickAttachment(view: View, item: AttachmentAnnouncement, position: Int) {
                        // Keeps the part of the real file name before the first "/", so "a/b.pdf"
                        // becomes "a" and "report.pdf" stays as is. This name is both the download
                        // target and the notification title.
                        val fileName = item.file_name_real.substringBefore("/")
                        val url = item.url

                        //root directory
                        var dirPath = ""
                        // Downloads go to a "WMS" folder under the app's external Documents
                        // directory, which is created when missing. Both branches build the same
                        // dirPath, and requestDownload builds the FileProvider URI from that same
                        // directory and name.
                        val dir = File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
                        if (!dir.exists()) {
                            dir.mkdirs()
                            dirPath = "" + mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/WMS"
                        } else {
                            dirPath = "" + mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/WMS"
                        }
                        //extention
                        val ext = fileName.substringAfterLast(".")
                        requestDownload(url, dirPath, fileName, ext, view)
                    }

                    override fun onClickImage(view: View, item: AttachmentAnnouncement, position: Int) {

                        // The slider receives only the image attachments, as a JSON array under
                        // "images", with the start position under "index".
                        val intent = Intent(mActivity, ImageSliderActivity::class.java)
                        val imageList = ArrayList<String>()
                        if(response.data.attachments.isNotEmpty()) {
                            response.data.attachments.forEach {
                                // Spaces are encoded as %20 both here and for the tapped item, so
                                // indexOf compares URLs in the same form. A tapped URL missing
                                // from the image list gives index -1.
                                val filetype = checkFileType(it.url.replace(" ","%20"))
                                if (filetype == "image") {
                                    val url = it.url.replace(" ","%20")
                                    imageList.add(url)
                                }
                            }
                        }
                        val currIndex = imageList.indexOf(item.url.replace(" ","%20"))
                        intent.putExtra("images", Gson().toJson(imageList))
                        intent.putExtra("index", currIndex )
                        startActivity(intent)
                        // Passing 0 for both animations opens the slider without a transition.
                        activity?.overridePendingTransition(0,  0)
                    }

                    override fun onClickRemove(view: View, item: AttachmentAnnouncement, position: Int) {

                    }
                })
            }


            // Stored before setApprover runs at the end of this branch, which asserts both
            // non-null.
            userName = response.data.uName
            createdAt = response.data.createdAt

            rootView.findViewById<TextView>(R.id.tvRequestedBy).text = response.data.uName
            rootView.findViewById<TextView>(R.id.tvTypeExceptional).text = "Overtime"
            rootView.findViewById<TextView>(R.id.detail_tvDate).text = response.data.createdAt
            rootView.findViewById<TextView>(R.id.tvDateStart).text = response.data.otDate
            rootView.findViewById<TextView>(R.id.tvTimeStart).text = response.data.otStartTime
            rootView.findViewById<TextView>(R.id.tvTimeEnd).text = response.data.otEndTime
            rootView.findViewById<TextView>(R.id.tvDuration).text = response.data.duration
            rootView.findViewById<TextView>(R.id.detail_tvDescription).text = response.data.otReason

            // The order matters. setOvertimeModel builds the snapshot the edit dialog reads, and
            // setApprover needs userName, createdAt and approvalStatus, which are set above.
            setOvertimeModel(response.approver, response.data)
            setApprover(response.approver)
        }else{
            rootView.findViewById<RelativeLayout>(R.id.deleted_wrapper).visibility = View.VISIBLE
        }
    }
    private fun checkFileType(url: String): String? {
        // Maps a URL to the first half of its MIME type by extension. ".../photo.jpg" resolves to
        // "image/jpeg" and returns "image"; an unknown or missing extension returns null.
        val fileExtension = MimeTypeMap.getFileExtensionFromUrl(url)
        val mimeType = if (fileExtension != null) MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension) else null
        return mimeType?.substringBefore("/")
    }

    /**
     * Shows a spinner on the tapped item, posts a progress notification and downloads with
     * PRDownloader into dirPath/fileName. It then swaps the spinner for a success or error icon
     * and updates the notification. On success it also opens the file through the FileProvider
     * URI, if the fragment is still added.
     */
    private fun requestDownload(url: String, dirPath: String, fileName: String, ext: String, view: View): Unit {
        val infoConfig = "$url, $dirPath, $fileName, $ext"
        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.VISIBLE
        view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE

        // The truncated timestamp is both the notification id and the PendingIntent request code.
        // Each download therefore gets its own notification and its own PendingIntent, instead of
        // updating an earlier one through FLAG_UPDATE_CURRENT.
        val notificationId = System.currentTimeMillis().toInt()
        val externalFilesDir = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        val dirDownload = File(externalFilesDir, "WMS")
        val fileDisplay = File(dirDownload, fileName)
        // getUriForFile throws IllegalArgumentException unless the authority matches a declared
        // FileProvider and the file lies under a path that provider exposes. The URI is built
        // before the file exists, from the same directory and name the download writes to.
        val uri = FileProvider.getUriForFile(mActivity, "com.solroren.lm.wmsmobile_file", fileDisplay)
        // FileProvider resolves the MIME type from the file name's extension.
        val mimetype = activity?.contentResolver?.getType(uri)
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(uri, mimetype)
        // The read grant lets the chosen viewer app open the app-private file. FLAG_IMMUTABLE
        // stops the receiving side from changing the wrapped intent.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        val pendingIntent = PendingIntent.getActivity(mActivity, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // The channel id must match the one registered just below.
        val builder = NotificationCompat.Builder(mActivity, "com.solroren.lm.wmsmobile")
            .setSmallIcon(R.mipmap.ic_axdif) // notification icon
            .setContentTitle(fileName) // title for notification
            .setContentText("Download in progress")// message for notification
            .setAutoCancel(true) // clear notification after click
            .setContentIntent(pendingIntent)

        // Channels exist from Android O on. Recreating the channel with the same id on each
        // download leaves a single channel. It runs before notify so the channel exists when the
        // notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = activity?.getString(R.string.app_name)
            val description = activity?.getString(R.string.description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel("com.solroren.lm.wmsmobile", name, importance)
            mChannel.description = description
            val notificationManager = activity?.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(mChannel)
        }

        val notificationManager = NotificationManagerCompat.from(mActivity)
        notificationManager.notify(notificationId, builder.build())

        // The start, pause, cancel and progress callbacks are empty; only completion and error
        // update the notification and the item.
        PRDownloader.download(url, dirPath, fileName)
            .build()
            .setOnStartOrResumeListener {}
            .setOnPauseListener {}
            .setOnCancelListener {}
            .setOnProgressListener {
                    progress: Progress? ->
            }
            .start(object : OnDownloadListener {
                // Posting again with the same notificationId replaces the "in progress" text. The
                // intent opened afterwards is the one wrapped in the notification's PendingIntent.
                // isAdded keeps startActivity off a detached fragment, and a missing viewer app is
                // caught and ignored.
                override fun onDownloadComplete() {
                    builder.setContentText("Download complete")
                    NotificationManagerCompat.from(mActivity).notify(notificationId, builder.build())
                    view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                    view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE
                    if (isAdded) {
                        try {
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                        }
                    }
                }

                override fun onError(error: Error?) {
                    builder.setContentText("Download failed")
                    NotificationManagerCompat.from(mActivity).notify(notificationId, builder.build())
                    view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                    view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE
                }
            })
    }

    /**
     * Builds the history list. The first row is the requester, built from createdAt, userName,
     * approvalStatus and the stored account id and flagged false; then comes one row per approver,
     * flagged true. The non-null assertions rely on fetchDetailResponse setting those fields
     * before it calls this.
     */
    private fun setApprover(approver: List<ApproverDetail>) {
        listApprover.clear()
        val header = activity?.getString(R.string.overtime)
        listApprover.add(ApproverData(header,createdAt!!,"", approvalStatus!!, userName!!, PrefsHelperB.getAccountId()!!.toInt() ,false))
        approver.forEach{
            val header = activity?.getString(R.string.overtime)
            val model = ApproverData(header,it.approvedDate, it.approvedNote, it.approvedStatus, it.name, it.accountId, true)
            listApprover.add(model)
            if(it.approvedStatus == 0 || it.approvedStatus == 4){

            }else{
                it.approvedStatus
            }
        }


        rootView.findViewById<RecyclerView>(R.id.rv_approval).layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        // A new adapter is created on every refresh, with the requester's account id. Its edit tap
        // opens the edit dialog, which reads the snapshot built just before.
        adapterApproval = ApprovalHistoryAdapter(listApprover,accIdRequest, mActivity)
        adapterApproval!!.setOnItemClickListener(object : ApprovalHistoryAdapter.OnItemClickListener {
            override fun onTapEdit(view: View, item: ApproverData, position: Int) {
                showEditDialog()
            }

        })
        rootView.findViewById<RecyclerView>(R.id.rv_approval).adapter = adapterApproval
        adapterApproval!!.notifyDataSetChanged()
    }
    /**
     * Fills the revision history. An empty response hides the section and leaves listRevision as
     * it was. Revision rows get 0 in place of a requester id and no edit listener.
     */
    override fun fetchRevisionResponse(response: RevisionResponse) {

            if(response.data.isNotEmpty()){
                listRevision.clear()
                rootView.findViewById<LinearLayout>(R.id.revisionWrapper).visibility = View.VISIBLE
                response.data.forEach{
                    val header = activity?.getString(R.string.overtime)
                    val model = ApproverData(header,it.created_at, it.approved_note, it.approved_status, it.name,it.account_id, true)
                    listRevision.add(model)

                    if(it.approved_status == 0 || it.approved_status == 4){
                    }else{
                        it.approved_status
                    }
                }

                rootView.findViewById<RecyclerView>(R.id.rv_revision).layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
                adapterRevision = ApprovalHistoryAdapter(listRevision, 0,mActivity)
                rootView.findViewById<RecyclerView>(R.id.rv_revision).adapter = adapterRevision
                adapterRevision!!.notifyDataSetChanged()
            }else{
                rootView.findViewById<LinearLayout>(R.id.revisionWrapper).visibility = View.GONE
            }
    }
    /**
     * Reloads the detail and revisions and sets RESULT_OK on the host activity, so whoever started
     * that activity for a result sees that the request changed.
     */
    override fun finishApprovalOvertime() {
        refreshDetail()
        activity?.setResult(Activity.RESULT_OK)
    }

    /**
     * The revision request is built from the cached approvedBySend and otTokenSend, plus the
     * stored customer id and token; each is asserted non-null.
     */
    private fun setDataRevise(remark:String){
        val data = OvertimeRevisePayload("Workforce Management Systems", approvedBySend!!, PrefsHelperB.getCusId()!!.toInt(),"wms", remark, otTokenSend!!, PrefsHelperB.getToken()!!)
        presenter.apiRevision(data)
    }

    /**
     * Approve and reject share this payload. The overtime goes as a one-element list next to empty
     * exception, leave and claim lists, along with the note and the target status.
     * showDialogApprove passes ("", 3) and showDialogReject passes (remark, 0).
     */
    private fun setDataOvertime(note:String, approveStat:Int){

        val overtimeData = OvertimeDataPayload(approvedBySend!!.toString(), approvedLevelSend!!.toString(), otTokenSend!!)
        val excData = arrayListOf<ExcDataPayload>()
        val leaveData = arrayListOf<LeaveDataPayload>()
        val claimData = arrayListOf<ClaimDataPayload>()
        val overtimeArray = arrayListOf<OvertimeDataPayload>()

        overtimeArray.add(overtimeData)
        val data = ChangeStatusPayload("Workforce Management Systems", PrefsHelperB.getCusId()!!.toInt(),"wms", excData,leaveData, overtimeArray,  claimData, note, approveStat, PrefsHelperB.getToken()!!)
        presenter.apiApproval(data)
    }

    /**
     * Draws the edit dialog under a transparent status bar. The translucent flag is added on
     * KitKat and KitKat Watch, and the layout-fullscreen flags apply from KitKat on. From Lollipop
     * on, the translucent flag is cleared and the colour set transparent; from O_MR1 through P it
     * is added again. On P, every block except the first applies, so the flag ends up set.
     */
    private fun setStatusBar(dialog: AlertDialog?): Unit {
        if (android.os.Build.VERSION.SDK_INT in Build.VERSION_CODES.KITKAT..Build.VERSION_CODES.KITKAT_WATCH) {
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dialog?.window?.decorView?.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog?.window?.statusBarColor = Color.TRANSPARENT
        }
        if (android.os.Build.VERSION.SDK_INT in Build.VERSION_CODES.O_MR1..Build.VERSION_CODES.P) {
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }
    /**
     * Copies the detail into the Overtime snapshot used by the edit dialog. Approvers become
     * OvertimeApprover entries, a null reason becomes "", and the id and status are kept as
     * strings; apiUpdateOvt later compares that status string with "4".
     */
    private fun setOvertimeModel(approver: List<ApproverDetail>, data:Data){
        val approverArray = arrayListOf<OvertimeApprover>()
        if(!approver.isNullOrEmpty()) {
            approver.forEach {
                val approverDetail = OvertimeApprover(it.name, it.accountId, it.approvedDate, it.approvedStatus, it.approvedNote)
                approverArray.add(approverDetail)
            }
        }
        val reason = data.otReason ?: ""

        overtime = Overtime(data.otId.toString(), data.otToken,  data.uName, reason, approverArray, "Overtime", data.otDate, data.otStartTime, data.otEndTime, data.otStatus.toString(), data.duration, data.createdAt, data.approvedBy, data.approvedLevel, false, false)
    }
    /**
     * The dialog cannot be dismissed by tapping outside it. After Yes, the No button stops
     * responding and a spinner replaces Yes until hideDialogApprove dismisses the dialog.
     */
    private fun showDialogApprove(): Unit {
        val dialogBuilder = AlertDialog.Builder(mActivity)
        val inflater = this@OvertimeDetailFragment.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_approve, null)

        val yesButton = dialogView.findViewById<Button>(R.id.btn_yes)
        val noButton = dialogView.findViewById<Button>(R.id.btn_no)
        val loadingYes = dialogView.findViewById<ProgressBar>(R.id.loading_yes)

        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)
        dialogApprove = dialogBuilder.create()
        dialogApprove?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogApprove?.show()


        noButton.setOnClickListener {
            dialogApprove?.cancel()
        }
        yesButton.setOnClickListener {
            yesButton.visibility = View.GONE
            loadingYes.visibility = View.VISIBLE
            noButton.isClickable = false
            setDataOvertime("", 3)
        }
    }

    /**
     * Same flow as approve, but it needs a non-blank remark. A blank remark only shows a toast and
     * leaves the dialog open.
     */
    private fun showDialogReject(): Unit {
        val dialogBuilder = AlertDialog.Builder(mActivity)
        val inflater = this@OvertimeDetailFragment.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_reject, null)

        val yesButton = dialogView.findViewById<Button>(R.id.btn_yes)
        val noButton = dialogView.findViewById<Button>(R.id.btn_no)
        val loadingYes = dialogView.findViewById<ProgressBar>(R.id.loading_yes)
        val remarkEd = dialogView.findViewById<EditText>(R.id.remark_reject)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)
        dialogReject = dialogBuilder.create()


        dialogReject?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogReject?.show()

        noButton.setOnClickListener {
            dialogReject?.cancel()
        }
        yesButton.setOnClickListener {
            val remark = remarkEd.text.toString().trim()
            // The remark is trimmed before the check, so whitespace alone counts as empty.
            if(!remark.isBlank()){
                yesButton.visibility = View.GONE
                loadingYes.visibility = View.VISIBLE
                noButton.isClickable = false
                setDataOvertime(remark.trim(), 0)
            }else{
                Toast.makeText(mActivity, "Remark can't be empty", Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * Same flow as reject, except the remark goes to setDataRevise.
     */
    private fun showDialogRevise(): Unit {
        val dialogBuilder = AlertDialog.Builder(mActivity)
        val inflater = this@OvertimeDetailFragment.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_revise, null)
        val yesButton = dialogView.findViewById<Button>(R.id.btn_yes)
        val noButton = dialogView.findViewById<Button>(R.id.btn_no)
        val loadingYes = dialogView.findViewById<ProgressBar>(R.id.loading_yes)
        val remarkEd = dialogView.findViewById<EditText>(R.id.remark_revise)

        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)
        dialogRevise = dialogBuilder.create()
        dialogRevise?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogRevise?.show()

        noButton.setOnClickListener {
            dialogRevise?.cancel()
        }

        yesButton.setOnClickListener {
            val remark = remarkEd.text.toString().trim()
            if(!remark.isBlank()){
                yesButton.visibility = View.GONE
                loadingYes.visibility = View.VISIBLE
                noButton.isClickable = false
                setDataRevise(remark.trim())
            }else{
                Toast.makeText(mActivity, "Remark can't be empty", Toast.LENGTH_SHORT).show()
            }
        }

    }
    /**
     * Resets the edit-dialog attachment state and binds the list adapter. It clears
     * attachmentEdit, so it must run before showEditDialog fills that list from attachmentTemp.
     */
    private fun initAttachmentRvEdit() {
        attachmentEdit.clear()
        attachmentAdd.clear()
        attachmentDelete.clear()


        rvEditOvt?.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        rvEditOvt?.adapter = attchEditAdapter
        attchEditAdapter.setList(attachmentEdit)

        attchEditAdapter.setOnItemClickListener(object : AttachmentListAdapter.OnItemClickListener {
            override fun onDeleteItem(view: View, item: AttachmentSummary, position: Int) {
                attachmentEdit.remove(item)
                // an already uploaded file is marked for deletion, a new one is just dropped
                val getDeleAttch = attachmentTemp.firstOrNull { it.file_name == item.filename }
                if (getDeleAttch != null) {
                    attachmentDelete.add(getDeleAttch)
                }else{
                    attachmentAdd.remove(item)
                }
                checkAttachmentEdit()
            }
        })
        checkAttachmentEdit()

    }
    /**
     * Shows the list only when it has rows, and hands the adapter the current list.
     */
    private fun checkAttachmentEdit(): Unit {
        if (attachmentEdit.size > 0) {
            rvEditOvt?.visibility = View.VISIBLE
        } else {
            rvEditOvt?.visibility = View.GONE
        }

        attchEditAdapter!!.setList(attachmentEdit)
    }
    /**
     * Opens the system picker for PNG, JPEG and PDF files; the result returns to onActivityResult
     * under OVT_FILE_CODE.
     */
    private fun openFilePicker(): Unit {
        val intent = Intent()
        intent.action = Intent.ACTION_GET_CONTENT

        val mimeTypes = arrayOf(
            "image/png",
            "image/jpg",
            "image/jpeg",
            "application/pdf"
        )

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        } else {
            var mimeTypesStr = ""
            for (mimeType in mimeTypes) {
                mimeTypesStr += mimeType + "|";
            }
            intent.type = mimeTypesStr.substring(0, mimeTypesStr.length - 1)
        }

        startActivityForResult(intent, OVT_FILE_CODE)
    }

    /**
     * Seeds currDate from the request's date so the date sheet opens on it. The stored text must
     * match "EEE, dd MMM yyyy" in English, or parse throws ParseException. The month stored is
     * Calendar's zero-based value.
     */
    private fun initValueCalendar(): Unit {
        val inSDF = SimpleDateFormat("EEE, dd MMM yyyy", Locale.US)
        val getDate = inSDF.parse(overtime.date)
        val calendar = Calendar.getInstance()
        calendar.setTime(getDate)

        currDate = hashMapOf(
            "year" to calendar.get(Calendar.YEAR),
            "month" to calendar.get(Calendar.MONTH),
            "day" to calendar.get(Calendar.DAY_OF_MONTH)
        )
    }
    /**
     * Fills the edit form from the snapshot. The date is re-formatted from day-name plus "dd MMM
     * yyyy" to plain "dd MMM yyyy", the form apiUpdateOvt parses back. When parsing, E and EEE
     * accept the same text, so this reads the same strings as initValueCalendar.
     */
    private fun displayDataEdit(view: View): Unit {
        val inSDF = SimpleDateFormat("E, dd MMM yyyy", Locale.US)
        val getDate = inSDF.parse(overtime.date)
        val outSDF = SimpleDateFormat("dd MMM yyyy", Locale.US)
        view.findViewById<TextView>(R.id.dialog_edit_tv_date).text = outSDF.format(getDate)
        view.findViewById<TextView>(R.id.dialog_edit_tv_date).setTextColor(Color.BLACK)

        view.findViewById<EditText>(R.id.dialog_edit_et_start_time).setText(overtime.timeStart)
        view.findViewById<EditText>(R.id.dialog_edit_et_end_time).setText(overtime.timeEnd)
        view.findViewById<EditText>(R.id.dialog_edit_et_description).setText(overtime.description)
    }
    /**
     * Builds the full-screen edit dialog. displayDataEdit writes the times into the fields before
     * initStartTimeEdit and initEndTimeEdit parse them. initAttachmentRvEdit clears the lists
     * before the server attachments are added.
     */
    private fun showEditDialog(): Unit {
        val dialogBuilder = AlertDialog.Builder(mActivity, android.R.style.Theme_Light)
        val inflater = this@OvertimeDetailFragment.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_edit_overtime, null)
        val btnQuit = dialogView.findViewById<LinearLayout>(R.id.dialog_iv_back)
        val btnSubmit = dialogView.findViewById<Button>(R.id.dialog_add_rl_edit_overtime)
        val tvDate = dialogView.findViewById<RelativeLayout>(R.id.dialog_edit_rl_date)
        val etStartTime = dialogView.findViewById<EditText>(R.id.dialog_edit_et_start_time)
        val etEndTime = dialogView.findViewById<EditText>(R.id.dialog_edit_et_end_time)
        addEtStartTime = dialogView.findViewById<EditText>(R.id.dialog_edit_et_start_time)
        addEtEndTime = dialogView.findViewById<EditText>(R.id.dialog_edit_et_end_time)
        buttonSupport = dialogView.findViewById<RelativeLayout>(R.id.btn_attachment_edit)
        rvEditOvt = dialogView.findViewById<RecyclerView>(R.id.attachment_edit_ovt)

        dialogBuilder.setView(dialogView)
        dialogEdit = dialogBuilder.create()
        dialogEdit?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogEdit?.show()
        setStatusBar(dialogEdit)

        initValueCalendar()
        btnQuit.setOnClickListener {
            dialogEdit?.cancel()
        }
        displayDataEdit(dialogView)
        initStartTimeEdit(dialogView)
        initEndTimeEdit(dialogView)
        // Submit resets the counter and the uploaded-name list and shows the loading dialog. It
        // then either uploads every new file, with checkIsDone sending the update after the last
        // answer, or sends the update at once when no new file was picked.
        btnSubmit.setOnClickListener {
            if(validateEdit(dialogView)){
                isCounter = 0
                attachmentAddToSubmit.clear()
                showLoadingDialog()
                if(attachmentAdd.isNotEmpty()) {
                    attachmentAdd.forEach {
                        val newFile = File(it.filepath)
                        apiUpload(newFile, dialogView)
                    }
                }else{
                    apiUpdateOvt(dialogView)
                }
            }

        }
        // The date sheet opens with tag "edit", so it writes into this dialog's date field.
        tvDate.setOnClickListener {
            showDateDialog(dialogView, "edit")
        }


        etStartTime.setOnClickListener {
            showTimePickerBottom("start")
        }

        etEndTime.setOnClickListener {
            showTimePickerBottom("end")
        }
        // Registers the layout listener once per dialog, even though focus can come and go many
        // times.
        var layoutListenerAdded = false
        dialogView.findViewById<EditText>(R.id.dialog_edit_et_description).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                dialogView.findViewById<LinearLayout>(R.id.etDescription_wrapper)
                    .setBackgroundResource(R.drawable.cornerfull_stroke_blue)
                val mWindow: Window? = dialogEdit!!.window
                val mLinear: RelativeLayout = dialogView.findViewById(R.id.dialog_edit_rl_rootview)
                if (!layoutListenerAdded) {
                layoutListenerAdded = true
                // Pads the form's bottom by the part of the root that lies below the visible
                // frame, so the description stays above the keyboard. For a 2000 px root and a
                // visible frame from 0 to 1200, heightDiff is 800 and the padding becomes 800. A
                // negative difference clears the padding; zero leaves it as it is.
                mLinear.getViewTreeObserver().addOnGlobalLayoutListener {
                    val r = Rect()
                    mWindow?.decorView?.getWindowVisibleDisplayFrame(r)
                    val heightDiff: Int = mLinear.height - (r.bottom + r.top)
                    if (heightDiff > 0) {
                        dialogView.findViewById<LinearLayout>(R.id.linearEditRoot).setPadding(0, 0, 0, heightDiff)
                    } else if (heightDiff < 0) {
                        dialogView.findViewById<LinearLayout>(R.id.linearEditRoot).setPadding(0, 0, 0, 0)
                    }
                } }
            } else {
                dialogView.findViewById<LinearLayout>(R.id.etDescription_wrapper)
                    .setBackgroundResource(R.drawable.cornerfull_stroke_grey)
            }
        }

        initAttachmentRvEdit()
        if(attachmentTemp.isNotEmpty()){
            attachmentTemp.forEach {
                val attchModel = AttachmentSummary(it.file_name, it.file_name)
                attachmentEdit.add(attchModel)
            }
            checkAttachmentEdit()
        }

        buttonSupport?.setOnClickListener {
            openFilePicker()
        }
    }

    private fun initEndTimeEdit(v: View): Unit {
        // The field must hold "HH:mm" with a two-digit hour. take(2) and takeLast(2) then toInt()
        // throw NumberFormatException on anything shorter or non-numeric. For example, "18:30"
        // gives type 1, hour 6, minute 30; "00:15" gives type 0, hour 12; "12:00" gives type 1,
        // hour 12. This mapping is the inverse of toHourString, so a value round-trips through the
        // picker unchanged.
        val getTimeHour = v.findViewById<EditText>(R.id.dialog_edit_et_end_time).text.toString().take(2).toInt()
        val getTimeMinute = v.findViewById<EditText>(R.id.dialog_edit_et_end_time).text.toString().takeLast(2).toInt()

        if (getTimeHour < 12) {
            endTimeType = 0
            endTimeHour = if (getTimeHour != 0) getTimeHour else 12
        } else {
            endTimeType = 1
            endTimeHour = when (getTimeHour) {
                13 -> {
                    1
                }
                14 -> {
                    2
                }
                15 -> {
                    3
                }
                16 -> {
                    4
                }
                17 -> {
                    5
                }
                18 -> {
                    6
                }
                19 -> {
                    7
                }
                20 -> {
                    8
                }
                21 -> {
                    9
                }
                22 -> {
                    10
                }
                23 -> {
                    11
                }
                0 -> {
                    12
                }
                else -> {
                    12
                }
            }
        }
        endTimeMinute = getTimeMinute
    }
    private fun initStartTimeEdit(v: View): Unit {
        // Same conversion as initEndTimeEdit for the start field. Type 0 covers 24-hour hours
        // 00–11, with 00 shown as hour 12, and type 1 covers 12–23.
        val getTimeHour = v.findViewById<EditText>(R.id.dialog_edit_et_start_time).text.toString().take(2).toInt()
        val getTimeMinute = v.findViewById<EditText>(R.id.dialog_edit_et_start_time).text.toString().takeLast(2).toInt()

        if (getTimeHour < 12) {
            startTimeType = 0
            startTimeHour = if (getTimeHour != 0) getTimeHour else 12
        } else {
            startTimeType = 1
            startTimeHour = when (getTimeHour) {
                13 -> {
                    1
                }
                14 -> {
                    2
                }
                15 -> {
                    3
                }
                16 -> {
                    4
                }
                17 -> {
                    5
                }
                18 -> {
                    6
                }
                19 -> {
                    7
                }
                20 -> {
                    8
                }
                21 -> {
                    9
                }
                22 -> {
                    10
                }
                23 -> {
                    11
                }
                0 -> {
                    12
                }
                else -> {
                    12
                }
            }
        }
        startTimeMinute = getTimeMinute
    }

    /**
     * Inflates a new time sheet each time. initPicker sets the ranges and labels before
     * initValuePicker assigns values, so hour 1–12, minute 0–59 and type 0–1 fall inside them. The
     * sheet goes into bottomSheetDialog, which showDateDialog also uses, so the one opened last is
     * the one that gets dismissed.
     */
    private fun showTimePickerBottom(tag:String): Unit {
        val view = layoutInflater.inflate(R.layout.dialog_time_bottom, null)
        initPicker(view)
        initValuePicker(view, tag)
        initButtons(view, tag)
        bottomSheetDialog = BottomSheetDialog(view.context)
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()

    }

    /**
     * A filled field presets the picker from the saved 12-hour parts, and an empty one uses the
     * current time. In the edit dialog, displayDataEdit fills both fields before any sheet opens.
     */
    private fun initValuePicker(v: View, tag: String): Unit {
        if (tag == "start") {
            if(addEtStartTime!!.text.toString() != ""){
                v.findViewById<NumberPicker>(R.id.picker_hour).value = startTimeHour
                v.findViewById<NumberPicker>(R.id.picker_minute).value = startTimeMinute
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = startTimeType
            }else{
                initDateNow(v)
            }

        } else {
            if(addEtEndTime!!.text.toString() != ""){
                v.findViewById<NumberPicker>(R.id.picker_hour).value = endTimeHour
                v.findViewById<NumberPicker>(R.id.picker_minute).value = endTimeMinute
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = endTimeType
            }else{
                initDateNow(v)
            }
        }

    }
    /**
     * Converts the current local hour (0–23, from the deprecated Date getters) into the picker's
     * 1–12 plus day-type form. It uses the same split as initStartTimeEdit: 12 stays hour 12 of
     * type 1, and 0 becomes hour 12 of type 0.
     */
    private fun initDateNow(v: View): Unit {
        val value = Date()
        val dtHour = value.hours
        val dtMinute = value.minutes

        val getTimeString = "$dtHour and $dtMinute"
        if (dtHour < 12) {
            v.findViewById<NumberPicker>(R.id.picker_daytype).value = 0
            v.findViewById<NumberPicker>(R.id.picker_hour).value = if (dtHour != 0) dtHour else 12
        } else {
            v.findViewById<NumberPicker>(R.id.picker_daytype).value = 1
            v.findViewById<NumberPicker>(R.id.picker_hour).value = when (dtHour) {
                13 -> {
                    1
                }
                14 -> {
                    2
                }
                15 -> {
                    3
                }
                16 -> {
                    4
                }
                17 -> {
                    5
                }
                18 -> {
                    6
                }
                19 -> {
                    7
                }
                20 -> {
                    8
                }
                21 -> {
                    9
                }
                22 -> {
                    10
                }
                23 -> {
                    11
                }
                0 -> {
                    12
                }
                else -> {
                    12
                }
            }

        }
        // The current minute, 0–59, fits the minute picker's range directly.
        v.findViewById<NumberPicker>(R.id.picker_minute).value = dtMinute
    }
    /**
     * Choose converts the three picker values to "HH:mm" through toHourString and toMinuteString.
     * It saves the 12-hour parts in the start or end fields so reopening restores them, writes the
     * text and closes the sheet. Hour 5, minute 7 and PM give "17:07". The preset buttons only
     * move the pickers; Choose must still be tapped.
     */
    @SuppressLint("SetTextI18n")
    private fun initButtons(v: View, tag:String): Unit {
        v.findViewById<Button>(R.id.picker_choose).setOnClickListener {

            val getDayType = v.findViewById<NumberPicker>(R.id.picker_daytype).value
            val getHour = v.findViewById<NumberPicker>(R.id.picker_hour).value
            val getHourStr = toHourString(getHour, getDayType)
            val getMinute = v.findViewById<NumberPicker>(R.id.picker_minute).value
            val getMinuteStr = toMinuteString(getMinute)

            if (tag == "start") {
                startTimeHour = getHour
                startTimeMinute = getMinute
                startTimeType = getDayType
                addEtStartTime!!.setText("$getHourStr:$getMinuteStr")
            } else {
                endTimeHour = getHour
                endTimeMinute = getMinute
                endTimeType = getDayType
                addEtEndTime!!.setText("$getHourStr:$getMinuteStr")
            }
            bottomSheetDialog.dismiss()
        }

        v.findViewById<Button>(R.id.option_1_btn).setOnClickListener {
            selectOpt(v,"op1")
        }
        v.findViewById<Button>(R.id.option_2_btn).setOnClickListener {
            selectOpt(v,"op2")
        }
        v.findViewById<Button>(R.id.option_3_btn).setOnClickListener {
            selectOpt(v,"op3")
        }
        v.findViewById<Button>(R.id.option_4_btn).setOnClickListener {
            selectOpt(v,"op4")
        }
    }
    /**
     * Pads single-digit minutes: 7 gives "07" and 45 gives "45".
     */
    private fun toMinuteString(min: Int): String {
        return if (min <= 9) {
            "0$min"
        }else{
            "$min"
        }
    }

    /**
     * Turns a picker hour and day type back into a two-digit 24-hour string. Type 1 maps 1–11 to
     * "13"–"23" and keeps 12 as "12"; type 0 keeps the hour, but 12 becomes "00". For example,
     * hour 6 with type 1 gives "18", and hour 7 with type 0 gives "07". A type-1 hour outside 1–12
     * yields "".
     */
    private fun toHourString(hour: Int, type: Int): String {
        return if (type == 1) {
            when (hour) {
                1 -> {
                    "13"
                }
                2 -> {
                    "14"
                }
                3 -> {
                    "15"
                }
                4 -> {
                    "16"
                }
                5 -> {
                    "17"
                }
                6 -> {
                    "18"
                }
                7 -> {
                    "19"
                }
                8 -> {
                    "20"
                }
                9 -> {
                    "21"
                }
                10 -> {
                    "22"
                }
                11 -> {
                    "23"
                }
                12 -> {
                    "12"
                }
                else -> {
                    ""
                }
            }
        } else{
            // For type 0, hour 12 becomes "00", hours 1–9 get a leading zero and 10–11 stay as
            // they are; 12 gives "00" and 11 gives "11".
            if (hour == 12) {
                "00"
            } else if (hour <= 9) {
                "0$hour"
            }else{
                "$hour"
            }
        }
    }


    /**
     * Resets all four buttons before highlighting one, so only the chosen preset stays selected.
     * The presets are op1 08:00, op2 17:00, op3 18:00 and op4 20:00 (day type 0 is the 00–11
     * block, 1 is the 12–23 block).
     */
    private fun selectOpt(v: View, tag:String) {
        v.findViewById<Button>(R.id.option_1_btn).setBackgroundResource(R.drawable.cornerfull_stroke_blue)
        v.findViewById<Button>(R.id.option_2_btn).setBackgroundResource(R.drawable.cornerfull_stroke_blue)
        v.findViewById<Button>(R.id.option_3_btn).setBackgroundResource(R.drawable.cornerfull_stroke_blue)
        v.findViewById<Button>(R.id.option_4_btn).setBackgroundResource(R.drawable.cornerfull_stroke_blue)
        v.findViewById<Button>(R.id.option_1_btn).setTextColor(resources.getColor(R.color.mainSolroren))
        v.findViewById<Button>(R.id.option_2_btn).setTextColor(resources.getColor(R.color.mainSolroren))
        v.findViewById<Button>(R.id.option_3_btn).setTextColor(resources.getColor(R.color.mainSolroren))
        v.findViewById<Button>(R.id.option_4_btn).setTextColor(resources.getColor(R.color.mainSolroren))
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

    /**
     * Loads the regular font from assets for all three pickers and sets ranges whose sizes match
     * their label arrays: 2 day types, 12 hours and 60 minutes.
     */
    private fun initPicker(v: View): Unit {
        val font = Typeface.createFromAsset(v.context.assets, "fonts/OpenSans-Regular.ttf")

        v.findViewById<NumberPicker>(R.id.picker_daytype).apply {
            typeface = font
            minValue = 0
            maxValue = 1
            displayedValues = DayTypes
        }
        v.findViewById<NumberPicker>(R.id.picker_hour).apply {
            typeface = font
            minValue = 1
            maxValue = 12
            displayedValues = HourTypes
        }
        v.findViewById<NumberPicker>(R.id.picker_minute).apply {
            typeface = font
            minValue = 0
            maxValue = 59
        }

        // Builds "00"–"59" into TimeTypes, then turns the set back into an array through its
        // string form. toString gives "[00, 01, …, 59]", substring drops the brackets, and split
        // on ", " yields the 60 labels in insertion order.
        var a = 0
        val list: ArrayList<String> = ArrayList<String>()
        while (a <= 59) {
            if (a <= 9) {
                list.add("0$a")
            } else {
                list.add("$a")
            }
            a++
        }
        TimeTypes.addAll(list)
        val my = TimeTypes.toString().substring(1, TimeTypes.toString().length - 1)
        val newMy = my.split(", ").toTypedArray()
        v.findViewById<NumberPicker>(R.id.picker_minute).displayedValues = newMy
    }


    /**
     * Opens a calendar sheet, preset to currDate once that has been filled. Picking a day stores
     * it back in currDate and writes it as "dd MMM yyyy" in English into the add or edit date
     * field, chosen by tag. It also hides that field's error icon and closes the sheet.
     */
    @SuppressLint("ClickableViewAccessibility", "SetTextI18n")
    private fun showDateDialog(view: View, tag: String): Unit {
        val layoutBottomSheet = layoutInflater.inflate(R.layout.dialog_date_bottom, null)
        bottomSheetDialog = BottomSheetDialog(layoutBottomSheet.context)
        bottomSheetDialog.setContentView(layoutBottomSheet)
        bottomSheetDialog.show()

        // An empty map means no date is known yet, so the calendar keeps its own default.
        if(currDate != hashMapOf<String, Int>()){
            val currTime = Calendar.getInstance()
            currTime.set(Calendar.YEAR, currDate["year"]!!)
            currTime.set(Calendar.MONTH, currDate["month"]!!)
            currTime.set(Calendar.DATE, currDate["day"]!!)
            val milliTime = currTime.timeInMillis
            layoutBottomSheet.findViewById<CalendarView>(R.id.calendarBottom).setDate(milliTime, true ,true);
        }

        layoutBottomSheet.findViewById<CalendarView>(R.id.calendarBottom).setOnDateChangeListener { _, year, month, dayOfMonth ->
            currDate = hashMapOf(
                "year" to year,
                "month" to month,
                "day" to dayOfMonth
            )
            val calendar = Calendar.getInstance()
            // Only the year, month and day are set, so dateStartFormatted keeps the current time
            // of day.
            calendar.set(year, month, dayOfMonth)
            val milliTime = calendar.time.time
            val stringDate = Date(milliTime)
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
            dateStartFormatted = format.format(stringDate)
            val displayFormat = SimpleDateFormat("dd MMM yyyy", Locale.US)
            val dataDate = displayFormat.format(stringDate)
            if (tag == "add") {
                view.findViewById<TextView>(R.id.dialog_add_tv_date).text = dataDate
                view.findViewById<TextView>(R.id.dialog_add_tv_date).setTextColor(Color.BLACK)
                view.findViewById<ImageView>(R.id.dialog_add_iv_error_date).visibility = View.GONE
            } else {
                view.findViewById<TextView>(R.id.dialog_edit_tv_date).text = dataDate
                view.findViewById<TextView>(R.id.dialog_edit_tv_date).setTextColor(Color.BLACK)
                view.findViewById<ImageView>(R.id.dialog_edit_iv_error_date).visibility = View.GONE
            }
            bottomSheetDialog.dismiss()
        }
    }

    /**
     * Checks only that the start, end and description fields are non-empty. Each empty field gets
     * its own error before the method returns, so every problem shows at once.
     */
    private fun validateEdit(v: View): Boolean {
        var valid = true

        v.findViewById<ImageView>(R.id.ic_no_attachment_edit).visibility = View.GONE


        if (v.findViewById<EditText>(R.id.dialog_edit_et_start_time).text.length == 0) {
            v.findViewById<EditText>(R.id.dialog_edit_et_start_time).error = activity?.getString(R.string.start_time_is_required)
            valid = false
        }

        if (v.findViewById<EditText>(R.id.dialog_edit_et_end_time).text.length == 0) {
            v.findViewById<EditText>(R.id.dialog_edit_et_end_time).error = activity?.getString(R.string.end_time_is_required)
            valid = false
        }

        if (v.findViewById<EditText>(R.id.dialog_edit_et_description).text.length == 0) {
            v.findViewById<EditText>(R.id.dialog_edit_et_description).error = activity?.getString(R.string.description_is_required)
            valid = false
        }

        return valid
    }
    /**
     * Shares dialogAvi with showLoadingDialog; the one shown last is the one dismissProgress and
     * hideLoadingDialog close. fetchDetailResponse calls dismissProgress when it runs.
     */
    override fun showProgress() {
        val dialogBuilder = AlertDialog.Builder(mActivity)
        val inflater = this.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_progress, null)

        dialogBuilder.setView(dialogView)
        dialogAvi = dialogBuilder.create()
        dialogAvi!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi!!.setCancelable(false)
        dialogAvi!!.show()

        dialogView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).show()
    }


    private fun dismissProgress() {
        dialogAvi?.dismiss()
    }

    /**
     * Shown by the edit submit before any upload starts. It is closed through hideLoadingDialog,
     * which sendNotif and sendEmail also call on error.
     */
    override fun showLoadingDialog(){
        val dialogBuilder = AlertDialog.Builder(mActivity)
        val inflater = this.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_progress, null)
        val avi: AVLoadingIndicatorView = dialogView.findViewById(R.id.progressBar)

        dialogBuilder.setView(dialogView)
        dialogAvi = dialogBuilder.create()
        dialogAvi!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi!!.setCancelable(false)
        dialogAvi!!.show()

        avi.show()
    }

    override fun hideLoadingDialog() {
        // Checks for null before asking isShowing, so a call with nothing open does nothing.
        if(dialogAvi != null && dialogAvi?.isShowing!!){
            dialogAvi!!.dismiss()
        }

    }

    /**
     * Requests the detail, with null as the first argument and ovtId as the second, and then the
     * revision history. Their answers arrive in fetchDetailResponse and fetchRevisionResponse.
     */
    override fun refreshDetail() {
        presenter.apiDetail(null, ovtId)
        presenter.apiDetailRevision(ovtId)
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

    override fun hideEditDialog() {
        dialogEdit?.dismiss()
        // Called only for an update the server accepted; each removed attachment is deleted then.
        attachmentDelete.forEach {
            // Sends one delete request per removed server attachment, built from its cus_id, id
            // and ot_id plus the stored token.
            presenter.apiDeleteAttachment(AttachmentFileDelete(it.cus_id, it.id, it.ot_id, PrefsHelperB.getToken()!!))
        }
    }

    /**
     * Sends the notification payload on the io scheduler and handles the answer on the main
     * thread, passing the subscription to setCurrentDisposable. Only a response_code other than
     * 200 raises a toast; success is silent.
     */
    override fun sendNotif(payload: NotifPayload) {
        val call = ApiClient().apiService
        call.sendNotif(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: io.reactivex.disposables.Disposable) {
                    setCurrentDisposable(d)
                }

                override fun onNext(t: ResponseBody) {
                    val result = t.toString()
                    // ResponseBody.string() consumes the body, so it is read once here and parsed
                    // as JSON. A missing response_code or message makes getInt or getString throw
                    // JSONException.
                    val jsonRootObject = JSONObject(t.string())
                    val responseCode = jsonRootObject.getInt("response_code")
                    val message = jsonRootObject.getString("message")
                    if(responseCode != 200){

                        showToast("SendNotif: $message, Response: $responseCode")
                    }
                }
                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    showToast("SendNotif onError: "+e.message)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Same handling as sendNotif, but through the separate email client and its own service.
     */
    override fun sendEmail(payload: EmailPayload) {
        val call = ApiClientEmail().apiServiceEmail
        call.sendEmail(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: io.reactivex.disposables.Disposable) {
                    setCurrentDisposable(d)
                }

                override fun onNext(t: ResponseBody) {
                    val result = t.toString()
                    val jsonRootObject = JSONObject(t.string())
                    val responseCode = jsonRootObject.getInt("response_code")
                    val message = jsonRootObject.getString("message")

                    if(responseCode != 200){
                        showToast("Send Email: $message, Response: $responseCode")
                    }
                }
                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    showToast("Send Email onError: "+e.message)
                }

                override fun onComplete() {

                }
            })
    }

    override fun showToast(message: String) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Adds a picked file to the edit dialog. If FilePathUtils cannot resolve the path, the method
     * returns without a message. An accepted file goes into attachmentAdd for upload and into
     * attachmentEdit for display. Its local path fills both fields, which keeps it apart from
     * server entries in onDeleteItem.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == OVT_FILE_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    val fileUri = data.data
                    if (fileUri != null) {
                        val filePath = FilePathUtils.getPath(mActivity, fileUri) ?: return

                        val fileAdd = File(filePath)
                        val fileLength = FileUtils.getFileSizeInMB(fileAdd)
                        // The check is strictly greater than 5, so a file measured at exactly 5 MB
                        // is accepted and anything above it is refused with a toast.
                        if(fileLength > 5){
                            showToast("Maksimum file upload is 5 MB")
                        }else{
                            attachmentAdd.add(AttachmentSummary(filePath, filePath))
                            attachmentEdit.add(AttachmentSummary(filePath, filePath))
                            checkAttachmentEdit()
                        }

                    }

                }

            }
        }
    }

    private fun apiUpload(file: File?, v: View): Unit {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        if (file != null) {
            val extensionConv = AppInfo.getFileExtension(file)
            val extentionLow = extensionConv.toLowerCase()
            val reqImg = RequestBody.create(MediaType.parse("image/*"), file)
            val reqFile = RequestBody.create(MediaType.parse("application/pdf"), file)
            if (extentionLow == "jpg" || extentionLow == "jpeg" || extentionLow == "png") {
                builder.addFormDataPart("fileKey", file.name, reqImg)
            }
            if (extentionLow == "pdf") {
                builder.addFormDataPart("fileKey", file.name, reqFile)
            }

        }
        builder.addFormDataPart("token", PrefsHelperB.getToken() ?: "")
        builder.addFormDataPart("cus_id",PrefsHelperB.getCusId()!!)
        val service = ApiClient().apiService
        val requestBody = builder.build()

        service.uploadOvertime(requestBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<LeaveUploadResponse> {
                override fun onSubscribe(d: io.reactivex.disposables.Disposable) {
                    setCurrentDisposable(d)
                }
                // Every answer, good or bad, counts toward isCounter, so the update still goes out
                // after the last upload. With two files of which one fails, the counter reaches 2
                // and the update is sent with the single returned file name.
                override fun onNext(response: LeaveUploadResponse) {
                    if(response.responseCode == 200){
                        attachmentAddToSubmit.add(response.fileName)
                    }else{
                        showToast("Code: ${response.responseCode}"+ "Message: "+response.message)
                    }
                    isCounter += 1
                    checkIsDone(v)
                }

                override fun onError(e: Throwable) {
                    showToast("OnError: " + e.message)
                    isCounter += 1
                    checkIsDone(v)
                }

                override fun onComplete() {

                }
            })
    }
    /**
     * Runs after each upload answer. Only the answer that brings isCounter up to
     * attachmentAdd.size triggers apiUpdateOvt, so the update is sent once per submit.
     */
    private fun checkIsDone(v: View): Unit {
        if (isCounter == attachmentAdd.size) {
            apiUpdateOvt(v)
        }
    }

    /**
     * Collects the edit form into EditOvertimePayload. It holds the re-formatted date, the start
     * and end times passed through DateUtils.parse from "H:m" to "HH:mm", and the trimmed
     * description. It also carries the snapshot's token and id and the server names of the
     * uploaded files. If no token is stored, nothing is sent.
     */
    private fun apiUpdateOvt(v: View): Unit {

        val getDate = v.findViewById<TextView>(R.id.dialog_edit_tv_date).text.toString()
        // The date text is parsed with "dd MMM yyyy" in Locale.US, the locale used to write
        // dialog_edit_tv_date in both displayDataEdit and showDateDialog. The server receives it
        // re-formatted as "EEE, dd MMM yyyy" in Locale.US.
        val dateFrom: Date = SimpleDateFormat("dd MMM yyyy", Locale.US).parse(getDate)
        val outputFormat: SimpleDateFormat = SimpleDateFormat("EEE, dd MMM yyyy", Locale.US)
        val dateFromFormat: String = outputFormat.format(dateFrom)

        val getTimeStart = v.findViewById<EditText>(R.id.dialog_edit_et_start_time).text.toString()
        val reFormatStart = DateUtils.parse(getTimeStart, "H:m", "HH:mm")

        val getTimeEnd = v.findViewById<EditText>(R.id.dialog_edit_et_end_time).text.toString()
        val reFormatEnd = DateUtils.parse(getTimeEnd, "H:m", "HH:mm")

        val getDescription = v.findViewById<EditText>(R.id.dialog_edit_et_description).text.toString()
        val finalDescription = getDescription.trim()

        // isApprover is true only when the snapshot's status string, taken from otStatus, equals
        // "4".
        val isApprover = overtime.approvalStatus == "4"

        val token = PrefsHelperB.getToken()
        if (token != null) {
            val data = EditOvertimePayload(
                token,
                overtime.otToken,
                overtime.id,
                dateFromFormat,
                reFormatStart,
                reFormatEnd,
                finalDescription, isApprover,
                "Workforce Management Systems",
                PrefsHelperB.getCusId()!!,
                "wms",
                attachmentAddToSubmit
            )

            // The attachment deletes are sent from hideEditDialog, once the update has succeeded.
            presenter.apiUpdate(data)
        }
    }


}
