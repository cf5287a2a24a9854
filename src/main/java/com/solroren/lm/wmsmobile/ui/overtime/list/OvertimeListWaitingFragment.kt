package com.solroren.lm.wmsmobile.ui.overtime.list

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_CANCEL_CURRENT
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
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
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.shawnlin.numberpicker.NumberPicker
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientEmail
import com.solroren.lm.wmsmobile.data.api.ApiService
import com.solroren.lm.wmsmobile.data.model.Overtime
import com.solroren.lm.wmsmobile.data.model.OvertimeApprover
import com.solroren.lm.wmsmobile.data.model_event.FilterOvertimeEvent
import com.solroren.lm.wmsmobile.data.model_payload.AddOvertimePayload
import com.solroren.lm.wmsmobile.data.model_payload.AttachmentFileDelete
import com.solroren.lm.wmsmobile.data.model_payload.ChangeStatusPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.DataOvertimePayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteOvertimePayload
import com.solroren.lm.wmsmobile.data.model_payload.EditOvertimePayload
import com.solroren.lm.wmsmobile.data.model_payload.ExcDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.ExcDateFilter
import com.solroren.lm.wmsmobile.data.model_payload.ExcUnameFilter
import com.solroren.lm.wmsmobile.data.model_payload.FilterOvertimes
import com.solroren.lm.wmsmobile.data.model_payload.LeaveDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeDateFilter
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeListPayload
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeRevisePayload
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.exceptional.Approvers
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveUploadResponse
import com.solroren.lm.wmsmobile.data.model_response.overtime.AttachmentOvertime
import com.solroren.lm.wmsmobile.data.model_response.overtime.OvertimeData
import com.solroren.lm.wmsmobile.data.model_response.overtime.OvertimeDescResponse
import com.solroren.lm.wmsmobile.data.model_response.overtime.OvertimeDetailResponse
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.solroren.lm.wmsmobile.ui.overtime.OvertimeActivity
import com.solroren.lm.wmsmobile.ui.requestdetail.RequestDetailActivity
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.FileUtils
import com.solroren.lm.wmsmobile.utilities.FilePathUtils
import com.solroren.lm.wmsmobile.utilities.ImageUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.wang.avi.AVLoadingIndicatorView
import id.zelory.compressor.Compressor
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
import java.util.LinkedHashSet
import java.util.Locale
import kotlinx.android.synthetic.main.dialog_more_list.view.*
import kotlinx.android.synthetic.main.fragment_list_overtime.view.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * Acts as the OvertimeContract.View for its own OvertimePresenter, which it creates at
 * construction time. Most of its state lives in the fields below and is shared between the list,
 * the add and edit dialogs and the presenter callbacks.
 */
class OvertimeListWaitingFragment : BaseFragment(), OvertimeContract.View {

    /**
     * Holds the last date picked in the calendar sheet, formatted as yyyy-MM-dd HH:mm using the
     * default locale.
     */
    private var dateStartFormatted: String? = null
    /**
     * Offset of the next page. refreshList and refreshApproval set it to 0, and
     * onFetchListSuccessOvt sets it to the number of rows loaded so far, so after two full pages
     * of 10 it is 20.
     */
    private var skip: Int? = null
    /**
     * Gate for loading the next page on scroll. It is cleared as soon as a page request goes out,
     * so a second scroll to the bottom cannot send the same request again while the first is still
     * pending.
     */
    private var canScroll = false
    /**
     * End of the date filter returned by the filter screen. It is null after resetFilter and is
     * sent next to dateStart as a two-element list.
     */
    private var dateEnd: String? = null
    /**
     * Start of the date filter. When it is null or empty, no date filter is sent at all, whatever
     * dateEnd holds.
     */
    private var dateStart: String? = null

    /**
     * One shared sheet reference for the date calendar, the time picker and the row "more" sheet.
     * Each opening replaces it, so dismissBottom closes only the most recent sheet, and it checks
     * isInitialized because no sheet may have been opened yet.
     */
    private lateinit var bottomSheetDialog: BottomSheetDialog

    /**
     * Point at the time fields of whichever add or edit dialog was opened last. The picker's
     * choose button writes into these, and initValuePicker reads them to decide whether to restore
     * previous picker values.
     */
    private var addEtStartTime: EditText? = null
    private var addEtEndTime: EditText? = null

    /**
     * Description field of the latest add or edit dialog. fetchOvtDescription overwrites its text
     * with the description the server returns for a picked date.
     */
    private var descEditText: EditText? = null
    private var rvAddOvt: androidx.recyclerview.widget.RecyclerView? = null
    private var rvEditOvt: androidx.recyclerview.widget.RecyclerView? = null

    private var dialogAdd: AlertDialog? = null
    private var dialogEdit: AlertDialog? = null
    private var dialogChangePhoto: AlertDialog? = null
    private var dialogAvi: AlertDialog? = null
    private var dialogApprove: AlertDialog? = null
    /**
     * Also serves as a flag: null means no delete or discard confirmation is open, which the
     * back-key handlers check so they do not stack a second confirmation on top.
     */
    private var dialogDelete: AlertDialog? = null
    private var dialogReject: AlertDialog? = null
    private var dialogRevise: AlertDialog? = null
    /**
     * Number of uploads in the current submission that have finished, whether they succeeded or
     * failed. It is compared with attachmentAdd.size in checkIsDone.
     */
    private var isCounter: Int = 0

    /**
     * Set in onAttach from the context, and used for dialogs, intents and file paths throughout
     * the fragment.
     */
    lateinit var mActivity: Activity
    private lateinit var rootView: View

    private var myProgressBar: AVLoadingIndicatorView? = null
    private var adapterOvertime: OvertimeAdapter? = null

    /**
     * The row that the edit, delete, approve, reject and revise flows act on. It is lateinit, so
     * reading it before any row callback has set it throws.
     */
    private lateinit var overtime: Overtime

    /**
     * The same list instance is given to OvertimeAdapter, so every in-place change here has to be
     * followed by notifyDataSetChanged before the screen shows it.
     */
    private var listOvertime = ArrayList<Overtime>()

    /**
     * Filter object built by the last list request. It is also passed to the detail screen so that
     * screen can work with the same query.
     */
    private var filterSubmission: FilterOvertimes? = null

    /**
     * Keys "year", "month" and "day", with the month zero-based as in Calendar. An empty map means
     * no date has been chosen yet, and the calendar sheet then opens on today.
     */
    private var currDate = HashMap<String, Int>()

    /**
     * Created once per fragment instance with this fragment as its view, and released in
     * onDestroy.
     */
    private var presenter: OvertimePresenter = OvertimePresenter(this)
    private var hasLoadedOnce = true

    private var isFiltered: Boolean = false
    /**
     * Blocks a second tap on the add or edit submit button until dismissFirstClick sets it back to
     * true.
     */
    private var isFirstClick: Boolean = true
    /**
     * When true, tapping a row hands the item back to the hosting OvertimeActivity instead of
     * opening the detail screen.
     */
    private var isChat: Boolean = false
    /**
     * Chooses between approval mode (status 2, approve and reject actions) and own-list mode
     * (statuses 1, 2 and 4, edit and delete actions) for loading, menus and refresh.
     */
    private var isApproval: Boolean = false
    private var buttonSupport: RelativeLayout? = null
    private var isSorted: Boolean = false

    /**
     * Picker values kept so the time sheet can be reopened where it was left. Hours are 1..12,
     * minutes 0..59, and a type of 0 means AM while 1 means PM, matching DayTypes.
     */
    private var startTimeHour = 0
    private var startTimeMinute = 0
    private var endTimeHour = 0
    private var endTimeMinute = 0
    private var startTimeType = 0
    private var endTimeType = 0
    /**
     * Last notification map seen from the realtime database. It is null until the first snapshot
     * arrives; later snapshots are compared with it to detect a real change.
     */
    private var currSnapshots: HashMap<String, *>? = null
    /**
     * Kept so onDestroyView can remove exactly the listener that listenSubmissionFirebase added.
     */
    private var submissionRef: DatabaseReference? = null
    private var submissionListener: ValueEventListener? = null

    /**
     * Rows chosen for bulk approve or reject. A size of zero means selection mode is off, and
     * several row actions check that before they do anything.
     */
    private var multiListOvertime = ArrayList<Overtime>()

    /**
     * Username filter text. An empty string means no username filter is sent.
     */
    private var uNameFilter: String = ""

    /**
     * Approver names and ids chosen on the filter screen. The names are sent as an "in" filter,
     * while the ids are only carried back to the filter screen.
     */
    private var overtimeApprName = ArrayList<String>()
    private var overtimeApprIds = ArrayList<String>()
    /**
     * Rebuilt from the approvers that come with each page, then stored in PrefsHelperB as JSON
     * arrays.
     */
    private var saveTypeNames = ArrayList<String>()
    private var saveTypeIds = ArrayList<String>()

    /**
     * New local files waiting to be uploaded. They carry the marker "add" and a local path as
     * their url.
     */
    private var attachmentAdd = ArrayList<AttachmentAnnouncement>()
    private var attchAddAdapter = TaskAttchAdapter()
    /**
     * Server-side file names returned by successful uploads, sent with the add or update request.
     */
    private var attachmentAddToSubmit = ArrayList<String>()

    /**
     * Everything the edit dialog shows: server attachments appended by fetchDetailResponse plus
     * newly picked local files.
     */
    private var attachmentEdit = ArrayList<AttachmentAnnouncement>()
    private var attchEditAdapter = TaskAttchAdapter()
    /**
     * Server attachments removed in the edit dialog. One delete request is sent for each of them
     * in hideEditDialog.
     */
    private var attachmentDelete = ArrayList<AttachmentOvertime>()
    /**
     * Server attachments from the last detail response. When a file is removed in the edit dialog,
     * its name is looked up here to tell existing files from new ones.
     */
    private var attachmentTemp = listOf<AttachmentOvertime>()

    /**
     * Sort direction and sort column sent with every list request. resetFilter restores them to
     * DESC and id.
     */
    private var sortingStatus: String = "DESC"
    private var sendOrderValue: String = "id"

    companion object {
        /**
         * Request code for the gallery or file picker result.
         */
        const val OVT_FILE_CODE = 11

        /**
         * Request code for the sort and filter screen result.
         */
        const val REQ_OVERTIME_CODE = 12

        /**
         * Request code for the detail screen. A RESULT_OK from it reloads the first page.
         */
        const val OVERTIME_DETAIL = 30

        /**
         * Index 0 is AM and index 1 is PM, matching the daytype picker range of 0..1.
         */
        private val DayTypes = arrayOf("AM", "PM")

        /**
         * Labels for hour picker values 1..12, so value 1 shows "01" and value 12 shows "12".
         */
        private val HourTypes = arrayOf("01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12")

        /**
         * Shared by all instances. Because it is a set, repeated initPicker calls cannot grow it
         * past the 60 labels "00" to "59", and LinkedHashSet keeps them in insertion order.
         */
        private val TimeTypes = LinkedHashSet<String>()

        /**
         * Sets no arguments, so isApproval and isChat stay false unless arguments are supplied
         * some other way.
         */
        fun newInstance() =
            OvertimeListWaitingFragment().apply {
            }
    }

    private fun addOvertimeClicked() {
        rootView.findViewById<FloatingActionButton>(R.id.rl_add_overtime).setOnClickListener {

            showAddDialog()
        }
    }

