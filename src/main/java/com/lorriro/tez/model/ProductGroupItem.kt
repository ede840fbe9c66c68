/*
 * Models a product group as the server sends it and as screens pass it around. Gson fills it from
 * JSON, taking quantity from either a "quantity" or an "item" key. Parcelable lets it move through
 * Intents together with its nested division and product lists.
 */
package com.lorriro.tez.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A product group (category) with its divisions, or, in an order, with its ordered products;
 * selected and quantity are set by the screens.
 */
data class ProductGroupItem(
    @SerializedName("group_id")
    var groupId: Int? = null,
    @SerializedName("group_name")
    var groupName: String? = null,
    @SerializedName(value = "quantity", alternate = ["item"])
    var quantity: Int? = 0,
    @SerializedName("selected")
    var selected: Boolean? = false,
    @SerializedName("icon_image_url")
    val iconImageUrl: String? = null,
    @SerializedName("product_division")
    val productDivision: List<ProductDivisionItem?>? = null,
    @SerializedName("warehouse_item")
    var warehouse_item: String? = null,
    @SerializedName("replacement_item")
    var replacement_item: String? = null,
    @SerializedName("products")
    val products: List<ProductSubCategory>? = null
) : Parcelable {
    /**
     * Reads in the order writeToParcel writes. The nullable numbers and the flag come back through
     * readValue as boxed values, so a null stays null instead of turning into 0 or false.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readString(),
        parcel.createTypedArrayList(ProductDivisionItem),
        parcel.readString(),
        parcel.readString(),
        parcel.createTypedArrayList(ProductSubCategory)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(groupId)
        parcel.writeString(groupName)
        parcel.writeValue(quantity)
        parcel.writeValue(selected)
        parcel.writeString(iconImageUrl)
        // writeTypedList marks a null list so that createTypedArrayList gives null back, and each
        // element is written with its own writeToParcel.
        parcel.writeTypedList(productDivision)
        parcel.writeString(warehouse_item)
        parcel.writeString(replacement_item)
        parcel.writeTypedList(products)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this creator by the name CREATOR.
     */
    companion object CREATOR : Parcelable.Creator<ProductGroupItem> {
        override fun createFromParcel(parcel: Parcel): ProductGroupItem {
            return ProductGroupItem(parcel)
        }

        override fun newArray(size: Int): Array<ProductGroupItem?> {
            return arrayOfNulls(size)
        }
    }
}
