/*
 * Shows one overtime request, lets the viewer approve, reject or send it back, edit it, and
 * preview or download its attachments. onCreate opens a spinner and calls refreshDetail, which
 * asks the presenter for the detail and the revision history. The overridden contract methods
 * fetchDetailResponse and fetchRevisionResponse then fill the screen. fetchDetailResponse also
 * stores the approval fields, the server attachments and an Overtime copy, and the approval
 * payloads and the edit dialog read those later. The edit dialog keeps picked times as 12-hour
 * picker values and writes 24-hour text. On submit it uploads each new file first and sends the
 * update once every upload has answered. Removed server attachments are deleted when
 * hideEditDialog runs.
 */
package com.solroren.lm.wmsmobile.ui.overtime

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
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
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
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
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.solroren.lm.wmsmobile.ui.adapter.ApprovalHistoryAdapter
import com.solroren.lm.wmsmobile.ui.adapter.AttachmentListAdapter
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
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_leave_detail.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONObject

/**
 * Implements the View side of OvertimeDetailContract. It holds all screen state in fields, so the
 * same instance backs the detail view, the approval dialogs, the edit dialog and the picker
 * sheets.
 */
class OvertimeDetailActivity : AppCompatActivity(), OvertimeDetailContract.View {

    /**
     * Request codes and picker labels shared by every instance. OVT_FILE_CODE ties openFilePicker
     * to onActivityResult. TimeTypes lives here too, so it keeps its labels across instances;
     * because it is a set, refilling it adds nothing twice and its insertion order stays "00" to
     * "59".
     */
    companion object {
        const val OVERTIME_DETAIL = 30
        const val OVT_FILE_CODE = 11
        const val REQ_OVERTIME_CODE = 12
        /**
         * Labels for the day-type picker, whose values are 0 and 1. The same 0 and 1 are kept in
         * startTimeType and endTimeType and passed to toHourString.
         */
        private val DayTypes = arrayOf("AM", "PM")
        /**
         * Labels for the hour picker, whose range is 1 to 12. Value n is shown with label index n
         * minus 1, so value 5 shows "05".
         */
        private val HourTypes = arrayOf("01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12")
        private val TimeTypes = mutableSetOf<String>()
    }

    /**
     * Built with this activity as its view. onDestroy passes the end of the activity's life on
     * through presenter.onDestroy.
     */
    val presenter = OvertimeDetailPresenter(this)
    private var disposable: Disposable? = null
    /**
     * Holds the subscriptions made in sendEmail, sendNotif and apiUpload, so that onDestroy can
     * cancel any of them that is still running.
     */
    private val disposables = CompositeDisposable()
    /**
     * Shared by showProgress and showLoadingDialog. Each call replaces it, so dismissProgress and
     * hideLoadingDialog act on whichever of the two dialogs was created last.
     */
    private var dialogAvi: AlertDialog? = null

    /**
     * Rows for the approval history list and the revision list. Both are cleared before each
     * refill, so a repeated refreshDetail does not stack duplicate rows.
     */
    private var listApprover = ArrayList<ApproverData>()
    private var listRevision = ArrayList<ApproverData>()
    private var adapterApproval: ApprovalHistoryAdapter? = null
    private var adapterRevision: ApprovalHistoryAdapter? = null
    private var dialogOK: AlertDialog? = null

    /**
     * Set from each successful detail response. approvalStatus decides whether the approval bar
     * shows and becomes the status of the first history row; accIdRequest is handed to the
     * approval adapter.
     */
    private var approvalStatus: Int? = null
    private var accIdRequest: Int? = null
    /**
     * Shared by the date sheet and the time sheet. Their click handlers dismiss through this
     * field, so it must point at the sheet that is currently open, which holds because each
     * opening reassigns it.
     */
    private lateinit var bottomSheetDialog: BottomSheetDialog
    /**
     * The last loaded or picked date under the keys "year", "month" and "day", with month
     * zero-based as in Calendar. An empty map means no date is known, and showDateDialog then
     * leaves the calendar on its default day.
     */
    private var currDate: HashMap<String, Int> = hashMapOf()
    /**
     * attchAdapter shows detailAttachment, the horizontal attachment strip of the detail view;
     * removing from it is disabled.
     */
    private val attchAdapter = TaskAttchAdapter(); private var detailAttachment = ArrayList<AttachmentAnnouncement>()
    /**
     * Filled by setOvertimeModel on every successful detail load. The edit dialog reads it, and
     * that dialog opens only from the approval list, which is built after the copy is set.
     */
    private lateinit var overtime: Overtime

    /*Date Variables*/
    private var dateStartFormatted: String? = null

    /**
     * References to the open approve, reject and revise dialogs, kept so the matching hide methods
     * can dismiss them.
     */
    private var dialogApprove: AlertDialog? = null
    private var dialogReject: AlertDialog? = null
    private var dialogRevise: AlertDialog? = null
    /**
     * Taken from the detail response and sent back in the approve, reject and revise payloads,
     * where they are unwrapped with !!. The buttons that use them are wired in the same
     * fetchDetailResponse call that sets them.
     */
    private var approvedBySend: Int? = null
    private var approvedLevelSend: Int? = null
    private var otTokenSend: String? = null
    /**
     * Creation time of the request, used as the date of the first row that setApprover adds.
     */
    private var createdAt: String? = null

    /*User Session*/
    private var userName: String? = null
    /**
     * Time of the last accepted tap on an approval button. It starts at construction time, so taps
     * in the first 300 ms after the activity is created are ignored as well.
     */
    private var mLastClickTime: Long = System.currentTimeMillis()
    private val CLICK_TIME_INTERVAL: Long = 300

    /*Overtime edit*/
    private var dialogEdit: AlertDialog? = null

    /**
     * Local file paths picked during this edit session that are not uploaded yet. On submit each
     * one is uploaded, and the update waits for that many answers.
     */
    private var attachmentAdd: ArrayList<AttachmentSummary> = arrayListOf()
    /**
     * Every row the edit list shows: server attachments listed by file name, followed by newly
     * picked paths.
     */
    private var attachmentEdit: ArrayList<AttachmentSummary> = arrayListOf()
    private var addEtStartTime: EditText? = null
    private var addEtEndTime: EditText? = null
    private var rvEditOvt: RecyclerView? = null
    private var buttonSupport: RelativeLayout? = null
    private val attchEditAdapter = AttachmentListAdapter()
    /**
     * The 12-hour picker state for the edit form: hour 1 to 12, minute 0 to 59, and type 0 or 1
     * matching the AM and PM labels. These values let the time sheet reopen where the field
     * stands.
     */
    private var startTimeHour: Int = 0
    private var startTimeMinute: Int = 0
    private var startTimeType: Int = 0
    private var endTimeHour: Int = 0
    private var endTimeMinute: Int = 0
    private var endTimeType: Int = 0
    /**
     * Server attachments the user removed in the edit dialog. Each one gets a delete request when
     * hideEditDialog runs.
     */
    private var attachmentDelete: ArrayList<AttachmentOvertime> = arrayListOf()
    /**
     * Server attachments from the last detail load. A removed row is matched against this list to
     * tell a server file from a newly picked one.
     */
    private var attachmentTemp: List<AttachmentOvertime> = emptyList()
    /**
     * Number of uploads that have answered in the current submit, counting both success and error.
     * checkIsDone compares it with attachmentAdd.size.
     */
    private var isCounter: Int = 0
    /**
     * Server file names returned by successful uploads. They are sent in the update payload, so a
     * failed upload simply leaves its file out.
     */
    private var attachmentAddToSubmit = arrayListOf<String>()

