/*
 * Loads, approves, revises and deletes exceptional entries through ApiClient and reports each
 * result to the contract view. Each public method builds a new ApiClient, runs its call on the io
 * scheduler and observes it on the Android main thread, then calls view methods to show progress,
 * toasts, lists, dialog changes or detail text. A delivered response counts as a success only when
 * its body's responseCode is 200; a transport failure arrives in onError and becomes a toast. Most
 * subscriptions are collected in one CompositeDisposable, which onDestroy clears, so the view
 * should call onDestroy when it goes away.
 */
package com.solroren.lm.wmsmobile.ui.exceptional.list

import android.view.View
import android.widget.TextView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model.Exceptional
import com.solroren.lm.wmsmobile.data.model_payload.AttachmentFileDelete
import com.solroren.lm.wmsmobile.data.model_payload.ChangeStatusPayload
import com.solroren.lm.wmsmobile.data.model_payload.ExceptionalListPayload
import com.solroren.lm.wmsmobile.data.model_payload.TimesheetRevisePayload
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ApproverDetail
import com.solroren.lm.wmsmobile.data.model_response.exceptional.Data
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ExceptionalDeleteResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ExceptionalDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ExceptionalResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.SubmissionAddResponse
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Each method runs on its own: none waits for or cancels another, so two list requests started
 * back to back can both reach the view, in whatever order their responses arrive.
 */
