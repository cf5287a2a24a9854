/*
 * Hosts three cancellation lists (pending, approved and rejected) as tabs of a ViewPager on the
 * shared activity_menu layout. A back arrow finishes the activity. The pager adapter is set up
 * first so that setupWithViewPager can take the tab titles from it.
 */
package com.solroren.lm.wmsmobile.ui.cancellation

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.adapter.ViewPagerAdapter
import com.solroren.lm.wmsmobile.ui.cancellation.list.CancellationListApprovedFragment
import com.solroren.lm.wmsmobile.ui.cancellation.list.CancellationListRejectedFragment
import com.solroren.lm.wmsmobile.ui.cancellation.list.CancellationListWaitingFragment
import kotlinx.android.synthetic.main.activity_menu.*

class CancellationActivity : AppCompatActivity() {

    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = ViewPagerAdapter(supportFragmentManager)
        // All three fragments get this same empty Bundle.
        val argument = Bundle()
        adapter.addFragment(CancellationListWaitingFragment(), getString(R.string.tab_pending), argument)
        adapter.addFragment(CancellationListApprovedFragment(), getString(R.string.tab_approved), argument)
        adapter.addFragment(CancellationListRejectedFragment(), getString(R.string.tab_rejected), argument)
        viewPager.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)

        tvTitleBar.text = getString(R.string.title_cancellation)

        setupViewPager(viewPager)
        // This must follow setupViewPager, because the tabs are built from the adapter that is
        // already attached.
        tabLayout.setupWithViewPager(viewPager)

        iv_back.setOnClickListener {
            finish()
        }

    }
}
