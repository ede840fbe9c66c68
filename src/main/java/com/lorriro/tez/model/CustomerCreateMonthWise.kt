/*
 * Carries two nullable counts that Gson fills from last_month and current_month, and passes them
 * between Android components as a Parcelable written and rebuilt through CREATOR.
 */
package com.lorriro.tez.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CustomerCreateMonthWise(
   @SerializedName("last_month")
   val lastMonth: Int? = null,
   @SerializedName("current_month")
   val currentMonth: Int? = null
) : Parcelable {
   /**
    * Reads in the same order writeToParcel writes; writeValue keeps nulls, so a missing count
    * comes back as null.
    */
   constructor(parcel: Parcel) : this(
      parcel.readValue(Int::class.java.classLoader) as? Int,
      parcel.readValue(Int::class.java.classLoader) as? Int
   ) {
   }

   override fun writeToParcel(parcel: Parcel, flags: Int) {
      parcel.writeValue(lastMonth)
      parcel.writeValue(currentMonth)
   }

   override fun describeContents(): Int {
      return 0
   }

   companion object CREATOR : Parcelable.Creator<CustomerCreateMonthWise> {
      override fun createFromParcel(parcel: Parcel): CustomerCreateMonthWise {
         return CustomerCreateMonthWise(parcel)
      }

      override fun newArray(size: Int): Array<CustomerCreateMonthWise?> {
         return arrayOfNulls(size)
      }
   }

}
