package com.solroren.lm.wmsmobile.features

import android.content.Context
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.features.Rows.count
import com.solroren.lm.wmsmobile.features.Rows.row
import com.solroren.lm.wmsmobile.features.Rows.text
import com.solroren.lm.wmsmobile.features.Rows.texts
import com.solroren.lm.wmsmobile.ui.announcement.AnnouncementActivity
import com.solroren.lm.wmsmobile.ui.approval.ApprovalActivity
import com.solroren.lm.wmsmobile.ui.blog.BlogActivity
import com.solroren.lm.wmsmobile.ui.blog.BlogDetailActivity
import com.solroren.lm.wmsmobile.ui.companydocument.CompanyDocumentActivity
import com.solroren.lm.wmsmobile.ui.goal.GoalActivity
import com.solroren.lm.wmsmobile.ui.goal.GoalDetailActivity
import com.solroren.lm.wmsmobile.ui.leave.LeaveActivity
import com.solroren.lm.wmsmobile.ui.visit.VisitDetailActivity
import com.solroren.lm.wmsmobile.ui.visit.VisitRequestActivity
import com.solroren.lm.wmsmobile.ui.visit.list.VisitRequestExpiredFragment
import com.solroren.lm.wmsmobile.ui.visit.list.VisitRequestPendingFragment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** One test per job of the small feature screens, each against the stub backend. */
class FeatureJobsTest : FeaturesTestBase() {

    private fun list(activity: AppCompatActivity, id: Int) = activity.findViewById<RecyclerView>(id)

    @Test
    fun announcementsArePagedAndOpenInThePager() {
        signIn()
        val screen = open(AnnouncementActivity::class.java)
        waitUntil { count(list(screen, R.id.rv_announcement)) > 0 }

        // ten a page, newest first
        assertEquals(10, count(list(screen, R.id.rv_announcement)))
        val first = text(row(list(screen, R.id.rv_announcement), 0))
        row(list(screen, R.id.rv_announcement), 0).performClick()
        waitUntil {
            val title = ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvAnnTitle)?.text?.toString()
            !title.isNullOrEmpty() && first.contains(title)
        }
    }

    @Test
    fun theBlogListsACategoryAndTheDetailIsLogged() {
        signIn()
        val blog = open(BlogActivity::class.java)
        waitUntil { count(list(blog, R.id.rv_blog_list)) > 0 }
        assertEquals(3, count(list(blog, R.id.rv_blog_category)))
        assertTrue(texts(list(blog, R.id.rv_blog_list)).all { it.contains("Wellbeing") })

        val detail = open(BlogDetailActivity::class.java, android.content.Intent(app, BlogDetailActivity::class.java).putExtra("blogId", 1))
        waitUntil { detail.findViewById<TextView>(R.id.blog_detail_title).text.toString() == "Wellbeing tip 1" }
        waitUntil { server.store().list("blog_logs").isNotEmpty() }
        val log = server.store().list("blog_logs").single()
        assertEquals(1L, log.get("blog_id").asLong)
        assertEquals(101L, log.get("open_by").asLong)
    }

    @Test
    fun aCompanyDocumentDownloadsWithTheServersBytes() {
        signIn()
        val screen = open(CompanyDocumentActivity::class.java)
        waitUntil { count(list(screen, R.id.rv_companydocument)) > 0 }

        val position = texts(list(screen, R.id.rv_companydocument)).indexOfFirst { it.contains(".txt") }
        val name = row(list(screen, R.id.rv_companydocument), position).findViewById<TextView>(R.id.tvFilename).text.toString()
        row(list(screen, R.id.rv_companydocument), position).findViewById<View>(R.id.wrapper_file).performClick()
        val file = File(File(screen.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS"), name)
        waitUntil { file.length() > 0 }
        val stored = server.store().first("company_documents") { it.get("file_name").asString == name }
        assertTrue(server.store().file(stored.get("file").asString) != null)
    }

    @Test
    fun aGoalOpensItsDetailWithTargets() {
        signIn()
        val goals = open(GoalActivity::class.java)
        waitUntil { count(list(goals, R.id.rv_goals)) > 0 }
        val position = texts(list(goals, R.id.rv_goals)).indexOfFirst { it.contains("Close the books faster") }
        // a private goal of others is not listed
        assertFalse(texts(list(goals, R.id.rv_goals)).joinToString().contains("Hire five engineers"))

        row(list(goals, R.id.rv_goals), position).findViewById<View>(R.id.goal_list_root).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(GoalDetailActivity::class.java.name, intent.component!!.className)
        assertEquals("goal-1", intent.getStringExtra("goalId"))
        val detail = open(GoalDetailActivity::class.java, intent)
        waitUntil { detail.findViewById<TextView>(R.id.goal_title).text.toString() == "Close the books faster" }
        waitUntil { count(detail.findViewById(R.id.targets_rv)) > 0 }
    }

    @Test
    fun theApprovalHubShowsTheWaitingCountsAndOpensTheModule() {
        val page = landing("budi@solroren.example", "Budi#2024")
        page.findViewById<View>(R.id.button_approval).performClick()
        val intent = shadowOf(page).nextStartedActivity
        val hub = open(ApprovalActivity::class.java, intent)
        waitUntil { hub.findViewById<View>(R.id.wrapper_leave_total).visibility == View.VISIBLE }

        assertEquals("1", hub.findViewById<TextView>(R.id.leave_total).text.toString())
        assertEquals(1, hub.getSharedPreferences("PREFS_APPROVAL", Context.MODE_PRIVATE).getInt("total_leave", 0))
        hub.findViewById<View>(R.id.leave_approval).performClick()
        val leave = shadowOf(hub).nextStartedActivity
        assertEquals(LeaveActivity::class.java.name, leave.component!!.className)
        assertTrue(leave.getBooleanExtra("IS_APPROVAL", false))
    }

    @Test
    fun visitRequestsAreSortedIntoTabsAndOpenTheirDetail() {
        signIn()
        val screen = open(VisitRequestActivity::class.java)
        fun tab(cls: Class<*>) = screen.supportFragmentManager.fragments.first { cls.isInstance(it) }.requireView()
            .findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { count(tab(VisitRequestPendingFragment::class.java)) > 0 }
        val pending = texts(tab(VisitRequestPendingFragment::class.java))
        assertTrue(pending.joinToString(), pending.joinToString().contains("Quarterly stock count"))
        assertFalse(pending.joinToString(), pending.joinToString().contains("Audit support"))

        val position = pending.indexOfFirst { it.contains("Quarterly stock count") }
        row(tab(VisitRequestPendingFragment::class.java), position).performClick()
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(VisitDetailActivity::class.java.name, intent.component!!.className)
        assertEquals("1", intent.getStringExtra("visit_id"))

        screen.findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.select()
        waitUntil { count(tab(VisitRequestExpiredFragment::class.java)) > 0 }
        assertEquals(listOf(true), texts(tab(VisitRequestExpiredFragment::class.java)).map { it.contains("Audit support") })
    }

    @Test
    fun aVisitsDetailShowsTheRequest() {
        signIn()
        val detail = open(VisitDetailActivity::class.java, android.content.Intent(app, VisitDetailActivity::class.java)
            .putExtra("visit_id", "1").putExtra("visit_status", "pending"))
        waitUntil { detail.findViewById<TextView>(R.id.tvVisitTitle).text.toString() == "Quarterly stock count" }
        assertEquals("Count the stock with the branch supervisor.", detail.findViewById<TextView>(R.id.tvWorkInstruction).text.toString())
    }
}
