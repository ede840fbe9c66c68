/*
 * Describes a product division that Gson fills from division_name and division_id, made Parcelable
 * so it can be passed between Android components.
 */
package com.lorriro.tez.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ProductDivisionItem(@SerializedName("division_name")
                               val divisionName:String? = null,
                               @SerializedName("division_id")
                               val divisionId:Int? = null)
    : Parcelable {
    /**
     * readValue is used for the id because writeValue stores a type tag, so a null Int survives
     * the round trip; the as? cast gives null if the stored value is not an Int.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int
    ) {
    }

    /**
     * This order must match the reads in the secondary constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(divisionName)
        parcel.writeValue(divisionId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ProductDivisionItem> {
        override fun createFromParcel(parcel: Parcel): ProductDivisionItem {
            return ProductDivisionItem(parcel)
        }

        override fun newArray(size: Int): Array<ProductDivisionItem?> {
            return arrayOfNulls(size)
        }
    }
}
