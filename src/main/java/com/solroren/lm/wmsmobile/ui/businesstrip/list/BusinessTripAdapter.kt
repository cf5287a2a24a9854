/*
 * Shows business trip records in a RecyclerView, where each item's isApproval flag picks one of
 * two row layouts: a submission row or an approval row. Both holders fill their text fields from a
 * BitData item, then set the status badge and action buttons from bit_status: 0 is rejected, 1 and
 * 2 are pending, 3 is approved and 4 is revision. Clicks in either row type go to one shared
 * OnItemClickListener, and long presses on approval rows go to an OnItemLongClickListener. The
 * adapter works on the list it was constructed with, and updateList appends to that same list and
 * notifies the insert.
 */
package com.solroren.lm.wmsmobile.ui.businesstrip.list

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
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
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.BitData

/**
 * Keeps the caller's list as given, so the adapter and the caller see the same items, and
 * updateList changes that list for both.
 */
class BusinessTripAdapter(private val listBusinessTrip: List<BitData>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set through setOnItemClickListener; because it is lateinit, a click handled before that call
     * throws UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: OnItemClickListener
    /**
     * Read only by approval rows on a long press; submission rows never use it.
     */
    lateinit var mLongClickListener: OnItemLongClickListener
    /**
     * One value shared by every approval row, so the debounce applies across the whole list, not
     * per row. It starts at construction time, so approval clicks in the first 300 ms after the
     * adapter is created are dropped.
     */
    private var mLastClickTime: Long = System.currentTimeMillis()
    /**
     * Minimum gap in milliseconds between two accepted approval-row clicks.
     */
    private val CLICK_TIME_INTERVAL: Long = 300

    /**
     * Submission row holder; all five clickable areas use this holder as their listener, and
     * onClick tells them apart by view id.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        init {
            // Listeners are attached once when the holder is created, not on each bind, so the
            // handlers look up the current item through adapterPosition at click time.
            itemView.findViewById<LinearLayout>(R.id.dataLayout).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.removeBtn).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.editBtn).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.cancelBtn).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.btnDownloadPdf).setOnClickListener(this)
        }

        /**
         * Writes the name and note of every approver whose approved_status equals status, so when
         * several match, the last one in the list wins. When none match, both TextViews keep the
         * text from the row's previous bind.
         */
        private fun setApprover(data: BitData, itemView: View, status: Int) {
            data.approver.forEach {
                if (it.approved_status == status) {
                    itemView.findViewById<TextView>(R.id.tvNameApprover1).text = it.name
                    itemView.findViewById<TextView>(R.id.noteReject).text = it.approved_note
                }
            }
        }

        /**
         * Fills the plain text fields first, then builds the two date lines, then applies the
         * status-specific layout.
         */
        fun bindItems(data: BitData) {
            with(itemView) {
                findViewById<TextView>(R.id.tvDateSubmit).text = data.bit_date
                findViewById<TextView>(R.id.tvRoute).text = data.bit_route
                // The label and the date are joined with " : ", and only the label part is made
                // bold.
                SpannableString(
                    context.getString(R.string.travel_date) + " : " + data.bit_start
                ).let {
                    // The span runs from 0 to the label's length. For an 11-character label,
                    // characters 0 to 10 are bold, and " : " plus bit_start stay regular;
                    // EXCLUSIVE_EXCLUSIVE stops the bold from spreading onto text inserted at
                    // either edge.
                    it.setSpan(
                        StyleSpan(Typeface.BOLD),
                        0,
                        context.getString(R.string.travel_date).length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    findViewById<TextView>(R.id.tvTravelDate).text = it
                }

                SpannableString(
                    context.getString(R.string.return_date) + " : " + data.bit_end
                ).let {
                    it.setSpan(
                        StyleSpan(Typeface.BOLD),
                        0,
                        context.getString(R.string.return_date).length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    findViewById<TextView>(R.id.tvReturnDate).text = it
                }

                findViewById<TextView>(R.id.tvDescription).text = data.bit_description

                // RecyclerView reuses rows, so each branch sets visibility and styling explicitly;
                // a view that a branch leaves alone keeps the state from the previous item. Unknown
                // statuses change nothing at all.
                when (data.bit_status) {
                    // Rejected: the approver text comes from the entry with approved_status 0, all
                    // action buttons are hidden, and the reason title and note are shown.
                    0 -> {
                        setApprover(data, this, 0)
                        findViewById<RelativeLayout>(R.id.statusWrapper).setBackgroundResource(R.drawable.bg_red_reject)
                        findViewById<ImageView>(R.id.statusIcon).setBackgroundResource(R.drawable.ic_reject)
                        findViewById<TextView>(R.id.statusName).setTextColor(
                            context.resources.getColor(R.color.redRejectSolroren)
                        )
                        findViewById<LinearLayout>(R.id.moreContainer).visibility = View.GONE
                        findViewById<TextView>(R.id.statusName).text =
                            context.getString(R.string.tab_rejected)
                        findViewById<TextView>(R.id.titleRejectSubmission).text =
                            context.getString(R.string.cl_reason)
                        findViewById<TextView>(R.id.titleRejectSubmission).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.noteReject).visibility = View.VISIBLE
                    } /*Rejected*/
                    // Statuses 1 and 2 share the orange pending badge; only status 1 shows the
                    // edit and remove actions.
                    1, 2 -> {

                        findViewById<RelativeLayout>(R.id.statusWrapper).setBackgroundResource(R.drawable.bg_orange_pending)
                        findViewById<ImageView>(R.id.statusIcon).setBackgroundResource(R.drawable.ic_pending)
                        findViewById<TextView>(R.id.statusName).setTextColor(
                            context.resources.getColor(R.color.orangePendingTitleSolroren)
                        )
                        // Status 1 shows edit and remove and hides the cancel wrapper.
                        if (data.bit_status != 2) {
                            findViewById<LinearLayout>(R.id.moreContainer).visibility = View.VISIBLE
                            findViewById<View>(R.id.sepBtn).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.editBtn).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.wrapperRemoveEdit).visibility =
                                View.VISIBLE
                            findViewById<LinearLayout>(R.id.wrapperCancel).visibility = View.GONE
                        } else {

                            // For status 2, the more container stays visible but the separator and
                            // edit button are hidden. wrapperRemoveEdit and wrapperCancel are not
                            // set here, so they keep the visibility from this row's previous bind.
                            findViewById<LinearLayout>(R.id.moreContainer).visibility = View.VISIBLE
                            findViewById<View>(R.id.sepBtn).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.editBtn).visibility = View.GONE

                        }

                        // Both pending statuses take the approver whose approved_status is 2.
                        setApprover(data, this, 2)
                        findViewById<TextView>(R.id.statusName).text =
                            context.getString(R.string.tab_pending)
                        findViewById<TextView>(R.id.titleRejectSubmission).visibility = View.GONE
                        findViewById<TextView>(R.id.noteReject).visibility = View.GONE

                    } /*Pending*/
                    // Approved: blue badge, actions hidden, and no reason section.
                    3 -> {
                        setApprover(data, this, 3)
                        findViewById<RelativeLayout>(R.id.statusWrapper).setBackgroundResource(R.drawable.bg_blue_approved)
                        findViewById<ImageView>(R.id.statusIcon).setBackgroundResource(R.drawable.ic_check_blue)
                        findViewById<TextView>(R.id.statusName).setTextColor(
                            context.resources.getColor(R.color.mainSolroren)
                        )
                        findViewById<LinearLayout>(R.id.moreContainer).visibility = View.GONE
                        findViewById<TextView>(R.id.statusName).text =
                            context.getString(R.string.tab_approved)
                        findViewById<TextView>(R.id.titleRejectSubmission).visibility = View.GONE
                        findViewById<TextView>(R.id.noteReject).visibility = View.GONE
                    } /*Approved*/
                    // Revision uses the same orange badge as pending and the same edit and remove
                    // layout as status 1. Unlike pending, it shows the remark title and note,
                    // filled by setApprover from the approver with approved_status 4.
                    4 -> {
                        setApprover(data, this, 4)
                        findViewById<RelativeLayout>(R.id.statusWrapper).setBackgroundResource(R.drawable.bg_orange_pending)
                        findViewById<ImageView>(R.id.statusIcon).setBackgroundResource(R.drawable.ic_pending)
                        findViewById<TextView>(R.id.statusName).setTextColor(
                            context.resources.getColor(R.color.orangePendingTitleSolroren)
                        )
                        findViewById<LinearLayout>(R.id.moreContainer).visibility = View.VISIBLE
                        findViewById<View>(R.id.sepBtn).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.editBtn).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.wrapperRemoveEdit).visibility =
                            View.VISIBLE
                        findViewById<LinearLayout>(R.id.wrapperCancel).visibility = View.GONE

                        findViewById<TextView>(R.id.statusName).text =
                            context.getString(R.string.need_revision)
                        findViewById<TextView>(R.id.titleRejectSubmission).text =
                            context.getString(R.string.revision_remark)
                        findViewById<TextView>(R.id.titleRejectSubmission).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.noteReject).visibility = View.VISIBLE
                    } /*Revision*/
                    else -> {
                    }
                }
            }
        }

        /**
         * Dispatches by view id to the matching listener method. Unlike the approval row, this
         * holder has no time-based debounce.
         */
        override fun onClick(v: View) {
            when (v.id) {
                R.id.btnDownloadPdf -> {
                    // adapterPosition is NO_POSITION while the row is being removed or before a
                    // layout pass has placed it; indexing the list with it would fail, so such
                    // clicks are ignored. The same guard is repeated in each branch.
                    if (adapterPosition != RecyclerView.NO_POSITION)
                        mClickListener.onDownloadPdf(v, listBusinessTrip[adapterPosition], adapterPosition)
                }
                R.id.dataLayout -> {
                    if (adapterPosition != RecyclerView.NO_POSITION)
                        mClickListener.onClickItem(
                            v,
                            listBusinessTrip[adapterPosition],
                            adapterPosition
                        )
                }
                R.id.removeBtn -> {
                    if (adapterPosition != RecyclerView.NO_POSITION)
                        mClickListener.onClickRemove(
                            v,
                            listBusinessTrip[adapterPosition],
                            adapterPosition
                        )
                }
                R.id.editBtn -> {
                    if (adapterPosition != RecyclerView.NO_POSITION)
                        mClickListener.onClickEdit(
                            v,
                            listBusinessTrip[adapterPosition],
                            adapterPosition
                        )
                }
                R.id.cancelBtn -> {
                    if (adapterPosition != RecyclerView.NO_POSITION)
                        mClickListener.onClickCancel(
                            v,
                            listBusinessTrip[adapterPosition],
                            adapterPosition
                        )
                }
            }
        }
    }

    /**
     * Approval row holder. Its buttons pass approve, reject and revise decisions to the click
     * listener, and a long press on the data area goes to the long-click listener.
     */
    inner class ViewHolderApproval(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener,
        View.OnLongClickListener {

        init {
            itemView.findViewById<LinearLayout>(R.id.dataLayout).setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.rejectButton).setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.reviseButton).setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.approvedButton).setOnClickListener(this)
            // dataLayout has both a click and a long-click listener; because onLongClick returns
            // true, a long press does not also fire onClickItem.
            itemView.findViewById<LinearLayout>(R.id.dataLayout).setOnLongClickListener(this)
        }

        /**
         * Hides the decision buttons and the reject title and note, then sets the blue approved
         * badge.
         */
        private fun setApproved(itemView: View) {
            itemView.findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.titleReject).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.noteReject).visibility = View.GONE
            itemView.findViewById<RelativeLayout>(R.id.statusWrapperApproval)
                .setBackgroundResource(R.drawable.bg_blue_approved)
            itemView.findViewById<ImageView>(R.id.statusIconApproval)
                .setBackgroundResource(R.drawable.ic_check_blue)
            // Every status branch in this holder hides the status icon after setting its drawable.
            itemView.findViewById<ImageView>(R.id.statusIconApproval).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.statusNameApproval).setTextColor(
                itemView.context.resources.getColor(R.color.mainSolroren)
            )
            itemView.findViewById<TextView>(R.id.statusNameApproval).text =
                itemView.context.getString(R.string.tab_approved)
        }

        /**
         * This shows the approve, reject and revise buttons. setApproved hides them again.
         */
        private fun setPending(itemView: View) {
            itemView.findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.VISIBLE
            itemView.findViewById<RelativeLayout>(R.id.statusWrapperApproval)
                .setBackgroundResource(R.drawable.bg_orange_pending)
            itemView.findViewById<ImageView>(R.id.statusIconApproval)
                .setBackgroundResource(R.drawable.ic_pending)
            itemView.findViewById<ImageView>(R.id.statusIconApproval).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.statusNameApproval).text =
                itemView.context.getString(R.string.tab_pending)
            itemView.findViewById<TextView>(R.id.statusNameApproval).setTextColor(
                itemView.context.resources.getColor(R.color.orangePendingTitleSolroren)
            )
        }

        /**
         * The same layout steps as the submission row, using the approval layout's view ids plus
         * the requester name.
         */
        fun bindItems(data: BitData) {
            with(itemView) {
                findViewById<TextView>(R.id.tvDateSubmitApproval).text = data.bit_date
                // The approval row also shows the name field from the item.
                findViewById<TextView>(R.id.tvRequestedBy).text = data.name
                findViewById<TextView>(R.id.tvRouteApproval).text = data.bit_route

                SpannableString(
                    context.getString(R.string.travel_date) + " : " + data.bit_start
                ).let {
                    it.setSpan(
                        StyleSpan(Typeface.BOLD),
                        0,
                        context.getString(R.string.travel_date).length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    findViewById<TextView>(R.id.tvTravelDateApproval).text = it
                }


                SpannableString(
                    context.getString(R.string.return_date) + " : " + data.bit_end
                ).let {
                    it.setSpan(
                        StyleSpan(Typeface.BOLD),
                        0,
                        context.getString(R.string.return_date).length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    findViewById<TextView>(R.id.tvReturnDateApproval).text = it
                }

                findViewById<TextView>(R.id.tvDescriptionApproval).text = data.bit_description

                // Statuses outside 0 to 4 leave the status views as the previous bind left them.
                when (data.bit_status) {
                    // Rejected is set inline rather than through a helper. It hides the decision
                    // buttons, but leaves titleReject and noteReject as the previous bind left
                    // them.
                    0 -> {
                        findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.statusWrapperApproval).setBackgroundResource(R.drawable.bg_red_reject)
                        findViewById<ImageView>(R.id.statusIconApproval).setBackgroundResource(R.drawable.ic_reject)
                        findViewById<ImageView>(R.id.statusIconApproval).visibility = View.GONE
                        findViewById<TextView>(R.id.statusNameApproval).text = context.getString(R.string.tab_rejected)
                        findViewById<TextView>(R.id.statusNameApproval).setTextColor(
                            context.resources.getColor(R.color.redRejectSolroren)
                        )
                    } /*Rejected*/
                    1, 2 -> {
                        // Both pending statuses use setPending, which shows the decision buttons
                        // so the item can still be acted on.
                        setPending(this)
                    } /*Pending*/
                    3 -> {
                        setApproved(this)
                    } /*Approved*/
                    // Revision looks exactly like pending in this row, with the decision buttons
                    // visible and the pending label.
                    4 -> {
                        setPending(this)
                    } /*Need Revision*/
                }
            }
        }

        /**
         * The position check comes before the debounce, so a click on a detached row does not
         * reset mLastClickTime.
         */
        override fun onClick(v: View) {
            if (adapterPosition == RecyclerView.NO_POSITION) return
            // Ignore clicks that follow the previous one too quickly
            val currentClickTime = System.currentTimeMillis()
            // Example: if the last accepted click was at 1000 ms, a click at 1250 ms gives 250 <
            // 300 and is dropped; a click at 1310 ms gives 310 and is accepted.
            if (currentClickTime - mLastClickTime < CLICK_TIME_INTERVAL) return
            // Only accepted clicks move the timestamp, so a burst of fast taps is measured from
            // the first accepted tap, not from the latest one.
            mLastClickTime = currentClickTime
            when (v.id) {
                R.id.dataLayout -> {
                    mClickListener.onClickItem(v, listBusinessTrip[adapterPosition], adapterPosition)
                }
                R.id.rejectButton -> {
                    mClickListener.onClickReject(
                        v,
                        listBusinessTrip[adapterPosition],
                        adapterPosition
                    )
                }
                R.id.reviseButton -> {
                    mClickListener.onClickRevise(
                        v,
                        listBusinessTrip[adapterPosition],
                        adapterPosition
                    )
                }
                R.id.approvedButton -> {
                    mClickListener.onClickApprove(
                        v,
                        listBusinessTrip[adapterPosition],
                        adapterPosition
                    )
                }
            }
        }

        /**
         * Always returns true to consume the long press, even when the position is NO_POSITION and
         * no listener is called.
         */
        override fun onLongClick(v: View): Boolean {
            if (adapterPosition == RecyclerView.NO_POSITION) return true
            mLongClickListener.onLongClickItem(v, listBusinessTrip[adapterPosition], adapterPosition)
            return true
        }
    }

    override fun getItemCount(): Int = listBusinessTrip.size
    /**
     * isApproval true maps to APPROVAL (1), false to SUBMISSION (0); onCreateViewHolder inflates
     * the layout based on this value.
     */
    override fun getItemViewType(position: Int): Int {
        return if (listBusinessTrip[position].isApproval) APPROVAL else SUBMISSION
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Picks the holder type from isApproval again instead of from the holder's view type. The
        // cast holds only while an item's isApproval matches the value it had when its view type
        // was chosen.
        if (listBusinessTrip[position].isApproval) {
            (holder as BusinessTripAdapter.ViewHolderApproval).bindItems(listBusinessTrip[position])
        } else {
            (holder as BusinessTripAdapter.ViewHolder).bindItems(listBusinessTrip[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than SUBMISSION gets the approval layout and holder.
        return if (viewType == SUBMISSION) {
            // Inflating with the parent and attachToRoot false applies the parent's layout params
            // without adding the view; RecyclerView attaches it later.
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_business_trip, parent, false)
            ViewHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_business_trip_approval, parent, false)
            ViewHolderApproval(v)
        }
    }

    companion object {
        /**
         * Values returned by getItemViewType.
         */
        const val SUBMISSION = 0
        const val APPROVAL = 1
    }

    /**
     * Every method has an empty default body, so an implementer overrides only the events it
     * handles; the rest are ignored.
     */
    interface OnItemClickListener {
        fun onClickItem(view: View, item: BitData, position: Int) {}
        fun onClickRemove(view: View, item: BitData, position: Int) {}
        fun onClickEdit(view: View, item: BitData, position: Int) {}
        fun onClickCancel(view: View, item: BitData, position: Int) {}
        fun onClickReject(view: View, item: BitData, position: Int) {}
        fun onClickRevise(view: View, item: BitData, position: Int) {}
        fun onClickApprove(view: View, item: BitData, position: Int) {}
        fun onDownloadPdf(view: View, item: BitData, position: Int) {}
    }

    /**
     * Must be called before any row can be clicked, because both holders call mClickListener
     * without checking it.
     */
    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    /**
     * One abstract method, so every implementer must handle the long press.
     */
    interface OnItemLongClickListener {
        fun onLongClickItem(view: View, item: BitData, position: Int)
    }

    /**
     * Needed only if approval rows are shown, because only they call mLongClickListener.
     */
    fun setOnLongClickListener(aClickListener: OnItemLongClickListener) {
        mLongClickListener = aClickListener
    }

    /**
     * Casts the constructor list to MutableList and appends to it, so that list must be mutable at
     * runtime. Example: with 3 items, the add makes the size 4 and notifies an insert at position
     * 3, the new last index.
     */
    fun updateList(item: BitData) {
        (listBusinessTrip as MutableList<BitData>).add(item)
        notifyItemInserted(listBusinessTrip.size - 1)
    }
}
