package com.solroren.lm.wmsmobile.task

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.hendraanggrian.appcompat.widget.SocialAutoCompleteTextView
import com.solroren.lm.wmsmobile.BackendTestBase
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.task.TaskDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** A task's detail screen: comments and completion, subtasks, time tracking. */
class TaskDetailTest : BackendTestBase() {

    private fun detail(taskId: Int): TaskDetailActivity {
        signIn()
        val intent = Intent(app, TaskDetailActivity::class.java)
            .putExtra("taskId", taskId).putExtra("projectCusId", 1).putExtra("projectId", 1).putExtra("position", 9999)
        val detail = open(TaskDetailActivity::class.java, intent)
        waitUntil { detail.findViewById<TextView>(R.id.taskTitle).text.toString() == "Design the login screen" }
        return detail
    }

    @Test
    fun aCommentAndTheCompletionReachTheStore() {
        val detail = detail(1)
        val editor = detail.findViewById<SocialAutoCompleteTextView>(R.id.etEditor)

        detail.findViewById<View>(R.id.ivSendComment).performClick()
        assertEquals(detail.getString(R.string.comment_cant_empty), ShadowToast.getTextOfLatestToast())

        editor.setText("Looks good")
        detail.findViewById<View>(R.id.ivSendComment).performClick()
        waitUntil { server.store().first("task_comments") { it.get("message").asString.contains("Looks good") } != null }

        detail.findViewById<View>(R.id.completeTask).performClick()
        waitUntil { server.store().get("tasks", 1)!!.get("complete").asString == "Y" }
    }

    @Test
    fun aSubtaskNeedsATitleAndIsStoredUnderItsTask() {
        val detail = detail(1)
        detail.findViewById<View>(R.id.addSubtaskBtn).performClick()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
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
        waitUntil { server.store().get("tasks", 1)!!.get("current_status")?.asString == "ON" }
        assertEquals(View.GONE, detail.findViewById<View>(R.id.wrapperStarTracking).visibility)

        detail.findViewById<View>(R.id.wrapperPlayPause).performClick()
        waitUntil { server.store().get("tasks", 1)!!.get("current_status").asString == "PAUSE" }
        detail.findViewById<View>(R.id.wrapperPlayPause).performClick()
        waitUntil { server.store().get("tasks", 1)!!.get("current_status").asString == "PLAY" }
    }
}
