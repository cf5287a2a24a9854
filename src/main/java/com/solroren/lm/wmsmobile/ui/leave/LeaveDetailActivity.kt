/*
 * Shows one leave request in detail, lets an approver approve, reject or send it back for
 * revision, and lets the request be edited in a full-screen dialog. Loading runs from onCreate
 * through refreshDetail into the presenter, which calls fetchDetailResponse and
 * fetchRevisionResponse to fill the screen, the attachments and the approval history. The edit
 * dialog keeps its views in shared nullable fields, so API callbacks and date pickers can reach
 * them. apiPersonalSettingLeave must return before the date pickers open, because it sets the
 * balance limits and clears typeIsNull. Date picks update currStartDate/currEndDate and
 * sendStartDate/sendEndDate, then apiDurationLeave fetches the duration. On update, each new
 * attachment is uploaded first, and apiUpdateLeave runs once isCounter reaches the number of
 * pending files.
 */
package com.solroren.lm.wmsmobile.ui.leave

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.CalendarView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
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

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientEmail
import com.solroren.lm.wmsmobile.data.model.Leave
import com.solroren.lm.wmsmobile.data.model.LeaveApprover
import com.solroren.lm.wmsmobile.data.model_payload.AttachmentFileDelete
import com.solroren.lm.wmsmobile.data.model_payload.ChangeStatusPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.DurationLeavePayload
import com.solroren.lm.wmsmobile.data.model_payload.EditLeavePayload
import com.solroren.lm.wmsmobile.data.model_payload.ExcDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveRevisePayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveTypePayload
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeDataPayload
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.AttachmentSummary
import com.solroren.lm.wmsmobile.data.model_response.RevisionResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ApproverData
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.data.model_response.leave.AttachmentLeave
import com.solroren.lm.wmsmobile.data.model_response.leave.Data
import com.solroren.lm.wmsmobile.data.model_response.leave.DetailApprover
import com.solroren.lm.wmsmobile.data.model_response.leave.InvalidDay
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveDurationResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeavePersonalSettingResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveTypeData
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveUploadResponse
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
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONObject

class LeaveDetailActivity : AppCompatActivity(), LeaveDetailContract.View {

    companion object {


        const val LEAVE_DETAIL = 30
        const val REQ_LEAVE_CODE = 13
        /**
         * Request code for the file picker started in openFilePicker; onActivityResult accepts
         * only results that carry this code.
         */
        const val LEAVE_LIST_FILE_CODE = 123


    }

    /**
     * The presenter is built with this activity as its view, so its API results come back through
     * the override methods near the end of the class.
     */
    val presenter = LeaveDetailPresenter(this)
    /**
     * The seven *Send fields are copied from the detail response in fetchDetailResponse.
     * setDataLeave and setDataRevise read them with !!, so approve, reject or revise can only run
     * after a detail response has arrived.
     */
    private var durationSend: String? = null
    private var leaveTypeSend: String? = null
    private var leaveTypeIdSend: Int? = null
    private var leaveTokenSend: String? = null
    private var leaveDayTypeSend: Int? = null
    private var approvedBySend: Int? = null
    private var approvedLevelSend: Int? = null

    private val compositeDisposable = CompositeDisposable()
    /**
     * Every observer's onSubscribe assigns its Disposable here. The setter also adds each non-null
     * value to compositeDisposable, so onDestroy can dispose all of them, not just the last.
     */
    internal var disposable: Disposable? = null
        set(value) {
            field = value
            value?.let { compositeDisposable.add(it) }
        }
    /**
     * Each confirmation dialog stays open while its request runs; the presenter closes it through
     * hideDialogRevise, hideDialogApprove or hideDialogReject.
     */
    private var dialogRevise: AlertDialog? = null
    /**
     * Shared by showProgress and showLoadingDialog; each call replaces the reference, so
     * dismissProgress and hideLoadingDialog close only the most recently built dialog.
     */
    private var dialogAvi: AlertDialog? = null
    private var dialogApprove: AlertDialog? = null
    private var dialogReject: AlertDialog? = null

    /**
     * The request's leaveStatus. It decides whether the approval buttons appear, and setApprover
     * reads it with !! for the first history row.
     */
    private var approvalStatus: Int? = null

    /**
     * The requester's account id (leaveBy), passed to ApprovalHistoryAdapter together with the
     * approval history rows.
     */
    private var accIdRequest: Int? = null

    private var listApprover = ArrayList<ApproverData>()
    private var listRevision = ArrayList<ApproverData>()

    private var adapterApproval: ApprovalHistoryAdapter? = null
    private var adapterRevision: ApprovalHistoryAdapter? = null
    /**
     * Built by setLeaveModel from the detail response. The edit dialog reads its dates, type,
     * duration and day type, and apiUpdateLeave uses it to build the update payload.
     */
    private var leave: Leave? = null
    /*End of var*/

    /*
    * Dialog
    * */
    private var isCounter: Int = 0
    /**
     * Created by dialogOK. Its only button finishes the activity, so it is used for detail
     * responses that cannot be shown.
     */
    private var dialogOK: AlertDialog? = null
    private var dialogEditLeave: AlertDialog? = null
    private var editTvLeaveType: TextView? = null
    private var editEtStartDate: EditText? = null
    private var editEtEndDate: EditText? = null
    private var addEtStartDate: EditText? = null
    private var addEtEndDate: EditText? = null
    private var dialogTvFileName: TextView? = null
    private var dialogTvDuration: TextView? = null
    private var dialogContainerDate: LinearLayout? = null
    private var addTvBalance: TextView? = null
    private var addTvBalanceText: TextView? = null
    private var loadDuration: ProgressBar? = null
    private var loadBalance: ProgressBar? = null
    private var buttonSupport: RelativeLayout? = null
    private var addEditTextDescription: TextView? = null
    private var addContainerBalance: LinearLayout? = null
    private var radioGroup: RadioGroup? = null
    /**
     * Day limit as text. apiPersonalSettingLeave sets it, and it is the base for realMaxDay and
     * for the end-date clamp in lessThanEndDate.
     */
    private var addMaxDay: String? = null
    /**
     * Number of days before today that the start-date calendar allows, taken from dateRequestLimit
     * in the personal settings.
     */
    private var addBackDate: String? = null
    /**
     * True while the personal-setting balance has not arrived. The start/end date fields then show
     * a toast instead of opening a picker, because the limits they need are still unset.
     */
    private var typeIsNull: Boolean = true
    /**
     * A selected date as keys year, month (0-based, as Calendar uses it) and day. An empty map
     * means nothing is selected, and the code tests this by comparing with a fresh HashMap.
     */
    private var currStartDate: HashMap<String, Int> = HashMap()
    private var currEndDate: HashMap<String, Int> = HashMap()
    /**
     * Number of days from the start date to the latest allowed end date. reformatMaxDay computes
     * it for annual leave, skipping weekends; showEndDateDialog sets it from addMaxDay for other
     * types.
     */
    private var realMaxDay: Int? = null
    /**
     * Weekend count found by the last pass of reformatMaxDay. It must be reset to null before each
     * recalculation so the loop starts from addMaxDay.
     */
    private var tempMaxDay: Int? = null
    /**
     * Leave type name from the personal settings; the value "Annual Leave" switches the end-date
     * limit to the weekend-aware realMaxDay.
     */
    private var spinnerTypeValue: String? = null
    /**
     * Dates sent to the server in yyyy-MM-dd form; the edit text fields show the same dates as dd
     * MMMM yyyy.
     */
    private var sendStartDate: String? = null
    private var sendEndDate: String? = null

    /**
     * Replaced every time a start or end date sheet opens, so the date listener dismisses the
     * sheet that is currently shown.
     */
    private lateinit var bottomSheetDialog: BottomSheetDialog
    /**
     * Day type chosen in the radio group: "0" first half, "1" full day, "2" second half. The
     * half-day values lock the end date to the start date.
     */
    private var valueRadio: String? = null
    private var snackBarDialogAdd: Snackbar? = null
    private var rootViewAddDialog: RelativeLayout? = null
    private var sendLeaveTypeID: String? = null
    /**
     * Numeric limit sent in DurationLeavePayload: maxDay for unlimited types, remaining balance
     * otherwise.
     */
    private var maxDay: Double? = null
    /**
     * Duration sent with the update. It starts at the leave's current duration and
     * apiDurationLeave replaces it after each new date pick.
     */
    private var doubleDuration: Double = 0.0
    /**
     * Invalid days from the personal-settings calendar, forwarded unchanged in the duration
     * request.
     */
    private var invalidDay: List<InvalidDay>? = null
    private var iconErrorRadio: ImageView? = null
    private var iconErrorType: ImageView? = null
    private var rvEditLeave: RecyclerView? = null
    /**
     * Files picked in this dialog session that still need uploading, stored as (path, path).
     * Removing one in the list drops it here too.
     */
    private var attachmentAdd: ArrayList<AttachmentSummary> =
        ArrayList<AttachmentSummary>()
    private var attchEdiAdapter: AttachmentListAdapter =
        AttachmentListAdapter()
    /**
     * Everything the attachment list shows: the request's existing attachments plus newly picked
     * files.
     */
    private var attachmentEdit: ArrayList<AttachmentSummary> =
        ArrayList<AttachmentSummary>()
    /**
     * Existing server attachments the user removed. apiUpdateLeave sends one delete request for
     * each.
     */
    private var attachmentDelete: ArrayList<AttachmentLeave> =
        ArrayList<AttachmentLeave>()
    /**
     * Server attachments as loaded into the edit dialog. A removed row is checked against this
     * list by file name to decide between deleting it on the server and dropping a pending upload.
     */
    private var attachmentTemp: List<AttachmentLeave> = emptyList()
    /*
    * Leave Summary
    * */
    var leaveTypes: ArrayList<LeaveTypeData> = ArrayList()
    private var leaveSummaryDialog: BottomSheetDialog? = null
    var leaveSummaryAdapter: LeaveSummaryAdapter = LeaveSummaryAdapter()
    private var attchAdapter: TaskAttchAdapter =
        TaskAttchAdapter()
    private var detailAttachment: ArrayList<AttachmentAnnouncement> =
        ArrayList<AttachmentAnnouncement>()
    private var createdAt: String? = null
    private var userName: String? = null
    /**
     * File names returned by successful uploads. They are cleared before each update attempt and
     * sent in EditLeavePayload.
     */
    private var attachmentAddToSubmit: ArrayList<String> = ArrayList<String>()

    /**
     * Time of the last accepted tap on approve, reject or revise. All three buttons share it, so a
     * tap on any of them within CLICK_TIME_INTERVAL ms (300) of the last accepted tap is ignored.
     */
    private var mLastClickTime: Long = System.currentTimeMillis()
    private val CLICK_TIME_INTERVAL: Long = 300

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with the language chosen in AppInfo, so strings load in that
        // locale before any view is inflated.
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    /**
     * Fetches the server's duration for sendStartDate..sendEndDate and writes it into the duration
     * label and doubleDuration. It runs after every start or end date pick.
     */
    @SuppressLint("SetTextI18n")
    private fun apiDurationLeave() {

        // Hides the duration text and shows the spinner; doneLoadDuration reverses this on
        // complete or error.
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
        // Runs on the io scheduler and delivers on the main thread, so the callbacks can touch
        // views directly.
        ApiClient().apiService.durationLeave(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<LeaveDurationResponse> {
                override fun onComplete() {
                    doneLoadDuration()
                }

                override fun onError(e: Throwable) {
                    doneLoadDuration()
                    // On failure the chosen dates are cleared, so an unverified range cannot be
                    // submitted without picking the dates again.
                    resetSelectedDate()
                    dialogTvDuration?.setText("-")
                    showToast("apiDurationLeave error: ${e.message}")
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: LeaveDurationResponse) {
                    if (t.responseCode == 200) {
                        // In half-day mode the label shows 0 days when the server reports 0, for
                        // example a non-working day; any other value becomes 0.5. For example, a
                        // server duration of 1 with the first-half radio gives 0.5 days.
                        if (valueRadio == "0" || valueRadio == "2") {
                            if (t.duration.toDouble() == 0.0) {
                                dialogTvDuration?.setText("0 " + getString(R.string.days))
                                doubleDuration = 0.0
                            } else {
                                dialogTvDuration?.setText("0.5 " + getString(R.string.days))
                                doubleDuration = 0.5
                            }
                            // Half-day leave covers one date, so the end field stays disabled.
                            addEtEndDate?.setEnabled(false)
                            editEtEndDate?.setEnabled(false)
                        } else {
                            // Full day: the server's figure is shown and stored as it is, e.g. "3
                            // days" and 3.0.
                            dialogTvDuration?.setText("${t.duration} ${getString(R.string.days)}")
                            doubleDuration = t.duration.toDouble()
                        }
                    }
                }
            })
    }

