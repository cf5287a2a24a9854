package com.solroren.lm.wmsmobile.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.model.Record
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveBalanceResponse
import com.solroren.lm.wmsmobile.ui.adapter.CardAttendanceAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.SocketTimeoutException
import java.util.ArrayList
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Landing screen. Each request here is subscribed on the IO scheduler and observed on the main
 * thread, so every callback may touch views directly.
 */
class LandingPageActivity : BaseActivity(), View.OnClickListener {

    @SuppressLint("SetTextI18n")
    private fun retrofitLeaveBalance () {
        val payload = PrefsHelperB.token
        // No request is made when the token or cusId is null; the leave views then keep whatever
        // they already show.
        if (payload != null) {
            val cusId = PrefsHelperB.cusId
            if (cusId != null) {
                val api = ApiClient().apiService
                api
                    .getLeaveBalance(payload,
                                    if (cusId == "") 0 else Integer.parseInt(cusId)
                      )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<LeaveBalanceResponse> {
                        override fun onComplete() {}

                        override fun onError(e: Throwable) {
                            // On failure only the error log is written; the stored leave values
                            // and the views are left as they were.
                            PrefsHelperB.errorLogs = "Error: $e / Endpoint: leave-setting/get-balance / Payload : ${Gson().toJson(payload)}"
                        }

                        override fun onSubscribe(d: Disposable) {
                            f(d)
                        }

                        override fun onNext(t: LeaveBalanceResponse) {
                            // Any code other than 200 leaves the stored values and the views
                            // unchanged.
                            if (t.response_code == 200 ) {
                                PrefsHelperB.leaveBalance = t.total.toString()
                                PrefsHelperB.leaveQuota = t.data.toString()
                                PrefsHelperB.leaveEntitle = t.entitlement.toString()
                                PrefsHelperB.leaveTaken = t.taken.toString()

                                // Strips ".0" so a whole-number double reads as an integer: "12.0"
                                // becomes "12", while "1.5" stays as it is.
                                findViewById<TextView>(R.id.tv_leave_balance).text = PrefsHelperB.leaveBalance.replace(".0","")
                                findViewById<TextView>(R.id.tv_leave_quota).text = PrefsHelperB.leaveQuota.replace(".0","")
                                findViewById<TextView>(R.id.tv_leave_entitle).text = PrefsHelperB.leaveEntitle.replace(".0","")
                                findViewById<TextView>(R.id.tv_leave_taken).text = PrefsHelperB.leaveTaken.replace(".0","")
                            }
                        }
                    })
            }
        }
    }

    private fun retrofitPerdayRecord(rv: RecyclerView, cardAttendanceAdapter: CardAttendanceAdapter?, dialog: AlertDialog, avl: AVLoadingIndicatorView) {
        records.clear()

        // The !! throws before the request when no adapter is passed. The adapter is told right
        // after the clear that the list changed.
        cardAttendanceAdapter!!.notifyDataSetChanged()
        val api = ApiClient().apiService
        api.listRecord(getParamRecord())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    f(d)
                }

                override fun onNext(t: ResponseBody) {
                    avl.hide()

                    // An OkHttp body can be read only once, so the text is kept in response and
                    // parsed from there.
                    val response = t.string()
                    val jsonObject = JSONObject(response)
                    jsonObject.getString("message")
                    // getString converts a numeric code to text, so both 200 and "200" match. For
                    // other codes only the spinner is hidden, and the dialog stays open.
                    if (jsonObject.getString("response_code") == "200"){
                        val data = jsonObject.getJSONObject("data")
                        data.toString()

                        val detail = data.getJSONArray("detail")
                        detail.length().toString()

                        // With no entries the user is told there are no records and the dialog
                        // closes. With entries the dialog stays open to show the list.
                        if (detail.length() > 0) {
                            // One datetime from "data" is shared by every record of the day.
                            val datetime = data.getString("datetime")
                            for (i in 0 until  detail.length()){
                                val obj = detail.getJSONObject(i)
                                val image = obj.getString("images")
                                val time = obj.getString("hour")
                                val location = obj.getString("location")
                                val remark = obj.getString("remark")
                                val category = obj.getString("category")
                                val att_url = obj.getString("attachment")
                                val idAtt = obj.getString("account_id")

                                val rec = Record()
                                rec.setRecordImage(image)
                                rec.setRecordDate(datetime)
                                rec.setRecordTime(time)
                                rec.setRecordLocation(location)
                                rec.setRecordRemark(remark)
                                rec.setRecordAttachment(att_url)
                                rec.setCategory(category)
                                // A record counts as the user's own when its account_id equals the
                                // stored accountId.
                                rec.setSelf(idAtt ==  PrefsHelperB.accountId)
                                records.add(rec)
                                rv.adapter = cardAttendanceAdapter
                            }
                        }else {
                            dialogOK(getString(R.string.no_attendance_record))
                            dialog.dismiss()
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    avl.hide()
                    dialog.dismiss()
                    val message = e.message
                    // A null message shows no dialog and writes no error log.
                    if (message != null) {
                        dialogOK(message)
                        PrefsHelperB.errorLogs = "Error: $e / Endpoint: attendance/history / Payload : ${Gson().toJson(getParamRecord())}"
                    }
                }
            })
    }

    private val records = ArrayList<Record>()

    private var sUrlImage: String? = null
    private var getURLImage: String = ""

    private var allowFR: String? = null
    private var isDialogDeactive: Boolean = false
    private var dialogOK: AlertDialog? = null
    private var userImei: String? = null
    private var isNoShift = false
    private fun retrofitReadProfile(ivProfile: ImageView?) {
        // A missing key yields null, and null.toString() sends the text "null" to the server.
        val timezone_id = AppInfo.timezoneIdOffset["timezone_id"]
        val timezone = AppInfo.timezoneIdOffset["timezone"]

        val token = PrefsHelperB.token
        "token: $token"
        // The !! throws NullPointerException when no token is stored.
        ApiClient().apiService.readProfile(token!!,"android", timezone_id.toString(), timezone.toString(), "2.6.5")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onComplete() {
                    // This runs only after a successful stream, after onNext. userImei is assigned
                    // only in the "200" branch; for other codes it keeps its earlier value, which
                    // starts as null.
                    if (userImei == deviceId_2) {
                        ": $userImei".toString()
                        isAllowedCheck()
                        isAllowModuleCheck()

                        sendErrorLogs()
                    } else {
                        //dialog ok user deactive
                        if (!isDialogDeactive) {
                            AppInfo.showUserDeactive(this@LandingPageActivity)
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                    // A timeout gets a fixed retry message; every other error shows its own
                    // message.
                    if (e is SocketTimeoutException) {
                        Toast.makeText(
                            this@LandingPageActivity,
                            "Timeout / Please try again",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else Toast.makeText(
                        this@LandingPageActivity,
                        "onError Profile:" + e.message,
                        Toast.LENGTH_SHORT
                    ).show()
                    PrefsHelperB.errorLogs =
                        "Error: $e / Endpoint: getProfile / Payload : ${Gson().toJson(PrefsHelperB.token)}"
                }

                override fun onSubscribe(d: Disposable) {
                    f(d)
                }

                override fun onNext(data: ResponseBody) {
                    // The loading dialog is dismissed before any parsing, so it closes whatever
                    // the body contains.
                    dismissLoadingDialog()
                    val res = data.string()
                    val obj = JSONObject(res)
                    val response_code = obj.getString("response_code")
                    val message = obj.getString("message")
                    when (response_code) {
                        "200" -> {

                            val objData = obj.getJSONObject("data")
                            sUrlImage = objData.getString("user_image")
                            val url = sUrlImage
                            if (url != null) {
                                val ivProfile2 = ivProfile
                                // An empty user_image falls back to the bundled avatar; otherwise
                                // the image is loaded from the URL. Either way the URL is stored.
                                if (url.isEmpty()) {
                                    ivProfile2?.setImageDrawable(
                                        ContextCompat.getDrawable(
                                            this@LandingPageActivity,
                                            R.drawable.user_profile
                                        )
                                    )
                                } else {
                                    glideURL(sUrlImage, ivProfile2)
                                }
                                PrefsHelperB.userImage = url
                                getURLImage = url
                            }
                            val username = objData.getString("user_fullname")
                            val userId = objData.getString("mem_nip")
                            val userPosition = objData.getString("user_position")
                            val userEmail = objData.getString("user_email")
                            val userMobile = objData.getString("user_mobile")
                            val userPhone = objData.getString("user_phone")
                            val isOutsiteAllowed = objData.getString("is_outsite_allowed")
                            val allowPhotoAccess = objData.getString("allow_photos_access")
                            // is_approver is read as an int and the other fields as strings. A
                            // missing key makes the get call throw JSONException.
                            val isApprover = objData.getInt("is_approver")
                            val allowRecordOther = objData.getString("allow_record_other")

                            // Site List
                            val siteList = objData.getJSONArray("site_list")
                            objData.getString("server_time")
                            val attDetail = objData.getJSONObject("att_detail")
                            val appsVersion = objData.getJSONObject("mobile_version")
                            val quotes = objData.getJSONObject("splash_screen_message")
                            PrefsHelperB.verifyClaimApproval =
                                objData.getString("wms_verify_claim_approval")
                            userImei = objData.getString("user_imei")
                            allowFR = objData.getString("allow_face_recognition")

                            // Save User Fullname
                            getPrefs().name = username
                            PrefsHelperB.userFullname = username

                            //setup first user name
                            findViewById<TextView>(R.id.name_tv).setText(getString(R.string.hi) + ", " + PrefsHelperB.name + "!")

                            // setup firebase token
                            try {
                                val fb_token = objData.getString("firebase_token")
                                // sendTokenFirebase runs only for an empty firebase_token. A
                                // missing key is caught and ignored.
                                if (fb_token == "") {
                                    sendTokenFirebase()
                                }
                            } catch (e: Exception) {
                                e.toString()
                            }
                            // menu access

                            try {
                                val menu_access_mobile = objData.getJSONArray("menu_access_mobile")
                                // At least three entries are needed. Fewer entries, or a throw
                                // from setMenuAccess, drop into the catch, which turns every menu
                                // off.
                                setMenuAccess(
                                    menu_access_mobile.getJSONObject(0),
                                    menu_access_mobile.getJSONObject(1),
                                    menu_access_mobile.getJSONObject(2)
                                )
                            } catch (e: Exception) {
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

                            // contract active yes / no
                            try {
                                // A missing or non-boolean contract_active keeps the previously
                                // stored value.
                                PrefsHelperB.contractActive = objData.getBoolean("contract_active")
                            } catch (e: Exception) {
                            }
                            setListSite(siteList)
                            setCheckinStatus(attDetail)
                            setDataProfile(
                                username,
                                userId,
                                userPosition,
                                userEmail,
                                userMobile,
                                userPhone
                            )
                            setAppsVersion(appsVersion)
                            setQuote(quotes)

                            // firstLoad is set only after all the setup calls above have returned
                            // without throwing.
                            getPrefs().firstLoad = 1
                            // These are written with apply(), so the file is saved in the
                            // background. isApprover is stored as an int and the rest as strings.
                            val pref = getSharedPreferences("PREFS_PROFILE", Context.MODE_PRIVATE)
                            val editor = pref.edit()
                            editor.putString("isAllowedOutside", isOutsiteAllowed)
                            editor.putString("isAllowedCamera", allowPhotoAccess)
                            editor.putString("empPhotoUrl", sUrlImage)
                            editor.putString("empFullName", username)
                            editor.putString("empId", userId)
                            editor.putString("empPosition", userPosition)
                            editor.putString("empEmail", userEmail)
                            editor.putString("empMobile", userMobile)
                            editor.putString("empPhone", userPhone)
                            editor.putInt("isApprover", isApprover)
                            editor.putString("allowRecordOther", allowRecordOther)

                            editor.apply()
                        }
                        "503" -> gotoMaintenance()
                        "999" ->
                            //dialog ok user deactive
                            if (!isDialogDeactive) {
                                AppInfo.showUserDeactive(this@LandingPageActivity)
                            }
                        else -> if (obj.getString("message_detail") == "No workshift") {
                            isNoShift = true
                            dialogOK("Sorry, you don’t have any work shift yet. Please contact your Administrator.")
                        } else dialogOK(message)
                    }
                }
            })
    }
}
