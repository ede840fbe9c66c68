/*
 * Gson fills both Double properties from the snake_case JSON keys.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

data class PhaseOneIncentive(
    @SerializedName("slab_percent") var slabPercent: Double,
    @SerializedName("incentive_amount") var incentiveAmount: Double
)
