package com.solroren.lm.wmsmobile.ui

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.api.ApiClientGolang
import com.solroren.lm.wmsmobile.data.model.Feature
import com.solroren.lm.wmsmobile.data.model_payload.BatteryPayload
import com.solroren.lm.wmsmobile.service.ForegroundService
import com.solroren.lm.wmsmobile.ui.adapter.GridFeatureAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

class LandingPageActivity : BaseActivity(), View.OnClickListener {

    private var adapterInfoModule: GridFeatureAdapter? = null
    private var adapterRequestModule: GridFeatureAdapter? = null
    private var dialogAvi: AlertDialog? = null
    private var isPaused = false
    internal var mHour: Int = 0
    internal var mMinute: Int = 0
    internal var mSecond: Int = 0
    private var mUpdate: Runnable? = null
    private var pingo: Thread? = null
    internal var setRating: Int = 0
    private var sTimezoneId: String? = null
    internal var mHandler: Handler = Handler(Looper.getMainLooper())
    private var sGmt: String = ""
    private val listRequestModule = ArrayList<Feature>()

    // Refreshes the connection state whenever connectivity changes
    private var networkChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshConnectionClick()
        }
    }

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

    override fun showLoadingDialog() {
        val builder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_progress, null)

        builder.setView(dialogView)
        dialogAvi = builder.create()
        // A transparent window background leaves only the loading indicator visible.
        dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Not cancelable, so the dialog stays until it is dismissed in code.
        dialogAvi?.setCancelable(false)
        // Showing a dialog on a finishing activity throws BadTokenException, so it is skipped
        // then.
        if (!isFinishing) {
            dialogAvi?.show()
        }
        dialogView.findViewById<AVLoadingIndicatorView>(R.id.progressBar).show()
    }

    fun showSnackLong(message: String) {
        Snackbar.make(findViewById<LinearLayout>(R.id.rootView), message, Snackbar.LENGTH_LONG).show()
    }

    private fun stopTime() {
        // removeCallbacks on a runnable with nothing pending does nothing, so the onPause, onStop
        // and onDestroy calls can overlap.
        mUpdate?.let { mHandler.removeCallbacks(it) }
    }

    /**
     * Returns true only when currVersion is strictly newer than installedVersion, comparing major,
     * minor and patch as integers. "1.10.0" against "1.9.3" gives true because 10 > 9, where a
     * string compare would say the opposite. Equal versions, an older currVersion, fewer than
     * three parts or a non-numeric part all end in false.
     */
    private fun validate(currVersion: String, installedVersion: String): Boolean {
        val arrayList = ArrayList<Int>()
        val arrayList2 = ArrayList<Int>()
        try {
            val split = currVersion.split(".")
            val split2 = installedVersion.split(".")
            val z = split[0].toInt() > split2[0].toInt()
            val z2 = split[0].toInt() < split2[0].toInt()
            if (z) {
                return true
            }
            if (z2) {
                return false
            }
            val z3 = split[1].toInt() > split2[1].toInt()
            val z4 = split[1].toInt() < split2[1].toInt()
            if (z3) {
                return true
            }
            if (z4) {
                return false
            }
            val z5 = split[2].toInt() > split2[2].toInt()
            val z6 = split[2].toInt() < split2[2].toInt()
            if (z5) {
                return true
            }
            if (!z6) {
                return false
            }
        } catch (e: Exception) {
        }
        return false
    }

    private fun startForegroundService() {
        val serviceIntent = Intent(this, ForegroundService::class.java)
        serviceIntent.putExtra("gmt", sGmt)
        serviceIntent.putExtra("timezone_id", sTimezoneId)

        // Start the service
        ContextCompat.startForegroundService(this, serviceIntent)

        // Set up a repeating alarm to restart the service every 30 minutes
        val pendingIntent = PendingIntent.getService(
            this,
            0,
            serviceIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The first trigger is the current time, so the alarm fires once right away. RTC_WAKEUP
        // wakes the device for each run.
        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis(),
            30 * 60 * 1000, // 30 minutes in milliseconds
            pendingIntent
        )

    }

    private fun submitBatteryLevel() {
        // Without a token or a non-empty cusId nothing is sent and no error is recorded.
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

                // Failures are only written to the stored error log with the endpoint and payload.
                // The user is not told.
                override fun onError(e: Throwable) {
                    val message = "$e: ${e.message}"
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: wmsusers/battery-level / Payload : ${Gson().toJson(payload)}")
                }

                override fun onComplete() {
                }
            })
    }


    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_landing_page)
        getModules()

        initPingSolroren()

        findViewById<BottomNavigationView>(R.id.landing_navigation).apply {
            selectedItemId = R.id.nav_dashboard
            // Returning true marks the tapped item as selected. The dashboard returns false
            // because it relaunches this screen rather than switching tabs.
            setOnNavigationItemSelectedListener {
                when (it.itemId) {
                    R.id.nav_dashboard -> {
                        start<LandingPageActivity>()

                        return@setOnNavigationItemSelectedListener false
                    }
                    R.id.nav_performance -> {
                        start<PerformanceScoreActivity>()
                        return@setOnNavigationItemSelectedListener true

                    }
                    R.id.nav_profile -> {
                        start<ProfileActivity>()

                        return@setOnNavigationItemSelectedListener true

                    }
                    else -> {}
                }
                return@setOnNavigationItemSelectedListener false
            }
        }

        val intentFilter = IntentFilter()
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        registerReceiver(networkChangeReceiver, intentFilter)
        // Sets the connection state once at start-up instead of waiting for the first connectivity
        // broadcast.
        refreshConnectionClick()

    }


    override fun onLowMemory() {
        super.onLowMemory()
        // System.gc() is only a hint to the runtime and may do nothing.
        System.gc()
    }

    override fun onStop() {
        super.onStop()
        stopTime()
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
        stopTime()
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
        resumeFunction()
    }

    override fun onDestroy() {
        super.onDestroy()
        dismissLoadingDialog()
        dismissVersion()
        Glide.get(this).clearMemory()
        stopTime()
        // Pairs with the registerReceiver call in onCreate. The receiver must be registered
        // exactly once before this runs.
        unregisterReceiver(networkChangeReceiver)
        // Any exception from interrupting the ping thread is ignored so teardown continues.
        try {
            pingo?.interrupt()
        } catch (e: Exception) {
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request codes 5, 6 and 7 are acted on only with RESULT_OK. Any other result does
        // nothing.
        if (resultCode == RESULT_OK && requestCode == 5) {
            retrofitCheckinStatus()
        } else if (resultCode == RESULT_OK && requestCode == 6) {
            getPrefsFristLastClock()
        } else if (resultCode == RESULT_OK && requestCode == 7) {
            closeApp()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        closeApp()
    }

    private fun setStatusBar(dialog: AlertDialog) {
        val sdkVersion = Build.VERSION.SDK_INT
        // API 19–20 get a translucent status bar, and later levels draw it transparent over the
        // layout.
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
        // On API 27–28 this re-adds the translucent flag that the Lollipop block just cleared, so
        // those levels end up translucent. Keep this block after the clearFlags call or the order
        // flips the result.
        if (sdkVersion in 27..28) {
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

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
            // Rows are matched by their localized display text, so featName must equal the string
            // resource in the current locale or the badge is never set.
            if (i.featName == getString(R.string.approval)) {
                if (totalApproval > 0) {
                    i.featNotif = totalApproval.toString()
                } else i.featNotif = ""
            }

            if (i.featName == getString(R.string.overtime_requisition)) {
                // The overtime requisition badge sums two counters, for example 2 requests plus 3
                // warrant approvals shows "5". A total of zero or less clears the badge.
                val limit = totalOvertimeRequest + totalWarrantOvertimeApproval
                if (limit > 0) {
                    i.featNotif = limit.toString()
                } else i.featNotif = ""
            }

        }
        // adapterRequestModule must already be assigned when this runs, or the !! throws.
        adapterRequestModule!!.notifyDataSetChanged()
    }

    private fun updateListSubmission() {

        val sharedPreferences: SharedPreferences =
            getSharedPreferences("PREFS_SUBMISSION", 0)

        val totalTimesheet = sharedPreferences.getInt("total_timesheet", 0)
        val totalLeave = sharedPreferences.getInt("total_leave", 0)
        val totalOvertime = sharedPreferences.getInt("total_overtime", 0)
        val totalClaim = sharedPreferences.getInt("total_claim", 0)
        val totalBusinessTrip = sharedPreferences.getInt("total_business_trip", 0)
        val totalVisitRequest = sharedPreferences.getInt("total_visit_request", 0)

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
        adapterRequestModule!!.notifyDataSetChanged()
        adapterInfoModule!!.notifyDataSetChanged()

    }


    companion object {
        val TAG: String = LandingPageActivity::class.java.simpleName
    }
}
