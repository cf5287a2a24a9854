/*
 * Shows a searchable list of office sites and marks one as selected. setList keeps the full list
 * in tempLists and a displayed copy in lists, flagging items whose officeSite equals the given
 * code. getFilter rebuilds lists from tempLists by case-insensitive substring match, while
 * positionSelected searches the full list for the remembered site name. Row taps go to
 * mClickListener, which must be set through setOnItemClickListener before any tap.
 */
package com.solroren.lm.wmsmobile.ui.exceptional

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.OfficeSite

class LocationAdapter : RecyclerView.Adapter<LocationAdapter.ViewHolder>() {
    private var lists = mutableListOf<OfficeSite>()
    /**
     * Unfiltered source list; getFilter always reads from here, so each query starts from all
     * items instead of narrowing the previous result.
     */
    private var tempLists = mutableListOf<OfficeSite>()
    private var searchList = mutableListOf<OfficeSite>()
    private var siteName: String = ""

    lateinit var mClickListener: OnItemClickListener

    fun getFilter(rawQuery: String) {
        searchList.clear()
        val query = rawQuery.trim()
        for (item in tempLists) {
            // Names and query are lowercased alike. An empty query keeps every item with a non-null
            // name.
            if(item.officeSite?.toLowerCase()?.contains(query.toLowerCase()) == true) {
                searchList.add(item)
            }
        }
        lists.clear()
        lists.addAll(searchList)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return lists.size
    }

    /**
     * Scans every item and keeps the last match, returning 0 when none matches, the same value as
     * a match at index 0. Example: sites [A, B, A] with siteName A give 2.
     */
    val positionSelected: Int get() {
        var index = 0
        for ((i, item) in tempLists.withIndex()) {
            if(item.officeSite == siteName) {
                index = i
            }
        }
        return index
    }

    /**
     * Clears the lists and the remembered name without notifying the view; the RecyclerView
     * refreshes on the next setList or getFilter.
     */
    fun resetList() {
        lists.clear()
        tempLists.clear()
        searchList.clear()
        siteName = ""
    }

    fun setList(listOfSigns: List<OfficeSite>, code: String?) {
        // A null code keeps the previous siteName, but isSelected is still recomputed against
        // null, so only items whose officeSite is null are marked.
        if (code != null) {
            siteName = code
        }
        listOfSigns.forEach{ item ->
            item.isSelected = item.officeSite == code
        }
        // toMutableList makes two separate lists, so filtering lists leaves tempLists and the
        // caller's list intact; the OfficeSite objects are shared.
        lists = listOfSigns.toMutableList()
        tempLists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
                LayoutInflater.from(parent.context).inflate(
                        R.layout.row_location,
                        parent,
                        false
                )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        override fun onClick(v: View) {
            // adapterPosition is NO_POSITION while the holder is being removed or rebound; the
            // check stops lists being indexed with -1.
            if(v.id == R.id.dataLayout && adapterPosition != RecyclerView.NO_POSITION) {
                mClickListener.onClickItem(itemView, lists[adapterPosition], adapterPosition)
            }
        }

        fun bindItems(item: OfficeSite) {
            itemView.findViewById<TextView>(R.id.location_name).text = item.officeSite ?: ""
            if(item.isIcon) {
                itemView.findViewById<ImageView>(R.id.select_from_map).visibility = View.VISIBLE
            } else {
                itemView.findViewById<ImageView>(R.id.select_from_map).visibility = View.GONE
            }

            if(item.isSelected) {
                itemView.findViewById<ImageView>(R.id.selected_location).visibility = View.VISIBLE
            } else {
                itemView.findViewById<ImageView>(R.id.selected_location).visibility = View.GONE
            }
        }

        init {
            itemView.findViewById<LinearLayout>(R.id.dataLayout).setOnClickListener(this)
        }
    }

    interface OnItemClickListener{
        fun onClickItem(view: View, item: OfficeSite, position: Int)
    }
}
