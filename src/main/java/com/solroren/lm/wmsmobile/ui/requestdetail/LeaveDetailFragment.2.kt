package com.solroren.lm.wmsmobile.ui.requestdetail

import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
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
import com.solroren.lm.wmsmobile.data.model_response.AttachmentSummary
import com.solroren.lm.wmsmobile.data.model_response.leave.AttachmentLeave
import com.solroren.lm.wmsmobile.data.model_response.leave.Data
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveUploadResponse
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.adapter.AttachmentListAdapter
import com.solroren.lm.wmsmobile.ui.leave.LeaveDetailContract
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class LeaveDetailFragment : BaseFragment(), LeaveDetailContract.View {

    private var dialogAvi: AlertDialog? = null
    private var addTvBalance: TextView? = null
    private var dialogTvDuration: TextView? = null
    private var editTvLeaveType: TextView? = null
    private var addEtEndDate: EditText? = null
    private var addEtStartDate: EditText? = null
    private var editEtEndDate: EditText? = null
    private var editEtStartDate: EditText? = null
    private var rvEditLeave: RecyclerView? = null
    private var buttonSupport : RelativeLayout? = null
    private var loadDuration: ProgressBar? = null
    private var loadBalance: ProgressBar? = null
    private var leave: Leave? = null
    private var radioGroup: RadioGroup? = null
    private var currStartDate = HashMap<String, Int>()
    private var currEndDate = HashMap<String, Int>()
    private var attchEdiAdapter = AttachmentListAdapter()
    private var attachmentEdit = ArrayList<AttachmentSummary>()
    private var attachmentTemp = listOf<AttachmentLeave>()
    private var attachmentAddToSubmit = ArrayList<String>()
    private var attachmentAdd = ArrayList<AttachmentSummary>()
    /**
     * This is the number of upload responses received, whether they succeeded or failed.
     */
    private var isCounter = 0
    private var doubleDuration = 0.0
    private var sendStartDate: String? = null
    private var sendEndDate: String? = null
    private var mLastClickTime = System.currentTimeMillis()
    private val CLICK_TIME_INTERVAL: Long

    private fun checkingDate(year: Int, month: Int, day: Int) {

        val calendar = Calendar.getInstance()
        // month is zero-based, as Calendar expects.
        calendar.set(year, month, day)
        val milliTime = calendar.time.time
        val date = Date(milliTime)

        // With no Locale given, the month name follows the device language, unlike the Locale.US
        // display in displayDataEditLeave.
        val formatStart = SimpleDateFormat("dd MMMM yyyy")
        val dateStart = formatStart.format(date)

        val formatSendStart = SimpleDateFormat("yyyy-MM-dd")
        val dateSendStart = formatSendStart.format(date)

        sendStartDate = dateSendStart

        addEtStartDate?.setText(dateStart)
        addEtStartDate?.error = null
        editEtStartDate?.setText(dateStart)
        editEtStartDate?.error = null

        // Structural equality with an empty map means no end date is set yet, so the end date
        // follows the chosen start date.
        if (currEndDate == HashMap<String, Int>()) {
            currEndDate = hashMapOf("year" to year, "month" to month, "day" to day)
            addEtEndDate?.setText(dateStart)
            addEtEndDate?.error = null
            editEtEndDate?.setText(dateStart)
            editEtEndDate?.error = null

            sendEndDate = dateSendStart
        } else {
            // A negative result means the new start is after the current end, so the end date is
            // moved to the start. This branch needs currEndDate to hold the "year", "month" and
            // "day" keys, or the !! in diffDaysStart throws.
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
            val ext1 = ext.toLowerCase()
            // Both bodies are built, but at most one is attached. Any extension other than jpg,
            // jpeg, png or pdf sends no "fileKey" part.
            val mediaReq = RequestBody.create(MediaType.parse("image/*"), file)
            val mediaReq1 = RequestBody.create(MediaType.parse("application/pdf"), file)
            if (ext1 == "jpg" || ext1 == "jpeg" || ext1 == "png") {
                reqBody.addFormDataPart("fileKey", file.name, mediaReq)
            }
            if (ext1 == "pdf") {
                reqBody.addFormDataPart("fileKey", file.name, mediaReq1)
            }
        }
        // A missing token is sent as an empty field instead of failing.
        reqBody.addFormDataPart("token", PrefsHelperB.token ?: "")
        // This throws NullPointerException when cusId is unset.
        reqBody.addFormDataPart("cus_id", PrefsHelperB.cusId!!)

        val requestBody = reqBody.build()
        // The request runs on the IO scheduler and results come back on the main thread, so onNext
        // can touch views and the lists.
        ApiClient().apiService.uploadLeave(requestBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<LeaveUploadResponse> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(t: LeaveUploadResponse) {
                    if (t.responseCode == 200) {
                        attachmentAddToSubmit.add(t.fileName)
                    } else {
                        showToast("Code: ${t.responseCode}Message: ${t.message}")
                    }
                    // This counts failed responses too, so checkIsDone still fires after a
                    // failure.
                    isCounter += 1
                    checkIsDone()
                }

                override fun onError(e: Throwable) {
                    showToast("OnError: ${e.message}")
                    // An error counts as a finished upload, so one failure can't stall the update.
                    isCounter += 1
                    checkIsDone()
                }
            })
    }

    private fun checkAttachmentEdit() {
        if (attachmentEdit.size > 0) {
            rvEditLeave?.visibility = View.VISIBLE
        } else {
            rvEditLeave?.visibility = View.GONE
        }

        // setList is called even when the list is empty, so the adapter is cleared too.
        attchEdiAdapter.setList(attachmentEdit)
    }

    private fun checkFileType(url: String): String? {
        val e = MimeTypeMap.getFileExtensionFromUrl(url)
        // This returns only the top-level type, e.g. "image/png" gives "image". It is null when
        // the extension is unknown.
        return e?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }?.substringBefore("/")
    }

    private fun checkIsDone() {
        // This is an equality test, so apiUpdateLeave runs only on the response that brings the
        // count level with attachmentAdd.size.
        if (isCounter == attachmentAdd.size) {
            apiUpdateLeave()
        }
    }

    @Suppress("DEPRECATION")
    private fun dismissProgress() {
        dialogAvi?.dismiss()
    }

    private fun displayDataEditLeave(view: View, detail: Data) {
        leave?.let {
            editTvLeaveType?.text = it.leaveType

            detail.toString()

            val radioOne = radioGroup?.findViewById<RadioButton>(R.id.radio_full)
            val radioTwo = radioGroup?.findViewById<RadioButton>(R.id.radio_first_half)
            val radioThree = radioGroup?.findViewById<RadioButton>(R.id.radio_second_half)

            doubleDuration = it.duration.toDouble()

            // 0 is first half, 1 is full day and 2 is second half. Any other value leaves the
            // radio buttons as they were.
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

            // These use Locale.US because the source strings carry English day and month names in
            // "EEE, dd MMM yyyy". parse throws ParseException on any other shape.
            val dateStartA = formatStartD.parse(it.leaveStartDate)
            val dateEndA = formatEndD.parse(it.leaveEndDate)
            val dateStart = formatStart.format(dateStartA)
            val dateEnd = formatEnd.format(dateEndA)

            // The send format is always numeric "yyyy-MM-dd", independent of the display format.
            sendStartDate = formatSendStart.format(dateStartA)
            sendEndDate = formatSendEnd.format(dateEndA)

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

            // An existing document file hides the support button.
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

            if (detail.attachments.isNotEmpty()) {
                // attachmentTemp keeps the server objects, and the file name is used for both
                // fields of each summary.
                attachmentTemp = detail.attachments
                for (item in detail.attachments) {
                    attachmentEdit.add(AttachmentSummary(item.file_name, item.file_name))
                }
                checkAttachmentEdit()
            }
            onLoadBalance()
            apiPersonalSettingLeave("edit", it.duration)
        }
    }

    private fun diffDaysEnd(year: Int, month: Int, day: Int): Long {
        // The deprecated Date constructor treats year as an offset from 1900. Both dates are built
        // the same way, so the difference is unaffected.
        val date =
                Date(currStartDate["year"]!!, currStartDate["month"]!!, currStartDate["day"]!!)

        val dateEnd = Date(year, month, day)

        // The divisor is 86,400,000 ms, which fits in an Int. The division truncates, so 36 hours
        // gives 1 and any span under 24 hours gives 0.
        return (dateEnd.time - date.time) / (1000 * 60 * 60 * 24)
    }

    private fun diffDaysStart(year: Int, month: Int, day: Int): Long {
        val startDate = Date(year, month, day)
        val endDate =
                Date(currEndDate["year"]!!, currEndDate["month"]!!, currEndDate["day"]!!)
        return (endDate.time - startDate.time) / (1000 * 60 * 60 * 24)
    }

    private fun doneLoadBalance() {
        addTvBalance?.visibility = View.VISIBLE
        loadBalance?.visibility = View.GONE
    }

    private fun doneLoadDuration() {
        dialogTvDuration?.visibility = View.VISIBLE
        loadDuration?.visibility = View.GONE
    }
}
