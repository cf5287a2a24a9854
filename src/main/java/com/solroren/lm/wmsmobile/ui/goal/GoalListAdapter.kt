/*
 * Shows goals as cards in a RecyclerView. setList replaces the backing list and redraws all rows,
 * and onBindViewHolder passes each goal to ViewHolder.bindItems. bindItems fills the title with a
 * visibility icon, a colour strip, a percentage with a tinted progress bar, a target count and a
 * due date. It also builds a horizontal stack of up to five avatars from the goal's owners and
 * members. Each ViewHolder registers itself as the click listener on the row root when it is
 * created. onClick then forwards the goal and its position to mClickListener, which must be set
 * through setOnItemClickListener before the first tap.
 */
package com.solroren.lm.wmsmobile.ui.goal

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.task.DataGoalList
import com.solroren.lm.wmsmobile.data.model_response.task.DetailMember
import com.solroren.lm.wmsmobile.ui.adapter.StackMemberAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import kotlinx.android.synthetic.main.row_goal_list.view.*
import java.text.SimpleDateFormat
import java.util.Locale

class GoalListAdapter : RecyclerView.Adapter<GoalListAdapter.ViewHolder>() {
    /**
     * Replaced wholesale by setList through a new list from toMutableList. onClick indexes into it
     * by adapterPosition.
     */
    private var lists = mutableListOf<DataGoalList>();

    override fun getItemCount(): Int {
        return lists.size
    }

