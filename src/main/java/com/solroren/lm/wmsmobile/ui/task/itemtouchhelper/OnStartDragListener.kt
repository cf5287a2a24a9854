package com.solroren.lm.wmsmobile.ui.task.itemtouchhelper

import androidx.recyclerview.widget.RecyclerView

/**
 * Lets a holder ask its owner to begin dragging that row.
 */
interface OnStartDragListener {
    /**
     * Called when a view is requesting a start of a drag.
     *
     * @param viewHolder The holder of the view to drag.
     */
    fun onStartDrag(viewHolder: RecyclerView.ViewHolder?)
}
