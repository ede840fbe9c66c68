package com.lorriro.tez.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

// Customers, their details and outstanding, meetings, and sub-dealers.
//
// Per-user records, seeded from seed.json's "records" (kind -> list; each record names its owner
// in "user_id"), with the keys the app's models read:
// - "customers": dealers (type 1) and sub-dealers (type 2): business_id, type, business_name,
//   city, sales_district, district_id, state_id, state_name, office (name), sales_office (id),
//   business_address, mobile_number, email, pin_code, gst_status, gst_number, industry_id,
//   product [{division_id, division_name, product_sap_customer, business_name}] (CustomerItem,
//   CustomerLocation, CustomerDetailItem); dealers also sap_customer_code and outstanding
//   [{Spart, Bukrs, Zuonr, Budat, Ndate, Dmbtr, Paymt}] (OutstandingItem; Tpart, Balance and
//   Daysdue are worked out on each read).
// - "prospects": ProspectBusinessItem's keys (prospect_id, type_id, name, address, mobile, office,
//   sales_district, zip_code, product ...).
// - "influencers": InfluencerCustomerItem's keys (influencer_id, full_name, business_id = the
//   linked customer, city, state, mobile, pin, office, sales_district ...).
// - "meetings": what POST beatPlan/meeting stored: business_id, type, business_name,
//   location_name, outcome_id [..], outcome (labels joined), remarks, reminder_option, lat, lon,
//   date ("yyyy-MM-dd HH:mm:ss").
// Ids are unique per user across these kinds (newId). Lookups shared by all users are top-level
// seed lists: sales_offices, districts (with their sales_office_id), states, product_divisions,
// industries, meeting_outcomes.

/** The record's id, whichever kind it is (an influencer's business_id names its customer). */
val JsonObject.recordId: Int? get() = listOf("influencer_id", "prospect_id", "business_id")
    .firstNotNullOfOrNull { get(it)?.takeIf { v -> v.isJsonPrimitive }?.asString?.toIntOrNull() }

/** A fresh id for a new record of the user. */
fun StubServer.newId(userId: Int) =
    1 + listOf("customers", "prospects", "influencers").flatMap { records(userId, it) }.maxOf { it.recordId ?: 0 }

/** One seeded lookup list, e.g. "states". */
fun StubServer.lookup(key: String): List<JsonObject> = seed.getAsJsonArray(key).map { it.asJsonObject }

/** Keeps the records whose `field` contains `search` (any case), then page `index` of `count`. */
fun Req.page(list: List<JsonObject>, vararg field: String): List<JsonObject> {
    val search = opt("search")?.lowercase()
    val count = opt("count")?.let { it.toLongOrNull() ?: fail(400, "count must be a whole number") } ?: 10L
    val found = list.filter { r -> search == null || field.any { r[it]?.takeIf { v -> !v.isJsonNull }?.asString?.lowercase()?.contains(search) == true } }
    return found.drop(minOf(int("index") * count, found.size.toLong()).toInt()).take(minOf(count, Int.MAX_VALUE.toLong()).toInt())
}

