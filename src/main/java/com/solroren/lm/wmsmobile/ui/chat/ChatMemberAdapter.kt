/*
 * Feeds a RecyclerView of task members and supports searching, marking selected members and
 * reordering them. It keeps two lists: tempLists is the full set loaded by setList or
 * setListMultiple, and lists is what the rows show. getFilter rebuilds lists from tempLists. Each
 * row's checkbox state comes from the cacheNames ids passed to the constructor, not from
 * isSelected. Row and checkbox taps are sent to mClickListener, which must be set through
 * setOnItemClickListener before any tap. updateSelected and updateUnselected reorder both lists in
 * place and then redraw every row.
 */
package com.solroren.lm.wmsmobile.ui.chat

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskMember
import com.solroren.lm.wmsmobile.data.model_response.task.Collaborator
import kotlinx.android.synthetic.main.row_chat_member.view.*

class ChatMemberAdapter(private val cacheNames: MutableList<Int>?) : RecyclerView.Adapter<ChatMemberAdapter.ViewHolder>() {
    // Rows currently on screen. Replaced by setList or setListMultiple and overwritten by
    // getFilter.
    private var lists: MutableList<TaskMember> = mutableListOf()
    // Unfiltered list that getFilter searches. It also keeps the order changes made by
    // updateSelected and updateUnselected.
    private var tempLists: MutableList<TaskMember> = mutableListOf()
    private var searchList = mutableListOf<TaskMember>()
    // Name that setList and getPositionSelected compare with memberName. It keeps its old value
    // when setList is given a null code.
    private var taskCode = ""

