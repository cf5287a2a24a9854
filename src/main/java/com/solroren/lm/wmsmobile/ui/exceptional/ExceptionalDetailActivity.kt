/*
 * Shows one exceptional record, lets an approver approve, reject or send it back for revision, and
 * lets the record be edited in a full-screen dialog. onCreate shows a progress dialog and calls
 * refreshDetail, which asks ExceptionalDetailPresenter for the detail and its revision history;
 * the View overrides fetchDetailResponse and fetchRevisionResponse take those responses, and the
 * detail callback copies the record into fields that the approval and edit dialogs read later.
 * Editing goes through showEditDialog and bottom sheets for date, time and location. On Update
 * each newly picked file is uploaded, finished uploads are counted in isCounter, and once all have
 * finished apiUpdateExceptional sends the edit, deletes removed attachments and reloads the
 * detail. Every Rx subscription is added to one CompositeDisposable that onDestroy disposes, and a
 * single dialogAvi field carries whichever progress dialog was shown last.
 */
package com.solroren.lm.wmsmobile.ui.exceptional

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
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
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.downloader.PRDownloader
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientEmail
import com.solroren.lm.wmsmobile.data.model.Exceptional
import com.solroren.lm.wmsmobile.data.model.ExceptionalType
import com.solroren.lm.wmsmobile.data.model.OfficeSite
import com.solroren.lm.wmsmobile.data.model_payload.AttachmentFileDelete
import com.solroren.lm.wmsmobile.data.model_payload.ChangeStatusPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.EditExceptionalPayload
import com.solroren.lm.wmsmobile.data.model_payload.ExcDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.TimesheetRevisePayload
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.AttachmentSummary
import com.solroren.lm.wmsmobile.data.model_response.RevisionResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ApproverData
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ApproverDetail
import com.solroren.lm.wmsmobile.data.model_response.exceptional.AttachmentExceptional
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ExceptionalDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.SubmissionAddResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveUploadResponse
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.solroren.lm.wmsmobile.ui.adapter.ApprovalHistoryAdapter
import com.solroren.lm.wmsmobile.ui.adapter.AttachmentListAdapter
import com.solroren.lm.wmsmobile.ui.offline.SqlDatabaseOpenHelper
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.FileUtils
import com.solroren.lm.wmsmobile.utilities.FilePathUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.shawnlin.numberpicker.NumberPicker
import com.tooltip.Tooltip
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

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONObject

/**
 * Implements ExceptionalDetailContract.View for the presenter created below. The override methods
 * fetchDetailResponse, fetchRevisionResponse, finishApprovalTimesheet, hideDialogApprove,
 * hideDialogReject, hideDialogRevise and showToast are where results reach the screen; everything
 * else is private UI and request code driven by clicks and by those callbacks.
 */
class ExceptionalDetailActivity : AppCompatActivity(), ExceptionalDetailContract.View {
    /**
     * Shared by the location, date and time bottom sheets. Each sheet reassigns it when opened,
     * and every dismiss call in their listeners reads the field at tap time, so it closes
     * whichever sheet was opened most recently.
     */
    lateinit var bottomSheetDialog: BottomSheetDialog
    private var dialogApprove: AlertDialog? = null
    private var dialogReject: AlertDialog? = null
    private var dialogRevise: AlertDialog? = null
    private var dialogEditExcept: AlertDialog? = null
    /**
     * Holds whichever progress dialog was created last, by showProgress at start-up or by
     * showLoadingDialog before an update. dismissProgress and hideLoadingDialog both act on this
     * one reference, so an earlier dialog that was replaced here can no longer be reached through
     * it.
     */
    private var dialogAvi: AlertDialog? = null
    private var dialogOK: AlertDialog? = null
    /**
     * Number of attachment uploads that have finished in the current update run, counting failures
     * as well as successes. It is reset to 0 when Update is pressed and compared with
     * attachmentAdd.size in checkIsDone; with 3 pending files, the third completion starts
     * apiUpdateExceptional.
     */
    private var isCounter: Int = 0

    /**
     * userName, approvalStatus, accIdRequest and the fields below through createdAt are copied
     * from the detail response in fetchDetailResponse. setApprover and the approve, reject, revise
     * and edit paths read several of them with !!, so those paths only work after a detail with
     * status Y has been loaded.
     */
    private var userName: String? = null
    private var approvalStatus: Int? = null
    private var accIdRequest: Int? = null
    /**
     * approvedBySend, approvedLevelSend, excTokenSend and typeSend are only used to build the
     * approval and revision payloads in setDataExceptional and setDataRevise.
     */
    private var approvedBySend: Int? = null
    private var approvedLevelSend: Int? = null
    private var excTokenSend: String? = null
    private var excType: String? = null
    /**
     * Kept in the server's text form and parsed with the pattern dd MMM yyyy and Locale.US by
     * initValueCalendar, showEditDialog and fetchDetailResponse; a null or differently shaped
     * value makes those parses throw.
     */
    private var excDate: String? = null
    /**
     * Start and end time text as loaded. They are written into the edit dialog's time fields, and
     * initStartTimeEdit and initEndTimeEdit then read them back as zero-padded HH:mm.
     */
    private var excStart: String? = null
    private var excEnd: String? = null
    private var excDescription: String? = null
    private var typeSend: String? = null
    /**
     * exceptionalToken and exceptionalID identify the record in the edit payload.
     * exceptionalStatusApproval decides in apiUpdateExceptional whether the edit is sent as a
     * revision submission, which happens when it is 4.
     */
    private var exceptionalToken: String? = null
    private var exceptionalID: String? = null
    private var exceptionalStatusApproval: Int? = null

    private var createdAt: String? = null

    /**
     * etStartLocation and etEndLocation are the edit dialog's location fields, rebound each time
     * the dialog opens. locationNameStart and locationNameEnd start from the loaded detail,
     * preselect the row in bottomSheetLocation and are sent as first and last location by
     * apiUpdateExceptional.
     */
    var etStartLocation: EditText? = null
    var etEndLocation: EditText? = null
    var locationNameStart: String? = null
    var locationNameEnd: String? = null

    private var buttonSupport: RelativeLayout? = null
    private var tvDateDialog: TextView? = null
    /**
     * The type chosen in the edit dialog. checkListType, apiListType and apiListInitType set ID
     * and name to the entry whose name matches the wanted type, and apiUpdateExceptional sends
     * both, the ID converted to a string.
     */
    private var addExceptionalTypeID: Int? = null
    private var addExceptionalTypeName: String? = null
    private var iconErrorDate: ImageView? = null
    private var editIconErrorDate: ImageView? = null
    private var addEtStartTime: EditText? = null
    private var addEtEndTime: EditText? = null
    private var addEtDescription: EditText? = null
    private var containerTime: LinearLayout? = null
    private var adapterExceptionalType: ExceptionalTypeAdapter? = null
    private var adapterApproval: ApprovalHistoryAdapter? = null
    private var adapterRevision: ApprovalHistoryAdapter? = null
    private var dateStartFormatted: String? = null
    /**
     * Picker state for the two time fields: hour 1..12, minute 0..59 and day type 0 for AM or 1
     * for PM, in the pickers' own value ranges rather than 24-hour form. initStartTimeEdit,
     * initEndTimeEdit and the choose button write them, and initValuePicker restores them when a
     * non-empty field is reopened.
     */
    private var startTimeHour: Int = 0
    private var startTimeMinute: Int = 0
    private var startTimeType: Int = 0
    private var endTimeHour: Int = 0
    private var endTimeMinute: Int = 0
    private var endTimeType: Int = 0
    private var rvEditExcept: RecyclerView? = null


    /**
     * Holds only the latest subscription. Each onSubscribe overwrites it and also adds it to
     * disposables, which onDestroy disposes.
     */
    private var disposable: Disposable? = null
    private val disposables = CompositeDisposable()
    /**
     * Rows of the approval history: the first is built from the request itself, the rest one per
     * approver. setApprover clears it on each detail load, so reloads do not duplicate rows.
     */
    private var listApprover = ArrayList<ApproverData>()
    private var listRevision = ArrayList<ApproverData>()
    private var exceptionalTypes = ArrayList<ExceptionalType>()
    /**
     * The date preselected in the date sheet, with keys year, month and day. month is the 0-based
     * Calendar month, so any March date stores 2. An empty map means nothing is preselected and
     * the calendar keeps its own default.
     */
    private var currDate: HashMap<String,Int> = hashMapOf<String,Int>()
    /**
     * Offices read from the local database by getOffices each time the edit dialog opens, and
     * offered in the location bottom sheet.
     */
    private var offices: ArrayList<OfficeSite>? = arrayListOf<OfficeSite>()
    private var locationAdapter: LocationAdapter = LocationAdapter()
    private var attchAdapter: TaskAttchAdapter = TaskAttchAdapter()
    private var detailAttachment: ArrayList<AttachmentAnnouncement> = arrayListOf<AttachmentAnnouncement>()
    /**
     * One timestamp shared by the approve, reject and revise buttons, so a tap on any of them
     * within CLICK_TIME_INTERVAL (300 ms) of the last accepted tap on any of them is ignored.
     * Because it starts at the current time, taps in the first 300 ms after the activity object is
     * created are ignored too.
     */
    private var mLastClickTime: Long = System.currentTimeMillis()
    private val CLICK_TIME_INTERVAL: Long = 300

    /**
     * Newly picked local files waiting to be uploaded when Update is pressed; filename and
     * filepath both hold the resolved path.
     */
    private var attachmentAdd: ArrayList<AttachmentSummary> = ArrayList<AttachmentSummary>()
    /**
     * Server file names returned by successful uploads in the current run. It is cleared when
     * Update is pressed and sent as attachments in the edit payload.
     */
    private var attachmentAddToSubmit: ArrayList<String> = arrayListOf<String>()
    /**
     * What the edit dialog's attachment list shows: existing attachments, whose name is used as
     * both filename and filepath, followed by newly picked files.
     */
    private var attachmentEdit: ArrayList<AttachmentSummary> = ArrayList<AttachmentSummary>()
    private var attchEditAdapter: AttachmentListAdapter = AttachmentListAdapter()
    /**
     * Existing attachments removed in the edit dialog; after a successful update each one is
     * deleted through presenter.apiDeleteAttachment.
     */
    private var attachmentDelete: ArrayList<AttachmentExceptional> = ArrayList<AttachmentExceptional>()
    /**
     * Attachments of the last loaded detail. The edit dialog seeds its list from it, and a removed
     * row whose filename matches one of these counts as an existing attachment rather than a new
     * file.
     */
    private var attachmentTemp: List<AttachmentExceptional> = emptyList()


