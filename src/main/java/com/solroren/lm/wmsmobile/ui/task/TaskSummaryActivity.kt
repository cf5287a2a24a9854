/*
 * Shows a caller's task counts as tabs in a pager linked to a tab layout, first with counts passed
 * in the launching intent. In dashboard mode the Due Soon tab is left out, and the account and
 * project ids are handed to each fragment. refreshListDueSoon builds a summary request for the
 * presenter. The presenter answers through resolveGetDueSoonSummary, which rewrites the tab titles
 * by position, so that code depends on the tab order chosen in setupViewPager.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_payload.GetDueSoonSummaryPayload
import com.solroren.lm.wmsmobile.data.model_response.task.GetDueSoonResponse
import com.solroren.lm.wmsmobile.ui.adapter.ViewPagerAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import kotlinx.android.synthetic.main.activity_task_summary_2.*

class TaskSummaryActivity : AppCompatActivity(), TaskContract.View {


    // The presenter gets this view, and its results come back through resolveGetDueSoonSummary.
    val presenter = TaskPresenter(this)
    // These three counts are used only for the first tab titles, and later titles come straight
    // from the response.
    var duesoon = 0
    var overdue = 0
    var unscheduled = 0
    var isDashboard = false
    var accountId = 0
    var projectId = 0

    private fun setupViewPager(viewPager: ViewPager?) {
        // Keeping two pages on each side of the current one means that, with three tabs, no
        // fragment is dropped while paging.
        viewPager?.offscreenPageLimit = 2
        val adapter = ViewPagerAdapter(supportFragmentManager)
        if (!isDashboard) {

            val args = Bundle()
            args.putBoolean("isDashboard", isDashboard)

            // The tab order here is Due Soon at index 0, Overdue at 1 and Unscheduled at 2, and
            // resolveGetDueSoonSummary writes titles by these indices.
            adapter.addFragment(TaskSummaryDueSoonFragment(), getString(R.string.due_soon) + " (" + duesoon + ")", args)
            adapter.addFragment(TaskSummaryOverdueFragment(), getString(R.string.overdue) + " (" + overdue + ")", args)
            adapter.addFragment(TaskSummaryUnscheduledFragment(), getString(R.string.unscheduled) + " (" + unscheduled + ")", args)
        } else {

            val args = Bundle()
            args.putInt("accountId", accountId)
            args.putInt("projectId", projectId)
            args.putBoolean("isDashboard", isDashboard)

            // In dashboard mode the tab order is Overdue at index 0 and Unscheduled at 1.
            adapter.addFragment(TaskSummaryOverdueFragment(), getString(R.string.overdue) + " (" + overdue + ")", args)
            adapter.addFragment(TaskSummaryUnscheduledFragment(), getString(R.string.unscheduled) + " (" + unscheduled + ")", args)

        }

        viewPager?.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extras are read before setupViewPager because it reads these fields. A missing key
        // gives 0 or false from getInt or getBoolean, and missing extras fall back through the
        // elvis operator.
        accountId = intent?.extras?.getInt("accountId") ?: 0
        projectId = intent?.extras?.getInt("projectId") ?: 0
        isDashboard = intent?.extras?.getBoolean("isDashboard") ?: false
        duesoon = (intent?.extras?.getInt("duesoon") ?: 0)!!
        overdue = (intent?.extras?.getInt("overdue") ?: 0)!!
        unscheduled = (intent?.extras?.getInt("unscheduled") ?: 0)!!



        // The layout must be inflated before the synthetic viewPager and tabLayout references are
        // used below.
        setContentView(R.layout.activity_task_summary_2)

        setupViewPager(viewPager)
        // This runs after the adapter is set, so the tabs take the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager)
        iv_back.setOnClickListener { finish() }

        if (isDashboard) tvTitleBar.text = intent?.extras?.getString("theTitle") ?: ""
    }

    fun refreshListDueSoon() {
        // Dashboard mode keeps the project's counts its board passed; this summary counts the caller's own tasks.
        if (isDashboard) return
        // If there is no token or no customer id, no request is sent and the titles stay as they
        // are.
        if (PrefsHelperB.token != null) {
            if (PrefsHelperB.cusId == null) return

            val domesticData = AppInfo.timezoneIdOffset

            val payload = GetDueSoonSummaryPayload(
                    PrefsHelperB.cusId!!.toInt(),
                    null,
                    3,
                    "asc",
                    "desc",
                    "due_date",
                    "due_date",
                    domesticData?.get("timezone_id") ?: "",
                    PrefsHelperB.token!!,
                    listOf("DUE_SOON", "OVERDUE"))
            presenter.getDueSoonSummary(payload)
        }
    }


    override fun resolveGetDueSoonSummary(response: GetDueSoonResponse) {
        // A null total shows as 0, so a null total_overdue gives an Overdue title ending in "(0)".
        val overdueText = getString(R.string.overdue) + " (" + (response.total_overdue ?: 0) + ")"
        val unscheduledText = getString(R.string.unscheduled) + " (" + (response.total_untracked ?: 0) + ")"
        // Dashboard mode has only the Overdue and Unscheduled tabs.
        if (isDashboard) {
            tabLayout.getTabAt(0)?.text = overdueText
            tabLayout.getTabAt(1)?.text = unscheduledText
        } else {
            tabLayout.getTabAt(0)?.text = getString(R.string.due_soon) + " (" + (response.total_due_soon
                    ?: 0) + ")"
            tabLayout.getTabAt(1)?.text = overdueText
            tabLayout.getTabAt(2)?.text = unscheduledText
        }
    }


}
