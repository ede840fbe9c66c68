/*
 * Bundles an integer type with an optional category and subcategory so the three can be passed
 * between Android components as a Parcelable. The secondary constructor must read the fields in
 * the same order that writeToParcel writes them.
 */
package com.lorriro.tez.model

import android.os.Parcel
import android.os.Parcelable

data class ProductCategoryData(val type:Int, val productCategory: ProductGroupItem?, val productSubCategory:ProductSubCategory?) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readParcelable(ProductGroupItem::class.java.classLoader),
        parcel.readParcelable(ProductSubCategory::class.java.classLoader)
    ) {
    }

    /**
     * A null category or subcategory is written as a null entry, and the matching readParcelable
     * call returns null for it.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type)
        parcel.writeParcelable(productCategory, flags)
        parcel.writeParcelable(productSubCategory, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ProductCategoryData> {
        override fun createFromParcel(parcel: Parcel): ProductCategoryData {
            return ProductCategoryData(parcel)
        }

        override fun newArray(size: Int): Array<ProductCategoryData?> {
            return arrayOfNulls(size)
        }
    }
}
