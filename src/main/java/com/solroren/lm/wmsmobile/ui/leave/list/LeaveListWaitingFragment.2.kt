package com.solroren.lm.wmsmobile.ui.leave.list

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model.Leave
import com.solroren.lm.wmsmobile.data.model.LeaveType
import com.solroren.lm.wmsmobile.data.model_payload.AttachmentFileDelete
import com.solroren.lm.wmsmobile.data.model_payload.EditLeavePayload
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.leave.AttachmentLeave
import com.solroren.lm.wmsmobile.data.model_response.leave.InvalidDay
import com.solroren.lm.wmsmobile.data.model_response.leave.LeavePersonalSettingResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveUploadResponse
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File

/**
 * Holds the state of the add and edit leave forms; a submit first uploads each new attachment,
 * then sends the add or update request once every upload has answered.
 */
class LeaveListWaitingFragment : BaseFragment(), LeaveContract.MyView {

    // region DECLARE VARIABLES
    private var leave: Leave? = null
    private lateinit var multiListLeaves: ArrayList<Leave>
    internal lateinit var listLeaveType: ArrayList<LeaveType>
    private var rvAddLeave: RecyclerView? = null
    private var rvEditLeave: RecyclerView? = null
    private var iconErrorAttachment: ImageView? = null
    private lateinit var attachmentAdd: ArrayList<AttachmentAnnouncement>
    private lateinit var attachmentEdit: ArrayList<AttachmentAnnouncement>
    private lateinit var attchAddAdapter: TaskAttchAdapter
    private lateinit var attchEditAdapter: TaskAttchAdapter
    private lateinit var attachmentDelete: ArrayList<AttachmentLeave>
    /**
     * Server file names from successful uploads only; these go out with the update payload.
     */
    private lateinit var attachmentAddToSubmit: ArrayList<String>
    /**
     * Number of uploads that have finished, whether they succeeded or failed; checkIsDone compares
     * it with attachmentAdd.size.
     */
    private var isCounter: Int = 0
    // endregion

    // region DECLARE LESS VARIABLES
    private var addEtEndDate: EditText? = null
    private var editEtEndDate: EditText? = null
    private var tvBalanceTextDays: TextView? = null
    private var tvBalanceTextDaysEdit: TextView? = null
    private var valueRadio: String? = null
    private var radioGroup: RadioGroup? = null
    private var tvBalanceTextEdit: TextView? = null
    private var addBackDate: String? = null
    private var invalidDay: List<InvalidDay>? = null
    private var addTvBalance: TextView? = null
    private var maxDay: Double? = null
    private var addMaxDay: String? = null
    private var tempMaxDay: Int? = null
    private var addEditTextDescription: TextView? = null
    // endregion

    // region DECLARE HIGHER
    private var sendStartDate: String? = null
    private var sendEndDate: String? = null
    private var doubleDuration: Double = 0.0
    internal var sendLeaveTypeID: String? = null
    internal var spinnerTypeValue: String? = null
    internal var typeIsNull = false
    // endregion

    // region API CALL
    private fun checkSelectedMode() {
        // With no leave selected, the multi-select buttons are hidden.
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
            // Only jpg, jpeg, png and pdf get a file part; any other extension sends just token
            // and cus_id, and the response still counts as a finished upload.
            if (stringType == "jpg" || stringType == "jpeg" || stringType == "png") {
                multipartBodyBuilder.addFormDataPart("fileKey", file.name, fileRequestBody)
            }
            if (stringType == "pdf") {
                multipartBodyBuilder.addFormDataPart("fileKey", file.name, filePdfRequestBody)
            }
        }

