package com.solroren.lm.wmsmobile.task

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.solroren.lm.wmsmobile.BackendTestBase
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.task.TaskDetailActivity
import com.solroren.lm.wmsmobile.ui.task.TaskSummaryActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The task summary: the caller's incomplete tasks by due date, and a project's dashboard lists. */
class TaskSummaryTest : BackendTestBase() {

    private fun tabs(screen: TaskSummaryActivity): List<String> {
        val tabs = screen.findViewById<TabLayout>(R.id.tabLayout)
        return (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
    }

    @Test
    fun theTabsCountDueSoonOverdueAndUnscheduledTasks() {
        val page = landingPage()
        page.findViewById<android.view.View>(R.id.all_due_soon).performClick()
        val screen = open(TaskSummaryActivity::class.java, shadowOf(page).nextStartedActivity)
        // Rina: two tasks due within the week, one overdue, one subtask without a date
        waitUntil { tabs(screen) == listOf("Due soon (2)", "Overdue (1)", "Unscheduled (1)") }
        val list = screen.findViewById<RecyclerView>(R.id.rv_task_summary_due_soon)
        waitUntil { list.adapter?.itemCount == 2 }

        // a row opens the task's detail
        list.row(0).findViewById<android.view.View>(R.id.root_task_summary).performClick()
        val detail = shadowOf(screen).nextStartedActivity
        assertEquals(TaskDetailActivity::class.java.name, detail.component!!.className)
        val task = server.store().get("tasks", detail.getIntExtra("taskId", 0).toLong())!!
        assertEquals(101L, task.get("assignee").asLong)
        assertEquals("N", task.get("complete").asString)
    }

    @Test
    fun theDashboardModeNamesItsTwoTabsOverdueAndUnscheduled() {
        signIn()
        val screen = open(TaskSummaryActivity::class.java, Intent(app, TaskSummaryActivity::class.java)
            .putExtra("isDashboard", true).putExtra("projectId", 1).putExtra("accountId", 101).putExtra("theTitle", "Rina Wijaya")
            .putExtra("overdue", 1).putExtra("unscheduled", 0))
        waitFor({ tabs(screen) }) { tabs(screen).size == 2 && tabs(screen)[0].startsWith("Overdue") && tabs(screen)[1].startsWith("Unscheduled") }
        val overdue = screen.findViewById<RecyclerView>(R.id.rv_task_summary_overdue)
        // project 1's overdue task assigned to Rina
        waitFor({ overdue.adapter?.itemCount }) { overdue.adapter?.itemCount == 1 }
    }
}
