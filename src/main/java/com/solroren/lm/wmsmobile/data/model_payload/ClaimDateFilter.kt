/*
 * Holds a date filter, a match mode plus a list of string values, that Gson maps to the JSON keys
 * "matchMode" and "value" and that Android can pass as a Parcel.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ClaimDateFilter(
    @SerializedName("matchMode")
    var matchMode: String?,
    @SerializedName("value")
    var value: List<String?>
) : Parcelable {
    /**
     * Reads the fields in the order writeToParcel writes them, string first and then list;
     * changing one order without the other mismatches the fields.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        ArrayList<String>().apply { source.readList(this as MutableList<Any?>, String::class.java.classLoader) }
    ) {
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(matchMode)
        dest.writeList(value as MutableList<Any?>)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ClaimDateFilter> = object : Parcelable.Creator<ClaimDateFilter> {
            override fun createFromParcel(source: Parcel): ClaimDateFilter {
                return ClaimDateFilter(source)
            }

            override fun newArray(size: Int): Array<ClaimDateFilter?> {
                return arrayOfNulls(size)
            }
        }
    }
}
