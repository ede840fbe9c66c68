/*
 * Serves the catalogue, order placing and the order and meeting history from the seed and the
 * user's records. products adds each product's group name from product_groups. An order copies the
 * catalogue entries with their quantities, takes the id one above the highest existing order_id,
 * and records the current time. The history routes merge orders and meetings by the first ten
 * characters of their "date", so both must begin with the yyyy-MM-dd day. Days are shown with
 * SHOWN.
 */
package com.lorriro.tez.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

// Product catalogue, orders, the order and meeting history, and influencers to visit.
//
// The catalogue is read from the seed: "product_groups" (group_id, group_name, product_division
// [{division_id, division_name}]; DashboardRoutes serves the groups) and "products" (product_id,
// group_id, division_id, material_description, material_code, price). Orders are per-user records
// "orders" (seeded in "records" too): order_id, business_id, business_name, location_name (the
// customer's city), lat, lon, date ("yyyy-MM-dd HH:mm:ss") and productList, lines with
// ProductListItem's keys (product_id, group_id, group_name, material_description, material_code,
// item, price at the catalogue's price). The history joins them with CustomerRoutes' "meetings".

/** The dates of the order history, as the app shows and parses them. */
private val SHOWN: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM dd , yyyy", Locale.ENGLISH)

internal fun StubServer.orderRoutes() {
    route("GET product/getProductList") {
        mine("userId")
        val division = int("div_id")
        ok("Products", "data" to page(products().filter { it["division_id"].asInt == division }, "material_description", "material_code"))
    }
    route("GET product/getProductDetailInfo") {
        mine("userId")
        val search = opt("search")?.lowercase() ?: ""
        ok("Products", "data" to products().filter {
            it["material_description"].asString.lowercase().contains(search) || it["material_code"].asString.lowercase().contains(search)
        })
    }
    route("POST product/submitMyOrder") {
        mine()
        val id = int("business_id")
        val customer = records("customers").firstOrNull { it.recordId == id } ?: fail(404, "No customer $id")
        val lines = (args["productList"] as? JsonArray)?.map { it.asJsonObject }.orEmpty().ifEmpty { fail(400, "Please select products") }
        val productList = JsonArray()
        for (line in lines) {
            val p = products().firstOrNull { it["product_id"].asInt == line["product_id"]?.asInt } ?: fail(400, "No product ${line["product_id"]}")
            val item = line["item"]?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
            if (item < 1) fail(400, "${p["material_description"].asString} needs a quantity of at least 1")
            productList.add(p.deepCopy().apply { remove("division_id"); addProperty("item", item) })
        }
        val order = JsonObject().apply {
            addProperty("order_id", 1 + (records("orders").maxOfOrNull { it["order_id"].asInt } ?: 0))
            addProperty("business_id", id)
            add("business_name", customer["business_name"])
            add("location_name", customer["city"])
            addProperty("lat", num("lat"))
            addProperty("lon", num("lon"))
            addProperty("date", LocalDateTime.now().format(TIME))
            add("productList", productList)
        }
        records("orders") += order
        ok("Order ${order["order_id"]} placed for ${customer["business_name"].asString}")
    }
    // One row per day with an order or a meeting, the latest first, naming the day's places.
    route("GET product/orders") {
        mine("userId")
        val rows = visits().groupBy { it["date"].asString.take(10) }.toSortedMap(reverseOrder()).map { (day, done) ->
            JsonObject().apply {
                addProperty("submitted_date", shown(day))
                addProperty("location_name", done.map { it["location_name"].asString }.distinct().joinToString("; "))
            }
        }
        ok("Orders", "data" to page(rows, "location_name", "submitted_date"))
    }
    // The customers with an order or a meeting on a day, with how many of each.
    route("GET product/orderDetails") {
        mine("userId")
        val day = date("date").format(DAY)
        val rows = visits().filter { it["date"].asString.startsWith(day) }.groupBy { it["business_id"].asInt }.map { (id, done) ->
            val orders = done.count { it.has("order_id") }
            JsonObject().apply {
                addProperty("business_id", id.toString())
                add("business_name", done[0]["business_name"])
                add("location_name", done[0]["location_name"])
                addProperty("submitted_date", shown(day))
                addProperty("isOrder", "$orders order(s)")
                addProperty("isMeeting", "${done.size - orders} meeting(s)")
            }
        }.sortedBy { it["business_name"].asString }
        ok("Customers on $day", "data" to page(rows, "business_name"))
    }
    // The products ordered on a day, by group.
    route("GET order/getMyOrders") {
        mine("userId")
        val lines = ofDay("orders").flatMap { it.getAsJsonArray("productList").map { l -> l.asJsonObject } }
        ok("Orders", "data" to lines.groupBy { it["group_id"].asInt }.map { (group, l) ->
            JsonObject().apply {
                addProperty("group_id", group)
                add("group_name", l[0]["group_name"])
                addProperty("quantity", l.sumOf { it["item"].asInt })
                add("products", JsonArray().apply { l.forEach { add(it) } })
            }
        })
    }
    route("GET order/getMyMeetings") { mine("userId"); ok("Meetings", "data" to ofDay("meetings")) }
    // The influencers of the user's sales office to pick for a visit.
    route("GET meeting/influencer") {
        mine("userId")
        val office = records("influencers").filter { it["office"]?.asString == user["office"].asString }
        ok("Influencers", "data" to page(office.sortedBy { it["full_name"].asString }, "full_name", "city"))
    }
}

/** The catalogue's products, each with its group's name. */
fun StubServer.products(): List<JsonObject> {
    val groups = lookup("product_groups")
    return seed.getAsJsonArray("products").map { p ->
        p.asJsonObject.deepCopy().apply { add("group_name", groups.first { it["group_id"] == p.asJsonObject["group_id"] }["group_name"]) }
    }
}

private fun Req.products() = server.products()

private fun Req.visits() = records("orders") + records("meetings")

// The user's records of a kind on the "date" asked for, of the "business_id" when one is given.
private fun Req.ofDay(kind: String): List<JsonObject> {
    val day = date("date").format(DAY)
    val id = opt("business_id")?.let { int("business_id") }
    return records(kind).filter { it["date"].asString.startsWith(day) && (id == null || it["business_id"].asInt == id) }
}

private fun shown(day: String) = LocalDate.parse(day).format(SHOWN)
