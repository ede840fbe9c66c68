package com.lorriro.tez.stub

import com.google.gson.JsonObject
import java.net.URI
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth

// Home dashboards, profile photo and banner. The summaries are computed from the
// seed's per-user records, each dated by "months_ago" (0 = this month): "targets" (revenue and
// quantity, per product group for ISD), "sales" (amount, quantity, material, positioning),
// "leads" (counts per group); the DMA pipeline from the DMA records (DMARoutes); the ISD attendance
// chart from the attendance and leave records.

internal fun StubServer.dashboardRoutes() {
    route("GET user/summery/records") { mine("userId"); summary(userId) }
    route("GET DMA/user/summery/records") {
        mine("userId")
        val mine = dmaPipeline(userId)
        fun count(stage: String, monthsAgo: Int? = null) =
            mine.count { it["stage"].asString == stage && (monthsAgo == null || it["months_ago"].asInt == monthsAgo) }
        ok("Summary",
            "customerCreateSummary" to mapOf("prospect" to count("prospect"), "opportunity" to count("opportunity"), "customer" to count("customer")),
            "customerCreateMonthWise" to mapOf("current_month" to count("customer", 0), "last_month" to count("customer", 1)),
            "tentative_time" to mine.filter { it.has("tentative_time") }.groupingBy { it["tentative_time"].asString }.eachCount()
                .map { (time, n) -> mapOf("tentative_time" to time, "count" to n) })
    }
    route("GET ISD/user/summery/records/{chart}") {
        mine("userId")
        val month = YearMonth.of(int("year"), int("month").takeIf { it in 1..12 } ?: fail(400, "month must be 1 to 12"))
        val group = opt("group_id")?.let { g -> groups().firstOrNull { it["group_id"].asString == g } ?: fail(400, "No product group $g") }
        val ago = monthsAgo(month)
        val sales = seeded("sales", userId).filter { it["months_ago"].asInt == ago }
        val inGroup = sales.filter { group == null || it["group_id"] == group["group_id"] }
        val targets = seeded("targets", userId)
        fun target(g: JsonObject, monthsAgo: Int, key: String) =
            targets.filter { it["group_id"] == g["group_id"] && it["months_ago"].asInt == monthsAgo }.sumOf { it[key].asDouble }
        when (str("chart")) {
            "1" -> ok("Absolute sales", "sales_performance" to groups().map { g ->
                val s = sales.filter { it["group_id"] == g["group_id"] }
                mapOf("group_name" to g["group_name"].asString, "total_amount" to s.sumOf { it["amount"].asDouble }, "total_item" to s.sumOf { it["quantity"].asDouble })
            })
            // One row for the chosen group, or the totals of all groups when none is chosen.
            "2" -> ok("Target and achievement", "sales_target_performance" to listOf(mapOf(
                "group_name" to (group?.get("group_name")?.asString ?: "All"), "group_id" to (group?.get("group_id")?.asString ?: ""),
                "sales_amount" to inGroup.sumOf { it["amount"].asDouble }, "sales_quantity" to inGroup.sumOf { it["quantity"].asDouble },
                "total_target" to groups(group).sumOf { target(it, ago, "revenue_target") },
                "total_target_quantity" to groups(group).sumOf { target(it, ago, "target_qty") })))
            "3" -> ok("Absolute target", "sales_target" to groups().map { g ->
                mapOf("group_name" to g["group_name"].asString, "revenue_target" to target(g, ago, "revenue_target"),
                    "target_qty" to target(g, ago, "target_qty"), "last_month_target" to target(g, ago + 1, "revenue_target"),
                    "last_month_target_quantity" to target(g, ago + 1, "target_qty"))
            })
            "4" -> ok("Product mix", "sku_performance" to inGroup.groupBy { it["material_description"].asString }.map { (name, s) ->
                mapOf("material_description" to name, "sales_amount" to s.sumOf { it["amount"].asDouble },
                    "total_item" to s.sumOf { it["quantity"].asInt }, "group_name" to group(s[0])["group_name"].asString)
            })
            "5" -> attendanceChart(month)
            "6" -> ok("Range selling", "sku_categories" to inGroup.groupBy { it["positioning"].asString }.map { (p, s) ->
                mapOf("positioning" to p, "total_item" to s.sumOf { it["quantity"].asInt }.toString())
            })
            "7" -> ok("Lead generation", "sku_categories" to seeded("leads", userId)
                .filter { it["months_ago"].asInt == ago && (group == null || it["group_id"] == group["group_id"]) }
                .groupBy { group(it)["group_name"].asString }.map { (name, l) -> mapOf("group_name" to name, "total_item" to l.sumOf { it["count"].asInt }.toString()) })
            else -> fail(404, "No such chart")
        }
    }
    route("GET product/getProductGroups/{userId}") { mine("userId"); ok("Product groups", "data" to groups()) }
    route("GET app/banner") { ok("Banner", "url" to seed["banner"].asJsonObject["url"].asString) }
    route("POST user/avatar/records") {
        mine()
        val photo = files.firstOrNull { it.field == "avatar" } ?: fail(400, "avatar is required")
        if (photo.contentType?.startsWith("image/") != true) fail(400, "avatar must be an image")
        val url = "${baseUrl}uploads/avatar/$userId/${photo.fileName}"
        served[URI(url).path] = photo
        user.addProperty("profile_image", url)
        ok("Profile photo updated", "profile_image" to url)
    }
}

