/*
 * Shows one exceptional attendance request, loaded by id through ExceptionalDetailPresenter. An
 * approver can approve, reject or send it back for revision, and the requester can edit it in a
 * full-screen dialog with date, time, type, location and attachment pickers. refreshDetail starts
 * two presenter requests, and fetchDetailResponse and fetchRevisionResponse fill both the screen
 * and the fields the dialogs later read, so those dialogs expect a loaded detail. Saving an edit
 * uploads new files first, counts their callbacks, then sends the update. After a 200 it deletes
 * removed server files, sends returned emails and notifications, and reloads. One
 * bottomSheetDialog field is reused by every bottom sheet.
 */
package com.solroren.lm.wmsmobile.ui.requestdetail

import android.annotation.SuppressLint
import android.app.Activity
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
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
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
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.downloader.OnCancelListener
import com.downloader.OnPauseListener
import com.downloader.OnProgressListener
import com.downloader.OnStartOrResumeListener
import com.downloader.PRDownloader
import com.downloader.Progress
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientEmail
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
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.solroren.lm.wmsmobile.ui.adapter.ApprovalHistoryAdapter
import com.solroren.lm.wmsmobile.ui.adapter.AttachmentListAdapter
import com.solroren.lm.wmsmobile.ui.exceptional.ExceptionalDetailContract
import com.solroren.lm.wmsmobile.ui.exceptional.ExceptionalDetailPresenter
import com.solroren.lm.wmsmobile.ui.exceptional.ExceptionalTypeAdapter
import com.solroren.lm.wmsmobile.ui.exceptional.ExceptionalTypeResponse
import com.solroren.lm.wmsmobile.ui.exceptional.LocationAdapter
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
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * The override methods near the end implement ExceptionalDetailContract.View, and the private
 * methods build the dialogs and make the direct API calls. Many private methods read fields that
 * fetchDetailResponse assigns, such as the *Send values, excDate, excType and attachmentTemp.
 * Their !! operators throw if those methods run before a detail response has been handled at least
 * once.
 */
