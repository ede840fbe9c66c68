package com.lorriro.tez.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.time.LocalDate

// Beat plans: each user's monthly plans ("beat_plans") with the areas of their
// days and the sales locations to plan ("sales_locations" of the user's sales office); a day's
// orders and meetings are OrderRoutes'. Keys as model/BeatPlan, BeatPlanAreaItem and LocationItem.
// Seeded plans are placed around the server's today: a plan's "month" counts from this month and a
// "day" from today; a plan spans its month, widened to take in its seeded days. Area status: 0 pending, 1 approved, 2 completed, 3 rejected.

internal fun StubServer.beatPlanRoutes() {
    val today = LocalDate.now()
    seed.getAsJsonArray("beat_plans").forEachIndexed { i, e ->
        val p = e.asJsonObject
        val first = today.withDayOfMonth(1).plusMonths(p["month"].asLong)
        val area = p.getAsJsonArray("area").map { a ->
            val day = today.plusDays(a.asJsonObject["day"].asLong)
            area(day, a.asJsonObject["location_id"].asString).apply {
                addProperty("status", a.asJsonObject["status"].asInt)
                add("reason", a.asJsonObject["reason"] ?: JsonNull.INSTANCE)
            }
        }
        val days = area.map { LocalDate.parse(it["date"].asString) } + first + first.plusMonths(1).minusDays(1)
        records(p.id, "beat_plans") += JsonObject().apply {
            addProperty("plan_id", i + 1)
            addProperty("start_date", days.minOrNull()!!.format(DAY))
            addProperty("end_date", days.maxOrNull()!!.format(DAY))
            add("area", JsonArray().apply { area.forEach(::add) })
        }
    }

    route("GET beatPlan/{id}/{planId}") {
        mine("id")
        val plans = records("beat_plans").sortedBy { it["start_date"].asString }
        ok("Beat plans", "data" to (opt("planId")?.let { id -> plans.filter { it["plan_id"].asString == id } } ?: plans))
    }
    route("POST beatPlan") {
        mine()
        val plan = plan(int("plan_id"))
        if (plan.getAsJsonArray("area").size() > 0) fail(400, "The beat plan from ${plan["start_date"].asString} is already submitted")
        val days = (args["beat_plan"] as? JsonArray)?.takeIf { it.size() > 0 } ?: fail(400, "beat_plan is required")
        val area = JsonArray()
        days.forEach { d ->
            val day = planDay(plan, d.asJsonObject["date"]?.asString)
            locations(day, d.asJsonObject["location"]).forEach(area::add)
        }
        plan.add("area", area)
        ok("Beat plan sent for approval")
    }
    route("PUT beatPlan") {
        mine()
        val plan = plan(int("plan_id"))
        val day = planDay(plan, str("date"))
        val area = plan.getAsJsonArray("area")
        val old = area.filter { it.asJsonObject["date"].asString == day.format(DAY) }
        if (old.isEmpty() || old.any { it.asJsonObject["status"].asInt != 3 }) fail(400, "Only a rejected day can be changed")
        val new = locations(day, args["location"])
        old.forEach { area.remove(it) }
        new.forEach(area::add)
        ok("Beat plan of ${day.format(DAY)} sent for approval")
    }
    route("GET location/places") {
        mine("userId")
        val search = opt("search")?.lowercase()
        ok("Sales locations", "data" to lookup("sales_locations").filter {
            it["sales_office_id"].asString == user["sales_office_id"].asString &&
                (search == null || search in it["location_name"].asString.lowercase())
        })
    }
}

/** The signed-in user's plan of that id. */
private fun Req.plan(id: Int) = records("beat_plans").firstOrNull { it["plan_id"].asInt == id } ?: fail(400, "No beat plan $id")

/** A day of the plan that is not past yet. */
private fun planDay(plan: JsonObject, date: String?): LocalDate {
    val day = try { LocalDate.parse(date, DAY) } catch (e: Exception) { fail(400, "date must be yyyy-MM-dd") }
    if (day < LocalDate.now()) fail(400, "${day.format(DAY)} is past")
    if (day.format(DAY) !in plan["start_date"].asString..plan["end_date"].asString) fail(400, "${day.format(DAY)} is not in the plan")
    return day
}

/** A day's areas, pending, from the locations sent: known sales locations, or new places by name. */
private fun StubServer.locations(day: LocalDate, sent: JsonElement?): List<JsonObject> {
    val list = (sent as? JsonArray)?.map { it.asJsonObject }?.takeIf { it.isNotEmpty() } ?: fail(400, "No sales location for ${day.format(DAY)}")
    return list.map { l ->
        val id = l["location_id"]?.asString ?: ""
        if (id.isNotEmpty()) area(day, id)
        else area(day, "").apply { addProperty("location_name", l["location_name"]?.asString?.takeIf { it.isNotBlank() } ?: fail(400, "A new place needs its name")) }
    }
}

/** A pending area of a day at a seeded sales location ("" for a new place, named by the caller). */
private fun StubServer.area(day: LocalDate, locationId: String) = JsonObject().apply {
    addProperty("location_id", locationId)
    addProperty("date", day.format(DAY))
    if (locationId.isNotEmpty()) addProperty("location_name", lookup("sales_locations")
        .firstOrNull { it["location_id"].asString == locationId }?.get("location_name")?.asString ?: fail(400, "Unknown sales location $locationId"))
    add("reason", JsonNull.INSTANCE)
    addProperty("status", 0)
}
