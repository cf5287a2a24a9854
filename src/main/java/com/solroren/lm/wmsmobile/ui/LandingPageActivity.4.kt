package com.solroren.lm.wmsmobile.ui

import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClientGolang
import com.solroren.lm.wmsmobile.data.model_payload.GetRoomPayload
import com.solroren.lm.wmsmobile.data.model_payload.TotalRequestPayload
import com.solroren.lm.wmsmobile.data.model_payload.TotalSubmissionPayload
import com.solroren.lm.wmsmobile.data.model_response.approval.ApprovalResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.GetTotalUnreadResponse
import com.solroren.lm.wmsmobile.ui.announcement.AnnouncementActivity
import com.solroren.lm.wmsmobile.ui.approval.ApprovalActivity
import com.solroren.lm.wmsmobile.ui.attendance.AttendanceRecordActivity
import com.solroren.lm.wmsmobile.ui.attendancerecord.RecordTimeActivity
import com.solroren.lm.wmsmobile.ui.blog.BlogActivity
import com.solroren.lm.wmsmobile.ui.businesstrip.BusinessTripActivity
import com.solroren.lm.wmsmobile.ui.calendar.CalendarActivity
import com.solroren.lm.wmsmobile.ui.claim.ClaimActivity
import com.solroren.lm.wmsmobile.ui.companydocument.CompanyDocumentActivity
import com.solroren.lm.wmsmobile.ui.exceptional.ExceptionalActivity
import com.solroren.lm.wmsmobile.ui.goal.GoalActivity
import com.solroren.lm.wmsmobile.ui.leave.LeaveActivity
import com.solroren.lm.wmsmobile.ui.offline.OfflineList
import com.solroren.lm.wmsmobile.ui.offline.RecordOffline
import com.solroren.lm.wmsmobile.ui.overtime.OvertimeActivity
import com.solroren.lm.wmsmobile.ui.overtimerequisition.OvtRequisitionMenuActivity
import com.solroren.lm.wmsmobile.ui.task.TaskProjectActivity
import com.solroren.lm.wmsmobile.ui.task.TaskSummaryActivity
import com.solroren.lm.wmsmobile.ui.team.TeamActivity
import com.solroren.lm.wmsmobile.ui.visit.VisitRequestActivity
import com.solroren.lm.wmsmobile.ui.workshift.WorkShiftActivity
import com.solroren.lm.wmsmobile.utilities.PrefsHelper
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Home screen: shows clock times, connection state, request badges and a pager of calendar pages,
 * and opens the feature screens.
 */
class LandingPageActivity : BaseActivity(), View.OnClickListener {

    private var date : String? = null

    private val prefs by lazy { PrefsHelper(this) }

    private var currentShift : JSONObject? = null

    private var allowOut: String? = ""
    private var allowCamera: String? = ""

    private var isPaused = false
    private var pingo: Thread? = null
    private var theOverdue = 0
    private var theUnscheduled = 0
    private var theDuesoon = 0
    /**
     * Index of the calendar ViewPager2 page; prevCalendarPage and nextCalendarPage keep it within
     * 0..6, so seven pages are reachable by these buttons.
     */
    private var calPosition = 0

    private fun prevCalendarPage(activity: LandingPageActivity, view: View) {
        // Stops at the first page, so a tap on page 0 does nothing.
        if(activity.calPosition > 0) {
            activity.calPosition-=1
            activity.findViewById<ViewPager2>(R.id.calendar_view_pager).setCurrentItem(activity.calPosition,true)
        }
    }

    private fun nextCalendarPage(activity: LandingPageActivity, view: View) {
        // Upper bound 6 is the last page; from 5 one tap reaches 6, and further taps are ignored.
        if(activity.calPosition < 6) {
            activity.calPosition+=1
            activity.findViewById<ViewPager2>(R.id.calendar_view_pager).setCurrentItem(activity.calPosition,true)
        }
    }

    private fun openCalendarFromMenu(activity: LandingPageActivity, view: View) {
        activity.gotoCalendar()
    }

    private fun openTaskSummaryFromMenu(activity: LandingPageActivity, view: View) {
        activity.gotoTaskSummary()
    }

    /**
     * Values are nullable because date and the stored account id may be unset; a null goes into
     * the map as is.
     */
    private fun getParamRecord(): HashMap<String, String?> {
        var params = hashMapOf(
            "token" to PrefsHelperB.token,
            "account_id" to prefs.accountId,
            "date_time" to date
        )
        "getParamRecord $params"
        return params
    }

    /**
     * An empty string means no clock time is stored, since "" is also the default for a missing
     * key.
     */
    private fun getPrefsFristLastClock(){
        val prefProfile = getSharedPreferences("PREFS_PROFILE", MODE_PRIVATE)
        val firstLastClock = prefProfile.getString("firstLastClock", "")

        if (firstLastClock != ""){
            // The first time is filled only while it still shows "--:--", but the last time is
            // always overwritten. With "08:05" stored and a first time of "07:58", only the last
            // time becomes "08:05".
            if (findViewById<TextView>(R.id.tvFirstTime).text == "--:--"){
                findViewById<TextView>(R.id.tvFirstTime).text = firstLastClock
            }
            findViewById<TextView>(R.id.tvLastTime).text = firstLastClock
        }
    }