    /**
     * Builds a single-entry add request from the add dialog. The displayed date in dd MMM yyyy
     * form becomes yyyy-MM-dd, both times go through DateUtils.parse from H:m to HH:mm, and the
     * file names collected by the uploads are attached. The date text must already hold a picked
     * date, because SimpleDateFormat.parse throws on the placeholder text; validateAdd checks this
     * before any upload starts.
     */
    private fun apiAddOvt(viewAdd: View) {

        val selectedDate = viewAdd.findViewById<TextView>(R.id.dialog_add_tv_date)
        val selectedStartTime = viewAdd.findViewById<EditText>(R.id.dialog_add_et_start_time)
        val selectedEndTime = viewAdd.findViewById<EditText>(R.id.dialog_add_et_end_time)
        val description = viewAdd.findViewById<EditText>(R.id.dialog_add_et_description).text.toString().trim()

        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(SimpleDateFormat("dd MMM yyyy", Locale.US).parse(selectedDate.text.toString()))
        val startTime = DateUtils.parse(selectedStartTime.text.toString(), "H:m", "HH:mm")
        val endTime = DateUtils.parse(selectedEndTime.text.toString(), "H:m", "HH:mm")

        val payload = DataOvertimePayload(startTime, endTime, date, description, attachmentAddToSubmit)

        val dataOvt = ArrayList<DataOvertimePayload>()
        dataOvt.add(payload)

        val params = AddOvertimePayload(PrefsHelperB.getToken(), PrefsHelperB.getCusId(), dataOvt)
        presenter.apiAddOvertime(params)

    }

    /**
     * Builds the update request for the row in `overtime` from the edit dialog. Unlike the add
     * flow, the date is sent as EEE, dd MMM yyyy. If there is no stored token, no request is sent.
     */
    private fun apiUpdateOvt(viewEdit: View) {

        // Reads the lateinit field once into a local, so every part of the payload comes from the
        // same row.
        val overtime = overtime

        val selectedDate = viewEdit.findViewById<TextView>(R.id.dialog_edit_tv_date)
        val selectedStartTime = viewEdit.findViewById<EditText>(R.id.dialog_edit_et_start_time)
        val selectedEndTime = viewEdit.findViewById<EditText>(R.id.dialog_edit_et_end_time)
        val description = viewEdit.findViewById<EditText>(R.id.dialog_edit_et_description).text.toString().trim()

        val date = SimpleDateFormat("EEE, dd MMM yyyy", Locale.US).format(SimpleDateFormat("dd MMM yyyy", Locale.US).parse(selectedDate.text.toString()))
        val startTime = DateUtils.parse(selectedStartTime.text.toString(), "H:m", "HH:mm")
        val endTime = DateUtils.parse(selectedEndTime.text.toString(), "H:m", "HH:mm")

        // The billable flag is derived only from the row's current approval status being "4".
        val isBillable = overtime.approvalStatus == "4"

        val uToken: String? = PrefsHelperB.getToken()
        uToken?.let {
            val payload = EditOvertimePayload(
                it, overtime.otToken, overtime.id,
                date, startTime, endTime, description, isBillable,
                "Workforce Management Systems", PrefsHelperB.getCusId()!!, "wms", attachmentAddToSubmit
            )
            presenter.apiUpdate(payload)

        }

    }

    // Submits the add/edit request once every attachment upload has finished
    private fun checkIsDone(tag: String, v: View) {
        // Failed uploads also raise the counter, so the request still goes out with the names of
        // only the files that succeeded. For example, with three files and one failure the counter
        // reaches 3 and attachmentAddToSubmit holds two names.
        if (isCounter == attachmentAdd.size) {
            if (tag == "add") {
                apiAddOvt(v)
            } else if (tag == "edit") {
                apiUpdateOvt(v)
            }
        }
    }

    /**
     * Uploads one file as a multipart form and records the server's file name. Only jpg, jpeg, png
     * and pdf extensions add a "fileKey" part; any other file sends just the token and cus_id.
     * Every outcome, success or failure, ends in checkIsDone, which is what lets the add or update
     * request fire after the last upload.
     */
    private fun apiUpload(file: File?, view: View, tag: String) {

        val formBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)

        file.let {
            if (it != null) {
                // The extension is compared in lower case, so a file ending in .JPG is still sent
                // as an image.
                val type = AppInfo.getFileExtension(it)!!.lowercase(Locale.getDefault())
                val filepart = RequestBody.create(MediaType.parse("image/*"), it)
                val filepartPdf = RequestBody.create(MediaType.parse("application/pdf"), it)

                if (type == "jpg" || type == "jpeg" || type == "png") {
                    formBuilder.addFormDataPart("fileKey", it.name, filepart)
                }

                if (type == "pdf") {
                    formBuilder.addFormDataPart("fileKey", it.name, filepartPdf)
                }
            }
        }

        formBuilder.addFormDataPart("token", PrefsHelperB.getToken() ?: "")
        // A missing customer id throws here, before the request is built.
        formBuilder.addFormDataPart("cus_id", PrefsHelperB.getCusId()!!)

