/*
 * Runs the chat jobs as Robolectric tests against the stub backend and a realtime-database double,
 * mostly as account 101. Tests change the backend store through rooms, messages and
 * server.store(), and change the realtime database through rtdb(). They then drive the screens and
 * wait for the lists to reflect the change. The ChatScreens helpers chatHome, open, type, tapRow,
 * texts, rows, startedBy and debounce do the clicking and reading. debounce is called before a tap
 * that follows shortly after another, here and below. Activity-to-activity navigation is checked
 * on the started intents, and the target screen is opened from that intent by hand.
 */
package com.solroren.lm.wmsmobile.chat

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.chat.ChatActivity
import com.solroren.lm.wmsmobile.ui.chat.chatfiles.ChatFilesActivity
import com.solroren.lm.wmsmobile.ui.chat.chatroom.ChatRoomActivity
import com.solroren.lm.wmsmobile.ui.requestdetail.SubmissionDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** One test a job of the chat area, each from the screen that opens it, against the stub backend. */
class ChatJobsTest : ChatScreens() {

    private fun roomList(chat: ChatActivity) = chat.findViewById<RecyclerView>(R.id.chat_fragment_rv)

    /**
     * Titles of the room list rows, in list order.
     */
    private fun roomTitles(chat: ChatActivity) = texts(roomList(chat), R.id.chat_room_title)

    /**
     * Waits for the title to be listed, taps that row's root view, checks the started intent
     * targets the room screen and opens it; the wait keeps indexOf from returning -1.
     */
    private fun openRoom(chat: ChatActivity, title: String): ChatRoomActivity {
        waitUntil { roomTitles(chat).contains(title) }
        debounce()
        tapRow(roomList(chat), roomTitles(chat).indexOf(title), R.id.chat_room_root)
        val next = shadowOf(chat).nextStartedActivity
        assertEquals(ChatRoomActivity::class.java.name, next.component!!.className)
        return open(ChatRoomActivity::class.java, next)
    }

    /**
     * Rows of the room's message list, matched by text with contains in the tests below.
     */
    private fun messageRows(room: ChatRoomActivity) = rows(room.findViewById(R.id.chat_room_rv))

    @Test
    fun theChatHomeShowsTheTabsTheUnreadTotalAndSearchesTheTabOnShow() {
        val chat = chatHome()
        val tabs = chat.findViewById<TabLayout>(R.id.chat_tab_layout)
        // Four tabs; the tests use page 1 for pinned messages and page 2 for threads.
        assertEquals(4, tabs.tabCount)
        // three messages of others are unread by Rina (one in her personal room, two in the group)
        waitUntil { tabs.getTabAt(0)!!.text.toString() == chat.getString(R.string.chat_tab_rooms) + " (3)" }
        // The group room is expected above the personal room.
        waitUntil { roomTitles(chat) == listOf("Finance Team", "Budi Santoso") }

        chat.findViewById<View>(R.id.chat_search_btn).performClick()
        // A lowercase query still keeps the room whose title starts with an uppercase F, and drops
        // the other.
        type(chat, R.id.chat_search_et, "fin")
        assertEquals(listOf("Finance Team"), roomTitles(chat))

        // another tab closes the search and the room list is unfiltered again
        chat.findViewById<ViewPager>(R.id.chat_view_pager).currentItem = 1
        assertEquals(View.GONE, chat.findViewById<View>(R.id.chat_search_wrapper).visibility)
        assertEquals(listOf("Finance Team", "Budi Santoso"), roomTitles(chat))
    }

