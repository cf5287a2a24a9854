/*
 * Shows one leave request loaded through the presenter, with its attachments and its approval and
 * revision history, and lets an approver approve, reject or send it back for revision. The
 * requester can also edit the request in a full-screen dialog. Fields filled by
 * fetchDetailResponse later feed the approval, revision and edit payloads, so those actions only
 * work after a detail response has arrived. The edit dialog shares date state (currStartDate,
 * currEndDate and the send dates) with the start and end calendar sheets, and the balance call
 * sets the limits those calendars and the date clamping read. Each date pick triggers a duration
 * call. Submitting uploads new files one by one and sends the update only after every upload has
 * answered.
 */
package com.solroren.lm.wmsmobile.ui.requestdetail

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model.Leave
import com.solroren.lm.wmsmobile.data.model_payload.AttachmentFileDelete
import com.solroren.lm.wmsmobile.data.model_payload.DurationLeavePayload
import com.solroren.lm.wmsmobile.data.model_payload.EditLeavePayload
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.AttachmentSummary
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ApproverData
import com.solroren.lm.wmsmobile.data.model_response.leave.AttachmentLeave
import com.solroren.lm.wmsmobile.data.model_response.leave.InvalidDay
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveDurationResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeavePersonalSettingResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveTypeData
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.adapter.ApprovalHistoryAdapter
import com.solroren.lm.wmsmobile.ui.adapter.AttachmentListAdapter
import com.solroren.lm.wmsmobile.ui.leave.LeaveDetailContract
import com.solroren.lm.wmsmobile.ui.leave.LeaveDetailPresenter
import com.solroren.lm.wmsmobile.ui.leave.LeaveSummaryAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import android.webkit.MimeTypeMap
import com.solroren.lm.wmsmobile.data.model_response.leave.Data
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveUploadResponse
import com.solroren.lm.wmsmobile.utilities.AppInfo
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import android.content.Intent
import android.os.Build
import android.widget.CalendarView
import androidx.recyclerview.widget.LinearLayoutManager
import com.solroren.lm.wmsmobile.data.model_payload.LeaveTypePayload
import com.solroren.lm.wmsmobile.ui.leave.LeaveAttachmentImage
import com.solroren.lm.wmsmobile.utilities.DateUtils
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.view.WindowManager
import android.widget.Button
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.solroren.lm.wmsmobile.data.model.LeaveApprover
import com.solroren.lm.wmsmobile.data.model_payload.ChangeStatusPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.ExcDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveRevisePayload
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeDataPayload
import com.solroren.lm.wmsmobile.data.model_response.leave.DetailApprover
import com.solroren.lm.wmsmobile.utilities.MyAnimationUtils
import android.graphics.Rect
import android.util.DisplayMetrics
import android.view.Window
import java.util.ArrayList
import android.graphics.Paint
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveDetailResponse
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import com.solroren.lm.wmsmobile.data.api.ApiClientEmail
import com.solroren.lm.wmsmobile.data.model_response.RevisionResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.utilities.FileUtils
import com.solroren.lm.wmsmobile.utilities.FilePathUtils
import kotlinx.android.synthetic.main.fragment_detail_leave.view.*
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * Leave detail screen. Among others it covers the duration lookup,
 * the personal leave balance lookup and the leave update call.
 */
