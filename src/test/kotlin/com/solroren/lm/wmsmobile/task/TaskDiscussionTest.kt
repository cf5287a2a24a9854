/*
 * Drives the project discussion screen against the stub backend and checks both what the screen
 * shows and the rows the server keeps after each action. Every test starts from discussion(),
 * which signs in with the default account, opens project 1 and waits for the three seeded
 * top-level messages. The list is newest first, so row 0 is the newest message and row 2 the
 * seeded kick-off. Actions go through dialogs fetched with ShadowDialog.getLatestDialog(), so each
 * lookup must come after the click that opened that dialog. Server-side effects arrive
 * asynchronously, so they are polled in server.store() with waitUntil.
 */
package com.solroren.lm.wmsmobile.task

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.solroren.lm.wmsmobile.BackendTestBase
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.task.taskdiscussion.TaskDiscussionActivity
import jp.wasabeef.richeditor.RichEditor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A project's discussion: posting and replying, pinning, deleting, and the files tab. */
class TaskDiscussionTest : BackendTestBase() {

    /**
     * The session is stored before the screen is opened, and the project id is passed as the
     * String "1", not as an Int.
     */
    private fun discussion(): TaskDiscussionActivity {
        signIn()
        val screen = open(TaskDiscussionActivity::class.java, Intent(app, TaskDiscussionActivity::class.java).putExtra("projectId", "1"))
        // the seeded kick-off message (its reply is inside it) and two messages with a file
        waitUntil { screen.findViewById<RecyclerView>(R.id.rv_discussion).adapter?.itemCount == 3 }
        return screen
    }

    /** The row that shows (a file shows as a file row or as an image). */
    private fun fileRow(list: RecyclerView, position: Int): View {
        // A row shows a file either as an attachment row or as an image. The attachment wrapper is
        // checked first, and the image wrapper is returned whenever the attachment one is not
        // VISIBLE, without checking that the image wrapper is shown.
        val row = list.row(position)
        val file = row.findViewById<View>(R.id.attachmentWrapper)
        return if (file.visibility == View.VISIBLE) file else row.findViewById(R.id.imageWrapper)
    }

