/*
 * Shows task members in a RecyclerView, with a search filter, single or multiple selection marks,
 * role badges, photos loaded by Glide and click callbacks. The setList and setListMultiple methods
 * set each member's isSelected flag and store two separate copies of the list: a full list and a
 * displayed list. getFilter rebuilds the displayed list from the full one. Binding and clicks
 * always index the displayed list, while getPositionSelected scans the full list. Both copies hold
 * the same TaskMember objects, so a flag changed through one shows in the other.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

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
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import kotlinx.android.synthetic.main.row_task_member.view.*

class TaskMemberAdapter : RecyclerView.Adapter<TaskMemberAdapter.ViewHolder>() {

    // Rows currently shown; getFilter refills it in place, while setList and setListMultiple
    // replace it with a fresh copy.
    private var lists: MutableList<TaskMember> = arrayListOf()
    // Full unfiltered list that getFilter reads from and getPositionSelected scans; a separate
    // list object from lists, but holding the same TaskMember objects.
    private var tempLists: MutableList<TaskMember> = arrayListOf()
    // Scratch buffer for filter results; its contents are copied into lists, so clearing it later
    // does not empty the displayed rows.
    private var searchList = mutableListOf<TaskMember>()
    // Member name chosen in setList; it keeps its last value when setList gets null, and only
    // resetList empties it.
    private var taskCode = ""

    // Keeps members whose lowercased name contains the lowercased query, so matching ignores case.
    // An empty query matches every member and restores the full list.
    fun getFilter(query: String) {
        // Cleared first so matches from an earlier query do not pile up; for members Ana and Bob,
        // the query "AN" leaves only Ana.
        searchList.clear()

        tempLists.forEach {
            if (it.memberName.toLowerCase().contains(query.toLowerCase())) {
                searchList.add(it)
            }
        }

        // Clearing lists is safe only because it is a different list object from tempLists, which
        // the set methods copied separately.
        lists.clear()
        lists.addAll(searchList)
        notifyDataSetChanged()
    }

    // Both callbacks have empty default bodies, so an implementer overrides only the ones it
    // needs.
    interface OnItemClickListener {
        fun onClickItem(view: View, item: TaskMember, position: Int) {}
        fun onClickMore(view: View, item: TaskMember, position: Int) {}
    }

    override fun getItemCount(): Int {
        return lists.size
    }

    // Returns the last index in the full list whose name equals taskCode, or 0 when none match or
    // the list is empty; for names [A, B, B] and taskCode B it returns 2.
    fun getPositionSelected(): Int {
        var position = 0
        tempLists.forEachIndexed { index, data ->
            if (data.memberName == taskCode) {
                position = index
            }
        }
        return position
    }

    fun resetList() {
        lists.clear()
        tempLists.clear()
        searchList.clear()
        taskCode = ""
    }

    // Marks as selected only the members whose name equals code; a null code deselects all of
    // them. The flags are written on the caller's own TaskMember objects.
    fun setList(listOfSigns: MutableList<TaskMember>, code: String?) {
        code?.let {
            taskCode = it
        }
        listOfSigns.forEach {
            it.isSelected = it.memberName == code
        }

        this.lists = listOfSigns.toMutableList()
        this.tempLists = listOfSigns.toMutableList()
        this.notifyDataSetChanged()
    }

    // A member is selected when any collaborator's account_id equals its memberId; taskCode is
    // left unchanged.
    fun setListMultiple(listOfSigns: MutableList<TaskMember>, members: MutableList<Collaborator>) {
        listOfSigns.forEach {
            it.isSelected = members.any { member -> member.account_id == it.memberId }
        }

        this.lists = listOfSigns.toMutableList()
        this.tempLists = listOfSigns.toMutableList()
        this.notifyDataSetChanged()
    }

    // Must be set through setOnItemClickListener before any row is clicked, or onClick throws
    // UninitializedPropertyAccessException.
    lateinit var mClickListener: OnItemClickListener

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    // Position indexes the displayed list; the same member is also updated in the full list.
    fun setSelected(position: Int, selected: Boolean) {
        lists[position].isSelected = selected
        tempLists.find { it === lists[position] }?.isSelected = selected
        // Redraws only this row rather than the whole list.
        notifyItemChanged(position)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.row_task_member, parent, false)
        return ViewHolder(v)
    }

    // Inner class, so it can reach the adapter's lists and mClickListener; both clickable views
    // send their clicks to the one onClick.
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        init {
            itemView.dataLayout.setOnClickListener(this)
            itemView.option_member.setOnClickListener(this)
        }


        fun bindItems(item: TaskMember) {
            with(itemView) {
                tvMemberName.text = item.memberName
                // The first character of the name is used as the placeholder initial; an empty
                // name gives empty text.
                noImageText.text = item.memberName.take(1)
                // Visibility is set in both branches because holders are reused and would
                // otherwise keep the state from an earlier row.
                if (item.isSelected) {
                    selected_member.visibility = View.VISIBLE
                } else {
                    selected_member.visibility = View.GONE
                }


                if (item.isMore) {
                    val role = PrefsHelperB.taskProjectRoleTemp
                    PrefsHelperB.accountId?.let { id ->
                        if (role == "ADMIN") {
                            //if this is admin we need filter who will be removed
                            if (item.memberId.toString() == id) {
                                option_member.visibility = View.GONE
                            } else {
                                option_member.visibility = View.VISIBLE
                            }
                        } else {
                            option_member.visibility = View.GONE
                        }
                    }

                } else {
                    option_member.visibility = View.GONE
                }

                // OWNER and ADMIN get a green badge, MEMBER a blue one; any other type hides the
                // badge.
                when (item.memberType) {
                    "OWNER" -> {
                        tvEmail.visibility = View.VISIBLE
                        tvEmail.text = getContext().getString(R.string.owner)
                        tvEmail.setBackgroundResource(R.drawable.bg_status_atd_green)
                        tvEmail.setTextColor(getContext().resources.getColor(R.color.white))
                        // setPaddingRelative takes pixels in start, top, end, bottom order.
                        tvEmail.setPaddingRelative(30, 5, 30, 5)
                    }
                    "ADMIN" -> {
                        tvEmail.visibility = View.VISIBLE
                        tvEmail.text = getContext().getString(R.string.admin)
                        tvEmail.setBackgroundResource(R.drawable.bg_status_atd_green)
                        tvEmail.setTextColor(getContext().resources.getColor(R.color.white))
                        tvEmail.setPaddingRelative(30, 5, 30, 5)
                    }
                    "MEMBER"->{
                        tvEmail.visibility = View.VISIBLE
                        tvEmail.text = getContext().getString(R.string.member)
                        tvEmail.setBackgroundResource(R.drawable.bg_status_atd_blue)
                        tvEmail.setTextColor(getContext().resources.getColor(R.color.white))
                        tvEmail.setPaddingRelative(30, 5, 30, 5)
                    }
                    else -> {
                        // Every badge property is reset here so a reused row does not carry over
                        // the previous member's badge.
                        tvEmail.visibility = View.GONE
                        tvEmail.text = ""
                        tvEmail.setBackgroundResource(R.color.transparent)
                        tvEmail.setTextColor(getContext().resources.getColor(R.color.grey4))
                        tvEmail.setPaddingRelative(0, 0, 0, 0)
                    }
                }
                // Any exception while starting the load hides the image and shows the placeholder
                // instead.
                try {
                    imageMember?.visibility = View.VISIBLE
                    if (item.memberPhoto.isNotEmpty()) {
                        // The photo is circle-cropped with no fade, at high priority, and skips
                        // the memory cache, so each bind fetches it again.
                        Glide.with(this.context).load(item.memberPhoto).apply(
                            RequestOptions().circleCrop()
                                .dontAnimate()
                                .skipMemoryCache(true)
                                .priority(Priority.HIGH)
                        ).listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                loadImageMember?.visibility = View.GONE
                                noImageMember?.visibility = View.VISIBLE
                                // Returning false lets Glide continue with its default failure
                                // handling on the target.
                                return false
                            }

                            override fun onResourceReady(
                                resource: Drawable?,
                                model: Any?,
                                target: Target<Drawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                loadImageMember?.visibility = View.GONE
                                noImageMember?.visibility = View.GONE
                                // Returning false lets Glide still put the drawable into
                                // imageMember itself.
                                return false
                            }

                        }).into(imageMember)
                    } else {
                        // Clearing cancels any request started for this reused view earlier, so an
                        // old member's photo cannot arrive later.
                        Glide.with(this.context).clear(imageMember)
                        loadImageMember?.visibility = View.GONE
                        noImageMember?.visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    imageMember?.visibility = View.GONE
                    noImageMember?.visibility = View.VISIBLE
                }
            }
        }

        override fun onClick(v: View) {
            // Ignores clicks while the holder has no adapter position, such as during a removal
            // animation.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when (v.id) {
                R.id.option_member -> {
                    // The item comes from the displayed list, so while a filter is active the
                    // position is not an index into the full list.
                    mClickListener.onClickMore(this.itemView, lists[adapterPosition], adapterPosition)
                }
                R.id.dataLayout -> {
                    mClickListener.onClickItem(this.itemView, lists[adapterPosition], adapterPosition)
                }
            }
        }
    }
}
