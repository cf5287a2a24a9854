package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

//login
data class LoginPayload(
    @SerializedName("mem_email")
    var email: String,
    @SerializedName("mem_password")
    var password: String,
    @SerializedName("is_wms")
    var is_wms:String,
    @SerializedName("is_imei")
    var imei:String,
    @SerializedName("firebase_token")
    var firebase_token:String,
)
