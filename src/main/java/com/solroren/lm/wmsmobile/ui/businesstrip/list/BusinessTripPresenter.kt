/*
 * Presenter for the business-trip screens. Each public method starts one network request, runs it
 * on the io scheduler and delivers callbacks on the Android main thread, which then call the View.
 * The write calls (change status, delete, edit, revise, store) show the loading indicator first
 * and hide it on both success and failure. After that they send every email and notification
 * payload found in the reply as separate follow-up requests. Failures show a toast and append an
 * entry to PrefsHelperB's error log, naming the endpoint and giving the Gson-serialised input.
 * Every subscription passes through the disposable setter into one CompositeDisposable, which
 * onDestroy disposes.
 */
package com.solroren.lm.wmsmobile.ui.businesstrip.list

import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientEmail
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.BusinessTripListPayload
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.ChangeStatusBusinessTripPayload
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.DeleteBusinessTripPayload
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.GetTransportationPayload
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.RevisionBusinessTripPayload
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.StoreBusinessTripPayload
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.BusinessTripListResponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.GetAllowanceResponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.GetTransportationResponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.HistoryBusinessTripResponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.ShowBusinessTripResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveUploadResponse
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * Callbacks call view directly and never check whether the screen is still active, so disposing in
 * onDestroy is the only thing that stops late replies from reaching a torn-down view.
 */
class BusinessTripPresenter(val view: BusinessTripContract.View) : BusinessTripContract.Presenter {

    /**
     * Every onSubscribe below overwrites this field, so it only ever holds the most recently
     * started request. Each one is also added to disposables, which onDestroy disposes.
     */
    private var disposable: Disposable? = null
        set(value) {
            field = value
            // CompositeDisposable.add disposes the item at once if the composite is already
            // disposed. So after onDestroy, any request started here is cancelled as soon as it
            // subscribes.
            value?.let { disposables.add(it) }
        }

    /**
     * Holds every subscription this presenter has ever started and is the single place they are
     * cancelled. Nothing is removed when a request finishes, so the composite grows by one per
     * call until onDestroy.
     */
    private val disposables = CompositeDisposable()