    /**
     * Swaps in the context that AppInfo.getBaseContextLanguage builds from newBase, so every
     * resource and string this activity loads comes through that context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    /**
     * Fills the screen from one detail response. It first closes the spinner, then either shows
     * the request or, for a non-"Y" status, the already-deleted dialog. For a live request it
     * runs, in this order: storing the status fields, setting up the approval bar, building the
     * attachment strip, filling the text views, creating the Overtime copy, and building the
     * history list. The copy must exist before setApprover wires the edit tap, and userName and
     * createdAt must be set before setApprover unwraps them.
     */
    override fun fetchDetailResponse(response: OvertimeDetailResponse) {
        // Closes the spinner that showProgress opened in onCreate, whichever branch follows.
        dismissProgress()
        val overtimeRes = response.data

        // Only "Y" is handled as a live request. Any other status opens dialogOK, and its OK
        // button finishes the activity.
        if (overtimeRes.status == "Y") {
            val allowApprove = overtimeRes.isAllowApprove

            val approveStat = overtimeRes.otStatus
            approvalStatus = approveStat
            accIdRequest = overtimeRes.otBy
            attachmentTemp = overtimeRes.attachments

            // The approval bar appears only when the response allows approving and the status is
            // neither 3 nor 0, the two values the approve and reject dialogs send. In every other
            // case the bar is hidden and the bottom padding removed.
            when (allowApprove) {
                true -> when (approvalStatus) {
                    3 -> {
                        approvalContainer.visibility = View.GONE
                        linearScroll.setPadding(0, 0, 0, 0)
                    }
                    0 -> {
                        approvalContainer.visibility = View.GONE
                        linearScroll.setPadding(0, 0, 0, 0)
                    }
                    else -> {
                        approvalContainer.visibility = View.VISIBLE
                        // Converts 100 dp to pixels and rounds to nearest. At density 2.0 this is
                        // 200.5, truncated to 200, which leaves room below the scroll content for
                        // the approval bar.
                        val px = (100 * resources.displayMetrics.density + 0.5f).toInt()
                        linearScroll.setPadding(0, 0, 0, px)

                        /*APPROVED BUTTON EVENT*/
                        approvedButton.setOnClickListener {
                            // All three buttons share mLastClickTime, so a tap on any of them
                            // within 300 ms of the last accepted tap on any of them is ignored.
                            // This keeps a double tap from opening two dialogs.
                            val currentClickTime = System.currentTimeMillis()
                            if (currentClickTime - mLastClickTime < CLICK_TIME_INTERVAL) {
                                return@setOnClickListener
                            }
                            mLastClickTime = currentClickTime
                            showDialogApprove()
                        }

                        /*REJECT BUTTON EVENT*/
                        rejectButton.setOnClickListener {
                            val currentClickTime = System.currentTimeMillis()
                            if (currentClickTime - mLastClickTime < CLICK_TIME_INTERVAL) {
                                return@setOnClickListener
                            }
                            mLastClickTime = currentClickTime
                            showDialogReject()
                        }

                        /*Revise BUTTON EVENT*/
                        reviseButton.setOnClickListener {
                            val currentClickTime = System.currentTimeMillis()
                            if (currentClickTime - mLastClickTime < CLICK_TIME_INTERVAL) {
                                return@setOnClickListener
                            }
                            mLastClickTime = currentClickTime
                            showDialogRevise()
                        }
                    }
                }
                false -> {
                    approvalContainer.visibility = View.GONE
                    linearScroll.setPadding(0, 0, 0, 0)
                }
            }
            // Kept for setDataOvertime and setDataRevise, which read these three values back when
            // a decision is sent.
            approvedBySend = response.data.approvedBy
            approvedLevelSend = response.data.approvedLevel
            otTokenSend = response.data.otToken

            /*Show attachment if there is*/
            if (overtimeRes.attachments.isNotEmpty()) {
                FileAttachmentWrapper.visibility = View.VISIBLE
                detailAttachment.clear()
                overtimeRes.attachments.forEach {
                    detailAttachment.add(
                            AttachmentAnnouncement(
                                    getString(R.string.see_attachment),
                                    it.file_name,
                                    it.id,
                                    it.url,
                                    false
                            )
                    )
                }
                rv_leave_attachment.visibility = View.VISIBLE
                rv_leave_attachment.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                rv_leave_attachment.adapter = attchAdapter
                attchAdapter.setList(detailAttachment)
                attchAdapter.notifyDataSetChanged()

                attchAdapter.setOnItemClickListener(object : TaskAttchAdapter.OnItemClickListener {
                    /*Preview attachment*/
                    override fun onClickImage(v: View, model: AttachmentAnnouncement, pos: Int) {
                        // Opens the image slider at the tapped attachment.
                        val intent = Intent(this@OvertimeDetailActivity, ImageSliderActivity::class.java)

                        // Only attachments whose extension maps to an image MIME type go to the
                        // slider. Every URL has its spaces replaced by %20 in the same way, so
                        // indexOf can find the tapped one; a tapped non-image gives index -1.
                        var listImage = arrayListOf<String>()
                        if (overtimeRes.attachments.isNotEmpty()) {
                            overtimeRes.attachments.forEach {
                                if (checkFileType(it.url.replace(" ", "%20")) == "image") {
                                    listImage.add(it.url.replace(" ", "%20"))
                                }
                            }
                        }
                        val index = listImage.indexOf(model.url.replace(" ", "%20"))
                        // The slider receives the image URLs as one JSON array string under
                        // "images" and the start position under "index".
                        intent.putExtra("images", Gson().toJson(listImage))
                        intent.putExtra("index", index)
                        startActivity(intent)
                        // Passing 0 for both animations opens the slider without a transition.
                        overridePendingTransition(0, 0)
                    }

                    // Downloads the tapped attachment into the app's documents folder and updates
                    // the tapped row's icons.
                    override fun onClickAttachment(v: View, model: AttachmentAnnouncement, pos: Int) {
                        // Keeps the text before the first "/"; a name with no slash is used whole.
                        val filename = model.file_name_real.substringBefore("/")
                        val url = model.url
                        val rootPath: String
                        // Creates the WMS folder under the app's external documents directory when
                        // it is missing. rootPath is the same path in both branches.
                        val file = File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
                        if (!file.exists()) {
                            file.mkdirs()
                            rootPath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/WMS"
                        } else {
                            rootPath = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/WMS"
                        }
                        // Text after the last dot; a name with no dot gives back the whole name.
                        val ext = filename.substringAfterLast(".")
                        requestDownload(url, rootPath, filename, ext, v)
                    }

                    override fun onClickRemove(v: View, model: AttachmentAnnouncement, pos: Int) {
                        /*disabled*/
                    }
                })
            }

            /*Set data on UI*/
            userName = overtimeRes.uName
            // userName and createdAt feed the first history row, which setApprover builds further
            // down in this method.
            createdAt = overtimeRes.createdAt
            tvRequestedBy.text = overtimeRes.uName
            tvTypeExceptional.text = "Overtime"
            detail_tvDate.text = overtimeRes.createdAt
            tvDateStart.text = overtimeRes.otDate
            tvTimeStart.text = overtimeRes.otStartTime
            tvTimeEnd.text = overtimeRes.otEndTime
            tvDuration.text = overtimeRes.duration
            detail_tvDescription.text = overtimeRes.otReason

            /*Pass to Overtime Model*/
            setOvertimeModel(response.approver, response.data)

            /*Setup list view approval*/
            setApprover(response.approver)
        } else {
            // Reached when the status is not "Y". The dialog cannot be cancelled, and its OK
            // closes the screen.
            val alreadyDelete = getString(R.string.already_deleted)
            dialogOK(alreadyDelete)
        }
    }

    /**
     * Rebuilds the revision list from scratch on each call. A null or empty list hides the whole
     * section instead.
     */
    override fun fetchRevisionResponse(response: RevisionResponse) {
        if (!response.data.isNullOrEmpty()) {
            listRevision.clear()
            revisionWrapper.visibility = View.VISIBLE
            /*Setup list view revision*/
            response.data.forEach {
                // Every revision becomes a row labelled with the overtime string and flagged true,
                // the same flag the approver rows carry.
                listRevision.add(
                        ApproverData(
                                getString(R.string.overtime),
                                it.created_at,
                                it.approved_note,
                                it.approved_status,
                                it.name,
                                it.account_id,
                                true
                        )
                )
                when (it.approved_status) {
                    1, 2, 3 -> {

                    }
                }
            }
            rv_revision.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            // Passes 0 where setApprover passes accIdRequest, which is the only difference between
            // the two adapters.
            adapterRevision = ApprovalHistoryAdapter(listRevision, 0, this)
            rv_revision.adapter = adapterRevision
            adapterRevision!!.notifyDataSetChanged()
        } else {
            revisionWrapper.visibility = View.GONE
        }
    }

