/*
 * Lists app versions, one row each, with the target version, the formatted creation time and the
 * change message. Each row forwards taps on the whole row to mClickListener with the version and
 * its position. The listener must be set through setOnItemClickListener before the first tap, or
 * the lateinit read throws.
 */
package com.solroren.lm.wmsmobile.ui.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model_response.DataVersion
import com.solroren.lm.wmsmobile.utilities.DateUtils
import kotlinx.android.synthetic.main.row_version_list.view.*

class ChangeLogAdapter(private val versions: List<DataVersion>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    lateinit var mClickListener: OnItemClickListener

    interface OnItemClickListener {
        fun onClickItem(view: View, item: DataVersion, position: Int)
    }

    override fun getItemCount(): Int {
        return versions.size
    }

    // The cast holds because onCreateViewHolder only ever creates this adapter's ViewHolder.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindItems(versions[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_version_list, parent, false)
        return ViewHolder(view)
    }

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // Skips taps that arrive while the holder has no adapter position, so versions is
            // never read at -1.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            mClickListener.onClickItem(v, versions[adapterPosition], adapterPosition)
        }

        @SuppressLint("SetTextI18n")
        fun bindItems(item: DataVersion) {
            // created_at is handed to DateUtils.parse with a UTC timestamp pattern as the input
            // format and day, month name, year and time as the output format.
            itemView.apply {
                change_log_version.text = item.to
                change_log_date.text = DateUtils.parse(item.created_at, "yyyy-MM-dd'T'HH:mm:ss'Z'", "dd MMMM yyyy, HH:mm")
                change_log_description.text = item.message
            }
        }
    }
}
