package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

/**
 * Edits one day of an existing beat plan.
 */
data class NewBeatPlanRequest(
    @SerializedName("date") var date: String,
    @SerializedName("user_id") var userId: Int?,
    @SerializedName("plan_id") var planId: Int,
    @SerializedName("location") var location: ArrayList<LocationItem>
)
