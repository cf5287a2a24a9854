package com.solroren.lm.wmsmobile.ui.exceptional.list

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model.ExceptionalType
import com.solroren.lm.wmsmobile.data.model_payload.AttachmentFileDelete
import com.solroren.lm.wmsmobile.data.model_payload.EditExceptionalPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.AttachmentExceptional
import com.solroren.lm.wmsmobile.data.model_response.exceptional.SubmissionAddResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveUploadResponse
import com.solroren.lm.wmsmobile.ui.BaseFragment
import com.solroren.lm.wmsmobile.ui.exceptional.ExceptionalTypeAdapter
import com.solroren.lm.wmsmobile.ui.exceptional.ExceptionalTypeResponse
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * This fragment lists submissions that are still waiting and edits them through a dialog.
 */
class ExceptionalListWaitingFragment : BaseFragment(), ExceptionalListContract.MyView {

    private var adapterExceptionalType: ExceptionalTypeAdapter? = null
    private var addExceptionalTypeID: Int? = null
    private var addExceptionalTypeName: String?=null
    private val exceptionalTypes: ArrayList<ExceptionalType> = ArrayList()
    private var tvDateDialog: TextView?=null
    private var addEtStartTime: EditText?=null
    private var addEtEndTime: EditText?=null
    private var addEtDescription: EditText ?=null

    // Upload Files
    private val attachmentAddToSubmit : ArrayList<String> = ArrayList()

    // Edit Exceptional
    private var dialogEditExcept: AlertDialog?=null
    private var exceptionalID: String?=null
    private var exceptionalToken: String?=null
    private var exceptionalStatusApproval: Int?=null
    private val attachmentDelete : ArrayList<AttachmentExceptional> = ArrayList()
    private var isCounter: Int = 0
    private var locationNameStart: String?=null
    private var locationNameEnd : String?=null
    lateinit var mActivity: Activity
    private var isFirstClick: Boolean = false

