/*
 * Shows overtime requisitions in three tabs (pending, approved, rejected), titled as an approval
 * or a request screen depending on the "IS_APPROVAL" extra. The tabs are built only while online.
 * The connectivity receiver registered in onCreate and the refresh button both run an online
 * check. When online, the check hides the disabled overlay and calls baseFunction to build the
 * pager. When offline, it shows the overlay instead. backToRoom hands a chosen item back to the
 * calling screen.
 */
package com.solroren.lm.wmsmobile.ui.overtimerequisition

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.DataOvtRequisition
import com.solroren.lm.wmsmobile.ui.adapter.ViewPagerAdapter
import com.solroren.lm.wmsmobile.ui.offline.RecordOffline
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.google.android.material.tabs.TabLayout

class OvtRequisitionActivity : AppCompatActivity() {

    // Re-checks connectivity whenever the network state changes
    private var networkChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            connectionCheckFirst()
        }
    }

    /**
     * Wraps the base context through AppInfo before anything else uses it, so the title strings
     * resolve against the returned context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    private fun isApproval(): Boolean {
        return intent.getBooleanExtra("IS_APPROVAL", false)
    }

    /**
     * Returns the item under "ovt_req" with result code 204 and closes without animation; the
     * caller must check for 204, not RESULT_OK.
     */
    fun backToRoom(item: DataOvtRequisition) {
        val intent = Intent()
        intent.putExtra("ovt_req", item)
        setResult(204, intent)
        finish()
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)
        if (isApproval()) {
            findViewById<TextView>(R.id.tvTitleBar).text =
                getString(R.string.approval) + " " + getString(R.string.overtime_requisition)
        } else {
            findViewById<TextView>(R.id.tvTitleBar).text =
                getString(R.string.request) + " " + getString(R.string.overtime_requisition)
        }

        // Registered here and unregistered in onDestroy; the two calls must stay paired, since
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(networkChangeReceiver, intentFilter)

        findViewById<LinearLayout>(R.id.buttonRefresh).setOnClickListener {
            connectionCheck()
        }
        findViewById<LinearLayout>(R.id.buttonRecord).setOnClickListener {
            gotoRecordOffline()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(networkChangeReceiver)
    }

    /**
     * Can run many times, once per connectivity change or successful refresh, and each run
     * installs a new adapter. The back button gets its listener only here, so it does nothing
     * until a check has found the device online.
     */
    private fun baseFunction() {
        setupViewPager(findViewById(R.id.viewPager))
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById(R.id.viewPager))

        findViewById<LinearLayout>(R.id.iv_back).setOnClickListener { finish() }
    }

    private fun connectionCheck() {
        findViewById<LinearLayout>(R.id.buttonLoading).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.buttonRefresh).visibility = View.GONE

        // Handler() binds to the calling thread's looper, here the main thread; the 500 ms delay
        // keeps the loading indicator visible before the check runs.
        Handler().postDelayed({
            findViewById<LinearLayout>(R.id.buttonLoading).visibility = View.GONE
            findViewById<LinearLayout>(R.id.buttonRefresh).visibility = View.VISIBLE
            if (AppInfo.isOnline(this)) {
                findViewById<RelativeLayout>(R.id.relativeDisabled).visibility = View.GONE
                baseFunction()
            } else {
                findViewById<RelativeLayout>(R.id.relativeDisabled).visibility = View.VISIBLE
            }
        }, 500)
    }

    /**
     * Immediate variant of connectionCheck with no loading indicator, used by the network
     * receiver.
     */
    private fun connectionCheckFirst() {
        if (AppInfo.isOnline(this)) {
            findViewById<RelativeLayout>(R.id.relativeDisabled).visibility = View.GONE
            baseFunction()
        } else {
            findViewById<RelativeLayout>(R.id.relativeDisabled).visibility = View.VISIBLE
        }
    }

    private fun isChat(): Boolean {
        return intent.getBooleanExtra("IS_CHAT", false)
    }

    private fun gotoRecordOffline() {
        val intent = Intent(this, RecordOffline::class.java)
        startActivity(intent)
    }

    private fun setupViewPager(viewPager: ViewPager) {
        // With three pages, a limit of 2 keeps every tab's fragment alive from any position, so
        // switching tabs does not recreate them.
        viewPager.offscreenPageLimit = 2

        val adapter = ViewPagerAdapter(supportFragmentManager)

        // One bundle is shared by all three fragments, so each reads the same approval and chat
        // flags.
        val bundle = Bundle()
        bundle.putBoolean("IS_APPROVAL", isApproval())
        bundle.putBoolean("IS_CHAT", isChat())

        adapter.addFragment(
            OvtRequisitionWaitingFragment(),
            getString(R.string.tab_pending), bundle
        )
        adapter.addFragment(
            OvtRequisitionApprovedFragment(),
            getString(R.string.tab_approved), bundle
        )
        adapter.addFragment(
            OvtRequisitionRejectedFragment(),
            getString(R.string.tab_rejected), bundle
        )
        viewPager.adapter = adapter
    }
}
