/*
 * One check-in and check-out record with a duration; location fields may be null.
 */
package com.lorriro.tez.model

data class AttendanceX(
    var check_in: String = "",
    var check_out: String = "",
    var check_out_location: String? = "",
    var duration: Double = 0.0,
    var location_address: String? = "",
    var location_name: String? = ""
)
