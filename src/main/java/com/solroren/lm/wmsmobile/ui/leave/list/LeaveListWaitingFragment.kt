/*
 * Lists waiting leave submissions, the user's own or, with the IS_APPROVAL argument, those
 * awaiting the user's approval, and hosts the add and edit leave dialogs. refreshList and
 * refreshApproval reset skip and send a LeaveListPayload through the presenter, whose
 * onFetchSuccessList callback fills listLeaves and sets skip for the next scrolled page. Both
 * dialogs share nullable view fields and the date maps; apiPersonalSettingLeave supplies balance
 * and day limits for the calendars, and each date pick calls apiDurationLeave. Submitting uploads
 * each attachment, counting callbacks in isCounter until checkIsDone sends the add or update
 * request.
 */
package com.solroren.lm.wmsmobile.ui.leave.list

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model.Leave
import com.solroren.lm.wmsmobile.data.model.LeaveType
import com.solroren.lm.wmsmobile.data.model_payload.DurationLeavePayload
import com.solroren.lm.wmsmobile.data.model_payload.FilterLeaves
import com.solroren.lm.wmsmobile.data.model_payload.LeaveAddPayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveTypePayload
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.exceptional.SubmissionAddResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.AttachmentLeave
import com.solroren.lm.wmsmobile.data.model_response.leave.InvalidDay
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveDurationResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveTypeData
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveTypeResponse
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.leave.LeaveSummaryAdapter
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import android.content.Context
import android.webkit.MimeTypeMap
import android.widget.RadioButton
import com.solroren.lm.wmsmobile.data.model_payload.AttachmentFileDelete
import com.solroren.lm.wmsmobile.data.model_payload.EditLeavePayload
import com.solroren.lm.wmsmobile.data.model_response.leave.LeavePersonalSettingResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveUploadResponse
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.google.gson.reflect.TypeToken
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import com.solroren.lm.wmsmobile.data.model_response.leave.Data
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.util.Log
import android.widget.CalendarView
import androidx.core.content.FileProvider
import com.solroren.lm.wmsmobile.data.model_event.FilterLeaveEvent
import com.solroren.lm.wmsmobile.ui.leave.LeaveDetailActivity
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.RecyclerItemClickListener
import com.solroren.lm.wmsmobile.utilities.RxBus
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.text.ParseException
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.solroren.lm.wmsmobile.data.model_payload.ChangeStatusPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.ExcDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveRevisePayload
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeDataPayload
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.solroren.lm.wmsmobile.ui.leave.LeaveAttachmentImage
import com.google.firebase.database.DatabaseReference
import org.json.JSONObject
import android.graphics.Rect
import android.graphics.Typeface
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import com.solroren.lm.wmsmobile.data.model_payload.DeleteLeavePayload
import java.util.ArrayList
import java.util.HashMap
import android.provider.MediaStore
import com.solroren.lm.wmsmobile.ui.leave.list.filter.LeaveListFilterActivity
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import com.solroren.lm.wmsmobile.data.model_payload.LeaveDateFilter
import com.solroren.lm.wmsmobile.data.model_payload.LeaveListPayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveStartTime
import com.solroren.lm.wmsmobile.data.model_payload.LeaveTypeFilter
import com.solroren.lm.wmsmobile.data.model_payload.LeaveUnameFilter
import com.solroren.lm.wmsmobile.utilities.FileUtils
import com.solroren.lm.wmsmobile.utilities.FilePathUtils
import com.solroren.lm.wmsmobile.utilities.ImageUtils
import com.theartofdev.edmodo.cropper.CropImage
import com.wang.avi.AVLoadingIndicatorView
import id.zelory.compressor.Compressor
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import com.solroren.lm.wmsmobile.data.model_payload.DetailLeavePayload
import com.solroren.lm.wmsmobile.ui.leave.LeaveActivity
import com.solroren.lm.wmsmobile.ui.requestdetail.RequestDetailActivity
import kotlinx.android.synthetic.main.dialog_more_list.view.*
import kotlinx.android.synthetic.main.fragment_list_leave.view.*
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.solroren.lm.wmsmobile.data.api.ApiClientEmail
import com.solroren.lm.wmsmobile.data.model.LeaveApprover
import com.solroren.lm.wmsmobile.data.model_response.exceptional.Approvers
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveData
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveListType
import com.google.android.material.floatingactionbutton.FloatingActionButton
import okhttp3.ResponseBody

/**
 * Acts as the LeaveContract.MyView the presenter calls back into, and keeps all screen state in
 * mutable fields. The add and edit dialogs assign their views to the same fields, such as
 * dialogTvDuration, radioGroup and addContainerBalance, so those fields point at whichever dialog
 * was opened last. Date handlers write to both the add and the edit date fields through safe
 * calls, so whichever set is null or stale is simply skipped or updated unseen.
 */
class LeaveListWaitingFragment : BaseFragment(), LeaveContract.MyView {

    /**
     * Created on first use with this fragment as its view. onDestroy calls presenter.onDestroy
     * after disposing the current subscription.
     */
    private val presenter: LeaveListPresenter by lazy { LeaveListPresenter(this)  }
    /**
     * The leave currently being acted on. It is set by a long press, by the approve, reject,
     * revise, remove, edit and more buttons, and it is read by the edit, delete, approve, reject
     * and revise flows. setDataLeave and setDataRevise dereference it with !!, so it must be set
     * before their dialogs are confirmed.
     */
    private var leave: Leave? = null
    private lateinit var rootView: View
    private var adapterLeave: LeaveAdapter? = null
    /**
     * The same list instance is handed to LeaveAdapter, so changing it and calling
     * notifyDataSetChanged updates the screen. Adapter positions index straight into it. A
     * "cleared" fetch empties it first; a "scrolled" fetch appends to it.
     */
    private var listLeaves: ArrayList<Leave> = arrayListOf()
    private var rvAddLeave: RecyclerView? = null
    private var rvEditLeave: RecyclerView? = null
    /**
     * Paging offset sent in each list payload. Refreshes reset it to 0, and onFetchSuccessList
     * sets it to listLeaves.size. For example, after a first page of 10 rows it becomes 10, so the
     * next scrolled request starts after those rows.
     */
    private var skip: Int? = null
    private var loadDuration: ProgressBar? = null
    private var loadBalance: ProgressBar? = null
    /**
     * Start and end dates in "yyyy-MM-dd" form, sent to the duration, add and update APIs.
     * resetSelectedDate sets both to null.
     */
    private var sendEndDate: String? = null
    private var sendStartDate: String? = null
    /**
     * Id of the chosen leave type, used by the personal setting, duration and add requests.
     * showEditDialog sets it from the edited leave.
     */
    internal var sendLeaveTypeID: String? = null
    private var addMaxDay: String? = null
    /**
     * Number of days before today that the start calendar allows, taken from dateRequestLimit. For
     * example, "7" makes the earliest selectable start a week ago.
     */
    private var addBackDate: String? = null
    /**
     * Day-type code sent with the request. The radio handlers set "0" for the first half, "1" for
     * a full day and "2" for the second half. The duration and balance checks treat "0" and "2" as
     * half days.
     */
    private var valueRadio: String? = null
    internal var listLeaveType: ArrayList<LeaveType> = arrayListOf()
    private var addEtStartDate: EditText? = null
    private var addEtEndDate: EditText? = null
    private var addEditTextDescription: TextView? = null
    private var dialogTvDuration: TextView? = null
    private var addContainerBalance: LinearLayout? = null
    private var addTvBalance: TextView? = null
    /**
     * A single sheet shared by the date pickers and the "more" menu, each of which replaces it.
     * dismissButtonDialog checks isInitialized first, but dismissBottom does not, so dismissBottom
     * needs one of those sheets to have been created.
     */
    private lateinit var bottomSheetDialog: BottomSheetDialog
    private var dialogAddLeave: AlertDialog? = null
    private var dialogRevise: AlertDialog? = null
    private var dialogDelete: AlertDialog? = null
    private var dialogEditLeave: AlertDialog? = null
    /**
     * Kept so that a later focus on the edit description can remove the earlier layout listener
     * before adding a new one. Without this, each focus would stack one more listener.
     */
    private var editKeyboardListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var dialogApprove: AlertDialog? = null
    private var dialogAvi: AlertDialog? = null
    private var dialogOK: AlertDialog? = null
    private var dialogReject: AlertDialog? = null
    private var dialogChangePhoto: AlertDialog? = null
    private var editTvLeaveType: TextView? = null
    private var editEtStartDate: EditText? = null
    private var editEtEndDate: EditText? = null
    private var filterSubmission: FilterLeaves? = null
    /**
     * Together with isSorted, this decides whether showResetFilter shows the reset-all bar. Both
     * are cleared by resetFilter and restored from the filter screen's result.
     */
    private var isFiltered: Boolean = false
    /**
     * Rows picked in multi-select mode. While it is non-empty, tapping a row toggles its selection
     * instead of opening details, and the single approve, reject and revise buttons do nothing.
     * The multi approve and reject dialogs build their payload from it.
     */
    private var multiListLeaves: ArrayList<Leave> = arrayListOf()
    internal var tvBalanceText: TextView? = null
    private var isSorted: Boolean = false
    private var saveTypeNames: ArrayList<String> = arrayListOf()
    private var saveTypeIds: ArrayList<String> = arrayListOf()
    private var fromCacheTypeNames: ArrayList<String> = arrayListOf()
    /**
     * Stays true until a personal setting response succeeds. While true, the start and end date
     * fields only show a "loading balance" toast. showEditDialog sets it back to true.
     */
    internal var typeIsNull: Boolean = true
    private var tvBalanceTextEdit: TextView? = null
    private var tvBalanceTextDaysEdit: TextView? = null
    private var tvBalanceTextDays: TextView? = null
    private var dateStart: String? = null
    private var dateEnd: String? = null
    /**
     * Number of upload callbacks that have finished, counting both successes and errors, in the
     * current submit. checkIsDone compares it with attachmentAdd.size. Submit handlers reset it to
     * 0.
     */
    private var isCounter: Int = 0
    /**
     * Duration in days sent with the add and update payloads. apiDurationLeave sets it, or
     * resetDuration sets it to 0.0; in edit mode it starts from the leave's stored duration.
     */
    private var doubleDuration: Double = 0.0
    /**
     * The last notification data seen from Firebase. While it is null, the first snapshot is only
     * stored. A later snapshot that differs triggers a query for the newest entry.
     */
    private var currSnapshots: HashMap<String, *>? = null
    /**
     * Chosen start date, with keys "year", "month" (the 0-based Calendar month) and "day". An
     * empty map means no date has been chosen, and the code tests this by comparing with a new
     * empty map. The "day" value may run past the month's end, because lessThanEndDate adds days
     * to it; Calendar and Date normalise such values.
     */
    private var currStartDate: HashMap<String, Int> = hashMapOf()
    /**
     * Chosen end date, with the same keys and empty-map rule as currStartDate. checkingDate fills
     * it whenever a start date is picked, so the add dialog treats an empty end map as "no start
     * date yet".
     */
    private var currEndDate: HashMap<String, Int> = hashMapOf()
    /**
     * Sort direction and sort field sent in list payloads. Their defaults, "DESC" and "id", are
     * restored by resetFilter. A filter result that lacks these extras sets them to "".
     */
    private var sortingStatus: String = "DESC"
    private var sendOrderValue: String = "id"
    private var rootViewAddDialog: RelativeLayout? = null
    /**
     * Files picked or captured on this device, keyed by their local path. On submit, each one is
     * uploaded before the leave request is sent. validate checks this list when an attachment is
     * required.
     */
    private var attachmentAdd: ArrayList<AttachmentAnnouncement> = arrayListOf()
    private var attchAddAdapter = TaskAttchAdapter()
    /**
     * Attachments shown in the edit dialog. It holds the leave's server files plus any local
     * picks, which result handlers add to this list and to attachmentAdd alike. validateEdit
     * checks this list when an attachment is required.
     */
    private var attachmentEdit: ArrayList<AttachmentAnnouncement> = arrayListOf()
    private var attchEditAdapter = TaskAttchAdapter()
    /**
     * Server attachments removed in the edit dialog. apiUpdateLeave sends one delete request for
     * each of them after the update request.
     */
    private var attachmentDelete: ArrayList<AttachmentLeave> = arrayListOf()
    /**
     * The edited leave's server attachments, kept so that onClickRemove can tell a server file
     * (matched by name) from a local pick.
     */
    private var attachmentTemp: List<AttachmentLeave> = listOf()
    /**
     * File names returned by successful uploads, sent with the add or update payload. It is
     * cleared at the start of each submit, so a failed upload simply leaves its file out.
     */
    private var attachmentAddToSubmit: ArrayList<String> = arrayListOf()
    /**
     * Set once the fragment is both visible and shown to the user, in setUserVisibleHint.
     */
    private var hasLoadedOnce = false
    /**
     * True while a "scrolled" page request is outstanding, so only one is sent at a time.
     */
    private var isLoadingMore = false
    internal lateinit var mActivity: Activity
    private var snackBarDialogAdd: Snackbar? = null
    /**
     * Guards against a double submit. A submit click sets it to false; the add callbacks and
     * dismissFirstClick set it back to true so the user can submit again.
     */
    private var isFirstClick = true
    /**
     * Username filter text from the filter screen. When it is empty, no username filter is sent.
     */
    private var uNameFilter = ""
    private var leaveApprName: ArrayList<String> = arrayListOf()
    private var leaveApprIds: ArrayList<String> = arrayListOf()
    private var saveApprNames: ArrayList<String> = arrayListOf()
    private var saveApprIds: ArrayList<String> = arrayListOf()
    private var textTypeTemp = ""
    private var textApproverTemp = ""
    internal var leaveTypes: ArrayList<LeaveTypeData> = arrayListOf()
    internal var leaveSummaryAdapter: LeaveSummaryAdapter = LeaveSummaryAdapter()
    private var leaveSummaryDialog: BottomSheetDialog? = null
    private var isChat: Boolean = false
    private var isApproval: Boolean = false
    /**
     * Calendar days from the personal setting response that the duration API is told to exclude.
     */
    private var invalidDay: List<InvalidDay>? = null
    /**
     * Day limit sent to the duration API. For unlimited types it is maxDay; otherwise it is the
     * remaining balance.
     */
    private var maxDay: Double? = null
    /**
     * Span in days, counted from the start date, up to which initCalendarEnd and lessThanEndDate
     * allow an end date. For annual leave reformatMaxDay computes it; otherwise showEndDateDialog
     * parses it from addMaxDay.
     */
    private var realMaxDay: Int? = null
    /**
     * Weekend count of the latest reformatMaxDay pass. Setting it to null before the call makes
     * the loop start again from addMaxDay.
     */
    private var tempMaxDay: Int? = null
    private var radioGroup: RadioGroup? = null
    private var dialogContainerDate: LinearLayout? = null
    private var iconErrorRadio: ImageView? = null
    /**
     * Name of the selected leave type. It is compared with "Annual Leave", to choose weekend-aware
     * limits, and with the select placeholder, to detect that no type was chosen. validate
     * re-reads it from the spinner.
     */
    internal var spinnerTypeValue: String? = null
    private var buttonSupport: RelativeLayout? = null
    internal var iconErrorType: ImageView? = null
    internal var iconErrorAttachment: ImageView? = null
    /**
     * When true, validate and validateEdit fail unless an attachment is present. The edit dialog
     * takes it from the leave; each dialog opens with it false.
     */
    internal var isRequiredAttachment: Boolean = false
    companion object {
        /**
         * REQ_LEAVE_CODE marks the filter screen's result, LEAVE_DETAIL the detail screen's and
         * LEAVE_LIST_FILE_CODE the file picker's. onActivityResult also handles camera request 0
         * and the crop library's code.
         */
        const val REQ_LEAVE_CODE = 13
        const val LEAVE_DETAIL = 30
        const val LEAVE_LIST_FILE_CODE = 123
    }

