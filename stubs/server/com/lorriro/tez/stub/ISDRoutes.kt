/*
 * Serves the ISD sales routes from in-memory lists. When the routes are registered, it copies the
 * seeded "prospects", "customers" and "orders" into the records under each entry's id, and every
 * handler then reads or changes those lists. Each sale goes through sale. It checks that the
 * invoice date is not in the future, that the serial number is among the ISD products' units and
 * in no earlier order, and that every line's product is in isdCatalogue. Only then does it append
 * the order and store a new customer with its first sale. A converted prospect keeps its record
 * but gains a business_id, which hides it from prospect lookups. An installation request is unique
 * per order and product. Its status depends only on whether it was created before today.
 */
package com.lorriro.tez.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.LocalDate

// ISD sales: walk-in prospects, customers, sales with their invoice, serial
// number and bill, the product lookup by scanned code and installation requests with their
// service-request (SR) status. Seeded from seed.json "isd": "products" (with their serial numbers
// and QR codes) for everyone, "prospects", "customers" and "orders" per user_id. A sale takes any
// product of the ISD's one catalogue (isdCatalogue: the catalogue's "products" and the ISD's). A
// prospect sold to becomes a customer; a sale is an order; a serial number is sold once.

internal fun StubServer.isdRoutes() {
    val isd = seed.getAsJsonObject("isd")
    for (kind in listOf("isd_prospects", "isd_customers", "isd_orders"))
        isd.getAsJsonArray(kind.removePrefix("isd_")).map { it.asJsonObject.deepCopy() }.forEach { records(it.id, kind) += it }

    route("GET ISD/prospect") {
        mine("userId")
        ok("Prospects", "data" to page(records("isd_prospects").filter { !it.has("business_id") }, "name", "phone", "city"))
    }
    route("GET ISD/prospect/profile") {
        mine("userId")
        prospect(str("prospect_id")).deepCopy().apply { addProperty("statusMessage", "Prospect") }
    }
    route("POST ISD/prospect") {
        mine()
        val list = records("isd_prospects")
        list += person(JsonObject()).apply {
            addProperty("prospect_id", (5001 + list.size).toString())
            add("product", JsonArray())
            addProperty("is_drafted", "0")
        }
        ok("Prospect ${str("name")} added")
    }
    route("PUT ISD/prospect/{prospect_id}") {
        person(prospect(str("prospect_id")))
        ok("Prospect ${str("name")} updated")
    }
    route("POST ISD/prospect/convertAsCustomer/{prospect_id}") {
        mine()
        val p = prospect(str("prospect_id"))
        val customer = customer(p["name"].asString, p)
        val order = sale(customer)
        p.addProperty("business_id", customer["business_id"].asInt)
        ok("${p["name"].asString} is now a customer", "order_id" to order["order_id"].asString, "business_id" to customer["business_id"].asString)
    }
    route("POST ISD/customer/invoice/{order_id}") {
        val order = records("isd_orders").firstOrNull { it["order_id"].asString == str("order_id") } ?: fail(400, "No order ${str("order_id")}")
        val bill = files.firstOrNull { it.field == "file" } ?: fail(400, "Please attach the bill")
        order.addProperty("bill", bill.fileName)
        ok("Invoice uploaded", "order_id" to order["order_id"].asString, "business_id" to order["business_id"].asString)
    }
    route("GET ISD/customer") {
        mine("userId")
        ok("Customers", "data" to page(records("isd_customers").map { c ->
            c.deepCopy().apply {
                val groups = records("isd_orders").filter { it["business_id"] == c["business_id"] }
                    .flatMap { it.getAsJsonArray("productList").map { p -> p.asJsonObject["group_name"].asString } }.distinct()
                addProperty("Product_division", groups.joinToString(", "))
            }
        }, "business_name", "phone", "city"))
    }
    route("GET ISD/customer/profile") {
        mine("userId")
        val c = customerOf(str("business_id"))
        val last = records("isd_orders").lastOrNull { it["business_id"] == c["business_id"] }
        c.deepCopy().apply {
            last?.let { o -> listOf("invoice_no", "invoice_date", "serial_no", "order_id", "productList").forEach { add(it, o[it]) } }
            addProperty("statusMessage", "Customer")
        }
    }
    route("POST ISD/customer") {
        mine()
        val customer = customer(str("business_name"), null)
        val order = sale(customer)
        ok("Customer ${str("business_name")} added", "order_id" to order["order_id"].asString, "business_id" to customer["business_id"].asString)
    }
    route("PUT ISD/customer/{customer_id}") {
        val c = customerOf(str("customer_id"))
        person(c, "business_name")
        ok("Customer ${str("business_name")} updated", "business_id" to c["business_id"].asString)
    }
    route("POST ISD/customer/newOrder") {
        mine()
        val order = sale(customerOf(str("business_id")))
        ok("Order added", "order_id" to order["order_id"].asString, "business_id" to str("business_id"))
    }
    route("GET ISD/customer/newOrder") {
        mine("userId")
        val c = customerOf(str("business_id"))
        ok("Invoices", "listing" to records("isd_orders").filter { it["business_id"] == c["business_id"] }.map { o ->
            mapOf("invoice_no" to o["invoice_no"], "invoice_date" to o["invoice_date"], "order_id" to o["order_id"].asInt,
                "productList" to o.getAsJsonArray("productList").map { p ->
                    p.asJsonObject.deepCopy().apply {
                        val amount = this["price"].asDouble * this["item"].asDouble
                        addProperty("amount", amount)
                        addProperty("net_amount", amount)
                    }
                })
        })
    }
    route("GET ISD/crm/productInfo") {
        mine("userId")
        val code = str("qr_code")
        val (product, _) = isdProducts().firstNotNullOfOrNull { p ->
            p.getAsJsonArray("units").firstOrNull { it.asJsonObject["qr_code"].asString == code || it.asJsonObject["serial_no"].asString == code }?.let { p to it }
        } ?: fail(400, "No product has the code $code")
        item(product, 1)
    }
    route("GET ISD/crm/getInstallationStatus") {
        mine("userId")
        val model = str("model")
        val p = isdCatalogue().firstOrNull { it["material_description"].asString == model } ?: fail(400, "No product model $model")
        ok("Installation status", "group_name" to model,
            "installation_status" to if (p["installation"]?.asBoolean == true) "Installation Required" else "Not Required")
    }
    route("POST ISD/crm/productInstallationV1/{user_id}") {
        mine()
        val order = records("isd_orders").firstOrNull { it["order_id"].asInt == int("order_id") } ?: fail(400, "No order ${str("order_id")}")
        for (key in listOf("tittle", "address", "postal", "country", "state", "district", "city")) str(key)
        val line = order.getAsJsonArray("productList").map { it.asJsonObject }.firstOrNull { it["product_id"].asInt == int("product_id") }
            ?: fail(400, "Product ${str("product_id")} is not in order ${str("order_id")}")
        val srs = records("isd_service_requests")
        if (srs.any { it["order_id"] == order["order_id"] && it["product_id"] == line["product_id"] })
            fail(400, "Installation of ${line["material_description"].asString} is already requested")
        val sr = "SR-${100001 + srs.size}"
        srs += JsonObject().apply {
            addProperty("sr_code", sr)
            add("business_id", order["business_id"])
            add("order_id", order["order_id"])
            add("product_id", line["product_id"])
            add("group_name", line["group_name"])
            add("material_description", line["material_description"])
            addProperty("address", listOf("address", "city", "district", "state", "postal").joinToString(", ") { str(it) })
            addProperty("created", LocalDate.now().format(DAY))
        }
        ok("Installation request $sr raised for ${line["material_description"].asString}")
    }
    route("POST ISD/crm/productRegister/{user_id}") {
        mine()
        records("isd_registrations") += body!!.asJsonObject
        ok("Product registered")
    }
    route("GET ISD/crm/Installation/SRList") {
        mine("userId")
        ok("Service requests", "listing" to records("isd_service_requests").filter { it["business_id"].asString == str("business_id") })
    }
    route("GET ISD/crm/Installation/SRStatus") {
        mine("userId")
        val sr = records("isd_service_requests").firstOrNull { it["sr_code"].asString.drop(3) == str("srNumber") }
            ?: fail(400, "No service request ${str("srNumber")}")
        // A request is open until a technician is assigned the day after it was raised.
        val assigned = LocalDate.parse(sr["created"].asString).isBefore(LocalDate.now())
        mapOf("SRNumber" to str("srNumber"), "Created Date" to sr["created"].asString, "Address" to sr["address"].asString,
            "Product" to sr["group_name"].asString, "Model" to sr["material_description"].asString,
            "Status" to if (assigned) "In progress" else "Open", "Sub_Status" to if (assigned) "Technician assigned" else "Awaiting assignment",
            "ssDateClosed" to "", "statusCode" to 200, "statusMessage" to "SR status")
    }
}

