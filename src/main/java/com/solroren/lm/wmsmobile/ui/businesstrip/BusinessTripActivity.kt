/*
 * Shows business-trip lists as tabs in a ViewPager, and builds those tabs only once the device is
 * found online. A connectivity broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, and the refresh button both run an online check that either hides the
 * relativeDisabled overlay and calls baseFunction or shows the overlay. The IS_APPROVAL intent
 * extra changes the title, drops the verification tab and leaves the tab mode as the layout sets
 * it. Each page change publishes a reset filter event on RxBus, and backToRoom hands a chosen trip
 * back to the caller with result code 206.
 */
package com.solroren.lm.wmsmobile.ui.businesstrip

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_event.FilterBusinessTripEvent
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.BitData
import com.solroren.lm.wmsmobile.ui.adapter.ViewPagerAdapter
import com.solroren.lm.wmsmobile.ui.businesstrip.list.BusinessTripContract
import com.solroren.lm.wmsmobile.ui.businesstrip.list.BusinessTripListApprovedFragment
import com.solroren.lm.wmsmobile.ui.businesstrip.list.BusinessTripListRejectedFragment
import com.solroren.lm.wmsmobile.ui.businesstrip.list.BusinessTripListVerificationFragment
import com.solroren.lm.wmsmobile.ui.businesstrip.list.BusinessTripListWaitingFragment
import com.solroren.lm.wmsmobile.ui.businesstrip.list.BusinessTripPresenter
import com.solroren.lm.wmsmobile.ui.offline.RecordOffline
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.RxBus
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.activity_menu.*

class BusinessTripActivity : AppCompatActivity(), BusinessTripContract.View {
    // Built with this activity as its view while the activity is constructed; no method of it is
    // called in this class.
    private var presenter = BusinessTripPresenter(this)

    private val networkChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            // A broadcast triggers the check at once, without the delay and button swap that the
            // refresh button goes through.
            connectionCheckFirst()
        }
    }

    // Set once in baseFunction and never reset, so going offline later only shows the overlay over
    // the pager already built.
    private var isBaseSetUp = false

    // This runs on every connectivity broadcast that finds the device online. Only the first run
    // sets the adapter and adds the page-change listener.
    private fun baseFunction(){
        if (isBaseSetUp) return
        isBaseSetUp = true
        setupViewPager(viewPager)
        tabLayout.setupWithViewPager(viewPager)
        if (!isApproval()) {
            // Without approval there are four tabs, so they scroll; in approval mode the three
            // tabs keep the mode the layout defines.
            tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        }
        onTabChanged()

        iv_back.setOnClickListener { finish() }
    }

    private fun connectionCheck(){
        // Example: a tap shows the loading view and hides refresh; 500 ms later the buttons swap
        // back and the online check decides the overlay.
        buttonLoading.visibility = View.VISIBLE
        buttonRefresh.visibility = View.GONE
        Handler().postDelayed({
            buttonLoading.visibility = View.GONE
            buttonRefresh.visibility = View.VISIBLE
            if(AppInfo.isOnline(this)){
                relativeDisabled.visibility = View.GONE
                baseFunction()
            } else {
                relativeDisabled.visibility = View.VISIBLE
            }
        },500)
    }

    private fun connectionCheckFirst(){
        if(AppInfo.isOnline(this)){
            relativeDisabled.visibility = View.GONE
            baseFunction()
        } else {
            relativeDisabled.visibility = View.VISIBLE
        }
    }

    // Wraps the base context with the one AppInfo returns, so getString calls in this activity
    // resolve against it.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    private fun gotoRecordOffline(){
        startActivity(Intent(this, RecordOffline::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)

        if (isApproval()){
            // In approval mode the title is the approval string and the business-trip string
            // joined by one space.
            tvTitleBar.text = "${getString(R.string.approval)} ${getString(R.string.business_trip)}"
        } else {
            tvTitleBar.text = getString(R.string.business_trip)
        }

        var filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        // Must stay paired with unregisterReceiver in onDestroy, which throws
        // IllegalArgumentException for a receiver that was never registered.
        registerReceiver(networkChangeReceiver, filter)

        buttonRefresh.setOnClickListener { connectionCheck() }
        buttonRecord.setOnClickListener { gotoRecordOffline() }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(networkChangeReceiver)
    }

    private fun setupViewPager(viewPager: ViewPager) {
        // A limit of 3 keeps up to three pages on each side alive, so with at most four tabs no
        // tab fragment is recreated when switching.
        viewPager.offscreenPageLimit = 3

        val adapter = ViewPagerAdapter(supportFragmentManager)
        val bundle = Bundle()
        // One Bundle instance is given to each fragment, so they all get the same IS_APPROVAL and
        // IS_CHAT values read from this activity's intent.
        bundle.putBoolean("IS_APPROVAL", isApproval())
        bundle.putBoolean("IS_CHAT", isChat())

        val baseLocationInquiryPendingFragment =
            BusinessTripListWaitingFragment()
        adapter.addFragment(baseLocationInquiryPendingFragment, getString(R.string.tab_pending), bundle)

        val baseLocationInquiryWaitingApproveFragment =
            BusinessTripListApprovedFragment()
        adapter.addFragment(baseLocationInquiryWaitingApproveFragment, getString(R.string.tab_approved), bundle)

        // Tab order is pending, approved, verification, rejected; without verification the
        // rejected tab moves from position 3 to 2.
        if (!isApproval()) {
            val baseLocationInquiryVerificationFragment =
                BusinessTripListVerificationFragment()
            adapter.addFragment(baseLocationInquiryVerificationFragment, getString(R.string.tab_verification), bundle)
        }

        val baseLocationInquiryRejectedFragment =
            BusinessTripListRejectedFragment()
        adapter.addFragment(baseLocationInquiryRejectedFragment, getString(R.string.tab_rejected), bundle)

        viewPager.adapter = adapter
    }

    private fun onTabChanged() {
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Fires for every selection, whether by swipe or by tapping a tab.
                resetFilter()
            }
        })
    }

    private fun resetFilter() {
        // Publishes "DESC" with both other fields null to whatever listens for
        // FilterBusinessTripEvent on RxBus.
        RxBus.publish(FilterBusinessTripEvent("DESC", null, null))
    }

    private fun isApproval(): Boolean {
        // A missing extra counts as false, so the non-approval layout is the default.
        return intent.getBooleanExtra("IS_APPROVAL", false)
    }

    private fun isChat(): Boolean {
        return intent.getBooleanExtra("IS_CHAT", false)
    }

    // The caller gets result code 206 and must read the trip from the "business_trip" extra;
    // overridePendingTransition(0, 0) after finish turns off the closing animation.
    fun backToRoom(item:BitData) {
        val intent = Intent()
        intent.putExtra("business_trip", item)
        setResult(206, intent)
        finish()
        overridePendingTransition(0, 0)
    }

    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
