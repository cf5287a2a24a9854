/*
 * Lists an approval history in a RecyclerView with two row kinds. Items with isHandling set use
 * row_approver; the rest use row_created. getItemViewType, onCreateViewHolder and onBindViewHolder
 * all branch on that same flag, so each holder cast matches its layout. An approver row turns
 * approverStatus into a label, colour and bullet, and formats approverDate. On the last row it may
 * show a revise link that reports taps through OnItemClickListener. setOnItemClickListener must be
 * called before any revise link can be tapped.
 */
package com.solroren.lm.wmsmobile.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ApproverData
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB

import kotlinx.android.synthetic.main.row_approver.view.*
import kotlinx.android.synthetic.main.row_created.view.*

import java.text.SimpleDateFormat
import java.util.Locale

class ApprovalHistoryAdapter(
        private val approval: List<ApproverData>,
        private val accIdRequest: Int?,
        context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val mContext: Context = context
    /**
     * This is lateinit, so a tap on the revise link before setOnItemClickListener throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: OnItemClickListener

    companion object {
        const val CREATED = 0
        const val APPROVAL = 1
    }

    override fun getItemCount(): Int {
        return approval.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (approval[position].isHandling) APPROVAL else CREATED
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (approval[position].isHandling) {
            (holder as ViewHolderApproval).bindItems(approval[position])
        } else {
            (holder as ViewHolder).bindItems(approval[position])
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == CREATED) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_created, parent, false)
            ViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_approver, parent, false)
            ViewHolderApproval(view)
        }

    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    interface OnItemClickListener {
        fun onTapEdit(view: View, item: ApproverData, position: Int)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @SuppressLint("SetTextI18n")
        fun bindItems(appr: ApproverData) {
            val createdBy = mContext.getString(R.string.created_by)
            val txt = "$createdBy ${appr.name}"
            val str = SpannableString(txt)
            // The bold span runs from the end of the label to the end of the text, covering the
            // space and the name. If the label were "Created by" (10 characters) and the name
            // "Ann", txt has 14 characters and characters 10–14 (" Ann") are bold.
            str.setSpan(StyleSpan(Typeface.BOLD), createdBy.length, txt.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

            itemView.tvSubmission.text = str

            itemView.tvSubmissionDate.text = appr.approverDate
        }
    }

    inner class ViewHolderApproval(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * Codes 0, 3, 4, 5, 6 and 7 have their own labels. Any other value, including 1 and 2,
         * shows the generic pending label.
         */
        private fun getStatusName(status: Int): String {
            return when (status) {
                0 -> mContext.getString(R.string.tab_rejected)
                3 -> mContext.getString(R.string.tab_approved)
                4 -> mContext.getString(R.string.revision)
                5 -> mContext.getString(R.string.verified)
                6 -> mContext.getString(R.string.waiting_verification)
                7 -> mContext.getString(R.string.pending_approval)
                else -> mContext.getString(R.string.pending)
            }
        }

        init {
            itemView.tvReviseEdit.setOnClickListener(this)
        }

        @SuppressLint("SetTextI18n")
        fun bindItems(appr: ApproverData) {
            val statusName = getStatusName(appr.approverStatus)
            val by = "$statusName ${mContext.getString(R.string.by)}"
            itemView.tvStatusApprover1.text = statusName
            itemView.tvByApprover1.text = by
            itemView.tvNameApprover1.text = appr.name

            // The last row hides lineView3 and lineView4. Every other row sets them visible again,
            // because recycled views may keep the hidden state.
            if ((approval.size - 1) == adapterPosition) {
                itemView.lineView3.visibility = View.GONE
                itemView.lineView4.visibility = View.GONE
            } else {
                itemView.lineView3.visibility = View.VISIBLE
                itemView.lineView4.visibility = View.VISIBLE
            }

            // Only statuses 5, 0 and 3 get their own colour and bullet. Every other status shares
            // the yellow bullet and its colour.
            when (appr.approverStatus) {
                5 -> {
                    itemView.tvStatusApprover1.setTextColor(Color.parseColor("#5CB85C"))
                    itemView.iv_bullet.setBackgroundResource(R.drawable.bg_status_atd_green)
                }
                0 -> {
                    itemView.tvStatusApprover1.setTextColor(Color.parseColor("#F44336"))
                    itemView.iv_bullet.setBackgroundResource(R.drawable.cornerfull_red)
                }
                3 -> {
                    itemView.tvStatusApprover1.setTextColor(Color.parseColor("#005A92"))
                    itemView.iv_bullet.setBackgroundResource(R.drawable.cornerfull_blue)
                } else -> {
                    itemView.tvStatusApprover1.setTextColor(Color.parseColor("#F9A825"))
                    itemView.iv_bullet.setBackgroundResource(R.drawable.cornerfull_yellow)
                }
            }

            // The revise link needs three things at once: status 4, the stored account id equal to
            // accIdRequest, and the row being last. Either id being null throws here, but only for
            // status 4 rows. PrefsHelperB.accountId must parse as an Int.
            if (appr.approverStatus == 4) {
                if (accIdRequest!! == PrefsHelperB.accountId!!.toInt() && (adapterPosition == approval.size - 1)) {
                    itemView.tvReviseEdit.visibility = View.VISIBLE
                    itemView.tvReviseEdit.paintFlags = itemView.tvReviseEdit.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                } else {
                    itemView.tvReviseEdit.visibility = View.GONE
                }
            } else
                itemView.tvReviseEdit.visibility = View.GONE
            // A non-empty note is shown unless the status is 3. An empty note sets the no_remark
            // text but keeps the view hidden.
            if (appr.approverNote != "") {
                if (appr.approverStatus != 3) {
                    itemView.tvRemarkApprover1.text = appr.approverNote
                    itemView.tvRemarkApprover1.visibility = View.VISIBLE
                } else
                    itemView.tvRemarkApprover1.visibility = View.GONE
            } else {
                itemView.tvRemarkApprover1.text = itemView.context.getString(R.string.no_remark)
                itemView.tvRemarkApprover1.visibility = View.GONE
            }

            // Input must match "yyyy-MM-dd HH:mm:ss" exactly, or parse throws ParseException and
            // the bind fails. Output is like "EEE, dd MMM yyyy - HH:mm", with Locale.US names. An
            // empty date hides the whole date wrapper.
            if (appr.approverDate != "") {
                val inputDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                val date = inputDateFormat.parse(appr.approverDate)
                val outputDateFormat = SimpleDateFormat("EEE, dd MMM yyyy - HH:mm", Locale.US)
                val newDate = outputDateFormat.format(date)
                itemView.tvDateApprover1.text = newDate
                itemView.tvDateApprover1Wrapper.visibility = View.VISIBLE
            } else {
                itemView.tvDateApprover1.text = "-"
                itemView.tvDateApprover1Wrapper.visibility = View.GONE
            }
        }

        /**
         * NO_POSITION occurs while the row is being removed or the layout is pending. Without this
         * guard, the list lookup below would run with index -1. Only tvReviseEdit has this
         * listener, so the id check matches that link alone.
         */
        override fun onClick(p0: View?) {
            if (adapterPosition == RecyclerView.NO_POSITION) return
            if (p0!!.id == R.id.tvReviseEdit) {
                mClickListener.onTapEdit(p0, approval[adapterPosition], adapterPosition)
            }
        }
    }
}
