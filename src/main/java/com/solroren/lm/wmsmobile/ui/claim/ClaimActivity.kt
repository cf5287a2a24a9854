/*
 * Shows claim lists in tabs, and loads them only while the device is online. onCreate sets the
 * title from the IS_APPROVAL extra and registers a connectivity receiver. Each connectivity
 * broadcast, and each refresh tap after a half-second spinner, checks the network again; when
 * online it runs baseFunction. That asks the presenter for categories and limits and builds the
 * pager and tabs. The presenter answers through saveDataCategory and saveLimitClaim, which write
 * to the PREFS_TYPES preferences, and every tab switch publishes a filter reset on RxBus.
 */
package com.solroren.lm.wmsmobile.ui.claim

import android.annotation.SuppressLint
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
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Claim
import com.solroren.lm.wmsmobile.data.model_event.FilterClaimEvent
import com.solroren.lm.wmsmobile.data.model_response.claim.DataClaimCategory
import com.solroren.lm.wmsmobile.data.model_response.claim.LimitClaim
import com.solroren.lm.wmsmobile.data.model_response.claim.LimitData
import com.solroren.lm.wmsmobile.ui.adapter.ViewPagerAdapter
import com.solroren.lm.wmsmobile.ui.claim.list.ClaimContract
import com.solroren.lm.wmsmobile.ui.claim.list.ClaimListApprovedFragment
import com.solroren.lm.wmsmobile.ui.claim.list.ClaimListRejectedFragment
import com.solroren.lm.wmsmobile.ui.claim.list.ClaimListVerificationFragment
import com.solroren.lm.wmsmobile.ui.claim.list.ClaimListWaitingFragment
import com.solroren.lm.wmsmobile.ui.claim.list.ClaimPresenter
import com.solroren.lm.wmsmobile.ui.offline.RecordOffline
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.solroren.lm.wmsmobile.utilities.RxBus
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_menu.*

class ClaimActivity : AppCompatActivity(), ClaimContract.View {
    private val presenter = ClaimPresenter(this)

    // This can run many times, once per online broadcast or refresh. Each run queries the
    // presenter again and puts a new adapter on the pager.
    private fun baseFunction() {
        presenter.apiCategory()
        presenter.apiLimitClaim()

        viewPager.run {
            setupViewPager(this)
        }

        tabLayout.run {
            setupWithViewPager(viewPager)
        }

        // Outside approval mode there are four tabs, so the tab strip scrolls; approval mode has
        // three tabs and keeps the default mode.
        if (!isApproval()) {
            tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        }

        onTabChanged()

        iv_back.setOnClickListener { finish() }
    }

    // The 500 ms delay keeps the loading indicator visible before the result appears. Online hides
    // the disabled overlay and rebuilds the screen; offline shows the overlay.
    private fun connectionCheck() {
        buttonLoading!!.visibility = View.VISIBLE
        buttonRefresh!!.visibility = View.GONE
        Handler().postDelayed({
            buttonLoading!!.visibility = View.GONE
            buttonRefresh!!.visibility = View.VISIBLE
            if (AppInfo.isOnline(this)) {
                relativeDisabled!!.visibility = View.GONE
                baseFunction()
            } else {
                relativeDisabled!!.visibility = View.VISIBLE
            }
        }, 500)
    }

    // This is the receiver's path: the same online check as connectionCheck, but with no delay and
    // no change to the buttons.
    private fun connectionCheckFirst() {
        if (AppInfo.isOnline(this)) {
            relativeDisabled!!.visibility = View.GONE
            baseFunction()
        } else {
            relativeDisabled!!.visibility = View.VISIBLE
        }
    }

    private fun gotoRecordOffline() {
        startActivity(Intent(this, RecordOffline::class.java))
    }

    private fun isApproval(): Boolean {
        return intent.getBooleanExtra("IS_APPROVAL", false)
    }

    private fun isChat(): Boolean {
        return intent.getBooleanExtra("IS_CHAT", false)
    }

    private var pageChangeListener: ViewPager.OnPageChangeListener? = null

