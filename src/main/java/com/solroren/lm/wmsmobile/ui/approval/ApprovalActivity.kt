/*
 * Shows the approval menu, with one entry for each approval type the PrefsHelperB flags allow and
 * a badge showing its pending count. presenter.apiTotalRequest delivers counts back through
 * updateView, which also saves them to the "PREFS_APPROVAL" shared preferences. onCreate reads
 * those saved counts back through setPrefsApproval, so badges show the last known values before a
 * response arrives. Totals are requested again on resume, on return from a sub-screen launched
 * with request code 0, and on each later change of the Firebase notifications node. The Firebase
 * reference and listener are kept so that onDestroy can detach them.
 */
package com.solroren.lm.wmsmobile.ui.approval

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.approval.TotalData
import com.solroren.lm.wmsmobile.ui.businesstrip.BusinessTripActivity
import com.solroren.lm.wmsmobile.ui.claim.ClaimActivity
import com.solroren.lm.wmsmobile.ui.exceptional.ExceptionalActivity
import com.solroren.lm.wmsmobile.ui.leave.LeaveActivity
import com.solroren.lm.wmsmobile.ui.overtime.OvertimeActivity
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class ApprovalActivity : AppCompatActivity(), View.OnClickListener, ApprovalContract.View {
    /**
     * Last value seen at the Firebase node; null until the first callback, which lets that first
     * delivery be recorded without triggering a request.
     */
    private var currSnapshots : HashMap<String, *>? = null
    /**
     * Kept together with submissionListener only so that onDestroy can remove the listener from
     * the same reference.
     */
    private var submissionRef: DatabaseReference? = null
    private var submissionListener: ValueEventListener? = null
    private val presenter = ApprovalPresenter(this)

    /**
     * Replaces the base context with the one AppInfo.getBaseContextLanguage returns before super
     * runs, so that resources are resolved through it.
     */
    override fun attachBaseContext(newBase: Context) {
        val context: Context = AppInfo.getBaseContextLanguage(newBase)
        super.attachBaseContext(context)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Claim, exceptional, leave and overtime are launched with request code 0; resultCode is
        // ignored, so any return from them refreshes the totals.
        if (requestCode == 0)
            presenter.apiTotalRequest(PrefsHelperB.token)
    }

    /**
     * Only entries made visible in initButtons get this listener, so hidden approval types never
     * reach these branches.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.business_trip_approval -> gotoBusinessTrip()
            R.id.claim_approval -> gotoClaim()
            R.id.exceptional_approval -> gotoExceptional()
            R.id.iv_back -> finish()
            R.id.leave_approval -> gotoLeave()
            R.id.overtime_approval -> gotoOvertime()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStatusBar()
        // The layout must be set before initButtons and setPrefsApproval, because both look up
        // views by id.
        setContentView(R.layout.activity_approval)
        initButtons()
        listenSubmissionFirebase()
        setPrefsApproval()
    }

    override fun onDestroy() {
        // Detaching stops Firebase callbacks, and the API requests they trigger, once the activity
        // is gone.
        submissionListener?.let { submissionRef?.removeEventListener(it) }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // Together with the request in initButtons, a fresh start issues two total requests.
        presenter.apiTotalRequest(PrefsHelperB.token)
    }

    /**
     * Used both for API responses and for the cached counts; for example totalLeave 3 shows the
     * leave badge with "3", while 0 or less hides the badge and leaves its old text in place.
     */
    override fun updateView(data: TotalData) {
        setNotifApproval(data)

        if (data.totalExceptional > 0) {
            findViewById<RelativeLayout>(R.id.wrapper_exceptional_total).visibility = View.VISIBLE
            findViewById<TextView>(R.id.exceptional_total).text = data.totalExceptional.toString()
        } else {
            findViewById<RelativeLayout>(R.id.wrapper_exceptional_total).visibility = View.GONE
        }

        if (data.totalLeave > 0) {
            findViewById<RelativeLayout>(R.id.wrapper_leave_total).visibility = View.VISIBLE
            findViewById<TextView>(R.id.leave_total).text = data.totalLeave.toString()
        } else {
            findViewById<RelativeLayout>(R.id.wrapper_leave_total).visibility = View.GONE
        }

        if (data.totalOvertime > 0) {
            findViewById<RelativeLayout>(R.id.wrapper_overtime_total).visibility = View.VISIBLE
            findViewById<TextView>(R.id.overtime_total).text = data.totalOvertime.toString()
        } else {
            findViewById<RelativeLayout>(R.id.wrapper_overtime_total).visibility = View.GONE
        }

        if (data.totalClaim > 0) {
            findViewById<RelativeLayout>(R.id.wrapper_claim_total).visibility = View.VISIBLE
            findViewById<TextView>(R.id.claim_total).text = data.totalClaim.toString()
        } else {
            findViewById<RelativeLayout>(R.id.wrapper_claim_total).visibility = View.GONE
        }

        if (data.totalBusinessTrip > 0) {
            findViewById<RelativeLayout>(R.id.wrapper_business_trip_total).visibility = View.VISIBLE
            findViewById<TextView>(R.id.business_trip_total).text = data.totalBusinessTrip.toString()
        } else {
            findViewById<RelativeLayout>(R.id.wrapper_business_trip_total).visibility = View.GONE
        }
    }

    /**
     * Both loading hooks are no-ops, so no progress is shown while totals load.
     */
    override fun onLoading() {}

    override fun doneLoading() {}

    private fun gotoBusinessTrip() {
        val intent = Intent(applicationContext, BusinessTripActivity::class.java)
        intent.putExtra("IS_APPROVAL", true)
        // Started without a result, so returning from business trip skips onActivityResult and
        // relies on onResume to refresh.
        startActivity(intent)
    }

    private fun gotoClaim() {
        val intent = Intent(applicationContext, ClaimActivity::class.java)
        intent.putExtra("IS_APPROVAL", true)
        startActivityForResult(intent, 0)
    }

    private fun gotoExceptional() {
        val intent = Intent(applicationContext, ExceptionalActivity::class.java)
        intent.putExtra("IS_APPROVAL", true)
        startActivityForResult(intent, 0)
    }

    private fun gotoLeave() {
        val intent = Intent(applicationContext, LeaveActivity::class.java)
        intent.putExtra("IS_APPROVAL", true)
        startActivityForResult(intent, 0)
    }

    private fun gotoOvertime() {
        val intent = Intent(applicationContext, OvertimeActivity::class.java)
        intent.putExtra("IS_APPROVAL", true)
        startActivityForResult(intent, 0)
    }

    private fun initButtons() {
        // The back control is a LinearLayout despite its id.
        findViewById<LinearLayout>(R.id.iv_back).setOnClickListener(this)

        if (PrefsHelperB.exceptionalApproval) {
            findViewById<RelativeLayout>(R.id.exceptional_approval).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.exceptional_approval).setOnClickListener(this)
        } else {
            findViewById<RelativeLayout>(R.id.exceptional_approval).visibility = View.GONE
        }

        if (PrefsHelperB.leaveApproval) {
            findViewById<RelativeLayout>(R.id.leave_approval).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.leave_approval).setOnClickListener(this)
        } else {
            findViewById<RelativeLayout>(R.id.leave_approval).visibility = View.GONE
        }

        if (PrefsHelperB.overtimeApproval) {
            findViewById<RelativeLayout>(R.id.overtime_approval).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.overtime_approval).setOnClickListener(this)
        } else {
            findViewById<RelativeLayout>(R.id.overtime_approval).visibility = View.GONE
        }

        if (PrefsHelperB.claimApproval) {
            findViewById<RelativeLayout>(R.id.claim_approval).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.claim_approval).setOnClickListener(this)
        } else {
            findViewById<RelativeLayout>(R.id.claim_approval).visibility = View.GONE
        }

        if (PrefsHelperB.businessTripApproval) {
            findViewById<RelativeLayout>(R.id.business_trip_approval).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.business_trip_approval).setOnClickListener(this)
        } else {
            findViewById<RelativeLayout>(R.id.business_trip_approval).visibility = View.GONE
        }

        presenter.apiTotalRequest(PrefsHelperB.token)
    }

    private fun listenSubmissionFirebase() {
        // FirebaseApp.getInstance throws IllegalStateException if no app named "secondary" has
        // been initialized; the path is scoped by customer and account id.
        val databaseFB = FirebaseDatabase.getInstance(FirebaseApp.getInstance("secondary"))
                .getReference("submission/${PrefsHelperB.cusId}/${PrefsHelperB.accountId}/notifications")

        submissionRef = databaseFB
        submissionListener = databaseFB.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // A change is detected by map equality: if the first value is {a}, it is only
                // stored, and a later {a, b} differs, so it is stored and a request is sent. A
                // missing node stores an empty map, so the next non-null value counts as a change.
                if (dataSnapshot.value != null) {
                    // Unchecked cast: a node whose value is not a HashMap would throw
                    // ClassCastException here.
                    val snapshots : HashMap<String, *>? = dataSnapshot.value as HashMap<String, *>
                    if (currSnapshots == null) {
                        currSnapshots = snapshots
                    } else if (currSnapshots != null && currSnapshots != snapshots) {
                        currSnapshots = snapshots
                        presenter.apiTotalRequest(PrefsHelperB.token)
                    }
                } else {
                    currSnapshots = HashMap<String, Any>()
                }
            }

            // Only logs; the listener is not re-added and no retry happens.
            override fun onCancelled(error: DatabaseError) {
                Log.w("LISTEN", "Failed to read value.", error.toException())
            }
        })
    }

    private fun setNotifApproval(data: TotalData) {
        // Exceptional counts are stored under "total_timesheet", and non-positive counts are
        // stored as 0. The sum adds only positive counts, for example exceptional 2, leave 0,
        // overtime 0, claim 1 and trip 4 give total_approval 7.
        val editor = getSharedPreferences("PREFS_APPROVAL", Context.MODE_PRIVATE).edit()
        var total = 0
        if (data.totalExceptional > 0) {
            total += data.totalExceptional
            editor?.putInt("total_timesheet", data.totalExceptional)
        } else {
            editor?.putInt("total_timesheet", 0)
        }
        if (data.totalLeave > 0) {
            total += data.totalLeave
            editor?.putInt("total_leave", data.totalLeave)
        } else {
            editor?.putInt("total_leave", 0)
        }
        if (data.totalOvertime > 0) {
            total += data.totalOvertime
            editor?.putInt("total_overtime", data.totalOvertime)
        } else {
            editor?.putInt("total_overtime", 0)
        }
        if (data.totalClaim > 0) {
            total += data.totalClaim
            editor?.putInt("total_claim", data.totalClaim)
        } else {
            editor?.putInt("total_claim", 0)
        }
        if (data.totalBusinessTrip > 0) {
            total += data.totalBusinessTrip
            editor?.putInt("total_business_trip", data.totalBusinessTrip)
        } else {
            editor?.putInt("total_business_trip", 0)
        }
        editor?.putInt("total_approval", total)
        // apply writes to disk asynchronously, while the in-memory preferences update right away.
        editor.apply()
    }

    private fun setPrefsApproval() {
        val preferences = getSharedPreferences("PREFS_APPROVAL", Context.MODE_PRIVATE)
        // The arguments are positional, so each cached value's place must match TotalData's
        // constructor order; values that are not cached are passed as 0.
        val data = TotalData(
                preferences.getInt("total_business_trip", 0),
                0,
                preferences.getInt("total_claim", 0),
                preferences.getInt("total_timesheet", 0),
                preferences.getInt("total_leave", 0),
                preferences.getInt("total_overtime", 0),
                preferences.getInt("total_approval", 0),
                0,
                0,
                0,
                0,
                0,
                preferences.getInt("total_warrant_overtime_request", 0),
                preferences.getInt("total_warrant_overtime_approval", 0))

        // updateView rewrites these same keys through setNotifApproval, and total_approval is
        // replaced by the sum of the five positive counts.
        updateView(data)
    }

    private fun setStatusBar() {
        val sdkVersion = Build.VERSION.SDK_INT

        // On API 19–20 the status bar is made translucent. From 19 the layout also draws behind
        // it. From 21 the translucent flag is cleared again, and a transparent status bar color is
        // used instead.
        if (Build.VERSION_CODES.KITKAT <= sdkVersion && sdkVersion <= Build.VERSION_CODES.KITKAT_WATCH)
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        if (sdkVersion >= Build.VERSION_CODES.KITKAT)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }
}
