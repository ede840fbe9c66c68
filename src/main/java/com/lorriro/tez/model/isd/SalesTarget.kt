/*
 * Holds one group's revenue and quantity targets for this month and last month, filled by Gson
 * from the snake_case JSON keys given in @SerializedName.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

data class SalesTarget(
        @SerializedName("group_name")
        var groupName: String = "",
        @SerializedName("revenue_target")
        var revenueTarget: Double = 0.0,
        @SerializedName("target_qty")
        var target_qty: Double = 0.0,
        @SerializedName("last_month_target")
        var last_month_target: Double = 0.0,
        @SerializedName("last_month_target_quantity")
        var last_month_target_quantity: Double = 0.0
)
