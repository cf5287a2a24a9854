/*
 * Tests two screens against the test server. The first test opens the request detail pager from an
 * approver's pending list, checks the leave it shows, and approves it; the server's record then
 * shows the change. The second test opens the attachment image viewer, which posts a progress
 * notification and writes the downloaded bytes into the app's external documents folder. The
 * shadow below drops any notification whose channel was never created, so the viewer test counts
 * only notifications the app made a channel for. Each step waits until the screen or the store
 * reaches the expected state before the next one runs.
 */
package com.solroren.lm.wmsmobile.leave

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.TextView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.leave.LeaveActivity
import com.solroren.lm.wmsmobile.ui.leave.LeaveAttachmentImage
import com.solroren.lm.wmsmobile.ui.leave.list.LeaveListWaitingFragment
import com.solroren.lm.wmsmobile.ui.requestdetail.LeaveDetailFragment
import com.solroren.lm.wmsmobile.ui.requestdetail.RequestDetailActivity
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager

/** Android 8+ drops a notification whose channel does not exist yet; Robolectric would post it. */
@Implements(NotificationManager::class)
class ShadowChannelNotificationManager : ShadowNotificationManager() {
    @Implementation
    override fun notify(tag: String?, id: Int, notification: Notification) {
        // getNotificationChannel gives null for a channel the app never created, so that
        // notification never reaches allNotifications and the single-notification check at 141
        // fails.
        if (getNotificationChannel(notification.channelId) != null) super.notify(tag, id, notification)
    }
}

/** The request detail pager opened from the list, and the attachment image viewer. */
class LeaveDetailJobsTest : LeaveTestBase() {

    @Test
    fun theDetailPagerShowsTheLeaveAndApprovesIt() {
        // The approver account; IS_APPROVAL true at 108 opens the approval view, where seeded
        // leave 3 is the one row.
        logIn("budi@solroren.example", "Budi#2024")
        connectivity()
        val screen = open(LeaveActivity::class.java, Intent(app, LeaveActivity::class.java).putExtra("IS_APPROVAL", true))
        val waiting = list(tab(screen, LeaveListWaitingFragment::class.java))
        waitUntil { count(waiting) == 1 }
        // Approval rows ignore taps for 300 ms after the list is made; without this wait the click
        // on dataLayout could be dropped.
        aMomentLater()
        row(waiting, 0).findViewById<View>(R.id.dataLayout).performClick()
        val next = startedBy(screen)!!
        assertEquals(RequestDetailActivity::class.java.name, next.component!!.className)

        val detail = open(RequestDetailActivity::class.java, next)
        // The pager can hold several LeaveDetailFragment pages; once any of them shows the
        // description, the leave's detail has loaded.
        waitUntil { detail.supportFragmentManager.fragments.filterIsInstance<LeaveDetailFragment>().any {
            it.view?.findViewById<TextView>(R.id.detail_tvDescription)?.text?.toString() == "Year-end holiday" } }
        // Among the pages, the resumed one is the page on screen, so its buttons are the ones a
        // user would tap.
        val page = detail.supportFragmentManager.fragments.filterIsInstance<LeaveDetailFragment>().first { it.isResumed }.requireView()
        assertEquals("Rina Wijaya", page.findViewById<TextView>(R.id.tvRequestedBy).text.toString())
        // The approval controls appear only after the detail loads, so the button is not tapped
        // before then.
        waitUntil { page.findViewById<View>(R.id.approvalContainer).visibility == View.VISIBLE }
        aMomentLater()
        page.findViewById<View>(R.id.approvedButton).performClick()
        dialogWith(R.id.btn_yes).findViewById<View>(R.id.btn_yes).performClick()

        // The approve tap is confirmed through the dialog's yes button, and the first approver
        // entry of leave 3 on the server then holds status 3.
        waitUntil { server.store().get("leaves", 3).getAsJsonArray("approvers")[0].asJsonObject.get("status").asLong == 3L }
    }

    @Test
    @Config(shadows = [ShadowChannelNotificationManager::class])
    fun theImageViewerShowsItsTitleAndDownloadsTheImage() {
        // These bytes are only compared byte for byte with the file that lands on disk.
        val bytes = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        // The server serves the bytes at this path, and the URL at 134 points the viewer at the
        // same path.
        server.store().putFile("/wms-api-ktm/public/documents/1/leave/ticket.png", bytes, "image/png")
        val url = "https://app.service-host.example/wms-api-ktm/public/documents/1/leave/ticket.png"
        val viewer = open(LeaveAttachmentImage::class.java, Intent(app, LeaveAttachmentImage::class.java)
            .putExtra("URL_IMAGE", url).putExtra("TEXT_TITLE", "Flight ticket"))
        assertEquals("Flight ticket", viewer.findViewById<TextView>(R.id.titleName).text.toString())

        viewer.findViewById<View>(R.id.downloadBtn).performClick()
        val posted = shadowOf(viewer.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("Download in progress", posted.singleOrNull()?.extras?.getString(Notification.EXTRA_TEXT))
        // The viewer saves into a WMS folder under the app's external documents directory, using
        // the URL's last segment as the file name.
        val file = File(File(viewer.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS"), "ticket.png")
        // The download ends after the click returns; waiting for the full length avoids reading a
        // partly written file.
        waitUntil { file.exists() && file.length() == bytes.size.toLong() }
        assertArrayEquals(bytes, file.readBytes())
    }
}
