/*
 * Immutable user record whose two permission flags are Strings, not Booleans.
 */
package com.solroren.lm.wmsmobile.data.model_response

data class DataValidation(
    val allow_photos_access: String,
    val id: Int,
    val is_outsite_allowed: String,
    val u_name: String,
    val u_nip: String
)
