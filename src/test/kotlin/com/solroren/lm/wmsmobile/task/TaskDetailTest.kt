/*
 * Opens TaskDetailActivity for a fixture task under Robolectric and checks that actions on the
 * detail screen reach the store of the backend behind BackendTestBase. Most tests go through
 * detail(), which signs in, passes the task and project ids as extras and waits until the title
 * has loaded, so the screen is filled before any click. Each action sends a request
 * asynchronously, so results are read from server.store() inside waitUntil or waitFor, while
 * toasts and the activity result are read at once. later() advances the main looper by 300 ms, so
 * dialogs the screen posts with a delay exist before getLatestDialog is read.
 */
package com.solroren.lm.wmsmobile.task

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.hendraanggrian.appcompat.widget.SocialAutoCompleteTextView
import com.solroren.lm.wmsmobile.BackendTestBase
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.task.TaskDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A task's detail screen: comments and completion, subtasks, time tracking, priority, deleting. */
class TaskDetailTest : BackendTestBase() {

    /**
     * Passes 9999 as the card position; the wait is always for the title of task 1, so this helper
     * fits only taskId 1.
     */
    private fun detail(taskId: Int): TaskDetailActivity {
        signIn()
        val intent = Intent(app, TaskDetailActivity::class.java)
            .putExtra("taskId", taskId).putExtra("projectCusId", 1).putExtra("projectId", 1).putExtra("position", 9999)
        val detail = open(TaskDetailActivity::class.java, intent)
        // Waiting for the loaded title ensures the task's data is in place before tests click
        // anything.
        waitUntil { detail.findViewById<TextView>(R.id.taskTitle).text.toString() == "Design the login screen" }
        return detail
    }

    @Test
    fun aCommentAndTheCompletionReachTheStore() {
        val detail = detail(1)
        val editor = detail.findViewById<SocialAutoCompleteTextView>(R.id.etEditor)

        // Sending with an empty editor shows the comment_cant_empty toast and stores nothing.
        detail.findViewById<View>(R.id.ivSendComment).performClick()
        assertEquals(detail.getString(R.string.comment_cant_empty), ShadowToast.getTextOfLatestToast())

        // a link from the link dialog goes into the comment
        editor.setText("Looks good, see")
        // The URL added in the link dialog is inserted into the editor, and the stored message
        // must hold it as an anchor tag after the typed text.
        detail.findViewById<View>(R.id.linkMsgBtn).performClick()
        val link = ShadowDialog.getLatestDialog()
        link.findViewById<EditText>(R.id.et_link_url).setText("https://example.com/spec")
        link.findViewById<View>(R.id.btn_add_link).performClick()
        detail.findViewById<View>(R.id.ivSendComment).performClick()
        waitUntil { server.store().first("task_comments") { it.get("message").asString.contains("Looks good") } != null }
        assertTrue(server.store().first("task_comments") { it.get("message").asString.contains("Looks good") }!!
            .get("message").asString.contains("<a href=\"https://example.com/spec\""))

        // Completing from the detail screen sets complete to "Y" on the same row.
        detail.findViewById<View>(R.id.completeTask).performClick()
        waitUntil { server.store().get("tasks", 1)!!.get("complete").asString == "Y" }
    }

    @Test
    fun aSubtaskNeedsATitleAndIsStoredUnderItsTask() {
        val detail = detail(1)
        detail.findViewById<View>(R.id.addSubtaskBtn).performClick()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        // An empty subtask title is refused; the typed one is stored with parent_id 1 and the
        // parent's column 1.
        dialog.findViewById<View>(R.id.taskYes).performClick()
        assertEquals("Text can not be empty", ShadowToast.getTextOfLatestToast())

        dialog.findViewById<android.widget.EditText>(R.id.taskEditText).setText("Check the contrast")
        dialog.findViewById<View>(R.id.taskYes).performClick()
        waitUntil { server.store().first("tasks") { it.get("title").asString == "Check the contrast" } != null }
        val sub = server.store().first("tasks") { it.get("title").asString == "Check the contrast" }!!
        assertEquals(1L, sub.get("parent_id").asLong)
        assertEquals(1L, sub.get("column_id").asLong)
    }

