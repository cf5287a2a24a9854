/*
 * Holds a filter of integer values with a match mode. Gson maps it to JSON, and it is Parcelable
 * so it can be passed between Android components.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmField

data class ExcTypeNameFilter(
    @SerializedName("matchMode")
    var matchMode: String?,
    @SerializedName("value")
    var value: List<Int>?
) : Parcelable {
    /**
     * Reads matchMode and then value, matching the write order. value always comes back as a new
     * non-null ArrayList, even though the property allows null.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        ArrayList<Int>().apply { source.readList(this as MutableList<Any?>, Int::class.java.classLoader) }
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(matchMode)
        writeList(value)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ExcTypeNameFilter> = object : Parcelable.Creator<ExcTypeNameFilter> {
            override fun createFromParcel(source: Parcel): ExcTypeNameFilter = ExcTypeNameFilter(source)
            override fun newArray(size: Int): Array<ExcTypeNameFilter?> = arrayOfNulls(size)
        }
    }
}
