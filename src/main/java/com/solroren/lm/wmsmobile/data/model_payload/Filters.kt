/*
 * Bundles four nullable filter fields, named for JSON by Gson, and makes them Parcelable for
 * Android Parcels. The Parcel constructor reads the fields in the same order that writeToParcel
 * writes them, so changing one order without the other mismatches the fields.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Filters(
    @SerializedName("exc_date")
    var excDate: ExcDateFilter?,
    @SerializedName("exc_type_name")
    var excTypeName: ExcTypeNameFilter?,
    @SerializedName("approver_name")
    var approverName: ExcDateFilter?,
    @SerializedName("u_name")
    var uName: ExcUnameFilter?
):Parcelable {
    /**
     * Each read passes the field class's loader so the stored Parcelable class can be resolved,
     * and approverName reuses ExcDateFilter. A null field that was written reads back as null.
     */
    constructor(source: Parcel) : this(
        source.readParcelable<ExcDateFilter>(ExcDateFilter::class.java.classLoader),
        source.readParcelable<ExcTypeNameFilter>(ExcTypeNameFilter::class.java.classLoader),
        source.readParcelable<ExcDateFilter>(ExcDateFilter::class.java.classLoader),
        source.readParcelable<ExcUnameFilter>(ExcUnameFilter::class.java.classLoader)
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeParcelable(excDate, 0)
        writeParcelable(excTypeName, 0)
        writeParcelable(approverName, 0)
        writeParcelable(uName, 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Filters> {
            override fun createFromParcel(source: Parcel): Filters = Filters(source)
            override fun newArray(size: Int): Array<Filters?> = arrayOfNulls(size)
        }
    }
}
