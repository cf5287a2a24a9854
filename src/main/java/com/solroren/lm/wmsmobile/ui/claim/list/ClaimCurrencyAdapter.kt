/*
 * Shows currency rows in a RecyclerView, with a selection mark and search by name. setList stores
 * two copies of the data: lists is what is displayed, and tempLists is the full set. getFilter
 * rebuilds lists from tempLists, and the ViewHolder reports clicks against the displayed list. The
 * click listener is lateinit, so it must be set before any row can be clicked.
 */
package com.solroren.lm.wmsmobile.ui.claim.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.claim.ClaimCurrency
import kotlinx.android.synthetic.main.row_claim_currency.view.*

class ClaimCurrencyAdapter : RecyclerView.Adapter<ClaimCurrencyAdapter.ViewHolder>() {
    // The count comes from the filtered list, so it shrinks while a search is active.
    override fun getItemCount(): Int {
        return lists.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.row_claim_currency, parent, false)
        return ViewHolder(view)
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    // If a row is clicked before setOnItemClickListener has run, reading this throws
    // UninitializedPropertyAccessException.
    lateinit var mClickListener: OnItemClickListener

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        init {
            itemView.dataLayout.setOnClickListener(this)
        }

        fun bindItems(item: ClaimCurrency) {
            itemView.claim_currency_name.text = item.currencyName
            if (item.isSelected) {
                itemView.selected_currency.visibility = View.VISIBLE
            } else {
                itemView.selected_currency.visibility = View.GONE
            }
        }

        override fun onClick(v: View) {
            when (v.id) {
                // Clicks on a row whose position is not yet known after a data change are ignored
                // instead of indexing lists with -1.
                R.id.dataLayout -> if (adapterPosition != RecyclerView.NO_POSITION) {
                    // The position is an index into the filtered list: with a full list of [A, B,
                    // C] filtered down to [C], clicking C reports 0, not 2.
                    mClickListener.onClickItem(itemView, lists[adapterPosition], adapterPosition)
                }
            }
        }
    }

    interface OnItemClickListener {
        fun onClickItem(view: View, item: ClaimCurrency, position: Int)
    }

    private var lists: MutableList<ClaimCurrency> = mutableListOf()
    private var tempLists: MutableList<ClaimCurrency> = mutableListOf()
    private val searchList = mutableListOf<ClaimCurrency>()
    private var codeCurrency: String = ""

    // Only the names are lowercased, so the query must already be lowercase: "usd" matches "USD",
    // but "USD" matches nothing. An empty query matches every item.
    fun getFilter(query: String) {

        searchList.clear()

        // Filtering starts from tempLists, so each query searches the full set rather than the
        // previous result.
        tempLists.forEach {
            if (it.currencyName.toLowerCase().contains(query)) {
                searchList.add(it)
            }
        }
        lists.clear()
        lists.addAll(searchList)
        notifyDataSetChanged()
    }

    // Returns the last index in the full list whose name equals codeCurrency, or 0 when none
    // match, which cannot be told apart from a match at the first row.
    fun getPositionSelected(): Int {
        var position = 0
        tempLists.forEachIndexed { index, claimCurrency ->
            if (claimCurrency.currencyName == codeCurrency) {
                position = index
            }
        }
        return position
    }

    fun resetList() {
        lists.clear()
        tempLists.clear()
        searchList.clear()

        codeCurrency = ""
    }

    // A null code leaves codeCurrency from an earlier call unchanged, but the selection marks are
    // still recomputed against the code passed here.
    fun setList(listOfSigns: List<ClaimCurrency>, code: String?) {
        if (code != null) {
            codeCurrency = code
        }
        // This sets isSelected on the caller's own item objects.
        listOfSigns.forEach { currency ->
            currency.isSelected = currency.currencyName == code
        }
        // Two separate copies are made so that filtering lists never removes items from tempLists.
        lists = listOfSigns.toMutableList()
        tempLists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }
}
