/*
 * Mutable error record pairing a numeric id with a message.
 */
package com.solroren.lm.wmsmobile.data.model_response.exceptional

import com.google.gson.annotations.SerializedName

data class Err(
    @SerializedName("id")
    var id: Int,
    @SerializedName("msg")
    var msg: String
) {

}
