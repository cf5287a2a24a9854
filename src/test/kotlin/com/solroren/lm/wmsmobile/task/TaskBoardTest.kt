/*
 * Drives the project board screen under Robolectric against the backend behind BackendTestBase.
 * Each test clicks real views and dialogs, then checks both the widgets and the rows in
 * server.store(). Every test starts through board(), which signs an account in, opens project 1
 * and waits for at least three columns, so later lookups by column index find built headers.
 * Requests and board updates land asynchronously, so checks on the store or the board go through
 * waitUntil or waitFor, while toasts and dialog state are read right after the click.
 * ShadowDialog.getLatestDialog returns the newest dialog, so the order of clicks decides which
 * dialog each step works on.
 */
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
import com.google.gson.JsonObject
import com.solroren.lm.wmsmobile.data.model.TaskItem
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The board of a project: adding, completing and deleting a task, live changes, and who may change the columns. */
class TaskBoardTest : BackendTestBase() {

    /**
     * Signs in before the activity is created, so the board loads with that account's session; the
     * default account is the one the tests treat as project admin.
     */
    private fun board(email: String = RINA): Pair<TaskBoardActivity, BoardView> {
        signIn(email)
        val board = open(TaskBoardActivity::class.java, boardIntent(1, "Mobile App Revamp"))
        val view = board.findViewById<BoardView>(R.id.board_view)
        // Waiting for three columns keeps getHeaderView and getAdapter from being called before
        // the backend's column list has built the board.
        waitUntil { view.columnCount >= 3 }
        return board to view
    }

    /**
     * Returns the header's counter as text, so callers compare against strings such as "2"; the
     * column at that index must already exist.
     */
    private fun total(view: BoardView, column: Int) =
        view.getHeaderView(column).findViewById<TextView>(R.id.boardTotal).text.toString()

    @Test
    fun aTaskAddedOnTheBoardIsStoredWithItsTitle() {
        val (board, view) = board()
        // Column 0 starts with two cards in the fixture, and the later wait for "3" is measured
        // against this.
        assertEquals("2", total(view, 0))

        board.findViewById<android.view.View>(R.id.addTaskOnBoard).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Confirming with an empty field only shows a toast; the dialog stays open, so the same
        // dialog reference is reused for the real entry below.
        dialog.findViewById<Button>(R.id.taskYes).performClick()
        assertEquals("Text can not be empty", ShadowToast.getTextOfLatestToast())

        dialog.findViewById<EditText>(R.id.taskEditText).setText("Check the dark theme")
        dialog.findViewById<Button>(R.id.taskYes).performClick()

        // The first wait polls until the request has been stored; the lookup after it can then use
        // !! because the row is known to exist.
        waitUntil { server.store().first("tasks") { it.get("title").asString == "Check the dark theme" } != null }
        val stored = server.store().first("tasks") { it.get("title").asString == "Check the dark theme" }!!
        assertEquals(1L, stored.get("project_id").asLong)
        assertEquals(1L, stored.get("column_id").asLong)
        // The new task belongs to project 1 and column 1 and starts not complete, stored as "N".
        assertEquals("N", stored.get("complete").asString)
        // the board reloads the column with the new card
        waitUntil { total(view, 0) == "3" }
    }

    @Test
    fun onlyAProjectAdminRenamesAColumn() {
        // For the member account, a header tap must open nothing; the check accepts either no
        // dialog at all or one that is not showing.
        val (member, memberView) = board(CITRA)
        memberView.getHeaderView(0).performClick()
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing)
        // Closes the member's board before the admin opens a fresh one.
        member.finish()