class ExceptionalListPresenter
    (val view: ExceptionalListContract.MyView) : ExceptionalListContract.Presenter {
    // Every subscribe call below except apiDeleteAttachment overwrites this reference. Each
    // assigned subscription is also kept in disposables, so onDestroy disposes all of them.
    private val disposables = CompositeDisposable()
    private var disposable: Disposable? = null
        set(value) { field = value; value?.let { disposables.add(it) } }

    override fun onDestroy() {
        // clear() disposes the collected subscriptions but leaves the composite usable, so
        // requests started after onDestroy are still added and are disposed on the next clear.
        disposables.clear()
    }

    // Deletes one exceptional by id; on success the view reloads its list through updateList
    // rather than the presenter fetching it.
    override fun apiDelete(excId: String) {
        // Progress stays visible until onError or onComplete, because onNext does not hide it, so
        // on success updateList and hideDialogDelete run while progress is still shown.
        view?.showProgress()
        val apiEndpoint = ApiClient()
        // The stored token and the given id are sent as the map's "token" and "id" entries; a null
        // token is kept as a null value.
        val map: HashMap<String, String?> = hashMapOf(
            "token" to PrefsHelperB.token,
            "id" to excId
        )
        apiEndpoint.apiService.deleteExceptional(map).
        subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object: Observer<ExceptionalDeleteResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: ExceptionalDeleteResponse) {
                    // A body with a code other than 200 is still a delivered response: only its
                    // message is shown and the list is kept, and onComplete then hides progress
                    // and dismisses the button dialog just as it does on success.
                    if (data.responseCode == 200) {
                        view?.showToast(data.messageDetail)
                        view?.updateList()
                        view?.hideDialogDelete()
                    } else {
                        view?.showToast(data.message)
                    }
                }

                // After onError, onComplete never runs, so on a transport failure
                // dismissButtonDialog is not called and that dialog stays open.
                override fun onError(e: Throwable) {
                    view?.hideProgress()
                    view?.showToast("apiDelete onError: ${e.message}")
                }

                override fun onComplete() {
                    view?.hideProgress()
                    view?.dismissButtonDialog()
                }
            } )
    }

    override fun apiEdit() {

    }

    // Fetches the list for the payload and passes status unchanged to onFetchListSuccess, so the
    // view gets back the same status string it was called with; of the list methods, only this one
    // also forwards approvers.
    override fun apiListWaiting(payload: ExceptionalListPayload, status: String) {
        view?.showProgress()
        val apiEndpoint = ApiClient()
        apiEndpoint.apiService.listExceptional(payload).
        subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object: Observer<ExceptionalResponse> {
                override fun onSubscribe(d: Disposable) { disposable = d }

                override fun onNext(data: ExceptionalResponse) {
                    // Progress is hidden first, so it closes whether the code is 200 or not;
                    // onComplete does nothing here.
                    view?.hideProgress()
                    val responseCode = data.responseCode
                    val datas = data.datas
                    val approvers = data.approvers
                    if (responseCode == 200) {
                        view?.hideMessageEmpty()
                        view?.onFetchListSuccess(datas, approvers, status)
                    } else {
                        val message = data.message
                        // For example, a body with code 404 and message "x" shows "apiListWaiting
                        // code: 404, message: x" and leaves the current list and empty message as
                        // they were.
                        view?.showToast("apiListWaiting code: $responseCode, message: $message")
                    }
                }

                override fun onError(e: Throwable) {
                    view?.hideProgress()
                    view?.showToast("apiListWaiting onError: ${e.message}")
                }

                override fun onComplete() { }
            } )
    }

    // Same request and flow as apiListWaiting, except that approvers is passed as null and the
    // toast labels differ.
    override fun apiListApproved(payload: ExceptionalListPayload, status: String) {
        view?.showProgress()
        val apiEndpoint = ApiClient()
        apiEndpoint.apiService.listExceptional(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( object : Observer<ExceptionalResponse> {
                override fun onSubscribe(d: Disposable) { disposable = d }
                override fun onNext(data: ExceptionalResponse) {
                    view?.hideProgress()
                    val responseCode = data.responseCode
                    val datas = data.datas
                    if (responseCode == 200) {
                        view?.hideMessageEmpty()
                        view?.onFetchListSuccess(datas, null, status)
                    } else {
                        val message = data.message
                        view?.showToast("apiListApproved code: $responseCode, message: $message")
                    }
                }

                override fun onError(e: Throwable) {
                    view?.hideProgress()
                    view?.showToast("apiListApproved error: ${e.message}")
                }

                override fun onComplete() { }
            } )
    }

    // Same request and flow as apiListApproved; only the toast labels differ.
    override fun apiListRejected(payload: ExceptionalListPayload, status: String) {
        view?.showProgress()
        val apiEndpoint = ApiClient()
        apiEndpoint.apiService.listExceptional(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( object : Observer<ExceptionalResponse> {
                override fun onSubscribe(d: Disposable) { disposable = d }
                override fun onNext(data: ExceptionalResponse) {
                    view?.hideProgress()
                    val responseCode = data.responseCode
                    val datas = data.datas
                    if (responseCode == 200) {
                        view?.hideMessageEmpty()
                        view?.onFetchListSuccess(datas, null, status)
                    } else {
                        val message = data.message
                        view?.showToast("apiListRejected code: $responseCode, message: $message")
                    }
                }

                override fun onError(e: Throwable) {
                    view?.hideProgress()
                    view?.showToast("apiListRejected error: ${e.message}")
                }

                override fun onComplete() { }
            } )
    }

    // Uses approvalExceptonal rather than listExceptional, but handles progress as the list
    // methods do: hidden in onNext or onError.
    override fun apiApprovalWaiting(payload: ExceptionalListPayload, status: String) {
        view?.showProgress()
        ApiClient().apiService
            .approvalExceptonal(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object: Observer<ExceptionalResponse> {
                override fun onSubscribe(d: Disposable) { disposable = d }

                override fun onNext(data: ExceptionalResponse) {
                    view?.hideProgress()
                    val responseCode = data.responseCode
                    val datas = data.datas
                    if (responseCode == 200) {
                        view?.hideMessageEmpty()
                        view?.onFetchListSuccess(datas, null, status)
                    } else {
                        val message = data.message
                        view?.showToast("apiApprovalWaiting code: $responseCode, message: $message")
                    }
                }

                override fun onError(e: Throwable) {
                    view?.hideProgress()
                    view?.showToast("apiApprovalWaiting error: ${e.message}")
                }

                override fun onComplete() { }
            } )
    }

    // Progress is hidden in onComplete here rather than in onNext, so on success the list is
    // delivered first and progress closes just after.
    override fun apiApprovalApproved(payload: ExceptionalListPayload, status: String) {
        view?.showProgress()
        ApiClient().apiService
            .approvalExceptonal(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object: Observer<ExceptionalResponse> {
                override fun onSubscribe(d: Disposable) { disposable = d }

                override fun onNext(data: ExceptionalResponse) {
                    val responseCode = data.responseCode
                    val datas = data.datas
                    if (responseCode == 200) {
                        view?.hideMessageEmpty()
                        view?.onFetchListSuccess(datas,null, status)
                    } else {
                        val message = data.message
                        view?.showToast("apiApprovalApproved code: $responseCode, message: $message")
                    }
                }

                // onComplete is not called after an error, so progress has to be hidden here as
                // well.
                override fun onError(e: Throwable) {
                    view?.hideProgress()
                    view?.showToast("apiApprovalWaiting error: ${e.message}")
                }

                override fun onComplete() {
                    view?.hideProgress()
                }
            })
    }

    // Same request and progress handling as apiApprovalApproved; only the status passed through
    // differs.
    override fun apiApprovalRejected(payload: ExceptionalListPayload, status: String) {
        view?.showProgress()
        ApiClient().apiService
            .approvalExceptonal(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object: Observer<ExceptionalResponse> {
                override fun onSubscribe(d: Disposable) { disposable = d }

                override fun onNext(data: ExceptionalResponse) {
                    val responseCode = data.responseCode
                    val datas = data.datas
                    if (responseCode == 200) {
                        view?.hideMessageEmpty()
                        view?.onFetchListSuccess(datas, null, status)
                    } else {
                        val message = data.message
                        view?.showToast("apiApprovalWaiting code: $responseCode, message: $message")
                    }
                }

                override fun onError(e: Throwable) {
                    view?.hideProgress()
                    view?.showToast("apiApprovalWaiting error: ${e.message}")
                }

                override fun onComplete() {
                    view?.hideProgress()
                }
            } )
    }

    // Sends a status change and shows no progress of its own. hideLoadingDialog runs on a 200
    // code, on any other code and on error, so a loading dialog opened by the caller is closed on
    // each of those paths.
    override fun apiApproval(payload: ChangeStatusPayload) {
        ApiClient().apiService
            .changeStatusExceptonal(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object: Observer<SubmissionAddResponse> {
                override fun onSubscribe(d: Disposable) { disposable = d }

                override fun onNext(data: SubmissionAddResponse) {
                    val responseCode = data.responseCode
                    if (responseCode == 200) {
                        view?.hideDialogReject()
                        view?.hideDialogApprove()
                        // A null email or notif list is skipped and an empty one sends nothing; a
                        // list of two emails leads to two sendEmail calls, in list order.
                        if (data.email != null) {
                            data.email.forEach {
                                view?.sendEmail(it)
                            }
                        }
                        if (data.notif != null) {
                            data.notif.forEach {
                                view?.sendNotif(it)
                            }
                        }
                        val message = data.messageDetail
                        if (message != null) {
                            view?.showToast(message)
                        }
                        // The refresh runs only after every email, notif and toast has been handed
                        // to the view, and the loading dialog is closed last.
                        view?.refreshApproval("cleared")
                        view?.hideLoadingDialog()
                    } else {
                        // On a code other than 200, both dialogs are closed and the body's message
                        // is shown, but no email or notif is sent and the view is not refreshed.
                        val message = data.message
                        view?.showToast(message)
                        view?.hideDialogReject()
                        view?.hideDialogApprove()
                        view?.hideLoadingDialog()
                    }
                }

                override fun onError(e: Throwable) {
                    view?.hideDialogReject()
                    view?.hideDialogApprove()
                    view?.showToast("apiApproval Timesheet onError: ${e.message}")
                    view?.hideLoadingDialog()
                }

                override fun onComplete() {
                }
            })
    }

    // Follows the same success path as apiApproval but closes only the revise dialog and never
    // calls hideLoadingDialog on any path.
    override fun apiRevision(payload: TimesheetRevisePayload) {
        ApiClient().apiService
            .reviseExceptonal(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object: Observer<SubmissionAddResponse> {
                override fun onSubscribe(d: Disposable) { disposable = d }
                override fun onNext(data: SubmissionAddResponse) {
                    val responseCode = data.responseCode
                    if (responseCode == 200) {
                        view?.hideDialogRevise()
                        if (data.email != null) {
                            data.email.forEach {
                                view?.sendEmail(it)
                            }
                        }
                        if (data.notif != null) {
                            data.notif.forEach {
                                view?.sendNotif(it)
                            }
                        }
                        val message = data.messageDetail
                        if (message != null) {
                            view?.showToast(message)
                        }
                        // The same "cleared" refresh as apiApproval is requested only on a 200
                        // code; the other paths leave the view's data unrefreshed.
                        view?.refreshApproval("cleared")
                    } else {
                        val message = data.message
                        view?.showToast(message)
                        view?.hideDialogRevise()
                    }

                }
                // Only the revise dialog is closed and a toast shown; no refresh is requested.
                override fun onError(e: Throwable) {
                    view?.hideDialogRevise()
                    view?.showToast("apiRevision Timesheet onError: ${e.message}")
                }
                override fun onComplete() {
                }
            })
    }


    // Fills the TextViews of the given dialog view with one exceptional's detail; viewDialog must
    // contain every id looked up below, since setting text on a lookup that finds nothing throws.
    override fun apiShowExceptional(viewDialog: View, model: Exceptional) {

        val token = PrefsHelperB.token
        // The !! throws a NullPointerException before any request is sent when no cus_id is
        // stored, so a stored cus_id is a precondition of this method.
        val cusId: String = PrefsHelperB.cusId!!
        val map: HashMap<String, String?> = hashMapOf(
            "token" to token,
            "id" to model.excId,
            "cus_id" to cusId
        )
        ApiClient().apiService.showExceptional(map).
        subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ExceptionalDetailResponse> {
                // On error only a toast is shown; the dialog keeps whatever text it had.
                override fun onError(e: Throwable) {
                    view?.showToast("onError apiShowExceptional: ${e.message}")
                }

                override fun onSubscribe(d: Disposable) { disposable = d }

                override fun onNext(t: ExceptionalDetailResponse) {
                    // The body's responseCode is not checked here, so the fields are written
                    // whenever a body arrives.
                    val data: Data = t.data
                    // The approver is null when the response carries no approvers. The approver
                    // read here is not used below.
                    val approver: ApproverDetail? = t.approver.firstOrNull()
                    val typeExceptional = data.excTypeName
                    val date = data.excDate
                    val timeStart = data.excStart
                    val timeEnd = data.excEnd
                    val description = data.excDescription
                    val tvDate = data.createdAt
                    val fullName = data.uName

                    // createdAt goes to detail_tvDate and excDate goes to tvDateStart, so the
                    // dialog's two date fields come from different values.
                    viewDialog.findViewById<TextView>(R.id.tvRequestedBy).text = fullName
                    viewDialog.findViewById<TextView>(R.id.tvTypeExceptional).text = typeExceptional
                    viewDialog.findViewById<TextView>(R.id.detail_tvDate).text = tvDate
                    viewDialog.findViewById<TextView>(R.id.tvDateStart).text = date
                    viewDialog.findViewById<TextView>(R.id.tvTimeStart).text = timeStart
                    viewDialog.findViewById<TextView>(R.id.tvTimeEnd).text = timeEnd
                    viewDialog.findViewById<TextView>(R.id.detail_tvDescription).text = description
                }

                override fun onComplete() {

                }
            } )
    }

    // Sends the same request as apiShowExceptional but hands the whole response to
    // fetchDetailResponse instead of filling views; a null expId is sent as a null "id" value, and
    // cusId must be stored as above.
    override fun apiDetail(expId: String?) {
        val cusId = PrefsHelperB.cusId!!

        val map: HashMap<String, String?> = hashMapOf(
            "token" to PrefsHelperB.token,
            "id" to expId,
            "cus_id" to cusId
        )
        ApiClient().apiService.showExceptional(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ExceptionalDetailResponse> {
                override fun onSubscribe(d: Disposable) { disposable = d }

                override fun onNext(t: ExceptionalDetailResponse) {
                    // The response is forwarded without checking responseCode, so the view has to
                    // handle bodies with any code.
                    view?.fetchDetailResponse(t)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError apiShowExceptional: ${e.message}")
                }

                override fun onComplete() { }
            } )
    }

    // Fire-and-forget delete: only a failure is shown to the user, and the list is not refreshed.
    override fun apiDeleteAttachment(payload: AttachmentFileDelete) {
        // No progress is shown for this request, and the result does not close any dialog.
        ApiClient().apiService.deleteExceptionalAttachment(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse>{
                override fun onComplete() {

                }

                // The Disposable is not stored, so onDestroy cannot cancel this request.
                override fun onSubscribe(d: Disposable) {

                }

                override fun onNext(t: CommonResponse) {
                    // A 200 code shows nothing; any other code shows the body's message.
                    if (t.responseCode != 200) view?.showToast(t.message)
                }

                override fun onError(e: Throwable) {
                    // On a transport failure only a toast is shown, and no other view state
                    // changes.
                    view?.showToast("apiDeleteAttachment onError: ${e.message}")
                }
            })
    }
}
