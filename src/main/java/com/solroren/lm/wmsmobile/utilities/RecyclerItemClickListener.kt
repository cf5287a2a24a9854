/*
 * Turns raw touches on a RecyclerView into item click and long-click callbacks. It feeds the
 * touches to a GestureDetector and maps each touch point to the child view under it and that
 * view's adapter position.
 */
package com.solroren.lm.wmsmobile.utilities

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class RecyclerItemClickListener(context: Context, recyclerView: RecyclerView, val mListener: OnItemClickListener?) : RecyclerView.OnItemTouchListener {

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
        fun onItemLongClick(view: View?, position: Int)
    }

    private val mGestureDetector: GestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // Returning true makes the detector report the finished tap, which
            // onInterceptTouchEvent turns into onItemClick.
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            val childView = recyclerView.findChildViewUnder(e.x, e.y)
            if (childView != null && mListener != null) {
                // The position is passed as is, including -1 (NO_POSITION).
                mListener.onItemLongClick(childView, recyclerView.getChildAdapterPosition(childView))
            }
        }
    })

    override fun onInterceptTouchEvent(view: RecyclerView, e: MotionEvent): Boolean {
        val childView = view.findChildViewUnder(e.x, e.y)
        // Because of short-circuiting, the detector only sees events that land on a child while a
        // listener is set; a position of -1 is NO_POSITION.
        if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e) && view.getChildAdapterPosition(childView) != -1) {
            mListener.onItemClick(childView, view.getChildAdapterPosition(childView))
        }
        // Always false, so the RecyclerView still scrolls and its children still get the touches.
        return false
    }

    override fun onTouchEvent(view: RecyclerView, motionEvent: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

}