    @Test
    fun theTimerStartsPausesAndResumes() {
        val detail = detail(1)
        detail.findViewById<View>(R.id.wrapperStarTracking).performClick()
        // Starting tracking stores current_status "ON" and hides the start control; after the
        // reload the duration ends in "minute(s)" and its wrapper is visible.
        waitUntil { server.store().get("tasks", 1)!!.get("current_status")?.asString == "ON" }
        assertEquals(View.GONE, detail.findViewById<View>(R.id.wrapperStarTracking).visibility)
        // the reload after the start shows the running time
        val duration = detail.findViewById<TextView>(R.id.taskDuration)
        waitFor({ duration.text }) { duration.text.endsWith("minute(s)") && detail.findViewById<View>(R.id.wrapperDuration).visibility == View.VISIBLE }

        // wrapperPlayPause toggles the timer: the first tap stores "PAUSE", the second "PLAY".
        detail.findViewById<View>(R.id.wrapperPlayPause).performClick()
        waitUntil { server.store().get("tasks", 1)!!.get("current_status").asString == "PAUSE" }
        detail.findViewById<View>(R.id.wrapperPlayPause).performClick()
        waitUntil { server.store().get("tasks", 1)!!.get("current_status").asString == "PLAY" }
    }

    @Test
    fun aCopyToAnotherProjectOffersTheOtherProjectsAndStoresTheCopyThere() {
        val detail = detail(1)
        waitUntil { detail.findViewById<TextView>(R.id.taskProject).text.toString() == "Mobile App Revamp" }
        detail.findViewById<View>(R.id.wrapperAddOtherProject).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val projects = dialog.findViewById<Spinner>(R.id.spinnerProject)
        // The spinner offers only the projects other than the current one, which in the fixture is
        // a single project.
        assertEquals(listOf("Office Move"), (0 until projects.adapter.count).map { projects.adapter.getItem(it) })

        // the picked project's columns load; the first is taken
        later()
        val columns = dialog.findViewById<Spinner>(R.id.spinnerColumn)
        waitFor({ columns.adapter?.count }) { columns.adapter?.count == 3 }
        dialog.findViewById<View>(R.id.relative_share).performClick()
        waitUntil { server.store().first("tasks") { it.get("project_id").asLong == 2L && it.get("title").asString == "Design the login screen" } != null }
        assertEquals(4L, server.store().first("tasks") { it.get("project_id").asLong == 2L && it.get("title").asString == "Design the login screen" }!!.get("column_id").asLong)
    }

