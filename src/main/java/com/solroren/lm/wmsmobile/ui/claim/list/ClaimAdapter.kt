/*
 * Feeds a RecyclerView with claims, drawing each one as a submission row or an approval row
 * depending on the claim's isApproval flag. getItemViewType picks the type from that flag, and
 * onCreateViewHolder inflates the matching layout into ViewHolder or ViewHolderApproval.
 * onBindViewHolder reads the same flag to cast the holder back before calling its bindItems. Both
 * holders turn the numeric approvalStatus into colours, icons, labels and button visibility. They
 * send taps back through the shared listeners along with the claim and its adapter position, so
 * the listeners must be set before any row is tapped.
 */
package com.solroren.lm.wmsmobile.ui.claim.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Claim
import com.solroren.lm.wmsmobile.data.model.ClaimApprover
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB

import kotlinx.android.synthetic.main.row_claim.view.*
import kotlinx.android.synthetic.main.row_claim_approval.view.approvalContainer
import kotlinx.android.synthetic.main.row_claim_approval.view.approvedButton
import kotlinx.android.synthetic.main.row_claim_approval.view.approverContainer
import kotlinx.android.synthetic.main.row_claim_approval.view.approverDate
import kotlinx.android.synthetic.main.row_claim_approval.view.approverDateIcon
import kotlinx.android.synthetic.main.row_claim_approval.view.rejectButton
import kotlinx.android.synthetic.main.row_claim_approval.view.reviseButton
import kotlinx.android.synthetic.main.row_claim_approval.view.titleReject
import kotlinx.android.synthetic.main.row_claim_approval.view.tvAmountApproval
import kotlinx.android.synthetic.main.row_claim_approval.view.tvApproveDateApprover1
import kotlinx.android.synthetic.main.row_claim_approval.view.tvDateSubmitApproval
import kotlinx.android.synthetic.main.row_claim_approval.view.tvNameRequester

/**
 * listClaim is indexed by adapter position everywhere. Both holders are inner classes, so they
 * read this same list and these same listeners and timestamp.
 */
