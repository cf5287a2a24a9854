/*
 * Immutable data holder with active, code and month as strings, and status and year as integers.
 */
package com.solroren.lm.wmsmobile.data.model_payload

data class sfg(
    val active:String,
    val code:String,
    val month:String,
    val status:Int,
    val year:Int
 )
