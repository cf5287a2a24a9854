/*
 * Drives the claim screens behind a ClaimContract.View: it lists claims, lists approvals, adds,
 * edits, deletes, uploads, loads details and lookup data, and runs the approve, reject and revise
 * dialogs. Each api method builds a request with ApiClient, runs it on Schedulers.io() and handles
 * the result on the main thread, passing data to the view. On failure it shows a toast and writes
 * one line through PrefsHelperB.setErrorLogs. When a response carries email or notif lists, each
 * entry triggers its own sendEmail or sendNotif call. The show-dialog methods store the target
 * claim or claims in fields that setDataClaim and setDataRevise later read, so a dialog must be
 * shown before its confirm button can send anything.
 */
package com.solroren.lm.wmsmobile.ui.claim.list

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientEmail
import com.solroren.lm.wmsmobile.data.model.Claim
import com.solroren.lm.wmsmobile.data.model_payload.ChangeStatusPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimApprovalPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimCategoryPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimDeletePayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimListPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimRevisePayload
import com.solroren.lm.wmsmobile.data.model_payload.ExcDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetRatePayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveDataPayload
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeDataPayload
import com.solroren.lm.wmsmobile.data.model_response.GeneratePdfResponse
import com.solroren.lm.wmsmobile.data.model_response.GetRateResponse
import com.solroren.lm.wmsmobile.data.model_response.claim.AddClaimMultiplePayload
import com.solroren.lm.wmsmobile.data.model_response.claim.ClaimResponse
import com.solroren.lm.wmsmobile.data.model_response.claim.EditClaimMultiplePayload
import com.solroren.lm.wmsmobile.data.model_response.claim.LimitClaimResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.SubmissionAddResponse
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONObject

class ClaimPresenter(val view: ClaimContract.View) : ClaimContract.Presenter {

    /**
     * Each field holds the dialog that its show method built most recently, and the matching hide
     * method dismisses that reference. Showing a dialog twice replaces the stored reference, so
     * only the newest one can be dismissed through the hide methods.
     */
    private var dialogRevise: AlertDialog? = null
    private var dialogReject: AlertDialog? = null
    private var dialogApprove: AlertDialog? = null
    /**
     * Holds only the subscription started most recently. Every request in this class overwrites
     * it, including each email and notification fan-out call; each one is also added to
     * disposables, which onDestroy disposes.
     */
    private var disposable: Disposable? = null
        set(value) {
            field = value
            // Only non-null values are added to disposables; assigning null just clears the field.
            value?.let { disposables.add(it) }
        }

    /**
     * Once onDestroy has disposed this CompositeDisposable, RxJava disposes anything added to it
     * at once. A request subscribed after that point is therefore cancelled as soon as its
     * disposable is stored.
     */
    private val disposables = CompositeDisposable()
    /**
     * Set by showDialogApprove and showDialogReject in single mode and by showDialogRevise.
     * setDataClaim and setDataRevise read it with !!, so they throw if no single-claim dialog has
     * stored a claim first.
     */
    private var claim: Claim? = null
    /**
     * Set only when showDialogApprove or showDialogReject runs with isMulti true. A later
     * single-mode call leaves the old list in place.
     */
    private var multiClaim: ArrayList<Claim>? = null

    /**
     * Disposes every subscription started by this presenter, including requests still in flight.
     */
    override fun onDestroy() {
        disposable?.dispose()
        disposables.dispose()
    }

    /**
     * Fire-and-forget delivery of one email entry through the separate ApiClientEmail service.
     * Success is silent; only a non-200 code, an unparsable body or a transport error reaches the
     * user, as a toast.
     */
    private fun sendEmail(payload: EmailPayload) {
        val call = ApiClientEmail().apiServiceEmail.sendEmail(payload)
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: ResponseBody) {
                    try {
                        // string() consumes the body, so it is read exactly once here and parsed
                        // by hand instead of through a typed model.
                        val obj = JSONObject(t.string())
                        // getInt and getString throw JSONException if the body lacks response_code
                        // or message; a body that is not JSON throws too. Both are shown as a toast.
                        val responseCode = obj.getInt("response_code")
                        val message = obj.getString("message")

                        // For example, a body of {"response_code":500,"message":"x"} shows "Send
                        // Email: x, Response: 500", while code 200 shows nothing.
                        if (responseCode != 200) {
                            view?.showToast("Send Email: $message, Response: " + responseCode)
                        }
                    } catch (e: Exception) {
                        view?.showToast("Send Email: " + e.message)
                    }
                }