    private fun later() = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))

    /** Picks "Low" in the detail screen's priority list and waits until task 1 holds it. */
    private fun pickLowPriority(detail: TaskDetailActivity) {
        detail.findViewById<View>(R.id.wrapperPriority).performClick()
        val rows = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_list)
        // Finds the row named Low instead of relying on its position; the stored priority for Low
        // is 3.
        val low = (0 until rows.adapter!!.itemCount).map { rows.row(it) }.first { it.findViewById<TextView>(R.id.priority_name).text.toString() == "Low" }
        low.findViewById<View>(R.id.dataLayout).performClick()
        waitUntil { server.store().get("tasks", 1)!!.get("priority").asLong == 3L }
    }

    @Test
    fun aPickedPriorityIsStored() {
        pickLowPriority(detail(1))
    }

    @Test
    fun aDeletedTaskLeavesTheStoreAndTellsTheCallerItsPosition() {
        // Opened without detail() because task 2 has a different title and this test needs the
        // full set of extras the board sends.
        signIn()
        val intent = Intent(app, TaskDetailActivity::class.java)
            .putExtra("taskId", 2).putExtra("projectCusId", 1).putExtra("projectId", 1).putExtra("position", 1)
            // what the board sends for a card without dates
            .putExtra("taskName", "Write the release notes").putExtra("taskDueDate", "").putExtra("taskStartDate", "")
            .putExtra("taskStatus", "N").putExtra("taskPriority", 3).putExtra("columnId", 1).putExtra("columnName", "To Do")
            .putExtra("projectMember", "[]")
        val detail = open(TaskDetailActivity::class.java, intent)
        waitUntil { detail.findViewById<TextView>(R.id.taskTitle).text.toString() == "Write the release notes" }

        detail.findViewById<View>(R.id.moreTask).performClick()
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDelete).performClick()
        later()
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_yes).performClick()
        // Result code 9 and the original position 1 are set as soon as the deletion is confirmed,
        // before the store is checked.
        assertEquals(9, org.robolectric.Shadows.shadowOf(detail).resultCode)
        assertEquals(1, org.robolectric.Shadows.shadowOf(detail).resultIntent.getIntExtra("position", -1))
        later()
        waitUntil { server.store().get("tasks", 2) == null }
        // the server's message, and OK closes the screen
        waitUntil { latestDialogOrNull() != null }
        latestDialog().findViewById<View>(R.id.btn_yes).performClick()
        org.junit.Assert.assertTrue(detail.isFinishing)
    }

    @Test
    fun anEditKeepsTheStoredDates() {
        // The stored dates are read before the edit so the priority change can be shown to leave
        // them untouched.
        val start = server.store().get("tasks", 1)!!.get("start_date").asString
        val due = server.store().get("tasks", 1)!!.get("due_date").asString
        pickLowPriority(detail(1))
        assertEquals(start, server.store().get("tasks", 1)!!.get("start_date").asString)
        assertEquals(due, server.store().get("tasks", 1)!!.get("due_date").asString)
    }

    @Test
    fun aPickedDateRangeIsSentAsItsInstantInUtc() {
        val detail = detail(1)
        // Turns a stored instant into a date in the device zone; the picked times are joined to
        // those dates and converted back to a UTC instant, so 09:30 at UTC+7 is expected as
        // 02:30Z.
        val day = { field: String -> java.time.Instant.parse(server.store().get("tasks", 1)!!.get(field).asString).atZone(java.time.ZoneId.systemDefault()).toLocalDate() }
        val start = day("start_date")
        val due = day("due_date")
        detail.findViewById<View>(R.id.wrapperDueDate).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<EditText>(R.id.et_start_date_time).setText("09:30")
        sheet.findViewById<EditText>(R.id.et_end_date_time).setText("17:00")
        sheet.findViewById<View>(R.id.picker_choose).performClick()
        val sent = start.atTime(9, 30).atZone(java.time.ZoneId.systemDefault()).toInstant().toString()
        waitFor({ server.store().get("tasks", 1)!!.get("start_date") }) { server.store().get("tasks", 1)!!.get("start_date").asString == sent }
        assertEquals(due.atTime(17, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toString(), server.store().get("tasks", 1)!!.get("due_date").asString)
    }

    @Test
    fun aPickedFileSentAsClipAndAsDataIsUploadedOnce() {
        val detail = detail(1)
        detail.findViewById<View>(R.id.attachmentBtn).performClick()
        val pick = org.robolectric.Shadows.shadowOf(detail).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // Writes a 1 KB file and registers its content for the FileProvider uri, so the content
        // resolver can open it.
        val file = java.io.File(detail.filesDir, "brief.pdf").apply { writeBytes(ByteArray(1024) { it.toByte() }) }
        val uri = androidx.core.content.FileProvider.getUriForFile(detail, "com.solroren.lm.wmsmobile_file", file)
        org.robolectric.Shadows.shadowOf(detail.contentResolver).registerInputStreamSupplier(uri) { java.io.ByteArrayInputStream(file.readBytes()) }
        // some pickers send the one file both as the result's clip and as its data
        val result = Intent().setData(uri).apply { clipData = android.content.ClipData.newRawUri("brief.pdf", uri) }
        org.robolectric.Shadows.shadowOf(detail).receiveResult(pick.intent, android.app.Activity.RESULT_OK, result)
        val files = { server.store().where("task_files") { it.get("activity_id").asLong == 1L && it.get("file_name").asString == "brief.pdf" }.size }
        waitUntil { files() >= 1 }
        // After the first row appears, waits 500 ms and runs posted work so a second upload, if
        // one were sent, would be stored before the count is checked.
        Thread.sleep(500)
        later()
        assertEquals(1, files())
    }
}
