package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

/**
 * One day of a new beat plan with the locations planned for it.
 */
data class NewBeatPlanItem(
    @SerializedName("date") var date: String? = null,
    @SerializedName("location") var location: List<LocationItem>? = null
)
