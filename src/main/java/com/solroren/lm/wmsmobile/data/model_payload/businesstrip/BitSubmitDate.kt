/*
 * Parcelable pairing a nullable match mode with a string list; list itself is non-null.
 */
package com.solroren.lm.wmsmobile.data.model_payload.businesstrip

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class BitSubmitDate(val matchMode: String?, val value: List<String>) : Parcelable {
}
