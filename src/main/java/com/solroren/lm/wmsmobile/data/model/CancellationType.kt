/*
 * A plain type record which, unlike the other models, is not Serializable.
 */
package com.solroren.lm.wmsmobile.data.model

data class CancellationType(
    val typeId : String,
    val typeName : String,
    val typeStatus : String
)
