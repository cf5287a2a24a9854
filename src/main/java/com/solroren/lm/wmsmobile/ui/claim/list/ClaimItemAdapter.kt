/*
 * Lists claim items in a RecyclerView. Rows whose newAdd flag is set get an add layout, and all
 * others get a detail layout with category, date, formatted amount, description and a nested
 * attachment list. getItemViewType, onCreateViewHolder and onBindViewHolder all branch on the same
 * flag, which keeps the holder casts valid. Taps on edit, remove or the add row go to
 * mClickListener, which must be set through setOnItemClickListener before any tap.
 */
package com.solroren.lm.wmsmobile.ui.claim.list

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.claim.ClaimItem
import com.solroren.lm.wmsmobile.ui.adapter.AttachmentClaimAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import kotlinx.android.synthetic.main.row_claim_item.view.*

class ClaimItemAdapter(private val listItem: List<ClaimItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    lateinit var mClickListener: OnItemClickListener

    override fun getItemCount(): Int {
        return listItem.size
    }

    override fun getItemViewType(position: Int): Int {
        // For example, newAdd true gives 1 (ADD) and false gives 0 (LIST).
        return if (listItem[position].newAdd) ADD else LIST
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when {
            listItem[position].newAdd -> {
                (holder as ViewHolderAdd).bindItems(listItem[position])
            }
            else -> {
                (holder as ViewHolder).bindItems(listItem[position])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            LIST -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.row_claim_item, parent, false)
                ViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.row_claim_add, parent, false)
                ViewHolderAdd(view)
            }
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        @SuppressLint("SetTextI18n")
        fun bindItems(item: ClaimItem) {
            itemView.claim_category_name.text = item.claimCategoryName
            itemView.claim_item_date.text = item.detailDateShow
            // detailValue is converted to Double, and a null currencyCode becomes an empty string
            // before AppInfo.calculateAmount formats the amount.
            itemView.claim_item_default.text = AppInfo.calculateAmount(item.detailValue.toDouble(), item.currencyCode ?: "")
            itemView.claim_item_desc.text = item.detailDescription
            // A fresh attachment adapter and layout manager are made on every bind, so a recycled
            // row never keeps the previous item's attachments.
            val attachmentAdapter = AttachmentClaimAdapter()
            itemView.attachment_rv.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.VERTICAL, false)
            itemView.attachment_rv.adapter = attachmentAdapter
            // Shows each attachment's file_name, or a single no_attachment row when the item has
            // no attachments.
            if (item.attachmentsTemp.isNotEmpty()) attachmentAdapter.setList(item.attachmentsTemp.map { it.file_name }.toMutableList())
            else attachmentAdapter.setList(mutableListOf(itemView.context.getString(R.string.no_attachment)))
        }

        init {
            itemView.remove_claim_item.setOnClickListener(this)
            itemView.edit_claim_item.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // The position is read at click time rather than captured at bind. NO_POSITION, for a
            // row being removed or not yet laid out, is ignored so listItem is never indexed with
            // -1.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when (v.id) {
                // Both callbacks receive the whole row view, not the clicked button, along with
                // the item and its current position.
                R.id.remove_claim_item -> mClickListener.onRemoveItem(itemView, listItem[adapterPosition], adapterPosition)
                R.id.edit_claim_item -> mClickListener.onClickItem(itemView, listItem[adapterPosition], adapterPosition)
            }
        }

    }

    inner class ViewHolderAdd(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * The add row binds nothing because its layout is static.
         */
        fun bindItems(item: ClaimItem) {}

        override fun onClick(v: View) {
            when {
                adapterPosition != RecyclerView.NO_POSITION -> {
                    // The clicked view is the whole row, since only itemView has this listener.
                    mClickListener.onClickAdd(v, listItem[adapterPosition], adapterPosition)
                }
            }

        }

        init {
            itemView.setOnClickListener(this)
        }
    }

    /**
     * On click listener
     */
    interface OnItemClickListener {
        fun onClickItem(view: View, item: ClaimItem, position: Int)
        fun onRemoveItem(view: View, item: ClaimItem, position: Int)
        fun onClickAdd(view: View, item: ClaimItem, position: Int)
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    companion object {
        /**
         * These values must differ, because getItemViewType and onCreateViewHolder tell the two
         * row kinds apart by them.
         */
        const val ADD = 1
        const val LIST = 0
    }

}