        val (_, adminView) = board(RINA)
        adminView.getHeaderView(0).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(dialog)
        dialog.findViewById<EditText>(R.id.boardEditText).setText("Ideas")
        dialog.findViewById<Button>(R.id.boardYes).performClick()
        // Store row 1 of task_columns is the column behind header 0, so its title takes the typed
        // value.
        waitUntil { server.store().get("task_columns", 1)!!.get("title").asString == "Ideas" }
    }

    /**
     * Reads the column adapter's current items as TaskItem, so the result follows the order the
     * board shows rather than the store's order.
     */
    private fun cards(view: BoardView, column: Int) = view.getAdapter(column).itemList.map { it as TaskItem }

    private fun card(view: BoardView, column: Int, title: String): android.view.View {
        // If no card has the title, indexOfFirst gives -1 and that is what row receives.
        val position = cards(view, column).indexOfFirst { it.taskName == title }
        return view.getRecyclerView(column).row(position)
    }

    @Test
    fun theCardSheetCompletesAndDeletesATask() {
        val (_, view) = board()
        // The card's more button opens its sheet; btnMark completes task 1, which the store shows
        // as "Y".
        card(view, 0, "Design the login screen").findViewById<android.view.View>(R.id.taskMore).performClick()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.btnMark).performClick()
        waitUntil { server.store().get("tasks", 1)!!.get("complete").asString == "Y" }

        card(view, 0, "Write the release notes").findViewById<android.view.View>(R.id.taskMore).performClick()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.btnDelete).performClick()
        // the confirmation comes first
        val confirm = ShadowDialog.getLatestDialog()
        // Task 2 is still stored while the confirmation is open, showing that deletion waits for
        // btn_yes.
        assertNotNull(server.store().get("tasks", 2))
        confirm.findViewById<Button>(R.id.btn_yes).performClick()
        waitUntil { server.store().get("tasks", 2) == null }
        // The header count and the adapter update separately, so both conditions are waited on
        // together: the count falls from 2 to 1 and the card is gone.
        waitUntil { total(view, 0) == "1" && cards(view, 0).none { it.taskName == "Write the release notes" } }
    }

    @Test
    fun aTaskAnotherMemberAddsAndNamesShowsUpOnAnOpenBoard() {
        val (_, view) = board()
        assertEquals("2", total(view, 0))

        // Budi adds a task on his phone; his app pushes the backend's event to task/1
        val budi = session(BUDI)
        // Creates a task in column 1 of project 1 with no parent, using another member's session;
        // the response carries the new id and the event payload that is pushed on task/1 as that
        // member's app would.
        val added = golang("task-management/store-activity", budi,
            JsonObject().apply { addProperty("column_id", 1); addProperty("project_id", 1); addProperty("parent_id", 0) })
        pushEvent("task/1", added.getAsJsonObject("firebase_data"))
        waitFor({ total(view, 0) }) { total(view, 0) == "3" }
        val id = added.get("id").asInt
        // The live-added card is expected at the top of column 0.
        assertEquals(id, cards(view, 0)[0].taskId)

        // Renames the new activity and sets priority 2; pushing this event must update the
        // existing card in place, so the card at index 0 carries the new name and priority.
        val named = golang("task-management/edit-activity", budi, JsonObject().apply {
            addProperty("id", 1); addProperty("activity_id", id); addProperty("project_id", 1); addProperty("title", "Order the test phones")
            addProperty("priority", 2); addProperty("assignee", 102); addProperty("assignee_name", "Budi Santoso")
            addProperty("assignee_photo", ""); addProperty("description", ""); addProperty("complete", "N")
        })
        pushEvent("task/1", named.getAsJsonObject("firebase_data"))
        waitFor({ cards(view, 0)[0].taskName }) { cards(view, 0)[0].taskName == "Order the test phones" }
        assertEquals(2, cards(view, 0)[0].taskPriority)
    }

    @Test
    fun theFilterNarrowsTheBoardAndChecksItsDateRange() {
        val (board, view) = board()
        board.findViewById<android.view.View>(R.id.filterBoard).performClick()
        var dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etTitleFilter).setText("login")
        dialog.findViewById<android.view.View>(R.id.filterYes).performClick()
        // The title filter "login" leaves one card in column 0, and filterSign becomes visible to
        // show a filter is active.
        waitFor({ cards(view, 0).map { it.taskName } }) { cards(view, 0).map { it.taskName } == listOf("Design the login screen") }
        assertEquals(android.view.View.VISIBLE, board.findViewById<android.view.View>(R.id.filterSign).visibility)

        // due soon: today to a week ahead, so neither the overdue task nor the one without a date
        board.findViewById<android.view.View>(R.id.filterBoard).performClick()
        dialog = ShadowDialog.getLatestDialog()
        // The reopened dialog keeps the previous title text; etTitleFilterRemove clears it so only
        // the due-soon filter applies next.
        assertEquals("login", dialog.findViewById<EditText>(R.id.etTitleFilter).text.toString())
        dialog.findViewById<android.view.View>(R.id.etTitleFilterRemove).performClick()
        dialog.findViewById<android.view.View>(R.id.ivDueSoonBtn).performClick()
        dialog.findViewById<android.view.View>(R.id.filterYes).performClick()
        // All three columns are read for reporting, but the condition only needs column 0 to hold
        // the login task and column 1 to be empty.
        waitFor({ (0..2).map { c -> cards(view, c).map { it.taskName } } }) {
            cards(view, 0).map { it.taskName } == listOf("Design the login screen") && cards(view, 1).isEmpty()
        }

        // a range that ends before it starts is refused and the dialog stays
        board.findViewById<android.view.View>(R.id.filterBoard).performClick()
        dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<android.view.View>(R.id.ivDueSoonBtn).performClick()
        // After due soon is picked, both date fields are overwritten with an end before the start;
        // the toast and the dialog still showing prove the filter was refused.
        dialog.findViewById<EditText>(R.id.etDueDateFilterFrom).setText("10 January 2027")
        dialog.findViewById<EditText>(R.id.etDueDateFilterTo).setText("5 January 2027")
        dialog.findViewById<android.view.View>(R.id.filterYes).performClick()
        assertEquals("End Date can not larger Start Date", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        // reset shows the whole board again
        dialog.findViewById<android.view.View>(R.id.filterReset).performClick()
        // Reset restores the unfiltered counts, two cards in column 0 and one in column 1, and
        // hides filterSign.
        waitFor({ total(view, 0) }) { cards(view, 0).size == 2 && cards(view, 1).size == 1 }
        assertEquals(android.view.View.GONE, board.findViewById<android.view.View>(R.id.filterSign).visibility)
    }

    @Test
    fun myTaskShowsTheTasksAssignedToTheUser() {
        val (board, view) = board()
        // My Task keeps only cards assigned to the signed-in account; the expected lists fix both
        // which tasks remain and the column each sits in, with the third column empty.
        board.findViewById<android.view.View>(R.id.filterMyTask).performClick()
        // Rina's: the login screen and the rounding fix; not Budi's release notes nor Citra's build server
        waitFor({ (0..2).map { c -> cards(view, c).map { it.taskName } } }) {
            (0..2).map { c -> cards(view, c).map { it.taskName } } ==
                listOf(listOf("Design the login screen"), listOf("Fix the leave balance rounding"), emptyList())
        }
    }

    @Test
    fun aTappedCardOpensItsDetailPageWhereItsTitleIsEdited() {
        val (board, view) = board()
        card(view, 0, "Design the login screen").findViewById<android.view.View>(R.id.item_layout).performClick()
        // Tapping the card body opens a dialog with a ViewPager2; its first child is the pager's
        // RecyclerView, read directly to reach the pages.
        val pager = ShadowDialog.getLatestDialog().findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.vp_task_detail)
        val pages = pager.getChildAt(0) as androidx.recyclerview.widget.RecyclerView
        // Page 0 is read only after the pager reports two pages, since it fills them after the
        // dialog opens.
        waitUntil { pages.adapter?.itemCount == 2 }
        val page = pages.row(0)
        waitFor({ page.findViewById<TextView>(R.id.taskTitle).text }) {
            page.findViewById<TextView>(R.id.taskTitle).text.toString() == "Design the login screen"
        }

        page.findViewById<android.view.View>(R.id.wrapperTitle).performClick()
        val edit = ShadowDialog.getLatestDialog()
        // A title of only spaces counts as empty and is refused with the same toast as an empty
        // one.
        edit.findViewById<EditText>(R.id.boardEditText).setText("  ")
        edit.findViewById<Button>(R.id.boardYes).performClick()
        assertEquals("Text can not be empty", ShadowToast.getTextOfLatestToast())
        edit.findViewById<EditText>(R.id.boardEditText).setText("Design the sign-in screen")
        edit.findViewById<Button>(R.id.boardYes).performClick()
        waitUntil { server.store().get("tasks", 1)!!.get("title").asString == "Design the sign-in screen" }
        // The title edit reuses the board's text dialog (boardEditText, boardYes), and its heading
        // must show the task_title string.
        assertEquals(board.getString(R.string.task_title), edit.findViewById<TextView>(R.id.boardDialogTitle).text.toString())
    }

    @Test
    fun aDuplicatedTaskIsStoredAndShownInItsColumn() {
        val (_, view) = board()
        card(view, 0, "Write the release notes").findViewById<android.view.View>(R.id.taskMore).performClick()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.btnDuplicate).performClick()
        // Duplicating asks for confirmation; btn_yes on the newest dialog confirms it.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_yes).performClick()

        waitUntil { server.store().where("tasks") { it.get("title").asString == "Write the release notes" }.size == 2 }
        // With two tasks sharing the title, the one with the highest id is the copy; it keeps
        // column 1 but must not reuse the code "MOB-2".
        val copy = server.store().where("tasks") { it.get("title").asString == "Write the release notes" }.maxByOrNull { it.get("id").asLong }!!
        assertEquals(1L, copy.get("column_id").asLong)
        assertTrue(copy.get("code").asString != "MOB-2")
        // the copy's realtime events put its card on the open board
        waitFor({ cards(view, 0).map { it.taskName } }) { total(view, 0) == "3" && cards(view, 0)[0].taskId == copy.get("id").asInt }
        waitFor({ cards(view, 0)[0].taskName }) { cards(view, 0)[0].taskName == "Write the release notes" }
    }

    /** Runs what the board posts with a delay (its sheets open the next dialog 100-200 ms later). */
    private fun later() = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))

    @Test
    fun theAdminRenamesAndDeletesTheProjectAMemberOnlyViewsIt() {
        val (member, _) = board(CITRA)
        member.findViewById<android.view.View>(R.id.moreBoard).performClick()
        // For a member the project sheet hides delete, and the edit dialog opened after later()
        // hides its submit button, so the project can only be viewed.
        assertEquals(android.view.View.GONE, ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.btnDelete).visibility)
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.btnEdit).performClick()
        later()
        assertEquals(android.view.View.GONE, ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.add_project_submit).visibility)
        member.finish()

        val (board, _) = board(RINA)
        board.findViewById<android.view.View>(R.id.moreBoard).performClick()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.btnEdit).performClick()
        later()
        val edit = ShadowDialog.getLatestDialog()
        assertEquals("Mobile App Revamp", edit.findViewById<EditText>(R.id.etProjectName).text.toString())
        // An empty name is refused with a toast; after that, a new name plus a tap on
        // private_wrapper must store the title and the privacy "PRIVATE".
        edit.findViewById<EditText>(R.id.etProjectName).setText("")
        edit.findViewById<Button>(R.id.add_project_submit).performClick()
        assertEquals("Please fill project name", ShadowToast.getTextOfLatestToast())
        edit.findViewById<EditText>(R.id.etProjectName).setText("Mobile App 2.0")
        edit.findViewById<android.view.View>(R.id.private_wrapper).performClick()
        edit.findViewById<Button>(R.id.add_project_submit).performClick()
        waitUntil { server.store().get("task_projects", 1)!!.get("title").asString == "Mobile App 2.0" }
        assertEquals("PRIVATE", server.store().get("task_projects", 1)!!.get("privacy").asString)

        board.findViewById<android.view.View>(R.id.moreBoard).performClick()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.btnDelete).performClick()
        // Each later() lets the sheet post the next dialog before getLatestDialog is read.
        later()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_yes).performClick()
        later()
        waitUntil { server.store().get("task_projects", 1) == null }
        // Deleting the project removes its row and every task whose project_id is 1.
        assertTrue(server.store().where("tasks") { it.get("project_id").asLong == 1L }.isEmpty())
    }

    /**
     * Opens the view switcher from viewBoard and taps the chosen entry in the dialog it shows.
     */
    private fun switchTo(board: TaskBoardActivity, button: Int) {
        board.findViewById<android.view.View>(R.id.viewBoard).performClick()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(button).performClick()
    }

    @Test
    fun theListCalendarAndDashboardViewsShowTheProject() {
        val (board, _) = board()

        switchTo(board, R.id.btnList)
        assertEquals(android.view.View.VISIBLE, board.findViewById<android.view.View>(R.id.list_view).visibility)
        val list = board.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.list_item_rv)
        // The list view shows one row per board column, three in the fixture, in column order.
        waitUntil { list.adapter?.itemCount == 3 }
        assertEquals(listOf("To Do", "In Progress", "Done"), (0..2).map { list.row(it).findViewById<TextView>(R.id.expand_title).text.toString() })

        // the calendar marks this month's due dates of the project's tasks
        switchTo(board, R.id.btnCalendar)
        assertEquals(android.view.View.VISIBLE, board.findViewById<android.view.View>(R.id.calendar_view).visibility)
        // The expected count comes from the store: top-level tasks of project 1 (parent_id 0)
        // whose due_date starts with the current yyyy-MM, so the test follows whatever month it
        // runs in.
        val month = java.text.SimpleDateFormat("yyyy-MM", java.util.Locale.ENGLISH).format(java.util.Date())
        val dueThisMonth = server.store().where("tasks") {
            it.get("project_id").asLong == 1L && it.get("parent_id").asLong == 0L && it.get("due_date").asString.startsWith(month)
        }.size
        val calendar = board.findViewById<com.github.sundeepk.compactcalendarview.CompactCalendarView>(R.id.compactcalendar_view)
        waitFor({ calendar.getEventsForMonth(java.util.Date()).size }) { calendar.getEventsForMonth(java.util.Date()).size == dueThisMonth }
        // rv_events holds one row per day of the current month, for example 31 in a 31-day month.
        val days = java.util.Calendar.getInstance().getActualMaximum(java.util.Calendar.DAY_OF_MONTH)
        assertEquals(days, board.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_events).adapter!!.itemCount)

        // the dashboard's team workload lists the other members
        switchTo(board, R.id.btnDashboard)
        assertEquals(android.view.View.VISIBLE, board.findViewById<android.view.View>(R.id.dashboard_view).visibility)
        val team = board.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.team_workload_rv)
        // Team workload is expected to list two entries, the members other than the signed-in
        // account.
        waitFor({ team.adapter?.itemCount }) { team.adapter?.itemCount == 2 }
    }

    @Test
    fun theAdminAddsAColumnAndDeletesItWithItsTasks() {
        val (_, view) = board()
        // the last header is the "add a column" one
        view.getHeaderView(view.columnCount - 1).performClick()
        var dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.boardYes).performClick()
        assertEquals("Text can not be empty", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<EditText>(R.id.boardEditText).setText("QA")
        dialog.findViewById<Button>(R.id.boardYes).performClick()
        waitUntil { server.store().first("task_columns") { it.get("title").asString == "QA" } != null }
        waitFor({ view.columnCount }) { view.columnCount == 5 }
        // The QA column is located by its header title rather than by an assumed position.
        val qa = (0 until view.columnCount).first { view.getHeaderView(it).findViewById<TextView>(R.id.boardTitle).text.toString() == "QA" }

        // Scrolls to the new column and lets posted work run before tapping its header.
        view.scrollToColumn(qa, false)
        later()
        view.getHeaderView(qa).performClick()
        dialog = ShadowDialog.getLatestDialog()
        // boardRemove opens a confirmation, and btn_yes on that newest dialog removes the QA row
        // from task_columns.
        dialog.findViewById<android.view.View>(R.id.boardRemove).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_yes).performClick()
        later()
        waitUntil { server.store().first("task_columns") { it.get("title").asString == "QA" } == null }
        waitFor({ view.columnCount }) { view.columnCount == 4 }
    }

    @Test
    fun aColumnRemovedInTheListViewIsTheOneBeingEdited() {
        val (board, _) = board()
        switchTo(board, R.id.btnList)
        val list = board.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.list_item_rv)
        waitUntil { list.adapter?.itemCount == 3 }
        // Row 1 of the list is the second column; store column 2 going away while column 1 stays
        // shows the removal acts on the row whose edit was tapped.
        list.row(1).findViewById<android.view.View>(R.id.expand_edit).performClick()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.boardRemove).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_yes).performClick()
        later()
        waitFor({ server.store().list("task_columns").map { it.get("title").asString } }) { server.store().get("task_columns", 2) == null }
        assertNotNull(server.store().get("task_columns", 1))
    }
}
