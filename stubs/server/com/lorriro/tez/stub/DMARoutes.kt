package com.lorriro.tez.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate

// The DMA pipeline: prospects become opportunities (stage, status, products), which
// become customers (invoice and its photos). Records per user: "dma_prospect" (the keys of
// model/dma/DMAProspect), "dma_opportunity" (of Opportunity and ProspectToOpportunity) and
// "dma_customer" (of CustomerItem and OpportunityToCustomer), each with "created_at" yyyy-MM-dd;
// a conversion moves a record to the next kind. Seeded from "dma_records" (kind -> records, each
// with its user_id and its age in "months_ago"), with the lookups "dma_categories", "dma_sources"
// and "dma_stages".

internal fun StubServer.dmaRoutes() {
    seed.getAsJsonObject("dma_records").entrySet().forEach { (kind, list) ->
        list.asJsonArray.forEach {
            records(it.asJsonObject.id, kind) += it.asJsonObject.deepCopy().apply {
                remove("user_id")
                addProperty("created_at", LocalDate.now().minusMonths(remove("months_ago").asLong).format(DAY))
            }
        }
    }
    route("GET DMA/prospect/categories/{user_id}") { ok("Categories", "data" to seed["dma_categories"]) }
    route("GET DMA/prospect/source/{id}") { ok("Sources", "data" to seed["dma_sources"]) }
    route("GET DMA/opportunity/stages/{user_id}") { ok("Stages", "data" to seed["dma_stages"]) }

    route("GET DMA/prospect") { mine("userId"); ok("Prospects", "data" to dmaPage(records("dma_prospect"), "name", "organization", "phone", "city")) }
    route("GET DMA/prospect/profile") { mine("userId"); dmaFind("dma_prospect", "prospect_id", str("prospect_id")) }
    route("POST DMA/prospect") {
        mine()
        records("dma_prospect") += prospect(JsonObject()).apply {
            addProperty("prospect_id", nextId("dma_prospect", "prospect_id"))
            addProperty("created_at", LocalDate.now().format(DAY))
        }
        ok("Prospect ${str("name")} added")
    }
    route("PUT DMA/prospect/{prospect_id}") {
        mine()
        prospect(dmaFind("dma_prospect", "prospect_id", str("prospect_id")))
        ok("Prospect ${str("name")} updated")
    }

    route("GET DMA/opportunity") { mine("userId"); ok("Opportunities", "data" to dmaPage(records("dma_opportunity"), "name", "city")) }
    route("GET DMA/opportunity/profile") { mine("userId"); dmaFind("dma_opportunity", "opportunity_id", str("opportunity_id")) }
    route("POST DMA/opportunity/{prospect_id}") {
        mine()
        val prospect = dmaFind("dma_prospect", "prospect_id", str("prospect_id"))
        val o = opportunity(JsonObject())
        for (k in listOf("name", "city", "state", "sales_district", "phone", "prospect_id")) o.add(k, prospect[k])
        o.addProperty("opportunity_id", nextId("dma_opportunity", "opportunity_id"))
        o.addProperty("created_at", LocalDate.now().format(DAY))
        records("dma_prospect").remove(prospect)
        records("dma_opportunity") += o
        ok("${o["name"].asString} is now an opportunity")
    }
    route("PUT DMA/opportunity/{opportunity_id}") {
        mine()
        opportunity(dmaFind("dma_opportunity", "opportunity_id", str("opportunity_id")))
        ok("Opportunity updated")
    }

    route("GET DMA/customer") { mine("userId"); ok("Customers", "data" to dmaPage(records("dma_customer"), "business_name", "city")) }
    route("GET DMA/customer/profile") { mine("userId"); dmaFind("dma_customer", "business_id", str("business_id")) }
    route("POST DMA/customer/{opportunity_id}") {
        mine()
        val o = dmaFind("dma_opportunity", "opportunity_id", str("opportunity_id"))
        val no = str("invoice_no")
        date("invoice_date")
        if (records("dma_customer").any { it["invoice_no"].asString == no }) fail(400, "Invoice $no is already recorded")
        val c = JsonObject()
        c.add("productList", dmaProducts())
        for (k in listOf("invoice_no", "invoice_date", "site", "commission_amount", "latitude", "longitude")) c.add(k, args[k])
        c.add("business_name", o["name"])
        for (k in listOf("city", "sales_district", "opportunity_id")) c.add(k, o[k])
        val id = nextId("dma_customer", "business_id")
        c.addProperty("business_id", id)
        c.addProperty("order_id", "DMA$id")
        c.addProperty("created_at", LocalDate.now().format(DAY))
        c.add("invoice_files", JsonArray())
        records("dma_opportunity").remove(o)
        records("dma_customer") += c
        ok("${o["name"].asString} is now a customer", "business_id" to id, "order_id" to "DMA$id")
    }
    route("POST DMA/customer/invoice/{order_id}") {
        val c = dmaFind("dma_customer", "order_id", str("order_id"))
        if (files.isEmpty()) fail(400, "Attach the invoice copy")
        files.forEach { c.getAsJsonArray("invoice_files").add(it.fileName) }
        ok("Invoice copy uploaded")
    }
}

/**
 * The user's pipeline as the DMA summary counts it: each prospect, opportunity (with its
 * tentative time) and customer, with its stage and the months since it was created.
 */
internal fun StubServer.dmaPipeline(userId: Int) = listOf("prospect", "opportunity", "customer").flatMap { stage ->
    records(userId, "dma_$stage").map { r ->
        JsonObject().apply {
            addProperty("stage", stage)
            addProperty("months_ago", LocalDate.parse(r["created_at"].asString).withDayOfMonth(1)
                .until(LocalDate.now().withDayOfMonth(1)).toTotalMonths())
            r["tentative_time"]?.takeIf { !it.isJsonNull }?.let { add("tentative_time", it) }
        }
    }
}

