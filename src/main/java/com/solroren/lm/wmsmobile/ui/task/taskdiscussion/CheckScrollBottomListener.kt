/*
 * Once registered on the view tree, waits until the detail_wrapper scroll view has been measured,
 * then detaches itself and scrolls one time so the padded bottom of its last child meets the
 * bottom of the viewport.
 */
package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import android.view.View
import android.view.ViewTreeObserver
import androidx.core.widget.NestedScrollView
import com.solroren.lm.wmsmobile.R

// Scrolls the detail wrapper to its last child once it has a height.
class CheckScrollBottomListener(private val view: View) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val heightDiff = view.findViewById<NestedScrollView>(R.id.detail_wrapper).height

        // A height of zero means no layout has happened yet, so the listener stays registered and
        // tries again on the next pass.
        if (heightDiff > 0) {
            view.findViewById<NestedScrollView>(R.id.detail_wrapper).viewTreeObserver.removeOnGlobalLayoutListener(this)
            val child: View = view.findViewById<NestedScrollView>(R.id.detail_wrapper).getChildAt(view.findViewById<NestedScrollView>(R.id.detail_wrapper).childCount - 1)
            // E.g. bottom 1500, padding 20, height 800, scrollY 100: 1500+20-800-100 = 620 px
            // down; a negative result scrolls up.
            val diff: Int = child.bottom + child.paddingBottom - heightDiff - view.findViewById<NestedScrollView>(R.id.detail_wrapper).scrollY
            view.findViewById<NestedScrollView>(R.id.detail_wrapper).smoothScrollBy(0, diff)
        }
    }
}
