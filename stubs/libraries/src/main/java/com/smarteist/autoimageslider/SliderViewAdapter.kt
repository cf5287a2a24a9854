// Stand-in for the autoimageslider library written for this app: a ViewPager adapter that builds its pages through view holders.
package com.smarteist.autoimageslider

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

abstract class SliderViewAdapter<VH : SliderViewAdapter.ViewHolder> : PagerAdapter() {

    open class ViewHolder(val itemView: View)

    abstract fun onCreateViewHolder(parent: ViewGroup): VH

    abstract fun onBindViewHolder(viewHolder: VH, position: Int)

    final override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val holder = onCreateViewHolder(container)
        onBindViewHolder(holder, position)
        container.addView(holder.itemView)
        return holder
    }

    final override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView((item as ViewHolder).itemView)
    }

    final override fun isViewFromObject(view: View, item: Any): Boolean = (item as ViewHolder).itemView === view

    /** Pages are rebuilt on notifyDataSetChanged, so new items show. */
    override fun getItemPosition(item: Any): Int = POSITION_NONE
}
