package com.solroren.lm.wmsmobile.leave

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.features.Rows.tapRow
import com.solroren.lm.wmsmobile.ui.cancellation.CancellationActivity
import com.solroren.lm.wmsmobile.ui.cancellation.CancellationDetailActivity
import com.solroren.lm.wmsmobile.ui.cancellation.list.CancellationListApprovedFragment
import com.solroren.lm.wmsmobile.ui.cancellation.list.CancellationListRejectedFragment
import com.solroren.lm.wmsmobile.ui.cancellation.list.CancellationListWaitingFragment
import com.solroren.lm.wmsmobile.ui.leave.LeaveActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Cancellation requests, opened from the leave screen, in their three tabs, and one opened in its detail screen. */
class LeaveCancellationJobTest : LeaveTestBase() {

    private fun textOf(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun cancellationRequestsAreListedByStatusAndOpenTheirDetail() {
        logIn(RINA, RINA_PASSWORD)
        connectivity()
        // the leave screen's title bar opens them
        val leave = open(LeaveActivity::class.java, Intent(app, LeaveActivity::class.java).putExtra("IS_APPROVAL", false))
        val link = leave.findViewById<View>(R.id.tvCancellation)
        assertEquals(View.VISIBLE, link.visibility)
        link.performClick()
        val opened = startedBy(leave)!!
        assertEquals(CancellationActivity::class.java.name, opened.component!!.className)
        val screen = open(CancellationActivity::class.java, opened)
        // the pager makes its pages on its first layout: the screen is laid out as a display does
        val decor = screen.window.decorView
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 1080, 1920)
        // the pager keeps the shown tab and its neighbour
        waitUntil { screen.supportFragmentManager.fragments.size == 2 }
        val waiting = list(tab(screen, CancellationListWaitingFragment::class.java))
        waitUntil { count(waiting) == 1 }
        showTab(screen, 1)
        val approved = list(tab(screen, CancellationListApprovedFragment::class.java))
        waitUntil { count(approved) == 1 }
        showTab(screen, 2)
        waitUntil { screen.supportFragmentManager.fragments.any { it is CancellationListRejectedFragment } }
        val rejected = list(tab(screen, CancellationListRejectedFragment::class.java))
        waitUntil { count(rejected) == 1 }

        // back on the first tab its list is made again
        showTab(screen, 0)
        val shown = list(tab(screen, CancellationListWaitingFragment::class.java))
        waitUntil { count(shown) == 1 }
        tapRow(shown, 0)
        val next = startedBy(screen)!!
        assertEquals(CancellationDetailActivity::class.java.name, next.component!!.className)
        val detail = open(CancellationDetailActivity::class.java, next)
        waitUntil { textOf(detail, R.id.tvCancelReason) == "Plans changed" }
        assertTrue(textOf(detail, R.id.tvCancelLeaveType).contains("Annual Leave"))
        detail.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(detail.isFinishing)
    }

}
