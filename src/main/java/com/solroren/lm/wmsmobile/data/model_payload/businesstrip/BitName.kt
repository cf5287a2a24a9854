/*
 * Parcelable pair of nullable match mode and nullable string value, parceled automatically.
 */
package com.solroren.lm.wmsmobile.data.model_payload.businesstrip

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class BitName(val matchMode: String?, val value: String?) : Parcelable {
}
