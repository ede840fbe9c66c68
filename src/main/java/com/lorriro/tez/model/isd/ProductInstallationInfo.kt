/*
 * Holds installation details for a product order, mapped from JSON by Gson and passed between
 * Android components as a Parcelable. writeToParcel writes all twelve fields in constructor order,
 * and the Parcel constructor reads them back in that same order, so the two must change together.
 * CREATOR is what the framework calls to rebuild instances.
 */
package com.lorriro.tez.model.isd

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ProductInstallationInfo(
    @SerializedName("address")
    var address: String? = "",
    @SerializedName("business_id")
    var businessId: Int = 0,
    @SerializedName("city")
    var city: String? = "",
    @SerializedName("country")
    var country: String? = "",
    @SerializedName("district")
    var district: String? = "",
    @SerializedName("order_id")
    var orderId: Int = 0,
    @SerializedName("postal")
    var postal: String? = "",
    @SerializedName("product_id")
    var productId: Int = 0,
    @SerializedName("purchase_date")
    var purchaseDate: String? = "",
    @SerializedName("serial_number")
    var serialNumber: List<String>? = listOf(),
    @SerializedName("state")
    var state: String? = "",
    @SerializedName("tittle")
    var tittle: String? = ""

) : Parcelable {

    /**
     * Reads values by position, so each read must match the type and order of its write, or values
     * land in the wrong fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.createStringArrayList(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(address)
        parcel.writeInt(businessId)
        parcel.writeString(city)
        parcel.writeString(country)
        parcel.writeString(district)
        parcel.writeInt(orderId)
        parcel.writeString(postal)
        parcel.writeInt(productId)
        parcel.writeString(purchaseDate)
        // Pairs with createStringArrayList above; a null list reads back as null.
        parcel.writeStringList(serialNumber)
        parcel.writeString(state)
        parcel.writeString(tittle)
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ProductInstallationInfo> {
        override fun createFromParcel(parcel: Parcel): ProductInstallationInfo {
            return ProductInstallationInfo(parcel)
        }
        /**
         * Returns an array of nulls for the framework to fill.
         */
        override fun newArray(size: Int): Array<ProductInstallationInfo?> {
            return arrayOfNulls(size)
        }
    }

}
