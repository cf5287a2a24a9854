/*
 * Gson writes token under its property name and firebaseToken as "firebase_token".
 */
package com.solroren.lm.wmsmobile.data.model_payload

import com.google.gson.annotations.SerializedName

data class FirebasePayload(
    var token: String,
    @SerializedName("firebase_token")
    var firebaseToken: String?,
)
