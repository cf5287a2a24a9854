/*
 * Binds a list of Exceptional records into a RecyclerView, using one of two row layouts per item:
 * submission rows or approval rows, chosen by the item's isApproval flag. Each holder copies the
 * record's fields into its views and shows the stored date in the app language. It then turns the
 * approvalStatus code into status colors, icons, notes and visible actions. Taps are sent by view
 * id to OnItemClickListener with the item and its position; approval rows also wait out a 300 ms
 * window between taps, and their long presses go to OnItemLongClickListener.
 */
package com.solroren.lm.wmsmobile.ui.exceptional.list

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Exceptional
import com.solroren.lm.wmsmobile.data.model.ExceptionalApprover
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds the caller's list by reference, and the positions passed to listeners index into that same
 * list, so it must not change without a matching notify call.
 */
class ExceptionalAdapter(private val exceptionals: List<Exceptional>, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Both listeners are lateinit and are only assigned by the setter methods near the end; a tap
     * that reaches onClick or onLongClick before the matching setter has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: OnItemClickListener
    lateinit var mLongClickListener: OnItemLongClickListener

    /**
     * Shared by every approval row, so the debounce window covers the whole list, not one row; it
     * starts when the adapter is built, so a tap within 300 ms of creating the adapter is dropped
     * too.
     */
    private var mLastClickTime: Long = System.currentTimeMillis()
    /**
     * Minimum gap in milliseconds between two accepted approval-row taps.
     */
    private val CLICK_TIME_INTERVAL: Long = 300

    override fun getItemCount() = exceptionals.size

    /**
     * Example: an item with isApproval true yields APPROVAL (1), which onCreateViewHolder maps to
     * the approval layout.
     */
    override fun getItemViewType(position: Int): Int {
        return if (exceptionals[position].isApproval){
            APPROVAL
        } else {
            SUBMISSION
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast relies on this test agreeing with getItemViewType for the same position; both
        // read isApproval, so the holder type matches as long as the flag does not change between
        // creation and binding.
        if (exceptionals[position].isApproval ){
            (holder as ExceptionalAdapter.ViewHolderApproval).bindItems(exceptionals[position])
        } else {
            (holder as ExceptionalAdapter.ViewHolder).bindItems(exceptionals[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // Only SUBMISSION gets the submission layout; any other view type, APPROVAL included,
        // falls to the approval layout. Passing attachToRoot false lets RecyclerView attach the
        // row itself.
        if (viewType == SUBMISSION) {
            return ViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.row_exceptional,
                    parent,
                    false
                )
            )
        } else {
            return ViewHolderApproval(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.row_exceptional_approval,
                    parent,
                    false
                )
            )
        }
    }

    /**
     * Every callback has an empty default body, so an implementer overrides only the actions it
     * handles; submission rows fire item, remove, edit and more, and approval rows fire item,
     * approve, reject and revise.
     */
    interface OnItemClickListener {
        fun onClickItem(view: View, item: Exceptional, position: Int) {}
        fun onClickRemove(view: View, item: Exceptional, position: Int) {}
        fun onClickEdit(view: View, item: Exceptional, position: Int) {}
        fun onClickMore(view: View, item: Exceptional, position: Int) {}
        fun onClickApprove(view: View, item: Exceptional, position: Int) {}
        fun onClickReject(view: View, item: Exceptional, position: Int) {}
        fun onClickRevise(view: View, item: Exceptional, position: Int) {}
    }

    interface OnItemLongClickListener {
        /**
         * Has no default body, so every implementer must supply it; only approval rows call it.
         */
        fun onLongClickItem(view: View, item: Exceptional, position: Int)
    }

    // YANG DIPAKE BUAT TAMPILAN UI/FITUR SUBMISSION
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * One holder instance is the click listener for all four views, and onClick tells them
         * apart by view id; listeners are attached once per created holder, not on each bind.
         */
        init {
            itemView.findViewById<RelativeLayout>(R.id.moreButton).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.dataLayout).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.removeBtn).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.editBtn).setOnClickListener(this)
        }

        /**
         * Walks every approver and overwrites the same two TextViews on each status match, so with
         * several matches the last one in the list wins; with no match or a null list the views
         * keep whatever text the recycled row left there.
         */
        private fun setApprover(exceptional: Exceptional, itemView: View, status: Int) {
            exceptional.listApprover?.let {
                for (approver in it){
                    if (approver.statusApprover == status) {
                        itemView.findViewById<TextView>(R.id.tvNameApprover1).text = approver.nameApprover
                        itemView.findViewById<TextView>(R.id.noteReject).text = approver.noteApprover
                    }
                }
            }
        }

        /**
         * Binds one submission row: plain text fields first, then the localized date, then the
         * views chosen by approvalStatus.
         */
        @SuppressLint("SetTextI18n", "SimpleDateFormat")
        fun bindItems(exceptional: Exceptional) {
            itemView.findViewById<TextView>(R.id.tvExceptionalType).text = exceptional.type
            itemView.findViewById<TextView>(R.id.tvDescription).text = exceptional.description
            itemView.findViewById<TextView>(R.id.tvExcStart).text = exceptional.timeStart
            itemView.findViewById<TextView>(R.id.tvExcEnd).text = exceptional.timeEnd
            // subSequence(5, length) drops the first five characters; for a 12-character createdAt
            // it shows characters 5 to 11, and a value shorter than five characters throws. A null
            // createdAt sets null text.
            itemView.findViewById<TextView>(R.id.tvSubmitDate).text = exceptional.createdAt?.subSequence(5, exceptional.createdAt.length)

            // datePickerFormat
            val inFmt = SimpleDateFormat("EEE, dd MMM yyyy", Locale.US)
            // Parsing uses US names, so the stored date must be in this English pattern or parse
            // throws ParseException; the same pattern is then formatted in the AppInfo language,
            // so day and month names appear in that language.
            val date = inFmt.parse(exceptional.date) as Date
            val outFmt = SimpleDateFormat("EEE, dd MMM yyyy", Locale(AppInfo.getLanguage(itemView.context!!)))
            itemView.findViewById<TextView>(R.id.tvDateSubmit).text = outFmt.format(date)

            // Null or any code outside 0 to 4 matches no branch, so the status views keep the
            // recycled row's previous state.
            when (exceptional.approvalStatus?.toInt()) {
                // Rejected: edit and more actions are hidden, the approver with status 0 supplies
                // the name and note, and the note title uses the reject-note string.
                0 -> {
                    itemView.findViewById<RelativeLayout>(R.id.statusWrapper).setBackgroundResource(R.drawable.bg_red_reject)
                    itemView.findViewById<ImageView>(R.id.statusIcon).setBackgroundResource(R.drawable.ic_reject)
                    itemView.findViewById<LinearLayout>(R.id.moreContainer).visibility = View.GONE
                    itemView.findViewById<View>(R.id.sepBtn).visibility = View.GONE
                    itemView.findViewById<LinearLayout>(R.id.editBtn).visibility = View.GONE
                    setApprover(exceptional, this@ViewHolder.itemView, 0)
                    itemView.findViewById<TextView>(R.id.statusName).text = itemView.context.getString(R.string.tab_rejected)
                    itemView.findViewById<TextView>(R.id.statusName).setTextColor(
                            itemView.context.resources.getColor(R.color.redRejectSolroren)
                    )
                    itemView.findViewById<TextView>(R.id.titleRejectSubmission).text = itemView.context.getString(R.string.ot_reject_note)
                    itemView.findViewById<TextView>(R.id.titleRejectSubmission).visibility = View.VISIBLE // Reject Title
                    itemView.findViewById<TextView>(R.id.noteReject).visibility = View.VISIBLE // Reject Note
                }
                // Code 1 shows the pending look with edit and more available; the approver text
                // comes from an entry with status 2, not 1.
                1 -> {
                    itemView.findViewById<RelativeLayout>(R.id.statusWrapper).setBackgroundResource(R.drawable.bg_orange_pending)
                    itemView.findViewById<ImageView>(R.id.statusIcon).setBackgroundResource(R.drawable.ic_pending)
                    itemView.findViewById<TextView>(R.id.statusName).setTextColor(
                            itemView.context.resources.getColor(R.color.orangePendingTitleSolroren)
                    )
                    itemView.findViewById<LinearLayout>(R.id.moreContainer).visibility = View.VISIBLE
                    itemView.findViewById<View>(R.id.sepBtn).visibility = View.VISIBLE
                    itemView.findViewById<LinearLayout>(R.id.editBtn).visibility = View.VISIBLE
                    setApprover(exceptional, this@ViewHolder.itemView, 2)
                    itemView.findViewById<TextView>(R.id.statusName).text = itemView.context.getString(R.string.tab_pending)
                    itemView.findViewById<TextView>(R.id.titleRejectSubmission).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.noteReject).visibility = View.GONE // Reject Note
                }
                // Same pending look as code 1, but sepBtn and editBtn are hidden, so only the more
                // action remains.
                2 -> {
                    itemView.findViewById<RelativeLayout>(R.id.statusWrapper).setBackgroundResource(R.drawable.bg_orange_pending)
                    itemView.findViewById<ImageView>(R.id.statusIcon).setBackgroundResource(R.drawable.ic_pending)
                    itemView.findViewById<TextView>(R.id.statusName).setTextColor(
                            itemView.context.resources.getColor(R.color.orangePendingTitleSolroren)
                    )
                    itemView.findViewById<LinearLayout>(R.id.moreContainer).visibility = View.VISIBLE
                    itemView.findViewById<View>(R.id.sepBtn).visibility = View.GONE
                    itemView.findViewById<LinearLayout>(R.id.editBtn).visibility = View.GONE
                    setApprover(exceptional, this@ViewHolder.itemView, 2)
                    itemView.findViewById<TextView>(R.id.statusName).text = itemView.context.getString(R.string.tab_pending)
                    itemView.findViewById<TextView>(R.id.titleRejectSubmission).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.noteReject).visibility = View.GONE // Reject Note
                }
                // Approved: every action and both note views are hidden, and the name comes from
                // the approver with status 3.
                3 -> {
                    itemView.findViewById<RelativeLayout>(R.id.statusWrapper).setBackgroundResource(R.drawable.bg_blue_approved)
                    itemView.findViewById<ImageView>(R.id.statusIcon).setBackgroundResource(R.drawable.ic_check_blue)
                    itemView.findViewById<LinearLayout>(R.id.moreContainer).visibility = View.GONE
                    itemView.findViewById<View>(R.id.sepBtn).visibility = View.GONE
                    itemView.findViewById<LinearLayout>(R.id.editBtn).visibility = View.GONE
                    setApprover(exceptional, this@ViewHolder.itemView, 3)
                    itemView.findViewById<TextView>(R.id.statusName).text = itemView.context.getString(R.string.tab_approved)
                    itemView.findViewById<TextView>(R.id.statusName).setTextColor(
                            itemView.context.resources.getColor(R.color.mainSolroren)
                    )
                    itemView.findViewById<TextView>(R.id.titleRejectSubmission).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.noteReject).visibility = View.GONE // Reject Note
                }
                // Needs revision: pending colors, edit and more shown, and the same note views as
                // rejection, reused with the revision-remark title and the status 4 approver's
                // note.
                4 -> {
                    itemView.findViewById<RelativeLayout>(R.id.statusWrapper).setBackgroundResource(R.drawable.bg_orange_pending)
                    itemView.findViewById<ImageView>(R.id.statusIcon).setBackgroundResource(R.drawable.ic_pending)
                    itemView.findViewById<TextView>(R.id.statusName).setTextColor(
                            itemView.context.resources.getColor(R.color.orangePendingTitleSolroren)
                    )
                    itemView.findViewById<LinearLayout>(R.id.moreContainer).visibility = View.VISIBLE
                    itemView.findViewById<View>(R.id.sepBtn).visibility = View.VISIBLE
                    itemView.findViewById<LinearLayout>(R.id.editBtn).visibility = View.VISIBLE
                    setApprover(exceptional, this@ViewHolder.itemView, 4)
                    itemView.findViewById<TextView>(R.id.statusName).text = itemView.context.getString(R.string.need_revision)
                    itemView.findViewById<TextView>(R.id.titleRejectSubmission).text = itemView.context.getString(R.string.revision_remark)
                    itemView.findViewById<TextView>(R.id.titleRejectSubmission).visibility = View.VISIBLE // Reject Title
                    itemView.findViewById<TextView>(R.id.noteReject).visibility = View.VISIBLE // Reject Note
                }
            }
        }

        /**
         * Submission taps are not debounced. adapterPosition is NO_POSITION while the row is being
         * removed or before layout, and then the tap is ignored rather than indexing the list with
         * -1.
         */
        override fun onClick(v: View) {
            when (v.id) {
                R.id.dataLayout -> if (adapterPosition != RecyclerView.NO_POSITION) {
                    mClickListener.onClickItem(v, exceptionals[adapterPosition], adapterPosition)
                }
                R.id.removeBtn -> if (adapterPosition != RecyclerView.NO_POSITION) {
                    mClickListener.onClickRemove(v, exceptionals[adapterPosition], adapterPosition)
                }
                R.id.editBtn -> if (adapterPosition != RecyclerView.NO_POSITION) {
                    mClickListener.onClickEdit(v, exceptionals[adapterPosition], adapterPosition)
                }
                R.id.moreButton -> if (adapterPosition != RecyclerView.NO_POSITION) {
                    mClickListener.onClickMore(v, exceptionals[adapterPosition], adapterPosition)
                }
            }
        }
    }

    // YANG DIPAKE BUAT TAMPILAN UI/FITUR APPROVAL
    inner class ViewHolderApproval(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
        /**
         * Four views share this holder as their click listener, and dataLayout also gets it as
         * long-click listener.
         */
        init {
            itemView.findViewById<LinearLayout>(R.id.dataLayout).setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.rejectButtonExc).setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.reviseButtonExc).setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.approvedButtonExc).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.dataLayout).setOnLongClickListener(this)
        }

        /**
         * Keeps the approver entries whose id equals the current account id. Both !! throw when
         * listApprover or accountId is null, and toInt throws on a non-numeric id. Callers treat
         * an empty result as not approved.
         */
        private fun getSelfApprover(exceptional: Exceptional): List<ExceptionalApprover> {
            // The account id is read from PrefsHelperB on every call and compared after parsing to
            // Int; for example, accountId "42" matches an entry whose idApprover is 42. bindItems
            // calls this several times per bind, and each call runs a fresh filter.
            return exceptional.listApprover!!.filter {
                it.idApprover == PrefsHelperB.accountId!!.toInt()
            }
        }

        /**
         * Hides approvalContainer. Only setPending shows it.
         */
        private fun setApproved(itemView: View) {
            // Also shows approverContainer with the check icon and hides both reject views, so a
            // row reused from a rejected item loses its note.
            itemView.findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.GONE
            itemView.findViewById<LinearLayout>(R.id.approverContainer).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.approverDateIcon).setBackgroundResource(R.drawable.ic_check_blue)
            itemView.findViewById<TextView>(R.id.titleReject).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.noteReject).visibility = View.GONE
            itemView.findViewById<RelativeLayout>(R.id.statusWrapperApproval).setBackgroundResource(R.drawable.bg_blue_approved)
            itemView.findViewById<ImageView>(R.id.statusIconApproval).setBackgroundResource(R.drawable.ic_check_blue)
            itemView.findViewById<ImageView>(R.id.statusIconApproval).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.statusNameApproval).text = itemView.context.getString(R.string.tab_approved)
            itemView.findViewById<TextView>(R.id.statusNameApproval).setTextColor(
                    itemView.context.resources.getColor(R.color.mainSolroren)
            )
        }

        /**
         * Unlike setApproved, leaves approverContainer, titleReject and noteReject untouched, so
         * they keep whatever the previous bind of this holder set.
         */
        private fun setPending(itemView: View) {
            itemView.findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.VISIBLE
            itemView.findViewById<RelativeLayout>(R.id.statusWrapperApproval).setBackgroundResource(R.drawable.bg_orange_pending)
            itemView.findViewById<ImageView>(R.id.statusIconApproval).setBackgroundResource(R.drawable.ic_pending)
            itemView.findViewById<ImageView>(R.id.statusIconApproval).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.statusNameApproval).text = itemView.context.getString(R.string.tab_pending)
            itemView.findViewById<TextView>(R.id.statusNameApproval).setTextColor(
                    itemView.context.resources.getColor(R.color.orangePendingTitleSolroren)
            )
        }

        /**
         * Selected state: the green badge with its icon visible, and approvalContainer hidden.
         */
        private fun setSelected(itemView: View) {
            itemView.findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.GONE
            itemView.findViewById<RelativeLayout>(R.id.statusWrapperApproval).setBackgroundResource(R.drawable.bg_green_selected)
            itemView.findViewById<ImageView>(R.id.statusIconApproval).setBackgroundResource(R.drawable.ic_check_green)
            itemView.findViewById<ImageView>(R.id.statusIconApproval).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.statusNameApproval).text = itemView.context.getString(R.string.selected)
            itemView.findViewById<TextView>(R.id.statusNameApproval).setTextColor(
                    itemView.context.resources.getColor(R.color.greenSolroren)
            )
        }

        /**
         * Binds one approval row: requester fields, localized date, description, this account's
         * approver entry, then the status look.
         */
        @SuppressLint("SetTextI18n", "SimpleDateFormat")
        fun bindItems(exceptional: Exceptional) {
            itemView.findViewById<TextView>(R.id.tvExceptionalType).text = exceptional.type // Exceptional Type
            itemView.findViewById<TextView>(R.id.tvExcStart).text = exceptional.timeStart // Time Start
            itemView.findViewById<TextView>(R.id.tvExcEnd).text = exceptional.timeEnd // Time End
            // Same five-character cut as on submission rows, with the same short-string and null
            // cases.
            itemView.findViewById<TextView>(R.id.tvSubmitDate).text = exceptional.createdAt?.subSequence(5, exceptional.createdAt.length) // Time Requester
            itemView.findViewById<TextView>(R.id.tvNameRequester).text = exceptional.nameUser // Name Requester

            // datePickerFormat
            val inFmt = SimpleDateFormat("EEE, dd MMM yyyy", Locale.US)
            val date = inFmt.parse(exceptional.date) as Date
            val outFmt = SimpleDateFormat("EEE, dd MMM yyyy", Locale(AppInfo.getLanguage(itemView.context!!)))
            itemView.findViewById<TextView>(R.id.tvDateSubmit).text = outFmt.format(date) // Date Submit

            // Only an exact empty string gets the no_remark placeholder; a null description is not
            // equal to "" and is set as is.
            if (exceptional.description != ""){
                itemView.findViewById<TextView>(R.id.tvDescriptionApproval).text = exceptional.description // Description
            } else {
                itemView.findViewById<TextView>(R.id.tvDescriptionApproval).text = itemView.context.getString(R.string.no_remark) // Description
            }

            // With no entry for this account the date shows "-" and noteReject keeps its old text.
            // The status branches below treat a missing entry for this account as not approved.
            if (getSelfApprover(exceptional).isEmpty()) {
                itemView.findViewById<TextView>(R.id.tvApproveDateApprover1).text = "-"
            } else {
                // When the account appears more than once, the first matching entry supplies the
                // note and date.
                itemView.findViewById<TextView>(R.id.noteReject).text = getSelfApprover(exceptional)[0].noteApprover
                itemView.findViewById<TextView>(R.id.tvApproveDateApprover1).text = getSelfApprover(exceptional)[0].dateApprover // Date Each Approver
            }

            // For codes 1, 2 and 4 the outcome is chosen in order: isSelected gives selected, then
            // this account's entry with status 3 gives approved, else pending. Example: code 2,
            // not selected, own entry status 2, so setPending runs. Null or other codes match no
            // branch and leave the row as the last bind set it.
            when (exceptional.approvalStatus?.toInt()) {
                1 -> {
                    if (exceptional.isSelected) {
                        setSelected(this.itemView)
                    } else {
                        if (getSelfApprover(exceptional).firstOrNull()?.statusApprover == 3) {
                            setApproved(this.itemView)
                        } else {
                            setPending(this.itemView)
                        }
                    }
                }
                2 -> {
                    if (exceptional.isSelected) {
                        setSelected(this.itemView)
                    } else {
                        if (getSelfApprover(exceptional).firstOrNull()?.statusApprover == 3) {
                            setApproved(this.itemView)
                        } else {
                            setPending(this.itemView)
                        }
                    }
                }
                // Rejected is drawn inline rather than by a helper: the reject title and note are
                // shown, and approvalContainer is hidden.
                0 -> {
                    itemView.findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.titleReject).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.noteReject).visibility = View.VISIBLE
                    itemView.findViewById<RelativeLayout>(R.id.statusWrapperApproval).setBackgroundResource(R.drawable.bg_red_reject)
                    itemView.findViewById<ImageView>(R.id.statusIconApproval).setBackgroundResource(R.drawable.ic_reject)
                    itemView.findViewById<ImageView>(R.id.statusIconApproval).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.statusNameApproval).text = itemView.context.getString(R.string.tab_rejected)
                    itemView.findViewById<TextView>(R.id.statusNameApproval).setTextColor(
                            itemView.context.resources.getColor(R.color.redRejectSolroren)
                    )
                    // approverContainer is hidden when this account's entry has status 3, shown
                    // otherwise.
                    if (getSelfApprover(exceptional).firstOrNull()?.statusApprover == 3)
                        itemView.findViewById<LinearLayout>(R.id.approverContainer).visibility = View.GONE
                    else
                        itemView.findViewById<LinearLayout>(R.id.approverContainer).visibility = View.VISIBLE
                }
                // Code 3 shows approved regardless of isSelected or this account's entry.
                3 -> {
                    setApproved(this.itemView)
                }
                4 -> {
                    if (exceptional.isSelected) {
                        setSelected(this.itemView)
                    } else {
                        if (getSelfApprover(exceptional).firstOrNull()?.statusApprover == 3) {
                            setApproved(this.itemView)
                        } else {
                            setPending(this.itemView)
                        }
                    }
                }
            }
        }

        /**
         * Debounce example: with the last accepted tap at 1000 ms, a tap at 1200 ms has elapsed
         * 200 < 300 and is dropped without updating mLastClickTime, so a tap at 1350 ms (elapsed
         * 350) goes through.
         */
        override fun onClick(v: View) {
            val currentClickTime = System.currentTimeMillis()
            // ceklis duration
            val elapsedTime = currentClickTime - mLastClickTime
            // kecualikan terlalu cepat klik
            if (elapsedTime < CLICK_TIME_INTERVAL) {
                return
            }
            mLastClickTime = currentClickTime

            when (v.id) {
                R.id.dataLayout -> if (adapterPosition != RecyclerView.NO_POSITION) {
                    mClickListener.onClickItem(v, exceptionals[adapterPosition], adapterPosition)
                }
                R.id.approvedButtonExc -> if (adapterPosition != RecyclerView.NO_POSITION) {
                    mClickListener.onClickApprove(v, exceptionals[adapterPosition], adapterPosition)
                }
                R.id.rejectButtonExc -> if (adapterPosition != RecyclerView.NO_POSITION) {
                    mClickListener.onClickReject(v, exceptionals[adapterPosition], adapterPosition)
                }
                R.id.reviseButtonExc -> if (adapterPosition != RecyclerView.NO_POSITION) {
                    mClickListener.onClickRevise(v, exceptionals[adapterPosition], adapterPosition)
                }
            }
        }

        /**
         * Not debounced. Skipped at NO_POSITION. Returning true consumes the long press,
         * so no click is delivered for the same touch.
         */
        override fun onLongClick(v: View): Boolean {
            if (adapterPosition != RecyclerView.NO_POSITION) {
                mLongClickListener.onLongClickItem(v, exceptionals[adapterPosition], adapterPosition)
            }
            return true
        }
    }

    /**
     * Must run before any row can be tapped; a later call replaces the earlier listener.
     */
    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    /**
     * Needed only when approval rows are shown, since only they call the long-click listener.
     */
    fun setOnLongClickListener(aClickListener: OnItemLongClickListener) {
        mLongClickListener = aClickListener
    }

    /**
     * Appends to the end and notifies only that position: with 3 items, the new one lands at index
     * 3 (size 4 minus 1), so existing rows are not rebound. The cast does not check mutability on
     * the JVM, so the constructor list must support add, or add throws
     * UnsupportedOperationException.
     */
    fun updateList(item: Exceptional) {
        (exceptionals as MutableList<Exceptional>).add(item)
        notifyItemInserted(exceptionals.size -1)
    }

    /**
     * View-type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    companion object {
        const val SUBMISSION = 0
        const val APPROVAL = 1
    }
}
