/*
 * Holds a nullable list of integer status values and makes it Parcelable by writing and reading
 * that one list.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmField

data class ApprovalStatusOvtRequisition(
    @SerializedName("value")
    var value: List<Int>?
): Parcelable{
    constructor(source: Parcel) : this(
        ArrayList<Int>().apply {
            // readList appends the parceled elements to this new list; the cast matches its
            // MutableList<Any?> parameter.
            source.readList(this as MutableList<Any?>, Int::class.java.classLoader)
        }
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A null value is written as a negative length, so it reads back as an empty list.
        dest.writeList(value)
    }
    companion object {
        /**
         * Android finds this CREATOR field by name to rebuild instances from a Parcel.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<ApprovalStatusOvtRequisition> {
            override fun createFromParcel(parcel: Parcel) =
                ApprovalStatusOvtRequisition(parcel)

            override fun newArray(size: Int): Array<ApprovalStatusOvtRequisition?> =
                arrayOfNulls(size)
        }
    }
}
