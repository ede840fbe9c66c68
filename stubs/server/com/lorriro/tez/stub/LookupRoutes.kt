package com.lorriro.tez.stub

// Lookups that the DMA prospect form shares with the FFA customer screens: sales offices, states,
// the districts of an office and a user's dealers. The customers issue serves the same routes
// from the same seed lists ("sales_offices", "districts", "states", "records"."customers"); these
// stand until then.

internal fun StubServer.lookupRoutes() {
    seed.getAsJsonObject("records")?.getAsJsonArray("customers")?.forEach {
        records(it.asJsonObject.id, "customers") += it.asJsonObject.deepCopy()
    }
    route("GET dealer/office/{id}") { mine("id"); ok("Sales offices", "data" to seed["sales_offices"]) }
    route("GET product/getProductGroups/{userId}") { mine("userId"); ok("Product groups", "data" to seed["product_groups"]) }
    route("GET location/states") { ok("States", "data" to seed["states"]) }
    route("GET location/places/districts") {
        val office = int("sales_office")
        ok("Districts", "data" to seed.getAsJsonArray("districts").filter { it.asJsonObject["sales_office_id"].asInt == office })
    }
    route("GET beatPlan/dealers") {
        mine("userId")
        val type = opt("type")
        val q = opt("search")?.lowercase() ?: ""
        val count = int("count")
        ok("Dealers", "data" to records("customers").filter { (type == null || it["type"].asString == type) &&
            it["business_name"].asString.lowercase().contains(q) }.drop(int("index") * count).take(count))
    }
}