    /**
     * Loads the balance and limits for sendLeaveTypeID and fills the balance row, addMaxDay,
     * maxDay and addBackDate. mode "edit" adds the leave's current duration back into the limit
     * and applies the annual-leave weekend rule.
     */
    private fun apiPersonalSettingLeave(mode: String, duration: String) {
        /*Radio Value*/
        val radioButtonFull: RadioButton? = radioGroup?.findViewById(R.id.radio_full)
        /*End of radio value*/

        val map = hashMapOf(
            Pair("token", PrefsHelperB.token),
            Pair("leave_type_id", sendLeaveTypeID)
        )

        // The request is a plain map of token and leave_type_id; the observer below handles the
        // 200 and 400 codes and any other code separately.
        ApiClient().apiService.personalSettingLeave(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<LeavePersonalSettingResponse> {
                override fun onComplete() {
                    doneLoadBalance()
                }

                // On failure the controls are enabled again, so the dialog does not stay locked by
                // an earlier low-balance state.
                override fun onError(e: Throwable) {

                    hideLoadingDialog()
                    radioButtonFull?.setEnabled(true)
                    addEtEndDate?.setEnabled(true)
                    editEtEndDate?.setEnabled(true)
                    doneLoadBalance()
                    showToast("apiPersonalSetting error: ${e.message}")


                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(response: LeavePersonalSettingResponse) {
                    when (response.responseCode) {
                        200 -> {
                            hideSnackIndefinite()
                            showContainerBalance()
                            // Unlimited types ("Y") show maxDay as the balance; other types show
                            // remainingBalance. Both are turned into a double and then into text.
                            addTvBalance?.text = if (response.data.isUnlimited == "Y") {
                                response.data.maxDay.toDouble()
                            } else {
                                response.data.remainingBalance.toDouble()
                            }.toString()

                            invalidDay = response.calendar.invalidDay
                            // A balance strictly between 0 and 1, e.g. 0.5, only allows half-day
                            // leave, so the full-day radio and the end fields are disabled. A
                            // balance of 0 or of 1 or more enables them.
                            if (addTvBalance?.text.toString().toDouble() < 1
                                && addTvBalance?.text.toString().toDouble() > 0
                            ) {
                                radioButtonFull?.setEnabled(false)
                                addEtEndDate?.setEnabled(false)
                                editEtEndDate?.setEnabled(false)
                            } else {
                                radioButtonFull?.setEnabled(true)
                                addEtEndDate?.setEnabled(true)
                                editEtEndDate?.setEnabled(true)
                            }
                            /*Passing data display to dialog*/
                            typeIsNull = false
                            spinnerTypeValue = response.data.type
                            // Unlimited types use maxDay - 1. In add mode the limit is the
                            // remaining balance as an Int. In edit mode the request's own duration
                            // is added back, because those days are already counted against the
                            // balance. Example: remaining 3.0, duration "2" gives "5"; the
                            // duration goes through Double to Int, so "1.5" adds 1.
                            addMaxDay =
                                when (response.data.isUnlimited == "Y") {
                                    true -> (response.data.maxDay - 1).toString()
                                    false ->
                                        when (mode) {
                                            "add" -> response.data.remainingBalance.toInt().toString()
                                            else -> (response.data.remainingBalance.toInt() + duration.toDouble().toInt()).toString()
                                        }

                                }

                            maxDay =
                                when (response.data.isUnlimited == "Y") {
                                    true -> response.data.maxDay.toDouble()
                                    false -> response.data.remainingBalance.toDouble()
                                }
                            // Days before today that a start date may go back; initCalendarStart
                            // reads it.
                            addBackDate = response.data.dateRequestLimit.toString()
                            /*End of passing data*/

                            /*Passing spinner type to temp*/
                            when (mode) {
                                "edit" -> {
                                    // For annual leave realMaxDay is recalculated here, which
                                    // relies on currStartDate already being filled by
                                    // initValueCalendar in displayDataEditLeave. The label then
                                    // reads "remaining"; other types read "quota".
                                    when (spinnerTypeValue) {
                                        "Annual Leave" -> {
                                            tempMaxDay = null
                                            reformatMaxDay()
                                            addTvBalanceText?.text = getString(R.string.remaining)
                                        }
                                        else -> addTvBalanceText?.text = getString(R.string.quota)
                                    }
                                    /*DISABLING BUTTON ONLY IN EDIT AND HALF FIRST/SECOND HALF RADIO BUTTON*/
                                    if (valueRadio == "0" || valueRadio == "2") {
                                        addEtEndDate?.setEnabled(false)
                                        editEtEndDate?.setEnabled(false)
                                    }
                                    /*END OF DISABLING BUTTON*/
                                }
                            }

                            /*End of passing temp spinner value*/


                        }
                        // Code 400 hides the balance and shows the server message in an indefinite
                        // snackbar over the edit dialog; hideSnackIndefinite removes it on the
                        // next 200.
                        400 -> {
                            hideContainerBalance()
                            showSnackIndefinite(response.message)
                            radioButtonFull?.setEnabled(true)
                            addEtEndDate?.setEnabled(true)
                            editEtEndDate?.setEnabled(true)
                        }
                        else -> {
                            // Any other code hides the balance and reports the code and message in
                            // a toast.
                            hideContainerBalance()

                            radioButtonFull?.setEnabled(true)
                            addEtEndDate?.setEnabled(true)
                            editEtEndDate?.setEnabled(true)
                            showToast("apiPersonalSetting code: ${response.responseCode} message: ${response.message}")

                        }
                    }
                }

            })
    }

    /**
     * Builds EditLeavePayload from the loaded leave, the edit dialog fields, doubleDuration and
     * the uploaded file names, then sends it. It does nothing when leave or the token is null.
     */
    private fun apiUpdateLeave() {
        /*Attachment file name shown in the dialog*/
        val spinnerResult: String = dialogTvFileName?.text.toString()
        /*End*/


        leave?.let { data ->
            PrefsHelperB.token?.let { token ->
                val isRequested = data.leaveStatus == 4
                // isRequested is true only when the leave's status is 4. The old duration
                // (data.duration) is sent next to the new doubleDuration.
                val payload =
                    EditLeavePayload(
                        token,
                        PrefsHelperB.cusId!!.toString(),
                        data.leaveToken,
                        data.leaveId,
                        sendStartDate.toString(),
                        sendEndDate.toString(),
                        addEditTextDescription?.text.toString().trim(),
                        PrefsHelperB.accountId.toString(),
                        data.leaveTypeId,
                        data.leaveType,
                        spinnerResult,
                        valueRadio.toString(),
                        doubleDuration,
                        data.duration,
                        isRequested,
                        attachmentAddToSubmit
                    )
                // Each removed existing attachment gets its own delete request right after the
                // update request; the deletes do not wait for the update to finish.
                presenter.apiUpdateLeave(payload)
                if (attachmentDelete.isNotEmpty()) {
                    for (data in attachmentDelete) {
                        val payloadRemove =
                            AttachmentFileDelete(
                                data.cus_id,
                                data.id,
                                data.leave_id,
                                token
                            )
                        presenter.apiDeleteAttachment(payloadRemove)
                    }

                }
            }
        }
    }

    /**
     * Uploads one picked file as multipart form data with token and cus_id. When the upload
     * finishes, successfully or not, it bumps isCounter and calls checkIsDone, so the update goes
     * out once every pending file has answered.
     */
    private fun apiUpload(file: File?) {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        file?.let {
            val fileExtension: String = AppInfo.getFileExtension(file)
            val typeImage: RequestBody =
                RequestBody.create(MediaType.parse("image/*"), file)
            val typePDF: RequestBody =
                RequestBody.create(MediaType.parse("application/pdf"), file)
            if (fileExtension.toLowerCase() == "jpg" || fileExtension.toLowerCase() == "jpeg" || fileExtension.toLowerCase() == "png") {
                builder.addFormDataPart(
                    "fileKey",
                    file.getName(),
                    typeImage
                )
            }
            if (fileExtension.toLowerCase() == "pdf") {
                builder.addFormDataPart(
                    "fileKey",
                    file.getName(),
                    typePDF
                )
            }
        }

        // A missing token is sent as an empty string. cus_id uses !! and requires the customer id
        // to be stored.
        builder.addFormDataPart(
            "token",
            PrefsHelperB.token
                ?: ""
        )
        builder.addFormDataPart("cus_id", PrefsHelperB.cusId!!.toString())
        val request: MultipartBody =
            builder.build()
        ApiClient().apiService.uploadLeave(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<LeaveUploadResponse> {
                override fun onComplete() {}

                // A failed upload still counts, so checkIsDone can reach the total and the update
                // is sent with the names that did succeed. Example: two files, one fails, the
                // counter reaches 2 and one name is submitted.
                override fun onError(e: Throwable) {
                    showToast("OnError: ${e.message}")
                    isCounter++
                    checkIsDone()

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(response: LeaveUploadResponse) {
                    if (response.responseCode == 200) {
                        // The server's stored file name, not the local path, is what
                        // apiUpdateLeave submits.
                        attachmentAddToSubmit.add(response.fileName)
                    } else {
                        showToast("Code: ${response.responseCode}" + "Message: ${response.message}")
                    }
                    isCounter++
                    checkIsDone()
                }
            })
    }

    /**
     * Shows the attachment list only when it has rows, then hands the current attachmentEdit list
     * to the adapter.
     */
    private fun checkAttachmentEdit() {
        if(attachmentEdit.size>0){
            rvEditLeave?.setVisibility(View.VISIBLE)
        }else{
            rvEditLeave?.setVisibility(View.GONE)
        }
        attchEdiAdapter.setList(attachmentEdit)
    }

    /**
     * Returns the top-level MIME type for a URL's extension, e.g. "image" for a .png URL; it
     * returns null when no type is known for the extension.
     */
    private fun checkFileType(path: String): String? {
        val fileExtension: String? = MimeTypeMap.getFileExtensionFromUrl(path)
        val mimeType: String? =
            fileExtension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
        return mimeType?.substringBefore("/")
    }

    /**
     * Compares the finished-upload count with the number of pending files, so apiUpdateLeave fires
     * once, when the last upload answers.
     */
    private fun checkIsDone() {
        if (isCounter == attachmentAdd.size) {
            apiUpdateLeave()
        }
    }

    /**
     * Handles a full-day start pick. It stores the start in send and preview form, then fits the
     * end date: it copies the start when no end exists, moves the end to the start when the end
     * lies before it, and otherwise lets lessThanEndDate clamp the end to the day limit.
     */
    private fun checkingDate(year: Int, month: Int, dayOfMonth: Int) {
        val localCalendarInst = Calendar.getInstance()
        localCalendarInst.set(year, month, dayOfMonth)
        val timeInMillis = localCalendarInst.time.time
        val date = Date(timeInMillis)
        // The preview uses the device's default locale, while sendStartDate is always yyyy-MM-dd.
        val previewFormat = SimpleDateFormat("dd MMMM yyyy")
        val previewDate = previewFormat.format(date)

        val localDateFormatted = SimpleDateFormat("yyyy-MM-dd")
        sendStartDate = localDateFormatted.format(date)
        /*Set Preview*/
        addEtStartDate?.setText(previewDate)
        addEtStartDate?.error = null
        editEtStartDate?.setText(previewDate)
        editEtStartDate?.error = null


        // Map equality compares contents, so this is true only when no end date has been chosen
        // yet.
        if (currEndDate == HashMap<String, Int>()) {
            currEndDate = hashMapOf(
                Pair("year", year),
                Pair("month", month),
                Pair("day", dayOfMonth)
            )

            addEtEndDate?.setText(previewDate)
            addEtEndDate?.error = null

            editEtEndDate?.setText(previewDate)
            editEtEndDate?.error = null

            sendEndDate = sendStartDate

        } else {
            // Days from the picked start to the current end. Example: start 10, end 8 gives -2,
            // and the end is moved to the 10th.
            val diffDate = diffDaysStart(
                year, month,
                dayOfMonth
                 )

            if (diffDate < 0.toLong()) {
                /*Swap end date*/
                currEndDate =
                    hashMapOf(
                        Pair("year", year),
                        Pair("month", month),
                        Pair("day", dayOfMonth)
                    )

                addEtEndDate?.setText(previewDate)
                addEtEndDate?.error = null

                editEtEndDate?.setText(previewDate)
                editEtEndDate?.error = null

                sendEndDate = sendStartDate
                /*End of swap*/
            } else {
                lessThanEndDate(year, month, dayOfMonth)
            }
        }
    }

    /**
     * Shows a modal message with one button. Confirming dismisses it and finishes the activity, so
     * it is used when the detail cannot be shown.
     */
    @SuppressLint("RestrictedApi", "InflateParams")
    private fun dialogOK(message: String) {
        val alertDialog = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val view: View = layoutInflater.inflate(R.layout.dialog_ok, null)
        // Adds spacing of 25/20 around the content view inside the dialog.
        alertDialog.setView(view, 25, 20, 25, 20)
        dialogOK = alertDialog.create()
        dialogOK?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogOK?.setCancelable(false)
        dialogOK?.show()
        view.findViewById<TextView>(R.id.tvMessage).text = message
        view.findViewById<Button>(R.id.btn_yes).setOnClickListener {
            dialogOK?.dismiss()
            dialogOK = null
            this.finish()
        }

    }

    /**
     * Whole days from currStartDate to the given date; negative when the given date is earlier.
     * currStartDate must hold all three keys, because getValue throws on a missing key. Integer
     * division drops partial days, e.g. 47 hours counts as 1.
     */
    private fun diffDaysEnd(year:Int,month:Int,dayOfMonth:Int): Long {
        /*Parse date*/
        val dateTextStart=Date(currStartDate.getValue("year"), currStartDate.getValue("month"), currStartDate.getValue("day"))
        val dateTextEnd=Date(year,month, dayOfMonth)
        /*Endo of parse*/

        val diffin: Long = dateTextEnd.time - dateTextStart.time
        var days: Long = diffin / (24 * 60 * 60 * 1000)

        return days
    }
    /**
     * Whole days from the given date to currEndDate; positive when the end lies after it. Callers
     * may pass a day past the month's end, and Date rolls it into the next month.
     */
    private fun diffDaysStart(year:Int,month:Int,dayOfMonth:Int): Long {
        /*Parse date*/
        val dateTemp=Date(year,month, dayOfMonth)
        val dateText=Date(currEndDate.getValue("year"), currEndDate.getValue("month"), currEndDate.getValue("day"))
        /*Endo of parse*/

        val diffin: Long = dateText.time - dateTemp.time
        var days: Long = diffin / (24 * 60 * 60 * 1000)
        return days
    }
    private fun dismissProgress() {
        dialogAvi?.dismiss()
    }

    /**
     * Fills the edit dialog from the loaded leave and the detail Data, then loads the balance. The
     * radio buttons are set before the dates because checking a button fires the group listener,
     * which calls resetSelectedDate; the dates set afterwards survive.
     */
    @SuppressLint("SetTextI18n")
    private fun displayDataEditLeave(view: View, leaveCurrent: Data) {

        leave?.let {
            editTvLeaveType?.setText(it.leaveType)

            val radioButtonFull: RadioButton? =
                radioGroup?.findViewById(R.id.radio_full)
            val radioButtonFirstHalf: RadioButton? =
                radioGroup?.findViewById(R.id.radio_first_half)
            val radioButtonSecondHalf: RadioButton? =
                radioGroup?.findViewById(R.id.radio_second_half)



            // Seeds the duration to submit with the current one, so an update without new dates
            // keeps it.
            doubleDuration = it.duration.toDouble()
            // Day type 1 checks full day, 0 the first half, 2 the second half; any other value
            // leaves all three unchecked, which validateEdit rejects.
            when (it.leaveDayType) {
                1 -> {
                    radioButtonFirstHalf?.setChecked(false)
                    radioButtonFull?.setChecked(true)
                    radioButtonSecondHalf?.setChecked(false)
                }
                0 -> {
                    radioButtonFirstHalf?.setChecked(true)
                    radioButtonFull?.setChecked(false)
                    radioButtonSecondHalf?.setChecked(false)
                }
                2 -> {
                    radioButtonFirstHalf?.setChecked(false)
                    radioButtonFull?.setChecked(false)
                    radioButtonSecondHalf?.setChecked(true)
                }
            }

            // Server dates come as e.g. "Mon, 04 Mar 2024" and are parsed with Locale.US so
            // English day and month names parse on any device.
            val leaveDateStart: Date= SimpleDateFormat("EEE, dd MMM yyyy", Locale.US).parse(it.leaveStartDate)
            val leaveDateEnd: Date= SimpleDateFormat("EEE, dd MMM yyyy", Locale.US).parse(it.leaveEndDate)

            val leaveDateStartVal = SimpleDateFormat("dd MMMM yyyy", Locale.US).format(leaveDateStart)
            val leaveDateEndVal = SimpleDateFormat("dd MMMM yyyy", Locale.US).format(leaveDateEnd)

            sendStartDate= SimpleDateFormat("yyyy-MM-dd", Locale.US).format(leaveDateStart)
            sendEndDate= SimpleDateFormat("yyyy-MM-dd", Locale.US).format(leaveDateEnd)

            // Fills currStartDate and currEndDate, which the later limit and picker code reads
            // with getValue.
            initValueCalendar(sendStartDate!!, sendEndDate!!)

            view.findViewById<EditText>(R.id.dialog_edit_et_start_date)?.setText(leaveDateStartVal)

            view.findViewById<EditText>(R.id.dialog_edit_et_end_date)?.setText(leaveDateEndVal)

            view.findViewById<TextView>(R.id.dialog_edit_tvDuration)
                ?.setText("${it.duration} ${getString(R.string.days)}")

            view.findViewById<EditText>(R.id.dialog_edit_etDescription)?.setText(leaveCurrent.leaveDescription)

            // When a document file name exists, it is shown and the support-document button is
            // hidden.
            if(leaveCurrent.leaveDocFile!=""){
                view.findViewById<TextView>(R.id.dialog_edit_tv_filename)?.setText(leaveCurrent.leaveDocFile)
                buttonSupport?.visibility=View.GONE
            }

            /*FILE STUFF*/
            if(leaveCurrent.fileUrl!=""){
                val getExtension = leaveCurrent.fileUrl.substringAfterLast(".")
                when (getExtension) {
                    "png" -> {  }
                    "jpg" -> {  }
                    "jpeg" -> {  }
                }
            }

            // Existing attachments are kept in attachmentTemp to match later removals, and copied
            // into the display list with the file name as both path and display name.
            if(leaveCurrent.attachments.isNotEmpty()){
                attachmentTemp= leaveCurrent.attachments
                for (temp in leaveCurrent.attachments){
                    val fileReal=temp.file_name
                    val fileToDisplay = temp.file_name
                    attachmentEdit.add(AttachmentSummary(fileReal,fileToDisplay))
                }
                checkAttachmentEdit()
            }
            /*END OF FILE STUFF*/
            onLoadBalance()
            // The balance spinner shows until apiPersonalSettingLeave completes; "edit" mode adds
            // this leave's duration back into the limit.
            apiPersonalSettingLeave("edit", it.duration)
        }


    }

    /**
     * Reverses onLoadBalance: shows the balance text and hides its spinner.
     */
    private fun doneLoadBalance() {
        addTvBalance?.visibility = View.VISIBLE
        loadBalance?.visibility = View.GONE

    }

    /**
     * Reverses onLoadDuration: shows the duration text and hides its spinner.
     */
    private fun doneLoadDuration() {
        dialogTvDuration?.visibility = View.VISIBLE
        loadDuration?.visibility = View.GONE


    }

    /**
     * Opens a bottom sheet listing the requester's leave types. The list is cleared and bound to
     * the shared adapter, and the data request is started before the sheet is shown.
     */
    @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "SimpleDateFormat")
    private fun getLeaveSummary(accId: Int) {
        /*Init View*/
        val viewLeaveSummary: View =
            layoutInflater.inflate(R.layout.dialog_leave_summary, null)


        viewLeaveSummary?.let {
            // leaveTypes is shared between calls, so it is emptied to stop an earlier requester's
            // rows from showing.
            leaveTypes.clear()
            viewLeaveSummary.findViewById<RecyclerView>(R.id.rv_leave_summary)
                .setLayoutManager(LinearLayoutManager(this, RecyclerView.VERTICAL, false))
            viewLeaveSummary.findViewById<RecyclerView>(R.id.rv_leave_summary)
                .setAdapter(leaveSummaryAdapter)

            leaveSummaryAdapter.setList(leaveTypes)
            getLeaveSummaryData(viewLeaveSummary,accId)
        }
        /*Init View*/

        val summaryDialog = BottomSheetDialog(viewLeaveSummary.context)
        leaveSummaryDialog = summaryDialog
        leaveSummaryDialog?.setContentView(viewLeaveSummary)
        leaveSummaryDialog?.show()



    }

    /**
     * Requests the leave types for accId with the stored token and customer id;
     * LeaveSummaryObserver gets the sheet's view and this activity to handle the result. Without a
     * token or customer id no request is made and the sheet stays empty.
     */
    private fun getLeaveSummaryData(viewLeaveSummary:View?,accId:Int){
        viewLeaveSummary?.let {
            /*Proceed Data*/
            if (PrefsHelperB.token != null && PrefsHelperB.cusId != null) {
                val payload =
                    LeaveTypePayload(
                        PrefsHelperB.token,
                        true,
                        PrefsHelperB.cusId,
                        true,
                        accId
                    )
                ApiClient().apiService.listLeaveType(payload)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(LeaveSummaryObserver(viewLeaveSummary, this))
            }
            /*EO PROCEED DATA*/

        }
    }

    /**
     * Hides the balance row; used when the personal-settings call returns a non-200 code.
     */
    private fun hideContainerBalance() {
        addContainerBalance?.setVisibility(View.GONE)
    }

    /**
     * Dismisses the indefinite snackbar only when one is showing.
     */
    private fun hideSnackIndefinite() {
        if (snackBarDialogAdd?.isShown == true) {
            snackBarDialogAdd?.dismiss()
        }
    }

    /**
     * Resets the attachment state for a new edit session and binds the adapter. Removing a row
     * deletes it from the display; if its name matches a loaded server attachment, the row is
     * queued for server deletion, otherwise it is dropped from the pending uploads.
     */
    private fun initAttachmentRvEdit() {
        // All three lists are cleared, so picks and removals from an earlier edit dialog do not
        // carry over.
        attachmentAdd.clear()
        attachmentEdit.clear()
        attachmentDelete.clear()
        rvEditLeave?.setLayoutManager(
            LinearLayoutManager(
                this,
                RecyclerView.VERTICAL,
                false
            )
        )
        rvEditLeave?.setAdapter(attchEdiAdapter)
        attchEdiAdapter.setList(attachmentEdit)

        attchEdiAdapter.setOnItemClickListener(object :
            AttachmentListAdapter.OnItemClickListener {
            override fun onDeleteItem(
                view: View,
                item: AttachmentSummary,
                position: Int
            ) {
                attachmentEdit.remove(item)
                val checkEdit=attachmentTemp.find{
                    check-> check.file_name==item.filename
                }
                if(checkEdit!=null){
                    attachmentDelete.add(checkEdit)
                }else{
                    attachmentAdd.remove(item)
                }
                checkAttachmentEdit()
            }

        })
        checkAttachmentEdit()
    }

    /**
     * Limits the end calendar to start .. start + realMaxDay. Example: start 10 March, realMaxDay
     * 4 gives the range 10–14 March; Calendar is lenient, so a day past the month end rolls over.
     * realMaxDay is read with !!, so it must be set first.
     */
    private fun initCalendarEnd(views: View) {
        if (addBackDate != null && addMaxDay != null && currStartDate.isNotEmpty()) {
            val startCalendar = Calendar.getInstance()
            val maxEndCalendar = Calendar.getInstance()

            startCalendar.set(currStartDate.getValue("year"), currStartDate.getValue("month"), currStartDate.getValue("day")+0)
            maxEndCalendar.set(
                currStartDate.getValue("year"),
                currStartDate.getValue("month"),
                currStartDate.getValue("day") + realMaxDay!!
            )
            views.findViewById<CalendarView>(R.id.calendarLeave)
                .setMinDate(startCalendar.time.time)
            views.findViewById<CalendarView>(R.id.calendarLeave)
                .setMaxDate(maxEndCalendar.time.time)
        }
    }

    /**
     * Sets only a minimum: today minus addBackDate days. Example: today the 5th, addBackDate "7"
     * gives a date in the previous month, rolled over by the lenient Calendar.
     */
    private fun initCalendarStart(views: View) {
        if (addBackDate != null && addMaxDay != null) {
            val localCalendarInst = Calendar.getInstance()
            val Todayyear: Int = Calendar.getInstance().get(Calendar.YEAR)
            val Todaymonth: Int = Calendar.getInstance().get(Calendar.MONTH)
            val Todaydate: Int = Calendar.getInstance().get(Calendar.DATE)
            localCalendarInst.set(Todayyear, Todaymonth, Todaydate - addBackDate!!.toInt())
            views.findViewById<CalendarView>(R.id.calendarLeave)
                .setMinDate(localCalendarInst.time.time)
        }
    }

    /**
     * Turns two yyyy-MM-dd strings into the year/month/day maps used by the pickers, converting
     * through DateUtils.parse to the pattern this parser expects. Months come from Calendar, so
     * they are 0-based.
     */
    private fun initValueCalendar(start:String,end:String){
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        val dateStart = dateFormat.parse(DateUtils.parse(start,"yyyy-MM-dd","yyyy-MM-dd'T'HH:mm:ss'Z'"))
        val dateEnd = dateFormat.parse(DateUtils.parse(end,"yyyy-MM-dd","yyyy-MM-dd'T'HH:mm:ss'Z'"))

        val startCal:Calendar=Calendar.getInstance()
        startCal.setTime(dateStart)
        currStartDate=  hashMapOf(
            Pair("year", startCal.get(Calendar.YEAR)),
            Pair("month", startCal.get(Calendar.MONTH)),
            Pair("day", startCal.get(Calendar.DAY_OF_MONTH))
        )

        val endCal:Calendar=Calendar.getInstance()
        endCal.setTime(dateEnd)
        currEndDate = hashMapOf(
            Pair("year", endCal.get(Calendar.YEAR)),
            Pair("month", endCal.get(Calendar.MONTH)),
            Pair("day", endCal.get(Calendar.DAY_OF_MONTH))
        )
    }

    /**
     * Clamps an existing end date that lies beyond start + limit. Annual leave uses the
     * weekend-aware realMaxDay, other types use addMaxDay. Example: start 10, addMaxDay "3", end
     * 20: 20 - 13 = 7 > 0, so the end becomes the 13th. A stored day may pass the month length,
     * and every reader passes it through lenient Calendar or Date.
     */
    private fun lessThanEndDate(year: Int, month: Int, dayOfMonth: Int) {
        when (spinnerTypeValue) {
            "Annual Leave" -> {
                if (diffDaysStart(
                        year,month,
                        dayOfMonth + realMaxDay!!
                    ) > 0.toLong()
                ) {
                    val localCalendarInst = Calendar.getInstance()
                    localCalendarInst.set(
                        year,
                        month,
                        dayOfMonth + realMaxDay!!
                    )
                    val timeInMillis = localCalendarInst.time.time
                    val date = Date(timeInMillis)
                    val previewFormat = SimpleDateFormat("dd MMMM yyyy")
                    val previewDate = previewFormat.format(date)

                    val localDateFormatted =
                        SimpleDateFormat("yyyy-MM-dd")
                    sendEndDate = localDateFormatted.format(date)

                    /*IF END DATE IS GREATER THAN TEMP MAX DAY*/
                    currEndDate =
                        hashMapOf(
                            Pair("year", year),
                            Pair("month", month),
                            Pair("day", dayOfMonth + realMaxDay!!)
                        )

                    addEtEndDate?.setText(previewDate)
                    addEtEndDate?.error = null

                    editEtEndDate?.setText(previewDate)
                    editEtEndDate?.error = null
                    /*END OF CASE END DATE IS GREATER THAN TEMP MAX DAY*/
                }
            }
            else -> {
                if (diffDaysStart(
                        year,month,
                        dayOfMonth + addMaxDay!!.toInt()
                    ) > 0.toLong()
                ) {
                    val localCalendarInst = Calendar.getInstance()
                    localCalendarInst.set(
                        year,
                        month,
                        dayOfMonth + addMaxDay!!.toInt()
                    )
                    val timeInMillis = localCalendarInst.time.time
                    val date = Date(timeInMillis)
                    val previewFormat = SimpleDateFormat("dd MMMM yyyy")
                    val previewDate = previewFormat.format(date)

                    val localDateFormatted =
                        SimpleDateFormat("yyyy-MM-dd")
                    sendEndDate = localDateFormatted.format(date)


                    /*IF END DATE IS GREATER THAN TEMP MAX DAY*/
                    currEndDate =
                        hashMapOf(
                            Pair("year", year),
                            Pair("month", month),
                            Pair("day", dayOfMonth + addMaxDay!!.toInt())
                        )

                    addEtEndDate?.setText(previewDate)
                    addEtEndDate?.error = null

                    editEtEndDate?.setText(previewDate)
                    editEtEndDate?.error = null
                    /*END OF CASE END DATE IS GREATER THAN TEMP MAX DAY*/
                }
            }
        }
    }

    /**
     * Hides the balance text and shows its spinner; doneLoadBalance reverses this when
     * apiPersonalSettingLeave completes or fails.
     */
    private fun onLoadBalance() {
        addTvBalance?.visibility = View.GONE
        loadBalance?.visibility = View.VISIBLE
    }

    /**
     * Hides the duration text and shows its spinner; doneLoadDuration reverses this.
     */
    private fun onLoadDuration() {
        dialogTvDuration?.visibility = View.GONE
        loadDuration?.visibility = View.VISIBLE
    }

    private fun openFilePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        val mimeTypes = arrayOf(
            "image/png",
            "image/jpg",
            "image/jpeg",
            "application/pdf"
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        } else {
            var mimeTypesStr = ""
            for (mimeType in mimeTypes) {
                mimeTypesStr += "$mimeType|"
            }
            intent.type = mimeTypesStr.substring(0, mimeTypesStr.length - 1)
        }
        startActivityForResult(intent, LEAVE_LIST_FILE_CODE)
    }

