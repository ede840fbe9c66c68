/*
 * Holds a meeting's place, outcome and remarks, read from JSON and passed between screens as a
 * Parcelable.
 */
package com.lorriro.tez.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A meeting held at a customer, with its outcome.
 */
data class MeetingItem(
    @SerializedName("location_name")
    val locationName: String? = null,
    @SerializedName("outcome")
    val outcome: String? = null,
    @SerializedName("remarks")
    val remarks: String? = null
) : Parcelable {
    /**
     * Reads the three strings in the order writeToParcel writes them; if the order changes, values
     * land in the wrong properties.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(locationName)
        parcel.writeString(outcome)
        parcel.writeString(remarks)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion must keep the name CREATOR, which Android looks up by reflection.
     */
    companion object CREATOR : Parcelable.Creator<MeetingItem> {
        override fun createFromParcel(parcel: Parcel): MeetingItem {
            return MeetingItem(parcel)
        }

        override fun newArray(size: Int): Array<MeetingItem?> {
            return arrayOfNulls(size)
        }
    }
}
