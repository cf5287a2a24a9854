/*
 * Declares the two callbacks a row holder receives when selected and cleared.
 */
package com.solroren.lm.wmsmobile.ui.task.itemtouchhelper

interface ItemTouchHelperViewHolder {
    fun onItemSelected()
    fun onItemClear()
}
