/*
 * Holds an office's site, coordinates, radius, id and numeric distance.
 */
package com.solroren.lm.wmsmobile.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcelable code.
 */
@Parcelize
data class Office(
    var officeSite :String,
    var officeLat:String,
    var officeLong:String,
    var officeRadius:String,
    var officeId:String,
    var officeDistance:Double
) : Parcelable
