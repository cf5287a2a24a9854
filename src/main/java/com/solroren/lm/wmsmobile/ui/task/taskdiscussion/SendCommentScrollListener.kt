/*
 * Once registered on the view tree, waits for detail_wrapper to receive a height, then removes
 * itself and scrolls once so the last child's bottom edge plus bottom padding sits at the
 * viewport's bottom.
 */
package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import android.view.View
import android.view.ViewTreeObserver
import androidx.core.widget.NestedScrollView
import com.solroren.lm.wmsmobile.R

// Scrolls the detail wrapper to its last child once it has a height.
class SendCommentScrollListener(private val view: View) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val heightDiff = view.findViewById<NestedScrollView>(R.id.detail_wrapper).height

        // Until the wrapper reports a positive height it hasn't been measured, so nothing happens
        // and the listener waits for another layout.
        if (heightDiff > 0) {
            view.findViewById<NestedScrollView>(R.id.detail_wrapper).viewTreeObserver.removeOnGlobalLayoutListener(this)
            val child: View = view.findViewById<NestedScrollView>(R.id.detail_wrapper).getChildAt(view.findViewById<NestedScrollView>(R.id.detail_wrapper).childCount - 1)
            // E.g. bottom 1200, padding 0, height 600, scrollY 0: 1200-600-0 = 600 px down; a
            // negative value scrolls up.
            val diff: Int = child.bottom + child.paddingBottom - heightDiff - view.findViewById<NestedScrollView>(R.id.detail_wrapper).scrollY
            view.findViewById<NestedScrollView>(R.id.detail_wrapper).smoothScrollBy(0, diff)
        }
    }
}
