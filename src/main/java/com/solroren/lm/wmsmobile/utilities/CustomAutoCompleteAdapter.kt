/*
 * Feeds tag suggestions to an auto-complete view, drawing each tag's text in its own color on a
 * translucent card of the same color. Two lists are kept: the items ArrayAdapter shows, which each
 * filter pass clears and refills, and tagListFull, a private master copy that addList and
 * removeList edit under a lock and that filtering reads through a locked snapshot. A query matches
 * when its lowercased, trimmed text appears anywhere in the lowercased tag, and an empty query
 * returns every tag.
 */
package com.solroren.lm.wmsmobile.utilities

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.task.Tag
import java.util.Locale

/**
 * context is declared nullable but forced with !!, so constructing with null throws.
 */
class CustomAutoCompleteAdapter(context: Context?, tagList: ArrayList<Tag>) : ArrayAdapter<Tag>(context!!, 0, tagList) {
    private val tagListFull: ArrayList<Tag> = ArrayList()

    /**
     * Copies the tags because ArrayAdapter works on the passed list itself, which publishResults
     * clears and refills; the copy keeps every tag available for later queries.
     */
    init {
        tagList.forEach { tag ->
            tagListFull.add(tag)
        }
    }

    /**
     * Only the master list changes here, not the items on show; the new tag appears once the next
     * filter pass runs.
     */
    fun addList(tag: Tag) {
        synchronized(tagListFull) { tagListFull.add(tag) }
        notifyDataSetChanged()
    }

    fun removeList(tag: Tag) {
        synchronized(tagListFull) { tagListFull.remove(tag) }
        notifyDataSetChanged()
    }

    fun getList(): ArrayList<Tag> {
        return tagListFull;
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var convertLocal = convertView
        if (convertLocal == null) {
            convertLocal = LayoutInflater.from(context).inflate(R.layout.custom_auto_complete_item, parent, false)
        }

        val tagLabel = convertLocal!!.findViewById<TextView>(R.id.textItem)
        val cardLabel = convertLocal.findViewById<CardView>(R.id.cardItem)

        val tagData = getItem(position)

        if (tagData != null) {
            tagLabel.text = tagData.tag
            tagLabel.setTextColor(Color.parseColor(tagData.color))
            // Same color with a translucent alpha prefix for the card background
            var backgroundColor = tagData.color.replace("#", "")
            backgroundColor =  "#" + "55" + backgroundColor
            cardLabel.setCardBackgroundColor(Color.parseColor(backgroundColor))
        }

        return convertLocal
    }

    override fun getFilter(): Filter {
        return tagFilter
    }

    private val tagFilter: Filter = object : Filter() {
        override fun convertResultToString(resultValue: Any): CharSequence {
            val tagLabel = (resultValue as Tag)
            return tagLabel.tag
        }

        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()
            var suggestions: ArrayList<Tag> = ArrayList()
            // Filter runs performFiltering on a worker thread, so the master list is copied under
            // its lock before iterating, which keeps addList or removeList calls from changing it
            // mid-loop.
            val tagsSnapshot = synchronized(tagListFull) { ArrayList(tagListFull) }

            if (constraint.isEmpty()) {
                suggestions.addAll(tagsSnapshot)
            }else {
                // Trimming with it <= ' ' strips spaces and control characters, so "  Urgent "
                // matches tags containing "urgent".
                val filterPattern = constraint.toString().lowercase(Locale.getDefault()).trim { it <= ' ' }
                tagsSnapshot.forEach { tag ->
                    var tagLabel = tag
                    if (tagLabel != null) {
                        if (tagLabel.tag.lowercase(Locale.getDefault()).contains(filterPattern)) {
                            suggestions.add(tagLabel)
                        }
                    }
                }
            }

            results.values = suggestions
            results.count = suggestions.size

            return results
        }

        // Runs on the UI thread and replaces the shown items wholesale with this pass's
        // suggestions.
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            clear()
            addAll(results.values as ArrayList<Tag>)
            notifyDataSetChanged()
        }
    }
}
