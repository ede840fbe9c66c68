/*
 * Adds achieved and not-achieved counts to the slab and amount pair, with all four read by Gson as
 * Double values.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

data class PhaseTwoIncentive(
    @SerializedName("slab_percent") var slabPercent: Double,
    @SerializedName("achieved_count") var achievedCount: Double,
    @SerializedName("not_achieved_count") var notAchievedCount: Double,
    @SerializedName("incentive_amount") var incentiveAmount: Double
)
