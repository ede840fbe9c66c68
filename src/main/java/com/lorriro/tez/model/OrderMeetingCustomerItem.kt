/*
 * Gson-mapped record that joins an order or meeting with its customer; all six fields are strings
 * defaulting to empty, including the isOrder and isMeeting flags, whose JSON keys stay camelCase
 * while the other keys are snake_case.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

data class OrderMeetingCustomerItem(
    @SerializedName("location_name")
    val locationName: String = "",
    @SerializedName("submitted_date")
    val submittedDate: String = "",
    @SerializedName("business_name")
    val businessName: String = "",
    @SerializedName("business_id")
    val businessId: String = "",
    @SerializedName("isOrder")
    val isOrder: String = "",
    @SerializedName("isMeeting")
    val isMeeting: String = "",
)