class ClaimAdapter(private val listClaim: List<Claim>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Both are lateinit, so a tap before the matching setter has run throws when the field is
     * read. Only approval rows ever use mLongClickListener.
     */
    lateinit var mClickListener: OnItemClickListener
    lateinit var mLongClickListener: OnItemLongClickListener

    /**
     * One timestamp is shared by every approval row. It starts at construction time, so a tap
     * within 300 ms of creating the adapter is also dropped.
     */
    private var mLastClickTime = System.currentTimeMillis()
    /**
     * Minimum gap in milliseconds between accepted approval-row taps. For example, taps at 1000
     * and 1200 give 200 < 300, so the second is ignored; taps at 1000 and 1300 give 300, which is
     * not below 300, so the second is accepted.
     */
    private val CLICK_TIME_INTERVAL: Long = 300

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    fun setOnLongClickListener(aClickListener: OnItemLongClickListener) {
        mLongClickListener = aClickListener
    }

    /**
     * Appends at the end and notifies only that last index, so existing rows are not rebound. The
     * add works only if the list given to the constructor supports adding at runtime.
     */
    fun updateList(item: Claim) {
        (listClaim as MutableList<Claim>).add(item)
        notifyItemInserted(listClaim.size - 1)
    }

    override fun getItemCount(): Int {
        return listClaim.size
    }

    /**
     * A claim with isApproval false gets SUBMISSION (0); one with isApproval true gets APPROVAL
     * (1).
     */
    override fun getItemViewType(position: Int): Int {
        return if (!listClaim[position].isApproval) SUBMISSION
        else APPROVAL
    }

    /**
     * Branches on the same flag as getItemViewType, so the cast matches the holder that
     * onCreateViewHolder built for this position's type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (listClaim[position].isApproval)
            (holder as ViewHolderApproval).bindItems(listClaim[position])
        else (holder as ViewHolder).bindItems(listClaim[position])
    }

    /**
     * Only SUBMISSION gets row_claim; any other view type gets the approval layout.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return if (viewType == SUBMISSION) {
            val viewItem = LayoutInflater.from(parent.context).inflate(R.layout.row_claim, parent, false)
            ViewHolder(viewItem)
        } else {
            val viewItem = LayoutInflater.from(parent.context).inflate(R.layout.row_claim_approval, parent, false)
            ViewHolderApproval(viewItem)
        }
    }

    /**
     * Every callback has an empty default, so an implementer overrides only what it needs.
     * Approval rows call onClickItem, onClickApprove, onClickRevise and onClickReject. Submission
     * rows call onClickItem, onClickMore, onClickRemove, onClickEdit and onDownloadPdf.
     */
    interface OnItemClickListener {
        fun onClickItem(view: View, item: Claim, position: Int) {}
        fun onClickApprove(view: View, item: Claim, position: Int) {}
        fun onClickReject(view: View, item: Claim, position: Int) {}
        fun onClickRevise(view: View, item: Claim, position: Int) {}
        fun onClickMore(view: View, item: Claim, position: Int) {}
        fun onClickEdit(view: View, item: Claim, position: Int) {}
        fun onClickRemove(view: View, item: Claim, position: Int) {}
        fun onDownloadPdf(view: View, item: Claim, position: Int) {}
    }

    /**
     * Unlike OnItemClickListener, this callback has no default body, so every implementer must
     * supply it.
     */
    interface OnItemLongClickListener {
        fun onLongClickItem(view: View, item: Claim, position: Int)
    }

    /**
     * An approval row sends taps on the data area and its three action buttons, plus long presses
     * on the data area, back to the adapter's listeners.
     */
    inner class ViewHolderApproval(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {

        /**
         * Every view that any status branch can change is set again here, because a recycled
         * holder still shows the previous claim's state.
         */
        fun bindItems(claim: Claim) {
            itemView.tvNameRequester.text = claim.nameUser
            // Drops the first five characters of the date. A 10-character string shows only its
            // last 5. A date shorter than 5 characters throws.
            itemView.tvDateSubmitApproval.text =
                claim.date.subSequence(5, claim.date.length)
            //Total Amount
            if (claim.currency == "USD") {
                // For "USD" the USD total is formatted; any other currency string falls to the IDR
                // total. In both cases the currency is passed along with the amount.
                itemView.tvAmountApproval.text = AppInfo.calculateAmount(claim.totalAmountUSD, claim.currency)
            } else {
                itemView.tvAmountApproval.text = AppInfo.calculateAmount(claim.totalAmountIDR, claim.currency)
            }

            //Self Date and Note
            if (claim.listApprovers.isEmpty()) {
                itemView.noteReject.text = "-"
                itemView.tvApproveDateApprover1.text = "-"
            } else {
                val selfApprover = getSelfApprover(claim)
                itemView.noteReject.text = selfApprover.firstOrNull()?.noteApprover ?: "-"
                itemView.tvApproveDateApprover1.text = selfApprover.firstOrNull()?.dateApprover ?: "-"
            }

            // Both views are shown again here because setApproved hides them, and this holder may
            // have been approved-styled for an earlier claim.
            itemView.titleReject.visibility = View.VISIBLE
            itemView.noteReject.visibility = View.VISIBLE

            //Status
            when (claim.approvalStatus) {
                0 -> { // rejected
                    itemView.approvalContainer.visibility = View.GONE
                    itemView.statusWrapper.setBackgroundResource(R.drawable.bg_red_reject)
                    itemView.statusIcon.setBackgroundResource(R.drawable.ic_reject)
                    itemView.statusIcon.visibility = View.GONE
                    itemView.statusName.text = itemView.context.getString(R.string.tab_rejected)
                    itemView.statusName.setTextColor(itemView.context.resources.getColor(R.color.redRejectSolroren))
                    // When the user's own entry has statusApprover 3, the approver container and
                    // approval date are hidden on this rejected row; otherwise both are shown.
                    if (getSelfApprover(claim).firstOrNull()?.statusApprover == 3) {
                        itemView.approverContainer.visibility = View.GONE //Submit Approval Container
                        itemView.approverDate.visibility = View.GONE //Approved Approval Date
                    } else {
                        itemView.approverContainer.visibility = View.VISIBLE //Submit Approval Container
                        itemView.approverDate.visibility = View.VISIBLE // Approved Approval Date
                    }
                }
                3 -> { // approved
                    setApproved(itemView)
                }
                // This comes after the 0 and 3 branches, so it catches only values outside 0..4,
                // such as 5 or -1. The else branch below therefore receives 1, 2 and 4.
                !in (1..4) -> Unit
                else -> {   //pending
                    // Selection wins over everything. Otherwise, a user's own statusApprover of 3
                    // styles the row as approved even though the claim itself is still pending.
                    if (claim.isSelected) {
                        setSelected(itemView)
                    } else {
                        if (getSelfApprover(claim).firstOrNull()?.statusApprover == 3)
                            setApproved(itemView)
                        else setPending(itemView)
                    }
                }
            }
        }

        /**
         * Collects every approver whose id equals the account id stored in preferences, parsed as
         * an Int on each loop step. A null or non-numeric account id throws through !! or
         * parseInt. Callers use only the first match.
         */
        private fun getSelfApprover(claim: Claim): List<ClaimApprover> {
            val listApprover = claim.listApprovers
            val select = ArrayList<ClaimApprover>()

            for (approver in listApprover) {
                if (approver.idApprover == Integer.parseInt(PrefsHelperB.getAccountId()!!)) {
                    select.add(approver)
                }
            }
            return select
        }

        /**
         * Stale positions are ignored first, so a row being removed never indexes listClaim.
         */
        override fun onClick(v: View) {
            if (adapterPosition == RecyclerView.NO_POSITION) return
            // ignore clicks that follow the previous one too closely
            val now = System.currentTimeMillis()
            // The timestamp moves only when a tap is accepted. Taps at 0, 200 and 400 ms therefore
            // give: 200 ignored (200 < 300) and 400 accepted (400 - 0 >= 300).
            if (now - mLastClickTime < CLICK_TIME_INTERVAL) return
            mLastClickTime = now
            // A view id that matches none of these does nothing, but it has already used up the
            // debounce window.
            when (v.id) {
                R.id.dataLayout -> mClickListener.onClickItem(v, listClaim[adapterPosition], adapterPosition)
                R.id.approvedButton -> mClickListener.onClickApprove(v, listClaim[adapterPosition], adapterPosition)
                R.id.reviseButton -> mClickListener.onClickRevise(v, listClaim[adapterPosition], adapterPosition)
                R.id.rejectButton -> mClickListener.onClickReject(v, listClaim[adapterPosition], adapterPosition)
            }
        }

        /**
         * Shows the approve, revise and reject buttons with orange styling. It leaves
         * approverContainer and approverDate as they already were.
         */
        private fun setPending(itemView: View) {
            itemView.approvalContainer.visibility = View.VISIBLE
            itemView.statusWrapper.setBackgroundResource(R.drawable.bg_orange_pending)
            itemView.statusIcon.setBackgroundResource(R.drawable.ic_pending)
            itemView.statusIcon.visibility = View.GONE
            itemView.statusName.text = itemView.context.getString(R.string.tab_pending)
            itemView.statusName.setTextColor(itemView.context.resources.getColor(R.color.orangePendingTitleSolroren))
        }

        /**
         * Hides the action buttons and the reject title and note, and shows the approver row and
         * date with a blue check.
         */
        private fun setApproved(itemView: View) {
            itemView.approvalContainer.visibility = View.GONE
            itemView.approverContainer.visibility = View.VISIBLE //Approved Approval Container (Note Reject, Self Note)
            itemView.approverDate.visibility = View.VISIBLE //Approved Approval Container (Date Approve Row)
            itemView.approverDateIcon.setBackgroundResource(R.drawable.ic_check_blue) //Approved Approval Container (Date Approved Icon)
            itemView.titleReject.visibility = View.GONE //Approved Approval Container (Title Reject)
            itemView.noteReject.visibility = View.GONE
            itemView.statusWrapper.setBackgroundResource(R.drawable.bg_blue_approved)
            itemView.statusIcon.setBackgroundResource(R.drawable.ic_check_blue)
            itemView.statusIcon.visibility = View.GONE
            itemView.statusName.setTextColor(itemView.context.resources.getColor(R.color.mainSolroren))
            itemView.statusName.text = itemView.context.getString(R.string.tab_approved)
        }

        /**
         * This is the only state in this holder that shows statusIcon. Every other helper and
         * branch hides it.
         */
        private fun setSelected(itemView: View) {
            itemView.approvalContainer.visibility = View.GONE
            itemView.statusWrapper.setBackgroundResource(R.drawable.bg_green_selected)
            itemView.statusIcon.setBackgroundResource(R.drawable.ic_check_green)
            itemView.statusIcon.visibility = View.VISIBLE
            itemView.statusName.text = itemView.context.getString(R.string.selected)
            itemView.statusName.setTextColor(itemView.context.resources.getColor(R.color.greenSolroren))
        }

        /**
         * Returns true in all cases, even for a stale position, so the long press is consumed and
         * no click follows it.
         */
        override fun onLongClick(v: View): Boolean {
            if (adapterPosition == RecyclerView.NO_POSITION) return true
            mLongClickListener.onLongClickItem(v, listClaim[adapterPosition], adapterPosition)
            return true
        }

        /**
         * Listeners are attached once per holder rather than on every bind. This holder then
         * dispatches by view id in onClick and onLongClick.
         */
        init {
            itemView.dataLayout.setOnClickListener(this)
            itemView.rejectButton.setOnClickListener(this)
            itemView.reviseButton.setOnClickListener(this)
            itemView.approvedButton.setOnClickListener(this)
            itemView.dataLayout.setOnLongClickListener(this)
        }
    }

    /**
     * A submission row handles taps on the data area, the more button, remove, edit and PDF
     * download. It has no long-press handling and no debounce.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        fun bindItems(claim: Claim) {
            itemView.tvDateSubmit.text =
                claim.date.subSequence(5, claim.date.length)
            if (claim.currency == "USD") {
                itemView.tvAmount.text = AppInfo.calculateAmount(claim.totalAmountUSD, claim.currency)
            } else {
                itemView.tvAmount.text = AppInfo.calculateAmount(claim.totalAmountIDR, claim.currency)
            }

            // Only the exact string "Y" counts as verified; anything else, including "y", shows
            // the hourglass.
            if (claim.claimVerified == "Y") {
                itemView.tvVerifiedIcon.setBackgroundResource(R.drawable.ic_check_green)
                itemView.tvVerified.text = itemView.context.getString(R.string.verified)
            } else {
                itemView.tvVerifiedIcon.setBackgroundResource(R.drawable.ic_hourglass)
                itemView.tvVerified.text = itemView.context.getString(R.string.not_verified)
            }

            /**
             * Status Detect
             */
            when (claim.approvalStatus) {
                1, 2 -> { //pending, partial_approve
                    itemView.statusWrapper.setBackgroundResource(R.drawable.bg_orange_pending)
                    itemView.statusIcon.setBackgroundResource(R.drawable.ic_pending)
                    itemView.statusName.setTextColor(itemView.context.resources.getColor(R.color.orangePendingTitleSolroren))
                    // A partially approved claim always shows the more menu but hides its
                    // separator and edit button. Status 1 instead depends on isVerification.
                    if (claim.approvalStatus == 2) {
                        itemView.moreContainer.visibility = View.VISIBLE
                        itemView.sepBtn.visibility = View.GONE
                        itemView.editBtn.visibility = View.GONE
                    } else {
                        // When isVerification is true, the whole more menu is hidden, not just the
                        // edit button.
                        if (!claim.isVerification) {
                            itemView.moreContainer.visibility = View.VISIBLE
                            itemView.sepBtn.visibility = View.VISIBLE
                            itemView.editBtn.visibility = View.VISIBLE
                        } else {
                            itemView.moreContainer.visibility = View.GONE
                        }

                    }
                    // Passes 2 for both status 1 and status 2, so the name and note come from an
                    // approver whose statusApprover is 2.
                    setApprover(claim, itemView, 2)
                    itemView.statusName.text = itemView.context.getString(R.string.tab_pending)
                    itemView.titleRejectSubmission.visibility = View.GONE
                    itemView.noteReject.visibility = View.GONE
                }
                3 -> { //approved
                    setApprover(claim, itemView, 3)
                    itemView.moreContainer.visibility = View.GONE
                    itemView.statusWrapper.setBackgroundResource(R.drawable.bg_blue_approved)
                    itemView.statusIcon.setBackgroundResource(R.drawable.ic_check_blue)
                    itemView.statusName.setTextColor(itemView.context.resources.getColor(R.color.mainSolroren))
                    itemView.statusName.text = itemView.context.getString(R.string.tab_approved)
                    itemView.titleRejectSubmission.visibility = View.GONE
                    itemView.noteReject.visibility = View.GONE
                }
                4 -> {// revision
                    itemView.statusWrapper.setBackgroundResource(R.drawable.bg_orange_pending)
                    itemView.statusIcon.setBackgroundResource(R.drawable.ic_pending)
                    itemView.statusName.setTextColor(itemView.context.resources.getColor(R.color.orangePendingTitleSolroren))
                    if (!claim.isVerification) {
                        itemView.moreContainer.visibility = View.VISIBLE
                        itemView.sepBtn.visibility = View.VISIBLE
                        itemView.editBtn.visibility = View.VISIBLE
                    } else {
                        itemView.moreContainer.visibility = View.GONE
                    }
                    // A first verify entry marked "REVISION" supplies the name and remark ahead of
                    // the approver list. Otherwise the approver with statusApprover 4 is used.
                    if (claim.listVerify.isNotEmpty()) {
                        if (claim.listVerify[0].status == "REVISION") {
                            itemView.tvNameApprover1.text = claim.listVerify[0].username
                            itemView.noteReject.text = claim.listVerify[0].remark
                        } else {
                            setApprover(claim, itemView, 4)
                        }
                    } else {
                        setApprover(claim, itemView, 4)
                    }
                    itemView.statusName.text = itemView.context.getString(R.string.need_revision)
                    // The same title view serves as the revision remark here and the rejection
                    // reason under status 0, so its text is set in each branch that shows it.
                    itemView.titleRejectSubmission.text = itemView.context.getString(R.string.revision_remark)
                    itemView.titleRejectSubmission.visibility = View.VISIBLE
                    itemView.noteReject.visibility = View.VISIBLE
                }
                5 -> { //draft
                    itemView.statusWrapper.setBackgroundResource(R.drawable.bg_orange_pending)
                    itemView.statusIcon.setBackgroundResource(R.drawable.ic_pending)
                    itemView.statusName.setTextColor(itemView.context.resources.getColor(R.color.orangePendingTitleSolroren))
                    if (!claim.isVerification) {
                        itemView.moreContainer.visibility = View.VISIBLE
                        itemView.sepBtn.visibility = View.VISIBLE
                        itemView.editBtn.visibility = View.VISIBLE
                    } else {
                        itemView.moreContainer.visibility = View.GONE
                    }
                    setApprover(claim, itemView, 5)
                    itemView.statusName.text = itemView.context.getString(R.string.draft)
                    itemView.titleRejectSubmission.visibility = View.GONE
                    itemView.noteReject.visibility = View.GONE
                }
                0 -> { //rejected
                    itemView.statusWrapper.setBackgroundResource(R.drawable.bg_red_reject)
                    itemView.statusIcon.setBackgroundResource(R.drawable.ic_reject)
                    itemView.statusName.setTextColor(itemView.context.resources.getColor(R.color.redRejectSolroren))
                    itemView.moreContainer.visibility = View.GONE
                    if (claim.listVerify.isNotEmpty()) {
                        // This mirrors the revision case: a first verify entry marked "REJECTED"
                        // wins, and otherwise the approver with statusApprover 0 supplies the name
                        // and note.
                        if (claim.listVerify[0].status == "REJECTED") {
                            itemView.tvNameApprover1.text = claim.listVerify[0].username
                            itemView.noteReject.text = claim.listVerify[0].remark
                        } else {
                            setApprover(claim, itemView, 0)
                        }
                    } else {
                        setApprover(claim, itemView, 0)
                    }
                    itemView.statusName.text = itemView.context.getString(R.string.tab_rejected)
                    itemView.titleRejectSubmission.text = itemView.context.getString(R.string.cl_reason)
                    itemView.titleRejectSubmission.visibility = View.VISIBLE
                    itemView.noteReject.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Walks the whole list, so when several approvers share the status, the last one wins.
         * When none match, neither text view is written.
         */
        private fun setApprover(claim: Claim, itemView: View, status: Int) {
            for (approver in claim.listApprovers) {
                if (approver.statusApprover == status) {
                    itemView.tvNameApprover1.text = approver.nameApprover
                    itemView.noteReject.text = approver.noteApprover
                }
            }
        }

        /**
         * Each branch checks for NO_POSITION before reading listClaim. Unlike approval rows, there
         * is no time-gap filter here.
         */
        override fun onClick(v: View) {
            when (v.id) {
                R.id.dataLayout -> {
                    if (adapterPosition != RecyclerView.NO_POSITION)
                        mClickListener.onClickItem(v, listClaim[adapterPosition], adapterPosition)
                }
                R.id.moreButton -> {
                    if (adapterPosition != RecyclerView.NO_POSITION)
                        mClickListener.onClickMore(v, listClaim[adapterPosition], adapterPosition)
                }
                R.id.removeBtn -> {
                    if (adapterPosition != RecyclerView.NO_POSITION)
                        mClickListener.onClickRemove(v, listClaim[adapterPosition], adapterPosition)
                }
                R.id.editBtn -> {
                    if (adapterPosition != RecyclerView.NO_POSITION)
                        mClickListener.onClickEdit(v, listClaim[adapterPosition], adapterPosition)
                }
                R.id.btnDownloadPdf -> {
                    if (adapterPosition != RecyclerView.NO_POSITION)
                        mClickListener.onDownloadPdf(v, listClaim[adapterPosition], adapterPosition)
                }
            }
        }

        /**
         * The holder is the single click listener for all five views and tells them apart by id in
         * onClick.
         */
        init {
            itemView.moreButton.setOnClickListener(this)
            itemView.dataLayout.setOnClickListener(this)
            itemView.removeBtn.setOnClickListener(this)
            itemView.editBtn.setOnClickListener(this)
            itemView.btnDownloadPdf.setOnClickListener(this)
        }
    }

    /**
     * These are the view type ids that getItemViewType returns and onCreateViewHolder compares
     * against.
     */
    companion object {
        const val APPROVAL = 1
        const val SUBMISSION = 0
    }
}
