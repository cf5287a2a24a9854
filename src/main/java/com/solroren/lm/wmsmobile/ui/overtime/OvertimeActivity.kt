/*
 * Shows the overtime lists as three tabs (pending, approved, rejected) in a ViewPager that is
 * built only while the device is online. A connectivity receiver and the refresh button both run
 * the same online check. That check shows or hides the relativeDisabled overlay and calls
 * baseFunction, which builds the pager once and ignores later calls. The IS_APPROVAL and IS_CHAT
 * intent extras choose the title and are passed into every tab. Each tab switch publishes a
 * FilterOvertimeEvent on RxBus, and backToRoom hands a chosen Overtime back to the caller.
 */
package com.solroren.lm.wmsmobile.ui.overtime

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Overtime
import com.solroren.lm.wmsmobile.data.model_event.FilterOvertimeEvent
import com.solroren.lm.wmsmobile.ui.adapter.ViewPagerAdapter
import com.solroren.lm.wmsmobile.ui.offline.RecordOffline
import com.solroren.lm.wmsmobile.ui.overtime.list.OvertimeListApprovedFragment
import com.solroren.lm.wmsmobile.ui.overtime.list.OvertimeListRejectedFragment
import com.solroren.lm.wmsmobile.ui.overtime.list.OvertimeListWaitingFragment
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.RxBus
import kotlinx.android.synthetic.main.activity_menu.*

class OvertimeActivity : AppCompatActivity() {

    @Override
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)

        // When IS_APPROVAL is true, the title is the approval and overtime strings joined by a
        // space; otherwise it is the single title_overtime string.
        if (isApproval()){
            tvTitleBar.text = "${getString(R.string.approval)} ${getString(R.string.overtime)}"
        }else{
            tvTitleBar.text = "${getString(R.string.title_overtime)}"
        }

        // The receiver is registered here and unregistered in onDestroy, so the two calls must
        // stay paired, because unregistering a receiver that was never registered throws.
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        registerReceiver(networkChangeReceiver, intentFilter)


        buttonRefresh.setOnClickListener {
            connectionCheck()

        }

        buttonRecord.setOnClickListener {
            gotoRecordOffline()
        }
    }

    @Override
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(networkChangeReceiver)
    }

    // Returns the item to the starting activity in the overtime extra under result code 203, which
    // needs Overtime to be storable in an Intent. It then closes with no transition animation.
    fun backToRoom(item: Overtime) {
        val intent = Intent()
        intent.putExtra("overtime", item)
        setResult(203, intent)
        finish()
        overridePendingTransition(0, 0)
    }

    private fun gotoRecordOffline(){
        val intent = Intent(this, RecordOffline::class.java)
        startActivity(intent)
    }

    private val networkChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            connectionCheckFirst()

        }
    }

    // Runs on every connectivity broadcast. Offline shows the relativeDisabled overlay; online
    // hides it and builds the pager once; a later reconnect keeps the tabs already set up.
    private fun connectionCheckFirst() {

        if (AppInfo.isOnline(this)) {

            relativeDisabled.visibility = View.GONE
            baseFunction()

        } else {
            relativeDisabled.visibility = View.VISIBLE
        }

    }

    // Refresh path: replaces the refresh button with a loading indicator for 500 ms, restores it,
    // then runs the same online check as the receiver.
    private fun connectionCheck() {

        buttonLoading.visibility = View.VISIBLE
        buttonRefresh.visibility = View.GONE
        Handler().postDelayed({
            buttonLoading.visibility = View.GONE
            buttonRefresh.visibility = View.VISIBLE

            if (AppInfo.isOnline(this)) {
                relativeDisabled.visibility = View.GONE
                baseFunction()

            } else {
                relativeDisabled.visibility = View.VISIBLE
            }
        }, 500)
    }

    private fun baseFunction() {
        // The adapter acts as a built flag, so later broadcasts or refresh taps after the first
        // successful check leave the existing tabs and their fragments untouched.
        if (viewPager.adapter != null) return
        setupViewPager(viewPager)
        tabLayout.setupWithViewPager(viewPager)
        onTabChanged()

        // The back arrow gets its listener only here, so it does nothing until the pager has been
        // built once.
        iv_back.setOnClickListener {
            finish()
        }
    }

    private fun isApproval(): Boolean {
        return intent.getBooleanExtra("IS_APPROVAL", false)
    }

    private fun isChat(): Boolean {
        return intent.getBooleanExtra("IS_CHAT", false)
    }

    // Every page selection publishes a FilterOvertimeEvent carrying DESC, whatever the position.
    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            val filterVal = "DESC"
            RxBus.publish(FilterOvertimeEvent(filterVal))

        }
    }

    private fun onTabChanged() {

        // Removing before adding keeps at most one copy of the listener attached, so a repeated
        // call cannot make each tab change publish twice.
        viewPager.removeOnPageChangeListener(pageChangeListener)
        viewPager.addOnPageChangeListener(pageChangeListener)

    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    private fun setupViewPager(viewPager: ViewPager) {

        // With three pages, a limit of 2 keeps the other two alive from any position; for example,
        // on page 0, pages 1 and 2 are both within two steps.
        viewPager.offscreenPageLimit = 2

        val adapter = ViewPagerAdapter(this.supportFragmentManager)
        val bundle = Bundle()

        bundle.putBoolean("IS_APPROVAL", isApproval())
        bundle.putBoolean("IS_CHAT", isChat())

        adapter.addFragment(OvertimeListWaitingFragment(), getString(R.string.tab_pending), bundle)
        adapter.addFragment(OvertimeListApprovedFragment(), getString(R.string.tab_approved), bundle)
        adapter.addFragment(OvertimeListRejectedFragment(), getString(R.string.tab_rejected), bundle)

        viewPager.adapter = adapter

    }

    private fun setStatusBar() {
        if (Build.VERSION.SDK_INT in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= 19) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }
}
