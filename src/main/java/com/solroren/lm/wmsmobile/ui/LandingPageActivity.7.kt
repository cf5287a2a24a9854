package com.solroren.lm.wmsmobile.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClientGolang
import com.solroren.lm.wmsmobile.data.api.ApiClientLogin
import com.solroren.lm.wmsmobile.data.model_payload.ErrorLogPayload
import com.solroren.lm.wmsmobile.data.model_payload.FirebasePayload
import com.solroren.lm.wmsmobile.data.model_payload.GetDueSoonPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetProfilePayload
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetDueSoonResponse
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.SocketTimeoutException
import okhttp3.ResponseBody
import org.json.JSONObject

class LandingPageActivity : BaseActivity(), View.OnClickListener {

    private var sUrlImage: String? = null
    private var theUnscheduled:Int = 0
    private var theDuesoon:Int = 0
    private var theOverdue:Int = 0
    private var currentShift: JSONObject? = null
    private var isNoShift:Boolean = false
    private var userImei:String? = null
    private var logCounter:Int = 0
    private var allowFR:String? = null
    private var dialogOK: AlertDialog? = null
    private var isDialogDeactive = false
    private var getURLImage:String? = null

    private fun retrofitReadProfileGolang(ivProfile: ImageView?) {
        val payload = GetProfilePayload(PrefsHelperB.token!!, 
            "android",
            AppInfo.timezoneIdOffset["timezone_id"] ?: "",
            AppInfo.timezoneIdOffset["timezone"] ?: "",
            "2.6.5"
        )
        ApiClientGolang()
            .getApiServiceGolang()
            .getProfile(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onComplete() {
                    // userImei is assigned only in the "200" branch of onNext, so any other
                    // response code leaves it at its previous value (null on first load).
                    // onComplete is not called after onError, so the checks and the log upload
                    // below run only after a response was received.
                    if (userImei == deviceId_2) {
                        ": $userImei"
                        isAllowedCheck()
                        isAllowModuleCheck()
                        sendErrorLogs()
                    } else {
                        if (!isDialogDeactive)
                            AppInfo.showUserDeactive(this@LandingPageActivity)
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    f(d)
                }

                override fun onNext(t: ResponseBody) {
                    dismissLoadingDialog()
                    // The response body can be read only once. The parsed string is the only copy.
                    val response = t.string()
                    val responseJSON = JSONObject(response)
                    val responseCode = responseJSON.getString("response_code")
                    val message = responseJSON.getString("message")
                    when (responseCode) {
                        // account deactivated
                        "999" -> {
                            if (!isDialogDeactive) {
                                AppInfo.showUserDeactive(this@LandingPageActivity)
                            }
                        }
                        // server under maintenance
                        "503" -> {
                            gotoMaintenance()
                        }
                        "200" -> {
                            val data = responseJSON.getJSONObject("data")
                            sUrlImage = data.getString("user_image")
                            val imageUrl = sUrlImage
                            if (imageUrl != null) {
                                val iv = ivProfile
                                val ctx = this@LandingPageActivity

                                // An empty URL shows the bundled placeholder, and the empty string
                                // is still stored as userImage below.
                                if (imageUrl.isEmpty()) {
                                    if (iv != null) {
                                        iv.setImageDrawable(
                                            ContextCompat.getDrawable(
                                                ctx,
                                                R.drawable.user_profile
                                            )
                                        )
                                    }
                                } else {
                                    glideURL(sUrlImage, iv)
                                }
                                PrefsHelperB.userImage = imageUrl
                                getURLImage = imageUrl
                            }
                            val username = data.getString("user_fullname")
                            val id = data.getString("mem_nip")
                            val position = data.getString("user_position")
                            val email = data.getString("user_email")
                            val mobile = data.getString("user_mobile")
                            val phone = data.getString("user_phone")
                            val isAllowedOutside = data.getString("is_outsite_allowed")
                            val isAllowedCamera = data.getString("allow_photos_access")
                            val isApprover = data.getInt("is_approver")
                            val allowRecordOther = data.getString("allow_record_other")
                            val listsite = data.getJSONArray("site_list")
                            // The value is discarded, but the call still requires server_time to
                            // be present. A missing key throws here, before the remaining profile
                            // fields and prefs below are written.
                            data.getString("server_time")
                            val attendance1 = data.getJSONObject("att_detail")
                            val appsVersion = data.getJSONObject("mobile_version")
                            val quote = data.getJSONObject("splash_screen_message")
                            PrefsHelperB.verifyClaimApproval = data.getString("wms_verify_claim_approval")
                            userImei = data.getString("user_imei")
                            allowFR = data.getString("allow_face_recognition")
                            prefs.name = username
                            PrefsHelperB.userFullname = username
                            val tvHello = findViewById<View>(R.id.name_tv) as TextView
                            tvHello.text = "${getString(R.string.hi)}, ${PrefsHelperB.name}!"
                            try {
                                val firebaseToken = data.getString("firebase_token")
                                // Only an empty stored token triggers a new upload. If
                                // firebase_token is missing, getString throws and the catch skips
                                // the upload.
                                if (firebaseToken == "") {
                                    sendTokenFirebase()
                                }
                            } catch (e: Exception) {
                                e.toString()
                            }
                            try {
                                // If current_shift is missing or not an object, currentShift keeps
                                // its previous value and setCurrentShift is not called.
                                currentShift = data.getJSONObject("current_shift")
                                setCurrentShift(currentShift)
                            }  catch (e: Exception) {
                                e.toString()
                            }

                            try {
                                val menuAccess = data.getJSONArray("menu_access_mobile")
                                // Requires at least three entries in menu_access_mobile. Fewer
                                // entries, or a missing key, throws, and the catch turns every
                                // menu flag off.
                                setMenuAccess(menuAccess.getJSONObject(0), menuAccess.getJSONObject(1), menuAccess.getJSONObject(2))
                            }  catch (e: Exception) {
                                PrefsHelperB.menuExceptional = false
                                PrefsHelperB.menuLeave = false
                                PrefsHelperB.menuOvertime = false
                                PrefsHelperB.menuClaim = false
                                PrefsHelperB.menuBusinessTrip = false
                                PrefsHelperB.menuApproval = false
                                PrefsHelperB.menuVisit = false
                                PrefsHelperB.menuTask = false
                                PrefsHelperB.menuComDoc = false
                                PrefsHelperB.menuAnnouncement = false
                                PrefsHelperB.menuCalendar = false
                                PrefsHelperB.menuTeam = false
                                PrefsHelperB.menuWorkShift = false
                                PrefsHelperB.menuAttendance = false
                                PrefsHelperB.menuOvtRequisition = false
                                PrefsHelperB.menuGoal = false
                                PrefsHelperB.menuChat = false
                            }

                            try {
                                val contractActive = data.getBoolean("contract_active")
                                PrefsHelperB.contractActive = contractActive
                            }  catch (e: Exception) {
                                // contract_active may be missing; keep the stored value
                            }

                            setListSite(listsite)
                            setCheckinStatus(attendance1)
                            setDataProfile(username,id,position,email,mobile,phone)
                            setAppsVersion(appsVersion)
                            setQuote(quote)
                            prefs.firstLoad = 1
                            // apply() writes asynchronously. Readers in this process see the new
                            // values at once, but the disk write may finish later.
                            val editor = getSharedPreferences("PREFS_PROFILE", Context.MODE_PRIVATE).edit()
                            editor.putString("isAllowedOutside", isAllowedOutside)
                            editor.putString("isAllowedCamera", isAllowedCamera)
                            editor.putString("empPhotoUrl", sUrlImage)
                            editor.putString("empFullName", username)
                            editor.putString("empId", id)
                            editor.putString("empPosition", position)
                            editor.putString("empEmail", email)
                            editor.putString("empMobile", mobile)
                            editor.putString("empPhone", phone)
                            editor.putInt("isApprover", isApprover)
                            editor.putString("allowRecordOther", allowRecordOther)
                            editor.apply()

                        }
                        else -> {
                            // message_detail must be present for every code other than 999, 503
                            // and 200, or getString throws.
                            when (responseJSON.getString("message_detail")) {
                                "No workshift" -> {
                                    isNoShift = true
                                    dialogOK("Sorry, you don’t have any work shift yet. Please contact your Administrator.")
                                }
                                else -> dialogOK(message)
                            }
                        }
                    }

                }

                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                    if (e is SocketTimeoutException) {
                        Toast.makeText(this@LandingPageActivity, "Timeout / Please try again", Toast.LENGTH_SHORT).show()
                    } else if (e.message.toString().indexOf("HTTP 401") != -1) {
                        Toast.makeText(this@LandingPageActivity, "Session Expired, Message: ${e.message}", Toast.LENGTH_SHORT).show()
                        if (!isDialogDeactive) {
                            AppInfo.showUserDeactive(this@LandingPageActivity)
                        }
                    } else {
                        Toast.makeText(this@LandingPageActivity, "onError Profile:${e.message}", Toast.LENGTH_SHORT).show()
                    }
                    // This replaces the whole stored log instead of appending to it, so any
                    // entries still waiting for sendErrorLogs are lost. An "@" inside the message
                    // would later split this one entry into several.
                    PrefsHelperB.errorLogs = "Error: ${e} / Endpoint: getProfile / Payload : ${Gson().toJson(PrefsHelperB.token)}"
                }
            })

    }

    private fun retrofitTaskDueSoon() {
        val token = PrefsHelperB.token
        // When the token or cusId is null or empty, no request is made and the counters keep their
        // previous values.
        if (token != null) {
            val cusId = PrefsHelperB.cusId
            if (cusId != null) {
                if (cusId != "") {
                    // cusId must be a numeric string. toInt() throws NumberFormatException
                    // otherwise, and nothing here catches it.
                    val payload = GetDueSoonPayload(cusId.toInt(),
                        3, "due_date",
                        "ASC",
                        AppInfo.timezoneIdOffset["timezone_id"] ?: "",
                        token,
                        "DUE_SOON",
                        emptyList(),
                        null,
                        null,
                        null)
                    ApiClientGolang().getApiServiceGolang().getDueSoon(payload)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<GetDueSoonResponse> {
                            override fun onSubscribe(d: Disposable) {
                                f(d)
                            }

                            override fun onNext(t: GetDueSoonResponse) {
                                // Null totals from the server are counted as zero.
                                theDuesoon = t.total_due_soon ?: 0
                                theOverdue = t.total_overdue ?: 0
                                theUnscheduled = t.total_untracked ?: 0
                                setDueSoon(t)
                            }

                            override fun onError(e: Throwable) {
                                showToast("onError getDueSoon: ${e.message}")
                                PrefsHelperB.errorLogs = "Error: ${e} / Endpoint: task-management/due-soon / Payload : ${Gson().toJson(payload)}"
                            }

                            override fun onComplete() {

                            }
                        })
                }
            }
        }


    }



    private fun sendErrorLogs() {
        if (PrefsHelperB.errorLogs != "") {
            logCounter = 0
            // Entries are separated by "@". For example, "a@b" sends 2 requests, and "a@" also
            // sends 2, the second with an empty log, because split keeps trailing empty strings.
            val errLogs = PrefsHelperB.errorLogs.split("@")
            for (log in errLogs) {
                // Throws if the token was cleared before the logs are sent.
                val payload = ErrorLogPayload(PrefsHelperB.token!!, log, "android")
                ApiClientGolang().getApiServiceGolang().sendErrorLog(payload)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<CommonResponse> {
                        override fun onSubscribe(d: Disposable) {
                            f(d)
                        }

                        @SuppressLint("SimpleDateFormat")
                        override fun onNext(t: CommonResponse) {
                            // Success and failure both count, so logCounter reaches errLogs.size
                            // once every request has finished, whatever the outcome.
                            ++logCounter
                            checkIfLogDone(errLogs.size)
                        }

                        override fun onError(e: Throwable) {
                            ++logCounter
                            checkIfLogDone(errLogs.size)
                        }

                        override fun onComplete() {

                        }

                    })
            }
        }
    }

    private fun sendTokenFirebase() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isComplete) {
                val firebaseToken = task.result.toString()
                val payload = FirebasePayload(PrefsHelperB.token!!, firebaseToken)
                ApiClientLogin().getApiServiceLogin().saveFirebaseToken(payload)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<ResponseBody> {
                        override fun onSubscribe(d: Disposable) {
                            f(d)
                        }

                        override fun onNext(t: ResponseBody) {
                            val obj = JSONObject(t.string())
                            "NEXT: $obj"
                        }

                        override fun onError(e: Throwable) {
                            "ERROR: $e"
                            // Overwrites any pending error log entries with this single one.
                            PrefsHelperB.errorLogs = "Error: ${e} / Endpoint: auth/setFirebaseToken / Payload : ${Gson().toJson(payload)}"
                        }

                        override fun onComplete() {

                        }
                    })

            }
        }
    }

    private fun setAppsVersion(appsVersion: JSONObject) {
        try {
            val recentVersion = appsVersion.getString("version")
            val isForceUpdate = appsVersion.getString("force_update")
            // Same literal as the version sent in the getProfile payload. Both must change
            // together.
            if (validate(recentVersion, "2.6.5")) {
                // Showing a dialog on a finishing activity can fail, so the update prompt is
                // skipped in that case.
                if (!isFinishing)
                    dialogNewerVersion(isForceUpdate)
            } else {
                setProfilePictureIfFaceRecognition()
            }
        } catch (e: Exception) {
            setProfilePictureIfFaceRecognition()
        }
    }
}
