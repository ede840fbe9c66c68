/*
 * Holds Gson-mapped achieved and target amounts, with a percent read from JSON rather than
 * computed here.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

data class CategoryTarget(
    @SerializedName("achieved_amt")
    var achievedAmt: Double,

    @SerializedName("target_amt")
    var targetAmt: Double,

    @SerializedName("achieved_percent")
    var achievedPercent: Double
)
