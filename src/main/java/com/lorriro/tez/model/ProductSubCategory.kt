/*
 * Holds one material line read from JSON by Gson through the serialized key names, and lets it
 * pass between Android components as a Parcelable. writeToParcel writes the ten fields in
 * declaration order, and the Parcel constructor reads them back in that same order, so the two
 * lists must change together. Numbers use writeValue and readValue so that a null survives the
 * round trip.
 */
package com.lorriro.tez.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ProductSubCategory(

    @SerializedName("group_id")
    var groupId: Int? = null,

    @SerializedName("product_id")
    var productId: Int? = null,

    @SerializedName("material_description")
    var subCategoryName: String? = null,

    @SerializedName("material_code")
    var subCategoryCode: String? = null,

    @SerializedName(value = "quantity", alternate = ["item"])
    var quantity: Int? = 0,

    @SerializedName("price")
    var price: Double? = null,

    @SerializedName("group_name")
    var groupName: String? = null,

    @SerializedName("warehouse_item")
    var warehouse_item : String? = null,

    @SerializedName("replacement_item")
    var replacement_item : String? = null,

    @SerializedName("net_amount")
    var netAmount: Double? = 0.0,

    ) : Parcelable {
    /**
     * Reads the fields in the same order writeToParcel wrote them. A value that was written as
     * null comes back as null through the safe cast.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Double::class.java.classLoader) as? Double

        ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(groupId)
        parcel.writeValue(productId)
        parcel.writeString(subCategoryName)
        parcel.writeString(subCategoryCode)
        parcel.writeValue(quantity)
        parcel.writeValue(price)
        parcel.writeString(groupName)
        parcel.writeString(warehouse_item)
        parcel.writeString(replacement_item)
        parcel.writeValue(netAmount)
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so that Android finds it when it rebuilds instances from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<ProductSubCategory> {
        override fun createFromParcel(parcel: Parcel): ProductSubCategory {
            return ProductSubCategory(parcel)
        }

        override fun newArray(size: Int): Array<ProductSubCategory?> {
            return arrayOfNulls(size)
        }
    }
}
