/*
 * Runs the network calls of the exceptional detail screen with RxJava: each method builds a
 * request, subscribes on the IO scheduler, observes on the main thread and reports back to the
 * View. Approval and revision succeed only on responseCode 200; they then start one email request
 * and one notification request for each entry in the response before telling the View to finish.
 * The nullable view field and the disposable field are the shared state. onDestroy disposes the
 * stored subscription and clears the view, and every callback reaches the View through a safe
 * call, so View calls from late responses are skipped.
 */
package com.solroren.lm.wmsmobile.ui.exceptional

import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientEmail
import com.solroren.lm.wmsmobile.data.model.Exceptional
import com.solroren.lm.wmsmobile.data.model_payload.AttachmentFileDelete
import com.solroren.lm.wmsmobile.data.model_payload.ChangeStatusPayload
import com.solroren.lm.wmsmobile.data.model_payload.TimesheetRevisePayload
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.RevisionResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ExceptionalDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.SubmissionAddResponse
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject

/**
 * view becomes null after onDestroy; callbacks that arrive later then call nothing on it.
 */
class ExceptionalDetailPresenter(var view: ExceptionalDetailContract.View?) :
    ExceptionalDetailContract.Presenter {

    /**
     * Every onSubscribe except the one in apiDeleteAttachment overwrites this field, so it holds
     * only the subscription that started last, and onDestroy disposes that one.
     */
    var disposable: Disposable? = null

    override fun apiApproval(payload: ChangeStatusPayload) {
        ApiClient().getApiService().changeStatusExceptonal(payload).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<SubmissionAddResponse> {
                // Both dialogs are hidden because this method does not track whether approve or
                // reject opened the call.
                override fun onError(e: Throwable) {
                    view?.hideDialogReject()
                    view?.hideDialogApprove()
                    view?.showToast("apiApproval Timesheet onError: ${e.message}")
                }

                override fun onComplete() {

                }

                override fun onNext(data: SubmissionAddResponse) {
                    // Only code 200 counts as success; any other code shows the server's message
                    // and hides both dialogs, without sending email or notifications and without
                    // finishing.
                    if (data.responseCode == 200) {
                        view?.hideDialogReject()
                        view?.hideDialogApprove()
                        // sendEmail and sendNotif only start asynchronous requests, so
                        // finishApprovalTimesheet runs before any of them answers; a null email or
                        // notif list sends nothing.
                        data.email?.forEach { email ->
                            sendEmail(email)
                        }
                        data.notif?.forEach { notif ->
                            sendNotif(notif)
                        }
                        view?.finishApprovalTimesheet()
                    } else {
                        view?.showToast(data.message)
                        view?.hideDialogReject()
                        view?.hideDialogApprove()
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

            })
    }
    
    override fun apiDeleteAttachment(payload: AttachmentFileDelete) {
        ApiClient().getApiService().deleteExceptionalAttachment(payload).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onError(e: Throwable) {
                    view?.showToast("apiDeleteAttachment onError: ${e.message}")
                }

                override fun onComplete() {

                }

                override fun onNext(data: CommonResponse) {
                    // A 200 code gives no feedback to the View; only failures show a toast.
                    if (data.responseCode != 200) view?.showToast(data.message)
                }

                // This subscription is never stored in disposable, so onDestroy does not cancel a
                // pending delete.
                override fun onSubscribe(d: Disposable) {

                }

            })
    }
    
    override fun apiDetail(model: Exceptional?, expId: String?) 
    {
        // A non-null model takes precedence: its excId is sent and expId is ignored. expId is used
        // only when model is null, even if expId is null too. getCusId() with !! throws if no
        // customer id is stored.
        val params = if (model != null) {
            hashMapOf(
                "token" to PrefsHelperB.getToken(),
                "id" to model.excId,
                "cus_id" to PrefsHelperB.getCusId()!!
            )
        } else {
            hashMapOf(
                "token" to PrefsHelperB.getToken(),
                "id" to expId,
                "cus_id" to PrefsHelperB.getCusId()!!
            )
        }
        
        ApiClient().getApiService().showExceptional(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ExceptionalDetailResponse> {
                
                override fun onError(e: Throwable) {
                    view?.showToast("onError apiShowExceptional: ${e.message}")
                }

                override fun onComplete() {
                }

                // The response is handed over unchecked; unlike the revision call, no response
                // code is tested here.
                override fun onNext(data: ExceptionalDetailResponse) {
                    view?.fetchDetailResponse(data)
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }
                
            })
            
    }

    override fun apiDetailRevision(excId: String?) {
        
        // Returns without any request or toast when excId, the token or the customer id is null,
        // so the View gets no signal in those cases.
        if (excId != null) {
            val token = PrefsHelperB.getToken() ?: return
            val cusId = PrefsHelperB.getCusId() ?: return

            ApiClient().getApiService().showExceptionalRevision(
                token,
                cusId,
                excId
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<RevisionResponse> {
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(data: RevisionResponse) {
                        // This response type uses response_code rather than responseCode; any code
                        // other than 200 is shown as a toast with both code and message.
                        if (data.response_code == 200) {
                            view?.fetchRevisionResponse(data)
                        } else {
                            view?.showToast("Code: ${data.response_code} Message: ${data.message}")
                        }
                    }

                    override fun onError(e: Throwable) {
                        view?.showToast("onError apiDetail: ${e.message}")
                    }

                    override fun onComplete() {

                    }

                })
        }
    }

    override fun apiRevision(payload: TimesheetRevisePayload) {
        ApiClient().getApiService().reviseExceptonal(payload).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<SubmissionAddResponse> {
                override fun onError(e: Throwable) {
                    // On failure only the revise dialog is hidden and a toast is shown;
                    // finishApprovalTimesheet is not called.
                    view?.hideDialogRevise()
                    view?.showToast("apiRevision Timesheet onError: ${e.message}")
                }

                override fun onComplete() {

                }

                override fun onNext(data: SubmissionAddResponse) {
                    // Same flow as apiApproval on success, but only the revise dialog is hidden
                    // before emails and notifications are started.
                    if (data.responseCode == 200) {
                        view?.hideDialogRevise()
                        data.email?.forEach { email ->
                            sendEmail(email)
                        }
                        data.notif?.forEach { notif ->
                            sendNotif(notif)
                        }
                        view?.finishApprovalTimesheet()
                    } else {
                        view?.showToast(data.message)
                        view?.hideDialogRevise()
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

            })
    }

    /**
     * The body is read as JSON with response_code and message. Only a non-200 code is shown.
     * A body that is not JSON or lacks either key shows a toast.
     */
    private fun sendEmail(payload: EmailPayload) {
        // Goes through a separate email client rather than ApiClient, unlike sendNotif.
        ApiClientEmail().apiServiceEmail.sendEmail(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                    // Assigning here replaces the approval or revision subscription stored a
                    // moment earlier, so after an approval the field holds the last email or
                    // notification request started.
                    disposable = d
                }

                override fun onNext(t: ResponseBody) {
                    with<ResponseBody, Unit>(t) {
                        try {
                            // string() reads and consumes the whole body, so it can be called only
                            // once per response.
                            val obj = JSONObject(t.string())
                            val responseCode = obj.getInt("response_code")
                            val message = obj.getString("message")
                            // A 200 code is silent; for example {"response_code": 500, "message":
                            // "x"} shows "Send Email: x, Response: 500".
                            if (responseCode != 200) {
                                view?.showToast("Send Email: $message, Response: $responseCode")
                            }
                        } catch (e: JSONException) {
                            view?.showToast("Send Email onError: ${e.message}")
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    view?.showToast("Send Email onError: ${e.message}")
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Uses the same response check as sendEmail: the body must be JSON with an int response_code
     * and a string message, and only non-200 codes, parse failures and request errors reach the
     * View.
     */
    private fun sendNotif(payload: NotifPayload) {
        ApiClient().getApiService().sendNotif(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: ResponseBody) {
                    with<ResponseBody, Unit>(t) {
                        try {
                            val obj = JSONObject(t.string())
                            val responseCode = obj.getInt("response_code")
                            val message = obj.getString("message")
                            if (responseCode != 200) {
                                view?.showToast("SendNotif: $message, Response: $responseCode")
                            }
                        } catch (e: JSONException) {
                            view?.showToast("SendNotif onError: ${e.message}")
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    view?.showToast("SendNotif onError: ${e.message}")
                }

                override fun onComplete() {

                }
            })
    }

    override fun onDestroy() {
        // Disposes only the subscription currently in the field, then drops the View so any
        // response still arriving calls nothing.
        disposable?.dispose()
        view = null
    }

}
