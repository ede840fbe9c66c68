package com.lorriro.tez.stub

import com.google.gson.JsonObject
import kotlin.random.Random

// Sign-in and session: OTP, tokens, profile, sign-out, settings, version.

internal fun StubServer.authRoutes() {
    route("GET user/otp", open = true) {
        val mob = str("mob")
        val u = userByPhone(mob) ?: fail(400, "The number $mob is not registered")
        val code = "%04d".format(Random.nextInt(10000))
        otps[u["phone"].asString] = code
        sms(u["phone"].asString, "<#> Your Tez verification code is $code")
        ok("OTP sent to $mob")
    }
    route("POST user/token", open = true) {
        val u = userByPhone(str("phone")) ?: fail(400, "Invalid OTP")
        val phone = u["phone"].asString
        if (otps[phone] != str("otp")) fail(400, "Invalid OTP")
        otps.remove(phone)
        issue(u.id)
    }
    route("POST /api/customers/token", open = true) {
        if (str("grant_type") != "refresh_token") fail(400, "Unsupported grant_type")
        val (id, old) = refreshes.remove(str("refresh_token")) ?: fail(401, "Unauthorized")
        sessions.remove(old)
        issue(id)
    }
    route("GET user/me") { mapOf("user" to profile(userId), "app_settings" to seed["app_settings"]) }
    route("POST user/signOut") {
        val token = exchange.requestHeaders.getFirst("Session-Token")
        sessions.remove(token)
        revoked += token
        refreshes.values.removeIf { it.second == token }
        ok("Signed out")
    }
    route("POST app/settings") {
        val device = JsonObject().apply {
            addProperty("device_type", int("device_type"))
            addProperty("device_token", str("device_token"))
        }
        records("app_settings").apply { clear(); add(device) }
        ok("Settings saved")
    }
    route("POST app/versionCheck") {
        val v = str("version")
        val latest = seed["latest_version"].asString
        if (!v.matches(Regex("\\d+(\\.\\d+)*"))) fail(400, "version must look like $latest")
        val a = v.split(".").map(String::toInt)
        val b = latest.split(".").map(String::toInt)
        val older = (0 until maxOf(a.size, b.size)).map { a.getOrElse(it) { 0 } - b.getOrElse(it) { 0 } }.firstOrNull { it != 0 } ?: 0
        ok(if (older < 0) "Version $latest is available, please update" else "You have the latest version ($v)")
    }
}

/** A user as `user/me` shows it: the seeded fields plus today's attendance flags and leave left. */
internal fun StubServer.profile(id: Int): JsonObject {
    val today = today(id)
    return user(id).deepCopy().apply {
        remove("leave_allowance")
        addProperty("attendance_status", (today != null).toString())
        addProperty("checkOut_status", (today?.get("check_out")?.isJsonNull == false).toString())
        addProperty("pending_leave", leaveLeft(id))
    }
}
