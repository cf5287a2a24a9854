/*
 * Checks the rules the chat jobs rest on, using the ChatScreens helpers and the stub backend
 * store. The tests cover validation toasts for an empty group and an empty message, and which
 * room-detail actions a member or the group admin sees. They also cover member removal, per-member
 * favourite and notification settings, and the chat screen for a deactivated account. Each rule is
 * checked on the stored data where one exists, and on the toast or visibility where nothing is
 * stored.
 */
package com.solroren.lm.wmsmobile.chat

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.chat.ChatActivity
import com.solroren.lm.wmsmobile.ui.chat.chatroom.ChatRoomActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The rules the chat jobs rest on: required fields, room rights, the room settings and a deactivated account. */
class ChatRulesTest : ChatScreens() {

    private fun roomList(chat: ChatActivity) = chat.findViewById<RecyclerView>(R.id.chat_fragment_rv)

    /**
     * Like the chat-jobs helper, but without checking which activity the intent targets.
     */
    private fun openRoom(chat: ChatActivity, title: String): ChatRoomActivity {
        waitUntil { texts(roomList(chat), R.id.chat_room_title).contains(title) }
        debounce()
        tapRow(roomList(chat), texts(roomList(chat), R.id.chat_room_title).indexOf(title), R.id.chat_room_root)
        return open(ChatRoomActivity::class.java, shadowOf(chat).nextStartedActivity)
    }

    /**
     * Waits for the room's messages before opening the detail dialog through the more button, and
     * returns that dialog.
     */
    private fun roomDetail(room: ChatRoomActivity): android.app.Dialog {
        waitUntil { rows(room.findViewById(R.id.chat_room_rv)).isNotEmpty() }
        room.findViewById<View>(R.id.chat_room_more_btn).performClick()
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun aGroupNeedsMembersAndATitleAndAMessageNeedsText() {
        val chat = chatHome()
        waitUntil { texts(roomList(chat), R.id.chat_room_title).size == 2 }
        chat.findViewById<View>(R.id.chat_fragment_add_btn).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.chat_new_group).performClick()
        val group = ShadowDialog.getLatestDialog()
        // Pressing next with no member ticked is refused with a toast.
        group.findViewById<View>(R.id.set_new_group_btn).performClick()
        assertEquals("Please select member to create group.", ShadowToast.getTextOfLatestToast())

        val list = group.findViewById<RecyclerView>(R.id.new_chat_rv)
        waitUntil { texts(list, R.id.tvMemberName).contains("Citra Lestari") }
        tapRow(list, texts(list, R.id.tvMemberName).indexOf("Citra Lestari"), R.id.selected_member)
        group.findViewById<View>(R.id.set_new_group_btn).performClick()
        // Submitting the group with empty title and description is refused, and the store still
        // holds only the two seeded rooms.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.relative_add).performClick()
        assertEquals("Please enter title and description group.", ShadowToast.getTextOfLatestToast())
        assertEquals(2, rooms { true }.size)

        val room = openRoom(chat, "Budi Santoso")
        waitUntil { rows(room.findViewById(R.id.chat_room_rv)).isNotEmpty() }
        val before = messages { true }.size
        // A whitespace-only message counts as empty.
        type(room, R.id.chat_room_message_et, "   ")
        room.findViewById<View>(R.id.chat_room_send_btn).performClick()
        assertEquals(room.getString(R.string.chat_empty_message), ShadowToast.getTextOfLatestToast())
        waitUntil { true }
        // The message count is unchanged, so nothing was stored.
        assertEquals(before, messages { true }.size)
    }

    @Test
    fun onlyAGroupAdminEditsTheGroupAndManagesItsMembers() {
        // Rina is a member of the Finance Team: she may leave it, not edit, delete or add to it
        val rina = roomDetail(openRoom(chatHome(), "Finance Team"))
        // Visibility is decided once the user's role in the room is known, so the test waits for
        // the leave action first.
        waitUntil { rina.findViewById<View>(R.id.room_detail_leave).visibility == View.VISIBLE }
        assertEquals(View.GONE, rina.findViewById<View>(R.id.room_detail_edit).visibility)
        assertEquals(View.GONE, rina.findViewById<View>(R.id.room_detail_delete).visibility)
    }

    @Test
    fun theGroupAdminRemovesAMember() {
        // Logs in as the account expected to administer the group, which is why the edit action
        // becomes visible.
        val room = openRoom(chatHome("budi@solroren.example", "Budi#2024"), "Finance Team")
        val detail = roomDetail(room)
        waitUntil { detail.findViewById<View>(R.id.room_detail_edit).visibility == View.VISIBLE }
        detail.findViewById<View>(R.id.room_detail_members).performClick()
        val members = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.room_list_rv)
        waitUntil { texts(members, R.id.tvMemberName).contains("Citra Lestari") }
        tapRow(members, texts(members, R.id.tvMemberName).indexOf("Citra Lestari"), R.id.dataLayout)
        val options = ShadowDialog.getLatestDialog() as AlertDialog
        // Index 1 of the member options dialog is the remove action.
        shadowOf(options.listView).performItemClick(1) // remove member
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The participant list becomes exactly 101 and 102 in that order, with 103 removed.
        waitUntil { rooms { it["id"].asString == "room-2" }[0]["participants"].asJsonArray.map { it.asLong } == listOf(101L, 102L) }
    }

    @Test
    fun favouriteAndNotificationsAreKeptPerMember() {
        val room = openRoom(chatHome(), "Finance Team")
        val detail = roomDetail(room)
        detail.findViewById<View>(R.id.room_detail_favorite).performClick()
        detail.findViewById<View>(R.id.room_detail_notification).performClick()
        // Account 101's own entry in the room's members array; single() throws unless there is
        // exactly one.
        fun me() = rooms { it["id"].asString == "room-2" }[0]["members"].asJsonArray.map { it.asJsonObject }
            .single { it["account_id"].asLong == 101L }
        // One tap on each setting turns favourite on and notifications off, and both are kept on
        // 101's member entry.
        waitUntil { me()["favorite"].asBoolean && !me()["allow_notification"].asBoolean }
    }

    @Test
    fun aDeactivatedAccountIsToldSoInTheRoomList() {
        val page = landing()
        // The account is deactivated after landing but before the chat screen loads.
        server.store().user(101).addProperty("active", false)
        // Selecting the chat item of the bottom navigation starts the chat screen.
        page.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.landing_navigation).selectedItemId = R.id.nav_chat
        val chat = open(ChatActivity::class.java, shadowOf(page).nextStartedActivity)
        // The chat screen shows a dialog with a logout button.
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btn_logout) != null }
        // The room list stays empty.
        assertTrue(texts(roomList(chat), R.id.chat_room_title).isEmpty())
    }
}
