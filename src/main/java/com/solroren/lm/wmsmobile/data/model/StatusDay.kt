/*
 * Data class holding one mutable status name, compared by that name.
 */
package com.solroren.lm.wmsmobile.data.model

data class StatusDay(
    var statusName:String
)
