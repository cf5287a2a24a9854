/*
 * Gson TypeToken subclass that carries the DataFirebaseChange type for deserialization.
 */
package com.solroren.lm.wmsmobile.ui.task

import com.solroren.lm.wmsmobile.data.model_response.task.DataFirebaseChange
import com.google.gson.reflect.TypeToken

class TaskBoardActivityChangeType : TypeToken<DataFirebaseChange>()