    @Test
    fun theRoomListShowsUnreadAndFavouritesReloadsOnARoomEventAndSetsPresence() {
        val chat = chatHome()
        waitUntil { roomTitles(chat).size == 2 }
        // Per-row unread counts in list order: 2 for the group, 1 for the personal room, adding up
        // to the 3 on the tab.
        assertEquals(listOf("2", "1"), texts(roomList(chat), R.id.chat_room_unread))
        val favourite = texts(roomList(chat), R.id.chat_room_title).indices.map {
            roomList(chat).getChildAt(it).findViewById<View>(R.id.chat_room_favorite).visibility
        }
        // Only the second row, the personal room, shows the favourite mark.
        assertEquals(listOf(View.GONE, View.VISIBLE), favourite)
        // Opening the chat home writes an online presence under status/101 in the realtime
        // database.
        assertEquals("online", (rtdbValue("status/101") as Map<*, *>)["status"])

        // a room event naming someone else changes nothing; one naming Rina reloads the list
        rooms { it["id"].asString == "room-2" }[0].addProperty("title", "Finance & Tax")
        // Members exclude 101, so this event must not make account 101's list reload.
        rtdb().getReference("room/101").push().setValue(mapOf("id" to "room-2", "members" to listOf(102, 103)))
        // The condition is already true, so this call only gives pending work a turn before the
        // unchanged title is checked.
        waitUntil { true }
        assertEquals("Finance Team", roomTitles(chat)[0])
        rtdb().getReference("room/101").push().setValue(mapOf("id" to "room-2", "members" to listOf(101, 102, 103)))
        // The same event listing 101 among its members brings the new title to the top row.
        waitUntil { roomTitles(chat)[0] == "Finance & Tax" }
    }

    @Test
    fun aNewPersonalChatReusesTheRoomOrCreatesOneAndANewGroupIsCreatedWithItsMembers() {
        val chat = chatHome()
        waitUntil { roomTitles(chat).size == 2 }
        debounce()

        // Opens the new-chat dialog, waits until its member list is loaded, and returns the
        // dialog's content view, falling back to the window's decor view.
        fun newChat(): View {
            chat.findViewById<View>(R.id.chat_fragment_add_btn).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            val list = dialog.findViewById<RecyclerView>(R.id.new_chat_rv)
            waitUntil { texts(list, R.id.tvMemberName).contains("Citra Lestari") }
            return dialog.findViewById(android.R.id.content) ?: dialog.window!!.decorView
        }

        // Budi already shares a personal room with Rina: it opens, nothing is created
        var view = newChat()
        var list = view.findViewById<RecyclerView>(R.id.new_chat_rv)
        tapRow(list, texts(list, R.id.tvMemberName).indexOf("Budi Santoso"), R.id.dataLayout)
        // The existing personal room is opened by id, and the count below shows no room was added.
        assertEquals("room-1", shadowOf(chat).nextStartedActivity.getStringExtra("chat_id"))
        assertEquals(2, rooms { true }.size)

        // Citra has none: rooms/create makes it and the new room opens
        debounce()
        view = newChat()
        list = view.findViewById(R.id.new_chat_rv)
        tapRow(list, texts(list, R.id.tvMemberName).indexOf("Citra Lestari"), R.id.dataLayout)
        val personal = startedBy(chat)!!
        // single() also checks that exactly one stored room has the started room's id.
        val created = rooms { it["id"].asString == personal.getStringExtra("chat_id") }.single()
        assertEquals("PERSONAL", created["type"].asString)
        // A personal room holds just the two accounts: the creator 101 and the picked 103.
        assertEquals(setOf(101L, 103L), created["participants"].asJsonArray.map { it.asLong }.toSet())
        assertEquals("Citra Lestari", personal.getStringExtra("chat_title"))

        // a group: two members ticked, a title, rooms/create GROUP
        debounce()
        view = newChat()
        view.findViewById<View>(R.id.chat_new_group).performClick()
        val group = ShadowDialog.getLatestDialog()
        list = group.findViewById(R.id.new_chat_rv)
        waitUntil { texts(list, R.id.tvMemberName).contains("Citra Lestari") }
        for (name in listOf("Budi Santoso", "Citra Lestari")) {
            // In the group dialog a member is picked by tapping the selection control of their
            // row, not the row itself.
            tapRow(list, texts(list, R.id.tvMemberName).indexOf(name), R.id.selected_member)
        }
        group.findViewById<View>(R.id.set_new_group_btn).performClick()
        // Pressing next opens a further dialog for the group's title and description.
        val detail = ShadowDialog.getLatestDialog()
        detail.findViewById<EditText>(R.id.et_group_title).setText("Payroll")
        detail.findViewById<EditText>(R.id.et_group_desc).setText("Monthly payroll run")
        debounce()
        detail.findViewById<View>(R.id.relative_add).performClick()
        val opened = startedBy(chat)!!
        val stored = rooms { it["id"].asString == opened.getStringExtra("chat_id") }.single()
        assertEquals("GROUP", stored["type"].asString)
        assertEquals("Payroll", stored["title"].asString)
        // The creator is added to the group along with the two ticked members.
        assertEquals(setOf(101L, 102L, 103L), stored["participants"].asJsonArray.map { it.asLong }.toSet())
    }

