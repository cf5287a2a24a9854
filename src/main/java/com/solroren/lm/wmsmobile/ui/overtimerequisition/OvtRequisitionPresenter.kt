/*
 * Runs the overtime requisition screen's network calls: list, detail, history, employee list,
 * OT-limit validation, file deletion and approval. Each request goes through ApiClient on an io
 * thread, and its result is observed on the main thread. Results return through
 * OvtRequisitionContract.View, mostly only when response_code is 200; the detail, employee and
 * history paths pass null for other codes. A successful approval fans out into one sendEmail and
 * one sendNotif call per payload the server returns. Every subscription goes through the
 * disposable setter, so onDestroy cancels every call still running.
 */
package com.solroren.lm.wmsmobile.ui.overtimerequisition

import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientEmail
import com.solroren.lm.wmsmobile.data.model_payload.DeleteFileOvtRequisitionPayload
import com.solroren.lm.wmsmobile.data.model_payload.OvtRequisitionListPayload
import com.solroren.lm.wmsmobile.data.model_payload.ValidateOTLimitPayload
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.DetailOvtRequisitionResponse
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.EmpOvtRequisitionResponse
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.HistoryOvtRequisitionResponse
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.OvtRequisitionResponse
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.StoreOvtRequisitionResponse
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

import org.json.JSONObject

