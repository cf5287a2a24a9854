/*
 * Carries five optional claim filters, each with its Gson key set by SerializedName, and makes
 * them Parcelable so they can be passed between Android components. writeToParcel writes the
 * fields in a fixed order: date, approver, user name, verified, receipt. The Parcel constructor,
 * which CREATOR calls, reads them back in that same order, so the two lists must change together.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlin.jvm.JvmField

data class FilterClaims(@SerializedName("claim_date") var claimDate: ClaimDateFilter?,
                        @SerializedName("approver_name")  var approverName: ExcDateFilter?,
                        @SerializedName("u_name")  var uName: ExcUnameFilter?,
                        @SerializedName("claim_verified")  var claimVerified: ExcDateFilter?,
                        @SerializedName("transfer_receipt")  var transferReceipt: ExcDateFilter?
) : Parcelable {
    override fun describeContents(): Int {return 0}

    /**
     * writeParcelable also stores each value's class name and accepts null, so a null filter reads
     * back as null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeParcelable(claimDate, 0)
        writeParcelable(approverName, 0)
        writeParcelable(uName, 0)
        writeParcelable(claimVerified, 0)
        writeParcelable(transferReceipt, 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FilterClaims> = object : Parcelable.Creator<FilterClaims> {
            override fun createFromParcel(source: Parcel): FilterClaims = FilterClaims(source)
            override fun newArray(size: Int): Array<FilterClaims?> = arrayOfNulls(size)
        }
    }

    /**
     * Each class loader lets readParcelable rebuild the right type; the approver, verified and
     * receipt filters all share ExcDateFilter.
     */
    constructor(source: Parcel) : this(
        source.readParcelable<ClaimDateFilter>(ClaimDateFilter::class.java.getClassLoader()),
        source.readParcelable<ExcDateFilter>(ExcDateFilter::class.java.getClassLoader()),
        source.readParcelable<ExcUnameFilter>(ExcUnameFilter::class.java.getClassLoader()),
        source.readParcelable<ExcDateFilter>(ExcDateFilter::class.java.getClassLoader()),
        source.readParcelable<ExcDateFilter>(ExcDateFilter::class.java.getClassLoader())
    )
}
