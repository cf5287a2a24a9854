/*
 * Holds one exceptional type's id, name and status, plus a mutable selection flag.
 */
package com.solroren.lm.wmsmobile.data.model

data class ExceptionalType(
    val excTypeId: String,
    val excTypeName: String,
    val excTypeStatus: String,
    var isSelected: Boolean
)
