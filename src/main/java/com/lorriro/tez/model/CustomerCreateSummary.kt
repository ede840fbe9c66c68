/*
 * Holds three nullable counts that Gson fills from the prospect, opportunity and customer keys,
 * and makes them Parcelable. writeToParcel stores them in a fixed order, and CREATOR rebuilds an
 * instance through the Parcel constructor, which must read that same order.
 */
package com.lorriro.tez.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CustomerCreateSummary(
    @SerializedName("prospect")
    val prospect: Int? = null,
    @SerializedName("opportunity")
    val opportunity: Int? = null,
    @SerializedName("customer")
    val customer: Int? = null
) : Parcelable {
    /**
     * Reading out of order would swap counts, because the Parcel stores values without their
     * names.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(prospect)
        parcel.writeValue(opportunity)
        parcel.writeValue(customer)
    }
    companion object CREATOR : Parcelable.Creator<CustomerCreateSummary> {
        override fun createFromParcel(parcel: Parcel): CustomerCreateSummary {
            return CustomerCreateSummary(parcel)
        }

        override fun newArray(size: Int): Array<CustomerCreateSummary?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }
}