    @Test
    fun aConversationListsSendsReceivesAndDeletesMessagesAndOpensASharedSubmission() {
        val chat = chatHome()
        val room = openRoom(chat, "Budi Santoso")
        waitUntil { messageRows(room).any { it.contains("Please attach the receipt next time.") } }
        // reading the room marks Budi's last message read
        waitUntil { messages { it["id"].asString == "msg-3" }[0]["read_by"].asJsonArray.contains(JsonPrimitive(101)) }

        type(room, R.id.chat_room_message_et, "Receipt attached, see the claim")
        room.findViewById<View>(R.id.chat_room_send_btn).performClick()
        waitUntil { messages { it["message"].asString.contains("Receipt attached") }.isNotEmpty() }
        // The stored message is tied to the open room and to account 101 as sender.
        val sent = messages { it["message"].asString.contains("Receipt attached") }.single()
        assertEquals("room-1", sent["room_id"].asString)
        assertEquals(101L, sent["sender_id"].asLong)
        waitUntil { messageRows(room).any { it.contains("Receipt attached, see the claim") } }
        // The input box is emptied once the message is sent.
        assertEquals("", room.findViewById<EditText>(R.id.chat_room_message_et).text.toString())
        // the message goes to chat/<room> and the room to room/<member> for each member
        assertNotNull(rtdbValue("chat/room-1"))
        assertNotNull(rtdbValue("room/102"))

        // Budi answers: his message is stored and announced on chat/room-1, and shows here
        val answer = messages { it["id"].asString == "msg-3" }[0].deepCopy()
        answer.addProperty("id", "msg-99")
        answer.addProperty("seq", 99)
        answer.addProperty("message", "<p>Got it, approving now.</p>")
        answer.addProperty("created_at", "2025-03-06T01:00:00Z")
        // The answer is put in the store directly, and the push on chat/room-1 is what tells the
        // open room to fetch it.
        server.store().insert("chat_messages", answer)
        rtdb().getReference("chat/room-1").push().setValue(mapOf("id" to "msg-99", "room_id" to "room-1", "parent_id" to ""))
        waitUntil { messageRows(room).any { it.contains("Got it, approving now.") } }

        // a long press on one's own message selects it, and it is deleted
        val list = room.findViewById<RecyclerView>(R.id.chat_room_rv)
        // The index among the message rows is used as the child index, so the matching row must be
        // laid out as a child of the list.
        list.getChildAt(messageRows(room).indexOfFirst { it.contains("Receipt attached") })
            .findViewById<View>(R.id.chat_message_root_self).performLongClick()
        room.findViewById<View>(R.id.chat_room_select_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deleting keeps the message in the store with its status set to DELETED; single() still
        // finds exactly one.
        waitUntil { messages { it["message"].asString.contains("Receipt attached") }.single()["status"].asString == "DELETED" }

        // a leave shared into the room shows as one's own card, and a tap on the card opens the leave
        room.findViewById<View>(R.id.chat_room_attach_btn).performClick()
        // The attach dialog leads to a further dialog listing the submissions that can be shared.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.chat_attach_submission).performClick()
        val leaves = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.room_list_rv)
        waitUntil { rows(leaves).isNotEmpty() }
        tapRow(leaves, 0, R.id.chat_pinned_sub)
        // First visible submission card among the laid-out message rows, or null when none is
        // shown.
        fun card() = (0 until list.childCount).map { list.getChildAt(it).findViewById<View>(R.id.chat_message_sub) }
            .firstOrNull { it?.visibility == View.VISIBLE }
        waitUntil { messageRows(room).isNotEmpty() && card() != null }
        // The shared message is the only one with modules; its first module's module_id is the
        // leave that was shared.
        val leaveId = messages { it["modules"].asJsonArray.size() > 0 }.single()["modules"].asJsonArray[0].asJsonObject["module_id"].asInt
        card()!!.performClick()
        val detail = startedBy(room)!!
        assertEquals(SubmissionDetailActivity::class.java.name, detail.component!!.className)
        // The detail screen receives the leave id as a string extra.
        assertEquals(leaveId.toString(), detail.getStringExtra("id"))
    }

