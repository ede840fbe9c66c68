/*
 * Reports one position's target: targeted and achieved amounts and percentages as doubles, with
 * per-product breakdowns nested in the product_targets list.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

data class PositionTarget(
    @SerializedName("position")
    var position: String,
    @SerializedName("achieved_amt")
    var achievedAmt: Double,
    @SerializedName("target_percentage")
    var targetPercentage: Double,
    @SerializedName("target_amount")
    var targetAmount: Double,
    @SerializedName("achieved_percent")
    var achievedPercent: Double,
    @SerializedName("product_targets")
    var productTargets: List<ProductTargets>
)
