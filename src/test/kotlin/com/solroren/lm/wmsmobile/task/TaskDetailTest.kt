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

/** A task's detail screen: comments and completion. */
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
}
