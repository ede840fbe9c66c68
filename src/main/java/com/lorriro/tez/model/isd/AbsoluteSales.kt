/*
 * Holds a Gson-mapped response with a SalesPerformance list, a status code and a status message.
 * It implements Parcelable, so Android can write an instance into a Parcel and rebuild it through
 * the CREATOR companion.
 */
package com.lorriro.tez.model.isd

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class AbsoluteSales(
    @SerializedName("sales_performance")
    var salesPerformance: List<SalesPerformance> = listOf(),
    @SerializedName("statusCode")
    var statusCode: Int = 0,
    @SerializedName("statusMessage")
    var statusMessage: String? = ""
):Parcelable {
    constructor(parcel: Parcel) : this(
        TODO("salesPerformance"),
        parcel.readInt(),
        parcel.readString()
    )

    /**
     * Writes an Int and then a String; the Parcel constructor reads them in that same order, so
     * changes must be made on both sides.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(statusCode)
        parcel.writeString(statusMessage)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AbsoluteSales> {
        override fun createFromParcel(parcel: Parcel): AbsoluteSales {
            return AbsoluteSales(parcel)
        }

        override fun newArray(size: Int): Array<AbsoluteSales?> {
            return arrayOfNulls(size)
        }
    }

}
