/*
 * Shows a list of task boards as collapsible rows and lets the user reorder the boards by dragging
 * them. Expanding a row builds a nested TaskExpandableItemAdapter inside that row, with its own
 * ItemTouchHelper. Collapsing the row removes the nested list again, so each expansion starts
 * fresh from the board's boardItem. Clicks, loads and drags in a nested list go to mClickListener,
 * tagged with the board's current adapterPosition as the column. setOnItemClickListener has to be
 * called before any click or drag reaches the adapter.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.TaskBoard
import com.solroren.lm.wmsmobile.data.model.TaskItem
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.ItemTouchHelperAdapter
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.ItemTouchHelperViewHolder
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.OnStartDragListener
import com.solroren.lm.wmsmobile.ui.task.itemtouchhelper.SimpleItemTouchHelperCallback
import com.wang.avi.AVLoadingIndicatorView

import java.util.ArrayList
import java.util.Collections

import kotlinx.android.synthetic.main.row_expand_item.view.*

import net.cachapa.expandablelayout.ExpandableLayout

class TaskExpandableAdapter(
    val context: Context?,
    private val mDragStartListener: OnStartDragListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() ,
    ItemTouchHelperAdapter {

    /**
     * Declared lateinit, so any click or drag callback that runs before setOnItemClickListener
     * throws UninitializedPropertyAccessException.
     */
    lateinit var mClickListener : OnItemClickListener
    /**
     * Board rows in display order: setList replaces the list, onItemMove swaps entries, and the
     * expand handlers change each board's isExpanded flag in place.
     */
    private var items : MutableList<TaskBoard> = ArrayList()

    // Each row gets its own view type
    override fun getItemViewType(position: Int): Int = position

    override fun onItemDismiss(position: Int) {
    }

    /**
     * toMutableList makes a new list, so later swaps do not reorder the caller's list. The
     * TaskBoard objects are still shared, so isExpanded changes show up in both lists.
     */
    fun setList(listOfSigns: List<TaskBoard>) {
        items = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener){
        mClickListener = aClickListener
    }

    fun changeListItem(adapter: TaskExpandableItemAdapter?, position: Int){
        adapter?.changeList(position)
    }

    /**
     * Flips only the flag and then rebinds every row, because bindItems is what builds or tears
     * down the nested list from that flag.
     */
    private fun setExpanded(view: View,item: TaskBoard, adapterPosition: Int) {
        items[adapterPosition].isExpanded = !items[adapterPosition].isExpanded
        notifyDataSetChanged()
    }

    /**
     * Leaves exactly the board at position expanded. For example, position 2 with four boards sets
     * the flags to false, false, true, false. A position outside the list collapses every board.
     */
    fun addListItem(position: Int){
        notifyItemChanged(position)
        for ((i,o) in items.withIndex()){
            o.isExpanded = i == position
        }
        notifyDataSetChanged()
    }

    /**
     * Hides the row's load-more footer before handing the new item to the nested adapter.
     */
    fun updateListItem(view: View?, adapter: TaskExpandableItemAdapter?, item: TaskItem){
        view?.findViewById<LinearLayout>(R.id.task_item_load_more)?.visibility = View.GONE
        adapter?.updateList(item)
    }

    fun updateListItem(position: Int){
        notifyItemChanged(position)
    }

    /**
     * Reverses what onClickLoad does: the "load more" text comes back and the spinner is hidden.
     */
    fun dismissLoad(view: View?, adapter: TaskExpandableItemAdapter?){
        view?.findViewById<TextView>(R.id.task_item_load_more_text)?.visibility = View.VISIBLE
        view?.findViewById<AVLoadingIndicatorView>(R.id.task_item_load_more_icon)?.visibility = View.GONE
        adapter?.dismissLoad()
    }

    fun clearList(){
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * Every method has an empty default body, so an implementer only overrides the events it cares
     * about. In the list variants, column is the board's position.
     */
    interface OnItemClickListener{
        fun onClickEdit(view: View, item: TaskBoard, position: Int){

        }
        fun onDragEnd(view: View, items: List<TaskBoard>, position: Int){

        }
        fun onClickItemList(view: View, item: TaskItem, position: Int, column: Int, adapter: TaskExpandableItemAdapter?){
        }
        fun onClickMoreList(view: View, item: TaskItem, position: Int,column: Int, adapter: TaskExpandableItemAdapter?){
        }
        fun onClickLoadList(view: View, item: TaskItem, position: Int,column: Int, adapter: TaskExpandableItemAdapter?){
        }
        fun onDragEndList(item: TaskItem, items: List<TaskItem>, position: Int,column: Int){
        }
    }

    /**
     * Also acts as an OnStartDragListener, because the nested adapter receives this holder and
     * asks it to start dragging inner items with this row's own helper.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener ,
        View.OnTouchListener ,
        ExpandableLayout.OnExpansionUpdateListener,
        ItemTouchHelperViewHolder,
        OnStartDragListener
    {

        // Touch helper for the nested list only; it is created when the row is expanded and no
        // nested adapter is attached yet.
        private var mItemTouchHelper: ItemTouchHelper? = null

        init {
            itemView.expand_button.setOnClickListener(this)
            itemView.expand_edit.setOnClickListener(this)
            itemView.expandable_handle.setOnTouchListener(this)
        }

        @SuppressLint("SetTextI18n")
        fun bindItems(item: TaskBoard){

            // false skips the animation, so a recycled row snaps straight to its board's state.
            itemView.expandable_layout.setExpanded(item.isExpanded,false)

            if (!item.isExpanded){
                itemView.context?.let {
                    itemView.expand_icon.rotation = 270F
                    itemView.expand_icon.setBackgroundResource(R.drawable.ic_arrow_down_black)
                    itemView.expand_title.setTextColor(it.resources.getColor(R.color.black))
                    // Dropping both the adapter and the layout manager lets a later expansion
                    // build a new adapter from the board's current items.
                    if (itemView.item_task_rv.adapter != null){
                        itemView.item_task_rv.layoutManager = null
                        itemView.item_task_rv.adapter = null
                    }
                }
            }else{
                itemView.context?.let {
                    itemView.expand_icon.rotation = 0F
                    itemView.expand_icon.setBackgroundResource(R.drawable.ic_arrow_down_blue)
                    itemView.expand_title.setTextColor(it.resources.getColor(R.color.mainSolroren))
                    // This guard stops every rebind of an expanded row from rebuilding its nested
                    // list, for example the full rebind that setExpanded triggers.
                    if (itemView.item_task_rv.adapter == null) {
                        val adapter = TaskExpandableItemAdapter(itemView.context,item.boardTotal,item.boardLimit,this)
                        adapter.setList(item.boardItem)
                        adapter.setOnItemClickListener(object : TaskExpandableItemAdapter.OnItemClickListener{
                            override fun onDragEnd(
                                item: TaskItem,
                                items: MutableList<TaskItem>,
                                position: Int
                            ) {
                                // adapterPosition is read when the event fires, not when the row
                                // was bound, so the column stays correct after boards are
                                // reordered.
                                mClickListener.onDragEndList(item, items, position, adapterPosition)
                            }

                            override fun onClickItem(
                                view: View,
                                item: TaskItem,
                                position: Int
                            ) {
                                mClickListener.onClickItemList(view, item, position, adapterPosition, adapter)
                            }

                            override fun onClickMore(
                                view: View,
                                item: TaskItem,
                                position: Int
                            ) {
                                mClickListener.onClickMoreList(view, item, position, adapterPosition, adapter)
                            }

                            override fun onClickLoad(
                                view: View,
                                itemTask: TaskItem,
                                position: Int
                            ) {
                                // Shows the spinner in place of the label before the listener
                                // starts loading; dismissLoad switches them back.
                                view.findViewById<TextView>(R.id.task_item_load_more_text)?.visibility = View.GONE
                                view.findViewById<AVLoadingIndicatorView>(R.id.task_item_load_more_icon)?.visibility = View.VISIBLE
                                mClickListener.onClickLoadList(view, itemTask, position, adapterPosition, adapter)
                            }
                        })
                        itemView.item_task_rv.layoutManager = LinearLayoutManager(itemView.context)
                        itemView.item_task_rv.adapter = adapter

                        val callback = SimpleItemTouchHelperCallback(adapter)
                        mItemTouchHelper = ItemTouchHelper(callback)
                        mItemTouchHelper?.attachToRecyclerView(itemView.item_task_rv)
                    }
                }
            }

            itemView.expand_title.text = item.boardName
            // The count comes from boardTotal, not from how many items are already in boardItem.
            itemView.expand_count.text = item.boardTotal.toString()
        }

        override fun onClick(v: View?) {
            // Returns early when the row is being laid out or removed, because indexing items with
            // NO_POSITION (-1) would throw.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            v?.let {
                when(it.id) {
                    R.id.expand_button -> {
                        setExpanded(itemView,items[adapterPosition], adapterPosition)
                    }
                    R.id.expand_edit -> mClickListener.onClickEdit(itemView,items[adapterPosition], adapterPosition)
                }
            }
        }

        override fun onItemSelected() {
        }

        // Runs when the drag of this row is released, and reports the whole reordered board list
        // along with the row's final position.
        override fun onItemClear() {
            mClickListener.onDragEnd(itemView,items,adapterPosition)
        }

        override fun onExpansionUpdate(expansionFraction: Float, state: Int) {

        }

        override fun onStartDrag(viewHolder: RecyclerView.ViewHolder?) {
            viewHolder?.let {
                mItemTouchHelper?.startDrag(it)
            }
        }

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            // Returning false here and at the end leaves the touch event for other handlers.
            if (adapterPosition == RecyclerView.NO_POSITION) return false
            v?.let { handle_view ->
                if (handle_view.id == R.id.expandable_handle) {
                    // Only the first touch of a gesture starts the drag, so later move events do
                    // not restart it.
                    if (event?.action == MotionEvent.ACTION_DOWN) {
                        // Collapse the board before it gets dragged
                        items[adapterPosition].isExpanded = false
                        itemView.expand_icon.rotation = 270F
                        itemView.expand_icon.setBackgroundResource(R.drawable.ic_arrow_down_black)
                        itemView.expand_title.setTextColor(itemView.resources.getColor(R.color.black))
                        if (itemView.item_task_rv.adapter != null){
                            itemView.item_task_rv.layoutManager = null
                            itemView.item_task_rv.adapter = null
                        }
                        itemView.expandable_layout.setExpanded(false,false)
                        // Hands this holder to the listener given to the adapter, which drives
                        // dragging of the board rows.
                        mDragStartListener.onStartDrag(this)
                    }
                }
            }
            return false
        }

    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The same layout is inflated for every viewType, even though each position reports its
        // own type.
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_expand_item, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindItems(items[position])
    }

    /**
     * Collections.swap exchanges only these two entries, which matches a move between neighbouring
     * rows. For example, [A,B,C] with a move from 0 to 1 becomes [B,A,C].
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        Collections.swap(items, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
        return true
    }
}
