package com.solroren.lm.wmsmobile.task

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.solroren.lm.wmsmobile.BackendTestBase
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.task.TaskBoardActivity
import com.woxthebox.draglistview.BoardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The board of a project: adding a task, and who may change the columns. */
class TaskBoardTest : BackendTestBase() {

    private fun board(email: String = RINA): Pair<TaskBoardActivity, BoardView> {
        signIn(email)
        val board = open(TaskBoardActivity::class.java, boardIntent(1, "Mobile App Revamp"))
        val view = board.findViewById<BoardView>(R.id.board_view)
        waitUntil { view.columnCount >= 3 }
        return board to view
    }

    private fun total(view: BoardView, column: Int) =
        view.getHeaderView(column).findViewById<TextView>(R.id.boardTotal).text.toString()

    @Test
    fun aTaskAddedOnTheBoardIsStoredWithItsTitle() {
        val (board, view) = board()
        assertEquals("2", total(view, 0))

        board.findViewById<android.view.View>(R.id.addTaskOnBoard).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.taskYes).performClick()
        assertEquals("Text can not be empty", ShadowToast.getTextOfLatestToast())

        dialog.findViewById<EditText>(R.id.taskEditText).setText("Check the dark theme")
        dialog.findViewById<Button>(R.id.taskYes).performClick()

        waitUntil { server.store().first("tasks") { it.get("title").asString == "Check the dark theme" } != null }
        val stored = server.store().first("tasks") { it.get("title").asString == "Check the dark theme" }!!
        assertEquals(1L, stored.get("project_id").asLong)
        assertEquals(1L, stored.get("column_id").asLong)
        assertEquals("N", stored.get("complete").asString)
        // the board reloads the column with the new card
        waitUntil { total(view, 0) == "3" }
    }

    @Test
    fun onlyAProjectAdminRenamesAColumn() {
        val (member, memberView) = board(CITRA)
        memberView.getHeaderView(0).performClick()
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing)
        member.finish()

        val (_, adminView) = board(RINA)
        adminView.getHeaderView(0).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(dialog)
        dialog.findViewById<EditText>(R.id.boardEditText).setText("Ideas")
        dialog.findViewById<Button>(R.id.boardYes).performClick()
        waitUntil { server.store().get("task_columns", 1)!!.get("title").asString == "Ideas" }
    }
}
