/*
 * Holds attendance totals mapped from JSON: presence, leave taken, total leave, week-offs and
 * holidays. Counts are stored as Doubles so fractional values fit, and each one defaults to zero.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

data class AttendanceChart(
    @SerializedName("leave_taken")
    var leaveTaken: Double = 0.0,
    @SerializedName("statusCode")
    var statusCode: Int = 0,
    @SerializedName("statusMessage")
    var statusMessage: String = "",
    @SerializedName("total_present")
    var total_present: Double = 0.0,
    @SerializedName("week_off_taken")
    var weekOffTaken: Double = 0.0,
    @SerializedName("holiday_taken")
    var holidayTaken: Double = 0.0,
    @SerializedName("total_leave")
    var totalLeave: Double = 0.0
)
