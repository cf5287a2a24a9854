package com.solroren.lm.wmsmobile.ui.overtime.list

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiService
import com.solroren.lm.wmsmobile.data.model.Overtime
import com.solroren.lm.wmsmobile.data.model_payload.AddOvertimePayload
import com.solroren.lm.wmsmobile.data.model_payload.AttachmentFileDelete
import com.solroren.lm.wmsmobile.data.model_payload.DataOvertimePayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteOvertimePayload
import com.solroren.lm.wmsmobile.data.model_payload.EditOvertimePayload
import com.solroren.lm.wmsmobile.data.model_payload.FilterOvertimes
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveUploadResponse
import com.solroren.lm.wmsmobile.data.model_response.overtime.AttachmentOvertime
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.wang.avi.AVLoadingIndicatorView
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashSet
import java.util.Locale

class OvertimeListWaitingFragment : BaseFragment(), OvertimeContract.View {

    private var dateStartFormatted: String? = null
    private var skip: Int? = null
    private var dateEnd: String? = null
    private var dateStart: String? = null

    private lateinit var bottomSheetDialog: BottomSheetDialog

    private var addEtStartTime: EditText? = null
    private var addEtEndTime: EditText? = null

    private var descEditText: EditText? = null
    private var rvAddOvt: androidx.recyclerview.widget.RecyclerView? = null
    private var rvEditOvt: androidx.recyclerview.widget.RecyclerView? = null


    private var dialogAdd: AlertDialog? = null
    private var dialogEdit: AlertDialog? = null
    private var dialogChangePhoto: AlertDialog? = null
    private var dialogAvi: AlertDialog? = null
    private var dialogApprove: AlertDialog? = null
    private var dialogDelete: AlertDialog? = null
    private var dialogReject: AlertDialog? = null
    private var dialogRevise: AlertDialog? = null
    /**
     * Number of attachment uploads that have finished in the current add or edit.
     */
    private var isCounter: Int = 0


    private lateinit var mActivity: Activity
    private lateinit var rootView: View

    companion object {
        const val OVT_FILE_CODE = 11
        const val REQ_OVERTIME_CODE = 12
        const val OVERTIME_DETAIL = 30
        private val DayTypes = arrayOf("AM", "PM")
        /**
         * Hours in 12-hour form, used with DayTypes for AM and PM.
         */
        private val HourTypes = arrayOf("01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12")
        private val TimeTypes = LinkedHashSet<String>()

    }

    private var myProgressBar: AVLoadingIndicatorView? = null
    private var adapterOvertime: OvertimeAdapter? = null

    private lateinit var overtime: Overtime

    private var listOvertime = ArrayList<Overtime>()

    private var filterSubmission: FilterOvertimes? = null

    private var currDate = HashMap<String, Int>()


    private var presenter: OvertimePresenter = OvertimePresenter(this)
    private var hasLoadedOnce = true

    private var isFiltered: Boolean = false
    private var isFirstClick: Boolean = true
    private var isChat: Boolean = false
    private var isApproval: Boolean = false
    private var buttonSupport: RelativeLayout? = null
    private var isSorted: Boolean = false

    private var startTimeHour = 0
    private var startTimeMinute = 0
    private var endTimeHour = 0
    private var endTimeMinute = 0
    private var startTimeType = 0
    private var endTimeType = 0
    private var currSnapshots: HashMap<String, *>? = null


    private var multiListOvertime = ArrayList<Overtime>()

    private var uNameFilter: String = ""

    private var overtimeApprName = ArrayList<String>()
    private var overtimeApprIds = ArrayList<String>()
    private var saveTypeNames = ArrayList<String>()
    private var saveTypeIds = ArrayList<String>()


    private var attachmentAdd = ArrayList<AttachmentAnnouncement>()
    private var attchAddAdapter = TaskAttchAdapter()
    /**
     * Server file names returned by successful uploads, sent with the add or edit request.
     */
    private var attachmentAddToSubmit = ArrayList<String>()

    private var attachmentEdit = ArrayList<AttachmentAnnouncement>()
    private var attchEditAdapter = TaskAttchAdapter()
    /**
     * Existing attachments the user removed during edit; each is deleted after the update is sent.
     */
    private var attachmentDelete = ArrayList<AttachmentOvertime>()
    private var attachmentTemp = listOf<AttachmentOvertime>()

    private var sortingStatus: String = "DESC"
    private var sendOrderValue: String = "id"