    /**
     * Opens LeaveAttachmentImage with the URL under "URL_IMAGE" and no transition animation.
     */
    private fun openImageDialog(url: String) {
        val openIntent = Intent(
            applicationContext,
            LeaveAttachmentImage::class.java
        )

        openIntent.putExtra("URL_IMAGE", url)
        startActivity(openIntent)
        overridePendingTransition(0, 0)
    }

    /**
     * Widens the annual-leave limit so that weekends do not use up days. Each pass counts the
     * Saturdays and Sundays (DAY_OF_WEEK 7 and 1) in the newly covered days and extends the range
     * by that count, until a pass finds none. Example: start Friday, addMaxDay "3": first pass
     * Fri–Sun gives 2, second pass Mon–Tue gives 0, so realMaxDay = 2 + 2 = 4, ending Tuesday with
     * three weekdays covered. addMaxDay and currStartDate must be set, and tempMaxDay must be
     * null.
     */
    private fun reformatMaxDay() {
        var totalDay = 0
        // Starts at limit - 1 because realMaxDay is an offset from the start date, which itself
        // counts as one day.
        var sumDay = addMaxDay!!.toInt() - 1

        while (tempMaxDay == null || tempMaxDay != 0) { /*Extend the range by the weekend days it covers*/
            val reformatMaxDay =
                if (tempMaxDay == null) {
                    addMaxDay!!.toInt()
                } else {
                    // Later passes only walk the days added by the previous pass, from totalDay up
                    // to totalDay plus that pass's weekend count.
                    totalDay + tempMaxDay!!

                }

            var counterTemp = 0
            while (totalDay != reformatMaxDay) {
                val localCalendarForDate: Calendar =
                    Calendar.getInstance()
                localCalendarForDate.set(Calendar.YEAR, currStartDate.getValue("year"))
                localCalendarForDate.set(Calendar.MONTH, currStartDate.getValue("month"))
                localCalendarForDate.set(
                    Calendar.DATE,
                    currStartDate.getValue("day") + totalDay
                )

                val i =
                    localCalendarForDate.get(Calendar.DAY_OF_WEEK)
                if (i == 1 || i == 7) {
                    counterTemp++
                }
                totalDay++
            }

            tempMaxDay = counterTemp
            sumDay += counterTemp
        }

        realMaxDay = sumDay
    }

