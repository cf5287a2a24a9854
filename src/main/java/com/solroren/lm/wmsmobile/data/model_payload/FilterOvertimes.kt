/*
 * Carries three optional overtime filters under their Gson keys and makes them Parcelable. Despite
 * its name, the leaveStartTime property holds the ot_date filter. writeToParcel and the Parcel
 * constructor, which CREATOR calls, must keep the same field order: date, approver, user name.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlin.jvm.JvmField

data class FilterOvertimes(
    @SerializedName("ot_date") var leaveStartTime: OvertimeDateFilter?,
    @SerializedName("approver_name") var approverName: ExcDateFilter?,
    @SerializedName("u_name") var uName: ExcUnameFilter?
) : Parcelable {
    override fun describeContents(): Int {return 0}

    /**
     * writeParcelable stores each value together with its class name, so a null field is still
     * null after it is read back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeParcelable(leaveStartTime,0)
        writeParcelable(approverName,0)
        writeParcelable(uName,0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FilterOvertimes> = object : Parcelable.Creator<FilterOvertimes> {
            override fun createFromParcel(source: Parcel): FilterOvertimes = FilterOvertimes(source)
            override fun newArray(size: Int): Array<FilterOvertimes?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads the fields in write order; a different order would hand the wrong data to each filter
     * type's creator.
     */
    constructor(source: Parcel) : this(
        source.readParcelable<OvertimeDateFilter>(OvertimeDateFilter::class.java.getClassLoader()),
        source.readParcelable<ExcDateFilter>(ExcDateFilter::class.java.getClassLoader()),
        source.readParcelable<ExcUnameFilter>(ExcUnameFilter::class.java.getClassLoader())
    )
}
