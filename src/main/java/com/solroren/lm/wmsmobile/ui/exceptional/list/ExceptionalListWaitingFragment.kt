/*
 * Shows one tab of exceptional submissions as a paged, filterable list, and hosts the full-screen
 * dialogs that add and edit them. The list comes through ExceptionalListPresenter: apiListWaiting
 * in normal mode or apiApprovalWaiting when the IS_APPROVAL argument is set. The presenter answers
 * through the ExceptionalListContract.MyView overrides, mainly onFetchListSuccess, updateList and
 * fetchDetailResponse. The add and edit dialogs share one set of view fields (tvDateDialog,
 * addEtStartTime, etStartLocation and others), which each dialog points at its own views before
 * use, and both share the type list and attachment lists. A submit first uploads each picked file,
 * counts finished uploads in isCounter, and sends the add or edit request only when that count
 * reaches the number of files. Besides the presenter's replies, reloads come from a Firebase
 * realtime listener on the account's notification node, from the filter activity's result and from
 * swipe-to-refresh.
 */
package com.solroren.lm.wmsmobile.ui.exceptional.list

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.ContextMenu
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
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
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.Progress
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.shawnlin.numberpicker.NumberPicker
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientEmail
import com.solroren.lm.wmsmobile.data.model.Exceptional
import com.solroren.lm.wmsmobile.data.model.ExceptionalApprover
import com.solroren.lm.wmsmobile.data.model.ExceptionalType
import com.solroren.lm.wmsmobile.data.model.OfficeSite
import com.solroren.lm.wmsmobile.data.model_event.FilterExceptionalEvent
import com.solroren.lm.wmsmobile.data.model_payload.AddExceptionalPayload
import com.solroren.lm.wmsmobile.data.model_payload.AttachmentFileDelete
import com.solroren.lm.wmsmobile.data.model_payload.ChangeStatusPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.EditExceptionalPayload
import com.solroren.lm.wmsmobile.data.model_payload.ExcData
import com.solroren.lm.wmsmobile.data.model_payload.ExcDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.ExcDateFilter
import com.solroren.lm.wmsmobile.data.model_payload.ExcTypeNameFilter
import com.solroren.lm.wmsmobile.data.model_payload.ExcUnameFilter
import com.solroren.lm.wmsmobile.data.model_payload.ExceptionalListPayload
import com.solroren.lm.wmsmobile.data.model_payload.Filters
import com.solroren.lm.wmsmobile.data.model_payload.LeaveDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.TimesheetRevisePayload
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.exceptional.Approvers
import com.solroren.lm.wmsmobile.data.model_response.exceptional.AttachmentExceptional
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ExceptionalData
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ExceptionalDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.SubmissionAddResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveUploadResponse
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.solroren.lm.wmsmobile.ui.SelectFromMapActivity
import com.solroren.lm.wmsmobile.ui.exceptional.ExceptionalActivity
import com.solroren.lm.wmsmobile.ui.exceptional.ExceptionalTypeAdapter
import com.solroren.lm.wmsmobile.ui.exceptional.ExceptionalTypeResponse
import com.solroren.lm.wmsmobile.ui.exceptional.LocationAdapter
import com.solroren.lm.wmsmobile.ui.offline.SqlDatabaseOpenHelper
import com.solroren.lm.wmsmobile.ui.requestdetail.RequestDetailActivity
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.CustomUtil
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.FileUtils
import com.solroren.lm.wmsmobile.utilities.FilePathUtils
import com.solroren.lm.wmsmobile.utilities.ImageUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.solroren.lm.wmsmobile.utilities.RecyclerItemClickListener
import com.solroren.lm.wmsmobile.utilities.RxBus
import com.theartofdev.edmodo.cropper.CropImage
import com.wang.avi.AVLoadingIndicatorView
import id.zelory.compressor.Compressor
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlin.Lazy
import kotlinx.android.synthetic.main.dialog_more_list.view.*
import kotlinx.android.synthetic.main.fragment_list_exceptional.view.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Plays the MyView role for ExceptionalListPresenter. Most fields below are shared working state
 * that the add dialog, the edit dialog and the list all read and overwrite, so a dialog must set
 * its own values before the calls that read them.
 */
