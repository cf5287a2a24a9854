/*
 * Shows a mutable list of Leave records in a RecyclerView using two row layouts: submission rows
 * for the user's own requests and approval rows for requests the user acts on, chosen per item by
 * isApproval. getItemViewType, onCreateViewHolder and onBindViewHolder all branch on that same
 * flag, so each holder cast matches the layout that was inflated for it. Each holder registers
 * itself as the click target for its row widgets and forwards taps to OnItemClickListener with the
 * item and its current adapter position; approval rows also forward long clicks. Both listeners
 * are lateinit, so they must be set through the setters before the first tap, or reading them
 * throws. The numeric leaveStatus (0 to 4) and, for approval rows, the current account's own
 * approver entry decide badge colours and which controls show.
 */
package com.solroren.lm.wmsmobile.ui.leave.list

import android.annotation.SuppressLint
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Leave
import com.solroren.lm.wmsmobile.data.model.LeaveApprover
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB

/**
 * The list is held by reference and read on every bind and click, so changes made to it elsewhere
 * appear only after a matching notify call on this adapter.
 */
class LeaveAdapter(private val leaves: MutableList<Leave>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    lateinit var mClickListener: OnItemClickListener
    lateinit var mLongClickListener: OnItemLongClickListener
    /**
     * Shared by every approval holder, so the debounce is adapter-wide: a tap on one approval row
     * blocks taps on any other approval row for the interval. Starting at construction time also
     * drops a tap made within the interval of creating the adapter.
     */
    private var mLastClickTime = System.currentTimeMillis()
    /**
     * Milliseconds; only ViewHolderApproval.onClick compares against it.
     */
    private val CLICK_TIME_INTERVAL: Long = 300

    override fun getItemCount(): Int = leaves.size

    /**
     * Returns APPROVAL (1) or SUBMISSION (0), which onCreateViewHolder uses to pick the layout.
     */
    override fun getItemViewType(position: Int): Int {
        return if (leaves[position].isApproval) {
            APPROVAL
        } else {
            SUBMISSION
        }
    }

    /**
     * The cast assumes the holder was created for the same isApproval value, so flipping that flag
     * on a visible item without notifying the adapter makes the cast throw.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (leaves[position].isApproval) {
            val viewHolderApproval = holder as ViewHolderApproval
            viewHolderApproval.bindItems(leaves[position])
        } else {
            val viewHolder = holder as ViewHolder
            viewHolder.bindItems(leaves[position])
        }
    }

    /**
     * Any view type other than SUBMISSION gets the approval layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if (viewType == SUBMISSION) {
            val v: View = LayoutInflater.from(parent.context).inflate(R.layout.row_leave, parent, false)
            return ViewHolder(v)
        } else {
            val v: View = LayoutInflater.from(parent.context).inflate(R.layout.row_leave_approval, parent, false)
            return ViewHolderApproval(v)
        }

    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    fun setOnLongClickListener(aClickListener: OnItemLongClickListener) {
        mLongClickListener = aClickListener
    }

    //For Submission list
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        /**
         * adapterPosition is NO_POSITION while a row is being removed or before layout settles;
         * returning early keeps leaves from being indexed with -1. Submission rows have no
         * debounce, unlike approval rows.
         */
        override fun onClick(v: View) {
            if (adapterPosition == RecyclerView.NO_POSITION) return

            when (v.id) {
                R.id.dataLayout -> {
                    mClickListener.onClickItem(v, leaves[adapterPosition], adapterPosition)
                }
                R.id.removeBtn -> {
                    mClickListener.onClickRemove(v, leaves[adapterPosition], adapterPosition)
                }
                R.id.tvFileAttachmentSub -> {
                    // The whole row view is passed here rather than the tapped text view.
                    mClickListener.onClickFile(itemView, leaves[adapterPosition], adapterPosition)
                }
                R.id.editBtn -> {
                    mClickListener.onClickEdit(v, leaves[adapterPosition], adapterPosition)
                }
            }

        }

        /**
         * Listeners are attached once per holder; bindItems never re-registers them, so recycled
         * rows keep the same wiring.
         */
        init {
            itemView.findViewById<LinearLayout>(R.id.dataLayout).setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.tvFileAttachmentSub).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.removeBtn).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.editBtn).setOnClickListener(this)

        }

        /**
         * Every approver whose statusApprover equals status writes its name and note, so when
         * several match the last one in the list wins; when none match, both views keep whatever
         * text they already had.
         */
        private fun setApprover(leave: Leave, itemView: View, status: Int) {

            for (approver in leave.leaveApprover) {

                if (approver.statusApprover == status) {
                    itemView.findViewById<TextView>(R.id.tvNameApprover1).text = approver.nameApprover
                    itemView.findViewById<TextView>(R.id.noteReject).text = approver.noteApprover

                }

            }

        }


        @SuppressLint("SetTextI18n")
        fun bindItems(leave: Leave) {

            with(itemView) {

                // For example duration 3 gives the leaveDateStartEnd text followed by " (3 Days)".
                findViewById<TextView>(R.id.tvDateStartEnd).text = "${leave.leaveDateStartEnd} (${leave.duration} Days)"
                // Drops the first five characters of dateSubmit; a value shorter than five
                // characters makes subSequence throw.
                findViewById<TextView>(R.id.tvDateSubmit).text = leave.dateSubmit.subSequence(5, leave.dateSubmit.length)

                // Day types 0, 1 and 2 map to first half, full day and second half; any other
                // value gives an empty description, so the line ends with " - ".
                val description = when (leave.leaveDayType) {
                    0 -> context?.getString(R.string.first_half)
                    1 -> context?.getString(R.string.full_day)
                    2 -> context?.getString(R.string.second_half)
                    else -> ""
                }
                val leaveDay = leave.leaveType + " - " + description
                val spanString = SpannableString(leaveDay)
                // Bold and 1.1x size cover only indices 0 to leaveType.length; for a leaveType of
                // six characters the spans cover 0 to 6, and the " - " and description stay plain.
                spanString.setSpan(StyleSpan(Typeface.BOLD), 0, leave.leaveType.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                spanString.setSpan(RelativeSizeSpan(1.1f), 0, leave.leaveType.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                findViewById<TextView>(R.id.tvLeaveType).text = spanString

                if (leave.description != "") {
                    findViewById<TextView>(R.id.tvDescription).text = leave.description
                } else {
                    findViewById<TextView>(R.id.tvDescription).text = context.getString(R.string.no_remark)
                }
                // OR keeps the existing paint flags and adds underline; binding again changes
                // nothing because the flag is already set.
                findViewById<TextView>(R.id.tvFileAttachmentSub).paintFlags =
                        findViewById<TextView>(R.id.tvFileAttachmentSub).paintFlags or Paint.UNDERLINE_TEXT_FLAG

                // The attachment row shows only when leaveDocFile is non-empty.
                if (leave.leaveDocFile != "") {
                    findViewById<LinearLayout>(R.id.layoutFileSub).visibility = View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.layoutFileSub).visibility = View.GONE
                }

                // Each known status sets the badge, the more menu and the remark, so a recycled row
                // shows none of its previous status. Other values touch nothing.
                when (leave.leaveStatus) {
                    // Rejected: fills name and note from approvers with status 0, but the remark
                    // views and the more menu stay hidden.
                    0 -> {
                        setApprover(leave, itemView, 0)
                        findViewById<RelativeLayout>(R.id.statusWrapper).setBackgroundResource(R.drawable.bg_red_reject)
                        findViewById<ImageView>(R.id.statusIcon).setBackgroundResource(R.drawable.ic_reject)
                        findViewById<TextView>(R.id.statusName).setTextColor(itemView.context.resources.getColor(R.color.redRejectSolroren))
                        findViewById<TextView>(R.id.statusName).text = itemView.context.getString(R.string.tab_rejected)
                        findViewById<LinearLayout>(R.id.moreContainer).visibility = View.GONE
                        findViewById<TextView>(R.id.titleRejectSubmission).visibility = View.GONE
                        findViewById<TextView>(R.id.noteReject).visibility = View.GONE
                    }
                    // Statuses 1 and 2 both show the pending badge; both look up the approver
                    // whose status is 2.
                    1, 2 -> {
                        findViewById<RelativeLayout>(R.id.statusWrapper).setBackgroundResource(R.drawable.bg_orange_pending)
                        findViewById<ImageView>(R.id.statusIcon).setBackgroundResource(R.drawable.ic_pending)
                        findViewById<TextView>(R.id.statusName).setTextColor(itemView.context.resources.getColor(R.color.orangePendingTitleSolroren))

                        // Status 1 shows edit with its separator; status 2 keeps the more menu but
                        // hides both, leaving only remove.
                        if (leave.leaveStatus != 2) {
                            findViewById<LinearLayout>(R.id.moreContainer).visibility = View.VISIBLE
                            findViewById<View>(R.id.sepBtn).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.editBtn).visibility = View.VISIBLE
                        } else {
                            findViewById<LinearLayout>(R.id.moreContainer).visibility = View.VISIBLE
                            findViewById<View>(R.id.sepBtn).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.editBtn).visibility = View.GONE
                        }
                        setApprover(leave, itemView, 2)
                        findViewById<TextView>(R.id.statusName).text = itemView.context.getString(R.string.tab_pending)
                        findViewById<TextView>(R.id.titleRejectSubmission).visibility = View.GONE
                        findViewById<TextView>(R.id.noteReject).visibility = View.GONE

                    }
                    // Needs revision: edit stays available, and the remark title and the note of
                    // the approver with status 4 are shown.
                    4 -> {
                        findViewById<RelativeLayout>(R.id.statusWrapper).setBackgroundResource(R.drawable.bg_orange_pending)
                        findViewById<ImageView>(R.id.statusIcon).setBackgroundResource(R.drawable.ic_pending)
                        findViewById<TextView>(R.id.statusName).setTextColor(itemView.context.resources.getColor(R.color.orangePendingTitleSolroren))
                        findViewById<LinearLayout>(R.id.moreContainer).visibility = View.VISIBLE
                        findViewById<View>(R.id.sepBtn).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.editBtn).visibility = View.VISIBLE
                        setApprover(leave, itemView, 4)
                        findViewById<TextView>(R.id.statusName).text = itemView.context.getString(R.string.need_revision)
                        findViewById<TextView>(R.id.titleRejectSubmission).text = itemView.context.getString(R.string.revision_remark)
                        findViewById<TextView>(R.id.titleRejectSubmission).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.noteReject).visibility = View.VISIBLE
                    }
                    // Approved: no more menu, so the request can be neither edited nor removed
                    // from this row.
                    3 -> {
                        setApprover(leave, itemView, 3)
                        findViewById<LinearLayout>(R.id.moreContainer).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.statusWrapper).setBackgroundResource(R.drawable.bg_blue_approved)
                        findViewById<ImageView>(R.id.statusIcon).setBackgroundResource(R.drawable.ic_check_blue)
                        findViewById<TextView>(R.id.statusName).setTextColor(itemView.context.resources.getColor(R.color.mainSolroren))
                        findViewById<TextView>(R.id.statusName).text = itemView.context.getString(R.string.tab_approved)
                        findViewById<TextView>(R.id.titleRejectSubmission).visibility = View.GONE
                        findViewById<TextView>(R.id.noteReject).visibility = View.GONE
                    }
                    else -> {

                    }
                }


            }
        }
    }


    //For Approval List
    inner class ViewHolderApproval(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener, View.OnLongClickListener {



        /**
         * Stale-position guard runs before the debounce, so a tap on a row being removed does not
         * reset mLastClickTime.
         */
        override fun onClick(v: View) {
            if (adapterPosition == RecyclerView.NO_POSITION) return

            // Example: last accepted tap at 1000 ms, tap at 1250 gives 250 < 300 and is dropped
            // without updating the time; a tap at 1300 passes and becomes the new reference.
            val currentTime = System.currentTimeMillis()
            if (currentTime - mLastClickTime < CLICK_TIME_INTERVAL) {
                return
            }
            mLastClickTime = currentTime

            when (v.id) {
                R.id.dataLayout -> mClickListener.onClickItem(v, leaves[adapterPosition], adapterPosition)
                R.id.rejectButton -> mClickListener.onClickReject(v, leaves[adapterPosition], adapterPosition)
                R.id.approvedButton -> mClickListener.onClickApprove(v, leaves[adapterPosition], adapterPosition)
                R.id.reviseButton -> mClickListener.onClickRevise(v, leaves[adapterPosition], adapterPosition)
                R.id.tvFileAttachment -> mClickListener.onClickFile(itemView, leaves[adapterPosition], adapterPosition)
                R.id.tvNameRequester -> mClickListener.onClickLeaveSummary(itemView, leaves[adapterPosition], adapterPosition)

            }

        }

        /**
         * Returning true consumes the long press so the row's click does not also fire; long
         * presses are not debounced.
         */
        override fun onLongClick(v: View): Boolean {
            if (adapterPosition == RecyclerView.NO_POSITION) return true

            mLongClickListener.onLongClickItem(v, leaves[adapterPosition], adapterPosition)
            return true
        }

        /**
         * dataLayout receives both click and long click; the action buttons and text views receive
         * clicks only.
         */
        init {
            itemView.findViewById<LinearLayout>(R.id.dataLayout).setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.rejectButton).setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.reviseButton).setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.approvedButton).setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.tvFileAttachment).setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.tvNameRequester).setOnClickListener(this)

            itemView.findViewById<LinearLayout>(R.id.dataLayout).setOnLongClickListener(this)

        }

        /**
         * Keeps, in list order, the approvers whose idApprover equals the logged-in account id;
         * the !! throws if accountId is null. The filter runs again on every call.
         */
        private fun getSelfApprover(leave: Leave): List<LeaveApprover> {

            val subs: MutableList<LeaveApprover> = mutableListOf<LeaveApprover>()

            for (approver in leave.leaveApprover) {

                if (approver.idApprover == PrefsHelperB.accountId!!.toInt()) {
                    subs.add(approver)
                }
            }

            return subs
        }

        /**
         * Shows the approve, reject and revise container and the orange pending badge without its
         * icon.
         */
        private fun setPending(itemView: View) {
            itemView.findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.VISIBLE
            itemView.findViewById<RelativeLayout>(R.id.statusWrapperApproval).setBackgroundResource(R.drawable.bg_orange_pending)
            itemView.findViewById<ImageView>(R.id.statusIconApproval).setBackgroundResource(R.drawable.ic_pending)
            itemView.findViewById<ImageView>(R.id.statusIconApproval).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.statusNameApproval).text = itemView.context.getString(R.string.tab_pending)
            itemView.findViewById<TextView>(R.id.statusNameApproval).setTextColor(itemView.context.resources.getColor(R.color.orangePendingTitleSolroren))
        }

        /**
         * Hides the action container and shows the green selected badge with its icon visible.
         */
        private fun setSelected(itemView: View) {
            itemView.findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.GONE

            itemView.findViewById<RelativeLayout>(R.id.statusWrapperApproval).setBackgroundResource(R.drawable.bg_green_selected)
            itemView.findViewById<ImageView>(R.id.statusIconApproval).setBackgroundResource(R.drawable.ic_check_green)
            itemView.findViewById<ImageView>(R.id.statusIconApproval).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.statusNameApproval).text = itemView.context.getString(R.string.selected)
            itemView.findViewById<TextView>(R.id.statusNameApproval).setTextColor(itemView.context.resources.getColor(R.color.greenSolroren))

        }

        /**
         * Hides the approve/reject/revise container, shows the approver date block with the
         * approved icon and hides the reject title and note.
         */
        private fun setApproved(itemView: View) {

            itemView.findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.GONE
            itemView.findViewById<LinearLayout>(R.id.approverContainer).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.titleReject).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.noteReject).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.approverDateIcon).setBackgroundResource(R.drawable.ic_check_blue)
            itemView.findViewById<RelativeLayout>(R.id.statusWrapperApproval).setBackgroundResource(R.drawable.bg_blue_approved)
            itemView.findViewById<ImageView>(R.id.statusIconApproval).setBackgroundResource(R.drawable.ic_check_blue)
            // The badge icon is hidden while the approver date icon carries the check mark.
            itemView.findViewById<ImageView>(R.id.statusIconApproval).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.statusNameApproval).text = itemView.context.getString(R.string.tab_approved)
            itemView.findViewById<TextView>(R.id.statusNameApproval).setTextColor(itemView.context.resources.getColor(R.color.mainSolroren))

        }

        @SuppressLint("SetTextI18n")
        fun bindItems(leave: Leave) {
            itemView.apply {
                // Same five-character trim as submission rows; a shorter dateSubmit throws.
                findViewById<TextView>(R.id.tvDateSubmitApproval).text = leave.dateSubmit.subSequence(5, leave.dateSubmit.length)

                findViewById<TextView>(R.id.tvNameRequester).text = leave.nameUser

                findViewById<TextView>(R.id.tvLeaveType).text = leave.leaveType
                findViewById<TextView>(R.id.tvDuration).text = "(${leave.duration} Days)"
                val startDate = leave.leaveStartDate
                val endDate = leave.leaveEndDate
                findViewById<TextView>(R.id.tvDateStartEnd).text = "$startDate - $endDate"

                // Unlike submission rows, an unknown day type sets nothing, so the view keeps the
                // text from its previous binding.
                when (leave.leaveDayType) {
                    0 -> findViewById<TextView>(R.id.tvLeaveDayType).text = context?.getString(R.string.first_half)
                    1 -> findViewById<TextView>(R.id.tvLeaveDayType).text = context?.getString(R.string.full_day)
                    2 -> findViewById<TextView>(R.id.tvLeaveDayType).text = context?.getString(R.string.second_half)
                }
                findViewById<TextView>(R.id.tvFileAttachment).paintFlags =
                        findViewById<TextView>(R.id.tvFileAttachment).paintFlags or Paint.UNDERLINE_TEXT_FLAG

                if (leave.leaveDocFile != "") {
                    findViewById<LinearLayout>(R.id.layoutFile).visibility = View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.layoutFile).visibility = View.GONE
                }

                if (leave.description != "") {
                    findViewById<TextView>(R.id.tvDescriptionApproval).text = leave.description
                } else {
                    findViewById<TextView>(R.id.tvDescriptionApproval).text = context.getString(R.string.no_remark)
                }

                // With an empty approver list both fields show "-". Otherwise the current account
                // must appear in the list, because [0] on an empty filtered result throws.
                if (leave.leaveApprover.isEmpty()) {
                    findViewById<TextView>(R.id.noteReject).text = "-"
                    findViewById<TextView>(R.id.tvApproveDateApprover1).text = "-"
                } else {
                    findViewById<TextView>(R.id.tvApproveDateApprover1).text = getSelfApprover(leave)[0].dateApprover
                    findViewById<TextView>(R.id.noteReject).text = getSelfApprover(leave)[0].noteApprover
                }
                // Status 0 only toggles the approver date block: hidden when the account's own
                // entry has status 3, shown otherwise; the action container and badge are left as
                // set by the previous binding.
                when (leave.leaveStatus) {
                    0 -> {

                        if (getSelfApprover(leave).firstOrNull()?.statusApprover == 3)
                            itemView.findViewById<LinearLayout>(R.id.approverContainer).visibility = View.GONE
                        else
                            itemView.findViewById<LinearLayout>(R.id.approverContainer).visibility = View.VISIBLE
                    }
                    // Selection wins over the account's own state; otherwise an own status of 3
                    // gives the approved look. Example: leaveStatus 2, not selected, own
                    // statusApprover 3 leads to setApproved.
                    1, 2 -> {
                        if (leave.isSelected) {
                            setSelected(itemView)
                        } else {


                            if (getSelfApprover(leave).firstOrNull()?.statusApprover == 3) {
                                setApproved(itemView)
                            } else {
                                setPending(itemView)
                            }
                        }

                    }
                    // Needs-revision requests follow the same selection and own-status rules as
                    // pending ones.
                    4 -> {
                        if (leave.isSelected) {
                            setSelected(itemView)
                        } else {

                            if (getSelfApprover(leave).firstOrNull()?.statusApprover == 3) {
                                setApproved(itemView)

                            } else {
                                setPending(itemView)
                            }
                        }

                    }
                    // Overall status 3 always shows the approved look, whether or not the item is
                    // selected.
                    3 -> {
                        setApproved(itemView)
                    }

                }


            }

        }

    }


    /**
     * Appends at the end and notifies only that slot; with five items the new one is inserted at
     * index 5.
     */
    fun updateList(item: Leave) {
        leaves.add(item)
        notifyItemInserted(leaves.size - 1)
    }


    /**
     * Only approval rows call this, from a long press on dataLayout.
     */
    interface OnItemLongClickListener {
        fun onLongClickItem(view: View, item: Leave, position: Int)
    }

    /**
     * Every method has an empty default body, so an implementer overrides only the callbacks its
     * screen handles.
     */
    interface OnItemClickListener {
        fun onClickItem(view: View, item: Leave, position: Int) {}
        fun onClickRemove(view: View, item: Leave, position: Int) {}
        fun onClickEdit(view: View, item: Leave, position: Int) {}
        fun onClickReject(view: View, item: Leave, position: Int) {}
        fun onClickRevise(view: View, item: Leave, position: Int) {}
        fun onClickApprove(view: View, item: Leave, position: Int) {}
        fun onClickLeaveSummary(view: View, item: Leave, position: Int) {}
        fun onClickFile(view: View, item: Leave, position: Int) {}
        fun onClickMore(view: View, item: Leave, position: Int) {}

    }

    /**
     * View type values returned by getItemViewType; onCreateViewHolder compares against SUBMISSION
     * only.
     */
    companion object {
        const val SUBMISSION = 0
        const val APPROVAL = 1
    }

}
