/*
 * Drives an overtime detail screen: each method sends one request through a freshly built API
 * service, runs it on the IO scheduler and delivers the result on the main thread to the nullable
 * view. Detail and revision loads hand their responses to the view. Approval, revision and edit
 * calls close dialogs and, on a 200 code, send the emails and notifications listed in the
 * response. Every subscription except attachment deletion stores its Disposable in the one shared
 * field, so each new call overwrites the previous one. onDestroy disposes whatever is stored and
 * clears the view, after which late callbacks do nothing because every view call uses a safe call.
 */
package com.solroren.lm.wmsmobile.ui.overtime

import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientEmail
import com.solroren.lm.wmsmobile.data.model.Overtime
import com.solroren.lm.wmsmobile.data.model_payload.AttachmentFileDelete
import com.solroren.lm.wmsmobile.data.model_payload.ChangeStatusPayload
import com.solroren.lm.wmsmobile.data.model_payload.EditOvertimePayload
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeRevisePayload
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.RevisionResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.SubmissionAddResponse
import com.solroren.lm.wmsmobile.data.model_response.overtime.OvertimeDetailResponse
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * The view may be null; every callback reaches it through ?. so results that arrive after
 * onDestroy are simply dropped.
 */
class OvertimeDetailPresenter(var view: OvertimeDetailContract.View?) : OvertimeDetailContract.Presenter{

    /**
     * Holds only the latest subscription: each onSubscribe below replaces it, and onDestroy
     * disposes just that one.
     */
    var disposable: Disposable? = null