    /**
     * Downloads a file into the app's Documents/WMS folder. It shows a spinner inside parent,
     * posts a "Download in progress" notification that opens the file through a FileProvider URI,
     * then starts PRDownloader. LeaveDownloadListener receives the notification builder, id,
     * parent view and open intent. fileName is read with !!.
     */
    private fun requestDownload(
        fileUrl: String?, dirPath: String?, fileName: String?, extension: String?,
        parent: View
    ) {
        val msg = "$fileUrl, $dirPath, $fileName, $extension"

        // parent must contain these four views; the tapped attachment view and the detail root
        // both are used here.
        parent.findViewById<ProgressBar>(R.id.fileDownloadLoading)
            .visibility = View.VISIBLE
        parent.findViewById<ImageView>(R.id.fileDownloadSuccess)
            .visibility = View.GONE
        parent.findViewById<ImageView>(R.id.fileDownloadError)
            .visibility = View.GONE
        parent.findViewById<ImageView>(R.id.fileAttachmentIcon)
            .visibility = View.GONE


        // The current time cut to Int gives each download its own notification id.
        val notificationId = System.currentTimeMillis().toInt()
        val externdir =
            File(this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
        val openFile = File(externdir, fileName!!)
        val uri = FileProvider.getUriForFile(
            this,
            "com.solroren.lm.wmsmobile_file",
            openFile
        )

        // The MIME type comes from the FileProvider for this URI, so the viewer app is chosen by
        // file type.
        val mine: String? = this.getContentResolver().getType(uri)
        val openFileIntent = Intent()
        openFileIntent.setAction(Intent.ACTION_VIEW)
        openFileIntent.setDataAndType(uri, mine)
        openFileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // From Android M on, FLAG_IMMUTABLE is added to the pending intent; older versions use
        // only FLAG_UPDATE_CURRENT.
        val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            PendingIntent.getActivity(
                this, 0,
                openFileIntent, PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {

            PendingIntent.getActivity(
                this, 0,
                openFileIntent, PendingIntent.FLAG_IMMUTABLE or
                        PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        val notificationBuilder =
            NotificationCompat.Builder(
                applicationContext,
                "com.solroren.lm.wmsmobile"
            )
                .setSmallIcon(R.mipmap.ic_axdif)
                .setContentTitle(fileName)
                .setContentText("Download in progress")
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
        val notificationManager =
            NotificationManagerCompat.from(applicationContext)

        /*CHANNEL*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = getString(R.string.app_name)
            val description = getString(R.string.description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel =
                NotificationChannel("com.solroren.lm.wmsmobile", name, importance)
            channel.description = description // Register the channel with the system
            val systemNotificationManager =
                getSystemService(NotificationManager::class.java)
            systemNotificationManager.createNotificationChannel(channel)
        } /*END OF CHANNEL*/

        notificationManager.notify(notificationId, notificationBuilder.build())

        PRDownloader.download(fileUrl, dirPath, fileName)
            .build()
            .setOnStartOrResumeListener {}
            .setOnPauseListener {}
            .setOnCancelListener {}
            .setOnProgressListener { }
            .start(
                LeaveDownloadListener(
                    notificationBuilder, this, notificationId, parent, openFileIntent
                )
            )
    }

    /**
     * Clears both date fields, both date maps and both send dates, so every picker and check
     * treats the range as unselected.
     */
    private fun resetSelectedDate() {
        addEtStartDate?.setText("")
        addEtEndDate?.setText("")

        editEtStartDate?.setText("")
        editEtEndDate?.setText("")

        currStartDate = HashMap()
        currEndDate = HashMap()

        sendStartDate = null
        sendEndDate = null
    }


    /**
     * Rebuilds the approval history list. The first row comes from the request itself (createdAt,
     * approvalStatus, userName, the stored account id, flag false), followed by one row per
     * approver with flag true. createdAt, approvalStatus and userName are read with !!, so
     * fetchDetailResponse sets them before calling this. Tapping edit on a row opens the edit
     * dialog for bData.
     */
    private fun setApprover(approver:List<DetailApprover>,bData:Data){
        listApprover.clear()
        listApprover.add(
            ApproverData(
                getString(R.string.leave),
                createdAt!!,
                "",
                approvalStatus!!,
                userName!!,
                PrefsHelperB.accountId!!.toInt(),
                false
            )
        )

        for (data in approver){
            listApprover.add(
                ApproverData(
                    getString(R.string.leave),
                    data.approvedDate,
                    data.approvedNote,
                    data.approvedStatus,
                    data.name,
                    data.accountId,
                    true
                )
            )
            when(data.approvedStatus){
                0,4 -> {
                }
            }

        }

        findViewById<RecyclerView>(R.id.rv_approval).setLayoutManager(
            LinearLayoutManager(
                this@LeaveDetailActivity,
                RecyclerView.VERTICAL,
                false
            )
        )
        adapterApproval =
            ApprovalHistoryAdapter(
                listApprover,
                accIdRequest,
                this
            )
        adapterApproval?.setOnItemClickListener(object :
            ApprovalHistoryAdapter.OnItemClickListener {
            override fun onTapEdit(view: View, item: ApproverData, position: Int) {

                /*dialogEditLeave*/
                showEditDialog(bData)
            }

        })
        findViewById<RecyclerView>(R.id.rv_approval).setAdapter(
            adapterApproval
        )
            adapterApproval!!.notifyDataSetChanged()


    }

    /**
     * Sends an approval decision for this leave as a single LeaveDataPayload inside
     * ChangeStatusPayload, with the exception, overtime and claim lists left empty. The approve
     * dialog passes status 3 with an empty remark, and the reject dialog passes 0 with the remark.
     */
    private fun setDataLeave(remark:String,status:Int){
        val data = LeaveDataPayload(
            approvedBySend!!,
            approvedLevelSend!!.toString(),
            durationSend!!,
            leaveDayTypeSend!!,
            leaveTokenSend!!,
            leaveTypeSend!!,
            leaveTypeIdSend!!.toString()
        )

        val excData = ArrayList<ExcDataPayload>()
        val leaveData = ArrayList<LeaveDataPayload>()
        val overtimeData = ArrayList<OvertimeDataPayload>()
        val claimData = ArrayList<ClaimDataPayload>()
        leaveData.add(data)
        val changeApprovalPayload = ChangeStatusPayload(
            "Workforce Management Systems",
            PrefsHelperB.cusId!!.toInt(),
            "wms",
            excData,
            leaveData,
            overtimeData,
            claimData,
            remark,
            status,
            PrefsHelperB.token!!
        )
        presenter.apiApproval(changeApprovalPayload)
    }

    /**
     * Sends a revision request with the remark, the approver id and the leave token; the same !!
     * rules as setDataLeave apply.
     */
    private fun setDataRevise(remark:String){
        val payload = LeaveRevisePayload(
            "Workforce Management Systems",
            approvedBySend!!,
            PrefsHelperB.cusId!!.toInt(),
            "wms",
            leaveTokenSend!!,
            leaveTypeSend!!,
            remark,
            PrefsHelperB.token!!
        )
        presenter.apiRevision(payload)
        /*END OF REVISE LEAVE*/
    }

    /**
     * Builds the Leave model the edit dialog reads, mapping each approver into LeaveApprover. The
     * time text is a single value when start and end match, otherwise "start - end", e.g. "Mon, 04
     * Mar 2024 - Wed, 06 Mar 2024". A null document file or URL becomes "".
     */
    private fun setLeaveModel(
        data: Data,
        approver:List<DetailApprover>
    ) {




        val processApprover = ArrayList<LeaveApprover>()
        for (temp in approver){
            processApprover.add(LeaveApprover(
                temp.name,
                temp.accountId,
                temp.approvedDate,
                temp.approvedStatus,
                temp.approvedNote
            ))
        }
        /*Processing Duration Text*/
        val duration: String = if (data.leaveStartTime == data.leaveEndTime) {

            data.leaveStartTime

        } else {

            data.leaveStartTime + " - " + data.leaveEndTime

        }
        /*Processing Duration Text*/


        /*Set Approval Status*/
        val callbackStatus: String = data.leaveStatus.toString()
        /*End of setting approval status*/

        val leaveDocFile = data.leaveDocFile ?: ""
        val fileUrl = data.fileUrl ?: ""

        leave = Leave(
            data.leaveId.toString(),
            data.leaveBy,
            data.uName,
            data.duration,
            data.leaveDescription,
            processApprover,
            data.leaveDate,
            data.leaveType,
            data.leaveTypeId,
            data.leaveDayType,
            duration,
            data.leaveStartTime,
            data.leaveEndTime,
            data.leaveToken,
            data.leaveStatus,
            callbackStatus,
            data.approvedBy,
            data.approvedLevel,
            leaveDocFile,
            fileUrl,
            false,
            false,
            false
        )

    }

    /**
     * Sets up PRDownloader with 30-second read and connect timeouts. It then installs a VM policy
     * built with no detections turned on, which replaces the process-wide StrictMode VM policy.
     */
    private fun setPRDownloader() {
        val config = PRDownloaderConfig.newBuilder()
            .setReadTimeout(30000)
            .setConnectTimeout(30000)
            .build()
        PRDownloader.initialize(applicationContext, config)
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
    }

    /**
     * API 19–20 use a translucent status bar; from KitKat on the layout extends under the status
     * bar; from Lollipop on the translucent flag is cleared and the bar is drawn transparent.
     */
    private fun setStatusBar() {
        if (Build.VERSION.SDK_INT in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.setStatusBarColor(Color.TRANSPARENT)
        }
    }

    private fun showContainerBalance() {
        addContainerBalance?.setVisibility(View.VISIBLE)
    }

    /**
     * Confirms an approval. Yes swaps itself for a spinner, makes No unclickable and sends status
     * 3; the dialog stays open until the presenter calls hideDialogApprove.
     */
    private fun showDialogApprove(){
        val builder = AlertDialog.Builder(this)
        val viewDialog=layoutInflater.inflate(R.layout.dialog_approve, null)
        val noBtn=viewDialog.findViewById<Button>(R.id.btn_no)
        val yesBtn=viewDialog.findViewById<Button>(R.id.btn_yes)
        val loadingYes=viewDialog.findViewById<ProgressBar>(R.id.loading_yes)
        builder.setView(viewDialog)
        builder.setCancelable(false)
        dialogApprove = builder.create()
        dialogApprove?.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialogApprove?.show()

        noBtn.setOnClickListener {
            dialogApprove?.cancel()
        }

        yesBtn.setOnClickListener {
            yesBtn.visibility=View.GONE
            loadingYes.visibility=View.VISIBLE
            noBtn.isClickable=false
            setDataLeave("",3)
        }
    }

    /**
     * Confirms a rejection. A blank remark (after trimming) only shows a toast; otherwise the
     * buttons lock and status 0 is sent with the remark.
     */
    private fun showDialogReject(){
        val builder = AlertDialog.Builder(this)
        val viewDialog=layoutInflater.inflate(R.layout.dialog_reject, null)
        val noBtn=viewDialog.findViewById<Button>(R.id.btn_no)
        val yesBtn=viewDialog.findViewById<Button>(R.id.btn_yes)
        val loadingYes=viewDialog.findViewById<ProgressBar>(R.id.loading_yes)
        val remarkText=viewDialog.findViewById<EditText>(R.id.remark_reject)
        builder.setView(viewDialog)
        builder.setCancelable(false)
        dialogReject = builder.create()
        dialogReject?.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogReject?.show()

        noBtn.setOnClickListener {
            dialogReject?.cancel()
        }

        yesBtn.setOnClickListener {
            val remark=remarkText.text.toString().trim()
            if(!remark.isBlank()){
                yesBtn.visibility=View.GONE
                loadingYes.visibility=View.VISIBLE
                noBtn.isClickable=false
                setDataLeave(remark,0)
            }else{
                Toast.makeText(this,"Remark can't be empty",Toast.LENGTH_SHORT).show()
            }
        }
    }

    /* Dialog Leave Revise*/
    private fun showDialogRevise()  {
        // Same flow as the reject dialog, but the non-blank remark goes to setDataRevise, which
        // sends a revision request instead of a status change.
        val builder = AlertDialog.Builder(this)
        val viewDialog=layoutInflater.inflate(R.layout.dialog_revise, null)
        val noBtn=viewDialog.findViewById<Button>(R.id.btn_no)
        val yesBtn=viewDialog.findViewById<Button>(R.id.btn_yes)
        val loadingYes=viewDialog.findViewById<ProgressBar>(R.id.loading_yes)
        val remarkText=viewDialog.findViewById<EditText>(R.id.remark_revise)
        builder.setView(viewDialog)
        builder.setCancelable(false)
        dialogRevise = builder.create()
        dialogRevise?.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogRevise?.show()

        noBtn.setOnClickListener {
            dialogRevise?.cancel()
        }

        yesBtn.setOnClickListener {
            val remark=remarkText.text.toString().trim()
            if(!remark.isBlank()){
                yesBtn.visibility=View.GONE
                loadingYes.visibility=View.VISIBLE
                noBtn.isClickable=false
                setDataRevise(remark)
            }else{
                Toast.makeText(this,"Remark can't be empty",Toast.LENGTH_SHORT).show()
            }
        }
    }
    /* END Dialog Leave Revise*/

    @SuppressLint("SetTextI18n")
    private fun showEditDialog(data: Data) {
        // Builds the full-screen edit dialog and stores its views in the shared fields that the
        // API callbacks and pickers write to. It then wires the listeners and fills the dialog
        // through displayDataEditLeave. The shared fields keep pointing at the views of the last
        // dialog opened.
        val builderEdit = AlertDialog.Builder(this, android.R.style.Theme_Light)
        val inflater = layoutInflater
        val dialogViewEditLeave: View = inflater.inflate(R.layout.dialog_edit_leave, null)
        // Root view for the indefinite snackbar; showSnackIndefinite does nothing until this is
        // set.
        rootViewAddDialog = dialogViewEditLeave.findViewById(R.id.dialogEditRoot)

        /*XML inflater*/
        val buttonBack = dialogViewEditLeave.findViewById<LinearLayout>(R.id.buttonImageViewBack)
        val buttonUpdate = dialogViewEditLeave.findViewById<Button>(R.id.dialog_edit_rl_update_leave)
        buttonSupport =
            dialogViewEditLeave.findViewById<RelativeLayout>(R.id.dialog_edit_rl_support_document)
        editTvLeaveType =
            dialogViewEditLeave.findViewById<TextView>(R.id.dialog_edit_tv_leave_type)
        editEtStartDate =
            dialogViewEditLeave.findViewById<EditText>(R.id.dialog_edit_et_start_date)
        editEtEndDate =
            dialogViewEditLeave.findViewById<EditText>(R.id.dialog_edit_et_end_date)
        dialogTvDuration =
            dialogViewEditLeave.findViewById<TextView>(R.id.dialog_edit_tvDuration)
        loadDuration = dialogViewEditLeave.findViewById<ProgressBar>(R.id.loadDuration)
        addEditTextDescription =
            dialogViewEditLeave.findViewById<TextView>(R.id.dialog_edit_etDescription)
        addContainerBalance =
            dialogViewEditLeave.findViewById<LinearLayout>(R.id.ll_container_balance)
        dialogContainerDate =
            dialogViewEditLeave.findViewById<LinearLayout>(R.id.ll_container_date)
        addTvBalance = dialogViewEditLeave.findViewById<TextView>(R.id.dialog_edit_tv_balance)
        addTvBalanceText =
            dialogViewEditLeave.findViewById<TextView>(R.id.dialog_edit_tv_balance_text)
        loadBalance = dialogViewEditLeave.findViewById<ProgressBar>(R.id.loadBalance)
        radioGroup = dialogViewEditLeave.findViewById<RadioGroup>(R.id.dialog_edit_radioGroup)
        iconErrorType =
            dialogViewEditLeave.findViewById<ImageView>(R.id.iv_error_type)
        iconErrorRadio =
            dialogViewEditLeave.findViewById<ImageView>(R.id.dialog_edit_iv_error_radio)
        dialogTvFileName =
            dialogViewEditLeave.findViewById<TextView>(R.id.dialog_edit_tv_filename)

        // The type id for the personal-settings request comes from leave, so fetchDetailResponse
        // must have built it before the dialog opens.
        sendLeaveTypeID = leave?.leaveTypeId.toString()
        rvEditLeave = dialogViewEditLeave.findViewById<RecyclerView>(R.id.attachment_edit_leave)




        /*END XML INFLATER*/

        typeIsNull = true
        initAttachmentRvEdit()

        builderEdit.setView(dialogViewEditLeave)
        dialogEditLeave = builderEdit.create()
        // The window feature is requested before show(); afterwards it can no longer be changed.
        dialogEditLeave?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogEditLeave?.show()


        // The status bar is styled after show(), once the dialog's window and decor view exist.
        setStatusBar(dialogEditLeave)
        buttonBack.setOnClickListener { v->
            dialogEditLeave?.cancel()
        }

        buttonSupport?.setOnClickListener { v->
            openFilePicker()
        }

        /*Radio button changed*/
        radioGroup?.setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener { group, checkedId ->
            val radioButton: RadioButton = group.findViewById(checkedId) ?: return@OnCheckedChangeListener

            // Stores the day type and adjusts the end field: the half-day options copy the start
            // text into the end and show 0.5 days, full day unlocks the end and clears the
            // duration. resetSelectedDate then clears every date, including the copied end text,
            // so a new day type always needs new dates.
            if (radioButton.isChecked == true) {
                when (checkedId) {
                    R.id.radio_first_half -> {
                        valueRadio = "0"
                        editEtEndDate?.setEnabled(false)
                        iconErrorRadio?.setVisibility(View.GONE)
                        editEtEndDate?.setText(editEtStartDate?.text.toString())
                        dialogTvDuration?.setText("0.5 ${getString(R.string.days)}")
                    }
                    R.id.radio_full -> {
                        valueRadio = "1"
                        editEtEndDate?.setEnabled(true)
                        iconErrorRadio?.setVisibility(View.GONE)
                        dialogTvDuration?.setText("-")
                    }
                    R.id.radio_second_half -> {
                        valueRadio = "2"
                        editEtEndDate?.setEnabled(false)
                        iconErrorRadio?.setVisibility(View.GONE)
                        editEtEndDate?.setText(editEtStartDate?.text.toString())
                        dialogTvDuration?.setText("0.5 ${getString(R.string.days)}")
                    }
                }
                resetSelectedDate()

            }
        })
        /*End Of Radio button changed*/
        editEtStartDate?.setOnClickListener { v ->
            when (typeIsNull) {
                // Before the balance arrives, a tap only shows a "loading balance" toast, because
                // the picker limits depend on it.
                true -> {
                    showToast(getString(R.string.loading_balance))
                }
                else -> {
                    showStartDateDialog()
                }
            }
        }

        editEtEndDate?.setOnClickListener { v ->
            when (typeIsNull) {
                true -> {
                    showToast(getString(R.string.loading_balance))
                }
                else -> {
                    showEndDateDialog()

                }
            }
        }

        // After validation, the upload counter and the submitted names are reset and the loading
        // dialog is shown. Each pending file is then uploaded, and the last upload triggers
        // apiUpdateLeave through checkIsDone; with no pending files the update is sent at once.
        buttonUpdate.setOnClickListener { v ->
            if (validateEdit()) {
                isCounter = 0
                attachmentAddToSubmit.clear()
                showLoadingDialog()
                if (attachmentAdd.isNotEmpty()) {

                    for (data in attachmentAdd) {
                        val file = data.filepath
                        apiUpload(File(file))
                    }


                } else {
                    apiUpdateLeave()
                }
            }
        }
        // Runs after the radio listener is attached, so checking the stored day type sets
        // valueRadio through the listener before the dates are filled.
        displayDataEditLeave(dialogViewEditLeave, data)

        // Holds the active keyboard layout listener, so focusing the description again replaces it
        // instead of adding another.
        var keyboardListener: ViewTreeObserver.OnGlobalLayoutListener? = null
        dialogViewEditLeave.findViewById<EditText>(R.id.dialog_edit_etDescription)
            .setOnFocusChangeListener(View.OnFocusChangeListener { v, hasFocus -> // when Edit Text in focused
                if (hasFocus) {
                    dialogViewEditLeave.findViewById<LinearLayout>(R.id.etDescription_wrapper)
                        ?.setBackgroundResource(
                            R.drawable.cornerfull_stroke_blue
                        )
                    val window: Window? = dialogEditLeave!!.getWindow()
                    val layout = dialogViewEditLeave.findViewById<RelativeLayout>(R.id.dialogEditRoot)


                    // Pad the content by the height hidden behind the keyboard
                    keyboardListener?.let { layout.getViewTreeObserver().removeOnGlobalLayoutListener(it) }
                    val listener = ViewTreeObserver.OnGlobalLayoutListener {
                            val r =
                                Rect()
                            val contentView: View? = window?.decorView
                            if (contentView != null) {
                                contentView.getWindowVisibleDisplayFrame(r)
                            }
                            // Height of the dialog root minus the visible window bottom plus its
                            // top. Example: root 2000, visible bottom 1200, top 80 gives 720 px of
                            // bottom padding, so the content can scroll above the keyboard. A
                            // negative value removes the padding.
                            val heightDiff: Int = layout.getHeight() - (r.bottom + r.top)
                            if (heightDiff > 0) { // Keyboard showed up - adjust your view according to new height
                                dialogViewEditLeave.findViewById<LinearLayout>(R.id.linearEditRoot)
                                    .setPadding(
                                        0,
                                    0,
                                    0,
                                    heightDiff)


                            } else if (heightDiff < 0) {
                                dialogViewEditLeave.findViewById<LinearLayout>(R.id.linearEditRoot)
                                    .setPadding(
                                        0,
                                        0,
                                        0,
                                        0
                                    )
                            }
                        }
                    keyboardListener = listener
                    layout.getViewTreeObserver().addOnGlobalLayoutListener(listener)
                } else {

                    // Losing focus only restores the grey border; the layout listener stays
                    // attached.
                    dialogViewEditLeave.findViewById<LinearLayout>(R.id.etDescription_wrapper)
                        ?.setBackgroundResource(
                            R.drawable.cornerfull_stroke_grey
                        )


                }
            })

    }

    /**
     * Opens the end-date sheet. For types other than annual leave, realMaxDay comes from
     * addMaxDay; annual leave keeps the value reformatMaxDay computed on the start pick. The
     * calendar is bounded, focused on the current end date, and a pick updates the dates and then
     * requests the duration.
     */
    @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "SimpleDateFormat")
    private fun showEndDateDialog() {
        /*Init View*/
        val viewDateDialog: View =
            layoutInflater.inflate(R.layout.dialog_date_leave, null)
        bottomSheetDialog = BottomSheetDialog(viewDateDialog.context)
        bottomSheetDialog.setContentView(viewDateDialog)
        bottomSheetDialog.show()
        /*End Of Init View*/

        /*CONSTRAINT*/
        when (spinnerTypeValue) {
            "Annual Leave" -> {

            }
            else -> {
                // Strips ".0" so a value written from a floating-point number, e.g. "5.0", parses
                // as 5. addMaxDay must be set, which the typeIsNull gate ensures.
                realMaxDay = addMaxDay!!.replace(".0", "").toInt()
            }
        }
        // Bounds are set before focusing, so setDate moves to a date inside the allowed range.
        initCalendarEnd(viewDateDialog)
        /*END OF CONSTRAINT*/
        if (currEndDate != HashMap<String, Int>()) {
            val localCalendarFocus: Calendar =
                Calendar.getInstance()

            localCalendarFocus.set(Calendar.YEAR, currEndDate.getValue("year"))
            localCalendarFocus.set(Calendar.MONTH, currEndDate.getValue("month"))
            localCalendarFocus.set(Calendar.DAY_OF_MONTH, currEndDate.getValue("day"))
            val milliTimeFocus =
                localCalendarFocus.timeInMillis
            viewDateDialog.findViewById<CalendarView>(R.id.calendarLeave)
                .setDate(milliTimeFocus, true, true)
        }

        // A pick becomes the end date. With no start date yet, the start copies it. When the pick
        // lies before the start (diffDaysEnd < 0), the start is moved to the picked date, so the
        // range never ends before it begins.
        viewDateDialog.findViewById<CalendarView>(R.id.calendarLeave)
            .setOnDateChangeListener(CalendarView.OnDateChangeListener { datePicker, year, month, dayOfMonth ->
                currEndDate = hashMapOf(
                    Pair("year", year),
                    Pair("month", month),
                    Pair("day", dayOfMonth)
                )

                val localCalendarInst = Calendar.getInstance()
                localCalendarInst.set(year, month, dayOfMonth)
                val timeInMillis = localCalendarInst.time.time
                val date = Date(timeInMillis)
                val previewFormat = SimpleDateFormat("dd MMMM yyyy")
                val previewDate = previewFormat.format(date)

                val localDateFormatted =
                    SimpleDateFormat("yyyy-MM-dd")
                sendEndDate = localDateFormatted.format(date)


                addEtEndDate?.setText(previewDate)
                addEtEndDate?.error = null

                editEtEndDate?.setText(previewDate)
                editEtEndDate?.error = null

                if (currStartDate == HashMap<String, Int>()) {
                    currStartDate = hashMapOf(
                        Pair("year", year),
                        Pair("month", month),
                        Pair("day", dayOfMonth)
                    )

                    addEtStartDate?.setText(previewDate)
                    addEtStartDate?.error = null

                    editEtStartDate?.setText(previewDate)
                    editEtStartDate?.error = null

                    sendStartDate = sendEndDate
                } else {
                    val diffDate = diffDaysEnd(
                       year, month,
                        dayOfMonth
                    )
                    if (diffDate < 0) {
                        //It is less
                        /*Swap start date*/

                        currStartDate =
                            hashMapOf(
                                Pair("year", year),
                                Pair("month", month),
                                Pair("day", dayOfMonth)
                            )

                        addEtStartDate?.setText(previewDate)
                        addEtStartDate?.error = null

                        editEtStartDate?.setText(previewDate)
                        editEtStartDate?.error = null

                        sendStartDate = sendEndDate
                    }
                }

                // The duration request runs for every accepted end pick, and the sheet closes
                // right after.
                apiDurationLeave()
                bottomSheetDialog.dismiss()
            })
    }

    /**
     * Builds and shows the non-cancelable spinner dialog used for the first detail load. It is
     * skipped when the activity is finishing, so a window is not shown for a closing activity;
     * fetchDetailResponse dismisses it.
     */
    private fun showProgress() {
        val builderProgress =
            AlertDialog.Builder(this)
        val inflater =
            layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_progress, null)
        builderProgress.setView(dialogView)
        dialogAvi = builderProgress.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        if (!this.isFinishing) dialogAvi?.show()
        dialogView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).show()


    }

