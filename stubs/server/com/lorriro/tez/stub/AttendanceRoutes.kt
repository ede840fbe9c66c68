package com.lorriro.tez.stub

import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

// Attendance, leave and regularization. Records have the keys of model/AttendanceX
// ("attendance") and model/LeaveRegularization ("leave"); times "yyyy-MM-dd HH:mm:ss", dates
// "yyyy-MM-dd", as the app parses them.

internal fun StubServer.attendanceRoutes() {
    route("GET user/attendance/reports") {
        mine("userId")
        val month = int("month").takeIf { it in 1..12 } ?: fail(400, "month must be 1 to 12")
        val first = LocalDate.of(int("year"), month, 1).format(DAY)
        val last = LocalDate.parse(first).plusMonths(1).minusDays(1).format(DAY)
        ok("Attendance of ${first.take(7)}",
            "attendance" to records("attendance").filter { it["check_in"].asString.take(10) in first..last },
            "leave_regularization" to records("leave").filter { it["date"].asString <= last && it["to_date"].asString >= first })
    }
    route("POST user/attendance/records") {
        mine()
        val at = time("date")
        if (at.toLocalDate() != LocalDate.now()) fail(400, "Attendance can only be marked for today")
        val place = JsonObject().apply { addProperty("latitude", num("latitude")); addProperty("longitude", num("longitude")) }
        if (today(userId) != null) fail(400, "Attendance is already marked for today")
        records("attendance") += place.apply {
            addProperty("check_in", at.format(TIME))
            add("check_out", JsonNull.INSTANCE)
            add("check_out_location", JsonNull.INSTANCE)
            addProperty("duration", 0)
            addProperty("location_address", opt("location"))
            addProperty("location_name", opt("placeName"))
        }
        ok("Checked in at ${at.toLocalTime()}")
    }
    route("POST user/attendance/checkOut") {
        mine()
        val lat = num("latitude")
        val lon = num("longitude")
        val day = today(userId) ?: fail(400, "Please check in first")
        if (!day["check_out"].isJsonNull) fail(400, "You have already checked out today")
        val now = LocalDateTime.now().withNano(0)
        val minutes = Duration.between(LocalDateTime.parse(day["check_in"].asString, TIME), now).toMinutes()
        day.addProperty("check_out", now.format(TIME))
        day.addProperty("check_out_location", opt("placeName"))
        day.addProperty("check_out_latitude", lat)
        day.addProperty("check_out_longitude", lon)
        day.addProperty("duration", Math.round(minutes / 0.6) / 100.0)
        ok("Checked out at ${now.toLocalTime()}")
    }
    route("POST user/leave/records") {
        mine()
        str("reason")
        val leave = entry("Leave")
        val days = days(leave)
        val left = leaveLeft(userId)
        if (days > left) fail(400, "Not enough leave balance: ${n(left)} day(s) left")
        records("leave") += leave
        ok("Leave applied for ${n(days)} day(s)")
    }
    route("POST user/attendance/regularization") {
        mine()
        val reg = entry("Regularization")
        if (reg["to_date"].asString > LocalDate.now().format(DAY)) fail(400, "Regularization can't be for a future date")
        records("leave") += reg
        ok("Regularization applied")
    }
}

/** The user's attendance record of the server's today, if they checked in. */
internal fun StubServer.today(id: Int) =
    records(id, "attendance").firstOrNull { it["check_in"].asString.startsWith(LocalDate.now().format(DAY)) }

/** Seeded allowance less the days of leave applied for and not rejected. */
internal fun StubServer.leaveLeft(id: Int) = user(id)["leave_allowance"].asDouble -
    records(id, "leave").filter { it["type"].asString == "Leave" && it["status"].asString != "Rejected" }.sumOf(::days)

// Days a leave covers: whole days between, with the first day from session_from, the last to session_to.
private fun days(e: JsonObject) = ChronoUnit.DAYS.between(LocalDate.parse(e["date"].asString), LocalDate.parse(e["to_date"].asString)) +
    e["session_to"].asDouble - e["session_from"].asDouble

private fun n(d: Double) = d.toString().removeSuffix(".0")

// Checks a leave or regularization request and makes its record, status Pending.
private fun Req.entry(type: String): JsonObject {
    val kind = str("option_type")
    val from = date("date")
    val to = if (opt("to_date") == null) from else date("to_date")
    if (to < from) fail(400, "to_date is before date")
    val s1 = num("session_from", 0.0)
    val s2 = num("session_to", 1.0)
    if (s1 !in 0.0..1.0 || s2 !in 0.0..1.0 || (from == to && s2 <= s1)) fail(400, "Sessions run from 0.00 to 1.00, session_to after session_from")
    if (records("leave").any { it["type"].asString == type && it["status"].asString != "Rejected" &&
            it["date"].asString <= to.format(DAY) && it["to_date"].asString >= from.format(DAY) })
        fail(400, "$type is already applied within these dates")
    return JsonObject().apply {
        addProperty("date", from.format(DAY))
        addProperty("to_date", to.format(DAY))
        addProperty("option_type", kind)
        addProperty("reason", opt("reason") ?: "")
        addProperty("session_from", s1)
        addProperty("session_to", s2)
        addProperty("status", "Pending")
        addProperty("type", type)
    }
}