/** The FFA and ISD summary: this month's target and achievement, the last three months, leave. */
private fun StubServer.summary(id: Int): Map<String, Any?> {
    fun achieved(monthsAgo: Int) = seeded("sales", id).filter { it["months_ago"].asInt == monthsAgo }.sumOf { it["amount"].asDouble }
    val target = seeded("targets", id).filter { it["months_ago"].asInt == 0 }.sumOf { it["revenue_target"].asDouble }
    return ok("Summary",
        "achievement" to mapOf("revenue_target" to target, "achieve_amount" to achieved(0), "last_month_achieve_amount" to achieved(1),
            "current_month" to achieved(0).toInt(), "previous_month" to achieved(1).toInt(), "month_before_last" to achieved(2).toInt()),
        "total_leave_allowed" to user(id)["leave_allowance"].asDouble,
        "total_leave_taken" to user(id)["leave_allowance"].asDouble - leaveLeft(id))
}

/** Days present, on leave, week off (Sundays) and holidays (none are kept) of a month, up to today. */
private fun Req.attendanceChart(month: YearMonth): Map<String, Any?> {
    val last = minOf(month.atEndOfMonth(), LocalDate.now())
    val days = generateSequence(month.atDay(1)) { it.plusDays(1) }.takeWhile { it <= last }.toList()
    val leave = records("leave").filter { it["type"].asString == "Leave" && it["status"].asString != "Rejected" }
    val leaveDays = days.count { d -> leave.any { it["date"].asString <= d.format(DAY) && it["to_date"].asString >= d.format(DAY) } }
    return ok("Attendance",
        "total_present" to records("attendance").count { it["check_in"].asString.take(7) == month.toString() },
        "leave_taken" to leaveDays, "week_off_taken" to days.count { it.dayOfWeek == DayOfWeek.SUNDAY }, "holiday_taken" to 0,
        "total_leave" to user["leave_allowance"].asDouble)
}

/** The seed's records of one kind that belong to a user. */
private fun StubServer.seeded(kind: String, id: Int) = seed.getAsJsonArray(kind).map { it.asJsonObject }.filter { it.id == id }

/** The product groups, or just the one given. */
private fun StubServer.groups(only: JsonObject? = null) =
    lookup("product_groups").filter { only == null || it == only }

private fun StubServer.group(record: JsonObject) = groups().first { it["group_id"] == record["group_id"] }

/** Months between the given month and this one (0 = this month). */
private fun monthsAgo(month: YearMonth) = (YearMonth.now().year - month.year) * 12 + YearMonth.now().monthValue - month.monthValue
