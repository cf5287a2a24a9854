/*
 * Turns a list of Cancellation models into RecyclerView rows inflated from row_cancellation.
 * onCreateViewHolder only inflates, and onBindViewHolder passes the item at the given position to
 * ViewHolder.bindItems. bindItems finds each view by id on every bind and fills in the type,
 * requester name, submit date and three approver slots. The list is held by reference, so an owner
 * that changes it must notify the adapter or reset it.
 */
package com.solroren.lm.wmsmobile.ui.cancellation.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Cancellation

/**
 * Stores the caller's list itself, so the item count and binding follow whatever the owning
 * fragment adds or clears.
 */
class CancellationAdapter(private val listCancellation: List<Cancellation>) :
        RecyclerView.Adapter<CancellationAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return listCancellation.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(listCancellation[position])
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself; passing parent still
     * lets the row's layout params resolve.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CancellationAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_cancellation, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder : RecyclerView.ViewHolder {

        constructor(itemView: View) : super(itemView)

        /**
         * Reads listApprover[0] to [2] directly, so every model needs at least three approvers;
         * the fragments pad shorter lists with "-" placeholders.
         */
        fun bindItems(model: Cancellation) {
            itemView.findViewById<TextView>(R.id.tvType).text = model.type
            // Visibility and icons are set on every bind because rows are recycled and would
            // otherwise keep state from a previous item.
            itemView.findViewById<TextView>(R.id.tv_when).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.tv_name_employee).text = model.nameUser
            itemView.findViewById<TextView>(R.id.tvDuration).visibility = View.GONE

            //ASSIGN VIEW APPROVER 1
            when (model.listApprover[0].statusApprover) {
                // Status 0 shows rejected, 3 shows approved, and 1, 2 and 4 show waiting; any
                // other value sets no icon, leaving the one last drawn in this row.
                0 -> itemView.findViewById<ImageView>(R.id.imageViewStatusCheck1).setImageResource(R.drawable.ic_check_rejected)
                1 -> itemView.findViewById<ImageView>(R.id.imageViewStatusCheck1).setImageResource(R.drawable.ic_check_waiting)
                2 -> itemView.findViewById<ImageView>(R.id.imageViewStatusCheck1).setImageResource(R.drawable.ic_check_waiting)
                3 -> itemView.findViewById<ImageView>(R.id.imageViewStatusCheck1).setImageResource(R.drawable.ic_check_approved)
                4 -> itemView.findViewById<ImageView>(R.id.imageViewStatusCheck1).setImageResource(R.drawable.ic_check_waiting)
            }

            //ASSIGN VIEW APPROVER 2
            if (model.listApprover[1].nameApprover == "-") {
                // A slot whose name is "-" is a padding placeholder and is hidden; the else branch
                // shows it again for recycled rows.
                itemView.findViewById<RelativeLayout>(R.id.rl_approver2).visibility = View.GONE
            } else {
                itemView.findViewById<RelativeLayout>(R.id.rl_approver2).visibility = View.VISIBLE
            }

            //ASSIGN VIEW APPROVER 3
            if (model.listApprover[2].nameApprover == "-") {
                itemView.findViewById<RelativeLayout>(R.id.rl_approver3).visibility = View.GONE
            } else {
                itemView.findViewById<RelativeLayout>(R.id.rl_approver3).visibility = View.VISIBLE
            }

            //ASSIGN DATA ALL APPROVER
            itemView.findViewById<TextView>(R.id.tvNameApprover1).text = model.listApprover[0].nameApprover
            // Hidden slots still receive their "-" text; only visibility decides what the user
            // sees.
            itemView.findViewById<TextView>(R.id.tvNameApprover2).text = model.listApprover[1].nameApprover
            itemView.findViewById<TextView>(R.id.tvNameApprover3).text = model.listApprover[2].nameApprover

            itemView.findViewById<TextView>(R.id.tvDateApprover1).text = model.listApprover[0].dateApprover
            itemView.findViewById<TextView>(R.id.tvDateApprover2).text = model.listApprover[1].dateApprover
            itemView.findViewById<TextView>(R.id.tvDateApprover3).text = model.listApprover[2].dateApprover

            itemView.findViewById<TextView>(R.id.tvDateSubmit).text = model.date
        }
    }
}
