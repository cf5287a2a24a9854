/*
 * After the first layout of rvTaskHistory, detaches itself so it fires once, sets the holder's
 * isHistoryDone flag, and only then calls checkScrollBottom so that call sees the flag set.
 */
package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView
import com.solroren.lm.wmsmobile.R

class HistoryLayoutListener(private val view: View, private val holder: TaskDetailViewHolder) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        view.findViewById<RecyclerView>(R.id.rvTaskHistory).viewTreeObserver.removeOnGlobalLayoutListener(this)
        holder.isHistoryDone = true
        holder.checkScrollBottom()
    }
}
