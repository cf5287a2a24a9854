/*
 * Drives the overtime screens by sending each user action to the remote API through RxJava and
 * turning the reply into calls on the view. Every request uses a new ApiClient, runs on the IO
 * scheduler and reports back on the Android main thread, so all view calls happen on the UI
 * thread. Each subscription goes into the disposable property, whose setter also stores it in a
 * shared CompositeDisposable; onDestroy disposes that container so replies stop reaching a view
 * that is gone. On success, writes refresh the list or approval screen with the "cleared" status,
 * while list reads hand the caller's status string back unchanged.
 */
package com.solroren.lm.wmsmobile.ui.overtime.list

import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model_payload.AddOvertimePayload
import com.solroren.lm.wmsmobile.data.model_payload.AttachmentFileDelete
import com.solroren.lm.wmsmobile.data.model_payload.ChangeStatusPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteOvertimePayload
import com.solroren.lm.wmsmobile.data.model_payload.EditOvertimePayload
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeListPayload
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeRevisePayload
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.SubmissionAddResponse
import com.solroren.lm.wmsmobile.data.model_response.overtime.OvertimeDescResponse
import com.solroren.lm.wmsmobile.data.model_response.overtime.OvertimeDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.overtime.OvertimeResponse
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class OvertimePresenter(val view: OvertimeContract.View) : OvertimeContract.Presenter {
    /**
     * Holds only the latest subscription, but the custom setter also adds every non-null value to
     * disposables, so earlier requests stay tracked after a newer one overwrites this field.
     * disposables is declared below, yet it is set up in the constructor before any onSubscribe
     * can call this setter.
     */
    private var disposable: Disposable? = null
        set(value) {
            field = value
            value?.let { disposables.add(it) }
        }

    /**
     * Collects every subscription started here through the disposable setter, so onDestroy can
     * cancel them together.
     */
    private val disposables = CompositeDisposable()

    /**
     * Submits a new overtime entry. The loading dialog and first-click guard are cleared on every
     * reply and on failure, before the code is checked. Only a 200 closes the add dialog, passes
     * each email and notif payload to the view for sending, and refreshes the list.
     */
    override fun apiAddOvertime(payload: AddOvertimePayload) {
        // The request is sent only when subscribe is called at the end of this chain.
        ApiClient().apiService.addOvertime(payload)
            .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<SubmissionAddResponse>{
                    override fun onComplete() {

                    }

                    override fun onSubscribe(d: Disposable) {
                        // Storing d through the setter registers it with disposables before any
                        // reply can arrive.
                        disposable = d
                    }

                    override fun onNext(t: SubmissionAddResponse) {
                        view.hideLoadingDialog()
                        view.dismissFirstClick()
                        when (t.responseCode){
                            200 -> {
                                view.hideAddDialog()
                                // A null email or notif list sends nothing; otherwise each element
                                // goes to the view one at a time, in list order.
                                t.email?.forEach { payload ->
                                    view.sendEmail(payload)
                                }
                                t.notif?.forEach { payload ->
                                    view.sendNotif(payload)
                                }
                                t.messageDetail?.let { view.showToast(it) }
                                view.refreshList("cleared")
                            }
                            400 ->{
                                // Only the first validation entry's msg is shown. A null errList,
                                // a null first entry or a null msg shows no toast.
                                t.errList?.get(0)?.msg?.let { view.showToast(it) }
                            }
                            else ->{
                                // Any other code, for example 500 with message "x", shows the text
                                // "Code: 500, Message: x".
                                view.showToast("Code: ${t.responseCode}, Message: ${t.message}")
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        view.hideLoadingDialog()
                        view.dismissFirstClick()
                        view.showToast("Add Overtime error: ${e.message}")
                    }
                })
    }

    /**
     * Changes an entry's approval status. The approve and reject dialogs are both hidden on every
     * outcome, whichever one was open. On 200 the approval screen is refreshed rather than the own
     * list.
     */
    override fun apiApproval(payload: ChangeStatusPayload) {
        ApiClient().apiService.changeStatusOvertime(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<SubmissionAddResponse>{
                    override fun onComplete() { }

                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(data: SubmissionAddResponse) {
                        if(data.responseCode == 200){
                            view.hideDialogReject()
                            view.hideDialogApprove()
                            data.email?.forEach { payload ->
                                view.sendEmail(payload)
                            }
                            data.notif?.forEach { payload ->
                                view.sendNotif(payload)
                            }
                            data.messageDetail?.let { view.showToast(it) }
                            // Reloads the approval screen with the "cleared" status before the
                            // loading dialog is hidden.
                            view.refreshApproval("cleared")
                            view.hideLoadingDialog()
                        }else{
                            // Non-200 replies show the server message as it is, with no code
                            // prefix, unlike the else branches in add, edit and delete.
                            view.showToast(data.message)
                            view.hideDialogReject()
                            view.hideDialogApprove()
                            view.hideLoadingDialog()
                        }
                    }

                    override fun onError(e: Throwable) {
                        view.hideDialogReject()
                        view.hideDialogApprove()
                        view.showToast("apiApproval Overtime onError: ${e.message}")
                        view.hideLoadingDialog()
                    }
                })
    }

    /**
     * Loads the caller's own overtime list. Progress is shown before the request and hidden on
     * every reply or error. The status argument is not part of the request; it goes back unchanged
     * to onFetchListSuccessOvt with the rows, and the approvers argument is null.
     */
    override fun apiListApproved(payload: OvertimeListPayload, status: String) {
        view.showProgress()
        ApiClient().apiService.listOvertime(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( object: Observer<OvertimeResponse>{
                    override fun onComplete() {

                    }
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(data: OvertimeResponse) {
                        view.hideProgress()
                        if(data.responseCode == 200)  {
                            // The empty-state message is hidden on any 200, before the view sees
                            // how many rows came back.
                            view.hideMessageEmpty()
                            view.onFetchListSuccessOvt(data.data, null, status)
                        }else{
                            view.showToast("ApiApproved code: ${data.responseCode}, message: ${data.message}")
                        }
                    }

                    override fun onError(e: Throwable) {
                        view.hideProgress()
                        view.showToast("ApiListOvertime onError:  ${e.message}")
                    }

                })
    }

    /**
     * Same flow and same listOvertime endpoint as apiListApproved, with only the toast texts
     * changed, so the payload alone decides which rows the server returns.
     */
    override fun apiListRejected(payload: OvertimeListPayload, status: String) {
        view.showProgress()
        ApiClient().apiService.listOvertime(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( object: Observer<OvertimeResponse>{
                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(data: OvertimeResponse) {
                        view.hideProgress()
                        if(data.responseCode == 200)  {
                            view.hideMessageEmpty()
                            view.onFetchListSuccessOvt(data.data, null, status)
                        }else{
                            view.showToast("apiRejected code: ${data.responseCode}, message: ${data.message}")
                        }
                    }

                    override fun onError(e: Throwable) {
                        view.hideProgress()
                        view.showToast("ApiListOvertime onError:  ${e.message}")
                    }
                })
    }

    /**
     * Same listOvertime request as the other two list calls, but the only one that passes
     * data.approvers to the view instead of null.
     */
    override fun apiListWaiting(payload: OvertimeListPayload, status: String) {
        view.showProgress()
        ApiClient().apiService.listOvertime(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( object: Observer<OvertimeResponse>{
                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(data: OvertimeResponse) {
                        view.hideProgress()
                        if(data.responseCode == 200)  {
                            view.hideMessageEmpty()
                            view.onFetchListSuccessOvt(data.data, data.approvers, status)
                        }else{
                            view.showToast("apiWaiting code: ${data.responseCode}, message: ${data.message}")
                        }
                    }

                    override fun onError(e: Throwable) {
                        view.hideProgress()
                        view.showToast("apiListOvertime error: ${e.message}")
                    }
                })
    }

    /**
     * Loads entries from approvalOvertime for the approver side. It follows the list calls:
     * progress is shown first and hidden on reply or error. A 200 hands the rows and status to
     * onFetchListSuccessOvt with null approvers; any other code shows a toast with the code.
     */
    override fun apiApprovalApproved(payload: OvertimeListPayload, status: String) {
        view.showProgress()
        ApiClient().apiService.approvalOvertime(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( object: Observer<OvertimeResponse>{
                    override fun onComplete() {
                    }
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(data: OvertimeResponse) {
                        view.hideProgress()
                        when(data.responseCode){
                            200 ->{
                                view.hideMessageEmpty()
                                view.onFetchListSuccessOvt(data.data, null, status)
                            }
                            else -> {
                                view.showToast("apiApprovalApproved code: ${data.responseCode}, message: ${data.message}")
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        view.hideProgress()
                        view.showToast("apiApprovalApproved error: ${e.message}")
                    }

                })
    }

    /**
     * Identical to apiApprovalApproved apart from the toast texts. It uses the same endpoint, so
     * the server's choice of rows rests on the payload.
     */
    override fun apiApprovalRejected(payload: OvertimeListPayload, status: String) {
        view.showProgress()
        ApiClient().apiService.approvalOvertime(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( object: Observer<OvertimeResponse>{
                    override fun onComplete() {
                    }
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(data: OvertimeResponse) {
                        view.hideProgress()
                        when(data.responseCode){
                            200 -> {
                                view.hideMessageEmpty()
                                view.onFetchListSuccessOvt(data.data, null, status)
                            }
                            else -> {
                                view.showToast("apiApprovalRejected code: ${data.responseCode}, message: ${data.message}")
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        view.hideProgress()
                        view.showToast("apiApprovalRejected error: ${e.message}")
                    }

                })
    }

    /**
     * Also calls approvalOvertime, and unlike apiListWaiting it passes null approvers even here.
     */
    override fun apiApprovalWaiting(payload: OvertimeListPayload, status: String) {
        view.showProgress()
        ApiClient().apiService.approvalOvertime(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( object: Observer<OvertimeResponse>{
                    override fun onComplete() {
                    }
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(data: OvertimeResponse) {
                        view.hideProgress()
                        when(data.responseCode){
                            200 -> {
                                view.hideMessageEmpty()
                                view.onFetchListSuccessOvt(data.data, null, status)
                            }
                            else -> {
                                view.showToast("apiApprovalWaiting code: ${data.responseCode}, message: ${data.message}")
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        view.hideProgress()
                        view.showToast("apiApprovalWaiting error: ${e.message}")
                    }

                })
    }

    /**
     * Sends a revision request for an entry. No loading dialog is touched. The revise dialog
     * closes on every outcome, and only a 200 sends the emails and notifications and refreshes the
     * approval screen.
     */
    override fun apiRevision(payload: OvertimeRevisePayload) {
        ApiClient().apiService.reviseOvertime(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<SubmissionAddResponse>{
            override fun onComplete() { }

            override fun onSubscribe(d: Disposable) {
                disposable = d
            }

            override fun onNext(data: SubmissionAddResponse) {
                if(data.responseCode == 200){
                    view.hideDialogRevise()
                    data.email?.forEach { payload ->
                        view.sendEmail(payload)
                    }
                    data.notif?.forEach { payload ->
                        view.sendNotif(payload)
                    }
                    data.messageDetail?.let { view.showToast(it) }
                    view.refreshApproval("cleared")
                }else{
                    view.showToast(data.message)
                    view.hideDialogRevise()
                }
            }

            override fun onError(e: Throwable) {
                view.hideDialogRevise()
                view.showToast("apiRevision Overtime onError: ${e.message}")
            }
        })
    }

    /**
     * Deletes one attachment and shows the server message whatever the response code. No list
     * refresh follows, so the view must update its own attachment display.
     */
    override fun apiDeleteAttachment(payload: AttachmentFileDelete){
        ApiClient().apiService.deleteOvertimeAttachment(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<CommonResponse>{
                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(t: CommonResponse) {
                        // The string template turns a null message into the text "null" rather
                        // than failing.
                        view.showToast("${t.message}")
                    }

                    override fun onError(e: Throwable) {
                        view.showToast("apiDeleteAttachment onError: ${e.message}")
                    }

                })
    }

    /**
     * Fetches one entry's details using a map body. token and id go in as they are, even when
     * null. cus_id uses !!, so a missing customer id throws NullPointerException here, before any
     * request is made.
     */
    override fun apiDetail(ovtId: String?) {
        val body = hashMapOf(
                "token" to PrefsHelperB.token,
                "id" to ovtId,
                "cus_id" to PrefsHelperB.cusId!!
        )
        ApiClient().apiService.showOvertime(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<OvertimeDetailResponse> {
                    override fun onComplete() { }

                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(t: OvertimeDetailResponse) {
                        // The whole response goes to the view without a responseCode check, so the
                        // view decides how to treat non-200 replies.
                        view?.fetchDetailResponse(t)
                    }

                    override fun onError(e: Throwable) {
                        view?.showToast("onError apiDetailOfOvertime: ${e.message}")
                    }
                })
    }

    /**
     * Saves edits to an existing entry. It is declared without override, so it is reachable only
     * through a reference typed as OvertimePresenter. Reply handling matches apiAddOvertime,
     * except that the edit dialog closes and emails and notifications go out only when
     * payload.is_revise is true.
     */
    fun apiUpdate(payload: EditOvertimePayload) {
        ApiClient().apiService.editOvertime(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<SubmissionAddResponse>{
                    override fun onComplete() { }

                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(t: SubmissionAddResponse) {
                        view.hideLoadingDialog()
                        view.dismissFirstClick()
                        when (t.responseCode){
                            200 ->{
                                view.hideEditDialog()
                                // is_revise is nullable: null and false both skip sending, and
                                // only true forwards the email and notif lists.
                                if (payload.is_revise != null){
                                    if (payload.is_revise) {
                                        // Inside these lambdas, payload shadows the method
                                        // parameter and refers to each email or notif entry.
                                        t.email?.forEach { payload ->
                                            view.sendEmail(payload)
                                        }
                                        t.notif?.forEach { payload ->
                                            view.sendNotif(payload)
                                        }
                                    }
                                }
                                t.messageDetail?.let { view.showToast(it) }
                                view.refreshList(status = "cleared")
                            }
                            400 ->{
                                t.errList?.get(0)?.msg?.let { view.showToast(it) }
                            }
                            else ->{
                                view.showToast("Code: ${t.responseCode}, Message: ${t.message}")
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        view.hideLoadingDialog()
                        view.dismissFirstClick()
                        view.showToast("onError EditOvertime: ${e.message}")
                    }
                })
    }

    /**
     * Deletes an entry. Unlike add and edit, this method shows the loading dialog itself before
     * subscribing. The reply resets the guard through dismissButtonDialog rather than
     * dismissFirstClick.
     */
    override fun apiDelete(payload: DeleteOvertimePayload) {
        view.showLoadingDialog()
        ApiClient().apiService.deleteOvertime(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<SubmissionAddResponse>{

                    // On failure the loading dialog is hidden, the button guard is reset and a
                    // toast is shown. The delete dialog stays open.
                    override fun onError(e: Throwable) {
                        view.hideLoadingDialog()
                        view.dismissButtonDialog()
                        view.showToast("onError DeleteOvertime: ${e.message}")
                    }

                    override fun onNext(t: SubmissionAddResponse) {
                        view.hideLoadingDialog()
                        view.dismissButtonDialog()
                        when(t.responseCode){
                            200 -> {
                                // Only a 200 closes the delete dialog. For 400 and other codes it
                                // stays open with the toast.
                                view.hideDeleteDialog()
                                t.messageDetail?.let { view.showToast(it) }
                                view.refreshList("cleared")
                            }
                            400 -> {
                                t.errList?.get(0)?.msg?.let { view.showToast(it) }
                            }
                            else -> {
                                view.showToast("Code: ${t.responseCode}, Message: ${t.message}")
                            }
                        }

                    }

                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                })

    }

    /**
     * Fetches the description for one overtime date. token and cusId use !!, and cusId must also
     * parse as an Int, so a missing or non-numeric value throws before the request exists; for
     * example, a cusId of "12" is sent as 12.
     */
    override fun apiOvtDescription(otDate: String) {
        view.showProgress()
        ApiClient().apiService.getOvtDescription(PrefsHelperB.token!!, PrefsHelperB.cusId!!.toInt(), otDate)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<OvertimeDescResponse>{
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }
                    override fun onNext(t: OvertimeDescResponse) {
                        view.hideProgress()
                        // The response is passed on without a responseCode check.
                        view.fetchOvtDescription(t)
                    }

                    override fun onError(e: Throwable) {
                        view.hideProgress()
                        // Failures are reported as a null description instead of a toast, so the
                        // view handles both outcomes through fetchOvtDescription.
                        view.fetchOvtDescription(null)
                    }

                    override fun onComplete() { }
                })
    }

    /**
     * Disposes every subscription started by this presenter, including requests still in flight.
     */
    override fun onDestroy() {
        disposable?.dispose()
        // After this, any new request is disposed as soon as onSubscribe stores it, so the
        // presenter delivers no further results.
        disposables.dispose()
    }

}