    /**
     * Shows a message over the edit dialog that stays until hideSnackIndefinite. It does nothing
     * before an edit dialog has set rootViewAddDialog.
     */
    private fun showSnackIndefinite(messageDetail: String) {
        if (rootViewAddDialog != null) {
            snackBarDialogAdd = Snackbar.make(
                rootViewAddDialog!!, messageDetail,
                Snackbar.LENGTH_INDEFINITE
            )
            snackBarDialogAdd?.show()
        }
    }

    /**
     * Opens the start-date sheet with a minimum date of today minus addBackDate days, focused on
     * the current start. Half-day mode sets start and end to the pick. Full-day mode stores the
     * start, recomputes the annual limit and lets checkingDate fit the end; both modes then
     * request the duration.
     */
    @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "SimpleDateFormat")
    private fun showStartDateDialog() {
        /*Init View*/
        val viewDateDialog: View =
            layoutInflater.inflate(R.layout.dialog_date_leave, null)
        bottomSheetDialog = BottomSheetDialog(viewDateDialog.context)
        bottomSheetDialog.setContentView(viewDateDialog)
        bottomSheetDialog.show()
        /*End Of Init View*/

        /*CONSTRAINT*/
        initCalendarStart(viewDateDialog)
        /*END OF CONSTRAINT*/
        if (currStartDate != HashMap<String, Int>()) {
            val localCalendarFocus: Calendar =
                Calendar.getInstance()

            localCalendarFocus.set(Calendar.YEAR, currStartDate.getValue("year"))
            localCalendarFocus.set(Calendar.MONTH, currStartDate.getValue("month"))
            localCalendarFocus.set(Calendar.DAY_OF_MONTH, currStartDate.getValue("day"))
            val milliTimeFocus =
                localCalendarFocus.timeInMillis
            viewDateDialog.findViewById<CalendarView>(R.id.calendarLeave)
                .setDate(milliTimeFocus, true, true)
        }

        viewDateDialog.findViewById<CalendarView>(R.id.calendarLeave)
            .setOnDateChangeListener(CalendarView.OnDateChangeListener { datePicker, year, month, dayOfMonth ->

                /*Half day*/
                if (valueRadio == "0" || valueRadio == "2") {
                    // A half-day covers one date, so both maps and both send dates become the
                    // picked day and the end field is locked.
                    currStartDate = hashMapOf(
                        Pair("year", year),
                        Pair("month", month),
                        Pair("day", dayOfMonth)
                    )

                    currEndDate= hashMapOf(
                        Pair("year", year),
                        Pair("month", month),
                        Pair("day", dayOfMonth)
                    )

                    addEtEndDate?.setEnabled(false)
                    editEtEndDate?.setEnabled(false)
                    val localCalendarInst = Calendar.getInstance()
                    localCalendarInst.set(year, month, dayOfMonth)
                    val timeInMillis = localCalendarInst.time.time
                    val date = Date(timeInMillis)
                    val previewFormat: DateFormat = SimpleDateFormat("dd MMMM yyyy")
                    val previewDate = previewFormat.format(date)
                    val localDateFormatted: DateFormat = SimpleDateFormat("yyyy-MM-dd")
                    sendStartDate = localDateFormatted.format(date)
                    sendEndDate = sendStartDate
                    addEtStartDate?.setText(previewDate)
                    addEtEndDate?.setText(previewDate)
                    editEtStartDate?.setText(previewDate)
                    editEtEndDate?.setText(previewDate)
                    addEtStartDate?.error = null
                    addEtEndDate?.error = null
                    editEtStartDate?.error = null
                    editEtEndDate?.error = null
                    apiDurationLeave()
                    bottomSheetDialog.dismiss()

                } /*Half day*/
                else {
                    currStartDate = hashMapOf(
                        Pair("year", year),
                        Pair("month", month),
                        Pair("day", dayOfMonth)
                    )

                    addEtEndDate?.setEnabled(true)
                    editEtEndDate?.setEnabled(true)
                    // tempMaxDay is reset so reformatMaxDay starts fresh from the new start date;
                    // it reads currStartDate, which was just updated.
                    tempMaxDay = null
                    if (spinnerTypeValue == "Annual Leave") {
                        reformatMaxDay()
                    }

                    checkingDate(year, month, dayOfMonth)
                    apiDurationLeave()
                    bottomSheetDialog.dismiss()

                }

            })
    }


    /**
     * Runs every check before returning, so all errors show at once. The dates are checked only
     * while their container is on screen, the description must not be empty, and when all three
     * radios exist and none is checked the radio error icon is shown.
     */
    private fun validateEdit(): Boolean {
        var isValid = true

        if (dialogContainerDate?.isShown == true) {
            if (editEtStartDate?.getText().toString().length == 0) {
                editEtStartDate?.setError(getString(R.string.start_date_is_required))
                isValid = false
            }

            if (editEtEndDate?.getText().toString().length == 0) {
                editEtEndDate?.setError(getString(R.string.end_date_is_required))
                isValid = false
            }
        }

        if (addEditTextDescription?.getText()?.isEmpty() == true) {
            addEditTextDescription?.setError(getString(R.string.description_is_required))
            isValid = false
        }
        val radioButtonFull: Boolean? =
            radioGroup?.findViewById<RadioButton>(R.id.radio_full)?.isChecked
        val radioButtonFirstHalf: Boolean? =
            radioGroup?.findViewById<RadioButton>(R.id.radio_first_half)?.isChecked
        val radioButtonSecondHalf: Boolean? =
            radioGroup?.findViewById<RadioButton>(R.id.radio_second_half)?.isChecked

        if (radioButtonFull != null && radioButtonFirstHalf != null && radioButtonSecondHalf != null
            && !radioButtonFull && !radioButtonFirstHalf && !radioButtonSecondHalf
        ) {
            isValid = false
            iconErrorRadio?.setVisibility(View.VISIBLE)
        }

        return isValid
    }

    /**
     * Handles the loaded detail. A null status shows a message dialog, "Y" fills the whole screen,
     * and any other status shows the "already deleted" dialog; both dialogs finish the activity
     * when confirmed.
     */
    override fun fetchDetailResponse(response: LeaveDetailResponse) {

        dismissProgress()
        when(response.data.status){
            null -> {
                val message=getString(R.string.status_is_null)
                dialogOK(message)
            }
            "Y" -> {
                /*Allow Approve*/
                val isAllowApproveFinal: Boolean
                // A null isAllowApprove is treated as false.
                val isAllowApprove=response.data.isAllowApprove
                isAllowApproveFinal= isAllowApprove ?: false
                /*END OF ALLOW APPROVE*/

                approvalStatus = response.data.leaveStatus
                accIdRequest=response.data.leaveBy

                /*leave model*/
                setLeaveModel(response.data,response.approver)

                /*END OF LEAVE MODEL*/

                if(isAllowApproveFinal==true){
                    // The approve/reject/revise bar appears only when approval is allowed and the
                    // status is neither 3 nor 0, the two statuses the approve and reject dialogs
                    // send.
                    if(approvalStatus==null || approvalStatus!=3){

                        if(approvalStatus==null || approvalStatus!=0){
                            /*Show approval actions*/
                            findViewById<LinearLayout>(R.id.approvalContainer).setVisibility(View.VISIBLE)
                            // Converts 100 dp to pixels, rounding half up, and pads the scroll
                            // content by it so the bar does not cover the last rows. Example:
                            // density 2.0 gives 200.5, which truncates to 200 px.
                            val bottomMarginInDP =100
                            val scale = resources.displayMetrics.density
                            val mBottomMarginInPixels = (bottomMarginInDP * scale + 0.5f).toInt()
                            findViewById<LinearLayout>(R.id.linearScroll)
                                .setPadding(0, 0, 0, mBottomMarginInPixels)

                            findViewById<TextView>(R.id.approvedButton).setOnClickListener {
                                val now = System.currentTimeMillis()
                                // Taps within 300 ms of the last accepted tap on any of the three
                                // buttons are ignored, so one burst of taps opens only one dialog.
                                if (now - mLastClickTime < CLICK_TIME_INTERVAL) {
                                    return@setOnClickListener
                                }
                                mLastClickTime = now
                                showDialogApprove()
                            }


                            findViewById<TextView>(R.id.rejectButton).setOnClickListener {
                                val now = System.currentTimeMillis()
                                if (now - mLastClickTime < CLICK_TIME_INTERVAL) {
                                    return@setOnClickListener
                                }
                                mLastClickTime = now
                                showDialogReject()
                            }

                            findViewById<TextView>(R.id.reviseButton).setOnClickListener {
                                val now = System.currentTimeMillis()
                                if (now - mLastClickTime < CLICK_TIME_INTERVAL) {
                                    return@setOnClickListener
                                }
                                mLastClickTime = now
                                showDialogRevise()
                            }
                            /*End of approval actions*/
                        }else{
                            findViewById<LinearLayout>(R.id.approvalContainer).setVisibility(View.GONE)
                            findViewById<LinearLayout>(R.id.linearScroll).setPadding(0, 0, 0, 0)
                        }


                    }else{
                        findViewById<LinearLayout>(R.id.approvalContainer).setVisibility(View.GONE)
                        findViewById<LinearLayout>(R.id.linearScroll)
                            .setPadding(0, 0, 0, 0)
                    }

                }else{
                    findViewById<LinearLayout>(R.id.approvalContainer).setVisibility(View.GONE)
                    findViewById<LinearLayout>(R.id.linearScroll)
                        .setPadding(0, 0, 0, 0)
                }


                /*Data for approval payload*/
                approvedBySend=response.data.approvedBy
                approvedLevelSend=response.data.approvedLevel
                durationSend=response.data.duration
                leaveDayTypeSend=response.data.leaveDayType
                leaveTokenSend=response.data.leaveToken
                leaveTypeSend=response.data.leaveType
                leaveTypeIdSend=response.data.leaveTypeId

                findViewById<TextView>(R.id.tvTypeSeparator).visibility=View.VISIBLE
                findViewById<TextView>(R.id.tvDayType).visibility=View.VISIBLE
                // Day type label: 0 first half, 1 full day, 2 second half; other values keep the
                // layout's text.
                when(leaveDayTypeSend){
                    0 -> findViewById<TextView>(R.id.tvDayType)
                        .setText(getString(R.string.first_half))
                    1 -> findViewById<TextView>(R.id.tvDayType)
                        .setText(getString(R.string.full_day))
                    2 -> findViewById<TextView>(R.id.tvDayType)
                        .setText(getString(R.string.second_half))
                }
                userName=response.data.uName
                createdAt=response.data.leaveDate
                findViewById<TextView>(R.id.tvRequestedBy).text = response.data.uName
                // Tapping the requester's name opens that person's leave summary sheet.
                findViewById<TextView>(R.id.tvRequestedBy).setOnClickListener { v->
                    getLeaveSummary(response.data.leaveBy)
                }
                findViewById<TextView>(R.id.detail_tvDate).setText(response.data.leaveDate)
                findViewById<TextView>(R.id.tvTypeExceptional).setText(response.data.leaveType)
                findViewById<TextView>(R.id.tvDateStart).setText(response.data.leaveStartTime)
                findViewById<TextView>(R.id.tvDateEnd).setText(response.data.leaveEndTime)
                findViewById<TextView>(R.id.detail_tvDescription).setText(response.data.leaveDescription)
                /*FILE STUFF*/
                if(response.data.leaveDocFile!=""){
                    findViewById<LinearLayout>(R.id.FileAttachmentWrapper).setVisibility(View.VISIBLE)
                    findViewById<TextView>(R.id.detailFileAttachment).setText(getString(R.string.see_attachment))
                    findViewById<TextView>(R.id.detailFileAttachment).setPaintFlags(
                        (findViewById<TextView>(R.id.detailFileAttachment).getPaintFlags()
                                or Paint.UNDERLINE_TEXT_FLAG)
                    )
                    val getClaimFileUrl= response.data.fileUrl

                    val imageFileName =response.data.leaveDocFile
                    // Creates Documents/WMS before any download targets it.
                    val mediaClaimStorage = File(this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),"WMS")
                    if (!mediaClaimStorage.exists()){
                        mediaClaimStorage.mkdirs()
                    }
                    val dirPath="${this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
                    val getClaimExtension = imageFileName.substringAfterLast(".")
                    /*ICON PROCESS*/
                    when (getClaimExtension) {
                        "png" -> {
                            findViewById<LinearLayout>(R.id.fileAttachmentWrapper).setVisibility(
                                View.GONE)
                            findViewById<RelativeLayout>(R.id.imageAttachmentWrapper).setVisibility(
                                View.VISIBLE)
                            // Loads from the URL with memory caching skipped and only the decoded
                            // result cached on disk; the listener hides the spinner and shows a
                            // placeholder on failure.
                            Glide.with(applicationContext)
                                .load(getClaimFileUrl)
                                .apply(
                                    RequestOptions()
                                        .dontAnimate()
                                        .skipMemoryCache(true)
                                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                        .priority(Priority.HIGH))
                                .listener(object : RequestListener<Drawable?> {
                                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
                                        findViewById<AVLoadingIndicatorView>(R.id.loadImageAttachment).setVisibility(View.GONE)
                                        findViewById<ImageView>(R.id.noImageAttachment).setVisibility(
                                            View.VISIBLE)
                                        // Returning false leaves Glide to carry on with its normal
                                        // handling of the result.
                                        return false
                                    }

                                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {

                                        findViewById<AVLoadingIndicatorView>(R.id.loadImageAttachment).setVisibility(View.GONE)
                                        return false
                                    }
                                })
                                .into(findViewById<ImageView>(R.id.imageAttachment))
                            findViewById<RelativeLayout>(R.id.imageAttachmentWrapper).setOnClickListener {
                                openImageDialog(
                                    getClaimFileUrl)
                            }
                        }
                        "jpg" -> {
                            findViewById<LinearLayout>(R.id.fileAttachmentWrapper).setVisibility(
                                View.GONE)
                            findViewById<RelativeLayout>(R.id.imageAttachmentWrapper).setVisibility(
                                View.VISIBLE)
                            Glide.with(applicationContext)
                                .load(getClaimFileUrl)
                                .apply(
                                    RequestOptions()
                                        .dontAnimate()
                                        .skipMemoryCache(true)
                                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                        .priority(Priority.HIGH))
                                .listener(object : RequestListener<Drawable?> {
                                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
                                        findViewById<AVLoadingIndicatorView>(R.id.loadImageAttachment).setVisibility(View.GONE)
                                        findViewById<ImageView>(R.id.noImageAttachment).setVisibility(
                                            View.VISIBLE)
                                        return false
                                    }

                                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {

                                        findViewById<AVLoadingIndicatorView>(R.id.loadImageAttachment).setVisibility(View.GONE)
                                        return false
                                    }
                                })
                                .into(findViewById<ImageView>(R.id.imageAttachment))
                            findViewById<RelativeLayout>(R.id.imageAttachmentWrapper).setOnClickListener {
                                openImageDialog(
                                    getClaimFileUrl)
                            }
                        }
                        "jpeg" -> {
                            findViewById<LinearLayout>(R.id.fileAttachmentWrapper).setVisibility(
                                View.GONE)
                            findViewById<RelativeLayout>(R.id.imageAttachmentWrapper).setVisibility(
                                View.VISIBLE)
                            Glide.with(applicationContext)
                                .load(getClaimFileUrl)
                                .apply(
                                    RequestOptions()
                                        .dontAnimate()
                                        .skipMemoryCache(true)
                                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                        .priority(Priority.HIGH))
                                .listener(object : RequestListener<Drawable?> {
                                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
                                        findViewById<AVLoadingIndicatorView>(R.id.loadImageAttachment).setVisibility(View.GONE)
                                        findViewById<ImageView>(R.id.noImageAttachment).setVisibility(
                                            View.VISIBLE)
                                        return false
                                    }

                                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {

                                        findViewById<AVLoadingIndicatorView>(R.id.loadImageAttachment).setVisibility(View.GONE)
                                        return false
                                    }
                                })
                                .into(findViewById<ImageView>(R.id.imageAttachment))
                            findViewById<RelativeLayout>(R.id.imageAttachmentWrapper).setOnClickListener {
                                openImageDialog(
                                    getClaimFileUrl)
                            }
                        }
                        else -> {
                            findViewById<LinearLayout>(R.id.fileAttachmentWrapper).setVisibility(
                                View.VISIBLE)
                            findViewById<RelativeLayout>(R.id.imageAttachmentWrapper).setVisibility(
                                View.GONE)
                            findViewById<LinearLayout>(R.id.fileAttachmentWrapper)
                                .setOnClickListener { v ->
                                    val parent = findViewById<RelativeLayout>(R.id.rootLeaveDetail)
                                    requestDownload(
                                        getClaimFileUrl,
                                        dirPath,
                                        imageFileName,
                                        getClaimExtension,
                                        parent)

                                }


                        }
                    }
                    /*END ICON PROCESS*/
                }/*END FILE STUFF*/

                /*FETCHING ATTACHMENT*/
                if(response.data.attachments.isNotEmpty()){
                    // Server attachments are shown in a horizontal list labelled "see attachment".
                    // Downloads are saved under the file name, and the image viewer opens with all
                    // image attachments.
                    findViewById<LinearLayout>(R.id.FileAttachmentWrapper).setVisibility(View.VISIBLE)
                    detailAttachment.clear()
                    for (data in response.data.attachments){
                        detailAttachment.add(
                            AttachmentAnnouncement(
                                getString(R.string.see_attachment),
                                data.file_name,
                                data.id,
                                data.url,
                                false
                            )
                        )
                    }
                    findViewById<RecyclerView>(R.id.rv_leave_attachment).setVisibility(View.VISIBLE)
                    findViewById<RecyclerView>(R.id.rv_leave_attachment).setLayoutManager(
                        LinearLayoutManager(
                            this,
                            RecyclerView.HORIZONTAL,
                            false
                        )
                    )
                    findViewById<RecyclerView>(R.id.rv_leave_attachment).adapter = attchAdapter
                    attchAdapter.setList(detailAttachment)
                    attchAdapter.notifyDataSetChanged()
                    attchAdapter.setOnItemClickListener(object : TaskAttchAdapter.OnItemClickListener {
                        override fun onClickAttachment(
                            v: View,
                            item: AttachmentAnnouncement,
                            pos: Int
                        ) {
                            val getClaimFileUrl= item.url

                            // Keeps the text before the first "/", or the whole name when it
                            // contains none.
                            val imageFileName =item.file_name_real.substringBefore("/")

                            val mediaClaimStorage = File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),"WMS")
                            if (!mediaClaimStorage.exists()){
                                mediaClaimStorage.mkdirs()
                            }
                            val dirPath="${getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
                            val extension = imageFileName.substringAfterLast(".")
                            // The tapped row is passed as parent, so the download spinner and
                            // result icons appear in that row.
                            this@LeaveDetailActivity.requestDownload(
                                getClaimFileUrl,
                                dirPath,
                                imageFileName,
                                extension,
                                v
                            )

                        }

                        override fun onClickImage(
                            v: View,
                            item: AttachmentAnnouncement,
                            pos: Int
                        ) {
                            // Collects the URLs whose MIME top type is image, with spaces encoded
                            // as %20, and opens the slider at the tapped one. indexOf returns -1
                            // when the tapped URL is not among them.
                            val i = Intent(this@LeaveDetailActivity, ImageSliderActivity::class.java)
                            val listImage = ArrayList<String>()

                            if(response.data.attachments.isNotEmpty()){
                                for(data in response.data.attachments){

                                    val checkFile=checkFileType(data.url.replace(" ", "%20"))
                                    if(checkFile=="image"){
                                        listImage.add(data.url.replace(" ", "%20"))
                                    }
                                }
                            }else{
                                listImage.add(response.data.leaveDocFile.replace(" ", "%20"))
                            }



                            val currImage: Int = listImage.indexOf(item.url.replace(" ", "%20"))
                            val myJSONList =
                                Gson().toJson(listImage)
                            i.putExtra("images", myJSONList)
                            i.putExtra("index", currImage)
                            startActivity(i)
                            overridePendingTransition(0, 0)
                        }

                        override fun onClickRemove(
                            v: View,
                            item: AttachmentAnnouncement,
                            pos: Int
                        ) {
                        }

                    })
                }
                /*END FETCHING ATTACHMENT*/

                setApprover(response.approver,response.data)

                /*DURATION*/
                val duration =
                    response.data.duration + " Day"
                // Shows the server's duration followed by " Day".
                findViewById<TextView>(R.id.tvTimeDuration).setText(duration)

                /*END DURATION*/

            }
            else -> {
                val message=getString(R.string.already_deleted)
                dialogOK(message)
            }
        }
    }

    /**
     * Fills the revision history when entries exist and hides the section otherwise. The rows are
     * labelled with R.string.claim, and the adapter gets 0 in place of a requester id.
     */
    override fun fetchRevisionResponse(response: RevisionResponse) {
        if(response.data.isNotEmpty()){
            listRevision.clear()
            findViewById<LinearLayout>(R.id.revisionWrapper).setVisibility(View.VISIBLE)
            for(data in response.data){
                listRevision.add(
                    ApproverData(
                        getString(R.string.claim),
                        data.created_at,
                        data.approved_note,
                        data.approved_status,
                        data.name,
                        data.account_id,
                        true
                    )
                )

                when(data.approved_status){
                    0,4 -> {
                    }
                }

            }

            findViewById<RecyclerView>(R.id.rv_revision).setLayoutManager(
                LinearLayoutManager(
                    this@LeaveDetailActivity,
                    RecyclerView.VERTICAL,
                    false
                )
            )
            adapterRevision =
                ApprovalHistoryAdapter(
                    listRevision,
                    0,
                    this
                )
            findViewById<RecyclerView>(R.id.rv_revision).setAdapter(
                adapterRevision
            )
            adapterRevision!!.notifyDataSetChanged()

        }else{
            findViewById<LinearLayout>(R.id.revisionWrapper).setVisibility(View.GONE)
        }
    }

    /**
     * Reloads the detail so the new status shows, and sets RESULT_OK for the activity that opened
     * this screen.
     */
    override fun finishApprovalLeave() {
        refreshDetail()
        this.setResult(Activity.RESULT_OK)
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
        dialogEditLeave?.dismiss()
    }

    /**
     * Dismisses only when the dialog is showing, so repeated calls do nothing.
     */
    override fun hideLoadingDialog() {
        if (dialogAvi?.isShowing == true) {
            dialogAvi?.dismiss()
        }
    }

    /**
     * Takes a picked file from the picker. A URI without a resolvable path is ignored, and files
     * over 5 MB are rejected with a toast. Otherwise the file goes into attachmentAdd for upload
     * and into attachmentEdit for display.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == LEAVE_LIST_FILE_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val selectedFile: Uri? = data?.data //The uri with the location of the file
                selectedFile?.let { it->
                    val path: String = FilePathUtils.getPath(this, it) ?: return@let
                    val file = File(path) /*Max 5 MB upload*/
                    if(FileUtils.getFileSizeInMB(file)>5){
                        showToast("Maksimum file upload is 5 MB")
                    }else{

                        attachmentAdd.add(AttachmentSummary(path, path))
                        attachmentEdit.add(AttachmentSummary(path, path))
                        checkAttachmentEdit()
                    }

                }

            }
        }


    }

    /**
     * Styles the status bar before inflating, hides the duration wrapper, sets up the downloader
     * and shows the spinner before refreshDetail, so the first response can dismiss it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /*View setup*/
        setStatusBar()

        setContentView(R.layout.activity_leave_detail)
        findViewById<RelativeLayout>(R.id.wrapperTimeDuration).setVisibility(View.GONE)

        /*END OF VIEW SETUP*/
        setPRDownloader()
        showProgress()
        refreshDetail()

        setOnClickListener()



    }

    override fun onDestroy() {
        super.onDestroy()
        // disposable holds only the latest subscription, since every onSubscribe overwrites it;
        // compositeDisposable keeps every one.
        disposable?.dispose()
        compositeDisposable.dispose()
        // Disposal happens before the presenter is told to finish, so no subscription still
        // delivers into this view.
        presenter.onDestroy()
    }

    /**
     * Loads the detail and revision history. It first tries the Serializable "leaves" extra; when
     * that extra is missing or of another type, the cast throws and the String "leaveId" extra is
     * used instead.
     */
    override fun refreshDetail() {
        try {
            val leave: Leave =
                intent?.extras?.getSerializable("leaves") as Leave
            presenter.apiDetailOfLeave(leave, null)
            presenter.apiDetailRevision(leave.leaveId)

        } catch (e: Exception) {
            val leaveId: String? = intent?.extras?.getString("leaveId")
            presenter.apiDetailOfLeave(null, leaveId)
            presenter.apiDetailRevision(leaveId)

        }
    }

    /**
     * Sends the email payload and reads the raw body as JSON with response_code and message. Code
     * 200 does nothing, any other code shows a toast, and a failure also closes the loading
     * dialog.
     */
    override fun sendEmail(payload: EmailPayload) {
        ApiClientEmail().apiServiceEmail.sendEmail(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onComplete() {}
                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    showToast("Send Email onError: ${e.message}")
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: ResponseBody) {
                    // string() reads the whole body once; the body cannot be read again
                    // afterwards.
                    val decryptedData = JSONObject(t.string())
                    val code = decryptedData.getInt("response_code")
                    val message = decryptedData.getString("message")

                    when (code) {
                        200 -> {
                        }
                        else -> {
                            showToast("Send Email: $message, Response: $code")
                        }
                    }


                }
            })
    }

    /**
     * Sends the notification payload; the response is handled the same way as in sendEmail.
     */
    override fun sendNotif(payload: NotifPayload) {
        ApiClient().apiService.sendNotif(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onComplete() {}
                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    showToast("SendNotif onError: ${e.message}")
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: ResponseBody) {
                    val decryptedData = JSONObject(t.string())
                    val code = decryptedData.getInt("response_code")
                    val message = decryptedData.getString("message")

                    when (code) {
                        200 -> {
                        }
                        else -> {
                            showToast("SendNotif: $message, Response: $code")
                        }
                    }


                }
            })
    }

    /**
     * Builds a new non-cancelable spinner dialog on every call and stores it in dialogAvi. It is
     * not shown while the activity is finishing.
     */
    override fun showLoadingDialog() {
        val builderProgress: AlertDialog.Builder =
            AlertDialog.Builder(this)
        val inflater: LayoutInflater = getLayoutInflater()
        val dialogView: View = inflater.inflate(com.solroren.lm.wmsmobile.R.layout.dialog_progress, null)
        val progressBar: AVLoadingIndicatorView =
            dialogView.findViewById(com.solroren.lm.wmsmobile.R.id.progressBar)
        builderProgress.setView(dialogView)
        dialogAvi = builderProgress.create()
        dialogAvi?.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        if (!this.isFinishing()) {
            dialogAvi?.show()
        }
        progressBar.show()
    }

    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Wires the back button, which finishes the activity.
     */
    fun setOnClickListener(){
        findViewById<LinearLayout>(R.id.detail_buttonBack).setOnClickListener { finish() }
    }

    /**
     * Same as openImageDialog(url), but builds the intent from the given view's context.
     */
    private fun openImageDialog(view: View, url : String) {
        val openIntent = Intent(
            view.context,
            LeaveAttachmentImage::class.java
        )
        openIntent.putExtra("URL_IMAGE", url)
        startActivity(openIntent)
        overridePendingTransition(0, 0)
    }

    /**
     * Applies the activity's status-bar styling to the edit dialog's window. On API 27–28 the
     * translucent flag, cleared in the Lollipop block, is added back afterwards.
     */
    private fun setStatusBar(dialogEditLeave: AlertDialog?) {
        if (Build.VERSION.SDK_INT in 19..20) {
            if (dialogEditLeave != null) {
                dialogEditLeave.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dialogEditLeave?.window?.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialogEditLeave?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialogEditLeave?.window?.setStatusBarColor(Color.TRANSPARENT)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (dialogEditLeave != null) {
                dialogEditLeave.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }
    }
}
