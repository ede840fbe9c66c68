/*
 * Gson-mapped order summary holding a location name and submission date, both typed as non-null
 * strings that default to empty.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

data class OrderItem(
    @SerializedName("location_name")
    val locationName: String = "",
    @SerializedName("submitted_date")
    val submittedDate: String = "",
)
