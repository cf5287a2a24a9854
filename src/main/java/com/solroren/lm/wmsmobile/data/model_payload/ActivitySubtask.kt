/*
 * Wraps a single integer id; equality and hashing compare only that id.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class ActivitySubtask(
    val id: Int
)
