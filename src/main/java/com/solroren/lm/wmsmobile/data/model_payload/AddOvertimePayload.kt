/*
 * Request body whose fields Gson serializes under the snake_case keys named in each SerializedName
 * annotation.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

data class AddOvertimePayload(

    @SerializedName("token")
    var token: String?,

    @SerializedName("cus_id")
    var cusId: String?,

    @SerializedName("ot_data")
    var otData: List<DataOvertimePayload>
    )