class OvtRequisitionPresenter(val view: OvtRequisitionContract.View) :
    OvtRequisitionContract.Presenter {
    /**
     * Keeps only the latest subscription. The setter also adds each one to disposables, so earlier
     * subscriptions stay tracked there after this field is replaced.
     */
    private var disposable: Disposable? = null
        set(value) {
            field = value
            value?.let { disposables.add(it) }
        }

    /**
     * After onDestroy disposes this container, any subscription added later is disposed
     * immediately on add, per RxJava's CompositeDisposable contract.
     */
    private val disposables = CompositeDisposable()

    /**
     * Fire-and-forget: the user sees a toast only when response_code is not 200, when the body
     * cannot be parsed, or on a transport error. A transport error is also written to the error
     * log together with the payload as JSON.
     */
    private fun sendEmail(payload: EmailPayload) {
        ApiClientEmail().getApiServiceEmail().sendEmail(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onError(e: Throwable) {
                    view.showToast("Send Email onError: " + e.message)
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: send-mail / Payload : " + Gson().toJson(payload))
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: ResponseBody) {
                    try {
                        // data.string() consumes the body once. A missing "response_code" or
                        // "message" key throws JSONException, which the catch turns into a toast.
                        val jsonObject = JSONObject(data.string())
                        val code = jsonObject.getInt("response_code")
                        val message = jsonObject.getString("message")
                        if (code != 200) view.showToast("Send Email: $message, Response: $code")
                    } catch (e: Exception) {
                        view.showToast("Send Email: " + e.message)
                    }
                }

                override fun onComplete() {}
            })
    }

    /**
     * Same handling as sendEmail, but it goes through the main ApiClient service and logs errors
     * under the attendance/sendNotif label.
     */
    private fun sendNotif(payload: NotifPayload) {
        ApiClient().getApiService().sendNotif(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onError(e: Throwable) {
                    view.showToast("SendNotif onError: " + e.message)
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: attendance/sendNotif / Payload : " + Gson().toJson(payload))
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: ResponseBody) {
                    try {
                        val jsonObject = JSONObject(data.string())
                        val code = jsonObject.getInt("response_code")
                        val message = jsonObject.getString("message")
                        if (code != 200) view.showToast("SendNotif: $message, Response: $code")
                    } catch (e: Exception) {
                        view.showToast("SendNotif: " + e.message)
                    }
                }

                override fun onComplete() {}
            })
    }

    override fun deleteFileOvtRequisition(payload: DeleteFileOvtRequisitionPayload) {
        ApiClient().getApiService().deleteFileOvtRequisition(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: CommonResponse) {
                }

                override fun onError(e: Throwable) {
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Does nothing, with no request and no dialog, unless ovtReqId, the stored token and the
     * stored cusId are all non-null. cusId must be a decimal integer string, since toInt() throws
     * NumberFormatException otherwise.
     */
    override fun getOvtRequisitionApproval(ovtReqId: Int?, status: Int, remark: String?) {
        ovtReqId?.let { thisOvtReqId ->
            val token: String? = PrefsHelperB.token
            token?.let { thisToken ->
                val cusId: String? = PrefsHelperB.cusId
                cusId?.let { thisCusId ->
                    view.showLoadingDialog()
                    ApiClient().getApiService().approvalOvtRequisition(
                        thisToken, thisCusId.toInt(), thisOvtReqId, status, remark
                    )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<StoreOvtRequisitionResponse> {
                            override fun onSubscribe(d: Disposable) {
                                disposable = d
                            }

                            override fun onNext(data: StoreOvtRequisitionResponse) {
                                view.hideLoadingDialog()
                                // On 200 the success dialog opens first, then the follow-up
                                // requests start. For example, two email payloads and one notif
                                // payload start three independent calls. Their failures only toast
                                // and log, and they do not change the approval outcome already
                                // shown.
                                if (data.response_code == 200) {
                                    view.dialogOK(data.message_detail, true)
                                    if (data.email.isNotEmpty()) {
                                        for (i in data.email) {
                                            sendEmail(i)
                                        }
                                    }
                                    if (data.notif.isNotEmpty()) {
                                        for (i in data.notif) {
                                            sendNotif(i)
                                        }
                                    }
                                } else {
                                    view.dialogOK(data.message_detail, false)
                                }
                            }

                            // A transport failure closes the loading dialog and shows the user no
                            // message; it only reaches the error log. Gson serialises the prebuilt
                            // string, so the log holds it as a quoted JSON string. A null remark
                            // appears there as "null".
                            override fun onError(e: Throwable) {
                                view.hideLoadingDialog()
                                PrefsHelperB.setErrorLogs("Error: $e / Endpoint: warrant-overtime/approval / Payload : " + Gson().toJson(
                                    "$cusId, $ovtReqId, $status, ${remark.toString()}"
                                ))
                            }

                            override fun onComplete() {

                            }
                        })
                }
            }
        }
    }

    /**
     * Uses the same null guards and cusId conversion as the approval call, but shows no loading
     * dialog. A non-200 reply reaches the view as null, while a transport error only reaches the
     * error log and gives the view no callback.
     */
    override fun getOvtRequisitionDetail(ovtReqId: Int?) {
        ovtReqId?.let { thisOvtReqId ->
            val token: String? = PrefsHelperB.token
            token?.let { thisToken ->
                val cusId: String? = PrefsHelperB.cusId
                cusId?.let { thisCusId ->
                    ApiClient().getApiService().detailOvtRequisition(
                        thisToken, thisCusId.toInt(), thisOvtReqId
                    )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<DetailOvtRequisitionResponse> {
                            override fun onSubscribe(d: Disposable) {
                                disposable = d
                            }

                            override fun onNext(data: DetailOvtRequisitionResponse) {
                                if (data.response_code == 200) view.fetchDetailResponse(data)
                                else view.fetchDetailResponse(null)
                            }

                            override fun onError(e: Throwable) {
                                PrefsHelperB.setErrorLogs("Error: $e / Endpoint: warrant-overtime/detail / Payload : " + Gson().toJson(
                                    "$cusId, $ovtReqId"
                                ))
                            }

                            override fun onComplete() {

                            }
                        })
                }
            }
        }
    }

    /**
     * Needs only the token; a null token means no request and no callback. Errors here are toasted
     * rather than logged.
     */
    override fun getOvtRequisitionEmployee() {
        val token: String? = PrefsHelperB.token
        token?.let { thisToken ->
            ApiClient().getApiService().listEmpOvtRequisition(thisToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<EmpOvtRequisitionResponse> {
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(data: EmpOvtRequisitionResponse) {
                        if (data.response_code == 200) view.fetchEmployeeResponse(data)
                        else view.fetchEmployeeResponse(null)
                    }

                    override fun onError(e: Throwable) {
                        view.showToast("getOvtRequisitionEmployee onError: " + e.message)
                    }

                    override fun onComplete() {

                    }
                })
        }
    }

    /**
     * Unlike detail, this hands the view only the response's data field, or null for a non-200
     * reply. A transport error only reaches the error log.
     */
    override fun getOvtRequisitionHistory(ovtReqId: Int?) {
        ovtReqId?.let { thisOvtReqId ->
            val token: String? = PrefsHelperB.token
            token?.let { thisToken ->
                val cusId: String? = PrefsHelperB.cusId
                cusId?.let { thisCusId ->
                    ApiClient().getApiService().historyOvtRequisition(
                        thisToken, thisCusId.toInt(), thisOvtReqId
                    )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<HistoryOvtRequisitionResponse> {
                            override fun onSubscribe(d: Disposable) {
                                disposable = d
                            }

                            override fun onNext(data: HistoryOvtRequisitionResponse) {
                                if (data.response_code == 200) view.fetchHistoryResponse(data.data)
                                else view.fetchHistoryResponse(null)
                            }

                            override fun onError(e: Throwable) {
                                PrefsHelperB.setErrorLogs("Error: $e / Endpoint: warrant-overtime/history / Payload : " + Gson().toJson(
                                    "$cusId, $ovtReqId"
                                ))
                            }

                            override fun onComplete() {

                            }
                        })
                }
            }
        }
    }

    /**
     * status is not sent to the server. It is only handed back to fetchIndexResponse together with
     * the returned list.
     */
    override fun getOvtRequisitionIndex(payload: OvtRequisitionListPayload, status: String) {
        ApiClient().getApiService().listOvtRequisition(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<OvtRequisitionResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: OvtRequisitionResponse) {
                    view.hideProgress()
                    // Only a 200 response reaches the view with data. Other codes and errors only
                    // hide the progress.
                    if (data.response_code == 200) view.fetchIndexResponse(data.data, status)
                    else "getOvtRequisitionIndex code: $data.response_code, message: ${data.message}"
                }

                override fun onError(e: Throwable) {
                    view.hideProgress()
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * The latest disposable is always also held in disposables, so the second call cancels it
     * again along with every other subscription. Disposing an already-disposed subscription has no
     * further effect.
     */
    override fun onDestroy() {
        disposable?.dispose()
        disposables.dispose()
    }

    /**
     * The body is read as Any and reaches fetchValidateOTLimit unchanged, with no response_code
     * check. An error only closes the loading dialog, which this method does not open itself.
     */
    override fun validateOTLimit(payload: ValidateOTLimitPayload) {
        ApiClient().getApiService().validateOTLimit(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Any> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }
                override fun onError(e: Throwable) {
                    view.hideLoadingDialog()
                }

                override fun onComplete() {

                }
                override fun onNext(data: Any) {
                    view.fetchValidateOTLimit(data)
                }
            })
    }
}