    private fun isAllowModuleCheck() {
        getModules()
        updateListSubmission()
        updateListApproval()
    }

    private fun isAllowedCheck() {
        val shprGetFT = getSharedPreferences("PREFS_PROFILE", MODE_PRIVATE)
        // Both flags default to "N" when the key is absent.
        allowOut = shprGetFT.getString("isAllowedOutside","N")
        allowCamera = shprGetFT.getString("isAllowedCamera","N")
    }

    private fun initPingSolroren() {
        // Runs on the IO dispatcher so the network call stays off the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            connectingToServer()
        }
    }

    // Polls the server every 2.5 s while not paused and colours the connection indicator.
    private fun initPingGoogle() {
        // The null check means a second call does not start another thread.
        if (pingo == null) {
            pingo = Thread {
                // The loop ends only through the InterruptedException branch below.
                while (true) {
                    if (isPaused) continue
                    val conn = URL("https://ping-host.example/").openConnection() as HttpURLConnection
                    conn.setRequestProperty("User-Agent", "Android Application:2.6.5")
                    // Asks for the socket to be closed after each poll, so every poll opens a new
                    // connection.
                    conn.setRequestProperty("Connection", "close")
                    // A connection not made within 1.5 s throws and is shown as offline.
                    conn.connectTimeout = 1500
                    try {
                        conn.connect()
                        // Any status other than 200, redirects included, counts as offline.
                        if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                            // Views may only be touched on the main thread.
                            runOnUiThread {
                                findViewById<LinearLayout>(R.id.ll_connection).setBackgroundResource(R.drawable.cornerfull_green_5dp)
                                // The indicator colour is still set, but setPing is skipped once
                                // the activity is finishing.
                                if (!isFinishing)
                                    setPing(false)
                            }
                        } else {
                            runOnUiThread {
                                findViewById<LinearLayout>(R.id.ll_connection).setBackgroundResource(R.drawable.cornerfull_red_5dp)

                                if (!isFinishing)
                                    setPing(true)
                            }
                        }
                    } catch (e: Throwable) {
                        runOnUiThread {
                            findViewById<LinearLayout>(R.id.ll_connection).setBackgroundResource(R.drawable.cornerfull_red_5dp)

                            if (!isFinishing)
                                setPing(true)
                        }
                        e is SocketTimeoutException
                    }
                    try {
                        Thread.sleep(2500)
                    } catch (e: InterruptedException) {
                        // Interrupting the thread during its sleep is what stops the polling.
                        break
                    }
                }
            }
            pingo?.start()
        }
    }

    private fun getTotalApproval() {
        // Returns quietly when the token or customer id is missing. cusId must be a decimal
        // integer string, because toInt() throws NumberFormatException otherwise.
        val token = PrefsHelperB.token ?: return
        val cusId = PrefsHelperB.cusId ?: return
        if (cusId == "") return
        val dataToApp = TotalRequestPayload(
            token, cusId.toInt(), 2)

        ApiClientGolang().apiServiceGolang
            .totalRequest(dataToApp)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ApprovalResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(t: ApprovalResponse) {
                    // Any other responseCode leaves the badge as it was and logs nothing.
                    if (t.responseCode == 200) {

                        val dataApprove = t.data
                        setNotifApproval(dataApprove)
                    }
                }

                override fun onError(e: Throwable) {
                    e.message.toString()
                    // The log text names the endpoint and the JSON payload, so a failure can be
                    // traced to its request.
                    val str = "Error: $e / Endpoint: total-request / Payload : ${Gson().toJson(dataToApp)}"
                    PrefsHelperB.errorLogs = str
                }

                override fun onComplete() {

                }
            })
    }

    private fun getTotalSubmission() {
        val token = PrefsHelperB.token ?: return
        val cusId = PrefsHelperB.cusId ?: return
        // Unlike getTotalApproval, this also returns when the token is an empty string.
        if (token == "" || cusId == "") return

        val dataSubmitted = TotalSubmissionPayload(token, cusId.toInt())
        ApiClientGolang().apiServiceGolang
            .totalSubmission(dataSubmitted)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ApprovalResponse> {

                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)

                }

                override fun onNext(t: ApprovalResponse) {
                    if (t.responseCode == 200) {
                        val dataApprove = t.data
                        setNotifSubmission(dataApprove)
                    }
                }

                override fun onError(e: Throwable) {
                    val str = "Error: $e / Endpoint: total-submission / Payload : ${Gson().toJson(dataSubmitted)}"
                    PrefsHelperB.errorLogs = str
                }

                override fun onComplete() {

                }
            })

    }

    private fun getTotalUnread(){
        val cusId = PrefsHelperB.cusId ?: return
        if (cusId == "") return

        val payload = GetRoomPayload(
            cusId.toInt()
        )
        ApiClientGolang().apiServiceGolang
            .getTotalUnread(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetTotalUnreadResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                // No responseCode check here: whatever data arrives is stored.
                override fun onNext(t: GetTotalUnreadResponse) {
                    // Stored before checkChatBadge is called, so the badge runs after the new
                    // total is set.
                    PrefsHelperB.totalUnread = t.data
                    checkChatBadge()
                }

                override fun onError(e: Throwable) {
                    val str = "Error: $e / Endpoint: message/total-unread-all / Payload : ${
                        Gson().toJson(
                            PrefsHelperB.cusId
                        )
                    }"
                    PrefsHelperB.errorLogs = str
                }

                override fun onComplete() {
                }
            })
    }

    /**
     * ivProfile must not be null, or the !! throws. With the application context, the load is tied
     * to the application's lifecycle rather than this activity's.
     */
    private fun glideURL(s_url_image: String?, ivProfile: ImageView?) {
        lateinit var requestBuilder: RequestBuilder<Drawable>
        requestBuilder = Glide.with(applicationContext)
            .load(s_url_image)
            .apply(RequestOptions()
                .circleCrop()
                .dontAnimate()
                .placeholder(R.drawable.user_profile))
        requestBuilder.into(ivProfile!!)
    }

    private fun gotoAnnouncement() {
        startActivity(Intent(this, AnnouncementActivity::class.java))
    }

    private fun gotoApproval() {
        startActivity(Intent(this, ApprovalActivity::class.java))
    }

    private fun gotoAttendanceRecord() {
        startActivity(Intent(this, AttendanceRecordActivity::class.java))
    }

    private fun gotoBlog() {
        startActivity(Intent(this, BlogActivity::class.java))
    }

    private fun gotoBusinessTrip() {
        val intent = Intent(applicationContext, BusinessTripActivity::class.java)
        // Passing false keeps the shared screen out of approval mode. Claim, leave, overtime and
        // timesheet set the same extra.
        intent.putExtra("IS_APPROVAL", false)
        startActivity(intent)
    }

    private fun gotoCalendar() {
        startActivity(Intent(this, CalendarActivity::class.java))
    }

    private fun gotoClaim() {
        val intent = Intent(applicationContext, ClaimActivity::class.java)
        intent.putExtra("IS_APPROVAL", false)
        startActivity(intent)
    }

    private fun gotoCompanyDocument() {
        startActivity(Intent(this, CompanyDocumentActivity::class.java))
    }

    private fun gotoGoals() {
        startActivity(Intent(applicationContext, GoalActivity::class.java))
    }

    private fun gotoLeave() {
        val intent = Intent(applicationContext, LeaveActivity::class.java)
        intent.putExtra("IS_APPROVAL", false)
        startActivity(intent)
    }

    private fun gotoMaintenance() {
        // The dialog is dismissed before finish() so it is not left on a closing window.
        dismissLoadingDialog()
        finish()
        val intent = Intent(this, MaintenanceActivity::class.java)
        startActivity(intent)
    }

    private fun gotoOfflineList() {
        startActivity(Intent(this, OfflineList::class.java))
    }

    private fun gotoOvertime() {
        val intent = Intent(applicationContext, OvertimeActivity::class.java)
        intent.putExtra("IS_APPROVAL", false)
        startActivity(intent)
    }

    private fun gotoOvertimeRequisition() {
        startActivity(Intent(applicationContext, OvtRequisitionMenuActivity::class.java))
    }

    private fun gotoPersonalDetail(isPP: Boolean) {
        val intent = Intent(this, PersonalDetailActivity::class.java)
        intent.putExtra("IS_PROFILE_PIC",isPP)
        // Request code 7 tells this result apart from the record-time result (6).
        // overridePendingTransition(0,0) removes the transition animation.
        startActivityForResult(intent, 7)
        overridePendingTransition(0,0)
    }

    private fun gotoRecordOffline() {
        startActivity(Intent(this, RecordOffline::class.java))
    }

    private fun gotoRecordTime(){
        val intent = Intent(this, RecordTimeActivity::class.java)
        // A null currentShift is sent as the string "null", not as a missing extra.
        intent.putExtra(
            "current_shift",
            currentShift.toString()
        )
        startActivityForResult(intent, 6)
    }

    private fun gotoTask() {
        startActivity(Intent(this, TaskProjectActivity::class.java))
    }

    private fun gotoTaskSummary() {
        val intent = Intent(this, TaskSummaryActivity::class.java)
        intent.putExtra("isDashboard",false)
        // The counts are those from the last load, and stay 0 until one has been set.
        intent.putExtra("duesoon",theDuesoon)
        intent.putExtra("overdue",theOverdue)
        intent.putExtra("unscheduled",theUnscheduled)
        startActivity(intent)
    }

    private fun gotoTeamActivity() {
        startActivity(Intent(this, TeamActivity::class.java))
    }

    private fun gotoTimesheet() {
        val intent = Intent(applicationContext, ExceptionalActivity::class.java)
        intent.putExtra("IS_APPROVAL", false)
        startActivity(intent)
    }

    private fun gotoVisitRequest() {
        startActivity(Intent(this, VisitRequestActivity::class.java))
    }

    private fun gotoWorkShift() {
        startActivity(Intent(this, WorkShiftActivity::class.java))
    }

}