    @Test
    fun pinnedMessagesAreSearchedAndOpenTheirRoomAtTheMessage() {
        val chat = chatHome()
        chat.findViewById<ViewPager>(R.id.chat_view_pager).currentItem = 1
        val pinned = chat.findViewById<RecyclerView>(R.id.chat_pinned_rv)
        waitUntil { rows(pinned).any { it.contains("Closing checklist for March") } }

        chat.findViewById<View>(R.id.chat_search_btn).performClick()
        type(chat, R.id.chat_search_et, "payroll")
        // No pinned message matches the query, so the empty-state view is shown.
        waitUntil { chat.findViewById<View>(R.id.chat_pinned_no_data).visibility == View.VISIBLE }
        // Clearing the query brings the full pinned list back.
        type(chat, R.id.chat_search_et, "")
        waitUntil { rows(pinned).any { it.contains("Closing checklist for March") } }

        tapRow(pinned, 0, R.id.chat_pinned_show_wrapper)
        val intent = shadowOf(chat).nextStartedActivity
        assertEquals(ChatRoomActivity::class.java.name, intent.component!!.className)
        assertEquals("room-2", intent.getStringExtra("chat_id"))
        assertEquals("msg-5", intent.getStringExtra("chat_message_id"))
        // A pinned message opens its room directly at msg-5, flagged with is_direct.
        assertTrue(intent.getBooleanExtra("is_direct", false))
        val room = open(ChatRoomActivity::class.java, intent)
        waitUntil { messageRows(room).any { it.contains("Closing checklist for March") } }
    }

    @Test
    fun aFollowedThreadOpensOnItsRepliesAndAReplyIsAnsweredToTheList() {
        // Budi follows the thread of the March checklist
        val chat = chatHome("budi@solroren.example", "Budi#2024")
        // Page 2 of the pager is the followed-threads tab.
        chat.findViewById<ViewPager>(R.id.chat_view_pager).currentItem = 2
        val threads = chat.findViewById<RecyclerView>(R.id.chat_thread_rv)
        waitUntil { rows(threads).any { it.contains("Closing checklist for March") } }
        tapRow(threads, 0, R.id.chat_pinned_root)
        val intent = shadowOf(chat).nextStartedActivity
        assertEquals("msg-5", intent.getStringExtra("chat_message_id"))
        // The thread tap opens the room on msg-5 with is_thread set, so the replies of that
        // message are shown.
        assertTrue(intent.getBooleanExtra("is_thread", false))

        val room = open(ChatRoomActivity::class.java, intent)
        waitUntil { messageRows(room).any { it.contains("Does it cover the travel allowances too?") } }
        type(room, R.id.chat_room_message_et, "Yes, travel allowances are included")
        room.findViewById<View>(R.id.chat_room_send_btn).performClick()
        waitUntil { messages { it["message"].asString.contains("travel allowances are included") }.isNotEmpty() }
        // In thread mode a sent message is stored as a reply, with msg-5 as its parent_id.
        assertEquals("msg-5", messages { it["message"].asString.contains("travel allowances are included") }.single()["parent_id"].asString)
        // The room marks its result RESULT_OK after the reply, for the screen it returns to.
        waitUntil { shadowOf(room).resultCode == Activity.RESULT_OK }
    }

