/*
 * Groups attendance entries and leave regularizations with a status code and message.
 */
package com.lorriro.tez.model

data class Attendance(
    var attendance: List<AttendanceX> = listOf(),
    var leave_regularization: List<LeaveRegularization> = listOf(),
    var statusCode: Int = 0,
    var statusMessage: String = ""
)
