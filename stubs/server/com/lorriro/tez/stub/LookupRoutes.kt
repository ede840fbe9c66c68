package com.lorriro.tez.stub

// Lookups that the DMA screens share with the FFA customer and order screens: sales offices,
// states, the districts of an office, a user's dealers, the product groups and the products of a
// division. The customers and orders issues serve the same routes from the same seed lists
// ("sales_offices", "districts", "states", "records"."customers", "product_groups", "products");
// these stand until then.

internal fun StubServer.lookupRoutes() {
    seed.getAsJsonObject("records")?.getAsJsonArray("customers")?.forEach {
        records(it.asJsonObject.id, "customers") += it.asJsonObject.deepCopy()
    }
    route("GET dealer/office/{id}") { mine("id"); ok("Sales offices", "data" to seed["sales_offices"]) }
    route("GET product/getProductGroups/{userId}") { mine("userId"); ok("Product groups", "data" to seed["product_groups"]) }
    route("GET product/getProductList") {
        mine("userId")
        val q = opt("search")?.lowercase() ?: ""
        ok("Products", "data" to seed.getAsJsonArray("products").filter { p -> p.asJsonObject.let {
            it["division_id"].asString == str("div_id") && it["material_description"].asString.lowercase().contains(q) } })
    }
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