private fun StubServer.isdProducts() = seed.getAsJsonObject("isd").getAsJsonArray("products").map { it.asJsonObject }

/** What an ISD user sells: the catalogue's "products" and the ISD's, each with its group name. */
internal fun StubServer.isdCatalogue() = (seed.getAsJsonArray("products") + seed.getAsJsonObject("isd").getAsJsonArray("products")).map { e ->
    e.asJsonObject.deepCopy().apply {
        if (!has("group_name")) add("group_name", lookup("product_groups").first { it["group_id"] == this["group_id"] }["group_name"])
    }
}

/** The product as an order line (ProductListItem keys) with `count` units. */
private fun item(p: JsonObject, count: Int) = JsonObject().apply {
    for (key in listOf("product_id", "group_id", "group_name", "material_description", "price")) add(key, p[key])
    addProperty("item", count)
}

private fun Req.prospect(id: String) =
    records("isd_prospects").firstOrNull { it["prospect_id"].asString == id && !it.has("business_id") } ?: fail(400, "No prospect $id")

private fun Req.customerOf(id: String) =
    records("isd_customers").firstOrNull { it["business_id"].asString == id } ?: fail(400, "No customer $id")

/** Checks and writes the person fields (name under `nameKey`) into `into`. */
private fun Req.person(into: JsonObject, nameKey: String = "name"): JsonObject {
    val phone = str("phone")
    if (!Regex("\\d{10}").matches(phone)) fail(400, "The mobile number must have 10 digits")
    into.addProperty(nameKey, str(nameKey))
    into.addProperty("phone", phone)
    for (key in listOf("email", "dob")) into.addProperty(key, opt(key))
    into.addProperty("city", str("city"))
    into.addProperty("sales_office", int("sales_office"))
    into.addProperty("office", named("sales_offices", "sales_office_id", int("sales_office"), "office"))
    into.addProperty("district_id", int("district_id"))
    into.addProperty("sales_district", named("districts", "district_id", int("district_id"), "district"))
    into.addProperty("state_id", int("state_id"))
    into.addProperty("state", named("states", "state_id", int("state_id"), "state_name"))
    return into
}

