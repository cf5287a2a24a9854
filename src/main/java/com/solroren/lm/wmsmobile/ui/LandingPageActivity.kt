package com.solroren.lm.wmsmobile.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClientGolang
import com.solroren.lm.wmsmobile.data.model.Feature
import com.solroren.lm.wmsmobile.data.model.Record
import com.solroren.lm.wmsmobile.data.model_payload.SatisfactionCheckPayload
import com.solroren.lm.wmsmobile.data.model_response.CalendarEventPerDate
import com.solroren.lm.wmsmobile.data.model_response.SatisfactionCheckResponse
import com.solroren.lm.wmsmobile.data.model_response.task.DataDueSoon
import com.solroren.lm.wmsmobile.ui.adapter.CalendarEventListAdapter
import com.solroren.lm.wmsmobile.ui.adapter.DueSoonAdapter
import com.solroren.lm.wmsmobile.ui.adapter.GridFeatureAdapter
import com.solroren.lm.wmsmobile.ui.offline.SqlDatabaseOpenHelper
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelper
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LandingPageActivity : BaseActivity(), View.OnClickListener {
    companion object {
        val TAG: String = LandingPageActivity::class.java.simpleName
        const val RECORD_TIME_DONE = 6
        const val SUMMARY_DONE = 5
        const val TASK_DETAIL = 10
        const val PERSONAL_DETAIL = 7
    }

    private var pingo: Thread? = null
    private var currPing: Boolean? = null
    private var currSnapshots: HashMap<String,*>? = null
    private var firstPing: Boolean? = null
    private var secondPing: Boolean? = null
    private val prefs: PrefsHelper by lazy {
        PrefsHelper(this)
    }
    private var date: String? = ""
    private var sGmt: String = ""
    private var myServerDateTime: String = ""
    private var allowOut: String? = ""
    private var allowCamera: String? = ""
    private var allowFR: String? = ""
    private var userImei: String? = ""
    private var sTimezoneId: String? = ""
    private var mHandler: Handler = Handler()
    private var currentShift: JSONObject? = JSONObject()
    private val records: ArrayList<Record> = ArrayList()
    private val listRequestModule: ArrayList<Feature> = ArrayList()
    private val listInfoModule: ArrayList<Feature> = ArrayList()
    private var calEventListAdapter: CalendarEventListAdapter = CalendarEventListAdapter()
    private val eventsListCalendar: ArrayList<CalendarEventPerDate> = ArrayList()
    private var dueSoonLists: ArrayList<DataDueSoon> = ArrayList()

    private var mUpdate: Runnable? = null
    private var setRating = 0

    private var adVersion: AlertDialog? = null
    private var dialogOK: AlertDialog? = null
    private var dialogWeak: AlertDialog? = null
    private var dialogGood: AlertDialog? = null
    private var dialogSatisfaction: AlertDialog? = null
    private var dialogSatisfactionSubmit: AlertDialog? = null
    private var dialogRemark: AlertDialog? = null
    private var dialogDeactive: AlertDialog? = null
    private var dialogAvi: AlertDialog? = null
    private lateinit var bottomSheetDialog: BottomSheetDialog
    private lateinit var auth: FirebaseAuth
    private var adapterInfoModule: GridFeatureAdapter? = null
    private var adapterRequestModule: GridFeatureAdapter? = null
    private var dueSoonAdapter: DueSoonAdapter? = null
    private var calPosition = 0
    private lateinit var getURLImage: String
    private var sUrlImage: String? = null
    private var isConnectionResume = false
    private var isDialogDeactive = false
    private var isNoShift = false
    private var isPaused = false
    private var logCounter = 0
    private var mHour = 0
    private var mMinute = 0
    private var mSecond = 0
    private var part1Time: String? = null
    private var part2Time: String? = null
    private var part3Time: String? = null
    private var theDuesoon = 0
    private var theOverdue = 0
    private var theUnscheduled = 0
    private var tvEmail: TextView? = null
    private var tvId: TextView? = null
    private var tvMobile: TextView? = null
    private var tvName: TextView? = null
    private var tvPhone: TextView? = null
    private var tvPosition: TextView? = null
    private var onOfflineMode = false
    @SuppressLint("SetTextI18n")
    private fun baseFunction(isResume: Boolean){
        setInitButton()
        checkingPermission()
        submitBatteryLevel()
        firebaseLoginAnonymously()
        findViewById<TextView>(R.id.name_tv).text = "${getString(R.string.hi)}, ${PrefsHelperB.name}!"
        findViewById<TextView>(R.id.version_tv).text = "V.2.6.5"
        // A first run shows the loading dialog and sets isConnectionResume, which switches every
        // later network broadcast onto the delayed path in connectionCheck.
        if(isResume) resumeFunction() else {
            showLoadingDialog()
            isConnectionResume = true
        }
    }
    private var isMoreThan = 0
    private fun checkingPermission(){
        val lp = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA
        )
        // Request all five together, with request code 15, whenever AppInfo.hasPermissions reports
        // any of them missing.
        if(!AppInfo.hasPermissions(this, *lp)){
            ActivityCompat.requestPermissions(
                this,
                lp,
                15
            )
        }
    }

    private fun checkChatBadge(){
        // Any count above zero shows the number on the chat tab; zero or below removes the badge.
        if(PrefsHelperB.totalUnread > 0){
            val badge = findViewById<BottomNavigationView>(R.id.landing_navigation).getOrCreateBadge(R.id.nav_chat)
            badge.number = PrefsHelperB.totalUnread
        }else{
            findViewById<BottomNavigationView>(R.id.landing_navigation).removeBadge(R.id.nav_chat)
        }
    }

    private fun checkOfflineRecord(){
        class CheckOfflineRecord(context: Context?) : AsyncTask<Any, Any, Any>() {
            var contextRef: WeakReference<Context>

            init {
                contextRef = WeakReference(context)
            }

            override fun doInBackground(vararg params: Any): Any? {
                val context = contextRef.get()
                if (context != null) {
                    val helper = SqlDatabaseOpenHelper(context, null)
                    val allRecord = helper.getAllRecord()
                    // A null cursor counts as zero records, so no dialog is shown.
                    val hasRecord = (allRecord?.count ?: 0) > 0
                    runOnUiThread {
                        // Skip the prompt while a dialogOK is already open; closeAllDialog clears
                        // that reference so the prompt can appear again.
                        if (hasRecord && dialogOK == null) {
                            dialogHaveOffline("${getString(R.string.you_have)} ${allRecord!!.count} ${getString(R.string.submit_atd_offline)}")
                        }
                    }
                    helper.close()
                }
                return null
            }

            override fun onPostExecute(result: Any?) {
            }
        }
        CheckOfflineRecord(this).execute()
    }

    private fun checkSatisfaction(){
        val b = SatisfactionCheckPayload("ANDROID")
        ApiClientGolang().getApiServiceGolang().satisfactionCheck(b).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object: Observer<SatisfactionCheckResponse>{
            override fun onComplete() {
                
            }

            override fun onSubscribe(d: Disposable) {
                f(d)
            }

            override fun onNext(t: SatisfactionCheckResponse) {
               // The rating dialog opens only on a 200 response whose data is false; any other
               // code, or true, leaves the screen unchanged.
               if(t.response_code == 200){
                   if(!t.data){
                       showSatisfactionDialog()
                   }
               }
            }

            // A failure replaces any earlier stored log with this one rather than adding to it.
            override fun onError(e: Throwable) {
                PrefsHelperB.errorLogs = "Error: $e / Endpoint: general/user-satisfaction-rating/check / Payload : ${Gson().toJson(b)}"
            }
        })
    }

    /**
     * Each reference is set back to null after dismissing, because other code treats a null dialog
     * as not shown.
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

    private fun closeApp(){
        // finishAndRemoveTask needs API 21 and also removes the task from recents; finishAffinity
        // needs API 16; ActivityCompat covers older levels.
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
        // The only exit is an interrupt during the sleep below; each pass allows 1.5 s to connect,
        // then waits 2.5 s before the next poll.
        while(true){
            if(!isPaused){
                val connection = URL("https://connectivity.example/").openConnection() as HttpURLConnection
                connection.setRequestProperty("User-Agent", "Android Application:2.6.5")
                connection.setRequestProperty("Connection", "close")
                connection.connectTimeout = 1500
                try {
                    connection.connect()
                    // Only HTTP 200 counts as reachable; any other status, and any exception
                    // including a connect timeout, sets currPing to false.
                    if(connection.responseCode == 200){
                        // currPing is always written on the main thread, so code reading it there
                        // sees the result of the latest finished poll.
                        withContext(Dispatchers.Main){
                            currPing = true
                        }
                    }else{
                        withContext(Dispatchers.Main){
                            currPing = false
                        }
                    }
                }catch (e: Throwable){
                    withContext(Dispatchers.Main){
                        currPing = false
                    }
                    val isTimeout = e is SocketTimeoutException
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
     * The first broadcast arrives with isConnectionResume false and goes straight to the online
     * check; once baseFunction(false) has set it true, later broadcasts show the loading button
     * for 300 ms first.
     */
    private var networkChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            connectionCheck(isConnectionResume)
        }
    }

    /**
     * A true tag only shows the loading button and re-enters with false after 300 ms, so in the
     * else branch tag is always false and baseFunction(tag) is baseFunction(false); only a return
     * from offline mode takes the resume path through baseFunction(true).
     */
    private fun connectionCheck(tag: Boolean){
        if(tag){
            findViewById<LinearLayout>(R.id.buttonLoading)!!.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.buttonRefresh)!!.visibility = View.GONE
            Handler().postDelayed({
                connectionCheck(!tag)
            }, 300)
        }else{
            if(AppInfo.isOnline(this)){
                findViewById<RelativeLayout>(R.id.relativeEnabled)!!.visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.relativeDisabled)!!.visibility = View.GONE
                if(!onOfflineMode){
                    baseFunction(tag)
                }else{
                    baseFunction(true)
                }
                // Reset the offline, pause and isMoreThan state only after baseFunction has run
                // for this online check.
                onOfflineMode = false
                isPaused = false
                isMoreThan = 0
            }else{
                // Going offline closes open dialogs before the offline screen, and the flag makes
                // the next online check take the resume path.
                onOfflineMode = true
                closeAllDialog()
                openOfflineScreen()
            }
        }
    }

    private fun checkIfLogDone(size: Int){
        // The stored error log is cleared only when size equals logCounter exactly; any other size
        // keeps it.
        if(size == logCounter){
            PrefsHelperB.errorLogs = ""
        }
    }

}
