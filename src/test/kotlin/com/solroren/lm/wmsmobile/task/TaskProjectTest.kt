package com.solroren.lm.wmsmobile.task

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import com.solroren.lm.wmsmobile.BackendTestBase
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.task.TaskBoardActivity
import com.solroren.lm.wmsmobile.ui.task.TaskProjectActivity
import com.woxthebox.draglistview.BoardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The project list: from the landing page to a project's board, and adding a project. */
class TaskProjectTest : BackendTestBase() {

    /** The project list as the landing page's task button opens it. */
    private fun projectList(): TaskProjectActivity {
        val page = landingPage()
        page.findViewById<BottomNavigationView>(R.id.landing_navigation).selectedItemId = R.id.nav_task
        val intent = shadowOf(page).nextStartedActivity
        assertEquals(TaskProjectActivity::class.java.name, intent.component!!.className)
        val list = open(TaskProjectActivity::class.java, intent)
        waitUntil { (list.findViewById<RecyclerView>(R.id.rvProject).adapter?.itemCount ?: 0) > 0 }
        return list
    }

    @Test
    fun theProjectListOpensAProjectsBoard() {
        val list = projectList()
        val rv = list.findViewById<RecyclerView>(R.id.rvProject)
        // Rina belongs to both seeded projects; they are listed by title
        assertEquals(2, rv.adapter!!.itemCount)
        val first = rv.row(0)
        assertEquals("Mobile App Revamp", first.findViewById<TextView>(R.id.tvTaskName).text.toString())

        first.findViewById<View>(R.id.taskLayout).performClick()
        val intent = shadowOf(list).nextStartedActivity
        assertEquals(TaskBoardActivity::class.java.name, intent.component!!.className)
        assertEquals("1", intent.getStringExtra("projectId"))

        val board = open(TaskBoardActivity::class.java, intent)
        val boardView = board.findViewById<BoardView>(R.id.board_view)
        // three columns and, for an admin, the "add a column" one
        waitUntil { boardView.columnCount == 4 }
        val header = boardView.getHeaderView(0)
        assertEquals("To Do", header.findViewById<TextView>(R.id.boardTitle).text.toString())
        assertEquals("2", header.findViewById<TextView>(R.id.boardTotal).text.toString())
        assertEquals("Mobile App Revamp", board.findViewById<TextView>(R.id.textProjectName).text.toString())
    }

    @Test
    fun aNewProjectNeedsANameAndGetsItsTemplatesColumns() {
        val list = projectList()
        list.findViewById<View>(R.id.addProject).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.add_project_submit).performClick()
        assertEquals("Please fill project name", ShadowToast.getTextOfLatestToast())

        dialog.findViewById<EditText>(R.id.etProjectName).setText("Budget 2027")
        dialog.findViewById<View>(R.id.private_wrapper).performClick()
        // the templates come from the server: Kanban, Sprint, Simple
        val spinner = dialog.findViewById<Spinner>(R.id.spinner_template)
        waitUntil { spinner.adapter.count == 3 }
        spinner.setSelection(1)
        // the spinner reports its selection when it is laid out
        val decor = dialog.window!!.decorView
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 1080, 1920)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        dialog.findViewById<Button>(R.id.add_project_submit).performClick()

        waitUntil { list.findViewById<RecyclerView>(R.id.rvProject).adapter!!.itemCount == 3 }
        val stored: JsonObject = server.store().first("task_projects") { it.get("title").asString == "Budget 2027" }!!
        assertEquals("PRIVATE", stored.get("privacy").asString)
        val id = stored.get("id").asLong
        val columns = server.store().where("task_columns") { it.get("project_id").asLong == id }.map { it.get("title").asString }
        assertEquals(listOf("Backlog", "Sprint", "Review", "Done"), columns)
        assertNotNull(server.store().first("task_project_members") { it.get("project_id").asLong == id && it.get("type").asString == "ADMIN" })
    }

    @Test
    fun aFavouriteProjectIsListedInTheFavouritesTab() {
        val list = projectList()
        val rv = list.findViewById<RecyclerView>(R.id.rvProject)
        val tabs = list.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabProject)
        list.findViewById<View>(R.id.btnViewMode).performClick()
        fun titles() = (0 until rv.adapter!!.itemCount).map { rv.row(it).findViewById<TextView>(R.id.project_title_tv).text.toString() }
        // Rina's seeded favourite
        tabs.getTabAt(1)!!.select()
        waitFor({ titles() }) { titles() == listOf("Mobile App Revamp") }

        tabs.getTabAt(0)!!.select()
        waitUntil { rv.adapter!!.itemCount == 2 }
        rv.row(titles().indexOf("Office Move")).findViewById<View>(R.id.project_favorite_btn).performClick()
        waitUntil { server.store().first("task_favorites") { it.get("project_id").asLong == 2L && it.get("account_id").asLong == 101L } != null }
        tabs.getTabAt(1)!!.select()
        waitFor({ titles() }) { titles().sorted() == listOf("Mobile App Revamp", "Office Move") }

        // tapping the star again takes a project out of the tab
        rv.row(titles().indexOf("Mobile App Revamp")).findViewById<View>(R.id.project_favorite_btn).performClick()
        waitFor({ titles() }) { titles() == listOf("Office Move") }
        assertEquals(null, server.store().first("task_favorites") { it.get("project_id").asLong == 1L })
    }
}
