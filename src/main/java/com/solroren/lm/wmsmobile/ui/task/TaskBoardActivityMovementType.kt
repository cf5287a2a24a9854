/*
 * Gson TypeToken subclass that captures the DataMovementFirebase type for deserialization.
 */
package com.solroren.lm.wmsmobile.ui.task

import com.solroren.lm.wmsmobile.data.model_response.task.DataMovementFirebase
import com.google.gson.reflect.TypeToken

class TaskBoardActivityMovementType : TypeToken<DataMovementFirebase>()