    /**
     * Reloads the detail and revisions after a decision and sets RESULT_OK, so the calling screen
     * gets that result when this activity finishes.
     */
    override fun finishApprovalOvertime() {
        /*Refresh and Set Result*/
        refreshDetail()
        setResult(Activity.RESULT_OK)
    }

    /**
     * Handles only the file picker started by openFilePicker. Any other request code or a
     * cancelled pick leaves the lists unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == OVT_FILE_CODE && resultCode == Activity.RESULT_OK) {
            val returnUri = data?.data
            if (returnUri != null) {
                // Returns without a message when the picked URI cannot be turned into a file path.
                val filePath = FilePathUtils.getPath(this, returnUri) ?: return
                val file = File(filePath)
                val length = FileUtils.getFileSizeInMB(file)
                // Files whose size from getFileSizeInMB is above 5 are refused with a toast.
                // Accepted files are added to attachmentAdd for upload on submit and to
                // attachmentEdit for display, with the path used as both name fields.
                if (length > 5L) {
                    showToast("Maksimum file upload is 5 MB")
                } else {
                    attachmentAdd.add(AttachmentSummary(filePath, filePath))
                    attachmentEdit.add(AttachmentSummary(filePath, filePath))
                    checkAttachmentEdit()
                }
            }
        }
    }

    /**
     * Reuses the activity_leave_detail layout, so the title is set for overtime and the end-date
     * and duration-heading views are hidden. showProgress runs before refreshDetail so that
     * dismissProgress in fetchDetailResponse has a dialog to close.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        this.setContentView(R.layout.activity_leave_detail)
        tv_detail_title.text = getString(R.string.detail_title_overtime)
        tvTimeDuration.visibility = View.GONE
        tvDateEnd.visibility = View.GONE
        tvDateTo.visibility = View.GONE

        showProgress()
        refreshDetail()
        setOnClickListener()
    }

    /**
     * Cancels any network subscription still in disposables and lets the presenter release its own
     * work.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (disposable != null)
            disposable!!.dispose()
        disposables.dispose()
        presenter.onDestroy()
    }

    /**
     * The starting intent may carry a serialized Overtime under "model" or only an id string under
     * "ovtId". When "model" is missing or of another type, the non-null cast throws and the catch
     * falls back to the id. Either way, the detail request gets exactly one of the model and the
     * id, and the revision request gets the id.
     */
    override fun refreshDetail() {
        try {
            val overtimeModel = intent?.extras?.getSerializable("model") as Overtime
            presenter.apiDetail(overtimeModel, null)
            presenter.apiDetailRevision(overtimeModel.id)
        } catch (e: Exception) {
            val overtimeID = intent?.extras?.getString("ovtId")
            presenter.apiDetail(null, overtimeID)
            presenter.apiDetailRevision(overtimeID)
        }
    }