    @Test
    fun theFilesOfARoomListMediaAndDocumentsAndShowMessageReturnsToTheRoom() {
        val chat = chatHome()
        val room = openRoom(chat, "Finance Team")
        waitUntil { messageRows(room).isNotEmpty() }
        room.findViewById<View>(R.id.chat_room_more_btn).performClick()
        val detail = ShadowDialog.getLatestDialog()
        detail.findViewById<View>(R.id.room_detail_files).performClick()
        // The files screen is started for a result, which carries the message to return to.
        val filesIntent = shadowOf(room).nextStartedActivityForResult
        assertEquals(ChatFilesActivity::class.java.name, filesIntent.intent.component!!.className)

        val files = open(ChatFilesActivity::class.java, filesIntent.intent)
        val media = files.findViewById<RecyclerView>(R.id.chat_files_media_rv)
        waitUntil { (media.adapter?.itemCount ?: 0) == 2 } // the month header and the picture
        // Page 1 of the files pager lists documents.
        files.findViewById<ViewPager>(R.id.chat_file_view_pager).currentItem = 1
        val docs = files.findViewById<RecyclerView>(R.id.chat_files_doc_rv)
        waitUntil { rows(docs).any { it.contains("closing-checklist.txt") } }
        tapRow(docs, 0, R.id.chat_pinned_show_wrapper)
        // Tapping a document's show action ends the files screen with RESULT_OK and the message
        // and room ids.
        assertEquals(Activity.RESULT_OK, shadowOf(files).resultCode)
        assertEquals("msg-5", shadowOf(files).resultIntent.getStringExtra("message_id"))
        assertEquals("room-2", shadowOf(files).resultIntent.getStringExtra("room_id"))
    }

    @Test
    fun aPinnedMessageMentioningSomeoneKeepsTheOtherNumbersOfItsText() {
        // The stored message is changed before the chat home opens, so it is loaded already pinned
        // and carrying a mention.
        val note = messages { it["id"].asString == "msg-9" }[0]
        note.addProperty("message", "<p>Thanks @101, invoice 1010 is paid.</p>")
        note.addProperty("pinned", "Y")
        note.addProperty("pinned_date", "2025-03-05T03:31:00Z")
        val chat = chatHome()
        chat.findViewById<ViewPager>(R.id.chat_view_pager).currentItem = 1
        val pinned = chat.findViewById<RecyclerView>(R.id.chat_pinned_rv)
        // The mention @101 is shown as the account's display name, while the invoice number 1010,
        // which also contains 101, must stay 1010.
        waitUntil { rows(pinned).any { it.contains("Thanks @RinaWijaya") } }
        // The rows are given as the failure message so a wrong rendering shows up in the test
        // output.
        assertTrue(rows(pinned).toString(), rows(pinned).any { it.contains("Thanks @RinaWijaya, invoice 1010 is paid.") })
    }

    @Test
    fun aMessageMentioningSomeoneKeepsTheOtherNumbersOfItsTextInTheRoom() {
        // Same mention text as the pinned case, checked here in the room's message list.
        messages { it["id"].asString == "msg-9" }[0].addProperty("message", "<p>Thanks @101, invoice 1010 is paid.</p>")
        val room = openRoom(chatHome(), "Finance Team")
        waitUntil { messageRows(room).any { it.contains("Thanks @RinaWijaya") } }
        assertTrue(messageRows(room).toString(), messageRows(room).any { it.contains("Thanks @RinaWijaya, invoice 1010 is paid.") })
    }