/** The record of this user whose `key` is `id`, or 404. */
private fun Req.dmaFind(kind: String, key: String, id: String) =
    records(kind).firstOrNull { it[key].asString == id } ?: fail(404, "No such record: $id")

private fun Req.nextId(kind: String, key: String) = (records(kind).maxOfOrNull { it[key].asInt } ?: (userId * 1000)) + 1

/** Newest first, filtered by the `search` text over `fields`, then page `index` of `count`. */
private fun Req.dmaPage(list: List<JsonObject>, vararg fields: String): List<JsonObject> {
    val q = opt("search")?.lowercase() ?: ""
    val count = int("count")
    return list.reversed().filter { r -> fields.any { r[it]?.takeIf { v -> v.isJsonPrimitive }?.asString?.lowercase()?.contains(q) == true } }
        .drop(int("index") * count).take(count)
}

/** Fills a prospect from the form's fields, naming each chosen id. */
private fun Req.prospect(p: JsonObject): JsonObject {
    val phone = str("phone")
    if (phone.length < 10 || !phone.all(Char::isDigit)) fail(400, "Enter a valid 10 digit mobile number")
    for (k in listOf("name", "organization", "phone", "email", "city", "zip_code", "remark", "address", "reminder_option"))
        p.addProperty(k, opt(k))
    p.addProperty("lead_score", str("score"))
    p.addProperty("prospect_status", str("prospect_status"))
    p.addProperty("prospect_status_reason", opt("prospect_status_reason"))
    val category = server.lookup("dma_categories")
        .firstOrNull { it["category_id"].asInt == int("category_id") } ?: fail(400, "Unknown category_id")
    p.add("category_id", category["category_id"])
    p.add("category_name", category["category_name"])
    val sub = opt("sub_category_id")?.let { id ->
        category.getAsJsonArray("customer_sub_category").map { it.asJsonObject }.firstOrNull { it["sub_category_id"].asString == id }
            ?: fail(400, "Unknown sub_category_id $id")
    }
    p.add("sub_category_id", sub?.get("sub_category_id"))
    p.add("sub_category_name", sub?.get("sub_category_name"))
    p.addProperty("sales_office", int("sales_office"))
    p.addProperty("office", named("sales_offices", "sales_office_id", int("sales_office"), "office"))
    val district = server.lookup("districts").firstOrNull { it["district_id"].asInt == int("district") }
    if (district?.get("sales_office_id")?.asInt != int("sales_office")) fail(400, "The district is not of that sales office")
    p.addProperty("district_id", int("district"))
    p.add("sales_district", district!!["district"])
    p.addProperty("state_id", int("state_id"))
    p.addProperty("state", named("states", "state_id", int("state_id"), "state_name"))
    p.addProperty("distributor_id", int("distributor_id"))
    p.add("distributor_name", (records("customers").firstOrNull { it["business_id"].asInt == int("distributor_id") && it["type"].asInt == 1 }
        ?: fail(400, "Unknown distributor_id"))["business_name"])
    p.addProperty("source_id", int("source"))
    p.addProperty("source_name", named("dma_sources", "source_id", int("source"), "source_name"))
    // "meterial_group" carries the product group and "division" a division of it.
    val group = server.lookup("product_groups")
        .firstOrNull { it["group_id"].asInt == int("meterial_group") } ?: fail(400, "Unknown meterial_group")
    p.add("group_id", group["group_id"])
    p.add("group_name", group["group_name"])
    p.addProperty("division_id", int("division"))
    p.addProperty("division_name", group.getAsJsonArray("product_division").map { it.asJsonObject }
        .firstOrNull { it["division_id"].asInt == int("division") }?.get("division_name")?.asString ?: fail(400, "The division is not of that group"))
    p.addProperty("latitude", num("latitude"))
    p.addProperty("longitude", num("longitude"))
    return p
}

/** The products of the body, each with at least one item. */
private fun Req.dmaProducts(): JsonArray {
    val list = args["productList"] as? JsonArray
    if (list == null || list.size() == 0) fail(400, "Select at least one product")
    if (list.any { (it.asJsonObject["item"]?.asInt ?: 0) < 1 }) fail(400, "Every product needs a quantity")
    return list
}

/**
 * Fills an opportunity from the form: a known stage, a status, the lost reason for a lost one,
 * and an advance no greater than the products' value.
 */
private fun Req.opportunity(o: JsonObject): JsonObject {
    val stage = int("stage_id")
    val status = str("opportunity_status")
    if (status == "Lost") str("opportunity_status_lost")
    val products = dmaProducts()
    val value = products.sumOf { it.asJsonObject.let { p -> p["item"].asInt * (p["price"]?.asDouble ?: 0.0) } }
    val advance = opt("advance_amount")?.let { num("advance_amount") }
    if (advance != null && (advance < 0 || advance > value)) fail(400, "The advance can't be more than the order value $value")
    o.addProperty("stage_id", stage)
    o.addProperty("stage_name", named("dma_stages", "stage_id", stage, "stage_name"))
    o.addProperty("opportunity_status", status)
    o.addProperty("opportunity_status_lost", if (status == "Lost") opt("opportunity_status_lost") else null)
    for (k in listOf("tentative_time", "remark", "advance_amount")) o.addProperty(k, opt(k))
    o.add("productList", products)
    o.add("product", products)
    if (opt("latitude") != null) {
        o.addProperty("latitude", num("latitude"))
        o.addProperty("longitude", num("longitude"))
    }
    return o
}
