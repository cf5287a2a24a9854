/*
 * Gson TypeToken subclass that carries the DataFirebaseNew type for deserialization.
 */
package com.solroren.lm.wmsmobile.ui.task

import com.solroren.lm.wmsmobile.data.model_response.task.DataFirebaseNew
import com.google.gson.reflect.TypeToken

class TaskBoardActivityNewType : TypeToken<DataFirebaseNew>()