    // Matching is a case-insensitive substring test on memberName, so an empty query matches
    // everyone and restores the full list. For example, "an" matches both "Diana" and "ANTON".
    // lists is cleared and refilled instead of pointing at searchList, so clearing searchList on
    // the next call never empties the visible rows.
    fun getFilter(query: String) {
        searchList.clear()
        for (dp in tempLists) {
            val name = dp.memberName.toLowerCase()
            if (name.contains(query.toLowerCase())) {
                searchList.add(dp)
            }
        }
        lists.clear()
        lists.addAll(searchList)
        notifyDataSetChanged()
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.row_chat_member, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return lists.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position],cacheNames)
    }

    // Returns the index in tempLists, not the filtered list, of the last member whose name equals
    // taskCode. It returns 0 when nothing matches, which looks the same as a match in the first
    // position.
    fun getPositionSelected(): Int {
        var position = 0
        tempLists.forEachIndexed { index, taskMember ->
            if (taskMember.memberName == taskCode) position = index
        }
        return position
    }
    // Does not notify the RecyclerView, so the old rows stay visible until the next call that
    // notifies.
    fun resetList() {
        lists.clear()
        tempLists.clear()
        searchList.clear()
        taskCode = ""
    }

    // isSelected is written onto the caller's own objects: a member is selected only when its name
    // equals code, so a null code selects none. The two copies are separate lists, so filtering
    // lists never changes tempLists.
    @SuppressLint("NotifyDataSetChanged")
    fun setList(listOfSigns: List<TaskMember>, code: String?) {
        code?.let {
            taskCode = it
        }
        listOfSigns.forEach { member ->
            member.isSelected = member.memberName == code
        }
        lists = listOfSigns.toMutableList()
        tempLists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    // A member is marked selected when any collaborator's account_id equals its memberId. taskCode
    // is left unchanged.
    @SuppressLint("NotifyDataSetChanged")
    fun setListMultiple(listOfSigns: List<TaskMember>, members: List<Collaborator>) {
        listOfSigns.forEach { member ->
            member.isSelected = members.any { it.account_id == member.memberId }
        }
        lists = listOfSigns.toMutableList()
        tempLists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        @SuppressLint("NotifyDataSetChanged")
        fun bindItems(item: TaskMember, caches: MutableList<Int>?) {

            // The box is checked only when the item's memberId appears in caches. Every branch
            // sets the state explicitly, because a recycled view would otherwise keep the previous
            // row's check.
            if(caches != null) {

                if (caches.isNotEmpty()) {
                    val getCache = caches.filter {
                        it == item.memberId
                    }

                    itemView.selected_member.isChecked = getCache.isNotEmpty()
                }else{
                    itemView.selected_member.isChecked = false
                }
            }else{
                itemView.selected_member.isChecked = false
            }

            itemView.tvMemberName.text = item.memberName

            // Hides the email line when the member has no email.
            if (item.memberEmail.isNotEmpty()) {
                itemView.tvPosition.visibility = View.VISIBLE
                itemView.tvPosition.text = item.memberEmail
            } else {
                itemView.tvPosition.visibility = View.GONE
            }
            itemView.noImageText.text = item.memberName.take(1)
            // The checkbox is shown only for items whose isMore is set.
            if (item.isMore) {
                itemView.selected_member.visibility = View.VISIBLE
            }else{
                itemView.selected_member.visibility = View.GONE
            }

            // The noImageAssign placeholder shows when the URL is empty or the load fails, and
            // hides when the load succeeds. Clearing the ImageView on an empty URL stops a
            // recycled row from showing an earlier member's photo. Both listener methods return
            // false, so Glide still applies the result to the target itself.
            try {
                if (item.memberPhoto.isNotEmpty()) {
                    Glide.with(itemView.context)
                            .load(item.memberPhoto)
                            .apply(RequestOptions()
                                    .circleCrop()
                                    .dontAnimate()
                                    .skipMemoryCache(true)
                                    .priority(Priority.HIGH))
                            .listener(object : RequestListener<Drawable> {
                                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                    itemView.findViewById<LinearLayout>(R.id.noImageAssign)?.visibility = View.VISIBLE
                                    return false
                                }

                                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                    itemView.findViewById<LinearLayout>(R.id.noImageAssign)?.visibility = View.GONE
                                    return false
                                }
                            })
                            .into(itemView.findViewById<ImageView>(R.id.imageAssign))
                } else {
                    Glide.with(itemView.context).clear(itemView.findViewById<ImageView>(R.id.imageAssign))
                    itemView.findViewById<LinearLayout>(R.id.noImageAssign)?.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                itemView.findViewById<ImageView>(R.id.imageAssign)?.visibility = View.GONE
            }
        }

        /**
         * NO_POSITION occurs when the row has been removed or is waiting for layout.
         * adapterPosition indexes the filtered list, so the item passed on is the one actually
         * shown.
         */
        override fun onClick(v: View) {
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when (v.id) {
                R.id.dataLayout -> {
                    mClickListener.onClickItem(itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.selected_member -> {
                    mClickListener.onClickCheckBox(itemView, lists[adapterPosition], adapterPosition)
                }
            }
        }

        /**
         * The row body and the checkbox share this holder as their click listener, and onClick
         * tells them apart by view id.
         */
        init {
            itemView.findViewById<View>(R.id.dataLayout).setOnClickListener(this)
            itemView.findViewById<View>(R.id.selected_member).setOnClickListener(this)
        }
    }

    // Until it is set, any tap throws UninitializedPropertyAccessException.
    lateinit var mClickListener: OnItemClickListener

    // Both methods have empty default bodies, so an implementer overrides only the one it needs.
    interface OnItemClickListener {
        fun onClickItem(view: View, item: TaskMember, position: Int) {}


        fun onClickCheckBox(view: View, item: TaskMember, position: Int) {}
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    // Moves the item to the top of both lists and marks it selected. Removal uses equals, so an
    // item not in a list is simply inserted at position 0. For example, [A, B, C] with B becomes
    // [B, A, C].
    @SuppressLint("NotifyDataSetChanged")
    fun updateSelected(item: TaskMember) {
        lists.remove(item)
        tempLists.remove(item)
        item.isSelected = true
        lists.add(0, item)
        tempLists.add(0,item)
        notifyDataSetChanged()
    }

    // Cached members go to the top as selected, the rest are sorted by name
    @SuppressLint("NotifyDataSetChanged")
    fun updateUnselected() {
        // Ids from cacheNames that are found in tempLists are pulled out of both lists, and ids
        // not found are skipped. Because the pulled members are then inserted at 0 one at a time,
        // they end up in reverse cacheNames order: [5, 9] gives [member 9, member 5, then the
        // sorted rest]. A cached member hidden by a filter is still added back to lists.
        val removeMember = mutableListOf<TaskMember>()
        cacheNames?.forEach { number ->
            tempLists.find { it.memberId == number}?.let {
                removeMember.add(it)
                lists.remove(it)
                tempLists.remove(it)
            }
        }

        if (lists.size > 1) {
            lists.sortBy {
                it.memberName.toLowerCase()
            }
        }
        if (tempLists.size > 1) {
            tempLists.sortBy {
                it.memberName.toLowerCase()
            }
        }
        removeMember.forEach {
            it.isSelected = true
            lists.add(0,it)
            tempLists.add(0,it)
        }


        notifyDataSetChanged()
    }

}
