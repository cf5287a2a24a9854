/*
 * Lists pinned chat messages, each row showing the sender's username and the message text. setList
 * keeps a new list that still holds the same DataChatRoom objects. selectionMode writes
 * select_mode onto each of those objects and redraws, so the flag also changes for any other code
 * holding them. Every row uses one holder type built from the pinned-message layout.
 */
package com.solroren.lm.wmsmobile.ui.chat.chatroom

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.chat.DataChatRoom

class ChatRoomPinnedAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var lists : MutableList<DataChatRoom> = mutableListOf()
    /**
     * Reading this before setOnItemClickListener has run throws, because the property is lateinit.
     */
    lateinit var mClickListener : OnItemClickListener

    override fun getItemCount(): Int {
        return lists.size
    }

    fun setList(listOfSigns : List<DataChatRoom>){
        lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * This changes only the items held now. Items passed in later through setList keep whatever
     * flag they carry.
     */
    fun selectionMode(mode : Boolean){
        for (room in lists){
            room.select_mode = mode
        }
        notifyDataSetChanged()
    }

    interface OnItemClickListener{
        fun onClickItem(view : View, item : DataChatRoom, position: Int)
    }
    fun setOnItemClickListener(aClickListener: OnItemClickListener){
        mClickListener = aClickListener
    }

    /**
     * The cast holds because onCreateViewHolder returns a ViewHolderPinned for every viewType.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolderPinned).bindItems(lists[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolderPinned(
            LayoutInflater.from(parent.context).inflate(R.layout.row_message_pinned, parent, false)
        )
    }

    inner class ViewHolderPinned(itemView : View) : RecyclerView.ViewHolder(itemView), View.OnClickListener{
        @SuppressLint("SetTextI18n", "SimpleDateFormat", "UseCompatLoadingForDrawables")
        fun bindItems(item : DataChatRoom){
            // Both text fields are set on every bind, so a reused row never shows the previous
            // item's text.
            itemView.findViewById<TextView>(R.id.chat_message_pinned_title).text = item.username
            itemView.findViewById<TextView>(R.id.chat_message_pinned_text).text = item.message
        }

        override fun onClick(v: View) {
            when(v.id){
            }
        }
    }
}
