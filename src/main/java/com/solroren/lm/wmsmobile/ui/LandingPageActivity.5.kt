package com.solroren.lm.wmsmobile.ui

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientGolang
import com.solroren.lm.wmsmobile.data.api.ApiClientLogin
import com.solroren.lm.wmsmobile.data.api.ApiService
import com.solroren.lm.wmsmobile.data.model_payload.CalendarEventPayload
import com.solroren.lm.wmsmobile.data.model_response.CalendarEventPerDate
import com.solroren.lm.wmsmobile.data.model_response.CalendarEventResponse
import com.solroren.lm.wmsmobile.data.model_response.DataCalendarEvent
import com.solroren.lm.wmsmobile.data.model_response.GenerateTokenResponse
import com.solroren.lm.wmsmobile.ui.adapter.CalendarEventListAdapter
import com.solroren.lm.wmsmobile.ui.chat.ChatActivity
import com.solroren.lm.wmsmobile.ui.login.LoginActivity
import com.solroren.lm.wmsmobile.ui.offline.OfflineListTemp
import com.solroren.lm.wmsmobile.ui.offline.SqlDatabaseOpenHelper
import com.solroren.lm.wmsmobile.ui.task.TaskProjectActivity
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.json.JSONObject

class LandingPageActivity : BaseActivity(), View.OnClickListener {

    companion object {
        val TAG: String = LandingPageActivity::class.java.simpleName
    }

    private lateinit var sGmt: String
    /**
     * Null means no snapshot has arrived yet from the notifications listener.
     */
    private var currSnapshots: HashMap<String, *>? = null
    private var isNoShift = false
    private var isDialogDeactive = false
    private var dialogDeactive : AlertDialog? = null
    private lateinit var calEventListAdapter: CalendarEventListAdapter
    private val eventsListCalendar = arrayListOf<CalendarEventPerDate>()

