/*
 * Captures DataFirebaseNewChange as a Gson TypeToken so its full type is kept for deserialization.
 */
package com.solroren.lm.wmsmobile.ui.task

import com.solroren.lm.wmsmobile.data.model_payload.DataFirebaseNewChange
import com.google.gson.reflect.TypeToken

class TaskPresenterFromJsonType : TypeToken<DataFirebaseNewChange>() {
}
