/*
 * Gson TypeToken subclass that captures the DataActivityFirebase type for deserialization.
 */
package com.solroren.lm.wmsmobile.ui.task

import com.solroren.lm.wmsmobile.data.model_response.task.DataActivityFirebase
import com.google.gson.reflect.TypeToken

class TaskBoardActivityActivityType : TypeToken<DataActivityFirebase>()