    /**
     * Created with this activity as its view when the activity object is constructed, before
     * onCreate runs.
     */
    val presenter = ExceptionalDetailPresenter(this)

    companion object {
        // Label index equals the day-type picker value: 0 shows AM, 1 shows PM.
        private val DayTypes = arrayOf("AM", "PM")
        // Labels for hour values 1..12: value n shows HourTypes[n - 1], so value 5 shows 05.
        private val HourTypes = arrayOf("01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12")
        // Filled by initPicker with 00 through 59. Being a set that keeps insertion order, it
        // holds exactly 60 labels however many times a picker is built, since repeated adds change
        // nothing.
        private val TimeTypes: MutableSet<String> = mutableSetOf()
        // Request code for the file picker started in openFilePicker and checked in
        // onActivityResult.
        const val EXCEPT_FILE_CODE: Int = 12
    }

    /**
     * Full-screen progress shown by onCreate while the detail loads, and closed by dismissProgress
     * in fetchDetailResponse. It cannot be cancelled, so the screen stays blocked until a detail
     * arrives, and it is not shown once the activity is finishing.
     */
    private fun showProgress() {
        val builder = AlertDialog.Builder(this)
        val mView: View = layoutInflater.inflate(R.layout.dialog_progress, null)
        builder.setView(mView)
        dialogAvi = builder.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(0))
        dialogAvi?.setCancelable(false)
        if (!isFinishing) dialogAvi?.show()
        mView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).show()
    }

    /**
     * Puts the current hour on the pickers with the same mapping as initStartTimeEdit. Hour 0
     * becomes AM 12, hours 1..11 stay AM, and 12..23 become PM 12, 1..11. At 15:07 the pickers
     * show PM, 03, 07.
     */
    private fun initDateNow(v: View){
        val h = Date().hours
        val m = Date().minutes
        val f = "$h and $m"
        when (h) {
            0 -> {
                v.findViewById<NumberPicker>(R.id.picker_daytype).setValue(0)
                v.findViewById<NumberPicker>(R.id.picker_hour).setValue(12) }
            else -> if (h < 12) { v.findViewById<NumberPicker>(R.id.picker_daytype).setValue(0)
                                   v.findViewById<NumberPicker>(R.id.picker_hour).setValue(h) }
            else{
                v.findViewById<NumberPicker>(R.id.picker_daytype).setValue(1)
                val hourPM = when(h){
                    13 -> 1
                    14 -> 2
                    15 -> 3
                    16 -> 4
                    17 -> 5
                    18 -> 6
                    19 -> 7
                    20 -> 8
                    21 -> 9
                    22 -> 10
                    23 -> 11
                    else -> 12
                }
                v.findViewById<NumberPicker>(R.id.picker_hour).setValue(hourPM)
            }
        }
        // The minute picker's range is 0..59, so the current minute is used unchanged.
        v.findViewById<NumberPicker>(R.id.picker_minute).setValue(m)
    }

    /**
     * Fills the time sheet's pickers for tag start, or for the end field on any other tag. If that
     * field already has text, the stored picker state is used; otherwise the pickers show the
     * current time through initDateNow.
     */
    private fun initValuePicker(v: View, tag: String){
        when (tag) {
            "start" -> if (addEtStartTime!!.text.toString() != "") {
                                v.findViewById<NumberPicker>(R.id.picker_hour).setValue(startTimeHour)
                                v.findViewById<NumberPicker>(R.id.picker_minute).setValue(startTimeMinute)
                                v.findViewById<NumberPicker>(R.id.picker_daytype).setValue(startTimeType) }
                       else { initDateNow(v) }
            else -> if (addEtEndTime!!.text.toString() != "") {
                                v.findViewById<NumberPicker>(R.id.picker_hour).setValue(endTimeHour)
                                v.findViewById<NumberPicker>(R.id.picker_minute).setValue(endTimeMinute)
                                v.findViewById<NumberPicker>(R.id.picker_daytype).setValue(endTimeType) }
                       else { initDateNow(v) }
        }
    }

    /**
     * Splits excDate into the year, month and day that showDateDialog preselects. The Calendar
     * month is 0-based, so a date in January stores month 0.
     */
    private fun initValueCalendar(){
        val dateParsed = SimpleDateFormat("dd MMM yyyy", Locale.US).parse(excDate) as Date
        val cal = Calendar.getInstance()
        cal.setTime(dateParsed)
        currDate = hashMapOf(
            "year" to cal[Calendar.YEAR],
            "month" to cal[Calendar.MONTH],
            "day" to cal[Calendar.DAY_OF_MONTH]
        )
    }

    /**
     * Loads the type list from the server for the edit dialog when no cached list exists, marking
     * the type named value as selected. The list is written to shared preferences under
     * timesheet_type, which checkListType reads on later openings instead of calling the server.
     */
    private fun apiListInitType(v: View, value: String){
        exceptionalTypes.clear()
        val paramToken = hashMapOf<String, String?>(
            "token" to PrefsHelperB.token,
            "cus_id" to PrefsHelperB.cusId
        )
        ApiClient().getApiService()?.listExceptionalType(paramToken)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : Observer<ExceptionalTypeResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                    disposables.add(d)
                }
                override fun onNext(t: ExceptionalTypeResponse) {
                    t.data?.let { data ->
                        for (i in data) {
                            // ExceptionalType holds the ID as a string; checkListType converts it
                            // back with toInt.
                            val item = if (i.excTypeName == value){
                                ExceptionalType(i.excTypeId.toString(), i.excTypeName, i.excTypeStatus, true)
                            } else {
                                ExceptionalType(i.excTypeId.toString(), i.excTypeName, i.excTypeStatus, false)
                            }
                            exceptionalTypes.add(item)
                            if (i.excTypeName == value) {
                                addExceptionalTypeID = i.excTypeId
                                addExceptionalTypeName = i.excTypeName
                            }
                            // The adapter refresh, the switch from loading view to list and the
                            // cache write sit inside the loop, so they repeat for every item, and
                            // the cache holds the whole list only after the last item.
                            adapterExceptionalType?.notifyDataSetChanged()
                            v.findViewById<LinearLayout>(R.id.typeRecycler_loading_edit).visibility = View.GONE
                            v.findViewById<RecyclerView>(R.id.typeRecyclerEdit).visibility = View.VISIBLE
                            val sharedPrefs = getSharedPreferences("PREFS_TYPES",MODE_PRIVATE)
                            val editor = sharedPrefs.edit()
                            editor.putString("timesheet_type", Gson().toJson(exceptionalTypes))
                            editor.apply()
                        }
                    }
                }
                override fun onError(e: Throwable) { showToast("apiListTypeInit onError: ${e.message}") }
                // Scans the finished list again and stops at the first name match. If two types
                // share the wanted name, onNext leaves the last one selected and this pass then
                // picks the first.
                override fun onComplete() {
                    for (i in exceptionalTypes) {
                        if (value == i.excTypeName) {
                            addExceptionalTypeID = i.excTypeId.toInt()
                            addExceptionalTypeName = i.excTypeName
                            break
                        }
                    }
                }
            })
    }

    /**
     * The add-form counterpart of apiListInitType, reached from checkListType with tag add when
     * nothing is cached. It preselects the type named No Attendance Record, and refreshes the
     * adapter, swaps the views and caches the list once, after the whole list is built.
     */
    private fun apiListType(v: View){
        exceptionalTypes.clear()
        val paramToken = hashMapOf<String, String?>(
            "token" to PrefsHelperB.token,
            "cus_id" to PrefsHelperB.cusId
        )
        ApiClient().getApiService()?.listExceptionalType(paramToken)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : Observer<ExceptionalTypeResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                    disposables.add(d)
                }
                override fun onNext(t: ExceptionalTypeResponse) {
                    t.data?.let { data ->
                        for (i in data) {
                            val item = if (i.excTypeName == "No Attendance Record"){
                                ExceptionalType(i.excTypeId.toString(), i.excTypeName, i.excTypeStatus, true)
                            } else {
                                ExceptionalType(i.excTypeId.toString(), i.excTypeName, i.excTypeStatus, false) }
                            exceptionalTypes.add(item)
                            if (i.excTypeName == "No Attendance Record") {
                                addExceptionalTypeID = i.excTypeId
                                addExceptionalTypeName = i.excTypeName
                            }
                        }
                        adapterExceptionalType?.notifyDataSetChanged()
                        v.findViewById<LinearLayout>(R.id.typeRecycler_loading).visibility = View.GONE
                        v.findViewById<RecyclerView>(R.id.typeRecycler).visibility = View.VISIBLE
                        val sharedPrefs = getSharedPreferences("PREFS_TYPES",MODE_PRIVATE)
                        val editor = sharedPrefs.edit()
                        editor.putString("timesheet_type", Gson().toJson(exceptionalTypes))
                        editor.apply()

                    }
                }
                override fun onError(e: Throwable) { showToast("apiListType error: ${e.message}") }
                override fun onComplete() { }
            })
    }

    /**
     * Sends the edited record. Date and times are read back from the dialog and converted by
     * DateUtils.parse from the display patterns dd MMM yyyy and H:m to yyyy-MM-dd and HH:mm.
     * attachments carries only the names returned by this run's uploads; removed existing files
     * are deleted separately after success. Runs directly from the Update button or from
     * checkIsDone once all uploads have finished.
     */
    private fun apiUpdateExceptional() {
        val excDate = DateUtils.parse(tvDateDialog?.text.toString(),"dd MMM yyyy","yyyy-MM-dd")
        val excStart = DateUtils.parse(addEtStartTime?.text.toString(),"H:m","HH:mm")
        val excEnd = DateUtils.parse(addEtEndTime?.text.toString(),"H:m","HH:mm")
        // When the loaded approval status is 4, the edit goes out with excRevise true, and on
        // success the emails and notifications listed in the response are sent one by one.
        val isSubmit = exceptionalStatusApproval == 4

        val editPayload = EditExceptionalPayload(
            token = PrefsHelperB.token,
            cusId = PrefsHelperB.cusId?.toInt(),
            exceptionalId = exceptionalID,
            accountId = PrefsHelperB.accountId?.toInt(),
            excTypeId = addExceptionalTypeID.toString(),
            excTypeName = addExceptionalTypeName,
            excToken = exceptionalToken,
            excDate = excDate,
            excStart = excStart,
            excEnd = excEnd,
            excDescription = addEtDescription?.text.toString().trim(),
            excRevise = isSubmit,
            appName = "Workforce Management Systems",
            emailUrl = "wms",
            excFirstLocation = locationNameStart,
            excLastLocation = locationNameEnd,
            attachments = attachmentAddToSubmit
        )
        ApiClient().getApiService()?.editExceptional(editPayload)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : Observer<SubmissionAddResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                    disposables.add(d)
                }

                // The loading dialog is hidden before the response code is checked, so it closes
                // on success and on a non-200 reply alike.
                override fun onNext(response: SubmissionAddResponse) {
                    hideLoadingDialog()
                    val responseCode: Int = response.responseCode
                    val message = response.message
                    // On 200 the edit dialog closes, removed files are deleted and the detail
                    // reloads, which also refreshes attachmentTemp. On any other code the dialog
                    // stays open with its state, so Update can be pressed again; that run resets
                    // isCounter and the uploaded names and uploads every pending file again.
                    if (responseCode == 200) {
                        dialogEditExcept?.dismiss()
                        // Delete the attachments removed in the edit dialog
                        if(attachmentDelete.isNotEmpty()){
                            for(attch in attachmentDelete){
                                val deletePayload = AttachmentFileDelete(
                                    cus_id = attch.cus_id,
                                    file_id = attch.id,
                                    id = attch.exceptional_id,
                                    token = PrefsHelperB.token!!
                                )
                                presenter.apiDeleteAttachment(deletePayload)
                            }
                        }
                        if (isSubmit) {
                            response.email?.let {
                                for (mail in it) {
                                    sendEmail(mail)
                                }
                            }
                            response.notif?.let {
                                for (notif in it) {
                                    sendNotif(notif)
                                }
                            }
                        }
                        response.messageDetail?.let { showToast(it) }
                        // Reloads the detail and revision history; the new detail replaces the
                        // fields the edit dialog reads the next time it opens.
                        refreshDetail()

                    } else { showToast("UpdateExceptional: $message") }
                }

                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    showToast("UpdateExceptional onError: ${e.message}")
                }

                override fun onComplete() { }
            })
    }

    /**
     * Builds the revision request from the loaded approver and token plus the entered note.
     * approvedBySend, excTokenSend, cusId and token are read with !!, so this throws if the detail
     * or the stored login data lacks them.
     */
    private fun setDataRevise(note: String) {
        val revisePayload = TimesheetRevisePayload(
            app_name = "Workforce Management Systems",
            approved_by = approvedBySend!!,
            cus_id = PrefsHelperB.cusId!!.toInt(),
            email_url = "wms",
            exc_token = excTokenSend!!,
            note = note,
            token = PrefsHelperB.token!!
        )
        presenter.apiRevision(revisePayload)
    }

    /**
     * Builds the status change for this one record: a single ExcDataPayload entry, with the leave,
     * overtime and claim lists sent empty. The approve dialog passes status 3 with an empty note,
     * the reject dialog 0 with the entered remark.
     */
    private fun setDataExceptional(note: String, status: Int) {
        val listApproveRequest: ArrayList<ExcDataPayload> = arrayListOf()
        val listPendingRequest: ArrayList<LeaveDataPayload> = arrayListOf()
        val listApproveOT: ArrayList<OvertimeDataPayload> = arrayListOf()
        val listApproveClaim: ArrayList<ClaimDataPayload> = arrayListOf()

        // approvedBy and approvedLevel are sent as strings; the !! reads throw if the detail did
        // not supply them.
        listApproveRequest.add(ExcDataPayload(
            approvedBy = approvedBySend!!.toString(),
            approvedLevel = approvedLevelSend!!.toString(),
            excToken = excTokenSend!!,
            excTypeName = typeSend!!
        ))

        // cusId and token come from PrefsHelperB and are read with !!, so an absent value throws
        // here.
        val ChangeDataStatus = ChangeStatusPayload(
            appName = "Workforce Management Systems",
            cusId = PrefsHelperB.cusId!!.toInt(),
            emailUrl = "wms",
            excData = listApproveRequest,
            leaveData = listPendingRequest,
            otData = listApproveOT,
            claimData = listApproveClaim,
            note = note,
            status = status,
            token = PrefsHelperB.token!!
        )

        presenter.apiApproval(ChangeDataStatus)
    }

    /**
     * Rebuilds the approval history list and a new adapter for it. The adapter receives
     * accIdRequest, the requester's account ID from the detail, and its edit tap opens
     * showEditDialog.
     */
    private fun setApprover(approver: List<ApproverDetail>) {
        listApprover.clear()
        // First row describes the request itself: created time, overall approval status and
        // requester name, with isHandling false. Its accountId is the logged-in account from
        // PrefsHelperB, not accIdRequest.
        listApprover.add(
            ApproverData(
                submissionName = getString(R.string.timesheet),
                approverDate = createdAt!!,
                approverNote = "",
                approverStatus = approvalStatus!!.toInt(),
                name = userName!!,
                accountId = PrefsHelperB.accountId!!.toInt(),
                isHandling = false
            ))
        // One row per approver in response order, each with isHandling true.
        for (item in approver){
            listApprover.add(ApproverData(
                submissionName = getString(R.string.timesheet),
                approverDate = item.approvedDate,
                approverNote = item.approvedNote,
                approverStatus = item.approvedStatus,
                name = item.name,
                accountId = item.accountId,
                isHandling = true
            ))
            if (item.approvedStatus == 0 || item.approvedStatus == 4) { }
            else if (item.approvedStatus == 1) { }
        }

        val rvApproval = findViewById<RecyclerView>(R.id.rv_approval)
        rvApproval.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapterApproval = ApprovalHistoryAdapter(listApprover, accIdRequest, this)
        // An edit tap on any row opens the edit dialog; which rows offer that tap is decided by
        // ApprovalHistoryAdapter.
        adapterApproval!!.setOnItemClickListener(object : ApprovalHistoryAdapter.OnItemClickListener {
            override fun onTapEdit(view: View, item: ApproverData, position: Int) {
                showEditDialog()
            }
        })
        rvApproval.adapter = adapterApproval
        adapterApproval!!.notifyDataSetChanged()
    }

    /**
     * Opens the full-screen edit dialog, filled from the fields set by fetchDetailResponse. The
     * field views are rebound to this dialog's views, so every later read of tvDateDialog,
     * addEtStartTime and the other fields refers to the newest dialog.
     */
    private fun showEditDialog() {
        val dialogBuilder = AlertDialog.Builder(this, android.R.style.Theme_Light)
        val dialogView = layoutInflater.inflate(R.layout.dialog_edit_exceptional, null)
        val buttonImageBack: LinearLayout = dialogView.findViewById(R.id.buttonImageViewBack)
        // Offices are loaded first so the location sheets opened from this dialog have the list.
        getOffices()

        tvDateDialog = dialogView.findViewById(R.id.edit_exc_tvDate)
        addEtStartTime = dialogView.findViewById(R.id.edit_exc_etStartTime)
        addEtEndTime = dialogView.findViewById(R.id.edit_exc_etEndTime)
        addEtDescription = dialogView.findViewById(R.id.edit_exc_etDescription)
        containerTime = dialogView.findViewById(R.id.edit_ll_container_time)
        etStartLocation = dialogView.findViewById(R.id.edit_exc_etStartLocation)
        etEndLocation = dialogView.findViewById(R.id.edit_exc_etEndLocation)
        buttonSupport = dialogView.findViewById(R.id.btn_add_attachment_edit)
        rvEditExcept = dialogView.findViewById(R.id.attachment_edit_except)

        // Parses and reformats with the same pattern to normalise the text, so a single-digit day
        // gains a leading zero; it throws if excDate is null or in another shape.
        tvDateDialog?.text = SimpleDateFormat("dd MMM yyyy", Locale.US).parse(excDate).let {
            SimpleDateFormat("dd MMM yyyy", Locale.US).format(it)
        }
        addEtStartTime?.setText(excStart)
        addEtEndTime?.setText(excEnd)
        addEtDescription?.setText(excDescription)
        etStartLocation?.setText(locationNameStart)
        etEndLocation?.setText(locationNameEnd)
        // These read the time fields just filled above, so they must run after setText; they turn
        // the HH:mm text into picker state.
        initStartTimeEdit()
        initEndTimeEdit()

        dialogBuilder.setView(dialogView)
        dialogEditExcept = dialogBuilder.create()
        dialogEditExcept?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogEditExcept?.show()
        // Applies the same status-bar treatment as the activity to this dialog's window, once the
        // dialog is shown.
        setStatusBar(dialogEditExcept!!)

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        dialogView.findViewById<RecyclerView>(R.id.typeRecyclerEdit).layoutManager = layoutManager
        // The adapter shares the exceptionalTypes list object. checkListType and the API loaders
        // clear and refill that list in place and then notify, so the adapter sees the new entries
        // without being rebuilt.
        adapterExceptionalType = ExceptionalTypeAdapter(exceptionalTypes, this)
        dialogView.findViewById<RecyclerView>(R.id.typeRecyclerEdit).adapter = adapterExceptionalType

        // Must run before the date sheet is opened so that it preselects the loaded date;
        // excType!! on the next line requires a loaded detail.
        initValueCalendar()
        checkListType(dialogView, excType!!, "edit")

        buttonImageBack.setOnClickListener { dialogEditExcept?.cancel() }

        // Guards against adding a second layout listener each time the description regains focus;
        // one listener stays for the life of the dialog.
        var layoutListenerAdded = false
        dialogView.findViewById<EditText>(R.id.edit_exc_etDescription).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                dialogView.findViewById<LinearLayout>(R.id.etDescription_wrapper_edit).setBackgroundResource(R.drawable.cornerfull_stroke_blue)
                val window: Window? = dialogEditExcept?.window
                val dialogEditRoot = dialogView.findViewById<RelativeLayout>(R.id.dialogEditRoot)
                // Pad the content by the keyboard height so the description stays visible
                if (!layoutListenerAdded) {
                layoutListenerAdded = true
                dialogEditRoot.viewTreeObserver.addOnGlobalLayoutListener {
                    val r = Rect()
                    val decorV: View? = window?.decorView
                    decorV?.getWindowVisibleDisplayFrame(r)
                    // Root height minus the visible frame's bottom plus top. For example a root of
                    // 1800 px with a visible frame from 60 to 1000 gives 740, which becomes the
                    // bottom padding; a negative value clears the padding and exactly 0 leaves it
                    // as it is.
                    val heightDiff: Int = dialogEditRoot.height - (r.bottom + r.top)
                    if (heightDiff > 0) {
                        decorV?.findViewById<LinearLayout>(R.id.linearEditRoot)?.setPadding(0,0,0,heightDiff)
                    } else if (heightDiff < 0) decorV?.findViewById<LinearLayout>(R.id.linearEditRoot)?.setPadding(0,0,0,0)
                } } } else { dialogView.findViewById<LinearLayout>(R.id.etDescription_wrapper_edit).setBackgroundResource(R.drawable.cornerfull_stroke_grey) } }

        dialogEditOnClick(dialogView)

        // Clears the new, shown and deleted attachment lists before the existing attachments are
        // added back, so each opening starts from the loaded detail and drops picks that were
        // never saved.
        initAttachmentRvEdit()
        if (attachmentTemp.isNotEmpty()) {
            for (item in attachmentTemp) {
                // Existing attachments use file_name as both name and path; onDeleteItem relies on
                // that name to find them in attachmentTemp.
                attachmentEdit.add(AttachmentSummary(
                    filename = item.file_name,
                    filepath = item.file_name
                ))
            }
            checkAttachmentEdit()
        }
        // The chosen file comes back in onActivityResult under EXCEPT_FILE_CODE.
        buttonSupport?.setOnClickListener {
            openFilePicker()
        }
    }

    /**
     * Location picker for the start field when which is start, otherwise for the end field. The
     * adapter gets the full office list and the current name for that field, the list scrolls to
     * the adapter's selected position, and typing in the search box filters through
     * locationAdapter.getFilter. Row clicks go to a BottomSheetLocationClickListener built with
     * which and this activity.
     */
    @SuppressLint("InflateParams")
    private fun bottomSheetLocation(which: String) {
        val view = layoutInflater.inflate(R.layout.dialog_location, null)
        bottomSheetDialog = BottomSheetDialog(view.context)
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()
        bottomSheetDialog.setCancelable(false)
        bottomSheetDialog.setCanceledOnTouchOutside(true)
        val rvLocation = view.findViewById<RecyclerView>(R.id.rv_location)
        rvLocation.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvLocation.adapter = locationAdapter
        if (which == "start") {
            locationAdapter.setList(offices!!, locationNameStart) }
        else {
            locationAdapter.setList(offices!!, locationNameEnd) }
        locationAdapter.notifyDataSetChanged()
        locationAdapter.setOnItemClickListener(BottomSheetLocationClickListener(which, this))

        rvLocation.scrollToPosition(locationAdapter.positionSelected)
        view.findViewById<EditText>(R.id.search_text).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                val search = p0.toString()
                locationAdapter.getFilter(search) }
        })
    }

    /**
     * Rebuilds offices from every row of the local office table. The first row is read before the
     * loop and moveToNext reads the rest, so an empty cursor leaves the list empty; cursor and
     * database are closed afterwards, and a null cursor from getAllOffice throws on !!.
     */
    private fun getOffices(){
        offices!!.clear()
        val db = SqlDatabaseOpenHelper(this, null)
        var data: Cursor = db.getAllOffice()!!
        if (data.count > 0) {
            data.moveToFirst()
            val office = data.getString(data.getColumnIndex("office_site"))
            val officeLat = data.getString(data.getColumnIndex(SqlDatabaseOpenHelper.OFFICE_LAT))
            val officeLong = data.getString(data.getColumnIndex(SqlDatabaseOpenHelper.OFFICE_LONG))
            val officeRadius = data.getString(data.getColumnIndex(SqlDatabaseOpenHelper.OFFICE_RADIUS))
            val officeID = data.getString(data.getColumnIndex(SqlDatabaseOpenHelper.OFFICE_ID))
            val wininOffice = OfficeSite(office, officeLat, officeLong, officeRadius, officeID, isSelected = false, isIcon = false)
            offices!!.add(wininOffice)
            while (data.moveToNext()) {
                val office = data.getString(data.getColumnIndex("office_site"))
                val officeLat = data.getString(data.getColumnIndex(SqlDatabaseOpenHelper.OFFICE_LAT))
                val officeLong = data.getString(data.getColumnIndex(SqlDatabaseOpenHelper.OFFICE_LONG))
                val officeRadius = data.getString(data.getColumnIndex(SqlDatabaseOpenHelper.OFFICE_RADIUS))
                val officeID = data.getString(data.getColumnIndex(SqlDatabaseOpenHelper.OFFICE_ID))
                val wininOffice = OfficeSite(office, officeLat, officeLong, officeRadius, officeID, isSelected = false, isIcon = false)
                offices!!.add(wininOffice)
            }
        }
        data.close()
        db.close()
    }

    /**
     * Sets up the three pickers of a time sheet. The hour picker takes values 1..12 with the 12
     * HourTypes labels, the day-type picker 0..1 with AM and PM, and the minute picker 0..59 with
     * two-digit labels.
     */
    private fun initPicker(v: View) {
        val typeFace = Typeface.createFromAsset(v.context.assets, "fonts/OpenSans-Regular.ttf")
        v.findViewById<NumberPicker>(R.id.picker_daytype).typeface = typeFace
        v.findViewById<NumberPicker>(R.id.picker_daytype).minValue = 0
        v.findViewById<NumberPicker>(R.id.picker_daytype).maxValue = DayTypes.size - 1
        v.findViewById<NumberPicker>(R.id.picker_daytype).displayedValues = DayTypes

        v.findViewById<NumberPicker>(R.id.picker_hour).typeface = typeFace
        v.findViewById<NumberPicker>(R.id.picker_hour).minValue = 1
        v.findViewById<NumberPicker>(R.id.picker_hour).maxValue = HourTypes.size
        v.findViewById<NumberPicker>(R.id.picker_hour).displayedValues = HourTypes

        v.findViewById<NumberPicker>(R.id.picker_minute).typeface = typeFace
        v.findViewById<NumberPicker>(R.id.picker_minute).minValue = 0
        v.findViewById<NumberPicker>(R.id.picker_minute).maxValue = 59
        for (i in 0..59) {
            if (i <= 9) TimeTypes.add("0$i")
            else TimeTypes.add(i.toString())
        }
        val get = TimeTypes.toString()
        // The set's toString gives [00, 01, ..., 59]; dropping the brackets and splitting on
        // comma-space yields the 60 labels in order.
        val times = get.substring(1, TimeTypes.toString().length-1).split(", ")
        v.findViewById<NumberPicker>(R.id.picker_minute).displayedValues = times.toTypedArray()
    }

    /**
     * Date bottom sheet for the edit dialog. It preselects currDate when set; a pick stores the
     * new year, month and day in currDate, writes the date as dd MMM yyyy into tvDateDialog in
     * black, hides the date error icons and closes the sheet.
     */
    @SuppressLint("ClickableViewAccessibility", "SetTextI18n")
    private fun showDateDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_date_bottom, null)
        bottomSheetDialog = BottomSheetDialog(view.context)
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()

        // An empty map means no date was stored; once filled, all three keys exist, so the !!
        // reads hold.
        if (currDate != hashMapOf<String,Int>()){
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.YEAR, currDate["year"]!!)
            calendar.set(Calendar.MONTH, currDate["month"]!!)
            calendar.set(Calendar.DAY_OF_MONTH, currDate["day"]!!)
            val milliTime = calendar.timeInMillis
            view.findViewById<CalendarView>(R.id.calendarBottom).setDate(milliTime,true,true)
        }
        view.findViewById<CalendarView>(R.id.calendarBottom).setOnDateChangeListener { _, year, month, dayOfMonth ->
            currDate = hashMapOf("year" to year, "month" to month, "day" to dayOfMonth)
            val calendar = Calendar.getInstance()
            calendar.set(year, month, dayOfMonth)
            val milliTime = calendar.time.time
            val date = Date(milliTime)
            dateStartFormatted = SimpleDateFormat("yyyy-MM-dd HH:mm").format(date)
            val dateEndFormatted = SimpleDateFormat("dd MMM yyyy").format(date)
            tvDateDialog?.text = dateEndFormatted
            tvDateDialog?.setTextColor(Color.BLACK)
            iconErrorDate?.visibility = View.GONE
            editIconErrorDate?.visibility = View.GONE
            bottomSheetDialog.dismiss()
        }
    }

    /**
     * initPicker must run before initValuePicker so that ranges and labels exist when the values
     * are set; initButtons then wires the choose and preset buttons for the same tag.
     */
    private fun showTimePickerBottom(tag: String){
        val view = layoutInflater.inflate(R.layout.dialog_time_bottom, null)
        initPicker(view)
        initValuePicker(view, tag)
        initButtons(view, tag)
        bottomSheetDialog = BottomSheetDialog(view.context)
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()
    }

    /**
     * Choose turns the picker state into 24-hour text: PM, hour 5, minute 30 writes 17:30, and AM,
     * hour 12, minute 0 writes 00:00. The raw picker values are kept so reopening restores them.
     * The four preset buttons only move the pickers; the field changes only when choose is
     * pressed.
     */
    @SuppressLint("SetTextI18n")
    private fun initButtons(v: View, tag: String){
        v.findViewById<Button>(R.id.picker_choose).setOnClickListener {
            val dayType = v.findViewById<NumberPicker>(R.id.picker_daytype).value
            val h = toHourString(v.findViewById<NumberPicker>(R.id.picker_hour).value, dayType)
            val m = toMinuteString(v.findViewById<NumberPicker>(R.id.picker_minute).value)
            if (tag == "start"){
                startTimeHour = v.findViewById<NumberPicker>(R.id.picker_hour).value
                startTimeMinute = v.findViewById<NumberPicker>(R.id.picker_minute).value
                startTimeType = dayType
                addEtStartTime!!.setText("$h:$m")
            } else {
                endTimeHour = v.findViewById<NumberPicker>(R.id.picker_hour).value
                endTimeMinute = v.findViewById<NumberPicker>(R.id.picker_minute).value
                endTimeType = dayType
                addEtEndTime!!.setText("$h:$m")
            }
            bottomSheetDialog.dismiss()
        }
        v.findViewById<Button>(R.id.option_1_btn).setOnClickListener { selectOpt(v,"op1") }
        v.findViewById<Button>(R.id.option_2_btn).setOnClickListener { selectOpt(v,"op2") }
        v.findViewById<Button>(R.id.option_3_btn).setOnClickListener { selectOpt(v,"op3") }
        v.findViewById<Button>(R.id.option_4_btn).setOnClickListener { selectOpt(v,"op4") }
    }

    /**
     * Approval confirmation. It cannot be cancelled from outside; Yes swaps itself for a spinner,
     * disables No and sends status 3, after which the dialog closes only through
     * hideDialogApprove.
     */
    private fun showDialogApprove(){
        val builderDialog = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_approve, null)
        val noButton = dialogView.findViewById<Button>(R.id.btn_no)
        val yesButton = dialogView.findViewById<Button>(R.id.btn_yes)
        val loadingYes = dialogView.findViewById<ProgressBar>(R.id.loading_yes)
        builderDialog.setView(dialogView)
        builderDialog.setCancelable(false)
        dialogApprove = builderDialog.create()
        dialogApprove?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogApprove?.show()

        noButton.setOnClickListener { dialogApprove?.cancel() }
        yesButton.setOnClickListener {
            yesButton.visibility = View.GONE
            loadingYes.visibility = View.VISIBLE
            noButton.isClickable = false
            setDataExceptional("", 3)
        }
    }

    /**
     * Rejection confirmation. A remark that is empty after trimming is refused with a toast and
     * nothing is sent; otherwise status 0 goes out with the trimmed remark.
     */
    private fun showDialogReject(){
        val builderDialog = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_reject, null)
        val noButton = dialogView.findViewById<Button>(R.id.btn_no)
        val yesButton = dialogView.findViewById<Button>(R.id.btn_yes)
        val loadingYes = dialogView.findViewById<ProgressBar>(R.id.loading_yes)
        val remark = dialogView.findViewById<EditText>(R.id.remark_reject)
        builderDialog.setView(dialogView)
        builderDialog.setCancelable(false)
        dialogReject = builderDialog.create()
        dialogReject?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogReject?.show()

        noButton.setOnClickListener { dialogReject?.cancel() }
        yesButton.setOnClickListener {
            val remarkReason = remark.text.toString().trim()
            if (remarkReason.isNotBlank()) {
                yesButton.visibility = View.GONE
                loadingYes.visibility = View.VISIBLE
                noButton.isClickable = false
                setDataExceptional(remarkReason, 0)

            } else { Toast.makeText(this, "Remark can't be empty", Toast.LENGTH_SHORT).show() } }
    }

    /**
     * Revision request. Like rejection it needs a non-blank remark, but it goes through
     * setDataRevise and apiRevision rather than a status change.
     */
    private fun showDialogRevise(){
        val builderDialog = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_revise, null)
        val noButton = dialogView.findViewById<Button>(R.id.btn_no)
        val yesButton = dialogView.findViewById<Button>(R.id.btn_yes)
        val loadingYes = dialogView.findViewById<ProgressBar>(R.id.loading_yes)
        val remark = dialogView.findViewById<EditText>(R.id.remark_revise)
        builderDialog.setView(dialogView)
        builderDialog.setCancelable(false)
        dialogRevise = builderDialog.create()
        dialogRevise?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogRevise?.show()

        noButton.setOnClickListener { dialogRevise?.cancel() }
        yesButton.setOnClickListener {
            val remarkReason = remark.text.toString().trim()
            if (remarkReason.isNotBlank()) {
                yesButton.visibility = View.GONE
                loadingYes.visibility = View.VISIBLE
                noButton.isClickable = false
                setDataRevise(remarkReason)

            } else { Toast.makeText(this, "Remark can't be empty", Toast.LENGTH_SHORT).show() } }
    }

    /**
     * Resets all four preset buttons to the unselected style, then highlights the chosen one and
     * sets the pickers: op1 AM 08:00, op2 PM 05:00, op3 PM 06:00, op4 PM 08:00.
     */
    private fun selectOpt(v: View, tag: String){
        v.findViewById<Button>(R.id.option_1_btn).setBackgroundResource(R.drawable.cornerfull_stroke_blue)
        v.findViewById<Button>(R.id.option_2_btn).setBackgroundResource(R.drawable.cornerfull_stroke_blue)
        v.findViewById<Button>(R.id.option_3_btn).setBackgroundResource(R.drawable.cornerfull_stroke_blue)
        v.findViewById<Button>(R.id.option_4_btn).setBackgroundResource(R.drawable.cornerfull_stroke_blue)
        v.findViewById<Button>(R.id.option_1_btn).setTextColor(resources.getColor(R.color.mainSolroren))
        v.findViewById<Button>(R.id.option_2_btn).setTextColor(resources.getColor(R.color.mainSolroren))
        v.findViewById<Button>(R.id.option_3_btn).setTextColor(resources.getColor(R.color.mainSolroren))
        v.findViewById<Button>(R.id.option_4_btn).setTextColor(resources.getColor(R.color.mainSolroren))
        when (tag) {
            "op1" -> { v.findViewById<NumberPicker>(R.id.picker_hour).value = 8
                v.findViewById<NumberPicker>(R.id.picker_minute).value = 0
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = 0
                v.findViewById<Button>(R.id.option_1_btn).setBackgroundResource(R.drawable.cornerfull_select_bg)
                v.findViewById<Button>(R.id.option_1_btn).setTextColor(resources.getColor(R.color.purple_bg)) }
            "op2" -> { v.findViewById<NumberPicker>(R.id.picker_hour).value = 5
                v.findViewById<NumberPicker>(R.id.picker_minute).value = 0
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = 1
                v.findViewById<Button>(R.id.option_2_btn).setBackgroundResource(R.drawable.cornerfull_select_bg)
                v.findViewById<Button>(R.id.option_2_btn).setTextColor(resources.getColor(R.color.purple_bg)) }
            "op3" -> { v.findViewById<NumberPicker>(R.id.picker_hour).value = 6
                v.findViewById<NumberPicker>(R.id.picker_minute).value = 0
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = 1
                v.findViewById<Button>(R.id.option_3_btn).setBackgroundResource(R.drawable.cornerfull_select_bg)
                v.findViewById<Button>(R.id.option_3_btn).setTextColor(resources.getColor(R.color.purple_bg)) }
            "op4" -> { v.findViewById<NumberPicker>(R.id.picker_hour).value = 8
                v.findViewById<NumberPicker>(R.id.picker_minute).value = 0
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = 1
                v.findViewById<Button>(R.id.option_4_btn).setBackgroundResource(R.drawable.cornerfull_select_bg)
                v.findViewById<Button>(R.id.option_4_btn).setTextColor(resources.getColor(R.color.purple_bg)) }
        }
    }

    /**
     * Turns a picker hour (1..12) and day type (0 AM, 1 PM) into a two-digit hour string. PM 5
     * gives "17", PM 12 gives "12", AM 9 gives "09" and AM 12 gives "00". This is the inverse of
     * the mapping in initStartTimeEdit, so a time read from the field and chosen again comes back
     * unchanged: "00" becomes AM 12, then "00" again.
     */
    private fun toHourString(i: Int, type: Int): String{
        val h: String
        when (type){
            // For PM, hours 1..11 gain 12 and 12 stays 12. A value outside 1..12 gives an empty
            // string, which the hour picker's 1..12 range keeps from happening.
            1 -> { h = when (i) { 1 -> "13"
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
                                  else -> "" }
            }
            else -> {
                // AM: 12 is midnight, written 00; 1..9 gain a leading zero, and 10 and 11 stay as
                // they are.
                h = if(i==12){"00"} else if(i<=9){"0$i"} else { i.toString() }
            }
        }
        return h
    }

    /**
     * Pads minutes to two digits: 7 gives 07, 45 stays 45.
     */
    private fun toMinuteString(i: Int): String{
        return if(i<=9){"0$i"} else { i.toString() }
    }

    private fun initStartTimeEdit(){
        // Expects zero-padded "HH:mm" text. take(2) and takeLast(2) read fixed positions, and
        // toInt throws on anything else. "17:30" gives PM, hour 5, minute 30. An empty field (a
        // type without times) is left alone: its picker opens at the current time.
        if (addEtStartTime?.text.isNullOrEmpty()) return
        val startTimeHSplit = addEtStartTime?.text.toString().take(2).toInt()
        val startTimeM = addEtStartTime?.text.toString().takeLast(2).toInt()
        when {
            startTimeHSplit == 0 -> { startTimeType = 0
                                      startTimeHour = 12 }
            startTimeHSplit < 12 -> { startTimeType = 0
                                       startTimeHour = startTimeHSplit }
            else -> { startTimeType = 1
                      val startTimeHourSplit = when(startTimeHSplit){
                          13 -> 1
                          14 -> 2
                          15 -> 3
                          16 -> 4
                          17 -> 5
                          18 -> 6
                          19 -> 7
                          20 -> 8
                          21 -> 9
                          22 -> 10
                          23 -> 11
                          else -> 12 }
                      startTimeHour = startTimeHourSplit
                     }
        }
        startTimeMinute = startTimeM
    }

    private fun initEndTimeEdit(){
        // Follows the same fixed "HH:mm" rule, empty-field rule and hour mapping as
        // initStartTimeEdit.
        if (addEtEndTime?.text.isNullOrEmpty()) return
        val endTimeHSplit = addEtEndTime?.text.toString().take(2).toInt()
        val endTimeM = addEtEndTime?.text.toString().takeLast(2).toInt()
        when {
            endTimeHSplit == 0 -> { endTimeType = 0
                                    endTimeHour = 12 }
            endTimeHSplit < 12 -> { endTimeType = 0
                                     endTimeHour = endTimeHSplit }
            else -> { endTimeType = 1
                      val endTimeHourSplit = when(endTimeHSplit){
                          13 -> 1
                          14 -> 2
                          15 -> 3
                          16 -> 4
                          17 -> 5
                          18 -> 6
                          19 -> 7
                          20 -> 8
                          21 -> 9
                          22 -> 10
                          23 -> 11
                          else -> 12 }
                      endTimeHour = endTimeHourSplit
                      }
        }
        endTimeMinute = endTimeM
    }

