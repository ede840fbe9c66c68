/*
 * Holds one group's total amount, read by Gson from its JSON keys.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

data class SkuAchievement(
        @SerializedName("group_name")
        var groupName: String = "",
        @SerializedName("total_amount")
        var totalAmount: Double = 0.0
)