    /**
     * Checks the empty-message toast, then that a sent message reaches the store, is listed first
     * (the count goes from 3 to 4) and can be pinned from its options dialog.
     */
    @Test
    fun aPostedMessageIsStoredAndListedFirst() {
        val screen = discussion()
        val list = screen.findViewById<RecyclerView>(R.id.rv_discussion)

        // With the editor untouched, send must only raise the toast, and nothing is stored yet.
        screen.findViewById<View>(R.id.send_msg_btn).performClick()
        assertEquals("Message can't be empty", ShadowToast.getTextOfLatestToast())

        // The rich editor takes HTML, and the store check below matches with contains(), so it
        // holds whatever markup surrounds the text in the stored message.
        screen.findViewById<RichEditor>(R.id.editor).html = "Slides are ready"
        screen.findViewById<View>(R.id.send_msg_btn).performClick()
        waitUntil { server.store().first("task_discussions") { it.get("message").asString.contains("Slides are ready") } != null }
        waitUntil { list.adapter?.itemCount == 4 }

        // the realtime database tells the screen, which lists the post again with its id: it can be pinned
        settle()
        // Row 0 is the new post because the list is newest first. Its more button opens the
        // options dialog whose pin button is clicked next.
        list.row(0).findViewById<View>(R.id.dis_more_wrapper).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.pin_message_btn).performClick()
        // The store keeps pinned as the string "Y", not as a boolean. The !! relies on the earlier
        // wait having found the post.
        waitUntil { server.store().first("task_discussions") { it.get("message").asString.contains("Slides are ready") }!!.get("pinned").asString == "Y" }
    }

    /**
     * Pins the second-newest seeded message (store id 3), then expects the pager to move to the
     * pinned tab at index 1 with two messages listed.
     */
    @Test
    fun aPinnedMessageIsListedInThePinnedTab() {
        val screen = discussion()
        val pager = screen.findViewById<ViewPager>(R.id.viewPager)
        // newest first: Budi's mock-ups, Rina's floor plan, the kick-off
        screen.findViewById<RecyclerView>(R.id.rv_discussion).row(1).findViewById<View>(R.id.dis_more_wrapper).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.pin_message_btn).performClick()

        // Row 1 is the message kept under store id 3, and the wait lasts until the server sets its
        // pinned field to "Y".
        waitUntil { server.store().get("task_discussions", 3)!!.get("pinned").asString == "Y" }
        // The screen switches the pager to page 1 by itself after pinning, and the test only waits
        // for that.
        waitUntil { pager.currentItem == 1 }
        val pinned = screen.findViewById<RecyclerView>(R.id.rv_pinned)
        // If two items never appear, waitFor fails with the count that was actually shown.
        waitFor({ pinned.adapter?.itemCount }) { pinned.adapter?.itemCount == 2 }
    }

    /**
     * Opens the files tab (pager page 2) and checks that delete is hidden on another member's file
     * but works on the signed-in member's own file, removing that file and the message that
     * carried it.
     */
    @Test
    fun onlyWhoSentAFileDeletesItFromTheFilesTab() {
        val screen = discussion()
        screen.findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        val files = screen.findViewById<RecyclerView>(R.id.rv_discussion_file)
        // Two seeded messages carry a file, so the files tab lists two rows.
        waitUntil { files.adapter?.itemCount == 2 }

        // Budi's image: no delete for Rina
        fileRow(files, 0).performClick()
        // The button is GONE, not merely disabled, for someone who did not send the file.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.file_delete_btn).visibility)
        ShadowDialog.getLatestDialog().dismiss()

        // her own floor plan
        fileRow(files, 1).performClick()
        // Delete only asks for confirmation, so the stored file row with id 1 must still exist
        // until btn_yes is clicked.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.file_delete_btn).performClick()
        assertNotNull(server.store().get("task_discussion_files", 1))
        // getLatestDialog() now returns the confirmation opened by the delete click, not the file
        // dialog.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_yes).performClick()
        waitUntil { server.store().get("task_discussion_files", 1) == null }
        waitUntil { files.adapter?.itemCount == 1 }
        // the message that only carried the file goes with it
        assertEquals(null, server.store().get("task_discussions", 3))
    }

    /**
     * Opens the kick-off's thread dialog, which holds its one seeded reply, then sends a reply and
     * checks that it is stored with parent_id 1 and shown as the second item.
     */
    @Test
    fun aReplyIsStoredUnderItsMessageAndShownInTheThread() {
        val screen = discussion()
        // the kick-off is the oldest, at the end
        screen.findViewById<RecyclerView>(R.id.rv_discussion).row(2).findViewById<View>(R.id.dis_replies).performClick()
        // The thread is a dialog, so its views are looked up through the dialog rather than
        // through the activity.
        val thread = ShadowDialog.getLatestDialog()
        val replies = thread.findViewById<RecyclerView>(R.id.rv_replies)
        assertEquals(1, replies.adapter!!.itemCount)

        // The thread composer is a plain EditText, unlike the RichEditor of the main composer.
        thread.findViewById<android.widget.EditText>(R.id.et_discussion_dialog).setText("Room 4B is booked")
        thread.findViewById<View>(R.id.send_msg_btn_dialog).performClick()
        waitUntil { server.store().first("task_discussions") { it.get("message").asString.contains("Room 4B is booked") } != null }
        // A parent_id of 1 ties the reply to the kick-off, which has store id 1. The first()
        // lookup repeats the predicate of the wait above.
        assertEquals(1L, server.store().first("task_discussions") { it.get("message").asString.contains("Room 4B is booked") }!!.get("parent_id").asLong)
        waitFor({ replies.adapter!!.itemCount }) { replies.adapter!!.itemCount == 2 }
    }

    /**
     * Edits a seeded row before the screen loads it, then expects the short file name to be shown
     * whole.
     */
    @Test
    fun aMessageWhoseFileNameIsShortShowsTheWholeName() {
        // This must run before discussion(), which opens the screen and loads the list.
        server.store().get("task_discussions", 3)!!.addProperty("filename", "plan.pdf")
        val list = discussion().findViewById<RecyclerView>(R.id.rv_discussion)
        // Row 1 is the message kept under store id 3.
        assertEquals("plan.pdf", list.row(1).findViewById<TextView>(R.id.dis_url).text.toString())
    }

    /**
     * Checks that the options dialog hides delete on another member's message, and that deleting
     * the signed-in member's kick-off removes both it and its reply.
     */
    @Test
    fun onlyTheWriterIsOfferedTheDeleteOfAMessage() {
        val screen = discussion()
        val list = screen.findViewById<RecyclerView>(R.id.rv_discussion)
        // Budi's message: no delete for Rina
        list.row(0).findViewById<View>(R.id.dis_more_wrapper).performClick()
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.delete_message_btn).visibility)
        ShadowDialog.getLatestDialog().dismiss()

        // her kick-off, with its reply
        list.row(2).findViewById<View>(R.id.dis_more_wrapper).performClick()
        // Delete opens a confirmation dialog, and btn_yes belongs to that newer dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.delete_message_btn).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_yes).performClick()
        waitUntil { server.store().get("task_discussions", 1) == null }
        // Store id 2 is the kick-off's reply. It is checked right after the wait on id 1, so it
        // must be gone by the time its parent is gone.
        assertEquals(null, server.store().get("task_discussions", 2))
        // Three top-level rows drop to two, because the reply was never a row of its own.
        waitUntil { list.adapter?.itemCount == 2 }
    }
}