//============================================= FileUpload Attach ===============================================
    private fun validateEdit(v: View): Boolean {
        // Checks every rule rather than stopping at the first, so all missing fields show their
        // errors at once. Returns true only when none failed.
        v.findViewById<ImageView>(R.id.ic_no_attachment_edit).visibility = View.GONE
        var cancel = false
        // Start and end time are required while the time fields are shown.
        if (containerTime != null && containerTime!!.isShown) {
            if (v.findViewById<EditText>(R.id.edit_exc_etStartTime).text.isEmpty()){
                v.findViewById<EditText>(R.id.edit_exc_etStartTime).error = getString(R.string.start_time_is_required)
                cancel = true
            }
            if (v.findViewById<EditText>(R.id.edit_exc_etEndTime).text.isEmpty()){
                v.findViewById<EditText>(R.id.edit_exc_etEndTime).error = getString(R.string.end_time_is_required)
                cancel = true
            }
        }
        // Description is required whether or not the time fields are shown.
        if (v.findViewById<EditText>(R.id.edit_exc_etDescription).text.isEmpty()){
            v.findViewById<EditText>(R.id.edit_exc_etDescription).error = getString(R.string.description_is_required)
            cancel = true
        }
        // An untouched date still shows the select_date text, compared without regard to case.
        if (v.findViewById<TextView>(R.id.edit_exc_tvDate).text.toString().equals(getString(R.string.select_date), true)) {
            editIconErrorDate?.visibility = View.VISIBLE
            cancel = true
        }
        return if (cancel) { false } else{ true }
    }

    private fun dialogEditOnClick(v: View){
        v.findViewById<LinearLayout>(R.id.edit_exc_relativeDate).setOnClickListener { showDateDialog() }
        v.findViewById<EditText>(R.id.edit_exc_etStartTime).setOnClickListener { showTimePickerBottom("start") }
        v.findViewById<EditText>(R.id.edit_exc_etEndTime).setOnClickListener { showTimePickerBottom("end") }

        // Update runs only when validation passes. It resets isCounter and the uploaded-name list,
        // shows the loading dialog, then uploads every pending file, each completion going through
        // checkIsDone, or sends the edit at once when there is nothing to upload.
        v.findViewById<Button>(R.id.rl_update_exceptional).setOnClickListener {
            if (validateEdit(v) == true) {
                isCounter = 0
                attachmentAddToSubmit.clear()
                showLoadingDialog()
                if (attachmentAdd.isNotEmpty()) {
                    for (attch in attachmentAdd) {
                        apiUpload(File(attch.filepath))
                    }

                } else { apiUpdateExceptional() }
            }
        }

        v.findViewById<EditText>(R.id.edit_exc_etStartLocation).setOnClickListener { bottomSheetLocation("start") }
        v.findViewById<EditText>(R.id.edit_exc_etEndLocation).setOnClickListener { bottomSheetLocation("end") }
    }

    private fun apiUpload(f: File?){
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        // get single file(s)
        if (f != null){
            val ekstFile = AppInfo.getFileExtension(f)
            val extLowerCase = ekstFile.toLowerCase()
            val REQUEST_IMAGE = RequestBody.create(MediaType.parse("image/*"), f)
            val REQUEST_PDF = RequestBody.create(MediaType.parse("application/pdf"), f)
            if (extLowerCase == "jpg" || extLowerCase == "jpeg" || extLowerCase == "png"){
                builder.addFormDataPart("fileKey", f.name, REQUEST_IMAGE) }
            if (extLowerCase == "pdf"){
                builder.addFormDataPart("fileKey", f.name, REQUEST_PDF) }
        }
        builder.addFormDataPart("token", PrefsHelperB.token ?: "")
        builder.addFormDataPart("cus_id", PrefsHelperB.cusId!!)
        val apiService = ApiClient().getApiService()
        val requestBody = builder.build()
        apiService?.uploadExceptional(requestBody)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : Observer<LeaveUploadResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                    disposables.add(d)
                }
                // A 200 reply adds the returned server name for the edit payload. Success, error
                // reply and failure all bump isCounter and call checkIsDone, so the edit is still
                // sent once every upload has finished, carrying only the files that succeeded.
                override fun onNext(t: LeaveUploadResponse) {
                    if (t.responseCode == 200) { attachmentAddToSubmit.add(t.fileName) }
                    else { showToast("Code: ${t.responseCode}Message: ${t.message}") }
                    isCounter += 1
                    checkIsDone()
                }
                override fun onError(e: Throwable) { showToast("OnError: ${e.message}")
                                                        isCounter += 1
                                                        checkIsDone() }
                override fun onComplete() { }
            })
    }

    /**
     * Builds a tooltip above the view without showing it; callers show it on icon taps, and it
     * closes when tapped.
     */
    private fun showTooltip(view: View, message: String): Tooltip {
        val tooltip = Tooltip.Builder(view)
            .setText(message)
            .setPadding(20)
            .setTextColor(Color.WHITE)
            .setCornerRadius(R.dimen.radius)
            .setGravity(Gravity.TOP)
            .setDismissOnClick(true)
            .setCancelable(true)
            .setArrowEnabled(true)
            .setBackgroundColor(ContextCompat.getColor(this, R.color.blue))
            .build()
        return tooltip
    }

    /**
     * Fills the screen from a loaded detail. A record whose excStatus is not Y is treated as
     * deleted: a dialog says so and finishes the activity. Otherwise it sets up the approval bar,
     * copies the record into the fields used by the dialogs, rebuilds the approval history and
     * fills the texts and attachment list.
     */
    override fun fetchDetailResponse(response: ExceptionalDetailResponse) {
        dismissProgress()
        val item = response.data
        if (item.excStatus == "Y") {
            // A null isAllowApprove counts as false. The bar appears only when approval is allowed
            // and the status is neither 3 nor 0, the same numbers the approve and reject dialogs
            // send.
            val isAllowApprove = item.isAllowApprove ?: false
            approvalStatus = item.excApprovalStatus
            accIdRequest = item.accountId

            if (isAllowApprove) {
                if (approvalStatus != 3 && approvalStatus != 0){
                    findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.VISIBLE
                    // Reserves 100 dp below the content for the bar: at density 2.75 this is 100 *
                    // 2.75 + 0.5 = 275.5, truncated to 275 px.
                    val scale = resources.displayMetrics.density
                    val pxYes = (100 * scale + 0.5f).toInt()
                    findViewById<LinearLayout>(R.id.linearScroll).setPadding(0,0,0,pxYes)
                    findViewById<TextView>(R.id.approvedButton).setOnClickListener {
                        val clickTime = System.currentTimeMillis()
                        if (clickTime - mLastClickTime < CLICK_TIME_INTERVAL) return@setOnClickListener
                        mLastClickTime = clickTime
                        showDialogApprove()
                    }
                    findViewById<TextView>(R.id.rejectButton).setOnClickListener {
                        val clickTime = System.currentTimeMillis()
                        if (clickTime - mLastClickTime < CLICK_TIME_INTERVAL) return@setOnClickListener
                        mLastClickTime = clickTime
                        showDialogReject()
                    }
                    findViewById<TextView>(R.id.reviseButton).setOnClickListener {
                        val clickTime = System.currentTimeMillis()
                        if (clickTime - mLastClickTime < CLICK_TIME_INTERVAL) return@setOnClickListener
                        mLastClickTime = clickTime
                        showDialogRevise()
                    }

                } else {
                    findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.linearScroll).setPadding(0, 0, 0, 0)
                }
            } else {
                findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.GONE
                findViewById<LinearLayout>(R.id.linearScroll).setPadding(0, 0, 0, 0)
            }


            // Copied for later use: the approval payloads, the edit dialog and its attachment list
            // read these fields rather than the response.
            approvedBySend = item.approvedBy
            approvedLevelSend = item.approvedLevel
            excTokenSend = item.excToken
            typeSend = item.excTypeName
            excType = item.excTypeName
            excDate = item.excDate
            excStart = item.excStart
            excEnd = item.excEnd
            excDescription = item.excDescription
            locationNameStart = item.excStartLocation
            locationNameEnd = item.excEndLocation
            exceptionalID = item.id.toString()
            exceptionalToken = item.excToken
            exceptionalStatusApproval = item.excApprovalStatus
            createdAt = item.createdAt
            userName = item.uName
            attachmentTemp = item.attachments

            // Runs after the fields above are set, since setApprover reads createdAt,
            // approvalStatus and userName with !!.
            setApprover(response.approver)

            findViewById<TextView>(R.id.tvRequestedBy).text = item.uName
            findViewById<TextView>(R.id.tvTypeExceptional).text = excType
            findViewById<TextView>(R.id.detail_tvDate).text = createdAt
            // excDate is parsed as dd MMM yyyy with Locale.US and shown with weekday and full
            // month name in the language from AppInfo.getLanguage.
            val excDateFormatted = SimpleDateFormat("dd MMM yyyy", Locale.US).parse(excDate)
            val excDateResult = SimpleDateFormat("EEE, dd MMMM yyyy", Locale(AppInfo.getLanguage(this))).format(excDateFormatted)
            findViewById<TextView>(R.id.tvDateStart).text = excDateResult
            findViewById<TextView>(R.id.tvTimeStart).text = excStart
            findViewById<TextView>(R.id.tvTimeEnd).text = excEnd
            findViewById<TextView>(R.id.detail_tvDescription).text = excDescription
            // An empty location shows the location_not_found text and wires no tooltip; otherwise
            // tapping the icon shows the full name in a tooltip.
            findViewById<TextView>(R.id.tvLocationStart).text = if (item.excStartLocation != "") {
                val tooltip = showTooltip(findViewById<ImageView>(R.id.tvLocationStartIcon), item.excStartLocation)
                findViewById<ImageView>(R.id.tvLocationStartIcon).setOnClickListener { tooltip.show() }
                item.excStartLocation
                } else { getString(R.string.location_not_found) }
            findViewById<TextView>(R.id.tvLocationEnd).text = if (item.excEndLocation != "") {
                val tooltip = showTooltip(findViewById<ImageView>(R.id.tvLocationEndIcon), item.excEndLocation)
                findViewById<ImageView>(R.id.tvLocationEndIcon).setOnClickListener { tooltip.show() }
                item.excEndLocation }
                else { getString(R.string.location_not_found) }

            // The attachment rows are built only when the detail has attachments; with none, the
            // wrapper and list are left as they are.
            if (item.attachments.isNotEmpty()) {
                findViewById<LinearLayout>(R.id.FileAttachmentWrapper).visibility = View.VISIBLE
                detailAttachment.clear()
                for (i in item.attachments) {
                    // Each row shows the generic see_attachment label, keeps the real name in
                    // file_name_real for downloads, and cannot be deleted here.
                    detailAttachment.add(AttachmentAnnouncement(
                        file_name = getString(R.string.see_attachment),
                        file_name_real = i.file_name,
                        id = i.id,
                        url = i.url,
                        isDeleteable = false
                    ))
                }
                findViewById<RecyclerView>(R.id.rv_except_attachment).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.rv_except_attachment).layoutManager =
                    LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                findViewById<RecyclerView>(R.id.rv_except_attachment).adapter = attchAdapter
                attchAdapter.setList(detailAttachment)
                attchAdapter.notifyDataSetChanged()
                attchAdapter.setOnItemClickListener(object : TaskAttchAdapter.OnItemClickListener {
                    // Opens the image viewer with every image attachment of this detail and the
                    // tapped one's index. Spaces in URLs are replaced by %20 both for the type
                    // check and for matching, and a tapped URL not in the image list gives index
                    // -1.
                    override fun onClickImage(view: View, item: AttachmentAnnouncement, position: Int) {
                        val intent = Intent(this@ExceptionalDetailActivity, ImageSliderActivity::class.java)
                        val imgSlider: ArrayList<String> = ArrayList<String>()
                        if (response.data.attachments.isNotEmpty()) {
                            response.data.attachments
                                .forEach { if (checkFileType(it.url.replace(" ", "%20")) == "image")
                                                    { imgSlider.add(it.url.replace(" ", "%20")) }
                            }
                        }
                        val indexPos: Int = imgSlider.indexOf(item.url.replace(" ", "%20"))
                        intent.putExtra("images", Gson().toJson(imgSlider))
                        intent.putExtra("index", indexPos)
                        startActivity(intent)
                        overridePendingTransition(0, 0)
                    }
                    // Downloads the tapped file into a folder in the app's external documents
                    // directory, creating it if missing; both branches give the same path. The
                    // saved name is file_name_real up to its first slash, and ext is the text
                    // after its last dot, so report.v2.pdf gives pdf.
                    override fun onClickAttachment(view: View, item: AttachmentAnnouncement, position: Int) {
                        val file_name_cleaned = item.file_name_real.substringBefore("/")
                        val url = item.url
                        val extFolder = File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
                        val _dirPath: String = if (!extFolder.exists()) { extFolder.mkdirs()
                            getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/" + "WMS" }
                        else { getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/" + "WMS" }
                        val ext = file_name_cleaned.substringAfterLast(".")
                        requestDownload(url, _dirPath, file_name_cleaned, ext, view)
                    }
                    override fun onClickRemove(view: View, item: AttachmentAnnouncement, position: Int) { }
                })
            }
        } else {
            val message = getString(R.string.already_deleted)
            dialogOK(message)

        }
    }

    /**
     * Shows the revision history only when the response has entries, replacing any earlier rows;
     * with none the section is hidden. The adapter gets 0 where the approval list gets the
     * requester's account ID.
     */
    override fun fetchRevisionResponse(response: RevisionResponse) {
        if (response.data.isNotEmpty()) {
        listRevision.clear()
        findViewById<LinearLayout>(R.id.revisionWrapper).visibility = View.VISIBLE
            for(i in response.data){
                listRevision.add(ApproverData(
                submissionName = getString(R.string.timesheet),
                approverDate = i.created_at,
                approverNote = i.approved_note,
                approverStatus = i.approved_status,
                name = i.name,
                accountId = i.account_id,
                isHandling = true
                 ))
                if (i.approved_status == 0 || i.approved_status == 4) { }
                else if (i.approved_status == 1) { }
            }

        val rvApproval = findViewById<RecyclerView>(R.id.rv_revision)
        rvApproval.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapterRevision = ApprovalHistoryAdapter(listRevision, 0, this)
        rvApproval.adapter = adapterRevision
        adapterRevision!!.notifyDataSetChanged() }
        else{
        findViewById<LinearLayout>(R.id.revisionWrapper).visibility = View.GONE
        }
    }

    /**
     * Reloads the detail and revision history, and sets RESULT_OK as this activity's result for
     * the screen that started it.
     */
    override fun finishApprovalTimesheet() {
        refreshDetail()
        setResult(RESULT_OK)
    }

    override fun hideDialogApprove() { dialogApprove?.dismiss() }
    override fun hideDialogReject() { dialogReject?.dismiss() }
    override fun hideDialogRevise() { dialogRevise?.dismiss() }

    /**
     * Wraps the base context with the app's language setting, so resources and locale-dependent
     * formatting in this screen follow it.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    /**
     * The status bar is set before the content view, and progress is shown before refreshDetail so
     * that fetchDetailResponse has a dialog to dismiss.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.dialog_detail_exceptional)
        showProgress()
        refreshDetail()
        setOnClickListener()
    }

    /**
     * Requests both the detail and the revision history. A Parcelable Exceptional extra under
     * exceptional is preferred, with its excId used for revisions; without it the string extra
     * expId is used for both. An exception while reading the parcel falls back to expId the same
     * way.
     */
    private fun refreshDetail() {
        try{
            val exceptionalReceive  = intent?.extras?.getParcelable<Exceptional>("exceptional")
            if (exceptionalReceive != null) {
                presenter.apiDetail(exceptionalReceive, null)
                presenter.apiDetailRevision(exceptionalReceive.excId) }
            else {
                val exceptionalId  = intent?.extras?.getString("expId")
                presenter.apiDetail(null, exceptionalId)
                presenter.apiDetailRevision(exceptionalId) }
        }catch (e: Exception){
            val exceptionalId  = intent?.extras?.getString("expId")
            presenter.apiDetail(null, exceptionalId)
            presenter.apiDetailRevision(exceptionalId)
        }
    }

    /**
     * On API 19 and 20 the status bar is made translucent; from 19 the content is laid out behind
     * the status bar; from 21 the translucent flag is cleared again and the bar is painted
     * transparent instead.
     */
    private fun setStatusBar() {
        if (19 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= 20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= 19) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Same status-bar treatment for a dialog window, except that on API 27 and 28 the translucent
     * flag is added again after the API 21 branch cleared it.
     */
    private fun setStatusBar(dialog: AlertDialog) {
        if (19 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= 20) {
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= 19) {
            dialog.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (Build.VERSION.SDK_INT >= 21) {
            dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog.window?.statusBarColor = Color.TRANSPARENT
        }
        if (27 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= 28) {
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    /**
     * Disposes the latest subscription and then the whole composite; a disposed
     * CompositeDisposable also disposes anything added to it afterwards.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
        disposables.dispose()
    }

    //====================Dialog OK==========================
    @SuppressLint("RestrictedApi", "InflateParams")
    private fun dialogOK(message: String) {
        // A message dialog that cannot be cancelled; its only button closes it and finishes the
        // activity.
        val dialogBuilder =  AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val dialogView: View = layoutInflater.inflate(R.layout.dialog_ok, null)
        dialogBuilder.setView(dialogView, 25, 20, 25, 20)
        dialogOK = dialogBuilder.create()
        dialogOK?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogOK?.setCancelable(false)
        dialogOK?.show()
        dialogView.findViewById<TextView>(R.id.tvMessage).text = message
        dialogView.findViewById<Button>(R.id.btn_yes).setOnClickListener {
            dialogOK?.dismiss()
            dialogOK = null
            finish()
        }
    }

    /**
     * The header back button finishes the activity; it sets no result itself.
     */
    fun setOnClickListener(){
        findViewById<LinearLayout>(R.id.detail_buttonBack).setOnClickListener {
            finish()
        }
    }

    /**
     * Part of the view contract, and also used here for every local error message.
     */
    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    //--------------------PROGRESS------------------------------
    private fun dismissProgress() { dialogAvi?.dismiss() }

    /**
     * Empties the new, shown and deleted lists, binds the edit adapter to attachmentEdit and
     * handles row removal.
     */
    private fun initAttachmentRvEdit() {
        attachmentEdit.clear()
        attachmentAdd.clear()
        attachmentDelete.clear()
        rvEditExcept?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvEditExcept?.adapter = attchEditAdapter
        attchEditAdapter.setList(attachmentEdit)
        attchEditAdapter.setOnItemClickListener(object : AttachmentListAdapter.OnItemClickListener {
            override fun onDeleteItem(view: View, item: AttachmentSummary, position: Int) {
                attachmentEdit.remove(item)
                // A removed row whose filename matches a loaded attachment is queued in
                // attachmentDelete for deletion after a successful update; otherwise it is a new
                // pick and is dropped from the pending uploads.
                val uploaded = attachmentTemp.firstOrNull { it.file_name == item.filename }
                if (uploaded != null) {
                    attachmentDelete.add(uploaded)
                } else { attachmentAdd.remove(item) }
                checkAttachmentEdit()
            }
        })
        checkAttachmentEdit()
    }

    /**
     * Hides the list when it is empty and hands the adapter the current attachmentEdit list again.
     */
    private fun checkAttachmentEdit() {
        if (attachmentEdit.size > 0) { rvEditExcept?.visibility = View.VISIBLE }
        else { rvEditExcept?.visibility = View.GONE }
        attchEditAdapter.setList(attachmentEdit)
    }

    private fun openFilePicker() {
        val mimeTypes = arrayOf("image/png","image/jpg","image/jpeg", "application/pdf")
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        } else {
            var mimeTypesStr = ""
            for (mimeType in mimeTypes) { mimeTypesStr += "$mimeType|" }
            intent.type = mimeTypesStr.substring(0,mimeTypesStr.length - 1) }
        startActivityForResult(intent, EXCEPT_FILE_CODE)
    }

    /**
     * Handles the file picker result. The URI is resolved to a path by FilePathUtils, and an
     * unresolvable URI is ignored. A file that getFileSizeInMB reports as over 5 is refused with a
     * toast, so exactly 5 is accepted; otherwise the path goes into both the pending uploads and
     * the shown list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            EXCEPT_FILE_CODE -> {
                if (resultCode == RESULT_OK) {
                    val selectedFile: Uri? = data?.data
                    selectedFile?.let {
                        val selectedFilePath = FilePathUtils.getPath(this, selectedFile) ?: return@let
                        val f = File(selectedFilePath)
                        if (FileUtils.getFileSizeInMB(f) > 5) {
                            showToast("Maksimum file upload is 5 MB")
                        } else {
                            attachmentAdd.add(AttachmentSummary(
                                filename = selectedFilePath,
                                filepath = selectedFilePath
                            ))
                            attachmentEdit.add(AttachmentSummary(
                                filename = selectedFilePath,
                                filepath = selectedFilePath
                            ))
                            checkAttachmentEdit()
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the edit once the finished-upload count reaches the number of pending files; earlier
     * completions do nothing.
     */
    private fun checkIsDone() {
        if (isCounter == attachmentAdd.size) { apiUpdateExceptional() }
    }


    /**
     * Blocking progress for the update run, stored in dialogAvi in place of any earlier progress
     * dialog and closed by hideLoadingDialog.
     */
    private fun showLoadingDialog() {
        val builder = AlertDialog.Builder(this)
        val mView: View = layoutInflater.inflate(R.layout.dialog_progress, null)
        val progressBar = mView.findViewById<AVLoadingIndicatorView>(R.id.progressBar)
        builder.setView(mView)
        dialogAvi = builder.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        if (!isFinishing) dialogAvi?.show()
        progressBar.show()
    }

    /**
     * Dismisses only when a dialog exists and is showing.
     */
    private fun hideLoadingDialog() { if (dialogAvi != null && dialogAvi!!.isShowing) dialogAvi!!.dismiss() }

    /**
     * Starts downloading an attachment and reports it in a notification. The tapped row switches
     * to its loading state, a notification is posted with an ACTION_VIEW intent for the
     * FileProvider URI of the target file, and PRDownloader saves the file to dirPath/fileName.
     * DownloadNotificationListener receives the builder, this activity, the notification ID, the
     * row view and the intent.
     */
    private fun requestDownload(url: String, dirPath: String, fileName: String, ext: String,view: View) {
        val info = "$url, $dirPath, $fileName, $ext"
        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.VISIBLE
        view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE
        // The notification ID is the current time in milliseconds cut to an Int, so downloads
        // started at different moments post separate notifications.
        val notificationId = System.currentTimeMillis().toInt()
        val folder = File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
        // file name with extension
        val contentUri = FileProvider.getUriForFile(this, "com.solroren.lm.wmsmobile_file", File(folder, fileName))
        // The MIME type is asked from the content resolver for the provider URI and set on the
        // viewer intent together with the URI.
        val mime = contentUri.let { contentResolver.getType(it) }
        // file intent
        val intent = Intent()
        intent.apply {
            action = Intent.ACTION_VIEW
            setDataAndType(contentUri, mime)
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        // FLAG_IMMUTABLE is added from API 23, where it exists; older versions get
        // FLAG_UPDATE_CURRENT only.
        val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        // From API 26 the channel is created before posting; repeating the creation with the same
        // ID on later downloads does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
            val name: CharSequence = getString(R.string.app_name)
            val description = getString(R.string.description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("com.solroren.lm.wmsmobile", name, importance)
            channel.description = description
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
        // This channel id must equal the one created above, or the notification is not shown on
        // API 26 and up.
        var mBuilder = NotificationCompat.Builder(applicationContext, "com.solroren.lm.wmsmobile")
            .setSmallIcon(R.mipmap.ic_axdif)
            .setContentTitle(fileName)
            .setContentText("Download in progress")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        NotificationManagerCompat.from(applicationContext).notify(notificationId, mBuilder.build())
        // The start, pause, cancel and progress listeners are empty; the download's outcome goes
        // to the DownloadNotificationListener given to start.
        PRDownloader.download(url, dirPath, fileName)
            .build()
            .setOnStartOrResumeListener {
                // Download started or resumed
            }
            .setOnPauseListener {
                // Download paused
            }
            .setOnCancelListener {
                // Download canceled
            }
            .setOnProgressListener {
                // Download progress
            }
            .start(DownloadNotificationListener(mBuilder, this, notificationId, view, intent))
    }


    /**
     * Posts one email payload from a revision submission through ApiClientEmail. The body is read
     * once as JSON for response_code and message, and only a non-200 code is reported in a toast.
     */
    private fun sendEmail(email: EmailPayload) {
        ApiClientEmail().getApiServiceEmail()?.sendEmail(email)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                    disposables.add(d)
                }
                override fun onNext(t: ResponseBody) {
                    // JSONObject needs both response_code and message; getInt and getString throw
                    // when either is absent.
                    val jsonObject = JSONObject(t.string())
                    val responseCode = jsonObject.getInt("response_code").toInt()
                    val message = jsonObject.getString("message").toString()
                    if (responseCode == 200) { }
                    else { showToast("Send Email: ${message}, Response: ${responseCode}") }
                }

                // hideLoadingDialog here only acts if a progress dialog is still showing; the
                // update's onNext has already hidden the loading dialog before any email is sent.
                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    showToast("Send Email onError: ${e.message}")
                }
                override fun onComplete() { }
            })
    }

    /**
     * Same flow as sendEmail, posting one notification payload through ApiClient.
     */
    private fun sendNotif(notif: NotifPayload) {
        ApiClient().getApiService()?.sendNotif(notif)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) { disposable = d
                                                          disposables.add(d) }
                override fun onNext(t: ResponseBody) {
                    val jsonObject = JSONObject(t.string())
                    val responseCode = jsonObject.getInt("response_code").toInt()
                    val message = jsonObject.getString("message").toString()
                    if (responseCode == 200) { }
                    else { showToast("SendNotif: ${message}, Response: ${responseCode}") }
                }

                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    showToast("SendNotif onError: ${e.message}")
                }
                override fun onComplete() { }
            })
    }

    /**
     * Returns the top-level MIME type of the URL's extension: photo.jpg gives image, a pdf gives
     * application, and an unknown extension gives null.
     */
    private fun checkFileType(url: String): String? {
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        val mimeType = extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
        return mimeType?.substringBefore("/")
    }

    /**
     * The TypeToken keeps the element type at runtime so Gson builds ExceptionalType objects
     * rather than maps; the result is ArrayList<ExceptionalType> whatever T is.
     */
    private inline fun <reified T> Gson.fromJson(json: String): ArrayList<ExceptionalType> =
        this.fromJson<ArrayList<ExceptionalType>>(json, object : TypeToken<ArrayList<ExceptionalType>>() {}.type)

    /**
     * Fills exceptionalTypes for the type list, preferring the copy cached under timesheet_type
     * and calling the server only when none is cached. value is the type to mark selected; tag add
     * selects the add-form views and apiListType, any other tag the edit views and
     * apiListInitType.
     */
    private fun checkListType(v: View, value: String, tag: String) {
        val sharedPrefs = getSharedPreferences("PREFS_TYPES",MODE_PRIVATE)
        val gson = Gson()
        val json = sharedPrefs.getString("timesheet_type", "")
        // A missing key reads as the default empty string, which sends the call to the server;
        // once a list has been cached, later calls here always use the cache.
        if (json != "") {
            exceptionalTypes.clear()
            val exceptionalList = gson.fromJson<ArrayList<ExceptionalType>>(json!!)
            for (i in exceptionalList){
                // The type whose name equals value is marked selected and becomes the chosen ID
                // and name; with duplicate names the last match wins.
                val timeItem = if (i.excTypeName == value) {
                    ExceptionalType(i.excTypeId, i.excTypeName, i.excTypeStatus, true)
                } else {
                    ExceptionalType(i.excTypeId, i.excTypeName, i.excTypeStatus, false) }
                exceptionalTypes.add(timeItem)
                if (i.excTypeName == value) {
                    addExceptionalTypeID = i.excTypeId.toInt()
                    addExceptionalTypeName = i.excTypeName
                }
            }
            adapterExceptionalType?.notifyDataSetChanged()
            if (tag == "add"){
                v.findViewById<LinearLayout>(R.id.typeRecycler_loading).visibility = View.GONE
                v.findViewById<RecyclerView>(R.id.typeRecycler).visibility = View.VISIBLE } else{
                v.findViewById<LinearLayout>(R.id.typeRecycler_loading_edit).visibility = View.GONE
                v.findViewById<RecyclerView>(R.id.typeRecyclerEdit).visibility = View.VISIBLE }
        } else{
            if (tag == "add"){ apiListType(v) } else{
                apiListInitType(v, value) }
        }
    }
}