    /**
     * Checks the balance, then posts the new leave. It runs directly when there are no
     * attachments, or through checkIsDone once every upload has reported back.
     */
    private fun apiAddLeave(view: View) {
        // Radio values "0" and "2" are checked against the balance as 0.5 day
        val duration = if (valueRadio == "0" || valueRadio == "2") {
            0.5
        } else {
            doubleDuration
        }
        // Other leave types skip the balance check, because this compares the spinner's displayed
        // text with "Annual Leave".
        val leaveType = view.findViewById<Spinner>(R.id.spinnerLeaveType).selectedItem.toString()

        // A refused request resets isFirstClick and hides the loading dialog, so the user can
        // change dates and submit again.
        if (duration > addTvBalance?.text.toString().toDouble() && leaveType == "Annual Leave") {
            isFirstClick = true
            showToast(getString(R.string.check_your_balance))
            hideLoadingDialog()
        } else {
            // The payload carries doubleDuration from the duration API, not the 0.5 used above,
            // plus the trimmed description and the file names gathered from the uploads.
            val parsed = LeaveAddPayload(
                PrefsHelperB.token, PrefsHelperB.cusId, sendLeaveTypeID, sendStartDate, sendEndDate,
                addEditTextDescription?.text.toString().trim(), valueRadio, doubleDuration, "", attachmentAddToSubmit
            )
            ApiClient().apiService.addLeave(parsed)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<SubmissionAddResponse> {
                    // Resets isFirstClick so the user can retry, and stores the error together
                    // with the JSON payload through PrefsHelperB.setErrorLogs.
                    override fun onError(e: Throwable) {
                        hideLoadingDialog()
                        isFirstClick = true
                        showToast("Add Leave error: ${e.message}")
                        PrefsHelperB.setErrorLogs("Error: $e / Endpoint: leave/store / Payload : ${Gson().toJson(parsed)}")
                    }
                    override fun onSubscribe(d: Disposable) {
                        setCurrentDisposable(d)
                    }

                    override fun onNext(t: SubmissionAddResponse) {
                        hideLoadingDialog()
                        isFirstClick = true
                        // On 200 the dialog closes, each email and notification payload from the
                        // response is sent, and the list reloads from the first page. On 400 with
                        // "Error Submission", only the first entry of errList is shown.
                        when (t.responseCode) {
                            200 -> {
                                dialogAddLeave?.dismiss()
                                t.email?.forEach { sendEmail(it) }
                                t.notif?.forEach { sendNotif(it) }
                                t.messageDetail?.let { showToast(it) }
                                refreshList("cleared")
                            }
                            400 -> {
                                when (t.messageDetail) {
                                    "Error Submission" -> {
                                        t.errList?.get(0)?.msg?.let { showToast(it) }
                                    }
                                    else -> {
                                        t.messageDetail?.let { showToast(it) }
                                    }
                                }
                            }
                            else -> {
                                showToast("Add Leave: ${t.message}")
                            }
                        }
                    }
                    override fun onComplete() {}
                })
        }
    }

    /**
     * Asks the server how many days the chosen range covers, passing maxDay and invalidDay from
     * the personal setting. The spinner is hidden again only in onError or onComplete.
     */
    @SuppressLint("SetTextI18n")
    private fun apiDurationLeave() {
        onLoadDuration()
        val parsed = DurationLeavePayload(sendStartDate, sendEndDate, maxDay, "", invalidDay, PrefsHelperB.token, sendLeaveTypeID)
        ApiClient().apiService.durationLeave(parsed)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<LeaveDurationResponse> {
                    override fun onSubscribe(d: Disposable) {
                        setCurrentDisposable(d)
                    }

                    override fun onNext(t: LeaveDurationResponse) {
                        if (t.responseCode == 200) {
                            // For half days the server's count only says whether the day counts at
                            // all: 0.0 leaves 0 days, and any other value gives 0.5. The end date
                            // stays locked to the start date.
                            if (valueRadio == "0" || valueRadio == "2") {
                                if (t.duration == 0.0) {
                                    dialogTvDuration?.text = "0 ${getString(R.string.day)}(s)"
                                    doubleDuration = 0.0
                                } else {
                                    dialogTvDuration?.text = "0.5 ${getString(R.string.day)}(s)"
                                    doubleDuration = 0.5
                                }
                                addEtEndDate?.isEnabled = false
                                editEtEndDate?.isEnabled = false
                            } else {
                                // For full days the server's value is used as is, both for display
                                // and for doubleDuration.
                                dialogTvDuration?.text = "${t.duration} ${getString(R.string.day)}(s)"
                                doubleDuration = t.duration
                            }
                        }
                    }
                    // A failed call clears both chosen dates and the duration text, so the user
                    // has to pick the range again.
                    override fun onError(e: Throwable) {
                        doneLoadDuration()
                        resetSelectedDate()
                        dialogTvDuration?.text = "-"
                        showToast("apiDurationLeave error: ${e.message}")
                    }
                    override fun onComplete() {
                        doneLoadDuration()
                    }
                })
    }

    /**
     * Fetches the leave types, caches them as JSON under "leave_type" in "PREFS_TYPES" for
     * checkTypeLeave, and rebuilds the spinner in onComplete. After an error onComplete does not
     * run, so the spinner keeps whatever the cache produced. context!! needs the fragment to be
     * attached when the response arrives.
     */
    private fun apiListTypeLeave(view: View) {
        val parsed = LeaveTypePayload(PrefsHelperB.token,true,PrefsHelperB.cusId,false,null)
        ApiClient().apiService.listLeaveType(parsed)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<LeaveTypeResponse> {
                    override fun onSubscribe(d: Disposable) {
                        setCurrentDisposable(d)
                    }

                    override fun onNext(t: LeaveTypeResponse) {
                        // The list is emptied even when the response is not 200, so onComplete
                        // then rebuilds a spinner that holds only the placeholder.
                        listLeaveType.clear()
                        if (t.responseCode == 200) {
                            t.data.forEach {
                                val apiType = LeaveType(it.id, it.type, it.max_day.toString(), it.date_request_limit.toString(), it.required_attachment)
                                listLeaveType.add(apiType)
                            }
                            val saveType = context!!.getSharedPreferences("PREFS_TYPES", AppCompatActivity.MODE_PRIVATE)
                            val editor = saveType.edit()
                            val types = Gson().toJson(listLeaveType)
                            editor.putString("leave_type", types)
                            editor.apply()
                        } else {
                            showToast("apiListTypeLeave: ${t.message}")
                        }

                    }

                    override fun onError(e: Throwable) {
                        showToast("apiListTypeLeave onError: ${e.message}")
                    }

                    override fun onComplete() {
                        setLeaveType(view)
                    }

                })
    }

    // endregion
    // region API CALL
    private fun checkSelectedMode() {
        // Leaves multi-select mode once the last selected row has been removed.
        if (multiListLeaves.size == 0) {
            this.hideMultipleButtons()
        }
    }

    private fun apiUpload(file: File?, v: View, tag: String) {
        val multipartBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)

        if (file != null) {
            val ext = AppInfo.getFileExtension(file)
            val stringType = ext.toLowerCase()
            val fileRequestBody = RequestBody.create(
                MediaType.parse(
                    "image/*"
                ), file
            )
            val filePdfRequestBody = RequestBody.create(
                MediaType.parse(
                    "application/pdf"
                ), file
            )
            if (stringType == "jpg" || stringType == "jpeg" || stringType == "png") {
                multipartBodyBuilder.addFormDataPart("fileKey", file.name, fileRequestBody)
            }
            if (stringType == "pdf") {
                multipartBodyBuilder.addFormDataPart("fileKey", file.name, filePdfRequestBody)
            }
        }

        val token = PrefsHelperB.token ?: ""
        val cId = PrefsHelperB.cusId!!
        multipartBodyBuilder.addFormDataPart("token", token)
        multipartBodyBuilder.addFormDataPart("cus_id", cId)

        val multipart = multipartBodyBuilder.build()
        ApiClient().apiService.uploadLeave(multipart)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<LeaveUploadResponse> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    setCurrentDisposable(d)
                }

                // Success and failure both increment isCounter and call checkIsDone. For example,
                // with three files of which one fails, the counter still reaches 3 and the leave
                // is sent with two file names.
                override fun onNext(t: LeaveUploadResponse) {
                    if (t.responseCode == 200) {
                        attachmentAddToSubmit.add(t.fileName)
                    } else {
                        showToast("Code: " + t.responseCode + "Message: " + t.message)
                    }
                    isCounter += 1
                    checkIsDone(tag, v)
                }

                override fun onError(e: Throwable) {
                    showToast("OnError: " + e.message)
                    isCounter += 1
                    checkIsDone(tag, v)
                }
            })
    }

    /**
     * Loads the balance and day limits for sendLeaveTypeID. The tag is "add" or "edit"; for edit,
     * sendDate is the edited leave's current duration in days, which is counted back into the
     * limit. Every result path re-enables or locks the end date and the full-day radio.
     */
    internal fun apiPersonalSettingLeave(tag: String, sendDate: String) {
        val button_full = radioGroup?.findViewById<RadioButton>(R.id.radio_full)
        val hashMap = hashMapOf(
            "token" to PrefsHelperB.token,
            "leave_type_id" to sendLeaveTypeID
        )
        ApiClient().apiService.personalSettingLeave(hashMap)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<LeavePersonalSettingResponse> {
                override fun onComplete() {
                    this@LeaveListWaitingFragment.doneLoadBalance()
                }

                override fun onSubscribe(d: Disposable) {
                    setCurrentDisposable(d)
                }

                @SuppressLint("SetTextI18n")
                override fun onNext(t: LeavePersonalSettingResponse) {
                    if (t.responseCode == 200) {
                        hideSnackIndefinite()
                        showContainerBalance()
                        spinnerTypeValue = t.data.type
                        // For unlimited types the balance text shows the quota; otherwise it shows
                        // the remaining balance.
                        addTvBalance?.text = (if (t.data.isUnlimited == "Y") t.data.maxDay
                        else t.data.remainingBalance).toString()
                        tvBalanceTextDays?.text =
                            getString(R.string.day) + "(s)"
                        tvBalanceTextDaysEdit?.text =
                            getString(R.string.day) + "(s)"
                        // Unlimited types allow up to the quota minus one; editing adds back the current leave's days
                        addMaxDay = if (t.data.isUnlimited == "Y") {
                            (t.data.maxDay - 1).toString()
                        } else if (tag == "add") {
                            // Example: a remaining balance of 3.0 gives "3" for add, and with
                            // sendDate "2.0" gives "5" for edit. An unlimited type with a quota of
                            // 12.0 gives "11.0".
                            t.data.remainingBalance.toInt().toString()
                        } else {
                            (t.data.remainingBalance.toInt() + sendDate.toDouble().toInt()).toString()
                        }
                        // Sent as the limit to the duration API, using the same
                        // unlimited-or-remaining choice as the balance text.
                        maxDay = if (t.data.isUnlimited == "Y") t.data.maxDay else t.data.remainingBalance
                        invalidDay = t.calendar.invalidDay
                        // Clearing typeIsNull lets the start and end date fields open their
                        // calendars.
                        typeIsNull = false
                        addBackDate = t.data.dateRequestLimit.toString()
                        // A balance strictly between 0 and 1, such as 0.5, locks the end date and
                        // the full-day radio, so only a half day can be requested. A balance of 0
                        // or of 1 and above unlocks them.
                        if ("${addTvBalance?.text}".toDouble() < 1.0 && "${addTvBalance?.text}".toDouble() > 0.0) {
                            addEtEndDate?.isEnabled = false
                            editEtEndDate?.isEnabled = false
                            button_full?.isEnabled = false
                        } else {
                            addEtEndDate?.isEnabled = true
                            editEtEndDate?.isEnabled = true
                            button_full?.isEnabled = true
                        }
                        // In edit mode, annual leave recomputes realMaxDay from currStartDate.
                        // displayDataEditLeave fills that map through initValueCalendar before
                        // making this call, so the order matters.
                        if (tag == "edit"){
                            if (spinnerTypeValue == "Annual Leave") {
                                tempMaxDay = null
                                reformatMaxDay()
                                tvBalanceTextEdit?.text = getString(R.string.remaining)
                            } else {
                                if (spinnerTypeValue != "Annual Leave") {
                                    tvBalanceTextEdit?.text = getString(R.string.quota)
                                }
                            }
                            // A half-day leave being edited keeps its end date locked, after the
                            // balance branch above may have unlocked it.
                            if (valueRadio == "0" || valueRadio == "2"){
                                editEtEndDate?.isEnabled = false
                                addEtEndDate?.isEnabled = false
                            }
                        }
                    } else if (t.responseCode == 400) {
                        hideContainerBalance()
                        showToast("apiPersonalSetting code: " + t.responseCode + " message: " + t.message)
                        button_full?.isEnabled = true
                        addEtEndDate?.isEnabled = true
                        editEtEndDate?.isEnabled = true
                    } else {
                        hideContainerBalance()
                        button_full?.isEnabled = true
                        addEtEndDate?.isEnabled = true
                        editEtEndDate?.isEnabled = true
                        showToast("apiPersonalSetting code: " + t.responseCode + " message: " + t.message)
                    }
                }

                @SuppressLint("SetTextI18n")
                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    button_full?.isEnabled = true
                    addEtEndDate?.isEnabled = true
                    editEtEndDate?.isEnabled = true

                    doneLoadBalance()
                    showToast("apiPersonalSetting error: " + e.message)
                }
            })
    }

    // endregion
    // region ACTION SUBMIT EDIT
    private fun apiUpdateLeave() {
        // Builds the update payload from the selected leave and the dialog's current values, then
        // sends it through the presenter. The leave is flagged as edited when its leaveStatus is
        // 4. valueRadio travels in the folderFile slot, and the edited leave's stored duration is
        // sent next to the new one.
        if (leave != null){
            val token = PrefsHelperB.token ?: return
            leave?.let {
                val leaveHasEdited = if (it.leaveStatus == 4) true else false
                val cId = PrefsHelperB.cusId!!
                val leaveToken = it.leaveToken
                val leaveId = it.leaveId
                val startDate = "$sendStartDate"
                val endDate = "$sendEndDate"
                val comment = "${addEditTextDescription?.text}".trim()
                val name = "${PrefsHelperB.accountId}"
                val typeId = it.leaveTypeId
                val typeName = it.leaveType
                val folderFile = "${this.valueRadio}"
                val duration = this.doubleDuration
                val leaveDuration = it.duration
                val leaveUpdate =
                    EditLeavePayload(
                        token,
                        cId,
                        leaveToken,
                        leaveId,
                        startDate,
                        endDate,
                        comment,
                        name,
                        typeId,
                        typeName,
                        "",
                        folderFile,
                        duration,
                        leaveDuration,
                        leaveHasEdited,
                        attachmentAddToSubmit
                    )
                presenter.apiUpdateLeave(leaveUpdate)
                // Each removed server attachment gets its own delete request, issued right after
                // the update request. Nothing waits for the update to finish first.
                if (attachmentDelete.isNotEmpty()) {
                    for (i in attachmentDelete) {
                        val cus_Id = i.cus_id
                        val file_Id = i.id
                        val leave_id = i.leave_id

                        val toDelete = AttachmentFileDelete(cus_Id, file_Id, leave_id, token)
                        presenter.apiDeleteAttachment(toDelete)
                    }
                }
            }
        }
    }

    // endregion
    private fun checkIsDone(tag: String, v: View) {
        // Fires once all uploads have reported back, since each callback increments isCounter.
        // attachmentAdd must not change while uploads are pending, or the count may never match.
        if (isCounter == attachmentAdd.size) {
            if (tag == "add") {
                apiAddLeave(v)
            } else if (tag == "edit") {
                apiUpdateLeave()
            }
        }
    }

    /**
     * Returns the top-level MIME type for the URL's extension. For example, "a.jpg" maps to
     * "image/jpeg" and gives "image". An unknown or missing extension gives null.
     */
    private fun checkFileType(url: String): String? {
        val fileExtension = MimeTypeMap.getFileExtensionFromUrl(url)
        val mimeType = if (fileExtension != null) {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
        } else {
            null
        }
        return mimeType?.substringBefore("/")
    }

    /**
     * Shows the attachment strip only when there are files, and clears the missing-attachment
     * error icon once one is present.
     */
    private fun checkAttachment() {
        if (attachmentAdd.size > 0) {
            iconErrorAttachment?.visibility = View.GONE
            rvAddLeave?.visibility = View.VISIBLE
        } else {
            rvAddLeave?.visibility = View.GONE
        }
        attchAddAdapter.setList(attachmentAdd)
    }

    private fun checkAttachmentEdit() {
        if (attachmentEdit.size > 0) {
            rvEditLeave?.visibility = View.VISIBLE
        } else {
            rvEditLeave?.visibility = View.GONE
        }
        attchEditAdapter.setList(attachmentEdit)
    }

    /**
     * Fills the spinner from the cached types first, so the dialog has choices right away, then
     * fetches fresh types, which rebuild the spinner again when they arrive.
     */
    private fun checkTypeLeave(v: View) {
        //SharedPreferences & Gson
        val shared = requireContext().getSharedPreferences("PREFS_TYPES", Context.MODE_PRIVATE)
        val gson = Gson()

        //get typeLeaves from Prefs
        val typeLeaves = shared.getString("leave_type", "")
        // An empty string, the default for a missing key, means nothing has been cached yet.
        if (typeLeaves != "") {
            listLeaveType.clear()
            val tempList: ArrayList<LeaveType> =
                gson.fromJson(typeLeaves, object : TypeToken<ArrayList<LeaveType>>() {}.type)
            for (i in tempList) {
                listLeaveType.add(
                    LeaveType(
                        i.id,
                        i.type,
                        i.max_day,
                        i.date_request_limit,
                        i.required_attachment
                    )
                )
            }
            setLeaveType(v)
        }
        apiListTypeLeave(v)
    }

    /**
     * Applies a newly picked start date: it shows the date, stores it for sending, and keeps the
     * end date consistent. If no end date exists, or the end date is before the start date, the
     * end date is set to the start date. Otherwise lessThanEndDate caps the range.
     */
    private fun checkingDate(year: Int, month: Int, dayOfMonth: Int){
        val calendar = Calendar.getInstance()
        calendar.set(year, month, dayOfMonth)
        val date = Date(calendar.time.time)
        val sf = SimpleDateFormat("dd MMMM yyyy").format(date)
        sendStartDate = SimpleDateFormat("yyyy-MM-dd").format(date)
        addEtStartDate?.setText(sf.toString())
        addEtStartDate?.error = null
        editEtStartDate?.setText(sf.toString())
        editEtStartDate?.error = null

        if(currEndDate != hashMapOf<String, Int>()){
            val diff = diffDaysStart(year, month, dayOfMonth)
            // Example: start on day 10 with an end on day 8 gives a difference of -2, so the end
            // date moves to day 10.
            if(diff < 0){
                currEndDate = hashMapOf("year" to year, "month" to month, "day" to dayOfMonth)
                addEtEndDate?.setText(sf.toString())
                addEtEndDate?.error = null
                editEtEndDate?.setText(sf.toString())
                editEtEndDate?.error = null
                sendEndDate = sendStartDate
            }else{
                lessThanEndDate( year, month, dayOfMonth)
            }
        }else{
            currEndDate = hashMapOf("year" to year, "month" to month, "day" to dayOfMonth)
            addEtEndDate?.setText(sf.toString())
            addEtEndDate?.error = null
            editEtEndDate?.setText(sf.toString())
            editEtEndDate?.error = null
            sendEndDate = sendStartDate
        }


    }

    @SuppressLint("RestrictedApi", "InflateParams")
    private fun dialogOK(msg : String) {
        val dialogBuilder = AlertDialog.Builder(mActivity, R.style.ActionThemeDialog)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_ok, null)

        dialogBuilder.setView(dialogView, 25, 20, 25, 20)
        dialogOK = dialogBuilder.create()

        dialogOK?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogOK?.setCancelable(false)
        dialogOK?.show()

        val tvMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
        tvMessage.text = msg
        val btnYES = dialogView.findViewById<Button>(R.id.btn_yes)
        btnYES.setOnClickListener {
            dialogOK?.dismiss()
            dialogOK = null
        }
    }

    /**
     * Whole days from currStartDate to the given date, negative when the date lies before the
     * start. Both values go through the same Date constructor, so its base offset cancels out.
     * Example: start on day 10 and a date on day 12 of the same month give 2. currStartDate must
     * hold all three keys.
     */
    private fun diffDaysEnd(year: Int, month: Int, dayOfMonth: Int): Long {
        val cal = Date(currStartDate["year"]!!,currStartDate["month"]!!,currStartDate["day"]!!)
        val curCal = Date(year,month,dayOfMonth)

        return (curCal.time - cal.time) / (1000 * 60 * 60 * 24)

    }

    /**
     * Whole days from the given date to currEndDate, positive when the end date lies later.
     * lessThanEndDate passes in start plus the limit, so a positive result means the end date is
     * past the limit.
     */
    private fun diffDaysStart(year: Int, month: Int, dayOfMonth: Int): Long {
        val cal = Date(year,month,dayOfMonth)
        val curCal = Date(currEndDate["year"]!!,currEndDate["month"]!!,currEndDate["day"]!!)


        return (curCal.time - cal.time) / (1000 * 60 * 60 * 24)

    }

    /**
     * Fills the edit dialog from the list row and the detail response. The radio listener is
     * already attached, so checking a radio here fires it and resets the dates. That is why the
     * dates are parsed and written only after the radios. The dates must match "EEE, dd MMM yyyy"
     * in US English, or parse throws.
     */
    private fun displayDataEditLeave(view : View, refDetail : Data){
        leave?.let { leaveExist ->
            isRequiredAttachment = leaveExist.isRequiredAtt
            editTvLeaveType?.text = leaveExist.leaveType
            val radioFullDay = radioGroup?.findViewById<RadioButton>(R.id.radio_full)
            val radioFirstHalf = radioGroup?.findViewById<RadioButton>(R.id.radio_first_half)
            val radioSecondHalf = radioGroup?.findViewById<RadioButton>(R.id.radio_second_half)
            doubleDuration = leaveExist.duration.toDouble()
            val leaveDayType = leaveExist.leaveDayType
            //set half day first or second
            when(leaveDayType) {
                // leaveDayType 0, 1 and 2 select the first-half, full-day and second-half radios.
                // Any other value leaves the radios as they are.
                0 -> {
                    radioFirstHalf?.isChecked = true
                    radioFullDay?.isChecked = false
                    radioSecondHalf?.isChecked = false
                }
                1 -> {
                    radioFirstHalf?.isChecked = false
                    radioFullDay?.isChecked = true
                    radioSecondHalf?.isChecked = false
                }
                2 -> {
                    radioFirstHalf?.isChecked = false
                    radioFullDay?.isChecked = false
                    radioSecondHalf?.isChecked = true
                }
                else -> {
                    //do nothing
                }
            }


            val stringStart = leaveExist.leaveStartDate
            val stringEnd = leaveExist.leaveEndDate
            val startDate = SimpleDateFormat("EEE, dd MMM yyyy", Locale.US).parse(stringStart)
            val endDate = SimpleDateFormat("EEE, dd MMM yyyy", Locale.US).parse(stringEnd)
            val startText = SimpleDateFormat("dd MMMM yyyy", Locale.US).format(startDate)
            val endText = SimpleDateFormat("dd MMMM yyyy", Locale.US).format(endDate)
            sendStartDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(startDate)
            sendEndDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(endDate)
            // This must run before apiPersonalSettingLeave, because reformatMaxDay reads
            // currStartDate in the edit branch.
            initValueCalendar(sendStartDate!!, sendEndDate!!)

            view.findViewById<EditText>(R.id.dialog_edit_et_start_date).setText(startText.toString())
            view.findViewById<EditText>(R.id.dialog_edit_et_end_date).setText(endText.toString())
            // Written after the radio listener, which may have set the duration text to "-" or to
            // a half day, so the stored duration is what shows.
            view.findViewById<TextView>(R.id.dialog_edit_tvDuration).text = leaveExist.duration.toString() + " " + this.getString(R.string.day)+"(s)"
            view.findViewById<EditText>(R.id.dialog_edit_etDescription).setText(refDetail.leaveDescription)

            // When the leave already has a document file, its name is shown and the
            // support-document button is hidden.
            if(refDetail.leaveDocFile != ""){
                val name = refDetail.leaveDocFile
                view.findViewById<TextView>(R.id.dialog_edit_tv_filename).text = name
                buttonSupport?.visibility = View.GONE
            }
            if(refDetail.fileUrl != ""){
                val name : String = refDetail.fileUrl
                val filePaths = name.substringAfterLast(".")
                when(filePaths){
                    "jpg","png", "jpeg" -> {

                    }
                }
            }

            // Server attachments are added with "" where local picks use "add". openAttachment
            // therefore downloads them, and openImage encodes the spaces in their URLs.
            if(refDetail.attachments.isNotEmpty()){
                attachmentTemp = refDetail.attachments
                refDetail.attachments.forEach { data ->
                    attachmentEdit.add(AttachmentAnnouncement(
                        "",
                        data.file_name,
                        0,
                        data.url,
                        true
                    ))
                }
                checkAttachmentEdit()
            }
            onLoadBalance()
            apiPersonalSettingLeave("edit", leaveExist.duration.toString())
        }
    }

    private fun doneLoadBalance() {
        addTvBalance?.visibility = View.VISIBLE
        loadBalance?.visibility = View.GONE
    }

    private fun doneLoadDuration() {
        dialogTvDuration?.visibility = View.VISIBLE
        loadDuration?.visibility = View.GONE
    }

    private fun <T> Gson.fromJson(json: String): ArrayList<LeaveType> =
        this.fromJson<ArrayList<LeaveType>>(json, object : TypeToken<ArrayList<LeaveType>>() {}.type)

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "SimpleDateFormat")
    private fun getLeaveSummary(accId: Int) {
        val viewLeaveSummary = layoutInflater.inflate(
            R.layout.dialog_leave_summary, null
        )
        viewLeaveSummary?.run {
            leaveTypes.clear()
            findViewById<RecyclerView>(R.id.rv_leave_summary).layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
            findViewById<RecyclerView>(R.id.rv_leave_summary).adapter = leaveSummaryAdapter
            leaveSummaryAdapter.setList(leaveTypes)
            getLeaveSummaryData(this, accId)
        }

        leaveSummaryDialog = BottomSheetDialog(viewLeaveSummary.context)
        leaveSummaryDialog?.setContentView(viewLeaveSummary)
        leaveSummaryDialog?.show()
    }

    /**
     * Requests the types with carry-forward for accId. Nothing is sent when the token or the
     * customer id is missing.
     */
    private fun getLeaveSummaryData(viewLeaveSummary: View?, accId: Int){
        viewLeaveSummary?.let { summaryView ->
            PrefsHelperB.getToken()?.let {
                PrefsHelperB.getCusId()?.let {
                    val payload = LeaveTypePayload(
                        PrefsHelperB.getToken(),
                        dropdown = true,
                        cus_id = PrefsHelperB.getCusId(),
                        with_carry_forward = true,
                        account_id = accId
                    )
                    ApiClient().getApiService()
                        .listLeaveType(payload = payload)!!.subscribeOn(
                            Schedulers.io()
                        )
                        .observeOn(
                            AndroidSchedulers.mainThread()
                        )
                        .subscribe(LeaveSummaryObserver(summaryView, this))
                }
            }
        }
    }

    private fun hideContainerBalance() {
        addContainerBalance?.visibility = View.GONE
    }

    /**
     * Leaves multi-select mode by showing the sort and filter bar again and hiding the approve and
     * reject bar. Because of !!, the fragment's view must exist.
     */
    private fun hideMultipleButtons() {
        view?.findViewById<View>(R.id.inSortFilter)!!.visibility = View.VISIBLE
        view?.findViewById<LinearLayout>(R.id.approvalSelected)!!.visibility = View.GONE
    }

    /**
     * Dismisses the indefinite snackbar only when it is showing.
     */
    private fun hideSnackIndefinite() {
        if (snackBarDialogAdd != null && snackBarDialogAdd!!.isShown) {
            snackBarDialogAdd!!.dismiss()
        }
    }

    /**
     * Prepares the add dialog's horizontal attachment strip. All three attachment lists are
     * cleared, so the edit dialog's lists start empty too.
     */
    private fun initAttachmentRv(){
        attachmentEdit.clear()
        attachmentAdd.clear()
        attachmentDelete.clear()
        rvAddLeave?.layoutManager = LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false)
        rvAddLeave?.adapter = attchAddAdapter
        attchAddAdapter.setList(attachmentAdd)
        attchAddAdapter.setOnItemClickListener(object : TaskAttchAdapter.OnItemClickListener {
            override fun onClickAttachment(
                view: View,
                item: AttachmentAnnouncement,
                position: Int
            ) {
                openAttachment(item, view)
            }

            override fun onClickImage(view: View, item: AttachmentAnnouncement, position: Int) {
                openImage(item)
            }

            // Removing a local pick in the add dialog only drops it from attachmentAdd, so it is
            // never uploaded.
            override fun onClickRemove(
                view: View,
                item: AttachmentAnnouncement,
                position: Int
            ) {
                attachmentAdd.remove(item)
                checkAttachment()
            }
        })

        checkAttachment()

    }

    /**
     * Prepares the edit dialog's strip. All three attachment lists are cleared, so any leftovers
     * from the add dialog are discarded.
     */
    private fun initAttachmentRvEdit() {
        attachmentEdit.clear()
        attachmentAdd.clear()
        attachmentDelete.clear()

        rvEditLeave?.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false)
        rvEditLeave?.adapter = attchEditAdapter
        attchEditAdapter.setList(attachmentEdit)
        attchEditAdapter.setOnItemClickListener(object : TaskAttchAdapter.OnItemClickListener {
            override fun onClickAttachment(view: View, item: AttachmentAnnouncement, position: Int) {
                openAttachment(item, view)
            }

            override fun onClickImage(view: View, item: AttachmentAnnouncement, position: Int) {
                openImage(item)
            }

            // A removed entry whose name matches a server attachment is queued in
            // attachmentDelete. Any other entry is treated as a local pick and
            // attachmentAdd.remove is applied to it.
            override fun onClickRemove(view: View, item: AttachmentAnnouncement, position: Int) {
                attachmentEdit.remove(item)
                val temp = attachmentTemp.firstOrNull { it.file_name == item.file_name_real }
                if (temp != null) {
                    attachmentDelete.add(temp)
                } else {
                    attachmentAdd.remove(item)
                }
                checkAttachmentEdit()
            }
        })
        checkAttachmentEdit()
    }

    /**
     * Limits the end calendar to the range from the start date to start plus realMaxDay days.
     * Example: start on day 5 with realMaxDay 3 allows days 5 through 8. The minimum is 10 seconds
     * before the start day at the current time of day. realMaxDay must already be set, which
     * showEndDateDialog or reformatMaxDay ensures.
     */
    private fun initCalendarEnd(view: View) {
        if (addBackDate != null && addMaxDay != null) {
            val cYear = currStartDate["year"]!!
            val cMonth = currStartDate["month"]!!
            val cDay = currStartDate["day"]!!
            val minDate = Calendar.getInstance()
            val maxDate = Calendar.getInstance()
            minDate.set(cYear, cMonth, cDay + 0)
            maxDate.set(cYear, cMonth, cDay + realMaxDay!!)
            view.findViewById<CalendarView>(R.id.calendarLeave).minDate = minDate.time.time - 10000
            view.findViewById<CalendarView>(R.id.calendarLeave).maxDate = maxDate.time.time
        }
    }

    /**
     * Sets the earliest start date to today minus addBackDate days and sets no upper limit. Both
     * limits from the personal setting must be loaded, or the calendar stays unrestricted.
     */
    private fun initCalendarStart(view: View) {
        if (addBackDate != null && addMaxDay != null) {
            val minDate = Calendar.getInstance()
            val currentYear = Calendar.getInstance().get(Calendar.YEAR)
            val currentMonth = Calendar.getInstance().get(Calendar.MONTH)
            val currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
            minDate.set(currentYear, currentMonth, currentDay - addBackDate!!.toInt())
            view.findViewById<CalendarView>(R.id.calendarLeave).minDate = minDate.time.time
        }
    }

    @Throws(ParseException::class)
    private fun initValueCalendar(start: String, end: String) {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        val startDate: Date = sdf.parse(DateUtils.parse(start, "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss'Z'"))
        val endDate: Date = sdf.parse(DateUtils.parse(end, "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss'Z'"))

        val startMillis = Calendar.getInstance()
        startMillis.time = startDate
        currStartDate = hashMapOf(
                "year" to startMillis.get(Calendar.YEAR),
                "month" to startMillis.get(Calendar.MONTH),
                "day" to startMillis.get(Calendar.DATE))

        val endMillis = Calendar.getInstance()
        endMillis.time = endDate
        currEndDate = hashMapOf(
                "year" to endMillis.get(Calendar.YEAR),
                "month" to endMillis.get(Calendar.MONTH),
                "day" to endMillis.get(Calendar.DATE))
    }

    /**
     * Pulls the end date back to start plus the limit when it lies further out. Annual leave uses
     * realMaxDay, which includes weekends; other types use addMaxDay. Example: addMaxDay "3",
     * start on day 10 and end on day 20 give a difference of 7 from day 13, so the end date
     * becomes day 13. An end date within the limit is left alone.
     */
    private fun lessThanEndDate(year: Int, month: Int, day: Int) {
        if (spinnerTypeValue == "Annual Leave") {
            if (diffDaysStart(year, month, day + realMaxDay!!) > 0) {
                val calendar = Calendar.getInstance()
                calendar.set(year, month, day + realMaxDay!!)
                val endDate = Date(calendar.time.time)
                val endText = SimpleDateFormat("dd MMMM yyyy").format(endDate)
                val endValue = SimpleDateFormat("yyyy-MM-dd").format(endDate)
                currEndDate = hashMapOf(
                        "year" to year,
                        "month" to month,
                        "day" to day + realMaxDay!!)

                addEtEndDate?.setText(endText)
                addEtEndDate?.error = null
                editEtEndDate?.setText(endText)
                editEtEndDate?.error = null
                sendEndDate = endValue
            }
        } else {
            if (diffDaysStart(year, month, day + addMaxDay!!.toDouble().toInt()) > 0) {
                val calendar = Calendar.getInstance()
                calendar.set(year, month, day + addMaxDay!!.toDouble().toInt())
                val endDate = Date(calendar.time.time)
                val endText = SimpleDateFormat("dd MMMM yyyy").format(endDate)
                val endValue = SimpleDateFormat("yyyy-MM-dd").format(endDate)
                currEndDate = hashMapOf(
                        "year" to year,
                        "month" to month,
                        "day" to day + addMaxDay!!.toDouble().toInt())

                addEtEndDate?.setText(endText)
                addEtEndDate?.error = null
                editEtEndDate?.setText(endText)
                editEtEndDate?.error = null
                sendEndDate = endValue
            }
        }
    }

    /**
     * Listens for changes under this customer's and account's notification node in the Firebase
     * app registered as "secondary". getInstance throws if that app has not been initialised.
     */
    private fun listenSubmissionFirebase() {
        val secondaryApp = FirebaseApp.getInstance("secondary")
        val database = FirebaseDatabase.getInstance(secondaryApp)
        val myRef = database.getReference("submission/${PrefsHelperB.cusId}/${PrefsHelperB.accountId}/notifications")
        myRef.addValueEventListener(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                Log.w("LISTEN", "Failed to read value.", error.toException())
            }

            // A missing node is stored as an empty map, so the first real snapshot that follows
            // differs from it and triggers a refresh.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.value != null) {
                    val valDataSnaps = dataSnapshot.value as HashMap<String, *>
                    realtimeDataChange(valDataSnaps, myRef)
                } else {
                    currSnapshots = hashMapOf<String, Any>()
                }
            }
        })
    }

    /**
     * On a FilterLeaveEvent from RxBus, the filters are cleared, the current tab reloads from the
     * first page and the reset bar is updated. The subscription goes through setCurrentDisposable.
     */
    private fun listenTabChanged() {
        setCurrentDisposable(RxBus.listen(FilterLeaveEvent::class.java).subscribe {
            resetFilter()
            if (isApproval) {
                refreshApproval("cleared")
            } else {
                refreshList("cleared")
            }
            showResetFilter()
        })
    }

    /**
     * Clears the filters, reloads the current tab and hides the reset-all bar in the given view.
     */
    private fun clearFilterFromView(fragment: LeaveListWaitingFragment, view: View) {
        fragment.resetFilter()
        if (isApproval) {
            refreshApproval("cleared")
        } else {
            refreshList("cleared")
        }
        view.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
    }

    /**
     * Tapping a row opens LeaveDetailActivity with that leave. A long press stores the row as
     * leave before showing the context menu, so the menu's actions apply to it.
     */
    private fun onItemClick() {
        rootView.findViewById<RecyclerView>(R.id.recyclerView).addOnItemTouchListener(RecyclerItemClickListener(mActivity, rootView.findViewById(R.id.recyclerView), object : RecyclerItemClickListener.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                val item = listLeaves[position]
                val intent = Intent(activity, LeaveDetailActivity::class.java)
                intent.putExtra("leaves", item)
                startActivity(intent)
            }

            override fun onItemLongClick(view: View?, position: Int) {
                leave = listLeaves[position]
                view?.showContextMenu()
            }
        }))
    }

    /**
     * Hides the balance text and shows its spinner. doneLoadBalance reverses this.
     */
    fun onLoadBalance() {
        addTvBalance?.visibility = View.GONE
        loadBalance?.visibility = View.VISIBLE
    }

    private fun onLoadDuration() {
        dialogTvDuration?.visibility = View.GONE
        loadDuration?.visibility = View.VISIBLE
    }

    /**
     * Local picks open directly. Other entries are downloaded into the app's Documents/WMS folder,
     * which is created when missing. The file name is file_name_real up to its first "/", and its
     * extension is the text after the last ".".
     */
    private fun openAttachment(item: AttachmentAnnouncement, view: View) {
        if (item.file_name == "add") {
            // Locally picked file: open it through the app's FileProvider
            val uri = FileProvider.getUriForFile(mActivity, "com.solroren.lm.wmsmobile_file", File(item.url))
            val mimeType = activity?.contentResolver?.getType(uri)
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.setDataAndType(uri, mimeType)
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            startActivity(intent)
        } else {
            val fileName = item.file_name_real.substringBefore("/")
            val url = item.url
            val dir = File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
            val dirPath: String
            if (!dir.exists()) {
                dir.mkdirs()
                dirPath = "${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
            } else {
                dirPath = "${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
            }
            requestDownload(url, dirPath, fileName, fileName.substringAfterLast("."), view)
        }
    }

    /**
     * Lets the user pick one or more images or PDFs. On older versions the type string becomes
     * "image/png|image/jpg|image/jpeg|application/pdf", with the trailing "|" cut off.
     */
    private fun openFilePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        val mimeTypes = arrayOf("image/png", "image/jpg", "image/jpeg", "application/pdf")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        } else {
            // Older versions take the accepted types as one "|"-joined string
            var mimeTypesStr = ""
            for (mimeType in mimeTypes) {
                mimeTypesStr += "$mimeType|"
            }
            intent.type = mimeTypesStr.substring(0, mimeTypesStr.length - 1)
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        // The result for LEAVE_LIST_FILE_CODE may hold several files.
        startActivityForResult(intent, LEAVE_LIST_FILE_CODE)
    }

    /**
     * Opens the image viewer over every image in attachmentEdit, starting at the tapped one. URLs
     * of server files have their spaces encoded both in the list and in the lookup, so they match.
     * If the tapped item is not in the list, the index passed is -1.
     */
    private fun openImage(item: AttachmentAnnouncement) {
        val intent = Intent(mActivity, ImageSliderActivity::class.java)
        val images = ArrayList<String>()

        if (attachmentEdit.isNotEmpty()) {
            attachmentEdit.forEach {
                val url = if (it.file_name == "add") it.url else it.url.replace(" ", "%20")
                if (checkFileType(url) == "image") {
                    images.add(url)
                }
            }
        }

        val index = images.indexOf(if (item.file_name == "add") item.url else item.url.replace(" ", "%20"))

        intent.putExtra("images", Gson().toJson(images))
        intent.putExtra("index", index)
        startActivity(intent)
        activity?.overridePendingTransition(0, 0)
    }

    /**
     * Opens a single image URL in LeaveAttachmentImage with no transition animation.
     */
    private fun openImageDialog(v: View, url: String) {
        val intent = Intent(v.context, LeaveAttachmentImage::class.java)
        intent.putExtra("URL_IMAGE", url)
        startActivity(intent)
        activity?.overridePendingTransition(0, 0)
    }

    /**
     * Selects a full day, unlocks the end date and shows "-" until a range has been priced by
     * apiDurationLeave.
     */
    private fun radioFull(v: View) {
        val radioButtonFull: RadioButton = v.findViewById(R.id.radio_full)
        radioButtonFull.isChecked = true

        valueRadio = "1"
        addEtEndDate?.isEnabled = true
        iconErrorRadio?.visibility = View.GONE
        dialogTvDuration?.text = "-"
    }

    /**
     * Selects a half day with code "0" or "2", locks the end date to the start text and shows 0.5
     * days ahead of the server's answer.
     */
    private fun radioHalf(value: String) {
        valueRadio = value
        addEtEndDate?.isEnabled = false
        iconErrorRadio?.visibility = View.GONE
        addEtEndDate?.setText("${addEtStartDate?.text}")
        dialogTvDuration?.text = "0.5 ${getString(R.string.day)}(s)"
    }

    /**
     * When a new snapshot differs from the previous one, this fetches only the newest child to see
     * what changed. The loop keeps the title and type of the last entry read. A "Pending" leave
     * notification reloads the approval tab; any other leave notification reloads the user's own
     * list. Each entry must have "title" and "type", or getString throws.
     */
    private fun realtimeDataChange(valDataSnaps: HashMap<String, *>, myRef: DatabaseReference) {
        if (currSnapshots == null) {
            currSnapshots = valDataSnaps
        } else if (currSnapshots != valDataSnaps) {
            currSnapshots = valDataSnaps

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
                        for ((_, value) in snapshots) {
                            val json = Gson().toJson(value)
                            val obj = JSONObject(json)

                            title = obj.getString("title")
                            type = obj.getString("type")
                        }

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

    /**
     * Sets realMaxDay so that the end calendar spans addMaxDay weekdays from currStartDate.
     * DAY_OF_WEEK 1 and 7 are Sunday and Saturday. Example: addMaxDay "5" starting on a Friday
     * first scans five days, from Friday to Tuesday, and finds 2 weekend days, giving 4 + 2 = 6.
     * The next pass scans Wednesday and Thursday, finds 0 and stops, so realMaxDay is 6. An
     * addMaxDay of "0" gives -1.
     */
    private fun reformatMaxDay() {
        var tempIdx = 0
        var tempResult = addMaxDay!!.toDouble().toInt() - 1

        // Extends the range by the weekend days found until no further weekend days are added
        while (tempMaxDay == null || tempMaxDay != 0) {
            // Later passes scan only the days added by the previous pass: indices tempIdx up to
            // tempIdx plus that pass's weekend count.
            val maxDay = if (tempMaxDay == null) addMaxDay!!.toDouble().toInt() else tempMaxDay as Int + tempIdx
            var tempInt = 0
            while (tempIdx != maxDay) {
                val date = Calendar.getInstance()
                date.set(Calendar.YEAR, currStartDate["year"]!!)
                date.set(Calendar.MONTH, currStartDate["month"]!!)
                date.set(Calendar.DAY_OF_MONTH, currStartDate["day"]!! + tempIdx)

                val dateInt = date[Calendar.DAY_OF_WEEK]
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

    /**
     * Downloads a file with PRDownloader into dirPath while posting a notification whose tap opens
     * the target file through the app's FileProvider. The notification id comes from the current
     * time in milliseconds converted with toInt, and the completion or error update reuses it. The
     * row view v must contain the loading, success, error and icon views switched here.
     */
    private fun requestDownload(url: String, dirPath: String, fileName: String, ext: String, v: View) {
        val downloadInfo = "$url, $dirPath, $fileName, $ext"
        val id = System.currentTimeMillis().toInt()

        v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.VISIBLE
        v.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
        v.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
        v.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE

        val path = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
        val wms = File(path, "WMS")
        val file = File(wms, fileName)
        val cUri: Uri = FileProvider.getUriForFile(mActivity, "com.solroren.lm.wmsmobile_file", file)
        val mime = activity?.contentResolver?.getType(cUri)
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(cUri, mime)
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        val pendingIntent = PendingIntent.getActivity(mActivity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        val builder = NotificationCompat.Builder(mActivity, "com.solroren.lm.wmsmobile")
                .setSmallIcon(R.mipmap.ic_axdif)
                .setContentTitle(fileName)
                .setContentText("Download in progress")
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

        // On Android O and later the notification channel must exist before posting; creating it
        // again with the same id is harmless.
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
    }

    /**
     * Puts the day type back to a full day and unlocks the end date. Unlike radioFull, it leaves
     * the duration text alone.
     */
    internal fun resetDayType() {
        val radioButtonFull: RadioButton? = radioGroup?.findViewById(R.id.radio_full)
        radioButtonFull?.isChecked = true

        valueRadio = "1"
        addEtEndDate?.isEnabled = true
        iconErrorRadio?.visibility = View.GONE
    }

    /**
     * Clears the duration shown and the duration that will be sent.
     */
    internal fun resetDuration() {
        dialogTvDuration?.text = "-"
        doubleDuration = 0.0
    }

    /**
     * Puts sorting and filters back to their defaults. saveTypeNames and saveTypeIds, which come
     * from the fragment arguments, are kept.
     */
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

    /**
     * Clears both date pairs and their maps, so the empty-map checks treat both dates as unchosen
     * again.
     */
    internal fun resetSelectedDate() {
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
     * Returns a copy of the bitmap rotated by the given angle, with filtering turned on.
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * Builds the approval status change and sends it through the presenter. The approve dialog
     * passes status 3 with an empty note; the reject dialog passes 0 with the remark. In multi
     * mode every selected row is included; otherwise only leave, which must not be null. The
     * exception, overtime and claim lists are sent empty.
     */
    private fun setDataLeave(note: String, status: Int, isMulti: Boolean) {
        val excs = ArrayList<ExcDataPayload>()
        val leaves = ArrayList<LeaveDataPayload>()
        val overtimes = ArrayList<OvertimeDataPayload>()
        val claims = ArrayList<ClaimDataPayload>()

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

        val body = ChangeStatusPayload("Workforce Management Systems", PrefsHelperB.cusId!!.toInt(), "wms", excs, leaves, overtimes, claims, note, status, PrefsHelperB.token!!)
        presenter.apiApproval(body)
    }

    /**
     * Sends a revision request for leave with the user's remark. leave, cusId and token must all
     * be set, because of !!.
     */
    private fun setDataRevise(note: String) {
        val body = LeaveRevisePayload("Workforce Management Systems", leave!!.approvedBy, PrefsHelperB.cusId!!.toInt(), "wms", leave!!.leaveToken, leave!!.leaveType, note, PrefsHelperB.token!!)
        presenter.apiRevision(body)
    }

    /**
     * Builds the leave type spinner in the bundled OpenSans font with the cached or fetched type
     * names. The select placeholder is appended last; validate and the date fields compare against
     * that text to detect that no type has been chosen.
     */
    private fun setLeaveType(view: View) {
        val typeface =
                Typeface.createFromAsset(mActivity.assets, "fonts/OpenSans-Regular.ttf")

        val adapterSpinner = LeaveTypeSpinnerAdapter(typeface, mActivity)
        adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        listLeaveType.forEach {
            adapterSpinner.add(it.type)
        }
        adapterSpinner.add(this.getString(R.string.select_leave_type))

        val spinner = view.findViewById(R.id.spinnerLeaveType) as Spinner
        spinner.adapter = adapterSpinner

        spinner.setSelection(adapterSpinner.count)

        spinner.onItemSelectedListener = LeaveTypeSpinnerListener(spinner, typeface, this)
    }

    /**
     * Makes the full-screen dialog draw behind a transparent status bar. API 19 and 20 use the
     * translucent flag; API 21 and later clear it and set a transparent colour; API 27 and 28 add
     * the translucent flag back on top.
     */
    private fun setStatusBar(dialog: AlertDialog?) {
        if (Build.VERSION.SDK_INT in 19..20) {
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        if (Build.VERSION.SDK_INT >= 19) {
            @Suppress("DEPRECATION")
            dialog?.window?.decorView?.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }

        if (Build.VERSION.SDK_INT >= 21) {
            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog?.window?.statusBarColor = Color.TRANSPARENT
        }

        if (Build.VERSION.SDK_INT in 27..28) {
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    @SuppressLint("SetTextI18n", "InflateParams")
    private fun showAddDialog() {
        val builder = AlertDialog.Builder(mActivity, android.R.style.Theme_Light)
        val mView = layoutInflater.inflate(R.layout.dialog_add_leave, null)
        val textViewBack = mView.findViewById(R.id.buttonImageViewBack) as LinearLayout
        val buttonSubmit = mView.findViewById(R.id.dialog_rl_add_leave) as Button
        rootViewAddDialog = mView.findViewById(R.id.rootView)
        currStartDate = hashMapOf()
        currEndDate = hashMapOf()

        addEtStartDate = mView.findViewById(R.id.addEtStartDate)
        addEtEndDate = mView.findViewById(R.id.addEtEndDate)
        addEditTextDescription = mView.findViewById(R.id.etDescription)
        addContainerBalance = mView.findViewById(R.id.ll_container_balance)
        dialogContainerDate = mView.findViewById(R.id.ll_container_date)
        dialogTvDuration = mView.findViewById(R.id.tv_total_day)
        loadDuration = mView.findViewById(R.id.loadDuration)
        addTvBalance = mView.findViewById(R.id.add_tv_balance)
        loadBalance = mView.findViewById(R.id.loadBalance)
        radioGroup = mView.findViewById(R.id.radioGroup)
        iconErrorType = mView.findViewById(R.id.iv_error_type)
        iconErrorRadio = mView.findViewById(R.id.iv_error_radio)
        iconErrorAttachment = mView.findViewById(R.id.iv_error_attachment)
        buttonSupport = mView.findViewById(R.id.rl_support_document)
        rvAddLeave = mView.findViewById(R.id.attachment_add_leave)
        tvBalanceText = mView.findViewById(R.id.tvBalanceText)
        tvBalanceTextDays = mView.findViewById(R.id.tvBalanceTextDays)
        isRequiredAttachment = false

        initAttachmentRv()

        builder.setView(mView)
        dialogAddLeave = builder.create()
        dialogAddLeave?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogAddLeave?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN or
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        dialogAddLeave?.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK
                && dialogDelete == null
            ) {
                showDeleteDialog(true)
                true
            } else {
                false
            }
        }

        dialogAddLeave?.show()

        setStatusBar(dialogAddLeave)

        radioFull(mView)
        checkTypeLeave(mView)

        var keyboardListener: ViewTreeObserver.OnGlobalLayoutListener? = null
        mView.findViewById<EditText>(R.id.etDescription).setOnFocusChangeListener { _, b ->
            if (b) {
                val rootViewAdd: RelativeLayout = mView.findViewById(R.id.rootView)
                val window = dialogAddLeave?.window

                // Pad the form by the height the soft keyboard takes up
                keyboardListener?.let { rootViewAdd.viewTreeObserver.removeOnGlobalLayoutListener(it) }
                keyboardListener = ViewTreeObserver.OnGlobalLayoutListener {
                    val r = Rect()

                    window?.decorView?.getWindowVisibleDisplayFrame(r)

                    val heightDiff = rootViewAdd.height - (r.bottom + r.top)

                    if (heightDiff > 0) {
                        mView.findViewById<LinearLayout>(R.id.linearAddRoot).setPadding(0, 0, 0, heightDiff)
                    } else if (heightDiff < 0) {
                        mView.findViewById<LinearLayout>(R.id.linearAddRoot).setPadding(0, 0, 0, 0)
                    }
                }
                rootViewAdd.viewTreeObserver.addOnGlobalLayoutListener(keyboardListener)
            } else {
                mView.findViewById<LinearLayout>(R.id.etDescription_add_wrapper).setBackgroundResource(R.drawable.cornerfull_stroke_grey)
            }
        }

        // Any change of day type clears both dates, because the allowed range differs between full
        // and half days.
        radioGroup?.setOnCheckedChangeListener { group, i ->
            val radioButton = group?.findViewById<RadioButton>(i)
            val isChecked = radioButton?.isChecked

            if (isChecked == true) {
                when (i) {
                    R.id.radio_first_half -> this.radioHalf("0")
                    R.id.radio_full -> this.radioFull(mView)
                    R.id.radio_second_half -> this.radioHalf("2")
                }

                resetSelectedDate()
            }
        }

        // The start calendar opens only after a type is chosen and its balance has loaded;
        // otherwise the user gets a toast and, for a missing type, an error icon.
        addEtStartDate?.setOnClickListener {
            iconErrorType?.visibility = View.GONE
            iconErrorRadio?.visibility = View.GONE

            when {
                spinnerTypeValue == this.getString(R.string.select_leave_type) -> {
                    iconErrorType?.visibility = View.VISIBLE
                    showToast(this.getString(R.string.please_select_leave_type))
                }
                typeIsNull -> showToast(this.getString(R.string.loading_balance))
                else -> showStartDateDialog()
            }
        }

        addEtEndDate?.setOnClickListener {
            iconErrorType?.visibility = View.GONE
            iconErrorRadio?.visibility = View.GONE

            when {
                spinnerTypeValue == this.getString(R.string.select_leave_type) -> {
                    iconErrorType?.visibility = View.VISIBLE
                    showToast(this.getString(R.string.please_select_leave_type))
                }
                typeIsNull -> showToast(this.getString(R.string.loading_balance))
                // An empty end map means no start date has been picked yet, because checkingDate
                // and the half-day branch always fill the end date along with the start.
                currEndDate == hashMapOf<String, Int>() -> {
                    addEtStartDate?.error = this.getString(R.string.start_date_is_required)
                    showToast(this.getString(R.string.please_select_start_date))
                }
                else -> showEndDateDialog()
            }
        }

        buttonSupport?.setOnClickListener {
            startDialogGalleryCamera()
        }

        textViewBack.setOnClickListener {
            if (dialogDelete == null) {
                showDeleteDialog(true)
            }
        }

        // On a valid first click, this resets the upload counter and the file names, then either
        // uploads every attachment, each upload ending in checkIsDone, or posts the leave at once.
        buttonSubmit.setOnClickListener {
            if (this.validate(mView) && this.isFirstClick) {
                this.isFirstClick = false
                isCounter = 0
                attachmentAddToSubmit.clear()

                this.showLoadingDialog()

                if (attachmentAdd.isNotEmpty()) {
                    attachmentAdd.forEach {
                        this.apiUpload(File(it.url), mView, "add")
                    }
                } else {
                    this.apiAddLeave(mView)
                }
            }
        }
    }

    private fun showContainerBalance() {
        addContainerBalance?.visibility = View.VISIBLE
    }

    /*------------- ALERT DIALOG BUTTON DELETE CARD -------------*/
    private fun showDeleteDialog(isPreventBack: Boolean) {
        val builder = AlertDialog.Builder(mActivity)
        val customLayout = layoutInflater.inflate(R.layout.dialog_attention, null)
        val cancelButton = customLayout.findViewById<Button>(R.id.cancel_attention)
        val yesButton = customLayout.findViewById<Button>(R.id.yes_attention)
        builder.setView(customLayout)
        builder.setCancelable(false)
        dialogDelete = builder.create()
        dialogDelete?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogDelete?.show()
        yesButton.setOnClickListener {
            if (isPreventBack) {
                dialogDelete?.cancel()
                dialogAddLeave?.cancel()
                dialogEditLeave?.cancel()
                dialogDelete = null
            } else {
                //MAKE DELETE LEAVE
                leave?.let { leave ->
                    PrefsHelperB.getToken()?.let { token ->
                        val payload = DeleteLeavePayload(
                            token,
                            leave.leaveId,
                            leave.duration,
                            leave.leaveTypeId
                        )
                        presenter.apiDelete(payload)
                    }
                }
            }
        }

        /*BUTTON NO*/
        cancelButton.setOnClickListener {
            dialogDelete?.cancel()
            dialogDelete = null
        }
    }

    /*------------- ALERT DIALOG BUTTON APPROVE -------------*/
    private fun showDialogApprove(isMulti: Boolean) {
        val builder = AlertDialog.Builder(mActivity)
        val customLayout = layoutInflater.inflate(R.layout.dialog_approve, null)
        val progressBar = customLayout.findViewById<ProgressBar>(R.id.loading_yes)
        val cancelButton = customLayout.findViewById<Button>(R.id.btn_no)
        val yesButton = customLayout.findViewById<Button>(R.id.btn_yes)

        builder.setView(customLayout)
        builder.setCancelable(false)
        dialogApprove = builder.create()
        dialogApprove?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogApprove?.show()

        /*BUTTON CANCEL*/
        cancelButton.setOnClickListener {
            dialogApprove?.cancel()
        }
        /*BUTTON YES*/
        yesButton.setOnClickListener {
            if (!isMulti) {
                yesButton.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
                cancelButton.isClickable = false
                setDataLeave("", 3, isMulti)
            } else {
                showLoadingDialog()
                setDataLeave("", 3, isMulti)
            }

        }
    }

    /*------------- ALERT DIALOG BUTTON REJECT -------------*/
    private fun showDialogReject(isMulti: Boolean) {
        val builder = AlertDialog.Builder(mActivity)
        val view = layoutInflater.inflate(R.layout.dialog_reject, null)
        val cancelButton = view.findViewById<Button>(R.id.btn_no)
        val yesButton = view.findViewById<Button>(R.id.btn_yes)
        val progressBar = view.findViewById<ProgressBar>(R.id.loading_yes)
        val etRemarkReject = view.findViewById<EditText>(R.id.remark_reject)
        builder.setView(view)
        builder.setCancelable(false)
        dialogReject = builder.create()
        dialogReject?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogReject?.show()

        /*BUTTON CANCEL*/
        cancelButton.setOnClickListener {
            dialogReject?.cancel()
        }

        /*BUTTON YES*/
        yesButton.setOnClickListener {
            val remark = etRemarkReject.text.toString().trim()
            if (remark.isNotBlank()) {
                if (!isMulti) {
                    yesButton.visibility = View.GONE
                    progressBar.visibility = View.VISIBLE
                    cancelButton.isClickable = false
                    setDataLeave(remark, 0, isMulti)
                } else {
                    showLoadingDialog()
                    setDataLeave(remark, 0, isMulti)
                }
            } else {
                Toast.makeText(mActivity, "Remark can't be empty", Toast.LENGTH_SHORT).show()
            }
        }

    }

    /*------------- ALERT DIALOG BUTTON REVISE -------------*/
    private fun showDialogRevise() {
        val builder = AlertDialog.Builder(mActivity)
        val view = layoutInflater.inflate(R.layout.dialog_revise, null)
        val cancelButton = view.findViewById<Button>(R.id.btn_no)
        val yesButton = view.findViewById<Button>(R.id.btn_yes)
        val progressBar = view.findViewById<ProgressBar>(R.id.loading_yes)
        val etRemarkRevise = view.findViewById<EditText>(R.id.remark_revise)
        builder.setView(view)
        builder.setCancelable(false)
        dialogRevise = builder.create()
        dialogRevise?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogRevise?.show()

        /*BUTTON CANCEL*/
        cancelButton.setOnClickListener {
            dialogRevise?.cancel()
        }

        /*BUTTON YES*/
        yesButton.setOnClickListener {
            val remark = etRemarkRevise.text.toString().trim()
            if (remark.isNotBlank()) {
                yesButton.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
                cancelButton.isClickable = false
                setDataRevise(remark)
            } else {
                Toast.makeText(mActivity, "Remark can't be empty", Toast.LENGTH_SHORT).show()
            }
        }

    }

    @SuppressLint("SetTextI18n")
    private fun showEditDialog(data: Data) {
        val builder = AlertDialog.Builder(mActivity, android.R.style.Theme_Light)
        val view = layoutInflater.inflate(R.layout.dialog_edit_leave, null)
        val buttonBack = view.findViewById<LinearLayout>(R.id.buttonImageViewBack)
        val buttonSubmit = view.findViewById<Button>(R.id.dialog_edit_rl_update_leave)

        /*BUTTON SUPPORT*/
        buttonSupport = view.findViewById(R.id.dialog_edit_rl_support_document)

        /*POPULATE DATA*/
        editTvLeaveType = view.findViewById(R.id.dialog_edit_tv_leave_type)
        editEtStartDate = view.findViewById(R.id.dialog_edit_et_start_date)
        editEtEndDate = view.findViewById(R.id.dialog_edit_et_end_date)

        /*DIALOG START*/

        dialogTvDuration = view.findViewById(R.id.dialog_edit_tvDuration)
        loadDuration = view.findViewById(R.id.loadDuration)
        addEditTextDescription = view.findViewById(R.id.dialog_edit_etDescription)

        /*BALANCE*/
        addContainerBalance = view.findViewById(R.id.ll_container_balance)
        dialogContainerDate = view.findViewById(R.id.ll_container_date)
        addTvBalance = view.findViewById(R.id.dialog_edit_tv_balance)
        loadBalance = view.findViewById(R.id.loadBalance)

        radioGroup = view.findViewById(R.id.dialog_edit_radioGroup)

        /*ICON ERROR*/
        iconErrorType = view.findViewById(R.id.iv_error_type)
        iconErrorRadio = view.findViewById(R.id.dialog_edit_iv_error_radio)
        iconErrorAttachment = view.findViewById(R.id.iv_error_attachment)

        /*SPINNER*/
        sendLeaveTypeID = leave?.leaveTypeId.toString()

        /*ATTACHMENT*/
        rvEditLeave = view.findViewById(R.id.attachment_edit_leave)

        /*BALANCE TEXT*/
        tvBalanceTextEdit = view.findViewById(R.id.dialog_edit_tv_balance_text)
        tvBalanceTextDaysEdit = view.findViewById(R.id.tvBalanceTextDaysEdit)

        /*LEAVE TYPE NOT LOADED YET*/
        typeIsNull = true

        /*SUPPORT DOCUMENT*/
        isRequiredAttachment = false

        /*ATTACHMENT*/
        initAttachmentRvEdit()

        /*DIALOG SETTING*/
        builder.setView(view)
        dialogEditLeave = builder.create()
        dialogEditLeave?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogEditLeave?.setOnKeyListener { arg0, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK && dialogDelete == null) {
                    showDeleteDialog(true)
                    return@setOnKeyListener true
                }
            }
            false // pass on to be processed as normal
        }
        dialogEditLeave?.show()
        setStatusBar(dialogEditLeave)

        /*BUTTON BACK DIALOG*/
        buttonBack.setOnClickListener {
            if (dialogDelete == null) {
                showDeleteDialog(true)
            }
        }

        /*BUTTON SUPPORT*/
        buttonSupport?.setOnClickListener {
            startDialogGalleryCamera()
        }
        /*RADIO BUTTON*/
        radioGroup?.setOnCheckedChangeListener { p0, id ->
            val radio: RadioButton? = p0?.findViewById(id)
            if (radio?.isChecked == true) {
                when (id) {
                    R.id.radio_first_half -> {
                        valueRadio = "0"
                        editEtEndDate?.isEnabled = false
                        iconErrorRadio?.visibility = View.GONE
                        editEtEndDate?.setText(editEtStartDate?.text.toString())
                        dialogTvDuration?.text = "0.5 ${getString(R.string.day)}(s)"
                    }
                    R.id.radio_full -> {
                        valueRadio = "1"
                        editEtEndDate?.isEnabled = true
                        iconErrorRadio?.visibility = View.GONE
                        dialogTvDuration?.text = "-"
                    }
                    R.id.radio_second_half -> {
                        valueRadio = "2"
                        editEtEndDate?.isEnabled = false
                        iconErrorRadio?.visibility = View.GONE
                        editEtEndDate?.setText(editEtStartDate?.text.toString())
                        dialogTvDuration?.text = "0.5 ${getString(R.string.day)}(s)"
                    }
                }
                resetSelectedDate()
            }
        }

        /*START DATE*/
        editEtStartDate?.setOnClickListener {
            if (typeIsNull) {
                showToast(getString(R.string.loading_balance))
            } else {
                showStartDateDialog()
            }
        }
        /*END DATE*/
        editEtEndDate?.setOnClickListener { onEditEndDateClick(this, it) }
        /*-------------BUTTON UPDATE-------------*/
        displayDataEditLeave(view, data)
        view.findViewById<EditText>(R.id.dialog_edit_etDescription)
            .setOnFocusChangeListener { v, hasFocus -> onEditDescriptionFocusChange(this, view, v, hasFocus) }
        buttonSubmit.setOnClickListener { v -> onEditSubmitClick(this, v, view) }
    }

    /**
     * Opens the end calendar only after the balance has loaded and a start date exists.
     */
    private fun onEditEndDateClick(fragment: LeaveListWaitingFragment, view: View) {

        if(fragment.typeIsNull){
            fragment.showToast(fragment.getString(R.string.loading_balance))
        } else if (fragment.currStartDate == HashMap<String, Int>()) {
            fragment.editEtStartDate?.error = fragment.getString(R.string.start_date_is_required)
            fragment.showToast(fragment.getString(R.string.please_select_start_date))
        } else {
            fragment.showEndDateDialog()
        }
    }

    /**
     * While the description has focus, this pads the edit form's bottom by the height the keyboard
     * takes up, removing any earlier layout listener first. Example: a dialog 1800 px tall with a
     * visible frame whose bottom plus top is 1100 gets 700 px of padding.
     */
    private fun onEditDescriptionFocusChange(
        fragment: LeaveListWaitingFragment,
        view: View,
        otherView: View,
        hasFocus: Boolean
    ) {
        if (hasFocus) {
            val window = fragment.dialogEditLeave!!.window
            val layout = view.findViewById<RelativeLayout>(R.id.dialogEditRoot)
            fragment.editKeyboardListener?.let { layout.viewTreeObserver.removeOnGlobalLayoutListener(it) }
            fragment.editKeyboardListener = ViewTreeObserver.OnGlobalLayoutListener {
                val rect = Rect()
                window?.decorView?.getWindowVisibleDisplayFrame(rect)   //rect will be populated with the visible area of the window
                val dialogHeight: Int = layout.height
                val heightDiff = dialogHeight - (rect.bottom + rect.top)
                if (heightDiff > 0) {
                    val linearLayoutEdit = view.findViewById<LinearLayout>(R.id.linearEditRoot)
                    linearLayoutEdit.setPadding(0, 0, 0, heightDiff) //adjust the layout + keyboard height
                } else if (heightDiff < 0) {
                    val linearLayoutEdit = view.findViewById<LinearLayout>(R.id.linearEditRoot)
                    linearLayoutEdit.setPadding(0, 0, 0, 0)
                }
            }
            layout.viewTreeObserver.addOnGlobalLayoutListener(fragment.editKeyboardListener)
        } else {
            view.findViewById<LinearLayout>(R.id.etDescription_wrapper)
                .setBackgroundResource(R.drawable.cornerfull_stroke_grey)
        }
    }

    /**
     * Same submit flow as the add dialog: uploads come from attachmentAdd, and each ends in
     * checkIsDone, which calls apiUpdateLeave. The attachment requirement, however, is checked
     * against attachmentEdit.
     */
    private fun onEditSubmitClick(
        fragment: LeaveListWaitingFragment,
        v: View,
        otherView: View
    ) {

        if (fragment.validateEdit() && fragment.isFirstClick) {
          fragment.isFirstClick = false
            fragment.isCounter = 0
            fragment.attachmentAddToSubmit.clear()
            fragment.showLoadingDialog()

            if (fragment.attachmentAdd.isNotEmpty()) {
                for (attachment in fragment.attachmentAdd) {
                    val file = File(attachment.url)
                    fragment.apiUpload(file, v, "edit")
                }
            } else {
                fragment.apiUpdateLeave()
            }

        }
    }

        /**
         * Shows the end date calendar. For types other than annual leave, realMaxDay is parsed
         * from addMaxDay with ".0" removed, so "5.0" gives 5 and "11.0" gives 11. Annual leave
         * keeps the value reformatMaxDay computed when the start date was picked.
         */
        @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "SimpleDateFormat")

    private fun showEndDateDialog() {

        val inflater = this.layoutInflater
        val dialogAdd = inflater?.inflate(R.layout.dialog_date_leave, null)

        bottomSheetDialog = BottomSheetDialog(dialogAdd!!.context)
        bottomSheetDialog.setContentView(dialogAdd)
        bottomSheetDialog.show()

        if (spinnerTypeValue != "Annual Leave") {
            val disableEnd = this.addMaxDay
            this.realMaxDay = disableEnd!!.replace(".0","").toInt()
        }

        initCalendarEnd(dialogAdd)

        // Opens the calendar on the current end date when one exists.
        if(currEndDate != HashMap<String, Int>()) {
            val myCalendar = Calendar.getInstance()
            myCalendar[Calendar.YEAR] = currEndDate["year"]!!
            myCalendar[Calendar.MONTH] = currEndDate["month"]!!
            myCalendar[Calendar.DAY_OF_MONTH] = currEndDate["day"]!!
            val timeInMilliseconds: Long = myCalendar.timeInMillis
            dialogAdd.findViewById<CalendarView>(R.id.calendarLeave).setDate(timeInMilliseconds, true, true)
        }


        // A picked end date earlier than the start moves the start onto it, so the range is never
        // inverted. Then the duration is requested again and the sheet closes.
        dialogAdd.findViewById<CalendarView>(R.id.calendarLeave).setOnDateChangeListener {
                _, year, month, dayOfMonth ->
            currEndDate = hashMapOf(
                "year" to year,
                "month" to month,
                "day" to dayOfMonth
            )
            val d = Date(
                Calendar.getInstance().apply {
                    set(year, month, dayOfMonth)
                }.time.time
            )

            val sdforUI = SimpleDateFormat("dd MMMM yyyy")
            val dForUI = sdforUI.format(d)

            val sdfForSend = SimpleDateFormat("yyyy-MM-dd")
            val dForSend = sdfForSend.format(d)

            sendEndDate = dForSend

            addEtEndDate?.setText(dForUI)
            addEtEndDate?.error = null
            editEtEndDate?.setText(dForUI)
            editEtEndDate?.error = null

            if (currStartDate != HashMap<String, Int>()) {
                if ((diffDaysEnd(year, month, dayOfMonth)) < 0) {
                    currStartDate = hashMapOf(
                        "year" to year,
                        "month" to month,
                        "day" to dayOfMonth
                    )
                    addEtStartDate?.setText(dForUI)
                    addEtStartDate?.error = null
                    editEtStartDate?.setText(dForUI)
                    editEtStartDate?.error = null
                    sendStartDate = dForSend
                }
            } else {
                currStartDate = hashMapOf(
                    "year" to year,
                    "month" to month,
                    "day" to dayOfMonth
                )
                addEtStartDate?.setText(dForUI)
                addEtStartDate?.error = null
                editEtStartDate?.setText(dForUI)
                editEtStartDate?.error = null
                sendStartDate = dForSend
            }
            apiDurationLeave()
            bottomSheetDialog.dismiss()
        }
    }

    /**
     * Enters multi-select mode: the sort bar is swapped for a bar with cancel, reject-all and
     * approve-all. Cancel clears every row's selection and leaves the mode.
     */
    private fun showMultipleButtons() {
        view?.findViewById<View>(R.id.inSortFilter)!!.visibility = View.GONE
        view?.findViewById<LinearLayout>(R.id.approvalSelected)!!.visibility = View.VISIBLE

        view?.findViewById<TextView>(R.id.cancelButton)!!.setOnClickListener {
            multiListLeaves.clear()
            checkSelectedMode()
            for (i in listLeaves.indices) {
                listLeaves[i].isSelected = false
            }
            adapterLeave!!.notifyDataSetChanged()
        }
        view?.findViewById<TextView>(R.id.rejectMultiButton)!!.setOnClickListener {
            showDialogReject(true)
        }
        view?.findViewById<TextView>(R.id.approvedMultiButton)!!.setOnClickListener {
            showDialogApprove(true)
        }
    }

    /**
     * Shows the reset-all bar only while a filter or a sort is active.
     */
    private fun showResetFilter() {
        if (isFiltered || isSorted) {
            rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.VISIBLE
        } else {
            rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
        }
    }

    /**
     * Shows an indefinite snackbar on the add dialog's root, if one exists. hideSnackIndefinite
     * removes it after a successful personal setting response.
     */
    private fun showSnackIndefinite(messageDetail: String) {
        if (rootViewAddDialog != null) {
            snackBarDialogAdd =
                Snackbar.make(rootViewAddDialog!!, messageDetail, Snackbar.LENGTH_INDEFINITE)
            snackBarDialogAdd?.show()
        }
    }

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "SimpleDateFormat")
    private fun showStartDateDialog() {


        val inflater = this.layoutInflater
        val dialogAdd = inflater?.inflate(R.layout.dialog_date_leave, null)
        bottomSheetDialog = BottomSheetDialog(dialogAdd!!.context)
        bottomSheetDialog.setContentView(dialogAdd)
        bottomSheetDialog.show()


        initCalendarStart(dialogAdd)

        if (currStartDate != HashMap<String, Int>()) {
            val myCalendar = Calendar.getInstance()
            myCalendar[Calendar.YEAR] = currStartDate["year"]!!
            myCalendar[Calendar.MONTH] = currStartDate["month"]!!
            myCalendar[Calendar.DAY_OF_MONTH] = currStartDate["day"]!!
            val timeInMilliseconds: Long = myCalendar.timeInMillis
            dialogAdd.findViewById<CalendarView>(R.id.calendarLeave).setDate(timeInMilliseconds, true, true)
        }

        dialogAdd.findViewById<CalendarView>(R.id.calendarLeave).setOnDateChangeListener {
             view, year, month, dayOfMonth ->  onStartDateSelected(view, year, month, dayOfMonth)
        }
    }

    /**
     * Offers a camera or file choice for the support document. The camera writes to "temp.jpg" in
     * the app's Pictures folder through the FileProvider, and its result arrives as request code
     * 0. The file option opens the picker. Result handlers close this dialog.
     */
    @SuppressLint("RestrictedApi", "SetTextI18n")
    private fun startDialogGalleryCamera() {
        val dialog = AlertDialog.Builder(mActivity)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_change_photo, null)

        val title_header = dialogView.findViewById<TextView>(R.id.title_header)
        val title_detail = dialogView.findViewById<TextView>(R.id.title_detail)
        val buttonCamera = dialogView.findViewById<Button>(R.id.btnCamera)
        val buttonGallery = dialogView.findViewById<Button>(R.id.btnGallery)

        title_header.text = "Upload File Option"
        title_detail.text = "How do you want to upload your file?"
        buttonGallery.text = "Explore"

        dialog.setView(dialogView, 25, 20, 25, 20)
        dialogChangePhoto = dialog.create()
        dialogChangePhoto!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogChangePhoto!!.show()

        buttonCamera.setOnClickListener {
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val path = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

            val imagePath = File(path, "temp.jpg")
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val uriForFile = FileProvider.getUriForFile(mActivity, "com.solroren.lm.wmsmobile_file", imagePath)
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile)
            startActivityForResult(cameraIntent, 0)
        }

        buttonGallery.setOnClickListener {
            openFilePicker()
        }
    }

    @SuppressLint("InflateParams")
    private fun sortFilterClickListener() {
        view!!.findViewById<View>(R.id.inSortFilter).setOnClickListener {
            val i = Intent(mActivity, LeaveListFilterActivity::class.java)
            i.putExtra("arg_is_sorting", isSorted)
            i.putExtra("arg_sorting_status", sortingStatus)
            i.putExtra("arg_date_start", dateStart)
            i.putExtra("arg_date_end", dateEnd)
            i.putExtra("arg_is_filter", isFiltered)
            i.putExtra("arg_type_names", saveTypeNames)
            i.putExtra("arg_type_ids", saveTypeIds)
            i.putExtra("arg_text_search_1", textTypeTemp)
            i.putExtra("arg_text_search_2", textApproverTemp)
            i.putStringArrayListExtra("arg_type_cache_names", fromCacheTypeNames)
            i.putStringArrayListExtra("arg_appr_cache_ids", leaveApprIds)
            i.putStringArrayListExtra("arg_appr_cache_names", leaveApprName)
            i.putExtra("isApproval", isApproval)
            i.putExtra("arg_username", uNameFilter)
            startActivityForResult(i, REQ_LEAVE_CODE)
        }

        view!!.findViewById<LinearLayout>(R.id.tvTextResetAll).setOnClickListener {
            resetFilter()

            // Refresh list data to clear filter
            if (isApproval) {
                refreshApproval("cleared")
            } else {
                refreshList("cleared")
            }

            // Reset UI
            view!!.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
        }
    }

    // Date change handler of the start date calendar; half-day leaves use one date for start and end
    private fun onStartDateSelected(view: CalendarView, year: Int, month: Int, dayOfMonth: Int) {
        // For a full day, currStartDate is set before reformatMaxDay and checkingDate read it.
        // tempMaxDay is reset so the weekend count starts again from addMaxDay.
        if (valueRadio != "0" && valueRadio != "2") {
            currStartDate = hashMapOf("year" to year, "month" to month, "day" to dayOfMonth)
            addEtEndDate?.isEnabled = true
            editEtEndDate?.isEnabled = true
            tempMaxDay = null
            if (spinnerTypeValue == "Annual Leave") {
                reformatMaxDay()
            }
            checkingDate(year, month, dayOfMonth)
            apiDurationLeave()
            bottomSheetDialog.dismiss()
        } else {
            // For a half day, start and end become the same date and the end field is locked.
            currStartDate = hashMapOf("year" to year, "month" to month, "day" to dayOfMonth)
            currEndDate = hashMapOf("year" to year, "month" to month, "day" to dayOfMonth)
            addEtEndDate?.isEnabled = false
            editEtEndDate?.isEnabled = false

            // set value date start
            val c = Calendar.getInstance()
            c.set(year, month, dayOfMonth)
            val time = c.time.time

            val myDate = Date(time)
            val sdf = SimpleDateFormat("dd MMMM yyyy").format(myDate)
            val sdfDB = SimpleDateFormat("yyyy-MM-dd").format(myDate)
            sendEndDate = sdfDB
            sendStartDate = sdfDB

            // Start and end for Add
            addEtStartDate?.setText(sdf)
            addEtEndDate?.setText(sdf)

            // Start and end for Edit
            editEtStartDate?.setText(sdf)
            editEtEndDate?.setText(sdf)

            // Clear error markers
            addEtStartDate?.error = null
            addEtEndDate?.error = null
            editEtStartDate?.error = null
            editEtEndDate?.error = null
            apiDurationLeave()
            bottomSheetDialog.dismiss()
        }
    }

    /**
     * Validates the add dialog given its root view v. The edit date fields are checked too when
     * they are non-null, since the field set is shared. The spinner text is copied into
     * spinnerTypeValue and compared with the placeholder without regard to case. A required
     * attachment is checked against attachmentAdd.
     */
    private fun validate(v: View): Boolean {
        var valid = true

        iconErrorRadio?.visibility = View.GONE
        iconErrorAttachment?.visibility = View.GONE

        // Dates are only checked while the date container is on screen.
        if (dialogContainerDate != null) {
            if (dialogContainerDate!!.isShown) {
                if (v.findViewById<EditText>(
                        R.id.addEtStartDate
                    ).text.isEmpty()
                ) {
                    v.findViewById<EditText>(R.id.addEtStartDate).error =
                        activity?.getString(R.string.start_date_is_required)
                    valid = false
                }

                if (v.findViewById<EditText>(R.id.addEtEndDate).text.isEmpty()) {
                    v.findViewById<EditText>(R.id.addEtEndDate).error =
                        activity?.getString(R.string.end_date_is_required)
                    valid = false
                }

                if (editEtStartDate != null && editEtStartDate!!.text != null && editEtStartDate!!.text.toString().isEmpty()) {
                    editEtStartDate!!.error = activity?.getString(R.string.start_date_is_required)
                    valid = false
                }

                if (editEtEndDate != null && editEtEndDate!!.text != null && editEtEndDate!!.text.toString().isEmpty()) {
                    editEtEndDate!!.error = activity?.getString(R.string.end_date_is_required)
                    valid = false
                }
            }
        }

        // etDescription is looked up in v, so v must be the add dialog's view. With any other view
        // this lookup returns null and the call on it throws.
        if (v.findViewById<EditText>(R.id.etDescription).text.isEmpty()) {
            v.findViewById<EditText>(R.id.etDescription).error = getString(R.string.description_is_required)
            valid = false
        }

        if (addEditTextDescription != null) {
            if (addEditTextDescription!!.text.isEmpty()) {
                addEditTextDescription!!.error = getString(R.string.description_is_required)
                valid = false
            }
        }

        // Fails only when all three radio buttons exist and none is checked.
        if (radioGroup?.findViewById<RadioButton>(R.id.radio_full)?.isChecked == false &&
            radioGroup?.findViewById<RadioButton>(R.id.radio_first_half)?.isChecked == false &&
            radioGroup?.findViewById<RadioButton>(R.id.radio_second_half)?.isChecked == false
        ) {
            iconErrorRadio?.visibility = View.VISIBLE
            valid = false
        }

        spinnerTypeValue = v.findViewById<Spinner>(R.id.spinnerLeaveType).selectedItem.toString()

        if (spinnerTypeValue.equals(mActivity.getString(R.string.select_leave_type), true)) {
            iconErrorType?.visibility = View.VISIBLE
            valid = false
        }

        if (isRequiredAttachment && attachmentAdd.isEmpty()) {
            iconErrorAttachment?.visibility = View.VISIBLE
            valid = false
        }

        return valid
    }

    /**
     * Validates the edit dialog: shown dates, description, day type, and a required attachment
     * checked against attachmentEdit. Unlike validate, it does not re-read the spinner.
     */
    private fun validateEdit(): Boolean {
        var valid = true

        if (dialogContainerDate != null) {
            if (dialogContainerDate!!.isShown) {
                if (editEtStartDate != null && editEtStartDate!!.text.toString().isEmpty()) {
                    editEtStartDate!!.error = getString(R.string.start_date_is_required)
                    valid = false
                }

                if (editEtEndDate != null && editEtEndDate!!.text.toString().isEmpty()) {
                    editEtEndDate!!.error = getString(R.string.end_date_is_required)
                    valid = false
                }
            }
        }

        if (addEditTextDescription != null) {
            if (addEditTextDescription!!.text.isEmpty()) {
                addEditTextDescription!!.error = getString(R.string.description_is_required)
                valid = false
            }
        }

        if (radioGroup?.findViewById<RadioButton>(R.id.radio_full)?.isChecked == false &&
            radioGroup?.findViewById<RadioButton>(R.id.radio_first_half)?.isChecked == false &&
            radioGroup?.findViewById<RadioButton>(R.id.radio_second_half)?.isChecked == false
        ) {
            iconErrorRadio?.visibility = View.VISIBLE
            valid = false
        }

        if (isRequiredAttachment && attachmentEdit.isEmpty()) {
            iconErrorAttachment?.visibility = View.VISIBLE
            valid = false
        }
        return valid
    }

    /**
     * mActivity is taken from the context here, so the host must be an Activity; every dialog and
     * intent in this class uses it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = context as Activity
    }

    /**
     * Dismisses the shared bottom sheet. Unlike dismissButtonDialog, it does not check whether one
     * was ever created.
     */
    override fun dismissBottom() {
        bottomSheetDialog.dismiss()
    }

    /**
     * Lets the submit button work again after the presenter finishes an update.
     */
    override fun dismissFirstClick() {
        isFirstClick = true
    }

    override fun hideMessageEmpty() {
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE
    }

    override fun hideEditDialog() {
        dialogEditLeave?.dismiss()
    }

    /**
     * Dismisses only the dialog that dialogAvi currently refers to, and only if it is showing.
     */
    override fun hideLoadingDialog() {
        if (dialogAvi != null && dialogAvi!!.isShowing) {
            dialogAvi!!.dismiss()
        }
    }

    override fun hideDialogDelete() {
        dialogDelete?.dismiss()
        dialogDelete = null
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

    override fun dismissButtonDialog() {
        if (::bottomSheetDialog.isInitialized){
            bottomSheetDialog.dismiss()
        }
    }

    /**
     * Hides the list spinner and clears isLoadingMore, so the next scroll to the bottom can ask
     * for another page.
     */
    override fun hideProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.GONE
        isLoadingMore = false
    }

    /**
     * Requests a page of 10 leaves with status "2", the approval tab's list, using the current
     * sort and skip. Each filter part is sent only when set: the date filter needs a non-blank
     * dateStart, the type filter a type name, the approver filter an approver name, and the
     * username filter non-empty text.
     */
    override fun callApiApproval(status: String) {
        val pageLimit = 10
        val statusCon: List<String> = listOf("2")

        val dateFilterCon = listOf(dateStart, dateEnd)
        val leaveDateFilter = LeaveStartTime("contains", dateFilterCon)

        val leaveTypeFilter = LeaveTypeFilter("in", fromCacheTypeNames)

        val leaveApprFilter = LeaveDateFilter("in", leaveApprName)

        val usernameFilter = LeaveUnameFilter("contains",uNameFilter)

        var fromCacheDateValue = dateStart
        if (fromCacheDateValue.isNullOrBlank()){
            fromCacheDateValue = null
        }
        filterSubmission = FilterLeaves(
            if (fromCacheDateValue == null) null else leaveDateFilter,
            if (fromCacheTypeNames.isEmpty()) null else leaveTypeFilter,
            if (leaveApprName.isEmpty()) null else leaveApprFilter,
            if (uNameFilter.isEmpty()) null else usernameFilter
        )

        val leaveListPost = LeaveListPayload(
            PrefsHelperB.token,
            PrefsHelperB.cusId, statusCon, pageLimit, skip, sendOrderValue, sortingStatus, filterSubmission)
        presenter.apiApprovalWaiting(leaveListPost, status)
    }

    /**
     * Empties the list and redraws the adapter.
     */
    override fun clearList() {
        listLeaves.clear()
        adapterLeave?.notifyDataSetChanged()
    }

    /**
     * Handles the detail response that an edit action requested: the loading dialog closes and the
     * edit dialog opens with the details.
     */
    override fun fetchDetailLeaveResponse(data: Data) {
        hideLoadingDialog()
        showEditDialog(data)
    }

    /**
     * Routes every result: camera capture (0), the filter screen, the detail screen, the file
     * picker and the crop screen. Any other request code only shows a toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Camera capture: the photo is taken from "temp.jpg" in the pictures directory
            0 -> {
                // The captured photo is compressed and passed to the crop screen as a new image
                // URI. On API levels up to M, it is also rotated to match its EXIF orientation
                // first. Any exception ends with a toast.
                if (resultCode == Activity.RESULT_OK){
                    val directory = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
                    var f = File(directory)
                    for (temp in f.listFiles()) {
                        if (temp.name == "temp.jpg") {
                            f = temp
                            break
                        }
                    }
                    if (!f.exists()) {
                        showToast("Error while capturing image")
                        return
                    }
                    val input = f.absolutePath
                    val filez = File(input)
                    try {
                        val compressorFile = Compressor(mActivity).compressToFile(filez)
                        val fileInput = mActivity.contentResolver.openInputStream(Uri.fromFile(compressorFile))
                        var bitmap: Bitmap
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            fileInput!!.use {
                                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_UNDEFINED)
                            }
                            bitmap = BitmapFactory.decodeFile(compressorFile.absolutePath)
                        } else {
                            fileInput?.close()
                            bitmap = Compressor(mActivity).compressToBitmap(filez)
                            val orientation = ExifInterface(input).getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED)
                            when (orientation) {
                                ExifInterface.ORIENTATION_ROTATE_90 -> bitmap = rotateImage(bitmap, 90f)
                                ExifInterface.ORIENTATION_ROTATE_180 -> bitmap = rotateImage(bitmap, 180f)
                                ExifInterface.ORIENTATION_ROTATE_270 -> bitmap = rotateImage(bitmap, 270f)
                            }
                        }
                        val imageUri = ImageUtils.getImageUri(mActivity, bitmap)
                        CropImage.activity(imageUri)
                            .start(mActivity, this)
                    }
                    catch (e: Exception){
                        e.printStackTrace()
                        showToast("Error while capturing image")
                    }
                }
            }

            // Sorting and filter result
            REQ_LEAVE_CODE -> {
                // Restores the sort and filter state from the filter screen. Missing string extras
                // become "" and missing lists become empty. Then the current tab reloads from the
                // first page and the reset bar is updated.
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        sortingStatus = data.getStringExtra("arg_sorting_status") ?: ""
                        isSorted = data.getBooleanExtra("arg_is_sorting", false)
                        sendOrderValue = data.getStringExtra("arg_order_value") ?: ""
                        isFiltered = data.getBooleanExtra("arg_is_filter", false)
                        dateStart = data.getStringExtra("arg_date_start")
                        dateEnd = data.getStringExtra("arg_date_end")
                        fromCacheTypeNames = data.getStringArrayListExtra("arg_type_cache_names") ?: ArrayList()

                        textTypeTemp = data.getStringExtra("arg_text_search_1") ?: ""
                        textApproverTemp = data.getStringExtra("arg_text_search_2") ?: ""
                        leaveApprName = data.getStringArrayListExtra("arg_appr_cache_names") ?: ArrayList()
                        leaveApprIds = data.getStringArrayListExtra("arg_appr_cache_ids") ?: ArrayList()
                        uNameFilter = data.getStringExtra("arg_username") ?: ""
                    }
                    if (isApproval){
                        refreshApproval("cleared")
                    }
                    else{
                        refreshList("cleared")
                    }
                    showResetFilter()
                }
            }

            LEAVE_DETAIL -> {
                // A RESULT_OK from the detail screen reloads the current tab from the first page.
                if (resultCode == Activity.RESULT_OK) {
                    if (isApproval){
                        refreshApproval("cleared")
                    }
                    else{
                        refreshList("cleared")
                    }
                }
            }

            // File picker result, single or multiple files
            LEAVE_LIST_FILE_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // Multiple selection arrives in clipData and single selection in
                        // data.data, which is read only without clipData (some pickers send one
                        // file in both).
                        val clipData = data.clipData
                        // Each picked file larger than 5 MB is skipped with a toast. Every other
                        // file is added to both the add and the edit attachment lists, and both
                        // strips are redrawn.
                        if (clipData != null){
                            for (i in 0 until clipData.itemCount) {
                                val uri = clipData.getItemAt(i).uri
                                val path: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    AppInfo.getFilePath(mActivity, uri)
                                } else {
                                    FilePathUtils.getPath(mActivity, uri)
                                }
                                if (path != null){
                                    val file = File(path)
                                    val fileSizeInMB = FileUtils.getFileSizeInMB(file)
                                    if (fileSizeInMB > 5){
                                        showToast("Maksimum file upload is 5 MB")
                                    }
                                    else{
                                        attachmentAdd.add(
                                            AttachmentAnnouncement(
                                                "add",
                                                path,
                                                0,
                                                path,
                                                true
                                            )
                                        ); checkAttachment(); attachmentEdit.add(
                                            AttachmentAnnouncement(
                                                "add",
                                                path,
                                                0,
                                                path,
                                                true
                                            )
                                        ); checkAttachmentEdit()
                                    }
                                }
                            }
                            // After a multiple pick the option dialog closes, even if every file
                            // was skipped. After a single pick it closes only when the file was
                            // accepted.
                            dialogChangePhoto?.dismiss()
                        }
                        if (clipData == null && data.data != null) {
                            val uri = data.data

                            val path: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                AppInfo.getFilePath(mActivity, uri!!)
                            } else {
                                FilePathUtils.getPath(mActivity, uri!!)
                            }
                            if (path != null){
                                val file = File(path)
                                val fileSizeInMB = FileUtils.getFileSizeInMB(file)
                                if (fileSizeInMB > 5){
                                    showToast("Maksimum file upload is 5 MB")
                                }
                                else{
                                    attachmentAdd.add(
                                        AttachmentAnnouncement(
                                            "add",
                                            path,
                                            0,
                                            path,
                                            true
                                        )
                                    ); checkAttachment(); attachmentEdit.add(
                                        AttachmentAnnouncement(
                                            "add",
                                            path,
                                            0,
                                            path,
                                            true
                                        )
                                    ); checkAttachmentEdit()
                                    dialogChangePhoto?.dismiss()
                                }
                            }
                        }
                    } else {
                        showToast("Your data is null")
                    }
                }
            }

            // Crop result
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                // A successful crop adds the cropped file's path to both attachment lists. Both
                // success and crop error close the option dialog, which must still exist because
                // of !!.
                if (data != null) {
                    val result = CropImage.getActivityResult(data)
                    when (resultCode) {
                        Activity.RESULT_OK -> {
                            result.uri.path?.let { attachmentAdd.add(
                                AttachmentAnnouncement(
                                    "add",
                                    it,
                                    0,
                                    it,
                                    true
                                )
                            ); checkAttachment(); attachmentEdit.add(
                                AttachmentAnnouncement(
                                    "add",
                                    it,
                                    0,
                                    it,
                                    true
                                )
                            ); checkAttachmentEdit() }
                            dialogChangePhoto!!.dismiss()
                        }
                        CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> {
                            val error = result.error
                            showToast("Cropped error: $error")
                            dialogChangePhoto!!.dismiss()
                        }
                    }
                }

            }

            else -> showToast("Error delivering result: $requestCode")
        }
    }

    /**
     * The menu depends on the tab: approve and reject for approvals, edit and delete for the
     * user's own leaves. onContextItemSelected matches on these exact titles, so the two places
     * must change together.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View,
                                     menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        menu.setHeaderTitle("Menu")
        if (isApproval) {
            menu.add(0, 0, 0, "Approve")
            menu.add(0, 1, 0, "Reject")
        } else {
            menu.add(0, 0, 0, "Edit")
            menu.add(0, 1, 0, "Delete")
        }


    }

    /**
     * Acts on leave, which the long press stored. Edit fetches the leave's details first, and the
     * edit dialog opens from fetchDetailLeaveResponse. Every item is reported as handled.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        if (item.title == "Edit") {
            val payload = DetailLeavePayload(
                token = PrefsHelperB.token,
                leave_id = leave?.leaveId,
                cus_id = PrefsHelperB.cusId
            )
            presenter.apiDetailOfLeave(payload)

        }else if( item.title == "Delete"){
            showDeleteDialog(false)
        }else if( item.title == "Approve"){
            showDialogApprove(false)
        }else if( item.title == "Reject"){
            showDialogReject(false)
        }
        return true
    }

    /**
     * Inflates the list, reads the tab arguments, wires the adapter's callbacks and
     * pull-to-refresh, and loads the first page. The type name and id lists must be present
     * whenever arguments are set, because of !!. The approval tab never shows the add button; the
     * own-leave tab hides it when menuLeave is off.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        rootView =
            inflater.inflate(R.layout.fragment_list_leave, container, false)

        // Approve value pass
        arguments?.run {
            isApproval = getBoolean("IS_APPROVAL")
            isChat = getBoolean("IS_CHAT")
            saveTypeNames = getStringArrayList("arg_type_names")!!
            saveTypeIds = getStringArrayList("arg_type_ids")!!
        }

        rootView.apply {
            recyclerView.layoutManager =
                LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
            adapterLeave = LeaveAdapter(listLeaves)

            adapterLeave!!.setOnItemClickListener(object : LeaveAdapter.OnItemClickListener {
                override fun onClickItem(view: View, item: Leave, position: Int) {
                    // In chat mode, a tapped leave goes back to the hosting LeaveActivity, which
                    // this cast requires.
                    if (isChat) {
                        (activity as LeaveActivity).backToRoom(item)
                    } else {
                        if (multiListLeaves.size == 0) {
                            val intent = Intent(activity, RequestDetailActivity::class.java)

                            // Type
                            intent.putExtra("type", "leave")
                            intent.putExtra("position", position)
                            intent.putExtra("tab", "waiting")

                            // Pass Sorting Method
                            intent.putExtra("sendOrderValue", sendOrderValue)
                            intent.putExtra("sortingStatus", sortingStatus)

                            // Filter Submission
                            intent.putExtra("filterSubmission", filterSubmission)

                            //Approval
                            intent.putExtra("isApproval", isApproval)
                            // LEAVE_DETAIL identifies the result coming back from the detail
                            // screen.
                            startActivityForResult(intent, LEAVE_DETAIL)

                        } else {
                            // In multi-select mode a tap flips the row. Example: with two rows
                            // selected, tapping a third adds it and tapping one of the selected
                            // ones removes it. Removing the last one leaves the mode through
                            // checkSelectedMode.
                            listLeaves[position].isSelected = !listLeaves[position].isSelected
                            adapterLeave!!.notifyDataSetChanged()

                            if (listLeaves[position].isSelected) {
                                multiListLeaves.add(item)
                            } else {
                                multiListLeaves.remove(item)
                            }

                            checkSelectedMode()
                        }
                    }
                }

                // Images open in the viewer. Any other document is downloaded by the presenter
                // into Documents/WMS, which is created first when missing. The extension is the
                // text after the last "." of leaveDocFile.
                override fun onClickFile(view: View, item: Leave, position: Int) {
                    val leave = listLeaves[position]
                    val url = leave.fileUrl
                    val type = leave.leaveDocFile

                    val dir = File(this@LeaveListWaitingFragment.mActivity.getExternalFilesDir(
                        Environment.DIRECTORY_DOCUMENTS), "WMS")
                    if (!dir.exists()) {
                        dir.mkdirs()
                        var pathDownload = ""
                        pathDownload = this@LeaveListWaitingFragment.mActivity.getExternalFilesDir(
                            Environment.DIRECTORY_DOCUMENTS).toString()+"/WMS"
                        val ext = type.substringAfterLast(".")

                        if (ext == "jpg" || ext == "png" || ext == "jpeg"){
                            openImageDialog(view,url)
                        }else{
                            presenter.requestDownload(
                                url = url,
                                dirPath = pathDownload,
                                fileName = type,
                                ext = ext,
                                v = view,
                                context = this@LeaveListWaitingFragment.mActivity
                            )
                        }
                    } else {
                        var pathDownload = ""
                        pathDownload = this@LeaveListWaitingFragment.mActivity.getExternalFilesDir(
                            Environment.DIRECTORY_DOCUMENTS).toString()+"/WMS"
                        val ext = type.substringAfterLast(".")

                        if (ext == "jpg" || ext == "png" || ext == "jpeg"){
                            openImageDialog(view,url)
                        }else{
                            presenter.requestDownload(
                                url = url,
                                dirPath = pathDownload,
                                fileName = type,
                                ext = ext,
                                v = view,
                                context = this@LeaveListWaitingFragment.mActivity
                            )
                        }
                    }
                }

                override fun onClickLeaveSummary(view: View, item: Leave, position: Int) {
                    getLeaveSummary(item.leaveBy)
                }

                // The approve, reject and revise buttons on a row do nothing while rows are
                // multi-selected.
                override fun onClickApprove(view: View, item: Leave, position: Int) {
                    if (multiListLeaves.size == 0) {
                        leave = listLeaves[position]
                        showDialogApprove(false)
                    }
                }

                override fun onClickReject(view: View, item: Leave, position: Int) {
                    if (multiListLeaves.size == 0) {
                        leave = listLeaves[position]
                        showDialogReject(false)
                    }
                }

                override fun onClickRemove(view: View, item: Leave, position: Int) {
                    leave = listLeaves[position]
                    showDeleteDialog(false)
                }

                override fun onClickEdit(view: View, item: Leave, position: Int) {
                    showLoadingDialog()
                    leave = listLeaves[position]

                    val payload = DetailLeavePayload(
                        token = PrefsHelperB.token,
                        leave_id = leave?.leaveId,
                        cus_id = PrefsHelperB.cusId
                    )
                    presenter.apiDetailOfLeave(payload)

                }

                override fun onClickRevise(view: View, item: Leave, position: Int) {
                    if (multiListLeaves.size == 0) {
                        leave = listLeaves[position]
                        showDialogRevise()
                    }
                }

                // Shows a bottom sheet with the leave's type and dates and buttons to edit or
                // remove it. The sheet replaces the shared bottomSheetDialog, which the edit
                // button then dismisses.
                override fun onClickMore(view: View, item: Leave, position: Int) {
                    val dialogView = layoutInflater.inflate(R.layout.dialog_more_list, null)
                    leave = listLeaves[position]

                    dialogView.ivTypeMore.text = leave?.leaveType
                    dialogView.ivDateMore.text = leave?.leaveDateStartEnd
                    dialogView.removeBtn.setOnClickListener {

                        showDeleteDialog(false)

                    }
                    dialogView.editBtn.setOnClickListener {
                        val payload = DetailLeavePayload(
                            token = PrefsHelperB.token,
                            leave_id = leave?.leaveId,
                            cus_id = PrefsHelperB.cusId
                        )
                        presenter.apiDetailOfLeave(payload)

                        bottomSheetDialog.dismiss()

                    }

                    bottomSheetDialog = BottomSheetDialog(dialogView.context)
                    bottomSheetDialog.setContentView(dialogView)
                    bottomSheetDialog.show()
                }

            })
            // A long press starts multi-select with that row, and only when nothing is selected
            // yet. Later selections are made by tapping.
            adapterLeave!!.setOnLongClickListener(object : LeaveAdapter.OnItemLongClickListener {
                override fun onLongClickItem(view: View, item: Leave, position: Int) {
                    if (multiListLeaves.size == 0) {
                        listLeaves[position].isSelected = !listLeaves[position].isSelected
                        adapterLeave!!.notifyDataSetChanged()

                        multiListLeaves.add(item)
                        showMultipleButtons()
                    }
                }


            })
            recyclerView.adapter = adapterLeave
            registerForContextMenu(recyclerView)

            // Refresh
            swipeLayout.setOnRefreshListener {
                swipeLayout.isRefreshing = false
                if (isApproval) {
                    refreshApproval("cleared")
                } else {
                    refreshList("cleared")
                }
            }

            if (isApproval) {
                // The approval tab loads pending approvals and has no add button.
                rl_add_leave.hide()
                refreshApproval("cleared")
            } else {
                refreshList("cleared")
                // Hide the add button when the leave menu is not enabled
                if (!PrefsHelperB.menuLeave) {
                    rl_add_leave.hide()
                }
            }
        }


        // Hands the activity to the presenter's downloader setup before the first download can be
        // requested.
        presenter.setPRDownloader(mActivity)
        return rootView

    }

    /**
     * Disposes the current subscription and releases the presenter when the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
        presenter.onDestroy()
    }

    /**
     * callback
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun onFetchSuccessList(datas: List<LeaveData>, approvers: List<Approvers>?,
                                    type: List<LeaveListType>?, status: String) {
        // Merges a fetched page into listLeaves. A "cleared" status replaces the list and any
        // other status appends to it. Rows are converted from LeaveData to Leave, and skip moves
        // to the new size. Any multi-selection is dropped after a fetch.
        if (status == "cleared") {
            listLeaves.clear()
        }

        // approval list
        if (approvers != null) {
            // A non-empty approver list is saved as JSON in PrefsHelperB for the filter screen. A
            // null list leaves the saved values untouched.
            saveApprNames.clear()
            saveApprIds.clear()
            if (approvers.isNotEmpty()) {
                approvers.forEach {
                    saveApprNames.add(it.u_name)
                    saveApprIds.add(it.account_id.toString())
                }
                PrefsHelperB.approverIds = Gson().toJson(saveApprIds)
                PrefsHelperB.approverNames = Gson().toJson(saveApprNames)
            }
        }
        // list
        for (item in datas) {
            val appr = ArrayList<LeaveApprover>().apply {
                clear()
            }
            if (item.approver.isNotEmpty()) {
                item.approver.forEach {
                    appr.add(LeaveApprover(it.name, it.accountId, it.approvedDate,
                        it.approvedStatus, it.approvedNote))
                }
            }
            // A single-day leave shows one date; otherwise it shows "start - end".
            val combineDate:String =
                if (item.leaveStartTime == item.leaveEndTime) {
                    item.leaveStartTime
                } else {
                    "${item.leaveStartTime} - ${item.leaveEndTime}"
                }
            val status: String = item.status ?: ""
            val leaveDesc: String = item.leaveDesc ?: ""
            val leaveDocFile: String = item.leaveDocFile ?: ""
            val fileUrl: String = item.fileUrl ?: ""
            // The attachment requirement is looked up by type name in the returned type list; the
            // last match decides, and without a match it stays false.
            var requiredAtt = false
            if (!type.isNullOrEmpty()) {
                type.forEach {
                    if (it.type == item.leaveType) {
                        requiredAtt = it.required_attachment == "Y"
                    }
                }
            }

            listLeaves.add(Leave(item.leaveId.toString(),item.leaveBy,
                item.name, item.duration.toString(),
                leaveDesc, appr, item.leaveDate, item.leaveType,
                item.leaveTypeId, item.leaveDayType, combineDate,
                item.leaveStartTime, item.leaveEndTime, item.leaveToken, item.leaveStatus,
                status, item.approvedBy, item.approvedLevel, leaveDocFile, fileUrl,
                    requiredAtt, isApproval, false))

            adapterLeave?.notifyDataSetChanged()
        }

        // An empty result shows the no-data message.
        if(listLeaves.isEmpty()){
            showMesssageEmpty()
            listLeaves.clear()
            adapterLeave?.notifyDataSetChanged()
        }
        if (rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing) {
            rootView.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
        }

        if (multiListLeaves.isNotEmpty()) {
            multiListLeaves.clear()
            checkSelectedMode()
        }
        skip = listLeaves.size
    }

    /**
     * callback
     */
    public override fun onFetchSuccessType(list: List<LeaveTypeData>) {
        // Only passes the types on to the base class.
        super.onFetchSuccessType(list)
    }

    /**
     * keep calling list api when onScrolled
     */
    public override fun onScrolled() {
        // Adds a scroll listener that loads the next page on reaching the bottom. It only does so
        // while no request is pending and the list already holds at least 10 rows, so a short
        // first page never triggers paging. Each call adds one more listener, and onViewCreated
        // makes one call.
        rootView.findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                //we have reached to the bottom of recyclerView
                if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    if (isApproval) {
                        if (listLeaves.size >= 10) {
                            isLoadingMore = true
                            callApiApproval("scrolled")
                        }
                    } else {
                        if (listLeaves.size >= 10) {
                            isLoadingMore = true
                            callApiList("scrolled")
                        }
                    }
                }
            }
        })
    }

    /**
     * onViewCreated
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Hides the empty message, sets the reset bar's state, wires sort, filter and add, starts
        // paging and listens for Firebase notifications.
        super.onViewCreated(view, savedInstanceState)
        hideMessageEmpty()

        showResetFilter()
        sortFilterClickListener()
        (this.view?.findViewById<View>(R.id.rl_add_leave) as FloatingActionButton).setOnClickListener {
            showAddDialog()
        }
        onScrolled()
        listenSubmissionFirebase()
    }

    // api
    /**
     * call api list approval
     */
    override fun refreshApproval(status: String) {
        // Reloads the approval tab from the first page.
        skip = 0
        isLoadingMore = false
        callApiApproval(status)
    }

    /**
     *
     * call api list
     * set payload
     */
    override fun callApiList(status: String) {
        // Requests a page of 10 of the user's own leaves with status codes "1", "2" and "4",
        // building the filters with the same rules as callApiApproval.
        val type = listOf("1","2","4")
        val apiRequestLeaveDate = listOf(dateStart, dateEnd)
        val leaveDateFil = LeaveStartTime("contains", apiRequestLeaveDate)
        val leaveTypes = LeaveTypeFilter("in", fromCacheTypeNames)
        val leaveApprFil = LeaveDateFilter("in", leaveApprName)
        val leaveUNameFil = LeaveUnameFilter("contains", uNameFilter)

        val dateFilter = if (dateStart.isNullOrBlank()) {
            null
        } else {
            leaveDateFil
        }
        val typeFilter = if (fromCacheTypeNames.isEmpty()) {
            null
        } else {
            leaveTypes
        }
        val approverFilter = if (leaveApprName.isEmpty()) {
            null
        } else {
            leaveApprFil
        }
        val usernameFilter = if (uNameFilter == "") {
            null
        } else {
            leaveUNameFil
        }

        filterSubmission = FilterLeaves(
            dateFilter, typeFilter, approverFilter, usernameFilter
        )
        val model = LeaveListPayload(
            PrefsHelperB.token,
            PrefsHelperB.cusId,
            type,
            10,
            skip,
            sendOrderValue,
            sortingStatus,
            filterSubmission
        )
        presenter.apiListWaiting(model, status)
    }

    /**
     * refreshList
     */
    override fun refreshList(status: String) {
        // Reloads the user's own list from the first page.
        skip = 0
        isLoadingMore = false
        callApiList(status)
    }

    // end api
    // progress
    override fun showProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.VISIBLE
    }

    override fun showMesssageEmpty() {
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.VISIBLE
    }

    // end progress
    override fun showToast(message: String) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Each call builds and shows a new modal loading dialog. Only the most recent one is kept in
     * dialogAvi, which hideLoadingDialog dismisses. The dialog is not shown while the activity is
     * finishing.
     */
    override fun showLoadingDialog() {
        val builder = AlertDialog.Builder(mActivity)
        val customLayout: View = layoutInflater.inflate(R.layout.dialog_progress, null)
        var avi = customLayout.findViewById<AVLoadingIndicatorView>(R.id.progressBar)
        builder.setView(customLayout)

        dialogAvi = builder.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        if (mActivity.isFinishing.not())
            dialogAvi?.show()

        avi.show()
    }

    //send email/ notification
    /**
     * send email
     */
    override fun sendEmail(payload: EmailPayload) {
        // Sends one email payload through the email client. The body is read as JSON, and a
        // response_code other than 200 is shown with its message.
        val apiService = ApiClientEmail().apiServiceEmail
        apiService.sendEmail(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                    setCurrentDisposable(d)
                }
                override fun onNext(response: ResponseBody) {
                    val jsonObject = JSONObject(response.string())
                    val jsonArrResponse = jsonObject.getInt("response_code")
                    val jsonArrMessage = jsonObject.getString("message")
                    if (jsonArrResponse != 200) {
                        showToast("Send Email: $jsonArrMessage, Response: $jsonArrResponse")
                    }
                }
                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    showToast("Send Email onError: ${e.message}")
                }
                override fun onComplete() {}
            })
    }

    /**
     * send notification
     */
    override fun sendNotif(payload: NotifPayload) {
        // Sends one notification payload with the same response handling as sendEmail.
        val apiService = ApiClient().apiService
        apiService.sendNotif(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                    setCurrentDisposable(d)
                }
                override fun onNext(response: ResponseBody) {
                    val jsonObject = JSONObject(response.string())
                    val jsonArrResponse = jsonObject.getInt("response_code")
                    val jsonArrMessage = jsonObject.getString("message")
                    if (jsonArrResponse != 200) {
                        showToast("SendNotif: $jsonArrMessage, Response: $jsonArrResponse")
                    }
                }
                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    showToast("SendNotif onError: ${e.message}")
                }
                override fun onComplete() {}
            })
    }

    //end send email/notification
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // Marks the fragment as loaded the first time it is both visible and shown to the user.
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisible && isVisibleToUser && !hasLoadedOnce) {
            hasLoadedOnce = true
        }
    }
}
