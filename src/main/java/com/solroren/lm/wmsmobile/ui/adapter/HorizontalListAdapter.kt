/*
 * Feeds a RecyclerView with a row of HorizontalItem chips and styles each one as selected or not
 * from its isSelected flag. setList copies the given items into the adapter's own list and
 * clearList empties it, and both redraw everything. Each holder listens for taps on its root
 * layout and reports the item and its adapter position to mClickListener, which must be set
 * through setOnItemClickListener before the first tap.
 */
package com.solroren.lm.wmsmobile.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.HorizontalItem

class HorizontalListAdapter(private val context: Context?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Owned by the adapter and changed only through setList and clearList.
     */
    private var items:MutableList<HorizontalItem> = ArrayList()
    lateinit var mClickListener: OnItemClickListener

    fun clearList(){
        items.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates ViewHolderList.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolderList).bindItems(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_horizontal_item, parent, false)
        return ViewHolderList(v)
    }

    fun setList(listOfSigns: List<HorizontalItem>) {
        // toMutableList makes a new list, so later changes to the caller's list, selection flags
        // aside, reach the adapter only through another setList call.
        this.items = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    inner class ViewHolderList(itemView: View):RecyclerView.ViewHolder(itemView), View.OnClickListener{
        override fun onClick(v: View) {
            when (v.id) {
                R.id.rootItemHorizontal -> {
                    // The position is looked up when the tap happens, not when the row is bound,
                    // so a recycled holder still reports its current item. NO_POSITION comes up
                    // while the item is being removed or a layout is pending, and such taps are
                    // dropped.
                    val position = adapterPosition
                    if (position == RecyclerView.NO_POSITION) return
                    mClickListener.onClickItem(v, items[position], position)

                }
            }
        }
        init{
            // The listener is registered once for each holder, and the same holder is reused
            // across binds.
            itemView.findViewById<LinearLayout>(R.id.rootItemHorizontal).setOnClickListener(this)
        }
        fun bindItems(item: HorizontalItem) {
            itemView.findViewById<TextView>(R.id.tvItem).text = item.title
            if(item.isSelected){
                // A selected item shows white text on a filled background; an unselected one shows
                // mainSolroren text on an outlined background.
                itemView.findViewById<TextView>(R.id.tvItem).setTextColor(itemView.context.resources.getColor(R.color.white))
                itemView.findViewById<LinearLayout>(R.id.rootItemHorizontal).setBackgroundResource(R.drawable.cornerfull_stroke_blue_filled_40dp)
            }else {
                itemView.findViewById<TextView>(R.id.tvItem).setTextColor(itemView.context.resources.getColor(R.color.mainSolroren))
                itemView.findViewById<LinearLayout>(R.id.rootItemHorizontal).setBackgroundResource(R.drawable.cornerfull_stroke_blue_40dp)
            }
            // The padding is set after the background because a background drawable that has its
            // own padding replaces the view's padding. The values are raw pixels.
            itemView.findViewById<LinearLayout>(R.id.rootItemHorizontal).setPadding(48,24,48,24)
        }
    }

    // Define the listener interface
    interface OnItemClickListener {

        fun onClickItem(v: View, item: HorizontalItem, position:Int)
    }

    // Define the method that allows the parent activity or fragment to define the listener
    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }
}
