/*
 * Maps a JSON response holding a sales_target list, a status code and a status message onto a data
 * class that Android can flatten into a Parcel.
 */
package com.lorriro.tez.model.isd

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class AbsoluteTarget(
    @SerializedName("sales_target")
    var salesTarget: List<SalesTarget> = listOf(),
    @SerializedName("statusCode")
    var statusCode: Int = 0,
    @SerializedName("statusMessage")
    var statusMessage: String? = ""
) : Parcelable {
    constructor(parcel: Parcel) : this(
        TODO("salesTarget"),
        parcel.readInt(),
        parcel.readString()
    )

    /**
     * Writes statusCode and then statusMessage, the same order the Parcel constructor reads them
     * in; reordering either side would misalign the values.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(statusCode)
        parcel.writeString(statusMessage)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android uses this creator to rebuild instances and to allocate typed arrays of nullable
     * slots.
     */
    companion object CREATOR : Parcelable.Creator<AbsoluteTarget> {
        override fun createFromParcel(parcel: Parcel): AbsoluteTarget {
            return AbsoluteTarget(parcel)
        }

        override fun newArray(size: Int): Array<AbsoluteTarget?> {
            return arrayOfNulls(size)
        }
    }

}