internal fun StubServer.customerRoutes() {
    seed.getAsJsonObject("records")?.entrySet()?.forEach { (kind, list) ->
        list.asJsonArray.forEach { records(it.asJsonObject["user_id"].asInt, kind) += it.asJsonObject.deepCopy() }
    }
    val list: Req.() -> Any = {
        mine("userId")
        // Without a type (the prospect convert screen's distributor list) every customer is listed.
        val type = opt("type")?.let { int("type") }
        ok("Customers", "data" to page(customers().filter { type == null || it["type"].asInt == type }
            .sortedBy { it["business_name"].asString.lowercase() }, "business_name", "city", "sales_district"))
    }
    route("GET customer", handler = list)
    route("GET beatPlan/dealers", handler = list)
    route("GET beatPlan/customerDetails") {
        mine("userId")
        val c = customer(int("business_id"))
        val id = c.recordId
        ok("Customer details", "detail" to c, "product" to c["product"], "account/finance" to JsonObject(),
            "influencer" to records("influencers").filter { it["business_id"]?.asInt == id })
    }
    route("GET beatPlan/prospectDetails") {
        mine("userId")
        val id = int("prospect_id")
        val p = records("prospects").firstOrNull { it.recordId == id }
        val i = records("influencers").firstOrNull { it.recordId == id }
        val detail = p ?: i?.let {
            JsonObject().apply {
                addProperty("prospect_id", id)
                listOf("mobile", "office", "sales_district").forEach { k -> add(k, it[k]) }
                addProperty("address", listOfNotNull(it["city"]?.asString, it["state"]?.asString).joinToString(", "))
                add("pin_code", it["pin"])
            }
        } ?: fail(404, "No prospect or influencer $id")
        ok("Prospect details", "detail" to detail, "product" to (p?.get("product") ?: JsonArray()))
    }
    route("POST customer/sap/customerOutstanding/{user_id}") {
        mine()
        val day = date("date")
        val sap = str("sap_customer_id")
        val c = customers().firstOrNull { it["sap_customer_code"]?.asString?.padStart(10, '0') == sap }
            ?: fail(404, "No customer with SAP code $sap")
        val rows = c.getAsJsonArray("outstanding").map { it.asJsonObject.deepCopy() }.onEach { r ->
            r.addProperty("Tpart", c["sap_customer_code"].asString)
            r.addProperty("Balance", "%.2f".format(r["Dmbtr"].asDouble - r["Paymt"].asDouble))
            r.addProperty("Daysdue", maxOf(0, ChronoUnit.DAYS.between(LocalDate.parse(r["Ndate"].asString), day)).toString())
        }.filter { it["Budat"].asString <= day.format(DAY) && it["Balance"].asDouble > 0 }
        ok("Outstanding on $day", "data" to rows)
    }
    route("GET beatPlan/meeting/outcome/{id}") { mine("id"); ok("Outcomes", "data" to lookup("meeting_outcomes")) }
    route("POST beatPlan/meeting") {
        mine()
        val id = int("business_id")
        val kind = mapOf("dealer" to "customers", "prospect" to "prospects", "influencer" to "influencers")[str("type")]
            ?: fail(400, "type must be dealer, prospect or influencer")
        val whom = records(kind).firstOrNull { it.recordId == id } ?: fail(404, "No ${str("type")} $id")
        val outcomes = (args["outcome_id"] as? JsonArray)?.map { o -> lookup("meeting_outcomes").firstOrNull { it["outcome_id"].asInt == o.asInt }
            ?: fail(400, "No meeting outcome $o") }.orEmpty().ifEmpty { fail(400, "outcome_id is required") }
        val reminder = opt("reminder_option")?.let { date("reminder_option") }
        if (reminder != null && reminder < LocalDate.now()) fail(400, "The reminder can't be in the past")
        records("meetings") += JsonObject().apply {
            addProperty("business_id", id)
            addProperty("type", str("type"))
            add("business_name", whom["business_name"] ?: whom["name"] ?: whom["full_name"])
            addProperty("location_name", str("location_name"))
            addProperty("lat", num("lat"))
            addProperty("lon", num("lon"))
            add("outcome_id", JsonArray().apply { outcomes.forEach { add(it["outcome_id"]) } })
            addProperty("outcome", outcomes.joinToString(", ") { it["outcome"].asString })
            addProperty("remarks", opt("remarks") ?: "")
            addProperty("reminder_option", reminder?.format(DAY))
            addProperty("date", LocalDateTime.now().format(TIME))
        }
        ok("Meeting saved")
    }
    route("GET dealer/office/{id}") { mine("id"); ok("Sales offices", "data" to lookup("sales_offices")) }
    route("GET dealer/productDivision/{id}") { mine("id"); ok("Product divisions", "data" to lookup("product_divisions")) }
    route("GET prospect/getIndustries/{id}") { mine("id"); ok("Industries", "data" to lookup("industries")) }
    route("GET location/states") { ok("States", "data" to lookup("states")) }
    route("GET location/places/districts") {
        mine("userId")
        val office = str("sales_office")
        ok("Districts", "data" to lookup("districts").filter { it["sales_office_id"].asString == office })
    }
    route("GET customer/profile") {
        mine("userId")
        val c = customer(int("business_id"))
        c.deepCopy().apply { add("district", c["sales_district"]); addProperty("statusMessage", "Customer profile") }
    }
    route("POST customer") {
        mine()
        val c = JsonObject().apply { addProperty("business_id", newId(userId)); addProperty("type", 2) }
        records("customers") += subDealer(c)
        ok("Sub-dealer ${c["business_name"].asString} added")
    }
    route("PUT customer/{business_id}") {
        mine()
        val c = customer(int("business_id"))
        if (c["type"].asInt != 2) fail(400, "Only sub-dealers can be edited")
        subDealer(c)
        ok("Sub-dealer ${c["business_name"].asString} updated")
    }
}

