/*
 * Shows business trip items in a RecyclerView using two row kinds chosen by each item's newAdd
 * flag: a plain "add" row and a detail row. Detail rows show departure and destination, a bolded
 * transport name, travel and return dates converted from yyyy-MM-dd to dd MMMM yyyy, and a nested
 * attachment list. Edit, remove and add clicks go to OnItemClickListener together with the item
 * and its adapter position. setOnItemClickListener must be called before the first click, because
 * mClickListener is lateinit and reading it unset throws UninitializedPropertyAccessException.
 */
package com.solroren.lm.wmsmobile.ui.businesstrip.list

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.BusinessTripItem
import com.solroren.lm.wmsmobile.ui.adapter.AttachmentClaimAdapter
import com.solroren.lm.wmsmobile.utilities.DateUtils

class BusinessTripItemAdapter (private val listItem: List<BusinessTripItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        return listItem.size
    }

    override fun getItemViewType(position: Int): Int {
        // A newAdd item maps to ADD (1) and every other item maps to LIST (0); onCreateViewHolder
        // uses this value to choose the layout.
        return if (listItem[position].newAdd) {
            ADD
        } else {
            LIST
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // This repeats the newAdd test from getItemViewType, so the holder created for that type
        // matches the cast; if the two tests differ, the cast throws ClassCastException.
        if (listItem[position].newAdd) {
            val viewHolder = holder as ViewHolderAdd
            viewHolder.bindItems(listItem[position])
        } else {
            val viewHolder = holder as ViewHolder
            viewHolder.bindItems(listItem[position])
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Any viewType other than LIST gets the add layout.
        if (viewType == LIST) {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.row_business_trip_item,
                parent, false
            )
            return ViewHolder(view)
        }
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.row_business_trip_add,
            parent, false
        )
        return ViewHolderAdd(view)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        fun bindItems(item: BusinessTripItem) {
            itemView.findViewById<TextView>(R.id.tvDeparture).text = item.bit_departure
            itemView.findViewById<TextView>(R.id.tvDestination).text = item.bit_destination

            // The type is lowercased and then only its first letter is uppercased, so a name "Bus"
            // with type "ROUND" gives "Bus (Round)"; a null name prints as "null".
            val info = "${item.bit_transportation_name.toString()} (${item.bit_type.toLowerCase().capitalize()})"
            val style = SpannableString(info)
            // The bold span covers exactly the name's characters, which are positions 0 to 3 in
            // "Bus (Round)". With SPAN_EXCLUSIVE_INCLUSIVE, text inserted at the span's end would
            // also become bold.
            style.setSpan(
                StyleSpan(Typeface.BOLD), 0, item.bit_transportation_name.toString().length,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE
            )
            itemView.findViewById<TextView>(R.id.tvTransportType).text = style

            // The label and the reformatted start date are joined with " : ", and the label is
            // read again below to get the bold length.
            val travelDate = "${itemView.context.getString(R.string.travel_date)} : ${DateUtils.parse(item.bit_start, "yyyy-MM-dd", "dd MMMM yyyy")}"
            val travelText = SpannableString(travelDate)
            // Only the label before " : " is bold, not the date.
            travelText.setSpan(
                StyleSpan(Typeface.BOLD), 0, itemView.context.getString(R.string.travel_date).length,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE
            )
            itemView.findViewById<TextView>(R.id.tvTravelDate).text = travelText

            val returndDate = "${itemView.context.getString(R.string.return_date)} : ${DateUtils.parse(item.bit_end, "yyyy-MM-dd", "dd MMMM yyyy")}"
            val returnText = SpannableString(returndDate)
            returnText.setSpan(
                StyleSpan(Typeface.BOLD), 0, itemView.context.getString(R.string.return_date).length,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE
            )
            itemView.findViewById<TextView>(R.id.tvReturnDate).text = returnText


            // A new attachment adapter is created and attached to this row's nested list on every
            // bind, so rows never share attachment state.
            val adAdapter = AttachmentClaimAdapter()
            adAdapter.run {
                itemView.findViewById<RecyclerView>(R.id.attachment_rv).apply {
                    layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.VERTICAL, false)
                    adapter = this@run
                }
                // When an item has no attachments, a single placeholder string from resources is
                // shown as the only nested row.
                if (item.attachments.isNotEmpty()) {
                    val attachmentNames = arrayListOf<String>()
                    for (attachment in item.attachments) {
                        attachmentNames.add(attachment)
                    }
                    adAdapter.apply {
                        setList(attachmentNames)
                    }
                }
                else {
                    var attachment = arrayListOf<String>()
                    attachment.add(itemView.context.getString(R.string.no_attachment))
                    adAdapter.apply {
                        setList(attachment)
                    }
                }
            }
        }

        override fun onClick(v: View) {
            // adapterPosition is -1 when the row is being removed or has not been laid out yet,
            // and indexing listItem with it would throw.
            if (adapterPosition == -1) return
            when (v.id) {
                R.id.edit_bit_item -> {
                    mClickListener.onClickItem(
                        itemView,
                        listItem[adapterPosition],
                        adapterPosition
                    )
                }
                R.id.remove_bit_item -> {
                    mClickListener.onRemoveItem(
                        itemView,
                        listItem[adapterPosition],
                        adapterPosition
                    )
                }
            }
        }

        /**
         * Both buttons share this holder as their listener, and onClick tells them apart by view
         * id.
         */
        init {
            itemView.findViewById<LinearLayout>(R.id.remove_bit_item).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.edit_bit_item).setOnClickListener(this)
        }
    }

    inner class ViewHolderAdd(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        /**
         * The add row shows no item data, so binding does nothing.
         */
        fun bindItems(item: BusinessTripItem) {}
        override fun onClick(v: View) {
            if (adapterPosition != -1) mClickListener.onClickAdd(
                v,
                listItem[adapterPosition],
                adapterPosition
            )
        }

        init {
            // The whole add row is the click target, so v in onClick is always itemView.
            itemView.setOnClickListener(this)
        }
    }

    // Define listener member variable
    lateinit var mClickListener: OnItemClickListener


    companion object {
        /**
         * View type codes returned by getItemViewType.
         */
        const val LIST = 0
        const val ADD = 1
    }

    // Define the listener interface
    interface OnItemClickListener {
        fun onClickAdd(view: View, item: BusinessTripItem, position: Int)
        fun onClickItem(view: View, item: BusinessTripItem, position: Int)
        fun onRemoveItem(view: View, item: BusinessTripItem, position: Int)
    }

    // Define the method that allows the parent activity/fragment to define the listener
    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        // This replaces any earlier listener, and all holders read the new one on their next
        // click.
        mClickListener = aClickListener
    }
}
