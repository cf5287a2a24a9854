/*
 * Shows overtime entries in a RecyclerView as one of two row kinds, the user's own submissions or
 * requests awaiting the user's approval, chosen per item by its isApproval flag. Each holder fills
 * its row from an Overtime and turns the numeric approvalStatus (0, 1/2/4, 3) into a badge
 * background, icon, colour, label and the set of visible buttons and notes. Approval rows also
 * look up the approver entry that matches the logged-in account. Taps go to OnItemClickListener
 * and approval-row long presses go to OnItemLongClickListener, with the item and its adapter
 * position, so both listeners must be set before the list takes input.
 */
package com.solroren.lm.wmsmobile.ui.overtime.list

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Overtime
import com.solroren.lm.wmsmobile.data.model.OvertimeApprover
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB

/**
 * The list is indexed directly by adapter position, so it must not change size unless updateList
 * or a matching notify call reports the change.
 */
class OvertimeAdapter(val listOvertime: List<Overtime>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type codes returned by getItemViewType and tested in onCreateViewHolder.
     */
    companion object {
        const val SUBMISSION = 0
        const val APPROVAL = 1
    }

    /**
     * Both are lateinit and are read in the holders' click handlers, so a tap before
     * setOnItemClickListener or setOnLongClickListener has been called throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: OnItemClickListener
    lateinit var mLongClickListener: OnItemLongClickListener

    // Shared by all approval rows to ignore rapid repeated taps
    private var mLastClickTime = System.currentTimeMillis()
    /**
     * Minimum gap in milliseconds between accepted approval-row taps.
     */
    private val CLICK_TIME_INTERVAL: Long = 300

    override fun getItemCount(): Int = listOvertime.size
    /**
     * Must agree with the flag tested in onBindViewHolder, because the holder built for this type
     * is cast by that flag.
     */
    override fun getItemViewType(position: Int): Int = if (listOvertime[position].isApproval) APPROVAL else SUBMISSION
    /**
     * The casts hold because onCreateViewHolder built the holder from the same isApproval flag,
     * through getItemViewType, for this position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (listOvertime[position].isApproval) {
            (holder as OvertimeAdapter.ViewHolderApproval).bindItems(listOvertime[position])
        } else {
            (holder as OvertimeAdapter.ViewHolder).bindItems(listOvertime[position])
        }
    }

    /**
     * Any view type other than SUBMISSION gets the approval layout, so only the two constants are
     * expected here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == SUBMISSION) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_overtime, parent, false)
            ViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_overtime_approval, parent, false)
            ViewHolderApproval(view)
        }
    }

    /**
     * Holder for the user's own submissions. A single onClick serves the more button, the row body
     * and the edit and remove buttons, and it tells them apart by view id.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * Listeners are attached once per inflated row and not on each bind, so a recycled row
         * keeps them.
         */
        init {
            itemView.findViewById<RelativeLayout>(R.id.moreButton).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.dataLayout).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.removeBtn).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.editBtn).setOnClickListener(this)
        }

        /**
         * Walks every approver and writes the name and note of each one whose statusApprover
         * equals status, so when several match, the last one in the list wins. If none match, both
         * views keep their current text.
         */
        private fun setApprover(i: Overtime, view: View, status: Int) {
            i.listApprover.forEach {
                if (it.statusApprover == status) {
                    view.findViewById<TextView>(R.id.tvNameApprover1).text = it.nameApprover
                    view.findViewById<TextView>(R.id.noteReject).text = it.noteApprover
                }
            }
        }

        /**
         * Every branch sets the visibility of the views it owns because rows are recycled, and a
         * row last bound to another status would otherwise keep its layout. approvalStatus is
         * parsed with toInt(), so a non-numeric value throws, and a value outside 0 to 4 matches
         * no branch and leaves the badge as it was.
         */
        @SuppressLint("SetTextI18n")
        fun bindItems(overtime: Overtime) {
            // Joins start and end with a hyphen, for example "08:00" and "10:00" become
            // "08:00-10:00".
            itemView.findViewById<TextView>(R.id.tv_when).text = "${overtime.timeStart}-${overtime.timeEnd}"
            itemView.findViewById<TextView>(R.id.tv_date).text = overtime.date
            // Drops the first five characters of createdAt, so createdAt must be at least five
            // characters long. A 19-character value shows its last 14 characters.
            itemView.findViewById<TextView>(R.id.tv_submit).text = overtime.createdAt.subSequence(5, overtime.createdAt.length)
            itemView.findViewById<TextView>(R.id.tvDescription).text = overtime.description
            itemView.findViewById<TextView>(R.id.tvDuration).text = overtime.duration

            // Rejected rows (status 0) show the red badge and the rejecting approver's note and
            // hide the more menu.
            when (overtime.approvalStatus.toInt()) {
                0 -> {
                    setApprover(overtime, itemView, 0)
                    itemView.findViewById<LinearLayout>(R.id.moreContainer).visibility = View.GONE
                    itemView.findViewById<RelativeLayout>(R.id.statusWrapper).setBackgroundResource(R.drawable.bg_red_reject)
                    itemView.findViewById<ImageView>(R.id.statusIcon).setBackgroundResource(R.drawable.ic_reject)
                    itemView.findViewById<TextView>(R.id.statusName).setTextColor(itemView.context.resources.getColor(R.color.redRejectSolroren))
                    itemView.findViewById<TextView>(R.id.statusName).text = itemView.context.getString(R.string.tab_rejected)
                    itemView.findViewById<TextView>(R.id.titleRejectSubmission).text = itemView.context.getString(R.string.ot_reject_note)
                    itemView.findViewById<TextView>(R.id.titleRejectSubmission).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.noteReject).visibility = View.VISIBLE
                }
                // These three codes share the orange pending badge. Inside the branch, 2 narrows
                // the action buttons and 4 swaps the label and shows a remark.
                1, 2, 4 -> {
                    itemView.findViewById<RelativeLayout>(R.id.statusWrapper).setBackgroundResource(R.drawable.bg_orange_pending)
                    itemView.findViewById<ImageView>(R.id.statusIcon).setBackgroundResource(R.drawable.ic_pending)
                    itemView.findViewById<TextView>(R.id.statusName).setTextColor(itemView.context.resources.getColor(R.color.orangePendingTitleSolroren))

                    // For status 2 the more menu stays open, but only the edit button and its
                    // separator are hidden. For 1 and 4 all three are shown again.
                    if (overtime.approvalStatus.toInt() == 2) {
                        itemView.findViewById<LinearLayout>(R.id.moreContainer).visibility = View.VISIBLE
                        itemView.findViewById<View>(R.id.sepBtn).visibility = View.GONE
                        itemView.findViewById<LinearLayout>(R.id.editBtn).visibility = View.GONE
                    } else {
                        itemView.findViewById<LinearLayout>(R.id.moreContainer).visibility = View.VISIBLE
                        itemView.findViewById<View>(R.id.sepBtn).visibility = View.VISIBLE
                        itemView.findViewById<LinearLayout>(R.id.editBtn).visibility = View.VISIBLE
                    }


                    // Status 4 shows the need-revision label with the note from the approver whose
                    // own status is 4, under the revision remark title.
                    if (overtime.approvalStatus.toInt() == 4) {
                        setApprover(overtime, itemView, 4)
                        itemView.findViewById<TextView>(R.id.statusName).text = itemView.context.getString(R.string.need_revision)
                        itemView.findViewById<TextView>(R.id.titleRejectSubmission).text = itemView.context.getString(R.string.revision_remark)
                        itemView.findViewById<TextView>(R.id.titleRejectSubmission).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.noteReject).visibility = View.VISIBLE

                    } else {
                        // For status 1 and 2 the approver name comes from the entry with status 2,
                        // and the note area is hidden.
                        setApprover(overtime, itemView, 2)
                        itemView.findViewById<TextView>(R.id.statusName).text = itemView.context.getString(R.string.tab_pending)
                        itemView.findViewById<TextView>(R.id.titleRejectSubmission).visibility = View.GONE
                        itemView.findViewById<TextView>(R.id.noteReject).visibility = View.GONE
                    }

                }
                // Approved rows hide the more menu.
                3 -> {
                    // Fills the approver name from the entry whose statusApprover is 3.
                    setApprover(overtime, itemView, 3)
                    itemView.findViewById<LinearLayout>(R.id.moreContainer).visibility = View.GONE
                    itemView.findViewById<RelativeLayout>(R.id.statusWrapper).setBackgroundResource(R.drawable.bg_blue_approved)
                    itemView.findViewById<ImageView>(R.id.statusIcon).setBackgroundResource(R.drawable.ic_check_blue)
                    itemView.findViewById<TextView>(R.id.statusName).setTextColor(itemView.context.resources.getColor(R.color.mainSolroren))
                    itemView.findViewById<TextView>(R.id.statusName).text = itemView.context.getString(R.string.tab_approved)
                    itemView.findViewById<TextView>(R.id.titleRejectSubmission).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.noteReject).visibility = View.GONE
                }
            }
        }

        /**
         * Ignores taps on a row that is no longer bound to a position, for example while it
         * animates out after a removal.
         */
        override fun onClick(v: View) {
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when (v.id) {
                R.id.dataLayout -> {
                    mClickListener.onClickItem(v, listOvertime[adapterPosition], adapterPosition)
                }

                R.id.editBtn -> {
                    mClickListener.onClickEdit(v, listOvertime[adapterPosition], adapterPosition)
                }

                R.id.removeBtn -> {
                    mClickListener.onClickRemove(v, listOvertime[adapterPosition], adapterPosition)
                }

                R.id.moreButton -> {
                    mClickListener.onClickMore(v, listOvertime[adapterPosition], adapterPosition)
                }

            }
        }
    }

    /**
     * Holder for requests the current account must decide on. It handles the approve, reject and
     * revise buttons, taps and long presses on the row body, and it throttles taps through the
     * adapter-wide mLastClickTime.
     */
    inner class ViewHolderApproval(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
        init {
            itemView.findViewById<LinearLayout>(R.id.dataLayout).setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.rejectButton).setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.reviseButton).setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.approvedButton).setOnClickListener(this)
            // The row body has both a click and a long-click listener. onLongClick returns true so
            // the press is consumed and no click follows it.
            itemView.findViewById<LinearLayout>(R.id.dataLayout).setOnLongClickListener(this)

        }

        /**
         * Keeps the approvers whose idApprover equals the logged-in account id, in list order.
         * accountId must be non-null and parse as an Int, or this throws.
         */
        private fun getSelfApprover(overtime: Overtime): MutableList<OvertimeApprover> {
            return overtime.listApprover.filter {
                it.idApprover == PrefsHelperB.accountId!!.toInt()
            }.toMutableList()
        }

        /**
         * Approved look: hides the action buttons, shows the approver block with a blue check by
         * the date, and hides the reject title and note.
         */
        private fun setApproved(view: View) {
            view.findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.approverContainer).visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.approverDate).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.approverDateIcon).setBackgroundResource(R.drawable.ic_check_blue)
            view.findViewById<TextView>(R.id.titleReject).visibility = View.GONE
            view.findViewById<TextView>(R.id.noteReject).visibility = View.GONE

            view.findViewById<RelativeLayout>(R.id.statusWrapperApproval).setBackgroundResource(R.drawable.bg_blue_approved)
            view.findViewById<ImageView>(R.id.statusIconApproval).setBackgroundResource(R.drawable.ic_check_blue)
            view.findViewById<ImageView>(R.id.statusIconApproval).visibility = View.GONE
            view.findViewById<TextView>(R.id.statusNameApproval).text = itemView.context.getString(R.string.tab_approved)
            view.findViewById<TextView>(R.id.statusNameApproval).setTextColor(itemView.context.resources.getColor(R.color.mainSolroren))
        }

        private fun setPending(view: View) {
            // The approve, reject and revise buttons show only while pending; setSelected and
            // setApproved hide them.
            view.findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.VISIBLE
            view.findViewById<RelativeLayout>(R.id.statusWrapperApproval).setBackgroundResource(R.drawable.bg_orange_pending)
            view.findViewById<ImageView>(R.id.statusIconApproval).setBackgroundResource(R.drawable.ic_pending)
            view.findViewById<ImageView>(R.id.statusIconApproval).visibility = View.GONE
            view.findViewById<TextView>(R.id.statusNameApproval).text = itemView.context.getString(R.string.tab_pending)
            view.findViewById<TextView>(R.id.statusNameApproval).setTextColor(itemView.context.resources.getColor(R.color.orangePendingTitleSolroren))
        }

        /**
         * Selected look, used while a row is marked for selection: hides the action buttons and
         * shows a visible green check with the selected label.
         */
        private fun setSelected(view: View) {
            view.findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.GONE
            view.findViewById<RelativeLayout>(R.id.statusWrapperApproval).setBackgroundResource(R.drawable.bg_green_selected)
            view.findViewById<ImageView>(R.id.statusIconApproval).setBackgroundResource(R.drawable.ic_check_green)
            view.findViewById<ImageView>(R.id.statusIconApproval).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.statusNameApproval).text = itemView.context.getString(R.string.selected)
            view.findViewById<TextView>(R.id.statusNameApproval).setTextColor(itemView.context.resources.getColor(R.color.greenSolroren))
        }

        /**
         * Unlike the submission row, the badge here can depend both on the request's overall
         * approvalStatus and on the current account's own approver entry.
         */
        fun bindItems(overtime: Overtime) {
            itemView.findViewById<TextView>(R.id.tvNameRequester).text = overtime.nameUser
            itemView.findViewById<TextView>(R.id.tvWhen).text = "${overtime.timeStart}-${overtime.timeEnd}"
            itemView.findViewById<TextView>(R.id.tvDate).text = overtime.date
            // Same five-character trim as the submission row, with the same minimum length.
            itemView.findViewById<TextView>(R.id.tvSubmit).text = overtime.createdAt.subSequence(5, overtime.createdAt.length)
            itemView.findViewById<TextView>(R.id.tvDescriptionApproval).text = overtime.description
            itemView.findViewById<TextView>(R.id.tvDurationApproval).text = overtime.duration

            // With no approvers both fields show "-". Otherwise the first entry matching the
            // current account supplies the note and date.
            if (overtime.listApprover.isEmpty()) {
                itemView.findViewById<TextView>(R.id.noteReject).text = "-"
                itemView.findViewById<TextView>(R.id.tvApproveDateApprover1).text = "-"
            } else {
                // This indexes [0], so a non-empty approver list must hold at least one entry for
                // the logged-in account.
                val selfApprover = getSelfApprover(overtime)
                itemView.findViewById<TextView>(R.id.noteReject).text = selfApprover[0].noteApprover
                itemView.findViewById<TextView>(R.id.tvApproveDateApprover1).text = selfApprover[0].dateApprover
            }

            when (overtime.approvalStatus.toInt()) {
                0 -> {
                    itemView.findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.titleReject).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.noteReject).visibility = View.VISIBLE
                    itemView.findViewById<RelativeLayout>(R.id.statusWrapperApproval).setBackgroundResource(R.drawable.bg_red_reject)
                    itemView.findViewById<ImageView>(R.id.statusIconApproval).setBackgroundResource(R.drawable.ic_reject)
                    itemView.findViewById<ImageView>(R.id.statusIconApproval).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.statusNameApproval).text = itemView.context.getString(R.string.tab_rejected)
                    itemView.findViewById<TextView>(R.id.statusNameApproval).setTextColor(itemView.context.resources.getColor(R.color.redRejectSolroren))
                    // The current account's approver block is hidden when its own entry has status
                    // 3. When it has another status or no entry at all, firstOrNull gives null,
                    // the test is false, and the block is shown.
                    if (getSelfApprover(overtime).firstOrNull()?.statusApprover == 3) {
                        itemView.findViewById<LinearLayout>(R.id.approverContainer).visibility = View.GONE
                        itemView.findViewById<LinearLayout>(R.id.approverDate).visibility = View.GONE
                    } else {
                        itemView.findViewById<LinearLayout>(R.id.approverContainer).visibility = View.VISIBLE
                        itemView.findViewById<LinearLayout>(R.id.approverDate).visibility = View.VISIBLE
                    }
                }
                // isSelected takes priority over the account's own decision. For example, overall
                // status 2 with the account's entry at 3 and not selected gets the approved look,
                // while the same item with isSelected true gets the selected look.
                1, 2, 4 -> {
                    if (overtime.isSelected) {
                        setSelected(itemView)
                    } else {
                        if (getSelfApprover(overtime).firstOrNull()?.statusApprover == 3) {
                            setApproved(itemView)
                        } else {
                            setPending(itemView)
                        }
                    }
                }
                // A fully approved request always uses the approved look, whatever the account's
                // own entry says.
                3 -> setApproved(itemView)
            }

        }

        /**
         * The throttle runs before the view id is checked, so it covers every button and the row
         * body across all approval rows at once.
         */
        override fun onClick(v: View) {
            if (adapterPosition == RecyclerView.NO_POSITION) return
            val now = System.currentTimeMillis()
            val elapsedTime = now - mLastClickTime
            // With a gap of 300, a tap at 1000 ms is accepted, a tap at 1200 ms is dropped and
            // leaves mLastClickTime at 1000, and a tap at 1310 ms is accepted.
            if (elapsedTime < CLICK_TIME_INTERVAL) return
            mLastClickTime = now

            when (v.id) {
                R.id.reviseButton -> {
                    mClickListener.onClickRevise(v, listOvertime[adapterPosition], adapterPosition)
                }

                R.id.rejectButton -> {
                    mClickListener.onClickReject(v, listOvertime[adapterPosition], adapterPosition)

                }

                R.id.approvedButton -> {
                    mClickListener.onClickApprove(v, listOvertime[adapterPosition], adapterPosition)

                }

                R.id.dataLayout -> {
                    mClickListener.onClickItem(v, listOvertime[adapterPosition], adapterPosition)
                }
            }
        }

        /**
         * Long presses are not throttled. The true return also consumes a press on a row with no
         * position, so nothing else handles it.
         */
        override fun onLongClick(v: View): Boolean {
            if (adapterPosition == RecyclerView.NO_POSITION) return true
            mLongClickListener.onLongClickItem(v, listOvertime[adapterPosition], adapterPosition)
            return true
        }

    }

    /**
     * Must be called before any row can be tapped, because mClickListener is lateinit.
     */
    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    /**
     * Must be called before an approval row can be long-pressed, because mLongClickListener is
     * lateinit.
     */
    fun setOnLongClickListener(aClickListener: OnItemLongClickListener) {
        mLongClickListener = aClickListener
    }

    /**
     * Every method has an empty default body, so a caller overrides only the events its screen
     * uses. Submission rows call more, item, edit and remove; approval rows call item, approve,
     * reject and revise.
     */
    interface OnItemClickListener {
        fun onClickMore(view: View, item: Overtime, position: Int) {}
        fun onClickItem(view: View, item: Overtime, position: Int) {}
        fun onClickEdit(view: View, item: Overtime, position: Int) {}
        fun onClickRemove(view: View, item: Overtime, position: Int) {}
        fun onClickApprove(view: View, item: Overtime, position: Int) {}
        fun onClickReject(view: View, item: Overtime, position: Int) {}
        fun onClickRevise(view: View, item: Overtime, position: Int) {}
    }

    /**
     * Appends through a cast to MutableList, so the list given to the constructor must be mutable
     * at runtime. The cast does not copy, so the caller's list grows too.
     */
    fun updateList(item: Overtime) {
        (listOvertime as MutableList<Overtime>).add(item)
        // The new item sits at the last index, for example position 3 once the list holds four
        // items.
        notifyItemInserted(listOvertime.size - 1)
    }

    /**
     * It has no default body, so any listener passed to setOnLongClickListener must implement it.
     */
    interface OnItemLongClickListener {
        fun onLongClickItem(view: View, item: Overtime, position: Int)
    }
}
