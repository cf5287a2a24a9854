/*
 * Handles long presses on TaskCommentAdapter comment rows by doing nothing.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.view.View
import com.solroren.lm.wmsmobile.data.model.TaskComment

class CommentLongClickListener: TaskCommentAdapter.OnItemLongClickListener {

    override fun onLongClickItem(viewItem: View, item: TaskComment, position: Int) { }
}