                override fun onError(e: Throwable) {
                    view?.showToast("Send Email onError: " + e.message)

                    // The log line joins the error, the endpoint name and the whole payload as
                    // JSON, so a failed send can be traced later from PrefsHelperB's stored logs.
                    val msg = "Error: $e / Endpoint: send-mail / Payload : " + Gson().toJson(payload)
                    PrefsHelperB.setErrorLogs(msg)
                }

            })
    }

    /**
     * Same pattern as sendEmail, but it goes through the main ApiClient service. A non-200 code or
     * a bad body becomes a "SendNotif" toast, and a transport error is also logged.
     */
    private fun sendNotif(payload: NotifPayload) {
        val call = ApiClient().apiService.sendNotif(payload)
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: ResponseBody) {
                    try {
                        val obj = JSONObject(t.string())
                        val responseCode = obj.getInt("response_code")
                        val message = obj.getString("message")

                        if (responseCode != 200) {
                            view?.showToast("SendNotif: $message, Response: " + responseCode)
                        }
                    } catch (e: Exception) {
                        view?.showToast("SendNotif: " + e.message)
                    }
                }

                override fun onError(e: Throwable) {
                    view?.showToast("SendNotif onError: " + e.message)

                    val msg =
                        "Error: $e / Endpoint: attendance/sendNotif / Payload : " + Gson().toJson(
                            payload
                        )
                    PrefsHelperB.setErrorLogs(msg)
                }

            })
    }

    /**
     * Builds one status-change request for either the stored single claim or every stored claim in
     * multiClaim, then hands it to apiApproval. The exception, leave and overtime lists always go
     * out empty; only the claim list is filled. For example, two claims in multiClaim produce two
     * ClaimDataPayload entries sent in a single request with the same note and status.
     */
    private fun setDataClaim(note: String, status: Int, isMulti: Boolean) {
        val excDataPayload: ArrayList<ExcDataPayload> = ArrayList()
        val leaveDataPayload: ArrayList<LeaveDataPayload> = ArrayList()
        val overtimeDataPayload: ArrayList<OvertimeDataPayload> = ArrayList()
        val claimDataPayload: ArrayList<ClaimDataPayload> = ArrayList()

        if (isMulti) {
            // multiClaim!! throws if the dialog was opened in single mode and no multi list was
            // ever stored.
            for (i in multiClaim!!) {
                claimDataPayload.add(
                    ClaimDataPayload(
                        i.approvedBy.toString(),
                        i.approvedLevel.toString(),
                        i.claimToken
                    )
                )
            }
        } else {
            // approvedBy and approvedLevel are sent as strings, while claimToken identifies the
            // claim to the server.
            claimDataPayload.add(
                ClaimDataPayload(
                    claim!!.approvedBy.toString(),
                    claim!!.approvedLevel.toString(),
                    claim!!.claimToken
                )
            )
        }

        // cusId!!.toInt() throws if the customer id is null or not numeric, and token!! throws
        // when no token is stored.
        apiApproval(
            ChangeStatusPayload(
                "Workforce Management Systems",
                PrefsHelperB.cusId!!.toInt(), "wms", excDataPayload,
                leaveDataPayload,
                overtimeDataPayload,
                claimDataPayload,
                note,
                status,
                PrefsHelperB.token!!
            )
        )


    }

    /**
     * Sends a revision request for the single stored claim, using its approvedBy value and its
     * claimToken as the claim id. Only showDialogRevise calls it, after that dialog has stored the
     * claim.
     */
    private fun setDataRevise(note: String) {
        val approvedBy = claim!!.approvedBy
        val claimId = claim!!.claimToken

        apiRevision(
            ClaimRevisePayload(
                "Workforce Management Systems",
                approvedBy,
                claimId,
                PrefsHelperB.cusId!!.toInt(),
                "wms",
                note,
                PrefsHelperB.token!!
            )
        )
    }

    /**
     * Submits a new claim, which may hold several items. On both success and failure it hides the
     * loading dialog and calls dismissFirstClick, so the view's submit control can be used again.
     */
    override fun apiAdd(payload: AddClaimMultiplePayload) {
        view?.showLoadingDialog()
        disposable = ApiClient().apiService.addClaim(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    view?.hideLoadingDialog()
                    view?.dismissFirstClick()
                    view?.showToast("Add onError: " + it.message)

                    val msg =
                        "Error: $it / Endpoint: claim/store / Payload : " + Gson().toJson(payload)
                    PrefsHelperB.setErrorLogs(msg)
                },
                onNext = {
                    view?.hideLoadingDialog()
                    view?.dismissFirstClick()

                        if (it.responseCode == 200) {
                            // On 200 a null messageDetail only skips the toast; the add dialog is
                            // still hidden and the add activity still finishes.
                            it.messageDetail?.let { it1 -> view?.showToast(it1) }
                            view?.hideAddDialog()
                            view?.finishActivityAdd()
                        } else {
                            // A non-200 reply keeps the form open. The server's detail text
                            // appears in an OK dialog, and addEditResponseError lets the view
                            // react.
                            it.messageDetail?.let { it1 -> view?.dialogOK(it1) }
                            view?.addEditResponseError()
                        }

                        if (it.email != null) {
                            // Email and notification entries are dispatched whatever the response
                            // code was, one request per entry.
                            for (i in it.email!!) {
                                sendEmail(i)
                            }
                        }

                        if (it.notif != null) {
                            for (i in it.notif!!) {
                                sendNotif(i)
                            }
                        }
                }
            )
    }


    /**
     * Fetches the claim limit for the stored token and passes data to saveLimitClaim on 200. When
     * no token is stored, nothing is sent and the view gets no callback.
     */
    override fun apiLimitClaim() {
        val token = PrefsHelperB.token
        if (token != null) {
            val call = ApiClient().apiService.limitClaim(token)
            call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<LimitClaimResponse> {
                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(t: LimitClaimResponse) {
                        if (t.response_code == 200) {
                            view?.saveLimitClaim(t.data)
                        } else {
                            view?.showToast("LIMIT: " + t.message)
                        }
                    }

                    override fun onError(e: Throwable) {
                        view?.showToast("LIMIT ERROR: " + e.message)

                        // The token is the only input here, so it is what gets logged as the
                        // payload.
                        val msg = "Error: $e / Endpoint: claim/limit / Payload : " + Gson().toJson(
                            token.toString()
                        )
                        PrefsHelperB.setErrorLogs(msg)
                    }

                })
        }
    }

    /**
     * Loads the caller's waiting claims. It is the only list method that passes the response's
     * approvers to fetchDataList; the approved and rejected variants pass null.
     */
    override fun apiListWaiting(payload: ClaimListPayload, status: String) {
        view?.showProgress()
        val call = ApiClient().apiService.listClaim(payload)
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ClaimResponse> {
                override fun onComplete() {
                    view?.hideProgress()
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: ClaimResponse) {
                    val responseCode = data.responseCode
                    val result = data.data
                    val approvers = data.approvers
                    // A non-200 reply leaves the list and the empty-state message unchanged. The
                    // progress indicator is still hidden because onComplete follows onNext.
                    if (responseCode == 200) {
                        view?.hideMessageEmpty()
                        view?.fetchDataList(result, approvers, status)
                    }
                }

                override fun onError(e: Throwable) {
                    // Under the Rx contract onComplete never runs after onError, so this handler
                    // hides the progress itself.
                    view?.hideProgress()
                    view?.showToast("ApiListClaim onError:  ${e.message}")

                    val msg = "Error: $e / Endpoint: claim/index / Payload : " + Gson().toJson(
                        payload
                    )
                    PrefsHelperB.setErrorLogs(msg)
                }
            })
    }

    /**
     * Same listClaim request as apiListWaiting, but approvers are not forwarded. The status string
     * is passed through so the view knows which tab the data belongs to.
     */
    override fun apiListApproved(payload: ClaimListPayload, status: String) {
        view?.showProgress()
        val call = ApiClient().apiService.listClaim(payload)
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ClaimResponse> {
                override fun onComplete() {
                    view?.hideProgress()
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: ClaimResponse) {
                    val responseCode = data.responseCode
                    val result = data.data
                    if (responseCode == 200) {
                        view?.hideMessageEmpty()
                        view?.fetchDataList(result, null, status)
                    }
                }

                override fun onError(e: Throwable) {
                    view?.hideProgress()
                    view?.showToast("ApiListClaim onError:  ${e.message}")
                    val msg = "Error: $e / Endpoint: claim/index / Payload : " + Gson().toJson(
                        payload
                    )
                    PrefsHelperB.setErrorLogs(msg)
                }
            })
    }

    /**
     * Identical flow to apiListApproved; only the status string the caller supplies tells the
     * results apart.
     */
    override fun apiListRejected(payload: ClaimListPayload, status: String) {
        view?.showProgress()
        val call = ApiClient().apiService.listClaim(payload)
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ClaimResponse> {
                override fun onComplete() {
                    view?.hideProgress()
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: ClaimResponse) {
                    val responseCode = data.responseCode
                    val result = data.data
                    if (responseCode == 200) {
                        view?.hideMessageEmpty()
                        view?.fetchDataList(result, null, status)
                    }
                }

                override fun onError(e: Throwable) {
                    view?.hideProgress()
                    view?.showToast("ApiListClaim onError:  ${e.message}")
                    val msg = "Error: $e / Endpoint: claim/index / Payload : " + Gson().toJson(
                        payload
                    )
                    PrefsHelperB.setErrorLogs(msg)
                }
            })
    }

    /**
     * Loads claims awaiting the current user's approval from the approve-list endpoint. Results go
     * to fetchDataList without approvers, tagged with the given status.
     */
    override fun apiApprovalWaiting(payload: ClaimApprovalPayload, status: String) {
        view?.showProgress()
        val call = ApiClient().apiService.approvalClaim(payload)
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ClaimResponse> {
                override fun onComplete() {
                    view?.hideProgress()
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: ClaimResponse) {
                    val responseCode = data.responseCode
                    val result = data.data
                    if (responseCode == 200) {
                        view?.hideMessageEmpty()
                        view?.fetchDataList(result, null, status)
                    }
                }

                override fun onError(e: Throwable) {
                    view?.hideProgress()
                    view?.showToast("ApiListClaim onError:  ${e.message}")

                    val msg =
                        "Error: $e / Endpoint: claim/approve-list / Payload : " + Gson().toJson(
                            payload
                        )
                    PrefsHelperB.setErrorLogs(msg)
                }
            })
    }

    /**
     * Same approvalClaim request and handling as apiApprovalWaiting, separated only by the status
     * tag.
     */
    override fun apiApprovalApproved(payload: ClaimApprovalPayload, status: String) {
        view?.showProgress()
        val call = ApiClient().apiService.approvalClaim(payload)
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ClaimResponse> {
                override fun onComplete() {
                    view?.hideProgress()
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: ClaimResponse) {
                    val responseCode = data.responseCode
                    val result = data.data
                    if (responseCode == 200) {
                        view?.hideMessageEmpty()
                        view?.fetchDataList(result, null, status)
                    }
                }

                override fun onError(e: Throwable) {
                    view?.hideProgress()
                    view?.showToast("ApiListClaim onError:  ${e.message}")
                    val msg =
                        "Error: $e / Endpoint: claim/approve-list / Payload : " + Gson().toJson(
                            payload
                        )
                    PrefsHelperB.setErrorLogs(msg)
                }
            })
    }

    /**
     * Same approvalClaim request and handling again; the caller's payload and status choose which
     * approval list is shown.
     */
    override fun apiApprovalRejected(payload: ClaimApprovalPayload, status: String) {
        view?.showProgress()
        val call = ApiClient().apiService.approvalClaim(payload)
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ClaimResponse> {
                override fun onComplete() {
                    view?.hideProgress()
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: ClaimResponse) {
                    val responseCode = data.responseCode
                    val result = data.data
                    if (responseCode == 200) {
                        view?.hideMessageEmpty()
                        view?.fetchDataList(result, null, status)
                    }
                }

                override fun onError(e: Throwable) {
                    view?.hideProgress()
                    view?.showToast("ApiListClaim onError:  ${e.message}")
                    val msg =
                        "Error: $e / Endpoint: claim/approve-list / Payload : " + Gson().toJson(
                            payload
                        )
                    PrefsHelperB.setErrorLogs(msg)
                }
            })
    }

    /**
     * Loads claim categories. On 200 the view both stores them (saveDataCategory) and displays
     * them (fetchDataCategory). It is skipped when no token is stored, and it throws if cusId is
     * null.
     */
    override fun apiCategory() {
        val token = PrefsHelperB.token
        if (token != null) {
            val payload = ClaimCategoryPayload(PrefsHelperB.cusId!!, token)
            disposable = ApiClient().apiService.categoryClaim(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        view?.showToast("Category Error: " + it.message)
                        val msg =
                            "Error: $it / Endpoint: claim-type/index-export / Payload : " + Gson().toJson(
                                payload
                            )
                        PrefsHelperB.setErrorLogs(msg)
                    },
                    onNext = {
                        if (it.responseCode == 200) {
                            view?.saveDataCategory(it.data)
                            view?.fetchDataCategory(it.data)
                        } else {
                            view?.showToast("Category: " + it.message)
                        }
                    }
                )
        }
    }

    /**
     * Loads currency groups with the same payload shape as apiCategory. On 200 it stores the list
     * and the server's default currency before displaying the list.
     */
    override fun apiCurrency() {
        val token = PrefsHelperB.token
        if (token != null) {
            val payload = ClaimCategoryPayload(PrefsHelperB.cusId!!, token)
            disposable = ApiClient().apiService.currencyClaim(payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        view?.showToast("Currency onError: " + it.message)
                        val msg =
                            "Error: $it / Endpoint: currency/group / Payload : " + Gson().toJson(
                                payload
                            )
                        PrefsHelperB.setErrorLogs(msg)
                    },
                    onNext = {
                        if (it.responseCode == 200) {
                            view?.saveDataCurrency(it.data)
                            view?.saveDefaultCurrency(it.defaultCurrency)
                            view?.fetchDataCurrency(it.data)
                        } else {
                            view?.showToast("Currency: " + it.message)
                        }
                    }
                )
        }
    }

    /**
     * Uploads one attachment as a multipart form with parts fileKey, token and cus_id. The view
     * receives the server-side file name on success, or null on any failure so it can clear its
     * display.
     */
    override fun apiUpload(file: File) {
        val builder: MultipartBody.Builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)

        val extCapital = AppInfo.getFileExtension(file).lowercase()
        val requestBodyImg = RequestBody.create(MediaType.parse("image/*"), file)
        val requestBodyPdf = RequestBody.create(MediaType.parse("application/pdf"), file)

        if (extCapital == "jpg" || extCapital == "jpeg" || extCapital == "png") {
            builder.addFormDataPart("fileKey", file.name, requestBodyImg)
        }

        // If the extension is neither an image type nor pdf, no fileKey part is added, and the
        // request still goes out with only token and cus_id.
        if (extCapital == "pdf") {
            builder.addFormDataPart("fileKey", file.name, requestBodyPdf)
        }

        // A missing token is sent as an empty string instead of skipping the request.
        builder.addFormDataPart("token", PrefsHelperB.token ?: "")
        builder.addFormDataPart("cus_id", PrefsHelperB.cusId)

        val api = ApiClient().apiService
        disposable = api.uploadClaim(builder.build())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    view?.showToast("Document OnError: " + it.message)
                    view?.showFileName(null)

                    val msg = "Error: $it / Endpoint: claim/upload / Payload : " + Gson().toJson(
                        PrefsHelperB.token + ", " + PrefsHelperB.cusId
                    )
                    PrefsHelperB.setErrorLogs(msg)
                },
                onNext = {
                    if (it.responseCode == 200) {
                        view?.showToast("File uploaded successfully")
                        view?.showFileName(it.fileName)
                    } else {
                        view?.showToast("Code: " + it.responseCode + "Message: " + it.message)
                        view?.showFileName(null)
                    }
                }
            )
    }

    /**
     * Loads one claim's details using a map of token, id and cus_id. Any of these may be null
     * since the map allows null values. The loading dialog is hidden before the code is checked,
     * so it closes on every outcome.
     */
    override fun apiDetail(claimId: String) {
        view?.showLoadingDialog()
        val token = PrefsHelperB.token
        val cusId = PrefsHelperB.cusId
        val param = HashMap<String, String?>()
        param["token"] = token
        param["id"] = claimId
        param["cus_id"] = cusId
        disposable = ApiClient().apiService.showClaim(param)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    view?.hideLoadingDialog()
                    view?.showToast("onError apiDetail: " + it.message)

                    val msg =
                        "Error: $it / Endpoint: claim/show / Payload : " + Gson().toJson(param)
                    PrefsHelperB.setErrorLogs(msg)
                },
                onNext = {
                    view?.hideLoadingDialog()
                    if (it.responseCode == 200) {
                        view?.fetchDetail(it)
                    } else {
                        view?.showToast("Code: " + it.responseCode + " Message: " + it.message)
                    }
                }
            )
    }

    /**
     * Mirrors apiAdd for edits, except success hides the sub-detail dialog instead of the add
     * dialog. Email and notification entries are again dispatched whatever the code was.
     */
    override fun apiEdit(payload: EditClaimMultiplePayload) {
        view?.showLoadingDialog()
        disposable = ApiClient().apiService.editClaim(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    view?.hideLoadingDialog()
                    view?.dismissFirstClick()
                    view?.showToast("Edit onError: " + it.message)

                    val msg = "Error: $it / Endpoint: claim/edit / Payload : " + Gson().toJson(payload)
                    PrefsHelperB.setErrorLogs(msg)
                },
                onNext = {
                    view?.hideLoadingDialog()
                    view?.dismissFirstClick()

                    if (it.responseCode == 200) {
                        it.messageDetail?.let { it1 -> view?.showToast(it1) }
                        view?.hideSubDetailDialog()
                        view?.finishActivityAdd()
                    } else {
                        it.messageDetail?.let { it1 -> view?.dialogOK(it1) }
                        view?.addEditResponseError()
                    }

                    if (it.email != null) {
                        for (i in it.email!!) {
                            sendEmail(i)
                        }
                    }

                    if (it.notif != null) {
                        for (i in it.notif!!) {
                            sendNotif(i)
                        }
                    }
                }
            )
    }

    /**
     * Deletes one claim. The loading dialog opens before the token check, and the request is sent
     * only when a token is stored.
     */
    override fun apiDelete(claimId: String) {
        view?.showLoadingDialog()

        val token = PrefsHelperB.token
        if (token != null) {
            // toInt() throws NumberFormatException if claimId is not numeric, before any request
            // is made.
            val param = ClaimDeletePayload(token, claimId.toInt())
            disposable = ApiClient().apiService.deleteClaim(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        view?.hideLoadingDialog()
                        view?.showToast("Delete onError: " + it.message)

                        val msg = "Error: $it / Endpoint: claim/delete / Payload : " + Gson().toJson(param)
                        PrefsHelperB.setErrorLogs(msg)
                    },
                    onNext = {
                        view?.hideLoadingDialog()
                        if (it.responseCode == 200) {
                            // On success the delete dialog and the bottom sheet both close, and
                            // the list reloads. The "cleared" argument is the value
                            // refreshListClaim receives.
                            view?.hideDeleteDialog()
                            view?.hideBottomSheet()
                            view?.showToast(it.messageDetail)
                            view?.refreshListClaim("cleared")
                        } else {
                            view?.showToast("Delete code: " + it.responseCode + " message: " + it.message)
                        }
                    }
                )
        }
    }

    /**
     * Sends the approve or reject status change that setDataClaim builds. On every outcome it
     * dismisses both the approve and reject dialogs and hides the loading dialog, which covers
     * both the single path (inline progress bar) and the multi path (loading dialog).
     */
    override fun apiApproval(payload: ChangeStatusPayload) {
        val call = ApiClient().apiService.changeStatusClaim(payload)
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<SubmissionAddResponse> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: SubmissionAddResponse) {
                    val status = data.responseCode

                    // Emails and notifications go out before the status check, so they are sent
                    // even when the status change itself is refused.
                    if (data.email != null) {
                        for (i in data.email!!) {
                            sendEmail(i)
                        }
                    }

                    if (data.notif != null) {
                        for (i in data.notif!!) {
                            sendNotif(i)
                        }
                    }

                    // On 200 the approval list is told to refresh and the detail activity is
                    // finished, so the user returns to the list.
                    if (status == 200) {
                        hideDialogReject()
                        hideDialogApprove()
                        data.messageDetail?.let { view?.showToast(it) }
                        view?.refreshApprovalClaim("cleared")
                        view?.finishActivityDetail()
                        view?.hideLoadingDialog()
                    } else {
                        view?.showToast(data.message)
                        hideDialogReject()
                        hideDialogApprove()
                        view?.hideLoadingDialog()
                    }
                }

                override fun onError(e: Throwable) {
                    hideDialogReject()
                    hideDialogApprove()
                    view?.showToast("apiApproval Claim onError: " + e.message)
                    view?.hideLoadingDialog()

                    val msg =
                        "Error: $e / Endpoint: claim/change-status / Payload : " + Gson().toJson(
                            payload
                        )
                    PrefsHelperB.setErrorLogs(msg)
                }

            })
    }

    /**
     * Sends a revision request built by setDataRevise. Every outcome dismisses the revise dialog;
     * the loading dialog is not touched, since the revise dialog shows its own progress bar.
     */
    override fun apiRevision(payload: ClaimRevisePayload) {
        val call = ApiClient().apiService.reviseClaim(payload)
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<SubmissionAddResponse> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: SubmissionAddResponse) {
                    val status = data.responseCode

                    // As in apiApproval, the email and notification fan-out runs before the
                    // response code is looked at.
                    if (data.email != null) {
                        for (i in data.email!!) {
                            sendEmail(i)
                        }
                    }

                    if (data.notif != null) {
                        for (i in data.notif!!) {
                            sendNotif(i)
                        }
                    }

                    if (status == 200) {
                        hideDialogRevise()
                        data.messageDetail?.let { view?.showToast(it) }
                        view?.refreshApprovalClaim("cleared")
                        view?.finishActivityDetail()
                    } else {
                        view?.showToast(data.message)
                        hideDialogRevise()
                    }
                }

                override fun onError(e: Throwable) {
                    hideDialogRevise()
                    view?.showToast("apiRevision Claim onError: " + e.message)

                    val msg =
                        "Error: $e / Endpoint: claim/revision / Payload : " + Gson().toJson(
                            payload
                        )
                    PrefsHelperB.setErrorLogs(msg)
                }

            })
    }

    /**
     * Fetches an exchange rate for the payload. The whole response goes to resolveGetRate without
     * a code check, and on a transport error resolveGetRate(null) tells the view the lookup
     * failed.
     */
    override fun apiGetRate(payload: GetRatePayload) {
        view?.showLoadingDialog()
        val call = ApiClient().apiService.getRate(payload)
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetRateResponse> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: GetRateResponse) {
                    view?.hideLoadingDialog()
                    view?.resolveGetRate(data)
                }

                override fun onError(e: Throwable) {
                    view?.hideLoadingDialog()
                    view?.resolveGetRate(null)
                    view?.showToast("apiGetRate onError: " + e.message)

                    val msg = "Error: $e / Endpoint: currency/get-rate / Payload : " + Gson().toJson(
                        payload
                    )
                    PrefsHelperB.setErrorLogs(msg)
                }

            })
    }

    /**
     * Asks the server to generate a PDF for claim id. The raw response goes to resolveGeneratePdf,
     * with null on error. When no token is stored, nothing is sent and the view gets no callback.
     */
    override fun apiGeneratePdf(id: Int) {
        val token = PrefsHelperB.token
        if (token != null) {
            val call = ApiClient().apiService.generateClaimPdf(token, id)
            call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<GeneratePdfResponse> {
                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(data: GeneratePdfResponse) {
                        view?.resolveGeneratePdf(data)
                    }

                    override fun onError(e: Throwable) {
                        view?.showToast("apiGeneratePdf Claim onError: " + e.message)
                        view?.resolveGeneratePdf(null)

                        val msg =
                            "Error: $e / Endpoint: claim/generate-pdf / Payload : " + Gson().toJson(
                                id.toString()
                            )
                        PrefsHelperB.setErrorLogs(msg)
                    }

                })
        }
    }

    /**
     * Does nothing until showDialogApprove has created a dialog. apiApproval calls it after every
     * response, so it also runs when no approve dialog was opened.
     */
    override fun hideDialogApprove() {
        if (dialogApprove != null) dialogApprove!!.dismiss()
    }

    override fun hideDialogReject() {
        if (dialogReject != null) dialogReject!!.dismiss()
    }

    override fun hideDialogRevise() {
        if (dialogRevise != null) dialogRevise!!.dismiss()
    }

    /**
     * Stores the target, either the single claim or the multi list depending on isMulti, then
     * builds and shows a non-cancelable approve dialog. Confirming calls setDataClaim with an
     * empty note and status 3, and the request is sent by apiApproval. mActivity!! throws if no
     * activity is given.
     */
    override fun showDialogApprove(
        mActivity: Activity?,
        claim: Claim?,
        multiClaim: ArrayList<Claim>,
        isMulti: Boolean
    ) {
        if (!isMulti) {
            this.claim = claim
        } else {
            this.multiClaim = multiClaim
        }

        // The local val view declared below shadows the presenter's view, so the contract view is
        // captured here for use inside the click listener.
        val viewContract = view
        val alertDialog = AlertDialog.Builder(mActivity!!)
        val view = mActivity.layoutInflater.inflate(R.layout.dialog_approve, null)
        val back = view.findViewById<Button>(R.id.btn_no)
        val process = view.findViewById<Button>(R.id.btn_yes)
        val bar = view.findViewById<ProgressBar>(R.id.loading_yes)
        alertDialog.setView(view)
        // Because the dialog is not cancelable, back presses and outside touches leave it open. It
        // closes only through its own buttons or hideDialogApprove.
        alertDialog.setCancelable(false)
        dialogApprove = alertDialog.create()
        dialogApprove?.run {
            // A transparent window background lets the inflated layout's own shape show instead of
            // the default dialog frame.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        if (dialogApprove != null) dialogApprove!!.show()
        // The button held in `back` closes the dialog without sending anything. The one held in
        // `process` submits the approval.
        back.setOnClickListener { dialogApprove?.cancel() }
        process.setOnClickListener {
            if (!isMulti) {
                // Single mode swaps the confirm button for the inline progress bar and disables
                // the cancel button, so the request cannot be sent twice or abandoned midway.
                process.visibility = View.GONE
                bar.visibility = View.VISIBLE
                back.isClickable = false
                val note = ""
                val status = 3
                setDataClaim(note, status, isMulti)
            } else {
                // Multi mode shows the view's loading dialog instead, which apiApproval hides when
                // the response arrives.
                viewContract.showLoadingDialog()
                val note = ""
                val status = 3
                setDataClaim(note, status, isMulti)
            }
        }
    }

    /**
     * Works like showDialogApprove but asks for a remark. Confirming sends status 0 with the
     * trimmed remark, and a blank remark only shows a toast and sends nothing.
     */
    override fun showDialogReject(
        mActivity: Activity?,
        claim: Claim?,
        multiClaim: ArrayList<Claim>,
        isMulti: Boolean
    ) {
        if (!isMulti) {
            this.claim = claim
        } else {
            this.multiClaim = multiClaim
        }
        val viewContract = view
        val alertDialog = AlertDialog.Builder(mActivity!!)
        val view = mActivity.layoutInflater.inflate(R.layout.dialog_reject, null)
        val back = view.findViewById<Button>(R.id.btn_no)
        val process = view.findViewById<Button>(R.id.btn_yes)
        val bar = view.findViewById<ProgressBar>(R.id.loading_yes)
        val remark = view.findViewById<EditText>(R.id.remark_reject)
        alertDialog.setView(view)
        alertDialog.setCancelable(false)
        dialogReject = alertDialog.create()
        dialogReject?.run {
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        if (dialogReject != null) dialogReject!!.show()
        back.setOnClickListener { dialogReject?.cancel() }
        process.setOnClickListener {
            // Trimming before the check means a remark of only spaces counts as blank and is
            // refused.
            val note = remark.text.toString().trim()
            if (note.isNotBlank()) {
                val status = 0

                if (!isMulti) {
                    process.visibility = View.GONE
                    bar.visibility = View.VISIBLE
                    back.isClickable = false
                    setDataClaim(note, status, isMulti)
                } else {
                    // Multi mode again uses the view's loading dialog, and the dialog's own
                    // controls stay enabled while the request runs.
                    viewContract.showLoadingDialog()
                    setDataClaim(note, status, isMulti)
                }

            } else Toast.makeText(
                mActivity,
                "Remark can't be empty",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Handles a single claim only: it always stores claim and never multiClaim. Confirming with a
     * non-blank trimmed remark disables the dialog's buttons and sends a revision through
     * setDataRevise and apiRevision.
     */
    override fun showDialogRevise(mActivity: Activity?, claim: Claim?) {
        this.claim = claim
        val alertDialog = AlertDialog.Builder(mActivity!!)
        val view = mActivity.layoutInflater.inflate(R.layout.dialog_revise, null)
        val back = view.findViewById<Button>(R.id.btn_no)
        val process = view.findViewById<Button>(R.id.btn_yes)
        val bar = view.findViewById<ProgressBar>(R.id.loading_yes)
        val remark = view.findViewById<EditText>(R.id.remark_revise)
        alertDialog.setView(view)
        alertDialog.setCancelable(false)
        dialogRevise = alertDialog.create()
        dialogRevise?.run {
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        if (dialogRevise != null) dialogRevise!!.show()
        back.setOnClickListener { dialogRevise?.cancel() }
        process.setOnClickListener {
            val note = remark.text.toString().trim()
            // A blank remark leaves the dialog open and unchanged, so the user can type one and
            // confirm again.
            if (!note.isBlank()) {
                process.visibility = View.GONE
                bar.visibility = View.VISIBLE
                back.isClickable = false
                setDataRevise(note)
            } else Toast.makeText(
                mActivity,
                "Remark can't be empty",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

}