    private fun addOvertimeClicked() {
        rootView.findViewById<FloatingActionButton>(R.id.rl_add_overtime).setOnClickListener {

            showAddDialog()
        }
    }

    private fun apiAddOvt(viewAdd: View) {


        val selectedDate = viewAdd.findViewById<TextView>(R.id.dialog_add_tv_date)
        val selectedStartTime = viewAdd.findViewById<EditText>(R.id.dialog_add_et_start_time)
        val selectedEndTime = viewAdd.findViewById<EditText>(R.id.dialog_add_et_end_time)
        val description = viewAdd.findViewById<EditText>(R.id.dialog_add_et_description).text.toString().trim()

        // Converts the dialog date to the ISO form the add request takes, "dd MMM yyyy" to
        // "yyyy-MM-dd".
        val date = DateUtils.parse(selectedDate.text.toString(), "dd MMM yyyy", "yyyy-MM-dd")
        // The time fields may hold unpadded values; "H:m" to "HH:mm" turns "9:5" into "09:05".
        val startTime = DateUtils.parse(selectedStartTime.text.toString(), "H:m", "HH:mm")
        val endTime = DateUtils.parse(selectedEndTime.text.toString(), "H:m", "HH:mm")

        val payload = DataOvertimePayload(startTime, endTime, date, description, attachmentAddToSubmit)

        val dataOvt = ArrayList<DataOvertimePayload>()
        dataOvt.add(payload)

        val params = AddOvertimePayload(PrefsHelperB.getToken(), PrefsHelperB.getCusId(), dataOvt)
        presenter.apiAddOvertime(params)

    }


    private fun apiUpdateOvt(viewEdit: View) {


        // Reads the selected overtime once, so the payload and the deletions below use the same
        // record.
        val overtime = overtime

        val selectedDate = viewEdit.findViewById<TextView>(R.id.dialog_edit_tv_date)
        val selectedStartTime = viewEdit.findViewById<EditText>(R.id.dialog_edit_et_start_time)
        val selectedEndTime = viewEdit.findViewById<EditText>(R.id.dialog_edit_et_end_time)
        val description = viewEdit.findViewById<EditText>(R.id.dialog_edit_et_description).text.toString().trim()

        // The edit request takes the date in "EEE, dd MMM yyyy", the same form displayDataEdit
        // reads from overtime.date.
        val date = DateUtils.parse(selectedDate.text.toString(), "dd MMM yyyy", "EEE, dd MMM yyyy")
        val startTime = DateUtils.parse(selectedStartTime.text.toString(), "H:m", "HH:mm")
        val endTime = DateUtils.parse(selectedEndTime.text.toString(), "H:m", "HH:mm")

        // Billable is derived only from approvalStatus being exactly "4".
        val isBillable = overtime.approvalStatus == "4"

        val uToken: String? = PrefsHelperB.getToken()
        // With no stored token, neither the update nor any attachment deletion is sent.
        uToken?.let {
            val payload = EditOvertimePayload(
                it, overtime.otToken, overtime.id,
                date, startTime, endTime, description, isBillable,
                "Workforce Management Systems", PrefsHelperB.getCusId()!!, "wms", attachmentAddToSubmit
            )
            presenter.apiUpdate(payload)

            // One delete request per removed attachment, sent right after the update without
            // waiting for its result.
            if (attachmentDelete.isNotEmpty()) {
                for (item in attachmentDelete) {
                    val deleteAtt = AttachmentFileDelete(item.cus_id, item.id, item.ot_id, it)
                    presenter.apiDeleteAttachment(deleteAtt)
                }
            }

        }

    }

    // Submits the add/edit request once every attachment upload has finished
    private fun checkIsDone(tag: String, v: View) {
        // isCounter rises once per finished upload, whether it succeeded or failed, so the request
        // is sent only when it equals the number of queued attachments; any other tag is ignored.
        if (isCounter == attachmentAdd.size) {
            if (tag == "add") {
                apiAddOvt(v)
            } else if (tag == "edit") {
                apiUpdateOvt(v)
            }
        }
    }

    private fun apiUpload(file: File?, view: View, tag: String) {

        val formBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)

