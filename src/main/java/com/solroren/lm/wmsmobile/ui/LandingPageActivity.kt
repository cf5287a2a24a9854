/*
 * Runs the home screen shown after login. It builds the request and information grids from the
 * menu-access flags in PrefsHelperB, fills the attendance, leave, calendar and due-soon panels
 * from REST calls, and switches between the online layout (relativeEnabled) and the offline one
 * (relativeDisabled). A connectivity broadcast calls connectionCheck, which either runs
 * baseFunction or opens the offline panel. resumeFunction runs from onResume and from later
 * checks; it refreshes the token, and only a 200 from that refresh starts essentialFunction and
 * the profile, counts and satisfaction requests behind it. Ping results pass through setPing,
 * whose three-result history decides when the weak-connection or back-online dialog appears.
 * Request failures are written to PrefsHelperB.errorLogs, which sendErrorLogs uploads after a
 * profile load.
 */
package com.solroren.lm.wmsmobile.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientGolang
import com.solroren.lm.wmsmobile.data.api.ApiClientLogin
import com.solroren.lm.wmsmobile.data.api.ApiService
import com.solroren.lm.wmsmobile.data.model.Feature
import com.solroren.lm.wmsmobile.data.model.Record
import com.solroren.lm.wmsmobile.data.model_payload.BatteryPayload
import com.solroren.lm.wmsmobile.data.model_payload.CalendarEventPayload
import com.solroren.lm.wmsmobile.data.model_payload.ErrorLogPayload
import com.solroren.lm.wmsmobile.data.model_payload.FirebasePayload
import com.solroren.lm.wmsmobile.data.model_payload.GetDueSoonPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetProfilePayload
import com.solroren.lm.wmsmobile.data.model_payload.GetRoomPayload
import com.solroren.lm.wmsmobile.data.model_payload.SatisfactionCheckPayload
import com.solroren.lm.wmsmobile.data.model_payload.SatisfactionCreatePayload
import com.solroren.lm.wmsmobile.data.model_payload.TotalRequestPayload
import com.solroren.lm.wmsmobile.data.model_payload.TotalSubmissionPayload
import com.solroren.lm.wmsmobile.data.model_response.CalendarEventPerDate
import com.solroren.lm.wmsmobile.data.model_response.CalendarEventResponse
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.DataCalendarEvent
import com.solroren.lm.wmsmobile.data.model_response.GenerateTokenResponse
import com.solroren.lm.wmsmobile.data.model_response.SatisfactionCheckResponse
import com.solroren.lm.wmsmobile.data.model_response.SatisfactionCreateResponse
import com.solroren.lm.wmsmobile.data.model_response.approval.ApprovalResponse
import com.solroren.lm.wmsmobile.data.model_response.approval.TotalData
import com.solroren.lm.wmsmobile.data.model_response.chat.GetTotalUnreadResponse
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveBalanceResponse
import com.solroren.lm.wmsmobile.data.model_response.task.DataDueSoon
import com.solroren.lm.wmsmobile.data.model_response.task.GetDueSoonResponse
import com.solroren.lm.wmsmobile.service.ForegroundService
import com.solroren.lm.wmsmobile.ui.adapter.CalendarEventListAdapter
import com.solroren.lm.wmsmobile.ui.adapter.CardAttendanceAdapter
import com.solroren.lm.wmsmobile.ui.adapter.DueSoonAdapter
import com.solroren.lm.wmsmobile.ui.adapter.GridFeatureAdapter
import com.solroren.lm.wmsmobile.ui.adapter.WrappingGridView
import com.solroren.lm.wmsmobile.ui.announcement.AnnouncementActivity
import com.solroren.lm.wmsmobile.ui.approval.ApprovalActivity
import com.solroren.lm.wmsmobile.ui.attendance.AttendanceRecordActivity
import com.solroren.lm.wmsmobile.ui.attendancerecord.RecordTimeActivity
import com.solroren.lm.wmsmobile.ui.blog.BlogActivity
import com.solroren.lm.wmsmobile.ui.businesstrip.BusinessTripActivity
import com.solroren.lm.wmsmobile.ui.calendar.CalendarActivity
import com.solroren.lm.wmsmobile.ui.chat.ChatActivity
import com.solroren.lm.wmsmobile.ui.claim.ClaimActivity
import com.solroren.lm.wmsmobile.ui.companydocument.CompanyDocumentActivity
import com.solroren.lm.wmsmobile.ui.exceptional.ExceptionalActivity
import com.solroren.lm.wmsmobile.ui.goal.GoalActivity
import com.solroren.lm.wmsmobile.ui.leave.LeaveActivity
import com.solroren.lm.wmsmobile.ui.leave.LeaveSummaryActivity
import com.solroren.lm.wmsmobile.ui.login.LoginActivity
import com.solroren.lm.wmsmobile.ui.offline.OfflineList
import com.solroren.lm.wmsmobile.ui.offline.OfflineListTemp
import com.solroren.lm.wmsmobile.ui.offline.RecordOffline
import com.solroren.lm.wmsmobile.ui.offline.SqlDatabaseOpenHelper
import com.solroren.lm.wmsmobile.ui.overtime.OvertimeActivity
import com.solroren.lm.wmsmobile.ui.overtimerequisition.OvtRequisitionMenuActivity
import com.solroren.lm.wmsmobile.ui.task.TaskDetailActivity
import com.solroren.lm.wmsmobile.ui.task.TaskProjectActivity
import com.solroren.lm.wmsmobile.ui.task.TaskSummaryActivity
import com.solroren.lm.wmsmobile.ui.team.TeamActivity
import com.solroren.lm.wmsmobile.ui.visit.VisitRequestActivity
import com.solroren.lm.wmsmobile.ui.workshift.WorkShiftActivity
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.FileUtils
import com.solroren.lm.wmsmobile.utilities.PrefsHelper
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.solroren.lm.wmsmobile.utilities.WordUtils
import com.wang.avi.AVLoadingIndicatorView
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Objects
import kotlinx.android.synthetic.main.dialog_preview3.view.atdProgress
import kotlinx.android.synthetic.main.dialog_preview3.view.recyclerView
import kotlinx.android.synthetic.main.dialog_satisfaction.view.satisfaction_remark
import kotlinx.android.synthetic.main.dialog_satisfaction.view.satisfaction_skip_btn
import kotlinx.android.synthetic.main.dialog_satisfaction.view.satisfaction_star_1
import kotlinx.android.synthetic.main.dialog_satisfaction.view.satisfaction_star_2
import kotlinx.android.synthetic.main.dialog_satisfaction.view.satisfaction_star_3
import kotlinx.android.synthetic.main.dialog_satisfaction.view.satisfaction_star_4
import kotlinx.android.synthetic.main.dialog_satisfaction.view.satisfaction_star_5
import kotlinx.android.synthetic.main.dialog_satisfaction.view.satisfaction_submit_btn
import kotlinx.android.synthetic.main.dialog_satisfaction_submit.view.satisfaction_yes_btn
import kotlinx.android.synthetic.main.dialog_version.view.relativeNo
import kotlinx.android.synthetic.main.dialog_version.view.relativeYes
import kotlinx.android.synthetic.main.dialog_version.view.tvMessage
import kotlinx.android.synthetic.main.dialog_version.view.tvNo
import kotlinx.android.synthetic.main.dialog_version.view.tvTitle
import kotlinx.android.synthetic.main.dialog_version.view.tvYes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Also serves as the click listener for the dashboard cards wired in setInitButton; onClick
 * dispatches on the clicked view's id.
 */
class LandingPageActivity : BaseActivity(), View.OnClickListener {

    companion object {
        val TAG: String = LandingPageActivity::class.java.simpleName
        /**
         * Request codes for startActivityForResult, matched in onActivityResult. RECORD_TIME_DONE
         * comes from gotoRecordTime, PERSONAL_DETAIL from gotoPersonalDetail and the profile tab,
         * and TASK_DETAIL from the due-soon list, for which onActivityResult has no branch. In
         * this class SUMMARY_DONE appears only in onActivityResult.
         */
        const val RECORD_TIME_DONE = 6
        const val SUMMARY_DONE = 5
        const val TASK_DETAIL = 10
        const val PERSONAL_DETAIL = 7
    }

    /**
     * Thread created by initPingGoogle. Once it is non-null, initPingGoogle starts no second
     * thread, and onDestroy interrupts it.
     */
    private var pingo: Thread? = null
    /**
     * Newest ping result in setPing's history: true means the ping failed (a non-200 status or an
     * exception) and false means it succeeded. It is null until the first result.
     * connectingToServer also writes it directly.
     */
    private var currPing: Boolean? = null
    /**
     * Last value read from the Firebase notifications node. listenSubmissionFirebase compares each
     * new snapshot with it and refreshes the totals only when the two differ.
     */
    private var currSnapshots: HashMap<String,*>? = null
    /**
     * Ping result one step older than currPing; setPing moves the old currPing here.
     */
    private var firstPing: Boolean? = null
    /**
     * Ping result two steps older than currPing; setPing moves the old firstPing here and drops
     * the value it held.
     */
    private var secondPing: Boolean? = null
    /**
     * PrefsHelper is built on first use, after the activity has its context; a field initializer
     * would run before attachBaseContext.
     */
    private val prefs: PrefsHelper by lazy {
        PrefsHelper(this)
    }
    /**
     * Value sent as date_time by getParamRecord. showCardDialog sets it from the PREFS_STATUS1
     * date, passed through DateUtils.parse with the two patterns used there.
     */
    private var date: String? = null
    /**
     * Offset string taken from AppInfo.timezoneIdOffset["timezone"]. It is set only by a profile
     * load made with fine-location permission, and retrofitCheckinStatus and ForegroundService
     * both receive it. Before that it is empty.
     */
    private var sGmt: String = ""
    /**
     * setTimeAndClock fills it from the device clock as yyyy-MM-dd HH:mm:ss; no server value is
     * read into it.
     */
    private var myServerDateTime: String = ""
    /**
     * isAllowedCheck reads this from PREFS_PROFILE, with "N" when the key is missing. The profile
     * response stores the key.
     */
    private var allowOut: String? = ""
    private var allowCamera: String? = ""
    /**
     * allow_face_recognition from the profile. "Y" together with an empty photo URL sends the user
     * to PersonalDetailActivity in setProfilePictureIfFaceRecognition.
     */
    private var allowFR: String? = null
    /**
     * user_imei from the profile. The profile onComplete handlers compare it with deviceId_2:
     * equal continues the session, and a different value shows the deactivation dialog.
     */
    private var userImei: String? = null
    /**
     * timezone_id, captured together with sGmt and passed to ForegroundService as an extra.
     */
    private var sTimezoneId: String? = null
    /**
     * Main-looper handler. The clock runnable reposts itself here every second, so all clock
     * updates run on the UI thread.
     */
    internal var mHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * current_shift from the Golang profile response, passed as text to RecordTimeActivity. If the
     * response carries no shift it stays null, and the extra becomes the string "null".
     */
    private var currentShift: JSONObject? = null
    /**
     * Backing list for CardAttendanceAdapter in the record dialog. retrofitPerdayRecord clears and
     * refills it, and showCardDialog hands the same instance to the adapter.
     */
    private val records: ArrayList<Record> = ArrayList()
    /**
     * Request-grid items. getModuleRequest clears and refills this one instance and returns it,
     * and the update functions set badge text on its items.
     */
    private val listRequestModule: ArrayList<Feature> = ArrayList()
    /**
     * Information-grid items, rebuilt in place by getModuleInfo and returned to the adapter.
     */
    private val listInfoModule: ArrayList<Feature> = ArrayList()
    /**
     * Adapter behind the seven-page calendar ViewPager2. retrofitCalendar hands it one
     * CalendarEventPerDate for each day.
     */
    private var calEventListAdapter: CalendarEventListAdapter = CalendarEventListAdapter()
    /**
     * One entry per day from today to six days ahead; each entry holds the events whose date
     * matches that day.
     */
    private val eventsListCalendar: ArrayList<CalendarEventPerDate> = ArrayList()
    /**
     * Items shown under the due-soon heading. setDueSoon replaces them only when the response
     * holds at least one task.
     */
    private val dueSoonLists = ArrayList<DataDueSoon>()

    /**
     * The clock runnable currently posted on mHandler. stopTime removes it from the queue, and
     * startDigitalClock stops the old one before making a new one.
     */
    private var mUpdate: Runnable? = null
    /**
     * Stars chosen in the satisfaction dialog, from 0 (none) to 5. The submit button sends the
     * rating only when this is above 0.
     */
    internal var setRating = 0

