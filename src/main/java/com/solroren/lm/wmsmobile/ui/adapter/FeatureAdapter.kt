/*
 * Shows a grid or list of feature tiles, each with a name, an icon chosen by its featNum and an
 * optional count badge. The adapter reads the list passed to its constructor directly. Taps and
 * long presses on a tile's featItem layout are both reported through two listener interfaces. Both
 * listeners must be set before any touch, because each is lateinit.
 */
package com.solroren.lm.wmsmobile.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Feature

/**
 * The list is kept by reference and is not copied, so the caller's changes show up only after it
 * sends a matching notify call.
 */
class FeatureAdapter(private val features: MutableList<Feature>) :
    RecyclerView.Adapter<FeatureAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return features.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View =
            LayoutInflater.from(parent.context).inflate(R.layout.row_feature, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = features[position]
        holder.bindItems(item)
    }

    /**
     * A click before setOnItemClickListener, or a long press before setOnLongClickListener, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mClickListener: OnItemClickListener
    lateinit var mLongClickListener: OnItemLongClickListener

    fun setOnItemClickListener(aClickListener: OnItemClickListener) {
        mClickListener = aClickListener
    }

    fun setOnLongClickListener(aClickListener: OnItemLongClickListener) {
        mLongClickListener = aClickListener
    }

    interface OnItemClickListener {
        fun onClickItem(view: View, item: Feature, position: Int)
    }

    interface OnItemLongClickListener {
        fun onLongClickItem(view: View, item: Feature, position: Int)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener, View.OnLongClickListener {

        init {
            itemView.findViewById<LinearLayout>(R.id.featItem).setOnClickListener(this)
            itemView.findViewById<LinearLayout>(R.id.featItem).setOnLongClickListener(this)
        }

        /**
         * Sets the name, the icon and the badge each time, so a recycled holder shows the new
         * feature.
         */
        fun bindItems(feat: Feature) {
            itemView.apply {
                findViewById<TextView>(R.id.featName).text = feat.featName

                // Only 0, 1, 2, 3 and 11 are mapped, each to its own icon over the same circle
                // background; other values set no icon or circle here.
                when (feat.featNum) {
                    0 -> {
                        findViewById<ImageView>(R.id.featBackground).setBackgroundResource(R.drawable.ic_exceptional)
                        findViewById<RelativeLayout>(R.id.featBackgroundColor).setBackgroundResource(R.drawable.bg_circle)
                    }
                    1 -> {
                        findViewById<ImageView>(R.id.featBackground).setBackgroundResource(R.drawable.ic_leave)
                        findViewById<RelativeLayout>(R.id.featBackgroundColor).setBackgroundResource(R.drawable.bg_circle)
                    }
                    2 -> {
                        findViewById<ImageView>(R.id.featBackground).setBackgroundResource(R.drawable.ic_overtime)
                        findViewById<RelativeLayout>(R.id.featBackgroundColor).setBackgroundResource(R.drawable.bg_circle)
                    }
                    3 -> {
                        findViewById<ImageView>(R.id.featBackground).setBackgroundResource(R.drawable.ic_claim)
                        findViewById<RelativeLayout>(R.id.featBackgroundColor).setBackgroundResource(R.drawable.bg_circle)
                    }
                    11 -> {
                        findViewById<ImageView>(R.id.featBackground).setBackgroundResource(R.drawable.ic_more_feature)
                        findViewById<RelativeLayout>(R.id.featBackgroundColor).setBackgroundResource(R.drawable.bg_circle)
                    }
                }

                // Text that is not empty is shown in the badge. Empty text hides the wrapper with
                // GONE, so it takes no space. Both paths write the text.
                if (feat.featNotif != "") {
                    findViewById<TextView>(R.id.totalNotif).text = feat.featNotif
                    findViewById<LinearLayout>(R.id.totalNotifWrapper).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.totalNotif).text = feat.featNotif
                    findViewById<LinearLayout>(R.id.totalNotifWrapper).visibility = View.GONE
                }
            }
        }

        override fun onClick(v: View) {
            // This returns early on NO_POSITION so that features is never indexed with -1 while
            // the row is being removed.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when (v.id) {
                R.id.featItem -> {
                    mClickListener.onClickItem(v, features[adapterPosition], adapterPosition)
                }
            }
        }

        override fun onLongClick(v: View): Boolean {
            // It returns true even when there is no position, so the long press is still consumed
            // and no click follows it.
            if (adapterPosition == RecyclerView.NO_POSITION) return true
            mLongClickListener.onLongClickItem(v, features[adapterPosition], adapterPosition)
            /*
                If the long click is consumed (causing it to return true),
                the callback to onClick() will not be invoked.
             */
            return true
        }
    }
}