private fun Req.customers() = records("customers")

private fun Req.customer(id: Int) = customers().firstOrNull { it.recordId == id } ?: fail(404, "No customer $id")

// Picks the seeded lookup entry whose `idKey` is the request's `key`.
internal fun Req.pick(list: String, idKey: String, key: String) =
    server.lookup(list).firstOrNull { it[idKey].asString == str(key) } ?: fail(400, "No $key ${str(key)}")

/** The `name` of the seeded lookup entry of `list` whose `key` is `id`. */
internal fun Req.named(list: String, key: String, id: Int, name: String): String =
    server.lookup(list).firstOrNull { it[key].asInt == id }?.get(name)?.asString ?: fail(400, "Unknown $key $id")

// Checks a CreateSubDealerRequest and writes it into the sub-dealer record `c`.
private fun Req.subDealer(c: JsonObject): JsonObject {
    if (int("customerTypeId") != 2) fail(400, "customerTypeId must be 2 (sub-dealer)")
    val office = pick("sales_offices", "sales_office_id", "office")
    val district = pick("districts", "district_id", "district")
    if (district["sales_office_id"] != office["sales_office_id"]) fail(400, "The district is not in the sales office")
    val state = pick("states", "state_id", "state")
    pick("industries", "industry_id", "industry_id")
    val gst = opt("gstNumber")
    if (gst != null && !gst.matches(Regex("[0-9A-Z]{15}"))) fail(400, "gstNumber must be 15 letters or digits")
    if (!str("mobileNumber").matches(Regex("\\d{10}"))) fail(400, "mobileNumber must be 10 digits")
    if (!str("pin_code").matches(Regex("\\d{6}"))) fail(400, "pin_code must be 6 digits")
    val dealers = customers().filter { it["type"].asInt == 1 }
    val rows = (args["product"] as? JsonArray)?.map { it.asJsonObject }.orEmpty().ifEmpty { fail(400, "product is required") }
    val product = JsonArray()
    for (row in rows) {
        val div = server.lookup("product_divisions").firstOrNull { it["division_id"] == row["division_id"] }
            ?: fail(400, "No product division ${row["division_id"]}")
        val parent = dealers.firstOrNull { it.recordId == row["product_sap_customer"]?.asInt }
            ?: fail(400, "No dealer ${row["product_sap_customer"]}")
        product.add(JsonObject().apply {
            add("division_id", div["division_id"]); add("division_name", div["division_name"])
            add("product_sap_customer", parent["business_id"]); add("business_name", parent["business_name"])
        })
    }
    if (c["lat"] == null) { num("lat"); num("long") }
    return c.apply {
        for ((to, from) in listOf("business_name" to "name", "city" to "city", "business_address" to "address",
                "mobile_number" to "mobileNumber", "pin_code" to "pin_code", "gst_status" to "gstStatus"))
            addProperty(to, str(from))
        addProperty("gst_number", gst)
        addProperty("industry_id", str("industry_id"))
        add("office", office["office"]); add("sales_office", office["sales_office_id"])
        add("sales_district", district["district"]); add("district_id", district["district_id"])
        add("state_name", state["state_name"]); add("state_id", state["state_id"])
        opt("lat")?.let { addProperty("lat", num("lat")); addProperty("long", num("long")) }
        add("product", product)
    }
}
