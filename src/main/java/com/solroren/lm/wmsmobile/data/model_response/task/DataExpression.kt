/*
 * Holds one expression entry: its text, creator id and u_name value.
 */
package com.solroren.lm.wmsmobile.data.model_response.task

data class DataExpression(
    val created_by: Int,
    val expression: String,
    val u_name: String
)
