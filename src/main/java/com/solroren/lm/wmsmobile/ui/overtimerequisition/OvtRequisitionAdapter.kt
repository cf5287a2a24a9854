/*
 * Shows overtime requisitions in a RecyclerView with two row layouts. Items flagged isApproval get
 * the approval layout with approve and reject buttons, and all others get the submitter layout
 * with edit and remove buttons. getItemViewType and onCreateViewHolder choose the holder from that
 * flag, and onBindViewHolder casts to the matching holder before filling it. Each holder turns
 * approval_status into colours, icons and visible button groups. Taps and long presses go to
 * listeners registered through the setters, with the item and its adapter position, and
 * approval-row taps share a 300 ms throttle stored on the adapter.
 */
package com.solroren.lm.wmsmobile.ui.overtimerequisition

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.DataOvtRequisition
import com.solroren.lm.wmsmobile.utilities.DateUtils

import kotlinx.android.synthetic.main.row_ovt_requisition.view.*
import kotlinx.android.synthetic.main.row_ovt_requisition_approval.view.*
import kotlinx.android.synthetic.main.row_ovt_requisition.view.tvSubmitDate
import kotlinx.android.synthetic.main.row_ovt_requisition.view.tvDateSubmit
import kotlinx.android.synthetic.main.row_ovt_requisition.view.tvExcStart

/**
 * The list is read by index on every bind and click, so it must not change without a matching
 * notify call; updateList is the only method here that changes it.
 */