/** A new customer: from a prospect's fields, or from the request's. */
private fun Req.customer(name: String, from: JsonObject?): JsonObject {
    val list = records("isd_customers")
    val c = if (from != null) from.deepCopy().apply { remove("prospect_id"); remove("product"); addProperty("business_name", name); remove("name") }
        else person(JsonObject(), "business_name")
    c.addProperty("business_id", 6001 + list.size)
    c.addProperty("is_drafted", "0")
    return c
}

/**
 * Checks a sale (invoice number and date, a known serial number not sold before, known products)
 * and keeps it as an order of the customer, who is stored with the first sale.
 */
private fun Req.sale(customer: JsonObject): JsonObject {
    val invoice = str("invoice_no")
    val date = date("invoice_date")
    if (date.isAfter(LocalDate.now())) fail(400, "The date of purchase can't be in the future")
    val serial = str("serial_no")
    if (server.isdProducts().none { p -> p.getAsJsonArray("units").any { it.asJsonObject["serial_no"].asString == serial } })
        fail(400, "Unknown serial number $serial")
    val orders = records("isd_orders")
    if (orders.any { it["serial_no"].asString == serial }) fail(400, "Serial number $serial is already sold")
    val lines = (args["productList"] as? JsonArray)?.map { it.asJsonObject }.orEmpty()
    if (lines.isEmpty()) fail(400, "Please select products")
    val productList = JsonArray()
    val catalogue = server.isdCatalogue()
    for (line in lines) {
        val p = catalogue.firstOrNull { it["product_id"].asInt == line["product_id"].asInt } ?: fail(400, "No product ${line["product_id"]}")
        productList.add(item(p, line["item"]?.takeIf { !it.isJsonNull }?.asInt ?: 1))
    }
    if (!records("isd_customers").contains(customer)) records("isd_customers") += customer
    return JsonObject().apply {
        addProperty("order_id", (7001 + orders.size).toString())
        add("business_id", customer["business_id"])
        addProperty("invoice_no", invoice)
        addProperty("invoice_date", date.format(DAY))
        addProperty("serial_no", serial)
        add("productList", productList as JsonElement)
        orders += this
    }
}
