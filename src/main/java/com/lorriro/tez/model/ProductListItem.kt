/*
 * Models one ordered product line. Gson maps the server's snake_case keys onto it, and Parcelable
 * carries it between screens, for example in the product list that showDMAFormAfter puts under
 * "intent_extra_data" for the DMA forms.
 */
package com.lorriro.tez.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a caller may build it from any subset of values. price and
 * net_amount start at 0.0, and the rest start at null.
 */
data class ProductListItem(
    @SerializedName("group_id")
    var groupId: Int? = null,
    @SerializedName("item")
    var item: Int? = null,
    @SerializedName("product_id")
    var productId: Int? = null,
    @SerializedName("price")
    var price: Double? = 0.0,
    @SerializedName("group_name")
    var groupName: String? = null,
    @SerializedName("material_description")
    var materialDescription: String? = null,
    @SerializedName("warehouse_item")
    var warehouse_item: String? = null,
    @SerializedName("replacement_item")
    var replacement_item: String? = null,
    @SerializedName("net_amount")
    var net_amount: Double? = 0.0

) : Parcelable {
    /**
     * Fields are read back in exactly the order writeToParcel writes them, so reordering either
     * side shifts every value into the wrong property.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Double::class.java.classLoader) as? Double
    ) {
    }

    /**
     * Nullable numbers go through writeValue so a null survives the round trip; writeInt or
     * writeDouble could not carry it.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The three Int ids come first and price follows, matching the constructor's first four
        // reads.
        parcel.writeValue(groupId)
        parcel.writeValue(item)
        parcel.writeValue(productId)
        parcel.writeValue(price)
        // The strings need no writeValue, because writeString already carries null.
        parcel.writeString(groupName)
        parcel.writeString(materialDescription)
        parcel.writeString(warehouse_item)
        parcel.writeString(replacement_item)
        parcel.writeValue(net_amount)
    }

    /**
     * Zero, because the object holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds the creator through a static field named CREATOR, so the companion's name must
     * stay as it is.
     */
    companion object CREATOR : Parcelable.Creator<ProductListItem> {
        /**
         * Delegates to the Parcel constructor, which reads the fields back.
         */
        override fun createFromParcel(parcel: Parcel): ProductListItem {
            return ProductListItem(parcel)
        }

        /**
         * Slots start null and are filled by the caller as items are unparcelled.
         */
        override fun newArray(size: Int): Array<ProductListItem?> {
            return arrayOfNulls(size)
        }
    }
}
