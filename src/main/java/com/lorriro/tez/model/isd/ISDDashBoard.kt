/*
 * Carries a dashboard response read from JSON: overall and per-SKU achievement, leave allowed,
 * taken and pending, and a status code and message.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

/**
 * Properties are mutable and default to empty objects, an empty list, zero or an empty string;
 * only statusMessage may also hold null.
 */
data class ISDDashBoard(
    @SerializedName("achievement")
    var achievement: Achievement = Achievement(),
    @SerializedName("sku_achievement")
    var skuAchievement: List<SkuAchievement> = listOf(),
    @SerializedName("statusCode")
    var statusCode: Int = 0,
    @SerializedName("statusMessage")
    var statusMessage: String? = "",
    @SerializedName("total_leave_allowed")
    var totalLeaveAllowed: Double = 0.0,
    @SerializedName("total_leave_taken")
    var totalLeaveTaken: Double = 0.0,
    @SerializedName("total_pending_leave")
    var totalPendingLeave: Double = 0.0
)
