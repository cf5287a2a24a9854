/*
 * Hosts ChatFilesFragment for the room named in the "room_id" intent extra and reports back to the
 * activity that opened it. The back button returns RESULT_CANCELED. backToRoom returns RESULT_OK
 * with message, parent, target and room ids. Both paths close without an exit animation.
 */
package com.solroren.lm.wmsmobile.ui.chat.chatfiles

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.chat.ChatFilesFragment

class ChatFilesActivity : AppCompatActivity() {
    private var roomId : String? = null

    /**
     * setResult runs before finish so the caller receives these extras.
     */
    fun backToRoom(messageId : String, parentId : String, to: Int?, roomId : String) {
        val returnIntent = Intent()
        returnIntent.putExtra("message_id", messageId)
        returnIntent.putExtra("parent_id", parentId)
        returnIntent.putExtra("to", to)
        returnIntent.putExtra("room_id", roomId)
        setResult(RESULT_OK, returnIntent)
        finish()
        // Zero resources turn off the closing transition. The call comes right after finish so it
        // applies to this exit.
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_files)

        findViewById<LinearLayout>(R.id.iv_back_files).setOnClickListener{
            setResult(RESULT_CANCELED)
            finish()
            overridePendingTransition(0, 0)
        }

        val intent = intent
        if (intent != null) {
            val bundle = intent.extras
            if (bundle != null) {
                roomId = bundle.getString("room_id")
            }
        }

        // With no room id, no fragment is added and only the activity layout shows.
        if(roomId !=null){
            // This local shadows the property name but holds a transaction, not the manager.
            val supportFragmentManager = supportFragmentManager.beginTransaction()
            val myFragment: Fragment = ChatFilesFragment()
            val bundle = Bundle()
            bundle.putString("room_id", roomId)
            myFragment.arguments = bundle
            supportFragmentManager.replace(R.id.chat_room_files_fragment, myFragment)
            supportFragmentManager.commit()
        }
    }
}
