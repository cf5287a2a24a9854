/*
 * Presenter for a leave detail screen that loads a leave and its revision history and sends
 * approvals, revisions, edits and attachment deletions to the backend. Each call runs on the IO
 * scheduler and hands its result to the view on the Android main thread. When an approval or
 * revision succeeds, the response can carry email and notification payloads, and the presenter
 * starts one request per entry. An edit instead passes those payloads to the view. Failures are
 * shown as toasts and written through PrefsHelperB.setErrorLogs with the endpoint and the payload
 * as JSON, and onDestroy cancels tracked subscriptions and drops the view.
 */
package com.solroren.lm.wmsmobile.ui.leave

import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientEmail
import com.solroren.lm.wmsmobile.data.model.Leave
import com.solroren.lm.wmsmobile.data.model_payload.AttachmentFileDelete
import com.solroren.lm.wmsmobile.data.model_payload.ChangeStatusPayload
import com.solroren.lm.wmsmobile.data.model_payload.DetailLeavePayload
import com.solroren.lm.wmsmobile.data.model_payload.EditLeavePayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveRevisePayload
import com.solroren.lm.wmsmobile.data.model_response.RevisionResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.SubmissionAddResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * The view is kept in a nullable var so onDestroy can clear it, and most callbacks reach it with
 * ?. so they do nothing once it is gone.
 */
class LeaveDetailPresenter(view : LeaveDetailContract.View?) : LeaveDetailContract.Presenter {
    var view :LeaveDetailContract.View? = view

    /**
     * Holds only the most recently subscribed call, because each onSubscribe overwrites it.
     * onDestroy disposes that one along with compositeDisposable.
     */
    var disposable: Disposable? = null