    private fun listenSubmissionFirebase(){
        val secondaryApp = FirebaseApp.getInstance("secondary")
        val firebaseDatabase = FirebaseDatabase.getInstance(secondaryApp)
        val myRef: Query = firebaseDatabase.getReference("submission/${PrefsHelperB.cusId}/${PrefsHelperB.accountId}/notifications")
        val postListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if(null != dataSnapshot.value){
                    val snapshotModelHashMap = dataSnapshot.value as HashMap<String, *>
                    // The first snapshot delivered is only stored as a baseline; the submission
                    // and approval totals are refetched only when a later snapshot differs from
                    // it.
                    if(null == currSnapshots){
                        currSnapshots = snapshotModelHashMap
                    }else{
                        if(null != currSnapshots && currSnapshots != snapshotModelHashMap){
                            currSnapshots = snapshotModelHashMap
                            getTotalSubmission()
                            getTotalApproval()
                        }
                    }
                }else{
                    // An empty notifications node becomes an empty map rather than null, so the
                    // next non-empty snapshot counts as a change and triggers a refresh instead of
                    // becoming a silent baseline.
                    currSnapshots = hashMapOf<String, Any?>()
                }
            }
            override fun onCancelled(databaseError: DatabaseError) {
                Log.w("LISTEN", "Failed to read value.", databaseError.toException())
            }
        }
        myRef.addValueEventListener(postListener)
    }

    private fun logout(){
        // Prefs are cleared before LoginActivity starts, so the next screen finds no stored
        // session.
        this.getPrefs().clear()
        this.dialogDeactive?.dismiss()
        startActivity(Intent(this@LandingPageActivity, LoginActivity::class.java).apply {
            // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return to this
            // screen after logout.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
    }

    private fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_profile -> {
                val intent1 = Intent(this, PersonalDetailActivity::class.java)
                intent1.putExtra("IS_PROFILE_PIC", false)
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // PersonalDetailActivity is started with request code 7.
                startActivityForResult(intent1, 7)
                overridePendingTransition(0, 0)
            }
            R.id.nav_task -> {
                val intent1 = Intent(this, TaskProjectActivity::class.java)
                intent1.putExtra("isNavigation", true)
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent1)
                overridePendingTransition(0, 0)
            }
            R.id.nav_chat -> {
                val intent1 = Intent(this, ChatActivity::class.java)
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent1)
                overridePendingTransition(0, 0)
            }
        }
        return false
    }

    /**
     * The market scheme needs a store app; when no activity handles it, the web store URL is
     * opened instead.
     */
    private fun openAppstore() {
        val appPackageName = packageName
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$appPackageName")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                )
            )
        }
    }
    @SuppressLint("SetTextI18n")
    private fun openOfflineScreen() {
        findViewById<RelativeLayout>(R.id.relativeEnabled).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.relativeDisabled).visibility = View.VISIBLE
        val db = SqlDatabaseOpenHelper(this, null)
        val cursor = db.allRecord
        // The offline-records button appears only when at least one stored record exists, and its
        // label shows the count.
        if (cursor != null && cursor.count > 0) {
            findViewById<LinearLayout>(R.id.buttonList)?.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.buttonList)?.setOnClickListener {
                val intent =
                    Intent(this@LandingPageActivity, OfflineListTemp::class.java)
                startActivity(intent)
            }
            findViewById<TextView>(R.id.buttonListText)?.text =
                getString(R.string.you_have) + " " + cursor.count + " " + getString(R.string.offline_record_text)
        }
        // The helper is closed once the record count has been read.
        db.close()
    }

    private fun refreshConnectionClick(){
        findViewById<LinearLayout>(R.id.buttonRefresh).setOnClickListener {
            connectionCheck(true)
        }
        findViewById<LinearLayout>(R.id.buttonRecord).setOnClickListener {
            gotoRecordOffline()
        }
    }

    private fun refreshPage(){
        // Restarts this screen with its original intent and extras.
        this.finish()
        startActivity(intent);
    }

    private fun resumeFunction(){
        // Clock, chat badge and token refresh run only while online; offline, nothing is
        // refreshed.
        if(AppInfo.isOnline(this)){
            setTimeAndClock()
            checkChatBadge()
            retrofitGenerateToken()
        }
    }

    /**
     * Does nothing unless both a token and a customer id are stored.
     */
    private fun retrofitCalendar(){
        val sTKN = PrefsHelperB.token
        if(null != sTKN){
            val customerId : String? = PrefsHelperB.cusId
            // An empty id is skipped before toInt, which throws on it; a non-numeric id would
            // still throw there.
            if(null != customerId && customerId != ""){
                val cusId = customerId.toInt()
                val range7Days = get7DaysRange()
                val body1 = CalendarEventPayload(sTKN, cusId, range7Days)
                ApiClientGolang().getApiServiceGolang().getEvents(body1)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<CalendarEventResponse> {
                        override fun onSubscribe(d: Disposable) {
                            f(d)
                        }

                        override fun onError(e: Throwable) {
                            // The token is left out of the logged payload
                            val es = "Error: " + e + " / " + "Endpoint: get-event / " + "Payload : " + Gson().toJson(CalendarEventPayload("<hidden>", cusId, range7Days))
                            PrefsHelperB.setErrorLogs(es)
                        }

                        @SuppressLint("SimpleDateFormat")
                        override fun onNext(t: CalendarEventResponse) {
                            if(t.response_code == 200) {
                                // The list is rebuilt from scratch on each 200 response, so
                                // repeated responses do not append duplicate days.
                                eventsListCalendar.clear()
                                findViewById<LinearLayout>(R.id.wrapper_calendar_event).visibility = View.VISIBLE
                                // This shadows the payload range; each day from get7Days gets an
                                // entry, even one with an empty event list.
                                val range7Days = get7Days()

                                range7Days.forEach { day ->
                                    val event = arrayListOf<DataCalendarEvent>()
                                    // Only the last five characters are compared, so dates that
                                    // differ only earlier in the string fall on the same day; for
                                    // example "2023-01-05" and "2024-01-05" both end in "01-05".
                                    if (t.data.isNotEmpty()) {
                                        // Events are matched to the day by their last five characters
                                        val rangeEvent = t.data.filter { it.event_date.takeLast(5) == (day.takeLast(5)) }
                                        if (rangeEvent.isNotEmpty()) {
                                            for (data in rangeEvent) {
                                                event.add(data)
                                            }
                                        }
                                    }
                                    eventsListCalendar.add(
                                        CalendarEventPerDate(day, event)
                                    )
                                }

                                calEventListAdapter.setList(eventsListCalendar)
                            }
                        }

                        override fun onComplete() {}

                    })
            }
        }
    }

    private fun retrofitCheckinStatus(){
        val mApiService: ApiService = ApiClient().getApiService()
        // Requires a stored token; a null one throws here.
        val sTKN = PrefsHelperB.token!!
        mApiService.loadStatusCheckin(sTKN, sGmt)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onComplete() {
                    // The loading dialog is dismissed here only on normal completion.
                    dismissLoadingDialog()
                }

                override fun onSubscribe(d: Disposable) {
                    f(d)
                }

                override fun onError(e: Throwable) {
                    showSnackLong("onError CheckinStatus : ${e.message}")
                    val err = "Error: " + e + " / " + "Endpoint: attDetail / " + "Payload : " + Gson().toJson(sGmt)
                    PrefsHelperB.setErrorLogs(err)
                }

                @SuppressLint("SimpleDateFormat")
                override fun onNext(t: ResponseBody) {
                    // The body can be read only once, so the string is kept and parsed from here.
                    val responseBody: String = t.string()
                    val jsonRootObject = JSONObject(responseBody)
                    // The code is compared as the string "200" because getString also returns a
                    // numeric value as text.
                    val responseCode = jsonRootObject.getString("response_code")
                    val message = jsonRootObject.getString("message")

                    if(responseCode == "200"){
                        val objData = jsonRootObject.getJSONObject("data")
                        setCheckinStatus(objData)
                    }else{
                        // A non-200 reply is expected to carry message_detail; getString throws if
                        // it is absent.
                        val detailMessage = jsonRootObject.getString("message_detail")
                        if(detailMessage == "Your account is not active!"){
                            // The deactivated dialog is shown only while isDialogDeactive is
                            // false.
                            if(!isDialogDeactive){
                                AppInfo.showUserDeactive(this@LandingPageActivity)
                            }
                        }else{
                            // isNoShift records that the server reported no work shift for this
                            // account.
                            if(detailMessage == "No workshift"){
                                isNoShift = true
                                Snackbar.make(findViewById<LinearLayout>(R.id.rootView), "Sorry, you don’t have any work shift yet. Please contact your Administrator.", Snackbar.LENGTH_LONG).show()
                            }else{
                                Snackbar.make(findViewById<LinearLayout>(R.id.rootView), message, Snackbar.LENGTH_LONG).show()
                            }
                        }
                    }
                }
        })
    }

    private fun retrofitGenerateToken(){
        val sTKN = PrefsHelperB.token
        val accountId = PrefsHelperB.accountId
        if(null != sTKN && null != accountId){
            val mApiService = ApiClientLogin().getApiServiceLogin()
            mApiService.generateToken(sTKN, accountId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<GenerateTokenResponse> {
                    override fun onComplete() {

                    }
                    override fun onSubscribe(d: Disposable) {
                        f(d)
                    }
                    override fun onError(e: Throwable) {
                        // The loading dialog is dismissed on failure; the success path does not
                        // dismiss it here.
                        dismissLoadingDialog()
                        // The token itself is not written to the error log
                        val es = "Error: " + e + " / " + "Endpoint: generate-token / " + "Payload : <hidden>"
                        PrefsHelperB.setErrorLogs(es)
                    }
                    override fun onNext(t: GenerateTokenResponse) {
                        // Code 999 means a deactivated account; any other code is ignored without
                        // feedback.
                        when (t.response_code) {
                            200 -> {
                                val wmsToken = t.wms_token
                                // The new token and the first-generate flag are saved before
                                // essentialFunction runs, so prefs already hold them when it
                                // starts.
                                this@LandingPageActivity.getPrefs().setAuthorization(wmsToken)
                                this@LandingPageActivity.getPrefs().setFirstGenerate(1)
                                essentialFunction()
                            }
                            999 -> {
                                if(!isDialogDeactive){
                                    AppInfo.showUserDeactive(this@LandingPageActivity)
                                }
                            }
                        }
                    }
                })
        }
    }
}
