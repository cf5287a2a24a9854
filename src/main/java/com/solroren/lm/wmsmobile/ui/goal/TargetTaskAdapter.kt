/*
 * Shows target tasks as clickable rows, each with a title, a project name, a completion marker and
 * a horizontal strip of member avatars. setList replaces the whole data set and triggers a full
 * rebind. Each bind builds a fresh member adapter for its row. A row click maps the holder's
 * current position back into the list and passes the item to the listener set through
 * setOnItemClickListener.
 */
package com.solroren.lm.wmsmobile.ui.goal

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.task.DataTargetTask
import com.solroren.lm.wmsmobile.data.model_response.task.DetailMember
import com.solroren.lm.wmsmobile.ui.adapter.StackMemberAdapter
import kotlinx.android.synthetic.main.row_target_task.view.*

class TargetTaskAdapter : RecyclerView.Adapter<TargetTaskAdapter.ViewHolder>() {
    // Must be set through setOnItemClickListener before any row is clicked; reading this lateinit
    // property while unset throws UninitializedPropertyAccessException.
    lateinit var mClickListener: OnItemClickListener
    private var lists : List<DataTargetTask> = ArrayList()

    interface OnItemClickListener {
        fun onClickItem(view: View, item: DataTargetTask, position: Int)
    }
    override fun getItemCount(): Int {
        return lists.size
    }

    fun setList(listOfSigns: List<DataTargetTask>) {
        // toMutableList copies the caller's list, so later changes to that list do not reach the
        // adapter until setList is called again.
        this.lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val mInflater = LayoutInflater.from(parent.context)
        val view = mInflater.inflate(R.layout.row_target_task, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        init {
            itemView.target_task_root.setOnClickListener(this)
        }

        @SuppressLint("SetTextI18n", "SimpleDateFormat", "UseCompatLoadingForDrawables")
        fun bindItems(item: DataTargetTask) {
            with(itemView) {
                task_item_title.text = item.title
                task_item_project_title.text = item.project_name

                // Only the exact string "Y" shows the marker; null, lowercase or any other value
                // hides it.
                if (item.complete == "Y") {
                    task_status.visibility = View.VISIBLE
                } else {
                    task_status.visibility = View.GONE
                }

                // member layout: up to four collaborators, then the assignee
                val listOfProfile = arrayListOf<DetailMember>()
                var ix = 0
                item.collaborators?.forEach {
                    // Keeps the first four collaborators; later ones are still iterated but
                    // skipped. With null collaborators nothing is added here and the strip holds
                    // only the assignee.
                    if (4 > ix) {
                        listOfProfile.add(
                            DetailMember(
                                it.account_id,
                                0, "", it.created_by, 0, 0,
                                "",
                                it.u_image,
                                it.u_name
                            )
                        )
                        ix++
                    }
                }

                listOfProfile.add(DetailMember(item.assignee, 0, "", item.assignee, 0, 0, "", item.assignee_photo,  item.assignee_name))

                // The second argument is the full member count, not the list size: with 7
                // collaborators the list holds 5 profiles (4 plus the assignee) while the count is
                // 8; with null collaborators both are 1.
                val stackMemberAdapter = StackMemberAdapter(
                    listOfProfile,
                    item.collaborators?.size?.plus(1) ?: 1,
                    5
                )

                val horizontalLayoutManager = LinearLayoutManager(
                    itemView.context,
                    LinearLayoutManager.HORIZONTAL, false
                )

                // With reverseLayout the strip runs backwards from the end edge, so the first
                // collaborator sits at the end and the assignee, added last, sits toward the
                // start.
                horizontalLayoutManager.reverseLayout = true
                horizontalLayoutManager.stackFromEnd = true

                task_item_member_rv.layoutManager = horizontalLayoutManager
                task_item_member_rv.adapter = stackMemberAdapter
            }
        }

        override fun onClick(v: View) {
            val position = adapterPosition
            // adapterPosition is NO_POSITION while the holder is unbound or its item is being
            // removed; such clicks are dropped instead of indexing the list with -1.
            if (v.id == R.id.target_task_root && position != RecyclerView.NO_POSITION)
                mClickListener.onClickItem(itemView, this@TargetTaskAdapter.lists[position], position)
        }
    }
}