    override fun apiDeleteAttachment(payload: AttachmentFileDelete) {
        val call = ApiClient().apiService
        call.deleteOvertimeAttachment(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onComplete() {

                }

                // This subscription is never stored in disposable, so onDestroy does not cancel
                // it.
                override fun onSubscribe(d: Disposable) {

                }

                // The detail is refreshed whatever the response code, so the screen reloads server
                // state even after a non-200 message has been shown.
                override fun onNext(t: CommonResponse) {
                    if (t.responseCode != 200) view?.showToast("Code: ${t.responseCode}, Message: ${t.message}")
                    view?.refreshDetail()
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError apiDeleteAttachment: ${e.message}")
                }

            })
    }

    override fun apiDetail(model: Overtime?, ovtId: String?) {

        val call = ApiClient().apiService

        // With a model, its id is used and ovtId is ignored; only when model is null does ovtId
        // supply the id, and that id may itself be null. Both branches apply !! to the stored
        // customer id, so a missing value throws before any request is sent.
        val payload = if (model != null) {
            hashMapOf(
                "token" to PrefsHelperB.getToken(),
                "id" to model.id,
                "cus_id" to PrefsHelperB.getCusId()!!
                )
        } else {
            hashMapOf(
                "token" to PrefsHelperB.getToken(),
                "id" to ovtId,
                "cus_id" to PrefsHelperB.getCusId()!!
                )
        }

        call.showOvertime(
            payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<OvertimeDetailResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: OvertimeDetailResponse) {
                    // The response goes to the view without any check of its code, unlike the
                    // revision load below.
                    view?.fetchDetailResponse(t)

                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError apiDetailOfOvertime: ${e.message}")

                }
            })


    }

    override fun apiDetailRevision(ovtId: String?) {

        // Nothing is requested without an id or a stored token
        if (ovtId == null) return
        val token = PrefsHelperB.getToken() ?: return

        val call = ApiClient().apiService

        call.showOvertimeRevision(token,
            ovtId
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<RevisionResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: RevisionResponse) {
                    // Only a 200 response reaches the view; any other code shows the server's code
                    // and message instead.
                    if (t.response_code == 200) {
                        view?.fetchRevisionResponse(t)
                    } else {
                        view?.showToast("Code: ${t.response_code} Message: ${t.message}")
                    }

                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError apiDetail: ${e.message}")
                }
            })

    }


    override fun apiRevision(payload: OvertimeRevisePayload) {

        val call = ApiClient().apiService
        call.reviseOvertime(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<SubmissionAddResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                // On 200 the revise dialog closes, each email and notification is sent as its own
                // request, and the screen finishes straight away without waiting for them. The
                // helpers report failures only by toast.
                override fun onNext(data: SubmissionAddResponse) {
                    if(data.responseCode == 200) {
                        view?.hideDialogRevise()
                        // A null list sends nothing; an empty list sends nothing either.
                        data.email?.forEach{
                            sendEmail(it)
                        }
                        data.notif?.forEach{
                            sendNotif(it)
                        }
                        view?.finishApprovalOvertime()
                    } else {
                        view?.showToast(data.message)
                        view?.hideDialogRevise()
                    }
                }

                override fun onError(e: Throwable) {
                    view?.hideDialogRevise()
                    view?.showToast("apiRevision Overtime onError: ${e.message}")
                }
            })
    }


    /**
     * The same call serves both approving and rejecting, so every outcome hides both dialogs,
     * whichever one was open.
     */
    override fun apiApproval(payload: ChangeStatusPayload) {
        val call = ApiClient().apiService

        call.changeStatusOvertime(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<SubmissionAddResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: SubmissionAddResponse) {
                    if(data.responseCode == 200) {
                        view?.hideDialogReject()
                        view?.hideDialogApprove()
                        if(data.email != null) {
                            data.email.forEach{
                                sendEmail(it)
                            }
                        }
                        if (data.notif != null) {
                            data.notif.forEach {
                                sendNotif(it)
                            }
                        }

                        // Runs right after the sends are subscribed, not after they complete.
                        view?.finishApprovalOvertime()
                    } else {
                        view?.showToast(data.message)
                        view?.hideDialogReject()
                        view?.hideDialogApprove()
                    }

                }

                override fun onError(e: Throwable) {
                    view?.hideDialogReject()
                    view?.hideDialogApprove()
                    view?.showToast("apiApproval Overtime onError: ${e.message}")
                }
            })
    }

    override fun apiUpdate(payload: EditOvertimePayload) {
        val apiService = ApiClient().apiService
        apiService.editOvertime(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object: Observer<SubmissionAddResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: SubmissionAddResponse) {
                    // The loading dialog is hidden before the code is checked, and again in
                    // onError, so it closes on every outcome.
                    view?.hideLoadingDialog()
                    when(data.responseCode) {
                        200 -> {
                            view?.hideEditDialog()
                            // Emails and notifications go out only for a revision. A null
                            // is_revise counts as not a revision. Here they are sent through the
                            // view rather than this presenter's private helpers.
                            if(payload.is_revise == true) {
                                data.email?.forEach {
                                    view?.sendEmail(it)
                                }
                                data.notif?.forEach {
                                    view?.sendNotif(it)
                                }
                            }
                            // The optional detail message is shown only when present, and the
                            // screen is then refreshed to show the edited values.
                            if (data.messageDetail != null) view?.showToast(data.messageDetail)
                            view?.refreshDetail()
                        }
                        // A 400 and any other non-200 code produce the same toast. The edit dialog
                        // stays open in both cases.
                        400 -> {
                            view?.showToast("Code: ${data.responseCode}, Message: ${data.message}")
                        }
                        else -> {
                            view?.showToast("Code: ${data.responseCode}, Message: ${data.message}")
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    view?.hideLoadingDialog()
                    view?.showToast("onError EditOvertime: ${e.message}")
                }
            })

    }

    /**
     * Sends one notification and reads the raw body as JSON, so the server message is shown only
     * when response_code is not 200.
     */
    private fun sendNotif(payload: NotifPayload) {
        val call = ApiClient().apiService
        call.sendNotif(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: ResponseBody) {
                    // string() consumes the whole body, so the body cannot be read a second time.
                    val json = JSONObject(t.string())
                    // getInt and getString need both keys to be present; JSONObject throws
                    // JSONException when either key is missing or cannot be converted.
                    val responsecode = json.getInt("response_code")
                    val message = json.getString("message")
                    if(responsecode != 200) {
                        view?.showToast("SendNotif: $message, Response: $responsecode")
                    }
                }

                override fun onError(e: Throwable) {
                    view?.showToast("SendNotif onError: ${e.message}")
                }
            })
    }

    private fun sendEmail(payload: EmailPayload) {
        // Emails go through the separate ApiClientEmail service, not the ApiClient used by every
        // other call in this presenter.
        val call = ApiClientEmail().getApiServiceEmail()
        call.sendEmail(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody>{
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                // Uses the same response_code and message check as sendNotif; a 200 code passes
                // silently.
                override fun onNext(t: ResponseBody) {
                    val json = JSONObject(t.string())
                    val responsecode = json.getInt("response_code")
                    val message = json.getString("message")
                    if(responsecode != 200) {
                        view?.showToast("Send Email: $message, Response: $responsecode")
                    }
                }

                override fun onError(e: Throwable) {
                    view?.showToast("Send Email onError: ${e.message}")
                }
            })
    }


    /**
     * Only the last stored subscription is disposed. Clearing the view turns callbacks from any
     * other still-running request into no-ops.
     */
    override fun onDestroy() {
        disposable?.dispose()
        view = null
    }
}
