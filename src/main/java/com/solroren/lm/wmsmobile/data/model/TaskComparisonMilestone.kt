/*
 * Pairs comparison data with milestone data in one value; either side may be null on its own, so
 * readers check both.
 */
package com.solroren.lm.wmsmobile.data.model

import com.solroren.lm.wmsmobile.data.model_response.task.TaskComparisonData
import com.solroren.lm.wmsmobile.data.model_response.task.TaskMilestoneData

data class TaskComparisonMilestone(
    val comparison: TaskComparisonData?,
    val milestone: TaskMilestoneData?
)