    private fun apiListInitType(view: View,typeName: String){
        // The list is emptied before the request, so repeated calls do not stack duplicate types.
        exceptionalTypes.clear()
        val payload = HashMap<String, String?>()
        payload["token"] = PrefsHelperB.getToken()
        payload["cus_id"] = PrefsHelperB.getCusId()
        ApiClient().apiService.listExceptionalType(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ExceptionalTypeResponse> {
                // This runs after onNext has filled exceptionalTypes. It calls apiListAttendance
                // once, for the first type whose name equals typeName. If no name matches, no
                // attendance call is made and addExceptionalTypeID keeps its earlier value.
                override fun onComplete() {
                    for (type in exceptionalTypes) {
                        if (typeName == type.excTypeName) {
                            // excTypeId was stored as a String in ExceptionalType, so it is parsed
                            // back to Int. A non-numeric id throws NumberFormatException.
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

                override fun onNext(t: ExceptionalTypeResponse) {

                    t.data?.forEach {
                        // The type whose name equals typeName starts selected. All others start
                        // unselected.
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
                            addExceptionalTypeID = it.excTypeId
                            addExceptionalTypeName = it.excTypeName
                        }
                        // This runs once per item. Each pass rewrites "timesheet_type" with the
                        // list built so far, so only the last write holds every type.
                        adapterExceptionalType?.notifyDataSetChanged()

                        view.findViewById<LinearLayout>(R.id.typeRecycler_loading_edit).visibility = View.GONE
                        view.findViewById<RecyclerView>(R.id.typeRecyclerEdit).visibility = View.VISIBLE
                        // context!! throws if the fragment is no longer attached when the response
                        // arrives.
                        val sp = context!!.getSharedPreferences("PREFS_TYPES", Context.MODE_PRIVATE).edit()
                        sp.putString("timesheet_type", Gson().toJson(exceptionalTypes))
                        sp.apply()
                    }

                }

                override fun onError(e: Throwable) {
                    showToast("apiListTypeInit onError: " + e.message)
                    // The token is filtered out before the payload is written to the error log.
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: exceptional/list / Payload : " + Gson().toJson(payload.filterKeys { it != "token" }))
                }
            })
    }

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
                    t.data.toString()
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

                            if (it.excTypeName == "No Attendance Record") {
                                addExceptionalTypeID = it.excTypeId
                                addExceptionalTypeName = it.excTypeName
                                // This is called once for every item named "No Attendance Record",
                                // inside the loop. The type list may not be complete yet when it
                                // runs.
                                apiListAttendance()
                            }
                        }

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
        // The dialog date shows month names in the app language. Parsing with any other locale
        // fails with ParseException.
        val simpleDateFormat = SimpleDateFormat("dd MMMM yyyy", locale)
        val dateFormat = simpleDateFormat.parse(tvDateDialog?.text.toString())
        // The date is converted from "dd MMMM yyyy" into "yyyy-MM-dd" for the payload.
        val sqlDate = SimpleDateFormat("yyyy-MM-dd").format(dateFormat)

        // The time is padded to two digits, so "7:5" becomes "07:05".
        val startTime: String = DateUtils.parse(addEtStartTime?.text.toString(),"H:m","HH:mm")
        val endTime: String = DateUtils.parse(addEtEndTime?.text.toString(),"H:m","HH:mm")

        var dataExceptional: EditExceptionalPayload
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
            isApprove = isAutoApprove,
            userAgent = "Workforce Management Systems",
            fromApp = "wms",
            locationStart = locationNameStart,
            locationEnd = locationNameEnd,
            attachment = attachmentAddToSubmit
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
                    // The flag is set back on success and on error alike.
                    isFirstClick = true
                    if (t.responseCode == 200) {
                        dialogEditExcept?.dismiss()
                        // Emails and notifications from the response are sent only for an
                        // auto-approved edit. A failed edit sends none.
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

        // The deletes are sent right after the edit request starts and do not wait for its result.
        // They go out even if the edit later fails. The list is not cleared here, so calling this
        // method again sends the same deletes again.
        if(attachmentDelete.isNotEmpty()){
            attachmentDelete.forEach {
                val leaveDelete = AttachmentFileDelete(
                    cus_id = it.cus_id,
                    token = PrefsHelperB.getToken()!!,
                    id = it.id,
                    exceptional_id = it.exceptional_id
                )
                presenter.apiDeleteAttachment(leaveDelete)
            }
        }


    }

    /**
     * Each call uploads one file as a multipart form.
     */
    private fun apiUpload(file : File?, source: String){
        val reqFile: RequestBody?
        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        if (file != null) {
            // The extension is lowercased, so "JPG" matches "jpg". getFileExtension returning null
            // throws here.
            val type = AppInfo.getFileExtension(file)!!.toLowerCase()
            reqFile = RequestBody.create(MediaType.parse("image/*"), file)
            val reqFiles = RequestBody.create(MediaType.parse("application/pdf"), file)
            // Only jpg, jpeg, png and pdf are added as "fileKey". Any other extension, or a null
            // file, sends a form with only token and cus_id.
            if (type == "jpg" || type == "jpeg" || type == "png"){
                builder.addFormDataPart("fileKey", file.name, reqFile)
            }
            if (type == "pdf"){
                builder.addFormDataPart("fileKey", file.name, reqFiles)
            }
        }

        // A missing token is sent as an empty string. A missing cus_id throws instead.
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

                override fun onNext(t: LeaveUploadResponse) {
                    if (t.responseCode == 200) {
                        // The server-side file names collected here are sent later as the
                        // attachment list of the edit payload.
                        attachmentAddToSubmit.add(t.fileName)
                    } else {
                        showToast("Code: " + t.responseCode + "Message: " + t.message)
                    }
                    // The counter goes up on success, on a non-200 response and in onError. This
                    // lets checkIsDone(source) count every finished upload, whatever its outcome.
                    isCounter += 1
                    checkIsDone(source)

                }

                override fun onError(e: Throwable) {
                    showToast("OnError: " + e.message)
                    isCounter += 1
                    checkIsDone(source)
                    // The token is masked as "***" in this log entry.
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: exceptional/upload / Payload : " + Gson().toJson("***, ${PrefsHelperB.getCusId()}"))
                }

                override fun onComplete() {
                }
            })
    }
}
