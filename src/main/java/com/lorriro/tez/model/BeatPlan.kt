package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

/**
 * All fields are nullable. The screens add and remove areas of the list as days are planned.
 */
data class BeatPlan(
    @field:SerializedName("plan_id") val planId: Int?,
    @field:SerializedName("start_date") val startDate: String?,
    @field:SerializedName("end_date") val endDate: String?,
    @field:SerializedName("area") val beatPlanArea: MutableList<BeatPlanAreaItem>?
)
