/*
 * Carries one exception request, with its approvers, date and time span, approval state, selection
 * flag and locations, through Android Parcels. The Parcel constructor reads fields in exactly the
 * order writeToParcel writes them, and CREATOR rebuilds instances through that constructor. The
 * nested approver list is packed and unpacked by ExceptionalApprover's own parcel code.
 */
package com.solroren.lm.wmsmobile.data.model

import android.os.Parcel
import android.os.Parcelable

data class Exceptional(
    val excId: String?,
    val nameUser: String?,
    val description: String?,
    val listApprover: MutableList<ExceptionalApprover>?,
    val type: String?,
    val date: String?,
    val timeStart: String?,
    val timeEnd: String?,
    val approvalStatus: String?,
    val excToken: String?,
    val excStatusApproval: Int,
    val createdAt: String?,
    var approvedBy: Int,
    var approvedLevel: Int,
    var isApproval: Boolean,
    var isSelected: Boolean,
    var locationStart: String?,
    var locationEnd: String?
) : Parcelable {
    /**
     * Reads must mirror writeToParcel field for field, because a swapped or missing read shifts
     * every later value. The two booleans come back true only when the stored int is 1.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString(),
            source.readString(),
            source.createTypedArrayList(ExceptionalApprover.CREATOR),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readInt(),
            source.readString(),
            source.readInt(),
            source.readInt(),
            1 == source.readInt(),
            1 == source.readInt(),
            source.readString(),
            source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(excId)
        writeString(nameUser)
        writeString(description)
        // Writes each approver through its own writeToParcel. A null list is stored as length -1,
        // and createTypedArrayList reads it back as null.
        writeTypedList(listApprover)
        writeString(type)
        writeString(date)
        writeString(timeStart)
        writeString(timeEnd)
        writeString(approvalStatus)
        writeString(excToken)
        writeInt(excStatusApproval)
        writeString(createdAt)
        writeInt(approvedBy)
        writeInt(approvedLevel)
        // Booleans are stored as ints, 1 for true and 0 for false, matching the 1 == readInt()
        // checks in the constructor.
        writeInt((if (isApproval) 1 else 0))
        writeInt((if (isSelected) 1 else 0))
        writeString(locationStart)
        writeString(locationEnd)
    }

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Exceptional> = object : Parcelable.Creator<Exceptional> {
            override fun createFromParcel(source: Parcel): Exceptional =
                    Exceptional(source)

            // Returns an array of nulls of the requested size, as the Parcelable.Creator contract
            // asks.
            override fun newArray(size: Int): Array<Exceptional?> = arrayOfNulls(size)
        }
    }
}
