/*
 * Pairs a product id with an optional material description, read from JSON by Gson and passed
 * between Android components as a Parcelable.
 */
package com.lorriro.tez.model.isd

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class StoreDivisionListing(
        @SerializedName("product_id") var productId: Int,
        @SerializedName("material_description") var materialDescription: String?
): Parcelable {

    /**
     * Reads the fields in the same order writeToParcel writes them; changing either order alone
     * would mix up the values.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(productId)
        parcel.writeString(materialDescription)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so Android's Parcelable machinery can find it.
     */
    companion object CREATOR : Parcelable.Creator<StoreDivisionListing> {
        override fun createFromParcel(parcel: Parcel): StoreDivisionListing {
            return StoreDivisionListing(parcel)
        }

        override fun newArray(size: Int): Array<StoreDivisionListing?> {
            return arrayOfNulls(size)
        }
    }
}