        val token = PrefsHelperB.token ?: ""
        // Throws if no customer id is stored; a missing token is sent as an empty field instead.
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
                    b(d)
                }

                override fun onNext(t: LeaveUploadResponse) {
                    if (t.responseCode == 200) {
                        attachmentAddToSubmit.add(t.fileName)
                    } else {
                        showToast("Code: " + t.responseCode + "Message: " + t.message)
                    }
                    // Counted on both success and error, so one failed upload cannot stall the
                    // submit; the leave is then sent without that file's name.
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
                // onError also calls doneLoadBalance, so the balance loading state ends on every
                // outcome.
                override fun onComplete() {
                    this@LeaveListWaitingFragment.doneLoadBalance()
                }

                override fun onSubscribe(d: Disposable) {
                    b(d)
                }

                @SuppressLint("SetTextI18n")
                override fun onNext(t: LeavePersonalSettingResponse) {
                    if (t.responseCode == 200) {
                        hideSnackIndefinite()
                        showContainerBalance()
                        spinnerTypeValue = t.data.type
                        addTvBalance?.text = (if (t.data.isUnlimited() == "Y") t.data.maxDay
                        else t.data.remainingBalance).toString()
                        tvBalanceTextDays?.text =
                            getString(R.string.day) + "(s)"
                        tvBalanceTextDaysEdit?.text =
                            getString(R.string.day) + "(s)"
                        // Unlimited types allow up to the quota minus one; editing adds back the current leave's days
                        addMaxDay = if (t.data.isUnlimited() == "Y") {
                            (t.data.maxDay - 1).toString()
                        } else if (tag == "add") {
                            // Fractions are dropped: remainingBalance 5.5 gives "5"; in edit with
                            // sendDate "2.5" it gives 5 + 2 = "7". An unlimited maxDay of 12.0
                            // gives "11.0".
                            t.data.remainingBalance.toInt().toString()
                        } else {
                            (t.data.remainingBalance.toInt() + sendDate.toDouble().toInt()).toString()
                        }
                        maxDay = if (t.data.isUnlimited() == "Y") t.data.maxDay else t.data.remainingBalance
                        invalidDay = t.calendar.invalidDay
                        typeIsNull = false
                        addBackDate = t.data.dateRequestLimit.toString()
                        // A balance strictly between 0 and 1, such as 0.5, locks the end dates and
                        // the full-day radio. A balance of exactly 0 or of 1 and above leaves them
                        // enabled.
                        if ("${addTvBalance?.text}".toDouble() < 1.0 && "${addTvBalance?.text}".toDouble() > 0.0) {
                            addEtEndDate?.isEnabled = false
                            editEtEndDate?.isEnabled = false
                            button_full?.isEnabled = false
                        } else {
                            addEtEndDate?.isEnabled = true
                            editEtEndDate?.isEnabled = true
                            button_full?.isEnabled = true
                        }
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
                            // In edit mode, radio values "0" and "2" lock the end dates again,
                            // even after the balance check above enabled them.
                            if (valueRadio == "0" || valueRadio == "2"){
                                editEtEndDate?.isEnabled = false
                                addEtEndDate?.isEnabled = false
                            }
                        }
                    } else if (t.responseCode == 400) {
                        // Failures enable the controls again, so a lock from an earlier fractional
                        // balance does not carry over.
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
        if (leave != null){
            // Without a stored token nothing is sent, and the attachment deletes are skipped as
            // well.
            val token = PrefsHelperB.token ?: return
            leave?.let {
                // Only a leave with status 4 is flagged as already edited.
                val leaveHasEdited = if (it.leaveStatus == 4) true else false
                val cId = PrefsHelperB.cusId!!
                val leaveToken = it.leaveToken
                val leaveId = it.leaveId
                // A string template turns null into the text "null", so unset dates or an unset
                // radio value are sent as "null".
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
                // Each removed attachment is deleted with its own call, issued after the update
                // request has been started.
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
        // Submits only when the count equals the list size exactly; a count that has already
        // passed it never triggers a submit.
        if (isCounter == attachmentAdd.size) {
            if (tag == "add") {
                apiAddLeave(v)
            } else if (tag == "edit") {
                apiUpdateLeave()
            }
        }
    }

    /**
     * Returns the top-level MIME type, e.g. "a/photo.jpg" gives "image/jpeg" and returns "image".
     * It returns null when the extension has no known mapping.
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

    private fun checkAttachment() {
        if (attachmentAdd.size > 0) {
            // The error icon is only ever hidden here; an empty list does not show it again.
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

    private fun checkTypeLeave(v: View) {
        //SharedPreferences & Gson
        val shared = requireContext().getSharedPreferences("PREFS_TYPES", Context.MODE_PRIVATE)
        val gson = Gson()

        //get typeLeaves from Prefs
        val typeLeaves = shared.getString("leave_type", "")
        // When nothing is cached, the spinner waits for the API list alone.
        if (typeLeaves != "") {
            listLeaveType.clear()
            val tempList: ArrayList<LeaveType> =
                gson.fromJson(typeLeaves, object : TypeToken<ArrayList<LeaveType>>() {}.type)
            for (i in tempList) {
                // Cached entries are rebuilt as new LeaveType objects, so listLeaveType holds no
                // references into the parsed list.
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
        // Always refreshes from the API, even after showing the cached types, so the cache only
        // fills the spinner early.
        apiListTypeLeave(v)
    }
}
