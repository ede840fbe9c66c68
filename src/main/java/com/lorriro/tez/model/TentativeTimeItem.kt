/*
 * Holds one JSON-mapped pair of a count and a tentative time string, and can be passed through an
 * Android Parcel; the secondary constructor reads fields in the same order that writeToParcel
 * writes them.
 */
package com.lorriro.tez.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class TentativeTimeItem(
    @SerializedName("count") val count: Int? = null,
    @SerializedName("tentative_time") val tentativeTime: String? = null
) : Parcelable {
    /**
     * Reads count first and tentativeTime second, matching writeToParcel; a null count read back
     * by readValue stays null through the safe cast.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue is used rather than writeInt so that a null count can be written and
        // restored.
        parcel.writeValue(count)
        parcel.writeString(tentativeTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TentativeTimeItem> {
        override fun createFromParcel(parcel: Parcel): TentativeTimeItem {
            return TentativeTimeItem(parcel)
        }

        override fun newArray(size: Int): Array<TentativeTimeItem?> {
            return arrayOfNulls(size)
        }
    }
}