class ExceptionalListWaitingFragment: BaseFragment(),
    ExceptionalListContract.MyView{
    /**
     * Built on first use and handed this fragment, so its callbacks land on the MyView overrides
     * at the bottom of the class.
     */
    private val presenter: ExceptionalListPresenter by lazy {
        ExceptionalListPresenter(this)
    }
    /**
     * Assigned in onAttach. Every dialog, formatter and API callback reads it, so any use before
     * onAttach throws UninitializedPropertyAccessException.
     */
    lateinit var mActivity: Activity
    /**
     * Inflated in onCreateView. The show/hide helpers for progress, empty text and the reset link
     * look views up through it.
     */
    private lateinit var rootView: View
    // Model Classes
    private var exceptionals: ArrayList<Exceptional> = ArrayList()
    /**
     * One list serves both the add and the edit type recyclers. It is rebuilt from the prefs cache
     * or the type API each time a dialog opens, and the entry whose name matches the wanted type
     * is the one flagged isSelected.
     */
    private var exceptionalTypes: ArrayList<ExceptionalType> = ArrayList()
    /**
     * The item last picked from the list, by more-menu, edit, remove, approve, reject or revise.
     * Approval payloads, the edit dialog's prefill and updateList's removal all read it.
     */
    private var modelExc: Exceptional? = null
    /**
     * Items picked in multi-select mode. While it is non-empty, the single approve, reject and
     * revise buttons do nothing, and a plain item click toggles selection instead of opening the
     * detail screen.
     */
    private var multiExceptional: ArrayList<Exceptional> = ArrayList()
    private var dialogPreventBack: AlertDialog? = null
    private var dialogReject: AlertDialog? = null
    private var dialogApprove: AlertDialog? = null
    private var dialogRevise: AlertDialog? = null
    private var dialogDelete: AlertDialog? = null
    private var dialogAddExcept: AlertDialog? = null
    private var dialogEditExcept: AlertDialog? = null
    private var dialogAvi: AlertDialog? = null
    private var dialogSelectMap: AlertDialog? = null
    private var dialogChangePhoto: AlertDialog? = null
    private var buttonSupport: RelativeLayout? = null
    /**
     * Holds the year, the Calendar month (zero-based) and the day of the date shown in the open
     * form. An empty map makes showDateDialog skip presetting the calendar and skip its maximum
     * date.
     */
    private var currDate: HashMap<String, Int> = HashMap()
    /**
     * The last notification map seen from Firebase. While it is null, the first snapshot only
     * seeds it, so opening the tab does not cause an extra reload.
     */
    private var currSnapshots: HashMap<String, *>? = null
    /**
     * Kept together with submissionListener so onDestroyView can detach the realtime listener from
     * the same reference.
     */
    private var submissionRef: DatabaseReference? = null
    private var submissionListener: ValueEventListener? = null
    /**
     * Either "add" or "edit", set by checkListType. apiListAttendance reads it to decide which
     * fields to unlock.
     */
    private var excTagDialog: String? = null
    /**
     * True right after a dialog opens, so the first attendance lookup with no record shows no
     * toast. Every later lookup for a date without attendance does show one.
     */
    private var excTagFirstLoad: Boolean = true
    /**
     * In the edit dialog, the first lookup with no attendance leaves the prefilled fields
     * untouched. Later lookups unlock and clear them.
     */
    private var excTagFirstLoadEdit: Boolean = true
    /**
     * Start and end addresses and coordinates picked from the office list or the map. Only the add
     * payload carries the coordinates. The fields are reset to null each time the add dialog
     * opens.
     */
    private var sendAddressStart: String? = null
    private var sendAddressEnd: String? = null
    private var sendLatStart: Double? = null
    private var sendLngStart: Double? = null
    private var sendLatEnd: Double? = null
    private var sendLngEnd: Double? = null
    /**
     * Date range returned by the filter activity. A null or empty start drops the date filter from
     * the list request.
     */
    private var dateStart: String? = null
    private var dateEnd: String? = null
    private var dateStartFormatted: String? = null
    /**
     * Location names kept apart from the text fields. The edit payload sends them, and the
     * location sheet passes them to the adapter to mark the current choice.
     */
    private var locationNameStart: String? = null
    private var locationNameEnd: String? = null
    /**
     * Picker state in 12-hour form: hour 1..12, minute 0..59, and type 0 for AM or 1 for PM,
     * matching the index into DayTypes. initValuePicker restores the picker from these values.
     */
    private var startTimeHour: Int = 0
    private var startTimeMinute: Int = 0
    private var startTimeType: Int = 0
    private var endTimeHour = 0
    private var endTimeMinute: Int = 0
    private var endTimeType: Int = 0
    /**
     * Points at the time block of the open dialog. Validation requires times, and in the add form
     * locations, only while this block is shown.
     */
    private var containerTime : LinearLayout? = null
    /**
     * The chosen exceptional type. validateAdd refuses to submit when both the ID and the name are
     * null.
     */
    private var addExceptionalTypeName: String? = null
    private var addExceptionalTypeID: Int? = null
    /**
     * Local files picked in the current dialog. Each one is uploaded on submit, and its size is
     * the count isCounter must reach before the request goes out.
     */
    private var attachmentAdd: ArrayList<AttachmentAnnouncement> = ArrayList()
    /**
     * Server file names returned by the uploads. They go into the add or edit payload and are
     * cleared at the start of each submit.
     */
    private var attachmentAddToSubmit: ArrayList<String> = ArrayList()
    private var attchAddAdapter = TaskAttchAdapter()
    /**
     * What the edit dialog's attachment row shows: the server files from the detail response plus
     * files picked in this dialog.
     */
    private var attachmentEdit: ArrayList<AttachmentAnnouncement> = ArrayList()
    private var attchEditAdapter = TaskAttchAdapter()
    /**
     * Server attachments removed in the edit dialog. They are deleted one by one only after the
     * edit request returns 200.
     */
    private var attachmentDelete: ArrayList<AttachmentExceptional> = ArrayList()
    /**
     * Attachments from the last detail response. initAttachmentRvEdit matches a removed item
     * against it by file name to tell a server file from a newly picked one.
     */
    private var attachmentTemp: List<AttachmentExceptional> = emptyList()
    // Adapters
    private var adapterExceptional: ExceptionalAdapter? = null
    private var adapterExceptionalType: ExceptionalTypeAdapter? = null
    /**
     * One reference reused by the time picker, date picker, location list and more-menu sheets, so
     * it always holds the sheet opened last. It is lateinit, which is why dismissButtonDialog
     * checks isInitialized.
     */
    private lateinit var bottomSheetDialog: BottomSheetDialog
    // Add Exceptional
    private var etStartLocation: EditText? = null
    private var tvDateDialog: TextView? = null
    private var etEndLocation: EditText? = null
    private var addEtStartTime: EditText? = null
    private var addEtEndTime: EditText? = null
    private var addEtDescription: EditText? = null
    private var btnAddExceptional: Button? = null
    private var iconErrorType: ImageView? = null
    private var iconErrorDate: ImageView? = null
    private var rvAddExcept: RecyclerView? = null
    var locationAdapter = LocationAdapter()
    /**
     * Holds "start" for the start location. Any other value routes the office pick or the map
     * result into the end location.
     */
    private var whichLocation = ""
    // Edit Exceptional
    private var editIconErrorDate: ImageView? = null
    private var rvEditExcept: RecyclerView? = null
    /**
     * Type IDs chosen in the filter activity. An empty list sends no type filter.
     */
    private var exceptionalTypeIds: ArrayList<Int> = arrayListOf()
    private var sortingStatus = "DESC"
    /**
     * Field the list is ordered by. onCreateView and resetFilter set it to "id" in approval mode
     * or "created_at" otherwise, and the filter result can replace it.
     */
    private var sendOrderValue = ""
    /**
     * User-name filter text. An empty string sends no name filter.
     */
    private var uNameFilter = ""
    /**
     * The filters from the last list request. They are passed to the detail screen so it can query
     * the same list.
     */
    private var filterSubmission: Filters? = null
    private var isFiltered = false
    private var isSorted = false
    /**
     * Offset of the next page. A refresh sets it to 0, and each received page sets it to the
     * number of items now held.
     */
    private var skip: Int? = null
    /**
     * True only when the last page came back with at least 10 items. The scroll listener clears it
     * before asking for more, so only one page request is in flight at a time.
     */
    private var canScroll: Boolean = false
    /**
     * ID, token and approval status of the item being edited or deleted. An approval status of 4
     * turns on excRevise in the edit payload.
     */
    private var exceptionalID: String? = null
    private var exceptionalToken: String? = null
    private var exceptionalStatusApproval: Int? = null
    /**
     * Read from the IS_APPROVAL argument. It picks the list endpoint, the order field, the context
     * menu items and which Firebase notifications trigger a reload.
     */
    private var isApproval = false
    private var isChat = false
    /**
     * Number of uploads that have finished, counting both successes and failures. checkIsDone
     * compares it with attachmentAdd.size.
     */
    private var isCounter = 0
    private var hasLoadedOnce = false
    /**
     * Status names and IDs chosen in the filter activity. They are sent back to that activity so
     * it can show the current choice, and the names also become the status filter.
     */
    private var exceptionalApprName = arrayListOf<String>()
    private var exceptionalApprIds = arrayListOf<String>()
    /**
     * Approver names and IDs from the last page, written to PrefsHelperB as JSON arrays.
     */
    private var saveTypeNames = arrayListOf<String>()
    private var saveTypeIds = arrayListOf<String>()
    /**
     * Office sites loaded from the local database each time a dialog opens. bottomSheetLocation
     * puts a "select from map" entry in front of them.
     */
    private var offices: ArrayList<OfficeSite>? = ArrayList()
    /**
     * Guards the add and update buttons against a second submit. It is cleared before the uploads
     * start and set back to true in every response and error callback.
     */
    private var isFirstClick: Boolean = true

    companion object {
        /**
         * Index 0 is AM and 1 is PM, matching the picker_daytype range of 0..1 and the type passed
         * to toHourString.
         */
        private val DayTypes = arrayOf("AM", "PM")

        /**
         * Labels for picker_hour values 1 to 12, in that order.
         */
        private val HourTypes = arrayOf("01", "02", "03", "04", "05","06","07","08","09","10","11","12")

        /**
         * Shared by every instance of the fragment. Because it is an ordered set, initPicker can
         * fill it on every call and it still holds each of "00" to "59" only once, in order.
         */
        private val TimeTypes : MutableSet<String> = LinkedHashSet()

        /**
         * Request code of the filter activity. Its result restores the sort and filter state.
         */
        const val REQ_EXCEPTIONAL_CODE = 11

        /**
         * Request code of the detail screen. A RESULT_OK from it reloads the list.
         */
        const val TIMESHEET_DETAIL = 30

        /**
         * Request code of the file picker. The camera uses request code 0 and the map uses 1899.
         */
        const val EXCEPT_FILE_CODE = 12

        /**
         * Sets no arguments, so isApproval and isChat stay false unless the caller supplies a
         * bundle.
         */
        @JvmStatic
        fun newInstance() =
            ExceptionalListWaitingFragment().apply {}

        // Writes the picked time into the start or end field and closes the bottom sheet.
        private val onTimePicked: (View, ExceptionalListWaitingFragment, String, View) -> Unit = { v, fragment, tag, view ->
            val dayType = v.findViewById<NumberPicker>(R.id.picker_daytype).value
            val hour = fragment.toHourString(v.findViewById<NumberPicker>(R.id.picker_hour).value, dayType)
            val minute = fragment.toMinuteString(v.findViewById<NumberPicker>(R.id.picker_minute).value)

            if (tag == "start") {
                // Stores the raw 12-hour picker values so the picker can reopen at the same place.
                // The field itself gets 24-hour text: hour 3, PM and minute 5 give "15:05".
                fragment.startTimeHour = v.findViewById<NumberPicker>(R.id.picker_hour).value
                fragment.startTimeMinute = v.findViewById<NumberPicker>(R.id.picker_minute).value
                fragment.startTimeType = dayType
                fragment.addEtStartTime!!.apply {
                    setText("$hour:$minute")
                    error = null
                }
            } else {
                // Same as the start branch, but for the end fields.
                fragment.endTimeHour = v.findViewById<NumberPicker>(R.id.picker_hour).value
                fragment.endTimeMinute = v.findViewById<NumberPicker>(R.id.picker_minute).value
                fragment.endTimeType = dayType
                fragment.addEtEndTime!!.apply {
                    setText("$hour:$minute")
                    error = null
                }
            }
            fragment.bottomSheetDialog.dismiss()
        }

        // Option button handlers.
        private val onOption1Clicked: (ExceptionalListWaitingFragment, View, View) -> Unit = { fragment, v, view ->
            fragment.selectOpt(v,"op1")
        }

        /**
         * Like the other option handlers, this forwards to selectOpt, which applies a fixed preset
         * to the picker.
         */
        private val onOption2Clicked: (ExceptionalListWaitingFragment, View, View) -> Unit = { fragment, v, view ->
            fragment.selectOpt(v,"op2")
        }

        private val onOption3Clicked: (ExceptionalListWaitingFragment, View, View) -> Unit = { fragment, v, view ->
            fragment.selectOpt(v,"op3")
        }

        private val onOption4Clicked: (ExceptionalListWaitingFragment, View, View) -> Unit = { fragment, v, view ->
            fragment.selectOpt(v,"op4")
        }
    }

    /**
     * The button is hidden in approval mode, or when PrefsHelperB.menuExceptional is false, so the
     * add dialog opens only in list mode.
     */
    private fun addExceptionalClickListener() {
        val tvAddExceptional = rootView.findViewById<FloatingActionButton>(R.id.tvAddExceptional)

        tvAddExceptional.setOnClickListener {
            showAddDialog()
        }
    }

    /**
     * Called directly when there are no attachments, or from checkIsDone after the last upload
     * finishes. Both callbacks hide the loading dialog and set isFirstClick back to true, so the
     * form can be submitted again after an error.
     */
    private fun apiAddExceptional() {

        // Nothing is sent when the payload could not be built
        getExcDataJSONObject()?.let { ApiClient().apiService.addExceptional(it) }?.apply {
            subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<SubmissionAddResponse>{
                    // The logged payload is rebuilt from the current form fields, not taken from
                    // the request that failed.
                    override fun onError(e: Throwable) {
                        hideLoadingDialog()
                        isFirstClick = true

                        showToast("AddExceptional onError: " + e.message)
                        PrefsHelperB.setErrorLogs("Error: $e / Endpoint: exceptional/store / Payload : ${Gson().toJson(getExcDataJSONObject())}")
                    }

                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    // Branches on responseCode. 200 closes the dialog, posts each email and
                    // notification payload the server returned, and reloads the list from page
                    // one. 400 shows a specific message. Any other code shows the generic message.
                    override fun onNext(t: SubmissionAddResponse) {
                        hideLoadingDialog()
                        isFirstClick = true

                        val responseCode = t.responseCode
                        val message = t.message
                        when (responseCode) {
                            200 -> {
                                dialogAddExcept?.dismiss()

                                t.email?.forEach {
                                    sendEmail(it)
                                }

                                t.notif?.forEach {
                                    sendNotif(it)
                                }

                                val success = t.messageDetail
                                success?.let {
                                    showToast(success)
                                }

                                refreshList("cleared")
                            }
                            400 -> {
                                val messageDetail = t.messageDetail
                                if (messageDetail != null) {
                                    // For the "Error Submission" detail, the text shown comes from
                                    // the first entry of errList. Any other detail text is shown
                                    // as it is.
                                    if (messageDetail == "Error Submission") {
                                        val msg = t.errList?.get(0)?.msg
                                        msg?.let {
                                            showToast(msg)
                                        }
                                    } else {
                                        showToast(messageDetail)
                                    }
                                }
                            }
                            else -> {
                                showToast("AddExceptional: $message")
                            }
                        }
                    }

                    override fun onComplete() {

                    }

                })
        }
    }

    // Loads the attendance for the chosen date and fills or enables the exceptional entry fields accordingly.
    private fun apiListAttendance() {
        // The date text is in the app language, so it is parsed with that locale and reformatted
        // with Locale.US for the API. A month name in another language comes out as its English
        // name. The text must match "dd MMMM yyyy", since a ParseException is not caught here.
        showLoadingDialog()
        val formatter: SimpleDateFormat
        formatter = SimpleDateFormat("dd MMMM yyyy", Locale(AppInfo.getLanguage(mActivity)))
        val mDate = formatter.parse(tvDateDialog?.text.toString()) as Date
        val newFormat = SimpleDateFormat("dd MMMM yyyy", Locale.US)
        val finalDateString: String = newFormat.format(mDate)

        // A one-person list with the same start and end date, so the response covers one day for
        // the signed-in account.
        val listIdEmployee = ArrayList<String?>()
        listIdEmployee.add(PrefsHelperB.accountId!!)
        val call =
            ApiClient().apiService.monthlyList(
                PrefsHelperB.token!!,
                finalDateString,
                finalDateString,
                listIdEmployee,
                PrefsHelperB.cusId!!
            )
        // Retrofit delivers enqueue callbacks on the Android main thread, which is why the fields
        // are updated directly.
        call.enqueue(object : Callback<ResponseBody> {
            // On a network failure only the loading dialog is hidden. The fields keep what they
            // had.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                hideLoadingDialog()

            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                hideLoadingDialog()

                // The raw body is read as JSON and response_code is compared as text. 401 shows
                // the server message, 200 fills the form, and any other code changes nothing.
                if (response.body() != null) {
                    try {
                        val srl = String(response.body()!!.bytes())
                        val mObject = JSONObject(srl)
                        val response_code = mObject.getString("response_code")
                        if (response_code == "401") {
                            val message = mObject.getString("message")
                            Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show()
                        } else if (response_code == "200") {
                            val mDataArray = mObject.getJSONArray("data")
                            val mDetailArray = mObject.getJSONArray("detail")
                            // A non-empty detail array means attendance exists for that day. The
                            // first data row supplies the clock-in time and first location, for
                            // example "... 08:30:00" shown as "08:30".
                            if (mDetailArray.length() > 0) {
                                excTagFirstLoad = false
                                val mDataObject = mDataArray.getJSONObject(0)
                                val attDate = mDataObject.getString("time_in")
                                if (attDate.isNotEmpty()) {
                                    val tanggalFix =
                                        DateUtils.parse(
                                            attDate,
                                            "yyyy-MM-dd HH:mm:ss",
                                            "HH:mm"
                                        )
                                    addEtStartTime?.setText(tanggalFix)
                                } else {
                                    addEtStartTime?.setText("")
                                }

                                val startLocation = mDataObject.getString("location_first")
                                if (startLocation.isNotEmpty()) {
                                    etStartLocation?.setText(startLocation)
                                } else {
                                    etStartLocation?.setText("")
                                }

                                // For Early Leaving and Late Coming, both ends come from
                                // attendance and all four fields are locked. The match ignores
                                // letter case.
                                if (addExceptionalTypeName.equals("Early Leaving", true) || addExceptionalTypeName.equals("Late Coming", true)) {
                                    val endDate = mDataObject.getString("time_out")
                                    if (endDate.isNotEmpty()) {
                                        val endDateFix = DateUtils.parse(
                                                endDate,
                                                "yyyy-MM-dd HH:mm:ss",
                                                "HH:mm"
                                            )
                                        addEtEndTime?.setText(endDateFix)
                                    } else {
                                        addEtEndTime?.setText("")
                                    }

                                    val endLocation = mDataObject.getString("location_last")
                                    if (endLocation.isNotEmpty()) {
                                        etEndLocation?.setText(endLocation)
                                    } else {
                                        etEndLocation?.setText("")
                                    }

                                    setEditTextDisable(addEtStartTime, "st")
                                    setEditTextDisable(addEtEndTime, "et")
                                    setEditTextDisable(etStartLocation, "sl")
                                    setEditTextDisable(etEndLocation, "el")
                                } else {
                                    // For other types, the add form unlocks the end fields
                                    // (setEditTextAble also empties them). A start field filled
                                    // from attendance is locked, and an empty one is unlocked.
                                    if (excTagDialog == "add") {
                                        setEditTextAble(addEtEndTime)
                                        setEditTextAble(etEndLocation)

                                        addEtStartTime?.text?.let { startTimeText ->
                                            if (startTimeText.toString().trim().isNotEmpty()) {
                                                setEditTextDisable(addEtStartTime, "st")
                                            } else {
                                                setEditTextAble(addEtStartTime)
                                            }
                                        }

                                        etStartLocation?.text?.let { startLocationText ->
                                            if (startLocationText.toString().trim().isNotEmpty()) {
                                                setEditTextDisable(etStartLocation, "sl")
                                            } else {
                                                setEditTextAble(etStartLocation)
                                            }
                                        }
                                    } else {
                                        // In edit mode only the start fields are rechecked. The
                                        // end time and location keep their prefilled values.
                                        addEtStartTime?.text?.let { startTimeText ->
                                            if (startTimeText.toString().trim().isNotEmpty()) {
                                                setEditTextDisable(addEtStartTime, "st")
                                            } else {
                                                setEditTextAble(addEtStartTime)
                                            }
                                        }

                                        etStartLocation?.text?.let { startLocationText ->
                                            if (startLocationText.toString().trim().isNotEmpty()) {
                                                setEditTextDisable(etStartLocation, "sl")
                                            } else {
                                                setEditTextAble(etStartLocation)
                                            }
                                        }
                                    }
                                }
                                // A day with attendance always allows submitting.
                                setButtonToggle(btnAddExceptional, true)
                            } else {
                                // No attendance row. The first data element still gives att_date,
                                // which is used only in the toast, so the data array must hold at
                                // least one object.
                                val mData = mDataArray.getJSONObject(0)
                                val attDate = mData.getString("att_date")
                                val fixDate =
                                    DateUtils.parse(
                                        attDate,
                                        "yyyy-MM-dd",
                                        "dd MMMM yyyy"
                                    )

                                if (excTagFirstLoad) {
                                    excTagFirstLoad = false
                                } else {
                                    showToast("No attendance found for this date $fixDate")
                                }

                                // Early Leaving and Late Coming need attendance, so on such a day
                                // all four fields are cleared and locked and the submit button is
                                // disabled.
                                if (addExceptionalTypeName.equals("Early Leaving", true) || addExceptionalTypeName.equals("Late Coming", true)) {
                                    setEditTextDisable(addEtStartTime, "st")
                                    setEditTextDisable(addEtEndTime, "et")
                                    setEditTextDisable(etStartLocation, "sl")
                                    setEditTextDisable(etEndLocation, "el")
                                    addEtStartTime?.setText("")
                                    addEtEndTime?.setText("")
                                    etStartLocation?.setText("")
                                    etEndLocation?.setText("")

                                    setButtonToggle(btnAddExceptional, false)
                                } else {
                                    // In the add form, other types get four empty editable fields
                                    // and an enabled button.
                                    if (excTagDialog == "add") {
                                        setEditTextAble(addEtStartTime)
                                        setEditTextAble(addEtEndTime)
                                        setEditTextAble(etStartLocation)
                                        setEditTextAble(etEndLocation)
                                        setButtonToggle(btnAddExceptional, true)
                                    } else {
                                        // The first pass in edit mode keeps the saved values. A
                                        // later date change clears and unlocks them.
                                        if (excTagFirstLoadEdit) {
                                            excTagFirstLoadEdit = false
                                        } else {
                                            setEditTextAble(addEtStartTime)
                                            setEditTextAble(addEtEndTime)
                                            setEditTextAble(etStartLocation)
                                            setEditTextAble(etEndLocation)
                                            setButtonToggle(btnAddExceptional, true)
                                        }
                                    }
                                }
                            }
                        }

                    } catch (e: IOException) {
                        e.printStackTrace()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * The edit dialog's fallback when no type list is cached. Each type named typeName is marked
     * selected, and once the stream completes the matching type is looked up again so attendance
     * is fetched only once.
     */
    private fun apiListInitType(view: View,typeName: String){
        // Clearing first empties the recycler while the request runs.
        exceptionalTypes.clear()
        val payload = HashMap<String, String?>()
        payload["token"] = PrefsHelperB.getToken()
        payload["cus_id"] = PrefsHelperB.getCusId()
        ApiClient().apiService.listExceptionalType(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ExceptionalTypeResponse> {
                override fun onComplete() {
                    // Runs after every onNext, so the loop sees the full list. break stops at the
                    // first match, so apiListAttendance is called once, and not at all when no
                    // name matches.
                    for (type in exceptionalTypes) {
                        if (typeName == type.excTypeName) {
                            addExceptionalTypeID = Integer.parseInt(type.excTypeId)
                            addExceptionalTypeName = type.excTypeName
                            apiListAttendance()
                            break
                        }
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                // Each type is appended, and the adapter refresh, the view toggle and the prefs
                // write run once per element rather than once after the loop.
                override fun onNext(t: ExceptionalTypeResponse) {

                    t.data?.forEach {
                        val user: ExceptionalType = if (it.excTypeName == typeName) {
                            ExceptionalType(
                                excTypeId = it.excTypeId.toString(),
                                excTypeName = it.excTypeName,
                                excTypeStatus = it.excTypeStatus,
                                isSelected = true
                            )
                        } else {
                            ExceptionalType(
                                excTypeId = it.excTypeId.toString(),
                                excTypeName = it.excTypeName,
                                excTypeStatus = it.excTypeStatus,
                                isSelected = false
                            )
                        }

                        exceptionalTypes.add(user)

                        if (it.excTypeName == typeName) {
                            // The response gives the ID as an Int, while ExceptionalType stores it
                            // as text. That is why the other paths call toInt.
                            addExceptionalTypeID = it.excTypeId
                            addExceptionalTypeName = it.excTypeName
                        }
                        adapterExceptionalType?.notifyDataSetChanged()

                        view.findViewById<LinearLayout>(R.id.typeRecycler_loading_edit).visibility = View.GONE
                        view.findViewById<RecyclerView>(R.id.typeRecyclerEdit).visibility = View.VISIBLE
                        val sp = context!!.getSharedPreferences("PREFS_TYPES", Context.MODE_PRIVATE).edit()
                        // Cache read by checkListType. Once present, later dialogs build the type
                        // list without a network call.
                        sp.putString("timesheet_type", Gson().toJson(exceptionalTypes))
                        sp.apply()
                    }

                }

                override fun onError(e: Throwable) {
                    showToast("apiListTypeInit onError: " + e.message)
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: exceptional/list / Payload : " + Gson().toJson(payload.filterKeys { it != "token" }))
                }
            })
    }

    /**
     * Used by the add dialog when no type list is cached. It selects "No Attendance Record" by
     * default and fetches attendance as soon as that type appears in the response.
     */
    private fun apiListType(view :View) {
        exceptionalTypes.clear()
        val payload = HashMap<String, String?>()
        payload["token"] = PrefsHelperB.getToken()
        payload["cus_id"] = PrefsHelperB.getCusId()
        ApiClient().apiService.listExceptionalType(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ExceptionalTypeResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(t: ExceptionalTypeResponse) {
                    val data = t.data
                    if (data != null) {
                        data.forEach {
                            val user: ExceptionalType = if (it.excTypeName == "No Attendance Record") {
                                ExceptionalType(
                                    excTypeId = it.excTypeId.toString(),
                                    excTypeName = it.excTypeName,
                                    excTypeStatus = it.excTypeStatus,
                                    isSelected = true
                                )
                            } else {
                                ExceptionalType(
                                    excTypeId = it.excTypeId.toString(),
                                    excTypeName = it.excTypeName,
                                    excTypeStatus = it.excTypeStatus,
                                    isSelected = false
                                )
                            }

                            exceptionalTypes.add(user)

                            // If the response has no type with that name, no type is selected by
                            // this call and no attendance is fetched.
                            if (it.excTypeName == "No Attendance Record") {
                                addExceptionalTypeID = it.excTypeId
                                addExceptionalTypeName = it.excTypeName
                                apiListAttendance()
                            }
                        }

                        // Notified once after the whole list is built.
                        adapterExceptionalType?.notifyDataSetChanged()

                        view.findViewById<LinearLayout>(R.id.typeRecycler_loading).visibility = View.GONE
                        view.findViewById<RecyclerView>(R.id.typeRecycler).visibility = View.VISIBLE

                        val sp = context!!.getSharedPreferences("PREFS_TYPES", Context.MODE_PRIVATE).edit()
                        sp.putString("timesheet_type", Gson().toJson(exceptionalTypes))

                        sp.apply()
                    }
                }

                override fun onError(e: Throwable) {
                    showToast("apiListType error: " + e.message)
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: exceptional/list / Payload : " + Gson().toJson(payload.filterKeys { it != "token" }))
                }

                override fun onComplete() {
                }
            })
    }

    @SuppressLint("SimpleDateFormat")
    private fun  apiUpdateExceptional(){
        val language = AppInfo.getLanguage(mActivity)
        val locale = Locale(language)
        val simpleDateFormat = SimpleDateFormat("dd MMMM yyyy", locale)
        // The shown date is parsed in the app locale and sent as "yyyy-MM-dd". As in
        // apiListAttendance, the text must match "dd MMMM yyyy".
        val dateFormat = simpleDateFormat.parse(tvDateDialog?.text.toString())
        val sqlDate = SimpleDateFormat("yyyy-MM-dd").format(dateFormat)

        // The times go through DateUtils.parse with the patterns "H:m" and "HH:mm", the same
        // helper the add payload uses.
        val startTime: String? = DateUtils.parse(addEtStartTime?.text.toString(),"H:m","HH:mm")
        val endTime: String? = DateUtils.parse(addEtEndTime?.text.toString(),"H:m","HH:mm")

        var dataExceptional: EditExceptionalPayload
        // Approval status 4 sets excRevise. Only in that case are the emails and notifications
        // returned by the server sent after a successful edit.
        val isAutoApprove = exceptionalStatusApproval == 4
        dataExceptional = EditExceptionalPayload(
            PrefsHelperB.getToken(),
            PrefsHelperB.getCusId()?.toInt(),
            exceptionalID,
            PrefsHelperB.getAccountId()?.toInt(),
            addExceptionalTypeID.toString(),
            addExceptionalTypeName,
            exceptionalToken,
            sqlDate,
            startTime,
            endTime,
            addEtDescription?.text.toString().trim(),
            excRevise = isAutoApprove,
            appName = "Workforce Management Systems",
            emailUrl = "wms",
            excFirstLocation = locationNameStart,
            excLastLocation = locationNameEnd,
            attachments = attachmentAddToSubmit
        )
        val mySubmit = Gson().toJson(dataExceptional).toString()
        ApiClient().apiService.editExceptional(dataExceptional)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<SubmissionAddResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(t: SubmissionAddResponse) {
                    val response= Gson().toJson(t).toString()
                    hideLoadingDialog()
                    isFirstClick = true
                    // On any code other than 200 the dialog stays open with its input, and only
                    // messageDetail is shown.
                    if (t.responseCode == 200) {
                        dialogEditExcept?.dismiss()
                        // The removed attachments are deleted only once the edit has succeeded.
                        attachmentDelete.forEach {
                            presenter.apiDeleteAttachment(AttachmentFileDelete(cus_id = it.cus_id,
                                token = PrefsHelperB.getToken()!!, file_id = it.id, id = it.exceptional_id))
                        }
                        // The same send-out as a successful add, but limited to the status-4 case.
                        if (isAutoApprove){
                            t.email?.forEach {
                                sendEmail(it)
                            }
                            t.notif?.forEach {
                                sendNotif(it)
                            }
                        }
                        t.messageDetail?.let { showToast(it) }
                        refreshList(status = "cleared")
                    } else t.messageDetail?.let { showToast(it) }
                }

                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    isFirstClick = true
                    showToast(e.message.toString())
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: exceptional/edit / Payload : " + Gson().toJson(dataExceptional))
                }

                override fun onComplete() {
                }
            })

    }

    private fun apiUpload(file : File?, source: String){
        val reqFile: RequestBody?
        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        if (file != null) {
            // Lowercasing lets "JPG" or "PDF" match the checks below.
            val type = AppInfo.getFileExtension(file)!!.toLowerCase()
            reqFile = RequestBody.create(MediaType.parse("image/*"), file)
            val reqFiles = RequestBody.create(MediaType.parse("application/pdf"), file)
            if (type == "jpg" || type == "jpeg" || type == "png"){
                builder.addFormDataPart("fileKey", file.name, reqFile)
            }
            if (type == "pdf"){
                builder.addFormDataPart("fileKey", file.name, reqFiles)
            }
        }

        builder.addFormDataPart("token", PrefsHelperB.getToken()?:"")
        builder.addFormDataPart("cus_id", PrefsHelperB.getCusId()!!)

        val requestBody: MultipartBody = builder.build()
        val apiService = ApiClient().apiService
        apiService.uploadExceptional(requestBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<LeaveUploadResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                // Every outcome, whether success, a non-200 code or a network error, counts as
                // finished. So the submit still goes out after the last upload, and files that
                // failed are simply missing from the names sent.
                override fun onNext(t: LeaveUploadResponse) {
                    if (t.responseCode == 200) {
                        // Names are added in the order the uploads finish, which can differ from
                        // the order the files were picked.
                        attachmentAddToSubmit.add(t.fileName)
                    } else {
                        showToast("Code: " + t.responseCode + "Message: " + t.message)
                    }
                    isCounter += 1
                    checkIsDone(source)

                }

                override fun onError(e: Throwable) {
                    showToast("OnError: " + e.message)
                    isCounter += 1
                    checkIsDone(source)
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: exceptional/upload / Payload : " + Gson().toJson("***, ${PrefsHelperB.getCusId()}"))
                }

                override fun onComplete() {
                }
            })
    }

    @SuppressLint("InflateParams")
    private fun bottomSheetLocation(which: String) {
        whichLocation = which
        val view = mActivity.layoutInflater.inflate(R.layout.dialog_location, null)
        bottomSheetDialog = BottomSheetDialog(view.context)
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()
        bottomSheetDialog.setCancelable(false)
        bottomSheetDialog.setCanceledOnTouchOutside(true)

        view.findViewById<RecyclerView>(R.id.rv_location).layoutManager =
            LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.rv_location).adapter = locationAdapter

        // The map entry is added only when the list is non-empty and does not already start with
        // it, so reopening the sheet does not stack copies. An empty office list gets no map
        // entry.
        if (offices != null && offices!!.isNotEmpty() && offices!![0].officeSite != mActivity.getString(
                R.string.select_from_map
            )
        ) {
            offices!!.add(
                0,
                OfficeSite(
                    this.activity?.getString(R.string.select_from_map),
                    "",
                    "",
                    "",
                    "",
                    false,
                    true
                )
            )
        }

        // The current name lets the adapter mark which office is already chosen.
        if (whichLocation == "start") {
            locationAdapter?.setList(offices!!, locationNameStart)
        } else {locationAdapter?.setList(offices!!, locationNameEnd)}

        locationAdapter?.notifyDataSetChanged()

        locationAdapter.setOnItemClickListener(object : LocationAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: OfficeSite, position: Int) {
                // The map entry is recognised by its display text, not by its position, so it is
                // still found in a filtered list.
                if (item.officeSite == mActivity.getString(R.string.select_from_map)) {

                    selectFromMap()

                } else {

                    item.officeSite?.let { itemOffice ->
                        if (whichLocation == "start") {
                            // The coordinates are stored as text and parsed here. A value that is
                            // not a number throws NumberFormatException.
                            sendLatStart = item.officeLat.toDouble()
                            sendLngStart = item.officeLong.toDouble()
                            sendAddressStart = itemOffice
                            // A blank office name leaves the field unchanged and the sheet open.
                            // setLocationText is what closes the sheet.
                            if (sendAddressStart != null && sendAddressStart != "") {
                                setLocationText(sendAddressStart!!)//PUT ADDRESS
                            }
                        } else {
                            sendLatEnd = item.officeLat.toDouble()
                            sendLngEnd = item.officeLong.toDouble()
                            sendAddressEnd = itemOffice
                            if (sendAddressEnd != null && sendAddressEnd != "") {
                                setLocationText(sendAddressEnd!!)//PUT ADDRESS
                            }
                        }

                    }

                }
            }
        })

        // Scrolls to the position the adapter marked in setList. positionSelected must be non-null
        // at this point.
        view.findViewById<RecyclerView>(R.id.rv_location).scrollToPosition(locationAdapter?.positionSelected!!)

        view.findViewById<EditText>(R.id.search_text)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                // Narrows the location list to the offices whose name contains the typed text
                override fun afterTextChanged(s: Editable?) {
                    val query = s?.toString().orEmpty()
                    // The filter runs over the full office list, map entry included, and ignores
                    // case. Clearing the text brings back the whole list.
                    val filtered = ArrayList(offices.orEmpty().filter {
                        it.officeSite?.contains(query, true) == true
                    })
                    locationAdapter.setList(
                        filtered,
                        if (whichLocation == "start") locationNameStart else locationNameEnd
                    )
                    view.findViewById<RecyclerView>(R.id.rv_location).scrollToPosition(0)
                }
            })

    }

    /**
     * Asks for the approval tab's page using leave type "2", while callApiList asks for "1", "2"
     * and "4". The page size of "10" matches the threshold that sets canScroll.
     */
    private fun callApiApproval(status: String) {
        val leaveType = listOf("2")
        // The date filter carries both ends and is sent only when dateStart is set. dateEnd may
        // still be null inside it.
        val dateFilter = ExcDateFilter("contains", listOf(dateStart, dateEnd))
        val typeNameFilter = ExcTypeNameFilter("in", exceptionalTypeIds)
        // The status filter reuses ExcDateFilter with the list of status names.
        val statusFilter = ExcDateFilter("in", exceptionalApprName)
        val uNameF = ExcUnameFilter("contains", uNameFilter)

        val filterDate = if (dateStart.isNullOrEmpty()) null else dateFilter
        val filterTypeName = if (exceptionalTypeIds.isEmpty()) null else typeNameFilter
        val filterStatus = if (exceptionalApprName.isEmpty()) null else statusFilter
        val filterUName = if (uNameFilter == "") null else uNameF

        // Kept so the detail screen receives the same filters.
        filterSubmission = Filters(filterDate,filterTypeName,filterStatus,filterUName)

        val payload = ExceptionalListPayload(
            PrefsHelperB.token,
            PrefsHelperB.cusId,
            leaveType,
            "10",
            skip,
            sendOrderValue,
            sortingStatus,
            filterSubmission
        )

        // status is "cleared" or "scrolled". It comes back unchanged in onFetchListSuccess and
        // decides whether the page replaces or extends the list.
        getPresenter().apiApprovalWaiting(payload,status)
    }

    /**
     * The list tab's request, built the same way as callApiApproval except for the leave types and
     * the presenter call.
     */
    private fun callApiList(status: String) {
        val leaveType = listOf("1", "2","4")
        val dateFilter = ExcDateFilter("contains", listOf(dateStart, dateEnd))
        val typeNameFilter = ExcTypeNameFilter("in", exceptionalTypeIds)
        val statusFilter = ExcDateFilter("in", exceptionalApprName)
        val uNameF = ExcUnameFilter("contains", uNameFilter)

        val filterDate = if (dateStart.isNullOrEmpty()) null else dateFilter
        val filterTypeName = if (exceptionalTypeIds.isEmpty()) null else typeNameFilter
        val filterStatus = if (exceptionalApprName.isEmpty()) null else statusFilter
        val filterUName = if (uNameFilter == "") null else uNameF

        filterSubmission = Filters(filterDate,filterTypeName,filterStatus,filterUName)

        val payload = ExceptionalListPayload(
            PrefsHelperB.token,
            PrefsHelperB.cusId,
            leaveType,
            "10",
            skip,
            sendOrderValue,
            sortingStatus,
            filterSubmission
        )

        getPresenter().apiListWaiting(payload, status)
    }

    /**
     * Shows the add dialog's attachment row only when it has items, then hands the current list to
     * the adapter.
     */
    private fun checkAttachment() {
        if (attachmentAdd.size > 0) {
            rvAddExcept?.visibility = View.VISIBLE
        } else {
            rvAddExcept?.visibility = View.GONE
        }
        attchAddAdapter.setList(attachmentAdd)
    }

    private fun checkAttachmentEdit() {
        if (attachmentEdit.size > 0) {
            rvEditExcept?.visibility = View.VISIBLE
        } else {
            rvEditExcept?.visibility = View.GONE
        }

        attchEditAdapter.setList(attachmentEdit)
    }

    /**
     * Returns the top-level MIME type for the URL's extension: ".../a.png" maps to "image/png" and
     * returns "image". No extension or an unknown one returns null.
     */
    private fun checkFileType(url: String): String? {
        val ext = MimeTypeMap.getFileExtensionFromUrl(url)
        val mimeType =
            if (ext != null) MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) else null
        var type: String? = null
        if (mimeType != null) {
            type = mimeType.substringBefore("/")
        }
        return type
    }

    /**
     * Each finished upload calls this. With three files, the third completion makes isCounter 3,
     * which equals the list size, and the add or edit request goes out.
     */
    private fun checkIsDone(tag: String) {
        if (isCounter == attachmentAdd.size) {
            if (tag == "add") {
                apiAddExceptional()
            } else if (tag == "edit") {
                apiUpdateExceptional()

            }
        }
    }

    /**
     * Rebuilds the type list from the prefs cache with value selected and fetches attendance for
     * it. With no cache, it fetches the types: apiListType for "add" or apiListInitType for
     * "edit". It also records the dialog mode in excTagDialog.
     */
    private fun checkListType(v: View, value: String, tag: String) {

        excTagDialog = tag

        val sp: SharedPreferences? =
            context?.getSharedPreferences("PREFS_TYPES", Context.MODE_PRIVATE)
        val gson = Gson()
        val jsonType = sp!!.getString("timesheet_type", "")

        // An empty string is the default for a missing key, so it means no cache yet.
        if (!jsonType.equals("")) {

            exceptionalTypes.clear()
            val obj: ArrayList<ExceptionalType> =
                gson.fromJson(jsonType!!, object : TypeToken<ArrayList<ExceptionalType>>() {}.type)
            for (i in obj) {

                val lists = if (i.excTypeName == value) {

                    ExceptionalType(i.excTypeId, i.excTypeName, i.excTypeStatus, true)
                } else {
                    ExceptionalType(i.excTypeId, i.excTypeName, i.excTypeStatus, false)

                }

                exceptionalTypes.add(lists)

                // Attendance is fetched for each cached type whose name equals value, which
                // normally happens once.
                if (i.excTypeName == value) {
                    addExceptionalTypeID = i.excTypeId.toInt()
                    addExceptionalTypeName = i.excTypeName
                    apiListAttendance()
                }
            }

            adapterExceptionalType?.notifyDataSetChanged()
            // The add and edit dialogs use different recycler and loading IDs, so the mode picks
            // which pair to toggle.
            if (excTagDialog == "add") {
                v.findViewById<LinearLayout>(R.id.typeRecycler_loading).visibility = View.GONE
                v.findViewById<RecyclerView>(R.id.typeRecycler).visibility = View.VISIBLE

            } else {
                v.findViewById<LinearLayout>(R.id.typeRecycler_loading_edit).visibility =
                    View.GONE
                v.findViewById<RecyclerView>(R.id.typeRecyclerEdit).visibility = View.VISIBLE

            }
        } else {

            if (excTagDialog == "add") {
                apiListType(v)
            } else {
                apiListInitType(v, value)
            }
        }
    }

    /**
     * Leaves multi-select mode once the last selected item is removed.
     */
    private fun checkSelectedMode() {
        if (multiExceptional.size == 0) {
            hideMultipleButtons()
        }
    }

    /**
     * Wires the add dialog's date, time, submit and location controls.
     */
    private fun dialogAddOnClick(view: View) {

        view.findViewById<LinearLayout>(R.id.relativeDate).setOnClickListener {
            showDateDialog()
        }

        view.findViewById<EditText>(R.id.etStartTime).setOnClickListener {
            showTimePickerBottom("start")
        }

        view.findViewById<EditText>(R.id.etEndTime).setOnClickListener {
            showTimePickerBottom("end")
        }

        view.findViewById<Button>(R.id.buttonRelativeAdd).setOnClickListener {

            // isFirstClick is cleared before any request starts, so a second tap cannot submit
            // twice.
            if (validateAdd(view) && isFirstClick) {

                isFirstClick = false
                // The counter and the name list start empty for each attempt, so a retry neither
                // submits early nor resends names from an earlier try.
                isCounter = 0
                attachmentAddToSubmit.clear()
                showLoadingDialog()

                // With files, the submit is left to checkIsDone after the last upload. Without
                // files, it goes out at once.
                if (!attachmentAdd.isNullOrEmpty()) {

                    for (i in attachmentAdd) {
                        apiUpload(File(i.url), "add")
                    }

                } else {
                    apiAddExceptional()
                }

            }

        }

        view.findViewById<EditText>(R.id.etStartLocation).setOnClickListener {
            bottomSheetLocation("start")
        }

        view.findViewById<EditText>(R.id.etEndLocation).setOnClickListener {
            bottomSheetLocation("end")
        }
    }

    /**
     * Wires the edit dialog the same way, except that uploads are tagged "edit" so checkIsDone
     * sends the update.
     */
    private fun dialogEditOnClick(view: View) {

        view.findViewById<LinearLayout>(R.id.edit_exc_relativeDate).setOnClickListener {
            showDateDialog()
        }

        // setup start & end time button
        view.findViewById<EditText>(R.id.edit_exc_etStartTime).setOnClickListener {
            showTimePickerBottom("start")
        }

        view.findViewById<EditText>(R.id.edit_exc_etEndTime).setOnClickListener {
            showTimePickerBottom("end")
        }

        view.findViewById<Button>(R.id.rl_update_exceptional).setOnClickListener {
            if (validateEdit(view)) {
                if (isFirstClick) {
                    // The edit payload carries no coordinates, so a saved location that was not
                    // picked again (and has none here) does not block the update.
                    isFirstClick = false
                    isCounter = 0
                    attachmentAddToSubmit.clear()
                    showLoadingDialog()
                    // Only files picked in this dialog are in attachmentAdd, since
                    // initAttachmentRvEdit empties it. Server attachments stay where they are.
                    if (attachmentAdd.isNotEmpty()) {
                        attachmentAdd.forEach {
                            apiUpload(File(it.url), "edit")
                        }
                    } else {
                        apiUpdateExceptional()
                    }
                }
            }
        }

        view.findViewById<EditText>(R.id.edit_exc_etStartLocation).setOnClickListener { bottomSheetLocation("start") }

        view.findViewById<EditText>(R.id.edit_exc_etEndLocation).setOnClickListener { bottomSheetLocation("end") }
    }

    /**
     * Decodes a JSON array of ExceptionalType through a TypeToken, the same way checkListType
     * reads the cache. The type parameter T plays no part in the result.
     */
    private fun <T> fromJson(gson: Gson, json: String): ArrayList<ExceptionalType> = gson.fromJson<ArrayList<ExceptionalType>>(
        json,
        object : TypeToken<ArrayList<ExceptionalType>>() {}.type
    )

    @SuppressLint("SimpleDateFormat")
    private fun getExcDataJSONObject(): AddExceptionalPayload {

        val locale = Locale(AppInfo.getLanguage(mActivity))
        val parseDate = SimpleDateFormat("dd MMMM yyyy", locale).parse(tvDateDialog?.text.toString())
        val date = SimpleDateFormat("yyyy-MM-dd").format(parseDate)
        val timeStart = DateUtils.parse(addEtStartTime?.text.toString(), "H:m", "HH:mm")
        val timeEnd = DateUtils.parse(addEtEndTime?.text.toString(), "H:m", "HH:mm")

        val formItems = ArrayList<ExcData>()
        with(formItems) {
            formItems.add(
                ExcData(
                    attachmentAddToSubmit, date, addEtDescription?.text.toString().trim(), timeEnd, etStartLocation?.text.toString().trim()
                    , etEndLocation?.text.toString().trim(), timeStart, addExceptionalTypeID, addExceptionalTypeName, sendLatStart, sendLngStart, sendLatEnd, sendLngEnd
                )
            )
        }
        return AddExceptionalPayload(PrefsHelperB.cusId?.toInt(), formItems, PrefsHelperB.token)
    }

    /**
     * Refills offices from the local SQLite table, reading columns by name. The cursor and the
     * database are closed before returning.
     */
    private fun getOffices() {
        offices!!.clear()
        val db = SqlDatabaseOpenHelper(activity!!.applicationContext, null)
        val mCursor = db.getAllOffice()!!
        // moveToFirst reads the first row and the moveToNext loop reads the rest, so each row is
        // added once. An empty cursor adds nothing.
        if (mCursor.count > 0) {
            with(mCursor) {
                moveToFirst()
                offices!!.add(
                    OfficeSite(
                        getString(getColumnIndex("office_site"))
                        , getString(getColumnIndex("office_lat"))
                        , getString(getColumnIndex("office_long"))
                        , getString(getColumnIndex("office_radius"))
                        , getString(getColumnIndex("office_id"))
                        , false, false
                    )
                )
            }
            while (mCursor.moveToNext()) {
                offices!!.add(
                    OfficeSite(
                        mCursor.getString(mCursor.getColumnIndex("office_site"))
                        , mCursor.getString(mCursor.getColumnIndex("office_lat"))
                        , mCursor.getString(mCursor.getColumnIndex("office_long"))
                        , mCursor.getString(mCursor.getColumnIndex("office_radius"))
                        , mCursor.getString(mCursor.getColumnIndex("office_id"))
                        , false, false
                    )
                )
            }
        }
        mCursor.close()
        db.close()
    }

    @JvmName("presenterOf")
    private fun getPresenter(): ExceptionalListPresenter = presenter

    /**
     * Restores the sort/filter bar and hides the multi-select bar. It needs the fragment's view,
     * because getView()!! throws without one.
     */
    private fun hideMultipleButtons() {
        getView()!!.findViewById<View>(R.id.inSortFilter).visibility = View.VISIBLE
        getView()!!.findViewById<LinearLayout>(R.id.approvalSelected).visibility = View.GONE
    }

    /**
     * Prepares a fresh add dialog by emptying all three attachment lists. Removing an item here
     * only drops it from attachmentAdd, since none of these files are on the server yet.
     */
    private fun initAttachmentRv() {
        attachmentAdd.clear()
        attachmentEdit.clear()
        attachmentDelete.clear()

        rvAddExcept?.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false)
        rvAddExcept?.adapter = attchAddAdapter
        attchAddAdapter.setList(attachmentAdd)
        attchAddAdapter.setOnItemClickListener(object : TaskAttchAdapter.OnItemClickListener {
            override fun onClickAttachment(view: View, item: AttachmentAnnouncement, position: Int) {
                openAttachment(item, view)
            }

            override fun onClickImage(view: View, item: AttachmentAnnouncement, position: Int) {
                openImage(item)
            }

            override fun onClickRemove(view: View, item: AttachmentAnnouncement, position: Int) {
                attachmentAdd.remove(item)
                checkAttachment()
            }

        })
        checkAttachment()
    }

    /**
     * Empties the lists for a fresh edit dialog. fetchDetailResponse then adds the server
     * attachments, and file picks add local ones.
     */
    private fun initAttachmentRvEdit() {
        attachmentEdit.clear()
        attachmentAdd.clear()
        attachmentDelete.clear()

        rvEditExcept?.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false)
        rvEditExcept?.adapter = attchEditAdapter
        attchEditAdapter.setList(attachmentEdit)
        attchEditAdapter.setOnItemClickListener(object : TaskAttchAdapter.OnItemClickListener {
            override fun onClickAttachment(view: View, item: AttachmentAnnouncement, position: Int) {
                openAttachment(item, view)
            }

            override fun onClickImage(view: View, item: AttachmentAnnouncement, position: Int) {
                openImage(item)
            }

            override fun onClickRemove(view: View, item: AttachmentAnnouncement, position: Int) {
                attachmentEdit.remove(item)
                // attachments already stored on the server are queued for deletion, new ones are just dropped
                val attachService = attachmentTemp.firstOrNull { it.file_name == item.file_name_real }
                // Items built in fetchDetailResponse carry the server file name, so they match.
                // Items picked in this dialog do not match and leave attachmentAdd without being
                // uploaded.
                if (attachService != null) {
                    attachmentDelete.add(attachService)
                } else {
                    attachmentAdd.remove(item)
                }
                checkAttachmentEdit()
            }

        })
        checkAttachmentEdit()
    }

    @SuppressLint("SetTextI18n")
    private fun initButtons(v: View, tag: String) {
        v.findViewById<Button>(R.id.picker_choose).setOnClickListener { view ->
            onTimePicked(v, this, tag, view)
        }

        // map button
        v.findViewById<Button>(R.id.option_1_btn).setOnClickListener { view ->
            onOption1Clicked(this, v, view)
        }
        //fav button
        v.findViewById<Button>(R.id.option_2_btn).setOnClickListener { view ->
            onOption2Clicked(this, v, view)
        }
        //gradient search button
        v.findViewById<Button>(R.id.option_3_btn).setOnClickListener { view ->
            onOption3Clicked(this, v, view)
        }
        //move button
        v.findViewById<Button>(R.id.option_4_btn).setOnClickListener { view ->
            onOption4Clicked(this, v, view)
        }
    }

    /**
     * Sets the picker to the current time in 12-hour form: hour 0 shows as AM 12, hour 9 as AM 9,
     * and hour 17 as PM 5. It is used when the field being edited is empty.
     */
    private fun initDateNow(v: View) {
        var currDay = 0
        val currHour = Date().hours
        val currMinute = Date().minutes

        val text = "$currHour and $currMinute"
        if(currHour < 12) {
            v.findViewById<NumberPicker>(R.id.picker_daytype).value = 0
            v.findViewById<NumberPicker>(R.id.picker_hour).value = if(currHour != 0) currHour else 12
        } else {
            v.findViewById<NumberPicker>(R.id.picker_daytype).value = 1
            // Hours 13..23 become PM 1..11. Hour 12 stays PM with hour 12, the same as noon in
            // initStartTimeEdit.
            if(currHour != 0) when(currHour) {
                13 -> currDay = 1
                14 -> currDay = 2
                15 -> currDay = 3
                16 -> currDay = 4
                17 -> currDay = 5
                18 -> currDay = 6
                19 -> currDay = 7
                20 -> currDay = 8
                21 -> currDay = 9
                22 -> currDay = 10
                23 -> currDay = 11
                else -> currDay = 12
            } else {
                currDay = 12
            }
            v.findViewById<NumberPicker>(R.id.picker_hour).value = currDay
        }

        v.findViewById<NumberPicker>(R.id.picker_minute).value = currMinute
    }

    private fun initEndTimeEdit() {
        // The text is read as "HH:mm": the first two characters are the hour and the last two are
        // the minute. Non-numeric text throws NumberFormatException. An empty field (a type without
        // times) is left alone: its picker opens at the current time.
        if (addEtEndTime?.text.isNullOrEmpty()) return
        val endHour = addEtEndTime?.text.toString().take(2).toInt()
        val endMinute = addEtEndTime?.text.toString().takeLast(2).toInt()
        // Hours below 12 are AM, with 0 shown as 12: "00:15" gives AM, hour 12, minute 15.
        if(endHour < 12) {
            endTimeType = 0
            endTimeHour = if(endHour != 0) endHour else 12
        } else {
            endTimeType = 1
            // Converts a 24-hour value to the 12-hour picker. For example, 15 gives PM and hour 3,
            // and 12 gives PM and hour 12, as does anything above 23.
            if(endHour != 0) when(endHour) {
                13 -> endTimeHour = 1
                14 -> endTimeHour = 2
                15 -> endTimeHour = 3
                16 -> endTimeHour = 4
                17 -> endTimeHour = 5
                18 -> endTimeHour = 6
                19 -> endTimeHour = 7
                20 -> endTimeHour = 8
                21 -> endTimeHour = 9
                22 -> endTimeHour = 10
                23 -> endTimeHour = 11
                else -> endTimeHour = 12
            } else {
                endTimeHour = 12
            }
        }
        endTimeMinute = endMinute
    }

    /**
     * Sets the ranges and labels: daytype 0..1 labelled AM/PM, hour 1..12 labelled "01".."12", and
     * minute 0..59 with two-digit labels.
     */
    private fun initPicker(v: View) {
        val customFont: Typeface = Typeface.createFromAsset(v.context.assets, "fonts/OpenSans-Regular.ttf")
        v.findViewById<NumberPicker>(R.id.picker_daytype).typeface = customFont
        v.findViewById<NumberPicker>(R.id.picker_daytype).minValue = 0
        v.findViewById<NumberPicker>(R.id.picker_daytype).maxValue = 1
        v.findViewById<NumberPicker>(R.id.picker_daytype).displayedValues = DayTypes

        v.findViewById<NumberPicker>(R.id.picker_hour).typeface = customFont
        v.findViewById<NumberPicker>(R.id.picker_hour).minValue = 1
        v.findViewById<NumberPicker>(R.id.picker_hour).maxValue = 12
        v.findViewById<NumberPicker>(R.id.picker_hour).displayedValues = HourTypes

        v.findViewById<NumberPicker>(R.id.picker_minute).typeface = customFont
        v.findViewById<NumberPicker>(R.id.picker_minute).minValue = 0
        v.findViewById<NumberPicker>(R.id.picker_minute).maxValue = 59

        // Builds "00" to "59". Because TimeTypes is a set, calling this on every sheet open does
        // not make it grow.
        var x = 0
        do {
            if(x <= 9) {
                TimeTypes.add("0$x")
            } else {
                TimeTypes.add("$x")
            }
            x++
        } while (x < 60)

        // The set's toString gives "[00, 01, ..., 59]". Dropping the brackets and splitting on ",
        // " yields 60 labels, one for each minute value 0..59.
        v.findViewById<NumberPicker>(R.id.picker_minute).displayedValues = TimeTypes.toString()
            .substring(1, TimeTypes.toString().length - 1)
            .split(", ").toTypedArray()
    }

    private fun initStartTimeEdit() {
        // Same "HH:mm" parsing and empty-field rule as initEndTimeEdit. Non-numeric text throws
        // NumberFormatException.
        if (addEtStartTime?.text.isNullOrEmpty()) return
        val startHour = addEtStartTime?.text.toString().take(2).toInt()
        val startMinute = addEtStartTime?.text.toString().takeLast(2).toInt()
        if(startHour < 12) {
            startTimeType = 0
            startTimeHour = if(startHour != 0) startHour else 12
        } else {
            startTimeType = 1
            // For example, 21 gives PM and hour 9, and 12 gives PM and hour 12, as do values
            // above 23.
            if(startHour != 0) when(startHour) {
                13 -> startTimeHour = 1
                14 -> startTimeHour = 2
                15 -> startTimeHour = 3
                16 -> startTimeHour = 4
                17 -> startTimeHour = 5
                18 -> startTimeHour = 6
                19 -> startTimeHour = 7
                20 -> startTimeHour = 8
                21 -> startTimeHour = 9
                22 -> startTimeHour = 10
                23 -> startTimeHour = 11
                else -> startTimeHour = 12
            } else {
                startTimeHour = 12
            }
        }
        startTimeMinute = startMinute
    }

    /**
     * Sets up the add dialog's horizontal type list. A tap makes the tapped type the only selected
     * one, stores its ID and name, and fetches attendance again so the fields follow the rules of
     * the new type.
     */
    private fun initTypeRecycler(v: View) {
        v.findViewById<RecyclerView>(R.id.typeRecycler).layoutManager = LinearLayoutManager(
            mActivity,
            RecyclerView.HORIZONTAL,
            false
        )

        adapterExceptionalType = ExceptionalTypeAdapter(
            exceptionalTypes,
            mActivity
        )
        v.findViewById<RecyclerView>(R.id.typeRecycler).adapter = adapterExceptionalType

        v.findViewById<RecyclerView>(R.id.typeRecycler).addOnItemTouchListener(
            RecyclerItemClickListener(
                mActivity,
                v.findViewById<RecyclerView>(R.id.typeRecycler),
                object: RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        /*change selection object model*/
                        val selObj = exceptionalTypes[position]
                        for(itm in exceptionalTypes) {
                            itm.isSelected = false
                        }
                        exceptionalTypes[position].isSelected = true
                        adapterExceptionalType?.notifyDataSetChanged()

                        // The stored ID is text. A value that is not a number throws
                        // NumberFormatException.
                        addExceptionalTypeID = selObj.excTypeId.toInt()
                        addExceptionalTypeName = selObj.excTypeName

                        apiListAttendance()
                    }

                    override fun onItemLongClick(view: View?, position: Int) {

                    }
                }
            )
        )
    }

    @SuppressLint("SimpleDateFormat")
    private fun initValueCalendar(isAdd: Boolean) {
        if(isAdd) {
            val df = SimpleDateFormat("EEE, dd MMM yyyy", Locale(AppInfo.getLanguage(mActivity)))
            val formattedDate = df.format(Date())
            val dfDate = SimpleDateFormat("EEE, dd MMM yyyy", Locale(AppInfo.getLanguage(mActivity))).parse(formattedDate)
            val calendar = Calendar.getInstance()
            // Formatting and then parsing today drops the time of day, so only the date parts
            // reach currDate.
            calendar.time = dfDate!!
            currDate = hashMapOf("year" to calendar.get(Calendar.YEAR), "month" to calendar.get(
                Calendar.MONTH), "day" to calendar.get(Calendar.DAY_OF_MONTH))
        } else {
            val df = SimpleDateFormat("EEE, dd MMM yyyy", Locale.US)
            val parsedDate = df.parse(modelExc?.date)
            val formattedDate = SimpleDateFormat("EEE, dd MMM yyyy", Locale(AppInfo.getLanguage(mActivity))).format(parsedDate)
            val dfDate = SimpleDateFormat("EEE, dd MMM yyyy", Locale(AppInfo.getLanguage(mActivity))).parse(formattedDate)
            val calendar = Calendar.getInstance()
            calendar.time = dfDate!!
            currDate = hashMapOf("year" to calendar.get(Calendar.YEAR), "month" to calendar.get(
                Calendar.MONTH), "day" to calendar.get(Calendar.DAY_OF_MONTH))
        }
    }

    /**
     * Opens the picker at the stored 12-hour values when the field has text, and at the current
     * time when it is empty.
     */
    private fun initValuePicker(v: View, tag: String) {
        if(tag == "start") {
            if(addEtStartTime!!.text.toString() != "") {
                v.findViewById<NumberPicker>(R.id.picker_hour).value = startTimeHour
                v.findViewById<NumberPicker>(R.id.picker_minute).value = startTimeMinute
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = startTimeType
            } else {
                initDateNow(v)
            }
        } else {
            if(addEtEndTime!!.text.toString() != "") {
                v.findViewById<NumberPicker>(R.id.picker_hour).value = endTimeHour
                v.findViewById<NumberPicker>(R.id.picker_minute).value = endTimeMinute
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = endTimeType
            } else {
                initDateNow(v)
            }
        }
    }

    /**
     * Watches the signed-in account's notification node on the Firebase app registered as
     * "secondary", passing each change to realtimeDataChange. FirebaseApp.getInstance throws
     * IllegalStateException unless an app with that name has already been initialised.
     */
    private fun listenSubmissionFirebase() {
        // FIREBASE INITIALIZATION
        val secondaryFirebaseApp = FirebaseApp.getInstance("secondary")
        val firebaseSubmission = FirebaseDatabase.getInstance(secondaryFirebaseApp)
        val myRef = firebaseSubmission.getReference("submission/${PrefsHelperB.cusId}/${PrefsHelperB.accountId}/notifications")
        submissionRef = myRef
        submissionListener = myRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.value != null) {
                    // The snapshot value is a map keyed by notification.
                    val valDataSnaps = dataSnapshot.value as HashMap<String, *>
                    realtimeDataChange(
                        valDataSnaps,
                        myRef
                    )
                } else {
                    // A missing node becomes an empty map, so the next non-empty snapshot counts
                    // as a change and is checked.
                    currSnapshots = HashMap<String, Any>()
                }
            }

            override fun onCancelled(error: DatabaseError) { Log.w("LISTEN", "Failed to read value.", error.toException()) }
        })
    }

    /**
     * On a FilterExceptionalEvent from RxBus, drops all filters, reloads this tab's first page and
     * updates the reset link. The subscription is added to the fragment's disposables.
     */
    private fun listenTabChanged() {
        addDisposable(RxBus.listen(FilterExceptionalEvent::class.java).subscribe {
            this.resetFilter()
            if (this.isApproval) {this.refreshApproval("cleared")} else {this.refreshList("cleared")}
            this.showResetFilter()
        })
    }

    /**
     * Pull-to-refresh drops every filter and reloads page one. onFetchListSuccess stops the
     * refresh spinner when the page arrives.
     */
    private fun onSwipeRefresh(fragment: ExceptionalListWaitingFragment) {
        fragment.resetFilter()
        if (fragment.isApproval) {fragment.refreshApproval("cleared")} else {fragment.refreshList("cleared")}
        fragment.view?.findViewById<LinearLayout>(R.id.tvTextResetAll)!!.visibility = View.GONE
    }

    /**
     * A long press stores the pressed item as modelExc and opens the context menu that
     * onCreateContextMenu builds. In list mode it also stores the item's ID, token and status for
     * edit and delete.
     */
    private fun onItemClickListener() {
        rootView.findViewById<RecyclerView>(R.id.recyclerView).addOnItemTouchListener(
            RecyclerItemClickListener(mActivity, rootView.findViewById<RecyclerView>(R.id.recyclerView), object : RecyclerItemClickListener.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    val exceptional = exceptionals[position]
                }

                override fun onItemLongClick(view: View?, position: Int) {
                    if (isApproval) {
                        modelExc = exceptionals[position]
                        view?.showContextMenu()
                    } else {
                        modelExc = exceptionals[position]
                        exceptionalID = modelExc?.excId
                        exceptionalToken = modelExc?.excToken
                        exceptionalStatusApproval = modelExc?.excStatusApproval
                        view?.showContextMenu()
                    }
                }
            })
        )
    }

    private fun onScrolled() {
        rootView.findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // skip was set to the list size by the last page, so the next request starts right
                // after the last shown item.
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // canScrollVertically(1) is false at the bottom edge. Only one load call goes out
                    // until its page arrives.
                    if (!recyclerView.canScrollVertically(1)) {
                        if (isApproval) {
                            // load more while the last page came full (10 items)
                            if (canScroll) {canScroll = false; callApiApproval("scrolled")}
                        } else {
                            // load more while the last page came full (10 items)
                            if (canScroll) {canScroll = false; callApiList("scrolled")}
                        }
                    }
                }
            })
    }

    /**
     * Local files, tagged "add", open directly through a FileProvider view intent. Server files
     * are first downloaded into the app's external Documents/WMS folder, and the download listener
     * opens them when done.
     */
    private fun openAttachment(item: AttachmentAnnouncement, view: View) {
        if (item.file_name == "add") {
            val url = item.url
            val photoURI = FileProvider.getUriForFile(mActivity, "com.solroren.lm.wmsmobile_file", File(url))
            val mimtype = activity?.contentResolver?.getType(photoURI)
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.setDataAndType(photoURI, mimtype)
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            startActivity(intent)
        } else {
            // The file name is the part of file_name_real before the first "/". The extension
            // after its last "." is passed along with it.
            val fileName = item.file_name_real.substringBefore("/")
            val url = item.url
            val folder = File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
            var dirPath: String
            // mkdirs runs only when the folder is missing. The path string is the same in both
            // branches.
            if (!folder.exists()) {
                folder.mkdirs()
                dirPath = "${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
            } else {
                dirPath = "${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
            }
            val fileExt = fileName.substringAfterLast(".")
            requestDownload(url, dirPath, fileName, fileExt, view)
        }
    }

    /**
     * Shows the row's spinner, posts a notification whose tap opens the destination file, then
     * starts the PRDownloader job. RequestDownloadListener finishes the row and the notification.
     */
    private fun requestDownload(url: String, dirPath: String, fileName: String, ext: String, view: View) {
        val downloadInfo = "$url, $dirPath, $fileName, $ext"
        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.VISIBLE
        view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE

        // The ID comes from the current time cut down to an Int, so separate downloads normally
        // get separate notifications.
        val notificationId: Int = System.currentTimeMillis().toInt()
        val fileDestination = File(File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS"), fileName)
        val photoURI = FileProvider.getUriForFile(mActivity, "com.solroren.lm.wmsmobile_file", fileDestination)

        val mimetype = activity?.let { it.contentResolver?.getType(photoURI) }
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(photoURI, mimetype)
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        // Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE on a PendingIntent.
        val pendingIntent = PendingIntent.getActivity(mActivity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val builder = NotificationCompat.Builder(mActivity, "com.solroren.lm.wmsmobile")
            .setSmallIcon(R.mipmap.ic_axdif)
            .setContentTitle(fileName)
            .setContentText("Download in progress")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val name = activity?.getString(R.string.app_name)
            val description = activity?.getString(R.string.description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("com.solroren.lm.wmsmobile", name, importance)
            channel.description = description
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = activity?.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
        // Posted before the download begins. The listener later posts again under the same ID with
        // the final text.
        NotificationManagerCompat.from(mActivity).notify(notificationId, builder.build())

        PRDownloader.download(url, dirPath, fileName)
            .build()
            .setOnStartOrResumeListener { println("PRDownloader: Downloading started") }
            .setOnPauseListener { println("PRDownloader: Downloading paused") }
            .setOnCancelListener { println("PRDownloader: Downloading canceled") }
            .setOnProgressListener { progress: Progress -> onDownloadProgress(progress)
            }
            .start(RequestDownloadListener(builder, this, notificationId, view, intent))
    }

    /**
     * Only logs byte counts. No progress reaches the notification.
     */
    private fun onDownloadProgress(progress: Progress) {
        println("PRDownloader: Downloading progress: ${progress.currentBytes} / ${progress.totalBytes}")
    }

    /**
     * Holds everything the download outcome needs. Completion marks the notification done, shows
     * the success icon and opens the file. An error shows the error icon and a long toast.
     * setProgress(0, 0, false) removes any progress bar from the notification.
     */
    private class RequestDownloadListener(val builder: NotificationCompat.Builder, val fragment: ExceptionalListWaitingFragment, val notificationId: Int, val view: View, val intent: Intent) : OnDownloadListener {
        override fun onDownloadComplete() {
            builder.setContentText("Download complete").setProgress(0,0,false)
            NotificationManagerCompat.from(fragment.mActivity).notify(notificationId, builder.build())
            println("PRDownloader: Downloading complete")
            println("PRDownloader: Intent: $intent")
            view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
            view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
            view.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE
            fragment.startActivity(intent)
        }
        override fun onError(error: Error?) {
            builder.setContentText("Download error").setProgress(0, 0, false)
            NotificationManagerCompat.from(fragment.mActivity).notify(notificationId, builder.build())
            view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
            view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
            view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE
            println("PRDownloader: Downloading error: $error")
            fragment.toast("Downloading error: $error", 1)
        }
    }

    /**
     * Opens the image viewer with only the image URLs found in attachmentEdit. Server URLs get
     * spaces written as "%20", and local paths stay as they are. An item not in that list is
     * passed with index -1.
     */
    private fun openImage(item: AttachmentAnnouncement) {
        val intentImage = Intent(mActivity, ImageSliderActivity::class.java)
        val listUrl = ArrayList<String>()
        for (i in attachmentEdit.indices) {
            val itemImg = attachmentEdit[i]
            val url = if (item.file_name == "add") {itemImg.url} else {itemImg.url.replace(" ", "%20")}
            if (checkFileType(url) == "image") {listUrl.add(url)}
        }
        val indexImage = listUrl.indexOf(if (item.file_name == "add") {item.url} else {item.url.replace(" ", "%20")})
        intentImage.putExtra("images", Gson().toJson(listUrl))
        intentImage.putExtra("index", indexImage)
        startActivity(intentImage)
        activity?.overridePendingTransition(0, 0)
    }

    /**
     * Lets the user pick several PNG, JPG or PDF files. Before KitKat the types are joined with
     * "|" into one type string, since EXTRA_MIME_TYPES is not used there.
     */
    private fun openFilePicker() {
        val intentPickerFile = Intent(Intent.ACTION_GET_CONTENT)
        val mimeTypes = arrayOf("image/png","image/jpg","image/jpeg","application/pdf")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intentPickerFile.type = "*/*"
            intentPickerFile.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        } else {
            var mimeTypesStr = ""
            for (mimeType in mimeTypes) {mimeTypesStr += "$mimeType|"}
            intentPickerFile.type = mimeTypesStr.substring(0,mimeTypesStr.length - 1)
        }
        intentPickerFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true)
        // The picked files come back under EXCEPT_FILE_CODE.
        startActivityForResult(intentPickerFile, EXCEPT_FILE_CODE)
    }

    /**
     * Reacts only when the map differs from the last one seen. It then reads the newest
     * notification by key and refreshes the approval tab for "Timesheet" notifications of type
     * "Pending", and the list tab for "Timesheet" notifications of any other type.
     */
    private fun realtimeDataChange(valDataSnaps: HashMap<String, *>, myRef: DatabaseReference) {
        if (currSnapshots == null) {
            currSnapshots = valDataSnaps
        } else {
            if (currSnapshots != valDataSnaps) {
                currSnapshots = valDataSnaps
                val query = myRef.orderByKey().limitToLast(1)
                query.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onCancelled(error: DatabaseError) { Log.w("QUERY", "Failed to read value.", error.toException()) }
                    override fun onDataChange(snap: DataSnapshot) {
                        if (snap.value != null) {
                            val valSnap = snap.value as HashMap<*, *>
                            var titleNoti: String = ""
                            var typeNoti: String = ""
                            // limitToLast(1) returns one entry, so the title and type come from
                            // that newest notification.
                            for ((_, notification) in valSnap) {
                                val gsonTxt = Gson().toJson(notification)
                                val objNotif = JSONObject(gsonTxt)
                                titleNoti = objNotif.getString("title")
                                typeNoti = objNotif.getString("type")
                            }
                            val notifInfo = "TITLE: $titleNoti, TYPE: $typeNoti"

                            if (typeNoti == "Pending" && titleNoti == "Timesheet" && isApproval) {refreshApproval("cleared")
                            } else if (typeNoti != "Pending" && titleNoti == "Timesheet" && !isApproval) {refreshList("cleared")}
                        }
                    }

                })
            }
        }
    }

    /**
     * Wraps a JSON string as a request body with a UTF-8 JSON media type.
     */
    private fun requestContent(content: String) : RequestBody {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content)
    }

    /**
     * Puts the sort and filter state back to its defaults. The order field depends on the mode, as
     * in onCreateView.
     */
    private fun resetFilter() {
        sortingStatus = "DESC"
        dateStart = null
        dateEnd = null
        sendOrderValue = if (isApproval) "id" else "created_at"
        isSorted = false
        isFiltered = false
        exceptionalTypeIds.clear()
        uNameFilter = ""
        exceptionalApprName.clear()
        exceptionalApprIds.clear()
    }

    /**
     * The reset link drops all filters, reloads this tab's first page and hides itself.
     */
    private fun resetFilterClickListener() {
        (view?.findViewById<View>(R.id.tvTextResetAll) as LinearLayout).setOnClickListener {
            resetFilter()
            if (isApproval) {
                refreshApproval("cleared")
            } else {
                refreshList("cleared")
            }
            (view?.findViewById<View>(R.id.tvTextResetAll) as LinearLayout).visibility = View.GONE
        }
    }

    /**
     * Returns a new bitmap turned by angle degrees around its origin. The true flag smooths the
     * resampling.
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(
            source, 0, 0, source.width, source.height,
            matrix, true
        )
    }

    @SuppressLint("InflateParams")
    private fun selectFromMap() {
        startActivityForResult(Intent(mActivity, SelectFromMapActivity::class.java), 1899)
    }

    /**
     * Sets all four option buttons back to the outline style, then highlights the chosen one and
     * moves the picker to its preset: op1 is AM 8:00, op2 is PM 5:00, op3 is PM 6:00 and op4 is PM
     * 8:00. Choosing op2 therefore writes "17:00".
     */
    private fun selectOpt(v: View, tag: String) {
        v.findViewById<Button>(R.id.option_1_btn)
            .setBackgroundResource(R.drawable.cornerfull_stroke_blue)
        v.findViewById<Button>(R.id.option_2_btn)
            .setBackgroundResource(R.drawable.cornerfull_stroke_blue)
        v.findViewById<Button>(R.id.option_3_btn)
            .setBackgroundResource(R.drawable.cornerfull_stroke_blue)
        v.findViewById<Button>(R.id.option_4_btn)
            .setBackgroundResource(R.drawable.cornerfull_stroke_blue)
        v.findViewById<Button>(R.id.option_1_btn)
            .setTextColor(resources.getColor(R.color.mainSolroren))
        v.findViewById<Button>(R.id.option_2_btn)
            .setTextColor(resources.getColor(R.color.mainSolroren))
        v.findViewById<Button>(R.id.option_3_btn)
            .setTextColor(resources.getColor(R.color.mainSolroren))
        v.findViewById<Button>(R.id.option_4_btn)
            .setTextColor(resources.getColor(R.color.mainSolroren))
        when (tag) {
            "op1" -> {
                v.findViewById<NumberPicker>(R.id.picker_hour).value = 8
                v.findViewById<NumberPicker>(R.id.picker_minute).value = 0
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = 0
                v.findViewById<Button>(R.id.option_1_btn)
                    .setBackgroundResource(R.drawable.cornerfull_select_bg)
                v.findViewById<Button>(R.id.option_1_btn)
                    .setTextColor(resources.getColor(R.color.purple_bg))
            }
            "op2" -> {
                v.findViewById<NumberPicker>(R.id.picker_hour).value = 5
                v.findViewById<NumberPicker>(R.id.picker_minute).value = 0
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = 1
                v.findViewById<Button>(R.id.option_2_btn)
                    .setBackgroundResource(R.drawable.cornerfull_select_bg)
                v.findViewById<Button>(R.id.option_2_btn)
                    .setTextColor(resources.getColor(R.color.purple_bg))
            }
            "op3" -> {
                v.findViewById<NumberPicker>(R.id.picker_hour).value = 6
                v.findViewById<NumberPicker>(R.id.picker_minute).value = 0
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = 1
                v.findViewById<Button>(R.id.option_3_btn)
                    .setBackgroundResource(R.drawable.cornerfull_select_bg)
                v.findViewById<Button>(R.id.option_3_btn)
                    .setTextColor(resources.getColor(R.color.purple_bg))
            }
            "op4" -> {
                v.findViewById<NumberPicker>(R.id.picker_hour).value = 8
                v.findViewById<NumberPicker>(R.id.picker_minute).value = 0
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = 1
                v.findViewById<Button>(R.id.option_4_btn)
                    .setBackgroundResource(R.drawable.cornerfull_select_bg)
                v.findViewById<Button>(R.id.option_4_btn)
                    .setTextColor(resources.getColor(R.color.purple_bg))
            }
        }

    }

    /**
     * Enables or disables the button and switches its background to match.
     */
    private fun setButtonToggle(bt: Button?, isAble: Boolean) {
        if (isAble) {
            bt?.isEnabled = true
            bt?.setBackgroundResource(R.drawable.cornerfull_blue)
        } else {
            bt?.isEnabled = false
            bt?.setBackgroundResource(R.drawable.cornerfull_blue_secondary_40dp)
        }
    }

    /**
     * Builds a ChangeStatusPayload with one entry per selected item in multi mode, or one for
     * modelExc otherwise, and empty leave, overtime and claim lists. The approve dialog sends
     * status 3 and the reject dialog sends 0. A null token or type throws.
     */
    private fun setDataExceptional(note: String, status: Int, isMulti: Boolean) {
        val excArray = ArrayList<ExcDataPayload>()
        if (isMulti) {
            multiExceptional.forEach { it ->
                excArray.add(
                    ExcDataPayload(
                        "${it.approvedBy}",
                        "${it.approvedLevel}",
                        it.excToken!!,
                        it.type!!
                    )
                )
            }
        } else {
            excArray.add(
                ExcDataPayload(
                    "${modelExc?.approvedBy}", "${modelExc?.approvedLevel}",
                    modelExc?.excToken!!,
                    modelExc?.type!!
                )
            )
        }

        val data = ChangeStatusPayload(
            "Workforce Management Systems",
            PrefsHelperB.cusId!!.toInt(),
            "wms",
            excArray ,
            ArrayList<LeaveDataPayload>(),
            ArrayList<OvertimeDataPayload>(),
            ArrayList<ClaimDataPayload>(),
            note,
            status,
            PrefsHelperB.token!!
        )
        presenter.apiApproval(data)
    }

    /**
     * Sends a revision request for modelExc with the typed remark. A null approvedBy or token
     * throws.
     */
    private fun setDataRevise(note: String) {

        val data = TimesheetRevisePayload(
            "Workforce Management Systems",
            modelExc?.approvedBy!!,
            PrefsHelperB.cusId!!.toInt(),
            "wms",
            modelExc?.excToken!!,
            note,
            PrefsHelperB.token!!
        )
        presenter.apiRevision(data)

    }

    /**
     * Also empties the field. apiListAttendance relies on this to clear values that came from an
     * earlier date.
     */
    private fun setEditTextAble(et: EditText?) {
        et?.isEnabled = true
        et?.setBackgroundResource(R.drawable.bg_input_text_grey)
        et?.setText("")
    }

    /**
     * Locks the field, clears its error and shows the label matching the tag as a grey hint. An
     * unknown tag leaves an empty hint.
     */
    private fun setEditTextDisable(et: EditText?, tag: String) {
        et?.isEnabled = false
        et?.setBackgroundResource(R.drawable.cornerfull_grey4)
        et?.error = null

        et?.hint = when (tag) {
            "st" -> mActivity.getString(R.string.start_time)
            "sl" -> mActivity.getString(R.string.start_location)
            "et" -> mActivity.getString(R.string.end_time)
            "el" -> mActivity.getString(R.string.end_location)
            else -> ""
        }

        et?.setHintTextColor(resources.getColor(R.color.grey5))

    }

    /**
     * Writes the address into the field named by whichLocation and keeps the name for the edit
     * payload. The office list and the map result both come through here, so the sheet is closed
     * only if it is still showing.
     */
    private fun setLocationText(address: String) {
        if (whichLocation == "start") {
            locationNameStart = address
            etStartLocation!!.setText(address)
            etStartLocation!!.error = null
        } else {
            locationNameEnd = address
            etEndLocation!!.setText(address)
            etEndLocation!!.error = null
        }
        if (bottomSheetDialog.isShowing) {
            bottomSheetDialog.dismiss()
        }
    }

    /**
     * Status bar handling by API level: KitKat gets a translucent bar, KitKat and later draw the
     * layout under it, Lollipop and later clear the flag and make the bar transparent, and 8.1 to
     * 9 add the translucent flag again.
     */
    private fun setStatusBar(dialog: AlertDialog) {
        val currentVersion = Build.VERSION.SDK_INT
        if (currentVersion >= Build.VERSION_CODES.KITKAT && currentVersion <= Build.VERSION_CODES.KITKAT_WATCH) {
            val window = dialog.window
            window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (currentVersion >= Build.VERSION_CODES.KITKAT) {
            val window = dialog.window
            val view: View? = window?.decorView
            view?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (currentVersion >= Build.VERSION_CODES.LOLLIPOP) {
            val window = dialog.window
            window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window?.statusBarColor = Color.TRANSPARENT
        }
        if (currentVersion >= Build.VERSION_CODES.O_MR1 && currentVersion <= Build.VERSION_CODES.P) {
            val window = dialog.window
            window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    /**
     * Builds the full-screen add form, points the shared field references at its views, resets the
     * picked locations and dates it today. initTypeRecycler must create the adapter before
     * checkListType notifies it, and tvDateDialog must be set before any attendance lookup reads
     * it.
     */
    private fun showAddDialog() {
        val mBuilder = AlertDialog.Builder(mActivity, android.R.style.Theme_Light)
        val mView = mActivity.layoutInflater.inflate(R.layout.dialog_add_exceptional, null)

        val btnBack = mView.findViewById<LinearLayout>(R.id.buttonImageViewBack)
        getOffices()
        excTagFirstLoad = true
        // Emptied here and filled again from today by initValueCalendar(true).
        currDate = hashMapOf()
        tvDateDialog = mView.findViewById(R.id.tvDate)
        addEtStartTime = mView.findViewById(R.id.etStartTime)
        addEtEndTime = mView.findViewById(R.id.etEndTime)
        addEtDescription = mView.findViewById(R.id.etDescription)
        etStartLocation = mView.findViewById(R.id.etStartLocation)
        etEndLocation = mView.findViewById(R.id.etEndLocation)
        locationNameStart = null
        locationNameEnd = null
        sendLatStart = null
        sendLngStart = null
        sendAddressStart = null

        sendLatEnd = null
        sendLngEnd = null
        sendAddressEnd = null
        iconErrorType = mView.findViewById(R.id.iv_error_type)
        containerTime = mView.findViewById(R.id.ll_container_time)
        btnAddExceptional=mView.findViewById(R.id.buttonRelativeAdd)
        buttonSupport=mView.findViewById(R.id.buttonAttachmentSupport)
        rvAddExcept = mView.findViewById(R.id.attachment_add_except)

        val lang = AppInfo.getLanguage(mActivity)
        val locale = Locale(lang)
        val todate = SimpleDateFormat("dd MMMM yyyy", locale).format(Date())
        tvDateDialog?.text= todate.toString()
        tvDateDialog?.setTextColor(Color.BLACK)

        initValueCalendar(true)
        excTagFirstLoad = true

        mBuilder.setView(mView)
        dialogAddExcept = mBuilder.create()
        dialogAddExcept?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialogAddExcept?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        setStatusBar(dialogAddExcept!!)
        // Back key asks for confirmation instead of closing the form directly
        dialogAddExcept?.setOnKeyListener { _, keyCode, event ->
            var status = false
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK){
                // Back asks for confirmation only while no confirmation is showing. When one is
                // already up, returning false passes the key on.
                status = if (dialogDelete==null){
                    showDialogDelete(true)
                    true
                }else{
                    false
                }
            }
            status
        }

        dialogAddExcept?.show()
        initAttachmentRv()
        initTypeRecycler(mView)
        checkListType(mView,"No Attendance Record", "add")
        dialogAddOnClick(mView)

        btnBack.setOnClickListener{
            if (dialogDelete==null){
                showDialogDelete(true)
            }
        }

        // Lets the focus listener add the layout listener once per dialog, however often the
        // description gains focus.
        var layoutListenerAdded = false
        mView.findViewById<EditText>(R.id.etDescription).onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    val window: Window? = dialogAddExcept?.window
                    val activityRoot = mView.findViewById<RelativeLayout>(R.id.activityExceptionalListOverview)

                    // ADJUST PADDING LINEAR SAAT KEYBOARD MUNCUL
                    if (!layoutListenerAdded) {
                    layoutListenerAdded = true
                    activityRoot.viewTreeObserver.addOnGlobalLayoutListener {
                        var rect= Rect()
                        window?.decorView?.getWindowVisibleDisplayFrame(rect)
                        // Compares the visible frame with the root height. For example, a root of
                        // 1800 with a visible top of 60 and bottom of 1000 gives a difference of
                        // 740, which becomes the bottom padding so the form can scroll above the
                        // keyboard.
                        val heightRoot = rect.bottom+rect.top

                        val totalHeight = activityRoot.height
                        val heightDiff = totalHeight-heightRoot
                        if (heightDiff>0){
                            mView.findViewById<LinearLayout>(R.id.linearAddRoot).setPadding(0,0,0,heightDiff)
                        }else if (heightDiff < 0){
                            mView.findViewById<LinearLayout>(R.id.linearAddRoot).setPadding(0,0,0,0)
                        }
                    } }

                } else {
                    // Losing focus puts the description wrapper back to the grey outline.
                    mView.findViewById<LinearLayout>(R.id.etDescription_wrapper).setBackgroundResource(R.drawable.cornerfull_stroke_grey)
                }
            }
        buttonSupport?.setOnClickListener {
            startDialogGalleryCamera()
        }
    }

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "SimpleDateFormat")
    private fun showDateDialog() {
        val mView = mActivity.layoutInflater.inflate(R.layout.dialog_date_bottom, null)
        bottomSheetDialog = BottomSheetDialog(mView.context)
        bottomSheetDialog.setContentView(mView)
        bottomSheetDialog.show()

        if (currDate != hashMapOf<String, Int>()) {
            val cal = Calendar.getInstance()
            cal[Calendar.YEAR] = currDate["year"]!!
            cal[Calendar.MONTH] = currDate["month"]!!
            cal[Calendar.DAY_OF_MONTH] = currDate["day"]!!
            val milli = cal.timeInMillis
            mView.findViewById<CalendarView>(R.id.calendarBottom).setDate(milli, true, true)
            // No date after today can be picked
            val calendarLimit = Calendar.getInstance()
            // Setting today's year, month and day leaves the current time of day, so the maximum
            // is now and today can still be picked.
            calendarLimit.set(calendarLimit.get(Calendar.YEAR), calendarLimit.get(Calendar.MONTH), calendarLimit.get(Calendar.DAY_OF_MONTH))

            mView.findViewById<CalendarView>(R.id.calendarBottom).maxDate=calendarLimit.time.time
        }
        mView.findViewById<CalendarView>(R.id.calendarBottom)
            .setOnDateChangeListener { _, year, month, dayOfMonth ->
                currDate = hashMapOf("year" to year, "month" to month, "day" to dayOfMonth)
                val selectDate = Calendar.getInstance()
                selectDate[Calendar.YEAR] = year
                selectDate[Calendar.MONTH] = month
                selectDate[Calendar.DAY_OF_MONTH] = dayOfMonth
                val milli = selectDate.time.time
                val date = Date(milli)
                // The chosen date is combined with the current time of day, because selectDate
                // started from Calendar.getInstance.
                val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
                dateStartFormatted = dateTimeFormat.format(date)

                val lang = AppInfo.getLanguage(mActivity)
                val locale = Locale(lang)
                val todate = SimpleDateFormat("dd MMMM yyyy", locale).format(date)
                tvDateDialog?.text= todate.toString()
                tvDateDialog?.setTextColor(Color.BLACK)
                iconErrorDate?.visibility=View.GONE
                editIconErrorDate?.visibility=View.GONE
                bottomSheetDialog.dismiss()
                apiListAttendance()
            }
    }

    private fun dismissDetailDialog(dialog: AlertDialog, it: View?) {
        dialog.dismiss()
    }

    /**
     * btn_no only closes the dialog. btn_yes sends status 3: for one item it swaps the button for
     * a spinner, and for a multi-selection it shows the full loading dialog. The presenter closes
     * the dialog through hideDialogApprove.
     */
    private fun showDialogApprove(isMulti: Boolean) {
        val mBuilder = AlertDialog.Builder(mActivity)
        val mView = layoutInflater.inflate(R.layout.dialog_approve, null)

        val dialogBtnApprove = mView.findViewById<Button>(R.id.btn_no)
        val dialogBtnLater = mView.findViewById<Button>(R.id.btn_yes)
        val dialogPbYes = mView.findViewById<ProgressBar>(R.id.loading_yes)

        mBuilder.setView(mView)
        mBuilder.setCancelable(false)

        dialogApprove = mBuilder.create()
        dialogApprove?.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        dialogApprove?.show()

        dialogBtnApprove.setOnClickListener {
            dialogApprove?.cancel()
        }

        dialogBtnLater.setOnClickListener {
            if (!isMulti) {
                dialogBtnLater.visibility = View.GONE
                dialogPbYes.visibility = View.VISIBLE
                dialogBtnApprove.isClickable = false
                setDataExceptional("",3, isMulti)
            }else{
                showLoadingDialog()
                setDataExceptional("",3, isMulti)
            }
        }
    }

    /**
     * With isPreventBack true, "Yes" throws away the open add or edit form. With false, it deletes
     * the item named by exceptionalID through the presenter. Both branches reset dialogDelete so
     * the back handlers can ask again.
     */
    private fun showDialogDelete(isPreventBack: Boolean) {

        dialogDelete = AlertDialog.Builder(mActivity)
            .setTitle("Discard hours")
            .setMessage("Do you want to discard the hours you have been edited ?")
            .setPositiveButton(
                "Yes"
            ) { dialog, whichButton ->
                if (isPreventBack) {
                    // Every way out of the prompt resets dialogDelete to null: both back handlers
                    // test for null before showing the prompt again.
                    dialogDelete?.cancel()
                    dialogAddExcept?.cancel()
                    dialogEditExcept?.cancel()
                    dialogDelete = null
                } else {
                    exceptionalID?.let {
                        dialogDelete?.dismiss()
                        dialogDelete = null
                        getPresenter().apiDelete(it)
                    }

                }

            }
            .setNegativeButton(
                "Keep editing"
            ) { dialog, whichButton -> dialogDelete = null }
            .setCancelable(false)
            .show()

    }

    /**
     * A blank remark is refused with a toast. A non-blank one is sent as status 0, with a spinner
     * for one item or the loading dialog for a multi-selection.
     */
    private fun showDialogReject(isMulti: Boolean) {
        val builder = AlertDialog.Builder(mActivity)
        val inflater = layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_reject, null)

        val yesButton = dialogView.findViewById<Button>(R.id.btn_yes)
        val cancelButton = dialogView.findViewById<Button>(R.id.btn_no)
        val loadingYes = dialogView.findViewById<ProgressBar>(R.id.loading_yes)
        val remakrReject = dialogView.findViewById<EditText>(R.id.remark_reject)

        builder.setView(dialogView)
        builder.setCancelable(false)

        dialogReject = builder.create()
        dialogReject?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogReject?.show()

        cancelButton.setOnClickListener {
            dialogReject?.cancel()
        }

        yesButton.setOnClickListener {
            val remark = remakrReject.text.toString().trim()

            if (remark.isNotBlank()) {
                if(isMulti == false) {
                    yesButton.visibility = View.GONE
                    loadingYes.visibility = View.VISIBLE
                    cancelButton.isClickable = false
                    setDataExceptional(remark, 0, isMulti)
                } else {
                    showLoadingDialog()
                    setDataExceptional(remark, 0, isMulti)
                }
            } else {
                Toast.makeText(mActivity, "Remark can't be empty", Toast.LENGTH_SHORT).show()
            }

        }

    }

    /**
     * Same remark rule as rejecting. The remark goes to setDataRevise for modelExc alone, and the
     * presenter closes the dialog through hideDialogRevise.
     */
    private fun showDialogRevise() {
        val builder = AlertDialog.Builder(mActivity)
        val inflater = layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_revise, null)

        val yesButton = dialogView.findViewById<Button>(R.id.btn_yes)
        val cancelButton = dialogView.findViewById<Button>(R.id.btn_no)
        val loadingYes = dialogView.findViewById<ProgressBar>(R.id.loading_yes)
        val remakrReject = dialogView.findViewById<EditText>(R.id.remark_revise)

        builder.setView(dialogView)
        builder.setCancelable(false)

        dialogRevise = builder.create()
        dialogRevise?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogRevise?.show()

        cancelButton.setOnClickListener {
            dialogRevise?.cancel()
        }

        yesButton.setOnClickListener {
            val remark = remakrReject.text.toString().trim()

            if (remark.isNotBlank()) {
                yesButton.visibility = View.GONE
                loadingYes.visibility = View.VISIBLE
                cancelButton.isClickable = false

                setDataRevise(remark)
            } else {
                Toast.makeText(mActivity, "Remark can't be empty", Toast.LENGTH_SHORT).show()
            }

        }

    }

    @SuppressLint("RestrictedApi", "SetTextI18n")
    private fun showEditDialog() {

        val dialogBuilder = AlertDialog.Builder(mActivity, android.R.style.Theme_Light)
        val inflater = mActivity.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_edit_exceptional, null)

        val buttonImageViewBack = dialogView.findViewById<LinearLayout>(R.id.buttonImageViewBack)

        getOffices()
        excTagFirstLoad = true
        excTagFirstLoadEdit = true
        tvDateDialog = dialogView.findViewById(R.id.edit_exc_tvDate)
        addEtStartTime = dialogView.findViewById(R.id.edit_exc_etStartTime)
        addEtEndTime = dialogView.findViewById(R.id.edit_exc_etEndTime)
        addEtDescription = dialogView.findViewById(R.id.edit_exc_etDescription)
        etStartLocation = dialogView.findViewById(R.id.edit_exc_etStartLocation)
        etEndLocation = dialogView.findViewById(R.id.edit_exc_etEndLocation)
        buttonSupport = dialogView.findViewById(R.id.btn_add_attachment_edit)
        rvEditExcept = dialogView.findViewById(R.id.attachment_edit_except)
        containerTime = dialogView.findViewById(R.id.edit_ll_container_time)

        // The saved date comes as "EEE, dd MMM yyyy" in Locale.US and is shown as "dd MMMM yyyy"
        // in the app locale.
        val currentDate = SimpleDateFormat("EEE, dd MMM yyyy", Locale.US).parse(modelExc?.date)
        val currentDateText = SimpleDateFormat("dd MMMM yyyy", Locale(AppInfo.getLanguage(mActivity))).format(currentDate)
        tvDateDialog?.text = currentDateText.toString()
        addEtStartTime?.setText(modelExc?.timeStart)
        addEtEndTime?.setText(modelExc?.timeEnd)
        addEtDescription?.setText(modelExc?.description)
        etStartLocation?.setText(modelExc?.locationStart)
        etEndLocation?.setText(modelExc?.locationEnd)

        locationNameStart = modelExc?.locationStart
        locationNameEnd = modelExc?.locationEnd

        // Must run after the times are written into the fields, because both parse the field text.
        initStartTimeEdit()
        initEndTimeEdit()
        if (modelExc?.type.equals("Early Leaving", ignoreCase = true) || modelExc?.type.equals("Late Coming", ignoreCase = true)){
            setEditTextDisable(addEtStartTime, "st")
            setEditTextDisable(addEtEndTime, "et")
            setEditTextDisable(etStartLocation, "sl")
            setEditTextDisable(etEndLocation, "el")
        }

        dialogBuilder.setView(dialogView)

        dialogEditExcept = dialogBuilder.create()
        dialogEditExcept?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialogEditExcept?.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {
                return when (event.action) {
                    KeyEvent.ACTION_DOWN -> {
                        when (keyCode) {
                            KeyEvent.KEYCODE_BACK -> {
                                if (dialogDelete == null) {
                                    showDialogDelete(true)
                                    true
                                } else {
                                    false
                                }
                            }
                            else -> false
                        }
                    }
                    else -> false
                }
            }

        })

        dialogEditExcept?.show()
        setStatusBar(dialogEditExcept!!)

        // The detail response arrives through fetchDetailResponse and fills attachmentEdit.
        getPresenter().apiDetail(exceptionalID)
        initAttachmentRvEdit()

        val typeRecycler = dialogView.findViewById<RecyclerView>(R.id.typeRecyclerEdit)
        typeRecycler.layoutManager = LinearLayoutManager(
            mActivity,
            LinearLayoutManager.HORIZONTAL, false
        )
        adapterExceptionalType =
            ExceptionalTypeAdapter(
                exceptionalTypes,
                mActivity,
            )

        dialogView.findViewById<RecyclerView>(R.id.typeRecyclerEdit).run {
            adapter = adapterExceptionalType
        }

        initValueCalendar(false)

        // modelExc.type must be non-null. It becomes the selected type and the first attendance
        // lookup.
        checkListType(dialogView, modelExc?.type!!, "edit")

        buttonImageViewBack.setOnClickListener {
            if (dialogDelete == null) {
                showDialogDelete(true)
            }
        }

        val addExcEtDescription = dialogView.findViewById<EditText>(R.id.edit_exc_etDescription)
        var layoutListenerAdded = false
        addExcEtDescription.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {

                    val window: Window?
                    window = dialogEditExcept?.window

                    val activityRoot: RelativeLayout =
                        dialogView.findViewById(R.id.dialogEditRoot)
                    // This listener is registered once per dialog, the first time the description
                    // gains focus, and it keeps running on every layout pass after that.
                    if (!layoutListenerAdded) {
                    layoutListenerAdded = true
                    activityRoot.viewTreeObserver.addOnGlobalLayoutListener {
                        //r will be populated with the coordinates of your view that area still visible.
                        val r = Rect()
                        val decorView = window?.decorView
                        decorView?.getWindowVisibleDisplayFrame(r)
                        // A positive difference is the part of the dialog hidden by the keyboard
                        // and becomes bottom padding. A negative one resets the padding.
                        val heightDiff = activityRoot.height - (r.bottom + r.top)
                        if (heightDiff > 0) { // keyboard is open

                            // adjust your layout's bottom padding or margin using heightDiff
                            if (decorView != null) {
                                decorView.findViewById<LinearLayout>(R.id.linearEditRoot)
                                    ?.setPadding(0, 0, 0, heightDiff)
                            }

                        } else if (heightDiff < 0) {
                            if (decorView != null) {

                                // adjust your layout's bottom padding or margin should be zero when keyboard hides
                                decorView.findViewById<LinearLayout>(R.id.linearEditRoot)
                                    ?.setPadding(0, 0, 0, 0)

                            }
                        }
                    } }
                } else {

                    dialogView.findViewById<LinearLayout>(R.id.etDescription_wrapper_edit)
                        .setBackgroundResource(R.drawable.cornerfull_stroke_grey)

                }
            }
        dialogEditOnClick(dialogView)

        buttonSupport?.setOnClickListener {

            startDialogGalleryCamera()

        }

    }

    /**
     * Swaps the sort bar for the multi-select bar. Cancel unselects every item, reject asks for
     * one remark for all of them, and approve first checks the connection.
     */
    private fun showMultipleButtons() {
        view?.findViewById<View>(R.id.inSortFilter)!!.visibility = View.GONE
        view?.findViewById<LinearLayout>(R.id.approvalSelected)!!.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.cancelButton)!!.setOnClickListener {
            multiExceptional.clear()
            checkSelectedMode()

            for (i in 0 until exceptionals.size) {
                exceptionals[i].isSelected = false
            }
            adapterExceptional!!.notifyDataSetChanged()
        }
        view?.findViewById<TextView>(R.id.rejectMultiButton)!!.setOnClickListener {
            showDialogReject(true)
        }
        view?.findViewById<TextView>(R.id.approvedMultiButton)!!.setOnClickListener {
            if (!CustomUtil.checkInternetConnection(mActivity)) {
                CustomUtil.noInternet(mActivity)
            } else {
                // The selected entries are approved together in one request. Nothing is sent when
                // the connection check fails.
                showDialogApprove(true)
            }

        }
    }

    /**
     * The reset link is visible while any filter or sort is active.
     */
    private fun showResetFilter() {
        if (isFiltered || isSorted) {
            rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.VISIBLE
        } else {
            rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
        }
    }

    /**
     * initPicker must set the ranges before initValuePicker sets values, because a NumberPicker
     * clamps values to its current range.
     */
    private fun showTimePickerBottom(tag: String) {
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_time_bottom, null)
        initPicker(view)
        initValuePicker(view, tag)
        initButtons(view,tag)

        bottomSheetDialog = BottomSheetDialog(view.context)
        bottomSheetDialog.setContentView(view)

        bottomSheetDialog.show()
    }

    @SuppressLint("InflateParams")
    private fun sortFilterClickListener(){
        view?.findViewById<View>(R.id.inSortFilter)!!.setOnClickListener {
            val intent = Intent(mActivity,ExceptionalListFilterActivity::class.java)

            intent.putExtra("arg_is_sorting",isSorted)
            intent.putExtra("arg_sorting_status",sortingStatus)

            intent.putExtra("arg_date_start",dateStart)
            intent.putExtra("arg_date_end",dateEnd)

            intent.putExtra("arg_is_filter",isFiltered)
            intent.putExtra("arg_type_ids",exceptionalTypeIds)
            intent.putStringArrayListExtra("arg_type_cache_ids",exceptionalApprIds)
            intent.putStringArrayListExtra("arg_type_cache_names",exceptionalApprName)

            intent.putExtra("isApproval",isApproval)
            intent.putExtra("arg_username",uNameFilter)

            // The filter result comes back with REQ_EXCEPTIONAL_CODE.
            startActivityForResult(intent,REQ_EXCEPTIONAL_CODE)
        }
    }

    @SuppressLint("RestrictedApi", "SetTextI18n")
    private fun startDialogGalleryCamera() {
        val alertDialogBuilder = AlertDialog.Builder(mActivity)
        if (isAdded) {
            val view = layoutInflater.inflate(R.layout.dialog_change_photo, null)
            view.findViewById<TextView>(R.id.title_header)!!.text = "Upload File Option"
            view.findViewById<TextView>(R.id.title_detail)!!.text = "How do you want to upload your file?"
            val camera = view.findViewById<Button>(R.id.btnCamera)
            val gallery = view.findViewById<Button>(R.id.btnGallery)
            gallery.text = "Explore"
            alertDialogBuilder.setView(view, 25, 20, 25, 20)
            dialogChangePhoto = alertDialogBuilder.create()
            dialogChangePhoto!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogChangePhoto!!.show()
            gallery.setOnClickListener {
                openFilePicker()
            }

            camera.setOnClickListener {
                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                val storageDir = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                val image = File(storageDir, "temp.jpg")
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val photoUri = FileProvider.getUriForFile(mActivity,
                    "com.solroren.lm.wmsmobile_file", image)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                startActivityForResult(takePictureIntent, 0)
            }

        }

    }

    // type 1 turns a 12-hour afternoon value into its 24-hour text
    private fun toHourString(i: Int,type:Int): String {
        val str: String
        when(type){
            1 ->{
                // For PM, hours 1 to 11 add 12, so 5 becomes "17", and 12 stays "12". Any value
                // outside 1..12 gives an empty string.
                str = when (i) {
                    1 -> "13"
                    2 -> "14"
                    3 -> "15"
                    4 -> "16"
                    5 -> "17"
                    6 -> "18"
                    7 -> "19"
                    8 -> "20"
                    9 -> "21"
                    10 -> "22"
                    11 -> "23"
                    12 -> "12"
                    else -> ""
                }
            }
            else ->{
                // Pads single digits to two characters, so 7 becomes "07" and 15 stays "15", while
                // 12 becomes "00".
                str = if (i == 12) "00" else if (i <= 9) "0$i" else i.toString()
            }
        }

        return str
    }

    /**
     * Pads to two digits: 7 gives "07" and 42 gives "42".
     */
    private fun toMinuteString(i: Int): String {
        return if (i <= 9) "0$i" else i.toString()
    }

    @SuppressLint("SetTextI18n")
    private fun validateAdd(v: View): Boolean {
        var isInputValid = true
        v.findViewById<ImageView>(R.id.ic_no_attachment).visibility = View.GONE
        if (containerTime?.isShown == true) {
            if (v.findViewById<EditText>(R.id.etStartTime).text.isEmpty()) {
                v.findViewById<EditText>(R.id.etStartTime).error =
                    mActivity.getString(R.string.start_time_is_required)
                v.findViewById<EditText>(R.id.etStartTime).hint =
                    mActivity.getString(R.string.start_time_is_required)
                v.findViewById<EditText>(R.id.etStartTime).setHintTextColor(resources!!.getColor(R.color.red))
                isInputValid = false
            }

            if (v.findViewById<EditText>(R.id.etEndTime).text.isEmpty()) {
                v.findViewById<EditText>(R.id.etEndTime).error =
                    mActivity.getString(R.string.end_time_is_required)
                v.findViewById<EditText>(R.id.etEndTime).hint =
                    mActivity.getString(R.string.end_time_is_required)
                v.findViewById<EditText>(R.id.etEndTime).setHintTextColor(resources!!.getColor(R.color.red))
                isInputValid = false
            }

            if (v.findViewById<EditText>(R.id.etStartLocation).text.isEmpty()) {
                v.findViewById<EditText>(R.id.etStartLocation).error =
                    mActivity.getString(R.string.start_location_is_required)
                v.findViewById<EditText>(R.id.etStartLocation).hint =
                    mActivity.getString(R.string.start_location_is_required)
                v.findViewById<EditText>(R.id.etStartLocation).setHintTextColor(resources!!.getColor(R.color.red))
                isInputValid = false
            }

            if (v.findViewById<EditText>(R.id.etEndLocation).text.isEmpty()) {
                v.findViewById<EditText>(R.id.etEndLocation).error =
                    mActivity.getString(R.string.end_location_is_required)
                v.findViewById<EditText>(R.id.etEndLocation).hint =
                    mActivity.getString(R.string.end_location_is_required)
                v.findViewById<EditText>(R.id.etEndLocation).setHintTextColor(resources!!.getColor(R.color.red))
                isInputValid = false
            }
        }

        if (v.findViewById<EditText>(R.id.etDescription).text.isEmpty()) {
            v.findViewById<EditText>(R.id.etDescription).error =
                mActivity.getString(R.string.description_is_required)
            v.findViewById<EditText>(R.id.etDescription).hint =
                mActivity.getString(R.string.description_is_required)
            v.findViewById<EditText>(R.id.etDescription).setHintTextColor(v.findViewById<EditText>(R.id.etDescription).resources.getColor(R.color.red))
            isInputValid = false
        }

        // The date counts as missing while the text is the "select date" prompt or the "date is
        // required" text that this check writes there.
        if (v.findViewById<TextView>(R.id.tvDate).text.toString()
                .equals(mActivity.getString(R.string.select_date), true)
        ) {
            iconErrorDate?.visibility = View.VISIBLE
            v.findViewById<TextView>(R.id.tvDate).text =
                mActivity.getString(R.string.date_is_required)
            v.findViewById<TextView>(R.id.tvDate).setTextColor(v.findViewById<TextView>(R.id.tvDate).resources.getColor(R.color.red))
            isInputValid = false
        } else if ((v.findViewById<TextView>(R.id.tvDate).text.toString()
                .equals(mActivity.getString(R.string.date_is_required), true))
        ) {
            iconErrorDate?.visibility = View.VISIBLE
            isInputValid = false
        }

        if (addExceptionalTypeID == null && addExceptionalTypeName == null) {
            return false
        }
        return isInputValid
    }

    /**
     * Lighter than validateAdd: locations are not required, and errors are set without red hints.
     */
    private fun validateEdit(v: View): Boolean {
        var isInputValid = true
        v.findViewById<ImageView>(R.id.ic_no_attachment_edit).visibility = View.GONE

        if (containerTime?.isShown == true) {
            if (v.findViewById<EditText>(R.id.edit_exc_etStartTime).text.isEmpty()) {
                v.findViewById<EditText>(R.id.edit_exc_etStartTime).error =
                    mActivity.getString(R.string.start_time_is_required)
                isInputValid = false
            }

            if (v.findViewById<EditText>(R.id.edit_exc_etEndTime).text.isEmpty()) {
                v.findViewById<EditText>(R.id.edit_exc_etEndTime).error =
                    mActivity.getString(R.string.end_time_is_required)
                isInputValid = false
            }
        }

        if (v.findViewById<EditText>(R.id.edit_exc_etDescription).text.isEmpty()) {
            v.findViewById<EditText>(R.id.edit_exc_etDescription).error =
                mActivity.getString(R.string.description_is_required)
            isInputValid = false
        }

        if (v.findViewById<TextView>(R.id.edit_exc_tvDate).text.toString()
                .equals(mActivity.getString(R.string.select_date), true)
        ) {
            editIconErrorDate?.visibility = View.VISIBLE
            isInputValid = false
        }

        return isInputValid
    }

    /**
     * Empties the list and tells the adapter.
     */
    override fun clearList() {
        exceptionals.clear()
        adapterExceptional?.notifyDataSetChanged()
    }

    /**
     * Copies server attachments into attachmentTemp, which is used when matching removals, and
     * into the visible edit list. With no attachments, neither list is touched.
     */
    override fun fetchDetailResponse(response: ExceptionalDetailResponse) {
        super.fetchDetailResponse(response)
        if (response.data.attachments.isNotEmpty()) {
            attachmentTemp = response.data.attachments

            for (i in response.data.attachments) {
                attachmentEdit.add(
                    AttachmentAnnouncement(
                        "",
                        i.file_name,
                        0,
                        i.url,
                        true
                    )
                )
            }

            checkAttachmentEdit()
        }
    }

    /**
     * Dismisses only the dialog that dialogAvi points to, and only if it is showing.
     */
    override fun hideLoadingDialog() {
        if (dialogAvi?.isShowing == true) {
            dialogAvi?.dismiss()
        }
    }

    override fun hideProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.GONE
    }

    override fun hideMessageEmpty() {
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE
    }

    /**
     * Closes the sheet opened last, if one has ever been created.
     */
    override fun dismissButtonDialog() {
        if (this::bottomSheetDialog.isInitialized) {
            bottomSheetDialog.dismiss()
        }
    }

    override fun hideDialogDelete() {
        dialogDelete?.dismiss()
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

    /**
     * The host must be an Activity, because the cast throws otherwise.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        mActivity = context as Activity
    }

    /**
     * Handles each request code in its own branch, and each branch returns when done.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Missing coordinates default to 0.0. A null or empty address stores the coordinates but
        // leaves the field unchanged.
        if (requestCode == 1899) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    if (whichLocation == "start") {
                        sendLatStart = data.getDoubleExtra("currLat", 0.0)
                        sendLngStart = data.getDoubleExtra("currLng", 0.0)
                        sendAddressStart = data.getStringExtra("currAddress")

                        if (sendAddressStart != null) {
                            if (sendAddressStart != "") {
                                setLocationText(sendAddressStart!!)
                            }
                        }
                    } else {
                        sendLatEnd = data.getDoubleExtra("currLat", 0.0)
                        sendLngEnd = data.getDoubleExtra("currLng", 0.0)
                        sendAddressEnd = data.getStringExtra("currAddress")

                        if (sendAddressEnd != null) {
                            if (sendAddressEnd != "") {
                                setLocationText(sendAddressEnd!!)
                            }
                        }
                    }
                }
            }

            return
        }

        // A RESULT_OK from the detail screen reloads this tab from page one.
        if (requestCode == TIMESHEET_DETAIL) {
            if (resultCode == Activity.RESULT_OK) {
                if (isApproval) {
                    refreshApproval("cleared")
                } else {
                    refreshList("cleared")
                }
            }

            return
        }

        // The cropped file is added to both attachment lists, so it shows in whichever dialog is
        // open. Only attachmentAdd is uploaded on submit.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (data != null) {
                val result = CropImage.getActivityResult(data)

                if (resultCode == Activity.RESULT_OK) {
                    val uri = result.uri.path

                    uri?.let {
                        attachmentAdd.add(
                            AttachmentAnnouncement(
                                "add",
                                uri,
                                0,
                                uri,
                                true
                            )
                        )

                        checkAttachment()

                        attachmentEdit.add(
                            AttachmentAnnouncement(
                                "add",
                                uri,
                                0,
                                uri,
                                true
                            )
                        )

                        checkAttachmentEdit()
                    }

                    dialogChangePhoto?.dismiss()
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    val error = result.error
                    showToast("Cropped error: $error")

                    dialogChangePhoto?.dismiss()
                }
            }

            return
        }

        // File pick result. Multiple selection arrives in clipData and a single file in data.data,
        // which is read only without clipData (some pickers send one file in both). Both are
        // handled the same way: the path is resolved with AppInfo.getFilePath on API 30+
        // and FilePathUtils.getPath below that. Unresolvable URIs are skipped silently.
        if (requestCode == EXCEPT_FILE_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val clipData = data?.clipData

                if (clipData != null) {
                    val count = clipData.itemCount
                    if (count > 0) {
                        for (i in 0 until count) {
                            val uri = clipData.getItemAt(i).uri

                            val path = if (Build.VERSION.SDK_INT >= 30) AppInfo.getFilePath(
                                mActivity,
                                uri
                            ) else FilePathUtils.getPath(mActivity, uri)

                            path?.let {
                                val fileSize = FileUtils.getFileSizeInMB(File(path))
                                // Files reported as larger than 5 MB are refused with a toast. The
                                // rest are added to both lists.
                                if (fileSize > 5L) {
                                    showToast("Maksimum file upload is 5 MB")
                                } else {
                                    attachmentAdd.add(
                                        AttachmentAnnouncement(
                                            "add",
                                            path,
                                            0,
                                            path,
                                            true
                                        )
                                    )

                                    checkAttachment()

                                    attachmentEdit.add(
                                        AttachmentAnnouncement(
                                            "add",
                                            path,
                                            0,
                                            path,
                                            true
                                        )
                                    )

                                    checkAttachmentEdit()
                                }
                            }
                        }
                    }

                    // Closes the source dialog once every picked item is handled.
                    dialogChangePhoto?.dismiss()
                }

                val uri = if (clipData == null) data?.data else null

                uri?.let {
                    val path = if (Build.VERSION.SDK_INT >= 30) AppInfo.getFilePath(
                        mActivity,
                        uri
                    ) else FilePathUtils.getPath(mActivity, uri)

                    path?.let {
                        val fileSize = FileUtils.getFileSizeInMB(File(path))
                        if (fileSize > 5L) {
                            showToast("Maksimum file upload is 5 MB")
                        } else {
                            attachmentAdd.add(
                                AttachmentAnnouncement(
                                    "add",
                                    path,
                                    0,
                                    path,
                                    true
                                )
                            )

                            checkAttachment()

                            attachmentEdit.add(
                                AttachmentAnnouncement(
                                    "add",
                                    path,
                                    0,
                                    path,
                                    true
                                )
                            )

                            checkAttachmentEdit()

                            dialogChangePhoto?.dismiss()

                        }
                    }
                }
            }

            return
        }

        // Finds temp.jpg, compresses it and reads it as a bitmap. Below API 24 the bitmap is also
        // rotated by its EXIF orientation. The bitmap is then saved through ImageUtils and sent to
        // the crop screen, whose result comes back under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                val root = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
                val myDir = File(root)

                var finalFile = File(myDir.toString())
                val listFiles: Array<File> = myDir.listFiles()
                for (tempFile in listFiles) {
                    if (tempFile.name == "temp.jpg") {
                        finalFile = tempFile
                        break
                    }
                }

                // When no temp.jpg is found, finalFile stays the folder itself, and the check
                // relies on exists() for that case.
                if (!finalFile.exists()) {
                    showToast("Error while capturing image")
                    return
                }

                val absolutePath = finalFile.absolutePath

                val imgFile = File(absolutePath)

                try {
                    val compressedImageFile =
                        Compressor(mActivity).compressToFile(imgFile)

                    val pathUri: Uri = Uri.fromFile(compressedImageFile)

                    val inputStream = mActivity.contentResolver.openInputStream(pathUri)

                    val bitmap = if (Build.VERSION.SDK_INT > 23) {
                        val ei = ExifInterface(inputStream!!)
                        ei.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED
                        )

                        val bitmap = BitmapFactory.decodeFile(compressedImageFile.absolutePath)

                        bitmap
                    } else {
                        val bitmap = Compressor(mActivity).compressToBitmap(imgFile)

                        val ei = ExifInterface(absolutePath)

                        val orientation: Int = ei.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED
                        )

                        when (orientation) {
                            ExifInterface.ORIENTATION_ROTATE_90 -> {
                                rotateImage(bitmap, 90f)
                            }
                            ExifInterface.ORIENTATION_ROTATE_180 -> {
                                rotateImage(bitmap, 180f)
                            }
                            ExifInterface.ORIENTATION_ROTATE_270 -> {
                                rotateImage(bitmap, 270f)
                            }
                            else -> bitmap
                        }
                    }

                    val uri = ImageUtils.getImageUri(mActivity, bitmap)

                    CropImage.activity(uri)
                        .start(mActivity, this)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            return
        }

        // Copies the whole filter state back. A reset restores the default order field for the
        // mode, and missing extras fall back to empty values. The tab then reloads from page one.
        if (requestCode == REQ_EXCEPTIONAL_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    sortingStatus = data.getStringExtra("arg_sorting_status") ?: ""
                    isSorted = data.getBooleanExtra("arg_is_sorting", false)

                    if (data.getBooleanExtra("arg_is_reset", false)) {
                        sendOrderValue = if (isApproval) {
                            "id"
                        } else {
                            "created_at"
                        }
                    } else {
                        sendOrderValue = data.getStringExtra("arg_order_value") ?: ""
                    }

                    isFiltered = data.getBooleanExtra("arg_is_filter", false)
                    dateStart = data.getStringExtra("arg_date_start")
                    dateEnd = data.getStringExtra("arg_date_end")

                    exceptionalTypeIds = data.getIntegerArrayListExtra("arg_type_ids") ?: arrayListOf()
                    exceptionalApprName = data.getStringArrayListExtra("arg_type_cache_names") ?: arrayListOf()
                    exceptionalApprIds = data.getStringArrayListExtra("arg_type_cache_ids") ?: arrayListOf()

                    uNameFilter = data.getStringExtra("arg_username") ?: ""
                }

                if (isApproval) {
                    refreshApproval("cleared")
                } else {
                    refreshList("cleared")
                }

                showResetFilter()
            }

            return
        }
    }

    override fun onCreateContextMenu(
        menu: ContextMenu,
        v: View,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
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
     * Dispatches on the English titles set in onCreateContextMenu. Any other title does nothing
     * but is still reported as handled.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        if (item.title == "Edit") {
            showEditDialog()
        } else if (item.title == "Delete") {
            showDialogDelete(false)
        } else if (item.title == "Approve") {
            showDialogApprove(false)
        } else if (item.title == "Reject") {
            showDialogReject(false)
        }

        return true
    }

    /**
     * Reads the mode arguments, wires the list adapter's callbacks, swipe refresh and context
     * menu, then loads page one with the order field for the mode and hides the add button where
     * adding is not allowed.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
         rootView = inflater.inflate(R.layout.fragment_list_exceptional, container, false)

        val bundle = arguments
        if (bundle != null) {
            isApproval = bundle.getBoolean("IS_APPROVAL")
            isChat = bundle.getBoolean("IS_CHAT")
        }

           rootView.recyclerView.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)

        adapterExceptional = ExceptionalAdapter(exceptionals, mActivity)
        adapterExceptional!!.setOnItemClickListener(object : ExceptionalAdapter.OnItemClickListener {
            // Opens a bottom sheet for one item and stores its ID, token and status first, so
            // delete and edit act on it.
            override fun onClickMore(view: View, item: Exceptional, position: Int) {

                val viewDialog = layoutInflater.inflate(R.layout.dialog_more_list, null)

                modelExc = exceptionals[position]
                exceptionalID = modelExc?.excId
                exceptionalToken = modelExc?.excToken
                exceptionalStatusApproval = modelExc?.excStatusApproval

                viewDialog.ivTypeMore.text = modelExc?.type
                viewDialog.ivDateMore.text = modelExc?.date

                viewDialog.removeBtn.setOnClickListener {
                    showDialogDelete(false)
                }

                viewDialog.editBtn.setOnClickListener {
                    showEditDialog()
                    dismissButtonDialog()
                }

                bottomSheetDialog = BottomSheetDialog(viewDialog.context)
                bottomSheetDialog.setContentView(viewDialog)

                bottomSheetDialog.show()
            }

            // Approve, reject and revise on a single item are ignored while a multi-selection
            // exists.
            override fun onClickApprove(view: View, item: Exceptional, position: Int) {
                if (multiExceptional.size == 0){
                    modelExc = exceptionals[position]
                    showDialogApprove(false)
                }
            }

            override fun onClickReject(view: View, item: Exceptional, position: Int) {
                if (multiExceptional.size == 0){
                    modelExc = exceptionals[position]
                    showDialogReject(false)
                }
            }

            override fun onClickRevise(view: View, item: Exceptional, position: Int) {
                if (multiExceptional.size == 0){
                    modelExc = exceptionals[position]
                    showDialogRevise()
                }
            }

            override fun onClickEdit(view: View, item: Exceptional, position: Int) {
                modelExc = exceptionals[position]
                exceptionalID = modelExc?.excId
                exceptionalToken = modelExc?.excToken
                exceptionalStatusApproval = modelExc?.excStatusApproval
                showEditDialog()
            }

            override fun onClickRemove(view: View, item: Exceptional, position: Int) {
                modelExc = exceptionals[position]
                exceptionalID = modelExc?.excId
                exceptionalToken = modelExc?.excToken
                exceptionalStatusApproval = modelExc?.excStatusApproval
                showDialogDelete(false)
            }

            // In chat mode the item goes back to ExceptionalActivity. Otherwise a click opens the
            // detail screen with the position and the same query settings, or toggles the item's
            // selection while a multi-selection exists.
            override fun onClickItem(view: View, item: Exceptional, position: Int) {
                if (isChat){
                    (activity as ExceptionalActivity).backToRoom(item)
                }else{
                    if (multiExceptional.size == 0){
                        val intents = Intent(activity, RequestDetailActivity::class.java)
                        intents.putExtra("type","exceptional")
                        intents.putExtra("position", position)
                        intents.putExtra("tab","waiting")
                        intents.putExtra("sendOrderValue",sendOrderValue)
                        intents.putExtra("sortingStatus",sortingStatus)
                        intents.putExtra("filterSubmission",filterSubmission)
                        intents.putExtra("isApproval",isApproval)
                        startActivityForResult(intents,TIMESHEET_DETAIL)
                    }else{
                        exceptionals[position].isSelected =  !exceptionals[position].isSelected
                        adapterExceptional!!.notifyDataSetChanged()

                        if (exceptionals[position].isSelected){
                            multiExceptional.add(item)
                        }else{
                            multiExceptional.remove(item)
                        }
                        checkSelectedMode()
                    }

                }

            }

        })

        // A long click on an item starts multi-select mode.
        adapterExceptional!!.setOnLongClickListener(object :  ExceptionalAdapter.OnItemLongClickListener {
            // A long press starts multi-select with this item, but only when nothing is selected
            // yet.
            override fun onLongClickItem(view: View, item: Exceptional, position: Int) {
                if (multiExceptional.size == 0){
                    exceptionals[position].isSelected =  !exceptionals[position].isSelected
                    adapterExceptional!!.notifyDataSetChanged()
                    multiExceptional.add(item)
                    showMultipleButtons()
                }
            }
        })

        rootView.recyclerView.adapter = adapterExceptional

        rootView.swipeLayout.setOnRefreshListener {
            onSwipeRefresh(this)
        }

        registerForContextMenu(rootView.recyclerView)

        // The initial order field and first load depend on the mode, and adding is not available
        // in approval mode.
        if (isApproval){
            sendOrderValue = "id"
            refreshApproval("cleared")
            rootView.tvAddExceptional.hide()

        }else{
            sendOrderValue = "created_at"
            refreshList("cleared")
            if (!PrefsHelperB.menuExceptional){
                rootView.tvAddExceptional.hide()
            }
        }

        return rootView
    }

    /**
     * Detaches the Firebase listener attached in onViewCreated, so a realtime change cannot
     * refresh a fragment without a view.
     */
    override fun onDestroyView() {
        submissionListener?.let { submissionRef?.removeEventListener(it) }
        submissionListener = null
        super.onDestroyView()
    }

    /**
     * Disposes the subscriptions collected through addDisposable.
     */
    override fun onDestroy() {
        super.onDestroy()
        currentDisposable()?.dispose()
    }

    /**
     * A "cleared" status replaces the list and "scrolled" appends to it. Approvers are saved to
     * prefs only when non-empty. Each record becomes an Exceptional marked with the current mode
     * and unselected. For example, a first page of 10 sets skip to 10 and canScroll to true, and a
     * next page of 4 sets skip to 14 and canScroll to false.
     */
    override fun onFetchListSuccess(datas: List<ExceptionalData>,approvers: List<Approvers>? , status: String) {

            if (status == "cleared"){
                exceptionals.clear()
            }

            if (approvers != null){
                saveTypeNames.clear()
                saveTypeIds.clear()
                if (approvers.isNotEmpty()){
                    for (approver in approvers){
                        saveTypeNames.add(approver.u_name)
                        saveTypeIds.add(approver.account_id.toString())
                    }
                    PrefsHelperB.approverIds = Gson().toJson(saveTypeIds)
                    PrefsHelperB.approverNames = Gson().toJson(saveTypeNames)
                }
            }

            for (exceptional in datas.iterator()) {

            // Each record gets its own approver list, copied field by field.
            var approvers = ArrayList<ExceptionalApprover>()
            approvers.clear()

            for (approver in exceptional.approver){
           approvers.add(ExceptionalApprover(approver.name, approver.accountId, approver.approvedDate,
                   approver.approvedStatus, approver.approvedNote))
                   }

            exceptionals.add(
                Exceptional(
                    exceptional.excId.toString(), exceptional.uName,
                    exceptional.excDescription, approvers, exceptional.excTypeName, exceptional.excDate,
                    exceptional.excStart, exceptional.excEnd, exceptional.excApprovalStatus.toString(),
                    exceptional.excToken, exceptional.excApprovalStatus, exceptional.createdAt, exceptional.approvedBy,
                    exceptional.approvedLevel,
                    isApproval,false,
                    exceptional.excStartLocation,
                    exceptional.excEndLocation
                )
            )
        // The adapter is notified once for each record added.
        adapterExceptional?.notifyDataSetChanged()
    }

        // The empty message shows when no items remain. Nothing here hides it again when items
        // exist.
        if (exceptionals.isEmpty()){
            showMesssageEmpty()
            exceptionals.clear()
            adapterExceptional?.notifyDataSetChanged()
        }

        // A new page ends any multi-selection, so selections never point at rows that were
        // replaced.
        if (multiExceptional.size != 0){
            multiExceptional.clear()
            checkSelectedMode()
        }

        if (rootView.swipeLayout.isRefreshing){
            rootView.swipeLayout.isRefreshing = false
        }

        canScroll = datas.size >= 10
        skip = exceptionals.size
    }

    /**
     * Only records that the fragment became visible once. No load depends on it here.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isVisible && isVisibleToUser && !hasLoadedOnce) {

            hasLoadedOnce = true

        }
    }

    /**
     * Hides the empty text, sets the reset link, and wires scrolling, the add, filter and reset
     * buttons and the Firebase listener that onDestroyView removes.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        hideMessageEmpty()
        showResetFilter()

        onScrolled()
        addExceptionalClickListener()
        sortFilterClickListener()
        resetFilterClickListener()
        listenSubmissionFirebase()
    }

    /**
     * Creates a new non-cancelable spinner dialog on every call and keeps only the latest in
     * dialogAvi. It is shown only while the activity is not finishing.
     */
    override fun showLoadingDialog() {

        val builder = androidx.appcompat.app.AlertDialog.Builder(mActivity)
        val v = layoutInflater.inflate(R.layout.dialog_progress, null)
        val avi: AVLoadingIndicatorView = v.findViewById(R.id.progressBar)

        builder.setView(v)

        dialogAvi = builder.create()

        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)

        if (!mActivity.isFinishing) {
            dialogAvi?.show()
        }

        avi.show()

    }

    /**
     * Starting from offset 0 makes the "cleared" page replace the list from the top.
     */
    override fun refreshApproval(status: String) {
        skip = 0

        callApiApproval(status)

    }

    /**
     * Same as refreshApproval, but for the list tab.
     */
    override fun refreshList(status: String) {
        skip = 0

        callApiList(status)
    }

    /**
     * Posts one email payload through the separate email client. A body with a response_code other
     * than 200 shows its message, and a network error also hides the loading dialog and logs the
     * payload.
     */
    override fun sendEmail(payload: EmailPayload) {
        ApiClientEmail().getApiServiceEmail().sendEmail(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onError(e: Throwable) {
                        hideLoadingDialog()

                        showToast("Send Email onError: " + e.message)
                        PrefsHelperB.setErrorLogs("Error: " + e + " / Endpoint: send-mail / Payload : " + Gson().toJson(payload))

                    }

                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onNext(t: ResponseBody) {

                        val arr = t.toString()
                        val myResponse = JSONObject(t.string())
                        val status = myResponse.getInt("response_code")
                        val msg = myResponse.getString("message")

                        if (status != 200) {
                            showToast("Send Email: $msg, Response: $status")

                        }
                    }

                    override fun onComplete() {

                    }

                })
    }

    /**
     * Posts one notification payload. Replies are handled the same way as in sendEmail.
     */
    override fun sendNotif(payload: NotifPayload) {
        ApiClient().apiService.sendNotif(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onError(e: Throwable) {
                        hideLoadingDialog()

                        showToast("SendNotif onError: " + e.message)
                        PrefsHelperB.setErrorLogs("Error: " + e + " / Endpoint: attendance/sendNotif / Payload : " + Gson().toJson(payload))

                    }

                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                    }

                    override fun onNext(t: ResponseBody) {

                        val myResponse = JSONObject(t.string())

                        val res = myResponse.toString()

                        val status = myResponse.getInt("response_code")
                        val msg = myResponse.getString("message")

                        if (status != 200) {
                            showToast("SendNotif: $msg, Response: $status")

                        }
                    }

                    override fun onComplete() {

                    }

                })
    }

    /**
     * Shows the empty-list text.
     */
    override fun showMesssageEmpty() {

        val emptyText: LinearLayout = rootView.findViewById(R.id.tvNoData)

        emptyText.visibility = View.VISIBLE
    }

    /**
     * Shows the inline progress indicator.
     */
    override fun showProgress() {

        val progress: AVLoadingIndicatorView = rootView.findViewById(R.id.progressBar)

        progress.visibility = View.VISIBLE
    }

    /**
     * Opens a full-screen read-only view whose contents the presenter fills. The back button only
     * closes it.
     */
    override fun showDetailDialog(model: Exceptional) {

        val builder = AlertDialog.Builder(mActivity, android.R.style.Theme_Light)

        val view = layoutInflater.inflate(R.layout.dialog_detail_exceptional, null)

        builder.setView(view)

        val dialog = builder.create()

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.show()

        setStatusBar(dialog)

        presenter.apiShowExceptional(view, model)

        val buttonBack = view.findViewById<LinearLayout>(R.id.detail_buttonBack)

        buttonBack.setOnClickListener { v -> dismissDetailDialog(dialog, v) }
    }

    /**
     * Removes modelExc after the presenter reports success, then shows or hides the empty text to
     * match what is left.
     */
    override fun updateList() {
        modelExc?.let { exceptionals.remove(it) }
        adapterExceptional?.notifyDataSetChanged()

        if (exceptionals.isEmpty()) {
            showMesssageEmpty()
            exceptionals.clear()
            adapterExceptional?.notifyDataSetChanged()
        } else {
            hideMessageEmpty()
        }
    }
}
