/*
 * Holds a nullable value of any type together with a non-null string path.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class DataFirebaseStoreNew(
    val data: Any?,
    val path: String
)
