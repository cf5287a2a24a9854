/*
 * Presents leave requests. Each api method builds a call on ApiClient's service, runs it on the io
 * scheduler and delivers the result on the Android main thread. It then turns the response code
 * into calls on the injected LeaveContract.MyView: progress, dialogs, toasts, list refreshes, and
 * forwarding of emails and notifications. Every subscription handle passes through the disposable
 * setter into one CompositeDisposable, so onDestroy cancels all requests still running.
 * requestDownload fetches a file with PRDownloader and mirrors its state in a notification and in
 * the row's views, and it relies on setPRDownloader having run first.
 */
package com.solroren.lm.wmsmobile.ui.leave.list

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.StrictMode
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider

import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model_payload.AttachmentFileDelete
import com.solroren.lm.wmsmobile.data.model_payload.ChangeStatusPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteLeavePayload
import com.solroren.lm.wmsmobile.data.model_payload.DetailLeavePayload
import com.solroren.lm.wmsmobile.data.model_payload.EditLeavePayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveListPayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveRevisePayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveTypePayload
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ExceptionalDeleteResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.SubmissionAddResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveData
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveTypeResponse
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.io.File

/**
 * Every observer callback below runs on the main thread because of observeOn, so the view methods
 * they call run on the UI thread.
 */
class LeaveListPresenter(val view: LeaveContract.MyView) : LeaveContract.Presenter {

    /**
     * Holds the most recent request's handle. Each one stored here is also added to disposables,
     * so onDestroy disposes every request still running.
     */
    private var disposable: Disposable? = null
        set(value) {
            field = value
            // The null check lets the field be cleared without touching the composite. A new
            // handle is added even while an earlier one is still running, so replacing the field
            // never drops a request from cleanup.
            value?.let { disposables.add(it) }
        }

    /**
     * Once onDestroy disposes this composite, any handle added later is disposed at once, so a
     * request started after onDestroy is cancelled as soon as it subscribes.
     */
    private val disposables = CompositeDisposable()
    /**
     * Written only in apiListApproved's onNext, just before it is read there. Reading it before
     * that callback has run throws UninitializedPropertyAccessException.
     */
    private lateinit var fetchListLeave: List<LeaveData>

    /**
     * Only shows the progress indicator and sends no request.
     */
    override fun apiAdd() {
        view.showProgress()
    }

    override fun apiApproval(payload: ChangeStatusPayload) {
        // Sends the status change. Both the approve and reject dialogs are closed on every
        // outcome, so the same method serves whichever dialog started it, and hideLoadingDialog
        // runs on every path.
        ApiClient().apiService.changeStatusLeave(payload).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<SubmissionAddResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: SubmissionAddResponse) {
                    // On 200, each email entry and each notif entry is forwarded to the view one
                    // at a time, a null list is skipped, and refreshApproval receives the literal
                    // "cleared".
                    if (data.responseCode == 200) {
                        view.hideDialogReject()
                        view.hideDialogApprove()
                        data.email?.forEach {
                            view.sendEmail(it)
                        }
                        data.notif?.forEach {
                            view.sendNotif(it)
                        }
                        data.messageDetail?.let {
                            view.showToast(it)
                        }
                        view.refreshApproval("cleared")
                        view.hideLoadingDialog()
                    } else {
                        // A non-200 response shows the server message instead of messageDetail and
                        // does not refresh the approval list.
                        view.showToast(data.message)
                        view.hideDialogReject()
                        view.hideDialogApprove()
                        view.hideLoadingDialog()
                    }
                }

