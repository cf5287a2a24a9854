/*
 * Hosts three tabbed pages of visit requests (pending, completed and expired) in a ViewPager tied
 * to a TabLayout, drawn beneath a transparent status bar. onCreate sets the window flags, inflates
 * the layout, builds the pager adapter, links the tabs and then listens for page changes. Each
 * page change publishes a FilterVisitEvent with "DESC" on RxBus, so whatever subscribes to that
 * event sets its sort order back to that value.
 */
package com.solroren.lm.wmsmobile.ui.visit

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_event.FilterVisitEvent
import com.solroren.lm.wmsmobile.ui.adapter.ViewPagerAdapter
import com.solroren.lm.wmsmobile.ui.visit.list.VisitRequestCompletedFragment
import com.solroren.lm.wmsmobile.ui.visit.list.VisitRequestExpiredFragment
import com.solroren.lm.wmsmobile.ui.visit.list.VisitRequestPendingFragment
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.RxBus
import com.google.android.material.tabs.TabLayout

class VisitRequestActivity : AppCompatActivity() {

    /**
     * The base context is wrapped by AppInfo before any resources load, so the tab titles fetched
     * with getString use that context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_visit_request)
        initButtons()

        findViewById<ViewPager>(R.id.viewPager).let {
            setupViewPager(it)
        }
        findViewById<TabLayout>(R.id.tabLayout).let {
            // The adapter is already set by this point, so TabLayout builds one tab per page from
            // it.
            it.setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
        }

        onTabChanged()
    }

    private fun initButtons() {
        findViewById<LinearLayout>(R.id.back_visit_request).setOnClickListener {
            this.finish()
        }
    }

    private fun onTabChanged() {
        // onPageSelected fires on a swipe or a tab tap, but not for the first page shown at
        // startup.
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                resetFilter()
            }
        })
    }

    private fun resetFilter() {
        RxBus.publish(FilterVisitEvent("DESC"))
    }

    private fun setStatusBar() {
        // API 19 and 20 lack statusBarColor, so only these versions fall back to a translucent
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            this.window
                .addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        // These layout flags let content extend under the status bar while keeping insets stable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }

        // From API 21 the translucent flag is cleared so that the transparent statusBarColor takes
        // effect instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.window
                .clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            this.window.statusBarColor = Color.TRANSPARENT
        }
    }

    private fun setupViewPager(viewPager: ViewPager) {
        // With three pages, a limit of 2 keeps all three fragments alive, so switching tabs does
        // not rebuild them.
        viewPager.offscreenPageLimit = 2
        val adapter = ViewPagerAdapter(supportFragmentManager)
        // One Bundle instance is passed to all three fragments.
        val args = Bundle()

        adapter.addFragment(
            VisitRequestPendingFragment(),
            getString(R.string.tab_pending_visit),
            args
        )

        adapter.addFragment(
            VisitRequestCompletedFragment(),
            getString(R.string.tab_complete),
            args
        )

        adapter.addFragment(
            VisitRequestExpiredFragment(),
            getString(R.string.tab_expired),
            args
        )

        viewPager.adapter = adapter
    }
}
