/*
 * Holds a nullable match mode plus a non-null string list, parceled by @Parcelize.
 */
package com.solroren.lm.wmsmobile.data.model_payload.businesstrip

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class BitStart(val matchMode: String?, val value: List<String>) : Parcelable {
}