                override fun onError(e: Throwable) {
                    view.hideDialogReject()
                    view.hideDialogApprove()
                    view.showToast("apiApproval Leave onError: ${e.message}")
                    view.hideLoadingDialog()
                }

            })
    }

    /**
     * The approved, rejected and waiting approval lists all use the approvalLeave endpoint. status
     * is passed through untouched so the view can tell which list the data belongs to, and
     * approvers and type are sent as null.
     */
    override fun apiApprovalApproved(payload: LeaveListPayload, status: String) {
        view.showProgress()
        ApiClient().apiService.approvalLeave(payload).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<LeaveResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: LeaveResponse) {
                    // Progress is hidden before the code check, so it goes away for both success
                    // and error codes.
                    view.hideProgress()
                    val code = data.responseCode
                    val fetchList = data.data
                    if (code == 200) {
                        view.hideMessageEmpty()
                        view.onFetchSuccessList(fetchList, null, null, status)
                    } else {
                        view.showToast("apiApproved Code: ${data.responseCode}, message: ${data.message}")
                    }
                }

                override fun onError(e: Throwable) {
                    view.hideProgress()
                    view.showToast("apiApprovalApproved error: ${e.message}")
                }

            })
    }

    override fun apiApprovalRejected(payload: LeaveListPayload, status: String) {
        view.showProgress()
        ApiClient().apiService.approvalLeave(payload).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<LeaveResponse> {
                // Unlike the approved and waiting variants, progress is hidden on completion
                // rather than on each response, so it stays shown until the stream completes or
                // errors.
                override fun onComplete() {
                    view.hideProgress()
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: LeaveResponse) {
                    val code = data.responseCode
                    val fetchList = data.data
                    if (code == 200) {
                        view.hideMessageEmpty()
                        view.onFetchSuccessList(fetchList, null, null, status)
                    } else {
                        view.showToast("apiRejected Code: ${data.responseCode}, message: ${data.message}")
                    }
                }

                override fun onError(e: Throwable) {
                    view.hideProgress()
                    view.showToast("apiApprovalRejected error: ${e.message}")
                }

            })
    }

    override fun apiApprovalWaiting(payload: LeaveListPayload, status: String) {
        view.showProgress()
        ApiClient().apiService.approvalLeave(payload).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<LeaveResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: LeaveResponse) {
                    view.hideProgress()
                    val code = data.responseCode
                    val fetchList = data.data
                    if (code == 200) {
                        view.hideMessageEmpty()
                        view.onFetchSuccessList(fetchList, null, null, status)
                    } else {
                        view.showToast("apiWaiting Code: ${data.responseCode}, message: ${data.message}")
                    }
                }

                override fun onError(e: Throwable) {
                    view.hideProgress()
                    view.showToast("apiApprovalWaiting error: ${e.message}")
                }

            })
    }


    /**
     * Shows the loading dialog before sending. The response handler closes it and the button
     * dialog first, then branches on the response code.
     */
    override fun apiDelete(payload: DeleteLeavePayload) {
        view.showLoadingDialog()
        ApiClient().apiService.deleteLeave(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ExceptionalDeleteResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: ExceptionalDeleteResponse) {
                    view.hideLoadingDialog()
                    view.dismissButtonDialog()
                    when (data.responseCode) {
                        200 -> {
                            view.hideDialogDelete()
                            view.showToast(data.messageDetail)
                            // Only this branch closes the delete dialog, and the list is then
                            // reloaded through refreshList with "cleared".
                            view.refreshList("cleared")
                        }
                        400 -> {
                            // A 400 shows the msg of the first entry in errList.
                            val err = data.errList[0]
                            view.showToast(err.msg)
                        }
                        else -> {
                            view.showToast("Code: ${data.responseCode}, Message: ${data.message}")
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    view.hideLoadingDialog()
                    view.showToast("apiListRejected error: ${e.message}")
                }

            })

    }

    /**
     * Sends no progress or dialog calls to the view around this request.
     */
    override fun apiDeleteAttachment(payload: AttachmentFileDelete) {
        ApiClient().apiService.deleteLeaveAttachment(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onComplete() {

                }


                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: CommonResponse) {
                    // Success is silent. Only a non-200 code or a transport error produces a
                    // toast.
                    if (t.responseCode != 200) view.showToast(t.message)
                }

                override fun onError(e: Throwable) {
                    view.showToast("apiDeleteAttachment onError: ${e.message}")
                }

            })
    }

    /**
     * On 200, hands the response data to fetchDetailLeaveResponse. No progress indicator is shown
     * or hidden here, so any loading state belongs to the caller.
     */
    fun apiDetailOfLeave(payload: DetailLeavePayload){
        ApiClient().apiService.showLeave(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<LeaveDetailResponse>{
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: LeaveDetailResponse) {
                    when(t.responseCode){
                        200 -> {
                            view.fetchDetailLeaveResponse(t.data)
                        }
                        400 -> {
                            val err = t.errList[0]
                            view.showToast(err.msg)
                        }
                        else -> view.showToast("Code: ${t.responseCode}, Message: ${t.message}")
                    }
                }

                override fun onError(e: Throwable) {
                    view.showToast("onError apiDetailOfLeave: ${e.message}")
                }

            })
    }

    /**
     * Unlike the approval variants, the three list methods use the listLeave endpoint.
     */
    override fun apiListApproved(payload: LeaveListPayload, status: String) {
        view.showProgress()
        ApiClient().apiService.listLeave(payload).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<LeaveResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: LeaveResponse) {
                    view.hideProgress()
                    val code = data.responseCode
                    // This is the only place fetchListLeave is written. It is assigned before the
                    // code check, so even a non-200 response replaces the previously stored list.
                    fetchListLeave = data.data
                    if (code == 200) {
                        view.hideMessageEmpty()
                        view.onFetchSuccessList(fetchListLeave, null, null, status)
                    } else {
                        view.showToast("apiApproved code: ${data.responseCode}, message: ${data.message}")
                    }
                }

                override fun onError(e: Throwable) {
                    view.hideProgress()
                    view.showToast("apiApproved onError: ${e.message}")
                }

            })
    }

    /**
     * Same flow as apiListApproved, but the list is kept in a local, which leaves fetchListLeave
     * unchanged.
     */
    override fun apiListRejected(payload: LeaveListPayload, status: String) {
        view.showProgress()
        ApiClient().apiService.listLeave(payload).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<LeaveResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: LeaveResponse) {
                    view.hideProgress()
                    val code = data.responseCode
                    val fetchList = data.data
                    if (code == 200) {
                        view.hideMessageEmpty()
                        view.onFetchSuccessList(fetchList, null, null, status)
                    } else {
                        view.showToast("apiRejected code: $code, message: ${data.message}")
                    }
                }

                override fun onError(e: Throwable) {
                    view.hideProgress()
                    view.showToast("apiListLeave error: ${e.message}")
                }

            })
    }

    override fun apiListWaiting(payload: LeaveListPayload, status: String) {
        view.showProgress()
        ApiClient().apiService.listLeave(payload).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<LeaveResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: LeaveResponse) {
                    view.hideProgress()
                    val code = data.responseCode
                    val fetchList = data.data
                    // Only the waiting list forwards approvers and type from the response. Every
                    // other list and approval variant passes null for both.
                    val fetchApprovers = data.approvers
                    val fetchType = data.type
                    if (code == 200) {
                        view.hideMessageEmpty()
                        view.onFetchSuccessList(fetchList, fetchApprovers, fetchType, status)
                    } else {
                        view.showToast("apiWaiting code: ${data.responseCode}, message: ${data.message}")
                    }
                }

                override fun onError(e: Throwable) {
                    view.hideProgress()
                    view.showToast("apiWaiting error: ${e.message}")
                }

            })
    }

    /**
     * The body is empty, so calling it has no effect.
     */
    override fun apiPersonalSetting() {
    }

    /**
     * Follows apiApproval's handling but closes only the revise dialog and never calls the
     * loading-dialog methods.
     */
    override fun apiRevision(payload: LeaveRevisePayload) {
        ApiClient().apiService.reviseLeave(payload).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<SubmissionAddResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: SubmissionAddResponse) {
                    if (data.responseCode == 200) {
                        view.hideDialogRevise()
                        data.email?.forEach {
                            view.sendEmail(it)
                        }
                        data.notif?.forEach {
                            view.sendNotif(it)
                        }
                        data.messageDetail?.let {
                            view.showToast(it)
                        }
                        view.refreshApproval("cleared")

                    } else {
                        view.showToast(data.message)
                        view.hideDialogRevise()
                    }
                }

                override fun onError(e: Throwable) {
                    view.hideDialogRevise()
                    view.showToast("apiRevision Leave onError: ${e.message}")
                }

            })
    }

    fun apiUpdateLeave(payload: EditLeavePayload) {
        ApiClient().apiService.editLeave(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<SubmissionAddResponse>{
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: SubmissionAddResponse) {
                    // The loading dialog and the first-click guard are released before the code
                    // check, so the user can act again after any response.
                    view.hideLoadingDialog()
                    view.dismissFirstClick()
                    when(t.responseCode){
                        200 -> {
                            view.hideEditDialog()
                            // Emails and notifications from a successful edit are forwarded only
                            // when the payload is marked as a revision. A plain edit just shows
                            // the detail message and refreshes the list.
                            if (payload.is_revise){
                                t.email?.forEach {
                                    view.sendEmail(it)
                                }
                                t.notif?.forEach {
                                    view.sendNotif(it)
                                }
                            }
                            t.messageDetail?.let {
                                view.showToast(it)
                            }
                            view.refreshList("cleared")
                        }
                        400 -> {
                            // A 400 without messageDetail shows nothing and leaves the edit dialog
                            // open, because hideEditDialog runs only on 200.
                            t.messageDetail?.let { view.showToast(it) }
                        }
                        else -> view.showToast("Code: ${t.responseCode}, Message: ${t.message}")
                    }
                }

                override fun onError(e: Throwable) {
                    view.showToast("Edit Api onError: ${e.message}")
                    view.hideLoadingDialog()
                    view.dismissFirstClick()
                }

            })
    }

    //api ambil data leave type
    fun callApiLeaveType() {
        // Built from the token and cusId stored in PrefsHelperB. The two boolean flags and the
        // trailing null are passed as given.
        val payload = LeaveTypePayload(
            PrefsHelperB.token,
            true,
            PrefsHelperB.cusId, false, null
        )

        val service : Observable<LeaveTypeResponse> =ApiClient().apiService.listLeaveType(
            payload
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        // subscribeBy returns the Disposable directly, so assigning it here goes through the
        // setter into the composite like the Observer-based calls. No onComplete handler is
        // supplied.
        disposable = service.subscribeBy(
            onError = {
                view.showToast("onError LeaveType Message: ${it.message}")
            },
            onNext = {
                when (it.responseCode) {
                    200 -> {
                        view.onFetchSuccessType(it.data)
                    }
                    else -> {
                        view.showToast("Response Code: ${it.responseCode}, Message: ${it.message}")
                    }
                }

            }
        )
    }

    /**
     * The field's handle is also held by the composite, so disposing the composite covers it
     * again. After this the composite stays disposed and cancels any later request immediately.
     */
    override fun onDestroy() {
        disposable?.dispose()
        disposables.dispose()
    }

    override fun requestDownload(
        url: String,
        dirPath: String,
        fileName: String,
        ext: String,
        v: View,
        context: Context
    ) {
        val msg = "$url, $dirPath, $fileName, $ext"
        // The row view v must contain fileDownloadLoading and fileDownloadIcon. The spinner
        // replaces the icon until one of the download callbacks swaps them back.
        v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility = View.VISIBLE
        v.findViewById<ImageView>(R.id.fileDownloadIcon).visibility = View.GONE
        // Converting the millisecond clock to Int keeps its low 32 bits. Each download therefore
        // gets its own notification ID unless two start in the same millisecond, in which case the
        // later notification replaces the earlier one.
        val notificationId = System.currentTimeMillis().toInt()

        // The URI points at fileName inside a WMS folder under the app's external Documents
        // directory, while PRDownloader writes to dirPath. The open intent reaches the downloaded
        // file only when dirPath is that folder.
        val f = File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
            "WMS"
        )
        // getUriForFile throws IllegalArgumentException if the path is not covered by the paths
        // configured for this provider authority.
        val uri = FileProvider.getUriForFile(
            context,
            "com.solroren.lm.wmsmobile_file",
            File(f, fileName)
        )
        // The type is resolved before the download finishes and may be null, in which case
        // setDataAndType sets no MIME type.
        val mime = context.contentResolver.getType(uri)
        val intentOpen = Intent().apply {
            action = Intent.ACTION_VIEW
            setDataAndType(uri, mime)
            // The read grant lets the receiving app open the content URI without holding its own
            // storage permission.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intentOpen, PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The builder is kept and reused in the download callbacks. The same notification is
        // updated by changing its text and calling notify again with the same ID.
        val builder =
            NotificationCompat.Builder(context, "com.solroren.lm.wmsmobile").apply {
                setSmallIcon(R.mipmap.ic_axdif)
                setContentTitle(fileName)
                setContentText("Download in progress")
                setAutoCancel(true)
                setContentIntent(pendingIntent)
            }

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.app_name)
            val descriptionText = context.getString(R.string.description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // The channel ID must equal the one given to the builder, or the notification is not
            // shown on API 26 and later. Creating a channel that already exists does not change
            // its importance.
            val channel =
                NotificationChannel("com.solroren.lm.wmsmobile", name, importance).apply {
                    description = descriptionText
                }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                context.getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }

        NotificationManagerCompat.from(context).apply {
            // Posted before the download starts, so the in-progress text appears right away.
            notify(notificationId, builder.build())
        }

        // The start, pause, cancel and progress listeners are empty, so only completion and error
        // change what the user sees.
        PRDownloader.download(url, dirPath, fileName)
            .build()
            .setOnStartOrResumeListener {}
            .setOnPauseListener {}
            .setOnCancelListener {}
            .setOnProgressListener {}
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                    // On completion the notification text is updated, the spinner is swapped back
                    // for the icon, and then intentOpen, built earlier, is launched to open the
                    // file.
                    builder.setContentText("Download complete")
                    NotificationManagerCompat.from(context).apply {
                        notify(notificationId, builder.build())
                    }
                    v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility =
                        View.GONE
                    v.findViewById<ImageView>(R.id.fileDownloadIcon).visibility = View.VISIBLE
                    context.startActivity(intentOpen)
                }

                override fun onError(error: com.downloader.Error?) {
                    // An error only updates the notification and restores the icon. The error
                    // object's details are not shown.
                    builder.setContentText("Download Error")
                    NotificationManagerCompat.from(context).apply {
                        notify(notificationId, builder.build())
                    }
                    v.findViewById<ProgressBar>(R.id.fileDownloadLoading).visibility =
                        View.GONE
                    v.findViewById<ImageView>(R.id.fileDownloadIcon).visibility = View.VISIBLE
                }

            })
    }

    override fun setPRDownloader(context: Context) {
        // Both timeouts are 30_000 ms, that is 30 seconds. This must run before requestDownload,
        // because PRDownloader.download needs the library initialized.
        val config = PRDownloaderConfig.newBuilder()
            .setReadTimeout(30_000)
            .setConnectTimeout(30_000)
            .build()
        PRDownloader.initialize(context, config)

        val builder = StrictMode.VmPolicy.Builder()
        // Installs a VM policy built with no detections enabled, replacing any VM policy set
        // earlier for the whole process.
        StrictMode.setVmPolicy(builder.build())
    }

}