class OvtRequisitionAdapter (private val requisitions: List<DataOvtRequisition>, val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Both listeners are lateinit. A tap before setOnItemClickListener throws inside the holders'
     * try blocks and is only logged, while onLongClick has no try block, so setOnLongClickListener
     * must be called before any long press.
     */
    lateinit var mClickListener: OnItemClickListener
    lateinit var mLongClickListener: OnItemLongClickListener

    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder.
     */
    companion object {
        const val SUBMISSION = 0
        const val APPROVAL = 1
    }

    override fun getItemCount(): Int {
        return requisitions.size
    }

    /**
     * isApproval must not change for an item once its row is created, because onBindViewHolder
     * reads the flag again and casts the holder to match it.
     */
    override fun getItemViewType(position: Int): Int {
        return if (requisitions[position].isApproval) {
            APPROVAL
        } else {
            SUBMISSION
        }
    }

    /**
     * Branches on the same isApproval flag that getItemViewType used, so each cast meets the
     * holder class that onCreateViewHolder built for that type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (requisitions[position].isApproval)
            (holder as ViewHolderApproval).bindItems(requisitions[position])
        else
            (holder as ViewHolder).bindItems(requisitions[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any viewType other than SUBMISSION builds an approval holder.
        return if (viewType == SUBMISSION) {
            // attachToRoot is false because RecyclerView attaches the row itself; the parent is
            // passed so the row's layout params are resolved against it.
            val v =
                LayoutInflater.from(parent.context).inflate(R.layout.row_ovt_requisition, parent, false)
            ViewHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_ovt_requisition_approval, parent, false)
            ViewHolderApproval(v)
        }
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    fun setOnLongClickListener(aClickListener: OnItemLongClickListener) {
        mLongClickListener = aClickListener
    }

    /**
     * Appends at the end and notifies only that slot: with 3 items the new one lands at index 3
     * and notifyItemInserted(3) is sent. The list given to the constructor must be mutable at
     * runtime for the cast to succeed.
     */
    fun updateList(item : DataOvtRequisition){
        (requisitions as MutableList<DataOvtRequisition>).add(item)
        notifyItemInserted(requisitions.size-1)
    }

    /**
     * Every method has an empty default, so an implementation overrides only what it needs.
     * Submission rows call item, edit and remove, and approval rows call item, reject and approve.
     */
    interface OnItemClickListener {
        fun onClickItem(view: View, item: DataOvtRequisition, position: Int) {}
        fun onClickEdit(view: View, item: DataOvtRequisition, position: Int) {}
        fun onClickRemove(view: View, item: DataOvtRequisition, position: Int) {}
        fun onClickReject(view: View, item: DataOvtRequisition, position: Int) {}
        fun onClickApprove(view: View, item: DataOvtRequisition, position: Int) {}
    }

    /**
     * No default body, so every implementation must handle long presses, which only approval rows
     * raise.
     */
    interface OnItemLongClickListener{
        fun onLongClickItem(view: View, item: DataOvtRequisition, position: Int)
    }

    /**
     * Holder for submitter rows. Its three tap targets share onClick, which dispatches on the view
     * id, and unlike the approval holder it applies no time throttle.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        /**
         * Listeners are attached once per holder, not per bind, so recycled rows keep them and
         * onClick finds the item by the current adapterPosition.
         */
        init {
            itemView.findViewById<LinearLayout>(R.id.dataLayout).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.removeBtn).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.editBtn).setOnClickListener(this)
        }

        @SuppressLint("SetTextI18n", "SimpleDateFormat")
        fun bindItems(requisition: DataOvtRequisition) {
            with(itemView){
                tvOvtRequisition.text = requisition.u_name
                // DateUtils.parse receives the stored pattern and then the display pattern;
                // created_at includes a time part, while overtime_date holds only a date.
                tvSubmitDate.text = DateUtils.parse(requisition.created_at, "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy")
                tvDateSubmit.text = DateUtils.parse(requisition.overtime_date, "yyyy-MM-dd", "EEE, dd MMM yyyy")
                tvExcStart.text = requisition.maximum_hour
                tvDescription.text = requisition.description
                tvNameApprover1.text = requisition.approve_by_name

                // A null or empty reason hides the whole wrapper.
                if (requisition.approval_reason != "" && requisition.approval_reason != null) {
                    reasonWrapper.visibility = View.VISIBLE
                    reasonRejectSubmission.text = requisition.approval_reason
                } else {
                    reasonWrapper.visibility = View.GONE
                }

                // Status 1 and 4 show the edit button and its separator. Status 2 is also shown as
                // pending but hides them. Status 3 shows approved and status 0 rejected, and both
                // hide moreContainer, as a new row has it.
                when(requisition.approval_status){
                    // A status outside 0 to 4 matches no branch, so the status views keep whatever
                    // the recycled row last set.
                    0 -> {/* Rejected Status */
                        statusWrapper.setBackgroundResource(R.drawable.bg_red_reject)
                        statusIcon.setBackgroundResource(R.drawable.ic_reject)
                        statusName.setTextColor(context.resources.getColor(R.color.redRejectSolroren))
                        moreContainer.visibility = View.GONE
                        statusName.text = context.getString(R.string.tab_rejected)
                    }
                    1 -> {
                        statusWrapper.setBackgroundResource(R.drawable.bg_orange_pending)
                        statusIcon.setBackgroundResource(R.drawable.ic_pending)
                        statusName.setTextColor(context.resources.getColor(R.color.orangePendingTitleSolroren))
                        moreContainer.visibility = View.VISIBLE
                        sepBtn.visibility = View.VISIBLE
                        editBtn.visibility = View.VISIBLE
                        statusName.text = context.getString(R.string.tab_pending)
                    }
                    2 -> {
                        statusWrapper.setBackgroundResource(R.drawable.bg_orange_pending)
                        statusIcon.setBackgroundResource(R.drawable.ic_pending)
                        statusName.setTextColor(context.resources.getColor(R.color.orangePendingTitleSolroren))
                        moreContainer.visibility = View.VISIBLE
                        sepBtn.visibility = View.GONE
                        editBtn.visibility = View.GONE
                        statusName.text = context.getString(R.string.tab_pending)
                    }
                    3 -> {
                        statusWrapper.setBackgroundResource(R.drawable.bg_blue_approved)
                        statusIcon.setBackgroundResource(R.drawable.ic_check_blue)
                        statusName.setTextColor(context.resources.getColor(R.color.mainSolroren))
                        moreContainer.visibility = View.GONE
                        statusName.text = context.getString(R.string.tab_approved)
                    }
                    4 -> {/* Need Revision Status */
                        statusWrapper.setBackgroundResource(R.drawable.bg_orange_pending)
                        statusIcon.setBackgroundResource(R.drawable.ic_pending)
                        statusName.setTextColor(context.resources.getColor(R.color.orangePendingTitleSolroren))
                        moreContainer.visibility = View.VISIBLE
                        sepBtn.visibility = View.VISIBLE
                        editBtn.visibility = View.VISIBLE
                        statusName.text = context.getString(R.string.need_revision)
                    }
                }
            }
        }

        /**
         * Taps are dropped while adapterPosition is NO_POSITION, for example during a removal
         * animation. Exceptions thrown in dispatch, including an unset mClickListener, are logged
         * rather than propagated.
         */
        override fun onClick(v: View) {
            try {
                when (v.id) {
                    R.id.dataLayout -> if (adapterPosition != RecyclerView.NO_POSITION) {
                        mClickListener.onClickItem(
                            v,
                            requisitions[adapterPosition],
                            adapterPosition
                        )
                    }
                    R.id.editBtn -> if (adapterPosition != RecyclerView.NO_POSITION) {
                        mClickListener.onClickEdit(
                            v,
                            requisitions[adapterPosition],
                            adapterPosition
                        )
                    }
                    R.id.removeBtn -> if (adapterPosition != RecyclerView.NO_POSITION) {
                        mClickListener.onClickRemove(
                            v,
                            requisitions[adapterPosition],
                            adapterPosition
                        )
                    }
                }
            } catch (e: Exception) {
                Log.e("OvtRequisitionAdapter", "Click handling failed", e)
            }
        }
    }

    /**
     * Holder for approval rows: taps on the row body and on the reject and approve buttons go
     * through the throttled onClick, and a long press on the row body goes to onLongClick.
     */
    inner class ViewHolderApproval(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener, View.OnLongClickListener{

        init {
            itemView.findViewById<LinearLayout>(R.id.dataLayout).setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.rejectButtonExc).setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.approvedButtonExc).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.dataLayout).setOnLongClickListener(this)
        }

        @SuppressLint("SetTextI18n", "SimpleDateFormat")
        fun bindItems(requisition: DataOvtRequisition) {
            with(itemView){
                tvNameRequester.text = requisition.u_name
                tvSubmitDate.text = DateUtils.parse(requisition.created_at, "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy")
                tvDateSubmit.text = DateUtils.parse(requisition.overtime_date, "yyyy-MM-dd", "EEE, dd MMM yyyy")
                tvExcStart.text = requisition.maximum_hour
                tvDescriptionApproval.text = requisition.description
                // updated_at is shown as stored, without DateUtils formatting.
                tvApproveDateApprover1.text = requisition.updated_at

                // With a reason, both the wrapper and the text are shown. For status 3,
                // setApproved then hides reasonRejectApproval again, so an approved row with a
                // reason keeps reasonWrapperApproval visible while its reason text is gone.
                if (requisition.approval_reason != "" && requisition.approval_reason != null) {
                    reasonWrapperApproval.visibility = View.VISIBLE
                    reasonRejectApproval.visibility = View.VISIBLE
                    reasonRejectApproval.text = requisition.approval_reason
                } else {
                    reasonWrapperApproval.visibility = View.GONE
                }

                // Status 0 reveals approverContainer and shows rejected without the approve and
                // reject buttons. Statuses 1, 2 and 4 all share the pending look.
                when(requisition.approval_status){
                    // Rejected rows show approverContainer and hide approvalContainer, as approved
                    // rows do, but they leave approverDateIcon unchanged.
                    0 -> {
                        approverContainer.visibility = View.VISIBLE
                        approvalContainer.visibility = View.GONE
                        statusWrapperApproval.setBackgroundResource(R.drawable.bg_red_reject)
                        statusIconApproval.setBackgroundResource(R.drawable.ic_reject)
                        statusIconApproval.visibility = View.GONE
                        statusNameApproval.text = context.getString(R.string.tab_rejected)
                        statusNameApproval.setTextColor(context.resources.getColor(R.color.redRejectSolroren))
                    }
                    1 -> {
                        setPending(this)
                    }
                    2 -> {
                        setPending(this)
                    }
                    3 -> {
                        setApproved(this)
                    }
                    4 -> {/* Need Revision Status */
                        setPending(this)
                    }
                }
            }
        }

        /**
         * mLastClickTime lives on the adapter, so every approval row shares one window. After a
         * tap at 1000 ms, a tap on any approval row at 1250 ms is dropped, and one at 1300 ms
         * passes because the test is strictly less than 300.
         */
        override fun onClick(v: View) {
            val timeNow = System.currentTimeMillis()
            if (timeNow - mLastClickTime < CLICK_TIME_INTERVAL)
                return

            // Recorded before dispatch, so a tap that then throws or meets NO_POSITION still
            // starts a new window.
            mLastClickTime = timeNow

            try {
                when (v.id) {
                    R.id.dataLayout -> if (adapterPosition != RecyclerView.NO_POSITION) {
                        mClickListener.onClickItem(
                            v,
                            requisitions[adapterPosition],
                            adapterPosition
                        )
                    }
                    R.id.rejectButtonExc -> if (adapterPosition != RecyclerView.NO_POSITION) {
                        mClickListener.onClickReject(
                            v,
                            requisitions[adapterPosition],
                            adapterPosition
                        )
                    }
                    R.id.approvedButtonExc -> if (adapterPosition != RecyclerView.NO_POSITION) {
                        mClickListener.onClickApprove(
                            v,
                            requisitions[adapterPosition],
                            adapterPosition
                        )
                    }
                }
            } catch (e: Exception) {
                Log.e("OvtRequisitionAdapter", "Click handling failed", e)
            }
        }

        /**
         * Skipped at NO_POSITION, like onClick.
         */
        override fun onLongClick(v: View):Boolean{
            // Returns true even when skipped, so the press is consumed and the row's click
            // listener does not also fire on release.
            if (adapterPosition == RecyclerView.NO_POSITION) return true
            mLongClickListener.onLongClickItem(v, requisitions[adapterPosition], adapterPosition)
            return true
        }

        /**
         * Shared by statuses 1, 2 and 4: hides approverContainer and shows approvalContainer. Like
         * every status branch in bindItems, it keeps statusIconApproval hidden.
         */
        private fun setPending(v : View){
            with(v){
                approverContainer.visibility = View.GONE
                approvalContainer.visibility = View.VISIBLE
                statusWrapperApproval.setBackgroundResource(R.drawable.bg_orange_pending)
                statusIconApproval.setBackgroundResource(R.drawable.ic_pending)
                statusIconApproval.visibility = View.GONE
                statusNameApproval.text = context.getString(R.string.tab_pending)
                statusNameApproval.setTextColor(context.resources.getColor(R.color.orangePendingTitleSolroren))
            }
        }

        /**
         * Also sets approverDateIcon to the blue check and hides the reason text, which bindItems
         * may have just made visible.
         */
        private fun setApproved(v : View){
            with(v){
                approverContainer.visibility = View.VISIBLE
                approverDateIcon.setBackgroundResource(R.drawable.ic_check_blue)
                approvalContainer.visibility = View.GONE
                reasonRejectApproval.visibility = View.GONE
                statusWrapperApproval.setBackgroundResource(R.drawable.bg_blue_approved)
                statusIconApproval.setBackgroundResource(R.drawable.ic_check_blue)
                statusIconApproval.visibility = View.GONE
                statusNameApproval.text = context.getString(R.string.tab_approved)
                statusNameApproval.setTextColor(context.resources.getColor(R.color.mainSolroren))
            }
        }

        /**
         * Turns the status green with a visible check icon and the selected label, and hides
         * approvalContainer. It leaves approverContainer and the reason views as they were.
         */
        private fun setSelected(v : View){
            with(v){
                approvalContainer.visibility = View.GONE
                statusWrapperApproval.setBackgroundResource(R.drawable.bg_green_selected)
                statusIconApproval.setBackgroundResource(R.drawable.ic_check_green)
                statusIconApproval.visibility = View.VISIBLE
                statusNameApproval.text = context.getString(R.string.selected)
                statusNameApproval.setTextColor(context.resources.getColor(R.color.greenSolroren))
            }
        }
    }

    /**
     * Throttling Click Listener
     */
    private var mLastClickTime: Long = System.currentTimeMillis()
    /**
     * Minimum gap in milliseconds between accepted approval-row taps. Because mLastClickTime
     * starts at the adapter's creation time, taps within the first 300 ms after construction are
     * also ignored.
     */
    private val CLICK_TIME_INTERVAL: Long = 300
}