    @Test
    fun aGroupPhotoIsUploadedOnceAndTheNextGroupWithoutOneHasNoPhoto() {
        val chat = chatHome()
        waitUntil { roomTitles(chat).size == 2 }

        // Runs the new-group flow up to the title dialog: open the add dialog, wait for members,
        // switch to group, tick the two members and press next.
        fun groupDetail(): Dialog {
            debounce()
            chat.findViewById<View>(R.id.chat_fragment_add_btn).performClick()
            val view = ShadowDialog.getLatestDialog()
            waitUntil { texts(view.findViewById(R.id.new_chat_rv), R.id.tvMemberName).contains("Citra Lestari") }
            view.findViewById<View>(R.id.chat_new_group).performClick()
            val group = ShadowDialog.getLatestDialog()
            val list = group.findViewById<RecyclerView>(R.id.new_chat_rv)
            waitUntil { texts(list, R.id.tvMemberName).contains("Citra Lestari") }
            for (name in listOf("Budi Santoso", "Citra Lestari")) {
                tapRow(list, texts(list, R.id.tvMemberName).indexOf(name), R.id.selected_member)
            }
            group.findViewById<View>(R.id.set_new_group_btn).performClick()
            return ShadowDialog.getLatestDialog()
        }

        // Fills a title and a description derived from it, submits, and returns the stored room
        // the app then opened.
        fun create(detail: Dialog, title: String): JsonObject {
            detail.findViewById<EditText>(R.id.et_group_title).setText(title)
            detail.findViewById<EditText>(R.id.et_group_desc).setText("$title team")
            debounce()
            detail.findViewById<View>(R.id.relative_add).performClick()
            var opened: Intent? = null
            // Each read of nextStartedActivity consumes one intent, so the loop skips other
            // started intents until one targets the room screen.
            waitUntil { opened = shadowOf(chat).nextStartedActivity; opened?.component?.className == ChatRoomActivity::class.java.name }
            return rooms { it["id"].asString == opened!!.getStringExtra("chat_id") }.single()
        }

        // the first group gets a photo: the picker (several may be picked) answers the one photo
        // both in its clip data and as its data uri, as pickers do
        var detail = groupDetail()
        detail.findViewById<View>(R.id.et_group_photo_wrapper).performClick()
        val pick = shadowOf(chat).nextStartedActivityForResult
        // Writes 64 bytes, 0 through 63, into team.png in the app's files directory as the picked
        // photo.
        val photo = java.io.File(chat.filesDir, "team.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // The authority must match the app's FileProvider declaration or getUriForFile throws.
        val uri = FileProvider.getUriForFile(chat, "com.solroren.lm.wmsmobile_file", photo)
        // Lets the shadow content resolver serve the file's bytes when the app opens this uri.
        shadowOf(chat.contentResolver).registerInputStreamSupplier(uri) { java.io.ByteArrayInputStream(photo.readBytes()) }
        // The same uri is given as the data uri and as the only clip data item.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri).apply { clipData = ClipData.newRawUri("", uri) })
        // The upload starts as soon as the picker's result arrives.
        waitUntil { server.store().all("chat_uploads").size() > 0 }
        Thread.sleep(500)
        waitUntil { true }
        // After the extra wait, still exactly one upload, although the uri was given twice.
        assertEquals(1, server.store().all("chat_uploads").size())
        val first = create(detail, "Payroll")
        assertTrue(first["image_url"].asString.contains("team.png"))

        // the next group is made without a photo
        detail = groupDetail()
        val second = create(detail, "Audit")
        // The second group gets an empty image_url, so the first group's photo is not carried
        // over.
        assertEquals("", second["image_url"].asString)
    }

    @Test
    fun sharedTextPicksARoomAndOpensItWithTheText() {
        landing()
        // A plain-text ACTION_SEND aimed at the chat screen, as the system share sheet would start
        // it.
        val share = Intent(app, ChatActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Minutes of today's meeting")
        // backing out of the picker leaves the home list to the home search
        var chat = open(ChatActivity::class.java, share)
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.rooms_chat_rv) != null }
        val dismissed = ShadowDialog.getLatestDialog()
        // Leaves the room picker with its back control.
        dismissed.findViewById<View>(R.id.iv_back_rooms).performClick()
        chat.findViewById<View>(R.id.chat_search_btn).performClick()
        type(chat, R.id.chat_search_et, "fin")
        // After backing out, the home search filters the home room list as usual.
        assertEquals(listOf("Finance Team"), roomTitles(chat))

        chat = open(ChatActivity::class.java, share)
        // Waits for a new picker dialog, compared by identity so the one dismissed above does not
        // count.
        waitUntil { ShadowDialog.getLatestDialog() !== dismissed && ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.rooms_chat_rv) != null }
        val picker = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rooms_chat_rv)
        waitUntil { texts(picker, R.id.chat_room_title).contains("Finance Team") }
        debounce()
        tapRow(picker, texts(picker, R.id.chat_room_title).indexOf("Finance Team"), R.id.chat_room_root)
        val intent = shadowOf(chat).nextStartedActivity
        assertEquals("room-2", intent.getStringExtra("chat_id"))
        // The room is opened with the room id and the shared text as extras.
        assertEquals("Minutes of today's meeting", intent.getStringExtra("shared_text"))
        // The chat screen finishes itself once a room is picked.
        assertTrue(chat.isFinishing)

        val room = open(ChatRoomActivity::class.java, intent)
        // The shared text is prefilled in the message box, so one send posts it.
        assertEquals("Minutes of today's meeting", room.findViewById<EditText>(R.id.chat_room_message_et).text.toString())
        room.findViewById<View>(R.id.chat_room_send_btn).performClick()
        waitUntil { messages { it["room_id"].asString == "room-2" && it["message"].asString.contains("Minutes of today") }.isNotEmpty() }
    }
}
