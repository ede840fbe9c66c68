/*
 * Maps a JSON reply of sales target performance entries, a status code and a status message, under
 * the Gson key names shown.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

data class TargetAchievement(
    @SerializedName("sales_target_performance")
    var salesTargetPerformance: List<SalesTargetPerformance> = listOf(),
    @SerializedName("statusCode")
    var statusCode: Int = 0,
    @SerializedName("statusMessage")
    var statusMessage: String = ""
)
