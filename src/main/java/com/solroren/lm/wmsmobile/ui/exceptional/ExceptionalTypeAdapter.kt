/*
 * Shows a fixed list of exceptional types as text rows, each styled as selected or unselected.
 * onCreateViewHolder inflates row_exceptional_type and, when there are more than three types, sets
 * each row to a fixed fraction of the parent width. onBindViewHolder hands the item at the bound
 * position to the ViewHolder, which sets the name, background and text colour from the item's
 * isSelected flag. The list is given at construction and the adapter never changes it.
 */
package com.solroren.lm.wmsmobile.ui.exceptional

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R

class ExceptionalTypeAdapter(private val types: List<com.solroren.lm.wmsmobile.data.model.ExceptionalType>, val context: Context) :
    RecyclerView.Adapter<ExceptionalTypeAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return types.size
    }

    override fun onBindViewHolder(holder: ExceptionalTypeAdapter.ViewHolder, position: Int) {
        holder.bindItems(types[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExceptionalTypeAdapter.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_exceptional_type, parent, false)

        // Example: a parent 1000 px wide gives rows 275 px wide; with three or fewer types the
        // width from the layout file is kept.
        if(types.size > 3) {
            val params = v.layoutParams
            params.width = (parent.width * 0.275).toInt()  // 27.5% of the parent width
            v.layoutParams = params
        }
        return ExceptionalTypeAdapter.ViewHolder(v)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        fun bindItems(type: com.solroren.lm.wmsmobile.data.model.ExceptionalType) {
            // Both branches set the text, so a recycled holder does not keep a stale name; only
            // the background and colour differ.
            if(type.isSelected){
                itemView.findViewById<TextView>(R.id.typeName).text = type.excTypeName
                itemView.findViewById<TextView>(R.id.typeName).setBackgroundResource(R.drawable.cornerfull_select_bg)
                itemView.findViewById<TextView>(R.id.typeName).setTextColor(Color.parseColor("#E8EAF6"))
            } else {
                itemView.findViewById<TextView>(R.id.typeName).text = type.excTypeName
                itemView.findViewById<TextView>(R.id.typeName).setBackgroundResource(R.drawable.cornerfull_blue_secondary2)
                itemView.findViewById<TextView>(R.id.typeName).setTextColor(Color.parseColor("#005A92"))
            }
        }
    }
}
