/*
 * Holds a nullable match mode and nullable string; @Parcelize generates Parcelable code.
 */
package com.solroren.lm.wmsmobile.data.model_payload.businesstrip

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class BitRoute(val matchMode: String?, val value: String?) : Parcelable {
}