    private var adVersion: AlertDialog? = null
    /**
     * Slot shared by the offline-record, new-version and message dialogs. Only one reference is
     * kept, so closeAllDialog and the null checks in checkOfflineRecord and dialogNewerVersion all
     * act on whichever dialog last used it.
     */
    private var dialogOK: AlertDialog? = null
    /**
     * Kept so that repeated ping results do not stack a second weak-connection dialog while one is
     * showing.
     */
    private var dialogWeak: AlertDialog? = null
    /**
     * Back-online dialog, guarded the same way as dialogWeak.
     */
    private var dialogGood: AlertDialog? = null
    private var dialogSatisfaction: AlertDialog? = null
    private var dialogSatisfactionSubmit: AlertDialog? = null
    private var dialogRemark: AlertDialog? = null
    /**
     * Deactivation dialog from showUserDeactiveDialog. When isDialogDeactive is set,
     * setCheckinStatus dismisses it and reloads the page.
     */
    private var dialogDeactive: AlertDialog? = null
    /**
     * Loading spinner dialog. showLoadingDialog replaces it with a new dialog;
     * dismissLoadingDialog hides it but keeps the reference.
     */
    private var dialogAvi: AlertDialog? = null
    private lateinit var bottomSheetDialog: BottomSheetDialog
    private lateinit var auth: FirebaseAuth
    /**
     * Adapter for the information grid. updateListSubmission dereferences it with !!, so
     * getModules must have run first.
     */
    private var adapterInfoModule: GridFeatureAdapter? = null
    /**
     * Adapter for the request grid. Both update functions use it with !!, which is why onCreate
     * calls getModules before anything else.
     */
    private var adapterRequestModule: GridFeatureAdapter? = null
    private var dueSoonAdapter: DueSoonAdapter? = null
    /**
     * Current calendar page, from 0 (today) to 6. The arrow handlers change it and onPageSelected
     * keeps it in step with swipes.
     */
    private var calPosition = 0
    private var getURLImage: String = ""
    private var sUrlImage: String? = null
    /**
     * False until the first online connectionCheck. The network receiver passes it as
     * connectionCheck's tag, so every later broadcast goes through the 300 ms spinner step and no
     * longer shows the full loading dialog.
     */
    private var isConnectionResume = false
    /**
     * True while the deactivation dialog from showUserDeactiveDialog is up. The response handlers
     * check it so they do not open a second one.
     */
    private var isDialogDeactive = false
    /**
     * Set when the server reports "No workshift"; nothing else in this class reads it.
     */
    private var isNoShift = false
    /**
     * Pauses both ping loops. onPause and the weak and good dialogs set it; onResume, the dialog
     * buttons and a successful connectionCheck clear it.
     */
    private var isPaused = false
    /**
     * Upload callbacks counted so far in the current sendErrorLogs batch.
     */
    private var logCounter = 0
    /**
     * Clock hour the runnable advances; together with mMinute and mSecond it starts from part1Time
     * through part3Time.
     */
    internal var mHour = 0
    internal var mMinute = 0
    internal var mSecond = 0
    /**
     * Hour, minute and second strings cut from myServerDateTime by setTimeAndClock.
     * startDigitalClock parses them with !!, so setTimeAndClock must run first.
     */
    private var part1Time: String? = null
    private var part2Time: String? = null
    private var part3Time: String? = null
    /**
     * Due-soon, overdue and untracked task counts from the last due-soon response; 0 before it
     * arrives. gotoTaskSummary forwards all three.
     */
    private var theDuesoon = 0
    private var theOverdue = 0
    private var theUnscheduled = 0
    private var tvEmail: TextView? = null
    private var tvId: TextView? = null
    private var tvMobile: TextView? = null
    private var tvName: TextView? = null
    private var tvPhone: TextView? = null
    private var tvPosition: TextView? = null
    /**
     * True while the offline panel is shown. It changes which connectionCheck branch reruns
     * baseFunction, and which dialog setWeakInternetDialog may open.
     */
    private var onOfflineMode = false
    /**
     * Job of the coroutine ping loop started in onCreate. onDestroy cancels it, and the loop sees
     * the cancellation at its next isActive check.
     */
    private var pingJob: Job? = null
    /**
     * The Firebase query and listener are kept so that a later sign-in and onDestroy can detach
     * exactly this pair.
     */
    private var submissionRef: Query? = null
    private var submissionListener: ValueEventListener? = null
    /**
     * Shared setup run after every successful connection check: wires card clicks, asks for
     * permissions, reports the battery level, signs in to Firebase and sets the header labels.
     * With isResume true it goes on to resumeFunction. With false it only shows the loading
     * dialog, and only the first time, because isConnectionResume is set right after.
     */
    @SuppressLint("SetTextI18n")
    private fun baseFunction(isResume: Boolean){
        setInitButton()
        checkingPermission()
        submitBatteryLevel()
        firebaseLoginAnonymously()
        // Shows the stored name at once; the profile response later writes this same label again.
        findViewById<TextView>(R.id.name_tv).text = "${getString(R.string.hi)}, ${PrefsHelperB.name}!"
        // Fixed label. The same version literal also appears in the ping User-Agent, the profile
        // payloads and setAppsVersion, so all of them have to change together.
        findViewById<TextView>(R.id.version_tv).text = "V.2.6.5"
        if(isResume) resumeFunction() else {
            if(!isConnectionResume) showLoadingDialog()
            isConnectionResume = true
        }
    }
    /**
     * Number of ping results since the last reset. setWeakInternetDialog needs at least 3 for the
     * weak dialog and 2 for the back-online dialog; the dialogs and connectionCheck set it back to
     * 0.
     */
    private var isMoreThan = 0
    /**
     * Requests location, storage, phone-state and camera permissions in a single request with code
     * 15. No code in this class reads that code, so the grant result is not acted on here.
     */
    private fun checkingPermission(){
        val lp = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA
        )
        // When AppInfo.hasPermissions returns false, the whole array is requested again, including
        // permissions already granted.
        if(!AppInfo.hasPermissions(this, *lp)){
            ActivityCompat.requestPermissions(
                this,
                lp,
                15
            )
        }
    }

    /**
     * Shows the unread total as a number badge on the chat tab, or removes the badge when the
     * stored total is 0 or less. getTotalUnread calls it after each count.
     */
    private fun checkChatBadge(){
        if(PrefsHelperB.totalUnread > 0){
            val badge = findViewById<BottomNavigationView>(R.id.landing_navigation).getOrCreateBadge(R.id.nav_chat)
            badge.number = PrefsHelperB.totalUnread
        }else{
            findViewById<BottomNavigationView>(R.id.landing_navigation).removeBadge(R.id.nav_chat)
        }
    }

    /**
     * Counts the rows in the local offline-attendance database off the main thread. If there are
     * any, it offers to open OfflineList through dialogHaveOffline. It runs from
     * setProfilePictureIfFaceRecognition once no update or photo prompt is needed.
     */
    private fun checkOfflineRecord(){
        class CheckOfflineRecord(context: Context?) : AsyncTask<Any, Any, Any>() {
            var contextRef: WeakReference<Context>

            init {
                contextRef = WeakReference(context)
            }

            override fun doInBackground(vararg params: Any): Any? {
                // If the weak reference has been cleared, the task returns without opening the
                // database.
                val context = contextRef.get()
                if (context != null) {
                    val helper = SqlDatabaseOpenHelper(context, null)
                    val allRecord = helper.getAllRecord()
                    // A null cursor counts as zero records, so no dialog is offered.
                    val recordCount = allRecord?.count ?: 0
                    allRecord?.close()
                    val hasRecord = recordCount > 0
                    // Dialogs must be shown on the UI thread. The dialogOK check keeps this prompt
                    // from replacing a version or message dialog already held in that slot.
                    runOnUiThread {
                        if (hasRecord && dialogOK == null) {
                            dialogHaveOffline("${getString(R.string.you_have)} ${recordCount} ${getString(R.string.submit_atd_offline)}")
                        }
                    }
                    // The helper is closed right after the UI block is posted; that block uses
                    // only the recordCount already read.
                    helper.close()
                }
                return null
            }

            override fun onPostExecute(result: Any?) {
            }
        }
        CheckOfflineRecord(this).execute()
    }

    /**
     * Asks the server whether this user still has to rate the app, sending platform "ANDROID". A
     * 200 response whose data is false opens the rating dialog; any other code, or true, leaves
     * the screen as it is.
     */
    private fun checkSatisfaction(){
        val b = SatisfactionCheckPayload("ANDROID")
        ApiClientGolang().getApiServiceGolang().satisfactionCheck(b).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object: Observer<SatisfactionCheckResponse>{
            override fun onComplete() {
                
            }

            override fun onSubscribe(d: Disposable) {
                // Each subscription in this class is passed to addDisposable from BaseActivity in
                // the same way.
                addDisposable(d)
            }

            override fun onNext(t: SatisfactionCheckResponse) {
               if(t.response_code == 200){
                   if(!t.data){
                       showSatisfactionDialog()
                   }
               }
            }

            // A failure is added to the stored error log.
            override fun onError(e: Throwable) {
                PrefsHelperB.errorLogs = "Error: $e / Endpoint: general/user-satisfaction-rating/check / Payload : ${Gson().toJson(b)}"
            }
        })
    }

    /**
     * Dismisses and forgets only the remark and shared OK dialogs. The weak, good, satisfaction
     * and loading dialogs are left open.
     */
    private fun closeAllDialog(){
        if(dialogRemark != null){
            dialogRemark?.dismiss()
            dialogRemark = null
        }
        if(dialogOK != null){
            dialogOK?.dismiss()
            dialogOK = null
        }
    }

    /**
     * Ends the app for the platform level in use. API 21 and up also removes the task from
     * recents, API 16 to 20 finishes every activity in the task, and older levels use the compat
     * helper.
     */
    private fun closeApp(){
        if(Build.VERSION.SDK_INT >= 21){
            finishAndRemoveTask()
        }else if(Build.VERSION.SDK_INT >= 16){
            finishAffinity()
        }else{
            ActivityCompat.finishAffinity(this)
        }
    }

    // Polls the server while not paused and reports reachability on the main thread.
    private suspend fun connectingToServer(){
        // It exits when its coroutine is cancelled or on an interrupt during the sleep below; each
        // pass allows 1.5 s to connect, then waits 2.5 s before the next poll.
        while(coroutineContext.isActive){
            // While isPaused is true no request is made on that pass.
            if(!isPaused){
                // A new connection is opened on every pass and closed in finally, so no socket is
                // reused between polls. The Connection: close header asks the server not to keep
                // it open either.
                val connection = URL("https://connectivity.example/").openConnection() as HttpURLConnection
                connection.setRequestProperty("User-Agent", "Android Application:2.6.5")
                connection.setRequestProperty("Connection", "close")
                connection.connectTimeout = 1500
                try {
                    connection.connect()
                    // Only HTTP 200 counts as reachable (false); any other status, and any exception
                    // including a connect timeout, sets currPing to true (a failed ping).
                    if(connection.responseCode == 200){
                        // currPing is written on the main dispatcher, the thread setPing also
                        // uses. This path replaces only the newest result: the older two are not
                        // shifted and setWeakInternetDialog is not called, so this loop never
                        // opens a dialog by itself.
                        withContext(Dispatchers.Main){
                            currPing = false
                        }
                    }else{
                        withContext(Dispatchers.Main){
                            currPing = true
                        }
                    }
                }catch (e: Throwable){
                    withContext(Dispatchers.Main){
                        currPing = true
                    }
                    val isTimeout = e is SocketTimeoutException
                }finally {
                    // Runs whether connect succeeded, failed or timed out, so each pass gives back
                    // its connection.
                    connection.disconnect()
                }
                try {
                    Thread.sleep(2500L)
                }catch (e: InterruptedException){
                    return
                }
            }
        }
    }

    /**
     * Registered in onCreate for the connectivity-change action and unregistered in onDestroy.
     * Every broadcast reruns connectionCheck with the current isConnectionResume as its tag.
     */
    private var networkChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            connectionCheck(isConnectionResume)
        }
    }

    /**
     * Two-step connection check. With tag true it shows the in-panel spinner and calls itself with
     * false 300 ms later; with false it does the real test. The first broadcast arrives with false
     * and goes straight to the test, and every later broadcast goes through the spinner.
     */
    private fun connectionCheck(tag: Boolean){
        if(tag){
            // Hiding the refresh button while the spinner shows stops a second tap from starting
            // another check during the delay.
            findViewById<LinearLayout>(R.id.buttonLoading)!!.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.buttonRefresh)!!.visibility = View.GONE
            Handler().postDelayed({
                connectionCheck(!tag)
            }, 300)
        }else{
            // AppInfo.isOnline picks the branch. Online shows the enabled layout and reruns
            // baseFunction. Offline closes the dialogs in the shared slots and opens the offline
            // panel.
            if(AppInfo.isOnline(this)){
                findViewById<RelativeLayout>(R.id.relativeEnabled)!!.visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.relativeDisabled)!!.visibility = View.GONE
                if(!onOfflineMode){
                    // Inside this branch tag is always false, so this is baseFunction(false). Only
                    // a return from offline mode takes the true path, which reloads data through
                    // resumeFunction.
                    baseFunction(tag)
                }else{
                    baseFunction(true)
                }
                // Leaving offline mode also unpauses the pings and clears the ping counter, so the
                // next weak-connection decision starts from zero.
                onOfflineMode = false
                isPaused = false
                isMoreThan = 0
            }else{
                // The flag is set before the offline screen opens, so setWeakInternetDialog from
                // now on checks only for the back-online condition.
                onOfflineMode = true
                closeAllDialog()
                openOfflineScreen()
            }
        }
    }

    /**
     * Clears the stored log once every upload in the batch has reported back. With 3 entries, for
     * example, the third onNext or onError makes logCounter equal 3 and the log is emptied; until
     * then nothing is cleared.
     */
    private fun checkIfLogDone(size: Int){
        if(size == logCounter){
            PrefsHelperB.errorLogs = ""
        }
    }

    /**
     * Posts a satisfaction rating. isSubmit 1 is a real rating from the submit button and shows
     * the loading dialog and then the thank-you dialog. isSubmit 0 is the skip button, which sends
     * an empty remark and rating 0 without the spinner or the follow-up dialog.
     */
    private fun createSatisfaction(remark: String, rating: Int, isSubmit: Int) {
        if (isSubmit == 1) {
            showLoadingDialog()
        }
        val postBody = SatisfactionCreatePayload(
            "ANDROID",
            remark,
            rating,
            isSubmit
        )

        ApiClientGolang().getApiServiceGolang().satisfactionCreate(postBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<SatisfactionCreateResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(t: SatisfactionCreateResponse) {
                    // The spinner is dismissed for skips too; dismissLoadingDialog only acts on a
                    // dialog that is showing.
                    dismissLoadingDialog()
                    if (t.response_code == 200) {
                        if (isSubmit == 1) {
                            showSatisfactionSubmitDialog()
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                    val message = "Error: $e / Endpoint: general/user-satisfaction-rating/create / " +
                            "Payload : ${Gson().toJson(postBody)}"
                    // The failure is recorded with the full payload, including the user's remark
                    // text.
                    PrefsHelperB.setErrorLogs(message)
                }

                override fun onComplete() {

                }
            })
    }



    /**
     * Back-online dialog, offered by setWeakInternetDialog while in offline mode. The dialog is
     * created only when none is held. Its button restores the online layout and runs
     * baseFunction(true), which reloads through resumeFunction.
     */
    @SuppressLint("RestrictedApi", "InflateParams")
    private fun dialogGood() {
        val dialogBuilder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val v = layoutInflater.inflate(R.layout.dialog_internet_good, null)
        // The padded setView overload is marked restricted in AppCompat, hence the RestrictedApi
        // suppression on these dialog builders.
        dialogBuilder.setView(v, 25, 20, 25, 20)
        if (dialogGood == null) {
            dialogGood = dialogBuilder.create()
            dialogGood?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogGood?.setCancelable(false)
            dialogGood?.show()
        }
        v.findViewById<Button>(R.id.btn_yes).setOnClickListener {
            dialogGood?.dismiss()
            dialogGood = null
            findViewById<RelativeLayout>(R.id.relativeEnabled).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.relativeDisabled).visibility = View.GONE
            // baseFunction runs before the offline flag is cleared. Its own work does not read
            // onOfflineMode, so the order does not change what it does.
            baseFunction(true)
            onOfflineMode = false
            isPaused = false
            isMoreThan = 0
        }
    }

    /**
     * Prompts the user to send attendance saved offline. It always creates a new dialog and puts
     * it in dialogOK; its caller, checkOfflineRecord, checks first that the slot is empty. Yes
     * opens OfflineList and No only closes the prompt.
     */
    @SuppressLint("RestrictedApi")
    private fun dialogHaveOffline(message: String) {
        val dialogBuilder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val v = layoutInflater.inflate(R.layout.dialog_have_offline, null)
        dialogBuilder.setView(v, 25, 20, 25, 20)
        dialogOK = dialogBuilder.create()
        dialogOK?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogOK?.setCancelable(false)
        // show is skipped while the activity is finishing, when its window may no longer be
        // usable; the same guard appears in the other dialog helpers.
        if (!isFinishing) {
            dialogOK?.show()
        }

        v.findViewById<TextView>(R.id.tvMessage).text = message

        v.findViewById<Button>(R.id.btn_yes).setOnClickListener {
            dialogOK?.dismiss()
            dialogOK = null
            gotoOfflineList()
        }

        v.findViewById<Button>(R.id.btn_no).setOnClickListener {
            dialogOK?.dismiss()
            dialogOK = null
        }
    }

    /**
     * Update prompt from setAppsVersion. It opens only when dialogOK is empty, so a prompt already
     * held in that slot is never stacked. The flag value decides whether the user may dismiss it.
     */
    @SuppressLint("RestrictedApi")
    private fun dialogNewerVersion(isForceUpdate: String) {
        if (dialogOK == null) {
            val dialogBuilder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
            val v = layoutInflater.inflate(R.layout.dialog_new_version, null)
            dialogBuilder.setView(v, 25, 20, 25, 20)
            dialogOK = dialogBuilder.create()
            dialogOK?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogOK?.setCancelable(false)
            dialogOK?.show()

            // "Y" is a forced update: only the update button remains, and the close icon exits the
            // app through closeApp. Any other value shows a Later button and hides the close icon.
            if (isForceUpdate == "Y") {
                v.findViewById<Button>(R.id.btn_yes).text = getString(R.string.update_now)
                v.findViewById<Button>(R.id.btn_no).visibility = View.GONE
                v.findViewById<RelativeLayout>(R.id.btn_close_wrapper).visibility = View.VISIBLE
            } else {
                v.findViewById<Button>(R.id.btn_yes).text = getString(R.string.update)
                v.findViewById<Button>(R.id.btn_no).visibility = View.VISIBLE
                v.findViewById<RelativeLayout>(R.id.btn_close_wrapper).visibility = View.GONE
            }

            v.findViewById<TextView>(R.id.tvMessage).text = getString(R.string.get_new_version)


            // Opens the store listing for this package through openAppstore.
            v.findViewById<Button>(R.id.btn_yes).setOnClickListener {
                dialogOK?.dismiss()
                dialogOK = null
                openAppstore()
            }

            v.findViewById<Button>(R.id.btn_no).setOnClickListener {
                dialogOK?.dismiss()
                dialogOK = null
            }

            v.findViewById<ImageView>(R.id.btn_close).setOnClickListener {
                dialogOK?.dismiss()
                dialogOK = null
                closeApp()
            }

        }
    }

    /**
     * Single-button message dialog using the shared dialogOK slot. It replaces any reference
     * already there, so closeAllDialog afterwards closes only this newest dialog.
     */
    @SuppressLint("RestrictedApi")
    private fun dialogOK(message: String) {
        val dialogBuilder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val v = layoutInflater.inflate(R.layout.dialog_ok, null)
        dialogBuilder.setView(v, 25, 20, 25, 20)
        dialogOK = dialogBuilder.create()
        dialogOK?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogOK?.setCancelable(false)
        if (!isFinishing) {
            dialogOK?.show()
        }

        v.findViewById<TextView>(R.id.tvMessage).text = message

        v.findViewById<Button>(R.id.btn_yes).setOnClickListener {
            dialogOK?.dismiss()
            dialogOK = null

        }

    }

    /**
     * Weak-connection dialog from setWeakInternetDialog, which has already paused the pings. Stay
     * resumes pinging with a fresh counter. Offline switches to the offline panel and offline
     * mode, and resumes pinging so a later pair of successes can offer dialogGood.
     */
    @SuppressLint("RestrictedApi")
    private fun dialogWeak() {
        val dialogBuilder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val v = layoutInflater.inflate(R.layout.dialog_internet_weak, null)
        dialogBuilder.setView(v, 25, 20, 25, 20)
        if (dialogWeak == null) {
            dialogWeak = dialogBuilder.create()
            dialogWeak?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogWeak?.setCancelable(false)
            if (!isFinishing) {
                dialogWeak?.show()
            }
        }

        v.findViewById<Button>(R.id.btn_stay).setOnClickListener {
            dialogWeak?.dismiss()
            dialogWeak = null
            isPaused = false
            isMoreThan = 0
        }
        v.findViewById<Button>(R.id.btn_offline).setOnClickListener {
            dialogWeak?.dismiss()
            dialogWeak = null
            // The offline panel opens before onOfflineMode is set; openOfflineScreen does not read
            // the flag, so the order makes no difference.
            openOfflineScreen()
            onOfflineMode = true
            isPaused = false
            isMoreThan = 0
        }
    }


    /**
     * Hides the spinner only if it is showing. The reference stays so later calls remain harmless.
     */
    private fun dismissLoadingDialog() {
        if (dialogAvi != null) {
            if (dialogAvi?.isShowing == true) {
                dialogAvi?.dismiss()
            }
        }
    }

    private fun dismissVersion() {
        if (adVersion != null) {
            if (adVersion?.isShowing == true) {
                adVersion!!.dismiss()
            }
        }
    }



    /**
     * Runs after a successful token refresh. All requests are fired at once and each response
     * updates its own panel, so no order holds among them. The two update calls here draw badges
     * from cached preferences before the totals requests answer.
     */
    private fun essentialFunction() {
        retrofitReadProfileGolang(findViewById(R.id.iv_profile))
        retrofitLeaveBalance()
        retrofitCalendar()
        retrofitTaskDueSoon()
        getTotalSubmission()
        getTotalApproval()
        updateListSubmission()
        updateListApproval()
        getTotalUnread()
        checkSatisfaction()
    }

    /**
     * Maps a featNum from the grids to its screen. The numbers must match those set in
     * getModuleRequest and getModuleInfo; 10 and 11 have no branch, and any number without a
     * branch does nothing. An open bottom sheet is closed first.
     */
    private fun featureClick(number: Int) {
        // bottomSheetDialog is lateinit, and reading it before it is set would throw
        // UninitializedPropertyAccessException, so isInitialized is checked first.
        if (::bottomSheetDialog.isInitialized) {
            if (bottomSheetDialog.isShowing) {
                bottomSheetDialog.dismiss()
            }
        }
        when (number) {
            0 -> {
                gotoTimesheet()
            }
            1 -> {
                gotoLeave()
            }
            2 -> {
                gotoOvertime()
            }
            3 -> {
                gotoClaim()
            }
            4-> {
                gotoAnnouncement()
            }
            5 -> {
                gotoVisitRequest()
            }
            6 -> {
                gotoCompanyDocument()
            }
            7 -> {
                gotoWorkShift()
            }
            8 -> {
                gotoCalendar()
            }
            9 -> {
                gotoTeamActivity()
            }
            12 -> {
                gotoApproval()
            }
            13 -> {
                gotoRecordTime()
            }
            14 -> {
                gotoTask()
            }
            15 -> {
                gotoBlog()
            }
            16 -> {
                gotoOvertimeRequisition()
            }
            17 -> {
                gotoBusinessTrip()
            }
            18 -> {
                gotoGoals()
            }
        }
    }

    /**
     * Signs in anonymously to the FirebaseApp registered under the name "secondary".
     * FirebaseApp.getInstance throws if no app by that name has been set up beforehand.
     */
    private fun firebaseLoginAnonymously() {
        auth =
            FirebaseAuth.getInstance(FirebaseApp.getInstance("secondary"))
        // The listener is scoped to this activity, so it is dropped when the activity stops.
        auth.signInAnonymously()
            .addOnCompleteListener(this) { onAnonymousSignInComplete(it) }
    }

    /**
     * Only a successful sign-in attaches the notifications listener. Each baseFunction call signs
     * in again, and listenSubmissionFirebase removes the previous listener before adding a new
     * one.
     */
    private fun onAnonymousSignInComplete(task: Task<*>) {
        if (task.isSuccessful) {
            listenSubmissionFirebase()
        } else {
            // Sign-in failed: log a warning.
            Log.w(TAG, "signInAnonymously:failure", task.exception)
        }
    }

    /**
     * Returns seven yyyy-MM-dd strings from today (index 0) to six days ahead (index 6), the same
     * indices the calendar pages use. A fresh Calendar for each offset lets month and year ends
     * roll over correctly.
     */
    @SuppressLint("SimpleDateFormat")
    private fun get7Days(): ArrayList<String> {
        val list = ArrayList<String>()
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        for (i in 0..6) {
            val c = Calendar.getInstance()
            c.add(Calendar.DAY_OF_YEAR, i)
            list.add(sdf.format(c.getTime()))
        }
        return list
    }

    /**
     * Returns [today, today + 6 days] as yyyy-MM-dd, the range the calendar request asks for.
     * Adding 0 days leaves the first value as today.
     */
    @SuppressLint("SimpleDateFormat")
    private fun get7DaysRange(): ArrayList<String> {
        val list = ArrayList<String>()
        val cal = Calendar.getInstance()
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        cal.add(Calendar.DAY_OF_YEAR, 0)
        val from = dateFormat.format(cal.time)
        cal.add(Calendar.DAY_OF_YEAR, 6)
        val to = dateFormat.format(cal.time)
        list.add(from)
        list.add(to)
        return list
    }

    /**
     * True only when allow_module is the integer 1. A missing key or a value that cannot be read
     * as an int is caught and treated as not allowed.
     */
    private fun getAllowModule(obj: JSONObject): Boolean {
        var allow = false
        try {
            if (obj.getInt("allow_module") == 1) {
                allow = true
            }
        } catch (e: Exception) {
            // ignore
        }
        return allow
    }

    /**
     * Rebuilds the information grid in the order calendar, work schedule, team, goals, document,
     * announcement, blog. Each entry is included only when its PrefsHelperB menu flag is set; its
     * featNum is what featureClick switches on.
     */
    private fun getModuleInfo(): java.util.ArrayList<Feature> {
        listInfoModule.clear()

        if(PrefsHelperB.menuCalendar){
            val item1 = Feature()
            item1.featName = getString(R.string.calendar)
            item1.featNum = 8
            listInfoModule.add(item1)
        }

        if(PrefsHelperB.menuWorkShift){
            val item2 = Feature()
            item2.featName = getString(R.string.work_schedule)
            item2.featNum = 7
            listInfoModule.add(item2)
        }

        if(PrefsHelperB.menuTeam){
            val item3 = Feature()
            item3.featName = getString(R.string.team)
            item3.featNum = 9
            listInfoModule.add(item3)
        }

        if(PrefsHelperB.menuGoal){
            val item4 = Feature()
            item4.featName = getString(R.string.goals)
            item4.featNum = 18
            listInfoModule.add(item4)
        }

        if(PrefsHelperB.menuComDoc){
            val item5 = Feature()
            item5.featName = getString(R.string.document)
            item5.featNum = 6
            listInfoModule.add(item5)
        }

        if(PrefsHelperB.menuAnnouncement){
            val item6 = Feature()
            item6.featName = getString(R.string.announcement)
            item6.featNum = 4
            listInfoModule.add(item6)
        }

        //menuBlog
        val item7 = Feature()
        // Blog is added without a flag check, so this list always has at least one item and
        // getModules always shows the information grid.
        item7.featName = getString(R.string.blog)
        item7.featNum = 15
        listInfoModule.add(item7)

        return listInfoModule

    }

    /**
     * Rebuilds the request grid from the menu flags in a fixed order. Unlike the information list
     * it has no unconditional entry, so it can be empty, and getModules then hides the grid and
     * its heading.
     */
    private fun getModuleRequest(): java.util.ArrayList<Feature> {
        listRequestModule.clear()

        if(PrefsHelperB.menuExceptional){
            val item1 = Feature()
            item1.featName = getString(R.string.timesheet)
            item1.featNum = 0
            listRequestModule.add(item1)
        }

        if(PrefsHelperB.menuLeave){
            val item2 = Feature()
            item2.featName = getString(R.string.leave)
            item2.featNum = 1
            listRequestModule.add(item2)
        }

        if(PrefsHelperB.menuOvtRequisition){
            val item3 = Feature()
            item3.featName = getString(R.string.overtime_requisition)
            item3.featNum = 16
            listRequestModule.add(item3)
        }

        if(PrefsHelperB.menuOvertime){
            val item4 = Feature()
            item4.featName = getString(R.string.overtime)
            item4.featNum = 2
            listRequestModule.add(item4)
        }

        if(PrefsHelperB.menuClaim){
            val item5 = Feature()
            item5.featName = getString(R.string.claim)
            item5.featNum = 3
            listRequestModule.add(item5)
        }

        if(PrefsHelperB.menuBusinessTrip){
            val item6 = Feature()
            item6.featName = getString(R.string.business_trip)
            item6.featNum = 17
            listRequestModule.add(item6)
        }

        if(PrefsHelperB.menuVisit){
            val item7 = Feature()
            item7.featName = getString(R.string.visit_request)
            item7.featNum = 5
            listRequestModule.add(item7)
        }

        if(PrefsHelperB.menuApproval){
            val item8 = Feature()
            item8.featName = getString(R.string.approval)
            item8.featNum = 12
            listRequestModule.add(item8)
        }

        return listRequestModule

    }

    /**
     * Applies the menu flags to the dashboard and builds every list widget: the check-in button,
     * the leave summary, both feature grids, the due-soon list and the calendar pager. onCreate
     * calls it first because the badge updaters dereference the grid adapters with !!, and
     * isAllowModuleCheck calls it again after each profile load.
     */
    @SuppressLint("SetTextI18n")
    private fun getModules() {
        if(PrefsHelperB.menuAttendance){
            findViewById<RelativeLayout>(R.id.btnCheckIn).visibility = View.VISIBLE
        } else{
            findViewById<RelativeLayout>(R.id.btnCheckIn).visibility = View.GONE
        }

        if(PrefsHelperB.menuLeave){
            findViewById<LinearLayout>(R.id.wrapper_leave).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_annual_leave).visibility = View.VISIBLE
            // Stored leave figures are decimal strings. Removing ".0" shows "12.0" as "12" and
            // leaves "1.5" unchanged.
            findViewById<TextView>(R.id.tv_leave_entitle).text = PrefsHelperB.leaveEntitle.replace(".0","")
            findViewById<TextView>(R.id.tv_leave_taken).text = PrefsHelperB.leaveTaken.replace(".0","")
            findViewById<TextView>(R.id.tv_leave_balance).text = PrefsHelperB.leaveBalance.replace(".0","")
            findViewById<TextView>(R.id.tv_leave_quota).text = PrefsHelperB.leaveQuota.replace(".0","")

            findViewById<LinearLayout>(R.id.wrapper_leave).setOnClickListener { startActivity(Intent(applicationContext, LeaveSummaryActivity::class.java)) }

        } else {
            findViewById<LinearLayout>(R.id.wrapper_leave).visibility = View.GONE
            findViewById<TextView>(R.id.tv_annual_leave).visibility = View.GONE
        }

        // getModuleRequest is called again just below for the size check, which clears and refills
        // the same list instance.
        adapterRequestModule = GridFeatureAdapter(this, getModuleRequest())
        adapterRequestModule!!.setOnItemClickListener(object : GridFeatureAdapter.OnItemClickListener{
            override fun onClickItem(v: View, feature: Feature) {
                featureClick(feature.featNum)
            }
        })

        findViewById<WrappingGridView>(R.id.grid_request).adapter = adapterRequestModule
        if(getModuleRequest().size > 0){
            findViewById<WrappingGridView>(R.id.grid_request).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_grid_request).visibility = View.VISIBLE
        }else{
            findViewById<WrappingGridView>(R.id.grid_request).visibility = View.GONE
            findViewById<TextView>(R.id.tv_grid_request).visibility = View.GONE
        }

        adapterInfoModule = GridFeatureAdapter(this, getModuleInfo())
        adapterInfoModule!!.setOnItemClickListener(object : GridFeatureAdapter.OnItemClickListener{
            override fun onClickItem(v: View, feature: Feature) {
                featureClick(feature.featNum)
            }
        })

        findViewById<WrappingGridView>(R.id.grid_information).adapter = adapterInfoModule
        if(getModuleInfo().size > 0){
            findViewById<WrappingGridView>(R.id.grid_information).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_grid_information).visibility = View.VISIBLE
        }else{
            findViewById<WrappingGridView>(R.id.grid_information).visibility = View.GONE
            findViewById<TextView>(R.id.tv_grid_information).visibility = View.GONE
        }

        // A new due-soon adapter is made on each call and given the current dueSoonLists, so the
        // list survives a rebuild of the grids.
        dueSoonAdapter = DueSoonAdapter()
        dueSoonAdapter?.setOnItemClickListener(object : DueSoonAdapter.OnItemClickListener{
            override fun onClickItem(v: View, item: DataDueSoon, position: Int){

                // Request code TASK_DETAIL marks results coming back from TaskDetailActivity.
                startActivityForResult(Intent(this@LandingPageActivity, TaskDetailActivity::class.java).apply {
                    // The extras copy the tapped DataDueSoon item's fields for TaskDetailActivity;
                    // position is the row index in the list.
                    putExtra("taskId", item.id )
                    putExtra("taskName", item.title )
                    putExtra("taskPriority", item.priority )
                    putExtra("taskDueDate", item.due_date )
                    putExtra("taskStartDate", item.start_date )
                    putExtra("taskDesc", item.description )
                    putExtra("taskStatus", item.complete)
                    putExtra("assigedName", item.assignee_name)
                    putExtra("assigedImage", item.assignee_photo)
                    putExtra("assignedId", item.assignee)
                    putExtra("position", position)
                    // parseInt needs cusId to be present and numeric; otherwise it throws here, at
                    // tap time.
                    putExtra("projectCusId", Integer.parseInt(PrefsHelperB.cusId!!))
                    putExtra("projectId", item.project_id)
                    putExtra("columnId", item.column_id)
                    putExtra("columnName", item.column_name)
                    // projectMember is always the JSON text of an empty list.
                    putExtra("projectMember", Gson().toJson(emptyList<Any>()))
                },TASK_DETAIL)

                // Passing 0 for both animations makes the screen change with no transition.
                overridePendingTransition(0, 0)

            }
        })

        findViewById<RecyclerView>(R.id.rv_due_soon).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rv_due_soon).adapter = dueSoonAdapter
        dueSoonAdapter?.setList(dueSoonLists)

        // Turning off clipping lets neighbouring pages show in the pager's padding, and
        // offscreenPageLimit 1 keeps one page built on each side.
        findViewById<ViewPager2>(R.id.calendar_view_pager).clipToPadding = false
        findViewById<ViewPager2>(R.id.calendar_view_pager).clipChildren = false
        findViewById<ViewPager2>(R.id.calendar_view_pager).offscreenPageLimit = 1
        findViewById<ViewPager2>(R.id.calendar_view_pager).adapter = calEventListAdapter

        // Keeps calPosition in step with swipes, sets the header from the page's date and hides
        // the arrow that would go past either end.
        findViewById<ViewPager2>(R.id.calendar_view_pager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                calPosition = position
                val dat = get7Days()
                // The page's yyyy-MM-dd string is parsed back to a Date so the header can show the
                // day name and "dd MMMM" in the app's language.
                val date: Date? = SimpleDateFormat("yyyy-MM-dd",  Locale(AppInfo.getLanguage(this@LandingPageActivity))).parse(dat[position])
                findViewById<TextView>(R.id.calDay).text = SimpleDateFormat("EEEE",  Locale(AppInfo.getLanguage(this@LandingPageActivity))).format(date)
                findViewById<TextView>(R.id.calDate).text = SimpleDateFormat("dd MMMM",  Locale(AppInfo.getLanguage(this@LandingPageActivity))).format(date)

                // Page 0 hides the previous arrow, page 6 hides the next arrow, and every page in
                // between shows both.
                when (position) {
                    0 -> {
                        findViewById<LinearLayout>(R.id.calPrev).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.calNext).visibility = View.VISIBLE
                    }
                    6 -> {
                        findViewById<LinearLayout>(R.id.calPrev).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.calNext).visibility = View.GONE
                    }
                    else -> {
                        findViewById<LinearLayout>(R.id.calPrev).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.calNext).visibility = View.VISIBLE
                    }
                }

            }
        })

        // The arrows clamp calPosition to 0..6 before moving the pager. The move fires
        // onPageSelected, which writes the same value back.
        findViewById<LinearLayout>(R.id.calPrev).setOnClickListener { if(calPosition != 0){calPosition -=1 }; findViewById<ViewPager2>(R.id.calendar_view_pager).setCurrentItem(calPosition, true)}
        findViewById<LinearLayout>(R.id.calNext).setOnClickListener { if(calPosition != 6){calPosition +=1 }; findViewById<ViewPager2>(R.id.calendar_view_pager).setCurrentItem(calPosition, true) }

        findViewById<TextView>(R.id.all_calendar_event).setOnClickListener { gotoCalendar() }

        findViewById<TextView>(R.id.all_due_soon).setOnClickListener { gotoTaskSummary() }

    }

    /**
     * Same clamp-and-move as the arrow handlers, applied to the given activity; the view argument
     * is not read.
     */
    private fun prevCalendarPage(activity: LandingPageActivity, view: View) {
        if(activity.calPosition > 0) {
            activity.calPosition-=1
            activity.findViewById<ViewPager2>(R.id.calendar_view_pager).setCurrentItem(activity.calPosition,true)
        }
    }

    private fun nextCalendarPage(activity: LandingPageActivity, view: View) {
        if(activity.calPosition < 6) {
            activity.calPosition+=1
            activity.findViewById<ViewPager2>(R.id.calendar_view_pager).setCurrentItem(activity.calPosition,true)
        }
    }

    /**
     * Forwards to the given activity's gotoCalendar; like openTaskSummaryFromMenu below, the view
     * argument is not read.
     */
    private fun openCalendarFromMenu(activity: LandingPageActivity, view: View) {
        activity.gotoCalendar()
    }

    private fun openTaskSummaryFromMenu(activity: LandingPageActivity, view: View) {
        activity.gotoTaskSummary()
    }

    /**
     * Query map for the per-day attendance history: the session token, the account id and date,
     * any of which may be null.
     */
    private fun getParamRecord(): HashMap<String, String?> {
        var params = hashMapOf(
            "token" to PrefsHelperB.token,
            "account_id" to prefs.accountId,
            "date_time" to date
        )
        return params
    }

    /**
     * Runs after RecordTimeActivity returns OK. The stored firstLastClock time always becomes the
     * last time, and becomes the first time only while that still shows "--:--", so the first
     * record of a day fills both.
     */
    private fun getPrefsFristLastClock(){
        val prefProfile = getSharedPreferences("PREFS_PROFILE", MODE_PRIVATE)
        val firstLastClock = prefProfile.getString("firstLastClock", "")

        if (firstLastClock != ""){
            if (findViewById<TextView>(R.id.tvFirstTime).text == "--:--"){
                findViewById<TextView>(R.id.tvFirstTime).text = firstLastClock
            }
            findViewById<TextView>(R.id.tvLastTime).text = firstLastClock
        }
    }

    /**
     * Rebuilds the grids from the current flags, then redraws both kinds of badges from cached
     * counts. It runs from setInitButton and after each profile load.
     */
    private fun isAllowModuleCheck() {
        getModules()
        updateListSubmission()
        updateListApproval()
    }

    /**
     * Reloads the outside-work and camera permissions saved by the last profile response, with "N"
     * when they are missing.
     */
    private fun isAllowedCheck() {
        val shprGetFT = getSharedPreferences("PREFS_PROFILE", MODE_PRIVATE)
        allowOut = shprGetFT.getString("isAllowedOutside","N")
        allowCamera = shprGetFT.getString("isAllowedCamera","N")
    }

    /**
     * The scope is not tied to the activity lifecycle. pingJob is the only handle on it, and
     * onDestroy cancels it.
     */
    private fun initPingSolroren() {
        pingJob = CoroutineScope(Dispatchers.IO).launch {
            connectingToServer()
        }
    }

    // Polls the server every 2.5 s while not paused and colours the connection indicator.
    private fun initPingGoogle() {
        // The null check makes later calls do nothing while the first thread exists. Unlike the
        // coroutine loop, each result here goes through setPing, so this loop is the one that can
        // open the weak and good dialogs.
        if (pingo == null) {
            pingo = Thread {
                while (true) {
                    if (isPaused) continue
                    // Each pass opens and disconnects no connection of its own beyond this one;
                    // the 1.5 s connect timeout bounds how long a failing pass waits before being
                    // counted as a failure.
                    val conn = URL("https://ping-host.example/").openConnection() as HttpURLConnection
                    conn.setRequestProperty("User-Agent", "Android Application:2.6.5")
                    conn.setRequestProperty("Connection", "close")
                    conn.connectTimeout = 1500
                    try {
                        conn.connect()
                        // Only HTTP 200 counts as reachable. The indicator turns green and false
                        // is recorded; any other status turns it red and records true.
                        if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                            runOnUiThread {
                                findViewById<LinearLayout>(R.id.ll_connection).setBackgroundResource(R.drawable.cornerfull_green_5dp)
                                // setPing can open dialogs, so it is skipped while the activity is
                                // finishing; the indicator colour is still set.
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
                        break
                    }
                }
            }
            pingo?.start()
        }
    }

    /**
     * Fetches this user's pending-approval counts and stores them through setNotifApproval. It
     * returns early without a token or with a missing or empty customer id; a non-numeric id would
     * make toInt throw.
     */
    private fun getTotalApproval() {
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

                // Only a 200 updates the counts; any other code leaves the cached values and
                // badges as they were.
                override fun onNext(t: ApprovalResponse) {
                    if (t.responseCode == 200) {

                        val dataApprove = t.data
                        setNotifApproval(dataApprove)
                    }
                }

                override fun onError(e: Throwable) {
                    val str = "Error: $e / Endpoint: total-request / Payload : ${Gson().toJson(dataToApp)}"
                    PrefsHelperB.errorLogs = str
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Fetches the counts of the user's own submissions and stores them through setNotifSubmission.
     * It returns early when the token or customer id is missing or empty.
     */
    private fun getTotalSubmission() {
        val token = PrefsHelperB.token ?: return
        val cusId = PrefsHelperB.cusId ?: return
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

    /**
     * Fetches the total of unread chat messages for this customer and redraws the chat badge. The
     * response code is not checked, so whatever data holds becomes the stored count.
     */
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

                override fun onNext(t: GetTotalUnreadResponse) {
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
     * Loads the profile photo into the view with Glide, cropped to a circle, without a fade-in,
     * and with the default avatar while loading. The request is made with applicationContext, so
     * it follows the application's lifecycle rather than this activity's.
     */
    private fun glideURL(s_url_image: String?, ivProfile: ImageView?) {
        lateinit var requestBuilder: RequestBuilder<Drawable>
        requestBuilder = Glide.with(applicationContext)
            .load(s_url_image)
            .apply(RequestOptions()
                .circleCrop()
                .dontAnimate()
                .placeholder(R.drawable.user_profile))
        // ivProfile must not be null here; the !! throws NullPointerException otherwise.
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

    /**
     * IS_APPROVAL false is passed to the business trip, claim, leave, overtime and timesheet
     * screens opened from the request grid; each target activity reads it.
     */
    private fun gotoBusinessTrip() {
        val intent = Intent(applicationContext, BusinessTripActivity::class.java)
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

    /**
     * Used when the server answers 503. This activity finishes before MaintenanceActivity starts,
     * so back from maintenance does not return to the dashboard.
     */
    private fun gotoMaintenance() {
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
        // IS_PROFILE_PIC is true only when setProfilePictureIfFaceRecognition sends the user to
        // add a photo, and false from the card and the profile tab.
        val intent = Intent(this, PersonalDetailActivity::class.java)
        intent.putExtra("IS_PROFILE_PIC",isPP)
        // Request code PERSONAL_DETAIL tells this result apart from the record-time result
        // (RECORD_TIME_DONE).
        // overridePendingTransition(0,0) removes the transition animation.
        startActivityForResult(intent, PERSONAL_DETAIL)
        overridePendingTransition(0,0)
    }

    private fun gotoRecordOffline() {
        startActivity(Intent(this, RecordOffline::class.java))
    }

    private fun gotoRecordTime(){
        val intent = Intent(this, RecordTimeActivity::class.java)
        // currentShift.toString() turns a missing shift into the text "null" instead of throwing.
        intent.putExtra(
            "current_shift",
            currentShift.toString()
        )
        startActivityForResult(intent, RECORD_TIME_DONE)
    }

    private fun gotoTask() {
        startActivity(Intent(this, TaskProjectActivity::class.java))
    }

    /**
     * Forwards the three counts from the last due-soon response; if that response has not arrived
     * yet, all three are 0.
     */
    private fun gotoTaskSummary() {
        val intent = Intent(this, TaskSummaryActivity::class.java)
        intent.putExtra("isDashboard",false)
        intent.putExtra("duesoon",theDuesoon)
        intent.putExtra("overdue",theOverdue)
        intent.putExtra("unscheduled",theUnscheduled)
        startActivity(intent)
    }

    private fun gotoTeamActivity() {
        startActivity(Intent(this, TeamActivity::class.java))
    }

    /**
     * The timesheet tile (featNum 0) opens ExceptionalActivity.
     */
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

    /**
     * Listens on this user's notifications node in the "secondary" Firebase database. The first
     * snapshot only seeds currSnapshots. Each later snapshot that differs from it refreshes the
     * submission and approval counts, so a change pushed by the server updates the badges without
     * a reload.
     */
    private fun listenSubmissionFirebase(){
        val secondaryApp = FirebaseApp.getInstance("secondary")
        val firebaseDatabase = FirebaseDatabase.getInstance(secondaryApp)
        // The path uses the stored customer and account ids; if either is null the path holds the
        // text "null".
        val myRef: Query = firebaseDatabase.getReference("submission/${PrefsHelperB.cusId}/${PrefsHelperB.accountId}/notifications")
        val postListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if(null != dataSnapshot.value){
                    // The node's value is cast to a map, so this code expects the node to hold
                    // child entries rather than a single value.
                    val snapshotModelHashMap = dataSnapshot.value as HashMap<String, *>
                    if(null == currSnapshots){
                        currSnapshots = snapshotModelHashMap
                    }else{
                        // Map equality compares contents. An identical snapshot triggers no
                        // request, and any added, removed or changed child triggers both.
                        if(null != currSnapshots && currSnapshots != snapshotModelHashMap){
                            currSnapshots = snapshotModelHashMap
                            getTotalSubmission()
                            getTotalApproval()
                        }
                    }
                }else{
                    // An empty node is stored as an empty map. If children appear later, that
                    // snapshot differs from the empty map and triggers a refresh.
                    currSnapshots = hashMapOf<String, Any?>()
                }
            }
            override fun onCancelled(databaseError: DatabaseError) {
                Log.w("LISTEN", "Failed to read value.", databaseError.toException())
            }
        }
        // Removing the previous listener first means repeated sign-ins from baseFunction never
        // leave more than one listener attached.
        submissionListener?.let { submissionRef?.removeEventListener(it) }
        submissionRef = myRef
        submissionListener = postListener
        myRef.addValueEventListener(postListener)
    }

    /**
     * Clears the PrefsHelper store, closes the deactivation dialog and opens LoginActivity.
     * NEW_TASK with CLEAR_TASK empties the task, so back cannot return to the dashboard.
     */
    private fun logout(){
        prefs.clear()
        this.dialogDeactive?.dismiss()
        startActivity(Intent(this@LandingPageActivity, LoginActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
    }

    /**
     * Opens the profile, task or chat screen from the bottom bar. The dashboard tab has no branch.
     */
    private fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_profile -> {
                val profileIntent = Intent(this, PersonalDetailActivity::class.java)
                profileIntent.putExtra("IS_PROFILE_PIC", false)
                profileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // PersonalDetailActivity is started with request code PERSONAL_DETAIL.
                startActivityForResult(profileIntent, PERSONAL_DETAIL)
                overridePendingTransition(0, 0)
            }
            R.id.nav_task -> {
                val taskIntent = Intent(this, TaskProjectActivity::class.java)
                taskIntent.putExtra("isNavigation", true)
                taskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(taskIntent)
                overridePendingTransition(0, 0)
            }
            R.id.nav_chat -> {
                val chatIntent = Intent(this, ChatActivity::class.java)
                chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(chatIntent)
                overridePendingTransition(0, 0)
            }
        }
        // Returning false keeps the bottom bar's selection on the dashboard tab, because
        // BottomNavigationView only highlights an item when its listener returns true.
        return false
    }

    /**
     * Tries the store app through a market URI and falls back to the store's web page in a browser
     * when no app can handle it.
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
    /**
     * Switches to the offline layout. If the local database holds unsent records, it shows a
     * button with their count that opens OfflineListTemp.
     */
    @SuppressLint("SetTextI18n")
    private fun openOfflineScreen() {
        findViewById<RelativeLayout>(R.id.relativeEnabled).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.relativeDisabled).visibility = View.VISIBLE
        val db = SqlDatabaseOpenHelper(this, null)
        val cursor = db.getAllRecord()
        // A null cursor or zero rows leaves the list button as the layout defines it, so a button
        // shown earlier can stay visible.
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
        // The cursor and helper are closed once the record count has been read.
        cursor?.close()
        db.close()
    }

    /**
     * Sets up the offline panel's buttons once from onCreate: refresh runs the two-step
     * connectionCheck, and record opens RecordOffline for capturing attendance offline.
     */
    private fun refreshConnectionClick(){
        findViewById<LinearLayout>(R.id.buttonRefresh).setOnClickListener {
            connectionCheck(true)
        }
        findViewById<LinearLayout>(R.id.buttonRecord).setOnClickListener {
            gotoRecordOffline()
        }
    }

    /**
     * Restarts this screen by finishing it and starting its own intent again. It is used by the
     * refresh button and after the deactivation dialog is cleared.
     */
    private fun refreshPage(){
        this.finish()
        startActivity(intent);
    }

    /**
     * Offline, it does nothing. Online, it restarts the clock from the device time, redraws the
     * chat badge and refreshes the token, and a 200 from that refresh loads the rest of the
     * dashboard.
     */
    private fun resumeFunction(){
        if(AppInfo.isOnline(this)){
            setTimeAndClock()
            checkChatBadge()
            retrofitGenerateToken()
        }
    }

    /**
     * Loads this week's calendar events and groups them into the seven pager pages. It needs a
     * token and a non-empty, numeric customer id.
     */
    private fun retrofitCalendar(){
        val sTKN = PrefsHelperB.token
        if(null != sTKN){
            val customerId : String? = PrefsHelperB.cusId
            if(null != customerId && customerId != ""){
                val cusId = customerId.toInt()
                val range7Days = get7DaysRange()
                // The request range is [today, today + 6] from get7DaysRange; the grouping below
                // uses the seven single days from get7Days.
                val payload = CalendarEventPayload(sTKN, cusId, range7Days)
                ApiClientGolang().getApiServiceGolang().getEvents(payload)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<CalendarEventResponse> {
                        override fun onSubscribe(d: Disposable) {
                            addDisposable(d)
                        }

                        override fun onError(e: Throwable) {
                            // The token is left out of the logged payload
                            val es = "Error: " + e + " / " + "Endpoint: get-event / " + "Payload : " + Gson().toJson(CalendarEventPayload("<hidden>", cusId, range7Days))
                            PrefsHelperB.setErrorLogs(es)
                        }

                        @SuppressLint("SimpleDateFormat")
                        override fun onNext(t: CalendarEventResponse) {
                            // Only a 200 rebuilds the pages; the wrapper is shown even when no day
                            // has any events.
                            if(t.response_code == 200) {
                                eventsListCalendar.clear()
                                findViewById<LinearLayout>(R.id.wrapper_calendar_event).visibility = View.VISIBLE
                                // This local list shadows the two-item range above: it holds the
                                // seven single days, one for each page.
                                val range7Days = get7Days()

                                range7Days.forEach { day ->
                                    val event = arrayListOf<DataCalendarEvent>()
                                    // For a day string ending in MM-dd, only events whose
                                    // event_date ends in the same five characters are kept, so the
                                    // year is never compared.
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

                                // Every page gets an entry, even one with no events, so the page
                                // count always stays at seven.
                                calEventListAdapter.setList(eventsListCalendar)
                            }
                        }

                        override fun onComplete() {}

                    })
            }
        }
    }

    /**
     * Reloads today's check-in times after the summary screen returns OK. The response's data is
     * handled by setCheckinStatus, and the error text is handled by its message_detail.
     */
    private fun retrofitCheckinStatus(){
        val mApiService: ApiService = ApiClient().getApiService()
        // The token must be set; the !! throws NullPointerException here otherwise.
        val sTKN = PrefsHelperB.token!!
        mApiService.loadStatusCheckin(sTKN, sGmt)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onComplete() {
                    dismissLoadingDialog()
                }

                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onError(e: Throwable) {
                    showSnackLong("onError CheckinStatus : ${e.message}")
                    val err = "Error: " + e + " / " + "Endpoint: attDetail / " + "Payload : " + Gson().toJson(sGmt)
                    PrefsHelperB.setErrorLogs(err)
                }

                @SuppressLint("SimpleDateFormat")
                override fun onNext(t: ResponseBody) {
                    val responseBody: String = t.string()
                    val jsonRootObject = JSONObject(responseBody)
                    val responseCode = jsonRootObject.getString("response_code")
                    val message = jsonRootObject.getString("message")

                    if(responseCode == "200"){
                        val objData = jsonRootObject.getJSONObject("data")
                        setCheckinStatus(objData)
                    }else{
                        val detailMessage = jsonRootObject.getString("message_detail")
                        // message_detail is compared with exact English texts; any other text
                        // falls through to a snackbar showing message.
                        if(detailMessage == "Your account is not active!"){
                            if(!isDialogDeactive){
                                AppInfo.showUserDeactive(this@LandingPageActivity)
                            }
                        }else{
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

    /**
     * Swaps the stored token for a new authorization token. 200 saves it, marks firstGenerate and
     * runs essentialFunction; 999 shows the deactivation dialog; any other code does nothing.
     * Without a token or account id nothing is sent.
     */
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
                        addDisposable(d)
                    }
                    override fun onError(e: Throwable) {
                        // On failure the loading dialog is closed here because no later request
                        // would close it.
                        dismissLoadingDialog()
                        // The token itself is not written to the error log
                        val es = "Error: " + e + " / " + "Endpoint: generate-token / " + "Payload : <hidden>"
                        PrefsHelperB.setErrorLogs(es)
                    }
                    override fun onNext(t: GenerateTokenResponse) {
                        when (t.response_code) {
                            200 -> {
                                val wmsToken = t.wms_token
                                prefs.authorization = wmsToken
                                prefs.firstGenerate = 1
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

    @SuppressLint("SetTextI18n")
    private fun retrofitLeaveBalance () {
        val payload = PrefsHelperB.token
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
                            PrefsHelperB.errorLogs = "Error: $e / Endpoint: leave-setting/get-balance / Payload : ${Gson().toJson(payload)}"
                        }

                        override fun onSubscribe(d: Disposable) {
                            addDisposable(d)
                        }

                        override fun onNext(t: LeaveBalanceResponse) {
                            // Only a 200 updates the values; other codes leave the figures from
                            // the last run, which getModules also shows.
                            if (t.response_code == 200 ) {
                                PrefsHelperB.leaveBalance = t.total.toString()
                                PrefsHelperB.leaveQuota = t.data.toString()
                                PrefsHelperB.leaveEntitle = t.entitlement.toString()
                                PrefsHelperB.leaveTaken = t.taken.toString()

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

    /**
     * Fetches the attendance entries for the chosen date into records for the record dialog. An
     * empty result closes the dialog and shows a message instead.
     */
    private fun retrofitPerdayRecord(rv: RecyclerView, cardAttendanceAdapter: CardAttendanceAdapter?, dialog: AlertDialog, avl: AVLoadingIndicatorView) {
        records.clear()

        // The list is cleared and the adapter told before the request, so the dialog never shows
        // the previous date's cards while it waits.
        cardAttendanceAdapter!!.notifyDataSetChanged()
        val api = ApiClient().apiService
        api.listRecord(getParamRecord())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(t: ResponseBody) {
                    // The spinner hides on any answer; a non-200 code leaves the dialog open and
                    // empty.
                    avl.hide()

                    val response = t.string()
                    val jsonObject = JSONObject(response)
                    jsonObject.getString("message")
                    if (jsonObject.getString("response_code") == "200"){
                        val data = jsonObject.getJSONObject("data")

                        val detail = data.getJSONArray("detail")

                        if (detail.length() > 0) {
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
                                rec.recordImage = image
                                rec.recordDate = datetime
                                rec.recordTime = time
                                rec.recordLocation = location
                                rec.recordRemark = remark
                                rec.recordAttachment = att_url
                                rec.category = category
                                // isSelf marks entries recorded under this account id, as opposed
                                // to entries made for another person.
                                rec.isSelf = idAtt ==  PrefsHelperB.accountId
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
                    // A failure without a message closes the dialog but shows no message and
                    // writes nothing to the log.
                    if (message != null) {
                        dialogOK(message)
                        PrefsHelperB.errorLogs = "Error: $e / Endpoint: attendance/history / Payload : ${Gson().toJson(getParamRecord())}"
                    }
                }
            })
    }



    /**
     * Profile loader built on the older ApiClient. It reads the same fields as
     * retrofitReadProfileGolang but does not read current_shift or start the foreground service.
     * The token must be set because of the !!.
     */
    private fun retrofitReadProfile(ivProfile: ImageView?) {
        val timezone_id = AppInfo.timezoneIdOffset["timezone_id"]
        val timezone = AppInfo.timezoneIdOffset["timezone"]

        val token = PrefsHelperB.token
        ApiClient().apiService.readProfile(token!!,"android", timezone_id.toString(), timezone.toString(), "2.6.5")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onComplete() {
                    // onComplete runs only after a successful response. A matching device id
                    // continues the session, and any other value, including null, shows the
                    // deactivation dialog.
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
                    addDisposable(d)
                }

                override fun onNext(data: ResponseBody) {
                    dismissLoadingDialog()
                    val res = data.string()
                    val obj = JSONObject(res)
                    val response_code = obj.getString("response_code")
                    val message = obj.getString("message")
                    // The codes are compared as strings: "200" applies the profile, "503" goes to
                    // maintenance, "999" deactivates, and anything else shows the server's
                    // message.
                    when (response_code) {
                        "200" -> {

                            val objData = obj.getJSONObject("data")
                            sUrlImage = objData.getString("user_image")
                            val url = sUrlImage
                            if (url != null) {
                                val ivProfile2 = ivProfile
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
                            prefs.name = username
                            PrefsHelperB.userFullname = username

                            //setup first user name
                            findViewById<TextView>(R.id.name_tv).setText(getString(R.string.hi) + ", " + PrefsHelperB.name + "!")

                            // setup firebase token
                            try {
                                val fb_token = objData.getString("firebase_token")
                                if (fb_token == "") {
                                    sendTokenFirebase()
                                }
                            } catch (e: Exception) {
                            }
                            // menu access

                            try {
                                val menu_access_mobile = objData.getJSONArray("menu_access_mobile")
                                // The first three entries of menu_access_mobile are read as the
                                // module, employee and attendance groups in that order.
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

                            prefs.firstLoad = 1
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

    /**
     * Main profile loader, called from essentialFunction. It applies the profile to the screen and
     * preferences, and then, in onComplete, checks the device and starts location tracking.
     */
    private fun retrofitReadProfileGolang(ivProfile: ImageView?) {
        // The token must be set; the !! throws NullPointerException before anything is sent
        // otherwise. Missing timezone values are sent as empty strings.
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
                    // Rx calls onComplete only after a successful onNext, so these steps follow
                    // the profile just applied. A matching device id reloads permissions and
                    // grids, uploads the stored errors and, with fine location, starts
                    // ForegroundService.
                    if (userImei == deviceId_2) {
                        ": $userImei"
                        isAllowedCheck()
                        isAllowModuleCheck()
                        sendErrorLogs()
                        // live tracking, with the zone the profile request sent
                        if (AppInfo.hasPermissions(this@LandingPageActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            sGmt = AppInfo.timezoneIdOffset["timezone"] ?: ""
                            sTimezoneId = AppInfo.timezoneIdOffset["timezone_id"]
                            startForegroundService()
                        }
                    } else if (userImei != null) {
                        if (!isDialogDeactive)
                            AppInfo.showUserDeactive(this@LandingPageActivity)
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(t: ResponseBody) {
                    // The spinner from baseFunction or showLoadingDialog closes here, whatever
                    // code comes back.
                    dismissLoadingDialog()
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
                            // An empty user_image gives the default avatar. A non-empty one is
                            // loaded through Glide, and in both cases the URL is stored.
                            sUrlImage = data.getString("user_image")
                            val imageUrl = sUrlImage
                            if (imageUrl != null) {
                                val iv = ivProfile
                                val ctx = this@LandingPageActivity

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
                            data.getString("server_time")
                            val attDetail = data.getJSONObject("att_detail")
                            val appsVersion = data.getJSONObject("mobile_version")
                            val quote = data.getJSONObject("splash_screen_message")
                            PrefsHelperB.verifyClaimApproval = data.getString("wms_verify_claim_approval")
                            // These two values are only read later: userImei in onComplete and
                            // allowFR when setAppsVersion falls through to
                            // setProfilePictureIfFaceRecognition.
                            userImei = data.getString("user_imei")
                            allowFR = data.getString("allow_face_recognition")
                            prefs.name = username
                            PrefsHelperB.userFullname = username
                            val tvHello = findViewById<View>(R.id.name_tv) as TextView
                            tvHello.text = "${getString(R.string.hi)}, ${PrefsHelperB.name}!"
                            // An empty firebase_token means the server has none for this user, so
                            // sendTokenFirebase uploads the device token; a missing key is
                            // ignored.
                            try {
                                val firebaseToken = data.getString("firebase_token")
                                if (firebaseToken == "") {
                                    sendTokenFirebase()
                                }
                            } catch (e: Exception) {
                            }
                            try {
                                // current_shift is optional. Without it, currentShift keeps its
                                // previous value and the shift label stays hidden.
                                currentShift = data.getJSONObject("current_shift")
                                setCurrentShift(currentShift)
                            }  catch (e: Exception) {
                            }

                            try {
                                // Needs at least three groups in the module, employee and
                                // attendance order. Any missing group or key turns every menu flag
                                // off, which hides every request-grid item.
                                val menuAccess = data.getJSONArray("menu_access_mobile")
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

                            // setAppsVersion runs near the end and may open the update prompt or
                            // the photo screen, or start the offline-record check.
                            setListSite(listsite)
                            setCheckinStatus(attDetail)
                            setDataProfile(username,id,position,email,mobile,phone)
                            setAppsVersion(appsVersion)
                            setQuote(quote)
                            prefs.firstLoad = 1
                            // apply writes the editor in the background; reads made afterwards in
                            // this process already see the new values.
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
                    // Added to the stored log; an "@" inside the message would later split this
                    // one entry into several.
                    PrefsHelperB.errorLogs = "Error: ${e} / Endpoint: getProfile / Payload : ${Gson().toJson(PrefsHelperB.token)}"
                }
            })

    }

    /**
     * Loads the tasks due soon for the dashboard list together with the three task counts, using
     * the filter values in the payload. It needs a token and a non-empty, numeric customer id.
     */
    private fun retrofitTaskDueSoon() {
        val token = PrefsHelperB.token
        if (token != null) {
            val cusId = PrefsHelperB.cusId
            if (cusId != null) {
                if (cusId != "") {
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
                                addDisposable(d)
                            }

                            override fun onNext(t: GetDueSoonResponse) {
                                // Missing totals count as 0, and the totals are saved even when
                                // setDueSoon then rejects the response code.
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



    /**
     * Uploads the stored error log, one request per "@"-separated entry. Success and failure both
     * count toward logCounter, and checkIfLogDone clears the store once every entry has reported
     * back.
     */
    private fun sendErrorLogs() {
        if (PrefsHelperB.errorLogs != "") {
            logCounter = 0
            // When the text has no "@", split returns the whole text as a single entry.
            val errLogs = PrefsHelperB.errorLogs.split("@")
            for (log in errLogs) {
                // Every upload needs the token; the !! throws NullPointerException for the first
                // entry when it is missing.
                val payload = ErrorLogPayload(PrefsHelperB.token!!, log, "android")
                ApiClientGolang().getApiServiceGolang().sendErrorLog(payload)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<CommonResponse> {
                        override fun onSubscribe(d: Disposable) {
                            addDisposable(d)
                        }

                        @SuppressLint("SimpleDateFormat")
                        override fun onNext(t: CommonResponse) {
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

    /**
     * Fetches this device's messaging token and saves it to the server with the session token. It
     * is called when the profile reports that the user has no token stored.
     */
    private fun sendTokenFirebase() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isComplete) {
                // isComplete is true for a failed task as well, in which case reading result
                // throws.
                val firebaseToken = task.result.toString()
                val payload = FirebasePayload(PrefsHelperB.token!!, firebaseToken)
                ApiClientLogin().getApiServiceLogin().saveFirebaseToken(payload)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<ResponseBody> {
                        override fun onSubscribe(d: Disposable) {
                            addDisposable(d)
                        }

                        override fun onNext(t: ResponseBody) {
                            val obj = JSONObject(t.string())
                        }

                        override fun onError(e: Throwable) {
                            PrefsHelperB.errorLogs = "Error: ${e} / Endpoint: auth/setFirebaseToken / Payload : ${Gson().toJson(payload)}"
                        }

                        override fun onComplete() {

                        }
                    })

            }
        }
    }

    /**
     * Compares the server's latest version with the installed literal. A newer one opens the
     * update prompt. Otherwise, or when either key is missing, control goes on to the
     * face-recognition photo check, which leads to the offline-record check.
     */
    private fun setAppsVersion(appsVersion: JSONObject) {
        try {
            val recentVersion = appsVersion.getString("version")
            val isForceUpdate = appsVersion.getString("force_update")
            // validate returns true only for a strictly newer server version. Equal versions, such
            // as the same literal on both sides, go to the else branch.
            if (validate(recentVersion, "2.6.5")) {
                if (!isFinishing)
                    dialogNewerVersion(isForceUpdate)
            } else {
                setProfilePictureIfFaceRecognition()
            }
        } catch (e: Exception) {
            setProfilePictureIfFaceRecognition()
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun setCheckinStatus(jsonObject: JSONObject) {
        val first_half: String
        val second_half: String
        val timeFirst = jsonObject.getString("time_first")
        val location1 = jsonObject.getString("location_first")
        val timeLast = jsonObject.getString("time_last")
        val location2 = jsonObject.getString("location_last")
        val remark1 = jsonObject.getString("remark_first")
        val remark2 = jsonObject.getString("remark_last")
        val url1 = jsonObject.getString("images_first")
        val url2 = jsonObject.getString("images_last")
        val date = jsonObject.getString("is_date")
        first_half = jsonObject.getString("first_half")
        second_half = jsonObject.getString("second_half")

        // Times arrive with a dot between hour and minute and are shown with a colon, so "08.15"
        // becomes "08:15".
        val time1 = timeFirst.replace(".", ":")
        val time2 = timeLast.replace(".", ":")

        var sdf = SimpleDateFormat("HH.mm")
        try {
            SimpleDateFormat("HH.mm").parse("08.00")
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        if (time1.length > 0) {
            try {
                sdf.parse(timeFirst)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

        }

        // a half marked "A" is shown in red
        if (time1.length > 0) {
            // A half marked "A" is shown in red and any other mark in black. The colour is set
            // before the text, so it stays with the new value.
            if (first_half == "A") {
                findViewById<TextView>(R.id.tvFirstTime).setTextColor(Color.RED)
            } else {
                findViewById<TextView>(R.id.tvFirstTime).setTextColor(ContextCompat.getColor(this, R.color.black))
            }
            findViewById<TextView>(R.id.tvFirstTime).text = time1
        } else {
            findViewById<TextView>(R.id.tvFirstTime).text = "--:--"
        }
        sdf = SimpleDateFormat("HH.mm")
        try {
            SimpleDateFormat("HH.mm").parse("17.00")
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        if (time2.length > 0) {
            try {
                sdf.parse(timeLast)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

        }

        if (time2.length > 0) {
            // A last time equal to the first means only one clock event, so the last slot shows
            // the placeholder.
            if (time2 == time1) {
                findViewById<TextView>(R.id.tvLastTime).text = "--:--"
            } else {
                if (second_half == "A") {
                    findViewById<TextView>(R.id.tvLastTime).setTextColor(Color.RED)
                } else {
                    findViewById<TextView>(R.id.tvLastTime).setTextColor(ContextCompat.getColor(this, R.color.black))
                }
                findViewById<TextView>(R.id.tvLastTime).text = time2
            }
        } else {
            findViewById<TextView>(R.id.tvLastTime).text = "--:--"
        }

        if (location1.length > 0) {
            if (location2.length > 0) {
                if (remark1.length > 0) {

                }
            }
        }
        if (remark2.length > 0) {

        }

        // The record dialog later reads "date" from these preferences to choose which day to
        // fetch.
        val prefsImg = this.getSharedPreferences("PREFS_STATUS1", Context.MODE_PRIVATE)
        val editorImg = prefsImg.edit()
        editorImg.putString("url1", url1)
        editorImg.putString("url2", url2)
        editorImg.putString("time1", time1)
        editorImg.putString("time2", time2)
        editorImg.putString("remark1", remark1)
        editorImg.putString("remark2", remark2)
        editorImg.putString("location1", location1)
        editorImg.putString("location2", location2)
        editorImg.putString("date", date)
        editorImg.apply()

        if (url1 != null) {
            if (url1.length > 0) {
            }
        }

        if (url2 != null) {
            if (url2.length > 0) {
            }
        }

        // dismiss the deactivation dialog, if it was showing, and reload the page
        if (isDialogDeactive) {
            if (dialogDeactive != null) dialogDeactive!!.dismiss()
            isDialogDeactive = false

            refreshPage()
        }

    }

    /**
     * Shows the shift code with start and end times cut to HH:mm by take(5), so "08:00:00" becomes
     * "08:00". A null shift leaves the row as it was.
     */
    private fun setCurrentShift(obj: JSONObject?) {
        if (obj != null) {
            val shiftCode = obj.getString("shift_code")
            val start = obj.getString("start").take(5)
            val end = obj.getString("end").take(5)

            findViewById<LinearLayout>(R.id.shiftCodeWrapper).visibility = View.VISIBLE
            findViewById<TextView>(R.id.shiftCodeText).text = shiftCode
            findViewById<TextView>(R.id.shiftCodeStartEnd).text = "$start - $end"
        }
    }

    /**
     * Writes the profile fields to the detail labels, with "-" for any empty value; a label that
     * has not been set is skipped by the safe calls.
     */
    private fun setDataProfile(
        s_username: String,

        s_id: String,

        s_position: String,

        s_email: String,

        s_mobile: String,

        s_phone: String
    ) {

        tvName?.text = WordUtils.capitalize(s_username)
        tvId?.text = s_id
        tvEmail?.text = s_email

        if (s_id.isEmpty())
            tvId?.text = "-"

        if (s_position.isEmpty()) {
            tvPosition?.text = "-"

        } else {
            tvPosition?.text = s_position

        }

        if (s_email.isEmpty())
            tvEmail?.text = "-"

        if (s_mobile.isEmpty())
            tvMobile?.text = "-"
        else
            tvMobile?.text = s_mobile

        if (s_phone.isEmpty())
            tvPhone?.text = "-"
        else
            tvPhone?.text = s_phone

    }

    /**
     * Applies a due-soon response. A 200 with items replaces the list and shows the section. A 200
     * without items hides the section and keeps the old items in the adapter. Any other code hides
     * it and shows the code in a toast.
     */
    private fun setDueSoon(t: GetDueSoonResponse) {
        if (t.response_code == 200) {
            if (t.data.isNotEmpty()) {
                dueSoonLists.clear()
                findViewById<LinearLayout>(R.id.wrapper_task_due_soon).visibility = View.VISIBLE
                t.data.forEach {
                    dueSoonLists.add(it)
                }
                dueSoonAdapter?.setList(dueSoonLists)
            } else {
                findViewById<LinearLayout>(R.id.wrapper_task_due_soon).visibility = View.GONE
                dueSoonAdapter?.setList(dueSoonLists)
            }
        } else {
            findViewById<LinearLayout>(R.id.wrapper_task_due_soon).visibility = View.GONE
            showToast("response getDueSoon: ${t.response_code}")
        }
    }

    /**
     * Sends the card clicks to onClick. It also redraws the grids, because it runs from
     * baseFunction on every successful connection check.
     */
    private fun setInitButton() {
        findViewById<View>(R.id.card_personal_detail).setOnClickListener(this)

        findViewById<View>(R.id.card_attendance_summary).setOnClickListener(this)
        findViewById<View>(R.id.card_record).setOnClickListener(this)

        findViewById<View>(R.id.button_approval).setOnClickListener(this)
        findViewById<View>(R.id.card_clock_info).setOnClickListener(this)
        findViewById<View>(R.id.btn_refresh).setOnClickListener(this)

        isAllowModuleCheck()

    }

    /**
     * Passes the site list to SaveListOffice, which runs as a task with this activity as context.
     */
    private fun  setListSite(listsite : JSONArray) {
        SaveListOffice(listsite, this).execute()
    }

    /**
     * Stores the approval counts in PREFS_APPROVAL and redraws the badges. Counts of 0 or below
     * are stored as 0. total_approval sums the five main kinds, so 2 leave plus 3 claims gives 5.
     * The two overtime-warrant counts are stored separately and are not part of the sum.
     */
    private fun setNotifApproval(data: TotalData) {
        val prefA = getSharedPreferences("PREFS_APPROVAL", Context.MODE_PRIVATE)
        val approvalEditor: SharedPreferences.Editor = prefA.edit()

        var size = 0
        if(data.totalExceptional > 0){
            approvalEditor.putInt("total_timesheet", data.totalExceptional)
            size += data.totalExceptional
        } else {
            approvalEditor.putInt("total_timesheet", 0)
        }

        if(data.totalLeave > 0){
            approvalEditor.putInt("total_leave", data.totalLeave)
            size += data.totalLeave
        } else {
            approvalEditor.putInt("total_leave", 0)
        }

        if(data.totalOvertime > 0){
            approvalEditor.putInt("total_overtime", data.totalOvertime)
            size += data.totalOvertime
        } else {
            approvalEditor.putInt("total_overtime", 0)
        }

        if(data.totalClaim > 0){
            approvalEditor.putInt("total_claim", data.totalClaim)
            size += data.totalClaim
        } else {
            approvalEditor.putInt("total_claim", 0)
        }

        if(data.totalBusinessTrip > 0){
            approvalEditor.putInt("total_business_trip", data.totalBusinessTrip)
            size += data.totalBusinessTrip
        } else {
            approvalEditor.putInt("total_business_trip", 0)
        }
        // updateListApproval shows this sum on the approval tile.
        approvalEditor.putInt("total_approval", size)

        if(data.warrantOvertimeRequest > 0){
            approvalEditor.putInt("total_warrant_overtime_request", data.warrantOvertimeRequest)
        } else {
            approvalEditor.putInt("total_warrant_overtime_request", 0)
        }

        if(data.warrantOvertimeApproval > 0){
            approvalEditor.putInt("total_warrant_overtime_approval", data.warrantOvertimeApproval)
        } else {
            approvalEditor.putInt("total_warrant_overtime_approval", 0)
        }
        approvalEditor.apply()

        updateListApproval()
    }

    /**
     * Stores the user's own submission counts in PREFS_SUBMISSION, one key per request type, with
     * values of 0 or below stored as 0, and then redraws the submission badges.
     */
    private fun setNotifSubmission(data: TotalData) {
        val prefS = getSharedPreferences("PREFS_SUBMISSION", Context.MODE_PRIVATE)
        val submissionEditor: SharedPreferences.Editor = prefS.edit()

        if(data.totalExceptional > 0){
            submissionEditor.putInt("total_timesheet", data.totalExceptional)
        } else {
            submissionEditor.putInt("total_timesheet", 0)
        }

        if(data.totalLeave > 0){
            submissionEditor.putInt("total_leave", data.totalLeave)
        } else {
            submissionEditor.putInt("total_leave", 0)
        }

        if(data.totalOvertime > 0){
            submissionEditor.putInt("total_overtime", data.totalOvertime)
        } else {
            submissionEditor.putInt("total_overtime", 0)
        }

        if(data.totalClaim > 0){
            submissionEditor.putInt("total_claim", data.totalClaim)
        } else {
            submissionEditor.putInt("total_claim", 0)
        }

        if(data.totalBusinessTrip > 0){
            submissionEditor.putInt("total_business_trip", data.totalBusinessTrip)
        } else {
            submissionEditor.putInt("total_business_trip", 0)
        }

        if(data.totalVisitRequest > 0){
            submissionEditor.putInt("total_visit_request", data.totalVisitRequest)
        } else {
            submissionEditor.putInt("total_visit_request", 0)
        }
        submissionEditor.apply()

        updateListSubmission()
    }

    // Keeps the last three ping results, newest in currPing
    fun setPing(isPing : Boolean) {
        // Every result counts toward isMoreThan, whatever its value.
        isMoreThan += 1

        // The first result fills all three slots, so one failed ping already makes every slot
        // true; the counter still has to reach 3 before the weak dialog can show.
        if(currPing == null && firstPing == null && secondPing == null) {
            currPing = isPing
            firstPing = isPing
            secondPing = isPing
        } else {
            // Shifts the history: the oldest result is dropped and the new one becomes currPing.
            secondPing = firstPing
            firstPing = currPing
            currPing = isPing
        }

        // Called after every result, so the dialogs can react on the exact ping that meets their
        // threshold.
        setWeakInternetDialog()
    }

    /**
     * Only when face recognition is "Y" and the photo URL is empty does it send the user to add a
     * photo. In every other case it checks for unsent offline records. The two never both run.
     */
    private fun setProfilePictureIfFaceRecognition() {
        if(allowFR == "Y" && sUrlImage == "") {
            gotoPersonalDetail(true)
        } else {
            checkOfflineRecord()
        }
    }

    /**
     * Sets the PrefsHelperB menu flags from the three access groups, matching entries by exact
     * English title. Titles not listed are ignored, and a flag whose title is missing keeps its
     * previous value.
     */
    private fun setMenuAccess(module : JSONObject, employee : JSONObject, attendance : JSONObject) {

        val dataModule = module.getJSONArray("menu")
        val dataEmp = employee.getJSONArray("menu")
        val dataAtt = attendance.getJSONArray("menu")

        for( i in 0 until dataModule.length() ) {

            val data = dataModule.getJSONObject(i)
            val title = data.getString("title")

            when (title) {
                "Business Trip" -> {
                    PrefsHelperB.menuBusinessTrip = getAllowModule(data)
                }
                "Claim" -> {
                    PrefsHelperB.menuClaim = getAllowModule(data)
                }
                "Leave" -> {
                    PrefsHelperB.menuLeave = getAllowModule(data)
                }
                "Exceptional Attendance" -> {
                    PrefsHelperB.menuExceptional = getAllowModule(data)
                }
                "Overtime" -> {
                    PrefsHelperB.menuOvertime = getAllowModule(data)
                }
                "Overtime Requisition" -> {
                    PrefsHelperB.menuOvtRequisition = getAllowModule(data)

                    // The request and approval submenu flags are reset and reread only when the
                    // parent is allowed; when it is not, they keep their previous values.
                    if(PrefsHelperB.menuOvtRequisition) {
                        val dataModule = data.getJSONArray("submenu")

                        PrefsHelperB.menuOvtRequisitionApproval = false
                        PrefsHelperB.menuOvtRequisitionRequest = false

                        for (i in 0 until dataModule.length()) {
                            val data = dataModule.getJSONObject(i)
                            val submenuTitle = data.getString("title")

                            when (submenuTitle) {
                                "Request" -> {
                                    PrefsHelperB.menuOvtRequisitionRequest =
                                        getAllowModule(data)
                                }
                                "Approval" -> {
                                    PrefsHelperB.menuOvtRequisitionApproval =
                                        getAllowModule(data)
                                }
                            }
                        }
                    }
                }
                "Visit Request" -> {
                    PrefsHelperB.menuVisit = getAllowModule(data)
                }

                "Approval" -> {
                    PrefsHelperB.menuApproval = getAllowModule(data)

                    // The same rule applies here: approval submenu flags reset only when the
                    // approval module itself is allowed.
                    if (PrefsHelperB.menuApproval) {
                        val dataModule = data.getJSONArray("submenu")

                        PrefsHelperB.exceptionalApproval = false
                        PrefsHelperB.leaveApproval = false
                        PrefsHelperB.overtimeApproval = false
                        PrefsHelperB.claimApproval = false
                        PrefsHelperB.businessTripApproval = false

                        for (i in 0 until dataModule.length()) {
                            val data = dataModule.getJSONObject(i)
                            val submenuTitle = data.getString("title")

                            when (submenuTitle) {
                                "Exceptional Attendance" -> {
                                    PrefsHelperB.exceptionalApproval = getAllowModule(data)
                                }
                                "Leave" -> {
                                    PrefsHelperB.leaveApproval = getAllowModule(data)
                                }
                                "Overtime" -> {
                                    PrefsHelperB.overtimeApproval = getAllowModule(data)
                                }
                                "Claim" -> {
                                    PrefsHelperB.claimApproval = getAllowModule(data)
                                }
                                "Business Trip" -> {
                                    PrefsHelperB.businessTripApproval = getAllowModule(data)
                                }
                            }
                        }
                    }
                }

            }
        }

        // The employee group controls the information tiles and the chat flag.
        for( i in 0 until dataEmp.length() ) {

            val data = dataEmp.getJSONObject(i)
            val title = data.getString("title")

            when (title) {

                "Task" -> {
                    PrefsHelperB.menuTask = getAllowModule(data)
                }

                "Calendar" -> {
                    PrefsHelperB.menuCalendar = getAllowModule(data)
                }

                "Chat" -> {
                    PrefsHelperB.menuChat = getAllowModule(data)
                }

                "Work Shift" -> {
                    PrefsHelperB.menuWorkShift = getAllowModule(data)
                }

                "Announcement" -> {
                    PrefsHelperB.menuAnnouncement = getAllowModule(data)
                }

                "Goals" -> {
                    PrefsHelperB.menuGoal = getAllowModule(data)
                }

                "Team" -> {
                    PrefsHelperB.menuTeam = getAllowModule(data)
                }

                "Document" -> {
                    PrefsHelperB.menuComDoc = getAllowModule(data)
                }

            }
        }

        // Only the "Attendance" entry of the third group is read; it controls the check-in button
        // in getModules.
        for( i in 0 until dataAtt.length() ) {
            val data = dataAtt.getJSONObject(i)
            val title = data.getString("title")

            if (title == "Attendance") {
                PrefsHelperB.menuAttendance = getAllowModule(data)
            }
        }
    }

    /**
     * Fills stars 1 to n and outlines the rest, then stores n as setRating. For n = 3, indices 0,
     * 1 and 2 get the filled icon and 3 and 4 the outline.
     */
    private fun setRatingUI(containerFeedback : View, setRating : Int) {

        val listStars = arrayOf(
            containerFeedback.findViewById<ImageView>(R.id.satisfaction_star_1_ic),
            containerFeedback.findViewById<ImageView>(R.id.satisfaction_star_2_ic),
            containerFeedback.findViewById<ImageView>(R.id.satisfaction_star_3_ic),
            containerFeedback.findViewById<ImageView>(R.id.satisfaction_star_4_ic),
            containerFeedback.findViewById<ImageView>(R.id.satisfaction_star_5_ic)
        )

        listStars.forEachIndexed { i, ic ->
            if (i <= setRating - 1) {
                ic.setBackgroundResource(R.drawable.ic_star_filled)
            } else {
                ic.setBackgroundResource(R.drawable.ic_star_outline)
            }
        }

        this.setRating = setRating
    }

    /**
     * Draws the activity under a transparent status bar. API 19 to 20 use the translucent flag, 19
     * and up lay the content out behind the bar, and 21 and up clear the flag and set the bar
     * colour to transparent.
     */
    private fun setStatusBar() {
        if (Build.VERSION.SDK_INT in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= 19) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Stores the splash-screen texts from the profile. An empty field is stored as the literal
     * text "null".
     */
    private fun setQuote(data : JSONObject) {
        val sTitle = data.getString("category")
        val sQuote = data.getString("content")
        val sRef = data.getString("reference")

        PrefsHelperB.titleSplash = if (sTitle == "") "null" else sTitle
        PrefsHelperB.quoteSplash = if (sQuote == "") "null" else sQuote
        PrefsHelperB.refSplash = if (sRef == "") "null" else sRef
    }

    /**
     * Starts the dashboard clock and sets the date label from the device time.
     */
    private fun setTimeAndClock() {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val calendar = Calendar.getInstance()
        myServerDateTime = simpleDateFormat.format(calendar.time)

        val firstPartTime = myServerDateTime
        // Index 11 is just past "yyyy-MM-dd " (ten date characters and a space), so this leaves
        // "HH:mm:ss", which splits into hour, minute and second.
        val second = firstPartTime.substring(11)
        val part = second.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        part1Time = part[0]
        part2Time = part[1]
        part3Time = part[2]

        // The date is parsed again with the app's language locale, so the weekday and month names
        // follow the chosen language.
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale(AppInfo.getLanguage(this))).parse(myServerDateTime)
        val outFormat = SimpleDateFormat("E, dd MMMM", Locale(AppInfo.getLanguage(this))).format(date)
        findViewById<TextView>(R.id.tvRealDate).text = outFormat

        startDigitalClock()
    }

    /**
     * Decides from the ping history whether to offer a dialog. Online, three failures after at
     * least three counted pings pause the pings, close the shared dialogs and show the weak
     * dialog. Offline, two successes after at least two counted pings show the back-online dialog.
     */
    private fun setWeakInternetDialog() {
        val isNotNull = currPing != null && firstPing != null && secondPing != null
        val lastThreePingsFailed = currPing!! && firstPing!! && secondPing!!
        val lastTwoPingsSucceeded = !currPing!! && !firstPing!!
        val needCounterRun = isMoreThan >= 2
        val doShowWeak = isMoreThan >= 3
        // Starting fresh, three failed pings give isMoreThan 1, 2 and 3 with all slots true, so
        // the dialog first opens on the third ping.
        if (isNotNull && lastThreePingsFailed && doShowWeak && !onOfflineMode) {
            isPaused = true
            isMoreThan = 0 //reset
            closeAllDialog()
            dialogWeak()
        } else if (isNotNull && lastTwoPingsSucceeded && needCounterRun && onOfflineMode) {
            // Pausing stops further results until the user answers, so the dialog is not reopened
            // while it waits.
            isPaused = true
            isMoreThan = 0 //reset
            dialogGood()
        }
    }

    /**
     * Opens the attendance-card dialog for the date saved by setCheckinStatus and loads that day's
     * entries into it. Each card can download its attachment or share its text and image.
     */
    @SuppressLint("InflateParams")
    private fun showCardDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_preview3, null)
        dialogBuilder.setView(view)
        val alertDialog = dialogBuilder.create()
        val colorDrawable = ColorDrawable(Color.TRANSPARENT)
        val insetDrawable = InsetDrawable(colorDrawable, 20)
        // The inset background applies only from KitKat on; Objects.requireNonNull throws if the
        // dialog has no window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Objects.requireNonNull(alertDialog.window)
                .setBackgroundDrawable(insetDrawable)
        }
        alertDialog.show()
        view.recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // The adapter is given records itself, so retrofitPerdayRecord's updates to that list are
        // what the cards show.
        val cardAttendanceAdapter = CardAttendanceAdapter(records, this)
        cardAttendanceAdapter.setOnItemClickListener(object : CardAttendanceAdapter.OnItemClickListener {
            override fun onClickAttachment(view: View, item: Record, position: Int) {
                FileUtils.downloadFile(this@LandingPageActivity, view,
                    item.recordAttachment
                )
            }

            override fun onClickShare(view: View, item: Record, position: Int) {
                val msg = "${item.recordDate} ${item.recordTime} ${item.recordLocation} ${item.recordRemark}"
                val url = item.recordImage.toString()
                AppInfo.openShareOption(
                    this@LandingPageActivity,
                    msg, url
                )
            }
        })
        view.recyclerView.adapter = cardAttendanceAdapter

        val s = "dd MMMM yyyy"
        val d = "yyyy-MM-dd"
        val sharedPreferences = getSharedPreferences("PREFS_STATUS1", Context.MODE_PRIVATE)
        val prfDate = sharedPreferences.getString("date", "")
        // The saved date goes through DateUtils.parse with these two patterns before being used as
        // the date_time query value.
        val retrofitDate = DateUtils.parse(prfDate, s, d)
        date = retrofitDate
        retrofitPerdayRecord(view.recyclerView, cardAttendanceAdapter, alertDialog, view.atdProgress)
    }

    /**
     * Generic one-button message dialog. Both buttons just close it, and the second label is set
     * to empty text.
     */
    @SuppressLint("SetTextI18n")
    private fun showMessageDialog(message: String) {
        val dialogBuilder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_version, null)
        dialogBuilder.setView(view)
        val alertDialog = dialogBuilder.create()
        val window = alertDialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.setCancelable(false)

        if (!isFinishing)
            alertDialog.show()

        view.tvTitle.text = "Here's a message"
        view.tvMessage.text = message
        view.tvYes.text = "OK"
        view.tvNo.text = ""
        view.relativeYes.setOnClickListener { alertDialog.dismiss() }
        view.relativeNo.setOnClickListener { alertDialog.dismiss() }
    }

    /**
     * Builds the full-screen rating dialog. Skip sends an empty rating at once, and submit needs a
     * star first. setRating is reset on each opening so an earlier choice does not carry over.
     */
    private fun showSatisfactionDialog() {
        setRating = 0
        val dialogBuilder = AlertDialog.Builder(this, android.R.style.Theme_Light)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_satisfaction, null)

        view.satisfaction_skip_btn.setOnClickListener {
            createSatisfaction("", 0, 0)
            dialogSatisfaction?.dismiss()
        }

        // The remark is trimmed before it is sent. Without a star the dialog stays open and a
        // toast asks for one.
        view.satisfaction_submit_btn.setOnClickListener {
            if (setRating > 0) {
                val remark = view.satisfaction_remark.text.toString()
                createSatisfaction(remark.trim(), setRating, 1)
                dialogSatisfaction?.dismiss()
            } else {
                Toast.makeText(this, "Please rate your experience first.", Toast.LENGTH_SHORT)
                    .show()
            }
        }

        view.satisfaction_star_1.setOnClickListener { setRatingUI(view, 1) }
        view.satisfaction_star_2.setOnClickListener { setRatingUI(view, 2) }
        view.satisfaction_star_3.setOnClickListener { setRatingUI(view, 3) }
        view.satisfaction_star_4.setOnClickListener { setRatingUI(view, 4) }
        view.satisfaction_star_5.setOnClickListener { setRatingUI(view, 5) }

        dialogBuilder.setCancelable(false)
        dialogBuilder.setView(view)
        // requestWindowFeature is called before show, as that method requires.
        dialogSatisfaction = dialogBuilder.create()
        if (dialogSatisfaction != null) {
            dialogSatisfaction!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val window = dialogSatisfaction!!.window
            window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
            )
            // Applies the dialog form of the status-bar setup to this window.
            setStatusBar(dialogSatisfaction!!)
            dialogSatisfaction!!.show()
        }
    }

    /**
     * Thank-you dialog shown after a submitted rating; its one button closes it.
     */
    @SuppressLint("RestrictedApi")
    private fun showSatisfactionSubmitDialog() {
        val dialogBuilder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_satisfaction_submit, null)
        view.satisfaction_yes_btn.setOnClickListener { dialogSatisfactionSubmit?.dismiss() }
        dialogBuilder.setCancelable(false)
        dialogBuilder.setView(view, 25, 0, 25, 20)
        dialogSatisfactionSubmit = dialogBuilder.create()
        if (dialogSatisfactionSubmit != null) {
            val window = dialogSatisfactionSubmit!!.window
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogSatisfactionSubmit!!.show()
        }
    }

    //if user deactive in system
    @SuppressLint("RestrictedApi", "InflateParams")
    private fun showUserDeactiveDialog() {
        // Deactivation dialog whose only button logs out. isDialogDeactive is set only if the
        // dialog really shows, and setCheckinStatus later uses it to decide whether to dismiss it
        // and reload.
        val dialogBuilder = AlertDialog.Builder(this, R.style.ActionThemeDialog)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_user_deactive, null)
        val mButtonYes = view.findViewById<View>(R.id.btn_logout) as Button
        dialogBuilder.setCancelable(false)
        dialogBuilder.setView(view, 25, 0, 25, 20)
        dialogDeactive = dialogBuilder.create()
        if (dialogDeactive != null) {
            val window = dialogDeactive!!.window
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        if (!isFinishing) {
            dialogDeactive?.show()
            isDialogDeactive = true
        }

        mButtonYes.setOnClickListener {
            this@LandingPageActivity.logout()
        }
    }

    /**
     * Starts a once-per-second clock from part1Time to part3Time. Any earlier runnable is removed
     * first, so at most one copy runs.
     */
    private fun startDigitalClock() {
        // if clock is running then reset here...
        if (mUpdate != null) {
            stopTime()
        }

        mHour = part1Time!!.toInt()
        mMinute = part2Time!!.toInt()
        mSecond = part3Time!!.toInt()
        mUpdate = object : Runnable {
            override fun run() {
                // Each tick adds a second first and then draws, so the first display is one second
                // after the start time. Carries flow upward: 23:59:59 becomes 00:00:00.
                mSecond += 1
                if (mSecond >= 60) {
                    mSecond = 0
                    mMinute += 1
                }
                if (mMinute >= 60) {
                    mMinute = 0
                    mHour += 1
                }
                if (mHour >= 24) {
                    mHour = 0
                }
                val time = "${if (mHour < 10) "0$mHour" else mHour.toString()}:" +
                        "${if (mMinute < 10) "0$mMinute" else mMinute.toString()}:" +
                        "${if (mSecond < 10) "0$mSecond" else mSecond.toString()}"
                findViewById<TextView>(R.id.tvDigitalClock)!!.text = time
                // The runnable reposts itself every second until stopTime removes it.
                mHandler.postDelayed(this, 1000)
            }
        }
        mHandler.post(mUpdate!!)
    }

    /**
     * Handles the clicks wired in setInitButton by view id. Attendance summary, personal details,
     * refresh, record cards, approval and clock info each open their own screen or dialog.
     */
    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.card_attendance_summary -> gotoAttendanceRecord()
            R.id.card_personal_detail -> gotoPersonalDetail(false)
            R.id.btn_refresh -> refreshPage()
            R.id.card_record -> showCardDialog()
            R.id.button_approval -> gotoApproval()
            R.id.card_clock_info -> gotoRecordTime()
            else -> {
            }
        }
    }

    /**
     * Creates a new spinner dialog on each call and keeps only the newest in dialogAvi, which
     * dismissLoadingDialog hides.
     */
    override fun showLoadingDialog() {
        val builder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_progress, null)

        builder.setView(dialogView)
        dialogAvi = builder.create()
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogAvi?.setCancelable(false)
        if (!isFinishing) {
            dialogAvi?.show()
        }
        dialogView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).show()
    }

    /**
     * Long snackbar on rootView; retrofitCheckinStatus uses it to report failures.
     */
    fun showSnackLong(message: String) {
        Snackbar.make(findViewById<LinearLayout>(R.id.rootView), message, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Stops the clock by removing the pending runnable; a null mUpdate makes this do nothing.
     */
    private fun stopTime() {
        mUpdate?.let { mHandler.removeCallbacks(it) }
    }

    /**
     * Returns true only when currVersion is strictly newer than installedVersion. It compares the
     * first three dot-separated parts as integers, so 10 is newer than 5. Fewer than three parts,
     * or a part that is not numeric, throws inside the try and returns false.
     */
    private fun validate(currVersion: String, installedVersion: String): Boolean {
        val arrayList = ArrayList<Int>()
        val arrayList2 = ArrayList<Int>()
        try {
            val currParts = currVersion.split(".")
            val installedParts = installedVersion.split(".")
            // A larger first part decides at once whatever follows; a smaller one returns false at
            // once.
            val majorNewer = currParts[0].toInt() > installedParts[0].toInt()
            val majorOlder = currParts[0].toInt() < installedParts[0].toInt()
            if (majorNewer) {
                return true
            }
            if (majorOlder) {
                return false
            }
            val minorNewer = currParts[1].toInt() > installedParts[1].toInt()
            val minorOlder = currParts[1].toInt() < installedParts[1].toInt()
            if (minorNewer) {
                return true
            }
            if (minorOlder) {
                return false
            }
            val patchNewer = currParts[2].toInt() > installedParts[2].toInt()
            val patchOlder = currParts[2].toInt() < installedParts[2].toInt()
            if (patchNewer) {
                return true
            }
            // Equal patch parts return false here, and an older patch falls through to the false
            // at the end, so only a larger patch returns true.
            if (!patchOlder) {
                return false
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Starts ForegroundService with the captured offset and timezone id. An alarm then restarts it
     * every 30 minutes.
     */
    private fun startForegroundService() {
        val serviceIntent = Intent(this, ForegroundService::class.java)
        serviceIntent.putExtra("gmt", sGmt)
        serviceIntent.putExtra("timezone_id", sTimezoneId)

        // Start the service
        ContextCompat.startForegroundService(this, serviceIntent)

        // Set up a repeating alarm to restart the service every 30 minutes
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) PendingIntent.getForegroundService(
            this,
            0,
            serviceIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        ) else PendingIntent.getService(
            this,
            0,
            serviceIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The pending intent always uses request code 0 and this intent with FLAG_UPDATE_CURRENT.
        // Setting an alarm with the same PendingIntent replaces the earlier one, so repeated
        // profile loads leave a single repeating alarm. The first alarm fires right away.
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis(),
            30 * 60 * 1000, // 30 minutes in milliseconds
            pendingIntent
        )

    }

    /**
     * Reports the current battery percentage. It needs a token and a non-empty, numeric customer
     * id, ignores the response and logs only failures.
     */
    private fun submitBatteryLevel() {
        val token = PrefsHelperB.token ?: return
        val cusId = PrefsHelperB.cusId ?: return
        if (cusId.isEmpty()) return

        val payload = BatteryPayload(
            token, cusId.toInt(),
            AppInfo.getBatteryPercentage(this)
        )
        ApiClientGolang()
            .apiServiceGolang
            .submitBattery(payload)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                }

                override fun onNext(t: ResponseBody) {
                }

                override fun onError(e: Throwable) {
                    val message = "$e: ${e.message}"
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: wmsusers/battery-level / Payload : ${Gson().toJson(payload)}")
                }

                override fun onComplete() {
                }
            })
    }


    /**
     * Wraps the base context with the app's language setting so every string and date format on
     * this screen uses it.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    /**
     * Lays out the screen, builds the grids and starts the coroutine ping. It then registers for
     * connectivity changes, whose first broadcast starts the connection check.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_landing_page)
        // This must come before anything that reaches updateListApproval or updateListSubmission,
        // which use the grid adapters with !!.
        getModules()

        initPingSolroren()

        // Selects the dashboard tab without calling the listener; the listener is attached
        // afterwards.
        findViewById<BottomNavigationView>(R.id.landing_navigation).apply {
            selectedItemId = R.id.nav_dashboard
            setOnNavigationItemSelectedListener { onNavigationItemSelected(it) }
        }

        val intentFilter = IntentFilter()
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        registerReceiver(networkChangeReceiver, intentFilter)
        // Wires the offline panel's buttons; the connectivity broadcast runs the first check.
        refreshConnectionClick()

    }


    /**
     * Asks the runtime for garbage collection; the VM may ignore the request.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        System.gc()
    }

    /**
     * The clock stops when the screen is no longer visible; onPause has already done the same.
     */
    override fun onStop() {
        super.onStop()
        stopTime()
    }

    /**
     * Pauses both ping loops and the clock while the screen is in the background; onResume
     * reverses this.
     */
    override fun onPause() {
        super.onPause()
        isPaused = true
        stopTime()
    }

    /**
     * Unpauses the pings and runs resumeFunction, so each return to the screen restarts the clock
     * and refreshes the token and data when online.
     */
    override fun onResume() {
        super.onResume()
        isPaused = false
        resumeFunction()
    }

    /**
     * Releases what this activity started: dialogs, Glide's memory cache, the clock, the network
     * receiver, the coroutine ping, the Firebase listener and the ping thread.
     */
    override fun onDestroy() {
        super.onDestroy()
        dismissLoadingDialog()
        dismissVersion()
        Glide.get(this).clearMemory()
        stopTime()
        // unregisterReceiver throws if the receiver is not registered; it is registered
        // unconditionally in onCreate.
        unregisterReceiver(networkChangeReceiver)
        pingJob?.cancel()
        submissionListener?.let { submissionRef?.removeEventListener(it) }
        try {
            // Interrupting the ping thread ends it during its sleep, where the
            // InterruptedException breaks the loop.
            pingo?.interrupt()
        } catch (e: Exception) {
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request codes SUMMARY_DONE, RECORD_TIME_DONE and PERSONAL_DETAIL are acted on only with
        // RESULT_OK. Any other result does nothing.
        if (resultCode == RESULT_OK && requestCode == SUMMARY_DONE) {
            retrofitCheckinStatus()
        } else if (resultCode == RESULT_OK && requestCode == RECORD_TIME_DONE) {
            getPrefsFristLastClock()
        } else if (resultCode == RESULT_OK && requestCode == PERSONAL_DETAIL) {
            // An OK result from the personal-detail screen ends the whole app through closeApp,
            // not just that screen.
            closeApp()
        }
    }

    /**
     * Leaving the dashboard with back ends the app through closeApp rather than returning to an
     * earlier screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        closeApp()
    }

    /**
     * Dialog form of setStatusBar, with the same steps applied to the dialog's window. On API 27
     * to 28 the translucent flag is added again after being cleared.
     */
    private fun setStatusBar(dialog: AlertDialog) {
        val sdkVersion = Build.VERSION.SDK_INT
        if (sdkVersion in 19..20) {
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            dialog.window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            dialog.window?.statusBarColor = Color.TRANSPARENT
        }
        if (sdkVersion in 27..28) {
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    /**
     * Shows the approval and overtime-requisition badges from PREFS_APPROVAL on the request grid.
     * Tiles are matched by their display name, so a renamed string breaks the match.
     */
    private fun updateListApproval() {
        val sharedPreferences: SharedPreferences =
            getSharedPreferences("PREFS_APPROVAL", 0)

        val totalApproval =
            sharedPreferences.getInt("total_approval", 0)

        val totalOvertimeRequest =
            sharedPreferences.getInt("total_warrant_overtime_request", 0)
        val totalWarrantOvertimeApproval =
            sharedPreferences.getInt("total_warrant_overtime_approval", 0)

        for (i in listRequestModule) {
            if (i.featName == getString(R.string.approval)) {
                if (totalApproval > 0) {
                    i.featNotif = totalApproval.toString()
                } else i.featNotif = ""
            }

            if (i.featName == getString(R.string.overtime_requisition)) {
                // The requisition badge adds the warrant-request and warrant-approval counts, so 1
                // and 2 show "3". A total of 0 clears the badge.
                val limit = totalOvertimeRequest + totalWarrantOvertimeApproval
                if (limit > 0) {
                    i.featNotif = limit.toString()
                } else i.featNotif = ""
            }

        }
        // The adapter must exist here, which holds once onCreate has run getModules.
        adapterRequestModule!!.notifyDataSetChanged()
    }

    /**
     * Shows the stored submission counts on the matching request tiles. A count of 0 clears the
     * badge text so no stale number stays.
     */
    private fun updateListSubmission() {

        val sharedPreferences: SharedPreferences =
            getSharedPreferences("PREFS_SUBMISSION", 0)

        val totalTimesheet = sharedPreferences.getInt("total_timesheet", 0)
        val totalLeave = sharedPreferences.getInt("total_leave", 0)
        val totalOvertime = sharedPreferences.getInt("total_overtime", 0)
        val totalClaim = sharedPreferences.getInt("total_claim", 0)
        val totalBusinessTrip = sharedPreferences.getInt("total_business_trip", 0)
        val totalVisitRequest = sharedPreferences.getInt("total_visit_request", 0)

        // Each tile is matched by comparing its featName with the current string resource, one
        // check per submission type.
        for (i in listRequestModule) {
            if (i.featName == getString(R.string.timesheet)) {
                if (totalTimesheet > 0) {
                    i.featNotif = totalTimesheet.toString()
                } else i.featNotif = ""
            }

            if (i.featName == getString(R.string.leave)) {
                if (totalLeave > 0) {
                    i.featNotif = totalLeave.toString()
                } else i.featNotif = ""
            }

            if (i.featName == getString(R.string.overtime)) {
                if (totalOvertime > 0) {
                    i.featNotif = totalOvertime.toString()
                } else i.featNotif = ""
            }

            if (i.featName == getString(R.string.claim)) {
                if (totalClaim > 0) {
                    i.featNotif = totalClaim.toString()
                } else i.featNotif = ""
            }

            if (i.featName == getString(R.string.business_trip)) {
                if (totalBusinessTrip > 0) {
                    i.featNotif = totalBusinessTrip.toString()
                } else i.featNotif = ""
            }

            if (i.featName == getString(R.string.visit_request)) {
                if (totalVisitRequest > 0) {
                    i.featNotif = totalVisitRequest.toString()
                } else i.featNotif = ""
            }

        }
        // The information adapter is refreshed too, although only request-grid items get badge
        // text here.
        adapterRequestModule!!.notifyDataSetChanged()
        adapterInfoModule!!.notifyDataSetChanged()

    }
}
