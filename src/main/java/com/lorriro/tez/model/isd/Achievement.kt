/*
 * Holds achievement amounts and month figures parsed from snake_case JSON keys, with every
 * property defaulting to zero. It writes and reads its values through a Parcel symmetrically.
 */
package com.lorriro.tez.model.isd

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Achievement(
    @SerializedName("achieve_amount")
    var achieveAmount: Double = 0.0,
    @SerializedName("current_month")
    var currentMonth: Int = 0,
    @SerializedName("month_before_last")
    var monthBeforeLast: Int = 0,
    @SerializedName("previous_month")
    var previousMonth: Int = 0,
    @SerializedName("revenue_target")
    var revenueTarget: Double = 0.0,
    @SerializedName("last_month_achieve_amount")
    var lastMonthAchieveAmount: Double = 0.0
) : Parcelable {
    /**
     * Reads values by position: a Double, three Ints, then two Doubles, matching writeToParcel. A
     * Parcel stores no field names, so any new property must be added at the same position on both
     * sides.
     */
    constructor(parcel: Parcel) : this(
        parcel.readDouble(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readDouble(),
        parcel.readDouble()
    )

    /**
     * This sequence sets the layout the Parcel constructor expects: achieveAmount, the three month
     * Ints, revenueTarget, then lastMonthAchieveAmount.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(achieveAmount)
        parcel.writeInt(currentMonth)
        parcel.writeInt(monthBeforeLast)
        parcel.writeInt(previousMonth)
        parcel.writeDouble(revenueTarget)
        parcel.writeDouble(lastMonthAchieveAmount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Achievement> {
        override fun createFromParcel(parcel: Parcel): Achievement {
            return Achievement(parcel)
        }

        override fun newArray(size: Int): Array<Achievement?> {
            return arrayOfNulls(size)
        }
    }
}
