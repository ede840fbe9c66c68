/*
 * Mutable leave regularization record in which every field defaults to an empty string or 0.0.
 */
package com.lorriro.tez.model

data class LeaveRegularization (
    var date: String = "",
    var option_type: String = "",
    var reason: String = "",
    var session_from: Double = 0.0,
    var session_to: Double = 0.0,
    var status: String = "",
    var to_date: String = "",
    var type: String = ""
)
