/*
 * Holds a user's summary as mapped from JSON: leave totals, an achievement, customer-creation
 * summaries, a list of TentativeTimeItem and a status message. It can be passed through an Android
 * Parcel. The Parcel constructor and writeToParcel must handle the seven fields in the same order,
 * since a Parcel stores values by position and not by name.
 */
package com.lorriro.tez.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.lorriro.tez.model.isd.Achievement

data class UserSummary(
    @SerializedName("total_leave_taken") val totalLeaveTaken: Double = 0.0,
    @SerializedName("achievement") val achievement: Achievement? = null,
    @SerializedName("total_leave_allowed") val totalLeaveAllowed: Double = 0.0,
    @SerializedName("customerCreateSummary") val customerCreateSummary: CustomerCreateSummary? = null,
    @SerializedName("tentative_time") val tentativeTime: List<TentativeTimeItem>? = null,
    @SerializedName("customerCreateMonthWise") val customerCreateMonthWise: CustomerCreateMonthWise? = null,
    @SerializedName("statusMessage") val statusMessage: String? = null
) : Parcelable {
    /**
     * Each read here pairs with the write at the same position in writeToParcel; reordering either
     * side alone would hand values to the wrong fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readDouble(),
        parcel.readParcelable(Achievement::class.java.classLoader),
        parcel.readDouble(),
        parcel.readParcelable(CustomerCreateSummary::class.java.classLoader),
        parcel.createTypedArrayList(TentativeTimeItem),
        parcel.readParcelable(CustomerCreateMonthWise::class.java.classLoader),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Both leave totals default to 0.0 and are never null, so they are written as plain
        // doubles.
        parcel.writeDouble(totalLeaveTaken)
        // The nested objects go through writeParcelable, which also handles a null value; the
        // matching readParcelable calls then return null.
        parcel.writeParcelable(achievement, flags)
        parcel.writeDouble(totalLeaveAllowed)
        parcel.writeParcelable(customerCreateSummary, flags)
        // writeTypedList writes only element contents and no class names, which is why the
        // constructor has to supply the element CREATOR.
        parcel.writeTypedList(tentativeTime)
        parcel.writeParcelable(customerCreateMonthWise, flags)
        parcel.writeString(statusMessage)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserSummary> {
        override fun createFromParcel(parcel: Parcel): UserSummary {
            return UserSummary(parcel)
        }

        override fun newArray(size: Int): Array<UserSummary?> {
            return arrayOfNulls(size)
        }
    }
}