        file.let {
            if (it != null) {
                val type = AppInfo.getFileExtension(it)!!.lowercase(Locale.getDefault())
                val filepart = RequestBody.create(MediaType.parse("image/*"), it)
                val filepartPdf = RequestBody.create(MediaType.parse("application/pdf"), it)

                // Only jpg, jpeg, png and pdf are attached; any other extension, or a null file,
                // sends a form holding only token and cus_id.
                if (type == "jpg" || type == "jpeg" || type == "png") {
                    formBuilder.addFormDataPart("fileKey", it.name, filepart)
                }

                if (type == "pdf") {
                    formBuilder.addFormDataPart("fileKey", it.name, filepartPdf)
                }
            }
        }

        // A missing token is sent as an empty string rather than leaving the part out.
        formBuilder.addFormDataPart("token", PrefsHelperB.getToken() ?: "")
        formBuilder.addFormDataPart("cus_id", PrefsHelperB.getCusId()!!)

        val apiService: ApiService = ApiClient().apiService
        val bodyRequest: MultipartBody = formBuilder.build()
        apiService.uploadOvertime(bodyRequest)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<LeaveUploadResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(response: LeaveUploadResponse) {
                    if (response.responseCode == 200) {
                        attachmentAddToSubmit.add(response.fileName)
                    } else {
                        showToast("Code: " + response.responseCode + "Message: " + response.message)
                    }

                    // This runs after the file name is stored, so the final checkIsDone sees every
                    // successful upload.
                    isCounter += 1
                    checkIsDone(tag, view)
                }

                override fun onError(e: Throwable) {

                    showToast("OnError: " + e.message)
                    // A failed upload still counts as finished, so the add/edit request still goes
                    // out, just without that file in attachmentAddToSubmit.
                    isCounter += 1
                    checkIsDone(tag, view)
                }

            })
    }


    private fun callApiDelete(overtime: Overtime, token: String) {

        val deleteParams = DeleteOvertimePayload(token, overtime.id)
        presenter.apiDelete(deleteParams)

    }

    private fun displayDataEdit(view: View) {

        val simpleDateFormat = SimpleDateFormat("E, dd MMM yyyy", Locale.US)
        // overtime.date must be in "E, dd MMM yyyy" with US day and month names, or parse throws
        // ParseException.
        val date = simpleDateFormat.parse(overtime.date)

        // Shown as "dd MMM yyyy", the form apiUpdateOvt parses back from this field.
        view.findViewById<TextView>(R.id.dialog_edit_tv_date).text = SimpleDateFormat("dd MMM yyyy", Locale.US).format(date)
        view.findViewById<TextView>(R.id.dialog_edit_tv_date).setTextColor(Color.BLACK)
        view.findViewById<EditText>(R.id.dialog_edit_et_start_time).setText(overtime.timeStart)
        view.findViewById<EditText>(R.id.dialog_edit_et_end_time).setText(overtime.timeEnd)
        view.findViewById<EditText>(R.id.dialog_edit_et_description).setText(overtime.description)

    }

    /**
     * view!! throws if this runs while the fragment has no view.
     */
    private fun hideMultipleButtons() {
        view!!.findViewById<View>(R.id.inSortFilter).visibility = View.VISIBLE
        view!!.findViewById<LinearLayout>(R.id.approvalSelected).visibility = View.GONE

    }

    /**
     * Leaves multi-select mode only once no overtime item is selected.
     */
    private fun checkSelectedMode() {
        if (multiListOvertime.size == 0) {

            hideMultipleButtons()
        }
    }

    /**
     * Clears the add, edit and delete lists first, so a reopened dialog does not carry attachments
     * from the last one.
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
                // The item is removed from the backing list, then checkAttachment hides the list
                // when it becomes empty and pushes the new list to the adapter.
                attachmentAdd.remove(item)
                checkAttachment()
            }
        })
        checkAttachment()
    }

    private fun checkAttachment() {
        if (attachmentAdd.size > 0) {
            rvAddOvt?.visibility = View.VISIBLE
        } else {
            rvAddOvt?.visibility = View.GONE
        }

        attchAddAdapter.setList(attachmentAdd)
    }

    /**
     * Returns only the top-level MIME type, for example "image" for "a.png"; null when the
     * extension is unknown.
     */
    private fun checkFileType(url: String): String? {
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        val mimeType = extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
        return mimeType?.substringBefore("/")
    }

    private fun checkAttachmentEdit() {
        if (attachmentEdit.size > 0) {
            rvEditOvt?.visibility = View.VISIBLE
        } else {
            rvEditOvt?.visibility = View.GONE
        }

        attchEditAdapter.setList(attachmentEdit)
    }
}
