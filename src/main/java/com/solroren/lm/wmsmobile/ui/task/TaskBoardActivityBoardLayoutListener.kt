/*
 * Refreshes the first item of the board's first column adapter on each global layout pass, then
 * detaches once a shared counter reaches six.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.view.ViewTreeObserver

import kotlin.jvm.internal.Ref

class TaskBoardActivityBoardLayoutListener(private val ref: Ref.IntRef, private val activity: TaskBoardActivity) :
    ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        ref.element++
        activity.mBoardView?.getAdapter(0)?.notifyItemChanged(0)
        // The count lives in the caller's IntRef, so if it starts at zero the listener runs six
        // passes before removing itself.
        if(ref.element>=6){
            activity.mBoardView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
        }
    }
}
