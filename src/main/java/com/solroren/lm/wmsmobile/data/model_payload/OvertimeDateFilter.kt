package com.solroren.lm.wmsmobile.data.model_payload

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class OvertimeDateFilter(
    @SerializedName("matchMode")
    var matchMode: String?,
    @SerializedName("value")
    var value: List<String>
) : Parcelable {
    /**
     * Must read fields in the order writeToParcel writes them: matchMode (may be null), then
     * value.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        ArrayList<String>().apply { source.readList(this as MutableList<Any?>, String::class.java.classLoader) }
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(matchMode)
        // Unparcelling always rebuilds value as an ArrayList, whatever List type was written.
        writeList(value)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OvertimeDateFilter> = object : Parcelable.Creator<OvertimeDateFilter> {
            override fun createFromParcel(source: Parcel): OvertimeDateFilter = OvertimeDateFilter(source)
            override fun newArray(size: Int): Array<OvertimeDateFilter?> = arrayOfNulls(size)
        }
    }

}
