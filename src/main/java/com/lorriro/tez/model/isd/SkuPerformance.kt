/*
 * Describes one material's sales amount and item count within a group. Gson fills it, and any key
 * missing from the JSON keeps its default.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

data class SkuPerformance(
        @SerializedName("material_description")
        var materialDescription: String = "",
        @SerializedName("sales_amount")
        var salesAmount: Double = 0.0,
        @SerializedName("total_item")
        var totalItem: Int = 0,
        @SerializedName("group_name")
        var group_name: String = ""
)
