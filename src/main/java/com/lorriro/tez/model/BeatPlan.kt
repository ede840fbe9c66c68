package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

/**
 * All fields are nullable, and the area list may itself hold null entries, so readers must check
 * both.
 */
data class BeatPlan(
    @field:SerializedName("plan_id") val planId: Int?,
    @field:SerializedName("start_date") val startDate: String?,
    @field:SerializedName("end_date") val endDate: String?,
    @field:SerializedName("area") val beatPlanArea: List<BeatPlanAreaItem?>?
)
