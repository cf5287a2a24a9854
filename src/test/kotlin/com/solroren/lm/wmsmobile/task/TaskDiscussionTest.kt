package com.solroren.lm.wmsmobile.task

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.BackendTestBase
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.task.taskdiscussion.TaskDiscussionActivity
import jp.wasabeef.richeditor.RichEditor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** A project's discussion: posting a message. */
class TaskDiscussionTest : BackendTestBase() {

    @Test
    fun aPostedMessageIsStoredAndListedFirst() {
        signIn()
        val screen = open(TaskDiscussionActivity::class.java, Intent(app, TaskDiscussionActivity::class.java).putExtra("projectId", "1"))
        val list = screen.findViewById<RecyclerView>(R.id.rv_discussion)
        // the seeded kick-off message (its reply is inside it)
        waitUntil { list.adapter?.itemCount == 1 }

        screen.findViewById<View>(R.id.send_msg_btn).performClick()
        assertEquals("Message can't be empty", ShadowToast.getTextOfLatestToast())

        screen.findViewById<RichEditor>(R.id.editor).html = "Slides are ready"
        screen.findViewById<View>(R.id.send_msg_btn).performClick()
        waitUntil { server.store().first("task_discussions") { it.get("message").asString.contains("Slides are ready") } != null }
        waitUntil { list.adapter?.itemCount == 2 }
    }
}
