/*
 * Renders each leave type as a row showing its name and four numeric figures taken from its leave
 * detail. setList replaces the held list with a fresh copy and redraws every row, and getItemCount
 * follows that copy. When a row is bound, its leave type code decides which detail fields fill the
 * entitlement and balance columns.
 */
package com.solroren.lm.wmsmobile.ui.leave

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveTypeData
import kotlinx.android.synthetic.main.row_leave_summary.view.*

class LeaveSummaryAdapter: RecyclerView.Adapter<LeaveSummaryAdapter.ViewHolder>() {

    private var lists: MutableList<LeaveTypeData> = mutableListOf()

    override fun getItemCount() = lists.size

    fun setList(listOfSigns: List<LeaveTypeData>) {
        // toMutableList makes a new list, so later changes to the caller's list do not reach the
        // adapter.
        lists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.run {
            bindItems(lists[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_leave_summary, parent, false)
        return ViewHolder(v)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
        fun bindItems(item: LeaveTypeData) {
            itemView.run {
                tv_leave_type.text = item.type
                // Codes not listed here fall to the else branch, which shows balance in both
                // tv_leave_balance and tv_leave_quota.
                when (item.leave_type_code) {
                    // These leave types show entitlement and total instead of total and balance
                    "AL", "CF", "LS", "RL", "SEL" -> {
                        // A value that prints as 14.0 shows as 14, while 2.5 stays 2.5.
                        tv_leave_entitle.text = item.leave_detail.entitlement.toString().replace(".0","")
                        tv_leave_balance.text = item.leave_detail.total.toString().replace(".0",""
                        )
                    }
                    else -> {
                        tv_leave_entitle.text = item.leave_detail.total.toString().replace(".0","")
                        tv_leave_balance.text = item.leave_detail.balance.toString().replace(".0","")
                    }
                }
                tv_leave_taken.text = item.leave_detail.taken.toString().replace(".0","")
                // The quota column always shows balance, whatever the leave type code is.
                tv_leave_quota.text = item.leave_detail.balance.toString().replace(".0","")
            }
        }
    }

}
