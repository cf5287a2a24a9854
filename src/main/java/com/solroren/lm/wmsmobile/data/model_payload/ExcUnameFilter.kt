/*
 * Holds a match mode and a single string value. Gson maps it to JSON, and it is written to a
 * Parcel as two nullable strings.
 */
package com.solroren.lm.wmsmobile.data.model_payload

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmField

data class ExcUnameFilter(
    @SerializedName("matchMode")
    var matchMode: String?,
    @SerializedName("value")
    var value: String?,
) : Parcelable {
    /**
     * Reads matchMode and then value, the same order writeToParcel uses. Reversing one side would
     * swap the two fields.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(matchMode)
        writeString(value)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ExcUnameFilter> = object : Parcelable.Creator<ExcUnameFilter> {
            override fun createFromParcel(source: Parcel): ExcUnameFilter = ExcUnameFilter(source)
            override fun newArray(size: Int): Array<ExcUnameFilter?> = arrayOfNulls(size)
        }
    }
}
