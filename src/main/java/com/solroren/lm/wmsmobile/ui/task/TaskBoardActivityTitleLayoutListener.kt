/*
 * One-shot layout listener for a title TextView inside a LinearLayout. After layout, it checks
 * whether the last line is ellipsized. If it is, the view gets weight 1 so it takes the remaining
 * width; if not, it gets weight 0 so it wraps its text. It then unregisters itself.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView

class TaskBoardActivityTitleLayoutListener(private val view: TextView,private val observer: ViewTreeObserver) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val layout = view.layout
        // The text layout is null before measurement; in that case the params stay unchanged, but
        // the listener is still removed.
        if(layout!=null){
            val lines = layout.lineCount
            if(lines>0){
                // Only the last line is checked, because with truncation that is where the
                // ellipsis appears.
                var ellipsisCount = layout.getEllipsisCount(lines-1)
                if(ellipsisCount>0){
                    val param = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 1F)
                    view.layoutParams = param
                }else{
                    val param = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 0F)
                    view.layoutParams = param
                }
            }
        }
        // Removing a listener from a dead ViewTreeObserver throws IllegalStateException, so the
        // captured observer is checked first.
        if(observer.isAlive){
            observer.removeOnGlobalLayoutListener(this)
        }
    }
}
