package com.lorriro.tez.stub

import com.google.gson.JsonObject
import java.time.LocalDateTime
import java.time.YearMonth

// The ISD store sells the ISD's one catalogue (ISDRoutes' isdCatalogue). Seeded
// from seed.json's "store":
// - "shops": the ISD's shop place (user_id, city, state; the shop name is the user's shop_name);
// - "stock": per user and product, quantity (showroom), warehouse_item, replacement_item;
// - "stock_updates": per user, the last update's date ("yyyy-MM-dd HH:mm:ss") and remark;
// - "hygiene": VG display records (user_id, id, group_id, product_id, value, images).
// Posted stock replaces the user's stock; sales files are kept per user and month.

private val SALES_FILES = Regex("(?i).+\\.(pdf|csv|xlsx?|docx?|jpe?g|png)")

internal fun StubServer.storeRoutes() {
    val store = seed.getAsJsonObject("store")
    for (kind in listOf("stock", "stock_updates", "hygiene"))
        store.getAsJsonArray(kind).forEach { records(it.asJsonObject["user_id"].asInt, kind) += it.asJsonObject.deepCopy() }
    val products = isdCatalogue()
    val shops = store.getAsJsonArray("shops").map { it.asJsonObject }
    fun storeProduct(id: Any?) = products.firstOrNull { it["product_id"].asString == id.toString() }

    route("GET ISD/inventory/getStocks") {
        mine("userId")
        val shop = shops.firstOrNull { it.id == userId } ?: fail(400, "No store is assigned to you")
        val update = records("stock_updates").lastOrNull()
        mapOf("shop_name" to user["shop_name"].asString, "city" to shop["city"].asString, "state" to shop["state"].asString,
            "last_updated_date" to update?.get("date")?.asString, "remark" to update?.get("remark")?.asString,
            "productList" to records("stock").map { s ->
                val p = storeProduct(s["product_id"])!!
                s.deepCopy().apply {
                    remove("user_id")
                    listOf("group_id", "material_description", "price").forEach { add(it, p[it]) }
                    add("group_name", p["group_name"])
                }
            })
    }
    route("POST ISD/inventory/updateStock") {
        mine()
        val lines = (args["productList"]?.takeIf { it.isJsonArray } ?: fail(400, "productList is required")).asJsonArray.map { it.asJsonObject }
        val stock = lines.map { line ->
            val id = line["product_id"]?.asString ?: fail(400, "product_id is required")
            storeProduct(id) ?: fail(400, "No product $id")
            fun count(key: String) = line[key]?.takeIf { !it.isJsonNull }?.asString.orEmpty().ifEmpty { "0" }
                .toIntOrNull()?.takeIf { it >= 0 } ?: fail(400, "$key of product $id must be a count")
            JsonObject().apply {
                addProperty("user_id", userId); addProperty("product_id", id.toInt()); addProperty("quantity", count("item"))
                addProperty("warehouse_item", count("warehouse_item").toString()); addProperty("replacement_item", count("replacement_item").toString())
            }
        }
        if (stock.distinctBy { it["product_id"] }.size < stock.size) fail(400, "A product is listed twice")
        records("stock").apply { clear(); addAll(stock) }
        records("stock_updates") += JsonObject().apply {
            addProperty("date", LocalDateTime.now().format(TIME)); addProperty("remark", opt("remark"))
        }
        ok("Stock updated")
    }
    route("GET ISD/store/getDivisionProduct") {
        mine("userId")
        val group = str("group_id")
        (lookup("product_groups") + products).firstOrNull { it["group_id"].asString == group } ?: fail(400, "No product group $group")
        ok("Products", "listing" to products.filter { it["group_id"].asString == group }
            .map { mapOf("product_id" to it["product_id"].asInt, "material_description" to it["material_description"].asString) })
    }
    route("GET ISD/store/storeHygieneRecord") {
        mine("userId")
        ok("Display records", "listing" to records("hygiene").map { r ->
            val p = storeProduct(r["product_id"])!!
            mapOf("id" to r["id"].asInt, "product_id" to r["product_id"].asInt, "group_id" to r["group_id"].asInt,
                "material_description" to p["material_description"].asString, "value" to r["value"].asInt,
                "group_name" to p["group_name"].asString)
        })
    }
    // A product has one record: a second post for it updates the first.
    val save: Req.() -> Any = {
        mine()
        val product = storeProduct(str("product_id")) ?: fail(400, "No product ${str("product_id")}")
        if (product["group_id"].asString != str("group_id")) fail(400, "Product ${str("product_id")} is not in group ${str("group_id")}")
        val value = int("value").takeIf { it > 0 } ?: fail(400, "value must be at least 1")
        val mine = records("hygiene")
        val record = if (exchange.requestMethod == "PUT") mine.firstOrNull { it["id"].asString == str("id") } ?: fail(404, "No record ${str("id")}")
        else mine.firstOrNull { it["product_id"] == product["product_id"] }
            ?: JsonObject().also { it.addProperty("user_id", userId); it.addProperty("id", 1 + (mine.maxOfOrNull { r -> r["id"].asInt } ?: 0)); mine += it }
        if (mine.any { it !== record && it["product_id"] == product["product_id"] }) fail(400, "This product already has a record")
        record.add("group_id", product["group_id"]); record.add("product_id", product["product_id"]); record.addProperty("value", value)
        ok("Record saved", "id" to record["id"].asInt)
    }
    route("POST ISD/store/storeHygieneRecord", handler = save)
    route("PUT ISD/store/storeHygieneRecord", handler = save)
    route("POST ISD/store/image/assetsUpload") {
        mine()
        val record = records("hygiene").firstOrNull { it["id"].asString == str("id") } ?: fail(404, "No record ${str("id")}")
        if (files.isEmpty()) fail(400, "Add a photo")
        files.firstOrNull { it.contentType?.startsWith("image/") != true }?.let { fail(400, "${it.fileName} is not an image") }
        files.forEach { f -> record.getAsJsonArray("images")?.add(f.fileName) ?: record.add("images", server.gson.toJsonTree(listOf(f.fileName))) }
        ok("Photos uploaded")
    }
    route("POST ISD/store/sales/assetsUpload") {
        mine()
        val month = int("month").takeIf { it in 1..12 } ?: fail(400, "month must be 1 to 12")
        if (YearMonth.of(int("year"), month) > YearMonth.now()) fail(400, "No sales can be recorded for a future month")
        if (files.isEmpty()) fail(400, "Add a file")
        files.firstOrNull { !SALES_FILES.matches(it.fileName) }?.let { fail(400, "${it.fileName}: only documents, sheets and images are taken") }
        files.firstOrNull { it.size == 0 }?.let { fail(400, "${it.fileName} is empty") }
        records("sales_files") += JsonObject().apply {
            addProperty("month", month); addProperty("year", int("year"))
            add("files", server.gson.toJsonTree(files.map { it.fileName }))
        }
        ok("Sales records uploaded")
    }
}
