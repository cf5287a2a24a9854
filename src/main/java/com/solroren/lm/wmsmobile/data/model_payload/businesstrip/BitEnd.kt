/*
 * Parcelable pair of nullable match mode and string list; @Parcelize writes parceling.
 */
package com.solroren.lm.wmsmobile.data.model_payload.businesstrip

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class BitEnd(val matchMode: String?, val value: List<String>) : Parcelable {
}
