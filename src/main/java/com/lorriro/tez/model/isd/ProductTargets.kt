/*
 * Holds one Gson-parsed target row with a description, a position, a target amount, an achieved
 * amount and an achieved percent.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

/**
 * No field has a default, so missing JSON keys leave fields at JVM zero values, and Strings as
 * null.
 */
data class ProductTargets(

    @SerializedName("material_description")
    var materialDescription: String,

    @SerializedName("position")
    var position: Int,

    @SerializedName("target_amount")
    var targetAmount: Double,

    @SerializedName("achieved_amt")
    var achievedAmt: Double,

    @SerializedName("achieved_percent")
    var achievedPercent: Double
)