        val apiService: ApiService = ApiClient().apiService
        val bodyRequest: MultipartBody = formBuilder.build()
        // The request runs on the io scheduler and its callbacks come back on the main thread, so
        // the counter and the list are only changed on the main thread.
        apiService.uploadOvertime(bodyRequest)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<LeaveUploadResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    // Registered through BaseFragment, so disposing there also cancels an upload
                    // that is still running.
                    addDisposable(d)
                }

                override fun onNext(response: LeaveUploadResponse) {
                    // Only response code 200 contributes a file name; any other code shows the
                    // server message but still counts as finished.
                    if (response.responseCode == 200) {
                        attachmentAddToSubmit.add(response.fileName)
                    } else {
                        showToast("Code: " + response.responseCode + "Message: " + response.message)
                    }

                    isCounter += 1
                    checkIsDone(tag, view)
                }

                override fun onError(e: Throwable) {

                    showToast("OnError: " + e.message)
                    isCounter += 1
                    checkIsDone(tag, view)
                }

            })
    }

    /**
     * Sends a delete request for the given row. The dialog that led here is closed later through
     * hideDeleteDialog.
     */
    private fun callApiDelete(overtime: Overtime, token: String) {

        val deleteParams = DeleteOvertimePayload(token, overtime.id)
        presenter.apiDelete(deleteParams)

    }

    /**
     * Fills the edit dialog from `overtime`. The stored date, in E, dd MMM yyyy form, is turned
     * into the dd MMM yyyy form that apiUpdateOvt parses back, and the times are copied as stored,
     * which initStartTimeEdit and initEndTimeEdit then read.
     */
    private fun displayDataEdit(view: View) {

        val simpleDateFormat = SimpleDateFormat("E, dd MMM yyyy", Locale.US)
        val date = simpleDateFormat.parse(overtime.date)

        view.findViewById<TextView>(R.id.dialog_edit_tv_date).text = SimpleDateFormat("dd MMM yyyy", Locale.US).format(date)
        view.findViewById<TextView>(R.id.dialog_edit_tv_date).setTextColor(Color.BLACK)
        view.findViewById<EditText>(R.id.dialog_edit_et_start_time).setText(overtime.timeStart)
        view.findViewById<EditText>(R.id.dialog_edit_et_end_time).setText(overtime.timeEnd)
        view.findViewById<EditText>(R.id.dialog_edit_et_description).setText(overtime.description)

    }

    /**
     * Switches the header back from the bulk approve and reject bar to the sort and filter bar. It
     * uses view!!, so it throws if it runs after the view has been destroyed.
     */
    private fun hideMultipleButtons() {
        view!!.findViewById<View>(R.id.inSortFilter).visibility = View.VISIBLE
        view!!.findViewById<LinearLayout>(R.id.approvalSelected).visibility = View.GONE

    }

    private fun checkSelectedMode() {
        if (multiListOvertime.size == 0) {

            hideMultipleButtons()
        }
    }

    /**
     * Prepares the add dialog's horizontal attachment strip. All three attachment lists are
     * cleared first, so anything picked for an earlier dialog is dropped.
     */
    private fun initAttachmentRv() {
        attachmentEdit.clear()
        attachmentAdd.clear()
        attachmentDelete.clear()

        rvAddOvt?.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false)
        rvAddOvt?.adapter = attchAddAdapter
        attchAddAdapter.setList(attachmentAdd)

        attchAddAdapter.setOnItemClickListener(object : TaskAttchAdapter.OnItemClickListener {
            override fun onClickAttachment(view: View, item: AttachmentAnnouncement, position: Int) {
                openAttachment(item, view)
            }

            override fun onClickImage(view: View, item: AttachmentAnnouncement, position: Int) {
                openImage(item)
            }

            override fun onClickRemove(view: View, item: AttachmentAnnouncement, position: Int) {
                // Only the add list changes here; the strip is then refreshed and hidden when the
                // list becomes empty.
                attachmentAdd.remove(item)
                checkAttachment()
            }
        })
        checkAttachment()
    }

    /**
     * Hides the add strip when there is nothing to show and hands the current list to its adapter.
     */
    private fun checkAttachment() {
        if (attachmentAdd.size > 0) {
            rvAddOvt?.visibility = View.VISIBLE
        } else {
            rvAddOvt?.visibility = View.GONE
        }

        attchAddAdapter.setList(attachmentAdd)
    }

    /**
     * Returns the part of the MIME type before the slash, so a URL ending in .jpg maps to
     * image/jpeg and gives "image". An unknown or missing extension gives null.
     */
    private fun checkFileType(url: String): String? {
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        val mimeType = extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
        return mimeType?.substringBefore("/")
    }

    /**
     * Same as checkAttachment, but for the edit dialog's strip and attachmentEdit.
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
     * Wires the time sheet. Choose converts the picker values to 24-hour text, for example hour 5,
     * minute 7, PM gives "17:07", writes it into the start or end field selected by tag, and
     * stores the raw picker values so reopening the sheet restores them. The four option buttons
     * load preset times into the pickers.
     */
    @SuppressLint("SetTextI18n")
    private fun initButtons(v: View, tag : String) {
        v.findViewById<Button>(R.id.picker_choose).setOnClickListener { _ ->

            val _typeTime = v.findViewById<NumberPicker>(R.id.picker_daytype).value
            val _hourTime = toHourString(v.findViewById<NumberPicker>(R.id.picker_hour).value, _typeTime)
            val _minuteTime = toMinuteString(v.findViewById<NumberPicker>(R.id.picker_minute).value)

            // Any tag other than "start" is treated as the end time.
            if(tag == "start"){
                startTimeHour = v.findViewById<NumberPicker>(R.id.picker_hour).value
                startTimeMinute = v.findViewById<NumberPicker>(R.id.picker_minute).value
                startTimeType = _typeTime
                addEtStartTime!!.setText("$_hourTime:$_minuteTime")
            }else{
                endTimeHour = v.findViewById<NumberPicker>(R.id.picker_hour).value
                endTimeMinute = v.findViewById<NumberPicker>(R.id.picker_minute).value
                endTimeType = _typeTime
                addEtEndTime!!.setText("$_hourTime:$_minuteTime")
            }

            bottomSheetDialog.dismiss()
        }

        v.findViewById<Button>(R.id.option_1_btn).setOnClickListener { _ -> selectOpt(v, "op1") }
        v.findViewById<Button>(R.id.option_2_btn).setOnClickListener { _ -> selectOpt(v, "op2") }
        v.findViewById<Button>(R.id.option_3_btn).setOnClickListener { _ -> selectOpt(v, "op3") }
        v.findViewById<Button>(R.id.option_4_btn).setOnClickListener { _ -> selectOpt(v, "op4") }
    }

    /**
     * Prepares the edit dialog's attachment strip. It clears all three lists, so the server
     * attachments appended by fetchDetailResponse only appear if that response arrives after this
     * call.
     */
    private fun initAttachmentRvEdit() {
        attachmentEdit.clear()
        attachmentAdd.clear()
        attachmentDelete.clear()
        rvEditOvt?.layoutManager = LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false)
        rvEditOvt?.adapter = attchEditAdapter
        attchEditAdapter.setList(attachmentEdit)
        attchEditAdapter.setOnItemClickListener(object : TaskAttchAdapter.OnItemClickListener{
            override fun onClickAttachment(view: View, item: AttachmentAnnouncement, position: Int) {
                openAttachment(item, view)
            }

            override fun onClickImage(view: View, item: AttachmentAnnouncement, position: Int) {
                openImage(item)
            }

            override fun onClickRemove(view: View, item: AttachmentAnnouncement, position: Int) {
                // An entry counts as already uploaded when its real file name matches a file_name
                // in attachmentTemp.
                attachmentEdit.remove(item)
                // Already uploaded attachments are queued for deletion; new ones are just dropped
                val attDelete = attachmentTemp.find { find -> find.file_name == item.file_name_real }
                if(attDelete != null){
                    attachmentDelete.add(attDelete)
                }else{
                    attachmentAdd.remove(item)
                }
                checkAttachmentEdit()
            }
        })
        checkAttachmentEdit()
    }

    /**
     * Presets the time pickers to the device's current local time.
     */
    private fun initDateNow(v : View) {
        val _hour = java.util.Date().hours
        val _minute = java.util.Date().minutes
        val testTime = "$_hour and $_minute"
        // Converts the 24-hour clock to the picker's 12-hour form. For example, 15 gives type 1,
        // hour 3; 9 gives type 0, hour 9. Hours 1..11 keep their value with type 0, 0 becomes
        // hour 12 with type 0, and 12 stays hour 12 with type 1.
        if(_hour < 12){
            v.findViewById<NumberPicker>(R.id.picker_daytype).value = 0
            v.findViewById<NumberPicker>(R.id.picker_hour).value = if(_hour != 0) _hour else 12
        }else{
            v.findViewById<NumberPicker>(R.id.picker_daytype).value = 1
            v.findViewById<NumberPicker>(R.id.picker_hour).value = if(_hour!=0){
                when(_hour){
                    13 ->{1}
                    14 ->{2}
                    15 ->{3}
                    16 ->{4}
                    17 ->{5}
                    18 ->{6}
                    19 ->{7}
                    20 ->{8}
                    21 ->{9}
                    22 ->{10}
                    23 ->{11}
                    else -> {12}
                }
            }else{
                12
            }
        }
        // The minute picker's 0..59 range takes the current minute as it is.
        v.findViewById<NumberPicker>(R.id.picker_minute).value = _minute
    }

    /**
     * Reads the end-time text of the edit dialog and converts it into the 12-hour picker state.
     * The text must start with a two-digit hour and end with a two-digit minute, so "18:30" gives
     * type 1 (PM), hour 6 and minute 30; other shapes make toInt throw NumberFormatException.
     */
    private fun initEndTimeEdit(v : View) {

        val startHour = v.findViewById<EditText>(R.id.dialog_edit_et_end_time).text.toString().take(2).toInt()
        val startMinute = v.findViewById<EditText>(R.id.dialog_edit_et_end_time).text.toString().takeLast(2).toInt()

        // Hour 0 becomes 12 AM, and hour 12 falls to the else branch and becomes 12 PM.
        if(startHour < 12){
            endTimeType = 0
            endTimeHour = if(startHour != 0) startHour else 12
        }else{
            endTimeType = 1
            endTimeHour = if(startHour!=0){
                when(startHour){
                    13 ->{1}
                    14 ->{2}
                    15 ->{3}
                    16 ->{4}
                    17 ->{5}
                    18 ->{6}
                    19 ->{7}
                    20 ->{8}
                    21 ->{9}
                    22 ->{10}
                    23 ->{11}
                    else -> {12}
                }
            }else{
                12
            }
        }
        endTimeMinute = startMinute
    }

    /**
     * Sets the picker ranges, labels and font. The minute labels come from TimeTypes: its toString
     * gives "[00, 01, ..., 59]", the brackets are cut off and the rest is split on ", " into 60
     * labels that line up with values 0..59.
     */
    private fun initPicker(v : View) {
        // The font asset must exist at this path, or createFromAsset throws.
        val font = Typeface.createFromAsset(v.context.assets, "fonts/OpenSans-Regular.ttf")
        v.findViewById<NumberPicker>(R.id.picker_daytype).typeface = font
        v.findViewById<NumberPicker>(R.id.picker_daytype).minValue = 0
        v.findViewById<NumberPicker>(R.id.picker_daytype).maxValue = 1
        v.findViewById<NumberPicker>(R.id.picker_daytype).displayedValues = DayTypes
        v.findViewById<NumberPicker>(R.id.picker_hour).typeface = font
        v.findViewById<NumberPicker>(R.id.picker_hour).minValue = 1
        v.findViewById<NumberPicker>(R.id.picker_hour).maxValue = 12
        v.findViewById<NumberPicker>(R.id.picker_hour).displayedValues = HourTypes
        v.findViewById<NumberPicker>(R.id.picker_minute).typeface = font
        v.findViewById<NumberPicker>(R.id.picker_minute).minValue = 0
        v.findViewById<NumberPicker>(R.id.picker_minute).maxValue = 59
        var size = 0
        while (true) {
            if (size <= 9) {
                TimeTypes.add("0$size")
            } else {
                TimeTypes.add("$size")
            }
            size++
            if (size > 59) break
        }
        var valueTime = TimeTypes.toString()
        valueTime = valueTime.substring(1, valueTime.length - 1)
        val hourList = valueTime.split(", ").toTypedArray()
        v.findViewById<NumberPicker>(R.id.picker_minute).displayedValues = hourList
    }

    /**
     * Same conversion as initEndTimeEdit, but it reads the start-time field into the start picker
     * state; for example, "09:05" gives type 0, hour 9 and minute 5.
     */
    private fun initStartTimeEdit(v : View) {

        val startHour = v.findViewById<EditText>(R.id.dialog_edit_et_start_time).text.toString().take(2).toInt()
        val startMinute = v.findViewById<EditText>(R.id.dialog_edit_et_start_time).text.toString().takeLast(2).toInt()

        if(startHour < 12){
            startTimeType = 0
            startTimeHour = if(startHour != 0) startHour else 12
        }else{
            startTimeType = 1
            startTimeHour = if(startHour!=0){
                when(startHour){
                    13 ->{1}
                    14 ->{2}
                    15 ->{3}
                    16 ->{4}
                    17 ->{5}
                    18 ->{6}
                    19 ->{7}
                    20 ->{8}
                    21 ->{9}
                    22 ->{10}
                    23 ->{11}
                    else -> {12}
                }
            }else{
                12
            }
        }
        startTimeMinute = startMinute
    }

    /**
     * Seeds currDate from the row's stored date, so the calendar sheet in the edit dialog opens on
     * that day. It must run after `overtime` has been set.
     */
    @SuppressLint("SimpleDateFormat")
    private fun initValueCalendar() {
        val simpleDateFormat = SimpleDateFormat("EEE, dd MMM yyyy", Locale.US)
        val date = simpleDateFormat.parse(overtime.date)
        val calendar = Calendar.getInstance()
        calendar.time = date
        currDate = hashMapOf(
            "year" to calendar.get(Calendar.YEAR),
            "month" to calendar.get(Calendar.MONTH),
            "day" to calendar.get(Calendar.DAY_OF_MONTH)
        )
    }

    /**
     * Restores the last chosen values when the target field already has text, and otherwise starts
     * from the current time. In the edit dialog the fields are prefilled, so the values set by
     * initStartTimeEdit and initEndTimeEdit are used.
     */
    private fun initValuePicker(v: View, tag: String) {
        if(tag == "start"){
            if (addEtStartTime!!.text.toString() != "") {
                v.findViewById<NumberPicker>(R.id.picker_hour).value = startTimeHour
                v.findViewById<NumberPicker>(R.id.picker_minute).value = startTimeMinute
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = startTimeType
            }else{
                initDateNow(v)
            }
        }else{
            if (addEtEndTime!!.text.toString() != "") {
                v.findViewById<NumberPicker>(R.id.picker_hour).value = endTimeHour
                v.findViewById<NumberPicker>(R.id.picker_minute).value = endTimeMinute
                v.findViewById<NumberPicker>(R.id.picker_daytype).value = endTimeType
            }else{
                initDateNow(v)
            }
        }
    }

    /**
     * Listens to this account's notification node in the database of the FirebaseApp named
     * "secondary". That app must already be initialized, or getInstance throws. The value listener
     * fires once with the current data and again on every change; the first delivery only sets the
     * baseline in realtimeDataChange.
     */
    private fun listenSubmissionFirebase(){
        val secondaryApp = FirebaseApp.getInstance("secondary")
        val firebaseDatabase = FirebaseDatabase.getInstance(secondaryApp)
        val myRef = firebaseDatabase.getReference("submission/${PrefsHelperB.cusId}/${PrefsHelperB.accountId}/notifications")
        submissionRef = myRef
        submissionListener = myRef.addValueEventListener(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                Log.w("LISTEN", "Failed to read value.", error.toException())
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if(dataSnapshot.value != null){
                    // The snapshot's top-level value is cast to a map of notification keys to
                    // entries.
                    val valDataSnaps = dataSnapshot.value as HashMap<String, *>
                    realtimeDataChange(
                        valDataSnaps,
                        myRef
                    )
                }else{
                    // An empty map becomes the baseline, so the first notification written later
                    // counts as a change and triggers a reload.
                    currSnapshots = HashMap<String, Any>()
                }
            }
        })
    }

    /**
     * Drops all sort and filter settings, reloads the first page for the current mode and hides
     * the reset link, since nothing is filtered any more.
     */
    fun listenTabChanged(event: FilterOvertimeEvent) {
        resetFilter()
        if(isApproval) {
            refreshApproval("cleared")
        } else {
            refreshList("cleared")
        }
        showResetFilter()
    }

    /**
     * Restores the default query: newest first by id, with no date, approver or username filter.
     * filterSubmission is rebuilt from these fields on the next request.
     */
    private fun resetFilter() {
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

    /**
     * Opens one attachment. Local files marked "add" go straight to a viewer through the
     * FileProvider authority. Server files are downloaded into the app-specific Documents/WMS
     * folder and opened once the download finishes.
     */
    private fun openAttachment(item: AttachmentAnnouncement, view: View) {
        var mimeType: String? = ""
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
            // The file name is the text before the first slash of file_name_real, and the
            // extension is the text after its last dot.
            val fileName = item.file_name_real.substringBefore("/")
            var fileUrl = item.url
            val extension = fileName.substringAfterLast(".")
            var dirPath = ""
            //Directory Path
            val file = File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
            // The folder is created when it is missing; the path handed to the downloader is the
            // same in both branches.
            if (!file.exists()) {
                file.mkdirs()
                dirPath = "${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
            } else {
                dirPath = "${mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/WMS"
            }
            requestDownload(fileUrl, dirPath, fileName, extension, view)
        }
    }

    /**
     * Asks for images and PDFs with multiple selection allowed. From API 19 the MIME types go in
     * EXTRA_MIME_TYPES; below that they are joined into one type string,
     * "image/png|image/jpg|image/jpeg|application/pdf", with the trailing bar cut off.
     */
    private fun openFilePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        val mimeTypes =
            arrayOf("image/png", "image/jpg", "image/jpeg", "application/pdf")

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
        // OVT_FILE_CODE identifies this picker's result.
        startActivityForResult(intent, OVT_FILE_CODE)
    }

    /**
     * Opens the image viewer over every image in attachmentEdit, starting at the tapped one.
     * Whether spaces are encoded as %20 depends on the tapped item, not on each entry. If the
     * tapped URL is not in the list, the index passed is -1. The list travels as a JSON string,
     * and the screen transition animation is turned off.
     */
    private fun openImage(item: AttachmentAnnouncement) {

        val intent = Intent(mActivity, ImageSliderActivity::class.java)

        val newUploadList = ArrayList<String>()
        if (attachmentEdit.isNotEmpty()) {
            attachmentEdit.forEach {
                val url = if (item.file_name != "add") it.url.replace(" ", "%20") else it.url
                val fileType = checkFileType(url)
                if (fileType == "image") {
                    newUploadList.add(url)
                }
            }
        }

        val selectedUrl = if (item.file_name != "add") item.url.replace(" ", "%20") else item.url
        val index = newUploadList.indexOf(selectedUrl)

        intent.putExtra("images", Gson().toJson(newUploadList))
        intent.putExtra("index", index)
        startActivity(intent)
        activity?.overridePendingTransition(0, 0)
    }

    /**
     * Loads the next page when the list can no longer scroll down, calling the approval or
     * own-list request depending on the mode.
     */
    private fun onScrolled() {
        rootView.findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int,
                dy: Int
            ) {

                super.onScrolled(recyclerView, dx, dy)

                if (!recyclerView.canScrollVertically(1)) {
                    if (isApproval) {
                        // Paging is attempted only while the last page came full (10 rows), and
                        // only once until that page arrives. A shorter page is taken to mean there
                        // is nothing more to fetch.
                        if (canScroll) {
                            canScroll = false
                            callApiApproval("scrolled")
                        }
                    } else {
                        if (canScroll) {
                            canScroll = false
                            callApiList("scrolled")
                        }
                    }

                }
            }
        })
    }

    /**
     * Reacts to a change in the notification node. The whole map is compared with the last one
     * seen, and on a difference only the newest child by key is read. A Pending Overtime
     * notification reloads the approval list, and any other Overtime notification reloads the
     * user's own list, each only when this fragment is in the matching mode.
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

            // limitToLast(1) with orderByKey leaves one entry, so the loop below ends with that
            // entry's title and type.
            val query: Query = myRef.orderByKey().limitToLast(1)
            query.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snap: DataSnapshot) {
                    if (snap.value != null) {
                        val map = snap.value as HashMap<*, *>
                        for (value in map.entries) {
                            val result = Gson().toJson(value.value)
                            // Each entry must have string fields "title" and "type", or getString
                            // throws JSONException.
                            val obj = JSONObject(result)
                            title = obj.getString("title")
                            type = obj.getString("type")
                        }
                        val msg = "TITLE: $title, TYPE: $type"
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

    /**
     * Downloads a server attachment into dirPath/fileName and opens it afterwards. The tile's
     * spinner and success or error icon show the state, and a notification with the same id is
     * updated from "in progress" to "complete" or "error". The viewer intent is built before the
     * download starts, because the final path is already known.
     */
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

        // Only the low 32 bits of the current time are kept; the value serves as this download's
        // notification id.
        val notifId = System.currentTimeMillis().toInt()
        val CHANNEL_ID = "com.solroren.lm.wmsmobile"

        val file = File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
        val path = File(file, fileName)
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
            FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(mActivity, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_axdif)
            .setContentTitle(fileName)
            .setContentText("Download in progress")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        // Notification channels exist only from API 26. The channel is registered on every
        // download under the same fixed id.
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

        NotificationManagerCompat.from(mActivity).apply {
            notify(notifId, builder.build())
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
                override fun onDownloadComplete() {
                    view.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.GONE
                    view.findViewById<ImageView>(R.id.fileDownloadSuccess).visibility = View.VISIBLE
                    view.findViewById<ImageView>(R.id.fileDownloadError).visibility = View.GONE
                    //Builder Success
                    builder.setContentText("Download complete")
                    builder.setProgress(0, 0, false)
                    NotificationManagerCompat.from(mActivity).apply {
                        notify(notifId, builder.build())
                    }
                    //open file
                    if (isAdded) {
                        try {
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                        }
                    }
                }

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
     * Returns a new bitmap rotated by the given angle, with filtering on to smooth the result.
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
        // All four buttons are first drawn as unselected, so only the chosen preset ends up
        // highlighted.
        v.findViewById<Button>(R.id.option_1_btn).setBackgroundResource(R.drawable.cornerfull_stroke_blue)
        v.findViewById<Button>(R.id.option_2_btn).setBackgroundResource(R.drawable.cornerfull_stroke_blue)
        v.findViewById<Button>(R.id.option_3_btn).setBackgroundResource(R.drawable.cornerfull_stroke_blue)
        v.findViewById<Button>(R.id.option_4_btn).setBackgroundResource(R.drawable.cornerfull_stroke_blue)
        v.findViewById<Button>(R.id.option_1_btn).setTextColor(resources.getColor(R.color.mainSolroren))
        v.findViewById<Button>(R.id.option_2_btn).setTextColor(resources.getColor(R.color.mainSolroren))
        v.findViewById<Button>(R.id.option_3_btn).setTextColor(resources.getColor(R.color.mainSolroren))
        v.findViewById<Button>(R.id.option_4_btn).setTextColor(resources.getColor(R.color.mainSolroren))
        // The presets are 08:00 AM, 05:00 PM, 06:00 PM and 08:00 PM. They only move the pickers;
        // nothing is written until choose is pressed.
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
     * Sends an approval status change: status 3 from the approve dialog and 0 from the reject
     * dialog, with the remark as the note. With the checklist active, one entry is built for each
     * selected row; otherwise a single entry for `overtime`. The exception, leave and claim lists
     * are sent empty. A customer id that is not numeric makes toInt throw.
     */
    private fun setDataOvertime(
        etDescription: String,
        status: Int,
        isChecklistActive: Boolean
    ) {

        val excDataPayloadList = ArrayList<ExcDataPayload>()
        val leaveDataPayloadList = ArrayList<LeaveDataPayload>()

        val overtimeDataPayloadList = ArrayList<OvertimeDataPayload>()
        if (isChecklistActive) {

            for (item in multiListOvertime) {
                val approvedBy = item.approvedBy.toString()
                val approvedLevel = item.approvedLevel.toString()
                val otId = item.otToken
                overtimeDataPayloadList.add(
                    OvertimeDataPayload(
                        approvedBy,
                        approvedLevel,
                        otId
                    )
                )
            }
        } else {
            val approvedBy = overtime.approvedBy.toString()
            val approvedLevel = overtime.approvedLevel.toString()
            val otId = overtime.otToken
            overtimeDataPayloadList.add(
                OvertimeDataPayload(
                    approvedBy,
                    approvedLevel,
                    otId
                )
            )
        }

        val approvePayload = ChangeStatusPayload(
            "Workforce Management Systems",
            PrefsHelperB.cusId!!.toInt(),
            "wms",
            excDataPayloadList,
            leaveDataPayloadList,
            overtimeDataPayloadList,
            ArrayList<ClaimDataPayload>(),
            etDescription,
            status,
            PrefsHelperB.token!!
        )
        presenter.apiApproval(approvePayload)
    }

    /**
     * Sends a revision request for `overtime` with the user's remark, using the row's approvedBy
     * as its event id.
     */
    private fun setDataRevise(
        etDescription: String
    ) {

        val evtId = overtime.approvedBy
        val cusId = PrefsHelperB.cusId!!.toInt()
        val otId = overtime.otToken
        val token = PrefsHelperB.token!!
        val revisePayload = OvertimeRevisePayload(
            "Workforce Management Systems",
            evtId,
            cusId,
            "wms",
            etDescription,
            otId,
            token
        )
        presenter.apiRevision(revisePayload)
    }

    /**
     * Lets the dialog draw under a transparent status bar. The checks run in order: translucent on
     * API 19 and 20, full-screen layout flags from KitKat, translucency cleared and a transparent
     * colour from Lollipop, and translucency added again on API 27 and 28 after the Lollipop step
     * cleared it.
     */
    private fun setStatusBar(alertDialog: AlertDialog?) {

        if (Build.VERSION.SDK_INT in 19..20) {
            alertDialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alertDialog?.window?.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            alertDialog?.window?.statusBarColor = Color.TRANSPARENT
        }

        if (Build.VERSION.SDK_INT in 27..28) {
            alertDialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    // show add overtime dialog
    private fun showAddDialog() {
        val dialogBuilder = AlertDialog.Builder(mActivity, android.R.style.Theme_Light)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_add_overtime, null)
        // A fresh add dialog starts with no remembered date, so the calendar sheet opens on today
        // rather than on an earlier edit's date.
        currDate = HashMap<String, Int>()
        /**
         * go back
         */
        val btnBack = dialogView.findViewById<LinearLayout>(R.id.dialog_add_iv_back)
        val btnAdd = dialogView.findViewById<Button>(R.id.dialog_add_rl_add_overtime)
        val btnSelectDate = dialogView.findViewById<RelativeLayout>(R.id.dialog_add_rl_date)
        val tvDate = dialogView.findViewById<TextView>(R.id.dialog_add_tv_date)
        val etStartTime = dialogView.findViewById<EditText>(R.id.dialog_add_et_start_time)
        val etEndTime = dialogView.findViewById<EditText>(R.id.dialog_add_et_end_time)
        descEditText = dialogView.findViewById(R.id.dialog_add_et_description)
        addEtStartTime = dialogView.findViewById(R.id.dialog_add_et_start_time)
        addEtEndTime = dialogView.findViewById(R.id.dialog_add_et_end_time)
        buttonSupport = dialogView.findViewById(R.id.btn_attachment_add)
        rvAddOvt = dialogView.findViewById(R.id.attachment_add_ovt)

        dialogBuilder.setView(dialogView)
        dialogAdd = dialogBuilder.create()
        // Window features must be requested before the dialog is shown.
        dialogAdd?.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Keep the keyboard hidden at first and pan the dialog when it opens
        dialogAdd?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        // Back opens the discard confirmation instead of closing the form, unless a confirmation
        // is already open.
        dialogAdd?.setOnKeyListener { _, keyCode, event: KeyEvent ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && dialogDelete == null) {
                showDeleteDialog(true)
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }
        dialogAdd?.show()
        setStatusBar(dialogAdd)

        // Runs after rvAddOvt has been looked up, and clears any attachments left from earlier
        // dialogs.
        initAttachmentRv()

        /**
         * go back
         */
        btnBack.setOnClickListener {
            if (dialogDelete == null) showDeleteDialog(true)

        }
        /**
         * dialog add modul btn add click requester
         */
        btnAdd.setOnClickListener {
            // Validation marks every invalid field first. Then one submission starts: the counter
            // and uploaded names are reset, the loading dialog appears, and either every pending
            // file is uploaded with the tag "add", which ends in apiAddOvt, or the request is sent
            // at once when there are no files.
            if (validateAdd(dialogView)) {
                if (isFirstClick) {
                    isFirstClick = false
                    isCounter = 0
                    attachmentAddToSubmit.clear()
                    showLoadingDialog()
                    if (attachmentAdd.isNotEmpty()){
                        for (item in attachmentAdd) {
                            val file = File(item.url)
                            apiUpload(file, dialogView, "add")
                        }
                    }else{
                        apiAddOvt(dialogView)
                    }
                }
            }
        }
        /**
         * calendar
         */
        btnSelectDate.setOnClickListener {
            showDateDialog(dialogView, "add")
        }
        etStartTime.setOnClickListener {
            showTimePickerBottom("start")
        }

        etEndTime.setOnClickListener {
            showTimePickerBottom("end")
        }

        buttonSupport?.setOnClickListener {
            startDialogGalleryCamera()
        }

        //Focus listener for checking keyboard status
        var layoutListenerAdded = false
        // The first time the description gains focus, a layout listener is added that pads the
        // form bottom by the height the keyboard covers. For example, a root height of 1800 with a
        // visible frame bottom plus top of 1100 gives 700 px of padding. The flag keeps later
        // focus changes from adding more listeners.
        dialogView.findViewById<EditText>(R.id.dialog_add_et_description)
            .setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    val window = dialogAdd!!.window
                    val content =
                        dialogView.findViewById<View>(R.id.dialog_add_rl_rootview) as RelativeLayout

                    if (!layoutListenerAdded) {
                    layoutListenerAdded = true
                    content.viewTreeObserver.addOnGlobalLayoutListener {
                        val r = Rect()
                        window?.decorView?.getWindowVisibleDisplayFrame(r)
                        val contentViewTop = content.height
                        val visibleWindowBottom = r.bottom + r.top
                        val heightDiff = contentViewTop - visibleWindowBottom //To check how much vertical space on bottom the screen is occupying now

                        if (heightDiff > 0) {
                            dialogView.findViewById<LinearLayout>(R.id.linearAddRoot)
                                .setPadding(0, 0, 0, heightDiff)
                        } else if (heightDiff < 0) {
                            dialogView.findViewById<LinearLayout>(R.id.linearAddRoot)
                                .setPadding(0, 0, 0, 0)
                        }
                    } }

                } else {
                    // On focus loss the description wrapper goes back to the grey outline.
                    dialogView.findViewById<LinearLayout>(R.id.etDescription_add_wrapper)
                        .setBackgroundResource(R.drawable.cornerfull_stroke_grey)
                }

            }
    }

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "SimpleDateFormat")
    private fun showDateDialog(dialogView:View, tag:String ){
        val viewShortcut = layoutInflater.inflate(R.layout.dialog_date_bottom, null)

        bottomSheetDialog = BottomSheetDialog(viewShortcut.context)

        bottomSheetDialog.setContentView(viewShortcut)
        bottomSheetDialog.show()

        // set last date if has value
        if (currDate != HashMap<String, Int>() ){
            val mCalendarLast = Calendar.getInstance()
            mCalendarLast.set(currDate["year"]!!, currDate["month"]!!, currDate["day"]!!)
            val calendarLast = mCalendarLast.timeInMillis
            viewShortcut.findViewById<CalendarView>(R.id.calendarBottom).setDate(calendarLast, true, true)
        }

        viewShortcut.findViewById<CalendarView>(R.id.calendarBottom).setOnDateChangeListener { view, year, month, dayOfMonth ->

            // this is for checker for change month
            currDate = hashMapOf("year" to year, "month" to month, "day" to dayOfMonth)
            var mCalendar = Calendar.getInstance()
            // Calendar.set keeps the current time of day, which is why the formatted value carries
            // hours and minutes.
            mCalendar.set(year, month, dayOfMonth)
            var selectedDate = mCalendar.time
            val dateLong = selectedDate.time
            val date = Date(dateLong)

            val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
            dateStartFormatted = format.format(date)

            val displayFormat = SimpleDateFormat("dd MMM yyyy", Locale.US)
            val displayDate = displayFormat.format(date)
            val submitFormat = SimpleDateFormat("yyyy-MM-dd")

            val submitDate = submitFormat.format(date)

            if (tag == "add"){
                dialogView.findViewById<TextView>(R.id.dialog_add_tv_date).text = displayDate
                dialogView.findViewById<TextView>(R.id.dialog_add_tv_date).setTextColor(Color.BLACK)
                dialogView.findViewById<ImageView>(R.id.dialog_add_iv_error_date).visibility = View.GONE
            }else{
                dialogView.findViewById<TextView>(R.id.dialog_edit_tv_date).text = displayDate
                dialogView.findViewById<TextView>(R.id.dialog_edit_tv_date).setTextColor(Color.BLACK)
                dialogView.findViewById<ImageView>(R.id.dialog_edit_iv_error_date).visibility = View.GONE
            }

            bottomSheetDialog.dismiss()
            presenter.apiOvtDescription(submitDate)
        }

    }

    @SuppressLint("RestrictedApi", "InflateParams")
    private fun showDeleteDialog(isPreventBack: Boolean) {
        val builder = AlertDialog.Builder(mActivity)
        val v = layoutInflater.inflate(R.layout.dialog_delete, null)

        val btnCancel: Button = v.findViewById(R.id.btn_no)
        val btnDelete: Button = v.findViewById(R.id.btn_yes)
        val textViewWarning: TextView = v.findViewById(R.id.tvMessage)

        builder.setView(v, 25, 20, 25, 20)

        dialogDelete = builder.create()
        dialogDelete?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogDelete?.show()

        // Back or a tap outside also clears the reference, so the next back press can open a new
        // confirmation.
        dialogDelete?.setOnCancelListener {
            dialogDelete?.cancel()
            dialogDelete = null
        }

        if (isPreventBack) {
            textViewWarning.text = activity?.getString(R.string.lose_all_data)
        }

        btnCancel.setOnClickListener {
            if (isPreventBack)
                dialogDelete?.cancel()
            else {
                dialogDelete?.cancel()
                Toast.makeText(mActivity, getString(R.string.canceled), Toast.LENGTH_SHORT).show()
            }
            dialogDelete = null
        }

        btnDelete.setOnClickListener {
            if (isPreventBack) {
                dialogDelete?.cancel()
                //dialog parent
                dialogAdd?.cancel()
                dialogEdit?.cancel()
                dialogDelete = null
            } else {
                with(overtime) {
                    PrefsHelperB.token?.let {
                        callApiDelete(overtime, it)
                    }
                }
            }
        }
    }

    /**
     * Non-cancellable confirmation for approving with status 3. For one row the yes button turns
     * into an inline spinner and no stops responding; for a bulk selection the full-screen loading
     * dialog is shown instead.
     */
    private fun showDialogApprove(isMulti: Boolean) {
        val builder = AlertDialog.Builder(mActivity)
        val v = layoutInflater.inflate(R.layout.dialog_approve, null)
        val btnNo: Button = v.findViewById(R.id.btn_no)
        val btnYes: Button = v.findViewById(R.id.btn_yes)
        val windowLoadingYes: ProgressBar = v.findViewById(R.id.loading_yes)

        builder.setView(v)
        builder.setCancelable(false)

        dialogApprove = builder.create()
        dialogApprove?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogApprove?.show()

        btnNo.setOnClickListener {
            dialogApprove?.cancel()
        }

        btnYes.setOnClickListener {
            if (!isMulti) {
                btnYes.visibility = View.GONE
                windowLoadingYes.visibility = View.VISIBLE
                btnNo.isClickable = false
                setDataOvertime("", 3, isMulti)
            } else {
                showLoadingDialog()
                setDataOvertime("", 3, isMulti)
            }
        }
    }

    /**
     * Non-cancellable reject confirmation that needs a remark that is not blank, and sends status
     * 0 with the remark for one row or for the whole selection.
     */
    private fun showDialogReject(isMulti: Boolean) {
        val builder = AlertDialog.Builder(mActivity)

        val v = layoutInflater.inflate(R.layout.dialog_reject, null)
        val btnClose: Button = v.findViewById(R.id.btn_no)
        val btnReject: Button = v.findViewById(R.id.btn_yes)
        val windowLoadingRej: ProgressBar = v.findViewById(R.id.loading_yes)
        val etRemark: EditText = v.findViewById(R.id.remark_reject)

        builder.setView(v)
        builder.setCancelable(false)

        dialogReject = builder.create()
        dialogReject?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogReject?.show()

        btnClose.setOnClickListener {
            dialogReject?.cancel()
        }

        btnReject.setOnClickListener {
            val valRemark = etRemark.text.toString().trim()
            if (!valRemark.isBlank()) {
                if (!isMulti) {
                    btnReject.visibility = View.GONE
                    windowLoadingRej.visibility = View.VISIBLE
                    btnClose.isClickable = false
                    setDataOvertime(valRemark, 0, isMulti)
                } else {
                    showLoadingDialog()
                    setDataOvertime(valRemark, 0, isMulti)
                }
            } else {
                Toast.makeText(mActivity, "Remark can't be empty", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Non-cancellable revise confirmation for `overtime`. It needs a remark that is not blank and
     * swaps its yes button for a spinner while the request runs.
     */
    private fun showDialogRevise() {
        val builder = AlertDialog.Builder(mActivity)

        val v = layoutInflater.inflate(R.layout.dialog_revise, null)
        val btnClose: Button = v.findViewById(R.id.btn_no)
        val btnRevise: Button = v.findViewById(R.id.btn_yes)
        val windowLoadingRev: ProgressBar = v.findViewById(R.id.loading_yes)
        val etRemark: EditText = v.findViewById(R.id.remark_revise)

        builder.setView(v)
        builder.setCancelable(false)

        dialogRevise = builder.create()
        dialogRevise?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogRevise?.show()

        btnClose.setOnClickListener {
            dialogRevise?.cancel()
        }

        btnRevise.setOnClickListener {
            val valRemark = etRemark.text.toString().trim()
            if (!valRemark.isBlank()) {
                btnRevise.visibility = View.GONE
                windowLoadingRev.visibility = View.VISIBLE
                btnClose.isClickable = false
                setDataRevise(valRemark)
            } else {
                Toast.makeText(mActivity, "Remark can't be empty", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Opens the full-screen edit form for `overtime`. After showing it, the form asks the
     * presenter for the row's details, whose attachments fetchDetailResponse appends, seeds the
     * calendar, resets the attachment lists and fills the fields. Submitting follows the same
     * upload-then-send path as the add form, with the tag "edit".
     */
    private fun showEditDialog() {
        val builder = AlertDialog.Builder(mActivity, android.R.style.Theme_Light)

        val v = layoutInflater.inflate(R.layout.dialog_edit_overtime, null)
        val ivBack: LinearLayout = v.findViewById(R.id.dialog_iv_back)
        val btnAdd: Button = v.findViewById(R.id.dialog_add_rl_edit_overtime)
        val rl: RelativeLayout = v.findViewById(R.id.dialog_edit_rl_date)
        val startTime: EditText = v.findViewById(R.id.dialog_edit_et_start_time)
        val endTime: EditText = v.findViewById(R.id.dialog_edit_et_end_time)
        descEditText = v.findViewById(R.id.dialog_edit_et_description)
        addEtStartTime = v.findViewById(R.id.dialog_edit_et_start_time)
        addEtEndTime = v.findViewById(R.id.dialog_edit_et_end_time)
        buttonSupport = v.findViewById(R.id.btn_attachment_edit)
        rvEditOvt = v.findViewById(R.id.attachment_edit_ovt)

        builder.setView(v)
        dialogEdit = builder.create()
        dialogEdit?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogEdit?.setOnKeyListener { dialog, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && dialogDelete == null) {
                showDeleteDialog(true)
                true
            } else false
        }

        dialogEdit?.show()
        setStatusBar(dialogEdit)
        presenter.apiDetail(overtime.id)
        initValueCalendar()
        initAttachmentRvEdit()

        ivBack.setOnClickListener {
            if (dialogDelete == null)
                showDeleteDialog(true)
        }

        // The fields must be filled before the start and end pickers are seeded, because those
        // methods parse the text set here.
        displayDataEdit(v)
        initStartTimeEdit(v)
        initEndTimeEdit(v)

        btnAdd.setOnClickListener {
            // Same submit guard as the add form: no second submission starts until
            // dismissFirstClick runs.
            if (validateEdit(v) && isFirstClick) {
                isFirstClick = false
                isCounter = 0
                attachmentAddToSubmit.clear()
                showLoadingDialog()
                if (attachmentAdd.isNotEmpty()) {
                    attachmentAdd.forEach {
                        apiUpload(File(it.url), v, "edit")
                    }
                } else apiUpdateOvt(v)
            }
        }

        rl.setOnClickListener {
            showDateDialog(v, "edit")
        }

        startTime.setOnClickListener {
            showTimePickerBottom("start")
        }

        endTime.setOnClickListener {
            showTimePickerBottom("end")
        }

        buttonSupport?.setOnClickListener {
            startDialogGalleryCamera()
        }

        var layoutListenerAdded = false
        v.findViewById<EditText>(R.id.dialog_edit_et_description).setOnFocusChangeListener { view, b ->
            if (b) {
                val alarmWindow = dialogEdit!!.window
                val mainRelativeLayout = v.findViewById<RelativeLayout>(R.id.dialog_edit_rl_rootview)
                // This listener is registered once per dialog, the first time the description gains
                // focus, and it runs on every layout pass of the root view after that.
                if (!layoutListenerAdded) {
                layoutListenerAdded = true
                mainRelativeLayout.viewTreeObserver.addOnGlobalLayoutListener {
                    applyEditPadding(alarmWindow, mainRelativeLayout, v)
                } }
            } else {
                v.findViewById<LinearLayout>(R.id.etDescription_wrapper)
                        .setBackgroundResource(R.drawable.cornerfull_stroke_grey)
            }
        }
    }

    // Pads the edit form by the height the soft keyboard takes from the visible window
    private fun applyEditPadding( window: Window?, layout: RelativeLayout, view: View) {
        val r = Rect()
        window?.decorView?.getWindowVisibleDisplayFrame(r)

        // The keyboard height is the root height minus the bottom plus top of the visible frame,
        // so 1800 and 1100 give 700 px of bottom padding. A negative value clears the padding,
        // while exactly zero leaves it as it was.
        val keyboardHeight = layout.height -
                (r.bottom + r.top)

        if (keyboardHeight > 0) {
            view.findViewById<LinearLayout>(R.id.linearEditRoot).setPadding(0, 0, 0, keyboardHeight)
        } else if (keyboardHeight < 0) {
            view.findViewById<LinearLayout>(R.id.linearEditRoot).setPadding(0, 0, 0, 0)
        }
    }

    /**
     * Swaps the sort and filter bar for the bulk action bar. Cancel clears the selection, unchecks
     * every row and hides the bar again; the bulk buttons open the approve or reject dialog in
     * multi mode. The listeners are set again each time selection mode starts.
     */
    private fun showMultipleButtons(){
        view?.findViewById<View>(R.id.inSortFilter)!!.visibility = View.GONE
        view?.findViewById<LinearLayout>(R.id.approvalSelected)!!.visibility = View.VISIBLE

        (view?.findViewById<View>(R.id.cancelButton) as TextView).setOnClickListener {
            multiListOvertime.clear()
            checkSelectedMode()
            for(i in 0 until listOvertime.size){
                listOvertime[i].isSelected = false
            }
            adapterOvertime!!.notifyDataSetChanged()
        }

        view?.findViewById<TextView>(R.id.rejectMultiButton)!!.setOnClickListener {
            showDialogReject(true)
        }

        view?.findViewById<TextView>(R.id.approvedMultiButton)!!.setOnClickListener {
            showDialogApprove(true)
        }

    }

    /**
     * The reset link is visible only while a filter or a sort is active.
     */
    private fun showResetFilter(){
        if(isFiltered || isSorted) {
            rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.VISIBLE
        }else{
            rootView.findViewById<LinearLayout>(R.id.tvTextResetAll).visibility = View.GONE
        }
    }

    /**
     * Builds and opens the time sheet. Ranges are set before values, so the restored hour and
     * minute fall inside them. Nothing opens if the fragment has no activity.
     */
    private fun showTimePickerBottom(tag: String){
        val view = activity?.layoutInflater?.inflate(R.layout.dialog_time_bottom,null)
        if (view != null) {
            initPicker(view)
            initValuePicker(view, tag)
            initButtons(view, tag)

            bottomSheetDialog = BottomSheetDialog(view.context)
            bottomSheetDialog.setContentView(view)
            bottomSheetDialog.show()
        }
    }

    @SuppressLint("InflateParams")
    private fun  sortFilterClickListener() {
        view?.findViewById<View>(R.id.inSortFilter)!!.setOnClickListener {
            val mIntent = Intent(mActivity, OvertimeListFilterActivity::class.java)
            mIntent.putExtra("arg_is_sorting", isSorted)
            mIntent.putExtra("arg_sorting_status", sortingStatus)
            mIntent.putExtra("arg_date_start", dateStart)
            mIntent.putExtra("arg_date_end", dateEnd)
            mIntent.putExtra("arg_is_filter", isFiltered)
            mIntent.putStringArrayListExtra("arg_type_cache_ids",overtimeApprIds)
            mIntent.putStringArrayListExtra("arg_type_cache_names",overtimeApprName)
            mIntent.putExtra("isApproval", isApproval)
            mIntent.putExtra("arg_username", uNameFilter)
            // REQ_OVERTIME_CODE keeps the filter result apart from the camera capture, which uses 0.
            startActivityForResult(mIntent, REQ_OVERTIME_CODE)
        }
        view?.findViewById<LinearLayout>(R.id.tvTextResetAll)!!.setOnClickListener {
            resetFilter()
            if(isApproval) refreshApproval("cleared")
            else refreshList("cleared")
            view?.findViewById<LinearLayout>(R.id.tvTextResetAll)!!.visibility = View.GONE
        }
    }

    @SuppressLint("RestrictedApi", "SetTextI18n")
    private fun startDialogGalleryCamera() {
        val builder= AlertDialog.Builder(mActivity)
        val view:View=layoutInflater.inflate(R.layout.dialog_change_photo,null)
        view.findViewById<TextView>(R.id.title_header).text = "Upload File Option"
        view.findViewById<TextView>(R.id.title_detail).text = "How do you want to upload your file?"
        val mCamera=view.findViewById<Button>(R.id.btnCamera)
        val mGallery=view.findViewById<Button>(R.id.btnGallery)
        mGallery.text = "Explore"

        builder.setView(view,25,20,25,20)
        dialogChangePhoto = builder.create()
        val window=dialogChangePhoto!!.window!!
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogChangePhoto!!.show()

        mCamera.setOnClickListener {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                val dir = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                val file = File(dir, "temp.jpg")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val authority = "com.solroren.lm.wmsmobile_file"
                val imageUri = FileProvider.getUriForFile(mActivity, authority, file)
                putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            }
            startActivityForResult(intent, 0)
        }
        mGallery.setOnClickListener {
            openFilePicker()
        }
    }

    /**
     * Type 1 maps 1..11 onto 13..23 and keeps 12 as "12" (noon). Any value outside 1..12
     * gives an empty string. Other types zero-pad to two digits, so 7 becomes "07" and 15 stays
     * "15", while 12 becomes "00" (midnight).
     */
    private fun toHourString(i: Int, type:Int): String {
        val time = if(type==1){
            when(i){
                1->"13"
                2->"14"
                3->"15"
                4->"16"
                5->"17"
                6->"18"
                7->"19"
                8->"20"
                9->"21"
                10->"22"
                11->"23"
                12->"12"
                else->""
            }
        }else {
            if (i == 12) "00" else if (i <= 9) "0$i" else i.toString()
        }
        return time
    }

    /**
     * Pads to two digits, so 5 gives "05" and 42 stays "42".
     */
    private fun toMinuteString(i: Int): String = if (i <= 9) "0$i" else i.toString()

    /**
     * Loads the first page for the current mode. The add button is hidden in approval mode, and in
     * own-list mode when the overtime menu flag is off.
     */
    private fun updateList(v: View) {
        if(isApproval){
            refreshApproval("cleared")
            v.findViewById<FloatingActionButton>(R.id.rl_add_overtime).hide()
        }else{
            refreshList("cleared")
            if(!PrefsHelperB.menuOvertime){
                v.findViewById<FloatingActionButton>(R.id.rl_add_overtime).hide()
            }
        }
    }

    /**
     * Checks every field without stopping at the first problem, so all errors show at once, and
     * returns true only when none was found. The date counts as missing while its text still
     * equals the select-date string, ignoring case. Attachments are optional, so their warning
     * icon is always hidden.
     */
    private fun validateAdd(v: View): Boolean {
        var error = true
        v.findViewById<ImageView>(R.id.ic_no_attachment_add).visibility = View.GONE
        if (v.findViewById<EditText>(R.id.dialog_add_et_start_time).text.isEmpty()) {
            v.findViewById<EditText>(R.id.dialog_add_et_start_time).error = getString(R.string.start_time_is_required)
            error = false
        }

        if (v.findViewById<EditText>(R.id.dialog_add_et_end_time).text.isEmpty()) {
            v.findViewById<EditText>(R.id.dialog_add_et_end_time).error = getString(R.string.end_time_is_required)
            error = false
        }

        if (v.findViewById<EditText>(R.id.dialog_add_et_description).text.isEmpty()) {
            v.findViewById<EditText>(R.id.dialog_add_et_description).error = getString(R.string.description_is_required)
            error = false
        }

        if (v.findViewById<TextView>(R.id.dialog_add_tv_date).text.toString().equals(getString(R.string.select_date),true)) {
            v.findViewById<ImageView>(R.id.dialog_add_iv_error_date).visibility = View.VISIBLE
            error = false
        }

        return error
    }

    /**
     * Same checks as validateAdd minus the date, because the edit form always starts with the
     * row's date.
     */
    private fun validateEdit(v: View): Boolean {
        var error = true

        v.findViewById<ImageView>(R.id.ic_no_attachment_edit).visibility = View.GONE
        if (v.findViewById<EditText>(R.id.dialog_edit_et_start_time).text.isEmpty()) {
            v.findViewById<EditText>(R.id.dialog_edit_et_start_time).error = getString(R.string.start_time_is_required)
            error = false
        }

        if (v.findViewById<EditText>(R.id.dialog_edit_et_end_time).text.isEmpty()) {
            v.findViewById<EditText>(R.id.dialog_edit_et_end_time).error = getString(R.string.end_time_is_required)
            error = false
        }

        if (v.findViewById<EditText>(R.id.dialog_edit_et_description).text.isEmpty()) {
            v.findViewById<EditText>(R.id.dialog_edit_et_description).error = getString(R.string.description_is_required)
            error = false
        }

        return error
    }

    /**
     * Requests one page of 10 rows with status 2 from offset skip, using the current sort. Each
     * filter is sent only when set: the date filter when dateStart is not empty, the approver-name
     * filter when names were chosen, and the username filter when it is not empty.
     * onFetchListSuccessOvt replaces the list only when the status it receives is "cleared".
     */
    override fun callApiApproval(status: String) {
        val statusList = listOf("2")
        val date = listOf(dateStart,dateEnd)
        val overtimeDate = OvertimeDateFilter(matchMode = "contains", value = date)
        val excUname = ExcUnameFilter(matchMode = "contains",value = uNameFilter)
        val excName = ExcDateFilter(matchMode = "in", value = overtimeApprName)
        val filterParam = FilterOvertimes(if(dateStart.isNullOrEmpty()) null else overtimeDate, if(overtimeApprName.isEmpty()) null else excName,if(uNameFilter=="")null else excUname)
        filterSubmission = filterParam

        val mPayload = OvertimeListPayload(PrefsHelperB.token, PrefsHelperB.cusId, statusList,10, skip,sendOrderValue,sortingStatus,filterSubmission)
        presenter.apiApprovalWaiting(mPayload,status)
    }

    override fun callApiList() {
        super.callApiList()
    }

    /**
     * Empties the shared list and redraws the adapter.
     */
    override fun clearList() {
        listOvertime.clear()
        adapterOvertime?.notifyDataSetChanged()
    }

    override fun dismissBottom() {
        if (::bottomSheetDialog.isInitialized) {
            bottomSheetDialog.dismiss()
        }
    }

    override fun dismissButtonDialog() {
        if (::bottomSheetDialog.isInitialized) {
            bottomSheetDialog.dismiss()
        }
    }

    /**
     * Re-arms the add and edit submit buttons.
     */
    override fun dismissFirstClick() {
        isFirstClick = true
    }

    /**
     * Menu ids 0 and 1 are reused across both modes; onContextItemSelected tells the actions apart
     * by title.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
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
     * Opens the dialog for the chosen title. Nothing here sets `overtime`, so the dialogs act on
     * the row stored by the last row action. Every item is reported as handled.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        when {
            item.title == "Edit" -> {
                showEditDialog()
            }
            item.title == "Delete" -> {
                showDeleteDialog(false)
            }
            item.title == "Approve" -> {
                showDialogApprove(false)
            }
            item.title == "Reject" -> {
                showDialogReject(false)
            }
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // camera capture
            0 -> {
                // Camera result: temp.jpg is found in the Pictures folder, compressed and decoded.
                // On API 23 and below the bitmap is rotated according to its EXIF orientation. It
                // is then saved through ImageUtils and passed to the cropper, and any exception
                // here shows a toast.
                if (resultCode == Activity.RESULT_OK) {
                    val root = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
                    val myDir = File(root)

                    var file: File = myDir
                    for (f in myDir.listFiles()) {
                        if (f.getName() == "temp.jpg") file = f
                    }
                    if (!file.exists()) {
                        showToast("Error while capturing image")
                        return
                    }

                    val filePath = file.getAbsolutePath()

                    val imgFile = File(filePath)
                    try {
                        val compressedImageFile = Compressor(mActivity).compressToFile(imgFile)

                        val uri = mActivity.contentResolver.openInputStream(Uri.fromFile(compressedImageFile))

                        var selectedImage: Bitmap = if (Build.VERSION.SDK_INT > 23) {
                            // API 24+
                            val ei = ExifInterface(uri!!)
                            val orientation = ei.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED
                            )
                            BitmapFactory.decodeFile(compressedImageFile.absolutePath)
                        } else {
                            // API 23 and below
                            var resultBitmap: Bitmap = Compressor(mActivity).compressToBitmap(imgFile)
                            val ei = ExifInterface(filePath)
                            val orientation = ei.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED
                            )

                            // Only the 90, 180 and 270 orientations rotate; any other value keeps
                            // the bitmap as decoded.
                            when (orientation) {
                                ExifInterface.ORIENTATION_ROTATE_90 -> {
                                    resultBitmap = rotateImage(resultBitmap, 90f)
                                }
                                ExifInterface.ORIENTATION_ROTATE_180 -> {
                                    resultBitmap = rotateImage(resultBitmap, 180f)
                                }
                                ExifInterface.ORIENTATION_ROTATE_270 -> {
                                    resultBitmap = rotateImage(resultBitmap, 270f)
                                }
                            }
                            resultBitmap
                        }

                        uri?.close()

                        val bm = ImageUtils.getImageUri(
                            mActivity,
                            selectedImage
                        )
                        // The cropper returns to this fragment with
                        // CROP_IMAGE_ACTIVITY_REQUEST_CODE, handled below.
                        CropImage.activity(bm).start(mActivity, this)

                    } catch (e: Exception) {
                        e.printStackTrace()
                        showToast("Error while capturing image")
                    }
                }
            }

            // A successful crop adds its local path to both the add and edit lists, so whichever
            // form is open shows it, and then closes the upload option dialog. A crop error shows
            // a toast and also closes that dialog.
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                if (data != null) {
                    val result: CropImageView.CropResult = CropImage.getActivityResult(data)
                    if (resultCode == Activity.RESULT_OK) {
                        val resultUri = result.uri
                        val realPath = resultUri.path
                        realPath?.let {
                            attachmentAdd.add(
                                AttachmentAnnouncement(
                                    "add",
                                    it,
                                    0, it, true
                                )
                            )
                            checkAttachment()

                            attachmentEdit.add(
                                AttachmentAnnouncement(
                                    "add",
                                    it,
                                    0, it, true
                                )
                            )
                            checkAttachmentEdit()
                        }
                        dialogChangePhoto!!.dismiss()
                    } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                        val error: Exception = result.error
                        showToast("Cropped error: $error")
                        dialogChangePhoto!!.dismiss()
                    }
                }
            }

            // sort and filter result
            REQ_OVERTIME_CODE -> {
                // A missing sort direction or order column becomes an empty string, while missing
                // approver lists become empty lists. After storing everything, the first page
                // reloads and the reset link visibility is updated.
                if (resultCode == Activity.RESULT_OK) {
                    data?.let {
                        sortingStatus = it.getStringExtra("arg_sorting_status") ?: ""
                        isSorted = it.getBooleanExtra("arg_is_sorting", false)
                        sendOrderValue = it.getStringExtra("arg_order_value") ?: ""

                        isFiltered = it.getBooleanExtra("arg_is_filter", false)
                        dateStart = it.getStringExtra("arg_date_start")
                        dateEnd = it.getStringExtra("arg_date_end")

                        overtimeApprName = it.getStringArrayListExtra("arg_type_cache_names") ?: ArrayList()
                        overtimeApprIds = it.getStringArrayListExtra("arg_type_cache_ids") ?: ArrayList()
                        uNameFilter = it.getStringExtra("arg_username") ?: ""
                    }

                    if (isApproval) {
                        refreshApproval("cleared")
                    } else {
                        refreshList("cleared")
                    }

                    showResetFilter()
                }
            }

            // returning from the edit screen
            OVERTIME_DETAIL -> {
                // The detail screen returning RESULT_OK reloads the first page for the current
                // mode.
                if (resultCode == Activity.RESULT_OK) {
                    if (isApproval) {
                        refreshApproval("cleared")
                    } else {
                        refreshList("cleared")
                    }
                }
            }

            // gallery pick
            OVT_FILE_CODE -> {
                // Picked files whose path can be resolved go into both attachment lists. Files
                // over 5 MB according to FileUtils.getFileSizeInMB are refused with a toast.
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        data?.let {
                            data.clipData?.let {
                                if (it.itemCount > 0) {
                                    for (i in 0 until it.itemCount) {
                                        val item = it.getItemAt(i)

                                        val uri = item.uri
                                        // On Android 11 and above paths are resolved with AppInfo,
                                        // and below that with FilePathUtils. A null path drops the
                                        // item without a message.
                                        val realPath: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                            AppInfo.getFilePath(mActivity, uri)
                                        } else {
                                            FilePathUtils.getPath(mActivity, uri)
                                        }

                                        realPath?.let { path ->
                                            val fileSize = File(path)
                                            if (FileUtils.getFileSizeInMB(fileSize) > 5L) {
                                                showToast("Maksimum file upload is 5 MB")
                                            } else {
                                                attachmentAdd.add(
                                                    AttachmentAnnouncement(
                                                        "add",
                                                        path,
                                                        0, path, true
                                                    )
                                                )
                                                checkAttachment()

                                                attachmentEdit.add(
                                                    AttachmentAnnouncement(
                                                        "add",
                                                        path,
                                                        0, path, true
                                                    )
                                                )
                                                checkAttachmentEdit()
                                            }
                                        }

                                    }
                                }
                                // After a multi-select the option dialog closes even if some files
                                // were skipped; in the single-file branch below it closes only
                                // when the file was accepted.
                                dialogChangePhoto?.let {
                                    dialogChangePhoto!!.dismiss()
                                }
                            }

                            // data.data holds a single-item pick, read only without clipData
                            // (some pickers send one file in both), and goes through the same
                            // resolve, size check and double add as the multi-select branch.
                            (if (data.clipData == null) data.data else null)?.let {
                                val uri = it
                                var result: String? = null

                                result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    AppInfo.getFilePath(mActivity, uri)
                                } else {
                                    FilePathUtils.getPath(mActivity, uri)
                                }

                                result?.let { path ->
                                    val fileSize = File(path)
                                    if (FileUtils.getFileSizeInMB(fileSize) > 5L) {
                                        showToast("Maksimum file upload is 5 MB")
                                    } else {
                                        attachmentAdd.add(
                                            AttachmentAnnouncement(
                                                "add",
                                                path,
                                                0, path, true
                                            )
                                        )
                                        checkAttachment()

                                        attachmentEdit.add(
                                            AttachmentAnnouncement(
                                                "add",
                                                path,
                                                0, path, true
                                            )
                                        )
                                        checkAttachmentEdit()

                                        dialogChangePhoto?.let {
                                            dialogChangePhoto!!.dismiss()
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    override fun hideMessageEmpty() {
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.GONE
    }

    override fun hideProgress() {
        // Runs before a page's rows are shown, which then set canScroll from the page's size;
        // after a failed page it stays on, so the next scroll to the bottom asks again.
        canScroll = true
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility =
            View.GONE
    }

    /**
     * Appends the row's server attachments to the edit strip with an empty marker, so opening them
     * goes through a download. The list is also kept in attachmentTemp so removals can be
     * recognised as server deletions. It is appended, not replaced, so it depends on
     * initAttachmentRvEdit having cleared the list first.
     */
    override fun fetchDetailResponse(response: OvertimeDetailResponse) {
        super.fetchDetailResponse(response)
        val attachments = response.data.attachments

        if (attachments.isNotEmpty()) {
            attachmentTemp = attachments

            for (item in attachments) {
                val url = item.url

                attachmentEdit.add(
                    AttachmentAnnouncement(
                        "",
                        item.file_name,
                        0, url, true
                    )
                )
            }

            checkAttachmentEdit()
        }
    }

    /**
     * Fills the description of the latest add or edit form with the text stored for the picked
     * date, replacing what was typed. Only response code 200 with data is used.
     */
    override fun fetchOvtDescription(response: OvertimeDescResponse?) {
        if (response != null && response.response_code == 200) {
            val result = response?.data

            result?.let {
                descEditText?.setText(it.description)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be an Activity; any other context throws ClassCastException here.
        mActivity = context as Activity
    }

    override fun getMessage(resId: Int): String {
        return getString(resId)
    }

    override fun hideDeleteDialog() {
        // Clearing the reference lets the back handlers open a new confirmation later.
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

    override fun hideAddDialog() {
        dialogAdd?.dismiss()
    }

    override fun hideEditDialog() {
        dialogEdit?.dismiss()
        // Called only for an update the server accepted; one delete request per removed
        // attachment is sent then.
        for (item in attachmentDelete) {
            presenter.apiDeleteAttachment(AttachmentFileDelete(item.cus_id, item.id, item.ot_id, PrefsHelperB.getToken()!!))
        }
    }

    override fun hideLoadingDialog() {
        // Only the most recently created loading dialog is tracked, and it is dismissed only while
        // it is showing.
        if (dialogAvi?.isShowing == true) {
            dialogAvi?.dismiss()
        }
    }

    /**
     * Inflates the list, reads the mode arguments and wires the adapter. A tap returns the item in
     * chat mode, opens the detail screen with the current sort and filter when nothing is
     * selected, and otherwise toggles the row's selection. A long press starts selection mode.
     * Swipe refresh and the initial updateList call load the first page.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_list_overtime, container, false)
        arguments?.let {
            isApproval = it.getBoolean("IS_APPROVAL")
            isChat = it.getBoolean("IS_CHAT")
        }
        myProgressBar = rootView.findViewById(R.id.myProgressBar)
        rootView.recyclerView.layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
        adapterOvertime = OvertimeAdapter(listOvertime)
        adapterOvertime!!.setOnItemClickListener(object : OvertimeAdapter.OnItemClickListener {
            override fun onClickItem(view: View, item: Overtime, position: Int) {

                if (isChat) {
                    (activity as OvertimeActivity).backToRoom(item)
                } else {

                    if (multiListOvertime.size == 0) {
                        val intent = Intent(activity, RequestDetailActivity::class.java)
                        intent.putExtra("type", "overtime")
                        intent.putExtra("position", position)
                        intent.putExtra("tab", "waiting")
                        intent.putExtra("sendOrderValue", sendOrderValue)
                        intent.putExtra("sortingStatus", sortingStatus)
                        intent.putExtra("filterSubmission", filterSubmission)
                        intent.putExtra("isApproval", isApproval)
                        startActivityForResult(intent, OVERTIME_DETAIL)
                    } else {
                        // The row's flag and multiListOvertime change together; when the last row
                        // is deselected, checkSelectedMode hides the bulk bar.
                        listOvertime[position].isSelected = !listOvertime[position].isSelected
                        adapterOvertime!!.notifyDataSetChanged()
                        if (listOvertime[position].isSelected) multiListOvertime.add(item)
                        else multiListOvertime.remove(item)
                        checkSelectedMode()
                    }
                }
            }

            // Row actions store the tapped row in `overtime` before opening their dialog. Revise,
            // approve and reject are ignored while selection mode is on.
            override fun onClickRemove(view: View, item: Overtime, position: Int) {
                overtime = listOvertime[position]
                showDeleteDialog(false)
            }

            override fun onClickRevise(view: View, item: Overtime, position: Int) {
                if (multiListOvertime.size == 0) {
                    overtime = listOvertime[position]
                    showDialogRevise()
                }
            }

            override fun onClickEdit(view: View, item: Overtime, position: Int) {
                overtime = listOvertime[position]
                showEditDialog()
            }

            override fun onClickApprove(view: View, item: Overtime, position: Int) {
                if (multiListOvertime.size == 0) {
                    overtime = listOvertime[position]
                    showDialogApprove(false)
                }
            }

            override fun onClickReject(view: View, item: Overtime, position: Int) {
                if (multiListOvertime.size == 0) {
                    overtime = listOvertime[position]
                    showDialogReject(false)
                }
            }

            // Opens a small sheet showing the row's type and date with delete and edit buttons,
            // which act on the row stored here. Edit also closes the sheet.
            override fun onClickMore(view: View, item: Overtime, position: Int) {
                val editTemplateView = layoutInflater.inflate(R.layout.dialog_more_list, null)

                overtime = listOvertime[position]
                editTemplateView.ivTypeMore.text = overtime.type
                editTemplateView.ivDateMore.text = overtime.date

                editTemplateView.removeBtn.setOnClickListener {
                    showDeleteDialog(false)
                }

                editTemplateView.editBtn.setOnClickListener {
                    showEditDialog()
                    dismissBottom()
                }

                bottomSheetDialog = BottomSheetDialog(editTemplateView.context)
                bottomSheetDialog.setContentView(editTemplateView)
                bottomSheetDialog.show()
            }
        })

        adapterOvertime!!.setOnLongClickListener(object :
                OvertimeAdapter.OnItemLongClickListener {
            // Starts selection mode with the pressed row. While rows are already selected the long
            // press does nothing, and taps take over the toggling.
            override fun onLongClickItem(view: View, item: Overtime, position: Int) {
                if (multiListOvertime.size == 0) {
                    listOvertime[position].isSelected = !listOvertime[position].isSelected
                    adapterOvertime!!.notifyDataSetChanged()
                    multiListOvertime.add(item)
                    showMultipleButtons()
                }
            }
        })
        rootView.recyclerView.adapter = adapterOvertime
        rootView.swipeLayout.setOnRefreshListener {
            if (isApproval) refreshApproval("cleared") else refreshList("cleared")
        }
        updateList(rootView)
        registerForContextMenu(rootView.recyclerView)
        return rootView
    }

    override fun onDestroyView() {
        // Removing the listener stops database callbacks from refreshing a list whose views no
        // longer exist.
        submissionListener?.let { submissionRef?.removeEventListener(it) }
        submissionListener = null
        super.onDestroyView()
    }

    /**
     * Disposes the base fragment's subscription and lets the presenter release its resources.
     */
    override fun onDestroy() {
        disposable?.dispose()
        presenter.onDestroy()
        super.onDestroy()
    }

    /**
     * Applies one page of results. "cleared" replaces the list, any other status appends.
     * Non-empty approver lists are saved to preferences as JSON. Each entry becomes an Overtime
     * with the type "Overtime", the current mode flag and no selection. Afterwards the refresh
     * spinner stops and any selection is dropped. canScroll is true only for a full page of 10,
     * and skip moves to the list size, so pages of 10 and then 4 leave skip at 14 and stop paging.
     */
    override fun onFetchListSuccessOvt(data: List<OvertimeData>, approvers: List<Approvers>?, status: String) {
        if (status == "cleared") listOvertime.clear()
        approvers?.let {
            saveTypeNames.clear()
            saveTypeIds.clear()
            if (it.isNotEmpty()) {
                for (i in it) {
                    saveTypeNames.add(i.u_name)
                    saveTypeIds.add("${i.account_id}")
                }
                PrefsHelperB.approverIds = Gson().toJson(saveTypeIds)
                PrefsHelperB.approverNames = Gson().toJson(saveTypeNames)
            }
        }
        data.forEach {
            val approvers: ArrayList<OvertimeApprover> = arrayListOf()
            approvers.clear()
            if (it.approver.isNotEmpty())
                it.approver.forEach { account ->
                    approvers.add(
                        OvertimeApprover(
                            account.name,
                            account.accountId,
                            account.approvedDate,
                            account.approvedStatus,
                            account.approvedNote
                        )
                    )
                }
            // A missing reason is stored as an empty string.
            val reason = it.otReason ?: ""
            listOvertime.add(
                    Overtime(
                            it.otId.toString(),
                            it.otToken,
                            it.uName,
                            reason,
                            approvers,
                            "Overtime",
                            it.otDate,
                            it.otStartTime,
                            it.otEndTime,
                            it.otStatus.toString(),
                            it.duration,
                            it.createdAt,
                            it.approvedBy,
                            it.approvedLevel,
                            isApproval,
                            false
                    )
            )
            adapterOvertime?.notifyDataSetChanged()
        }
        // An empty result after the page is applied shows the no-data panel.
        if(listOvertime.isEmpty()){
            showMesssageEmpty()
            listOvertime.clear()
            adapterOvertime?.notifyDataSetChanged()
        }
        if (rootView.swipeLayout.isRefreshing) rootView.swipeLayout.isRefreshing = false
        if (multiListOvertime.size != 0) {
            multiListOvertime.clear()
            for (item in listOvertime) {
                item.isSelected = false
            }
            adapterOvertime?.notifyDataSetChanged()
            checkSelectedMode()
        }
        canScroll = data.size >= 10
        skip = listOvertime.size

    }

    /**
     * These run once the view exists: the empty panel is hidden, the reset link is updated, the
     * header, add button and scroll listeners are set, and the database listener starts.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hideMessageEmpty()
        showResetFilter()
        sortFilterClickListener()
        addOvertimeClicked()
        onScrolled()
        listenSubmissionFirebase()
    }

    /**
     * Starts the approval list over from the first page.
     */
    override fun refreshApproval(status:String) {
        skip = 0
        callApiApproval(status)
    }

    /**
     * Sends a notification email with the given payload. The response body must be JSON with
     * response_code and message, or parsing throws; a code other than 200 only shows a toast, and
     * a transport error also closes the loading dialog.
     */
    override fun sendEmail(payload: EmailPayload) {
        ApiClientEmail().getApiServiceEmail()
            .sendEmail(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    showToast("Send Email onError: ${e.message}")
                }
                override fun onSubscribe(d: Disposable) {
                    myCompositeDisposable?.add(d)
                }
                override fun onNext(t: ResponseBody) {
                    val resp = JSONObject(t.string())
                    val rCode = resp.getInt("response_code")
                    val rMessage = resp.getString("message")

                    if(rCode != 200) {
                        showToast("Send Email: $rMessage, Response: $rCode")
                    }
                }
                override fun onComplete() {}
            })
    }

    /**
     * Same handling as sendEmail, but the payload goes through the main API client's notification
     * endpoint.
     */
    override fun sendNotif(payload: NotifPayload) {
        ApiClient().getApiService()
            .sendNotif(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onError(e: Throwable) {
                    hideLoadingDialog()
                    showToast("SendNotif onError: ${e.message}")
                }
                override fun onSubscribe(d: Disposable) {
                    myCompositeDisposable?.add(d)
                }
                override fun onNext(t: ResponseBody) {
                    val resp = JSONObject(t.string())
                    val rCode = resp.getInt("response_code")
                    val rMessage = resp.getString("message")

                    if(rCode != 200) {
                        showToast("SendNotif: $rMessage, Response: $rCode")
                    }
                }
                override fun onComplete() {}
            })
    }

    /**
     * Marks the fragment as loaded once it is visible to the user; no request is made here.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (this.isVisible()) {
            if (isVisibleToUser && !hasLoadedOnce) {
                hasLoadedOnce = true
            }
        }
    }

    /**
     * Builds a new non-cancellable loading dialog each call and keeps only the latest in
     * dialogAvi. It is not shown while the activity is finishing.
     */
    override fun showLoadingDialog() {
        val builder = androidx.appcompat.app.AlertDialog.Builder(mActivity)
        val viewInflated: View = layoutInflater.inflate(R.layout.dialog_progress, null)
        val avi = viewInflated.findViewById<AVLoadingIndicatorView>(R.id.progressBar)
        builder.setView(viewInflated)
        dialogAvi = builder.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        if(!mActivity.isFinishing) {
            dialogAvi?.show()
        }
        avi.show()
    }

    override fun showMesssageEmpty() {
        rootView.findViewById<LinearLayout>(R.id.tvNoData).visibility = View.VISIBLE
    }

    override fun showProgress() {
        rootView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).visibility = View.VISIBLE
    }

    override fun showToast(message: String) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Requests one page of 10 rows of the user's own requests in statuses 1, 2 and 4 from offset
     * skip, using the current sort and filters. The resulting filter is kept in filterSubmission
     * for the detail screen.
     */
    override fun callApiList(status: String) {
        val statusList = listOf("1", "2", "4")
        val postDateTimeList = listOf(dateStart, dateEnd)
        val postDateTimeFilter = OvertimeDateFilter("contains", postDateTimeList)
        val overtimeApprNameFilter = ExcDateFilter("in", overtimeApprName)
        val uNameContainsFilter = ExcUnameFilter("contains", uNameFilter)

        // Each filter is only sent when its criterion is set
        val dateFilter = if (dateStart == null || dateStart == "") null else postDateTimeFilter
        val approverNameFilter= if(overtimeApprName.isEmpty()) null else overtimeApprNameFilter
        val usernameFilter = if (uNameFilter == "") null else uNameContainsFilter

        filterSubmission = FilterOvertimes(
            dateFilter,
            approverNameFilter,
            usernameFilter
        )

        val submitData = OvertimeListPayload(
            PrefsHelperB.token,
            PrefsHelperB.cusId,
            statusList,
            10,
            skip,
            sendOrderValue,
            sortingStatus,
            filterSubmission)

        presenter.apiListWaiting(submitData, status)
    }

    /**
     * Starts the user's own list over from the first page.
     */
    override fun refreshList(status: String) {
        skip = 0
        callApiList(status)
    }
}
