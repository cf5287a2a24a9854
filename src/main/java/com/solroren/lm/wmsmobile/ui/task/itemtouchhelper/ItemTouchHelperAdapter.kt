/*
 * Declares the callbacks for moving a row between positions and dismissing one.
 */
package com.solroren.lm.wmsmobile.ui.task.itemtouchhelper

interface ItemTouchHelperAdapter {
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean
    fun onItemDismiss(position: Int)
}
