/*
 * Schedules and runs a background job that sends the device's location and time zone to the
 * live-tracking endpoint. The companion queues either a one-off run now or a periodic run, both
 * under one tag and carrying extras supplied by the caller. When the job runs, onRunJob copies the
 * extras into fields. getParamsLiveTracking then builds the request map from them plus the stored
 * token, and rxLiveTracking posts it on the IO scheduler and logs the reply on the main thread.
 * The job's result does not depend on how the request turns out.
 */
package com.solroren.lm.wmsmobile.utilities

import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap
import java.util.concurrent.TimeUnit

class NoteJobSync : Job() {

    companion object {
        const val TAG = "job_note_sync"

        fun runJobImmediately(extras: PersistableBundleCompat) {
            JobRequest.Builder(TAG)
                .startNow()
                .addExtras(extras)
                .build()
                .schedule()
        }

        fun schedulePeriodicJob(extras: PersistableBundleCompat) {
            JobRequest.Builder(TAG)
                .setPeriodic(TimeUnit.MINUTES.toMillis(30), TimeUnit.MINUTES.toMillis(5))
                .setUpdateCurrent(true)
                .addExtras(extras)
                .build()
                .schedule()
        }
    }

    /**
     * Set in onSubscribe; reading it before the request is subscribed throws
     * UninitializedPropertyAccessException.
     */
    lateinit var disposable: Disposable

    private lateinit var lat: String
    private lateinit var lng: String
    private lateinit var gmt: String
    private lateinit var timezoneId: String

    override fun onRunJob(params: Params): Result {
        // A missing extra becomes an empty string, so the request is still sent, just with blank
        // values.
        lat = params.extras.getString("lat","")
        lng = params.extras.getString("long","")
        gmt = params.extras.getString("timezone","")
        timezoneId = params.extras.getString("timezoneId","")

        rxLiveTracking()

        // Returned as soon as the request is started, without waiting for its response.
        return Result.SUCCESS
    }

    private fun getParamsLiveTracking(): HashMap<String, String> {
        val hash = HashMap<String, String>()

        val prefsToken = PrefsHelperB.token

        hash["token"] = prefsToken
        hash["lat"] = lat
        hash["long"] = lng
        hash["timezone"] = gmt
        hash["timezone_id"] = timezoneId
        // These three are sent as empty strings on every call.
        hash["in_area"] = ""
        hash["site_id"] = ""
        hash["site_name"] = ""

        // the token is left out of the log
        "getParamsLive: ${hash.filterKeys { it != "token" }}".debugLog

        return hash
    }

    private fun rxLiveTracking() {
        ApiClient().apiService
            .liveTracking(HashMap(getParamsLiveTracking()))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                object: Observer<ResponseBody> {
                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(responseBody: ResponseBody) {
                        val mResponse = responseBody.string()
                        "onNext: rxLiveTracking mResponse -> $mResponse".debugLog

                        // getString throws if the body is not a JSON object or has no "message";
                        // that case is only logged.
                        try {
                            val jsonObj = JSONObject(mResponse)
                            val message = jsonObj.getString("message")
                            "onNext: rxLiveTracking message -> $message".debugLog
                        } catch (e: JSONException) {
                            "onNext: rxLiveTracking parse error -> ${e.message}".debugLog
                        }

                    }

                    override fun onError(e: Throwable) {
                        "onError rxLiveTracking -> ${e.message}".debugLog
                    }
                }
            )
    }
}
