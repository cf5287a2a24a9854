/*
 * Holds one approver's name, id, date, status code and note, and moves it through Android Parcels
 * so that Exceptional can nest a list of them. Its five fields are written and read in the same
 * fixed order.
 */
package com.solroren.lm.wmsmobile.data.model

import android.os.Parcel
import android.os.Parcelable

data class ExceptionalApprover(
    val nameApprover: String?,
    val idApprover: Int,
    val dateApprover: String?,
    val statusApprover: Int,
    val noteApprover: String?
) : Parcelable {
    /**
     * Reads a string, an int, a string, an int and a string, exactly as writeToParcel writes them.
     * Null strings come back as null.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readInt(),
            source.readString(),
            source.readInt(),
            source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(nameApprover)
        writeInt(idApprover)
        writeString(dateApprover)
        writeInt(statusApprover)
        writeString(noteApprover)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ExceptionalApprover> =
                object : Parcelable.Creator<ExceptionalApprover> {
                    override fun createFromParcel(source: Parcel): ExceptionalApprover =
                            ExceptionalApprover(source)

                    // Returns an array of nulls of the requested size. createTypedArrayList in
                    // Exceptional reads each entry through CREATOR.
                    override fun newArray(size: Int): Array<ExceptionalApprover?> =
                            arrayOfNulls(size)
                }
    }
}
