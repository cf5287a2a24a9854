/*
 * Parcelable holder pairing a nullable match mode with one nullable string value.
 */
package com.solroren.lm.wmsmobile.data.model_payload.businesstrip

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class BitDescription(val matchMode: String?, val value: String?) : Parcelable {
}
