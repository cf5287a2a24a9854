/*
 * Checks the task summary screen in two uses: opened from the landing page's due-soon link for the
 * signed-in account, where it has three tabs, and opened from a project dashboard for a single
 * member, where it has two. tabs() reads the tab titles, and comparing them whole, counts in
 * parentheses included, means a wait on them also waits for the counts to load. Rows are checked
 * against the tasks table of the stub server.
 */
package com.solroren.lm.wmsmobile.task

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.solroren.lm.wmsmobile.BackendTestBase
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.task.TaskBoardActivity
import com.solroren.lm.wmsmobile.ui.task.TaskDetailActivity
import com.solroren.lm.wmsmobile.ui.task.TaskSummaryActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat

/** The task summary: the caller's incomplete tasks by due date, and a project's dashboard lists. */
class TaskSummaryTest : BackendTestBase() {

    /**
     * Returns the titles in tab order, so any change to their wording or count text breaks the
     * comparisons.
     */
    private fun tabs(screen: TaskSummaryActivity): List<String> {
        val tabs = screen.findViewById<TabLayout>(R.id.tabLayout)
        return (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
    }

    @Test
    fun theTabsCountDueSoonOverdueAndUnscheduledTasks() {
        val page = landingPage()
        // all_due_soon starts the summary, and the test opens the recorded intent itself.
        page.findViewById<android.view.View>(R.id.all_due_soon).performClick()
        val screen = open(TaskSummaryActivity::class.java, shadowOf(page).nextStartedActivity)
        // Rina: two tasks due within the week, one overdue, one subtask without a date
        waitUntil { tabs(screen) == listOf("Due soon (2)", "Overdue (1)", "Unscheduled (1)") }
        val list = screen.findViewById<RecyclerView>(R.id.rv_task_summary_due_soon)
        // The due-soon list holds the two tasks counted in its tab title.
        waitUntil { list.adapter?.itemCount == 2 }

        // a row opens the task's detail
        list.row(0).findViewById<android.view.View>(R.id.root_task_summary).performClick()
        // The detail intent carries the task id as an Int extra, with 0 used when it is missing,
        // and that id is then looked up in the store.
        val detail = shadowOf(screen).nextStartedActivity
        assertEquals(TaskDetailActivity::class.java.name, detail.component!!.className)
        val task = server.store().get("tasks", detail.getIntExtra("taskId", 0).toLong())!!
        // The opened task must belong to account 101 and must still be incomplete ("N").
        assertEquals(101L, task.get("assignee").asLong)
        assertEquals("N", task.get("complete").asString)
    }

    @Test
    fun anOverdueTaskShowsItsDueDateNotToday() {
        val page = landingPage()
        page.findViewById<android.view.View>(R.id.all_due_soon).performClick()
        val screen = open(TaskSummaryActivity::class.java, shadowOf(page).nextStartedActivity)
        waitUntil { tabs(screen) == listOf("Due soon (2)", "Overdue (1)", "Unscheduled (1)") }
        // Page 1 is the overdue tab.
        screen.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        val overdue = screen.findViewById<RecyclerView>(R.id.rv_task_summary_overdue)
        waitFor({ overdue.adapter?.itemCount }) { overdue.adapter?.itemCount == 1 }

        // Rina's "Fix the leave balance rounding", due yesterday at 17:00
        val due = SimpleDateFormat("yyyy-MM-dd").parse(server.store().get("tasks", 3)!!.get("due_date").asString.take(10))
        assertEquals(SimpleDateFormat("dd MMMM yyyy").format(due),
            overdue.row(0).findViewById<TextView>(R.id.task_summary_date_tv).text.toString())
    }

    @Test
    fun theDashboardModeCountsTheMembersTasksOfTheProject() {
        signIn()
        val board = open(TaskBoardActivity::class.java, boardIntent(1, "Mobile App Revamp"))
        // viewBoard opens a dialog whose btnDashboard switches the board to dashboard mode.
        board.findViewById<View>(R.id.viewBoard).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDashboard).performClick()
        val team = board.findViewById<RecyclerView>(R.id.team_workload_rv)
        waitUntil { team.adapter?.itemCount == 2 }
        // The two workload rows are searched by name, since their order is not fixed here.
        val budi = (0 until 2).map { team.row(it) }.first { it.findViewById<TextView>(R.id.your_task_name_opened).text.toString() == "Budi Santoso" }
        budi.findViewById<View>(R.id.your_task_see_more).performClick()
        val screen = open(TaskSummaryActivity::class.java, shadowOf(board).nextStartedActivity)
        // Opened for one member of a project, the summary has no due-soon tab, only the overdue
        // and unscheduled tabs.
        assertEquals(listOf("Overdue (0)", "Unscheduled (1)"), tabs(screen))

        // Budi has nothing overdue in the project and one task without a date
        screen.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        val unscheduled = screen.findViewById<RecyclerView>(R.id.rv_task_summary_unscheduled)
        waitFor({ unscheduled.adapter?.itemCount }) { unscheduled.adapter?.itemCount == 1 }
        // settle() idles the main looper for 1500 ms by default, so a late answer for the overdue
        // list would arrive before its zero is checked.
        settle()
        assertEquals(0, screen.findViewById<RecyclerView>(R.id.rv_task_summary_overdue).adapter!!.itemCount)
        // The titles are checked again after settling, so a late answer must not change the
        // counts.
        assertEquals(listOf("Overdue (0)", "Unscheduled (1)"), tabs(screen))
    }
}