class ExceptionalDetailFragment : BaseFragment(),
    ExceptionalDetailContract.View {

    /**
     * Created together with the fragment and given this instance. refreshDetail, the approve and
     * reject dialogs (apiApproval), the revise dialog (apiRevision) and attachment deletion after
     * an update (apiDeleteAttachment) all go through it.
     */
    val presenter = ExceptionalDetailPresenter(this)
    /**
     * Assigned in onAttach by casting the context. Because it is lateinit, touching it before
     * onAttach throws UninitializedPropertyAccessException, and pickers, dialogs, the database
     * helper and downloads all use it.
     */
    lateinit var mActivity: Activity
    private lateinit var rootView: View
    /**
     * Read from the "excId" argument in onCreateView and passed to both detail requests in
     * refreshDetail. If the argument is absent it stays null and is still sent.
     */
    private var excId: String? = null
    /**
     * Shared guard for onViewCreated and setUserVisibleHint, so whichever of them reaches
     * refreshDetail first sets it, and the other no longer loads.
     */
    private var hasLoadedOnce: Boolean = false
    /**
     * Starts true and is not reassigned anywhere in this class, so the check in onViewCreated
     * comes down to hasLoadedOnce alone.
     */
    private var isFirst: Boolean? = true
    /**
     * listApprover is rebuilt by setApprover on every detail response, and listRevision by
     * fetchRevisionResponse. Each is cleared first, so repeated loads do not stack rows.
     */
    private var listApprover = ArrayList<ApproverData>()
    private var listRevision = ArrayList<ApproverData>()
    /**
     * Filled in place, cleared and then appended to, by checkListType, apiListType and
     * apiListInitType. adapterExceptionalType is built over this same list object, so
     * notifyDataSetChanged is enough to show new contents without a new adapter.
     */
    private var exceptionalTypes = ArrayList<ExceptionalType>()
    private var dialogApprove: androidx.appcompat.app.AlertDialog? = null
    private var dialogRevise: androidx.appcompat.app.AlertDialog? = null
    private var dialogReject: androidx.appcompat.app.AlertDialog? = null
    private var adapterApproval: ApprovalHistoryAdapter? = null
    private var adapterRevision: ApprovalHistoryAdapter? = null
    /**
     * These four come from the last detail response and are read only by setDataExceptional and
     * setDataRevise. There, !! throws a NullPointerException if a dialog is confirmed before the
     * detail has arrived or while the response left them null.
     */
    private var approvedBySend: Int? = null
    private var approvedLevelSend: Int? = null
    private var excTokenSend: String? = null
    private var typeSend: String? = null
    /**
     * Snapshot of the loaded request. showEditDialog copies it into fresh views each time it
     * opens, so changes made in a cancelled dialog do not carry over to the next opening.
     */
    private var excType: String? = null
    private var excDate: String? = null
    private var excStart: String? = null
    private var excEnd: String? = null
    private var excDescription: String? = null
    /**
     * The chosen start and end office names, sent as excFirstLocation and excLastLocation. Being
     * public, they, like etStartLocation and etEndLocation, can be reached by code holding this
     * fragment, which ExceptionalLocationClickListener receives.
     */
    var locationNameStart: String? = null
    /**
     * These point into the edit dialog currently shown and are reassigned on every showEditDialog
     * call. The time picker's choose button writes its text through them.
     */
    private var addEtStartTime: EditText? = null
    private var addEtEndTime: EditText? = null
    private var addEtDescription: EditText? = null
    var etStartLocation: EditText? = null
    /**
     * Id and name of the type whose name equals the value being matched, set while a type list is
     * built and sent in the update. If no name matches, the previous values stay. A null id is
     * written into the payload as the text "null", because toString on a null Int gives that.
     */
    private var addExceptionalTypeID: Int? = null
    private var addExceptionalTypeName: String? = null
    private var dateStartFormatted: String? = null
    private var tvDateDialog: TextView? = null
    private var iconErrorDate: ImageView? = null
    private var editIconErrorDate: ImageView? = null
    /**
     * These identify the request in EditExceptionalPayload. An approval status of 4 is what turns
     * excRevise on.
     */
    private var exceptionalID: String? = null
    private var exceptionalToken: String? = null
    private var exceptionalStatusApproval: Int? = null
    var locationNameEnd: String? = null
    private var buttonSupport: RelativeLayout? = null
    private var rvEditExcept: RecyclerView? = null
    private var containerTime: LinearLayout? = null
    /**
     * A single field is shared by the location, date and time sheets, and each show replaces it.
     * The picker's choose button and the calendar listener dismiss whatever sheet is stored here
     * at that moment.
     */
    lateinit var bottomSheetDialog: BottomSheetDialog
    /**
     * createdAt, userName, approvalStatus and accIdRequest feed the first row that setApprover
     * builds and the adapter it creates. All are set in fetchDetailResponse just before
     * setApprover runs.
     */
    private var createdAt: String? = null
    private var userName: String? = null
    private var accIdRequest: Int? = null
    private var approvalStatus: Int? = null
    private var adapterExceptionalType: ExceptionalTypeAdapter? = null
    /**
     * Picker indexes, not 24-hour values: hour 1..12, minute 0..59, type 0 for AM and 1 for PM.
     * They are filled from the dialog text by initStartTimeEdit and initEndTimeEdit, updated by
     * the choose button, and read back by initValuePicker. For example, 17:05 is stored as hour 5,
     * minute 5, type 1.
     */
    private var startTimeHour: Int = 0
    private var startTimeMinute: Int = 0
    private var startTimeType: Int = 0
    private var endTimeHour: Int = 0
    private var endTimeMinute: Int = 0
    private var endTimeType: Int = 0
    /**
     * Counts finished uploads, whether they succeeded, got a non-200 reply or failed. The update
     * click resets it to 0, and checkIsDone compares it with attachmentAdd.size.
     */
    private var isCounter: Int = 0
    /**
     * Holds year, zero-based month (Calendar.MONTH) and day of month. It is empty until
     * initValueCalendar or a calendar pick fills it, and showDateDialog only presets the calendar
     * when it is not empty.
     */
    private var currDate: HashMap<String, Int> = HashMap()
    /**
     * Reloaded from the local database by getOffices every time the edit dialog opens. It is what
     * the location sheet lists.
     */
    private var offices: ArrayList<OfficeSite>? = arrayListOf()
    private var locationAdapter = LocationAdapter()
    private var attchAdapter = TaskAttchAdapter()
    /**
     * Rows for the attachment strip of the detail screen, rebuilt on every detail response that
     * carries attachments.
     */
    private var detailAttachment = arrayListOf<AttachmentAnnouncement>()
    /**
     * Shared by the approve, reject and revise buttons. It starts at construction time, so taps
     * within 300 ms of the fragment being created are ignored as well.
     */
    private var mLastClickTime: Long = System.currentTimeMillis()
    private val CLICK_TIME_INTERVAL: Long = 300

    var etEndLocation: EditText? = null

    /**
     * attachmentAdd holds local files picked in the current edit session, which are uploaded when
     * the user presses update. attachmentAddToSubmit holds the file names returned by successful
     * uploads and goes into the payload's attachments.
     */
    private val attachmentAdd: ArrayList<AttachmentSummary> = arrayListOf()
    private val attachmentAddToSubmit: ArrayList<String> = arrayListOf()

    /**
     * attachmentEdit is what the dialog's list shows: kept server files plus new picks.
     * attachmentDelete collects server attachments removed in the dialog, which are deleted only
     * after a 200 update. attachmentTemp holds the last detail response's attachments and is used
     * to tell server files from new ones.
     */
    private val attachmentEdit: ArrayList<AttachmentSummary> = arrayListOf()
    private val attchEditAdapter: AttachmentListAdapter = AttachmentListAdapter()
    private val attachmentDelete: ArrayList<AttachmentExceptional> = arrayListOf()
    private var attachmentTemp: List<AttachmentExceptional> = listOf()
    /**
     * dialogEditExcept is the open edit dialog, dismissed after a successful update. dialogAvi
     * holds the most recently created progress dialog, and both dismissLoading and
     * hideLoadingDialog act on that one.
     */
    private var dialogEditExcept: androidx.appcompat.app.AlertDialog? = null
    private var dialogAvi: androidx.appcompat.app.AlertDialog? = null

    companion object {
        /**
         * Request code given to startActivityForResult in openFilePicker and matched in
         * onActivityResult.
         */
        const val EXCEPT_FILE_CODE: Int = 12
        /**
         * Labels for the AM/PM picker, where index 0 is "AM" and 1 is "PM". HourTypes gives one
         * label per hour value 1..12, so value 1 shows "01" and 12 shows "12".
         */
        private val DayTypes = arrayOf("AM", "PM")
        private val HourTypes = arrayOf(
            "01", "02", "03", "04", "05", "06",
            "07", "08", "09", "10", "11", "12"
        )
        /**
         * Shared by every instance and filled by initPicker. Since mutableSetOf keeps insertion
         * order and ignores duplicates, calls after the first add nothing and the set stays at the
         * 60 labels "00".."59".
         */
        private val TimeTypes = mutableSetOf<String>()
    }

    /**
     * Fetches the exceptional types for the edit dialog when checkListType finds no cached list.
     * It flags the type named typeName as selected and records its id and name. For example, with
     * three types where only the second is named typeName, the flags become false, true, false and
     * addExceptionalTypeID takes the second item's id. The edit-layout loader is then hidden, the
     * list shown, and the list stored as JSON for later dialogs.
     */
    private fun apiListInitType(view: View, typeName: String) {
        exceptionalTypes.clear()
        val params = hashMapOf<String, String?>(
            "token" to PrefsHelperB.token,
            "cus_id" to PrefsHelperB.cusId
        )

        ApiClient().apiService.listExceptionalType(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ExceptionalTypeResponse> {
                override fun onSubscribe(d: Disposable) {
                    setCurrentDisposable(d)
                }

                @SuppressLint("NotifyDataSetChanged")
                override fun onNext(t: ExceptionalTypeResponse) {
                    if (t.data != null) {
                        val data = t.data

                        // The adapter notify, the visibility switch and the preference write all
                        // sit inside the loop, so they repeat for every item. The stored JSON is
                        // the list built so far, and after the last item it holds the whole list.
                        for (item in data) {

                            val type: ExceptionalType;
                            if (item.excTypeName == typeName) {
                                type = ExceptionalType(
                                    item.excTypeId.toString(),
                                    item.excTypeName,
                                    item.excTypeStatus,
                                    true
                                )
                            } else {
                                type = ExceptionalType(
                                    item.excTypeId.toString(), item.excTypeName,
                                    item.excTypeStatus, false
                                )
                            }

                            exceptionalTypes.add(type)

                            if (item.excTypeName.equals(typeName)) {
                                addExceptionalTypeID = item.excTypeId
                                addExceptionalTypeName = item.excTypeName
                            }

                            adapterExceptionalType?.notifyDataSetChanged()
                            view.findViewById<LinearLayout>(R.id.typeRecycler_loading_edit).visibility =
                                View.GONE

                            view.findViewById<RecyclerView>(R.id.typeRecyclerEdit).visibility =
                                View.VISIBLE

                            //SAVE LIST TYPE IN SHARED PREFERENCES
                            val sp =
                                getActivity()?.getSharedPreferences("PREFS_TYPES", Context.MODE_PRIVATE)
                            val editor = sp?.edit()
                            val gson: Gson = Gson()
                            val jsonData = gson.toJson(exceptionalTypes)
                            editor?.putString("timesheet_type", jsonData)
                            editor?.apply()

                        }
                    }
                }

                // On failure, the loader stays visible and the previous addExceptionalTypeID is
                // kept, since the list was cleared before the request.
                override fun onError(e: Throwable) {
                    showToast("apiListTypeInit onError: " + e.message)
                }

                // Repeats the lookup over the finished list, converting the stored String id back
                // to Int. It stops at the first match, whereas the loop in onNext leaves the last
                // match in place when two names are equal.
                override fun onComplete() {
                    for (item in exceptionalTypes) {
                        if (typeName == item.excTypeName) {
                            addExceptionalTypeID = item.excTypeId.toInt()
                            addExceptionalTypeName = item.excTypeName
                            break
                        }
                    }
                }
            })

    }

    /**
     * Same request as apiListInitType, but for the add layout's views. It preselects "No
     * Attendance Record" instead of a given value, and notifies, shows and caches once after the
     * loop. checkListType calls it when the tag is "add" and nothing is cached.
     */
    private fun apiListType(view: View) {
        exceptionalTypes.clear()
        val params = hashMapOf<String, String?>(
            "token" to PrefsHelperB.token,
            "cus_id" to PrefsHelperB.cusId
        )

        ApiClient().apiService.listExceptionalType(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ExceptionalTypeResponse> {
                override fun onSubscribe(d: Disposable) {
                    setCurrentDisposable(d)
                }

                @SuppressLint("NotifyDataSetChanged")
                override fun onNext(t: ExceptionalTypeResponse) {
                    var strResponse: String = t.data.toString()
                    if (t.data != null) {
                        val data = t.data

                        for (item in data) {
                            val type: ExceptionalType;
                            if (item.excTypeName == "No Attendance Record") {
                                type = ExceptionalType(
                                    item.excTypeId.toString(),
                                    item.excTypeName,
                                    item.excTypeStatus,
                                    true
                                )
                            } else {
                                type = ExceptionalType(
                                    item.excTypeId.toString(), item.excTypeName,
                                    item.excTypeStatus, false
                                )
                            }

                            exceptionalTypes.add(type)

                            if (item.excTypeName.equals("No Attendance Record")) {

                                addExceptionalTypeID = item.excTypeId
                                addExceptionalTypeName = item.excTypeName
                            }

                        }

                        adapterExceptionalType?.notifyDataSetChanged()
                        view.findViewById<LinearLayout>(R.id.typeRecycler_loading).visibility =
                            View.GONE

                        view.findViewById<RecyclerView>(R.id.typeRecycler).visibility = View.VISIBLE

                        // SAVE LIST TYPE IN SHARED PREFERENCES
                        val sp = getActivity()?.getSharedPreferences("PREFS_TYPES", Context.MODE_PRIVATE)
                        val editor = sp?.edit()
                        val gson: Gson = Gson()
                        val jsonData = gson.toJson(exceptionalTypes)
                        editor?.putString("timesheet_type", jsonData)
                        editor?.apply()

                    }


                }

                override fun onError(e: Throwable) {
                    showToast("apiListType error: " + e.message)
                }

                override fun onComplete() {}
            })

    }

    /**
     * Builds EditExceptionalPayload from the dialog's views and the loaded fields, then sends it.
     * It runs straight from the update click when no new files were picked, or from checkIsDone
     * once every upload has called back, so attachmentAddToSubmit is complete by then. The date
     * text and both time texts go through DateUtils.parse with the source and target patterns
     * shown.
     */
    private fun apiUpdateExceptional() {
        //Get Date
        var startDateFinal = DateUtils.parse(
            tvDateDialog?.text.toString(), "dd MMM yyyy",
            "yyyy-MM-dd"
        )

        //Get type
        var approvalSend: Boolean = false


        //Get Time
        var startTimeFinal = DateUtils.parse(
            addEtStartTime?.text.toString(), "H:m",
            "HH:mm"
        )

        var endTimeFinal = DateUtils.parse(
            addEtEndTime?.text.toString(), "H:m",
            "HH:mm"
        )


        // excRevise is true only when the loaded request has approval status 4. The same flag
        // later decides whether the email and notification payloads in the response are sent.
        if (exceptionalStatusApproval == 4) approvalSend = true

        // cusId and accountId call toInt on nullable preference strings: null stays null, and a
        // non-numeric value throws NumberFormatException. The description is trimmed. attachments
        // carries only names of files uploaded in this session, not server files that were kept.
        val params = EditExceptionalPayload(
            token = PrefsHelperB.token,
            cusId = PrefsHelperB.cusId?.toInt(),
            exceptionalId = exceptionalID,
            accountId = PrefsHelperB.accountId?.toInt(),
            excTypeId = addExceptionalTypeID.toString(),
            excTypeName = addExceptionalTypeName,
            excToken = exceptionalToken,
            excDate = startDateFinal,
            excStart = startTimeFinal,
            excEnd = endTimeFinal,
            excDescription = addEtDescription?.text.toString().trim(),
            excRevise = approvalSend,
            appName = "Workforce Management Systems",
            emailUrl = "wms",

            excFirstLocation = locationNameStart,
            excLastLocation = locationNameEnd,
            attachments = attachmentAddToSubmit,
        )

        ApiClient().apiService.editExceptional(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<SubmissionAddResponse> {
                override fun onSubscribe(d: Disposable) {
                    setCurrentDisposable(d)
                }

                // The progress dialog is hidden first, so it closes whether the response code is
                // 200 or not.
                override fun onNext(response: SubmissionAddResponse) {
                    hideLoadingDialog()
                    val responseCode = response.responseCode
                    val message = response.message
                    if (responseCode == 200) {
                        dialogEditExcept?.dismiss()
                        // Deletion requests for server files removed in the dialog are sent only
                        // after the update has returned 200.
                        if (!attachmentDelete.isNullOrEmpty()) {
                            // Each removed server file becomes an AttachmentFileDelete built from
                            // its own cus_id, id and exceptional_id plus the session token.
                            // token!! throws if no token is stored. The deletes go out through the
                            // presenter one after another, without waiting for each other or for
                            // the reload below.
                            for (item in attachmentDelete) {
                                val cus_id = item.cus_id
                                val id = item.id
                                val exceptional_id = item.exceptional_id
                                val token = PrefsHelperB.token!!

                                val paramsAttachment = AttachmentFileDelete(cus_id, id, exceptional_id, token)

                                presenter.apiDeleteAttachment(paramsAttachment)
                            }
                        }
                        // Every email and notification payload in the response gets its own
                        // request. Failures only show a toast and do not stop the rest.
                        if (approvalSend) {
                            if (response.email != null) {
                                response.email.forEach { sendEmail(it) }
                            }
                            if (response.notif != null) {
                                response.notif.forEach { sendNotif(it) }
                            }
                        }

                        if (response.messageDetail != null) {
                            val msgDetail = response.messageDetail
                            showToast(msgDetail)
                        }
                        // Reloads the detail and revision history and marks the hosting activity's
                        // result as OK.
                        finishApprovalTimesheet()
                    } else {
                        showToast("UpdateExceptional: $message")
                    }
                }

                // The edit dialog stays open on error, so the user can press update again. That
                // click resets isCounter and attachmentAddToSubmit, and new files are uploaded
                // again.
                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    showToast("UpdateExceptional onError: " + e.message)
                }

                override fun onComplete() {}
            })

    }

    private fun apiUpload(file: File?) {

        val requestBody: MultipartBody.Builder =
            MultipartBody.Builder().setType(MultipartBody.FORM)


        if (file != null) {
            val ext = AppInfo.getFileExtension(file)
            val type = ext.lowercase(Locale.getDefault())

            val imageBody = RequestBody.create(MediaType.parse("image/*"), file)
            val pdfBody = RequestBody.create(MediaType.parse("application/pdf"), file)

            if (type == "jpg" || type == "jpeg" || type == "png") {
                requestBody.addFormDataPart(
                    "fileKey", file.name, imageBody
                )
            }

            if (type == "pdf") {
                requestBody.addFormDataPart(
                    "fileKey", file.name, pdfBody
                )
            }

        }

        // A missing token is sent as an empty field through orEmpty, while cusId!! throws when no
        // customer id is stored.
        requestBody.addFormDataPart("token", PrefsHelperB.token.orEmpty())
        requestBody.addFormDataPart("cus_id", PrefsHelperB.cusId!!)


        val apiService = ApiClient().apiService
        apiService.uploadExceptional(requestBody.build())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<LeaveUploadResponse> {
                override fun onSubscribe(d: Disposable) {
                    setCurrentDisposable(d)
                }

                // Every outcome, whether success, a non-200 code or onError, increments isCounter
                // and calls checkIsDone, so one bad upload does not block the update. With three
                // files where the second returns 500, the counter still reaches 3 and the update
                // carries only the first and third names.
                override fun onNext(response: LeaveUploadResponse) {
                    if (response.responseCode == 200) {
                        attachmentAddToSubmit.add(response.fileName)
                    } else {
                        showToast("Code: " + response.responseCode + "Message: " + response.message)
                    }
                    isCounter = isCounter.plus(1)
                    checkIsDone()
                }

                override fun onError(e: Throwable) {
                    showToast("OnError: " + e.message)
                    isCounter = isCounter.plus(1)
                    checkIsDone()
                }

                override fun onComplete() {}
            })

    }

    /**
     * Opens a bottom sheet listing the offices that getOffices loaded, with the current start or
     * end name passed to the adapter as the selection. Any value of which other than "start" is
     * treated as the end location. Typing in the search bar filters the adapter on every change.
     */
    @SuppressLint("InflateParams")
    private fun bottomSheetLocation(which: String) {
        // Create a View object yourself through inflater
        val view = layoutInflater.inflate(R.layout.dialog_location, null)

        bottomSheetDialog = BottomSheetDialog(view.context)
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()
        bottomSheetDialog.setCancelable(false)
        bottomSheetDialog.setCanceledOnTouchOutside(true)

        view.findViewById<RecyclerView>(R.id.rv_location).apply {
            layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
            adapter = locationAdapter
        }

        if (which == "start") {
            locationAdapter.setList(offices as ArrayList<OfficeSite>, locationNameStart)
        } else {
            locationAdapter.setList(offices as ArrayList<OfficeSite>, locationNameEnd)
        }

        locationAdapter.notifyDataSetChanged()
        // The click listener is given which and this fragment. positionSelected is read after
        // setList, so the list scrolls to the row matching the current name.
        locationAdapter.setOnItemClickListener(ExceptionalLocationClickListener(which, this))
        view.findViewById<RecyclerView>(R.id.rv_location)
            .scrollToPosition(locationAdapter.positionSelected)

        // Search location bar
        view.findViewById<EditText>(R.id.search_text).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                locationAdapter.getFilter(s.toString())
            }
        })
    }

    /**
     * Shows the dialog's attachment list only when it has entries and hands the adapter the same
     * list object each time. Call it after any change to attachmentEdit.
     */
    private fun checkAttachmentEdit() {
        if (attachmentEdit.size > 0) {
            rvEditExcept?.visibility = View.VISIBLE
        } else {
            rvEditExcept?.visibility = View.GONE
        }
        attchEditAdapter.setList(attachmentEdit)
    }

    /**
     * Maps a URL to the first part of its MIME type. For ".../photo.png", getMimeTypeFromExtension
     * gives "image/png", so the result is "image". It returns null when no extension can be taken
     * or the extension is unknown. getFileExtensionFromUrl gives an empty extension for names with
     * characters such as spaces, which is why callers replace spaces with %20 first.
     */
    private fun checkFileType(url: String): String? {
        val mimeType = when (val extension = MimeTypeMap.getFileExtensionFromUrl(url)) {
            null -> null
            else -> {
                // Let the system figure it out
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            }
        }

        return mimeType?.substringBefore("/")
    }

    /**
     * Each upload callback calls this once, so the counter equals attachmentAdd.size exactly at
     * the last callback to arrive. The update click calls apiUpdateExceptional itself when there
     * are no new files, so that case never needs this check.
     */
    private fun checkIsDone() {
        if (isCounter == (attachmentAdd.size)) {
            apiUpdateExceptional()
        }
    }

    /**
     * Fills the type list from the JSON cached under "timesheet_type" in PREFS_TYPES, flagging and
     * recording the type whose name equals value. The tag picks which layout's loader and recycler
     * to switch: "add" for the add layout, anything else for the edit layout. If nothing is
     * cached, getString returns the "" default, and the list is fetched from the server with the
     * matching layout's method.
     */
    private fun checkListType(v: View, value: String, tag: String) {

        val sp = getActivity()?.getSharedPreferences("PREFS_TYPES", Context.MODE_PRIVATE)
        val gson: Gson = Gson()

        val jsonData: String? = sp?.getString("timesheet_type", "")

        if (jsonData != "") {

            exceptionalTypes.clear()

            val typeArray: ArrayList<ExceptionalType> =
                gson.fromJson<ArrayList<ExceptionalType>>(jsonData!!)

            typeArray.forEach {
                val type: ExceptionalType;
                if (it.excTypeName == value) {
                    type = ExceptionalType(it.excTypeId, it.excTypeName, it.excTypeStatus, true)
                } else {
                    type = ExceptionalType(it.excTypeId, it.excTypeName, it.excTypeStatus, false)
                }

                exceptionalTypes.add(type)

                if (it.excTypeName.equals(value)) {
                    addExceptionalTypeID = it.excTypeId.toInt()
                    addExceptionalTypeName = it.excTypeName
                }

            }

            adapterExceptionalType?.notifyDataSetChanged()

            if (tag == "add") {
                v.findViewById<LinearLayout>(R.id.typeRecycler_loading).visibility = View.GONE
                v.findViewById<RecyclerView>(R.id.typeRecycler).visibility = View.VISIBLE
            } else {
                v.findViewById<LinearLayout>(R.id.typeRecycler_loading_edit).visibility =
                    View.GONE
                v.findViewById<RecyclerView>(R.id.typeRecyclerEdit).visibility = View.VISIBLE
            }

        } else {
            if (tag == "add") {
                apiListType(v)
            } else {
                apiListInitType(v, value)
            }
        }
    }

    /**
     * Wires the edit dialog's date, time, location and update controls. The update button only
     * proceeds when validateEdit passes, and it resets the counter and the submitted-name list
     * before any upload starts.
     */
    private fun dialogEditOnClick(v: View) {

        v.findViewById<LinearLayout>(R.id.edit_exc_relativeDate).setOnClickListener {
            showDateDialog()
        }

        //Start Time
        v.findViewById<EditText>(R.id.edit_exc_etStartTime).setOnClickListener {
            showTimePickerBottom("start")
        }

        //End Time
        v.findViewById<EditText>(R.id.edit_exc_etEndTime).setOnClickListener {
            showTimePickerBottom("end")
        }

        //Update Button
        v.findViewById<Button>(R.id.rl_update_exceptional).setOnClickListener {
            if (validateEdit(v)) {
                isCounter = 0
                attachmentAddToSubmit.clear()
                showLoadingDialog()
                // With two picked files, both apiUpload calls start at once and finish in any
                // order. The update is sent from whichever callback brings isCounter to 2.
                if (!attachmentAdd.isNullOrEmpty()) {
                    attachmentAdd.forEach {
                        apiUpload(File(it.filepath))
                    }
                } else {
                    apiUpdateExceptional()
                }

            }

        }

        //Start Location
        v.findViewById<EditText>(R.id.edit_exc_etStartLocation).setOnClickListener {
            bottomSheetLocation("start")
        }

        //End Location
        v.findViewById<EditText>(R.id.edit_exc_etEndLocation).setOnClickListener {
            bottomSheetLocation("end")
        }

    }

    /**
     * Closes the progress dialog stored in dialogAvi without checking whether it is showing.
     * fetchDetailResponse calls it on arrival.
     */
    private fun dismissLoading() {
        dialogAvi?.dismiss()
    }

    /**
     * The anonymous TypeToken subclass carries the full generic type ArrayList<ExceptionalType>,
     * which erasure would drop, so Gson builds ExceptionalType objects rather than generic maps.
     */
    private inline fun <reified T> Gson.fromJson(json: String): ArrayList<ExceptionalType> =
        this.fromJson<ArrayList<ExceptionalType>>(
            json,
            object : TypeToken<ArrayList<ExceptionalType>>() {}.type
        )

    /**
     * Clears offices and reloads every row from the local database, reading columns by name. The
     * Range lint check is suppressed because getColumnIndex can return -1 for a missing column.
     */
    @SuppressLint("Range")
    private fun getOffices() {
        offices!!.clear()
        val dbHelper = SqlDatabaseOpenHelper(mActivity, null)
        val cursor: Cursor? = dbHelper.getAllOffice()
        // cursor!! throws if the helper returns null. An empty cursor skips the loop, and
        // otherwise moveToFirst plus do/while visits each row once. Cursor and helper are closed
        // in both cases.
        if (cursor!!.count > 0) {
            cursor.moveToFirst()
            do {
                offices!!.add(
                    OfficeSite(
                        cursor.getString(cursor.getColumnIndex("office_site")),
                        cursor.getString(cursor.getColumnIndex("office_lat")),
                        cursor.getString(cursor.getColumnIndex("office_long")),
                        cursor.getString(cursor.getColumnIndex("office_radius")),
                        cursor.getString(cursor.getColumnIndex("office_id")),
                        false,
                        false
                    )
                )
            } while (cursor.moveToNext())
        }
        cursor.close()
        dbHelper.close()
    }

    /**
     * Starts a clean attachment session each time the edit dialog opens by clearing
     * attachmentEdit, attachmentAdd and attachmentDelete. showEditDialog then refills
     * attachmentEdit from attachmentTemp.
     */
    private fun initAttachmentRvEdit() {
        attachmentEdit.clear()
        attachmentAdd.clear()
        attachmentDelete.clear()
        rvEditExcept?.layoutManager =
            LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        rvEditExcept?.adapter = attchEditAdapter
        attchEditAdapter.setList(attachmentEdit)
        attchEditAdapter.setOnItemClickListener(object : AttachmentListAdapter.OnItemClickListener {
            // The match in the delete handler is by name. Server entries were added with file_name
            // as their filename, while picked files use their full local path, so a new pick is
            // looked up in attachmentTemp and then dropped from attachmentAdd.
            override fun onDeleteItem(view: View, item: AttachmentSummary, position: Int) {
                attachmentEdit.remove(item)
                // Files already stored on the server are deleted on update, new ones are just dropped
                val existing = attachmentTemp.firstOrNull { it.file_name == item.filename }
                if (existing != null) {
                    attachmentDelete.add(existing)
                } else {
                    attachmentAdd.remove(item)
                }
                checkAttachmentEdit()
            }
        })
        checkAttachmentEdit()
    }

    /**
     * The choose button turns the picker state into "HH:mm" text and keeps the raw indexes so the
     * picker reopens where it was left. For example, hour 5, minute 5, type PM gives toHourString
     * "17" and toMinuteString "05", so "17:05". The four preset buttons only move the pickers, and
     * choose still has to be pressed.
     */
    @SuppressLint("SetTextI18n")
    private fun initButtons(v: View, tag: String) {
        //Save time picked
        v.findViewById<Button>(R.id.picker_choose).setOnClickListener {
            val hour: String = toHourString(
                v.findViewById<NumberPicker>(R.id.picker_hour).value,
                v.findViewById<NumberPicker>(R.id.picker_daytype).value
            )
            val minute: String = toMinuteString(
                v.findViewById<NumberPicker>(R.id.picker_minute).value
            )
            if (tag == "start") {
                // Update value index for start
                startTimeHour = v.findViewById<NumberPicker>(R.id.picker_hour).value
                startTimeMinute = v.findViewById<NumberPicker>(R.id.picker_minute).value
                startTimeType = v.findViewById<NumberPicker>(R.id.picker_daytype).value

                // addEtStartTime!! assumes the edit dialog has set the field, which holds because
                // the time sheet is opened only from that dialog's time fields.
                addEtStartTime!!.setText("$hour:$minute") // Set Text from picker
            } else {
                //Update value index for end
                endTimeHour = v.findViewById<NumberPicker>(R.id.picker_hour).value
                endTimeMinute = v.findViewById<NumberPicker>(R.id.picker_minute).value
                endTimeType = v.findViewById<NumberPicker>(R.id.picker_daytype).value

                addEtEndTime!!.setText("$hour:$minute") // Set Text from picker
            }
            bottomSheetDialog.dismiss()
        }

        //Button 1 of 8AM
        v.findViewById<Button>(R.id.option_1_btn).setOnClickListener {
            selectOpt(v, "op1")
        }

        //Button 2 of 5PM
        v.findViewById<Button>(R.id.option_2_btn).setOnClickListener {
            selectOpt(v, "op2")
        }

        //Button 3 of 6PM
        v.findViewById<Button>(R.id.option_3_btn).setOnClickListener {
            selectOpt(v, "op3")
        }

        //Button 4 of 8PM
        v.findViewById<Button>(R.id.option_4_btn).setOnClickListener {
            selectOpt(v, "op4")
        }
    }

    /**
     * Presets the picker to the device's current time when the field is still empty. 14:05 becomes
     * PM, 2, 05, and midnight becomes AM, 12, which matches toHourString reading it back as "00".
     */
    private fun initDateNow(v: View) {
        val hour: Int = Date().hours
        val minute: Int = Date().minutes
        val hourString: String = hour.toString()
        val minuteString: String = minute.toString()

        val time: String = "$hourString and $minuteString"
        var hourInt: Int = 0

        if (hour >= 12) {
            v.findViewById<NumberPicker>(R.id.picker_daytype).value = 1

            if (hour != 0) {
                when (hour) {
                    13 -> hourInt = 1
                    14 -> hourInt = 2
                    15 -> hourInt = 3
                    16 -> hourInt = 4
                    17 -> hourInt = 5
                    18 -> hourInt = 6
                    19 -> hourInt = 7
                    20 -> hourInt = 8
                    21 -> hourInt = 9
                    22 -> hourInt = 10
                    23 -> hourInt = 11
                    else -> hourInt = 12
                }
            } else {
                hourInt = 12
            }

            v.findViewById<NumberPicker>(R.id.picker_hour).value = hourInt
        } else {
            v.findViewById<NumberPicker>(R.id.picker_daytype).value = 0
            // AM keeps hours 1..11 as they are, and hour 0 is shown as 12.
            v.findViewById<NumberPicker>(R.id.picker_hour).value = if (hour != 0) hour else 12
        }
        // The minute picker's range starts at 0, so the current minute is already its value.
        v.findViewById<NumberPicker>(R.id.picker_minute).value = minute
    }

    /**
     * Same conversion and empty-field rule as initStartTimeEdit, applied to the end field. "09:45"
     * stays AM with hour 9, and "23:00" becomes PM with hour 11.
     */
    private fun initEndTimeEdit() {
        if (addEtEndTime?.text.isNullOrEmpty()) return
        val hour = Integer.parseInt(addEtEndTime?.text.toString().take(2))
        val minute = Integer.parseInt(addEtEndTime?.text.toString().takeLast(2))

        // Noon reaches the else branch of the when and becomes 12 PM, matching toHourString(12, 1)
        // = "12".
        if (hour >= 12) {
            endTimeType = 1

            var hourInt: Int = 2

            if (hour != 0) {
                when (hour) {
                    13 -> hourInt = 1
                    14 -> hourInt = 2
                    15 -> hourInt = 3
                    16 -> hourInt = 4
                    17 -> hourInt = 5
                    18 -> hourInt = 6
                    19 -> hourInt = 7
                    20 -> hourInt = 8
                    21 -> hourInt = 9
                    22 -> hourInt = 10
                    23 -> hourInt = 11
                    else -> hourInt = 12
                }
            } else {
                hourInt = 12
            }

            endTimeHour = hourInt
        } else {
            endTimeType = 0
            endTimeHour = if (hour != 0) hour else 12
        }
        endTimeMinute = minute

    }

    /**
     * Sets the font, range and labels of the three pickers. Each label array has one entry per
     * value in its range: 2 for AM/PM, 12 for 1..12 and 60 for 0..59. That is why the minute
     * labels are rebuilt from TimeTypes to exactly 60 strings.
     */
    private fun initPicker(v: View) {
        val cat_regular = Typeface.createFromAsset(v.context.assets, "fonts/OpenSans-Regular.ttf")

        //AM or PM Picker
        v.findViewById<NumberPicker>(R.id.picker_daytype).typeface = cat_regular
        v.findViewById<NumberPicker>(R.id.picker_daytype).minValue = 0
        v.findViewById<NumberPicker>(R.id.picker_daytype).maxValue = 1
        v.findViewById<NumberPicker>(R.id.picker_daytype).displayedValues = DayTypes

        //Hours Picker
        v.findViewById<NumberPicker>(R.id.picker_hour).typeface = cat_regular
        v.findViewById<NumberPicker>(R.id.picker_hour).minValue = 1
        v.findViewById<NumberPicker>(R.id.picker_hour).maxValue = 12
        v.findViewById<NumberPicker>(R.id.picker_hour).displayedValues = HourTypes

        //Minutes Picker
        v.findViewById<NumberPicker>(R.id.picker_minute).typeface = cat_regular
        v.findViewById<NumberPicker>(R.id.picker_minute).minValue = 0
        v.findViewById<NumberPicker>(R.id.picker_minute).maxValue = 59
        for (i in 0..59) {
            if (i <= 9) {
                TimeTypes.add("0$i")

            } else {
                TimeTypes.add(i.toString())
            }
        }
        // The set prints as "[00, 01, ..., 59]". Dropping the first and last characters and
        // splitting on ", " yields the 60 labels in order.
        val str = TimeTypes.toString().substring(1, TimeTypes.toString().length - 1)
        val split = str.split(", ").toTypedArray()
        v.findViewById<NumberPicker>(R.id.picker_minute).displayedValues = split
    }

    /**
     * Reads the field back into picker indexes. The text must start and end with two digits
     * ("HH:mm"), because take(2) and takeLast(2) are parsed as integers. For example "17:05" gives
     * type PM, hour 5, minute 5, and "00:30" gives AM, 12, 30. An empty field (a type without
     * times) is left alone: its picker opens at the current time.
     */
    private fun initStartTimeEdit() {
        if (addEtStartTime?.text.isNullOrEmpty()) return
        val hour = Integer.parseInt(addEtStartTime?.text.toString().take(2))
        val minute = Integer.parseInt(addEtStartTime?.text.toString().takeLast(2))

        // Noon goes through the same mapping as in initEndTimeEdit and ends as hour 12, PM.
        if (hour >= 12) {
            startTimeType = 1

            var hourInt: Int = 2

            if (hour != 0) {
                when (hour) {
                    13 -> hourInt = 1
                    14 -> hourInt = 2
                    15 -> hourInt = 3
                    16 -> hourInt = 4
                    17 -> hourInt = 5
                    18 -> hourInt = 6
                    19 -> hourInt = 7
                    20 -> hourInt = 8
                    21 -> hourInt = 9
                    22 -> hourInt = 10
                    23 -> hourInt = 11
                    else -> hourInt = 12
                }
            } else {
                hourInt = 12
            }

            startTimeHour = hourInt
        } else {
            startTimeType = 0
            startTimeHour = if (hour != 0) hour else 12
        }
        startTimeMinute = minute

    }

    /**
     * Parses excDate as "dd MMM yyyy" with Locale.US and stores year, zero-based month and day for
     * showDateDialog. For example, a date in March is stored with month 2. Text in any other
     * format makes parse throw a ParseException.
     */
    private fun initValueCalendar() {
        var date = SimpleDateFormat("dd MMM yyyy", Locale.US).parse(excDate)

        val cal = Calendar.getInstance()
        cal.time = date

        currDate = hashMapOf(
            "year" to cal[Calendar.YEAR],
            "month" to cal[Calendar.MONTH],
            "day" to cal[Calendar.DAY_OF_MONTH]
        )
    }

    /**
     * An empty field opens the picker at the current time through initDateNow. Otherwise the
     * stored indexes are used, which come from the dialog text through initStartTimeEdit or
     * initEndTimeEdit, or from the last choose press.
     */
    private fun initValuePicker(v: View, tag: String) {
        if (tag == "start") {
            if (addEtStartTime!!.text.toString() != "") {
                v.findViewById<NumberPicker>(R.id.picker_hour).value = startTimeHour
                v.findViewById<NumberPicker>(R.id.picker_minute).value = startTimeMinute
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = startTimeType
            } else {
                initDateNow(v)
            }

        } else {
            if (addEtEndTime!!.text.toString() != "") {
                v.findViewById<NumberPicker>(R.id.picker_hour).value = endTimeHour
                v.findViewById<NumberPicker>(R.id.picker_minute).value = endTimeMinute
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = endTimeType
            } else {
                initDateNow(v)
            }
        }

    }

    private fun openFilePicker() {
        var mimeTypes = arrayOf("image/png", "image/jpg", "image/jpeg", "application/pdf")
        var intent = Intent(Intent.ACTION_GET_CONTENT)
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
        startActivityForResult(intent, EXCEPT_FILE_CODE)
    }

    /**
     * Sends the detail and revision requests together. Their answers arrive independently in
     * fetchDetailResponse and fetchRevisionResponse, in either order.
     */
    private fun refreshDetail() {
        presenter.apiDetail(null, excId)
        presenter.apiDetailRevision(excId)
    }

    /**
     * Shows a spinner in the tapped attachment row, posts a "Download in progress" notification
     * whose tap opens the file, and starts the download into dirPath. The notification id comes
     * from the clock through toInt, which keeps the low 32 bits and can be negative. The same id
     * is handed to ExceptionalDownloadListener.
     */
    private fun requestDownload(
        url: String,
        dirPath: String,
        fileName: String,
        ext: String,
        view: View
    ) {
        val msg = "$url, $dirPath, $fileName, $ext"

        view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.VISIBLE
        view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
        view.findViewById<ImageView>(R.id.fileAttachmentIcon).visibility = View.GONE

        val downloadId: Int = System.currentTimeMillis().toInt()

        //Get URI
        val path = File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
        // Resolves to Documents/WMS/fileName, the same directory the attachment click passes as
        // dirPath, so the content URI points to where the download will land. The URI and its type
        // are built before the file exists.
        val file = File(path, fileName)

        val wmsPdf: Uri = FileProvider.getUriForFile(
            mActivity,
            "com.solroren.lm.wmsmobile_file",
            file
        )


        //Get Type
        val cR = getActivity()?.getContentResolver()
        val mime = cR?.getType(wmsPdf)

        //Set Intent
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(wmsPdf, mime)
        // Read permission on the content URI lets the app that opens the file read it through the
        // FileProvider.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            mActivity,
            0,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )

        val mBuilder = NotificationCompat.Builder(mActivity, "com.solroren.lm.wmsmobile")
            .setSmallIcon(R.mipmap.ic_axdif)
            .setContentTitle(fileName)
            .setContentText("Download in progress")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        // Notification channels exist only from Android O on. The channel uses the same id as the
        // builder, and creating it again with that id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence? = getActivity()?.getString(R.string.app_name)
            val description: String? = getActivity()?.getString(R.string.description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel =
                NotificationChannel("com.solroren.lm.wmsmobile", name, importance)
            channel.description = description
            val notificationManager: NotificationManager? =
                getActivity()?.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }

        val notificationManager =
            NotificationManagerCompat.from(mActivity) // notificationId is a unique int for each notification that you must define


        notificationManager.notify(downloadId, mBuilder.build())
        // The start, pause, cancel and progress listeners are empty, so completion and failure are
        // left to ExceptionalDownloadListener, which receives the builder, this fragment, the id,
        // the row view and the view intent.
        PRDownloader.download(url, dirPath, fileName)
            .build()
            .setOnStartOrResumeListener(object : OnStartOrResumeListener {
                override fun onStartOrResume() {

                }
            })
            .setOnPauseListener(object : OnPauseListener {
                override fun onPause() {

                }
            })
            .setOnCancelListener(object : OnCancelListener {
                override fun onCancel() {

                }
            })
            .setOnProgressListener(object : OnProgressListener {
                override fun onProgress(progress: Progress) {
                }
            })
            .start(ExceptionalDownloadListener(mBuilder, this, downloadId, view, intent))
    }

    /**
     * Resets all four preset buttons to the unselected look, then moves the pickers and highlights
     * the chosen one. The presets are 8:00 AM, 5:00 PM, 6:00 PM and 8:00 PM. For example, op2 sets
     * hour 5, minute 0, type 1, which the choose button turns into "17:00".
     */
    private fun selectOpt(v: View, tag: String) {
        //Reset All Button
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
     * Posts one email payload through the separate ApiClientEmail client and reads response_code
     * and message from the JSON body. A non-200 code or an unparsable body shows a toast. A
     * transport error also hides the progress dialog.
     */
    private fun sendEmail(mdl: EmailPayload) {
        ApiClientEmail().apiServiceEmail.sendEmail(mdl)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                    setCurrentDisposable(d)
                }

                override fun onNext(t: ResponseBody) {
                    var strResponse: String = t.toString()
                    try {
                        // t.string() consumes the body, so it is read only once, here.
                        val jsonResponse = JSONObject(t.string())
                        var responseCode = jsonResponse.getInt("response_code")
                        var message = jsonResponse.getString("message")

                        if (responseCode != 200) {
                            showToast("Send Email: $message, Response: $responseCode")
                        }
                    } catch (e: Exception) {
                        showToast("Send Email: " + e.message)
                    }

                }

                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    showToast("Send Email onError: " + e.message)
                }

                override fun onComplete() {}
            })
    }

    /**
     * Same handling as sendEmail, but through the main ApiClient. A 200 reply does nothing, and
     * any other code or a parse failure shows a toast.
     */
    private fun sendNotif(t: NotifPayload) {
        ApiClient().apiService.sendNotif(t)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                    setCurrentDisposable(d)
                }

                override fun onNext(t: ResponseBody) {
                    var strResponse: String = t.toString()
                    try {
                        val jsonResponse = JSONObject(t.string())
                        var responseCode = jsonResponse.getInt("response_code")
                        var message = jsonResponse.getString("message")
                        if (responseCode == 200) {

                        } else {
                            showToast("SendNotif: $message, Response: $responseCode")
                        }
                    } catch (e: Exception) {
                        showToast("SendNotif: " + e.message)
                    }

                }

                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    showToast("SendNotif onError: " + e.message)
                }

                override fun onComplete() {}
            })

    }

    /**
     * Rebuilds the approval history. The first row is the request itself, made from createdAt,
     * approvalStatus, userName and the signed-in account id, with false as its last argument. Each
     * approver then adds a row with true. createdAt, approvalStatus, userName and the stored
     * account id are forced with !!, so they must be set before this runs. A new adapter is
     * created with accIdRequest each time, and its edit tap opens showEditDialog.
     */
    private fun setApprover(approver: List<ApproverDetail>) {
        listApprover.clear()
        listApprover.add(
            ApproverData(
                getActivity()?.getString(R.string.timesheet),
                createdAt!!,
                "",
                approvalStatus!!,
                userName!!,
                PrefsHelperB.accountId!!.toInt(),
                false
            )
        )
        for (item in approver) {
            listApprover.add(
                ApproverData(
                    getActivity()?.getString(R.string.timesheet),
                    item.approvedDate,
                    item.approvedNote,
                    item.approvedStatus,
                    item.name,
                    item.accountId,
                    true
                )
            )
            if (item.approvedStatus == 0 || item.approvedStatus == 4) {

            } else if (item.approvedStatus == 3) {

            }
        }

        rootView.findViewById<RecyclerView>(R.id.rv_approval).apply {
            layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
            adapterApproval = ApprovalHistoryAdapter(listApprover, accIdRequest, mActivity)
            adapter = adapterApproval
        }
        adapterApproval?.setOnItemClickListener(object : ApprovalHistoryAdapter.OnItemClickListener {
            override fun onTapEdit(view: View, item: ApproverData, position: Int) {
                showEditDialog()
            }
        })
        adapterApproval?.notifyDataSetChanged()

    }

    /**
     * Sends a status change for this one request. It is a single ExcDataPayload built from the
     * loaded approver, level, token and type name, with empty leave, overtime and claim lists. The
     * approve dialog calls it with status 3 and an empty note, and the reject dialog with status 0
     * and the remark.
     */
    private fun setDataExceptional(note: String, status: Int) {
        val approvedBy = approvedBySend!!.toString()
        val approvedLevel = approvedLevelSend!!.toString()
        val excToken = excTokenSend
        val excTyeName = typeSend
        val exceptional = ExcDataPayload(approvedBy, approvedLevel, excToken!!, excTyeName!!)

        val exceptionalList = arrayListOf<ExcDataPayload>()
        val leaveList = arrayListOf<LeaveDataPayload>()
        val overtimeList = arrayListOf<OvertimeDataPayload>()
        val claimList = arrayListOf<ClaimDataPayload>()

        exceptionalList.add(exceptional)

        val params: ChangeStatusPayload = ChangeStatusPayload(
            appName = "Workforce Management Systems",
            cusId = PrefsHelperB.cusId!!.toInt(),
            emailUrl = "wms",
            excData = exceptionalList,
            leaveData = leaveList,
            otData = overtimeList,
            claimData = claimList,
            note = note,
            status = status,
            token = PrefsHelperB.token!!
        )

        presenter.apiApproval(params)
    }

    /**
     * Sends the request back for revision with the loaded approver id, the stored customer id and
     * the request token. As in setDataExceptional, !! throws when the detail has not provided
     * these values.
     */
    private fun setDataRevise(note: String) {
        val approvedBy = approvedBySend!!.toInt()
        val approveToken = PrefsHelperB.cusId!!.toInt()
        val excToken = excTokenSend

        val params = TimesheetRevisePayload(
            app_name = "Workforce Management Systems",
            approved_by = approvedBy,
            cus_id = approveToken,
            email_url = "wms",
            exc_token = excToken!!,
            note = note,
            token = PrefsHelperB.token!!
        )

        presenter.apiRevision(params)
    }

    /**
     * Opens a calendar sheet preset to currDate when it holds a value. Picking a day stores it
     * back into currDate, writes the dialog's date text, hides the date error icons and closes the
     * sheet.
     */
    @SuppressLint("ClickableViewAccessibility", "SetTextI18n")
    private fun showDateDialog() {
        // Create a View object yourself through inflater
        val view = layoutInflater.inflate(R.layout.dialog_date_bottom, null)

        bottomSheetDialog = BottomSheetDialog(view.context)
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()

        //Set current value
        if (currDate != HashMap<String, Int>()) {
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.YEAR, currDate["year"]!!)
            calendar.set(Calendar.MONTH, currDate["month"]!!)
            calendar.set(Calendar.DAY_OF_MONTH, currDate["day"]!!)
            val milliTime = calendar.timeInMillis
            view.findViewById<CalendarView>(R.id.calendarBottom)
                .setDate(milliTime, true, true)
        }

        view.findViewById<CalendarView>(R.id.calendarBottom)
            .setOnDateChangeListener { _, year, month, dayOfMonth ->
                currDate =
                    hashMapOf("year" to year, "month" to month, "day" to dayOfMonth)

                val calendar = Calendar.getInstance()
                // Calendar.set keeps the current time of day, so the formatted "yyyy-MM-dd HH:mm"
                // value includes the present hour and minute.
                calendar.set(year, month, dayOfMonth)
                val milliTime = calendar.time.time

                val d = Date(milliTime)
                dateStartFormatted = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(d)
                // This pattern uses the device's default locale, while showEditDialog fills the
                // same view with Locale.US. apiUpdateExceptional later reads this text back.
                val calendarDate = SimpleDateFormat("dd MMM yyyy").format(d)
                tvDateDialog?.text = calendarDate
                tvDateDialog?.setTextColor(Color.BLACK)
                iconErrorDate?.visibility = View.GONE
                editIconErrorDate?.visibility = View.GONE

                bottomSheetDialog.dismiss()
            }
    }

    /**
     * Confirmation dialog that cannot be cancelled by touching outside. Yes swaps the button for a
     * spinner, stops Cancel from taking clicks and sends the change. Closing it afterwards is left
     * to hideDialogApprove.
     */
    private fun showDialogApprove() {
        val builder = androidx.appcompat.app.AlertDialog.Builder(mActivity)
        val dialogLayout = layoutInflater.inflate(R.layout.dialog_approve, null)
        val cancel = dialogLayout.findViewById<Button>(R.id.btn_no)
        val yes = dialogLayout.findViewById<Button>(R.id.btn_yes)
        val loadingDialog = dialogLayout.findViewById<ProgressBar>(R.id.loading_yes)

        builder.setView(dialogLayout)
        builder.setCancelable(false)
        dialogApprove = builder.create()
        dialogApprove?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogApprove?.show()

        cancel.setOnClickListener {
            dialogApprove?.cancel()
        }

        yes.setOnClickListener {
            yes.visibility = View.GONE
            loadingDialog.visibility = View.VISIBLE
            cancel.isClickable = false
            setDataExceptional("", 3)
        }

    }

    /**
     * Like the approve dialog, but Yes needs a remark that is not blank after trimming. Otherwise
     * only a toast is shown and the dialog stays as it is.
     */
    private fun showDialogReject() {
        val builder = androidx.appcompat.app.AlertDialog.Builder(mActivity)
        val dialogLayout = layoutInflater.inflate(R.layout.dialog_reject, null)
        val cancel = dialogLayout.findViewById<Button>(R.id.btn_no)
        val yes = dialogLayout.findViewById<Button>(R.id.btn_yes)
        val loadingDialog = dialogLayout.findViewById<ProgressBar>(R.id.loading_yes)
        val remark = dialogLayout.findViewById<EditText>(R.id.remark_reject)

        builder.setView(dialogLayout)
        builder.setCancelable(false)
        dialogReject = builder.create()
        dialogReject?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogReject?.show()

        cancel.setOnClickListener {
            dialogReject?.cancel()
        }

        yes.setOnClickListener {
            val remarkText = remark.text.toString().trim()
            if (remarkText.isNotBlank()) {
                yes.visibility = View.GONE
                loadingDialog.visibility = View.VISIBLE
                cancel.isClickable = false
                setDataExceptional(remarkText, 0)
            } else {
                Toast.makeText(mActivity, "Remark can't be empty", Toast.LENGTH_SHORT).show()
            }

        }

    }

    /**
     * Same flow as the reject dialog, ending in setDataRevise with the trimmed remark.
     * hideDialogRevise is the contract method that closes it.
     */
    private fun showDialogRevise() {
        val builder = androidx.appcompat.app.AlertDialog.Builder(mActivity)
        val dialogLayout = layoutInflater.inflate(R.layout.dialog_revise, null)
        val cancel = dialogLayout.findViewById<Button>(R.id.btn_no)
        val yes = dialogLayout.findViewById<Button>(R.id.btn_yes)
        val loadingDialog = dialogLayout.findViewById<ProgressBar>(R.id.loading_yes)
        val remark = dialogLayout.findViewById<EditText>(R.id.remark_revise)

        builder.setView(dialogLayout)
        builder.setCancelable(false)
        dialogRevise = builder.create()
        dialogRevise?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogRevise?.show()

        cancel.setOnClickListener {
            dialogRevise?.cancel()
        }

        yes.setOnClickListener {
            val remarkText = remark.text.toString().trim()
            if (remarkText.isNotBlank()) {
                yes.visibility = View.GONE
                loadingDialog.visibility = View.VISIBLE
                cancel.isClickable = false
                setDataRevise(remarkText)
            } else {
                Toast.makeText(mActivity, "Remark can't be empty", Toast.LENGTH_SHORT).show()
            }

        }
    }

    /**
     * Builds the full-screen edit dialog. Offices are reloaded first, then the loaded values are
     * copied into the new views and turned into picker indexes. The type list comes from the cache
     * or the server, matched against excType. The attachment list starts from the server files.
     * excDate is parsed and reformatted with the same US pattern, and excType!! requires a loaded
     * detail.
     */
    private fun showEditDialog() {
        val builder = androidx.appcompat.app.AlertDialog.Builder(
            mActivity,
            android.R.style.Theme_Light
        )

        val dialogLayout = getLayoutInflater().inflate(R.layout.dialog_edit_exceptional, null)
        val cancel = dialogLayout.findViewById<LinearLayout>(R.id.buttonImageViewBack)
        getOffices()
        tvDateDialog = dialogLayout.findViewById(R.id.edit_exc_tvDate)
        addEtStartTime = dialogLayout.findViewById(R.id.edit_exc_etStartTime)
        addEtEndTime = dialogLayout.findViewById(R.id.edit_exc_etEndTime)
        addEtDescription = dialogLayout.findViewById(R.id.edit_exc_etDescription)
        containerTime = dialogLayout.findViewById(R.id.edit_ll_container_time)
        etStartLocation = dialogLayout.findViewById(R.id.edit_exc_etStartLocation)
        etEndLocation = dialogLayout.findViewById(R.id.edit_exc_etEndLocation)
        buttonSupport = dialogLayout.findViewById(R.id.edit_exc_support)
        rvEditExcept = dialogLayout.findViewById(R.id.attachment_edit_except)

        var date = SimpleDateFormat("dd MMM yyyy", Locale.US).parse(excDate)
        var dateStart = SimpleDateFormat("dd MMM yyyy", Locale.US).format(date)

        tvDateDialog?.text = "$dateStart"
        addEtStartTime?.setText(excStart)
        addEtEndTime?.setText(excEnd)
        addEtDescription?.setText(excDescription)
        etStartLocation?.setText(locationNameStart)
        etEndLocation?.setText(locationNameEnd)

        //Init Time Edit
        initStartTimeEdit()
        initEndTimeEdit()

        builder.setView(dialogLayout)
        dialogEditExcept = builder.create()
        // The window feature is requested between create() and show(), because the dialog installs
        // its content while it is being shown.
        dialogEditExcept?.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogEditExcept?.show()

        // The adapter is built over exceptionalTypes itself, so the fill done by checkListType
        // just below shows up through notifyDataSetChanged.
        dialogLayout.findViewById<RecyclerView>(R.id.typeRecyclerEdit).apply {
            layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false)
            adapterExceptionalType = ExceptionalTypeAdapter(
                exceptionalTypes,
                mActivity
            )
            adapter = adapterExceptionalType
        }

        initValueCalendar()

        checkListType(dialogLayout, excType!!, "edit")

        cancel.setOnClickListener {
            dialogEditExcept?.cancel()
        }

        // Local to each dialog, so each dialog registers at most one global-layout listener,
        // however often the description gains focus.
        var layoutListenerAdded = false
        dialogLayout.findViewById<EditText>(R.id.edit_exc_etDescription)
            .setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    dialogLayout.findViewById<LinearLayout>(R.id.etDescription_wrapper_edit)
                        .setBackgroundResource(R.drawable.cornerfull_stroke_blue)

                    val window = dialogEditExcept?.window
                    val dialogRoot = dialogLayout.findViewById<RelativeLayout>(R.id.dialogEditRoot)

                    if (!layoutListenerAdded) {
                    layoutListenerAdded = true
                    dialogRoot.viewTreeObserver.addOnGlobalLayoutListener {
                        val rect = Rect()
                        val decorView = window?.decorView
                        decorView?.getWindowVisibleDisplayFrame(rect)

                        // With a root 2000 px tall and a visible frame from top 80 to bottom 1200,
                        // the result is 2000 - 1280 = 720, so the root gets 720 px of bottom
                        // padding. A negative result clears the padding, and exactly 0 leaves the
                        // current padding as it is.
                        val keypadHeight: Int =
                            dialogRoot.height - (rect.bottom + rect.top)

                        when {
                            keypadHeight > 0 -> {
                                val containerRoot =
                                    decorView?.findViewById<LinearLayout>(R.id.linearEditRoot)
                                containerRoot?.setPadding(0, 0, 0, keypadHeight)
                            }
                            keypadHeight < 0 -> {
                                val containerRoot =
                                    decorView?.findViewById<LinearLayout>(R.id.linearEditRoot)
                                containerRoot?.setPadding(0, 0, 0, 0)
                            }
                        }
                    }
                    }
                } else {
                    dialogLayout.findViewById<LinearLayout>(R.id.etDescription_wrapper_edit)
                        .setBackgroundResource(R.drawable.cornerfull_stroke_grey)
                }
            }

        dialogEditOnClick(dialogLayout)

        // initAttachmentRvEdit must run before the refill, because it clears attachmentEdit.
        // Server files are listed with file_name in both fields, which the delete handler relies
        // on to find them in attachmentTemp.
        initAttachmentRvEdit()
        if (!attachmentTemp.isNullOrEmpty()) {
            attachmentTemp.forEach {
                attachmentEdit.add(AttachmentSummary(it.file_name, it.file_name))
            }

            checkAttachmentEdit()

        }

        buttonSupport?.setOnClickListener {
            openFilePicker()
        }

    }

    /**
     * Builds the same transparent progress dialog as showLoadingDialog, one that the back button
     * cannot cancel, and stores it in dialogAvi, replacing any earlier reference.
     */
    private fun showLoading() {
        val builder = androidx.appcompat.app.AlertDialog.Builder(mActivity)
        val dialogLayout = layoutInflater.inflate(R.layout.dialog_progress, null)

        builder.setView(dialogLayout)

        dialogAvi = builder.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        dialogAvi?.show()
        dialogLayout.findViewById<AVLoadingIndicatorView>(R.id.progressBar).show()
    }

    /**
     * initPicker runs before initValuePicker because a picker value can only be set meaningfully
     * once its range is known. The buttons are wired last, and only then is the sheet stored in
     * bottomSheetDialog and shown.
     */
    private fun showTimePickerBottom(tag: String) {
        // Create a View object yourself through inflater
        val view = layoutInflater.inflate(R.layout.dialog_time_bottom, null)


        initPicker(view)
        initValuePicker(view, tag)
        initButtons(view, tag)

        bottomSheetDialog = BottomSheetDialog(view.context)
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()
    }

    /**
     * Builds a tooltip anchored above the view and returns it without showing it.
     * fetchDetailResponse shows it when the location icon is tapped, and a tap or cancel closes
     * it.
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
            .setBackgroundColor(ContextCompat.getColor(mActivity, R.color.blue))
            .build()

        return tooltip
    }

    /**
     * Turns the picker's 12-hour index and AM/PM index back into a 24-hour string. With PM (type
     * 1), 1..11 become "13".."23" and 12 stays "12". With AM, the value is zero-padded as is, so
     * 8 gives "08", but 12 gives "00". This is the inverse of the mapping in initDateNow and
     * initStartTimeEdit, where hour 0 is shown as 12 AM and hour 12 as 12 PM.
     */
    private fun toHourString(value: Int, type: Int): String {
        var str = ""
        str = if (type == 1) {
            when (value) {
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
        } else {
            if (value == 12) "00" else if (value <= 9) "0$value" else value.toString()
        }
        return str
    }

    /**
     * Zero-pads single digits, so 5 gives "05" and 30 stays "30".
     */
    private fun toMinuteString(value: Int): String {
        var str = if (value <= 9) "0$value" else value.toString()
        return str
    }

    /**
     * Checks the edit dialog and marks every failing field at once instead of stopping at the
     * first. Start and end times are required only while the time container is shown. The date
     * fails while its text still equals the select_date string, compared ignoring case.
     */
    private fun validateEdit(v: View): Boolean {
        var isValid = true
        v.findViewById<ImageView>(R.id.ic_no_attachment_edit).visibility = View.GONE

        if (containerTime != null && containerTime!!.isShown) {

            if (v.findViewById<EditText>(R.id.edit_exc_etStartTime).text.isEmpty()) {
                v.findViewById<EditText>(R.id.edit_exc_etStartTime).error =
                    getActivity()?.getString(R.string.start_time_is_required)
                isValid = false
            }

            if (v.findViewById<EditText>(R.id.edit_exc_etEndTime).text.isEmpty()) {
                v.findViewById<EditText>(R.id.edit_exc_etEndTime).error =
                    getActivity()?.getString(R.string.end_time_is_required)
                isValid = false
            }
        }

        if (v.findViewById<EditText>(R.id.edit_exc_etDescription).text.isEmpty()) {
            v.findViewById<EditText>(R.id.edit_exc_etDescription).error =
                getActivity()?.getString(R.string.description_is_required)
            isValid = false
        }

        if (v.findViewById<TextView>(R.id.edit_exc_tvDate).text.toString()
                .equals(getActivity()?.getString(R.string.select_date), ignoreCase = true)
        ) {
            editIconErrorDate?.visibility = View.VISIBLE
            isValid = false
        }

        return isValid
    }

    /**
     * Handles the detail response. Status "Y" fills the screen and the state fields, and anything
     * else shows the deleted overlay and leaves every field as it was. The approval bar appears
     * only when the server allows approval and the status is neither 3 nor 0. The fields read by
     * dialogs and setApprover are assigned before setApprover runs.
     */
    override fun fetchDetailResponse(t: ExceptionalDetailResponse) {
        dismissLoading()
        if (t.data.excStatus == "Y") {
            rootView.findViewById<RelativeLayout>(R.id.deleted_wrapper).visibility = View.GONE
            val isAllowApprove = t.data.isAllowApprove ?: false
            approvalStatus = t.data.excApprovalStatus
            accIdRequest = t.data.accountId
            if (isAllowApprove && approvalStatus != 3 && approvalStatus != 0) {
                rootView.findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.VISIBLE

                val metrics = getActivity()?.resources?.displayMetrics
                if (metrics != null) {
                    // Converts 100 dp to pixels with rounding. At density 2.0 this gives 200.5,
                    // truncated to 200, and at 2.625 it gives 263. The padding keeps the bottom
                    // approval bar from covering the end of the scroll content.
                    val pixels = 100f * metrics.density + 0.5f
                    val px = pixels.toInt()
                    rootView.findViewById<LinearLayout>(R.id.linearScroll).setPadding(0, 0, 0, px)
                }
                // Ignore repeated taps within CLICK_TIME_INTERVAL
                rootView.findViewById<TextView>(R.id.approvedButton).setOnClickListener {
                    val now = System.currentTimeMillis()
                    if (now - mLastClickTime < CLICK_TIME_INTERVAL) return@setOnClickListener
                    mLastClickTime = now
                    showDialogApprove()
                }
                // mLastClickTime is shared by all three buttons, so tapping Reject within 300 ms
                // of an accepted tap on Approve is ignored as well.
                rootView.findViewById<TextView>(R.id.rejectButton).setOnClickListener {
                    val now = System.currentTimeMillis()
                    if (now - mLastClickTime < CLICK_TIME_INTERVAL) return@setOnClickListener
                    mLastClickTime = now
                    showDialogReject()
                }
                rootView.findViewById<TextView>(R.id.reviseButton).setOnClickListener {
                    val now = System.currentTimeMillis()
                    if (now - mLastClickTime < CLICK_TIME_INTERVAL) return@setOnClickListener
                    mLastClickTime = now
                    showDialogRevise()
                }
            } else {
                rootView.findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.GONE
                rootView.findViewById<LinearLayout>(R.id.linearScroll).setPadding(0, 0, 0, 0)
            }
            approvedBySend = t.data.approvedBy
            approvedLevelSend = t.data.approvedLevel
            excTokenSend = t.data.excToken
            typeSend = t.data.excTypeName
            excType = t.data.excTypeName
            excDate = t.data.excDate
            excStart = t.data.excStart
            excEnd = t.data.excEnd
            excDescription = t.data.excDescription

            locationNameStart = t.data.excStartLocation
            locationNameEnd = t.data.excEndLocation

            // The numeric id is kept as text and sent as exceptionalId in the update payload.
            exceptionalID = t.data.id.toString()
            exceptionalToken = t.data.excToken
            exceptionalStatusApproval = t.data.excApprovalStatus

            //Approval History
            createdAt = t.data.createdAt
            userName = t.data.uName
            // Kept so the edit dialog can list the server files and tell them apart from new
            // picks.
            attachmentTemp = t.data.attachments

            //Set approval adapter
            setApprover(t.approver)

            //Fill data to view
            rootView.findViewById<TextView>(R.id.tvRequestedBy).text = t.data.uName
            rootView.findViewById<TextView>(R.id.tvTypeExceptional).text = excType
            rootView.findViewById<TextView>(R.id.detail_tvDate).text = createdAt
            // The stored date is parsed with Locale.US and shown in long form in the app
            // language's locale from AppInfo.getLanguage, for example a weekday, day, full month
            // and year.
            val date = SimpleDateFormat("dd MMM yyyy", Locale.US).parse(excDate)
            val locale = Locale(AppInfo.getLanguage(mActivity))
            val dateStart =
                SimpleDateFormat("EEE, dd MMMM yyyy", locale).format(date)

            rootView.findViewById<TextView>(R.id.tvDateStart)?.text = dateStart
            rootView.findViewById<TextView>(R.id.tvTimeStart).text = excStart
            rootView.findViewById<TextView>(R.id.tvTimeEnd).text = excEnd
            rootView.findViewById<TextView>(R.id.detail_tvDescription).text = excDescription
            // An empty location shows the location_not_found text and adds no tooltip. Otherwise
            // the icon gets a tooltip with the full name. A null location is not equal to "", so
            // it takes the tooltip branch.
            rootView.findViewById<TextView>(R.id.tvLocationStart).text =
                if (t.data.excStartLocation != "") {
                    val startLocationTooltip =
                        showTooltip(
                            rootView.findViewById<ImageView>(R.id.tvLocationStartIcon),
                            t.data.excStartLocation
                        )
                    rootView.findViewById<ImageView>(R.id.tvLocationStartIcon)
                        .setOnClickListener {
                            startLocationTooltip.show()
                        }
                    t.data.excStartLocation
                } else {
                    getActivity()?.getString(R.string.location_not_found)
                }
            rootView.findViewById<TextView>(R.id.tvLocationEnd).text =
                if (t.data.excEndLocation != "") {
                    val endLocationTooltip =
                        showTooltip(
                            rootView.findViewById<ImageView>(R.id.tvLocationEndIcon),
                            t.data.excEndLocation
                        )
                    rootView.findViewById<ImageView>(R.id.tvLocationEndIcon).setOnClickListener {
                        endLocationTooltip.show()
                    }
                    t.data.excEndLocation
                } else {
                    getActivity()?.getString(R.string.location_not_found)
                }

            // Attachments are rebuilt only when the list is not empty. With none, the strip keeps
            // whatever visibility and contents it had before.
            if (t.data.attachments.isNotEmpty()) {
                rootView.findViewById<LinearLayout>(R.id.FileAttachmentWrapper).visibility =
                    View.VISIBLE
                detailAttachment.clear()
                t.data.attachments.forEach {
                    detailAttachment.add(
                        AttachmentAnnouncement(
                            getActivity()?.getString(R.string.see_attachment),
                            it.file_name, it.id, it.url, false
                        )
                    )
                }

                rootView.findViewById<RecyclerView>(R.id.rv_except_attachment).visibility =
                    View.VISIBLE

                rootView.findViewById<RecyclerView>(R.id.rv_except_attachment).apply {
                    layoutManager =
                        LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false)
                    adapter = attchAdapter
                }

                attchAdapter.setList(detailAttachment)
                attchAdapter.notifyDataSetChanged()
                attchAdapter.setOnItemClickListener(object : TaskAttchAdapter.OnItemClickListener {
                    override fun onClickAttachment(
                        view: View,
                        item: AttachmentAnnouncement,
                        position: Int
                    ) {
                        val filesDir: String;
                        // substringBefore returns the whole name when there is no "/", so
                        // "report.pdf" is used unchanged. The extension below comes from the last
                        // dot, so "report.v2.pdf" gives "pdf".
                        val fileName: String = item.file_name_real.substringBefore("/")
                        val url: String = item.url
                        val path =
                            File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
                        if (!path.exists()) {
                            path.mkdirs()
                            filesDir = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/WMS";
                        } else {
                            filesDir = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/WMS";
                        }

                        val fileExt = fileName.substringAfterLast(".")
                        requestDownload(url, filesDir, fileName, fileExt, view)

                    }

                    // Opens the full-screen slider with every image attachment, each URL with
                    // spaces encoded so checkFileType can read its extension. The list goes as a
                    // JSON string under "images", with the tapped item's position under "index".
                    override fun onClickImage(
                        view: View,
                        item: AttachmentAnnouncement,
                        position: Int
                    ) {
                        //Activity for fullscreen slider
                        val intent = Intent(mActivity, ImageSliderActivity::class.java)

                        val imgArrayList = ArrayList<String>()

                        if (!t.data.attachments.isNullOrEmpty()) {
                            t.data.attachments.forEach {
                                val urlFix: String = it.url.replace(" ", "%20")
                                if (checkFileType(urlFix) == "image") {
                                    imgArrayList.add(it.url.replace(" ", "%20"))
                                }
                            }
                        }

                        // If the tapped item is not an image by that check, indexOf gives -1 and
                        // that is what the slider receives.
                        val position = imgArrayList.indexOf(item.url.replace(" ", "%20"))

                        // Add the image array list to the intent so we can access in next activity
                        intent.putExtra("images", Gson().toJson(imgArrayList))
                        intent.putExtra("index", position)

                        // Start image viewer activity intent
                        startActivity(intent)
                    }

                    override fun onClickRemove(
                        view: View,
                        item: AttachmentAnnouncement,
                        position: Int
                    ) {

                    }

                })
            }
        } else {
            // Show the deleted state
            rootView.findViewById<RelativeLayout>(R.id.deleted_wrapper).visibility = View.VISIBLE
        }
    }

    /**
     * Shows the revision history when there are entries, replacing the old rows and building a new
     * adapter with 0 as its second argument. An empty list hides the whole section.
     */
    override fun fetchRevisionResponse(response: RevisionResponse) {
        if (response.data.isNotEmpty()) {
            listRevision.clear()
            rootView.findViewById<LinearLayout>(R.id.revisionWrapper).visibility = View.VISIBLE
            for (item in response.data) {
                listRevision.add(
                    ApproverData(
                        getActivity()?.getString(R.string.timesheet),
                        item.created_at,
                        item.approved_note,
                        item.approved_status,
                        item.name,
                        item.account_id,
                        true
                    )
                )
                if (item.approved_status == 0 || item.approved_status == 4) {

                } else if (item.approved_status == 3) {

                }
            }

            rootView.findViewById<RecyclerView>(R.id.rv_revision).apply {
                layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
                adapterRevision = ApprovalHistoryAdapter(listRevision, 0, mActivity)
                adapter = adapterRevision
            }

            adapterRevision?.notifyDataSetChanged()
        } else {
            rootView.findViewById<LinearLayout>(R.id.revisionWrapper).visibility = View.GONE
        }

    }

    /**
     * Contract callback, also called after a successful edit. It reloads both lists and sets
     * RESULT_OK, so the hosting activity reports a change when it finishes.
     */
    override fun finishApprovalTimesheet() {
        refreshDetail()
        getActivity()?.setResult(Activity.RESULT_OK)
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
     * Dismisses only a progress dialog that exists and is showing, so calling it twice or before
     * any dialog was created does nothing.
     */
    override fun hideLoadingDialog() {
        if (dialogAvi != null && dialogAvi?.isShowing!!) {
            dialogAvi?.dismiss()
        }
    }

    /**
     * Handles the file picker result. A path that FilePathUtils cannot resolve ends the handling
     * silently. Files over 5 MB are refused, and exactly 5 is accepted. Other files are added both
     * to attachmentAdd for upload and to attachmentEdit for display, with the path in both fields.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            EXCEPT_FILE_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    val fileUri = data?.data
                    if (fileUri != null) {
                        val filePath = FilePathUtils.getPath(mActivity, fileUri) ?: return

                        val file = File(filePath)
                        val sizeFile = FileUtils.getFileSizeInMB(file)

                        if (sizeFile > 5) {
                            showToast("Maksimum file upload is 5 MB")
                        } else {
                            attachmentAdd.add(AttachmentSummary(filePath, filePath))

                            //ToEdit
                            attachmentEdit.add(AttachmentSummary(filePath, filePath))

                            checkAttachmentEdit()
                        }
                    }
                }
            }
        }
    }

    /**
     * The cast throws ClassCastException if the fragment is attached to a context that is not an
     * Activity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = context as Activity

    }

    /**
     * Inflates the screen and reads the request id. Loading starts later, in onViewCreated or
     * setUserVisibleHint.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView =
            inflater.inflate(R.layout.fragment_detail_exceptional, container, false)
        arguments?.let {
            excId = it.getString("excId")
        }

        return rootView
    }

    /**
     * Every observer here hands its Disposable to setCurrentDisposable, and whatever
     * currentDisposable() returns is disposed when the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (currentDisposable() != null) {
            currentDisposable()?.dispose()
        }
    }

    /**
     * Loads once for the fragment's life: the hasLoadedOnce flag set here also stops
     * setUserVisibleHint from loading again.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isFirst != null)
            if (isFirst!! && !hasLoadedOnce) {
                hasLoadedOnce = true
                refreshDetail()
            }
    }

    /**
     * Only reacts while the fragment is added and visible. It covers becoming visible to the user
     * before onViewCreated has loaded, and hasLoadedOnce keeps it to a single load.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (this.isVisible) {
            // we check that the fragment is becoming visible
            if (isVisibleToUser && !hasLoadedOnce) {
                hasLoadedOnce = true
                refreshDetail()
            }
        }
    }

    /**
     * Contract method that shows the progress dialog the back button cannot cancel. It is called
     * directly before uploads or updates, and each call replaces the dialogAvi reference that
     * hideLoadingDialog later closes.
     */
    override fun showLoadingDialog() {
        val builder = androidx.appcompat.app.AlertDialog.Builder(mActivity)
        val dialogLayout = layoutInflater.inflate(R.layout.dialog_progress, null)

        val avi: AVLoadingIndicatorView =
            dialogLayout.findViewById<AVLoadingIndicatorView>(R.id.progressBar)

        builder.setView(dialogLayout)

        dialogAvi = builder.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        dialogAvi?.show()
        avi.show()
    }

}
