/*
 * Carries optional business-trip filter criteria as a Parcelable value, so it can be passed
 * between Android components in a Bundle or Intent.
 */
package com.solroren.lm.wmsmobile.data.model_payload.businesstrip

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcel read and write code, and every field is nullable, so any unset
 * criterion simply stays null.
 */
@Parcelize
data class FilterBusinessTrips(val approver_name: BitApproverName?,
                               val bit_description : BitDescription?,
                               val bit_end : BitEnd?,
                               val bit_route : BitRoute?,
                               val bit_start : BitStart?,
                               val name : BitName?,
                               val submit_date: BitSubmitDate?) : Parcelable
