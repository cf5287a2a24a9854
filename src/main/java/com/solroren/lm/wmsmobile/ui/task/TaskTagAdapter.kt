/*
 * Shows tags in a RecyclerView, with filtering by text and single or multiple selection, and
 * passes row taps to a listener. setList or setListMultiple marks each Tag's isSelected and stores
 * two separate copies: tempLists keeps the full list and lists holds the rows shown. getFilter
 * rebuilds lists from tempLists. Taps look up the item in lists, so the position given to the
 * listener counts only the filtered rows. resetList empties every list and the stored code.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.task.Tag
import java.util.Locale

class TaskTagAdapter: RecyclerView.Adapter<TaskTagAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onClickItem(view: View, item: Tag, position: Int)
    }

    private var lists: MutableList<Tag> = ArrayList()
    /**
     * Full, unfiltered list; getFilter and getPositionSelected read it, and only setList,
     * setListMultiple and resetList change it.
     */
    private var tempLists: MutableList<Tag> = ArrayList()
    private var searchList: MutableList<Tag> = ArrayList()
    /**
     * Tag name of the single selection, as kept by setList.
     */
    private var taskCode: String = ""
    lateinit var mClickListener: OnItemClickListener

    /**
     * Each filter runs over the full tempLists, so successive queries never narrow one another.
     * The tag and the query are both lower-cased, so matching ignores case. An empty query matches
     * every tag.
     */
    fun getFilter(query: String) {
        searchList.clear()
        tempLists.forEach {
            if (it.tag.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))) {
                searchList.add(it)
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
     * Returns the index in the full tempLists, not in the filtered rows, of the last tag whose
     * name equals taskCode. It returns 0 when none matches, which is the same result as when the
     * first tag matches.
     */
    fun getPositionSelected(): Int {
        var selectedPosition = 0
        tempLists.forEachIndexed { index, defStatus ->
            if (defStatus.tag == taskCode) selectedPosition = index
        }
        return selectedPosition
    }

    /**
     * Does not call notifyDataSetChanged, so rows already on screen stay until the next set or
     * filter.
     */
    fun resetList() {
        lists.clear()
        tempLists.clear()
        searchList.clear()
        taskCode = ""
    }

    fun setList(listOfSigns: List<Tag>, code: String?) {
        // A null code keeps the earlier taskCode, yet isSelected is compared with code itself, so
        // no tag is marked in that case.
        if (code != null) taskCode = code
        listOfSigns.forEach {
            // Sets the flag on the caller's Tag objects themselves, and the lists copied below
            // hold those same objects.
            it.isSelected = it.tag == code
        }
        lists = listOfSigns.toMutableList()
        tempLists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    fun setListMultiple(listOfSigns: List<Tag>, tags: List<Tag>) {
        // Marks a tag when any entry in tags has the same name; taskCode is left unchanged.
        listOfSigns.forEach { statusTask ->
            statusTask.isSelected = tags.find { it.tag == statusTask.tag } != null
        }
        lists = listOfSigns.toMutableList()
        tempLists = listOfSigns.toMutableList()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    override fun onBindViewHolder(holder: TaskTagAdapter.ViewHolder, position: Int) {
        holder.bindItems(lists[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskTagAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_task_tag, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),  View.OnClickListener {

        init {
            itemView.findViewById<LinearLayout>(R.id.dataLayout).setOnClickListener(this)
        }

        fun bindItems(item: Tag) {
            itemView.findViewById<TextView>(R.id.tvTagTitle).text = item.tag
            // item.color must be in #RRGGBB form. parseColor needs the '#' here, and below, the
            // six digits plus the alpha prefix must make a valid #AARRGGBB.
            itemView.findViewById<TextView>(R.id.tvTagTitle).setTextColor(Color.parseColor(item.color))

            // Tag color with a reduced alpha for the card background
            val changeColor = "#55" + item.color.replace("#","")
            // For example, "#FF0000" becomes "#55FF0000", with alpha 0x55, about one third opaque.
            itemView.findViewById<CardView>(R.id.tvTagCard).setCardBackgroundColor(Color.parseColor(changeColor))

            if (item.isSelected) {
                itemView.findViewById<ImageView>(R.id.selected_member).visibility = View.VISIBLE
            } else {
                itemView.findViewById<ImageView>(R.id.selected_member).visibility = View.GONE
            }
        }

        override fun onClick(v: View) {
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when (v.id) {
                R.id.dataLayout -> mClickListener.onClickItem(itemView, lists[adapterPosition], adapterPosition)
            }
        }
    }
}