    /**
     * Fire-and-forget follow-up to a write call. Failures, and replies that are not JSON or lack
     * their keys, go to the error log only, and the view is never told.
     */
    private fun sendEmail(payload: EmailPayload) {
        // Uses ApiClientEmail, a different client from the ApiClient used by every other call
        // here, and creates a new instance on each call.
        ApiClientEmail().apiServiceEmail.sendEmail(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onError(e: Throwable) {
                    // Only the log records the failure. The write call that triggered this has
                    // already reported its own outcome to the view.
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: send-mail / Payload : ${Gson().toJson(payload)}")
                }

                override fun onNext(t: ResponseBody) {
                    // Parsed only to validate the response; the values are not used
                    try {
                        // The body can be read only once. JSONObject throws if the text is not
                        // JSON, and getInt or getString throws if the key is missing or the value
                        // does not convert, which sends control to the catch.
                        val obj = JSONObject(t.string())
                        obj.getInt("response_code")
                        obj.getString("message")
                    } catch (e: Exception) {
                        PrefsHelperB.setErrorLogs("Error: $e / Endpoint: send-mail / Payload : ${Gson().toJson(payload)}")
                    }
                }
            })
    }

    /**
     * Same pattern as sendEmail, but through the main ApiClient, and its log entries name the
     * notification endpoint. The view is never told about success or failure.
     */
    private fun sendNotif(payload: NotifPayload) {
        ApiClient().apiService.sendNotif(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onError(e: Throwable) {
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: attendance/sendNotif / Payload : ${Gson().toJson(payload)}")
                }

                override fun onNext(t: ResponseBody) {
                    // Parsed only to validate the response; the values are not used
                    try {
                        val obj = JSONObject(t.string())
                        obj.getInt("response_code")
                        obj.getString("message")
                    } catch (e: Exception) {
                        PrefsHelperB.setErrorLogs("Error: $e / Endpoint: attendance/sendNotif / Payload : ${Gson().toJson(payload)}")
                    }
                }
            })
    }

    /**
     * A null or empty list sends nothing. Otherwise each entry starts its own independent request
     * at once. For example, two payloads give two concurrent subscriptions with no ordering and no
     * combined result.
     */
    private fun validateSendEmail(dataEmail: List<EmailPayload>?) {
        if (!dataEmail.isNullOrEmpty()) {
            // The non-null assertion relies on the isNullOrEmpty check just above having excluded
            // null.
            for (email in dataEmail!!) {
                sendEmail(email)
            }
        }
    }

    /**
     * Same fan-out as validateSendEmail, one sendNotif request per entry, with nothing sent for
     * null or empty input.
     */
    private fun validateSendNotif(dataNotif: List<NotifPayload>?) {
        if (!dataNotif.isNullOrEmpty()) {
            for (notif in dataNotif!!) {
                sendNotif(notif)
            }
        }
    }

    /**
     * Shows no loading indicator and hides no dialog. A 200 reply goes to resolveApiList together
     * with the caller's status, the same callback apiList uses. Any other code, for example 404,
     * produces no callback and no toast.
     */
    override fun apiApproval(payload: BusinessTripListPayload, status: String) {
        ApiClient().apiService.approvalBusinessTrip(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<BusinessTripListResponse> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onError(e: Throwable) {
                    // All error toasts in this presenter share this prefix whatever the endpoint,
                    // so only the error log tells which call failed.
                    view.showToast("ApiListBusinessTrip onError:  " + e.message)
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: business-trip/approvelist / Payload : ${Gson().toJson(payload)}")
                }

                override fun onNext(response: BusinessTripListResponse) {
                    if (response.response_code == 200)
                        view.resolveApiList(response, status)
                }
            })
    }

    /**
     * Both outcomes hide the loading indicator and the approve and reject dialogs, whichever one
     * was open, so the view never keeps a dialog up after a reply or an error.
     */
    override fun apiChangeStatus(payload: ChangeStatusBusinessTripPayload) {
        view.showLoadingProgress()
        ApiClient().apiService.changeStatusBusinessTrip(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onError(e: Throwable) {
                    view.hideLoadingProgress()
                    view.hideDialogApprove()
                    view.hideDialogReject()
                    view.showToast("ApiListBusinessTrip onError:  " + e.message)
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: business-trip/changestatus / Payload : ${Gson().toJson(payload)}")
                }

                override fun onNext(response: CommonResponse) {
                    view.hideLoadingProgress()
                    view.hideDialogApprove()
                    view.hideDialogReject()
                    // Follow-up emails and notifications go out before the response code is
                    // checked. A non-200 reply that carries email or notif lists still triggers
                    // them.
                    validateSendEmail(response.email)
                    validateSendNotif(response.notif)
                    // resolveApiChangeStatus is only called on 200. Other codes show the server's
                    // message.
                    if (response.responseCode == 200)
                        view.resolveApiChangeStatus(response)
                    else
                        view.showToast(response.message)
                }
            })
    }

    /**
     * Like apiChangeStatus, but only the delete dialog is closed. A 200 reply reaches
     * resolveApiDelete, and any other code shows the server's message as a toast.
     */
    override fun apiDelete(payload: DeleteBusinessTripPayload) {
        view.showLoadingProgress()
        ApiClient().apiService.deleteBusinessTrip(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onError(e: Throwable) {
                    view.hideLoadingProgress()
                    view.hideDeleteDialog()
                    view.showToast("ApiListBusinessTrip onError:  " + e.message)
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: business-trip/delete / Payload : ${Gson().toJson(payload)}")
                }

                override fun onNext(response: CommonResponse) {
                    view.hideLoadingProgress()
                    view.hideDeleteDialog()
                    // As in apiChangeStatus, follow-ups are sent regardless of the response code.
                    validateSendEmail(response.email)
                    validateSendNotif(response.notif)
                    if (response.responseCode == 200)
                        view.resolveApiDelete(response)
                    else
                        view.showToast(response.message)
                }
            })
    }

    /**
     * Unlike delete, revise and change status, this passes every reply to resolveApiEdit whatever
     * its response code. The view has to inspect the code itself. No dialog is closed here.
     */
    override fun apiEdit(payload: StoreBusinessTripPayload) {
        view.showLoadingProgress()
        ApiClient().apiService.editBusinessTrip(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onError(e: Throwable) {
                    view.hideLoadingProgress()
                    view.showToast("ApiListBusinessTrip onError:  " + e.message)
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: business-trip/edit / Payload : ${Gson().toJson(payload)}")
                }

                override fun onNext(response: CommonResponse) {
                    view.hideLoadingProgress()
                    validateSendEmail(response.email)
                    validateSendNotif(response.notif)
                    view.resolveApiEdit(response)
                }
            })
    }

    /**
     * Runs only when PrefsHelperB returns a non-null token and customer id and bitId is not empty.
     * Otherwise it returns without touching the view, so the caller gets neither a toast nor a
     * callback.
     */
    override fun apiHistory(bitId: String) {
        val token = PrefsHelperB.getToken()
        token?.let {
            val cusId = PrefsHelperB.getCusId()
            cusId?.let {
                if (bitId.isNotEmpty()) {
                    // The token and customer id come from preferences rather than from a payload,
                    // and are passed to the service together with the trip id.
                    ApiClient().apiService.historyBusinessTrip(bitId, token, cusId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<HistoryBusinessTripResponse> {
                            override fun onComplete() {
                            }

                            override fun onSubscribe(d: Disposable) {
                                disposable = d
                            }

                            override fun onError(e: Throwable) {
                                view.showToast("ApiListBusinessTrip onError:  " + e.message)
                                // Gson serialises the joined string as a quoted JSON string. For
                                // example, bitId "12" and cusId "7" are logged as "\"12, 7\"".
                                PrefsHelperB.setErrorLogs("Error: $e / Endpoint: business-trip/history / Payload : ${Gson().toJson("$bitId, $cusId")}")
                            }

                            override fun onNext(response: HistoryBusinessTripResponse) {
                                // A non-200 code is dropped silently: no toast and no callback.
                                if (response.response_code == 200) {
                                    view.resolveApiHistory(response)
                                }
                            }
                        })
                }
            }
        }
    }

    /**
     * The status argument is not sent to the server. It is handed back unchanged with the reply,
     * so the view can tell which list the result belongs to.
     */
    override fun apiList(payload: BusinessTripListPayload, status: String) {
        ApiClient().apiService.listBusinessTrip(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<BusinessTripListResponse> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onError(e: Throwable) {
                    view.showToast("ApiListBusinessTrip onError:  " + e.message)
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: business-trip/index / Payload : ${Gson().toJson(payload)}")
                }

                override fun onNext(response: BusinessTripListResponse) {
                    // Non-200 replies are ignored without any feedback, as in apiApproval.
                    if (response.response_code == 200)
                        view.resolveApiList(response, status)
                }
            })
    }

    /**
     * Both outcomes close the revise dialog as well as the loading indicator. A 200 reply reaches
     * resolveApiRevision, and other codes toast the server's message.
     */
    override fun apiRevision(payload: RevisionBusinessTripPayload) {
        view.showLoadingProgress()
        ApiClient().apiService.revisionBusinessTrip(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onError(e: Throwable) {
                    view.hideLoadingProgress()
                    view.hideDialogRevise()
                    view.showToast("ApiListBusinessTrip onError:  " + e.message)
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: business-trip/revision / Payload : ${Gson().toJson(payload)}")
                }

                override fun onNext(response: CommonResponse) {
                    view.hideLoadingProgress()
                    view.hideDialogRevise()
                    validateSendEmail(response.email)
                    validateSendNotif(response.notif)
                    if (response.responseCode == 200)
                        view.resolveApiRevision(response)
                    else
                        view.showToast(response.message)
                }
            })
    }

    /**
     * Same guards as apiHistory: a null token, a null customer id or an empty bitId means no
     * request and no view call.
     */
    override fun apiShow(bitId: String) {
        val token = PrefsHelperB.getToken()
        token?.let {
            val cusId = PrefsHelperB.getCusId()
            cusId?.let {
                if (bitId.isNotEmpty()) {
                    ApiClient().apiService.showBusinessTrip(bitId, token, cusId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<ShowBusinessTripResponse> {
                            override fun onComplete() {
                            }

                            override fun onSubscribe(d: Disposable) {
                                disposable = d
                            }

                            override fun onError(e: Throwable) {
                                view.showToast("ApiListBusinessTrip onError:  " + e.message)
                                // Logs the same quoted "bitId, cusId" string as apiHistory, not a
                                // payload object.
                                PrefsHelperB.setErrorLogs("Error: $e / Endpoint: business-trip/show / Payload : ${Gson().toJson("$bitId, $cusId")}")
                            }

                            override fun onNext(response: ShowBusinessTripResponse) {
                                // Only a 200 reply reaches resolveApiShow. Other codes are dropped
                                // silently.
                                if (response.response_code == 200) {
                                    view.resolveApiShow(response)
                                }
                            }
                        })
                }
            }
        }
    }

    /**
     * Same flow as apiEdit: every reply, whatever its code, goes to resolveApiStore after the
     * follow-ups are sent.
     */
    override fun apiStore(payload: StoreBusinessTripPayload) {
        view.showLoadingProgress()
        ApiClient().apiService.storeBusinessTrip(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onError(e: Throwable) {
                    view.hideLoadingProgress()
                    view.showToast("ApiListBusinessTrip onError:  " + e.message)
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: business-trip/store / Payload : ${Gson().toJson(payload)}")
                }

                override fun onNext(response: CommonResponse) {
                    view.hideLoadingProgress()
                    validateSendEmail(response.email)
                    validateSendNotif(response.notif)
                    view.resolveApiStore(response)
                }
            })
    }

    /**
     * Sends the file as a multipart form together with the token and customer id. It does nothing
     * at all if either preference value is null. The view learns the result only through
     * resolveApiUpload, where null means failure.
     */
    override fun apiUpload(file: File) {
        val token = PrefsHelperB.getToken()
        token?.let {
            val cusId = PrefsHelperB.getCusId()
            cusId?.let {

                val uploadToServer = MultipartBody.Builder()
                uploadToServer.setType(MultipartBody.FORM)
                // Lowercasing lets "PNG" or "Jpg" match the comparisons below. For example,
                // "Scan.PDF" gives "pdf" and is sent as application/pdf.
                val extension = AppInfo.getFileExtension(file).toLowerCase()
                val imageBody =
                    RequestBody.create(MediaType.parse("image/*"), file)
                val pdfBody =
                    RequestBody.create(MediaType.parse("application/pdf"), file)
                val appBody =
                    RequestBody.create(MediaType.parse("application/*"), file)

                if (extension == "jpg" || extension == "jpeg" || extension == "png") {
                    // The part is always named fileKey and keeps the file's own name whatever its
                    // type.
                    uploadToServer.addFormDataPart("fileKey", file.name, imageBody)
                } else if (extension == "pdf") {
                    uploadToServer.addFormDataPart("fileKey", file.name, pdfBody)
                } else {
                    uploadToServer.addFormDataPart("fileKey", file.name, appBody)
                }
                // The credentials travel as plain form fields in the same multipart body, not as
                // separate request parameters.
                uploadToServer.addFormDataPart("token", token)
                uploadToServer.addFormDataPart("cus_id", cusId)

                val requestBody = uploadToServer.build()

                ApiClient().apiService.uploadBusinessTrip(requestBody)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<LeaveUploadResponse> {
                        override fun onComplete() {
                        }

                        override fun onSubscribe(d: Disposable) {
                            disposable = d
                        }

                        override fun onError(e: Throwable) {
                            view.showToast("ApiListBusinessTrip onError:  " + e.message)
                            // On a transport error the view gets both a toast and a null result.
                            // This lets it clear any pending upload state the same way as for a
                            // non-200 reply.
                            view.resolveApiUpload(null)
                            // Only the customer id is logged, not the file or its name.
                            PrefsHelperB.setErrorLogs("Error: $e / Endpoint: business-trip/upload / Payload : ${Gson().toJson("$cusId")}")
                        }

                        override fun onNext(response: LeaveUploadResponse) {
                            if (response.responseCode == 200) {
                                view.resolveApiUpload(response)
                            } else {
                                // A non-200 reply produces no toast, only the null result.
                                view.resolveApiUpload(null)
                            }
                        }
                    })
            }
        }
    }

    /**
     * Like apiShow, this needs both preference values and silently skips the request if either is
     * missing. There is no id argument because the token and customer id identify the request.
     */
    override fun getAllowance() {
        val token = PrefsHelperB.getToken()
        token?.let {
            val cusId = PrefsHelperB.getCusId()
            cusId?.let {
                ApiClient().apiService.getAllowance(token, cusId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<GetAllowanceResponse> {
                        override fun onComplete() {
                        }

                        override fun onSubscribe(d: Disposable) {
                            disposable = d
                        }

                        override fun onError(e: Throwable) {
                            view.showToast("ApiListBusinessTrip onError:  " + e.message)
                            PrefsHelperB.setErrorLogs("Error: $e / Endpoint: allowance/index / Payload : ${Gson().toJson(cusId)}")
                        }

                        override fun onNext(response: GetAllowanceResponse) {
                            // Non-200 replies are dropped without feedback.
                            if (response.response_code == 200) {
                                view.resolveApiAllowance(response)
                            }
                        }
                    })
            }
        }
    }

    /**
     * Unlike getAllowance, this reads nothing from preferences. Whatever the payload carries is
     * sent as is, and the whole payload is logged on error.
     */
    override fun getTransportation(payload: GetTransportationPayload) {
        ApiClient().apiService.getTransportation(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetTransportationResponse> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onError(e: Throwable) {
                    view.showToast("ApiListBusinessTrip onError:  " + e.message)
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: transportation/index / Payload : ${Gson().toJson(payload)}")
                }

                override fun onNext(response: GetTransportationResponse) {
                    // Only a 200 reply reaches resolveApiTransportation. Other codes are ignored
                    // silently.
                    if (response.response_code == 200) {
                        view.resolveApiTransportation(response)
                    }
                }
            })
    }

    /**
     * Disposes every subscription started by this presenter, including requests still in flight.
     */
    override fun onDestroy() {
        // The field holds the latest subscription, which is also in the composite, so it is
        // disposed by the next line as well.
        disposable?.dispose()
        // Once disposed, the composite stays disposed and cancels anything added later. The
        // presenter cannot be reused after this, and a new instance is needed for a recreated
        // view.
        disposables.dispose()
    }
}
