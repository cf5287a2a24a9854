/*
 * Implements TaskCommentAdapter's long-click callback with an empty body; the view, comment and
 * position it receives are all unused.
 */
package com.solroren.lm.wmsmobile.ui.task.taskdiscussion

import android.view.View
import com.solroren.lm.wmsmobile.data.model.TaskComment
import com.solroren.lm.wmsmobile.ui.task.TaskCommentAdapter

// Long presses on comments are ignored.
class EmptyCommentLongClickListener : TaskCommentAdapter.OnItemLongClickListener {
    override fun onLongClickItem(view: View, item: TaskComment, position: Int) {

    }
}
