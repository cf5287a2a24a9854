/*
 * Gson-mapped record of one exceptional type, mapping the JSON keys id, name and status onto
 * excType-prefixed properties.
 */
package com.solroren.lm.wmsmobile.ui.exceptional

import com.google.gson.annotations.SerializedName

data class ExceptionalType (
        @SerializedName("id")
        val excTypeId: Int,
        @SerializedName("name")
        val excTypeName: String,
        @SerializedName("status")
        val excTypeStatus: String
)
