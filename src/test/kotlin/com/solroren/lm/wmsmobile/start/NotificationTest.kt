/*
 * Drives the Firebase messaging service directly under Robolectric and reads back what it posted.
 * Each message test passes onMessageReceived a message whose "data" entry is a JSON object naming
 * a submission type. It then finds the posted notification by its title and checks the intents a
 * tap on it would start. The token test passes the service a new token and checks for it both in
 * shared preferences and in the stub server's user record. Every test builds a fresh service with
 * Robolectric.setupService.
 */
package com.solroren.lm.wmsmobile.start

import com.solroren.lm.wmsmobile.BackendTestBase
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import com.solroren.lm.wmsmobile.service.firebase.MyFirebaseMessagingService
import com.solroren.lm.wmsmobile.ui.announcement.AnnouncementDetailActivity
import com.solroren.lm.wmsmobile.ui.chat.chatroom.ChatRoomActivity
import com.solroren.lm.wmsmobile.ui.leave.LeaveActivity
import com.solroren.lm.wmsmobile.ui.leave.LeaveDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Push notifications: the screens a notification opens, and a new FCM token. */
class NotificationTest : BackendTestBase() {

    /**
     * Every message goes to the same topic and carries its JSON only under the "data" key. The
     * body text is always the same, so the tests tell notifications apart by title alone.
     */
    private fun message(title: String, data: String) =
        RemoteMessage.Builder("/topics/submission").addData("data", data).setNotification(title, "Tap to open").build()

    /** The intents the tapped notification with this title starts, bottom of the stack first. */
    private fun opens(title: String): List<Intent> {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // last picks the newest notification with that title, so a later message with the same
        // title would be the one checked. savedIntents lists every intent the PendingIntent holds,
        // which is more than one when the tap starts a back stack.
        val posted: Notification = shadowOf(manager).allNotifications.last { it.extras.getString(Notification.EXTRA_TITLE) == title }
        return shadowOf(posted.contentIntent).savedIntents.toList()
    }

    @Test
    fun aRequestOpensItsDetailWithTheListBehindAndTheNextMessageDoesNotKeepThatList() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)

        service.onMessageReceived(message("Leave request",
            """{"submission_type":"Leave Request","request_id":"7","user_type":"Approver"}"""))
        val leave = opens("Leave request")
        // An Approver leave request yields two intents, the list first as the screen under the
        // detail.
        assertEquals(listOf(LeaveActivity::class.java.name, LeaveDetailActivity::class.java.name), leave.map { it.component!!.className })
        assertTrue(leave[0].getBooleanExtra("IS_APPROVAL", false))
        assertEquals("7", leave[1].getStringExtra("leaveId"))

        // Sent on the same service after the leave request; its single intent shows that the
        // earlier notification's list is not carried into this one.
        service.onMessageReceived(message("New announcement", """{"submission_type":"Announcement","id":"3"}"""))
        val announcement = opens("New announcement")
        assertEquals(listOf(AnnouncementDetailActivity::class.java.name), announcement.map { it.component!!.className })
        assertEquals("3", announcement[0].getStringExtra("announcement_id"))
    }

    @Test
    fun aChatMessageIsShownAndOpensItsRoom() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)

        // Here account_id is a JSON number and parent_id an empty string, unlike the string ids
        // the other types carry.
        service.onMessageReceived(message("Budi", """{"submission_type":"Chat","room_id":"5","account_id":102,"parent_id":""}"""))
        // Only the top intent is checked, so the test holds whatever sits below the room.
        val room = opens("Budi").last()
        assertEquals(ChatRoomActivity::class.java.name, room.component!!.className)
        assertEquals("5", room.getStringExtra("chat_id"))
    }

    @Test
    fun aMessageWhoseDataCarriesATimeIsShown() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)

        // sent_at is a second data key beside "data"; the notification must still be posted and
        // must still open the announcement.
        service.onMessageReceived(RemoteMessage.Builder("/topics/submission")
            .addData("data", """{"submission_type":"Announcement","id":"4"}""").addData("sent_at", "2025-01-20 09:30:00")
            .setNotification("New announcement", "Tap to open").build())
        assertEquals("4", opens("New announcement").single().getStringExtra("announcement_id"))
    }

    @Test
    fun aNewTokenIsKeptAndSentForTheSession() {
        logIn(RINA, RINA_PASSWORD)
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onNewToken("fcm-token-2")

        // 101 is the stub store's id for the user logged in above. The token is checked at once in
        // the preferences, but only awaited on the server.
        assertEquals("fcm-token-2", app.getSharedPreferences("PREFS_INSTANCE_ID", 0).getString("regId", null))
        waitUntil { server.store().user(101).get("firebase_token")?.asString == "fcm-token-2" }
    }
}
