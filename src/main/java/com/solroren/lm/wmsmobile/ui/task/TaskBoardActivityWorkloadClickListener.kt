/*
 * Click handler for workload columns whose onClickItem does nothing, so clicks on those items are
 * ignored.
 */
package com.solroren.lm.wmsmobile.ui.task

import android.view.View

import com.solroren.lm.wmsmobile.data.model_response.task.TaskWorkloadColumn

class TaskBoardActivityWorkloadClickListener : TaskWorkloadColumnAdapter.OnItemClickListener {
    override fun onClickItem(view: View, item: TaskWorkloadColumn, position: Int) {

    }
}
