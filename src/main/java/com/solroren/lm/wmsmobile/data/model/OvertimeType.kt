/*
 * Holds an overtime type's id, name and status as strings; unlike Overtime, it is not
 * Serializable.
 */
package com.solroren.lm.wmsmobile.data.model

data class OvertimeType(
    val typeId : String,
    val typeName : String,
    val typeStatus : String
)