    /**
     * Collects the email, notification and edit subscriptions. After onDestroy disposes it, RxJava
     * disposes anything added later straight away, so a send started after that is cancelled at
     * once.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Sends one email through ApiClientEmail, not ApiClient. The raw body is parsed as JSON for
     * response_code and message; a 200 is silent and any other code becomes a toast.
     */
    private fun sendEmail(payload: EmailPayload){
        ApiClientEmail().apiServiceEmail.sendEmail(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody>{
                override fun onComplete() {
                }

                override fun onNext(t: ResponseBody) {
                    // An OkHttp ResponseBody can be read only once, so the string is read a single
                    // time into the JSONObject.
                    val jsonObject = JSONObject(t.string())
                    val responseCode = jsonObject.getInt("response_code")
                    val message = jsonObject.getString("message")

                    when (responseCode) {
                        200 -> {
                        }
                        else -> {
                            // For example, response_code 500 with message "failed" shows "Send
                            // Email: failed, Response: 500".
                            view?.showToast("Send Email: $message, Response: $responseCode")
                        }
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    // Goes into compositeDisposable rather than disposable, so starting several
                    // sends does not overwrite the handle of the main request.
                    compositeDisposable.add(d)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("Send Email onError: " + e.message.toString())
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: send-mail / Payload : ${Gson().toJson(payload)}")

                }

            })
    }

    /**
     * Same flow as sendEmail, sent to the notification endpoint through ApiClient and logged under
     * attendance/sendNotif.
     */
    private fun sendNotif(payload: NotifPayload){
        ApiClient().apiService.sendNotif(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody>{
                override fun onComplete() {
                }

                override fun onNext(t: ResponseBody) {
                    val jsonObject = JSONObject(t.string())
                    val responseCode = jsonObject.getInt("response_code")
                    val message = jsonObject.getString("message")

                    when (responseCode) {
                        200 -> {
                        }
                        else -> {
                            view?.showToast("SendNotif: $message, Response: $responseCode")
                        }
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("SendNotif onError: " + e.message.toString())
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: attendance/sendNotif / Payload : ${Gson().toJson(payload)}")
                }

            })
    }

    /**
     * One status-change call serves both approve and reject, so both dialogs are hidden on every
     * outcome, whichever one was open.
     */
    override fun apiApproval(payload: ChangeStatusPayload) {
        ApiClient().apiService.changeStatusLeave(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<SubmissionAddResponse>{
                override fun onComplete() {
                }

                override fun onNext(data: SubmissionAddResponse) {
                    when (data.responseCode) {
                        200 -> {
                            view?.hideDialogReject()
                            view?.hideDialogApprove()
                            // Either list may be null. Each entry starts its own request, and none
                            // of them is awaited before finishApprovalLeave runs.
                            if(data.email!=null){
                                for(email in data.email){
                                    sendEmail(email)
                                }
                            }
                            if(data.notif!=null){
                                for(notif in data.notif){
                                    sendNotif(notif)
                                }
                            }

                            // Runs only for code 200, after the email and notification requests
                            // have been started.
                            view?.finishApprovalLeave()
                        }
                        else -> {
                            // On a non-200 code the screen stays open; only the server message is
                            // shown.
                            view?.showToast(data.message)
                            view?.hideDialogReject()
                            view?.hideDialogApprove()
                        }
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onError(e: Throwable) {
                    view?.hideDialogReject()
                    view?.hideDialogApprove()
                    view?.showToast("apiApproval Leave onError: " + e.message.toString())
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: leave/changestatus / Payload : ${Gson().toJson(payload)}")
                }

            })
    }

    /**
     * A non-200 code or a failure is shown as a toast, and failures are also written to the error
     * log. This subscription is not stored in disposable, so onDestroy does not cancel it.
     */
    override fun apiDeleteAttachment(payload: AttachmentFileDelete) {
        ApiClient().apiService.deleteLeaveAttachment(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onSubscribe(d: Disposable) {

                }

                override fun onNext(t: CommonResponse) {
                    if (t.responseCode != 200) view?.showToast(t.message)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("apiDeleteAttachment onError: " + e.message.toString())
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: leave/delete-attachment / Payload : ${Gson().toJson(payload)}")

                }

                override fun onComplete() {

                }

            })
    }

    /**
     * PrefsHelperB.cusId must be set, because the !! throws while the request is being built,
     * before any call is made.
     */
    override fun apiDetailOfLeave(model : Leave?, leaveId: String?) {
        // The id comes from model whenever model is non-null, even if model.leaveId is null. For
        // example, model.leaveId "L1" with leaveId "L2" sends "L1", and leaveId is used only when
        // model is null.
        val request = model?.let {
            DetailLeavePayload(
                PrefsHelperB.getToken(),
                it.leaveId,
                PrefsHelperB.cusId!!
            )
        } ?: DetailLeavePayload(
            PrefsHelperB.getToken(),
            leaveId,
            PrefsHelperB.cusId!!
        )

        ApiClient().apiService.showLeave(request).subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribe(object : Observer<LeaveDetailResponse> {
            override fun onSubscribe(d: Disposable) {
                disposable = d
            }

            override fun onComplete() {
            }

            override fun onNext(t: LeaveDetailResponse) {
                // The whole response goes to the view without checking a response code, unlike
                // apiDetailRevision.
                view?.fetchDetailResponse(t)
            }

            override fun onError(e: Throwable) {
                view?.showToast("onError apiDetailOfLeave: " + e.message.toString())
                PrefsHelperB.setErrorLogs("Error: $e / Endpoint: leave/show / Payload : ${Gson().toJson(request)}")

            }
        })
    }

    /**
     * If revisionId, the token or cusId is null, the nested lets skip the request and the view
     * gets no message.
     */
    override fun apiDetailRevision(revisionId: String?) {
        revisionId?.let {
            val token = PrefsHelperB.getToken()
            token?.let { tok ->
                val cusId = PrefsHelperB.cusId
                cusId?.let { cus ->
                    ApiClient().apiService.showLeaveRevision(tok, cus, it)
                        .subscribeOn(Schedulers.io()).observeOn(
                            AndroidSchedulers.mainThread()
                        ).subscribe(object : Observer<RevisionResponse> {
                            override fun onSubscribe(d: Disposable) {
                                disposable = d
                            }

                            override fun onComplete() {
                            }

                            override fun onNext(t: RevisionResponse) {
                                // Only a 200 reaches fetchRevisionResponse; any other code is
                                // shown as "Code: <code> Message: <message>".
                                if (t.response_code == 200) {
                                    view?.fetchRevisionResponse(t)
                                } else {
                                    view?.showToast("Code: " + t.response_code + " Message: " + t.message)
                                }
                            }

                            override fun onError(e: Throwable) {
                                view?.showToast("onError apiDetail: " + e.message.toString())
                                PrefsHelperB.setErrorLogs("Error: $e / Endpoint: leave/history / Payload : ${Gson().toJson("$tok, $cusId, $it")}")

                            }

                        })
                }
            }
        }
    }

    /**
     * Same flow as apiApproval, but for a revision, so only the revise dialog is hidden.
     */
    override fun apiRevision(payload: LeaveRevisePayload) {
        ApiClient().apiService.reviseLeave(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<SubmissionAddResponse>{
                override fun onComplete() {
                }

                override fun onNext(data: SubmissionAddResponse) {
                    when (data.responseCode) {
                        200 -> {
                            view?.hideDialogRevise()

                            if(data.email!=null){
                                for(email in data.email){
                                    sendEmail(email)
                                }
                            }
                            if(data.notif!=null){
                                for(notif in data.notif){
                                    sendNotif(notif)
                                }
                            }

                            // A successful revision closes the screen through the same view
                            // callback as an approval.
                            view?.finishApprovalLeave()
                        }
                        else -> {
                            view?.showToast(data.message)
                            view?.hideDialogRevise()
                        }
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onError(e: Throwable) {
                    view?.hideDialogRevise()
                    view?.showToast("apiRevision Leave onError: " + e.message.toString())
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: leave/revision / Payload : ${Gson().toJson(payload)}")

                }

            })
    }

    /**
     * Not stored in disposable; onDestroy cancels it through compositeDisposable. Its callbacks use
     * view!! and need the view to still be attached.
     */
    override fun apiUpdateLeave(payload: EditLeavePayload) {
        ApiClient().apiService.editLeave(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<SubmissionAddResponse> {
                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }

                override fun onNext(t: SubmissionAddResponse) {
                    // The loading dialog is hidden first, so it closes for every response code.
                    view!!.hideLoadingDialog()
                    when (t.responseCode) {
                        200 -> {
                            view!!.hideEditDialog()

                            // On a revised leave the view sends the returned mails and notifications
                            if(payload.is_revise){
                                if(t.email!=null){
                                    for(email in t.email){
                                        view!!.sendEmail(email)
                                    }
                                }
                                if(t.notif!=null){
                                    for(notif in t.notif){
                                        view!!.sendNotif(notif)
                                    }
                                }
                            }

                            // Refreshing lets the view reload the detail so the edit shows, rather
                            // than the presenter patching its state.
                            view!!.refreshDetail()
                        }
                        // A 400 shows only the first entry's msg from errList. If errList or that
                        // msg is null, nothing is shown.
                        400 -> t.errList?.get(0)?.msg?.let { view!!.showToast(it) }
                        else -> view!!.showToast("Code: " + t.responseCode + ", Message: " + t.message)

                    }
                }

                override fun onError(e: Throwable) {
                    view!!.showToast("Edit Api onError: " + e.message.toString())
                    view!!.hideLoadingDialog()
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: leave/edit / Payload : ${Gson().toJson(payload)}")

                }

                override fun onComplete() {

                }

            })
    }

    /**
     * Disposes the last tracked main request and every composite subscription before clearing the
     * view. apiDeleteAttachment is tracked by neither, but its callbacks use view?., so they do
     * nothing after this.
     */
    override fun onDestroy() {
        disposable?.dispose()
        compositeDisposable.dispose()
        view = null
    }

}