class LeaveDetailFragment : BaseFragment(),
    LeaveDetailContract.View {

    /**
     * Built by setLeaveModel from the detail response and read by the edit dialog and by
     * apiUpdateLeave; while it is null, both the prefill and the update do nothing.
     */
    private var leave: Leave?= null
    private var loadDuration : ProgressBar?= null
    private var loadBalance : ProgressBar?= null
    /**
     * Number of days before today that the start calendar may go back, as text; set by
     * apiPersonalSettingLeave and read by initCalendarStart.
     */
    private var addBackDate : String? = null
    /**
     * Upper span for the end date as text, set from the balance response; reformatMaxDay (annual
     * leave) or showEndDateDialog (other types) turns it into realMaxDay.
     */
    private var addMaxDay : String? = null
    private var addEtStartDate: EditText? = null
    private var addEtEndDate: EditText? = null
    private var addEditTextDescription: TextView? = null
    private var addTvBalance: TextView? = null
    private var addTvBalanceText: TextView? = null
    private var dialogTvFileName: TextView? = null
    private var dialogContainerDate: LinearLayout?= null
    private var addContainerBalance : LinearLayout?= null
    /**
     * Start and end in yyyy-MM-dd form, sent to the duration and update calls; resetSelectedDate
     * sets both back to null.
     */
    private var sendStartDate: String? = null
    private var sendEndDate: String? = null
    /**
     * These *Send fields are copied from the detail response and read with !! by setDataLeave and
     * setDataRevise, so an approval or revision started before a detail response arrives throws.
     */
    private var leaveTokenSend : String? = null
    private var approvedLevelSend : Int? = null
    private var approvedBySend : Int? = null
    private var approvalStatus : Int? = null
    private var radioGroup: RadioGroup?= null
    private var dialogTvDuration: TextView?= null
    /**
     * "0" is first half, "1" full day and "2" second half, as set by the radio listener in
     * showEditDialog; the half-day values tie the end date to the start date.
     */
    private var valueRadio: String? = null
    /**
     * Days sent as `days` in the update payload; it starts from the stored duration when the edit
     * dialog opens and is replaced by every successful duration response.
     */
    private var doubleDuration: Double = 0.0
    /**
     * Unrounded balance or quota from the balance response, passed to the duration call.
     */
    private var maxDay: Double? = null
    /**
     * Loop state for reformatMaxDay; callers set it to null first so the first pass counts the
     * whole span.
     */
    private var tempMaxDay : Int? = null
    /**
     * Loading dialog; showProgress and showLoadingDialog both replace it, so hideLoadingDialog and
     * dismissProgress only reach the most recent one.
     */
    private var dialogAvi: AlertDialog?= null
    private var dialogApprove: AlertDialog?= null
    private var dialogReject: AlertDialog?= null
    private var dialogEditLeave: AlertDialog?= null
    /**
     * Calendar days from the balance response, forwarded unchanged to the duration call.
     */
    private var invalidDay: List<InvalidDay>? = null
    /**
     * Leave type name from the balance response; the value "Annual Leave" switches the end-date
     * limit to the weekend-extended count from reformatMaxDay.
     */
    private var spinnerTypeValue: String? = null
    private var sendLeaveTypeID: String? = null
    private var dialogRevise: AlertDialog?= null
    private var leaveId: String? = null
    /**
     * Number of upload calls that have answered, success or failure; reset to 0 on submit and
     * compared with attachmentAdd.size in checkIsDone.
     */
    private var isCounter : Int = 0
    /**
     * Days the end date may lie after the start date; initCalendarEnd and lessThanEndDate read it
     * with !!, so it must be set by reformatMaxDay or showEndDateDialog first.
     */
    private var realMaxDay : Int ? = null
    private var iconErrorRadio : ImageView? = null
    private var iconErrorType : ImageView? = null
    private var leaveTypeIdSend: Int? = null
    private var accIdRequest: Int? = null
    private var leaveTypeSend: String? = null
    private var durationSend: String? = null
    private var leaveDayTypeSend: Int? = null
    /**
     * Replaced by each start or end date sheet; the date listener dismisses whichever sheet was
     * created last.
     */
    private lateinit var bottomSheetDialog : BottomSheetDialog
    private lateinit var rootView : View
    internal lateinit var mActivity: Activity
    private var adapterApproval : ApprovalHistoryAdapter?=null
    private var adapterRevision : ApprovalHistoryAdapter?=null
    private var rvEditLeave : RecyclerView?= null
    private var editEtStartDate : EditText?= null
    private var editEtEndDate : EditText?= null
    private var editTvLeaveType : TextView?= null
    private var createdAt :String? = null
    private var buttonSupport: RelativeLayout?= null
    private var rootViewAddDialog: RelativeLayout?= null
    private var snackBarDialogAdd: Snackbar?= null
    /**
     * Makes the first detail load run once, whether onViewCreated or setUserVisibleHint gets there
     * first.
     */
    private  var hasLoadedOnce = false
    private var leaveSummaryDialog: BottomSheetDialog?= null
    companion object{
        /**
         * LEAVE_LIST_FILE_CODE is the request code passed by openFilePicker and matched in
         * onActivityResult.
         */
        const val LEAVE_DETAIL = 30
        const val LEAVE_LIST_FILE_CODE = 123
        const val REQ_LEAVE_CODE = 13

        /**
         * Pads linearEditRoot at the bottom by the height the soft keyboard covers. The keyboard
         * height is the root height minus (r.bottom + r.top) of the visible frame. For example, a
         * root of 1800, top 60 and bottom 1000 gives 740 px of padding. A negative result resets
         * the padding to 0, and exactly 0 leaves it unchanged.
         */
        private fun adjustEditRootPadding(window: Window?, rootView: RelativeLayout, view: View) {
            val r = Rect()
            val decorView: View? = window?.decorView
            decorView?.getWindowVisibleDisplayFrame(r)
            val keypadHeight: Int = rootView.height - (r.bottom + r.top)

            if (keypadHeight > 0) {
                //Keyboard is opened
                view.findViewById<LinearLayout>(R.id.linearEditRoot).setPadding(0, 0, 0, keypadHeight)

            } else if (keypadHeight < 0) {
                //keyboard is closed
                view.findViewById<LinearLayout>(R.id.linearEditRoot).setPadding(0, 0, 0, 0)
            }
        }
    }

    /**
     * Receives this fragment as its view; results come back through the overrides further down,
     * and onDestroy releases it.
     */
    val presenter : LeaveDetailPresenter = LeaveDetailPresenter(this)
    private var isFirst: Boolean? = true
    private var userName: String? = null
    private var listApprover : ArrayList<ApproverData> = ArrayList()
    private var listRevision : ArrayList<ApproverData> = ArrayList()
    /**
     * True until a successful balance response. While true, tapping a date field shows a loading
     * toast instead of a calendar, because the calendars need the limits that response sets.
     */
    private var typeIsNull = true
    /**
     * Keys are "year", "month" and "day", with the month 0-based as Calendar and CalendarView
     * report it. An empty map means no date has been chosen, which the code tests by comparing
     * with a new empty HashMap.
     */
    private var currStartDate = HashMap<String, Int>()
    private var currEndDate = HashMap<String, Int>()
    /**
     * attachmentAdd holds local files picked in this edit session that still need uploading, while
     * attachmentEdit holds every name shown in the edit list, old and new. attachmentDelete
     * collects server attachments the user removed, and attachmentTemp keeps the server
     * attachments present when the dialog opened, so the two kinds can be told apart.
     */
    private var attachmentAdd : ArrayList<AttachmentSummary> = ArrayList()
    private var attchEdiAdapter : AttachmentListAdapter = AttachmentListAdapter()
    private var attachmentEdit: ArrayList<AttachmentSummary> = ArrayList()
    private var attachmentDelete : ArrayList<AttachmentLeave> = ArrayList()
    private var attachmentTemp: List<AttachmentLeave> = listOf()
    internal var leaveTypes: ArrayList<LeaveTypeData> = ArrayList()
    internal var leaveSummaryAdapter =  LeaveSummaryAdapter()
    private var attchAdapter = TaskAttchAdapter()
    private var detailAttachment: ArrayList<AttachmentAnnouncement> = ArrayList()
    /**
     * Server file names returned by apiUpload, sent as `attachments` in the update payload;
     * cleared on every submit.
     */
    private var attachmentAddToSubmit : ArrayList<String> = ArrayList()
    /**
     * Starts at construction time, so an approve, reject or revise tap within 300 ms of the
     * fragment being created is also ignored.
     */
    private var mLastClickTime : Long = System.currentTimeMillis()
    private val CLICK_TIME_INTERVAL : Long = 300
    @SuppressLint("SetTextI18n")
    private fun apiDurationLeave() {
        onLoadDuration()
        val payload = DurationLeavePayload(
            sendStartDate,
            sendEndDate,
            maxDay,
            "",
            invalidDay,
            PrefsHelperB.token,
            sendLeaveTypeID
        )
        ApiClient().getApiService()
            .durationLeave(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<LeaveDurationResponse> {
                override fun onComplete() {
                    doneLoadDuration()
                }

                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(t: LeaveDurationResponse) {
                    if (t.responseCode == 200) {
                        // For half-day choices the shown duration is forced: 0 when the server
                        // returns 0.0, otherwise 0.5 whatever the server counted, and the end
                        // fields stay disabled. A full-day answer such as 3.0 is shown and stored
                        // as is.
                        when (valueRadio) {
                            "0", "2" -> {
                                if (t.duration == 0.0){
                                    dialogTvDuration?.text  = "0" + " " + getString(R.string.days)
                                    doubleDuration = 0.0
                                }else{
                                    dialogTvDuration?.text  = "0.5" + " " + getString(R.string.days)
                                    doubleDuration = 0.5
                                }
                                addEtEndDate?.isEnabled = false
                                editEtEndDate?.isEnabled = false
                            }
                            else -> {
                                dialogTvDuration?.text  =
                                    "${t.duration} ${getString(R.string.days)}"
                                doubleDuration = t.duration
                            }
                        }
                    }
                }

                // On failure both dates are cleared, so the user must pick again before a valid
                // duration exists.
                override fun onError(e: Throwable) {
                    doneLoadDuration()
                    resetSelectedDate()
                    dialogTvDuration?.text = "-"
                    showToast("apiDurationLeave error: ${e.message}")
                }
            })
    }

    /**
     * Loads the balance and limits for sendLeaveTypeID. `action` is "add" or "edit", and
     * `duration` is the current request's days. When editing, those days are added back to the
     * limit so the request's own days count as available.
     */
    private fun apiPersonalSettingLeave(action: String, duration: String) {
        // This is the full-day radio, which is disabled further down when less than a whole day is
        // left.
        val radioButton =
            radioGroup?.findViewById<View>(R.id.radio_full) as RadioButton?

        val map = hashMapOf(
            "token" to PrefsHelperB.token,
            "leave_type_id" to sendLeaveTypeID
        )
        ApiClient().getApiService()
            .personalSettingLeave(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<LeavePersonalSettingResponse> {
                override fun onComplete() {


                    doneLoadBalance()
                }

                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(response: LeavePersonalSettingResponse) {
                    when (response.responseCode) {
                        200 -> {
                            hideSnackIndefinite()

                            showContainerBalance()
                            // Unlimited types show their maximum, the others their remaining
                            // balance; the shown text is parsed back to a number just below.
                            addTvBalance?.text = when (response.data.isUnlimited == "Y") {
                                true -> {
                                    response.data.maxDay.toString()
                                }
                                else -> {
                                    response.data.remainingBalance.toString()
                                }
                            }
                            invalidDay = response.calendar.invalidDay
                            // A balance strictly between 0 and 1, for example 0.5, allows only a
                            // half day, so the full-day radio and the end fields are disabled. A
                            // balance of 0, or of 1 and above, enables them again.
                            if (addTvBalance?.text.toString().toDouble() < 1 && addTvBalance?.text.toString().toDouble() > 0 ){
                                radioButton?.isEnabled = false
                                addEtEndDate?.isEnabled = false
                                editEtEndDate?.isEnabled = false
                            }else{
                                radioButton?.isEnabled = true
                                addEtEndDate?.isEnabled = true
                                editEtEndDate?.isEnabled = true
                            }
                            // Clearing this flag unlocks the date fields in the edit dialog.
                            typeIsNull = false
                            spinnerTypeValue = response.data.type

                            // Examples: an unlimited type with maxDay 12 gives 11. A limited type
                            // with 7.5 remaining gives 7 when adding; when editing a request of
                            // "2.0" days it gives 7 + 2 = 9. toInt drops the fraction in both
                            // terms.
                            addMaxDay = when (response.data.isUnlimited == "Y") {
                                true -> {
                                    response.data.maxDay.minus(1).toString()
                                }
                                else ->{
                                    when(action == "add"){
                                        true -> {
                                            response.data.remainingBalance.toInt().toString()
                                        }
                                        else ->{
                                            val test = response.data.remainingBalance.toInt() + duration.toDouble().toInt()
                                            test.toString()
                                        }
                                    }

                                }
                            }

                            // Keeps the unrounded value for the duration payload, unlike
                            // addMaxDay.
                            maxDay = when (response.data.isUnlimited == "Y") {
                                false -> {
                                    response.data.remainingBalance
                                }
                                else ->{
                                    response.data.maxDay
                                }
                            }
                            // Becomes the back-date limit used by initCalendarStart.
                            addBackDate = response.data.dateRequestLimit.toString()




                            // In edit mode the annual-leave span is recomputed from the stored
                            // start date. This needs currStartDate, which displayDataEditLeave
                            // fills through initValueCalendar before it calls this method. The
                            // label reads remaining for annual leave and quota otherwise.
                            if (action == "edit") {
                                if (spinnerTypeValue == "Annual Leave") {
                                    tempMaxDay = null
                                    reformatMaxDay()
                                    addTvBalanceText?.text = getString(R.string.remaining)
                                } else if (spinnerTypeValue != "Annual Leave") {
                                    addTvBalanceText?.text = getString(R.string.quota)
                                }

                                // A half-day request keeps its end fields locked even if the
                                // balance check above enabled them.
                                when (valueRadio) {
                                    "0", "2" -> {
                                        addEtEndDate?.isEnabled = false
                                        editEtEndDate?.isEnabled = false
                                    }
                                }
                            }




                        }
                        // A 400 answer hides the balance, shows its message in a snackbar that
                        // stays until dismissed, and re-enables the controls. typeIsNull stays
                        // true, so the date fields still refuse to open.
                        400 -> {
                            hideContainerBalance()
                            showSnackIndefinite(response.message)
                            radioButton?.isEnabled = true
                            addEtEndDate?.isEnabled = true
                            editEtEndDate?.isEnabled = true

                        }
                        else -> {
                            hideContainerBalance()
                            radioButton?.isEnabled = true
                            addEtEndDate?.isEnabled = true
                            editEtEndDate?.isEnabled = true
                            showToast("apiPersonalSetting code: ${response.responseCode} message: ${response.message}")
                        }
                    }
                }

                // A transport failure re-enables the controls and stops the spinner; typeIsNull is
                // left as it was.
                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    radioButton?.isEnabled = true
                    addEtEndDate?.isEnabled = true
                    editEtEndDate?.isEnabled = true
                    doneLoadBalance()
                    showToast("apiPersonalSetting error: ${e.message}")
                }
            })
    }

    /**
     * Sends the edited leave through the presenter. Nothing is sent when leave or the token is
     * null, and cusId is read with !!. It reads attachmentAddToSubmit, so it runs only after the
     * uploads via checkIsDone, or directly when there are no new files.
     */
    private fun apiUpdateLeave(){
        // The file name sent is whatever the file-name label currently shows.
        val fileList = dialogTvFileName?.text.toString()
        leave?.let { leave ->
            PrefsHelperB.token?.let { token ->
                val payload = EditLeavePayload(
                    token = token,
                    cus_id = PrefsHelperB.cusId!!,
                    leave_token = leave.leaveToken,
                    leave_id = leave.leaveId,
                    leave_start_time = sendStartDate.toString(),
                    leave_end_time = sendEndDate.toString(),
                    leave_description = addEditTextDescription?.text.toString().trim(),
                    leave_by = PrefsHelperB.accountId.toString(),
                    leave_type_id = leave.leaveTypeId,
                    leave_type_name = leave.leaveType,
                    leave_file_name = fileList,
                    leave_day_type = valueRadio.toString(),
                    days = doubleDuration,
                    days_before = leave.duration,
                    is_revise = leave.leaveStatus == 4,
                    attachments = attachmentAddToSubmit

                    )

                    presenter.apiUpdateLeave(payload)

                // Each removed server attachment gets its own delete call, issued right after the
                // update request and without waiting for it.
                if (attachmentDelete.isNotEmpty()){
                    attachmentDelete.forEach {
                        val file = AttachmentFileDelete(
                            cus_id = it.cus_id,
                            file_id = it.id,
                            id = it.leave_id,
                            token =token
                        )
                        presenter.apiDeleteAttachment(file)
                    }

                }
            }
        }
    }

    /**
     * Sets the start date from a calendar pick and writes it to both the add and edit fields,
     * formatted as dd MMMM yyyy for display and yyyy-MM-dd for sending. It then keeps the end date
     * consistent: it copies the start when there is no end, moves the end to the start when it
     * lies before it, and otherwise clamps it with lessThanEndDate.
     */
    private fun checkingDate(year: Int, month: Int, day: Int) {

        val calendar = Calendar.getInstance()
        // Calendar.set keeps the current time of day; only the date part is formatted.
        calendar.set(year, month, day)
        val milliTime = calendar.time.time
        val date = Date(milliTime)

        val formatStart = SimpleDateFormat("dd MMMM yyyy")
        val dateStart = formatStart.format(date)

        val formatSendStart = SimpleDateFormat("yyyy-MM-dd")
        val dateSendStart = formatSendStart.format(date)

        sendStartDate = dateSendStart

        addEtStartDate?.setText(dateStart)
        addEtStartDate?.error = null
        editEtStartDate?.setText(dateStart)
        editEtStartDate?.error = null

        if (currEndDate == HashMap<String, Int>()) {
            currEndDate = hashMapOf("year" to year, "month" to month, "day" to day)
            addEtEndDate?.setText(dateStart)
            addEtEndDate?.error = null
            editEtEndDate?.setText(dateStart)
            editEtEndDate?.error = null

            sendEndDate = dateSendStart
        } else {
            // A negative result means the end lies before the new start. For example, an end on
            // day 8 and a start on day 10 give -2, so the end moves to day 10.
            if (diffDaysStart(year, month, day) < 0) {
                currEndDate = hashMapOf("year" to year, "month" to month, "day" to day)
                addEtEndDate?.setText(dateStart)
                addEtEndDate?.error = null
                editEtEndDate?.setText(dateStart)
                editEtEndDate?.error = null

                sendEndDate = dateSendStart
            } else {
                lessThanEndDate(year, month, day)
            }
        }
    }

    private fun apiUpload(file: File?) {
        val reqBody = MultipartBody.Builder().setType(MultipartBody.FORM)
        if (file != null) {
            val ext = AppInfo.getFileExtension(file)
            val extLower = ext.toLowerCase()
            val imageBody = RequestBody.create(MediaType.parse("image/*"), file)
            val pdfBody = RequestBody.create(MediaType.parse("application/pdf"), file)
            if (extLower == "jpg" || extLower == "jpeg" || extLower == "png") {
                reqBody.addFormDataPart("fileKey", file.name, imageBody)
            }
            if (extLower == "pdf") {
                reqBody.addFormDataPart("fileKey", file.name, pdfBody)
            }
        }
        reqBody.addFormDataPart("token", PrefsHelperB.token ?: "")
        reqBody.addFormDataPart("cus_id", PrefsHelperB.cusId!!)

        val requestBody = reqBody.build()
        ApiClient().apiService.uploadLeave(requestBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<LeaveUploadResponse> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                // Every answer, success or not, counts toward isCounter, so checkIsDone fires once
                // all uploads have answered. A failed file is missing from attachmentAddToSubmit,
                // and the update goes ahead without it.
                override fun onNext(t: LeaveUploadResponse) {
                    if (t.responseCode == 200) {
                        attachmentAddToSubmit.add(t.fileName)
                    } else {
                        showToast("Code: ${t.responseCode}Message: ${t.message}")
                    }
                    isCounter += 1
                    checkIsDone()
                }

                override fun onError(e: Throwable) {
                    showToast("OnError: ${e.message}")
                    isCounter += 1
                    checkIsDone()
                }
            })
    }

    /**
     * Hides the edit attachment list when it is empty and rebinds the adapter to the current
     * attachmentEdit contents.
     */
    private fun checkAttachmentEdit() {
        if (attachmentEdit.size > 0) {
            rvEditLeave?.visibility = View.VISIBLE
        } else {
            rvEditLeave?.visibility = View.GONE
        }

        attchEdiAdapter.setList(attachmentEdit)
    }

    /**
     * Returns the top-level MIME type for the extension in a URL. For example, a .jpg URL maps to
     * image/jpeg and returns "image", and a .pdf URL returns "application". An extension the map
     * does not know, or a missing one, gives null.
     */
    private fun checkFileType(url: String): String? {
        val e = MimeTypeMap.getFileExtensionFromUrl(url)
        return e?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }?.substringBefore("/")
    }

    /**
     * With three new files, the update is sent when the third upload response arrives, whichever
     * order the responses come in.
     */
    private fun checkIsDone() {
        if (isCounter == attachmentAdd.size) {
            apiUpdateLeave()
        }
    }

    /**
     * Dismisses the same dialog as hideLoadingDialog, but without checking whether it is showing.
     */
    @Suppress("DEPRECATION")
    private fun dismissProgress() {
        dialogAvi?.dismiss()
    }

    /**
     * Fills the edit dialog from the stored leave and the detail data: day type, dates, duration,
     * description and attachments. It ends with a balance call in edit mode. The dates must be in
     * currStartDate before that call, because the annual-leave span is counted from them.
     */
    private fun displayDataEditLeave(view: View, detail: Data) {
        leave?.let {
            editTvLeaveType?.text = it.leaveType

            val radioOne = radioGroup?.findViewById<RadioButton>(R.id.radio_full)
            val radioTwo = radioGroup?.findViewById<RadioButton>(R.id.radio_first_half)
            val radioThree = radioGroup?.findViewById<RadioButton>(R.id.radio_second_half)

            doubleDuration = it.duration.toDouble()

            // Maps the stored day type to a radio: 0 is first half, 1 full day and 2 second half.
            // Checking a radio goes through the group listener set in showEditDialog, which sets
            // valueRadio and clears the dates. The dates are therefore filled in only after this
            // block.
            when (it.leaveDayType) {
                0 -> {
                    radioTwo?.isChecked = true
                    radioOne?.isChecked = false
                    radioThree?.isChecked = false
                }
                1 -> {
                    radioTwo?.isChecked = false
                    radioOne?.isChecked = true
                    radioThree?.isChecked = false
                }
                2 -> {
                    radioTwo?.isChecked = false
                    radioOne?.isChecked = false
                    radioThree?.isChecked = true
                }
            }

            //original format date
            val formatStartD = SimpleDateFormat("EEE, dd MMM yyyy", Locale.US)
            //original format date
            val formatEndD = SimpleDateFormat("EEE, dd MMM yyyy", Locale.US)
            //new format date
            val formatStart = SimpleDateFormat("dd MMMM yyyy", Locale.US)
            //new format date
            val formatEnd = SimpleDateFormat("dd MMMM yyyy", Locale.US)
            //new format send date
            val formatSendStart = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val formatSendEnd = SimpleDateFormat("yyyy-MM-dd", Locale.US)

            // The stored dates must match EEE, dd MMM yyyy in US English; parse throws
            // ParseException on any other shape.
            val dateStartA = formatStartD.parse(it.leaveStartDate)
            val dateEndA = formatEndD.parse(it.leaveEndDate)
            val dateStart = formatStart.format(dateStartA)
            val dateEnd = formatEnd.format(dateEndA)

            sendStartDate = formatSendStart.format(dateStartA)
            sendEndDate = formatSendEnd.format(dateEndA)

            // Fills the year/month/day maps so the calendars open on the stored dates and
            // reformatMaxDay has a start to count from.
            initValueCalendar(sendStartDate ?: "", sendEndDate ?: "")
            //set data display

            val etStartDate = view.findViewById<EditText>(R.id.dialog_edit_et_start_date)
            etStartDate.setText(dateStart.toString())
            val etEndDate = view.findViewById<EditText>(R.id.dialog_edit_et_end_date)
            etEndDate.setText(dateEnd.toString())
            val tvDuration = view.findViewById<TextView>(R.id.dialog_edit_tvDuration)
            tvDuration.text = "${it.duration} ${getString(R.string.days)}"//set data description
            val etDescription = view.findViewById<EditText>(R.id.dialog_edit_etDescription)
            etDescription.setText(detail.leaveDescription)

            // An existing single document file is shown by name, and the button for adding a
            // supporting document is hidden.
            if (detail.leaveDocFile != "") {
                val tvFile = view.findViewById<TextView>(R.id.dialog_edit_tv_filename)
                tvFile.text = detail.leaveDocFile
                buttonSupport?.visibility = View.GONE
            }

            if (detail.fileUrl != "") {
                when (detail.fileUrl.substringAfterLast(".")) {
                    "jpg" -> {
                    }
                    "png" -> {
                    }
                    "jpeg" -> {
                    }
                }
            }

            // Server attachments are listed with the file name as both name and path.
            // attachmentTemp keeps the originals so the delete listener can tell them from newly
            // picked files.
            if (detail.attachments.isNotEmpty()) {
                attachmentTemp = detail.attachments
                for (item in detail.attachments) {
                    attachmentEdit.add(AttachmentSummary(item.file_name, item.file_name))
                }
                checkAttachmentEdit()
            }
            onLoadBalance()
            // Passes the request's current days, so the balance limit in edit mode includes them.
            apiPersonalSettingLeave("edit", it.duration)
        }
    }

    /**
     * Days from currStartDate to the given date, positive when the given date is later.
     * Milliseconds are divided by 86 400 000 and the result truncates toward zero: a start on day
     * 10 and a pick on day 13 give 3.
     */
    private fun diffDaysEnd(year: Int, month: Int, day: Int): Long {
        val date =
                Date(currStartDate["year"]!!, currStartDate["month"]!!, currStartDate["day"]!!)

        val dateEnd = Date(year, month, day)

        return (dateEnd.time - date.time) / (1000 * 60 * 60 * 24)
    }

    /**
     * Days from the given date to currEndDate, positive when the end is later. Both sides use the
     * same Date(year, month, day) constructor, so only their difference is used, and a day number
     * past the month end rolls into the next month.
     */
    private fun diffDaysStart(year: Int, month: Int, day: Int): Long {
        val startDate = Date(year, month, day)
        val endDate =
                Date(currEndDate["year"]!!, currEndDate["month"]!!, currEndDate["day"]!!)
        return (endDate.time - startDate.time) / (1000 * 60 * 60 * 24)
    }

    /**
     * Shows the balance text again and hides its spinner; it is called from both onComplete and
     * onError of the balance call.
     */
    private fun doneLoadBalance() {
        addTvBalance?.visibility = View.VISIBLE
        loadBalance?.visibility = View.GONE
    }

    private fun doneLoadDuration() {
        dialogTvDuration?.visibility = View.VISIBLE
        loadDuration?.visibility = View.GONE
    }

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "SimpleDateFormat")
    private fun getLeaveSummary(accId: Int) {
        val view =
            layoutInflater.inflate(R.layout.dialog_leave_summary, null)
        if (view != null) {
            leaveTypes.clear()
            val leaveSummaryRV = view.findViewById<RecyclerView>(R.id.rv_leave_summary)
            leaveSummaryRV.layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
            view.findViewById<RecyclerView>(R.id.rv_leave_summary).adapter = leaveSummaryAdapter
            leaveSummaryAdapter.setList(leaveTypes)

            getLeaveSummaryData(
                viewLeaveSummary = view,
                accId = accId
            )
        }
        leaveSummaryDialog = BottomSheetDialog(view.context).apply {
            setContentView(view)
        }
        leaveSummaryDialog?.show()
    }

    /**
     * Requests the leave types for accId and hands the answer to LeaveSummaryObserver along with
     * the sheet view and this fragment. Nothing is requested when the view, token or cusId is
     * null.
     */
    private fun getLeaveSummaryData(
        viewLeaveSummary: View?,
        accId: Int
    ) {
        viewLeaveSummary?.let { view ->
            PrefsHelperB.token?.let { token ->
                PrefsHelperB.cusId?.let { cusId ->
                    ApiClient().apiService.listLeaveType(
                        LeaveTypePayload(token, true, cusId, true, accId)
                    )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            LeaveSummaryObserver(
                                view, this@LeaveDetailFragment
                            )
                        )
                }
            }
        }
    }

    private fun hideContainerBalance() {
        addContainerBalance?.visibility = View.GONE
    }

    /**
     * Dismisses the balance-error snackbar, if it is shown, once a later balance call succeeds.
     */
    private fun hideSnackIndefinite() {
        snackBarDialogAdd?.let {
            if (it.isShown) it.dismiss()
        }
    }

    private fun initAttachmentRvEdit() {
        // Clears the edit list, the new files and pending deletions before binding, so entries
        // from an earlier edit do not carry over.
        attachmentAdd.clear()
        attachmentEdit.clear()
        attachmentDelete.clear()
        // The adapter instance is reused across dialogs; only its list and click listener are set
        // again here.
        rvEditLeave?.layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
        rvEditLeave?.adapter = attchEdiAdapter
        attchEdiAdapter.setList(attachmentEdit)
        attchEdiAdapter.setOnItemClickListener(object : AttachmentListAdapter.OnItemClickListener {
            override fun onDeleteItem(view: View, item: AttachmentSummary, position: Int) {
                attachmentEdit.remove(item)

                val listAttachmentLeave = attachmentTemp.find {
                    it.file_name == item.filename
                }

                // Already uploaded attachments are marked for deletion; new ones are just dropped
                if (listAttachmentLeave != null) attachmentDelete.add(listAttachmentLeave)
                else attachmentAdd.remove(item)

                checkAttachmentEdit()
            }
        })

        checkAttachmentEdit()
    }

    /**
     * Needs realMaxDay from reformatMaxDay, or the !! throws. With no start date set, no range is
     * applied.
     */
    private fun initCalendarEnd(view: View) {
        if (addBackDate != null && addMaxDay != null && currStartDate.isNotEmpty()) {
            val year = currStartDate["year"]!!
            val month = currStartDate["month"]!!
            val day = currStartDate["day"]!!

            val instance: Calendar = Calendar.getInstance()
            val endInstance: Calendar = Calendar.getInstance()
            instance.set(year, month, day + 0)
            // Example: a start on day 10 with realMaxDay 6 allows picks from day 10 to day 16. A
            // day past the month end rolls over through Calendar.
            endInstance.set(year, month, day + realMaxDay!!)
            view.findViewById<CalendarView>(R.id.calendarLeave)
                .setMinDate(instance.time.time)
            view.findViewById<CalendarView>(R.id.calendarLeave)
                .setMaxDate(endInstance.time.time)
        }
    }

    /**
     * Sets only the earliest selectable start: today minus addBackDate days, so "7" allows picks
     * up to a week back. No latest date is set, and nothing happens until the balance response has
     * filled both limits.
     */
    private fun initCalendarStart(view: View) {
        if (addBackDate != null && addMaxDay != null) {
            val instance: Calendar = Calendar.getInstance()
            val year: Int = Calendar.getInstance().get(Calendar.YEAR)
            val month: Int = Calendar.getInstance().get(Calendar.MONTH)
            val day: Int = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
            instance.set(year, month, day - addBackDate!!.toInt())
            view.findViewById<CalendarView>(R.id.calendarLeave)
                .setMinDate(instance.time.time)
        }
    }

    /**
     * Turns yyyy-MM-dd strings into the year/month/day maps. DateUtils first rewrites each value
     * into the yyyy-MM-dd'T'HH:mm:ss'Z' pattern, which is then parsed and read back through
     * Calendar.
     */
    private fun initValueCalendar(start: String, end: String) {
        val fromDateClone = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        val dateStart = DateUtils.parse(start, "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss'Z'")
            .let { fromDateClone.parse(it) }
        val dateEnd = DateUtils.parse(end, "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss'Z'")
            .let { fromDateClone.parse(it) }

        currStartDate = Calendar.getInstance().apply {
            time = dateStart
        }.let {
            hashMapOf(
                "year" to it[Calendar.YEAR],
                "month" to it[Calendar.MONTH],
                "day" to it[Calendar.DAY_OF_MONTH]
            )
        }

        currEndDate = Calendar.getInstance().apply {
            time = dateEnd
        }.let {
            hashMapOf(
                "year" to it[Calendar.YEAR],
                "month" to it[Calendar.MONTH],
                "day" to it[Calendar.DAY_OF_MONTH]
            )
        }
    }

    private fun lessThanEndDate(year: Int, month: Int, dayOfMonth: Int) {
        if (spinnerTypeValue == "Annual Leave") {
            if (diffDaysStart(year, month, dayOfMonth + realMaxDay!!) > 0) {
                val selectedDateEnd = Calendar.getInstance()
                selectedDateEnd.set(year, month, dayOfMonth + realMaxDay!!)
                val milliStartDate = selectedDateEnd.time.time
                val simpleDateLongFormat = SimpleDateFormat("dd MMMM yyyy")
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")

                val tempEndDate = simpleDateLongFormat.format(Date(milliStartDate))
                val tempSendEndDate = simpleDateFormat.format(Date(milliStartDate))
                // The stored day may exceed the month length, such as 35; later readers pass it
                // through Calendar.set or Date, which roll it into the next month.
                currEndDate = hashMapOf(
                    "year" to year, "month" to month, "day" to dayOfMonth + realMaxDay!!
                )
                addEtEndDate?.setText(tempEndDate)
                addEtEndDate?.error = null

                editEtEndDate?.setText(tempEndDate)
                editEtEndDate?.error = null
                sendEndDate = tempSendEndDate
            }
        } else {
            if (diffDaysStart(year, month, dayOfMonth + addMaxDay!!.toDouble().toInt()) > 0) {
                val selectedDateEnd = Calendar.getInstance()
                selectedDateEnd.set(year, month, dayOfMonth + addMaxDay!!.toDouble().toInt())
                val milliStartDate = selectedDateEnd.time.time
                val simpleDateLongFormat = SimpleDateFormat("dd MMMM yyyy")
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")

                val tempEndDate = simpleDateLongFormat.format(Date(milliStartDate))
                val tempSendEndDate = simpleDateFormat.format(Date(milliStartDate))
                currEndDate = hashMapOf(
                    "year" to year, "month" to month, "day" to dayOfMonth + addMaxDay!!.toDouble().toInt()
                )
                addEtEndDate?.setText(tempEndDate)
                addEtEndDate?.error = null

                editEtEndDate?.setText(tempEndDate)
                editEtEndDate?.error = null
                sendEndDate = tempSendEndDate
            }
        }
    }

    /**
     * Hides the balance text and shows its spinner until doneLoadBalance runs.
     */
    private fun onLoadBalance() {
        addTvBalance?.visibility = View.GONE
        loadBalance?.visibility = View.VISIBLE
    }

    private fun onLoadDuration() {
        dialogTvDuration?.visibility = View.GONE
        loadDuration?.visibility = View.VISIBLE
    }

    /**
     * Starts a download and shows its status icons inside rootLeaveDetail of the fragment layout.
     */
    internal fun onDownloadClick(url: String, dirPath: String, fileName: String, ext: String, view: View) {
        val root = rootView.findViewById<RelativeLayout>(R.id.rootLeaveDetail)
        requestDownload(url, dirPath, fileName, ext, root)
    }

    private fun openFilePicker() {
        val intent: Intent
        intent = Intent(Intent.ACTION_GET_CONTENT)
        val mimeTypes = arrayOf("image/png", "image/jpg", "image/jpeg", "application/pdf")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        } else {
            var mimeTypesStr = ""
            for (s in mimeTypes) {
                mimeTypesStr += "$s|"
            }
            intent.type = mimeTypesStr.substring(0, mimeTypesStr.length - 1)
        }
        // The picker's result comes back with LEAVE_LIST_FILE_CODE.
        startActivityForResult(intent, LEAVE_LIST_FILE_CODE)
    }

    /**
     * Opens the image viewer activity for one URL, without a transition animation.
     */
    private fun openImageDialog(url: String) {
        val intent = Intent(mActivity, LeaveAttachmentImage::class.java)
        intent.putExtra("URL_IMAGE", url)
        startActivity(intent)
        activity?.overridePendingTransition(0,0)
    }

    // Extends the maximum leave span by the weekend days it covers, repeating for the added days
    private fun reformatMaxDay() {
        // Trace with addMaxDay "5" and a Friday start: maxDayNumber starts at 4. The first pass
        // checks offsets 0–4 (Fri to Tue) and finds Sat and Sun, so counter is 2 and the result is
        // 6. The second pass checks offsets 5–6 (Wed, Thu) and finds no weekend, so the loop ends.
        // realMaxDay is 6, letting the end reach Thursday: five weekdays in all.
        var counter = 0
        var iterableNumber = 0
        var maxDayNumber = addMaxDay!!.toInt() - 1
        // Each pass checks only the days added by the previous pass and stops when they contain no
        // weekend day. If tempMaxDay is 0 on entry, no pass runs and realMaxDay is addMaxDay - 1.
        while (tempMaxDay != 0) {
            counter = 0

            val iterableEnd = if (tempMaxDay == null) {
                addMaxDay!!.toInt()
            } else {
                tempMaxDay!! + iterableNumber
            }

            for (i in iterableNumber until iterableEnd) {
                val instance: Calendar = Calendar.getInstance()
                instance[Calendar.YEAR] = currStartDate["year"]!!
                instance[Calendar.MONTH] = currStartDate["month"]!!
                instance[Calendar.DAY_OF_MONTH] = currStartDate["day"]!! + i

                val widgetDayOfWeek = instance[Calendar.DAY_OF_WEEK]
                // Calendar.DAY_OF_WEEK is 1 for Sunday and 7 for Saturday.
                if (widgetDayOfWeek == 1 || widgetDayOfWeek == 7) counter++
                iterableNumber++
            }

            tempMaxDay = counter
            maxDayNumber += counter
        }

        realMaxDay = maxDayNumber
    }

    /**
     * Downloads a file into the app's Documents/WMS folder through PRDownloader. It posts a
     * notification at the start and updates the same notification on success or failure. It also
     * switches the status icons inside `v` between loading, success and error.
     */
    private fun requestDownload(url: String?, dirPath: String?, filename: String?, fileExtension: String?, v: View){
        val downloadInfo = "$url, $dirPath, $filename, $fileExtension"

        v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.VISIBLE
        v.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
        v.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
        v.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE

        // Current milliseconds cut to Int give the notification id, reused below so the result
        // replaces the "in progress" notification.
        val notifyId = System.currentTimeMillis().toInt()

        val path: File? = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        val dir = File(path, "WMS")
        val file = File(dir, filename)

        // The content URI is built before the download, so the notification and the success icon
        // can open the file once it has been written. The authority must match a FileProvider
        // declared by the app, or getUriForFile throws.
        val photoUri = FileProvider.getUriForFile(mActivity, "com.solroren.lm.wmsmobile_file", file)
        val mime: String? = getActivity()?.contentResolver?.getType(photoUri)

        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(photoUri,mime)
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        val flags: Int
        val stackBuilder: PendingIntent

        // Android M and later get an immutable PendingIntent; older versions update an existing
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            flags = PendingIntent.FLAG_IMMUTABLE
            stackBuilder = PendingIntent.getActivity(
                mActivity, 0, intent,
                flags)
        } else{
            flags = PendingIntent.FLAG_UPDATE_CURRENT
            stackBuilder = PendingIntent.getActivity(
                mActivity, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT)
        }

        val builder = NotificationCompat.Builder(mActivity, "com.solroren.lm.wmsmobile")
            .setSmallIcon(R.mipmap.ic_axdif)
            .setContentTitle(filename)
            .setContentText("Download in progress")
            .setAutoCancel(true)
            .setContentIntent(stackBuilder)

        // On Android O and later, the channel used by the builder is created before the first
        // notify, so the notification can be shown.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            val name = getString(R.string.app_name)
            val descriptionText = getString(R.string.description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("com.solroren.lm.wmsmobile", name, importance).apply {
                description = descriptionText
            }

            val notificationManager: NotificationManager? = getActivity()?.getSystemService(
                NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }

        NotificationManagerCompat.from(mActivity).notify(notifyId, builder.build())

        val downloadId = PRDownloader.download(url, dirPath, filename)
            .build()
            .setOnStartOrResumeListener{

            }.setOnPauseListener {

            }.setOnCancelListener {

            }.setOnProgressListener { progress ->

            }.start(object : OnDownloadListener {
                // Once the download completes, tapping the success icon opens the file with the
                // viewer intent; a missing viewer app is reported as a toast.
                override fun onDownloadComplete() {
                    builder.setContentText("Download Completed")
                    NotificationManagerCompat.from(mActivity).notify(notifyId, builder.build())

                    v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                    v.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
                    v.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE

                    v.findViewById<ImageView>(R.id.fileDownloadSuccess).setOnClickListener {
                        try{
                            mActivity.startActivity(intent)
                        } catch (e: Exception){
                            Toast.makeText(mActivity, e.localizedMessage, Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                // On failure the error text replaces the notification content and the error icon
                // is shown.
                override fun onError(error: Error?) {
                    builder.setContentText(error.toString())
                    NotificationManagerCompat.from(mActivity).notify(notifyId, builder.build())

                    v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                    v.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE
                }

            })
    }

    /**
     * Clears the date text in both the add and edit fields, empties the date maps and nulls the
     * send dates, so every "no date" check treats the dates as unset.
     */
    private fun resetSelectedDate(){
        addEtStartDate?.setText("")
        addEtEndDate?.setText("")

        editEtStartDate?.setText("")
        editEtEndDate?.setText("")
        currStartDate = HashMap()
        currEndDate = HashMap()
        this.sendStartDate = null
        this.sendEndDate = null
    }

    /**
     * Rebuilds the approval history: first a row for the requester's own submission, then one row
     * per approver. A tap on the edit action in that list opens the edit dialog with the given
     * detail data.
     */
    private fun setApprover(approver: List<DetailApprover>, b: Data) {
        this.listApprover.clear()


        // The first row reads createdAt, approvalStatus and userName with !!. fetchDetailResponse
        // sets them before it calls this method, so it must run after them.
        listApprover.add(ApproverData(getString(R.string.leave), createdAt!!, "", approvalStatus!!, userName!!, PrefsHelperB.accountId!!.toInt(), false))

        for (u in approver){
            listApprover.add(ApproverData(getString(R.string.leave),u.approvedDate, u.approvedNote, u.approvedStatus, u.name , u.accountId, true))
            when {
                u.approvedStatus != 0 && u.approvedStatus != 4 -> {
                    u.approvedStatus
                }
            }
        }

        rootView.findViewById<RecyclerView>(R.id.rv_approval).layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)

        // The adapter gets the requester's account id together with the list; edit taps arrive
        // through onTapEdit.
        adapterApproval = ApprovalHistoryAdapter(listApprover, this.accIdRequest, mActivity)
        adapterApproval?.setOnItemClickListener(object : ApprovalHistoryAdapter.OnItemClickListener{
            override fun onTapEdit(view: View, item: ApproverData, position: Int) {
                showEditDialog(b)
            }
        })
        rootView.findViewById<RecyclerView>(R.id.rv_approval).adapter = adapterApproval

        adapterApproval!!.notifyDataSetChanged()
    }

    /**
     * Builds a status change for this single leave and sends it through the presenter. Callers
     * pass 3 with an empty comment to approve, and 0 with the remark to reject. The exceptional,
     * overtime and claim lists are sent empty.
     */
    private fun setDataLeave(comment: String, approve: Int){
        val listLeaveDay : ArrayList<LeaveDataPayload> = ArrayList()
        val leaveDay = LeaveDataPayload(
            this.approvedBySend!!,
            this.approvedLevelSend!!.toString(),
            this.durationSend!!,
            this.leaveDayTypeSend!!,
            this.leaveTokenSend!!,
            this.leaveTypeSend!!,
            this.leaveTypeIdSend!!.toString()
        )
        val listExceptional : ArrayList<ExcDataPayload> = ArrayList()
        val listOvertime : ArrayList<OvertimeDataPayload> = ArrayList()
        val listClaim : ArrayList<ClaimDataPayload> = ArrayList()

        listLeaveDay.add(leaveDay)

        val dataStatus = ChangeStatusPayload("Workforce Management Systems",PrefsHelperB.cusId!!.toInt(),"wms", listExceptional, listLeaveDay, listOvertime, listClaim, comment, approve, PrefsHelperB.token!!)

        presenter.apiApproval(dataStatus)
    }

    /**
     * Sends the request back for revision with the approver's remark, using the fields copied from
     * the detail response.
     */
    private fun setDataRevise(comment: String){
        val revise = LeaveRevisePayload(
            "Workforce Management Systems",
            this.approvedBySend!!,
            PrefsHelperB.cusId!!.toInt(),
            "wms",
            this.leaveTokenSend!!,
            this.leaveTypeSend!!,
            comment,
            PrefsHelperB.token!!
        )

        presenter.apiRevision(revise)
    }

    /**
     * Rebuilds `leave` from the detail data and converts each approver to a LeaveApprover. Null
     * description, document and URL become empty strings, and the selection and approval flags
     * start out false.
     */
    private fun setLeaveModel(data: Data, approver: List<DetailApprover>) {
        val leaveApprover : ArrayList<LeaveApprover> = ArrayList()

        for(a in approver){
            leaveApprover.add(LeaveApprover(a.name, a.accountId, a.approvedDate, a.approvedStatus, a.approvedNote))
        }

        // The time shows a single value when start and end are equal, otherwise "start - end".
        val time = if(data.leaveStartTime == data.leaveEndTime){
            data.leaveStartTime
        } else{
            data.leaveStartTime + " - " + data.leaveEndTime
        }

        val desc = data.leaveDescription
        val docFile = data.leaveDocFile
        val status = data.leaveStatus.toString()

        val docFileSafecast = docFile ?: ""
        val descCert = desc ?: ""
        val fileUrlSafecast = data.fileUrl ?: ""

        leave = Leave(
            data.leaveId.toString(),
            data.leaveBy,
            data.uName,
            data.duration,
            data.leaveDescription,
            leaveApprover,
            data.leaveDate,
            data.leaveType,
            data.leaveTypeId,
            data.leaveDayType,
            time,
            data.leaveStartTime,
            data.leaveEndTime,
            data.leaveToken,
            data.leaveStatus,
            status,
            data.approvedBy,
            data.approvedLevel,
            docFileSafecast,
            fileUrlSafecast,
            isRequiredAtt = false,
            isApproval = false,
            isSelected = false
        )
    }

    /**
     * Sets PRDownloader's read and connect timeouts to 30 s and then replaces the process-wide
     * StrictMode VM policy with a default builder's policy.
     */
    private fun setPRDownloader(){
        val config = PRDownloaderConfig.newBuilder()
            .setReadTimeout(30_000)
            .setConnectTimeout(30_000)
            .build()
        PRDownloader.initialize(mActivity, config)

        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
    }

    /**
     * Makes the edit dialog draw under a transparent status bar. API 19–20 get the translucent
     * flag, KitKat and later get the layout-fullscreen flags, and Lollipop and later clear the
     * flag and set a transparent color. API 27–28 have the translucent flag added back.
     */
    private fun setStatusBar(dialog: AlertDialog?) {
        if (Build.VERSION.SDK_INT in 19..20) {
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dialog?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog?.window?.statusBarColor = Color.TRANSPARENT
        }
        if (Build.VERSION.SDK_INT in 27..28) {
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    private fun showContainerBalance(){
        addContainerBalance?.visibility = View.VISIBLE
    }

    /**
     * Shows the non-cancelable approve confirmation dialog; Yes sends status 3 and No cancels it.
     */
    private fun showDialogApprove(){

        val mBuilder = AlertDialog.Builder(mActivity)
        val mViewDialog = layoutInflater.inflate(R.layout.dialog_approve, null)
        val btnBack: Button = mViewDialog.findViewById(R.id.btn_no)

        val btnYes: Button = mViewDialog.findViewById(R.id.btn_yes)
        val btnYesLoading: ProgressBar = mViewDialog.findViewById(R.id.loading_yes)

        mBuilder.setView(mViewDialog)
        mBuilder.setCancelable(false)

        dialogApprove = mBuilder.create()
        dialogApprove?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogApprove?.show()

        btnBack.setOnClickListener { onApproveCancel(it) }

        btnYes.setOnClickListener { onApproveConfirm(btnYes, btnYesLoading, btnBack, it) }
    }

    // Approve, reject and revise taps within CLICK_TIME_INTERVAL of the last one are ignored.
    private fun onApproveClick(fragment: LeaveDetailFragment, view: View) {
        val now = System.currentTimeMillis()
        // Example: with the last tap at 1000 ms, a tap at 1200 ms (gap 200 < 300) is ignored and
        // one at 1400 ms is accepted. The three buttons share mLastClickTime, so a reject tap 100
        // ms after an approve tap is ignored as well.
        if (now - fragment.mLastClickTime < fragment.CLICK_TIME_INTERVAL) return
        fragment.mLastClickTime = now
        fragment.showDialogApprove()
    }

    private fun onRejectClick(fragment: LeaveDetailFragment, view: View) {
        val now = System.currentTimeMillis()
        if (now - fragment.mLastClickTime < fragment.CLICK_TIME_INTERVAL) return
        fragment.mLastClickTime = now
        fragment.showDialogReject()
    }

    private fun onReviseClick(fragment: LeaveDetailFragment, view: View) {
        val now = System.currentTimeMillis()
        if (now - fragment.mLastClickTime < fragment.CLICK_TIME_INTERVAL) return
        fragment.mLastClickTime = now
        fragment.showDialogRevise()
    }

    // The requester's name opens their leave balances.
    private fun onRequesterNameClick(fragment: LeaveDetailFragment, data: Data, view: View) {
        fragment.getLeaveSummary(data.leaveBy)
    }

    private fun onAttachmentImageClick(fragment: LeaveDetailFragment, url: String, view: View) {
        fragment.openImageDialog(url)
    }

    //Approve
    private fun onApproveCancel(view: View) {
        dialogApprove?.cancel()
    }

    /**
     * Swaps Yes for a spinner and makes No unclickable, so the request can't be sent twice or
     * cancelled halfway; the presenter closes the dialog through hideDialogApprove.
     */
    private fun onApproveConfirm(btnYes: Button, loadingYes: ProgressBar, btnNo: Button, view: View) {
        btnYes.visibility = View.GONE
        loadingYes.visibility = View.VISIBLE
        btnNo.isClickable = false
        setDataLeave("", 3)
    }

    //Reject
    private fun showDialogReject() {
        // Shows the reject dialog. The trimmed remark must not be blank; otherwise a toast is
        // shown and nothing is sent.
        val builder = AlertDialog.Builder(mActivity)
        val mView = layoutInflater.inflate(R.layout.dialog_reject, null)

        val btnCancel = mView.findViewById<Button>(R.id.btn_no)
        val btnSubmit = mView.findViewById<Button>(R.id.btn_yes)
        val loadingSubmit = mView.findViewById<ProgressBar>(R.id.loading_yes)
        val etRemark = mView.findViewById<EditText>(R.id.remark_reject)

        builder.setView(mView)
        builder.setCancelable(false)

        dialogReject = builder.create()
        dialogReject?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogReject?.show()

        btnCancel.setOnClickListener {
            dialogReject?.cancel()
        }

        btnSubmit.setOnClickListener {
            val remark = etRemark.text.toString().trim()
            if (remark.isNotBlank()) {
                btnSubmit.visibility = View.GONE
                loadingSubmit.visibility = View.VISIBLE
                btnCancel.isClickable = false
                setDataLeave(remark, 0)
            } else {
                Toast.makeText(mActivity, "Remark can't be empty", Toast.LENGTH_SHORT).show()
            }
        }
    }

    //Revise
    private fun showDialogRevise() {
        // Shows the revise dialog, using the same remark rule as reject, and sends the remark
        // through setDataRevise.
        val builder = AlertDialog.Builder(mActivity)
        val mView = layoutInflater.inflate(R.layout.dialog_revise, null)

        val btnCancel = mView.findViewById<Button>(R.id.btn_no)
        val btnSubmit = mView.findViewById<Button>(R.id.btn_yes)
        val loadingSubmit = mView.findViewById<ProgressBar>(R.id.loading_yes)
        val etRemark = mView.findViewById<EditText>(R.id.remark_revise)

        builder.setView(mView)
        builder.setCancelable(false)

        dialogRevise = builder.create()
        dialogRevise?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogRevise?.show()

        btnCancel.setOnClickListener {
            dialogRevise?.cancel()
        }

        btnSubmit.setOnClickListener {
            val remark = etRemark.text.toString().trim()
            if (remark.isNotBlank()) {
                btnSubmit.visibility = View.GONE
                loadingSubmit.visibility = View.VISIBLE
                btnCancel.isClickable = false
                setDataRevise(remark)
            } else {
                Toast.makeText(mActivity, "Remark can't be empty", Toast.LENGTH_SHORT).show()
            }
        }
    }

    //Edit Leave
    @SuppressLint("SetTextI18n")
    private fun showEditDialog(data: Data) {

        // Builds the full-screen edit dialog and points every shared field reference at its views,
        // so the balance, duration and date callbacks write into this dialog. A new dialog
        // replaces those references each time it opens.
        val builder = AlertDialog.Builder(mActivity, android.R.style.Theme_Light)
        val mView = layoutInflater.inflate(R.layout.dialog_edit_leave, null)
        rootViewAddDialog = mView.findViewById(R.id.dialogEditRoot)

        val btnBack = mView.findViewById<LinearLayout>(R.id.buttonImageViewBack)
        val btnSubmit = mView.findViewById<Button>(R.id.dialog_edit_rl_update_leave)
        buttonSupport = mView.findViewById(R.id.dialog_edit_rl_support_document)
        editTvLeaveType = mView.findViewById(R.id.dialog_edit_tv_leave_type)
        editEtStartDate = mView.findViewById(R.id.dialog_edit_et_start_date)
        editEtEndDate = mView.findViewById(R.id.dialog_edit_et_end_date)
        dialogTvDuration = mView.findViewById(R.id.dialog_edit_tvDuration)
        loadDuration = mView.findViewById(R.id.loadDuration)
        addEditTextDescription = mView.findViewById(R.id.dialog_edit_etDescription)
        addContainerBalance = mView.findViewById(R.id.ll_container_balance)
        dialogContainerDate = mView.findViewById(R.id.ll_container_date)
        addTvBalance = mView.findViewById(R.id.dialog_edit_tv_balance)
        addTvBalanceText = mView.findViewById(R.id.dialog_edit_tv_balance_text)
        loadBalance = mView.findViewById(R.id.loadBalance)
        radioGroup = mView.findViewById(R.id.dialog_edit_radioGroup)
        iconErrorType = mView.findViewById(R.id.iv_error_type)
        iconErrorRadio = mView.findViewById(R.id.dialog_edit_iv_error_radio)
        dialogTvFileName = mView.findViewById(R.id.dialog_edit_tv_filename)

        // Uses the stored leave type for the balance and duration calls; the type itself isn't
        // editable here.
        sendLeaveTypeID = leave?.leaveTypeId.toString()
        rvEditLeave = mView.findViewById(R.id.attachment_edit_leave)

        // Locks the date fields again until this dialog's balance response arrives.
        typeIsNull = true
        initAttachmentRvEdit()

        builder.setView(mView)
        dialogEditLeave = builder.create()
        dialogEditLeave?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogEditLeave?.show()

        setStatusBar(dialogEditLeave)

        btnBack.setOnClickListener {
            dialogEditLeave?.cancel()
        }

        buttonSupport?.setOnClickListener {
            openFilePicker()
        }

        // Records the chosen day type. Half-day choices disable the end field and show 0.5 days; a
        // full day shows "-" until a duration call runs.
        radioGroup?.setOnCheckedChangeListener { group, checkedId ->
            val radio = group?.findViewById<RadioButton>(checkedId)
            if (radio?.isChecked == true){
                when(checkedId){
                    R.id.radio_full -> {
                        valueRadio = "1"
                        editEtEndDate?.isEnabled = true
                        iconErrorRadio?.visibility = View.GONE
                        dialogTvDuration?.text = "-"
                    }

                    R.id.radio_first_half -> {
                        valueRadio="0"
                        editEtEndDate?.isEnabled = false
                        iconErrorRadio?.visibility = View.GONE
                        editEtEndDate?.setText(editEtStartDate?.text.toString())
                        dialogTvDuration?.text = "0.5 "+getString(R.string.days)
                    }

                    R.id.radio_second_half -> {
                        valueRadio = "2"
                        editEtEndDate?.isEnabled = false
                        iconErrorRadio?.visibility = View.GONE

                        editEtEndDate?.setText(editEtStartDate?.text.toString())
                        dialogTvDuration?.text = "0.5 "+getString(R.string.days)
                    }
                }
                // Runs last, so any dates, including the end text just copied, are cleared and
                // must be picked again for the new day type.
                resetSelectedDate()
            }
        }

        editEtStartDate?.setOnClickListener {
            if (typeIsNull) {
                showToast(getString(R.string.loading_balance))
            } else {
                showStartDateDialog()
            }
        }

        editEtEndDate?.setOnClickListener {
            if (typeIsNull){
                showToast(getString(R.string.loading_balance))
            } else {
                showEndDateDialog()
            }
        }

        // After validation, it resets the upload counter and list, shows the loading dialog, and
        // then uploads every new file, with checkIsDone sending the update after the last answer.
        // With no new files it sends the update at once.
        btnSubmit.setOnClickListener {
            if (validateEdit()) {
                isCounter = 0
                attachmentAddToSubmit.clear()
                showLoadingDialog()

                if (attachmentAdd.isNotEmpty()){
                    attachmentAdd.forEach {
                        val file = File(it.filepath)
                        apiUpload(file)
                    }
                } else {
                    apiUpdateLeave()
                }
            }
        }

        // The prefill runs after the radio listener is in place, so prefilling the day type goes
        // through that listener before the dates are filled in.
        displayDataEditLeave(mView, data)

        var keyboardListener: ViewTreeObserver.OnGlobalLayoutListener? = null
        // While the description has focus, a layout listener resizes the dialog to the area the
        // keyboard leaves visible. Any previous listener is removed first, so repeated focus
        // changes don't stack listeners.
        mView.findViewById<EditText>(R.id.dialog_edit_etDescription).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus){
                mView.findViewById<LinearLayout>(R.id.etDescription_wrapper).setBackgroundResource(R.drawable.cornerfull_stroke_blue)
                val dialogWindow = dialogEditLeave!!.window
                val view = mView.findViewById<RelativeLayout>(R.id.dialogEditRoot)
                keyboardListener?.let { view.viewTreeObserver.removeOnGlobalLayoutListener(it) }
                keyboardListener = ViewTreeObserver.OnGlobalLayoutListener {
                    val displayMetrics: DisplayMetrics = mView.resources.displayMetrics
                    /*NOTE: display height in pixels = windows height in pixels.*/
                    val displayHeight = displayMetrics.heightPixels
                    val r = Rect()
                    view.getWindowVisibleDisplayFrame(r)
                    val visibleHeight = r.height()
                    val amount = 150

                    // The keyboard counts as open when more than 150 px are hidden. For example, a
                    // display of 2000 px with 1200 px visible gives 1200 < 1850, so the dialog
                    // height becomes 1200.
                    if (visibleHeight < displayHeight - amount) {
                        val lp: WindowManager.LayoutParams? = dialogWindow?.attributes

                        /*NOTE: the window is shrunk in height by the virtual keypad; the dialog height
                   is set to the visible height.*/
                        lp?.let {
                            it.width = WindowManager.LayoutParams.MATCH_PARENT
                            it.height = visibleHeight
                        }
                        dialogWindow?.attributes = lp
                    } else {
                        val lp: WindowManager.LayoutParams? = dialogWindow?.attributes

                        /*NOTE: the window is expanded in height when virtual keypad is hidden; the dialog
                   height is set back to wrap its content.*/
                        lp?.let {
                            it.width = WindowManager.LayoutParams.MATCH_PARENT
                            it.height = WindowManager.LayoutParams.WRAP_CONTENT
                        }
                        dialogWindow?.attributes = lp
                    }

                }
                view.viewTreeObserver.addOnGlobalLayoutListener(keyboardListener)
            } else {
                mView.findViewById<LinearLayout>(R.id.etDescription_wrapper).setBackgroundResource(R.drawable.cornerfull_stroke_grey)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "SimpleDateFormat")
    private fun showStartDateDialog() {
        //region DATE DIALOG
        val dialogView: View = layoutInflater.inflate(R.layout.dialog_date_leave, null)
        bottomSheetDialog = BottomSheetDialog(dialogView.context)
        bottomSheetDialog.setContentView(dialogView)
        bottomSheetDialog.show()
        initCalendarStart(dialogView)
        if (currStartDate != HashMap<String, Int>()) {
            val calendar: Calendar = Calendar.getInstance()
            calendar.set(Calendar.YEAR, currStartDate["year"]!!)
            calendar.set(Calendar.MONTH, currStartDate["month"]!!)
            calendar.set(Calendar.DAY_OF_MONTH, currStartDate["day"]!!)
            val dateNow: Long = calendar.timeInMillis
            dialogView.findViewById<CalendarView>(R.id.calendarLeave).setDate(dateNow, true, true)
        }
        dialogView.findViewById<CalendarView>(R.id.calendarLeave).setOnDateChangeListener { _, year, month, day ->
            // "0" and "2" are the radio values where the leave spans a single day
            if (valueRadio == "0" || valueRadio == "2") {
                // For a half day, start and end are the same day, so both maps, both send dates
                // and all four fields get the picked date before the duration call.
                currStartDate = hashMapOf("year" to year, "month" to month, "day" to day)
                currEndDate = hashMapOf("year" to year, "month" to month, "day" to day)
                addEtEndDate?.isEnabled = false
                editEtEndDate?.isEnabled = false
                val selectedStartDate = Calendar.getInstance().apply { set(year, month, day) }
                val milTime = selectedStartDate.time
                val newDate = Date(milTime.time)
                val startDate = SimpleDateFormat("dd MMMM yyyy").format(newDate)
                sendStartDate = SimpleDateFormat("yyyy-MM-dd").format(newDate)
                sendEndDate = sendStartDate

                addEtStartDate?.setText(startDate)
                addEtEndDate?.setText(startDate)
                editEtStartDate?.setText(startDate)
                editEtEndDate?.setText(startDate)
                addEtStartDate?.error = null
                addEtEndDate?.error = null
                editEtStartDate?.error = null
                editEtEndDate?.error = null
                apiDurationLeave()
                bottomSheetDialog.dismiss()
            } else {
                // For a full day the end stays editable. The annual-leave span is recounted from
                // the new start, and then checkingDate keeps the end within it.
                currStartDate = hashMapOf("year" to year, "month" to month, "day" to day)
                addEtEndDate?.isEnabled = true
                editEtEndDate?.isEnabled = true
                tempMaxDay = null
                if (spinnerTypeValue == "Annual Leave") {
                    reformatMaxDay()
                }
                checkingDate(year, month, day)
                apiDurationLeave()
                bottomSheetDialog.dismiss()
            }

        }
        //endregion
    }

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "SimpleDateFormat")
    private fun showEndDateDialog() {
        //region DATE DIALOG
        val dialogView: View = layoutInflater.inflate(R.layout.dialog_date_leave, null)
        bottomSheetDialog = BottomSheetDialog(dialogView.context)
        bottomSheetDialog.setContentView(dialogView)
        bottomSheetDialog.show()
        // Other types take the limit straight from addMaxDay; replacing ".0" turns "9.0" into 9.
        if (spinnerTypeValue != "Annual Leave") {
            realMaxDay = addMaxDay!!.replace(".0", "").toInt()
        }
        initCalendarEnd(dialogView)
        if (currEndDate != HashMap<String, Int>()) {
            val calendar: Calendar = Calendar.getInstance()
            calendar.set(Calendar.YEAR, currEndDate["year"]!!)
            calendar.set(Calendar.MONTH, currEndDate["month"]!!)
            calendar.set(Calendar.DAY_OF_MONTH, currEndDate["day"]!!)
            val dateNow: Long = calendar.timeInMillis
            dialogView.findViewById<CalendarView>(R.id.calendarLeave).setDate(dateNow, true, true)
        }
        dialogView.findViewById<CalendarView>(R.id.calendarLeave).setOnDateChangeListener { _, year, month, day ->
            currEndDate = hashMapOf("year" to year, "month" to month, "day" to day)
            val selectedEndDate = Calendar.getInstance().apply { set(year, month, day) }
            val milTime = selectedEndDate.time
            val newDate = Date(milTime.time)
            val endDate = SimpleDateFormat("dd MMMM yyyy").format(newDate)
            sendEndDate = SimpleDateFormat("yyyy-MM-dd").format(newDate)

            addEtEndDate?.setText(endDate)
            addEtEndDate?.error = null
            editEtEndDate?.setText(endDate)
            editEtEndDate?.error = null

            // diffDaysEnd below 0 means the pick lies before the start; both dates then become the
            // picked day.
            if (currStartDate != HashMap<String, Int>()) {
                val diffDays = diffDaysEnd(year, month, day)
                if (diffDays < 0) {
                    currStartDate = hashMapOf("year" to year, "month" to month, "day" to day)
                    addEtStartDate?.setText(endDate)
                    addEtStartDate?.error = null
                    editEtStartDate?.setText(endDate)
                    editEtStartDate?.error = null
                    sendStartDate = sendEndDate
                }
            } else {
                // With no start chosen yet, the start is set to the picked end date.
                currStartDate = hashMapOf("year" to year, "month" to month, "day" to day)
                addEtStartDate?.setText(endDate)
                addEtStartDate?.error = null
                editEtStartDate?.setText(endDate)
                editEtStartDate?.error = null
                sendStartDate = sendEndDate
            }
            // Every end pick triggers a fresh duration call and closes the sheet.
            apiDurationLeave()
            bottomSheetDialog.dismiss()
        }
        //endregion
    }

    /**
     * Shows the message on the edit dialog root until it is dismissed; nothing is shown when no
     * edit dialog has been built yet.
     */
    private fun showSnackIndefinite(messageDetail: String) {
        if (rootViewAddDialog != null) {
            snackBarDialogAdd = Snackbar.make(rootViewAddDialog!!, messageDetail, Snackbar.LENGTH_INDEFINITE)
            snackBarDialogAdd!!.show()
        }
    }

    /**
     * Returns false and marks every failing field at once. Both dates are required only while the
     * date container is shown, the description is always required, and one day-type radio must be
     * checked. The radio check is skipped when any of the three buttons can't be found.
     */
    private fun validateEdit(): Boolean {
        var valid = true
        if (dialogContainerDate?.isShown == true) {
            if (editEtStartDate?.text.toString().isEmpty()) {
                editEtStartDate?.error = getString(R.string.start_date_is_required)
                valid = false
            }
            if (editEtEndDate?.text.toString().isEmpty()) {
                editEtEndDate?.error = getString(R.string.end_date_is_required)
                valid = false
            }
        }
        if (addEditTextDescription?.text.toString().isEmpty()) {
            addEditTextDescription?.error = getString(R.string.description_is_required)
            valid = false
        }
        val fullBoolean = radioGroup?.findViewById<RadioButton>(R.id.radio_full)?.isChecked
        val firstHalfBoolean = radioGroup?.findViewById<RadioButton>(R.id.radio_first_half)?.isChecked
        val secondHalfBoolean = radioGroup?.findViewById<RadioButton>(R.id.radio_second_half)?.isChecked
        if (fullBoolean != null && firstHalfBoolean != null && secondHalfBoolean != null) {
            if (!(fullBoolean || firstHalfBoolean || secondHalfBoolean)) {
                iconErrorRadio?.visibility = View.VISIBLE
                valid = false
            }
        }
        return valid
    }

    /**
     * Fills the detail screen when the data status is "Y"; any other status shows the deleted
     * notice instead. It also copies the fields that the approval, revision, edit and history code
     * read later.
     */
    override fun fetchDetailResponse(response: LeaveDetailResponse) {
        val data = response.data

        if (data.status == "Y") {
            rootView.findViewById<RelativeLayout>(R.id.deleted_wrapper).visibility = View.GONE
            val isApprove = data.isAllowApprove ?: false
            approvalStatus = data.leaveStatus
            accIdRequest = data.leaveBy
            setLeaveModel(data, response.approver)

            if (isApprove) {
                // The approval bar is shown only when approving is allowed and the status is
                // neither 3 nor 0; for example, status 1 shows it. A null status passes both
                // checks.
                if (approvalStatus == null || approvalStatus!! != 3) {
                    if (approvalStatus == null || approvalStatus!! != 0) {
                        rootView.findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.VISIBLE
                        // The bar height is 100 dp in pixels, rounded: at density 2.0 this gives
                        // 200.5, cut to 200 px, which keeps the content scrollable above the bar.
                        val DPheight =
                            (100 * resources.displayMetrics.density + 0.5f).toInt()
                        rootView.findViewById<LinearLayout>(R.id.linearScroll).setPadding(0, 0, 0, DPheight)

                        rootView.findViewById<TextView>(R.id.approvedButton).setOnClickListener {
                            onApproveClick(this, it)
                        }
                        rootView.findViewById<TextView>(R.id.rejectButton).setOnClickListener {
                            onRejectClick(this, it)
                        }
                        rootView.findViewById<TextView>(R.id.reviseButton).setOnClickListener {
                            onReviseClick(this, it)
                        }
                    } else {
                        rootView.findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.GONE
                        rootView.findViewById<LinearLayout>(R.id.linearScroll).setPadding(0, 0, 0, 0)
                    }
                } else {
                    rootView.findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.GONE
                    rootView.findViewById<LinearLayout>(R.id.linearScroll).setPadding(0, 0, 0, 0)
                }
            } else {
                rootView.findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.GONE
                rootView.findViewById<LinearLayout>(R.id.linearScroll).setPadding(0, 0, 0, 0)
            }


            approvedBySend = response.data.approvedBy
            approvedLevelSend = response.data.approvedLevel
            durationSend = response.data.duration

            leaveTokenSend = response.data.leaveToken
            leaveTypeSend = response.data.leaveType
            leaveTypeIdSend = response.data.leaveTypeId
            leaveDayTypeSend = response.data.leaveDayType

            rootView.findViewById<TextView>(R.id.tvTypeSeparator).visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.tvDayType).visibility = View.VISIBLE

            // 0 shows first half, 1 full day and 2 second half; any other value leaves the label
            // text unchanged.
            when (leaveDayTypeSend) {
                0 -> {
                    rootView.findViewById<TextView>(R.id.tvDayType).text = mActivity.getString(R.string.first_half)
                }
                1 -> {
                    rootView.findViewById<TextView>(R.id.tvDayType).text = mActivity.getString(R.string.full_day)
                }
                2 -> {
                    rootView.findViewById<TextView>(R.id.tvDayType).text = mActivity.getString(R.string.second_half)
                }
            }


            // setApprover reads these two fields with !! at the end of this method, so they must
            // be set before that call.
            userName = data.uName
            createdAt = data.leaveDate
            rootView.findViewById<TextView>(R.id.tvRequestedBy).text = data.uName
            rootView.findViewById<TextView>(R.id.tvRequestedBy).setOnClickListener {
                onRequesterNameClick(this, data, it)
            }

            //Handle View Detail
            rootView.findViewById<TextView>(R.id.detail_tvDate).text = data.leaveDate
            rootView.findViewById<TextView>(R.id.tvTypeExceptional).text = data.leaveType
            rootView.findViewById<TextView>(R.id.tvDateStart).text = data.leaveStartTime
            rootView.findViewById<TextView>(R.id.tvDateEnd).text = data.leaveEndTime
            rootView.findViewById<TextView>(R.id.detail_tvDescription).text = data.leaveDescription

            if (data.leaveDocFile != "") {
                rootView.findViewById<LinearLayout>(R.id.FileAttachmentWrapper).visibility = View.VISIBLE
                rootView.findViewById<TextView>(R.id.detailFileAttachment).text =
                    getString(R.string.see_attachment)
                rootView.findViewById<TextView>(R.id.detailFileAttachment).paintFlags =
                    rootView.findViewById<TextView>(R.id.detailFileAttachment).paintFlags or Paint.UNDERLINE_TEXT_FLAG

                val imageURL = data.fileUrl
                val fileName = data.leaveDocFile
                // Creates Documents/WMS so that downloads have a target folder.
                val dir = File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                val folderPath =
                    mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                        .toString() + "/WMS"
                // The extension check is case-sensitive, so a .JPG file is offered as a download
                // rather than previewed.
                val ext = fileName.substringAfterLast(".")
                // Images are previewed inline, other files are opened through the file wrapper
                if (ext == "jpg" || ext == "png" || ext == "jpeg") {
                    rootView.findViewById<LinearLayout>(R.id.fileAttachmentWrapper).visibility = View.GONE
                    rootView.findViewById<RelativeLayout>(R.id.imageAttachmentWrapper).visibility = View.VISIBLE
                    // The image skips Glide's memory cache and caches the decoded result on disk.
                    // Both listener methods return false, so Glide still sets the image or error
                    // itself; the listeners only hide the loading indicator.
                    Glide.with(mActivity)
                        .load(imageURL)
                        .apply(
                            RequestOptions()
                                .dontAnimate()
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .priority(Priority.HIGH)
                        )
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                rootView.findViewById<AVLoadingIndicatorView>(R.id.loadImageAttachment).visibility = View.GONE
                                rootView.findViewById<ImageView>(R.id.noImageAttachment).visibility = View.VISIBLE
                                return false
                            }

                            override fun onResourceReady(
                                resource: Drawable?,
                                model: Any?,
                                target: Target<Drawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                rootView.findViewById<AVLoadingIndicatorView>(R.id.loadImageAttachment).visibility = View.GONE
                                return false
                            }
                        })
                        .into(rootView.findViewById<ImageView>(R.id.imageAttachment))

                    rootView.findViewById<RelativeLayout>(R.id.imageAttachmentWrapper).setOnClickListener {
                        onAttachmentImageClick(this, imageURL, it)
                    }
                } else {
                    rootView.findViewById<LinearLayout>(R.id.fileAttachmentWrapper).visibility = View.VISIBLE
                    rootView.findViewById<RelativeLayout>(R.id.imageAttachmentWrapper).visibility = View.GONE

                    rootView.findViewById<LinearLayout>(R.id.fileAttachmentWrapper).setOnClickListener(
                        FileAttachmentClickListener(
                            this,
                            imageURL,
                            folderPath,
                            fileName,
                            ext
                        )
                    )
                }
            }

            // Multiple attachments are shown in a horizontal list. Files open through a download,
            // and images open in a slider.
            if (data.attachments.isNotEmpty()) {
                rootView.findViewById<LinearLayout>(R.id.FileAttachmentWrapper).visibility = View.VISIBLE

                detailAttachment.clear()
                data.attachments.forEach {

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
                rootView.findViewById<RecyclerView>(R.id.rv_leave_attachment).visibility = View.VISIBLE
                rootView.findViewById<RecyclerView>(R.id.rv_leave_attachment).layoutManager =
                    LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false)
                rootView.findViewById<RecyclerView>(R.id.rv_leave_attachment).adapter = attchAdapter
                attchAdapter.setList(detailAttachment)
                attchAdapter.notifyDataSetChanged()

                attchAdapter.setOnItemClickListener(object :
                        TaskAttchAdapter.OnItemClickListener{
                    override fun onClickAttachment(
                        v: View,
                        attch: AttachmentAnnouncement,
                        position: Int
                    ) {
                        // The name is cut at the first "/" and its extension taken after the last
                        // ".".
                        val fileName = attch.file_name_real.substringBefore("/")
                        val imageURL = attch.url
                        val dir = File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
                        if (!dir.exists()) {
                            dir.mkdirs()
                        }
                        val folderPath = (mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                            .toString() + "/WMS")
                        requestDownload(imageURL, folderPath, fileName, fileName.substringAfterLast("."), v)
                    }

                    // Passes all image attachments as a JSON array of URLs with spaces written as
                    // %20, plus the index of the tapped one. The index is -1 when the tapped URL
                    // isn't among them.
                    override fun onClickImage(v: View, attch: AttachmentAnnouncement, position: Int) {
                        val intent = Intent(mActivity, ImageSliderActivity::class.java)

                        val items = ArrayList<String>()

                        if (data.attachments.isNotEmpty()) {
                            data.attachments.forEach {
                                if (checkFileType(it.url.replace(" ", "%20")) == "image") {
                                    items.add(it.url.replace(" ", "%20"))
                                }
                            }
                        } else {
                            items.add(data.leaveDocFile.replace(" ", "%20"))
                        }

                        val selected_index = items.indexOf(attch.url.replace(" ", "%20"))

                        val gson = Gson()
                        val json = gson.toJson(items)

                        intent.putExtra("images", json)
                        intent.putExtra("index", selected_index)
                        startActivity(intent)
                        activity?.overridePendingTransition(0,0)
                    }

                    override fun onClickRemove(v: View, attch: AttachmentAnnouncement, position: Int) {

                    }

                })
            }

            // Runs after userName, createdAt and approvalStatus are set above, since it reads them
            // with !!.
            setApprover(response.approver, data)

            val duration = "${data.duration} Day"
            rootView.findViewById<TextView>(R.id.tvTimeDuration).text = duration
        } else {
            rootView.findViewById<RelativeLayout>(R.id.deleted_wrapper).visibility = View.VISIBLE
        }
    }

    @SuppressLint("NewApi")
    override fun sendEmail(payload: EmailPayload) {

        ApiClientEmail().getApiServiceEmail()?.sendEmail(payload)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object :Observer<ResponseBody>{
                override fun onComplete() { }

                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(t: ResponseBody) {
                    // Reads response_code and message from the raw JSON body.
                    val jsonRESULTS = JSONObject(t.string())
                    val responseCode = jsonRESULTS.getInt("response_code")
                    val message = jsonRESULTS.getString("message")

                    if (responseCode!=200){
                        showToast("Send Email: $message, Response: $responseCode")
                    }
                }

                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    showToast("Send Email onError: ${e.message}")
                }

            })

    }

    @SuppressLint("NewApi")
    override fun sendNotif(payload: NotifPayload) {

        ApiClient().getApiService()?.sendNotif(payload)
            ?. subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object :Observer<ResponseBody> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(t: ResponseBody) {
                    val jsonRESULTS = JSONObject(t.string())
                    val responseCode = jsonRESULTS.getInt("response_code")
                    val message = jsonRESULTS.getString("message")

                    if (responseCode!=200){
                        showToast("SendNotif: $message, Response: $responseCode")
                    }
                }

                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    showToast("SendNotif onError: ${e.message}")
                }

            })

    }

    /**
     * Runs the first load when the fragment becomes visible to the user, if onViewCreated hasn't
     * already done it.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisible && isVisibleToUser && !hasLoadedOnce) {
            hasLoadedOnce = true
            rootView.wrapperTimeDuration.setVisibility(View.GONE)
            setPRDownloader()
            refreshDetail()
        }
    }

    /**
     * Requests both the leave detail and its revision history; results arrive in
     * fetchDetailResponse and fetchRevisionResponse.
     */
    override fun refreshDetail() {
        presenter.apiDetailOfLeave(null, leaveId)
        presenter.apiDetailRevision(leaveId)
    }

    /**
     * Reloads the detail after an approval action and marks the host activity's result as OK.
     */
    override fun finishApprovalLeave() {
        refreshDetail()
        activity?.setResult(Activity.RESULT_OK)
    }

    override fun showProgress() {
        val dialogAviBuilder = AlertDialog.Builder(mActivity)
        val dialogView = layoutInflater.inflate(R.layout.dialog_progress, null)
        val progressBar = dialogView.findViewById<AVLoadingIndicatorView>(R.id.progressBar)
        dialogAviBuilder.setView(dialogView)
        dialogAvi = dialogAviBuilder.create()
        dialogAvi?.window?.setBackgroundDrawable( ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        dialogAvi?.show()
        progressBar.show()
    }

    /**
     * Creates a new, non-cancelable progress dialog on each call and keeps only the latest in
     * dialogAvi.
     */
    override fun showLoadingDialog() {
        val dialogAviBuilder = AlertDialog.Builder(mActivity)
        val dialogView = layoutInflater.inflate(R.layout.dialog_progress, null)
        val progressBar = dialogView.findViewById<AVLoadingIndicatorView>(R.id.progressBar)
        dialogAviBuilder.setView(dialogView)
        dialogAvi = dialogAviBuilder.create()
        dialogAvi?.window?.setBackgroundDrawable( ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        dialogAvi?.show()
        progressBar.show()
    }

    /**
     * Dismisses the current loading dialog only when it exists and is shown.
     */
    override fun hideLoadingDialog() {
        if (dialogAvi != null && dialogAvi!!.isShowing){
            dialogAvi!!.dismiss()
        }
    }

    override fun showToast(message: String) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows the revision list when the response has entries, and hides the section otherwise.
     */
    override fun fetchRevisionResponse(response: RevisionResponse) {
        if (response.data.isNotEmpty()){
            listRevision.clear()
            rootView.revisionWrapper.visibility = View.VISIBLE
            for (revision in response.data!!){
                listRevision.add(ApproverData(submissionName = getString(R.string.claim), approverDate = revision.created_at,
                    approverNote = revision.approved_note, approverStatus = revision.approved_status, name = revision.name,
                    accountId = revision.account_id , isHandling = true))
                if (revision.approved_status!=0 && revision.approved_status!=4 ) {
                    revision.approved_status
                }
            }
            rootView.rv_revision.layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
            // The revision adapter gets 0 in place of the requester's account id.
            adapterRevision = ApprovalHistoryAdapter(listRevision, 0, mActivity)
            rootView.rv_revision.adapter = adapterRevision
            adapterRevision?.notifyDataSetChanged()
        }else{
            rootView.revisionWrapper.visibility = View.GONE
        }

    }

    override fun hideEditDialog() {
        dialogEditLeave?.dismiss()
    }

    override fun hideDialogReject() {
        dialogReject?.dismiss()
    }

    override fun hideDialogApprove() {
        dialogApprove?.dismiss()
    }

    override fun hideDialogRevise() {
        dialogRevise?.dismiss()
    }

    /**
     * Runs the first load on the first creation; hasLoadedOnce stops setUserVisibleHint from
     * repeating it.
     */
    override  fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isFirst == true && !hasLoadedOnce) {
            hasLoadedOnce = true
            rootView.wrapperTimeDuration.setVisibility(View.GONE)
            setPRDownloader()
            refreshDetail()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // leaveId comes from the "leaveId" argument and is used by refreshDetail.
        rootView = inflater.inflate(R.layout.fragment_detail_leave, container, false)
        arguments?.let { leaveId = it.getString("leaveId") }
        return rootView
    }

    /**
     * Disposes the subscriptions collected through addDisposable and releases the presenter.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (disposable()!=null){
            disposable()!!.dispose()
        }
        presenter.onDestroy()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be an Activity, as the cast throws otherwise; mActivity is used for
        // dialogs, adapters, toasts and notifications.
        mActivity = context as Activity
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only results for LEAVE_LIST_FILE_CODE that returned RESULT_OK are handled.
        if (requestCode == LEAVE_LIST_FILE_CODE && resultCode == Activity.RESULT_OK) {
            val selectedFile = data?.data //The uri with the location of the file
            if (selectedFile != null) {
                val path = FilePathUtils.getPath(mActivity, selectedFile) ?: return
                val fileSelect: File = File(path)
                // Files over 5 MB are rejected, while exactly 5 MB is accepted.
                if (FileUtils.getFileSizeInMB(fileSelect) > 5) {
                    showToast("Maksimum file upload is 5 MB")
                } else {
                    // The full path is used as both name and path and added to both lists; it is
                    // uploaded on submit and shown in the edit list now.
                    attachmentAdd.add(AttachmentSummary(filename = path,
                        filepath = path))
                    attachmentEdit.add(AttachmentSummary(filename = path,
                        filepath = path))
                    checkAttachmentEdit()
                }
            }
        }
    }

    // Shows an attachment image in a full-screen activity without transition animation
    private fun openImageDialog(view: View, url: String) {
        // Like the other openImageDialog, but it takes the context from the given view.
        val intent = Intent(view.context, LeaveAttachmentImage::class.java)
        intent.putExtra("URL_IMAGE", url)
        startActivity(intent)
        activity?.overridePendingTransition(0, 0)
    }
}
