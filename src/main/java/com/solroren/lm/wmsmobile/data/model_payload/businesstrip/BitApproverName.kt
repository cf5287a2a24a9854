/*
 * Parcelable holder pairing a nullable match mode with a list of string values.
 */
package com.solroren.lm.wmsmobile.data.model_payload.businesstrip

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class BitApproverName(val matchMode: String?, val value: List<String>) : Parcelable {
}