    private fun onTabChanged() {
        // The previous listener is removed first, so repeated baseFunction runs do not stack
        // listeners that would publish duplicate resets.
        pageChangeListener?.let { viewPager.removeOnPageChangeListener(it) }
        pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                resetFilter()
            }
        }
        viewPager.addOnPageChangeListener(pageChangeListener!!)
    }

    private fun resetFilter() {
        // Each tab change sends a FilterClaimEvent with "DESC" and two nulls to RxBus subscribers,
        // so every page starts from that filter state.
        RxBus.publish(FilterClaimEvent("DESC", null, null))
    }

    private fun setStatusBar() {
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt in 19..20) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        if (sdkInt >= 19) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }

        //make fully Android Transparent Status bar
        if (sdkInt >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    private fun setupViewPager(viewPager: ViewPager) {
        // A limit of 3 pages on each side covers every other tab even with the maximum of four, so
        // no list fragment is torn down when swiping.
        viewPager.offscreenPageLimit = 3

        val adapter = ViewPagerAdapter(supportFragmentManager)
        // Every fragment gets these arguments carrying both intent flags.
        val args = Bundle()
        args.putBoolean("IS_APPROVAL", isApproval())
        args.putBoolean("IS_CHAT", isChat())

        adapter.addFragment(
            ClaimListWaitingFragment(),
            getString(R.string.tab_pending),
            args
        )

        // The verifyClaimApproval preference sets the tab order outside approval mode. With
        // "BEFORE" it is Pending, Verification, Approved, Rejected; otherwise Pending, Approved,
        // Verification, Rejected. In approval mode both branches give Pending, Approved, Rejected.
        if (PrefsHelperB.verifyClaimApproval == "BEFORE") {
            if (!isApproval())
                adapter.addFragment(
                    ClaimListVerificationFragment(),
                    getString(R.string.tab_verification),
                    args
                )
            adapter.addFragment(ClaimListApprovedFragment(), getString(R.string.tab_approved), args)
        } else {
            adapter.addFragment(ClaimListApprovedFragment(), getString(R.string.tab_approved), args)
            if (!isApproval())
                adapter.addFragment(
                    ClaimListVerificationFragment(),
                    getString(R.string.tab_verification),
                    args
                )
        }

        adapter.addFragment(ClaimListRejectedFragment(), getString(R.string.tab_rejected), args)
        viewPager.adapter = adapter
    }

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped by AppInfo.getBaseContextLanguage before the activity uses
        // it.
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    fun backToRoom(item: Claim) {
        val intent = Intent()
        intent.putExtra("claim", item)
        // The caller gets result code 205 with the chosen claim under "claim".
        // overridePendingTransition(0, 0) after finish suppresses the exit animation.
        setResult(205, intent)
        finish()
        overridePendingTransition(0, 0)
    }

    override fun saveDataCategory(data: List<DataClaimCategory>) {
        // Mode 0 is private mode. The categories are saved as one JSON string under
        // "claim_category".
        val dataPref = getSharedPreferences("PREFS_TYPES", 0)

        val editor = dataPref.edit()
        val gsonJsonString = Gson().toJson(data)
        editor.putString("claim_category", gsonJsonString)
        editor.apply()
    }

    override fun saveLimitClaim(data: LimitData) {
        val dataPref = getSharedPreferences("PREFS_TYPES", 0)

        val editor = dataPref.edit()

        // limit_claim is serialized and then parsed back to decide the flag. A null limit
        // serializes to "null", which Gson parses to null, so "claim_limit" becomes false; any
        // parse exception also gives false.
        val limitTemp = Gson().toJson(data.limit_claim)

        // The limit counts as set only when it parses as a LimitClaim
        try {
            val gsonJsonLimit = Gson()
            val parsedLimit = gsonJsonLimit.fromJson<LimitClaim>(
                limitTemp,
                object : TypeToken<LimitClaim>() {}.type
            )
            editor.putBoolean("claim_limit", parsedLimit != null)
        } catch (e: Exception) {
            editor.putBoolean("claim_limit", false)
        }

        editor.putString("default_claim_currency", data.default_currency)
        // Both amounts are stored as Ints alongside the currency, in the same apply as the flag.
        editor.putInt("default_claim_limit", data.default_claim_limit.toInt())
        editor.putInt("current_claim_limit", data.current_month_claim.toInt())
        editor.apply()
    }

    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)

        if (isApproval())
            tvTitleBar.text = getString(R.string.approval) + " " + getString(R.string.claim)
        else
            tvTitleBar.text = getString(R.string.title_claim)

        // The receiver is registered here and unregistered in onDestroy; the two calls must stay
        // paired.
        val filter = IntentFilter().apply { addAction(ConnectivityManager.CONNECTIVITY_ACTION) }
        registerReceiver(networkChangeReceiver, filter)

        // Refresh goes through the delayed check, and record opens RecordOffline, so the offline
        // overlay still offers both actions.
        buttonRefresh!!.setOnClickListener { connectionCheck() }
        buttonRecord!!.setOnClickListener { gotoRecordOffline() }
    }

    // Each connectivity broadcast repeats the online check, and when online it runs baseFunction
    // again.
    private val networkChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            connectionCheckFirst()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(networkChangeReceiver)
    }
}
