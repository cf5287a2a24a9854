package com.solroren.lm.wmsmobile.chat

import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.JsonObject
import com.solroren.lm.wmsmobile.BackendTestBase
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.chat.ChatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** The chat area's way in (the landing page's nav_chat) and readers of its lists, the store and the Realtime Database. */
abstract class ChatScreens : BackendTestBase() {

    /** Logs in as the given user and opens the chat home the way the landing page does. */
    fun chatHome(email: String = RINA, password: String = RINA_PASSWORD): ChatActivity {
        val page = landing(email, password)
        page.findViewById<BottomNavigationView>(R.id.landing_navigation).selectedItemId = R.id.nav_chat
        return open(ChatActivity::class.java, shadowOf(page).nextStartedActivity)
    }

    /** The texts a list's laid-out rows show in the given view. */
    fun texts(list: RecyclerView, id: Int): List<String> {
        layOut(list)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
    }

    private fun layOut(list: RecyclerView) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
    }

    /** Lets the 300 ms the chat lists wait between two taps go by (they read the wall clock). */
    fun debounce() {
        Thread.sleep(350)
    }

    /** Every text each laid-out row shows, one string a row. */
    fun rows(list: RecyclerView): List<String> {
        layOut(list)
        fun collect(v: View, out: MutableList<String>) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) out.add(v.text.toString())
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), out)
        }
        return (0 until list.childCount).map { i -> mutableListOf<String>().also { collect(list.getChildAt(i), it) }.joinToString(" | ") }
    }

    /** Taps the view with the given id in the row at the adapter position. */
    fun tapRow(list: RecyclerView, position: Int, id: Int) {
        layOut(list)
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(id).performClick()
    }

    fun messages(test: (JsonObject) -> Boolean): List<JsonObject> = server.store().where("chat_messages") { test(it) }

    fun rooms(test: (JsonObject) -> Boolean): List<JsonObject> = server.store().where("chat_rooms") { test(it) }

    fun rtdb() = FirebaseDatabase.getInstance(FirebaseApp.getInstance("secondary"))

    /** The value stored at a Realtime Database path now. */
    fun rtdbValue(path: String): Any? {
        var value: Any? = null
        rtdb().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                value = dataSnapshot.value
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return value
    }
}
