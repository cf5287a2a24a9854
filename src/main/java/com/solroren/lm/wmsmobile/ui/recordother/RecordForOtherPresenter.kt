/*
 * Talks to the backend for one screen and passes every result back to the view. It loads
 * departments, loads the record-for-other list, looks up a place name and timezone for
 * coordinates, and uploads a record for another user as one multipart request. Each Rx call runs
 * on the io scheduler and reports on the Android main thread. Each observer stores its
 * subscription in the shared disposable field, which onDestroy disposes before clearing the view.
 */
package com.solroren.lm.wmsmobile.ui.recordother

import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientGolang
import com.solroren.lm.wmsmobile.data.model_payload.DepartmentPayload
import com.solroren.lm.wmsmobile.data.model_payload.RecordOtherPayload
import com.solroren.lm.wmsmobile.data.model_payload.TimezonePayload
import com.solroren.lm.wmsmobile.data.model_response.AttachmentSummary
import com.solroren.lm.wmsmobile.data.model_response.DepartmentResponse
import com.solroren.lm.wmsmobile.data.model_response.RecordOtherResponse
import com.solroren.lm.wmsmobile.data.model_response.TimezoneResponse
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.ArrayList
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RecordForOtherPresenter(var view: RecordForOtherContract.View?) : RecordForOtherContract.Presenter {

    /**
     * Every onSubscribe overwrites this field, so it holds only the most recently started Rx call;
     * earlier calls are no longer reachable from here.
     */
    var disposable: Disposable? = null

    /**
     * Wraps a plain string as a part body with the multipart/form-data media type;
     * submitRecordForOther uses it for each of its text fields.
     */
    private fun requestContent(s: String): RequestBody {
        return RequestBody.create(MediaType.parse("multipart/form-data"), s)
    }

    override fun getDepartment() {
        val tokenString = PrefsHelperB.getToken()
        // With no stored token or customer id the method returns silently, with no toast and no
        // request.
        if (tokenString != null) {
            val cusIdString = PrefsHelperB.getCusId()
            if (cusIdString != null) {
                // An empty stored id becomes 0; any other value must parse as an Int, or toInt
                // throws NumberFormatException before the request is built.
                val cusId = if (cusIdString == "") 0 else cusIdString.toInt()
                val emptyJO = JSONObject()
                // The payload combines the customer id, an empty JSON object and fixed arguments,
                // and passes the token by name.
                val payload = DepartmentPayload(
                    cusId,
                    emptyJO,
                    true,
                    10,
                    "department_name",
                    0,
                    "ASC",
                    token = tokenString
                )

                val apiSubs = object : Observer<DepartmentResponse> {
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(t: DepartmentResponse) {
                        // Only response_code 200 hands the data to the view; any other code shows
                        // a toast with the code and the server message instead.
                        if (t.response_code == 200)
                            view?.resolveGetDepartment(t.data)
                        else
                            view?.showToast("Response Code: ${t.response_code}, Message: ${t.message}")
                    }

                    override fun onComplete() {
                    }

                    override fun onError(e: Throwable) {
                        view?.showToast("onError getDepartment: ${e.message}")
                        // errorLogs is overwritten, not appended, with the error and the payload
                        // serialized by Gson.
                        PrefsHelperB.errorLogs = "Error: $e / Endpoint: department/index / Payload : ${Gson().toJson(payload)}"
                    }
                }

                ApiClient().getApiService().getDepartment(payload).subscribeOn(Schedulers.io()).observeOn(
                    AndroidSchedulers.mainThread())
                    .subscribe(apiSubs)
            }
        }
    }

    override fun getListForOther(payload: RecordOtherPayload) {
        // The progress shown here is dismissed in both onNext and onError, so it closes on success
        // and on failure.
        view?.showProgress()

        val apiSubs = object : Observer<RecordOtherResponse> {
            override fun onComplete() {
            }

            override fun onSubscribe(d: Disposable) {
                disposable = d
            }

            override fun onNext(t: RecordOtherResponse) {
                view?.dismissProgress()
                // The whole response reaches the view without a response_code check, unlike
                // getDepartment.
                view?.resolveGetListForOther(t)
            }

            override fun onError(e: Throwable) {
                view?.dismissProgress()
                view?.showToast("onError getListForOther: ${e.message}")
                PrefsHelperB.errorLogs = "Error: $e / Endpoint: wmsusers/list-record-other / Payload : ${Gson().toJson(payload)}"
            }
        }

        ApiClient().getApiService().listRecordOther(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(apiSubs)
    }

    override fun getLocation(lat: Double?, lng: Double?, apiKey: String) {
        // Coordinates are joined as "lat,lng", for example -6.2 and 106.8 give "-6.2,106.8"; a
        // null coordinate is written as the text "null".
        val latLng = "$lat,$lng"

        val api = object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                view?.showToast("onError getLocation: ${t.message}")
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Any HTTP response, including a non-2xx status, is passed on; only transport
                // failures reach onFailure.
                view?.resolveGetLocation(response)
            }
        }

        // This Retrofit call is enqueued rather than subscribed, so onDestroy does not cancel it.
        // The view?. calls skip the view once it has been cleared.
        ApiClient().getApiService().cekLocationName(latLng, apiKey).enqueue(api)
    }

    override fun getTimezone(lat: Float, lng: Float) {
        val payload = TimezonePayload(lat, lng)

        val apiSubs = object : Observer<TimezoneResponse> {
            override fun onComplete() {
            }

            override fun onSubscribe(d: Disposable) {
                disposable = d
            }

            override fun onNext(t: TimezoneResponse) {
                view?.resolveGetTimezone(t)
            }

            override fun onError(e: Throwable) {
                view?.showToast("onError getTimezone: ${e.message}")
                PrefsHelperB.errorLogs = "Error: $e / Endpoint: getTimezone / Payload : ${Gson().toJson(payload)}"
            }

        }

        // The timezone comes from the separate ApiClientGolang client, not from ApiClient.
        ApiClientGolang().getApiServiceGolang().getTimezone(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(apiSubs)
    }

    override fun submitRecordForOther(
        token: String,
        sitename: String,
        timzoneGMT: String,
        timezoneID: String,
        inArea: String,
        remark: String,
        lat: String,
        long: String,
        datetime: String,
        category: String,
        other_id: String,
        attachment: ArrayList<AttachmentSummary>,
        image: String?
    ) {

        val attachmentParams = ArrayList<MultipartBody.Part>()

        // Attachments are sent only for category ACTIVITY_RECORD; for any other category the list
        // stays empty even if files were given.
        if (category == "ACTIVITY_RECORD") {
            if (attachment.size > 0) {
                // Part names follow list order, as in attachment[0] and attachment[1], and each
                // upload carries the file name from its path.
                attachment.forEachIndexed { index, item ->
                    val file = File(item.filepath)
                    val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file)
                    attachmentParams.add(
                        MultipartBody.Part.createFormData("attachment[$index]", file.name, requestFile)
                    )
                }
            }
        }

        var imagePart: MultipartBody.Part? = null

        // With a null image path imagePart stays null, and that null is passed on to
        // recordforOther.
        image?.let {
            val file = File(it)
            val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file)

            imagePart = MultipartBody.Part.createFormData("images", file.name, requestFile)
        }

        val apiSubs = object : Observer<ResponseBody> {
            override fun onComplete() {
            }

            override fun onSubscribe(d: Disposable) {
                disposable = d
            }

            override fun onNext(t: ResponseBody) {
                // The body is read once as a string and parsed for response_code and message.
                val res = t.string()
                val resObj = JSONObject(res)
                val code = resObj.getInt("response_code")
                val msg = resObj.getString("message")
                // The result is reported together with other_id, so the view can match it to the
                // user the record was made for.
                if (code == 200) {
                    view?.resolveListSuccess(other_id, msg)
                } else {
                    view?.resolveListError(other_id, msg)
                }
            }

            override fun onError(e: Throwable) {

                // An error with no message reaches the view for this other_id with the error's own
                // text.
                (e.message ?: e.toString()).let {
                    view?.resolveListError(other_id, it)
                }

                // Unlike the other calls, this log line leaves out the payload.
                PrefsHelperB.errorLogs = "Error: $e / Endpoint: attCheckin"
            }
        }

        val tokenBody = requestContent(token)
        val sitenameBody = requestContent(sitename)
        val timezoneGMTBody = requestContent(timzoneGMT)
        val timezoneIDBody = requestContent(timezoneID)
        val inAreaIdBody = requestContent(inArea)
        val remarkBody = requestContent(remark)
        val latBody = requestContent(lat)
        val longBody = requestContent(long)
        val timestampBody = requestContent(datetime)
        val categoryBody = requestContent(category)
        val userIdBody = requestContent(other_id)
        // Both flags are always sent as true from this method.
        val forOther = true
        val offline = true

        // The 300-second timeout makes the call fail through onError with a timeout if the server
        // sends no response in that time.
        ApiClient()
            .getApiService()
            .recordforOther(tokenBody, sitenameBody, timezoneGMTBody, timezoneIDBody, inAreaIdBody, remarkBody, latBody, longBody, timestampBody, categoryBody, userIdBody, forOther, offline, attachmentParams, imagePart)
            .subscribeOn(Schedulers.io())
            .timeout(300, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(apiSubs)

    }

    override fun onDestroy() {
        // Disposing first stops the latest Rx call from reaching the view before the view
        // reference is dropped.
        disposable?.dispose()
        view = null
    }

}
