/*
 * Carries a group's achieved sales amount and quantity next to its total targets, parsed by Gson
 * from the JSON keys named in @SerializedName.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

data class SalesTargetPerformance(
        @SerializedName("group_name")
        var groupName: String = "",
        @SerializedName("group_id")
        var groupid: String = "",
        @SerializedName("sales_amount")
        var salesAmount: Double = 0.0,
        @SerializedName("total_target")
        var totalTarget: Double = 0.0,
        @SerializedName("sales_quantity")
        var salesQty: Double = 0.0,
        @SerializedName("total_target_quantity")
        var totalTargetQty: Double = 0.0
)
