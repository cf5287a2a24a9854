package com.solroren.lm.wmsmobile.data.model_payload

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmField

data class ExcDateFilter(
    @SerializedName("matchMode")
    var matchMode: String?,
    @SerializedName("value")
    var value: List<String>
) : Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them; changing either order breaks
     * unparcelling.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        ArrayList<String>().apply { source.readList(this as MutableList<Any?>, String::class.java.classLoader) }
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(matchMode)
        writeList(value)
    }

    companion object {
        /**
         * Android looks up a static CREATOR field, which JvmField exposes without a getter.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ExcDateFilter> = object : Parcelable.Creator<ExcDateFilter> {
            override fun createFromParcel(source: Parcel): ExcDateFilter = ExcDateFilter(source)
            override fun newArray(size: Int): Array<ExcDateFilter?> = arrayOfNulls(size)
        }
    }
}
