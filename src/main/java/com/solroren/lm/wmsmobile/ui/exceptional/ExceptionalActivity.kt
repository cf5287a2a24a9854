/*
 * Hosts three tabbed list fragments for pending, approved and rejected items, gated behind a
 * connectivity check. onCreate sets the title, registers a connectivity broadcast receiver and
 * wires the refresh and offline-record buttons. The pager itself is only built by baseFunction,
 * which runs when the receiver fires or a refresh finds the device online. While offline, the
 * relativeDisabled overlay is shown instead. Each tab switch publishes a reset filter event on
 * RxBus, and backToRoom returns a chosen Exceptional to the caller. The presenter is attached in
 * onCreate and detached in onDestroy.
 */
package com.solroren.lm.wmsmobile.ui.exceptional

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Exceptional
import com.solroren.lm.wmsmobile.data.model_event.FilterExceptionalEvent
import com.solroren.lm.wmsmobile.ui.adapter.ViewPagerAdapter
import com.solroren.lm.wmsmobile.ui.exceptional.list.ExceptionalListApprovedFragment
import com.solroren.lm.wmsmobile.ui.exceptional.list.ExceptionalListRejectedFragment
import com.solroren.lm.wmsmobile.ui.exceptional.list.ExceptionalListWaitingFragment
import com.solroren.lm.wmsmobile.ui.offline.RecordOffline
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.RxBus
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.activity_menu.*

class ExceptionalActivity : AppCompatActivity() ,ExceptionalPresenter.View{
    // Built lazily the first time the presenter is created, which happens in onCreate.
    private val repository: ExceptionalRepository by lazy { ExceptionalRepository() }
    private val presenter: ExceptionalPresenter by lazy {
        ExceptionalPresenter(
            repository
        )
    }

    // Replaces the base context with the one AppInfo.getBaseContextLanguage returns, so this
    // activity's getString calls resolve against that context.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    // Adds the translucent status bar flag only on the KitKat range. From KitKat up it sets layout
    // flags that draw under the status bar, and from Lollipop it clears the translucent flag and
    // uses a transparent statusBarColor instead.
    private fun setStatusBar() {
        val buildVersion = android.os.Build.VERSION.SDK_INT
        if (buildVersion >= Build.VERSION_CODES.KITKAT && buildVersion <= Build.VERSION_CODES.KITKAT_WATCH) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (buildVersion >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        if (buildVersion >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    // Both flags default to false when the starting intent does not carry them.
    private fun isApproval() = intent.getBooleanExtra("IS_APPROVAL", false)
    private fun isChat() = intent.getBooleanExtra("IS_CHAT", false)

    private fun setupViewPager(viewPager: ViewPager) {
        // With three pages, a limit of 2 keeps every tab's fragment alive from whichever page is
        // selected, so switching tabs does not recreate the lists.
        viewPager.offscreenPageLimit = 2

        val adapter = ViewPagerAdapter(supportFragmentManager)

        // This single Bundle, carrying the two intent flags, is passed to all three fragments.
        val bundle = Bundle()

        bundle.putBoolean("IS_APPROVAL",isApproval())
        bundle.putBoolean("IS_CHAT",isChat())

        adapter.addFragment(ExceptionalListWaitingFragment(),getString(R.string.tab_pending),bundle)
        adapter.addFragment(ExceptionalListApprovedFragment(),getString(R.string.tab_approved),bundle)
        adapter.addFragment(ExceptionalListRejectedFragment(),getString(R.string.tab_rejected),bundle)

        viewPager.adapter = adapter
    }

    private fun baseFunction(){
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        // Connectivity broadcasts and refresh taps can call this repeatedly. An existing adapter
        // means setup has already run, so the tabs, the back listener and the page listener are
        // not added twice.
        if (viewPager.adapter != null) return
        setupViewPager(viewPager)
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(viewPager)
        onTabChanged()
        findViewById<LinearLayout>(R.id.iv_back).setOnClickListener {
            finish()
        }
    }
    private fun onTabChanged(){
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener(){
            // Called each time a different page becomes selected.
            override fun onPageSelected(position: Int) {
                resetFilter()
            }
        })
    }
    private fun resetFilter(){
        val newArray = arrayListOf<Int>()
        newArray.clear()
        // Publishes a default filter made of DESC order, an empty Int list and two nulls.
        // Subscribers elsewhere receive it through RxBus.
        val filter = FilterExceptionalEvent("DESC",newArray,null,null)
        RxBus.publish(filter)
    }

    //network change

    private var networkChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            // Every connectivity broadcast re-checks the online state. Together with
            // connectionCheck, this is the only path in the shown code that reaches baseFunction.
            connectionCheckFirst()
        }
    }

    private fun connectionCheck(){
        // Shows the loading indicator in place of the refresh button for 500 ms before checking.
        // The two buttons swap back whatever the result.
        buttonLoading!!.visibility = View.VISIBLE
        buttonRefresh!!.visibility = View.GONE
        Handler().postDelayed({
            buttonLoading!!.visibility = View.GONE
            buttonRefresh!!.visibility = View.VISIBLE
            if (AppInfo.isOnline(this)) {
                relativeDisabled!!.visibility = View.GONE
                baseFunction()
            }else{
                relativeDisabled!!.visibility = View.VISIBLE
            }
        },500)

    }
    private fun connectionCheckFirst(){
        // Does the same check as connectionCheck, but at once and without toggling the buttons.
        if (AppInfo.isOnline(this)) {
            relativeDisabled!!.visibility = View.GONE
            baseFunction()
        }else{
            relativeDisabled!!.visibility = View.VISIBLE
        }
    }

    private fun gotoRecordOffline() {
        // Opens RecordOffline without finishing, so this activity stays on the back stack.
        startActivity(Intent(this, RecordOffline::class.java))
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)
        presenter.attachView(this)

        if (isApproval()){
            // In approval mode the timesheet title is prefixed with the approval string and a
            // space.
            findViewById<TextView>(R.id.tvTitleBar).text = getString(R.string.approval) + " " +
                    getString(
                        R.string.timesheet
                    )
        }else{
            findViewById<TextView>(R.id.tvTitleBar).text = getString(
                R.string.timesheet
            )
        }

        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerReceiver(networkChangeReceiver, intentFilter)
        buttonRefresh!!.setOnClickListener {
            connectionCheck()
        }
        buttonRecord!!.setOnClickListener {
            gotoRecordOffline()
        }

    }

    fun backToRoom(item: Exceptional){
        val intent = Intent()
        intent.putExtra("exceptional",item)
        // Returns result code 201 with the Exceptional under the "exceptional" extra, so the
        // caller must match that code and key. The zero transitions after finish remove the
        // closing animation.
        this.setResult(201, intent)
        finish()
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
        unregisterReceiver(networkChangeReceiver)
    }

    // Required by ExceptionalPresenter.View and does nothing in this activity.
    override fun dismissButtonDialog() {}

}