    /**
     * Posts the email payload on the IO scheduler and handles the answer on the main thread.
     */
    override fun sendEmail(payload: EmailPayload) {
        ApiClientEmail().apiServiceEmail.sendEmail(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onComplete() {}

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(t: ResponseBody) {
                        // The body is read once as text and parsed as JSON. A response_code of 200
                        // is silent; any other code shows the server message with the code.
                        val responseJSON = JSONObject(t.string())
                        val responseCode = responseJSON.getInt("response_code")
                        val message = responseJSON.getString("message")
                        when (responseCode) {
                            200 -> {
                            }
                            else -> {
                                showToast("Send Email: $message, Response: $responseCode")
                            }
                        }
                    }

                    // On a transport error the loading dialog is also closed, so the screen does
                    // not stay blocked.
                    override fun onError(e: Throwable) {
                        hideLoadingDialog()
                        showToast("Send Email onError: ${e.message}")
                    }
                })
    }

    /**
     * Same flow as sendEmail, but through the main ApiClient service and with its own toast
     * prefix.
     */
    override fun sendNotif(payload: NotifPayload) {
        ApiClient().apiService.sendNotif(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onComplete() {}

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(t: ResponseBody) {
                        val responseJSON = JSONObject(t.string())
                        val responseCode = responseJSON.getInt("response_code")
                        val message = responseJSON.getString("message")
                        when (responseCode) {
                            200 -> {
                            }
                            else -> {
                                showToast("SendNotif: $message, Response: $responseCode")
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        hideLoadingDialog()
                        showToast("SendNotif onError: ${e.message}")
                    }
                })
    }

    fun setOnClickListener() {
        // The back button only finishes the activity. Any result set earlier by
        // finishApprovalOvertime still applies.
        detail_buttonBack.setOnClickListener { finish() }
    }

    /**
     * Shows a blocking, non-cancellable spinner stored in dialogAvi. hideLoadingDialog closes it,
     * and it replaces any spinner reference held before.
     */
    override fun showLoadingDialog() {
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_progress, null)
        val progressBar = dialogView.findViewById<AVLoadingIndicatorView>(R.id.progressBar)

        builder.setView(dialogView)
        dialogAvi = builder.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        // Showing is skipped while the activity is finishing, but the dialog is still stored and
        // the indicator started.
        if (!this.isFinishing) {
            dialogAvi?.show()
        }
        progressBar.show()
    }

    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Makes the status bar transparent with content drawn under it, for the activity window or,
     * when a dialog is given, for that dialog's window. The checks run in order, and later ones
     * override earlier ones. On API 19–20 the translucent flag is added, and from 19 up the stable
     * fullscreen layout flags are set. From 21 up the translucent flag is cleared and the bar
     * colour made transparent. On 27–28 a dialog gets the translucent flag back.
     */
    private fun setStatusBar(dialog: AlertDialog? = null) {
        /*For Transparent Status Bar*/
        val currentVersion = Build.VERSION.SDK_INT
        if (currentVersion in Build.VERSION_CODES.KITKAT..Build.VERSION_CODES.KITKAT_WATCH) {
            if (dialog != null) {
                dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }

        if (currentVersion >= Build.VERSION_CODES.KITKAT) {
            if (dialog != null) {
                dialog.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            } else {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        }

        if (currentVersion >= Build.VERSION_CODES.LOLLIPOP) {
            if (dialog != null) {
                dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                dialog.window?.statusBarColor = Color.TRANSPARENT
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.statusBarColor = Color.TRANSPARENT
            }
        }

        if (currentVersion in Build.VERSION_CODES.O_MR1..Build.VERSION_CODES.P) {
            if (dialog != null) {
                dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }

    }

    private fun setApprover(approver: List<ApproverDetail>) {
        // The first row is the request itself: its creation time, an empty note, the request's own
        // status, the requester's name and the stored account id, with the flag false. Every
        // approver then follows in response order as a row flagged true.
        listApprover.clear()
        /*Approval List View*/
        listApprover.add(
                ApproverData(
                        getString(R.string.overtime),
                        createdAt!!,
                        "",
                        approvalStatus!!,
                        userName!!,
                        PrefsHelperB.accountId!!.toInt(),
                        false
                )
        )
        approver.forEach {
            listApprover.add(
                    ApproverData(
                            getString(R.string.overtime),
                            it.approvedDate,
                            it.approvedNote,
                            it.approvedStatus,
                            it.name,
                            it.accountId,
                            true
                    )
            )
            when (it.approvedStatus) {
                1, 2, 3 -> {

                }
            }
        }

        rv_approval.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The adapter gets accIdRequest and reports edit taps through onTapEdit, which is the only
        // way this class opens the edit dialog.
        adapterApproval = ApprovalHistoryAdapter(listApprover, accIdRequest, this)
        adapterApproval!!.setOnItemClickListener(object : ApprovalHistoryAdapter.OnItemClickListener {
            override fun onTapEdit(v: View, model: ApproverData, pos: Int) {
                showEditDialog()
            }
        })
        rv_approval.adapter = adapterApproval
        adapterApproval!!.notifyDataSetChanged()
    }

    /**
     * Builds a status-change payload that carries this overtime as the single entry of its
     * overtime list, with empty exception, leave and claim lists, plus the given note and status.
     * The approve dialog sends an empty note with 3; the reject dialog sends the remark with 0.
     */
    private fun setDataOvertime(note: String, status: Int) {
        val otDataPayload = OvertimeDataPayload(
                approvedBySend!!.toString(),
                approvedLevelSend!!.toString(),
                otTokenSend!!
        )
        val approvalPayload = ChangeStatusPayload(
                "Workforce Management Systems",
                PrefsHelperB.cusId!!.toInt(),
                "wms",
                ArrayList<ExcDataPayload>(),
                ArrayList<LeaveDataPayload>(),
                ArrayList<OvertimeDataPayload>().also {
                    it.add(otDataPayload)
                },
                ArrayList<ClaimDataPayload>(),
                note,
                status,
                PrefsHelperB.token!!
        )
        presenter.apiApproval(approvalPayload)
    }

    /**
     * Builds the revise payload from the stored approvedBySend and otTokenSend with the remark as
     * its note, then hands it to the presenter.
     */
    private fun setDataRevise(note: String) {
        val revisePayload = OvertimeRevisePayload(
                "Workforce Management Systems",
                approvedBySend!!,
                PrefsHelperB.cusId!!.toInt(),
                "wms",
                note,
                otTokenSend!!,
                PrefsHelperB.token!!
        )
        presenter.apiRevision(revisePayload)
    }

    /**
     * Copies the response into the Overtime model that the edit dialog reads. The id and status
     * become strings, a null reason becomes an empty string, and each approver maps to one
     * OvertimeApprover in the same order. apiUpdateOvt later compares approvalStatus with "4", the
     * string form of otStatus.
     */
    private fun setOvertimeModel(approver: List<ApproverDetail>, data: Data) {
        val approverList = arrayListOf<OvertimeApprover>()
        if (approver.isNotEmpty()) {
            approver.forEach {
                approverList.add(
                        OvertimeApprover(
                                it.name,
                                it.accountId,
                                it.approvedDate,
                                it.approvedStatus,
                                it.approvedNote
                        )
                )
            }
        }

        overtime = Overtime(
                data.otId.toString(),
                data.otToken,
                data.uName,
                data.otReason ?: "",
                approverList,
                "Overtime",
                data.otDate,
                data.otStartTime,
                data.otEndTime,
                data.otStatus.toString(),
                data.duration,
                data.createdAt,
                data.approvedBy,
                data.approvedLevel,
                false,
                false
        )
    }

    /*Show Success or Error Dialog*/
    @SuppressLint("RestrictedApi", "InflateParams")
    private fun dialogOK(message: String) {
        // Shows a message dialog that cannot be cancelled.
        val builder: AlertDialog.Builder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val viewGroup: ViewGroup? = null
        val dialogView: View = layoutInflater.inflate(R.layout.dialog_ok, viewGroup)
        builder.setView(dialogView, 25, 20, 25, 20)

        dialogOK = builder.create()
        dialogOK?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogOK?.setCancelable(false)
        dialogOK?.show()

        dialogView.findViewById<TextView>(R.id.tvMessage).text = message
        // OK is the only way out of this dialog. It dismisses the dialog, clears the field and
        // finishes the activity.
        dialogView.findViewById<Button>(R.id.btn_yes).setOnClickListener {
            dialogOK?.dismiss()
            dialogOK = null
            finish()
        }
    }

    /*Show dialog approve*/
    private fun showDialogApprove() {
        // Opens the approve confirmation. Cancel closes it without sending anything.
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_approve, null)
        val btnCancel = dialogView.findViewById<Button>(R.id.btn_no)
        val btnApprove = dialogView.findViewById<Button>(R.id.btn_yes)
        val loading = dialogView.findViewById<ProgressBar>(R.id.loading_yes)

        builder.setView(dialogView)
        builder.setCancelable(false)
        dialogApprove = builder.create()
        dialogApprove?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogApprove?.show()

        btnCancel.setOnClickListener {
            dialogApprove?.cancel()
        }

        /*APPROVE*/
        btnApprove.setOnClickListener {
            btnApprove.visibility = View.GONE
            loading.visibility = View.VISIBLE
            btnCancel.isClickable = false
            setDataOvertime("", 3)
        }
    }

    /*Show dialog reject*/
    private fun showDialogReject() {
        // Opens the reject dialog, which requires a remark.
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_reject, null)
        val btnCancel = dialogView.findViewById<Button>(R.id.btn_no)
        val btnReject = dialogView.findViewById<Button>(R.id.btn_yes)
        val loading = dialogView.findViewById<ProgressBar>(R.id.loading_yes)
        val remark = dialogView.findViewById<EditText>(R.id.remark_reject)

        builder.setView(dialogView)
        builder.setCancelable(false)
        dialogReject = builder.create()
        dialogReject?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogReject?.show()

        btnCancel.setOnClickListener {
            dialogReject?.cancel()
        }

        /*Reject*/
        btnReject.setOnClickListener {
            // The remark is trimmed, and a blank one is refused with a toast and nothing sent.
            // Otherwise the dialog locks itself like the approve dialog and sends status 0 with
            // the remark.
            val remarkText = remark.text.toString().trim()
            if (remarkText.isNotBlank()) {
                btnReject.visibility = View.GONE
                loading.visibility = View.VISIBLE
                btnCancel.isClickable = false
                setDataOvertime(remarkText, 0)
            } else {
                Toast.makeText(this, "Remark can't be empty", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /*Show dialog revise*/
    private fun showDialogRevise() {
        // Opens the revise dialog. It follows the reject flow but sends the remark through
        // setDataRevise instead of a status change.
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_revise, null)
        val btnCancel = dialogView.findViewById<Button>(R.id.btn_no)
        val btnRevise = dialogView.findViewById<Button>(R.id.btn_yes)
        val loading = dialogView.findViewById<ProgressBar>(R.id.loading_yes)
        val remark = dialogView.findViewById<EditText>(R.id.remark_revise)

        builder.setView(dialogView)
        builder.setCancelable(false)
        dialogRevise = builder.create()
        dialogRevise?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogRevise?.show()

        btnCancel.setOnClickListener {
            dialogRevise?.cancel()
        }

        /*Revise*/
        btnRevise.setOnClickListener {
            val remarkText = remark.text.toString().trim()
            if (remarkText.isNotBlank()) {
                btnRevise.visibility = View.GONE
                loading.visibility = View.VISIBLE
                btnCancel.isClickable = false
                setDataRevise(remarkText)
            } else {
                Toast.makeText(this, "Remark can't be empty", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /*Revise*/
    private fun showEditDialog() {
        // Opens the full-screen edit form for this overtime. The order of the steps matters.
        // initValueCalendar seeds currDate from the copy before the date sheet can open.
        // displayDataEdit fills the time fields before initStartTimeEdit and initEndTimeEdit parse
        // them. initAttachmentRvEdit clears the attachment lists before the server attachments are
        // added back.
        val builder = AlertDialog.Builder(this, android.R.style.Theme_Light)
        val inflater = this.layoutInflater
        val view = inflater.inflate(R.layout.dialog_edit_overtime, null)

        val dialogEditClose = view.findViewById<LinearLayout>(R.id.dialog_iv_back)
        val dialogEditBtn = view.findViewById<Button>(R.id.dialog_add_rl_edit_overtime)
        val dialogEditDate = view.findViewById<RelativeLayout>(R.id.dialog_edit_rl_date)
        val dialogEditStartTime = view.findViewById<EditText>(R.id.dialog_edit_et_start_time)
        val dialogEditEndTime = view.findViewById<EditText>(R.id.dialog_edit_et_end_time)

        // Kept in fields because the time sheet's choose button writes into them and has no other
        // reference to this view.
        addEtStartTime = view.findViewById(R.id.dialog_edit_et_start_time)
        addEtEndTime = view.findViewById(R.id.dialog_edit_et_end_time)
        buttonSupport = view.findViewById(R.id.btn_attachment_edit)
        rvEditOvt = view.findViewById(R.id.attachment_edit_ovt)

        builder.setView(view)
        dialogEdit = builder.create()
        dialogEdit?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogEdit?.show()
        // The transparent status-bar flags are applied to this dialog's own window.
        setStatusBar(dialogEdit)

        initValueCalendar()

        dialogEditClose.setOnClickListener { dialogEdit?.cancel() }
        /*Display data*/
        displayDataEdit(view)

        /*init start time edit*/
        initStartTimeEdit(view)

        /*init end time edit*/
        initEndTimeEdit(view)

        /*REVISE*/
        dialogEditBtn.setOnClickListener {
            // On a valid form the counter and the list of submitted names are reset and the
            // loading dialog is shown. Then either every new file is uploaded and apiUpdateOvt
            // runs from checkIsDone after the last answer, or, with no new files, the update goes
            // out at once.
            if (validateEdit(view)) {
                isCounter = 0
                attachmentAddToSubmit.clear()
                showLoadingDialog()
                if (attachmentAdd.isNotEmpty()) {
                    attachmentAdd.forEach {
                        // All uploads start together, and their answers may arrive in any order.
                        apiUpload(File(it.filepath), view)
                    }
                } else {
                    apiUpdateOvt(view)
                }

            }
        }

        dialogEditDate.setOnClickListener {
            // Called only with "edit", so the date sheet writes into this dialog's date field.
            showDateDialog(view, "edit")
        }

        dialogEditStartTime.setOnClickListener {
            showTimePickerBottom("start")
        }

        dialogEditEndTime.setOnClickListener {
            showTimePickerBottom("end")
        }

        // One flag per opening of the dialog. Focusing the description again therefore does not
        // add another layout listener.
        var layoutListenerAdded = false
        view.findViewById<EditText>(R.id.dialog_edit_et_description).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                /*Change Underline*/
                view.findViewById<LinearLayout>(R.id.etDescription_wrapper).setBackgroundResource(R.drawable.cornerfull_stroke_blue)
                val window = this.dialogEdit?.window
                val relativeLayout = view.findViewById<RelativeLayout>(R.id.dialog_edit_rl_rootview)
                if (!layoutListenerAdded) {
                layoutListenerAdded = true
                relativeLayout.viewTreeObserver.addOnGlobalLayoutListener {
                    val r = Rect()
                    val contentView = window?.decorView
                    contentView?.getWindowVisibleDisplayFrame(r)
                    val screenHeight: Int = relativeLayout.height
                    // Bottom padding equals the part of the root hidden below the visible frame.
                    // With root height 1800, frame top 50 and bottom 1000, the padding is 750. A
                    // negative difference resets it to 0, and exactly 0 leaves it as it was.
                    val heightDifference = screenHeight - (r.bottom + r.top)
                    when {
                        heightDifference > 0 -> view.findViewById<LinearLayout>(R.id.linearEditRoot).setPadding(0, 0, 0, heightDifference)
                        heightDifference < 0 -> view.findViewById<LinearLayout>(R.id.linearEditRoot).setPadding(0, 0, 0, 0)
                    }
                } }
            } else {
                /*Change Underline*/
                view.findViewById<LinearLayout>(R.id.etDescription_wrapper).setBackgroundResource(R.drawable.cornerfull_stroke_grey)
            }
        }

        /*Init attachment recyclerview*/
        initAttachmentRvEdit()
        // Server attachments are listed with their file name in both fields. onDeleteItem can then
        // find them again in attachmentTemp by name.
        if (attachmentTemp.isNotEmpty()) {
            attachmentTemp.forEach {
                attachmentEdit.add(AttachmentSummary(it.file_name, it.file_name))
            }
            checkAttachmentEdit()
        }

        // The attach button opens the system picker, and the result arrives in onActivityResult.
        buttonSupport?.setOnClickListener {
            openFilePicker()
        }
    }

    /**
     * Checks start time, end time and description without stopping at the first gap, so every
     * empty field shows its own error at once. It also hides the no-attachment marker; attachments
     * are not checked here.
     */
    private fun validateEdit(v: View): Boolean {
        v.findViewById<ImageView>(R.id.ic_no_attachment_edit).visibility = View.GONE
        var isValid = true
        if (v.findViewById<EditText>(R.id.dialog_edit_et_start_time).text.isEmpty()) {
            v.findViewById<EditText>(R.id.dialog_edit_et_start_time).error = getString(R.string.start_time_is_required)
            isValid = false
        }
        if (v.findViewById<EditText>(R.id.dialog_edit_et_end_time).text.isEmpty()) {
            v.findViewById<EditText>(R.id.dialog_edit_et_end_time).error = getString(R.string.end_time_is_required)
            isValid = false
        }
        val description = v.findViewById<EditText>(R.id.dialog_edit_et_description)
        if (description.text.isEmpty()) {
            description.error = getString(R.string.description_is_required)
            isValid = false
        }
        return isValid
    }

    /*Init start time edit*/
    private fun initStartTimeEdit(v: View) {
        // Reads the field as "HH:mm": the first two and last two characters must be digits, or
        // toInt throws. For "18:30" this stores hour 6, minute 30 and type 1, the values the time
        // sheet reopens with.
        val hourFix: Int
        val hour = v.findViewById<EditText>(R.id.dialog_edit_et_start_time).text.toString().take(2).toInt()
        val minute = v.findViewById<EditText>(R.id.dialog_edit_et_start_time).text.toString().takeLast(2).toInt()
        // Hours 1..11 keep their value with type 0 (AM) and hour 0 becomes 12 with type 0. Hours
        // 13..23 become 1..11 with type 1 (PM), and 12 stays 12 with type 1. So "00:xx" is shown
        // as 12 AM and "12:xx" as 12 PM, which is how toHourString turns them back.
        if (hour < 12) {/*AM*/
            hourFix = if (hour != 0) hour else 12
            startTimeType = 0
            startTimeHour = hourFix
        } else {/*PM*/
            startTimeType = 1
            when (hour) {
                13 -> hourFix = 1
                14 -> hourFix = 2
                15 -> hourFix = 3
                16 -> hourFix = 4
                17 -> hourFix = 5
                18 -> hourFix = 6
                19 -> hourFix = 7
                20 -> hourFix = 8
                21 -> hourFix = 9
                22 -> hourFix = 10
                23 -> hourFix = 11
                0 -> hourFix = 12
                else -> hourFix = 12
            }
            startTimeHour = hourFix
        }
        startTimeMinute = minute
    }

    /*Init end time edit*/
    private fun initEndTimeEdit(v: View) {
        // Parses the end-time field the same way into the end fields. For example, "07:05" gives
        // hour 7, minute 5 and type 0.
        val hourFix: Int
        val hour = v.findViewById<EditText>(R.id.dialog_edit_et_end_time).text.toString().take(2).toInt()
        val minute = v.findViewById<EditText>(R.id.dialog_edit_et_end_time).text.toString().takeLast(2).toInt()
        // Same 24-to-12-hour mapping as initStartTimeEdit: 0 becomes 12 with type 0, and 12 stays
        // 12 with type 1.
        if (hour < 12) {/*AM*/
            hourFix = if (hour != 0) hour else 12
            endTimeType = 0
            endTimeHour = hourFix
        } else {/*PM*/
            endTimeType = 1
            when (hour) {
                13 -> hourFix = 1
                14 -> hourFix = 2
                15 -> hourFix = 3
                16 -> hourFix = 4
                17 -> hourFix = 5
                18 -> hourFix = 6
                19 -> hourFix = 7
                20 -> hourFix = 8
                21 -> hourFix = 9
                22 -> hourFix = 10
                23 -> hourFix = 11
                0 -> hourFix = 12
                else -> hourFix = 12
            }
            endTimeHour = hourFix
        }
        endTimeMinute = minute
    }

    /**
     * Opens the calendar sheet at currDate when one is known. Picking a day stores it back in
     * currDate, keeps a "yyyy-MM-dd HH:mm" string in dateStartFormatted, writes "dd MMM yyyy" in
     * US English to the date field of v, and closes the sheet. Any type other than "add" writes to
     * the edit dialog's ids.
     */
    @SuppressLint("ClickableViewAccessibility", "SetTextI18n")
    private fun showDateDialog(v: View, type: String) {
        val dateType = type

        val inflater = layoutInflater
        val viewBottom: View = inflater.inflate(R.layout.dialog_date_bottom, null)
        bottomSheetDialog = BottomSheetDialog(viewBottom.context)
        bottomSheetDialog.setContentView(viewBottom)
        bottomSheetDialog.show()

        // The map is compared by content, so an empty currDate means there is nothing to restore.
        if (currDate != hashMapOf<String, Int>()) {
            val axdifCalendar = Calendar.getInstance()
            axdifCalendar.set(Calendar.YEAR, currDate["year"]!!)
            axdifCalendar.set(Calendar.MONTH, currDate["month"]!!)
            axdifCalendar.set(Calendar.DAY_OF_MONTH, currDate["day"]!!)
            val milis = axdifCalendar.timeInMillis
            viewBottom.findViewById<CalendarView>(R.id.calendarBottom).setDate(milis, true, true)
        }

        viewBottom.findViewById<CalendarView>(R.id.calendarBottom).setOnDateChangeListener { _, year, month, dayOfMonth ->
            currDate = hashMapOf("year" to year, "month" to month, "day" to dayOfMonth)
            val calendar = Calendar.getInstance()
            // Only year, month and day are set, so the time of day stays at the current time.
            calendar.set(year, month, dayOfMonth)
            val calendarTimeInMillis = calendar.timeInMillis
            val date = Date(calendarTimeInMillis)
            // This formatter uses the device's default locale and time zone.
            val dateFormatServerUTC = SimpleDateFormat("yyyy-MM-dd HH:mm")
            dateStartFormatted = dateFormatServerUTC.format(date)

            val updateDate = SimpleDateFormat("dd MMM yyyy", Locale.US).format(date)

            when (dateType) {
                "add" -> {
                    v.findViewById<TextView>(R.id.dialog_add_tv_date).text = updateDate
                    v.findViewById<TextView>(R.id.dialog_add_tv_date).setTextColor(Color.BLACK)
                    v.findViewById<ImageView>(R.id.dialog_add_iv_error_date).visibility = View.GONE
                }
                else -> {
                    v.findViewById<TextView>(R.id.dialog_edit_tv_date).text = updateDate
                    v.findViewById<TextView>(R.id.dialog_edit_tv_date).setTextColor(Color.BLACK)
                    v.findViewById<ImageView>(R.id.dialog_edit_iv_error_date).visibility = View.GONE
                }
            }
            bottomSheetDialog.dismiss()
        }
    }

    /**
     * Builds the time sheet for the start or end field. initPicker must run first, because it sets
     * each picker's range and labels, and the values set by initValuePicker must fall inside those
     * ranges.
     */
    private fun showTimePickerBottom(type: String) {
        val viewOption: View = layoutInflater.inflate(R.layout.dialog_time_bottom, null)
        initPicker(viewOption)
        initValuePicker(viewOption, type)
        initButtons(viewOption, type)

        bottomSheetDialog = BottomSheetDialog(viewOption.context)
        bottomSheetDialog.setContentView(viewOption)
        bottomSheetDialog.show()
    }

    private fun initPicker(v: View) {
        var font = Typeface.createFromAsset(v.context.assets, "fonts/OpenSans-Regular.ttf")
        var picker: NumberPicker? = null

        /*AM or PM*/
        picker = v.findViewById(R.id.picker_daytype)
        picker.typeface = font
        picker.minValue = 0
        picker.maxValue = 1
        picker.displayedValues = DayTypes

        /*Hour*/
        picker = v.findViewById(R.id.picker_hour)
        picker.typeface = font
        picker.minValue = 1
        picker.maxValue = 12
        picker.displayedValues = HourTypes

        /*Minute*/
        picker = v.findViewById(R.id.picker_minute)
        picker.typeface = font
        picker.minValue = 0
        picker.maxValue = 59
        // Adds "00" to "59" to TimeTypes. On later calls the set already holds every label, so
        // nothing changes.
        for (count in 0..59) {
            if (count <= 9) {
                TimeTypes.add("0$count")
            } else {
                TimeTypes.add("$count")
            }
        }
        /*Strip the brackets of the set's text and split it into the minute labels*/
        val timeTypesText = TimeTypes.toString()
        val timeTypesLength = TimeTypes.toString().length
        val timeTypesInner = timeTypesText.substring(1, timeTypesLength - 1)
        val minuteLabels = timeTypesInner.split(", ")
        picker.displayedValues = minuteLabels.toTypedArray()
    }

    /**
     * When the chosen field is empty, the pickers open at the current time. Otherwise they open at
     * the 12-hour values last stored for that field, set by initStartTimeEdit, initEndTimeEdit or
     * an earlier choose.
     */
    private fun initValuePicker(v: View, type: String) {
        val timeType = type
        when (timeType) {
            "start" -> {
                val testStart = addEtStartTime!!.text.toString()
                if (testStart != "") {
                    /*Get init value*/
                    v.findViewById<NumberPicker>(R.id.picker_hour).value = startTimeHour
                    v.findViewById<NumberPicker>(R.id.picker_minute).value = startTimeMinute
                    v.findViewById<NumberPicker>(R.id.picker_daytype).value = startTimeType
                } else {
                    initDateNow(v)
                }
            }
            else -> {
                val testEnd = addEtEndTime!!.text.toString()
                if (testEnd != "") {
                    /*Get init value*/
                    v.findViewById<NumberPicker>(R.id.picker_hour).value = endTimeHour
                    v.findViewById<NumberPicker>(R.id.picker_minute).value = endTimeMinute
                    v.findViewById<NumberPicker>(R.id.picker_daytype).value = endTimeType
                } else {
                    initDateNow(v)
                }
            }
        }
    }

    private fun initDateNow(v: View) {
        /**********SET NOW DATE VALUE************/
        val now = Date()
        // Uses the device's local hour and minute. For example, 14:05 sets type 1, hour 2 and
        // minute 5.
        val nowHour = now.hours
        val nowMinute = now.minutes
        val hourFix: Int
        val checkDateNow = "$nowHour and $nowMinute"
        // Same mapping as initStartTimeEdit: hour 0 shows as 12 AM and hour 12 as 12 PM.
        if (nowHour < 12) {/*AM*/
            hourFix = if (nowHour != 0) nowHour else 12
            v.findViewById<NumberPicker>(R.id.picker_daytype).value = 0
            v.findViewById<NumberPicker>(R.id.picker_hour).value = hourFix
        } else {/*PM*/
            v.findViewById<NumberPicker>(R.id.picker_daytype).value = 1
            when (nowHour) {
                13 -> hourFix = 1
                14 -> hourFix = 2
                15 -> hourFix = 3
                16 -> hourFix = 4
                17 -> hourFix = 5
                18 -> hourFix = 6
                19 -> hourFix = 7
                20 -> hourFix = 8
                21 -> hourFix = 9
                22 -> hourFix = 10
                23 -> hourFix = 11
                0 -> hourFix = 12
                else -> hourFix = 12
            }
            v.findViewById<NumberPicker>(R.id.picker_hour).value = hourFix
        }
        v.findViewById<NumberPicker>(R.id.picker_minute).value = nowMinute
    }

    /**
     * Choose turns the pickers into 24-hour text, so type 1, hour 5 and minute 7 become "17:07".
     * It also saves the 12-hour values, so the sheet reopens where it was left. The four option
     * buttons only move the pickers; the field changes only on choose.
     */
    @SuppressLint("SetTextI18n")
    private fun initButtons(v: View, type: String) {
        val timeType = type
        val btnChoose = v.findViewById<Button>(R.id.picker_choose)

        btnChoose.setOnClickListener {
            val dayVal = v.findViewById<NumberPicker>(R.id.picker_daytype).value
            val hourVal = v.findViewById<NumberPicker>(R.id.picker_hour).value
            val minuteVal = v.findViewById<NumberPicker>(R.id.picker_minute).value
            val hourFix = toHourString(hourVal, dayVal)
            val minuteFix = toMinuteString(minuteVal)

            when (timeType) {
                "start" -> {
                    // Raw picker values are stored, not the converted text, which keeps them in
                    // the 1 to 12 range that the hour picker accepts.
                    startTimeHour = v.findViewById<NumberPicker>(R.id.picker_hour).value
                    startTimeMinute = v.findViewById<NumberPicker>(R.id.picker_minute).value
                    startTimeType = dayVal
                    addEtStartTime!!.setText("${hourFix}:${minuteFix}")
                }
                else -> {
                    endTimeHour = v.findViewById<NumberPicker>(R.id.picker_hour).value
                    endTimeMinute = v.findViewById<NumberPicker>(R.id.picker_minute).value
                    endTimeType = dayVal
                    addEtEndTime!!.setText("${hourFix}:${minuteFix}")
                }
            }
            // Dismisses through the shared field, which at this point still refers to the sheet
            // opened by showTimePickerBottom.
            bottomSheetDialog.dismiss()
        }
        v.findViewById<Button>(R.id.option_1_btn).setOnClickListener {
            selectOpt(v, "op1")
        }
        v.findViewById<Button>(R.id.option_2_btn).setOnClickListener {
            selectOpt(v, "op2")
        }
        v.findViewById<Button>(R.id.option_3_btn).setOnClickListener {
            selectOpt(v, "op3")
        }
        v.findViewById<Button>(R.id.option_4_btn).setOnClickListener {
            selectOpt(v, "op4")
        }
    }

    /**
     * Turns a 12-hour picker value and type (0 AM, 1 PM) back into the two-digit hour written to
     * the field. Examples: (5, 1) gives "17", (12, 1) gives "12", (7, 0) gives "07", (12, 0) gives
     * "00". A PM hour outside 1..12 gives an empty string.
     */
    private fun toHourString(hour: Int, type: Int): String {
        var hourFix: String
        if (type == 1) {/*PM*/
            when (hour) {
                1 -> hourFix = "13"
                2 -> hourFix = "14"
                3 -> hourFix = "15"
                4 -> hourFix = "16"
                5 -> hourFix = "17"
                6 -> hourFix = "18"
                7 -> hourFix = "19"
                8 -> hourFix = "20"
                9 -> hourFix = "21"
                10 -> hourFix = "22"
                11 -> hourFix = "23"
                12 -> hourFix = "12"
                else -> hourFix = ""
            }
        } else {
            hourFix = if (hour == 12) {
                "00"
            } else if (hour <= 9) {
                "0$hour"
            } else {
                "$hour"
            }
        }
        return hourFix
    }

    /**
     * Pads a minute to two digits: 7 gives "07" and 45 gives "45".
     */
    private fun toMinuteString(minute: Int): String {
        var minuteFix = if (minute <= 9) {
            "0$minute"
        } else {
            "$minute"
        }
        return minuteFix
    }

    /**
     * Resets all four options to the unselected look, then highlights the chosen one and moves the
     * pickers. op1 sets 08:00 AM, op2 05:00 PM, op3 06:00 PM and op4 08:00 PM. An unknown id
     * leaves every option unselected and the pickers as they were.
     */
    private fun selectOpt(v: View, id: String) {
        v.findViewById<Button>(R.id.option_1_btn).setBackgroundResource(R.drawable.cornerfull_stroke_blue)
        v.findViewById<Button>(R.id.option_2_btn).setBackgroundResource(R.drawable.cornerfull_stroke_blue)
        v.findViewById<Button>(R.id.option_3_btn).setBackgroundResource(R.drawable.cornerfull_stroke_blue)
        v.findViewById<Button>(R.id.option_4_btn).setBackgroundResource(R.drawable.cornerfull_stroke_blue)

        v.findViewById<Button>(R.id.option_1_btn).setTextColor(resources.getColor(R.color.mainSolroren))
        v.findViewById<Button>(R.id.option_2_btn).setTextColor(resources.getColor(R.color.mainSolroren))
        v.findViewById<Button>(R.id.option_3_btn).setTextColor(resources.getColor(R.color.mainSolroren))
        v.findViewById<Button>(R.id.option_4_btn).setTextColor(resources.getColor(R.color.mainSolroren))

        when (id) {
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
     * Parses overtime.date in the US "EEE, dd MMM yyyy" form into currDate, so the date sheet
     * opens on the request's day. A date in any other form makes parse throw.
     */
    private fun initValueCalendar() {
        val sdf = SimpleDateFormat("EEE, dd MMM yyyy", Locale.US)
        val date = sdf.parse(overtime.date)
        val calendar = Calendar.getInstance()
        calendar.time = date
        currDate = hashMapOf(
                "year" to calendar.get(Calendar.YEAR),
                "month" to calendar.get(Calendar.MONTH),
                "day" to calendar.get(Calendar.DAY_OF_MONTH)
        )
    }

    /**
     * Rewrites the stored date into "dd MMM yyyy", the form that showDateDialog writes and
     * apiUpdateOvt parses back. It then fills the time and description fields from the overtime
     * copy.
     */
    private fun displayDataEdit(v: View) {
        /*Date*/
        val formatterInput = SimpleDateFormat("E, dd MMM yyyy", Locale.US)
        val dateFormat = formatterInput.parse(overtime.date)
        val sdf = SimpleDateFormat("dd MMM yyyy", Locale.US)
        val datePrint = sdf.format(dateFormat)
        v.findViewById<TextView>(R.id.dialog_edit_tv_date).text = datePrint
        v.findViewById<TextView>(R.id.dialog_edit_tv_date).setTextColor(Color.BLACK)

        /*Start time*/
        v.findViewById<EditText>(R.id.dialog_edit_et_start_time).setText(overtime.timeStart)
        /*End time*/
        v.findViewById<EditText>(R.id.dialog_edit_et_end_time).setText(overtime.timeEnd)
        /*Description*/
        v.findViewById<EditText>(R.id.dialog_edit_et_description).setText(overtime.description)
    }

    /**
     * Starts every edit session with empty lists, so files picked or removed in an earlier opening
     * are dropped. Deleting a row takes it off the list. A row whose name matches a server
     * attachment queues that attachment for deletion; any other row is taken out of attachmentAdd,
     * so it is not uploaded.
     */
    private fun initAttachmentRvEdit() {
        attachmentEdit.clear()
        attachmentAdd.clear()
        attachmentDelete.clear()
        rvEditOvt?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvEditOvt?.adapter = attchEditAdapter
        attchEditAdapter.setList(attachmentEdit)
        attchEditAdapter.setOnItemClickListener(object : AttachmentListAdapter.OnItemClickListener {
            override fun onDeleteItem(v: View, model: AttachmentSummary, pos: Int) {
                attachmentEdit.remove(model)
                val tmpApi = attachmentTemp.find { it.file_name == model.filename }
                tmpApi?.let { attachmentDelete.add(it) } ?: attachmentAdd.remove(model)
                checkAttachmentEdit()
            }
        })
        checkAttachmentEdit()
    }

    /**
     * Hides the list when it is empty and hands the current rows to the adapter after every
     * change.
     */
    private fun checkAttachmentEdit() {
        if (attachmentEdit.size > 0) {
            rvEditOvt?.visibility = View.VISIBLE
        } else {
            rvEditOvt?.visibility = View.GONE
        }

        attchEditAdapter.setList(attachmentEdit)
    }

    /**
     * Returns the top-level MIME type for the URL's extension, or null when the extension is
     * unknown. A URL ending in ".jpg" maps to "image/jpeg", which gives "image".
     */
    private fun checkFileType(url: String): String? {
        val extension: String? = MimeTypeMap.getFileExtensionFromUrl(url)
        val mimeType = extension?.let {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
        return mimeType?.substringBefore("/")
    }

    /**
     * Marks the tapped row as loading and posts a "Download in progress" notification. It then
     * downloads the file and, on completion, updates both the row and the notification. A
     * successful download opens the file in a viewer when any app can show it.
     */
    private fun requestDownload(url: String, dirPath: String, fileName: String, ext: String, v: View) {
        val infoDownload = "$url, $dirPath, $fileName, $ext"

        v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.VISIBLE
        v.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
        v.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
        v.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE

        // Current milliseconds truncated to Int, so each download gets its own notification id,
        // which its later updates reuse.
        val notificationId = System.currentTimeMillis().toInt()
        val builder: NotificationCompat.Builder
        val file = File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
        // Points at the same file the download writes, WMS/fileName in the documents directory,
        // through the app's FileProvider authority. The read grant on the intent lets the viewer
        // open it.
        val uri: Uri = FileProvider.getUriForFile(this, "com.solroren.lm.wmsmobile_file", File(file, fileName))
        val mimeType = contentResolver.getType(uri)
        val intentCheck = Intent()
        intentCheck.action = Intent.ACTION_VIEW
        intentCheck.setDataAndType(uri, mimeType)
        intentCheck.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        // From API 23 the pending intent is marked immutable; older versions only get the update
        // flag.
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getActivity(this, 0, intentCheck, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getActivity(this, 0, intentCheck, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val NOTIFICATION_CHANNEL_ID = "com.solroren.lm.wmsmobile"
        builder = NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_axdif)
                .setContentTitle(fileName)
                .setContentText("Download in progress")
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

        // From API 26 a notification needs a channel. Creating it again on each download keeps the
        // same id, so it refers to one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val description = getString(R.string.description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance)
            mChannel.description = description
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(mChannel)
        }

        val notificationManager = NotificationManagerCompat.from(applicationContext)
        notificationManager.notify(notificationId, builder.build())

        // Downloads into dirPath/fileName. The result listener updates the tapped view and
        // replaces the notification under the same id.
        PRDownloader.download(url, dirPath, fileName)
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
                    override fun onDownloadComplete() {
                        v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                        v.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE
                        builder.setContentText("Download complete")
                        NotificationManagerCompat.from(applicationContext).notify(notificationId, builder.build())
                        /*Open the file when an app can show it*/
                        if (intentCheck.resolveActivity(packageManager) != null) {
                            startActivity(intentCheck)
                        }
                    }

                    override fun onError(error: com.downloader.Error?) {
                        v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                        v.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE
                        builder.setContentText("Download failed")
                        NotificationManagerCompat.from(applicationContext).notify(notificationId, builder.build())
                    }
                })
    }

    /**
     * Uploads one picked file as a multipart form with the stored token and customer id. Each
     * answer, success or error, is counted and then passed to checkIsDone.
     */
    private fun apiUpload(file: File?, v: View) {
        val servicesApiInterface = ApiClient().apiService
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        if (file != null) {
            val fileExtension = AppInfo.getFileExtension(file).toLowerCase()
            val reqImage: RequestBody = RequestBody.create(MediaType.parse("image/*"), file)
            val reqPdf: RequestBody = RequestBody.create(MediaType.parse("application/pdf"), file)
            // Only jpg, jpeg, png and pdf files are attached under "fileKey". Any other file sends
            // just the token and cus_id fields.
            if (fileExtension == "jpg" || fileExtension == "jpeg" || fileExtension == "png") {
                builder.addFormDataPart("fileKey", file.name, reqImage)
            }
            if (fileExtension == "pdf") {
                builder.addFormDataPart("fileKey", file.name, reqPdf)
            }
        }
        // A missing token is sent as an empty string, while cusId is unwrapped with !! and throws
        // when absent.
        builder.addFormDataPart("token", PrefsHelperB.token ?: "")
        builder.addFormDataPart("cus_id", PrefsHelperB.cusId!!)

        val requestBody: MultipartBody = builder.build()

        servicesApiInterface.uploadOvertime(requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<LeaveUploadResponse> {
                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onNext(response: LeaveUploadResponse) {
                        // A 200 answer adds the server's file name for the update. Both success
                        // and failure increase the counter, so a failed upload never blocks the
                        // update, which then goes out without that file.
                        if (response.responseCode == 200) {
                            attachmentAddToSubmit.add(response.fileName)
                        } else {
                            showToast("Code: ${response.responseCode}Message: ${response.message}")
                        }
                        isCounter += 1
                        checkIsDone(v)
                    }

                    override fun onError(e: Throwable) {
                        showToast("OnError: ${e.message}")
                        isCounter += 1
                        checkIsDone(v)
                    }
                })
    }

    /**
     * Fires the update once every upload has answered. With three new files, the third answer,
     * whichever arrives last, brings isCounter to 3 and sends it.
     */
    private fun checkIsDone(v: View) {
        if (isCounter == attachmentAdd.size) {
            apiUpdateOvt(v)
        }
    }

    /**
     * Reads the edit form and sends an EditOvertimePayload through the presenter. The payload
     * carries the uploaded file names from attachmentAddToSubmit.
     */
    private fun apiUpdateOvt(v: View) {
        /*Get Value*/
        val date = SimpleDateFormat("EEE, dd MMM yyyy", Locale.US).format(SimpleDateFormat("dd MMM yyyy", Locale.US).parse(v.findViewById<TextView>(R.id.dialog_edit_tv_date).text.toString()))
        val timeStart = DateUtils.parse(v.findViewById<EditText>(R.id.dialog_edit_et_start_time).text.toString(), "H:m", "HH:mm")
        val timeEnd = DateUtils.parse(v.findViewById<EditText>(R.id.dialog_edit_et_end_time).text.toString(), "H:m", "HH:mm")
        val description = v.findViewById<EditText>(R.id.dialog_edit_et_description).text.toString().trim()
        // The email flag is true only when the stored status string is "4".
        val sendEmail = overtime.approvalStatus == "4"

        // Nothing is sent when no token is stored.
        PrefsHelperB.token?.let { token ->
            val overtimEdit = EditOvertimePayload(
                    token,
                    overtime.otToken,
                    overtime.id,
                    date,
                    timeStart,
                    timeEnd,
                    description,
                    sendEmail,
                    "Workforce Management Systems",
                    PrefsHelperB.cusId!!,
                    "wms",
                    attachmentAddToSubmit
            )

            presenter.apiUpdate(overtimEdit)
        }
    }

    /**
     * Closes whatever dialog dialogAvi holds at the moment, without checking whether it is
     * showing.
     */
    private fun dismissProgress() {
        dialogAvi?.dismiss()
    }

    /**
     * The spinner opened in onCreate. It is built like showLoadingDialog and shares dialogAvi with
     * it.
     */
    private fun showProgress() {
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_progress, null)
        builder.setView(dialogView)
        dialogAvi = builder.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        if (!this.isFinishing) {
            dialogAvi?.show()
        }
        dialogView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).show()
    }

    override fun hideDialogApprove() {
        dialogApprove?.dismiss()
    }

    override fun hideDialogReject() {
        dialogReject?.dismiss()
    }

    /**
     * Closes the edit form and sends one delete request for each server attachment the user
     * removed.
     */
    override fun hideEditDialog() {
        dialogEdit?.dismiss()
        // Called only for an update the server accepted; each removed server attachment gets its
        // own delete request then. None of them waits for another.
        attachmentDelete.forEach {
            presenter.apiDeleteAttachment(AttachmentFileDelete(it.cus_id, it.id, it.ot_id, PrefsHelperB.token!!))
        }
    }

    override fun hideDialogRevise() {
        dialogRevise?.dismiss()
    }

    /**
     * Dismisses only when a spinner exists and is showing.
     */
    override fun hideLoadingDialog() {
        if (dialogAvi != null && dialogAvi!!.isShowing) {
            dialogAvi?.dismiss()
        }
    }

    /**
     * Opens the system picker for png, jpg, jpeg and pdf files, with OVT_FILE_CODE as the request
     * code. From API 19 it asks for any type and limits the choice through EXTRA_MIME_TYPES. Older
     * versions get one type string joined by "|" with the trailing bar removed:
     * "image/png|image/jpg|image/jpeg|application/pdf".
     */
    private fun openFilePicker() {
        var mimeTypes: Array<String> = arrayOf()
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        mimeTypes = arrayOf("image/png", "image/jpg", "image/jpeg", "application/pdf")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        } else {
            var mimeTypesStr = ""
            for (s in mimeTypes) {
                mimeTypesStr += "$s|"
            }
            mimeTypesStr = mimeTypesStr.substring(0, mimeTypesStr.length - 1)
            intent.type = mimeTypesStr
        }
        startActivityForResult(intent, OVT_FILE_CODE)
    }
}
