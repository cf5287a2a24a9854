/*
 * Holds three optional filters, serialized by Gson under snake_case keys and parcelable between
 * Android components. The Parcel constructor and writeToParcel must keep the same field order,
 * since a Parcel is read back sequentially.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class FiltersOvtRequisition (
    @SerializedName("approval_status")
    var approval_status : ApprovalStatusOvtRequisition?,
    @SerializedName("overtime_date")
    var overtime_date : ExcDateFilter?,
    @SerializedName("created_by_name")
    var created_by_name : ExcUnameFilter?
) : Parcelable {
    /**
     * Reads each field with its own class loader; a null written by writeParcelable comes back as
     * null.
     */
    constructor(source: Parcel) : this(
        source.readParcelable<ApprovalStatusOvtRequisition>(ApprovalStatusOvtRequisition::class.java.classLoader),
        source.readParcelable<ExcDateFilter>(ExcDateFilter::class.java.classLoader),
        source.readParcelable<ExcUnameFilter>(ExcUnameFilter::class.java.classLoader)
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeParcelable(approval_status, 0)
        writeParcelable(overtime_date, 0)
        writeParcelable(created_by_name, 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FiltersOvtRequisition> = object : Parcelable.Creator<FiltersOvtRequisition> {
            override fun createFromParcel(source: Parcel): FiltersOvtRequisition = FiltersOvtRequisition(source)
            override fun newArray(size: Int): Array<FiltersOvtRequisition?> = arrayOfNulls(size)
        }
    }
}
