package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

/**
 * Gson model holding achieved amount against revenue target, plus three month fields. All default
 * to zero when the JSON omits them.
 */
data class Achievement(
    @SerializedName("achieve_amount")
    var achieveAmount: Double = 0.0,
    @SerializedName("current_month")
    var currentMonth: Int = 0,
    @SerializedName("month_before_last")
    var monthBeforeLast: Int = 0,
    @SerializedName("previous_month")
    var previousMonth: Int = 0,
    @SerializedName("revenue_target")
    var revenueTarget: Double = 0.0
)
