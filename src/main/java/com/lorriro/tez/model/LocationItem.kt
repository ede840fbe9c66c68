/*
 * Carries a sales location between the server's JSON and Android Parcels, so it can travel in
 * Intents and Bundles.
 */
package com.lorriro.tez.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A sales location (area) of a beat plan, as listed by the server and picked by the user.
 */
data class LocationItem(
    @SerializedName("location_name")
    var locationName: String? = null,
    @SerializedName("location_id")
    var locationId: String? = null
) : Parcelable {
    /**
     * Reads the two strings back in the order writeToParcel writes them, and a null name or id
     * comes back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(locationName)
        parcel.writeString(locationId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android finds it when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<LocationItem> {
        override fun createFromParcel(parcel: Parcel): LocationItem {
            return LocationItem(parcel)
        }

        override fun newArray(size: Int): Array<LocationItem?> {
            return arrayOfNulls(size)
        }
    }
}
