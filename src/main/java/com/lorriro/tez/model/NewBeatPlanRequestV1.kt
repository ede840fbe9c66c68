/*
 * Gson-mapped request body that pairs a user id and plan id with a list of beat plan items, all
 * defaulting to null.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

data class NewBeatPlanRequestV1 (
    @SerializedName("user_id") var userId: Int? = null,
    @SerializedName("plan_id") var planId: Int? = null,
    @SerializedName("beat_plan") var beatPlan : List<NewBeatPlanItem>? = null
)