    fun setList(listOfSigns: List<DataGoalList>) {
        lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    lateinit var mClickListener: OnItemClickListener

    interface OnItemClickListener {
        fun onClickItem(view: View, item: DataGoalList, position: Int)
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener){
        mClickListener = aClickListener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.row_goal_list, parent, false)
        return ViewHolder(v)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        @SuppressLint("SetTextI18n", "SimpleDateFormat", "UseCompatLoadingForDrawables")
        fun bindItems(item: DataGoalList) {

            itemView.goal_title.text = item.title

            // "PUBLIC" gets the group icon at the end side of the title. Any other type, including
            // null, gets the lock icon.
            if (item.type == "PUBLIC"){
                itemView.goal_title.setCompoundDrawablesRelativeWithIntrinsicBounds( 0, 0,  R.drawable.ic_group_green_14dp, 0);
            } else {
                itemView.goal_title.setCompoundDrawablesRelativeWithIntrinsicBounds( 0, 0,  R.drawable.ic_lock_green_14dp, 0);
            }

            // item.color must be a string Color.parseColor accepts, such as a #RRGGBB value;
            // otherwise parseColor throws IllegalArgumentException during binding.
            itemView.goal_color.setBackgroundColor(Color.parseColor(item.color))
            // toInt truncates, so a progress of 99.9 shows "99%" and takes the yellow tint below.
            itemView.goal_percentage.text = item.progress.toInt().toString().plus("%")

            when {

                // Thresholds on the truncated value: 100 and above is green, 50 to 99 is yellow,
                // and everything else, including negatives, is red. For example, 49.9 becomes 49
                // and is red.
                item.progress.toInt() >= 100 -> { // Goal complete, turn progress bar into Green
                    itemView.goal_progress.progressTintList = ColorStateList.valueOf(itemView.resources.getColor(R.color.green_3)); // Complete:GREEN
                }
                item.progress.toInt() in 50..99 -> { // Goal on progress, turn progress bar into YELLOW
                    itemView.goal_progress.progressTintList = ColorStateList.valueOf(itemView.resources.getColor(R.color.yellow_stroke)); // On Prog:YELLOW
                }
                else -> { // Goal still not taking action, turn progress bar into RED
                    itemView.goal_progress.progressTintList = ColorStateList.valueOf(itemView.resources.getColor(R.color.red_2)); // Not Yet:RED
                }
            }

            itemView.goal_progress.progress = item.progress.toInt()
            // Renders as "<complete>/<total> Targets", for example "3/5 Targets".
            itemView.goal_total_target.text = item.total_complete_target.toString().plus("/").plus(item.total_target.toString()).plus(" Targets")

            // Due Date Checking
            if (item.end_date == null || item.end_date == ""){
                itemView.goal_due_date.text = itemView.context.getString(R.string.no_due_date)
            } else {
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                // SimpleDateFormat.parse throws ParseException when end_date does not match the
                // pattern.
                val date = sdf.parse(item.end_date)
                if (date != null) {

                    // Month names follow the language returned by AppInfo.getLanguage, not the
                    // device's default locale.
                    val language = AppInfo.getLanguage(itemView.context)
                    var myLocale = Locale(language)
                    val dateString = SimpleDateFormat("dd MMM yyyy", myLocale).format(date)

                    itemView.goal_due_date.text = dateString
                }
            }

            // Member Checking
            if (item.members.isEmpty() && item.owners.isEmpty()) {
                // Avatars show when the goal has any owners or members. If both lists are empty,
                // the no-member label shows instead.
                itemView.goal_member_rv.visibility = View.GONE
                itemView.goal_no_member.visibility = View.VISIBLE
            } else {
                itemView.goal_no_member.visibility = View.GONE
                itemView.goal_member_rv.visibility = View.VISIBLE
                // Each owner and member becomes a DetailMember built from its account id, creation
                // data, image and name, with the other fields set to 0 or "". The sorts below read
                // u_name from these copies.
                val list = mutableListOf<DetailMember>()
                val ownerList = mutableListOf<DetailMember>()
                val memberList = mutableListOf<DetailMember>()

                for (i in item.members) {
                    memberList.add(
                        DetailMember(
                            i.account_id,
                            0,
                            i.created_at,
                            i.created_by,
                            0,
                            0,
                            "",
                            i.created_by_image,
                            i.created_by_name
                        )
                    )
                }

                for (i in item.owners) {
                    ownerList.add(
                        DetailMember(
                            i.account_id,
                            0,
                            i.created_at,
                            i.created_by,
                            0,
                            0,
                            "",
                            i.created_by_image,
                            i.created_by_name
                        )
                    )
                }

                // The size check skips sorting for zero or one entries. When there are more,
                // u_name!! throws if any name is null. Sorting lowercases the names, so the order
                // ignores case.
                if (ownerList.size > 1) {
                    ownerList.sortBy { it.u_name!!.toLowerCase() }
                }

                ownerList.forEach { list.add(it) }

                if (memberList.size > 1) {
                    memberList.sortBy { it.u_name!!.toLowerCase() }
                }

                memberList.forEach { list.add(it) }

                // The list holds owners A–Z and then members A–Z; reversing it puts the last
                // member first. For 7 entries A..G in that order, reversing gives G..A and
                // takeLast(5) keeps E,D,C,B,A, which is the first five in reverse.
                list.reverse()

                // With fewer than five entries the whole reversed list is shown.
                var finalList = if (list.size >= 5) {
                    list.takeLast(5)
                } else {
                    list
                }

                val totalCount = list.size

                val mExtraCount = totalCount

                // StackMemberAdapter receives the visible entries, the full entry count and 5. A
                // new adapter and layout manager are made on every bind.
                val adapter = StackMemberAdapter(finalList,mExtraCount,5)
                val layoutManager = LinearLayoutManager(itemView.context,RecyclerView.HORIZONTAL,false)
                // reverseLayout places item 0 at the end side. In a left-to-right layout E sits at
                // the right and A at the left, so the first five owners-then-members read A to E
                // from left to right.
                layoutManager.reverseLayout = true
                layoutManager.stackFromEnd = true
                itemView.goal_member_rv.layoutManager = layoutManager
                itemView.goal_member_rv.adapter = adapter
            }
        }

        override fun onClick(v: View) {
            when(v.id){
                // adapterPosition is NO_POSITION while the row is being removed or laid out. The
                // check keeps lists from being indexed with it.
                R.id.goal_list_root -> if (adapterPosition != RecyclerView.NO_POSITION) mClickListener.onClickItem(itemView,lists[adapterPosition],adapterPosition)
            }
        }

        /**
         * init runs once per ViewHolder, so the click listener is attached once per recycled view
         * rather than on every bind.
         */
        init {
            itemView.goal_list_root.setOnClickListener(this)
        }
    }

}
